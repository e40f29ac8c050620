/*
 * Runs the editor's state machine one step per call. Each processState call reads
 * AppController.currentState and does that state's screen work, such as showing a Displayable,
 * swapping commands on the editor canvas, copying the engine bitmap or writing a file, then moves
 * on through AppController.changeState, changeIfReady or handleWorkerResult. Many states form
 * chains: a setup state prepares a screen and hands off to a holding state that only keeps that
 * screen current, while other states queue a worker job and later pass on its result. Shared data
 * lives in static AppController fields and in the controller stored by the first getInstance call.
 * So getInstance must run with a controller before processState, and AppController.midlet must be
 * set before the router is built.
 */
package com.velrerix.PhotoEditor.extended;

import com.velrerix.Framework.utils.TextLoader;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Translates user input and commands into specific application actions. 
 * Handles transfers between the different display screens.
 * */
public class ScreenRouter {

	/**
	 * Created once by getInstance and then returned on every later call.
	 */
	private static ScreenRouter instance = null;
	/**
	 * Set only when the singleton is first made; later getInstance calls ignore their argument, so
	 * processState always works on the first controller passed in.
	 */
	private static AppController app;
	/**
	 * Taken from the midlet in the constructor and used for every screen switch in processState.
	 */
	Display display = null;
	
	/** Singleton implementation */
	static synchronized public ScreenRouter getInstance(AppController appController) {
	    // Synchronized, so two threads cannot both see null and each build a router; the
	    // controller is stored only on this first call.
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
	    // Reports whether the router exists without creating one, so it can be called before any
	    // controller is available.
	    return instance == null ? false : true;
	  }
	
	/**
	 * Calling this directly does not set the static app field; only getInstance does that, and
	 * processState reads app on every branch.
	 */
	public ScreenRouter(){
		this.display = Display.getDisplay(AppController.midlet);
	}
	/** Process the commands coming from the different screens */
	public short processState(short commandCode, int nextState) throws Exception
	{
		// Dispatch is on the current AppController.currentState, not on commandCode. commandCode is read
		// only by states 301 and 61. The value returned is nextState unless a branch sets it to
		// 250.
		switch (AppController.currentState) {
		    // 498 ends the size chain begun by 445: 445 goes to 82, 82 goes to 498 once a repaint
		    // is consumed, 498 queues 135, and 135 passes the worker result on to 680 in Bluebox
		    // mode or 631 otherwise.
		    case 498:
		      AppController.changeIfReady((short)135, (short)498);
		      app.editorCanvas.requestRepaint();
		    break;
			// 446 is queued by 507, which state 2's fire key and state 85 both reach; 38 is passed
			// in all three target positions, and the caller gets 250.
			case 446:
			  nextState = 250;
			  app.editorCanvas.requestRepaint();
			  AppController.handleWorkerResult((short)446, (short)38, (short)38, (short)38);
				break;
			case 578:
			  
			  // Makes the layer a copy of the current picture: pending is cleared, the layer takes
			  // the engine's image size, and the engine bitmap is drawn at 0,0 onto the layer
			  // bitmap.
			  app.editorEngine.layer.pending = false;
        app.setCenterKey(3);
        app.editorEngine.layer.imageWidth = app.editorEngine.imageWidth;
        app.editorEngine.layer.imageHeight = app.editorEngine.imageHeight;
        app.editorEngine.layer.bitmap.getGraphics().drawImage(app.editorEngine.bitmap, 0, 0, Graphics.TOP | Graphics.LEFT);
        app.designWidth = 0.0f;
        app.designHeight = 0.0f;
        // The cast makes this float division. A 200×100 image gives 2.0, so width 130 and height
        // (short)(130/2.0) = 65; 100×200 gives 0.5, so height 130 and width 65; 300×200 gives 1.5
        // and a height of 86 after truncation. A square image takes the else branch and gets
        // 130×130.
        app.aspectRatio = (float)app.editorEngine.layer.imageWidth / app.editorEngine.layer.imageHeight;
        if (app.editorEngine.imageWidth > app.editorEngine.imageHeight) {
          app.designWidth = 130.0f;
          app.designHeight = (short)(app.designWidth / app.aspectRatio);
        } else {
          app.designHeight = 130.0f;
          app.designWidth = (short)(app.designHeight * app.aspectRatio);
        }
        // After the display is scaled to the computed size, 500 queues 261, whose worker result
        // goes to 603 or 38.
        app.editorEngine.setDisplaySize((short)app.designWidth, (short)app.designHeight, false);
        AppController.changeState((short)500, (short)578);
			  break;
			case 440:
      case 441:
        // Outside Bluebox mode the tool commands go, along with rotate-text when the selection has
        // moved to the layer; in Bluebox mode the editor commands are removed instead.
        if (!app.blueboxMode) {
          app.removeToolCommands();
          if (app.editorEngine.selection.movedToLayer) {
            app.editorCanvas.removeCommand(app.rotateTextCommand);
          }
        } else {
          app.removeEditorCommands();
        }
        if(app.editorEngine.selection.movedToLayer) {
          app.editorCanvas.removeCommand(app.rotateTextCommand);
        }
        display.setCurrent(app.editorCanvas);
        // Each changeState call names the state it expects to leave, and a false result passes to
        // the next candidate. Here 441 goes to 68 and 440 goes to 69. The merged case labels
        // throughout this method are told apart this way.
        if (!AppController.changeState((short)68, (short)441))
          AppController.changeState((short)69, (short)440);
        break;
			case 443:
        // Each gauge is read as an offset from 100: a gauge at 130 stores 30, one at 70 stores
        // -30, and both add 30 to offsetSum.
        app.offsetSum = 0;
        for (int i = 0; i < 6; i++) {
          app.scratchBytes[i] = (byte)(app.settingsScreen.channelGauges[i].getValue() - 100);
          app.offsetSum += Math.abs(app.scratchBytes[i]);
        }
        // When all six offsets are zero, state 631 is entered and the method returns at once.
        // The change to 107 and the display switch are skipped.
        if (app.offsetSum == 0) {
          AppController.changeState((short)631, (short)443);
          return (short) nextState;
        }
        // With any nonzero offset the canvas is shown and 107 waits for a repaint before moving to
        // 108; 108 then goes through 109, whose worker result lands in 631 with 250 returned.
        app.removeToolCommands();
        app.clearRepaint();
        if (display.getCurrent() != app.editorCanvas) {
          display.setCurrent(app.editorCanvas);
        }
        AppController.changeState((short)107, (short)443);
        break;
      case 444:
        if (app.blueboxMode) {
          app.removeEditorCommands();
        }
        else if (app.morphMode) {
          app.removeListCommands();
        } else {
          app.removeToolCommands();
        }
        AppController.changeState((short)351, (short)444);
        break;
      case 445:
        // An empty field, or one that holds only a minus sign (the numeric field allows it),
        // falls back to 5.
        if (app.settingsScreen.widthField.size() != 0 && !app.settingsScreen.widthField.getString().equals("-"))
          app.designWidth = Integer.valueOf(app.settingsScreen.widthField.getString()).intValue();
        else {
          app.designWidth = 5.0f;
        }
        if (app.settingsScreen.heightField.size() != 0 && !app.settingsScreen.heightField.getString().equals("-"))
          app.designHeight = Integer.valueOf(app.settingsScreen.heightField.getString()).intValue();
        else {
          app.designHeight = 5.0f;
        }
        // Values typed below 5 are raised to 5, so 3 becomes 5; no upper limit is applied here.
        if (app.designWidth < 5.0f)
          app.designWidth = 5.0f;
        if (app.designHeight < 5.0f) {
          app.designHeight = 5.0f;
        }
        // The default-size setting overrides whatever was typed or clamped and gives 130 by 130.
        if (app.settingsScreen.isDefaultSize()) {
          app.designWidth = 130.0f;
          app.designHeight = 130.0f;
        }
        if (!app.blueboxMode) {
          app.removeToolCommands();
        }
        else {
          app.removeEditorCommands();
        }
        // Undo-edit is swapped for cancel on the canvas before state 82 applies the size and the
        // chain through 498 continues.
        app.editorCanvas.removeCommand(app.undoEditCommand);
        app.editorCanvas.addCommand(app.cancelCommand);
        if (display.getCurrent() != app.editorCanvas) {
          display.setCurrent(app.editorCanvas);
        }
        AppController.changeState((short)82, (short)445);
        break;
      case 566:
      
	        // fileContent and currentText are taken from the browser only when the source type is 0.
	        // Other sources keep their earlier values.
	        if(app.getDialogCode()==0){
	          app.fileContent = app.fileBrowser.describeCurrentFile();
	        }
	          // describeCurrentFile is called a second time for the alert text, so the alert and
	          // fileContent both show the browser's current entry.
	          app.dialogs.showTimed(com.velrerix.Framework.utils.TextLoader.getText(189), app.fileBrowser.describeCurrentFile(), null, AlertType.INFO, null);
	          app.editorEngine.placeSelection();
	          // cameraPath takes the browser's relative path for every source type; state 55 opens
	          // that path.
	          app.cameraPath = app.fileBrowser.getRelativePath();
	          if (app.getDialogCode() == 0) {
	            app.currentText = app.fileBrowser.getCurrentName();
	          }
	          AppController.changeState((short)55, (short)566);
	          break;
	          
	      case 580:
	      case 579:
	        // pendingDialog is reset to 2, matching the state switched to below.
	        AppController.pendingDialog = 2;
	        app.removeEditorCommands();
	        app.editorCanvas.addCommand(app.nextCommand);
	        app.editorCanvas.addCommand(app.brushSizeCommand);
	        app.editorCanvas.addCommand(app.cutCommand);
	        app.editorCanvas.addCommand(app.cropCommand);
	        app.editorCanvas.addCommand(app.newCommand);
	        app.editorCanvas.addCommand(app.exitCommand);
	        // currentState is passed as the expected state, so the switch to 2 works for both 579
	        // and 580.
	        AppController.changeState((short)2, AppController.currentState);
	        display.setCurrent(app.editorCanvas);
	      break;
			case 2:
				app.editorCanvas.requestRepaint();
				// Keys are handled only when moveByHeldKey returns false and a game action is
				// recorded. Both key fields are then reset to -1, so the next pass sees no key
				// until a new one arrives.
				if (!app.editorCanvas.moveByHeldKey() && app.editorCanvas.gameAction != -1) {
					// 8 is the fire key
					if (app.editorCanvas.gameAction == Canvas.FIRE) {
						// Fire with a pending layer: if the selection moved to the layer, the wait
						// screen shows and 507 queues 446; otherwise 497 queues 103, whose worker
						// result returns to 2.
						if (app.editorEngine.layer.isPending()) {
							if (app.editorEngine.selection.movedToLayer) {
								AppController.showWaitScreen();
								AppController.changeState((short)507, (short)2);
							} else {
								AppController.changeState((short)497, (short)2);
							}
						} else if (!app.blueboxMode && !app.morphMode && !app.collageMode) {
							if (!app.editorEngine.hasAnchor()) {
								app.editorEngine.startLine(false);
							} else {
								app.editorEngine.clearAnchor();
							}
						} else if (app.isAutoRefresh()) {
							com.siemens.mp.lcdui.Displayable.setPopupFlag(app.menuList, true);
							AppController.changeState((short)410, (short)2);
						} else if (!app.editorEngine.hasAnchor()) {
							app.editorEngine.startLine(false);
						} else {
							app.editorEngine.clearAnchor();
						}
					} else {
						// Any other key drops a pending layer, swaps undo-edit for help, sets
						// center key 3 in plain mode or 5 in Bluebox or morph mode, and always
						// clears the anchor.
						if (app.editorEngine.layer.isPending()) {
							app.editorEngine.layer.setPending(false);
							app.editorCanvas.removeCommand(app.undoEditCommand);
							app.editorCanvas.addCommand(app.helpCommand);
							if (!app.blueboxMode && !app.morphMode) {
								app.setCenterKey(3);
							} else {
								app.setCenterKey(5);
							}
						}
						app.editorEngine.clearAnchor();
					}
					app.editorCanvas.lastKeyCode = -1;
					app.editorCanvas.gameAction = -1;
				}
				break;
			case 4:
				// Back without an active backup works by mode. Normal mode checks unsaved changes
				// first (212), then a pending file (648), otherwise 828. Frame mode returns to
				// pendingDialog. Collage and album modes go to 751.
				if (!app.editorEngine.layer.isPending()) {
					// Plain mode means neither Bluebox nor morph mode; collage mode does not count
					// here.
					if (!app.blueboxMode && !app.morphMode) {
						if (app.imageModified) {
							// Setting resumeFlag lets state 438 continue leaving once the save
							// completes.
							app.resumeFlag = true;
							AppController.changeState((short)212, (short)4);
							break;
						}
						if (app.isSuspended()) {
							AppController.changeState((short)648, (short)4);
							break;
						}
						AppController.changeState((short)828, (short)4);
						break;
					}
					if (app.blueboxMode) {
						AppController.changeState(AppController.pendingDialog, (short)4);
						break;
					}
					// Reached only with morphMode set and blueboxMode clear.
					AppController.changeState((short)751, (short)4);
					break;
				}
				// A pending layer is dropped with the same steps as state 2's non-fire key, and
				// control returns to state 2 without leaving the editor.
				if (app.editorEngine.layer.isPending()) {
					app.editorEngine.layer.setPending(false);
					app.editorCanvas.removeCommand(app.undoEditCommand);
					app.editorCanvas.addCommand(app.helpCommand);
					if (!app.blueboxMode && !app.morphMode) {
						app.setCenterKey(3);
					} else {
						app.setCenterKey(5);
					}
				}
				AppController.changeState((short)2, (short)4);
				break;
			case 7:
				app.editorCanvas.requestRepaint();
				// The first fire sets an anchor through startLine(true). The next fire, with the
				// anchor in place, applies the level gauge as the warp factor and goes to 174.
				// From there 174 leads to 501, 501 queues 164, 164's worker result goes to 187,
				// and 187 returns through 96 back to 7.
				if (!app.editorCanvas.moveByHeldKey()) {
					if (app.editorCanvas.gameAction == Canvas.FIRE) {
						if (!app.editorEngine.hasAnchor()) {
							app.editorEngine.startLine(true);
						} else {
							app.editorEngine.setWarpFactor(app.settingsScreen.levelGauge.getValue());
							AppController.changeState((short)174, (short)7);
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
				if (!app.editorCanvas.moveByHeldKey()) {
					// Fire counts only when a key code was recorded. The paired changeState calls
					// cover both labels, 5 and 42. Any other key leads to 86.
					if ((app.editorCanvas.gameAction == Canvas.FIRE) && (app.editorCanvas.lastKeyCode != -1)) {
						if (!AppController.changeState((short)85, (short)5)) {
							AppController.changeState((short)85, (short)42);
						}
					} else if ((app.editorCanvas.gameAction != -1) && (!AppController.changeState((short)86, (short)5))) {
						AppController.changeState((short)86, (short)42);
					}
					app.editorCanvas.lastKeyCode = -1;
					app.editorCanvas.gameAction = -1;
				}
				break;
			// The states from here to 60 only hold a screen and set it again only if something
			// replaced it. Their entry states set them: 416 to 6, 414 to 8, 410 to 37, 415 to 9,
			// 344 to 10, 136 to 15, 130 to 16, 417 to 60 and 413 to 33.
			case 6:
				if (display.getCurrent() != app.menuList) {
					display.setCurrent(app.menuList);
				}
				break;
			case 8:
				if (display.getCurrent() != app.menuList) {
					display.setCurrent(app.menuList);
				}
				break;
			case 9:
				if (display.getCurrent() != app.settingsScreen) {
					display.setCurrent(app.settingsScreen);
				}
				break;
			case 16:
			case 15:
			case 10:
				if (display.getCurrent() != app.settingsScreen) {
					display.setCurrent(app.settingsScreen);
				}
				break;
			case 33:
				if (display.getCurrent() != app.choiceList) {
					display.setCurrent(app.choiceList);
				}
				break;
			case 60:
				if (display.getCurrent() != app.settingsScreen) {
					display.setCurrent(app.settingsScreen);
				}
				break;
			case 37:
				if (display.getCurrent() != app.menuList) {
					display.setCurrent(app.menuList);
				}
				break;
			case 62:
				if (app.blueboxMode) {
					app.imageModified = false;
				}
				// The alert shows text 93, a space and statusText, the file name built in 291 and
				// written by 63.
				app.showAlert(com.velrerix.Framework.utils.TextLoader.getText(94), new StringBuffer().append(com.velrerix.Framework.utils.TextLoader.getText(93)).append(" ").append(app.statusText).toString(), null, AlertType.INFO, null);
				// 438 then decides where to go after the save, using the pending flags.
				AppController.changeState((short)438, (short)62);
				break;
			case 63:
				try
				{
				  int imageType;
					// Only a .bmp ending selects type 1; .jpg and every other ending, such as
					// .png, select type 2.
					if (app.statusText.endsWith(".jpg")) {
					  imageType = 2;
					}else if (app.statusText.endsWith(".bmp")) {
					  imageType = 1;
					} else {
	          imageType = 2;
          }
					app.overlayShown = false;
					// Only the region from 0,0 of size imageWidth×imageHeight of the engine bitmap
					// is copied into a new image of exactly that size, and this copy is what gets
					// written.
					app.savedPicture = Image.createImage(app.editorEngine.imageWidth, app.editorEngine.imageHeight);
					app.savedPicture.getGraphics().drawRegion(app.editorEngine.bitmap, 0, 0, app.editorEngine.imageWidth, app.editorEngine.imageHeight, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
	        com.siemens.mp.lcdui.Image.writeImageToFile(app.savedPicture, new StringBuffer().append(app.tempPath).append(app.statusText).toString(), imageType);
					app.imageModified = false;
	  
					app.loadFileContent(new StringBuffer().append("file:///").append(app.tempPath).append(app.statusText).toString());
					app.currentText = app.statusText;
					app.editorCanvas.setTitle(app.statusText);
					AppController.changeState((short)62, (short)63);
					// This break leaves the switch from inside the try; the break after the catch
					// is used only after an exception.
					break;
				}
				catch (Exception saveError)
				{
					// Any exception in the try, from creating, writing or reloading the image,
					// leads to 636. currentState is passed as the expected state, so the switch
					// holds whatever state is current.
					AppController.changeState((short)636, AppController.currentState);
				}
				break;
			case 301:
			case 61:
				// The message is chosen by commandCode, not by the current state: a commandCode of
				// 301 shows text 182, and any other value shows text 246.
				if (commandCode == 301) {
	        app.showAlert(com.velrerix.Framework.utils.TextLoader.getText(45), com.velrerix.Framework.utils.TextLoader.getText(182), null, AlertType.ERROR, null);
				}
				else {
	        app.showAlert(com.velrerix.Framework.utils.TextLoader.getText(45), com.velrerix.Framework.utils.TextLoader.getText(246), null, AlertType.ERROR, null);
				}
				// Both error cases go back to 247, which reopens the name form through 417 and 60,
				// or goes to 820 when showNameForm returns false.
				AppController.changeState((short)247, AppController.currentState);
        break;
			case 55:
				// The wait screen shows first. The first set flag among collagePending, shareFlag
				// and morphingFlag picks 639, 185 or 184 and shows the canvas. None of these flags
				// is cleared here.
				AppController.showWaitScreen();
				if (app.collagePending){
				  AppController.changeState((short)639, (short)55);
					if (display.getCurrent() != app.editorCanvas) {
						display.setCurrent(app.editorCanvas);
					}
					break;
				}
				if (app.shareFlag){
				  AppController.changeState((short)185, (short)55);
					if (display.getCurrent() != app.editorCanvas) {
						display.setCurrent(app.editorCanvas);
					}
					break;
				}
				if (app.morphingFlag){
				  AppController.changeState((short)184, (short)55);
					if (display.getCurrent() != app.editorCanvas) {
						display.setCurrent(app.editorCanvas);
					}
					break;
				}
				// The suspended flag is cleared before the new file is loaded, so state 4 and 438
				// will not route to 648 for it afterwards.
				if (app.isSuspended()){
					app.setSuspended(false);
				}
				// loadFileContent takes a file URL, while fileBrowser.prepareMemoFile takes the bare name.
				app.loadFileContent(new StringBuffer().append("file:///").append(app.cameraPath).toString());
				// The memo folder mirrors this picture's folder (FileBrowser.buildMemoPath).
				app.soundRecorder.setName("file:///" + app.cameraPath);
				app.fileBrowser.prepareMemoFile(app.currentText);
	      app.clearPreviews();
				// Background loading queues 685. Otherwise the image is loaded here, limited to
				// the chosen load size (targetWidth×targetHeight).
				if (app.cropFlag) {
	        AppController.changeIfReady((short)685, (short)55);
				}
				else {
	        app.openImage(app.cameraPath, app.targetWidth, app.targetHeight);
				}
				break;
			case 57:
				try
				{
					app.settingsScreen.pathItem.setText(app.fileBrowser.rootDirectory.substring(8));
					if (app.currentText == "")
					{
						app.settingsScreen.nameField.setString("");
					}
					else {
						// The name field gets the file name without its extension; a name with no
						// dot is taken whole.
						app.settingsScreen.nameField.setString(app.currentText.lastIndexOf('.') != -1 ? app.currentText.substring(0, app.currentText.lastIndexOf('.')) : app.currentText);
					}
				}
				catch (Exception ignored)
				{
				}
				// Runs whether or not the fields could be filled, so the name form always follows.
				AppController.changeState((short)247, (short)57);
				break;
			case 56:
				AppController.showWaitScreen();
				// The warning appears only while overlayShown is set; state 63 clears that flag
				// after a successful write.
				if (app.overlayShown){
          app.dialogs.showTimed(com.velrerix.Framework.utils.TextLoader.getText(45), com.velrerix.Framework.utils.TextLoader.getText(92), app.settingsScreen, AlertType.WARNING, null);
				}
				AppController.changeState((short)57, (short)56);
				break;
			case 71:
			case 73:
				app.removeToolCommands();
        app.editorCanvas.removeCommand(app.undoEditCommand);
        app.editorCanvas.addCommand(app.backCommand);
        app.editorCanvas.addCommand(app.confirmCommand);
        app.setCenterKey(3);
        // 71 selects orientation 0 and 73 selects 2, with the landscape setting unchanged; 171
        // then repaints until the engine reports ready.
        app.editorEngine.setOrientation(AppController.currentState == 71 ? (byte)0 : (byte)2, app.editorEngine.isLandscape());
				display.setCurrent(app.editorCanvas);
				AppController.changeState((short)171, AppController.currentState);
				break;
			case 72:
				app.editorCanvas.setFullScreenMode(false);
        app.editorCanvas.removeCommand(app.confirmCommand);
				// 72 leaves full-screen mode and restores orientation 1, then 38 rebuilds the
				// canvas commands.
				app.editorEngine.setOrientation((byte)1, app.editorEngine.isLandscape());
				AppController.changeState((short)38, (short)72);
				break;
			case 70:
				app.removeToolCommands();
        app.editorCanvas.removeCommand(app.undoEditCommand);
				// 70 enters full-screen mode at the current zoom mode; 513 then waits for any key,
				// leaves full screen and returns to 2.
				app.editorCanvas.setFullScreenMode(true);
				app.editorEngine.setOrientation(app.editorEngine.getZoomMode(), app.editorEngine.isLandscape());
				AppController.changeState((short)513, (short)70);
				break;
			case 87:
				// The font-size menu is filled only if the switch to 413 succeeds; 413 then shows
				// the choice list and holds in 33 until 104 applies the choice.
				if (AppController.changeState((short)413, (short)87)){
					app.choiceList.showFontSizeMenu();
				}
				break;
			case 103:
			  app.editorCanvas.requestRepaint();
        // On completion the worker result goes back to 2; -1 fills the two unused targets.
        AppController.handleWorkerResult(AppController.currentState, (short)2, (short)-1, (short)-1);
				break;
			case 85:
			  AppController.showWaitScreen();
        AppController.changeState((short)507, (short)85);
				break;
			case 82:
				// The display size is applied on every pass, and the state stays 82 until
				// consumeRepaint returns true.
				app.editorEngine.setDisplaySize((short)app.designWidth, (short)app.designHeight, false);
				app.editorCanvas.requestRepaint();
				if (app.consumeRepaint()) {
					AppController.changeState((short)498, (short)82);
				}
				break;
			case 78:
				try
				{
					// saveFlag tells state 74 to set the text box string again.
					app.saveFlag = true;
					app.nameBuffer = app.timeStamp().toCharArray();
					if (app.editPending) {
						// When editing, the timestamp is inserted at the caret unless the total
						// would reach 200. A 190-character text plus a 10-character stamp makes
						// 200, so the error alert shows and nothing is inserted. When not editing,
						// the stamp replaces the whole text.
						if (app.nameBuffer.length + app.textBox.size() >= 200)
						{
							app.textBox.getCaretPosition();
              app.showAlert(com.velrerix.Framework.utils.TextLoader.getText(45), com.velrerix.Framework.utils.TextLoader.getText(191), null, AlertType.ERROR, null);
						}
						else {
							app.textBox.insert(app.nameBuffer, 0, app.nameBuffer.length, app.textBox.getCaretPosition());
						}
					}
					else { 
						app.textBox.setChars(app.nameBuffer, 0, app.nameBuffer.length);
					}
					// Any exception in this block is swallowed and the state stays 78.
					AppController.changeState((short)74, (short)78);
				}
				catch (Exception ignored)
				{
				}
				break;
			case 79:
			case 80:
				// 80 moves to 40, where arrow keys resize the selection, and 79 moves to 41, where
				// they cycle its colour. Confirm and help replace the main commands only if the
				// switch succeeds.
				if (AppController.changeState(AppController.currentState == 80 ? (short)40 : (short)41, AppController.currentState)) {
					app.removeMainCommands();
					app.editorCanvas.addCommand(app.confirmCommand);
					app.editorCanvas.addCommand(app.helpCommand);
				}
				break;
			case 77:
				if (display.getCurrent() != app.textBox) {
					display.setCurrent(app.textBox);
				}
				break;
			case 75:
				// getChars returns the number of characters copied; an empty box goes to 86, which
				// resets the selection and returns to 38.
				int textLength = app.textBox.getChars(app.textBuffer);
				if (textLength < 1) {
					AppController.changeState((short)86, (short)75);
					break;
				}
				// The text is applied only if the switch to 5 succeeds, and its length is narrowed
				// to short for setText.
				if (AppController.changeState((short)5, (short)75)) {
					app.editorEngine.selection.setText(app.textBuffer, (short)textLength);
					if ((!app.blueboxMode) && (!app.morphMode)) {
						app.removeToolCommands();
					}
					else {
						app.removeEditorCommands();
						app.removeListCommands();
					}
					app.addMainCommands();
				}
				break;
			case 74:
				app.removeTextBoxCommands();
				// The add-date command is offered only when an existing text is being edited.
				if (app.editPending) {
					app.textBox.addCommand(app.addDateCommand);
				}
				app.textBox.setTitle(com.velrerix.Framework.utils.TextLoader.getText(25));
				app.textBox.addCommand(app.confirmCommand);
				app.textBox.addCommand(app.backCommand);
				app.setCenterKey(1);
				if (app.saveFlag) {
					app.textBox.setString(app.textBox.getString());
				}
				// 412 then shows the text box and moves to 77, which only keeps it on screen.
				AppController.changeState((short)412, (short)74);
				break;
			case 96:
			  app.removeToolCommands();
        app.editorCanvas.gameAction = -1;
        app.editorEngine.clearAnchor();
				
        // Undo-edit appears only while the engine reports unsaved edits.
        if (app.editorEngine.isDirty()) {
          app.editorCanvas.addCommand(app.undoEditCommand);
        }
        else {
          app.editorCanvas.removeCommand(app.undoEditCommand);
        }
        app.editorCanvas.addCommand(app.strengthCommand);
        app.editorCanvas.addCommand(app.helpCommand);
        app.editorCanvas.addCommand(app.confirmCommand);
        app.editorCanvas.addCommand(app.backCommand);
        app.setCenterKey(1);
				display.setCurrent(app.editorCanvas);
				AppController.changeState((short)7, (short)96);
				break;
			case 136:
			  // Back is removed before the resize form is built; if showResizeForm returns false,
			  // the state goes to 820 instead of 15.
			  app.settingsScreen.removeCommand(app.backCommand);
				if (app.settingsScreen.showResizeForm()) {
					display.setCurrent(app.settingsScreen);
					AppController.changeState((short)15, (short)136);
					break;
				}
				AppController.changeState((short)820, (short)136);
				break;
			case 86:
				// The selection is reset and any pending layer dropped before 38 rebuilds the
				// canvas commands.
				app.editorEngine.selection.reset();
				if (app.editorEngine.layer.isPending()) {
					app.editorEngine.layer.setPending(false);
				}
				app.removeMainCommands();
				AppController.changeState((short)38, (short)86);
				break;
			case 83:
			case 84:
				// The two switches are tried in order, and the second is tried only if the first
				// fails, so 84 and 83 both end in 5.
				if ((AppController.changeState((short)5, (short)84)) || (AppController.changeState((short)5, (short)83))) {
					app.editorCanvas.removeCommand(app.confirmCommand);
					app.addMainCommands();
				}
				break;
			case 233:
				if (AppController.changeState((short)38, (short)233)) {
					app.editorEngine.clearAnchor();
				}
				break;
			case 161:
			case 340:
			case 392:
			case 270:
			case 256:
			case 255:
			case 277:
				// Every state in this group sets imageModified. For 270 the flag, imageChanged and
				// the engine's dirty flag are then cleared and the view is refreshed with no undo;
				// every other state undoes the last edit.
				app.imageModified = true;
				if (AppController.currentState == 270) {
					app.imageModified = false;
					app.imageChanged = false;
					app.editorEngine.dirty = false;
					app.editorEngine.updateView();
				}
				else {
					app.editorEngine.undoEdit();
				}
				app.editorEngine.setOrientation(app.editorEngine.getZoomMode(), app.editorEngine.isLandscape());
				// Targets are tried in order: 392 goes to 667, 256 to 668, 255 to 669, and 340 to
				// 42 with undo-edit removed.
				if (!AppController.changeState((short)667, (short)392)){
					if (AppController.changeState((short)668, (short)256)) {
						// 256 and 255 both restart pointIndex at 0 and turn fastBrush off before
						// their next state.
						app.pointIndex = 0;
						app.fastBrush = false;
					}
					else if (AppController.changeState((short)669, (short)255)) {
						app.pointIndex = 0;
						app.fastBrush = false;
					}
					else {
						if (AppController.changeState((short)42, (short)340)) {
							app.editorCanvas.removeCommand(app.undoEditCommand);
							break;
						}
						if (app.blueboxMode) {
							// In frame mode, 277 goes to 689 and 270 goes to 658. 161 returns to
							// state 2 with pendingDialog reset to 2.
							if (AppController.changeState((short)689, (short)277)) {
								app.editorEngine.dirty = false;
								app.editorCanvas.removeCommand(app.undoEditCommand);
							}
							else if (AppController.changeState((short)658, (short)270)) {
								app.editorCanvas.removeCommand(app.undoCommand);
							}
							else {
								app.editorCanvas.removeCommand(app.undoEditCommand);
								// In Bluebox mode the states left at this point end in 2. Center
								// key 5 is set first when the state is 161, cutout mode is on and
								// no layer is pending.
								if ((AppController.currentState == 161) && (app.cutoutMode) && (!app.editorEngine.layer.isPending())) {
									app.setCenterKey(5);
								}
								AppController.pendingDialog = 2;
								AppController.changeState((short)2, (short)161);
							}
						}
						else {
							app.editorCanvas.removeCommand(app.undoEditCommand);
							// Outside Bluebox mode, 161 in morph mode with no pending layer gets
							// center key 5, while plain mode with no pending layer gets 3.
							if ((app.morphMode) && (AppController.currentState == 161) && (!app.editorEngine.layer.isPending())) {
								app.setCenterKey(5);
							}
							else if ((!app.morphMode) && (!app.editorEngine.layer.isPending())) {
								app.setCenterKey(3);
							}
							if ((!app.morphMode) || (!app.collageMode)) {
								app.addEditCommands();
							}
							AppController.changeState((short)38, (short)161);
						}
					}
				}
				break;
			case 280:
				if (app.editorEngine.layer.isPending())
				{
					// The design size follows the pending layer when there is one, otherwise the
					// whole image, and 136 then shows the resize form.
					app.setDesignSize(app.editorEngine.layer.imageWidth, app.editorEngine.layer.imageHeight);
				}
				else
				{
					app.setDesignSize(app.editorEngine.imageWidth, app.editorEngine.imageHeight);
				}
				app.computeDisplaySize();
				AppController.changeState((short)136, (short)280);
				break;
			case 110:
			case 108:
			case 112:
			case 114:
			case 116:
			case 118:
			  app.editorCanvas.requestRepaint();
				// loadProgress is reset before the worker state is entered.
				AppController.loadProgress = 0;
				app.editorCanvas.removeCommand(app.undoEditCommand);
				app.editorCanvas.addCommand(app.cancelCommand);
				// changeIfReady runs with the current state before the switch below, so the worker
				// job is tied to the even-numbered state.
				AppController.changeIfReady(AppController.currentState, AppController.currentState);
				// Each even state moves to the next odd one: 108 to 109, 110 to 111, and so on up
				// to 118 to 119.
				if ((!AppController.changeState((short)109, (short)108)) && (!AppController.changeState((short)111, (short)110)) && (!AppController.changeState((short)113, (short)112)) && (!AppController.changeState((short)115, (short)114)) && (!AppController.changeState((short)117, (short)116)))
				{
	        AppController.changeState((short)119, (short)118);
				}
				break;
			case 109:
			case 111:
			case 113:
			case 115:
			case 117:
			case 119:
				app.editorCanvas.requestRepaint();
				// The caller gets 250 while the worker result is handed on to 631.
				nextState = 250;
				AppController.handleWorkerResult(AppController.currentState, (short)631, (short)-1, (short)631);
				break;
			case 179:
			case 178:
			case 177:
			case 176:
			case 175:
				AppController.loadProgress = 0;
				app.editorCanvas.removeCommand(app.undoEditCommand);
				app.editorCanvas.addCommand(app.cancelCommand);
				// The mapping is 175→207, 176→225, 177→65, 178→66 and 179→67. Unlike the 108–118
				// group, changeIfReady runs after the switch, so it queues the new state.
				if ((!AppController.changeState((short)207, (short)175)) && (!AppController.changeState((short)225, (short)176)) && (!AppController.changeState((short)65, (short)177)) && (!AppController.changeState((short)66, (short)178)))
				{
          AppController.changeState((short)67, (short)179);
				}
				AppController.changeIfReady(AppController.currentState, AppController.currentState);
				break;
			case 180:
			case 181:
			case 184:
			case 185:
				app.setCenterKey(3);
				app.removeToolCommands();
				app.editorCanvas.removeCommand(app.undoEditCommand);
				// 180 goes to 520, 181 to 521, 184 to 518 and 185 to 519; these queue 151, 102,
				// 100 and 98, which finish through 508 or 38.
				if ((!AppController.changeState((short)520, (short)180)) && (!AppController.changeState((short)521, (short)181)) && (!AppController.changeState((short)518, (short)184)))
				{
					AppController.changeState((short)519, (short)185);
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
        // The worker result goes on to 508, which reapplies the orientation before 38, or to 38
        // directly.
        AppController.handleWorkerResult(AppController.currentState, (short)508, (short)-1, (short)38);
        break;
			case 187:
			  app.editorCanvas.requestRepaint();
        if (display.getCurrent() != app.editorCanvas) {
          display.setCurrent(app.editorCanvas);
        }
        app.editorCanvas.removeCommand(app.confirmCommand);
        AppController.changeState((short)96, (short)187);
				break;
			case 164:
        AppController.handleWorkerResult((short)164, (short)187, (short)-1, (short)187);
        app.editorCanvas.requestRepaint();
				break;
			case 135:
			  nextState = 250;
			  // Bluebox mode picks 680 for both targets, and other modes pick 631.
			  AppController.handleWorkerResult((short)135, app.blueboxMode ? (short)680 : (short)631, (short)-1, app.blueboxMode ? (short)680 : (short)631);
			  app.editorCanvas.requestRepaint();
				break;
			case 38:
				// The title is chosen by mode in the order Bluebox, morph, collage; plain mode
				// shows the current file name.
				if (app.blueboxMode){
					app.editorCanvas.setTitle(com.velrerix.Framework.utils.TextLoader.getText(108));
				}
				else if (app.morphMode){
					app.editorCanvas.setTitle(com.velrerix.Framework.utils.TextLoader.getText(130));
				}
				else if (app.collageMode){
				  app.editorCanvas.setTitle(com.velrerix.Framework.utils.TextLoader.getText(232));
				} else{
					app.editorCanvas.setTitle(app.currentText);
				}
				// The chained assignment sets all six flags to false, so no earlier new, close,
				// open or edit request carries into the editor.
				app.scaleActive = (app.resetRequested = app.saveFlag = app.editPending = app.refreshPending = app.exitPending =
					false);
				if (app.collageMode){
					app.collageScreen.removeCanvasCommands();
          app.removeMenuCommands();
          app.collageScreen.updateCommands();
				}
				// Collage mode keeps the commands set by collageScreen.updateCommands, while
				// Bluebox and morph mode get the base command set.
				if ((app.blueboxMode) || (app.morphMode) || (app.collageMode))
				{
					if (!app.collageMode){
					  app.removeEditorCommands();
            app.removeListCommands();
            app.removeMenuCommands();
            app.addBaseCommands();
					}
					if ((app.morphMode) && (app.isEnabled())){
						app.editorCanvas.addCommand(app.blendCommand);
					}
					if (app.editorEngine.isDirty()){
						app.editorCanvas.addCommand(app.undoEditCommand);
					} else{
						app.editorCanvas.removeCommand(app.undoEditCommand);
					}
					// pendingDialog becomes 751 here, so Back from state 4 in Bluebox mode then
					// goes to 751 until 579, 580 or 161 reset it to 2.
					AppController.selectedAction = 2;
					
					AppController.pendingDialog = 751;
					if (app.editorEngine.layer.isPending()){
						// A pending layer gives center key 1, otherwise 5.
						app.setCenterKey(1);
					}else{
						app.setCenterKey(5);
					}
				}
				else{
				  // Plain mode clears the menu and simple commands and adds the edit commands.
				  app.removeMenuCommands();
          app.removeSimpleCommands();
          app.addEditCommands();
				}
				if (display.getCurrent() != app.editorCanvas) {
					display.setCurrent(app.editorCanvas);
				}
				// Both key fields are reset before state 2, so a key handled earlier is not acted
				// on again there.
				app.editorCanvas.lastKeyCode = -1;
				app.editorCanvas.gameAction = -1;
				AppController.changeState((short)2, (short)38);
				break;
			case 212:
        // When showChoice returns false the state stays 212. An unmodified image goes straight to
        // 828.
        if (app.imageModified) {
          if (app.showChoice(com.velrerix.Framework.utils.TextLoader.getText(34), com.velrerix.Framework.utils.TextLoader.getText(128), null)) {
            AppController.changeState((short)803, (short)212);
          }
        } else if (!app.imageModified) {
          AppController.changeState((short)828, (short)212);
        }
				break;
			case 207:
			case 225:
			case 65:
			case 66:
			case 67:
				// The completion target is 754 once the selection is moved to the layer, otherwise 680
				// in Bluebox mode and 631 elsewhere. The same value is passed as the last argument.
				AppController.handleWorkerResult(AppController.currentState, app.editorEngine.selection.movedToLayer ? (short)754 : (app.blueboxMode ? (short)680 : (short)631), (short)-1, app.editorEngine.selection.movedToLayer ? (short)754 : (app.blueboxMode ? (short)680 : (short)631));
				app.editorCanvas.requestRepaint();
				break;
			case 68:
			case 69:
			  app.editorCanvas.requestRepaint();
			  if (app.consumeRepaint()) {
			    // 69 goes to 175 and 68 to 176, so 440 ends through 69, 175 and 207, and 441 ends
			    // through 68, 176 and 225.
			    AppController.changeState(AppController.currentState == 69 ? (short)175 : (short)176, AppController.currentState);
	      }
				break;
			case 107:
			  app.editorCanvas.requestRepaint();
				if (app.consumeRepaint()) {
					// Waits for a repaint to be consumed before starting the worker chain at 108.
					AppController.changeState((short)108, (short)107);
				}
				break;
			case 174:
        app.removeToolCommands();
        app.removeSimpleCommands();
        app.editorCanvas.removeCommand(app.undoEditCommand);
        app.editorCanvas.addCommand(app.confirmCommand);
        // 501 then queues 164, whose worker result returns through 187 and 96 to state 7.
        AppController.changeState((short)501, (short)174);
				break;
			case 188:
				if (display.getCurrent() != app.settingsScreen) {
					display.setCurrent(app.settingsScreen);
				}
				break;
			case 130:
				// If showInfo returns false, the state goes to 820 instead of 16.
				if (app.settingsScreen.showInfo()) {
					display.setCurrent(app.settingsScreen);
					AppController.changeState((short)16, (short)130);
					break;
				}
				AppController.changeState((short)820, (short)130);
				break;
			case 104:
				if (AppController.changeState((short)5, (short)104)) {
					// The choice list's selected index is used as the font size itself.
					app.editorEngine.selection.setFontSize(app.choiceList.getSelectedIndex());
					app.removeToolCommands();
					app.addMainCommands();
				}
				break;
			case 105:
				// The filter items are listed under text 52, and 414 then puts the menu list on
				// screen.
				app.menuList.showItems(com.velrerix.Framework.utils.TextLoader.getText(52), app.menuList.filterItems);
				AppController.changeState((short)414, (short)105);
				break;
			case 260:
				AppController.showWaitScreen();
        // The same layer copy as in 578, but the display size is not recomputed before moving to
        // 603.
        app.editorEngine.layer.pending = false;
        app.setCenterKey(3);
        app.editorEngine.layer.imageWidth = app.editorEngine.imageWidth;
        app.editorEngine.layer.imageHeight = app.editorEngine.imageHeight;
        app.editorEngine.layer.bitmap.getGraphics().drawImage(app.editorEngine.bitmap, 0, 0, Graphics.TOP | Graphics.LEFT);
        AppController.changeState((short)603, (short)260);
				break;
			case 261:
			  AppController.showWaitScreen();
        // The worker result goes to 603 or 38.
        AppController.handleWorkerResult((short)261, (short)603, (short)38, (short)38);
				break;
			case 288:
			  AppController.showWaitScreen();
        // While the worker holds a job the state stays unchanged.
        if (AppController.stateThread.isBusy())
          break;
        // The state also stays 288 while the engine is not ready.
        if (app.editorEngine.isReady()) {
          app.editorEngine.computeFit(app.editorEngine.imageWidth, app.editorEngine.imageHeight, app.editorEngine.displayWidth, app.editorEngine.displayHeight);
          // When the image size matches the screen size, for example 176×220 on a 176×220 screen,
          // the state goes straight to 508; any difference queues 287 first.
          if ((app.editorEngine.imageWidth != app.screenWidth) || (app.editorEngine.imageHeight != app.screenHeight)) {
            AppController.changeIfReady((short)287, (short)288);
          }
          else {
            AppController.changeState((short)508, (short)288);
          }
        }

				break;
			case 287:
			  AppController.showWaitScreen();
			  // The worker result goes to 508, which reapplies the orientation, or to 38.
			  AppController.handleWorkerResult((short)287, (short)508, (short)-1, (short)38);
				break;
			case 290:
			  // The worker result goes to 506, which opens the browser's current file, or to 158.
			  AppController.handleWorkerResult((short)290, (short)506, (short)158, (short)-1);
        AppController.showWaitScreen();
				break;
			case 291:
				// Plain mode removes the tool commands; Bluebox and morph mode remove the editor
				// and list commands instead.
				if (!app.blueboxMode && !app.morphMode) {
					app.removeToolCommands();
				} else {
					app.removeEditorCommands();
					app.removeListCommands();
				}
				app.setCenterKey(3);
				try
				{
					app.tempPath = app.settingsScreen.pathItem.getText();
					// "4:/" is the memory card drive
					if (app.tempPath.indexOf("4:/") != -1 && !app.fileBrowser.isCardAvailable()) {
						AppController.changeState((short)301, (short)291);
					}
					// The card check above may already have moved the state to 301. This test then
					// skips name handling, which relies on changeState updating
					// AppController.currentState.
					if (AppController.currentState == 291) {
						app.statusText = app.settingsScreen.nameField.getString();
						app.selectionIndex = app.settingsScreen.imageFormatChoice.getSelectedIndex();
						// The name must be non-empty and free of forbidden characters. The
						// extension is the format label at the chosen index, so a name photo with
						// label jpg gives photo.jpg.
						if (!app.statusText.equals("") && !app.fileBrowser.containsForbiddenChar(app.statusText) && app.settingsScreen.nameField.size() > 0) {
							app.statusText = new StringBuffer().append(app.statusText).append(".").append(app.settingsScreen.formatLabels[app.selectionIndex]).toString();
							// An existing entry with that name leads to 637; otherwise 63 writes
							// the file.
							if (app.fileBrowser.hasEntry(app.statusText)) {
								AppController.changeState((short)637, (short)291);
							} else {
								AppController.changeState((short)63, (short)291);
							}
						} else {
							AppController.changeState((short)61, (short)291);
						}
					}
				}
				catch (Exception nameError)
				{
					// Any exception while reading the form is treated like an invalid name.
					AppController.changeState((short)61, (short)291);
				}
				System.gc();
				break;
       case 506:
         // Opens the browser's current file, limited to the chosen load size.
         app.openImage(app.fileBrowser.getRelativePath(), app.targetWidth, app.targetHeight);
         break;
			case 247:
				if (app.settingsScreen.showNameForm()) {
					// scrollX receives the current state, which is 247 at this point, before the
					// name form is shown through 417.
					app.scrollX = AppController.currentState;
					AppController.changeState((short)417, (short)247);
					break;
				}
				AppController.changeState((short)820, (short)247);
				break;
			case 497:
				// 497 queues 103, whose worker result returns to 2.
				AppController.changeIfReady((short)103, (short)497);
				break;
			case 499:
				AppController.midlet.quit();
				break;
			case 500:
				AppController.changeIfReady((short)261, (short)500);
				app.editorCanvas.requestRepaint();
				break;
			case 501:
				AppController.changeIfReady((short)164, (short)501);
				app.editorCanvas.requestRepaint();
				break;
			case 507:
				AppController.changeIfReady((short)446, (short)507);
				break;
			case 508:
				// The orientation is reapplied at the current zoom mode before 38 rebuilds the
				// canvas commands.
				app.editorEngine.setOrientation(app.editorEngine.getZoomMode(), app.editorEngine.isLandscape());
				AppController.changeState((short)38, (short)508);
				break;
			case 91:
			case 93:
			  // Only 93 marks the image modified, and only 93 calls fillSelection with true;
			  // Bluebox mode clears the flag again afterwards.
			  if (AppController.currentState != 91)app.imageModified = true;
        
        app.editorEngine.fillSelection(AppController.currentState == 93);
        if (app.blueboxMode) {
          app.imageModified = false;
        }
        app.showAlert(com.velrerix.Framework.utils.TextLoader.getText(94), com.velrerix.Framework.utils.TextLoader.getText(48), null, AlertType.INFO, null);
        AppController.changeState((short)38, AppController.currentState);
        break;
			case 92:
			  // The selection is confirmed only if the switch to 2 succeeds, and a pending layer
			  // marks the image modified.
			  if (AppController.changeState((short)2, (short)92)) {
          app.editorEngine.confirmSelection();
          if (app.editorEngine.layer.isPending()) {
            app.imageModified = true;
          }
          app.addEditCommands();
        }
				break;
			case 344:
				// The settings form is filled before it is shown, and 10 then keeps it on screen.
				app.settingsScreen.showSettings();
				if (display.getCurrent() != app.settingsScreen) {
					display.setCurrent(app.settingsScreen);
				}
				AppController.changeState((short)10, (short)344);
				break;
			case 279:
				// The selection is placed in every case. Only while editing is the text box
				// emptied and 74 entered; otherwise the state stays 279.
				app.editorEngine.placeSelection();
				if (app.editPending) {
					app.textBox.delete(0, app.textBox.size());
					AppController.changeState((short)74, (short)279);
				}
				break;
			case 40:
			  app.editorCanvas.requestRepaint();

				// The right and left keys change the width by 1 and -1, while up shrinks the
				// height by 1 and down grows it by 1. Fire goes to 83, which leads back to 5.
				if (app.editorCanvas.gameAction == -1) {
					break;
				} else if (app.editorCanvas.gameAction == Canvas.RIGHT) {
					app.editorEngine.selection.adjustWidth((short)1);
				} else if (app.editorCanvas.gameAction == Canvas.LEFT) {
					app.editorEngine.selection.adjustWidth((short)-1);
				} else if (app.editorCanvas.gameAction == Canvas.UP) {
					app.editorEngine.selection.adjustHeight((short)-1);
				} else if (app.editorCanvas.gameAction == Canvas.DOWN) {
					app.editorEngine.selection.adjustHeight((short)1);
				} else if (app.editorCanvas.gameAction == Canvas.FIRE) {
					AppController.changeState((short)83, (short)40);
				} else {
					break;
				}
				break;
			case 41:
			  app.editorCanvas.requestRepaint();
				// Right or down picks the next colour, and left or up the previous one. Fire goes
				// to 84, which leads back to 5, and any other key goes to 86.
				if ((app.editorCanvas.gameAction == Canvas.RIGHT) || (app.editorCanvas.gameAction == Canvas.DOWN))
				{
					app.editorEngine.selection.nextColor();
				}
				else if ((app.editorCanvas.gameAction == Canvas.LEFT) || (app.editorCanvas.gameAction == Canvas.UP))
				{
					app.editorEngine.selection.previousColor();
				}
				else if (app.editorCanvas.gameAction == Canvas.FIRE) {
					AppController.changeState((short)84, (short)41);
				}
				else if (app.editorCanvas.gameAction != -1) {
					AppController.changeState((short)86, (short)41);
				}
				app.editorCanvas.lastKeyCode = -1;
				app.editorCanvas.gameAction = -1;
				break;
			case 171:
			  // 171 only repaints while the engine is not ready and has no transition in this
			  // method.
			  if (!app.editorEngine.isReady()) {
          app.editorCanvas.requestRepaint();
        }
				break;
			case 241:
				// If applySettings returns false, 525 shows an error alert and then also moves to
				// 18.
				if (app.settingsScreen.applySettings())	{
					AppController.changeState((short)18, (short)241);
					break;
				}
				AppController.changeState((short)525, (short)241);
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
				if (app.editorEngine.layer.isPending()) {
					if (app.showChoice(com.velrerix.Framework.utils.TextLoader.getText(126), com.velrerix.Framework.utils.TextLoader.getText(127), null)) {
					}
					// With a pending layer the targets are: 398 to 795, 357 to 796, 359 to 794,
					// 355 to 811, 353 to 793, 351 to 810, 349 to 809, 450 to 812 and 452 to 813.
					if ((!AppController.changeState((short)795, (short)398)) && (!AppController.changeState((short)796, (short)357)) && (!AppController.changeState((short)794, (short)359)) && (!AppController.changeState((short)811, (short)355)) && (!AppController.changeState((short)793, (short)353)) && (!AppController.changeState((short)810, (short)351)) && (!AppController.changeState((short)809, (short)349)) && (!AppController.changeState((short)812, (short)450)))
					{
	           AppController.changeState((short)813, (short)452);
					}
				}
				else if ((!AppController.changeState((short)728, (short)398)) && (!AppController.changeState((short)729, (short)359)) && (!AppController.changeState((short)92, (short)357)) && (!AppController.changeState(app.morphMode ? (short)694 : (short)695, (short)355)) && (!AppController.changeState((short)96, (short)353)) && (!AppController.changeState((short)56, (short)349)) && (!AppController.changeState((short)212, (short)450)) && (!AppController.changeState((short)641, (short)452)))
				{
          // With no pending layer the targets are: 398 to 728, 359 to 729, 357 to 92, 355 to 694
          // in morph mode and 695 otherwise, 353 to 96, 349 to 56, 450 to 212, 452 to 641 and 351
          // to 600.
          AppController.changeState((short)600, (short)351);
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
				// The selection is placed first. Each state then maps like its non-pending partner
				// above, with 356 always going to 695 and 352 going to 600.
				app.editorEngine.placeSelection();
				if ((!AppController.changeState((short)728, (short)399)) && (!AppController.changeState((short)729, (short)360)) && (!AppController.changeState((short)92, (short)358)) && (!AppController.changeState((short)695, (short)356)) && (!AppController.changeState((short)96, (short)354)) && (!AppController.changeState((short)56, (short)350)) && (!AppController.changeState((short)212, (short)451)) && (!AppController.changeState((short)641, (short)453)))
				{
					AppController.changeState((short)600, (short)352);
				}
				break;
			case 348:
			  app.editorCanvas.requestRepaint();
			  // Only fire or left leaves 348; other keys stay recorded, and the state stays 348.
			  if ((app.editorCanvas.gameAction != -1) && 
			    ((app.editorCanvas.gameAction == Canvas.FIRE) || (app.editorCanvas.gameAction == Canvas.LEFT)))
          {
  			    app.setCenterKey(3);
    					AppController.changeState((short)419, (short)348);
  					app.editorCanvas.removeCommand(app.okCommand);
  					app.editorCanvas.removeCommand(app.backCommand);
  					app.editorCanvas.lastKeyCode = -1;
  					app.editorCanvas.gameAction = -1;
          }
				break;
			case 410:
				if (app.collageMode) {
					app.collageScreen.removeCanvasCommands();
				}
				// Canvas commands are routed to the controller again before the main menu opens.
				app.editorCanvas.setCommandListener(app);
				app.menuList.showMainMenu();
				AppController.changeState((short)37, (short)410);
				break;
			case 386:
				// 386 moves to 416, which shows the menu list and holds in 6.
				app.menuList.showEditMenu(com.velrerix.Framework.utils.TextLoader.getText(37));
				AppController.changeState((short)416, (short)386);
				break;
			case 411:
				display.setCurrent(app.settingsScreen);
				// Back is added to the canvas, not to the settings screen that is being shown.
				app.editorCanvas.addCommand(app.backCommand);
				AppController.changeState((short)188, (short)411);
				break;
			case 417:
				display.setCurrent(app.settingsScreen);
				AppController.changeState((short)60, (short)417);
				break;
			case 416:
				display.setCurrent(app.menuList);
				AppController.changeState((short)6, (short)416);
				break;
			case 414:
				display.setCurrent(app.menuList);
				AppController.changeState((short)8, (short)414);
				break;
			case 412:
				if (display.getCurrent() != app.textBox) {
					display.setCurrent(app.textBox);
				}
				AppController.changeState((short)77, (short)412);
				break;
			case 415:
				display.setCurrent(app.settingsScreen);
				AppController.changeState((short)9, (short)415);
				break;
			case 413:
				display.setCurrent(app.choiceList);
				AppController.changeState((short)33, (short)413);
				break;
			case 97:
				// If showLevelForm returns false, the state goes to 820 instead of 411.
				if (app.settingsScreen.showLevelForm()) {
					AppController.changeState((short)411, (short)97);
				}
				else {
					AppController.changeState((short)820, (short)97);
				}
				break;
			case 106:
				// If showGaugeForm returns false, the state goes to 820 instead of 415.
				if (app.settingsScreen.showGaugeForm()) {
					AppController.changeState((short)415, (short)106);
				}
				else {
					AppController.changeState((short)820, (short)106);
				}
				break;
			case 229:
				// The undo runs only if the switch back to 7 succeeds, and it marks the image
				// modified.
				if (AppController.changeState((short)7, (short)229)) {
					app.imageModified = true;
					app.editorEngine.undoEdit();
					app.editorCanvas.removeCommand(app.undoEditCommand);
				}
				break;
			case 438:
				try
				{
					// After a save, the first flag that is set wins, in the order new, close,
					// open, then leave. resumeFlag is cleared before use, so it acts only once.
					if (app.exitPending) {
						if ((!app.blueboxMode) && (!app.morphMode)) {
							AppController.changeState((short)635, (short)438);
						}else {
							AppController.changeState((short)752, (short)438);
						}
					}
					else if (app.scaleActive){
						AppController.changeState((short)828, (short)438);
					}
					else if (app.resetRequested) {
						AppController.showWaitScreen();
						AppController.changeState((short)158, (short)438);
					}
					else if (app.resumeFlag){
						app.resumeFlag = false;
						if (app.isSuspended()){
							AppController.changeState((short)648, (short)438);
						}
						else{
							AppController.changeState((short)828, (short)438);
						}
					}
					else {
						AppController.changeState((short)38, (short)438);
					}
					// The saved copy is released after any branch so its memory can be reclaimed.
					app.savedPicture = null;
					System.gc();
				}
				catch (Exception stateError)
				{
					// An exception while routing moves to 636, with currentState passed as the
					// expected state.
					AppController.changeState((short)636, AppController.currentState);
				}
				break;
		 case 513:
		   app.editorCanvas.requestRepaint();
       if (display.getCurrent() != app.editorCanvas) {
         display.setCurrent(app.editorCanvas);
       }
       // Any recorded key ends full-screen mode. The orientation is reapplied, the edit commands
       // return, and control goes back to 2.
       if (app.editorCanvas.gameAction != -1) {
         app.editorCanvas.setFullScreenMode(false);
         app.editorEngine.setOrientation(app.editorEngine.getZoomMode(), app.editorEngine.isLandscape());
         app.addEditCommands();
         AppController.changeState((short)2, (short)513);
         app.editorCanvas.lastKeyCode = -1;
         app.editorCanvas.gameAction = -1;
       }
       
       break;
		case 518:
		  // Each of 518, 519, 521 and 520 queues its worker state: 100, 98, 102 and 151.
		  AppController.changeIfReady((short)100, (short)518);
		  break;
		case 519:
		  AppController.changeIfReady((short)98, (short)519);
		  break;
		case 521:
      AppController.changeIfReady((short)102, (short)521);
      break;
		case 520:
		  AppController.changeIfReady((short)151, (short)520);
      break;
		case 525:
		  // The alert pairs text 212 with text 237 and then moves on to 18, the same state reached
		  // when settings apply.
		  app.showAlert(com.velrerix.Framework.utils.TextLoader.getText(212), com.velrerix.Framework.utils.TextLoader.getText(237), null, AlertType.ERROR, null);
      AppController.changeState((short)18, (short)525);
			break;
		// A state with no case does nothing, and the caller gets nextState unchanged.
		default:
			break;
	}
	return (short)nextState;
	}

}
