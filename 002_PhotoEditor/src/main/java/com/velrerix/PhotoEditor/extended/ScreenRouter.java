package com.velrerix.PhotoEditor.extended;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/** Translates user input and commands into specific application actions. 
 * Handles transfers between the different display screens.
 * */
public class ScreenRouter {

	private static ScreenRouter instance = null;
	private static AppController app;
	Display display = null;
	
	/** Singleton implementation */
	static synchronized public ScreenRouter getInstance(AppController appController) {
	    // Only the first call stores appController. Later calls return the existing router and
	    // ignore their argument.
	    if(instance == null){
	      instance = new ScreenRouter();
	      app = appController;
	    }
	    return instance;
	}
	
	 /**
	   * Returns true if singleton instance was already created, false otherwise.
	   */
	  public static boolean hasInstance() {
	    return instance == null ? false : true;
	  }
	
	public ScreenRouter(){
		// The display is bound to AppController.midlet, so that field must be set before the first
		// router is built.
		this.display = Display.getDisplay(AppController.midlet);
	}
	/** Process the commands coming from the different screens */
	public short handleCommand(short commandCode, int nextState) throws Exception
	{
		// Dispatch is on the current AppController.state, not on commandCode. commandCode is read
		// only by states 301 and 61. The value returned is nextState unless a branch sets it to
		// 250.
		switch (AppController.state) {
		    case 498:
		      AppController.queueState((short)135, (short)498);
		      app.editorCanvas.requestRepaint();
		    break;
			case 446:
			  nextState = 250;
			  app.editorCanvas.requestRepaint();
			  AppController.runTask((short)446, (short)38, (short)38, (short)38);
				break;
			case 578:
			  
			  // The current image and size are copied into the backup before scaling, so the
			  // backup holds the unscaled picture.
			  app.editor.backup.changed = false;
        app.setSoftkeys(3);
        app.editor.backup.width = app.editor.width;
        app.editor.backup.height = app.editor.height;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image is drawn at the backup's origin.
        app.editor.backup.image.getGraphics().drawImage(app.editor.image, 0, 0, 20);
        app.targetWidth = 0.0f;
        app.targetHeight = 0.0f;
        // The ratio comes from the backup size, which equals the current size at this point. For
        // example, 260×195 gives 1.333.
        app.aspectRatio = (float)app.editor.backup.width / app.editor.backup.height;
        // The longer side becomes 130 and the other side follows the ratio, truncated by the short
        // cast. For example, 260×195 gives 130×97 and 195×260 gives 97×130. Square images take the
        // else branch.
        if (app.editor.width > app.editor.height) {
          app.targetWidth = 130.0f;
          app.targetHeight = (short)(app.targetWidth / app.aspectRatio);
        } else {
          app.targetHeight = 130.0f;
          app.targetWidth = (short)(app.targetHeight * app.aspectRatio);
        }
        app.editor.scaleTo((short)app.targetWidth, (short)app.targetHeight, false);
        AppController.switchState((short)500, (short)578);
			  break;
			case 440:
      case 441:
        if (!app.frameMode) {
          app.clearCommands();
          if (app.editor.overlay.textMode) {
            ((Displayable)app.editorCanvas).removeCommand(app.textCommand);
          }
        } else {
          app.removeModeCommands();
        }
        if(app.editor.overlay.textMode) {
          ((Displayable)app.editorCanvas).removeCommand(app.textCommand);
        }
        display.setCurrent(app.editorCanvas);
        // Each switchState call names the state it expects to leave, and a false result passes to
        // the next candidate. Here 441 goes to 68 and 440 goes to 69. The merged case labels
        // throughout this method are told apart this way.
        if (!AppController.switchState((short)68, (short)441))
          AppController.switchState((short)69, (short)440);
        break;
			case 443:
        app.levelSum = 0;
        for (int i = 0; i < 6; i++) {
          // Gauge values are offset by 100, so a gauge at 100 means no change and 130 gives +30.
          app.colorLevels[i] = (byte)(app.settingsForm.levelGauges[i].getValue() - 100);
          app.levelSum += app.colorLevels[i];
        }
        // When the six offsets sum to zero, state 631 is entered and the method returns at once.
        // applyLevels and the display switch are skipped.
        if (app.levelSum == 0) {
          AppController.switchState((short)631, (short)443);
          return (short) nextState;
        }
        app.clearCommands();
        app.applyLevels();
        if (display.getCurrent() != app.editorCanvas) {
          display.setCurrent(app.editorCanvas);
        }
        AppController.switchState((short)107, (short)443);
        break;
      case 444:
        if (app.frameMode) {
          app.removeModeCommands();
        }
        else if (app.collageMode) {
          app.removeExtraCommands();
        } else {
          app.clearCommands();
        }
        AppController.switchState((short)351, (short)444);
        break;
      case 445:
        // An empty field falls back to 5. Integer.valueOf throws NumberFormatException on
        // non-numeric text, and that exception leaves this method.
        if (app.settingsForm.widthField.size() != 0)
          app.targetWidth = Integer.valueOf(app.settingsForm.widthField.getString()).intValue();
        else {
          app.targetWidth = 5.0f;
        }
        if (app.settingsForm.heightField.size() != 0)
          app.targetHeight = Integer.valueOf(app.settingsForm.heightField.getString()).intValue();
        else {
          app.targetHeight = 5.0f;
        }
        // Sizes below 5 are raised to 5, so a typed 3 becomes 5.
        if (app.targetWidth < 5.0f)
          app.targetWidth = 5.0f;
        if (app.targetHeight < 5.0f) {
          app.targetHeight = 5.0f;
        }
        // The default-size option overrides any typed values with 130×130.
        if (app.settingsForm.isDefaultSize()) {
          app.targetWidth = 130.0f;
          app.targetHeight = 130.0f;
        }
        if (!app.frameMode) {
          app.clearCommands();
        }
        else {
          app.removeModeCommands();
        }
        ((Displayable)app.editorCanvas).removeCommand(app.undoCommand);
        ((Displayable)app.editorCanvas).addCommand(app.cancelCommand);
        if (display.getCurrent() != app.editorCanvas) {
          display.setCurrent(app.editorCanvas);
        }
        AppController.switchState((short)82, (short)445);
        break;
      case 566:
      
	        // originalPath and fileName are taken from the browser only when the source type is 0.
	        // Other sources keep their earlier values.
	        if(app.getSourceType()==0){
	          app.originalPath = app.browser.getFullPath();
	        }
	          app.alerts.show(com.velrerix.Framework.utils.Texts.get(189), app.browser.getFullPath(), null, AlertType.INFO, null);
	          app.editor.reset();
	          app.filePath = app.browser.getPath();
	          if (app.getSourceType() == 0) {
	            app.fileName = app.browser.getFileName();
	          }
	          AppController.switchState((short)55, (short)566);
	          break;
	          
	      case 580:
	      case 579:
	        // returnState is reset to 2, matching the state switched to below.
	        AppController.returnState = 2;
	        app.removeModeCommands();
	        ((Displayable)app.editorCanvas).addCommand(app.openCommand);
	        ((Displayable)app.editorCanvas).addCommand(app.saveCommand);
	        ((Displayable)app.editorCanvas).addCommand(app.editCommand);
	        ((Displayable)app.editorCanvas).addCommand(app.settingsCommand);
	        ((Displayable)app.editorCanvas).addCommand(app.helpCommand);
	        ((Displayable)app.editorCanvas).addCommand(app.exitCommand);
	        AppController.switchState((short)2, AppController.state);
	        display.setCurrent(app.editorCanvas);
	      break;
			case 2:
				app.editorCanvas.requestRepaint();
				// Input is handled only when no progress update is running and a key is pending. A
				// gameAction of -1 means no key.
				if (!app.editorCanvas.updateProgress() && app.editorCanvas.gameAction != -1) {
					// 8 is the fire key
					if (app.editorCanvas.gameAction == 8) {
						// With a backup active, fire goes to 507 behind a wait screen when the
						// overlay has content, otherwise to 497.
						if (app.editor.backup.isActive()) {
							if (app.editor.overlay.hasContent()) {
								AppController.showWaitScreen();
								AppController.switchState((short)507, (short)2);
							} else {
								AppController.switchState((short)497, (short)2);
							}
						} else if (!app.frameMode && !app.collageMode && !app.albumMode) {
							if (!app.editor.hasSelection()) {
								app.editor.updateSelection(false);
							} else {
								app.editor.refresh();
							}
						} else if (app.needsPrompt()) {
							com.siemens.mp.lcdui.Displayable.setPopupFlag(app.infoScreen, true);
							AppController.switchState((short)410, (short)2);
						} else if (!app.editor.hasSelection()) {
							app.editor.updateSelection(false);
						} else {
							app.editor.refresh();
						}
					} else {
						// Any other key drops the active backup and brings back the options
						// command. Soft key layout 3 applies in normal mode and layout 5 in frame
						// or collage mode.
						if (app.editor.backup.isActive()) {
							app.editor.backup.setActive(false);
							((Displayable)app.editorCanvas).removeCommand(app.undoCommand);
							((Displayable)app.editorCanvas).addCommand(app.optionsCommand);
							if (!app.frameMode && !app.collageMode) {
								app.setSoftkeys(3);
							} else {
								app.setSoftkeys(5);
							}
						}
						app.editor.refresh();
					}
					// The key is consumed so the next call does not act on it again.
					app.editorCanvas.lastKeyCode = -1;
					app.editorCanvas.gameAction = -1;
				}
				break;
			case 4:
				// Back without an active backup works by mode. Normal mode checks unsaved changes
				// first (212), then a pending file (648), otherwise 828. Frame mode returns to
				// returnState. Collage and album modes go to 751.
				if (!app.editor.backup.isActive()) {
					if (!app.frameMode && !app.collageMode) {
						if (app.modified) {
							// Setting leavePending lets state 438 continue leaving once the save
							// completes.
							app.leavePending = true;
							AppController.switchState((short)212, (short)4);
							break;
						}
						if (app.hasPendingFile()) {
							AppController.switchState((short)648, (short)4);
							break;
						}
						AppController.switchState((short)828, (short)4);
						break;
					}
					if (app.frameMode) {
						AppController.switchState(AppController.returnState, (short)4);
						break;
					}
					AppController.switchState((short)751, (short)4);
					break;
				}
				if (app.editor.backup.isActive()) {
					app.editor.backup.setActive(false);
					((Displayable)app.editorCanvas).removeCommand(app.undoCommand);
					((Displayable)app.editorCanvas).addCommand(app.optionsCommand);
					if (!app.frameMode && !app.collageMode) {
						app.setSoftkeys(3);
					} else {
						app.setSoftkeys(5);
					}
				}
				AppController.switchState((short)2, (short)4);
				break;
			case 7:
				app.editorCanvas.requestRepaint();
				if (!app.editorCanvas.updateProgress()) {
					if (app.editorCanvas.gameAction == 8) {
						if (!app.editor.hasSelection()) {
							app.editor.updateSelection(true);
						} else {
							app.editor.applyValue((float)app.settingsForm.valueGauge.getValue());
							AppController.switchState((short)174, (short)7);
						}
					}
					app.editorCanvas.lastKeyCode = -1;
					app.editorCanvas.gameAction = -1;
				}
				break;
			case 5:
			case 42:
			  app.editorCanvas.requestRepaint();
				if (display.getCurrent() != app.editorCanvas) {
					display.setCurrent(app.editorCanvas);
				}
				if (!app.editorCanvas.updateProgress()) {
					// Fire counts only when a key code was recorded. The paired switchState calls
					// cover both labels, 5 and 42. Any other key leads to 86.
					if ((app.editorCanvas.gameAction == 8) && (app.editorCanvas.lastKeyCode != -1)) {
						if (!AppController.switchState((short)85, (short)5)) {
							AppController.switchState((short)85, (short)42);
						}
					} else if ((app.editorCanvas.gameAction != -1) && (!AppController.switchState((short)86, (short)5))) {
						AppController.switchState((short)86, (short)42);
					}
					app.editorCanvas.lastKeyCode = -1;
					app.editorCanvas.gameAction = -1;
				}
				break;
			case 6:
				if (display.getCurrent() != app.infoScreen) {
					display.setCurrent(app.infoScreen);
				}
				break;
			case 8:
				if (display.getCurrent() != app.infoScreen) {
					display.setCurrent(app.infoScreen);
				}
				break;
			case 9:
				if (display.getCurrent() != app.settingsForm) {
					display.setCurrent(app.settingsForm);
				}
				break;
			case 16:
			case 15:
			case 10:
				if (display.getCurrent() != app.settingsForm) {
					display.setCurrent(app.settingsForm);
				}
				break;
			case 33:
				if (display.getCurrent() != app.choiceList) {
					display.setCurrent(app.choiceList);
				}
				break;
			case 60:
				if (display.getCurrent() != app.settingsForm) {
					display.setCurrent(app.settingsForm);
				}
				break;
			case 37:
				if (display.getCurrent() != app.infoScreen) {
					display.setCurrent(app.infoScreen);
				}
				break;
			case 62:
				if (app.frameMode) {
					app.modified = false;
				}
				app.showAlert(com.velrerix.Framework.utils.Texts.get(94), new StringBuffer().append(com.velrerix.Framework.utils.Texts.get(93)).append(" ").append(app.saveName).toString(), null, AlertType.INFO, null);
				AppController.switchState((short)438, (short)62);
				break;
			case 63:
				try
				{
				  int imageType;
					// The extension decides the type written: .bmp gives 1, while .jpg and
					// anything else give 2.
					if (app.saveName.endsWith(".jpg")) {
					  imageType = 2;
					}else if (app.saveName.endsWith(".bmp")) {
					  imageType = 1;
					} else {
	          imageType = 2;
          }
					app.warnOnSave = false;
					// A new image of exactly the editor size is drawn first, so only the
					// width×height region of the editor image is written.
					app.saveImage = Image.createImage(app.editor.width, app.editor.height);
					app.saveImage.getGraphics().drawRegion(app.editor.image, 0, 0, app.editor.width, app.editor.height, 0, 0, 0, 20);
	        com.siemens.mp.lcdui.Image.writeImageToFile(app.saveImage, new StringBuffer().append(app.saveDir).append(app.saveName).toString(), imageType);
					app.modified = false;
	  
					app.registerFile(new StringBuffer().append("file:///").append(app.saveDir).append(app.saveName).toString());
					app.fileName = app.saveName;
					((Displayable)app.editorCanvas).setTitle(app.saveName);
					AppController.switchState((short)62, (short)63);
					// On success the case ends here. The catch sends any save failure to 636
					// without clearing the modified flag.
					break;
				}
				catch (Exception saveError)
				{
					AppController.switchState((short)636, AppController.state);
				}
				break;
			case 301:
			case 61:
				// This pair is the one place that reads commandCode: 301 shows text 182, anything
				// else shows text 246. Both return through 247.
				if (commandCode == 301) {
	        app.showAlert(com.velrerix.Framework.utils.Texts.get(45), com.velrerix.Framework.utils.Texts.get(182), null, AlertType.ERROR, null);
				}
				else {
	        app.showAlert(com.velrerix.Framework.utils.Texts.get(45), com.velrerix.Framework.utils.Texts.get(246), null, AlertType.ERROR, null);
				}
				AppController.switchState((short)247, AppController.state);
        break;
			case 55:
				AppController.showWaitScreen();
				// Pending flags are checked in a fixed order: import, overlay, then frame. Only
				// the first flag that is set is handled.
				if (app.importPending){
				  AppController.switchState((short)639, (short)55);
					if (display.getCurrent() != app.editorCanvas) {
						display.setCurrent(app.editorCanvas);
					}
					break;
				}
				if (app.overlayPending){
				  AppController.switchState((short)185, (short)55);
					if (display.getCurrent() != app.editorCanvas) {
						display.setCurrent(app.editorCanvas);
					}
					break;
				}
				if (app.framePending){
				  AppController.switchState((short)184, (short)55);
					if (display.getCurrent() != app.editorCanvas) {
						display.setCurrent(app.editorCanvas);
					}
					break;
				}
				if (app.hasPendingFile()){
					app.setPendingFile(false);
				}
				// recentFiles stores a file URL, while browser.selectFile takes the bare name.
				app.recentFiles.addPath(new StringBuffer().append("file:///").append(app.filePath).toString());
				app.browser.selectFile(app.fileName);
	      app.prepareLoading();
				// Background loading queues 685. Otherwise the image is loaded here, limited to
				// maxWidth×maxHeight.
				if (app.loadInBackground) {
	        AppController.queueState((short)685, (short)55);
				}
				else {
	        app.loadImage(app.filePath, app.maxWidth, app.maxHeight);
				}
				break;
			case 57:
				try
				{
					app.settingsForm.folderItem.setText(app.browser.currentDir.substring(8));
					if (app.fileName == "")
					{
						app.settingsForm.nameField.setString("");
					}
					else {
						// The name field gets the file name without its extension. A name with no
						// dot throws, and the empty catch absorbs it, so state 247 is still
						// reached.
						app.settingsForm.nameField.setString(app.fileName.substring(0, app.fileName.lastIndexOf('.')));
					}
				}
				catch (Exception ignored)
				{
				}
				AppController.switchState((short)247, (short)57);
				break;
			case 56:
				AppController.showWaitScreen();
				if (app.warnOnSave){
          app.alerts.show(com.velrerix.Framework.utils.Texts.get(45), com.velrerix.Framework.utils.Texts.get(92), app.settingsForm, AlertType.WARNING, null);
				}
				AppController.switchState((short)57, (short)56);
				break;
			case 71:
			case 73:
				app.clearCommands();
        ((Displayable)app.editorCanvas).removeCommand(app.undoCommand);
        ((Displayable)app.editorCanvas).addCommand(app.backCommand);
        ((Displayable)app.editorCanvas).addCommand(app.cancelCommand);
        app.setSoftkeys(3);
        // State 71 opens view mode 0 and state 73 opens view mode 2, both keeping the current
        // zoom.
        app.editor.setView(AppController.state == 71 ? (byte)0 : (byte)2, app.editor.getZoom());
				display.setCurrent(app.editorCanvas);
				AppController.switchState((short)171, AppController.state);
				break;
			case 72:
				app.editorCanvas.setFullScreenMode(false);
        ((Displayable)app.editorCanvas).removeCommand(app.cancelCommand);
				app.editor.setView((byte)1, app.editor.getZoom());
				AppController.switchState((short)38, (short)72);
				break;
			case 70:
				app.clearCommands();
        ((Displayable)app.editorCanvas).removeCommand(app.undoCommand);
				app.editorCanvas.setFullScreenMode(true);
				app.editor.setView(app.editor.getViewMode(), app.editor.getZoom());
				AppController.switchState((short)513, (short)70);
				break;
			case 87:
				if (AppController.switchState((short)413, (short)87)){
					app.choiceList.reload();
				}
				break;
			case 103:
			  app.editorCanvas.requestRepaint();
        AppController.runTask(AppController.state, (short)2, (short)-1, (short)-1);
				break;
			case 85:
			  AppController.showWaitScreen();
        AppController.switchState((short)507, (short)85);
				break;
			case 82:
				app.editor.scaleTo((short)(int)app.targetWidth, (short)(int)app.targetHeight, false);
				if (app.isIdle()) {
					AppController.switchState((short)498, (short)82);
				}
				break;
			case 78:
				try
				{
					// Any exception here skips the switch to 74 and leaves the state unchanged.
					app.textChanged = true;
					app.pasteChars = app.getPasteText().toCharArray();
					if (app.appendText) {
						// The text box holds fewer than 200 characters. If pasting would reach
						// 200, an error is shown and nothing is inserted; for example, 150
						// existing plus 50 pasted is refused.
						if (app.pasteChars.length + app.textBox.size() >= 200)
						{
							app.textBox.getCaretPosition();
              app.showAlert(com.velrerix.Framework.utils.Texts.get(45), com.velrerix.Framework.utils.Texts.get(191), null, AlertType.ERROR, null);
						}
						else {
							app.textBox.insert(app.pasteChars, 0, app.pasteChars.length, app.textBox.getCaretPosition());
						}
					}
					else { 
						app.textBox.setChars(app.pasteChars, 0, app.pasteChars.length);
					}
					AppController.switchState((short)74, (short)78);
				}
				catch (Exception ignored)
				{
				}
				break;
			case 79:
			case 80:
				if (AppController.switchState(AppController.state == 80 ? (short)40 : (short)41, AppController.state)) {
					app.restoreCommands();
					((Displayable)app.editorCanvas).addCommand(app.okCommand);
					((Displayable)app.editorCanvas).addCommand(app.optionsCommand);
				}
				break;
			case 77:
				if (display.getCurrent() != app.textBox) {
					display.setCurrent(app.textBox);
				}
				break;
			case 75:
				int k = app.textBox.getChars(app.textBuffer);
				// An empty text box cancels through 86 instead of placing text.
				if (k < 1) {
					AppController.switchState((short)86, (short)75);
					break;
				}
				if (AppController.switchState((short)5, (short)75)) {
					app.editor.overlay.setText(app.textBuffer, (short)k);
					if ((!app.frameMode) && (!app.collageMode)) {
						app.clearCommands();
					}
					else {
						app.removeModeCommands();
						app.removeExtraCommands();
					}
					app.showOverlay();
				}
				break;
			case 74:
				app.prepareTextBox();
				if (app.appendText) {
					((Displayable)app.textBox).addCommand(app.pasteCommand);
				}
				((Displayable)app.textBox).setTitle(com.velrerix.Framework.utils.Texts.get(25));
				((Displayable)app.textBox).addCommand(app.okCommand);
				((Displayable)app.textBox).addCommand(app.backCommand);
				app.setSoftkeys(1);
				if (app.textChanged) {
					app.textBox.setString(app.textBox.getString());
				}
				AppController.switchState((short)412, (short)74);
				break;
			case 96:
			  app.clearCommands();
        app.editorCanvas.gameAction = -1;
        app.editor.refresh();
				
        if (app.editor.hasHistory()) {
          ((Displayable)app.editorCanvas).addCommand(app.undoCommand);
        }
        else {
          ((Displayable)app.editorCanvas).removeCommand(app.undoCommand);
        }
        ((Displayable)app.editorCanvas).addCommand(app.selectCommand);
        ((Displayable)app.editorCanvas).addCommand(app.optionsCommand);
        ((Displayable)app.editorCanvas).addCommand(app.okCommand);
        ((Displayable)app.editorCanvas).addCommand(app.backCommand);
        app.setSoftkeys(1);
				display.setCurrent(app.editorCanvas);
				AppController.switchState((short)7, (short)96);
				break;
			case 136:
			  ((Displayable)app.settingsForm).removeCommand(app.backCommand);
				if (app.settingsForm.buildResizeForm()) {
					display.setCurrent(app.settingsForm);
					AppController.switchState((short)15, (short)136);
					break;
				}
				AppController.switchState((short)820, (short)136);
				break;
			case 86:
				app.editor.overlay.cancel();
				if (app.editor.backup.isActive()) {
					app.editor.backup.setActive(false);
				}
				app.restoreCommands();
				AppController.switchState((short)38, (short)86);
				break;
			case 83:
			case 84:
				if ((AppController.switchState((short)5, (short)84)) || (AppController.switchState((short)5, (short)83))) {
					((Displayable)app.editorCanvas).removeCommand(app.okCommand);
					app.showOverlay();
				}
				break;
			case 233:
				if (AppController.switchState((short)38, (short)233)) {
					app.editor.refresh();
				}
				break;
			case 161:
			case 340:
			case 392:
			case 270:
			case 256:
			case 255:
			case 277:
				// Every entry marks the image modified except 270, which clears that flag and the
				// cropping state before applying changes.
				app.modified = true;
				if (AppController.state == 270) {
					app.modified = false;
					app.cropping = false;
					app.editor.changed = false;
					app.editor.applyChanges();
				}
				else {
					app.editor.applyChanges();
				}
				app.editor.setView(app.editor.getViewMode(), app.editor.getZoom());
				// Exit targets by source are 392→667, 256→668, 255→669 and 340→42; 256 and 255
				// also reset the tool. 161, 270 and 277 depend on frame mode.
				if (!AppController.switchState((short)667, (short)392)){
					if (AppController.switchState((short)668, (short)256)) {
						app.toolStep = 0;
						app.toolActive = false;
					}
					else if (AppController.switchState((short)669, (short)255)) {
						app.toolStep = 0;
						app.toolActive = false;
					}
					else {
						if (AppController.switchState((short)42, (short)340)) {
							((Displayable)app.editorCanvas).removeCommand(app.undoCommand);
							break;
						}
						if (app.frameMode) {
							// In frame mode, 277 goes to 689 and 270 goes to 658. 161 returns to
							// state 2 with returnState reset to 2.
							if (AppController.switchState((short)689, (short)277)) {
								app.editor.editing = false;
								((Displayable)app.editorCanvas).removeCommand(app.undoCommand);
							}
							else if (AppController.switchState((short)658, (short)270)) {
								((Displayable)app.editorCanvas).removeCommand(app.cropCommand);
							}
							else {
								((Displayable)app.editorCanvas).removeCommand(app.undoCommand);
								if ((AppController.state == 161) && (app.keepSoftkeys) && (!app.editor.backup.isActive())) {
									app.setSoftkeys(5);
								}
								AppController.returnState = 2;
								AppController.switchState((short)2, (short)161);
							}
						}
						else {
							((Displayable)app.editorCanvas).removeCommand(app.undoCommand);
							if ((app.collageMode) && (AppController.state == 161) && (!app.editor.backup.isActive())) {
								app.setSoftkeys(5);
							}
							else if ((!app.collageMode) && (!app.editor.backup.isActive())) {
								app.setSoftkeys(3);
							}
							if ((!app.collageMode) || (!app.albumMode)) {
								app.addToolCommands();
							}
							AppController.switchState((short)38, (short)161);
						}
					}
				}
				break;
			case 280:
				if (app.editor.backup.isActive())
				{
					app.setResizeValues(app.editor.backup.width, app.editor.backup.height);
				}
				else
				{
					app.setResizeValues(app.editor.width, app.editor.height);
				}
				app.showResizeForm();
				AppController.switchState((short)136, (short)280);
				break;
			case 110:
			case 108:
			case 112:
			case 114:
			case 116:
			case 118:
			  app.editorCanvas.requestRepaint();
				// progressStep is reset before the worker state is entered.
				AppController.progressStep = 0;
				((Displayable)app.editorCanvas).removeCommand(app.undoCommand);
				((Displayable)app.editorCanvas).addCommand(app.cancelCommand);
				AppController.queueState(AppController.state, AppController.state);
				// Each start state maps to the next number as its worker: 108→109, 110→111,
				// through 118→119. The current state is queued before the switch.
				if ((!AppController.switchState((short)109, (short)108)) && (!AppController.switchState((short)111, (short)110)) && (!AppController.switchState((short)113, (short)112)) && (!AppController.switchState((short)115, (short)114)) && (!AppController.switchState((short)117, (short)116)))
				{
	        AppController.switchState((short)119, (short)118);
				}
				break;
			case 109:
			case 111:
			case 113:
			case 115:
			case 117:
			case 119:
				app.editorCanvas.requestRepaint();
				// Returning 250 replaces the caller's nextState while the task is started.
				nextState = 250;
				AppController.runTask(AppController.state, (short)631, (short)-1, (short)631);
				break;
			case 179:
			case 178:
			case 177:
			case 176:
			case 175:
				AppController.progressStep = 0;
				((Displayable)app.editorCanvas).removeCommand(app.undoCommand);
				((Displayable)app.editorCanvas).addCommand(app.cancelCommand);
				// The mapping is 175→207, 176→225, 177→65, 178→66 and 179→67. Unlike the 108–118
				// group, queueState runs after the switch, so it queues the new state.
				if ((!AppController.switchState((short)207, (short)175)) && (!AppController.switchState((short)225, (short)176)) && (!AppController.switchState((short)65, (short)177)) && (!AppController.switchState((short)66, (short)178)))
				{
          AppController.switchState((short)67, (short)179);
				}
				AppController.queueState(AppController.state, AppController.state);
				break;
			case 180:
			case 181:
			case 184:
			case 185:
				app.setSoftkeys(3);
				app.clearCommands();
				((Displayable)app.editorCanvas).removeCommand(app.undoCommand);
				// The mapping is 180→520, 181→521, 184→518 and 185→519. Those states then queue
				// 151, 102, 100 and 98 in turn.
				if ((!AppController.switchState((short)520, (short)180)) && (!AppController.switchState((short)521, (short)181)) && (!AppController.switchState((short)518, (short)184)))
				{
					AppController.switchState((short)519, (short)185);
				}
				if (display.getCurrent() != app.editorCanvas) {
					display.setCurrent(app.editorCanvas);
				}
				break;
      case 100:
      case 98:
      case 102:
      case 151:
        AppController.showWaitScreen();
        AppController.runTask(AppController.state, (short)508, (short)-1, (short)38);
        break;
			case 187:
			  app.editorCanvas.requestRepaint();
        if (display.getCurrent() != app.editorCanvas) {
          display.setCurrent(app.editorCanvas);
        }
        ((Displayable)app.editorCanvas).removeCommand(app.cancelCommand);
        AppController.switchState((short)96, (short)187);
				break;
			case 164:
        AppController.runTask((short)164, (short)187, (short)-1, (short)187);
        app.editorCanvas.requestRepaint();
				break;
			case 135:
			  nextState = 250;
			  AppController.runTask((short)135, app.frameMode ? (short)680 : (short)631, (short)-1, app.frameMode ? (short)680 : (short)631);
			  app.editorCanvas.requestRepaint();
				break;
			case 38:
				if (app.frameMode){
					((Displayable)app.editorCanvas).setTitle(com.velrerix.Framework.utils.Texts.get(108));
				}
				else if (app.collageMode){
					((Displayable)app.editorCanvas).setTitle(com.velrerix.Framework.utils.Texts.get(130));
				}
				else if (app.albumMode){
				  ((Displayable)app.editorCanvas).setTitle(com.velrerix.Framework.utils.Texts.get(232));
				} else{
					((Displayable)app.editorCanvas).setTitle(app.fileName);
				}
				// All follow-up flags from a save or text edit are cleared on every return to the
				// editor.
				app.closeAfterSave = (app.openAfterSave = app.textChanged = app.appendText = app.optionPending = app.newAfterSave =
					false);
				// The album is stopped while commands change and started again afterwards.
				if (app.albumMode){
					app.album.stop();
          app.addEditCommands();
          app.album.start();
				}
				if ((app.frameMode) || (app.collageMode) || (app.albumMode))
				{
					if (!app.albumMode){
					  app.removeModeCommands();
            app.removeExtraCommands();
            app.addEditCommands();
            app.addModeCommands();
					}
					if ((app.collageMode) && (app.hasNextImage())){
						((Displayable)app.editorCanvas).addCommand(app.nextCommand);
					}
					if (app.editor.hasHistory()){
						((Displayable)app.editorCanvas).addCommand(app.undoCommand);
					} else{
						((Displayable)app.editorCanvas).removeCommand(app.undoCommand);
					}
					// In frame, collage and album modes, back leads to 2 and return leads to 751.
					AppController.backState = 2;
					
					AppController.returnState = 751;
					if (app.editor.backup.isActive()){
						app.setSoftkeys(1);
					}else{
						app.setSoftkeys(5);
					}
				}
				else{
				  app.addEditCommands();
          app.addMenuCommands();
          app.addToolCommands();
				}
				if (display.getCurrent() != app.editorCanvas) {
					display.setCurrent(app.editorCanvas);
				}
				app.editorCanvas.lastKeyCode = -1;
				app.editorCanvas.gameAction = -1;
				AppController.switchState((short)2, (short)38);
				break;
			case 212:
        if (app.modified) {
          if (app.confirm(com.velrerix.Framework.utils.Texts.get(34), com.velrerix.Framework.utils.Texts.get(128), null)) {
            AppController.switchState((short)803, (short)212);
          }
        } else if (!app.modified) {
          AppController.switchState((short)828, (short)212);
        }
				break;
			case 207:
			case 225:
			case 65:
			case 66:
			case 67:
				// The completion target is 754 while the overlay is in text mode, otherwise 680 in
				// frame mode and 631 elsewhere. The same value is passed as the last argument.
				AppController.runTask(AppController.state, app.editor.overlay.textMode ? (short)754 : (app.frameMode ? (short)680 : (short)631), (short)-1, app.editor.overlay.textMode ? (short)754 : (app.frameMode ? (short)680 : (short)631));
				app.editorCanvas.requestRepaint();
				break;
			case 68:
			case 69:
			  app.editorCanvas.requestRepaint();
			  if (app.isIdle()) {
			    AppController.switchState(AppController.state == 69 ? (short)175 : (short)176, AppController.state);
	      }
				break;
			case 107:
			  app.editorCanvas.requestRepaint();
				if (app.isIdle()) {
					AppController.switchState((short)108, (short)107);
				}
				break;
			case 174:
        app.clearCommands();
        app.addMenuCommands();
        ((Displayable)app.editorCanvas).removeCommand(app.undoCommand);
        ((Displayable)app.editorCanvas).addCommand(app.cancelCommand);
        AppController.switchState((short)501, (short)174);
				break;
			case 188:
				if (display.getCurrent() != app.settingsForm) {
					display.setCurrent(app.settingsForm);
				}
				break;
			case 130:
				if (app.settingsForm.buildLevelsForm()) {
					display.setCurrent(app.settingsForm);
					AppController.switchState((short)16, (short)130);
					break;
				}
				AppController.switchState((short)820, (short)130);
				break;
			case 104:
				if (AppController.switchState((short)5, (short)104)) {
					app.editor.overlay.selectItem(((List)app.choiceList).getSelectedIndex());
					app.clearCommands();
					app.showOverlay();
				}
				break;
			case 105:
				app.infoScreen.showText(com.velrerix.Framework.utils.Texts.get(52), app.infoScreen.content);
				AppController.switchState((short)414, (short)105);
				break;
			case 260:
				AppController.showWaitScreen();
        // This is the same backup copy as state 578, but without scaling.
        app.editor.backup.changed = false;
        app.setSoftkeys(3);
        app.editor.backup.width = app.editor.width;
        app.editor.backup.height = app.editor.height;
        app.editor.backup.image.getGraphics().drawImage(app.editor.image, 0, 0, 20);
        AppController.switchState((short)603, (short)260);
				break;
			case 261:
			  AppController.showWaitScreen();
        AppController.runTask((short)261, (short)603, (short)38, (short)38);
				break;
			case 288:
			  AppController.showWaitScreen();
        // A cancelled task stops here with the state unchanged.
        if (AppController.taskMonitor.isCancelled())
          break;
        if (app.editor.isProcessing()) {
          app.editor.resize(app.editor.width, app.editor.height, app.editor.offsetX, app.editor.offsetY);
          // When the resized size differs from the original, 287 is queued. Otherwise the state
          // moves straight to 508.
          if ((app.editor.width != app.originalWidth) || (app.editor.height != app.originalHeight)) {
            AppController.queueState((short)287, (short)288);
          }
          else {
            AppController.switchState((short)508, (short)288);
          }
        }

				break;
			case 287:
			  AppController.showWaitScreen();
			  AppController.runTask((short)287, (short)508, (short)-1, (short)38);
				break;
			case 290:
			  AppController.runTask((short)290, (short)506, (short)158, (short)-1);
        AppController.showWaitScreen();
				break;
			case 291:
				if (!app.frameMode && !app.collageMode) {
					app.clearCommands();
				} else {
					app.removeModeCommands();
					app.removeExtraCommands();
				}
				app.setSoftkeys(3);
				try
				{
					app.saveDir = app.settingsForm.folderItem.getText();
					// "4:/" is the memory card drive
					if (app.saveDir.indexOf("4:/") != -1 && !app.browser.isCardAvailable()) {
						AppController.switchState((short)301, (short)291);
					}
					// The card check above may already have moved the state to 301. This test then
					// skips name handling, which relies on switchState updating
					// AppController.state.
					if (AppController.state == 291) {
						app.saveName = app.settingsForm.nameField.getString();
						app.formatIndex = app.settingsForm.formatChoice.getSelectedIndex();
						if (!app.saveName.equals("") && !app.browser.isInvalidName(app.saveName) && app.settingsForm.nameField.size() > 0) {
							// The chosen format is appended as the extension, so "photo" with a
							// format entry of "jpg" becomes "photo.jpg". The existence check and
							// the save both use this full name.
							app.saveName = new StringBuffer().append(app.saveName).append(".").append(app.settingsForm.formats[app.formatIndex]).toString();
							if (app.browser.exists(app.saveName)) {
								AppController.switchState((short)637, (short)291);
							} else {
								AppController.switchState((short)63, (short)291);
							}
						} else {
							AppController.switchState((short)61, (short)291);
						}
					}
				}
				catch (Exception nameError)
				{
					// Any exception while reading the form is handled like an invalid name.
					AppController.switchState((short)61, (short)291);
				}
				System.gc();
				break;
       case 506:
         app.loadImage(app.browser.getPath(), app.maxWidth, app.maxHeight);
         break;
			case 247:
				if (app.settingsForm.buildSaveForm()) {
					app.previousState = AppController.state;
					AppController.switchState((short)417, (short)247);
					break;
				}
				AppController.switchState((short)820, (short)247);
				break;
			case 497:
				AppController.queueState((short)103, (short)497);
				break;
			case 499:
				AppController.midlet.quit();
				break;
			case 500:
				AppController.queueState((short)261, (short)500);
				app.editorCanvas.requestRepaint();
				break;
			case 501:
				AppController.queueState((short)164, (short)501);
				app.editorCanvas.requestRepaint();
				break;
			case 507:
				AppController.queueState((short)446, (short)507);
				break;
			case 508:
				app.editor.setView(app.editor.getViewMode(), app.editor.getZoom());
				AppController.switchState((short)38, (short)508);
				break;
			case 91:
			case 93:
			  // 91 commits without marking the image modified, and 93 passes true to commit. In
			  // frame mode the modified flag is always cleared afterwards.
			  if (AppController.state != 91)app.modified = true;
        
        app.editor.commit(AppController.state == 93);
        if (app.frameMode) {
          app.modified = false;
        }
        app.showAlert(com.velrerix.Framework.utils.Texts.get(94), com.velrerix.Framework.utils.Texts.get(48), null, AlertType.INFO, null);
        AppController.switchState((short)38, (short)AppController.state);
        break;
			case 92:
			  if (AppController.switchState((short)2, (short)92)) {
          app.editor.revert();
          if (app.editor.backup.isActive()) {
            app.modified = true;
          }
          app.addToolCommands();
        }
				break;
			case 344:
				app.settingsForm.buildSizeForm();
				if (display.getCurrent() != app.settingsForm) {
					display.setCurrent(app.settingsForm);
				}
				AppController.switchState((short)10, (short)344);
				break;
			case 279:
				app.editor.clearTool();
				if (app.appendText) {
					app.textBox.delete(0, app.textBox.size());
					AppController.switchState((short)74, (short)279);
				}
				break;
			case 40:
			  app.editorCanvas.requestRepaint();

				// Game actions follow MIDP Canvas: 1 is up, 2 left, 5 right, 6 down and 8 fire.
				// Arrows move the overlay one step, and fire confirms through 83.
				if (app.editorCanvas.gameAction == -1) {
					break;
				} else if (app.editorCanvas.gameAction == 5) {
					app.editor.overlay.moveHorizontally((short)1);
				} else if (app.editorCanvas.gameAction == 2) {
					app.editor.overlay.moveHorizontally((short)-1);
				} else if (app.editorCanvas.gameAction == 1) {
					app.editor.overlay.moveVertically((short)-1);
				} else if (app.editorCanvas.gameAction == 6) {
					app.editor.overlay.moveVertically((short)1);
				} else if (app.editorCanvas.gameAction == 8) {
					AppController.switchState((short)83, (short)40);
				} else {
					break;
				}
				break;
			case 41:
			  app.editorCanvas.requestRepaint();
				// Right or down selects the next item and left or up the previous one. Fire
				// confirms via 84, and any other key cancels via 86.
				if ((app.editorCanvas.gameAction == 5) || (app.editorCanvas.gameAction == 6))
				{
					app.editor.overlay.next();
				}
				else if ((app.editorCanvas.gameAction == 2) || (app.editorCanvas.gameAction == 1))
				{
					app.editor.overlay.previous();
				}
				else if (app.editorCanvas.gameAction == 8) {
					AppController.switchState((short)84, (short)41);
				}
				else if (app.editorCanvas.gameAction != -1) {
					AppController.switchState((short)86, (short)41);
				}
				app.editorCanvas.lastKeyCode = -1;
				app.editorCanvas.gameAction = -1;
				break;
			case 171:
			  if (!app.editor.isProcessing()) {
          app.editorCanvas.requestRepaint();
        }
				break;
			case 241:
				if (app.settingsForm.buildSettingsForm())	{
					AppController.switchState((short)18, (short)241);
					break;
				}
				AppController.switchState((short)525, (short)241);
				break;
			case 452:
			case 450:
			case 398:
			case 353:
			case 351:
			case 355:
			case 357:
			case 359:
			case 349:
				// These are menu entries. With a backup active, each source maps to its own
				// target: 398→795, 357→796, 359→794, 355→811, 353→793, 351→810, 349→809, 450→812
				// and 452→813. Without one they use the normal targets, where 355 depends on
				// collage mode.
				if (app.editor.backup.isActive()) {
					if (app.confirm(com.velrerix.Framework.utils.Texts.get(126), com.velrerix.Framework.utils.Texts.get(127), null)) {
					}
					if ((!AppController.switchState((short)795, (short)398)) && (!AppController.switchState((short)796, (short)357)) && (!AppController.switchState((short)794, (short)359)) && (!AppController.switchState((short)811, (short)355)) && (!AppController.switchState((short)793, (short)353)) && (!AppController.switchState((short)810, (short)351)) && (!AppController.switchState((short)809, (short)349)) && (!AppController.switchState((short)812, (short)450)))
					{
	           AppController.switchState((short)813, (short)452);
					}
				}
				else if ((!AppController.switchState((short)728, (short)398)) && (!AppController.switchState((short)729, (short)359)) && (!AppController.switchState((short)92, (short)357)) && (!AppController.switchState(app.collageMode ? (short)694 : (short)695, (short)355)) && (!AppController.switchState((short)96, (short)353)) && (!AppController.switchState((short)56, (short)349)) && (!AppController.switchState((short)212, (short)450)) && (!AppController.switchState((short)641, (short)452)))
				{
          AppController.switchState((short)600, (short)351);
				}
				break;
			case 451:
			case 453:
			case 399:
			case 360:
			case 352:
			case 358:
			case 356:
			case 354:
			case 350:
				app.editor.clearTool();
				// These twins of the entries above clear the current tool and take only the normal
				// targets. 356 goes to 695 whatever the mode.
				if ((!AppController.switchState((short)728, (short)399)) && (!AppController.switchState((short)729, (short)360)) && (!AppController.switchState((short)92, (short)358)) && (!AppController.switchState((short)695, (short)356)) && (!AppController.switchState((short)96, (short)354)) && (!AppController.switchState((short)56, (short)350)) && (!AppController.switchState((short)212, (short)451)) && (!AppController.switchState((short)641, (short)453)))
				{
					AppController.switchState((short)600, (short)352);
				}
				break;
			case 348:
			  // Only fire or left leaves for 419. That path removes the done and back commands and
			  // consumes the key.
			  if ((app.editorCanvas.gameAction != -1) && 
			    ((app.editorCanvas.gameAction == 8) || (app.editorCanvas.gameAction == 2)))
          {
  			    app.setSoftkeys(3);
    					AppController.switchState((short)419, (short)348);
  					((Displayable)app.editorCanvas).removeCommand(app.doneCommand);
  					((Displayable)app.editorCanvas).removeCommand(app.backCommand);
  					app.editorCanvas.lastKeyCode = -1;
  					app.editorCanvas.gameAction = -1;
          }
				break;
			case 410:
				if (app.albumMode) {
					app.album.stop();
				}
				((Displayable)app.editorCanvas).setCommandListener(app);
				app.infoScreen.prepare();
				AppController.switchState((short)37, (short)410);
				break;
			case 386:
				app.infoScreen.showMessage(com.velrerix.Framework.utils.Texts.get(37));
				AppController.switchState((short)416, (short)386);
				break;
			case 411:
				display.setCurrent(app.settingsForm);
				((Displayable)app.editorCanvas).addCommand(app.backCommand);
				AppController.switchState((short)188, (short)411);
				break;
			case 417:
				display.setCurrent(app.settingsForm);
				AppController.switchState((short)60, (short)417);
				break;
			case 416:
				display.setCurrent(app.infoScreen);
				AppController.switchState((short)6, (short)416);
				break;
			case 414:
				display.setCurrent(app.infoScreen);
				AppController.switchState((short)8, (short)414);
				break;
			case 412:
				if (display.getCurrent() != app.textBox) {
					display.setCurrent(app.textBox);
				}
				AppController.switchState((short)77, (short)412);
				break;
			case 415:
				display.setCurrent(app.settingsForm);
				AppController.switchState((short)9, (short)415);
				break;
			case 413:
				display.setCurrent(app.choiceList);
				AppController.switchState((short)33, (short)413);
				break;
			case 97:
				if (app.settingsForm.buildPropertiesForm()) {
					AppController.switchState((short)411, (short)97);
				}
				else {
					AppController.switchState((short)820, (short)97);
				}
				break;
			case 106:
				if (app.settingsForm.buildInfoForm()) {
					AppController.switchState((short)415, (short)106);
				}
				else {
					AppController.switchState((short)820, (short)106);
				}
				break;
			case 229:
				if (AppController.switchState((short)7, (short)229)) {
					app.modified = true;
					app.editor.applyChanges();
					((Displayable)app.editorCanvas).removeCommand(app.undoCommand);
				}
				break;
			case 438:
				try
				{
					// After a save, the first flag that is set wins, in the order new, close,
					// open, then leave. leavePending is cleared before use, so it acts only once.
					if (app.newAfterSave) {
						if ((!app.frameMode) && (!app.collageMode)) {
							AppController.switchState((short)635, (short)438);
						}else {
							AppController.switchState((short)752, (short)438);
						}
					}
					else if (app.closeAfterSave){
						AppController.switchState((short)828, (short)438);
					}
					else if (app.openAfterSave) {
						AppController.showWaitScreen();
						AppController.switchState((short)158, (short)438);
					}
					else if (app.leavePending){
						app.leavePending = false;
						if (app.hasPendingFile()){
							AppController.switchState((short)648, (short)438);
						}
						else{
							AppController.switchState((short)828, (short)438);
						}
					}
					else {
						AppController.switchState((short)38, (short)438);
					}
					// The saved copy is released before garbage collection on every path that does
					// not throw.
					app.saveImage = null;
					System.gc();
				}
				catch (Exception stateError)
				{
					AppController.switchState((short)636, AppController.state);
				}
				break;
		 case 513:
		   app.editorCanvas.requestRepaint();
       if (display.getCurrent() != app.editorCanvas) {
         display.setCurrent(app.editorCanvas);
       }
       // Any key ends the full-screen view and returns to the editor in state 2.
       if (app.editorCanvas.gameAction != -1) {
         app.editorCanvas.setFullScreenMode(false);
         app.editor.setView(app.editor.getViewMode(), app.editor.getZoom());
         app.addToolCommands();
         AppController.switchState((short)2, (short)513);
         app.editorCanvas.lastKeyCode = -1;
         app.editorCanvas.gameAction = -1;
       }
       
       break;
		case 518:
		  AppController.queueState((short)100, (short)518);
		  break;
		case 519:
		  AppController.queueState((short)98, (short)519);
		  break;
		case 521:
      AppController.queueState((short)102, (short)521);
      break;
		case 520:
		  AppController.queueState((short)151, (short)520);
      break;
		case 525:
		  app.showAlert(com.velrerix.Framework.utils.Texts.get(212), com.velrerix.Framework.utils.Texts.get(237), null, AlertType.ERROR, null);
      AppController.switchState((short)18, (short)525);
			break;
		default:
			break;
	}
	return (short)nextState;
	}

}
