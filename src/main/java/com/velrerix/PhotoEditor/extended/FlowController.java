/*
 * Drives the application's screens as a numbered state machine: each processState call runs the
 * case for AppController.currentState, then moves the flow on through AppController.changeState,
 * changeIfReady or handleWorkerResult. Nearly all state lives outside this class, in
 * AppController's static fields and in the app instance, and FlowController itself keeps only the
 * Display. A case either does its work and names the next state in the same call, or keeps polling
 * a screen, the canvas key fields (gameAction, lastKeyCode) or the repaint flag until a later call
 * sees input. Background work follows one pattern: a state starts it with changeIfReady, and a
 * second state reads the outcome through handleWorkerResult. The static app reference is assigned
 * only in getInstance, so getInstance must run before the first processState.
 */
package com.velrerix.PhotoEditor.extended;

import com.velrerix.Framework.utils.TextLoader;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

/**
 * Singleton state machine that runs one step of the current AppController.currentState per call and picks
 * the next state through AppController.changeState/changeIfReady/handleWorkerResult. Each step either
 * finishes in one call or waits (polls the canvas or a screen) until a later call moves it on.
 */
public class FlowController {

	/**
	 * This member holds the singleton object instance
	 */
	private static FlowController instance = null;

	/**
	 * The running AppController
	 */
	private static AppController app;

	/**
	 * Display of AppController.midlet, taken once in the constructor; every setCurrent, getCurrent
	 * and setCurrentItem in processState goes through it.
	 */
	Display display = null;

	/**
	 * Method used to get the singleton instance of
	 * FlowController class. If the instance was not
	 * created yet, then it is created
	 *
	 * @param controller AppController object calling the method
	 * @return An instance to FlowController singleton
	 */
	public static synchronized FlowController getInstance(AppController controller)
	{
		// The controller argument is used only when the object is first created; any later call
		// returns the same instance and ignores the controller it passes.
		if(instance == null)
		{
			instance = new FlowController();
			// app is static and assigned only here, so an object built directly with the public
			// constructor leaves app as it was, and processState would then reach through a null
			// app.
			app = controller;
		}

		return instance;
	}

	/**
	 * Used to check if FlowController singleton was
	 * already created
	 * @return true if singleton was created, false otherwise
	 */
	public static boolean hasInstance()
	{
		// Only reports whether getInstance has already run; it creates nothing.
		if(instance == null)
			return false;

		return true;
	}

	/**
	 * Create a new object of FlowController
	 */
	public FlowController()
	{
		// Display.getDisplay needs the MIDlet, so AppController.midlet must be set before the
		// first FlowController is constructed.
		display = Display.getDisplay(AppController.midlet);
	}

	/**
	 * Runs the step of the current application state
	 *
	 * @param fromState State used as the source when state 876 fails
	 * @param sleepTime Value to return; some states replace it
	 * @return sleepTime, or the value set by the current state
	 */
	public short processState(short fromState, int sleepTime) throws Exception
	{
		// In every change call the second argument names a source state. A fixed number is usually
		// the case's own state, while some calls pass currentState. handleWorkerResult takes the
		// state that runs the work, followed by a first target and further targets, with -1 where
		// a case gives none.
		switch (AppController.currentState)
		{
		case 600:
			// An image of at most 130 by 130 goes straight to 260; for example, 130 by 100 passes,
			// while 131 by 50 goes to showChoice. Only a true answer from that choice moves the
			// flow to 798; otherwise the state stays 600.
			if ((app.editorEngine.imageWidth <= 130) && (app.editorEngine.imageHeight <= 130))
			{
				if ((app.editorEngine.imageWidth <= 130) && (app.editorEngine.imageHeight <= 130))
				{
					AppController.changeState((short) 260, (short) 600);
				}
				break;
			}
			if (app.showChoice(TextLoader.getText(45), TextLoader.getText(106), null))
			{
				AppController.changeState((short) 798, (short) 600);
			}
			break;

		case 601:
			// Returns to the editor view with no anchor set before handing over to 578.
			app.showEditor();
			app.editorEngine.clearAnchor();
			AppController.changeState((short) 578, (short) 601);
			break;

		case 602:
			// Clears both crop flags before the save screen is built in 679, so that 822 later
			// takes neither of its crop branches.
			app.removeEditorCommands();
			app.cropFlag = false;
			app.cutoutMode = false;
			AppController.changeState((short) 679, (short) 602);
			break;

		case 603:
			// The message field text is set and a repaint is requested first, before the image
			// copy and the file write below, which run inside this same call.
			app.settingsScreen.messageField.setString(TextLoader.getText(78));
			app.editorCanvas.requestRepaint();

			// Clearing mmsPicture and focusedRow first means a failure inside the try leaves no
			// stale preview. The catch then reports the error and leaves the message as 605 does.
			app.mmsPicture = null;
			app.focusedRow = 0;

			try
			{
				// Copy the edited image into mmsPicture, then put the backup back into the editor,
				// so the editor shows the image as it was before the message edit while the copy
				// is written to file.
				app.mmsPicture = Image.createImage(app.editorEngine.imageWidth, app.editorEngine.imageHeight);
				app.mmsPicture.getGraphics().drawRegion(app.editorEngine.bitmap, 0, 0, app.editorEngine.imageWidth, app.editorEngine.imageHeight, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
				// outWidth and outHeight keep the size of the copy. 609 fits them to the canvas
				// before reading the file back, and the preview below takes outWidth.
				app.outWidth = app.editorEngine.imageWidth;
				app.outHeight = app.editorEngine.imageHeight;
				// The layer holds the image as it was before the message edit, and its size can
				// differ from the edited image, so the editor takes the layer's size before the
				// layer is drawn back into it.
				app.editorEngine.setSize(app.editorEngine.layer.imageWidth, app.editorEngine.layer.imageHeight);
				app.editorEngine.bitmap.getGraphics().drawRegion(app.editorEngine.layer.bitmap, 0, 0, app.editorEngine.layer.imageWidth, app.editorEngine.layer.imageHeight, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
				// 603, 609 and the preview load below all use this same fixed path, so the write
				// and both reads must change together.
				com.siemens.mp.lcdui.Image.writeImageToFile(app.mmsPicture, "0:/tempMMS.jpg", 2);
				app.mmsPicture = null;
				// mmsPicture is dropped and a collection is requested before the preview image is
				// decoded, so the full copy and the preview are not held together.
				System.gc();

				// create item to display preview
				if (app.previewItem == null)
				{
					// resultReady is set only when the preview item is first built, not when an
					// existing one is reused.
					app.previewItem = new PreviewItem(app, app.editorCanvas, display);
					app.resultReady = true;
				} else
				{
					// When a preview already exists it is reused, and focusedRow 2 marks it as
					// being reused.
					app.focusedRow = 2;
				}
				app.settingsScreen.messageField.setConstraints(TextField.UNEDITABLE);
				// The preview is decoded from the file just written, at the copy's width and a
				// fixed height of 76.
				app.previewItem.setImage(com.siemens.mp.lcdui.Image.createImageFromFile("0:/tempMMS.jpg", app.outWidth, 76));
				System.gc();
				// Success goes to 638, which rebuilds the message form; any exception above
				// instead lands in the catch, which reports the failure and goes to 605.
				AppController.changeState((short) 638, (short) 603);
			} catch (Exception e)
			{
				app.showAlert(TextLoader.getText(212), TextLoader.getText(184), null, AlertType.ERROR, null);
				AppController.changeState((short) 605, (short) 603);
			}
			break;

		case 604:
			// Makes the settings screen current and leaves 607 to keep it there until input moves
			// the flow on.
			display.setCurrent(app.settingsScreen);
			AppController.changeState((short) 607, (short) 604);
			break;

		case 605:
			// An item is focused only when the form has one, because Form.get(0) throws on an
			// empty form; the form is then cleared and the flow returns to 38.
			if (app.settingsScreen.size() > 0)
			{
				display.setCurrentItem(app.settingsScreen.get(0));
			}
			app.clearForm();
			System.gc();
			AppController.changeState((short) 38, (short) 605);
			break;

		case 606:
		case 607:
			// setCurrent runs only when another displayable is showing, so polling in this state
			// does not reset the screen on every call.
			if (display.getCurrent() != app.settingsScreen)
				display.setCurrent(app.settingsScreen);
			// fileName is compared by reference here, so a value built at run time that equals
			// these strings still counts as different; only the exact same instances skip
			// playback.
			if ((app.focusedRow == 1) && (app.soundRecorder.fileName != TextLoader.getText(69)) && (app.soundRecorder.fileName != "PEsound"))
			{
				app.previewItem.scrollName();
				// This sleep slows the name scroll to one step per call plus 300 ms, on top of
				// whatever the caller does with the returned value.
				Thread.sleep(300L);
			}
			break;

		case 608:
			// Prepares a full-screen view: back and tool commands come off, and the text scroll
			// fields are reset. gameAction -1 marks that no key is pending, and 616 waits for that
			// to change.
			app.clearRepaint();
			app.editorCanvas.removeCommand(app.backCommand);
			app.removeToolCommands();
			app.editorCanvas.setFullScreenMode(true);
			app.editorCanvas.gameAction = -1;
			app.textY = 80;
			app.textScroll = 0;
			app.textBottom = 0;
			AppController.changeState((short) 609, (short) 608);
			break;

		case 609:
			// start playing the attached sound
			if (app.soundRecorder.fileName.equals("PEsound.amr"))
			{
				try
				{
					app.soundRecorder.startPlayback("file:///" + app.picturesFolder + "/audio.amr");
				} catch (Exception e)
				{
					app.editorCanvas.setFullScreenMode(false);
					app.soundRecorder.playback.stop();
					AppController.changeState((short) 638, AppController.currentState);
				}
			} else if (!app.soundRecorder.fileName.equals(TextLoader.getText(69)))
			{
				try
				{
					app.soundRecorder.startPlayback(app.soundRecorder.getPath());
				} catch (Exception e)
				{
					app.editorCanvas.setFullScreenMode(false);
					app.soundRecorder.playback.stop();
					AppController.changeState((short) 638, AppController.currentState);
				}
			}

			// The image must leave room for two lines of the bold font. For example, on a canvas
			// 132 high with a font 14 high, an image 120 high fails 120 + 28 <= 132 and is fitted
			// into 104 rows; the width test that follows reads outWidth again.
			if ((app.outHeight + 2 * app.boldFont.getHeight()) > app.editorCanvas.getHeight())
			{
				app.computeScaledSize(app.outWidth, app.outHeight, app.editorCanvas.getWidth(), app.editorCanvas.getHeight() - 2 * app.boldFont.getHeight(), false);
			}

			if (app.outWidth > app.editorCanvas.getWidth())
			{
				app.computeScaledSize(app.outWidth, app.outHeight, app.editorCanvas.getWidth(), app.editorCanvas.getHeight(), true);
			}

			// The picture shown is decoded again from the file written in 603, at the size worked
			// out above.
			app.mmsPicture = com.siemens.mp.lcdui.Image.createImageFromFile("0:/tempMMS.jpg", app.outWidth, app.outHeight);

			display.setCurrent(app.editorCanvas);

			// 610 first waits for a paint of the canvas; only then does 616 start reading keys.
			AppController.changeState((short) 610, (short) 609);
			break;

		case 610:
			app.editorCanvas.requestRepaint();
			// Each call requests another repaint, and the flow moves to 616 only once
			// consumeRepaint returns true.
			if (app.consumeRepaint())
			{
				AppController.changeState((short) 616, (short) 610);
			}
			break;

		case 611:
			app.showEditor();
			// touchMode and the brush colour are set for drawing. Two fresh 2 by 50 point buffers
			// are allocated, which 669 fills with cursor positions before stamping them.
			app.touchMode = true;
			app.setCenterKey(3);
			app.removeEditorCommands();
			app.editorEngine.clearAnchor();
			app.editorEngine.dirty = false;
			app.editorCanvas.addCommand(app.okCommand);
			app.editorCanvas.addCommand(app.brushSizeCommand);
			app.editorCanvas.addCommand(app.backCommand);
			app.points = new int[2][50];
			app.points1 = new int[2][50];
			app.setCenterKey(1);
			app.editorEngine.setBrushColor(16777215);
			AppController.changeState((short) 669, (short) 611);
			break;

		case 612:
		case 613:
			// The returned value is 250 in this state; callers use it in place of the sleepTime they
			// passed in.
			sleepTime = 250;
			// Returning 250 sets the pace of polling while the work runs. blueboxMode picks 919 or
			// 614 as the first target.
			AppController.handleWorkerResult(AppController.currentState, app.blueboxMode ? (short) 919 : (short) 614, (short) 580, (short) 579);
			app.editorCanvas.requestRepaint();
			break;

		case 614:
			// The editing commands go back on the canvas before the return to 2.
			app.addEditCommands();
			AppController.changeState((short) 2, (short) 614);
			break;

		case 615:
			// showEditor runs on every poll, so the editor stays on screen while the drawing work
			// started from 669 finishes.
			AppController.handleWorkerResult((short) 615, (short) 669, (short) -1, (short) 669);
			app.showEditor();
			break;

		case 616:
			// Polls every 100 ms while the full-screen view and the sound are up, and any key at
			// all ends the view.
			sleepTime = 100;
			app.editorCanvas.requestRepaint();
			if (app.editorCanvas.gameAction != -1)
			{
				app.showEditor();
				try
				{
					app.mmsPicture = null;
					app.editorCanvas.setFullScreenMode(false);
					// The player is released only when it exists and is not already closed; the
					// order is deallocate, stop, close, then the input stream.
					if ((app.soundRecorder.playback != null) && (app.soundRecorder.playback.getState() != Player.CLOSED))
					{
						app.soundRecorder.playback.deallocate();
						app.soundRecorder.playback.stop();
						app.soundRecorder.playback.close();
						app.soundRecorder.input.close();
					}
					AppController.changeState((short) 604, (short) 616);
					app.editorCanvas.gameAction = -1;
				} catch (Exception e)
				{
					// If the release throws, the player and the input are still closed. The key is
					// cleared and the flow goes to 604 exactly as on the normal path.
					app.soundRecorder.playback.close();
					app.soundRecorder.input.close();
					app.editorCanvas.gameAction = -1;
					AppController.changeState((short) 604, (short) 616);
				}
			}
			break;

		case 617:
			// folderPath holds the number typed into numberField for the checks below.
			app.folderPath = app.settingsScreen.numberField.getString();
			// check for valid tel number
			if ((app.folderPath.indexOf("*") == -1) && (app.folderPath.indexOf("#") == -1) && (app.settingsScreen.numberField.size() != 1))
			{
				if (app.settingsScreen.numberField.size() <= 0)
				{
					app.showAlert(TextLoader.getText(212), TextLoader.getText(80), null, AlertType.ERROR, null);
					AppController.changeState((short) 783, (short) 617);
					break;
				}
				AppController.changeState((short) 618, (short) 617);
				break;
			}
			app.showAlert(TextLoader.getText(212), TextLoader.getText(197), null, AlertType.ERROR, null);
			AppController.changeState((short) 783, (short) 617);
			break;

		case 618:
			if (app.showChoice(TextLoader.getText(45), TextLoader.getText(79), null))
			{
			}
			// 802 belongs to the group from 793 to 816 that only keeps app.dialogs on screen. The
			// same holds for the targets of 634, 635, 637, 640, 641, 687, 692 and 694.
			AppController.changeState((short) 802, (short) 618);
			break;

		case 619:
			// A message that could not be sent goes back to its form, as one too large does.
			if (!app.mmsSender.send())
			{
				app.showAlert(TextLoader.getText(212), TextLoader.getText(184), null, AlertType.ERROR, null);
				AppController.changeState((short) 638, (short) 619);
				break;
			}
			// After a send, the form is cleared and the flow returns to 38, as in 605.
			app.clearForm();
			System.gc();
			AppController.changeState((short) 38, (short) 619);
			break;

		case 620:
			app.menuList.showItems(TextLoader.getText(8), app.menuList.rotateFlipItems);
			// Both rotate requests are cleared before the menu shows, so 622 reaches 179 unless
			// one of them is set again before it runs.
			app.rotateRightRequested = app.rotateLeftRequested = false;
			display.setCurrent(app.menuList);
			AppController.changeState((short) 624, (short) 620);
			break;

		case 621:
			app.editorCanvas.requestRepaint();
			// In bluebox mode the editor commands are removed, otherwise the tool commands. The
			// text-rotate command also comes off once the selection has moved to the layer.
			if (!app.blueboxMode)
				app.removeToolCommands();
			else
				app.removeEditorCommands();
			if (app.editorEngine.selection.movedToLayer)
			{
				app.editorCanvas.removeCommand(app.rotateTextCommand);
			}
			if (display.getCurrent() != app.editorCanvas)
				display.setCurrent(app.editorCanvas);
			AppController.changeState((short) 622, (short) 621);
			break;

		case 622:
			app.editorCanvas.requestRepaint();
			if (app.consumeRepaint())
			{
				// Right takes precedence because it is tested first: 177 for right, 178 for left,
				// 179 when neither request is set.
				AppController.changeState(app.rotateRightRequested ? (short) 177 : app.rotateLeftRequested ? (short) 178 : (short) 179, (short) 622);
			}
			break;

		case 623:
			// The display menu goes up, and 626 keeps it current until a choice moves the flow on.
			app.choiceList.showDisplayMenu();
			display.setCurrent(app.choiceList);
			AppController.changeState((short) 626, (short) 623);
			break;

		case 624:
			if (display.getCurrent() != app.menuList)
				display.setCurrent(app.menuList);
			break;

		case 625:
			app.editorCanvas.requestRepaint();
			// Index 0 wants zoom mode 0 and index 1 wants mode 1. Asking for the mode already in
			// use skips the change and goes to 38. Any other index leaves the state at 625, so the
			// selection is read again on the next call.
			switch (app.choiceList.getSelectedIndex())
			{
			case 0:
				if (app.editorEngine.getZoomMode() != 0)
					AppController.changeState((short) 71, (short) 625);
				else
					AppController.changeState((short) 38, (short) 625);
				break;
			case 1:
				if (app.editorEngine.getZoomMode() != 1)
					AppController.changeState((short) 72, (short) 625);
				else
					AppController.changeState((short) 38, (short) 625);
				break;
			default:
				break;
			}
			break;

		case 626:
			if (display.getCurrent() != app.choiceList)
				display.setCurrent(app.choiceList);
			break;

		case 627:
		case 628:
			// The alert text is the only difference between 627 and 628.
			if (AppController.currentState == 627)
				app.showAlert(TextLoader.getText(218), TextLoader.getText(46), null, AlertType.WARNING, null);
			else
				app.showAlert(TextLoader.getText(218), TextLoader.getText(47), null, AlertType.WARNING, null);

			if (app.blueboxMode)
			{
				// Only the source argument differs between the two calls, and the second runs only
				// when the first returns false. This pairing recurs wherever two or more states
				// share a case.
				if (!AppController.changeState((short) 2, (short) 628))
					AppController.changeState((short) 2, (short) 627);
				display.setCurrent(app.editorCanvas);
				break;
			}
			if (!AppController.changeState((short) 38, (short) 628))
				AppController.changeState((short) 38, (short) 627);
			break;

		case 629:
			// Tool commands are removed and the canvas is made current before 630 reads which menu
			// entry was chosen.
			app.removeToolCommands();
			if (display.getCurrent() != app.editorCanvas)
				display.setCurrent(app.editorCanvas);
			AppController.changeState((short) 630, (short) 629);
			break;

		case 630:
			app.editorCanvas.requestRepaint();
			// Entries 2 to 6 map to 110, 112, 114, 116 and 118; for example, index 4 goes to 114.
			// Any other index leaves the state at 630.
			switch (app.menuList.getSelectedIndex())
			{
			case 2:
				AppController.changeState((short) 110, (short) 630);
				break;
			case 3:
				AppController.changeState((short) 112, (short) 630);
				break;
			case 4:
				AppController.changeState((short) 114, (short) 630);
				break;
			case 5:
				AppController.changeState((short) 116, (short) 630);
				break;
			case 6:
				AppController.changeState((short) 118, (short) 630);
				break;
			default:
				break;
			}
			break;

		case 631:
			// Takes the cancel command off the canvas before returning to 38, so it does not stay
			// behind after a finished step.
			app.editorCanvas.removeCommand(app.cancelCommand);
			AppController.changeState((short) 38, (short) 631);
			break;

		case 634:
			// exitPending is cleared before the dialog group takes over.
			app.exitPending = false;
			if (app.showChoice(TextLoader.getText(238), TextLoader.getText(188), null))
			{
			}
			AppController.changeState((short) 815, (short) 634);
			break;

		case 635:
			app.exitPending = false;
			if (app.showChoice(TextLoader.getText(238), TextLoader.getText(188), null))
			{
			}
			AppController.changeState((short) 816, (short) 635);
			break;

		case 636:
			// scrollX holds a state number here. 638 stores currentState in it before going to
			// 604, so an error after the message form uses text 184 and one from any other path
			// uses text 214.
			if (app.scrollX == 638)
			{
				app.showAlert(TextLoader.getText(213), TextLoader.getText(184), app.editorCanvas, AlertType.ERROR, null);
			} else
			{
				app.showAlert(TextLoader.getText(213), TextLoader.getText(214), app.editorCanvas, AlertType.ERROR, null);
			}
			AppController.changeState((short) 38, (short) 636);
			break;

		case 637:
			// Whatever showChoice returns, the flow moves on to 808.
			if (app.showChoice(TextLoader.getText(45), TextLoader.getText(89), null))
			{
			}
			AppController.changeState((short) 808, (short) 637);
			break;

		case 638:
			// Commands are cleared before showMmsForm rebuilds the form. When it returns false,
			// 820 reports with text 185 and returns to 38.
			app.settingsScreen.removeAllCommands();
			if (app.settingsScreen.showMmsForm())
			{
				app.scrollX = AppController.currentState;
				AppController.changeState((short) 604, (short) 638);
				break;
			}
			AppController.changeState((short) 820, (short) 638);
			break;

		case 639:
			// The browser's selected path picks the frame images. framePreview0Path loads the
			// first pair and framePreview1Path the second, both going to 180; any other path goes
			// to 181 with the frame images left unchanged.
			if (app.fileBrowser.getRelativePath().equals(app.framePreview0Path))
			{
				app.frameCornerImage = Image.createImage("/res/edge1.png");
				app.frameEdgeImage = Image.createImage("/res/bar1.png");
				AppController.changeState((short) 180, (short) 639);
				break;
			}
			if (app.fileBrowser.getRelativePath().equals(app.framePreview1Path))
			{
				app.frameCornerImage = Image.createImage("/res/edge2.png");
				app.frameEdgeImage = Image.createImage("/res/bar2.png");
				AppController.changeState((short) 180, (short) 639);
				break;
			}
			AppController.changeState((short) 181, (short) 639);
			break;

		case 640:
			// An image with unsaved changes goes through the dialog group at 807, while an
			// unchanged one goes straight to 635.
			if (app.imageModified)
			{
				if (app.showChoice(TextLoader.getText(34), TextLoader.getText(128), null))
				{
				}
				AppController.changeState((short) 807, (short) 640);
				break;
			}
			// When imageModified is false this test always holds; it is the other branch of the
			// test above.
			if (!app.imageModified)
				AppController.changeState((short) 635, (short) 640);
			break;

		case 641:
			// With unsaved changes the dialog group takes over at 805; otherwise the editor is
			// shown and the flow goes to 158.
			if (app.imageModified)
			{
				if (app.showChoice(TextLoader.getText(34), TextLoader.getText(128), null))
				{
				}
				AppController.changeState((short) 805, (short) 641);
				break;
			}
			if (!app.imageModified)
			{
				app.showEditor();
				app.removeToolCommands();
				app.setCenterKey(3);
				AppController.changeState((short) 158, (short) 641);
			}
			break;

		case 642:
			// The refresh request is what 828 consumes under dialog code 1, where it opens the
			// bluebox folder instead of the root directory.
			app.setRefreshRequested(true);
			AppController.changeState((short) 828, (short) 642);
			app.editorCanvas.requestRepaint();
			break;

		case 643:
			// Enters bluebox mode. imageOpened is cleared and the edit and tool commands come off;
			// 906 later routes to 644 because blueboxMode is now set.
			try
			{
				app.editorCanvas.setTitle(TextLoader.getText(108));
				app.imageOpened = false;
				app.removeToolCommands();
				app.editorCanvas.removeCommand(app.backCommand);
				app.removeEditorCommands();
				app.blueboxMode = true;
				AppController.changeState((short) 905, (short) 643);
				System.gc();
			} catch (Exception e)
			{
			}
			break;

		case 644:
			// This case makes no state change itself; 646 is the state handed to showMessage.
			app.settingsScreen.showMessage(TextLoader.getText(108), TextLoader.getText(109) + "\n\n" + TextLoader.getText(111), (short) 646);
			break;

		case 645:
			if (display.getCurrent() != app.settingsScreen)
				display.setCurrent(app.settingsScreen);
			break;

		case 646:
			// The source menu is built and shown, and 647 keeps it current.
			app.menuList.showItems(TextLoader.getText(108), app.menuList.sourceItems);
			display.setCurrent(app.menuList);
			AppController.changeState((short) 647, (short) 646);
			break;

		case 647:
			if (display.getCurrent() != app.menuList)
				display.setCurrent(app.menuList);
			break;

		case 648:
		case 649:
		case 650:
			// cameraView is created once and kept until 656 or 911 drop it.
			if (app.cameraView == null)
			{
				app.cameraView = new CameraView(app);
			}
			// 649 gives the view 646, 648 gives it 158, and 650 gives it 828. 656 and 911 read
			// this number back through getState as their next state.
			if (AppController.currentState == 649)
			{
				app.removeEditorCommands();
				app.cameraView.addCommands();
				app.cameraView.setState((short) 646);
			} else
			{
				if (AppController.currentState == 648)
					app.cameraView.setState((short) 158);
				else
					app.cameraView.setState((short) 828);
				app.removeToolCommands();
				app.editorCanvas.removeCommand(app.undoEditCommand);
				app.editorCanvas.setTitle(TextLoader.getText(1));
				app.cameraView.addCommands();
			}
			// changeIfReady instead of changeState, so 651 runs with the capture still in progress.
			AppController.changeIfReady((short) 651, AppController.currentState);
			app.showEditor();
			break;

		case 651:
			AppController.handleWorkerResult((short) 651, (short) 653, (short) 792, (short) -1);
			break;

		case 653:
			app.editorCanvas.requestRepaint();
			if (app.editorCanvas.gameAction != -1)
			{
				// A capture starts only with key 8 and a pending lastKeyCode; any key pressed is then
				// cleared.
				if ((app.editorCanvas.gameAction == Canvas.FIRE) && (app.editorCanvas.lastKeyCode != -1))
				{
					if (app.blueboxMode)
						app.removeEditorCommands();
					AppController.changeState((short) 654, (short) 653);
				}
				// Clearing both key fields after any key makes each press count only once.
				app.editorCanvas.gameAction = app.editorCanvas.lastKeyCode = -1;
			}
			break;

		case 654:
			// capturePhoto returns null when no picture was taken, which leads to the camera error
			// in 911; a path leads to 655.
			app.cameraPath = app.capturePhoto("camera.jpg");
			if (app.cameraPath != null)
			{
				AppController.changeState((short) 655, (short) 654);
				break;
			}
			AppController.changeState((short) 911, (short) 654);
			break;

		case 655:
			// This case sets no next state itself. It loads camera.jpg, applies the preset size
			// and suspends before openImage is given the captured path and the target size.
			app.currentText = "camera.jpg";
			app.loadFileContent("file:///0:/camera.jpg");
			app.editorCanvas.requestRepaint();
			app.editorEngine.applyPresetSize();
			app.setSuspended(true);
			app.openImage(app.cameraPath, app.targetWidth, app.targetHeight);
			break;

		case 656:
			// getState must be read before cameraView is set to null, since the view is needed for
			// the next state.
			AppController.changeState(app.cameraView.getState(), (short) 656);
			app.cameraView = null;
			break;

		case 657:
			app.settingsScreen.showMessage(TextLoader.getText(112), TextLoader.getText(117), (short) 658);
			break;

		case 658:
			// newImageMode 1 is what later makes 679 call addSaveCommands(true).
			app.newImageMode = 1;
			app.menuList.showItems(TextLoader.getText(118), app.menuList.modeItems);
			display.setCurrent(app.menuList);
			AppController.changeState((short) 659, (short) 658);
			break;

		case 659:
			if (display.getCurrent() != app.menuList)
				display.setCurrent(app.menuList);
			break;

		case 660:
			app.editorEngine.clearAnchor();
			// The cursor is placed with no anchor on the canvas before 661 starts reading keys.
			if (display.getCurrent() != app.editorCanvas)
				display.setCurrent(app.editorCanvas);
			AppController.changeState((short) 661, (short) 660);
			break;

		case 661:
			app.editorCanvas.requestRepaint();
			app.editorCanvas.addCommand(app.backCommand);
			// While moveByHeldKey is moving the cursor, the key is left pending. A FIRE press with
			// no anchor picks the colour in 662; any other key is dropped.
			if (!app.editorCanvas.moveByHeldKey() && (app.editorCanvas.gameAction != -1))
			{
				if ((app.editorCanvas.gameAction == Canvas.FIRE) && !app.editorEngine.hasAnchor())
				{
					AppController.changeState((short) 662, (short) 661);
					break;
				}
				app.editorCanvas.gameAction = app.editorCanvas.lastKeyCode = -1;
			}
			break;

		case 662:
			// The colour is read from the bitmap pixel under the cursor. The command set changes
			// to confirm, and loadProgress is reset before the work in 664 starts.
			app.pickedColor = com.siemens.mp.lcdui.Image.getPixelColor(app.editorEngine.bitmap, app.editorEngine.cursorX, app.editorEngine.cursorY);
			app.setCenterKey(3);
			app.editorCanvas.removeCommand(app.selectCommand);
			app.editorCanvas.removeCommand(app.backCommand);
			app.editorCanvas.addCommand(app.confirmCommand);
			AppController.loadProgress = 0;
			AppController.changeIfReady((short) 664, (short) 662);
			break;

		case 663:
			app.removeEditorCommands();
			app.editorCanvas.removeCommand(app.okCommand);
			app.editorCanvas.removeCommand(app.brushSizeCommand);
			app.editorCanvas.removeCommand(app.backCommand);
			app.editorCanvas.addCommand(app.confirmCommand);
			AppController.loadProgress = 0;
			// Same shape as 662 without the colour read: the work runs in 907, which goes on to
			// 666 or 270.
			AppController.changeIfReady((short) 907, (short) 663);
			break;

		case 664:
			AppController.handleWorkerResult((short) 664, (short) 666, (short) -1, (short) 270);
			app.editorCanvas.requestRepaint();
			break;

		case 665:
			// Leaves colour picking with the change flag cleared and newImageMode at -1, then
			// heads to 672 to finish any brush stroke.
			app.imageModified = false;
			app.setCenterKey(3);
			app.newImageMode = -1;
			app.editorEngine.clearAnchor();
			app.removeEditorCommands();
			AppController.changeState((short) 672, (short) 665);
			break;

		case 666:
			app.imageModified = false;
			app.setCenterKey(3);
			app.newImageMode = -1;
			app.editorEngine.clearAnchor();
			app.removeEditorCommands();
			// The full editing command set is put back because the flow returns to 2 directly from
			// here.
			app.editorCanvas.addCommand(app.touchUpCommand);
			app.editorCanvas.addCommand(app.settingsCommand);
			app.editorCanvas.addCommand(app.insertCommand);
			app.editorCanvas.addCommand(app.nextCommand);
			app.editorCanvas.addCommand(app.undoCommand);
			app.editorCanvas.addCommand(app.newCommand);
			app.editorCanvas.addCommand(app.exitCommand);
			app.editorCanvas.addCommand(app.backCommand);
			// 270 as pendingDialog tells 682 to clear the change flag when the message image is
			// confirmed.
			AppController.pendingDialog = 270;
			AppController.changeState((short) 2, (short) 666);
			break;

		case 667:
			app.editorCanvas.requestRepaint();
			// The undo command follows the engine's dirty state on every poll.
			if (app.editorEngine.isDirty())
				app.editorCanvas.addCommand(app.undoEditCommand);
			else
				app.editorCanvas.removeCommand(app.undoEditCommand);
			// Line tool. The first FIRE, with no anchor, calls startLine(true) and stores the
			// anchor as the line start. A later FIRE stores the cursor as the line end and, only
			// when lineMode is set, starts the work in 670.
			if (!app.editorCanvas.moveByHeldKey() && (app.editorCanvas.gameAction != -1))
			{
				if (app.editorCanvas.gameAction == Canvas.FIRE)
				{
					if (!app.editorEngine.hasAnchor())
					{
						app.editorEngine.startLine(true);
						app.lineStartX = app.editorEngine.anchorX;
						app.lineStartY = app.editorEngine.anchorY;
					} else
					{
						app.lineEndX = app.editorEngine.cursorX;
						app.lineEndY = app.editorEngine.cursorY;
						if (app.editorEngine.lineMode)
						{
							AppController.changeIfReady((short) 670, (short) 667);
						}
					}
				}
				app.editorCanvas.gameAction = app.editorCanvas.lastKeyCode = -1;
			}
			break;

		case 668:
		case 669:
			// 668 and 669 share the touch-drawing loop. 669 stamps with true and 668 with false,
			// as 671 and 672 also do.
			if (display.getCurrent() != app.editorCanvas)
				display.setCurrent(app.editorCanvas);
			app.editorCanvas.requestRepaint();
			if (app.editorEngine.isDirty())
				app.editorCanvas.addCommand(app.undoEditCommand);
			else
				app.editorCanvas.removeCommand(app.undoEditCommand);

			if (app.editorCanvas.moveByHeldKey())
			{
				// collect the touch points while the key is held
				if (app.pointIndex > 0)
				{
					try
					{
						app.points[0][app.pointIndex] = app.editorEngine.cursorX;
						app.points[1][app.pointIndex] = app.editorEngine.cursorY;
						app.pointIndex++;
						if (app.pointIndex >= 50)
						{
							app.fastBrush = true;
						}
						if ((app.pointIndex >= 50) && (AppController.currentState == 669))
						{
							app.editorEngine.stampBrushPoints(app.points, app.editorEngine.bitmap.getGraphics(), true);
							break;
						}
						if (app.pointIndex >= 50)
						{
							app.editorEngine.stampBrushPoints(app.points, app.editorEngine.bitmap.getGraphics(), false);
						}
					} catch (Exception e)
					{
					}
				}
				break;
			}
			if (app.editorCanvas.gameAction == -1)
			{
				break;
			}
			if (app.editorCanvas.gameAction == Canvas.FIRE)
			{
				// A FIRE press starts or stops a stroke. 669 starts through the work in 615, while
				// 668 finishes the pending edit and begins at index 1. Stopping stamps the
				// collected points, refreshes the view and resets pointIndex and fastBrush.
				if (app.pointIndex == 0)
				{
					// start touch drawing
					if (AppController.currentState == 669)
					{
						AppController.changeIfReady((short) 615, (short) 669);
						app.setCenterKey(3);
					} else
					{
						app.editorEngine.finishEdit(true);
						app.pointIndex = 1;
					}
				} else
				{
					// stop touch drawing
					if (AppController.currentState == 669)
					{
						app.editorEngine.stampBrushPoints(app.points, app.editorEngine.bitmap.getGraphics(), true);
					} else
					{
						app.editorEngine.stampBrushPoints(app.points, app.editorEngine.bitmap.getGraphics(), false);
					}
					app.editorEngine.updateView();
					app.pointIndex = 0;
					app.fastBrush = false;
				}
			}
			app.editorCanvas.gameAction = app.editorCanvas.lastKeyCode = -1;
			break;

		case 670:
			sleepTime = 250;
			app.editorCanvas.requestRepaint();
			AppController.handleWorkerResult((short) 670, (short) 667, (short) -1, (short) 667);
			break;

		case 671:
		case 672:
			// Any stroke still being collected is stamped first. The buffers, fastBrush and
			// rotatePending are then dropped, so the next drawing state must allocate new buffers.
			if (app.pointIndex > 0)
			{
				app.showEditor();
				if (AppController.currentState == 672)
				{
					app.editorEngine.stampBrushPoints(app.points, app.editorEngine.bitmap.getGraphics(), true);
				} else
				{
					app.editorEngine.stampBrushPoints(app.points, app.editorEngine.bitmap.getGraphics(), false);
				}
				app.editorEngine.updateView();
			}
			app.pointIndex = 0;
			app.fastBrush = false;
			app.points = null;
			app.points1 = null;
			app.rotatePending = false;
			// For 671 the edit commands are added back whole. For 672 they are added one by one,
			// with undo only when the engine is dirty.
			if (AppController.changeState((short) 2, (short) 671))
			{
				if (display.getCurrent() != app.editorCanvas)
					display.setCurrent(app.editorCanvas);
				app.addEditCommands();
				break;
			}
			if (app.editorEngine.dirty)
				app.editorCanvas.addCommand(app.undoEditCommand);
			app.editorCanvas.addCommand(app.settingsCommand);
			app.editorCanvas.addCommand(app.insertCommand);
			app.editorCanvas.addCommand(app.nextCommand);
			app.editorCanvas.addCommand(app.undoCommand);
			app.editorCanvas.addCommand(app.newCommand);
			app.editorCanvas.addCommand(app.exitCommand);
			if (display.getCurrent() != app.editorCanvas)
				display.setCurrent(app.editorCanvas);
			AppController.changeState((short) 2, (short) 672);
			break;

		case 673:
			app.editorCanvas.requestRepaint();
			// Stamps the points with true, as 669 and 672 do, before the options menu in 741.
			app.editorEngine.stampBrushPoints(app.points, app.editorEngine.bitmap.getGraphics(), true);
			app.fastBrush = false;
			AppController.changeState((short) 741, (short) 673);
			break;

		case 674:
		case 675:
			app.editorCanvas.requestRepaint();
			// Stamps with false before the options menu; 674 leads to 731 and 675 leads to 742.
			app.editorEngine.stampBrushPoints(app.points, app.editorEngine.bitmap.getGraphics(), false);
			app.fastBrush = false;
			if (!AppController.changeState((short) 731, (short) 674))
				AppController.changeState((short) 742, (short) 675);
			break;

		case 676:
			app.editorCanvas.requestRepaint();
			// Leaves eraser use and clears the anchor before 738 removes the drawing commands.
			app.eraserActive = false;
			app.editorEngine.clearAnchor();
			AppController.changeState((short) 738, (short) 676);
			break;

		case 677:
		case 678:
			app.editorCanvas.requestRepaint();
			// 677 goes to 728 and 678 to 740, with the anchor cleared first.
			app.editorEngine.clearAnchor();
			if (!AppController.changeState((short) 728, (short) 677))
				AppController.changeState((short) 740, (short) 678);
			break;

		case 679:
			app.editorCanvas.setTitle(TextLoader.getText(108));
			app.setCenterKey(1);
			// newImageMode 1 or -1 passes true to addSaveCommands, any other value false. 658 sets
			// 1, while 665, 666 and 919 set -1.
			if ((app.newImageMode != 1) && (app.newImageMode != -1))
				app.addSaveCommands(false);
			else
				app.addSaveCommands(true);
			app.editorCanvas.addCommand(app.backCommand);
			if (display.getCurrent() != app.editorCanvas)
				display.setCurrent(app.editorCanvas);
			AppController.changeState((short) 681, (short) 679);
			break;

		case 680:
			// A pending imageModified is carried into the engine's dirty flag before being
			// cleared, so the undo state survives the move to 689.
			if (app.imageModified)
				app.editorEngine.dirty = true;
			app.editorCanvas.removeCommand(app.confirmCommand);
			app.imageModified = false;
			AppController.changeState((short) 689, (short) 680);
			break;

		case 681:
			app.editorCanvas.requestRepaint();
			if (!app.editorCanvas.moveByHeldKey() && (app.editorCanvas.gameAction != -1))
			{
				if (app.editorCanvas.gameAction == Canvas.FIRE)
				{
					// Order matters: a pending layer goes to 687 first. In bluebox mode, cropFlag
					// picks 683 or 657. Only otherwise does a FIRE with no anchor start a line,
					// and any non-FIRE key clears the anchor.
					if (app.editorEngine.layer.isPending())
					{
						AppController.changeState((short) 687, (short) 681);
					} else if (app.blueboxMode)
					{
						AppController.changeState(app.cropFlag ? (short) 683 : (short) 657, (short) 681);
					} else if (!app.editorEngine.hasAnchor())
					{
						app.editorEngine.startLine(false);
					}
				} else
				{
					app.editorEngine.clearAnchor();
				}
				app.editorCanvas.gameAction = app.editorCanvas.lastKeyCode = -1;
			}
			break;

		case 682:
			// cropFlag makes a later FIRE in 681 go to 683 and sends 822 into its crop branches.
			// The message leads to 727.
			app.cropFlag = true;
			if (AppController.pendingDialog == 270)
				app.editorEngine.dirty = false;
			app.removeEditorCommands();
			app.settingsScreen.showMessage(TextLoader.getText(112), TextLoader.getText(122), (short) 727);
			break;

		case 683:
			// The crop work starts when the worker is free; 684 then reads its result and goes to
			// 689.
			AppController.changeIfReady((short) 684, (short) 683);
			break;

		case 684:
			AppController.handleWorkerResult((short) 684, (short) 689, (short) -1, (short) -1);
			app.showEditor();
			break;

		case 685:
			// A normal result passes through 686 on its way back to 679, and the last target also
			// returns to 679.
			AppController.handleWorkerResult((short) 685, (short) 686, (short) -1, (short) 679);
			app.showEditor();
			break;

		case 686:
			AppController.changeState((short) 679, (short) 686);
			break;

		case 687:
			if (app.showChoice(TextLoader.getText(126), TextLoader.getText(127), null))
			{
			}
			AppController.changeState((short) 801, (short) 687);
			break;

		case 688:
			if (display.getCurrent() != app.dialogs)
				display.setCurrent(app.dialogs);
			break;

		case 689:
			app.removeEditorCommands();
			// The undo command is offered only when the layer has changes.
			if (app.editorEngine.layer.dirty)
				app.editorCanvas.addCommand(app.undoEditCommand);
			app.setCenterKey(1);
			app.editorCanvas.addCommand(app.applyCommand);
			app.editorCanvas.addCommand(app.resizeCommand);
			app.editorCanvas.addCommand(app.fullScreenCommand);
			app.editorCanvas.addCommand(app.helpCommand);
			app.editorCanvas.addCommand(app.newCommand);
			app.editorCanvas.addCommand(app.exitCommand);
			app.editorCanvas.addCommand(app.backCommand);
			if (display.getCurrent() != app.editorCanvas)
				display.setCurrent(app.editorCanvas);
			AppController.changeState((short) 681, (short) 689);
			break;

		case 690:
			app.imageModified = true;
			// Resets the engine and the current file name, marking the image modified before 921
			// finishes the refresh.
			app.editorEngine.reset();
			app.currentText = "";
			AppController.changeState((short) 921, (short) 690);
			break;

		case 692:
			if (app.showChoice(TextLoader.getText(34), TextLoader.getText(128), null))
			{
			}
			AppController.changeState((short) 804, (short) 692);
			break;

		case 693:
			// Sets up a plain canvas with only a back command and the version text, then goes to
			// 348.
			app.editorCanvas.setTitle(TextLoader.getText(187));
			app.setCenterKey(1);
			app.editorCanvas.setFullScreenMode(false);
			app.removeToolCommands();
			app.editorCanvas.removeCommand(app.undoEditCommand);
			app.editorCanvas.addCommand(app.backCommand);
			app.appVersion = AppController.midlet.getAppProperty("MIDlet-Version");
			// Keep only the text before the first space of the version property, if it has one.
			if (app.appVersion.indexOf(' ') != -1)
				app.appVersion = app.appVersion.substring(0, app.appVersion.indexOf(' '));
			display.setCurrent(app.editorCanvas);
			AppController.changeState((short) 348, (short) 693);
			break;

		case 694:
			// When isEnabled is true the dialog group takes over at 814; otherwise the tools menu
			// is built in 695.
			if (app.isEnabled())
			{
				if (app.showChoice(TextLoader.getText(35), TextLoader.getText(211), null))
				{
				}
				AppController.changeState((short) 814, (short) 694);
				break;
			}
			if (!app.isEnabled())
				AppController.changeState((short) 695, (short) 694);
			break;

		case 695:
			app.removeListCommands();
			app.menuList.showItems(TextLoader.getText(19), app.menuList.toolItems);
			display.setCurrent(app.menuList);
			AppController.changeState((short) 696, (short) 695);
			break;

		case 696:
			if (display.getCurrent() != app.menuList)
				display.setCurrent(app.menuList);
			break;

		case 697:
			// Enters morph mode with the preview flags cleared. 906 later routes to 698 because
			// morphMode is set and blueboxMode is not.
			app.editorCanvas.setTitle(TextLoader.getText(130));
			app.imageOpened = false;
			app.previewOpened = false;
			app.morphFlag = false;
			app.removeToolCommands();
			app.editorCanvas.removeCommand(app.backCommand);
			app.removeListCommands();
			app.morphMode = true;
			AppController.changeState((short) 905, (short) 697);
			System.gc();
			break;

		case 698:
			// The UI is enabled before the message, which leads to the browser in 828.
			app.enableUi();
			app.settingsScreen.showMessage(TextLoader.getText(130), TextLoader.getText(131), (short) 828);
			break;

		case 699:
			// On the first pass both flags are false, so the path goes into pendingLabel. On the
			// second pass, after 700 has set both flags, the path goes into lastPath instead.
			if (app.previewOpened && app.morphFlag)
				app.lastPath = app.fileBrowser.getRelativePath();
			else
				app.pendingLabel = app.fileBrowser.getRelativePath();
			AppController.changeState((short) 700, (short) 699);
			break;

		case 700:
			// A second pass sets morphReady, which makes FIRE in 701 go to 704 instead of 702. A
			// first pass sets both flags so the next pick counts as the second.
			if (app.previewOpened && app.morphFlag)
				app.morphReady = true;
			else
			{
				app.previewOpened = true;
				app.morphFlag = true;
			}
			app.editorCanvas.setTitle(TextLoader.getText(130));
			app.removeListCommands();
			app.editorCanvas.addCommand(app.undoEditCommand);
			app.editorCanvas.addCommand(app.settingsCommand);
			app.editorCanvas.addCommand(app.newCommand);
			app.editorCanvas.addCommand(app.exitCommand);
			app.editorCanvas.addCommand(app.backCommand);
			app.setCenterKey(1);
			if (display.getCurrent() != app.editorCanvas)
				display.setCurrent(app.editorCanvas);
			AppController.changeState((short) 701, (short) 700);
			break;

		case 701:
			app.editorCanvas.requestRepaint();
			if (!app.editorCanvas.moveByHeldKey() && (app.editorCanvas.gameAction != -1))
			{
				if (app.editorCanvas.gameAction == Canvas.FIRE)
				{
					app.setCenterKey(3);
					// A FIRE press picks 704 when both images are chosen and 702 when only the
					// first is.
					AppController.changeState(app.morphReady ? (short) 704 : (short) 702, (short) 701);
				}
				app.editorCanvas.gameAction = app.editorCanvas.lastKeyCode = -1;
			}
			break;

		case 702:
			// slideWidth and slideHeight record the size of the first image before it is copied
			// into canvasBuffer.
			app.slideWidth = app.editorEngine.imageWidth;
			app.slideHeight = app.editorEngine.imageHeight;
			// Keep the first slide in canvasBuffer; 704, 707 and 713 draw it back over the editor.
			AppController.canvasBuffer.getGraphics().drawImage(app.editorEngine.bitmap, 0, 0, Graphics.TOP | Graphics.LEFT);
			app.settingsScreen.showMessage(TextLoader.getText(130), TextLoader.getText(132), (short) 703);
			break;

		case 703:
			// Goes back to the browser at 828 so the second image can be chosen.
			app.setCenterKey(3);
			app.removeListCommands();
			AppController.changeState((short) 828, (short) 703);
			break;

		case 704:
			app.removeListCommands();
			app.editorCanvas.addCommand(app.takePhotoCommand);
			app.editorCanvas.addCommand(app.helpCommand);
			app.editorCanvas.addCommand(app.newCommand);
			app.editorCanvas.addCommand(app.exitCommand);
			app.editorCanvas.addCommand(app.backCommand);
			// Store the current (second) image in the layer and enable it, then show the first
			// slide; 727 disables the layer again.
			app.editorEngine.layer.bitmap.getGraphics().drawImage(app.editorEngine.bitmap, 0, 0, Graphics.TOP | Graphics.LEFT);
			app.editorEngine.layer.enabled = true;
			app.editorEngine.bitmap.getGraphics().drawImage(AppController.canvasBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			app.editorEngine.layer.reset();
			app.editorEngine.updateView();
			AppController.changeState((short) 705, (short) 704);
			break;

		case 705:
			// The message leads to 707, where the regions are marked.
			app.settingsScreen.showMessage(TextLoader.getText(130), TextLoader.getText(174), (short) 707);
			app.setCenterKey(1);
			break;

		case 706:
			// The layer image goes back into the bitmap, and startLine(true) sets the anchor, so
			// the next FIRE in 707 records the second corner.
			app.editorEngine.bitmap.getGraphics().drawImage(app.editorEngine.layer.bitmap, 0, 0, Graphics.TOP | Graphics.LEFT);
			app.editorEngine.updateView();
			app.editorEngine.startLine(true);
			AppController.changeState((short) 707, (short) 706);
			break;

		case 707:
			app.editorCanvas.requestRepaint();
			if (display.getCurrent() != app.editorCanvas)
				display.setCurrent(app.editorCanvas);
			if (!app.editorCanvas.moveByHeldKey())
			{
				if (app.editorCanvas.gameAction == Canvas.FIRE)
				{
					if (!app.editorEngine.hasAnchor())
					{
						// first corner of the region
						app.coords[app.pendingCount][0] = app.editorEngine.cursorX;
						app.coords[app.pendingCount][1] = app.editorEngine.cursorY;
						AppController.changeState((short) 706, (short) 707);
					} else
					{
						// second corner of the region
						if (AppController.changeState((short) 708, (short) 707))
						{
							app.coords[app.pendingCount][2] = app.editorEngine.cursorX;
							app.coords[app.pendingCount][3] = app.editorEngine.cursorY;
							app.coords[app.pendingCount][4] = 4;
							app.pendingCount++;
						}
						app.editorEngine.bitmap.getGraphics().drawImage(AppController.canvasBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
						app.editorEngine.updateView();
					}
				}
				app.editorCanvas.gameAction = app.editorCanvas.lastKeyCode = -1;
			}
			break;

		case 708:
			app.editorCanvas.removeCommand(app.takePhotoCommand);
			// The take-photo command is removed while the question screen is up, and 709 keeps
			// that screen current.
			app.settingsScreen.showPointPairQuestion();
			AppController.changeState((short) 709, (short) 708);
			break;

		case 709:
			if (display.getCurrent() != app.settingsScreen)
				display.setCurrent(app.settingsScreen);
			break;

		case 710:
			// At most five regions are kept. Below 5 the flow returns to 707, with remove-all and
			// undo offered once a region exists. At 5, for example after the fifth region, 714
			// shows an alert and asks the question again.
			if (app.pendingCount < 5)
			{
				if (AppController.changeState((short) 707, (short) 710))
				{
					app.editorCanvas.addCommand(app.helpCommand);
					if (app.pendingCount > 0)
					{
						app.editorCanvas.addCommand(app.removeAllCommand);
						app.editorCanvas.addCommand(app.undoEditCommand);
					}
					app.editorCanvas.addCommand(app.newCommand);
					app.editorCanvas.addCommand(app.exitCommand);
				}
			} else
			{
				AppController.changeState((short) 714, (short) 710);
			}
			app.editorEngine.clearAnchor();
			break;

		case 711:
			// Dropping all regions resets the count and restores the take-photo command before the
			// first slide is redrawn in 713.
			app.pendingCount = 0;
			app.editorCanvas.removeCommand(app.removeAllCommand);
			app.editorCanvas.removeCommand(app.undoEditCommand);
			app.editorCanvas.addCommand(app.takePhotoCommand);
			AppController.changeState((short) 713, (short) 711);
			break;

		case 712:
			// Removes the last region. When none are left, the remove commands go and take-photo
			// comes back.
			app.pendingCount--;
			if (app.pendingCount < 1)
			{
				app.editorCanvas.removeCommand(app.removeAllCommand);
				app.editorCanvas.removeCommand(app.undoEditCommand);
				app.editorCanvas.addCommand(app.takePhotoCommand);
			}
			if (display.getCurrent() != app.editorCanvas)
				display.setCurrent(app.editorCanvas);
			AppController.changeState((short) 713, (short) 712);
			break;

		case 713:
			// Redraws the first slide from canvasBuffer over the editor with no anchor, then
			// returns to 707.
			app.editorEngine.bitmap.getGraphics().drawImage(AppController.canvasBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			app.editorEngine.updateView();
			app.editorEngine.clearAnchor();
			AppController.changeState((short) 707, (short) 713);
			break;

		case 714:
			app.showAlert(TextLoader.getText(45), TextLoader.getText(215), app.editorCanvas, AlertType.INFO, null);
			AppController.changeState((short) 708, (short) 714);
			break;

		case 715:
			// The blend menu goes up, and 716 keeps it current.
			app.menuList.showBlendMenu();
			display.setCurrent(app.menuList);
			AppController.changeState((short) 716, (short) 715);
			break;

		case 716:
			if (display.getCurrent() != app.menuList)
				display.setCurrent(app.menuList);
			break;

		case 717:
		case 718:
			app.editorCanvas.requestRepaint();
			app.removeListCommands();
			app.editorCanvas.removeCommand(app.backCommand);
			app.editorCanvas.addCommand(app.confirmCommand);
			if (app.consumeRepaint())
			{
				// 718 clears currentText. With regions it starts the work in 719 after resetting
				// loadProgress; with none it goes straight to 720. 717 starts the work in 721.
				if (AppController.currentState == 718)
				{
					app.currentText = "";
					if (app.pendingCount > 0)
					{
						AppController.loadProgress = 0;
						AppController.changeIfReady((short) 719, (short) 718);
						break;
					}
					AppController.changeState((short) 720, (short) 718);
					break;
				}
				AppController.changeIfReady((short) 721, (short) 717);
			}
			break;

		case 719:
			// A normal result continues to 720, and the last target sends the flow to 725.
			AppController.handleWorkerResult((short) 719, (short) 720, (short) -1, (short) 725);
			app.editorCanvas.requestRepaint();
			break;

		case 720:
			AppController.changeIfReady((short) 722, (short) 720);
			app.editorCanvas.requestRepaint();
			break;

		case 721:
		case 722:
			// A normal result from either state goes to 921. The last target is 725 for 722 and
			// 724 for 721.
			AppController.handleWorkerResult(AppController.currentState, (short) 921, (short) -1, AppController.currentState == 722 ? (short) 725 : (short) 724);
			app.editorCanvas.requestRepaint();
			break;

		case 723:
			// After the blend the image counts as modified, while both dirty flags are cleared, so
			// no undo is offered for it.
			app.imageModified = true;
			app.editorEngine.clearAnchor();
			app.editorEngine.dirty = false;
			app.editorEngine.layer.dirty = false;
			app.editorEngine.updateView();
			AppController.changeState((short) 631, (short) 723);
			break;

		case 724:
			app.showEditor();
			if (display.getCurrent() != app.editorCanvas)
				display.setCurrent(app.editorCanvas);
			// Goes back to the original file on a blank white image, with the same flags as 723.
			app.currentFile = app.originalFile;
			app.editorCanvas.removeCommand(app.confirmCommand);
			app.editorEngine.fillWhite();
			app.imageModified = true;
			app.editorEngine.dirty = false;
			app.editorEngine.layer.dirty = false;
			app.editorEngine.updateView();
			AppController.changeState((short) 631, (short) 724);
			break;

		case 725:
			// 725 starts the work in 726, which returns to 704 to show both images again.
			AppController.changeIfReady((short) 726, (short) 725);
			app.showEditor();
			break;

		case 726:
			AppController.handleWorkerResult((short) 726, (short) 704, (short) -1, (short) -1);
			app.showEditor();
			break;

		case 727:
			// Disabling the layer undoes the enable done in 704 before the flow returns to the
			// browser through 642.
			app.editorEngine.layer.enabled = false;
			AppController.changeState((short) 642, (short) 727);
			break;

		case 728:
		case 729:
			// load the colour palette sized to the visible image
			try
			{
				// The palette strip is as long as the visible image side, or as the canvas side
				// when the image is larger. For example, an image 200 wide at zoom 2 shows 100
				// columns, and with a thumbWidth above 100 the palette is made 100 wide and 8
				// high. The rotated view uses heights instead.
				if (app.normalMode)
				{
					if (app.editorEngine.imageWidth / app.editorEngine.zoom < AppController.thumbWidth)
					{
						app.palleteImage = com.siemens.mp.lcdui.Image.createImageFromFile("0:/pallet.bmp", (int) (app.editorEngine.imageWidth / app.editorEngine.zoom), 8);
					} else
					{
						app.palleteImage = com.siemens.mp.lcdui.Image.createImageFromFile("0:/pallet.bmp", app.editorCanvas.getWidth(), 8);
					}
				} else if (app.editorEngine.imageHeight / app.editorEngine.zoom < AppController.thumbWidth)
				{
					app.palleteImage = com.siemens.mp.lcdui.Image.createImageFromFile("0:/pallet.bmp", (int) (app.editorEngine.imageHeight / app.editorEngine.zoom), 8);
				} else
				{
					app.palleteImage = com.siemens.mp.lcdui.Image.createImageFromFile("0:/pallet.bmp", app.editorCanvas.getHeight(), 8);
				}
			} catch (Exception e)
			{
				// If the sized load throws, the palette is loaded at its own size.
				app.palleteImage = com.siemens.mp.lcdui.Image.createImageFromFile("0:/pallet.bmp", false);
			}
			if (!AppController.changeState((short) 730, (short) 728))
				AppController.changeState((short) 731, (short) 729);
			break;

		case 730:
		case 731:
			app.editorCanvas.requestRepaint();
			app.editorEngine.clearAnchor();
			// The cursor starts 2 pixels inside the palette strip at the far edge of the visible
			// area. For example, an image 100 high with an 8-row palette puts it at y = 94 in
			// normal mode; the rotated view does the same on the x axis.
			if (app.normalMode)
			{
				if (app.editorEngine.imageHeight / app.editorEngine.zoom < AppController.thumbHeight)
				{
					app.editorEngine.setCursorPosition((short) (app.editorEngine.imageWidth / 2), (short) (app.editorEngine.imageHeight - app.palleteImage.getHeight() + 2));
				} else
				{
					app.editorEngine.setCursorPosition((short) (app.editorEngine.cropX + app.editorCanvas.getWidth() / 2),
							(short) (app.editorEngine.cropY + AppController.thumbHeight - app.palleteImage.getHeight() + 2));
				}
			} else if (app.editorEngine.imageWidth / app.editorEngine.zoom < AppController.thumbHeight)
			{
				app.editorEngine.setCursorPosition((short) (app.editorEngine.imageWidth - app.palleteImage.getHeight() + 2), (short) (app.editorEngine.imageHeight / 2));
			} else
			{
				app.editorEngine.setCursorPosition((short) (app.editorEngine.cropX + AppController.thumbHeight - app.palleteImage.getHeight() + 2),
						(short) (app.editorEngine.cropY + app.editorCanvas.getWidth() / 2));
			}
			app.removeToolCommands();
			app.editorCanvas.removeCommand(app.undoEditCommand);
			app.editorCanvas.addCommand(app.backCommand);
			app.editorCanvas.addCommand(app.confirmCommand);
			app.editorCanvas.addCommand(app.helpCommand);
			app.setCenterKey(1);
			display.setCurrent(app.editorCanvas);
			// 731 leads to 735 and 730 to 734, where the palette is read.
			if (!AppController.changeState((short) 735, (short) 731))
				AppController.changeState((short) 734, (short) 730);
			break;

		case 732:
		case 733:
			// pick the colour under the cursor from the palette
			if (app.editorEngine.needsScroll())
			{
				try
				{
					if (app.normalMode)
					{
						app.editorEngine.setBrushColor(com.siemens.mp.lcdui.Image.getPixelColor(app.palleteImage,
								(int) ((app.editorEngine.cursorX - app.editorEngine.cropX) / app.editorEngine.zoom), 0));
					} else
					{
						app.editorEngine.setBrushColor(com.siemens.mp.lcdui.Image.getPixelColor(app.palleteImage,
								(int) (app.editorEngine.imageHeight / app.editorEngine.zoom > AppController.thumbHeight ? AppController.thumbHeight : app.editorEngine.imageHeight / app.editorEngine.zoom)
										- (int) ((app.editorEngine.cursorY - app.editorEngine.cropY) / app.editorEngine.zoom), 0));
					}
				} catch (Exception e)
				{
					app.editorEngine.setBrushColor(-16777216);
				}
				app.editorCanvas.gameAction = -1;
			} else
			{
				app.editorEngine.setBrushColor(-16777216);
			}
			if (AppController.currentState == 733)
			{
				app.editorEngine.updateView();
			}
			// 733 goes to 737, which allocates new point buffers, and 732 goes to 736.
			if (!AppController.changeState((short) 737, (short) 733))
				AppController.changeState((short) 736, (short) 732);
			break;

		case 734:
		case 735:
			app.editorCanvas.requestRepaint();
			if (!app.editorCanvas.moveByHeldKey())
			{
				// A pending layer is reset before a pick so it does not carry into drawing.
				if (app.editorEngine.layer.isPending())
				{
					app.editorEngine.reset();
					app.editorEngine.updateView();
				}
				if (app.editorCanvas.gameAction == Canvas.FIRE)
				{
					app.pointIndex = 0;
					// FIRE in 735 moves to 733 and sets rotatePending; FIRE in 734 moves to 732
					// and sets eraserActive.
					if (AppController.changeState((short) 733, (short) 735))
					{
						app.rotatePending = true;
					} else
					{
						AppController.changeState((short) 732, (short) 734);
						app.eraserActive = true;
					}
				}
				app.editorCanvas.gameAction = app.editorCanvas.lastKeyCode = -1;
			}
			break;

		case 736:
		case 915:
			app.removeToolCommands();
			app.editorCanvas.addCommand(app.undoEditCommand);
			app.editorCanvas.addCommand(app.finishCommand);
			app.editorCanvas.addCommand(app.brushSizeCommand);
			app.editorCanvas.addCommand(app.colorCommand);
			app.editorCanvas.addCommand(app.backCommand);
			// Same command set for both sources; 915 resumes touch drawing at 668, and 736 resumes
			// the line tool at 667.
			if (!AppController.changeState((short) 668, (short) 915))
				AppController.changeState((short) 667, (short) 736);
			if (display.getCurrent() != app.editorCanvas)
				display.setCurrent(app.editorCanvas);
			break;

		case 737:
			app.removeToolCommands();
			app.editorCanvas.addCommand(app.undoEditCommand);
			app.editorCanvas.addCommand(app.finishCommand);
			app.editorCanvas.addCommand(app.brushSizeCommand);
			app.editorCanvas.addCommand(app.colorCommand);
			app.editorCanvas.addCommand(app.backCommand);
			// New buffers are needed because 671 and 672 set both to null.
			app.points = new int[2][50];
			app.points1 = new int[2][50];
			AppController.changeState((short) 668, (short) 737);
			display.setCurrent(app.editorCanvas);
			break;

		case 738:
		case 739:
			app.setCenterKey(3);
			app.editorCanvas.removeCommand(app.finishCommand);
			app.editorCanvas.removeCommand(app.undoEditCommand);
			app.editorCanvas.removeCommand(app.brushSizeCommand);
			app.editorCanvas.removeCommand(app.colorCommand);
			app.editorCanvas.removeCommand(app.backCommand);
			// 739 finishes through 671; 738 returns to 38.
			if (!AppController.changeState((short) 671, (short) 739))
				AppController.changeState((short) 38, (short) 738);
			break;

		case 740:
		case 741:
		case 742:
			app.choiceList.showOptionsMenu();
			display.setCurrent(app.choiceList);
			// Three sources share one menu: 741 leads to 744, 740 to 743, and 742 to 745.
			if (!AppController.changeState((short) 744, (short) 741) && !AppController.changeState((short) 743, (short) 740))
				AppController.changeState((short) 745, (short) 742);
			break;

		case 743:
		case 744:
		case 745:
			if (display.getCurrent() != app.choiceList)
				display.setCurrent(app.choiceList);
			break;

		case 746:
		case 747:
		case 748:
			app.pointIndex = 0;
			app.brushSizeIndex = app.choiceList.getSelectedIndex();
			// The brush size is (index + 1) * 3, so index 0 gives 3 and index 2 gives 9. 746 skips
			// updateView.
			app.editorEngine.setBrushSize((app.choiceList.getSelectedIndex() + 1) * 3);
			if (AppController.currentState != 746)
			{
				app.editorEngine.updateView();
			}
			// 748 returns to 915, 746 returns to 736, and 747 goes to 916 with the canvas made
			// current.
			if (!AppController.changeState((short) 915, (short) 748) && !AppController.changeState((short) 736, (short) 746))
			{
				AppController.changeState((short) 916, (short) 747);
				if (display.getCurrent() != app.editorCanvas)
					display.setCurrent(app.editorCanvas);
			}
			break;

		case 749:
			// When none of the three modes is set, defaultName keeps whatever value it already
			// had.
			if (app.blueboxMode)
				app.defaultName = TextLoader.getText(230);
			else if (app.morphMode)
				app.defaultName = TextLoader.getText(231);
			else if (app.collageMode)
				app.defaultName = TextLoader.getText(240);

			if (app.showChoice(TextLoader.getText(35), app.defaultName, null))
				AppController.changeState((short) 800, (short) 749);
			break;

		case 750:
			// Each mode resets its own state and shows its next screen: bluebox goes to 644, morph
			// to 698, and collage to 879.
			if (app.blueboxMode)
			{
				app.removeEditorCommands();
				AppController.changeState((short) 644, AppController.currentState);
				app.cropFlag = false;
				app.cutoutMode = false;
				app.imageModified = false;
				app.mmsAudioSet = false;
			} else if (app.morphMode)
			{
				app.enableUi();
				app.removeListCommands();
				AppController.changeState((short) 698, AppController.currentState);
				app.morphReady = false;
				app.previewOpened = false;
				app.morphFlag = false;
				app.pendingCount = 0;
				app.imageModified = false;
			} else if (app.collageMode)
			{
				AppController.changeState((short) 879, (short) 750);
			}
			app.setCenterKey(3);
			break;

		case 751:
			// Any mode other than bluebox or morph gets text 239, whether or not collageMode is
			// set.
			if (app.blueboxMode)
				app.defaultName = TextLoader.getText(220);
			else if (app.morphMode)
				app.defaultName = TextLoader.getText(221);
			else
				app.defaultName = TextLoader.getText(239);

			if (app.showChoice(TextLoader.getText(35), app.defaultName, null))
				AppController.changeState((short) 799, (short) 751);
			break;

		// 908 and 909 later jump to confirmState. An unsaved image sets 692, which asks first;
		// otherwise the mode's state is torn down and 158 is set.
		case 752:
			app.editorCanvas.setTitle(TextLoader.getText(236));
			app.setCenterKey(3);
			if (app.imageModified)
			{
				app.exitPending = true;
				AppController.confirmState = 692;
			} else
			{
				app.removeToolCommands();
				if (app.blueboxMode)
				{
					app.removeEditorCommands();
					app.blueboxMode = false;
					app.cropFlag = false;
					app.cutoutMode = false;
					app.mmsAudioSet = false;
				} else if (app.morphMode)
				{
					app.removeListCommands();
					app.morphMode = false;
					app.morphReady = false;
					app.previewOpened = false;
					app.morphFlag = false;
					app.pendingCount = 0;
				} else if (app.collageMode)
				{
					app.collageScreen.removeCanvasCommands();
					app.collageScreen.removeListCommands();
					app.collageScreen.removeFormCommands();
					// removeCanvasCommands is called first, so the null test after it always holds.
					if (app.collageScreen != null)
						app.collageScreen = null;
					app.editorCanvas.setCommandListener(app);
				}
				app.imageOpened = false;
				app.previewOpened = false;
				AppController.confirmState = 158;
			}
			AppController.changeState((short) 908, (short) 752);
			break;

		case 753:
			// Only a true answer moves the flow to 797; otherwise the state stays 753 and asks
			// again on the next call.
			if (app.showChoice(TextLoader.getText(35), TextLoader.getText(36), null))
				AppController.changeState((short) 797, (short) 753);
			break;

		case 754:
			// Undo is offered only when the layer has changes, and the confirm command gives way
			// to the text-rotate and help commands before 42.
			if (app.editorEngine.layer.dirty)
				app.editorCanvas.addCommand(app.undoEditCommand);
			app.editorCanvas.removeCommand(app.confirmCommand);
			app.editorCanvas.addCommand(app.helpCommand);
			app.editorCanvas.addCommand(app.rotateTextCommand);
			app.editorCanvas.addCommand(app.backCommand);
			AppController.changeState((short) 42, (short) 754);
			break;

		case 755:
			// 755 starts the work in 756, which then waits in 757.
			AppController.changeIfReady((short) 756, (short) 755);
			app.showEditor();
			break;

		case 756:
			AppController.handleWorkerResult((short) 756, (short) 757, (short) -1, (short) -1);
			app.showEditor();
			break;

		case 757:
			app.showEditor();
			// The rotate and flip menu opens only once the worker thread is idle and the engine
			// reports ready.
			if (!AppController.stateThread.isBusy() && app.editorEngine.isReady())
				AppController.changeState((short) 758, (short) 757);
			break;

		case 758:
			app.menuList.showItems(TextLoader.getText(8), app.menuList.rotateFlipItems);
			display.setCurrent(app.menuList);
			AppController.changeState((short) 759, (short) 758);
			break;

		case 760:
			app.editorCanvas.addCommand(app.rotateTextCommand);
			app.editorCanvas.addCommand(app.helpCommand);
			AppController.changeState((short) 42, (short) 760);
			break;

		case 761:
			// cropMode stays set through the browser until 824 clears it.
			app.cropMode = true;
			AppController.changeState((short) 828, (short) 761);
			break;

		case 762:
			app.clearText();
			app.appendText("file:///");
			app.appendText(app.picturesFolder);
			app.soundRecorder.maxRecordMinutes(app.appendText("/"));

			AppController.loadProgress = 0;
			// loadProgress and the recorder time are reset, and the mode's own commands come off
			// before the recorder's commands go on.
			app.soundRecorder.status = TextLoader.getText(204);
			app.clearRepaint();
			app.soundRecorder.resetTime();
			app.removeSimpleCommands();

			if (app.blueboxMode)
			{
				app.removeEditorCommands();
			} else if (app.morphMode)
			{
				app.removeListCommands();
			} else if (app.collageMode)
			{
				app.collageScreen.removeCanvasCommands();
			}
			app.setCenterKey(3);
			app.soundRecorder.addCommands();

			app.editorCanvas.setTitle(TextLoader.getText(201));
			display.setCurrent(app.editorCanvas);

			AppController.changeState((short) 763, (short) 762);
			break;

		case 763:
			// 763 moves straight on; 764 then only repaints until a command changes the state.
			AppController.changeState((short) 764, (short) 763);
			break;

		case 764:
			app.editorCanvas.requestRepaint();
			break;

		case 765:
			app.editorCanvas.requestRepaint();
			// With a limit under one minute there is no room to record: go to the error state,
			// which returns to 762 via cancelState.
			if (SoundRecorder.maxMinutes < 1)
			{
				app.clearRepaint();
				AppController.cancelState = 762;
				AppController.changeState((short) 788, (short) 765);
				app.soundRecorder.removeCommands();
				app.soundRecorder.addCommands();
				break;
			}
			// A fresh recording starts with no saved progress. A failure to start goes to 920,
			// which reports and then stops through 769.
			app.soundRecorder.savedProgress = 0;
			try
			{
				app.soundRecorder.startRecording();
				app.clearRepaint();
				app.editorCanvas.addCommand(app.backCommand);
				AppController.changeState((short) 766, (short) 765);
				if (display.getCurrent() != app.editorCanvas)
					display.setCurrent(app.editorCanvas);
			} catch (Exception e)
			{
				AppController.changeState((short) 920, (short) 765);
			}
			break;

		case 766:
			app.editorCanvas.requestRepaint();
			// Recording begins being timed in 767 only after a paint has happened.
			if (app.consumeRepaint())
			{
				AppController.changeState((short) 767, (short) 766);
			}
			break;

		case 767:
			app.editorCanvas.requestRepaint();
			// Example: with maxMinutes 1, nothing saved and 30000 ms elapsed, 30000 / 60000 * 100
			// gives 50. The result is cast to byte, and 100 or more ends the recording in 768.
			AppController.loadProgress = (byte) (app.soundRecorder.savedProgress
					+ (float) app.elapsedTime() / (SoundRecorder.maxMinutes * 60 * 1000 - (app.soundRecorder.savedMinutes * 60 + app.soundRecorder.savedSeconds)) * 100.0F);
			if (AppController.loadProgress >= 100)
			{
				AppController.changeState((short) 768, (short) 767);
			}
			// FIRE pauses the recording through 771, and both key fields are cleared so the press
			// counts once.
			if (app.editorCanvas.gameAction == Canvas.FIRE)
			{
				AppController.changeState((short) 771, (short) 767);
				app.editorCanvas.gameAction = app.editorCanvas.lastKeyCode = -1;
			}
			break;

		case 768:
			app.showAlert(TextLoader.getText(45), TextLoader.getText(205), app.editorCanvas, AlertType.INFO, null);
			// After the alert, 773 stops and keeps the recording.
			app.clearRepaint();
			AppController.changeState((short) 773, (short) 768);
			break;

		case 769:
			try
			{
				// A stop that succeeds deletes the memo file in 904. If it throws, dialog code 9
				// returns to 38 and any other code returns to 638.
				app.soundRecorder.stopRecording();
				app.soundRecorder.removeCommands();
				app.setCenterKey(3);
				app.voiceMemoMode = false;
				AppController.changeState((short) 904, (short) 769);
			} catch (Exception e)
			{
				if (app.getDialogCode() == 9)
				{
					app.voiceMemoMode = false;
					AppController.changeState((short) 38, (short) 769);
					break;
				}
				AppController.changeState((short) 638, (short) 769);
			}
			break;

		case 770:
			app.markStart();
			try
			{
				app.soundRecorder.resumeRecording();
			} catch (Exception e)
			{
				// The recording cannot go on: the error shows and what was recorded before the
				// pause is kept, as Stop (773) keeps it.
				app.showAlert(TextLoader.getText(94), TextLoader.getText(184), null, AlertType.ERROR, null);
				AppController.changeState((short) 773, (short) 770);
			}
			AppController.changeState((short) 767, (short) 770);
			break;

		case 771:
			// saveTime runs before pauseRecording, and 772 only repaints until a command resumes
			// through 770 or stops through 773.
			app.soundRecorder.saveTime();
			app.soundRecorder.pauseRecording();
			app.soundRecorder.removeCommands();
			app.soundRecorder.addCommands();
			AppController.changeState((short) 772, (short) 771);
			break;

		case 772:
			app.editorCanvas.requestRepaint();
			break;

		case 773:
			app.editorCanvas.requestRepaint();
			if (app.consumeRepaint())
			{
				app.soundRecorder.stopRecording();
				app.soundRecorder.removeCommands();
				// A recording with a positive duration can be played from 774; an empty one starts
				// over at 762.
				if (app.soundRecorder.duration > 0)
				{
					app.soundRecorder.addCommands();
					app.soundRecorder.savedProgress = 0;
					AppController.loadProgress = 0;
					AppController.changeState((short) 774, (short) 773);
					break;
				}
				AppController.changeState((short) 762, (short) 773);
			}
			break;

		case 774:
			app.editorCanvas.requestRepaint();
			// FIRE starts playback through 775.
			if (app.editorCanvas.gameAction == Canvas.FIRE)
			{
				app.clearRepaint();
				AppController.changeState((short) 775, (short) 774);
				app.editorCanvas.gameAction = app.editorCanvas.lastKeyCode = -1;
			}
			break;

		case 775:
			try
			{
				app.soundRecorder.removeCommands();
				app.soundRecorder.addCommands();
				if (app.getDialogCode() == 9)
				{
					// Dialog code 9 plays the memo named after currentText with its last four
					// characters replaced by ".amr"; for example, photo.jpg becomes photo.amr. Any
					// other code plays audio.amr.
					app.soundRecorder.ready = app.soundRecorder.startPlayback(app.soundRecorder.folder + app.currentText.substring(0, app.currentText.length() - 4) + ".amr");
				} else
				{
					app.soundRecorder.ready = app.soundRecorder.startPlayback("file:///" + app.picturesFolder + "/audio.amr");
				}
				// When playback starts, remainingSeconds begins at the recorded duration for the
				// progress in 776. Failure goes to 914 for code 9 and to 638 otherwise.
				if (app.soundRecorder.ready)
				{
					app.markStart();
					app.soundRecorder.savedProgress = 0;
					AppController.loadProgress = 0;
					app.remainingSeconds = app.soundRecorder.duration;
					AppController.changeState((short) 776, (short) 775);
					break;
				}
				app.soundRecorder.stopPlayback();
				if (app.getDialogCode() == 9)
				{
					AppController.changeState((short) 914, (short) 775);
					break;
				}
				AppController.changeState((short) 638, (short) 775);
			} catch (Exception e)
			{
				AppController.changeState(app.getDialogCode() == 9 ? (short) 914 : (short) 638, (short) 775);
			}
			break;

		case 776:
			app.editorCanvas.requestRepaint();
			// Playback progress starts from soundRecorder.savedProgress and fills the remaining
			// share over remainingSeconds seconds.
			AppController.loadProgress = (byte) (app.soundRecorder.savedProgress + (float) app.elapsedTime() / (app.remainingSeconds * 1000L) * (100 - app.soundRecorder.savedProgress));
			if (AppController.loadProgress >= 100)
			{
				AppController.changeState((short) 777, (short) 776);
			}
			if (app.editorCanvas.gameAction == Canvas.FIRE)
			{
				AppController.changeState((short) 778, (short) 776);
				app.editorCanvas.gameAction = app.editorCanvas.lastKeyCode = -1;
			}
			break;

		case 777:
			// Playback has ended, so the progress and totals are reset. The flow returns to 774
			// only after a repaint.
			app.soundRecorder.savedProgress = 0;
			AppController.loadProgress = 0;
			app.soundRecorder.removeCommands();
			app.soundRecorder.addCommands();
			app.setCenterKey(7);
			app.soundRecorder.totalMinutes = app.soundRecorder.totalSeconds = 0;
			app.editorCanvas.addCommand(app.backCommand);
			app.markStart();
			app.soundRecorder.input.close();
			if (app.consumeRepaint())
			{
				AppController.changeState((short) 774, (short) 777);
			}
			break;

		case 778:
			app.soundRecorder.stopPlayback();
			// Whole seconds are taken off with long division; for example, 10 remaining and 3400
			// ms elapsed leave 7.
			app.remainingSeconds = app.remainingSeconds - app.elapsedTime() / 1000L;
			app.soundRecorder.removeCommands();
			app.soundRecorder.addCommands();
			app.setCenterKey(7);
			app.soundRecorder.saveTotal();
			AppController.changeState((short) 779, (short) 778);
			break;

		case 779:
			// While paused, FIRE resumes through 780, which restarts the clock and returns to 776.
			if (app.editorCanvas.gameAction == Canvas.FIRE)
			{
				app.clearRepaint();
				AppController.changeState((short) 780, (short) 779);
				app.editorCanvas.gameAction = app.editorCanvas.lastKeyCode = -1;
			}
			app.editorCanvas.requestRepaint();
			break;

		case 780:
			app.soundRecorder.removeCommands();
			app.soundRecorder.addCommands();
			app.markStart();
			app.soundRecorder.resumePlayback();
			AppController.changeState((short) 776, (short) 780);
			break;

		case 781:
			// Setting the name to text 69 makes 607 and 609 treat the message as having no sound.
			app.soundRecorder.fileName = TextLoader.getText(69);
			app.previewItem.removeCommand(app.settingsScreen.deleteSoundCommand);
			app.showAlert(TextLoader.getText(45), TextLoader.getText(208), null, AlertType.WARNING, null);
			AppController.changeState((short) 638, (short) 781);
			break;

		case 782:
			app.showEditor();
			// A true result from showSendForm leads to 783, which shows the form; false leads to
			// 785 with a warning.
			if (app.settingsScreen.showSendForm(app.mmsSize))
			{
				AppController.changeState((short) 783, (short) 782);
				break;
			}
			AppController.changeState((short) 785, (short) 782);
			break;

		case 783:
			display.setCurrent(app.settingsScreen);
			AppController.changeState((short) 784, (short) 783);
			break;

		case 784:
			if (display.getCurrent() != app.settingsScreen)
				display.setCurrent(app.settingsScreen);
			break;

		case 785:
		case 786:
			app.showAlert(TextLoader.getText(45), TextLoader.getText(81), null, AlertType.WARNING, null);
			// Both states warn with text 81 and return to the message form at 638.
			AppController.changeState((short) 638, AppController.currentState);
			break;

		case 787:
			app.soundRecorder.stopRecording();
			app.soundRecorder.status = TextLoader.getText(204);
			app.soundRecorder.removeCommands();
			app.setCenterKey(3);
			// Code 8 stores the sound as PEsound.amr for the message and returns to 638. Code 9
			// names it after currentText, as 775 does, and returns to 38. Any other code makes no
			// state change.
			switch (app.getDialogCode())
			{
			case 8:
				app.soundRecorder.setFileName("PEsound.amr");
				AppController.changeState((short) 638, (short) 787);
				break;
			case 9:
				// Same naming rule as 775; the saved sound waits for the file it belongs to
				// (setActive).
				app.soundRecorder.setFileName(app.currentText.substring(0, app.currentText.length() - 4) + ".amr");
				app.soundRecorder.setActive(true);
				app.voiceMemoMode = false;
				AppController.changeState((short) 38, (short) 787);
				break;
			default:
				break;
			}
			break;

		case 788:
			app.showAlert(TextLoader.getText(94), TextLoader.getText(196), null, AlertType.ERROR, null);
			// Returns to whichever state cancelState holds; 765 sets 762 before coming here.
			AppController.changeState(AppController.cancelState, (short) 788);
			break;

		case 789:
			if (display.getCurrent() != app.formView)
				display.setCurrent(app.formView);
			break;

		case 790:
			// 790 starts the work in 613; 791 waits for a paint before starting the work in 612.
			AppController.changeIfReady((short) 613, (short) 790);
			break;

		case 791:
			if (app.consumeRepaint())
			{
				AppController.changeIfReady((short) 612, (short) 791);
			}
			break;

		case 792:
			// In bluebox mode the flow returns to the source menu at 646; otherwise it goes to
			// 158.
			app.showAlert(TextLoader.getText(212), TextLoader.getText(184), null, AlertType.ERROR, null);
			if (app.blueboxMode)
			{
				AppController.changeState((short) 646, (short) 792);
				break;
			}
			AppController.changeState((short) 158, (short) 792);
			break;

		case 793:
		case 794:
		case 795:
		case 796:
		case 797:
		case 798:
		case 799:
		case 800:
		case 801:
		case 802:
		case 803:
		case 804:
		case 805:
		case 806:
		case 807:
		case 808:
		case 809:
		case 810:
		case 811:
		case 812:
		case 813:
		case 814:
		case 815:
		case 816:
		case 903:
			// The states in this group only keep app.dialogs on screen; each waits there until
			// something else changes the state.
			if (display.getCurrent() != app.dialogs)
				display.setCurrent(app.dialogs);
			break;

		case 817:
			// The edit is undone unless the cancel return is 726 or 724, or the layer is rendered
			// and clean. For example, a return to 38 with the layer not rendered undoes it, while
			// a return to 724 never does.
			if ((AppController.cancelReturnState != 726) && (AppController.cancelReturnState != 724)
					&& (!app.editorEngine.layer.rendered || app.editorEngine.layer.dirty))
			{
				app.editorEngine.undoEdit();
			}
			app.showAlert(TextLoader.getText(45), TextLoader.getText(186), null, AlertType.INFO, null);
			app.editorCanvas.removeCommand(app.cancelCommand);
			AppController.changeState(AppController.cancelReturnState, (short) 817);
			break;

		case 818:
			// No alert is shown when the fail return is 792, 644, 698 or 851, since each of those
			// states shows its own alert or message.
			if ((AppController.failReturnState != 792) && (AppController.failReturnState != 644)
					&& (AppController.failReturnState != 698) && (AppController.failReturnState != 851))
			{
				app.showAlert(TextLoader.getText(45), TextLoader.getText(213), null, AlertType.INFO, null);
			}
			AppController.changeState(AppController.failReturnState, (short) 818);
			break;

		case 819:
			// An mmsSize of -1 sends the flow to the warning in 786; any other size goes to the
			// send form in 782.
			AppController.handleWorkerResult((short) 819, app.mmsSize != -1 ? (short) 782 : (short) 786, (short) 638, (short) -1);
			break;

		case 820:
			app.showAlert(TextLoader.getText(212), TextLoader.getText(185), null, AlertType.ERROR, null);
			AppController.changeState((short) 38, (short) 820);
			break;

		case 821:
			app.dialogs.showTimed(TextLoader.getText(212), TextLoader.getText(195), null, AlertType.ERROR, null);
			AppController.changeState((short) 828, (short) 821);
			break;

		case 822:
			app.editorCanvas.setTitle(TextLoader.getText(108));
			// With both crop flags, a pending layer returns to 689 and otherwise to 679. With
			// cropFlag alone, the flow goes to 665 with a pendingDialog. With neither, it goes to
			// the source menu at 646.
			if (app.cropFlag && app.cutoutMode)
			{
				AppController.changeState(app.editorEngine.layer.isPending() ? (short) 689 : (short) 679, (short) 822);
				display.setCurrent(app.editorCanvas);
				break;
			}
			if (app.cropFlag)
			{
				AppController.changeState((short) 665, (short) 822);
				// Must follow the change to 665, which itself sets no pendingDialog; 161 asks for
				// changes to be kept, 2 returns directly.
				if (app.editorEngine.dirty)
					AppController.pendingDialog = 161;
				else
					AppController.pendingDialog = 2;
				display.setCurrent(app.editorCanvas);
				break;
			}
			AppController.changeState((short) 646, (short) 822);
			display.setCurrent(app.editorCanvas);
			break;

		case 823:
			// Since 700 needs previewOpened and morphFlag both set to take its second-image path,
			// clearing previewOpened makes it treat the next pick as the first image again. With
			// neither flag, the flow goes to 158.
			app.menuList.startMenuIndex = 2;
			app.editorCanvas.setTitle(TextLoader.getText(130));
			if (app.morphReady)
			{
				AppController.changeState((short) 700, AppController.currentState);
				break;
			}
			if (app.previewOpened)
			{
				app.previewOpened = false;
				AppController.changeState((short) 700, AppController.currentState);
				break;
			}
			AppController.changeState((short) 158, AppController.currentState);
			break;

		case 824:
			// Ends the crop selection begun in 761 before going to 247.
			app.cropMode = false;
			AppController.changeState((short) 247, (short) 824);
			break;

		case 825:
			// The browser's path is written into the settings path item, and 824 then clears
			// cropMode.
			app.settingsScreen.pathItem.setText(app.fileBrowser.getRelativePath());
			AppController.changeState((short) 824, (short) 825);
			break;

		case 826:
			app.showAlert(TextLoader.getText(212), TextLoader.getText(182), app.editorCanvas, AlertType.ERROR, null);
			AppController.changeState((short) 834, (short) 826);
			break;

		case 827:
			app.resetFlags();
			AppController.changeState((short) 158, (short) 827);
			break;

		case 828:
			// lastScrollOffset -1 differs from scrollOffset 0, so 830 always loads thumbnails on
			// the first pass through a folder.
			app.listIndex = app.scrollOffset = 0;
			app.lastScrollOffset = -1;
			app.lastSelection = -1;
			app.showEditor();
			// The dialog code picks the folder opened: 3, 4, 8 and 9 each have their own URL. Code
			// 1 opens the bluebox folder when a refresh was requested, and every other code opens
			// the root directory.
			switch (app.getDialogCode())
			{
			case 1:
				if (app.consumeRefreshRequest())
				{
					app.fileBrowser.openBlueboxFolder();
					break;
				}
				app.fileBrowser.openConnection(app.fileBrowser.rootDirectory);
				break;
			case 3:
				app.fileBrowser.openConnection(app.fileBrowser.framesUrl);
				break;
			case 4:
				app.fileBrowser.openConnection(app.fileBrowser.iconsUrl);
				break;
			case 8:
				app.fileBrowser.openConnection(app.fileBrowser.ringtonesUrl);
				break;
			case 9:
				app.fileBrowser.openConnection(app.fileBrowser.memosUrl);
				break;
			default:
				app.fileBrowser.openConnection(app.fileBrowser.rootDirectory);
				break;
			}
			app.fileBrowser.loadFolder();
			app.setCenterKey(3);
			// The folder load runs in 829, with 830 on success, 818 on failure and 817 as the last
			// target.
			AppController.changeIfReady((short) 829, (short) 828);
			app.editorCanvas.removeCommand(app.backCommand);
			app.fileBrowser.handleBack();
			break;

		case 829:
			app.showEditor();
			AppController.handleWorkerResult((short) 829, (short) 830, (short) 818, (short) 817);
			break;

		case 830:
			// With thumbnails on, the canvas shows the folder, and new thumbnails load in 831 only
			// when the scroll offset has changed; otherwise the list screen is used.
			if (app.isThumbnailsOn())
			{
				app.fileBrowser.addCanvasCommands();
				if (display.getCurrent() != app.editorCanvas)
					display.setCurrent(app.editorCanvas);
				if (app.lastScrollOffset != app.scrollOffset)
				{
					AppController.changeIfReady((short) 831, (short) 830);
					break;
				}
				AppController.changeState((short) 832, (short) 830);
				break;
			}
			app.fileBrowser.addListCommands();
			display.setCurrent(app.fileBrowser.fileList);
			AppController.changeState((short) 832, (short) 830);
			break;

		case 831:
			AppController.handleWorkerResult((short) 831, (short) 832, (short) 832, (short) -1);
			// Keys are read while the thumbnails load. FIRE on a non-empty folder selects the
			// entry and opens it through 837, and other keys scroll.
			if ((app.editorCanvas.gameAction != -1) && (app.fileBrowser.entryNames.length > 0))
			{
				if (app.editorCanvas.gameAction == Canvas.FIRE)
				{
					app.fileBrowser.fileList.setSelectedIndex(app.listIndex, true);
					AppController.changeState((short) 837, (short) 831);
				} else
				{
					app.scrollSelection((short) 832);
				}
			}
			app.editorCanvas.requestRepaint();
			break;

		case 832:
			app.editorCanvas.requestRepaint();
			// Keys scroll the selection only when the folder has entries.
			if ((app.editorCanvas.gameAction != -1) && (app.fileBrowser.entryNames.length > 0))
			{
				app.scrollSelection((short) 832);
			}
			break;

		case 833:
			// onSelect returns the next state, and goUp does the same for moving up a level.
			AppController.changeState(app.fileBrowser.onSelect(), (short) 833);
			break;

		case 834:
			// Resets the scroll tracking as 828 does and reloads through 829.
			app.listIndex = app.scrollOffset = 0;
			app.lastScrollOffset = -1;
			app.lastSelection = -1;
			AppController.changeIfReady((short) 829, (short) 834);
			break;

		case 835:
			AppController.changeState(app.fileBrowser.goUp(app.getDialogCode()), (short) 835);
			if (display.getCurrent() != app.editorCanvas)
				display.setCurrent(app.editorCanvas);
			break;

		case 836:
			// Each of these three shows the wait screen before the slower step it leads to.
			AppController.showWaitScreen();
			AppController.changeState((short) 835, (short) 836);
			break;

		case 837:
			AppController.showWaitScreen();
			AppController.changeState((short) 833, (short) 837);
			break;

		case 838:
			AppController.showWaitScreen();
			AppController.changeState((short) 830, (short) 838);
			break;

		case 849:
			app.imageOpened = false;
			app.collageMode = true;
			// The current normalMode and view mode are saved before collage mode forces normalMode
			// on. The setup work in 850 goes to 905 or to the teardown at 872.
			app.savedNormalMode = app.normalMode;
			app.savedMode = app.getViewMode();
			app.normalMode = true;
			AppController.changeIfReady((short) 850, (short) 849);
			break;

		case 850:
			AppController.handleWorkerResult((short) 850, (short) 905, (short) 872, (short) 872);
			break;

		case 851:
			// The message leads to the layout list in 853.
			app.collageScreen.showMessage(TextLoader.getText(232), TextLoader.getText(234), (short) 853);
			break;

		case 852:
			if (display.getCurrent() != app.collageScreen.form)
				display.setCurrent(app.collageScreen.form);
			break;

		case 853:
			app.collageScreen.showImageList(TextLoader.getText(235), app.collageScreen.layoutNames, null);
			// A new layout starts unsaved, so 862 warns instead of offering the save step.
			app.collageSaved = false;
			display.setCurrent(app.collageScreen.list);
			AppController.changeState((short) 854, (short) 853);
			break;

		case 855:
		{
			// The layer is no longer pending, the buffer is filled with white, and the previews
			// are cleared before the collage canvas opens.
			app.editorEngine.layer.setPending(false);
			// clear the collage buffer to white
			Graphics graphics = AppController.canvasBuffer.getGraphics();
			graphics.setColor(-1);
			graphics.fillRect(0, 0, AppController.canvasBuffer.getWidth(), AppController.canvasBuffer.getHeight());
			app.clearPreviews();
			AppController.changeState((short) 856, (short) 855);
			break;
		}

		case 856:
			app.editorCanvas.setTitle(TextLoader.getText(232));
			app.setCenterKey(1);
			app.collageScreen.updateCommands();
			if (display.getCurrent() != app.editorCanvas)
				display.setCurrent(app.editorCanvas);
			AppController.changeState((short) 857, (short) 856);
			break;

		case 857:
			app.editorCanvas.requestRepaint();
			// collageScreen handles keys on every poll, so any move out of 857 happens inside
			// handleNavigation.
			app.collageScreen.handleNavigation();
			break;

		case 858:
			app.collageScreen.removeCanvasCommands();
			app.collageScreen.updateCommands();
			app.setCenterKey(1);
			if (display.getCurrent() != app.editorCanvas)
				display.setCurrent(app.editorCanvas);
			AppController.changeState((short) 859, (short) 858);
			break;

		case 859:
			app.editorCanvas.requestRepaint();
			// A held key only moves the cursor. A FIRE press removes the canvas commands and saves
			// through 860.
			if (!app.editorCanvas.moveByHeldKey() && (app.editorCanvas.gameAction != -1))
			{
				if (app.editorCanvas.gameAction == Canvas.FIRE)
				{
					app.collageScreen.removeCanvasCommands();
					AppController.changeState((short) 860, (short) 859);
				}
				app.editorCanvas.gameAction = app.editorCanvas.lastKeyCode = -1;
			}
			break;

		case 860:
			// collageSaved is set before the save work starts in 861, which returns to 856.
			app.collageSaved = true;
			AppController.changeIfReady((short) 861, (short) 860);
			break;

		case 861:
			app.showEditor();
			AppController.handleWorkerResult((short) 861, (short) 856, (short) -1, (short) -1);
			break;

		case 862:
			// An unsaved collage shows text 247 and returns to 856. A saved one goes to 863, which
			// waits for any key.
			if (!app.collageSaved)
			{
				app.dialogs.showTimed(TextLoader.getText(94), TextLoader.getText(247), app.editorCanvas, AlertType.INFO, null);
				AppController.changeState((short) 856, (short) 862);
				break;
			}
			AppController.changeState((short) 863, (short) 862);
			break;

		case 863:
			app.editorCanvas.requestRepaint();
			if (app.editorCanvas.gameAction != -1)
			{
				// Any key removes the save command and returns to the collage canvas.
				app.editorCanvas.removeCommand(app.collageScreen.saveCommand);
				AppController.changeState((short) 856, (short) 863);
				app.editorCanvas.gameAction = app.editorCanvas.lastKeyCode = -1;
			}
			break;

		case 865:
			// The alert shows the folder path and file name that 875 built.
			app.showAlert(TextLoader.getText(94), TextLoader.getText(93) + " " + app.tempPath + app.statusText, app.editorCanvas, AlertType.INFO, null);
			AppController.changeState((short) 866, (short) 865);
			break;

		case 866:
			app.editorCanvas.requestRepaint();
			break;

		case 867:
			// The work in 878 polls every 250 ms and returns to 856.
			AppController.changeIfReady((short) 878, (short) 867);
			break;

		case 868:
			// The folder form is built, and 869 keeps it current.
			app.collageScreen.buildFolderForm();
			AppController.changeState((short) 869, (short) 868);
			break;

		case 869:
			if (display.getCurrent() != app.collageScreen.form)
				display.setCurrent(app.collageScreen.form);
			break;

		case 870:
			app.collageScreen.showAlert(TextLoader.getText(232), TextLoader.getText(239), null);
			AppController.changeState((short) 871, (short) 870);
			break;

		case 872:
			// Tears down collage mode like the collage branch of 752, then leaves through 908 and
			// 909 to 158.
			app.collageScreen.removeCanvasCommands();
			app.collageScreen.removeListCommands();
			app.collageScreen.removeFormCommands();
			if (app.collageScreen != null)
				app.collageScreen = null;
			app.editorCanvas.setCommandListener(app);
			AppController.confirmState = 158;
			AppController.changeState((short) 908, (short) 872);
			break;

		case 873:
			app.collageScreen.showAlert(TextLoader.getText(232), TextLoader.getText(240), null);
			AppController.changeState((short) 874, (short) 873);
			break;

		case 875:
			try
			{
				app.clearText();
				// tempPath holds the pictures folder path. The name is the folder field followed
				// by "." and the chosen format; for example, "trip" with a format entry of jpg
				// gives trip.jpg. An empty name, or one already in the folder, falls back to
				// collage.
				app.tempPath = app.appendText(app.fileBrowser.toRelativePath(app.fileBrowser.picturesUrl));
				app.statusText = app.collageScreen.folderField.getString();
				app.selectionIndex = app.collageScreen.formatGroup.getSelectedIndex();
				if (!app.statusText.equals("") && !app.fileBrowser.hasEntry(app.statusText))
				{
					app.clearText();
					app.appendText(app.statusText);
					app.appendText(".");
					app.statusText = app.appendText(app.collageScreen.formats[app.selectionIndex]);
					AppController.changeState((short) 877, (short) 875);
				} else
				{
					// fall back to the default collage name
					app.statusText = "collage";
					app.clearText();
					app.appendText(app.statusText);
					app.appendText(".");
					app.statusText = app.appendText(app.collageScreen.formats[app.selectionIndex]);
					AppController.changeState((short) 877, (short) 875);
				}
			} catch (Exception e)
			{
				AppController.changeState((short) 61, (short) 875);
			}
			System.gc();
			break;

		case 876:
			try
			{
				// The collage counts as saved: the change flags are cleared, and currentText takes
				// the file name before 865 reports it.
				app.collageDirty = false;
				app.imageModified = false;
				app.currentText = app.statusText;
				app.savedPicture = null;
				AppController.changeState((short) 865, (short) 876);
			} catch (Exception e)
			{
				// Only here is fromState used, as the source of the move to 636.
				AppController.changeState((short) 636, fromState);
			}
			break;

		case 877:
			AppController.changeState((short) 876, (short) 877);
			break;

		case 878:
			app.editorCanvas.requestRepaint();
			sleepTime = 250;
			AppController.handleWorkerResult((short) 878, (short) 856, (short) -1, (short) -1);
			break;

		case 879:
			AppController.changeState((short) 853, (short) 879);
			break;

		case 880:
			app.collageScreen.showAlert(TextLoader.getText(232), TextLoader.getText(240), null);
			AppController.changeState((short) 881, (short) 880);
			break;

		case 882:
			app.collageScreen.showAlert(TextLoader.getText(232), TextLoader.getText(250), null);
			AppController.changeState((short) 883, (short) 882);
			break;

		case 884:
			// The rotate and flip list opens for the collage, and 885 waits for a choice.
			app.collageScreen.showList(app.menuList.rotateFlipItems);
			display.setCurrent(app.collageScreen.list);
			AppController.changeState((short) 885, (short) 884);
			break;

		case 886:
			// List index 0 renders with 5, 1 with 3, 2 with 4, 3 with 2 and 4 with 1. Any other
			// index renders nothing but is still marked transformed before the return to 856.
			switch (app.collageScreen.list.getSelectedIndex())
			{
			case 0:
				app.collageScreen.renderCollage(5);
				break;
			case 1:
				app.collageScreen.renderCollage(3);
				break;
			case 2:
				app.collageScreen.renderCollage(4);
				break;
			case 3:
				app.collageScreen.renderCollage(2);
				break;
			case 4:
				app.collageScreen.renderCollage(1);
				break;
			default:
				break;
			}
			app.editorCanvas.removeCommand(app.collageScreen.undoCommand);
			app.editorCanvas.addCommand(app.collageScreen.rotateFlipCommand);
			app.collageScreen.setTransformed(true);
			AppController.changeState((short) 856, (short) 886);
			break;

		case 887:
			app.collageScreen.renderCollage(0);
			AppController.changeState((short) 856, (short) 887);
			break;

		case 900:
			// The voice memo menu gets its choose and back commands, and 901 keeps it current.
			app.menuList.showItems(TextLoader.getText(248), app.menuList.voiceMemoItems);
			app.menuList.addCommand(app.menuList.chooseCommand);
			app.menuList.addCommand(app.menuList.backCommand);
			display.setCurrent(app.menuList);
			AppController.changeState((short) 901, (short) 900);
			break;

		case 901:
			if (display.getCurrent() != app.menuList)
				display.setCurrent(app.menuList);
			break;

		case 902:
			if (app.showChoice(TextLoader.getText(40), TextLoader.getText(249), null))
			{
			}
			AppController.changeState((short) 903, (short) 902);
			break;

		case 904:
			try
			{
				// Deletion failures are ignored, so the recorder is always made inactive and the
				// canvas listener restored before the memo menu in 900.
				app.fileBrowser.deleteMemo();
			} catch (Exception e)
			{
			}
			app.soundRecorder.setActive(false);
			app.editorCanvas.setCommandListener(app);
			AppController.changeState((short) 900, (short) 904);
			break;

		case 905:
			// The status screen shows while the mode's setup work runs in 906.
			app.dialogs.showStatus();
			AppController.changeIfReady((short) 906, (short) 905);
			break;

		case 906:
			// Each mode sends all three results to its own start state: bluebox to 644, morph to
			// 698, and collage to 851. Bluebox is tested first.
			if (app.blueboxMode)
			{
				AppController.handleWorkerResult((short) 906, (short) 644, (short) 644, (short) 644);
			} else if (app.morphMode)
			{
				AppController.handleWorkerResult((short) 906, (short) 698, (short) 698, (short) 698);
			} else
			{
				AppController.handleWorkerResult((short) 906, (short) 851, (short) 851, (short) 851);
			}
			System.gc();
			break;

		case 907:
			AppController.handleWorkerResult((short) 907, (short) 666, (short) -1, (short) 270);
			app.editorCanvas.requestRepaint();
			break;

		case 908:
			app.showEditor();
			AppController.changeState((short) 909, (short) 908);
			break;

		case 909:
			// 909 turns the menu's popup flag off and then jumps to confirmState, which 752 or 872
			// set before going to 908.
			com.siemens.mp.lcdui.Displayable.setPopupFlag(app.menuList, false);
			AppController.changeState(AppController.confirmState, (short) 909);
			break;

		case 911:
			// On a camera error the flow returns to the state given to cameraView in 648 to 650,
			// reading it before the view is dropped.
			app.showAlert(TextLoader.getText(94), TextLoader.getText(265), null, AlertType.ERROR, null);
			AppController.changeState(app.cameraView.getState(), (short) 911);
			app.cameraView = null;
			break;

		case 914:
			app.showAlert(TextLoader.getText(94), TextLoader.getText(184), null, AlertType.ERROR, null);
			// Resets progress and totals the way 777 does and returns to 774.
			app.soundRecorder.savedProgress = 0;
			AppController.loadProgress = 0;
			app.soundRecorder.removeCommands();
			app.soundRecorder.addCommands();
			app.soundRecorder.totalMinutes = app.soundRecorder.totalSeconds = 0;
			app.markStart();
			AppController.changeState((short) 774, (short) 914);
			break;

		case 916:
			// Returns to touch drawing in 669 with the brush commands, like 611, but keeps the
			// existing point buffers and leaves touchMode alone.
			app.editorCanvas.requestRepaint();
			app.setCenterKey(3);
			app.removeEditorCommands();
			app.editorEngine.clearAnchor();
			app.editorCanvas.addCommand(app.okCommand);
			app.editorCanvas.addCommand(app.brushSizeCommand);
			app.editorCanvas.addCommand(app.backCommand);
			app.setCenterKey(1);
			app.editorEngine.setBrushColor(16777215);
			AppController.changeState((short) 669, (short) 916);
			break;

		case 917:
			AppController.handleWorkerResult((short) 917, (short) 918, (short) 918, (short) 918);
			app.editorCanvas.requestRepaint();
			break;

		case 918:
			// A ready engine with nextState 171 removes the confirm command and returns to 38;
			// anything else follows nextState.
			if (app.editorEngine.isReady() && (AppController.nextState == 171))
			{
				app.editorCanvas.removeCommand(app.confirmCommand);
				AppController.changeState((short) 38, (short) 918);
				break;
			}
			AppController.changeState(AppController.nextState, (short) 918);
			break;

		case 919:
			// Puts the editing commands back on the canvas, with undo only when the engine is
			// dirty, and returns to 2.
			app.imageModified = false;
			app.setCenterKey(3);
			app.newImageMode = -1;
			app.editorEngine.clearAnchor();
			app.editorCanvas.removeCommand(app.confirmCommand);
			app.editorCanvas.addCommand(app.settingsCommand);
			app.editorCanvas.addCommand(app.insertCommand);
			app.editorCanvas.addCommand(app.nextCommand);
			app.editorCanvas.addCommand(app.undoCommand);
			app.editorCanvas.addCommand(app.newCommand);
			app.editorCanvas.addCommand(app.exitCommand);
			if (app.editorEngine.dirty)
				app.editorCanvas.addCommand(app.undoEditCommand);
			AppController.changeState((short) 2, (short) 919);
			break;

		case 920:
			app.showAlert(TextLoader.getText(94), TextLoader.getText(184), null, AlertType.ERROR, null);
			AppController.changeState((short) 769, (short) 920);
			break;

		case 921:
			// The refresh request makes the next pass through 828 with dialog code 1 open the
			// bluebox folder.
			app.imageModified = true;
			app.setRefreshRequested(true);
			app.editorEngine.dirty = false;
			app.editorEngine.layer.dirty = false;
			app.editorEngine.clearAnchor();
			if (app.morphMode)
			{
				app.editorEngine.updateView();
				app.editorCanvas.removeCommand(app.confirmCommand);
			}
			AppController.changeState((short) 38, (short) 921);
			break;

		case 922:
			// The editor takes canvasBuffer's size before the buffer is copied into its bitmap.
			// The work then runs in 923, which goes on to 921.
			app.editorEngine.setSize((short) AppController.canvasBuffer.getWidth(), (short) AppController.canvasBuffer.getHeight());
			app.editorEngine.bitmap.getGraphics().drawRegion(AppController.canvasBuffer, 0, 0, AppController.canvasBuffer.getWidth(), AppController.canvasBuffer.getHeight(), Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
			app.currentText = "";
			app.showEditor();
			AppController.changeIfReady((short) 923, (short) 922);
			break;

		case 923:
			AppController.handleWorkerResult((short) 923, (short) 921, (short) -1, (short) -1);
			break;

		default:
			break;
		}
		// States that set sleepTime return their own value; all others return the caller's.
		return (short) sleepTime;
	}
}
