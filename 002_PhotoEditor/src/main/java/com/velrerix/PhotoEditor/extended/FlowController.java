package com.velrerix.PhotoEditor.extended;

import com.velrerix.Framework.utils.StringTable;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Singleton state machine that runs one step of the current AppController.state per call and picks
 * the next state through AppController.changeState/enterState/resolveState. Each step either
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
		// Only the first caller's controller is stored; later calls return the same instance and
		// ignore their argument.
		if(instance == null)
		{
			instance = new FlowController();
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
		if(instance == null)
			return false;

		return true;
	}

	/**
	 * Create a new object of FlowController
	 */
	public FlowController()
	{
		// Needs AppController.midlet set before the first getInstance call, since the Display is
		// bound to it here.
		display = Display.getDisplay(AppController.midlet);
	}

	/**
	 * Runs the step of the current application state
	 *
	 * @param newState State used as the source when state 876 fails
	 * @param newRef Value to return; some states replace it
	 * @return newRef, or the value set by the current state
	 */
	public short processState(short newState, int newRef) throws Exception
	{
		// Most cases pass their own number as the second argument of changeState, so the state
		// after each step is decided by AppController, not here. Where a case covers several
		// states (e.g. 627/628), changeState is tried with each source and its boolean result
		// shows which source matched.
		switch (AppController.state)
		{
		case 600:
			// Images of at most 130x130 go straight to state 260; larger ones must be confirmed
			// first. The inner test repeats the outer one, so it always holds.
			if ((app.editor.width <= 130) && (app.editor.height <= 130))
			{
				if ((app.editor.width <= 130) && (app.editor.height <= 130))
				{
					AppController.changeState((short) 260, (short) 600);
				}
				break;
			}
			if (app.confirm(StringTable.get(45), StringTable.get(106), null))
			{
				AppController.changeState((short) 798, (short) 600);
			}
			break;

		case 601:
			// Refresh and reset the tool before moving on, so the next state starts with no tool
			// stroke in progress.
			AppController.refresh();
			app.editor.resetTool();
			AppController.changeState((short) 578, (short) 601);
			break;

		case 602:
			app.clearMmsCommands();
			app.hasMmsImage = false;
			app.mmsImageEdited = false;
			AppController.changeState((short) 679, (short) 602);
			break;

		case 603:
			app.mmsForm.audioField.setString(StringTable.get(78));
			app.canvas.update();

			// Clearing tempImage and previewState first means a failure inside the try leaves no
			// stale preview. The catch then leaves the state unchanged, so the step runs again on
			// the next call.
			app.tempImage = null;
			app.previewState = 0;

			try
			{
				// Copy the edited image into tempImage, then put the backup back into the editor,
				// so the editor shows the image as it was before the message edit while the copy
				// is written to file.
				app.tempImage = Image.createImage(app.editor.width, app.editor.height);
				app.tempImage.getGraphics().drawRegion(app.editor.image, 0, 0, app.editor.width, app.editor.height, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
				app.mmsWidth = app.editor.width;
				app.mmsHeight = app.editor.height;
				app.editor.resize(app.editor.backup.width, app.editor.backup.height);
				app.editor.image.getGraphics().drawRegion(app.editor.backup.image, 0, 0, app.editor.backup.width, app.editor.backup.height, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
				// The preview and the playback step (609) both read 0:/tempMMS.jpg, so the file
				// must be written before either of them.
				com.siemens.mp.lcdui.Image.writeImageToFile(app.tempImage, "0:/tempMMS.jpg", 2);
				// Drop the full-size copy and ask for garbage collection before decoding the
				// preview, so both images are never held at the same time.
				app.tempImage = null;
				System.gc();

				// create item to display preview
				if (app.preview == null)
				{
					app.preview = new PreviewItem(app, app.canvas, display);
					app.previewCreated = true;
				} else
				{
					// When a preview already exists it is reused, and previewState 2 marks it as
					// being reused.
					app.previewState = 2;
				}
				app.mmsForm.audioField.setConstraints(131072);
				// The preview is decoded at the message width and a fixed height of 76 pixels.
				app.preview.setImage(com.siemens.mp.lcdui.Image.createImageFromFile("0:/tempMMS.jpg", app.mmsWidth, 76));
				System.gc();
				AppController.changeState((short) 638, (short) 603);
			} catch (Exception e)
			{
			}
			break;

		case 604:
			display.setCurrent(app.mmsForm);
			AppController.changeState((short) 607, (short) 604);
			break;

		case 605:
			// setCurrentItem needs an item that exists; an empty form is skipped.
			if (((Form) app.mmsForm).size() > 0)
			{
				display.setCurrentItem(((Form) app.mmsForm).get(0));
			}
			app.returnToMenu();
			System.gc();
			AppController.changeState((short) 38, (short) 605);
			break;

		case 606:
		case 607:
			if (display.getCurrent() != app.mmsForm)
				display.setCurrent(app.mmsForm);
			// soundName is compared by reference here, so a value built at run time that equals
			// these strings still counts as different; only the exact same instances skip
			// playback.
			if ((app.previewState == 1) && (app.audio.soundName != StringTable.get(69)) && (app.audio.soundName != "PEsound"))
			{
				app.preview.play();
				// Pause 300 ms after starting the preview sound.
				Thread.sleep(300L);
			}
			break;

		case 608:
			app.resetTimer();
			((Displayable) app.canvas).removeCommand(app.backCommand);
			app.clearCommands();
			app.canvas.setFullScreenMode(true);
			app.canvas.keyCode = -1;
			// Starting values for the recording display: level 80, with ticks and offset at zero.
			app.recordLevel = 80;
			app.recordTicks = 0;
			app.recordOffset = 0;
			AppController.changeState((short) 609, (short) 608);
			break;

		case 609:
			// start playing the attached sound
			if (app.audio.soundName.equals("PEsound.amr"))
			{
				try
				{
					app.audio.open("file:///" + app.rootPath + "/audio.amr");
				} catch (Exception e)
				{
					// If the sound fails to open, leave full screen and return to the message form
					// rebuild (638). The state set here is then replaced at the end of this case
					// by the change to 610.
					app.canvas.setFullScreenMode(false);
					app.audio.player.stop();
					AppController.changeState((short) 638, AppController.state);
				}
			} else if (!app.audio.soundName.equals(StringTable.get(69)))
			{
				try
				{
					app.audio.open(app.audio.getPath());
				} catch (Exception e)
				{
					app.canvas.setFullScreenMode(false);
					app.audio.player.stop();
					AppController.changeState((short) 638, AppController.state);
				}
			}

			// Fit the image into the screen height minus two lines of text. Example: a 320-pixel
			// canvas with a 16-pixel font gives 288 pixels for the image.
			if ((app.mmsHeight + 2 * app.font.getHeight()) > ((Canvas) app.canvas).getHeight())
			{
				app.scaleImage(app.mmsWidth, app.mmsHeight, ((Displayable) app.canvas).getWidth(), ((Canvas) app.canvas).getHeight() - 2 * app.font.getHeight(), false);
			}

			// Then fit the width. This runs after the height fit, so it tests the width that step
			// may already have reduced.
			if (app.mmsWidth > ((Displayable) app.canvas).getWidth())
			{
				app.scaleImage(app.mmsWidth, app.mmsHeight, ((Displayable) app.canvas).getWidth(), ((Canvas) app.canvas).getHeight(), true);
			}

			// Decode the saved file again at the scaled size, for showing while the sound plays.
			app.tempImage = com.siemens.mp.lcdui.Image.createImageFromFile("0:/tempMMS.jpg", app.mmsWidth, app.mmsHeight);

			display.setCurrent(app.canvas);

			AppController.changeState((short) 610, (short) 609);
			break;

		case 610:
			app.canvas.update();
			if (app.isReady())
			{
				AppController.changeState((short) 616, (short) 610);
			}
			break;

		case 611:
			AppController.refresh();
			app.touchMode = true;
			app.setMenuMode(3);
			app.clearMmsCommands();
			app.editor.resetTool();
			app.editor.hasChanges = false;
			((Displayable) app.canvas).addCommand(app.touchCommand);
			((Displayable) app.canvas).addCommand(app.colorCommand);
			((Displayable) app.canvas).addCommand(app.backCommand);
			app.touchPoints = new int[2][50];
			app.touchBuffer = new int[2][50];
			app.setMenuMode(1);
			app.editor.setColor(16777215);
			AppController.changeState((short) 669, (short) 611);
			break;

		case 612:
		case 613:
			// The returned value is 250 in this state; callers use it in place of the newRef they
			// passed in.
			newRef = 250;
			// Successors depend on the mode: 919 in message mode, otherwise 614.
			AppController.resolveState(AppController.state, app.mmsMode ? (short) 919 : (short) 614, (short) 580, (short) 579);
			app.canvas.update();
			break;

		case 614:
			app.resumeEditing();
			AppController.changeState((short) 2, (short) 614);
			break;

		case 615:
			AppController.resolveState((short) 615, (short) 669, (short) -1, (short) 669);
			AppController.refresh();
			break;

		case 616:
			// Playback view polls with a returned value of 100.
			newRef = 100;
			app.canvas.update();
			if (app.canvas.keyCode != -1)
			{
				AppController.refresh();
				try
				{
					app.tempImage = null;
					app.canvas.setFullScreenMode(false);
					// State 0 is checked before releasing the player; a player in that state is
					// left alone.
					if ((app.audio.player != null) && (app.audio.player.getState() != 0))
					{
						app.audio.player.deallocate();
						app.audio.player.stop();
						app.audio.player.close();
						app.audio.connection.close();
					}
					AppController.changeState((short) 604, (short) 616);
					app.canvas.keyCode = -1;
				} catch (Exception e)
				{
					app.audio.player.close();
					app.audio.connection.close();
					app.canvas.keyCode = -1;
					AppController.changeState((short) 604, (short) 616);
				}
			}
			break;

		case 617:
			app.phoneNumber = app.mmsForm.numberField.getString();
			// check for valid tel number
			if ((app.phoneNumber.indexOf("*") == -1) && (app.phoneNumber.indexOf("#") == -1) && (app.mmsForm.numberField.size() != 1))
			{
				if (app.mmsForm.numberField.size() <= 0)
				{
					app.showAlert(StringTable.get(212), StringTable.get(80), null, AlertType.ERROR, null);
					AppController.changeState((short) 783, (short) 617);
					break;
				}
				AppController.changeState((short) 618, (short) 617);
				break;
			}
			app.showAlert(StringTable.get(212), StringTable.get(197), null, AlertType.ERROR, null);
			AppController.changeState((short) 783, (short) 617);
			break;

		case 618:
			// The answer is not checked here; the following state (802, an alert-screen wait)
			// takes the user's choice.
			if (app.confirm(StringTable.get(45), StringTable.get(79), null))
			{
			}
			AppController.changeState((short) 802, (short) 618);
			break;

		case 619:
			app.mmsSender.cancel();
			app.returnToMenu();
			System.gc();
			AppController.changeState((short) 38, (short) 619);
			break;

		case 620:
			app.menu.showOptions(StringTable.get(8), app.menu.gainOptions);
			app.contrastMode = app.brightnessMode = false;
			display.setCurrent(app.menu);
			AppController.changeState((short) 624, (short) 620);
			break;

		case 621:
			app.canvas.update();
			if (!app.mmsMode)
				app.clearCommands();
			else
				app.clearMmsCommands();
			// The stop-allocation command is taken away only while an allocation is active.
			if (app.editor.allocation.active)
			{
				((Displayable) app.canvas).removeCommand(app.stopAllocationCommand);
			}
			if (display.getCurrent() != app.canvas)
				display.setCurrent(app.canvas);
			AppController.changeState((short) 622, (short) 621);
			break;

		case 622:
			app.canvas.update();
			if (app.isReady())
			{
				// Contrast mode goes to 177, brightness mode to 178, anything else to 179.
				AppController.changeState(app.contrastMode ? (short) 177 : app.brightnessMode ? (short) 178 : (short) 179, (short) 622);
			}
			break;

		case 623:
			app.optionList.showColorModels();
			display.setCurrent(app.optionList);
			AppController.changeState((short) 626, (short) 623);
			break;

		case 624:
			if (display.getCurrent() != app.menu)
				display.setCurrent(app.menu);
			break;

		case 625:
			app.canvas.update();
			// Only the first two entries pick a colour model; choosing the model already in use
			// goes back to 38 with no conversion. Any other index stays in this state.
			switch (((List) app.optionList).getSelectedIndex())
			{
			case 0:
				if (app.editor.getColorModel() != 0)
					AppController.changeState((short) 71, (short) 625);
				else
					AppController.changeState((short) 38, (short) 625);
				break;
			case 1:
				if (app.editor.getColorModel() != 1)
					AppController.changeState((short) 72, (short) 625);
				else
					AppController.changeState((short) 38, (short) 625);
				break;
			default:
				break;
			}
			break;

		case 626:
			if (display.getCurrent() != app.optionList)
				display.setCurrent(app.optionList);
			break;

		case 627:
		case 628:
			// Both states show a warning; 627 and 628 differ only in the text.
			if (AppController.state == 627)
				app.showAlert(StringTable.get(218), StringTable.get(46), null, AlertType.WARNING, null);
			else
				app.showAlert(StringTable.get(218), StringTable.get(47), null, AlertType.WARNING, null);

			if (app.mmsMode)
			{
				// Try 628 as the source first; if that transition does not apply, the state must
				// be 627.
				if (!AppController.changeState((short) 2, (short) 628))
					AppController.changeState((short) 2, (short) 627);
				display.setCurrent(app.canvas);
				break;
			}
			if (!AppController.changeState((short) 38, (short) 628))
				AppController.changeState((short) 38, (short) 627);
			break;

		case 629:
			app.clearCommands();
			if (display.getCurrent() != app.canvas)
				display.setCurrent(app.canvas);
			AppController.changeState((short) 630, (short) 629);
			break;

		case 630:
			app.canvas.update();
			// Menu entries 2 to 6 map to states 110 to 118 in steps of two; other entries keep
			// waiting.
			switch (((List) app.menu).getSelectedIndex())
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
			((Displayable) app.canvas).removeCommand(app.cancelCommand);
			AppController.changeState((short) 38, (short) 631);
			break;

		case 634:
			// Clear the pending exit before asking, so a second exit request is not treated as
			// already answered.
			app.exitPending = false;
			if (app.confirm(StringTable.get(238), StringTable.get(188), null))
			{
			}
			AppController.changeState((short) 815, (short) 634);
			break;

		case 635:
			app.exitPending = false;
			if (app.confirm(StringTable.get(238), StringTable.get(188), null))
			{
			}
			AppController.changeState((short) 816, (short) 635);
			break;

		case 636:
			// A failure right after the message rebuild (638) gets its own error text.
			if (app.lastMmsState == 638)
			{
				app.showAlert(StringTable.get(213), StringTable.get(184), app.canvas, AlertType.ERROR, null);
			} else
			{
				app.showAlert(StringTable.get(213), StringTable.get(214), app.canvas, AlertType.ERROR, null);
			}
			AppController.changeState((short) 38, (short) 636);
			break;

		case 637:
			if (app.confirm(StringTable.get(45), StringTable.get(89), null))
			{
			}
			AppController.changeState((short) 808, (short) 637);
			break;

		case 638:
			app.mmsForm.refresh();
			// Remember 638 as the last message state only when the build succeeds; 636 reads it to
			// choose its error text.
			if (app.mmsForm.buildMessage())
			{
				app.lastMmsState = AppController.state;
				AppController.changeState((short) 604, (short) 638);
				break;
			}
			AppController.changeState((short) 820, (short) 638);
			break;

		case 639:
			// Two built-in frames load their own edge and bar images; any other selection goes to
			// 181.
			if (app.fileList.getSelected().equals(app.frameName1))
			{
				app.frameEdge = Image.createImage("/res/edge1.png");
				app.frameBar = Image.createImage("/res/bar1.png");
				AppController.changeState((short) 180, (short) 639);
				break;
			}
			if (app.fileList.getSelected().equals(app.frameName2))
			{
				app.frameEdge = Image.createImage("/res/edge2.png");
				app.frameBar = Image.createImage("/res/bar2.png");
				AppController.changeState((short) 180, (short) 639);
				break;
			}
			AppController.changeState((short) 181, (short) 639);
			break;

		case 640:
			if (app.changed)
			{
				if (app.confirm(StringTable.get(34), StringTable.get(128), null))
				{
				}
				AppController.changeState((short) 807, (short) 640);
				break;
			}
			// When changed is false this test always holds; it is the other branch of the test
			// above.
			if (!app.changed)
				AppController.changeState((short) 635, (short) 640);
			break;

		case 641:
			if (app.changed)
			{
				if (app.confirm(StringTable.get(34), StringTable.get(128), null))
				{
				}
				AppController.changeState((short) 805, (short) 641);
				break;
			}
			if (!app.changed)
			{
				AppController.refresh();
				app.clearCommands();
				app.setMenuMode(3);
				AppController.changeState((short) 158, (short) 641);
			}
			break;

		case 642:
			app.resetView(true);
			AppController.changeState((short) 828, (short) 642);
			app.canvas.update();
			break;

		case 643:
			try
			{
				((Displayable) app.canvas).setTitle(StringTable.get(108));
				app.composeActive = false;
				app.clearCommands();
				((Displayable) app.canvas).removeCommand(app.backCommand);
				app.clearMmsCommands();
				app.mmsMode = true;
				AppController.changeState((short) 905, (short) 643);
				System.gc();
			} catch (Exception e)
			{
			}
			break;

		case 644:
			app.mmsForm.showInfo(StringTable.get(108), StringTable.get(109) + "\n\n" + StringTable.get(111), (short) 646);
			break;

		case 645:
			if (display.getCurrent() != app.mmsForm)
				display.setCurrent(app.mmsForm);
			break;

		case 646:
			app.menu.showChoices(StringTable.get(108), app.menu.mmsOptions);
			display.setCurrent(app.menu);
			AppController.changeState((short) 647, (short) 646);
			break;

		case 647:
			if (display.getCurrent() != app.menu)
				display.setCurrent(app.menu);
			break;

		case 648:
		case 649:
		case 650:
			// One camera object serves states 648 to 650; the state says where to return after
			// capture (646 for a message, 158, or 828).
			if (app.camera == null)
			{
				app.camera = new CameraCapture(app);
			}
			if (AppController.state == 649)
			{
				app.clearMmsCommands();
				app.camera.start();
				app.camera.setReturnState((short) 646);
			} else
			{
				if (AppController.state == 648)
					app.camera.setReturnState((short) 158);
				else
					app.camera.setReturnState((short) 828);
				app.clearCommands();
				((Displayable) app.canvas).removeCommand(app.undoCommand);
				((Displayable) app.canvas).setTitle(StringTable.get(1));
				app.camera.start();
			}
			// enterState instead of changeState, so 651 runs with the capture still in progress.
			AppController.enterState((short) 651, AppController.state);
			AppController.refresh();
			break;

		case 651:
			// Capture polling runs at 250 and the viewfinder at 200 (returned values).
			newRef = 250;
			AppController.resolveState((short) 651, (short) 653, (short) 792, (short) -1);
			break;

		case 653:
			newRef = 200;
			app.canvas.update();
			if (app.canvas.keyCode != -1)
			{
				// A capture starts only with key 8 and a pending lastKey; any key pressed is then
				// cleared.
				if ((app.canvas.keyCode == 8) && (app.canvas.lastKey != -1))
				{
					if (app.mmsMode)
						app.clearMmsCommands();
					AppController.changeState((short) 654, (short) 653);
				}
				app.canvas.keyCode = app.canvas.lastKey = -1;
			}
			break;

		case 654:
			// A null result means the captured file could not be loaded, which goes to the camera
			// error state (911).
			app.cameraImage = app.loadFromFile("camera.jpg");
			if (app.cameraImage != null)
			{
				AppController.changeState((short) 655, (short) 654);
				break;
			}
			AppController.changeState((short) 911, (short) 654);
			break;

		case 655:
			app.fileName = "camera.jpg";
			app.setFileUrl("file:///0:/camera.jpg");
			app.canvas.update();
			app.editor.prepare();
			app.setImageLoaded(true);
			app.loadImage(app.cameraImage, app.cameraWidth, app.cameraHeight);
			break;

		case 656:
			// Read the return state before clearing the camera reference.
			AppController.changeState(app.camera.getReturnState(), (short) 656);
			app.camera = null;
			break;

		case 657:
			app.mmsForm.showInfo(StringTable.get(112), StringTable.get(117), (short) 658);
			break;

		case 658:
			app.newImageMode = 1;
			app.menu.showOptions(StringTable.get(118), app.menu.slideOptions);
			display.setCurrent(app.menu);
			AppController.changeState((short) 659, (short) 658);
			break;

		case 659:
			if (display.getCurrent() != app.menu)
				display.setCurrent(app.menu);
			break;

		case 660:
			app.editor.resetTool();
			if (display.getCurrent() != app.canvas)
				display.setCurrent(app.canvas);
			AppController.changeState((short) 661, (short) 660);
			break;

		case 661:
			app.canvas.update();
			((Displayable) app.canvas).addCommand(app.backCommand);
			// On key 8 the order of checks matters: an image with a backup asks about undo first
			// (687), message mode goes on by image state, and only otherwise does a selection
			// start.
			if (!app.canvas.isKeyHeld() && (app.canvas.keyCode != -1))
			{
				if ((app.canvas.keyCode == 8) && !app.editor.isSelectionStarted())
				{
					AppController.changeState((short) 662, (short) 661);
					break;
				}
				app.canvas.keyCode = app.canvas.lastKey = -1;
			}
			break;

		case 662:
			// Read the colour under the cursor before taking away the pick commands, while the
			// image is still unchanged.
			app.pickedColor = com.siemens.mp.lcdui.Image.getPixelColor(app.editor.image, app.editor.cursorX, app.editor.cursorY);
			app.setMenuMode(3);
			((Displayable) app.canvas).removeCommand(app.pickCommand);
			((Displayable) app.canvas).removeCommand(app.backCommand);
			((Displayable) app.canvas).addCommand(app.cancelCommand);
			// Progress starts at zero before the background step in 664 begins.
			AppController.progress = 0;
			AppController.enterState((short) 664, (short) 662);
			break;

		case 663:
			app.clearMmsCommands();
			((Displayable) app.canvas).removeCommand(app.touchCommand);
			((Displayable) app.canvas).removeCommand(app.colorCommand);
			((Displayable) app.canvas).removeCommand(app.backCommand);
			((Displayable) app.canvas).addCommand(app.cancelCommand);
			AppController.progress = 0;
			AppController.enterState((short) 907, (short) 663);
			break;

		case 664:
			AppController.resolveState((short) 664, (short) 666, (short) -1, (short) 270);
			app.canvas.update();
			break;

		case 665:
			app.changed = false;
			app.setMenuMode(3);
			app.newImageMode = -1;
			app.editor.resetTool();
			app.clearMmsCommands();
			AppController.changeState((short) 672, (short) 665);
			break;

		case 666:
			app.changed = false;
			app.setMenuMode(3);
			app.newImageMode = -1;
			app.editor.resetTool();
			app.clearMmsCommands();
			((Displayable) app.canvas).addCommand(app.mmsCommand);
			((Displayable) app.canvas).addCommand(app.editCommand);
			((Displayable) app.canvas).addCommand(app.effectsCommand);
			((Displayable) app.canvas).addCommand(app.frameCommand);
			((Displayable) app.canvas).addCommand(app.textCommand);
			((Displayable) app.canvas).addCommand(app.saveCommand);
			((Displayable) app.canvas).addCommand(app.exitCommand);
			((Displayable) app.canvas).addCommand(app.backCommand);
			// 270 as returnState tells 682 to clear the change flag when the message image is
			// confirmed.
			AppController.returnState = 270;
			AppController.changeState((short) 2, (short) 666);
			break;

		case 667:
			app.canvas.update();
			if (app.editor.canUndo())
				((Displayable) app.canvas).addCommand(app.undoCommand);
			else
				((Displayable) app.canvas).removeCommand(app.undoCommand);
			if (!app.canvas.isKeyHeld() && (app.canvas.keyCode != -1))
			{
				if (app.canvas.keyCode == 8)
				{
					if (!app.editor.isSelectionStarted())
					{
						app.editor.startSelection(true);
						app.selectionStartX = app.editor.selectionX;
						app.selectionStartY = app.editor.selectionY;
					} else
					{
						app.selectionEndX = app.editor.cursorX;
						app.selectionEndY = app.editor.cursorY;
						if (app.editor.selectionComplete)
						{
							AppController.enterState((short) 670, (short) 667);
						}
					}
				}
				app.canvas.keyCode = app.canvas.lastKey = -1;
			}
			break;

		case 668:
		case 669:
			if (display.getCurrent() != app.canvas)
				display.setCurrent(app.canvas);
			app.canvas.update();
			if (app.editor.canUndo())
				((Displayable) app.canvas).addCommand(app.undoCommand);
			else
				((Displayable) app.canvas).removeCommand(app.undoCommand);

			// While the key is held, add one cursor point per call. Once the 50-point buffers are
			// full, the stroke is drawn with no growth past index 49; the catch stops the index
			// from going past the array end.
			if (app.canvas.isKeyHeld())
			{
				// collect the touch points while the key is held
				if (app.touchCount > 0)
				{
					try
					{
						app.touchPoints[0][app.touchCount] = app.editor.cursorX;
						app.touchPoints[1][app.touchCount] = app.editor.cursorY;
						app.touchCount++;
						if (app.touchCount >= 50)
						{
							app.touchBufferFull = true;
						}
						// Full buffer in state 669 draws with the true flag and ends this pass at
						// once.
						if ((app.touchCount >= 50) && (AppController.state == 669))
						{
							app.editor.drawStroke(app.touchPoints, app.editor.image.getGraphics(), true);
							break;
						}
						if (app.touchCount >= 50)
						{
							app.editor.drawStroke(app.touchPoints, app.editor.image.getGraphics(), false);
						}
					} catch (Exception e)
					{
					}
				}
				break;
			}
			if (app.canvas.keyCode == -1)
			{
				break;
			}
			if (app.canvas.keyCode == 8)
			{
				// The first key 8 starts a stroke, the next one ends and commits it. In 669 the
				// first press goes to 615 instead of starting a stroke.
				if (app.touchCount == 0)
				{
					// start touch drawing
					if (AppController.state == 669)
					{
						AppController.enterState((short) 615, (short) 669);
						app.setMenuMode(3);
					} else
					{
						app.editor.setDrawing(true);
						app.touchCount = 1;
					}
				} else
				{
					// stop touch drawing
					if (AppController.state == 669)
					{
						app.editor.drawStroke(app.touchPoints, app.editor.image.getGraphics(), true);
					} else
					{
						app.editor.drawStroke(app.touchPoints, app.editor.image.getGraphics(), false);
					}
					app.editor.commitChanges();
					app.touchCount = 0;
					app.touchBufferFull = false;
				}
			}
			app.canvas.keyCode = app.canvas.lastKey = -1;
			break;

		case 670:
			newRef = 250;
			app.canvas.update();
			AppController.resolveState((short) 670, (short) 667, (short) -1, (short) 667);
			break;

		case 671:
		case 672:
			// A stroke still in progress when drawing stops is drawn and committed before the
			// buffers are freed.
			if (app.touchCount > 0)
			{
				AppController.refresh();
				if (AppController.state == 672)
				{
					app.editor.drawStroke(app.touchPoints, app.editor.image.getGraphics(), true);
				} else
				{
					app.editor.drawStroke(app.touchPoints, app.editor.image.getGraphics(), false);
				}
				app.editor.commitChanges();
			}
			app.touchCount = 0;
			app.touchBufferFull = false;
			app.touchPoints = null;
			app.touchBuffer = null;
			app.touchActive = false;
			// Try 671 as the source; if that does not apply the state is 672, which gets the full
			// editing command set added back.
			if (AppController.changeState((short) 2, (short) 671))
			{
				if (display.getCurrent() != app.canvas)
					display.setCurrent(app.canvas);
				app.resumeEditing();
				break;
			}
			if (app.editor.hasChanges)
				((Displayable) app.canvas).addCommand(app.undoCommand);
			((Displayable) app.canvas).addCommand(app.editCommand);
			((Displayable) app.canvas).addCommand(app.effectsCommand);
			((Displayable) app.canvas).addCommand(app.frameCommand);
			((Displayable) app.canvas).addCommand(app.textCommand);
			((Displayable) app.canvas).addCommand(app.saveCommand);
			((Displayable) app.canvas).addCommand(app.exitCommand);
			if (display.getCurrent() != app.canvas)
				display.setCurrent(app.canvas);
			AppController.changeState((short) 2, (short) 672);
			break;

		case 673:
			app.canvas.update();
			app.editor.drawStroke(app.touchPoints, app.editor.image.getGraphics(), true);
			app.touchBufferFull = false;
			AppController.changeState((short) 741, (short) 673);
			break;

		case 674:
		case 675:
			app.canvas.update();
			app.editor.drawStroke(app.touchPoints, app.editor.image.getGraphics(), false);
			app.touchBufferFull = false;
			// Try 674 first, then 675, so the right successor is used for whichever state is
			// current.
			if (!AppController.changeState((short) 731, (short) 674))
				AppController.changeState((short) 742, (short) 675);
			break;

		case 676:
			app.canvas.update();
			app.brushActive = false;
			app.editor.resetTool();
			AppController.changeState((short) 738, (short) 676);
			break;

		case 677:
		case 678:
			app.canvas.update();
			app.editor.resetTool();
			if (!AppController.changeState((short) 728, (short) 677))
				AppController.changeState((short) 740, (short) 678);
			break;

		case 679:
			((Displayable) app.canvas).setTitle(StringTable.get(108));
			app.setMenuMode(1);
			// Edit mode is on only when newImageMode is 1 or -1.
			if ((app.newImageMode != 1) && (app.newImageMode != -1))
				app.setEditMode(false);
			else
				app.setEditMode(true);
			((Displayable) app.canvas).addCommand(app.backCommand);
			if (display.getCurrent() != app.canvas)
				display.setCurrent(app.canvas);
			AppController.changeState((short) 681, (short) 679);
			break;

		case 680:
			if (app.changed)
				app.editor.hasChanges = true;
			((Displayable) app.canvas).removeCommand(app.cancelCommand);
			app.changed = false;
			AppController.changeState((short) 689, (short) 680);
			break;

		case 681:
			app.canvas.update();
			if (!app.canvas.isKeyHeld() && (app.canvas.keyCode != -1))
			{
				if (app.canvas.keyCode == 8)
				{
					if (app.editor.backup.hasContent())
					{
						AppController.changeState((short) 687, (short) 681);
					} else if (app.mmsMode)
					{
						// In message mode the next state depends on whether an image is attached:
						// 683 if it is, otherwise 657.
						AppController.changeState(app.hasMmsImage ? (short) 683 : (short) 657, (short) 681);
					} else if (!app.editor.isSelectionStarted())
					{
						app.editor.startSelection(false);
					}
				} else
				{
					app.editor.resetTool();
				}
				app.canvas.keyCode = app.canvas.lastKey = -1;
			}
			break;

		case 682:
			app.hasMmsImage = true;
			// A return through 270 (set in 666) means the image was freshly taken, so its change
			// flag is cleared.
			if (AppController.returnState == 270)
				app.editor.hasChanges = false;
			app.clearMmsCommands();
			app.mmsForm.showInfo(StringTable.get(112), StringTable.get(122), (short) 727);
			break;

		case 683:
			AppController.enterState((short) 684, (short) 683);
			break;

		case 684:
			AppController.resolveState((short) 684, (short) 689, (short) -1, (short) -1);
			AppController.refresh();
			break;

		case 685:
			AppController.resolveState((short) 685, (short) 686, (short) -1, (short) 679);
			AppController.refresh();
			break;

		case 686:
			app.editor.backup.restore();
			AppController.changeState((short) 679, (short) 686);
			break;

		case 687:
			if (app.confirm(StringTable.get(126), StringTable.get(127), null))
			{
			}
			AppController.changeState((short) 801, (short) 687);
			break;

		case 688:
			if (display.getCurrent() != app.alertScreen)
				display.setCurrent(app.alertScreen);
			break;

		case 689:
			app.clearMmsCommands();
			if (app.editor.backup.hasChanges)
				((Displayable) app.canvas).addCommand(app.undoCommand);
			app.setMenuMode(1);
			((Displayable) app.canvas).addCommand(app.cropCommand);
			((Displayable) app.canvas).addCommand(app.rotateCommand);
			((Displayable) app.canvas).addCommand(app.resizeCommand);
			((Displayable) app.canvas).addCommand(app.optionsCommand);
			((Displayable) app.canvas).addCommand(app.saveCommand);
			((Displayable) app.canvas).addCommand(app.exitCommand);
			((Displayable) app.canvas).addCommand(app.backCommand);
			if (display.getCurrent() != app.canvas)
				display.setCurrent(app.canvas);
			AppController.changeState((short) 681, (short) 689);
			break;

		case 690:
			app.changed = true;
			app.editor.revert();
			app.fileName = "";
			AppController.changeState((short) 921, (short) 690);
			break;

		case 692:
			if (app.confirm(StringTable.get(34), StringTable.get(128), null))
			{
			}
			AppController.changeState((short) 804, (short) 692);
			break;

		case 693:
			((Displayable) app.canvas).setTitle(StringTable.get(187));
			app.setMenuMode(1);
			app.canvas.setFullScreenMode(false);
			app.clearCommands();
			((Displayable) app.canvas).removeCommand(app.undoCommand);
			((Displayable) app.canvas).addCommand(app.backCommand);
			app.version = ((MIDlet) AppController.midlet).getAppProperty("MIDlet-Version");
			// Keep only the text before the first space of the version property. A value without a
			// space makes indexOf return -1, and substring then throws.
			app.version = app.version.substring(0, app.version.indexOf(' '));
			display.setCurrent(app.canvas);
			AppController.changeState((short) 348, (short) 693);
			break;

		case 694:
			if (app.isModified())
			{
				if (app.confirm(StringTable.get(35), StringTable.get(211), null))
				{
				}
				AppController.changeState((short) 814, (short) 694);
				break;
			}
			if (!app.isModified())
				AppController.changeState((short) 695, (short) 694);
			break;

		case 695:
			app.clearSlideCommands();
			app.menu.showItems(StringTable.get(19), app.menu.openOptions);
			display.setCurrent(app.menu);
			AppController.changeState((short) 696, (short) 695);
			break;

		case 696:
			if (display.getCurrent() != app.menu)
				display.setCurrent(app.menu);
			break;

		case 697:
			((Displayable) app.canvas).setTitle(StringTable.get(130));
			app.composeActive = false;
			app.firstSlideSet = false;
			app.firstSlideLoaded = false;
			app.clearCommands();
			((Displayable) app.canvas).removeCommand(app.backCommand);
			app.clearSlideCommands();
			app.slideshowMode = true;
			AppController.changeState((short) 905, (short) 697);
			System.gc();
			break;

		case 698:
			app.resetSlides();
			app.mmsForm.showInfo(StringTable.get(130), StringTable.get(131), (short) 828);
			break;

		case 699:
			// The first file picked fills the first slide; once the first slide is set and loaded,
			// further picks go to the second slide.
			if (app.firstSlideSet && app.firstSlideLoaded)
				app.secondSlidePath = app.fileList.getSelected();
			else
				app.firstSlidePath = app.fileList.getSelected();
			AppController.changeState((short) 700, (short) 699);
			break;

		case 700:
			if (app.firstSlideSet && app.firstSlideLoaded)
				app.secondSlideSet = true;
			else
			{
				app.firstSlideSet = true;
				app.firstSlideLoaded = true;
			}
			((Displayable) app.canvas).setTitle(StringTable.get(130));
			app.clearSlideCommands();
			((Displayable) app.canvas).addCommand(app.undoCommand);
			((Displayable) app.canvas).addCommand(app.editCommand);
			((Displayable) app.canvas).addCommand(app.saveCommand);
			((Displayable) app.canvas).addCommand(app.exitCommand);
			((Displayable) app.canvas).addCommand(app.backCommand);
			app.setMenuMode(1);
			if (display.getCurrent() != app.canvas)
				display.setCurrent(app.canvas);
			AppController.changeState((short) 701, (short) 700);
			break;

		case 701:
			app.canvas.update();
			if (!app.canvas.isKeyHeld() && (app.canvas.keyCode != -1))
			{
				if (app.canvas.keyCode == 8)
				{
					app.setMenuMode(3);
					AppController.changeState(app.secondSlideSet ? (short) 704 : (short) 702, (short) 701);
				}
				app.canvas.keyCode = app.canvas.lastKey = -1;
			}
			break;

		case 702:
			app.slideWidth = app.editor.width;
			app.slideHeight = app.editor.height;
			// Keep the first slide in backupImage; 704, 707 and 713 draw it back over the editor.
			AppController.backupImage.getGraphics().drawImage(app.editor.image, 0, 0, Graphics.TOP | Graphics.LEFT);
			app.mmsForm.showInfo(StringTable.get(130), StringTable.get(132), (short) 703);
			break;

		case 703:
			app.setMenuMode(3);
			app.clearSlideCommands();
			AppController.changeState((short) 828, (short) 703);
			break;

		case 704:
			app.clearSlideCommands();
			((Displayable) app.canvas).addCommand(app.addRegionCommand);
			((Displayable) app.canvas).addCommand(app.optionsCommand);
			((Displayable) app.canvas).addCommand(app.saveCommand);
			((Displayable) app.canvas).addCommand(app.exitCommand);
			((Displayable) app.canvas).addCommand(app.backCommand);
			// Store the current (second) image in the editor backup and pin it, then show the
			// first slide. With the backup pinned it keeps the second image until 727 unpins it.
			app.editor.backup.image.getGraphics().drawImage(app.editor.image, 0, 0, Graphics.TOP | Graphics.LEFT);
			app.editor.backup.pinned = true;
			app.editor.image.getGraphics().drawImage(AppController.backupImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			app.editor.backup.restore();
			app.editor.commitChanges();
			AppController.changeState((short) 705, (short) 704);
			break;

		case 705:
			app.mmsForm.showInfo(StringTable.get(130), StringTable.get(174), (short) 707);
			app.setMenuMode(1);
			break;

		case 706:
			app.editor.image.getGraphics().drawImage(app.editor.backup.image, 0, 0, Graphics.TOP | Graphics.LEFT);
			app.editor.commitChanges();
			app.editor.startSelection(true);
			AppController.changeState((short) 707, (short) 706);
			break;

		case 707:
			app.canvas.update();
			if (display.getCurrent() != app.canvas)
				display.setCurrent(app.canvas);
			if (!app.canvas.isKeyHeld())
			{
				if (app.canvas.keyCode == 8)
				{
					if (!app.editor.isSelectionStarted())
					{
						// first corner of the region
						app.slideRegions[app.regionCount][0] = app.editor.cursorX;
						app.slideRegions[app.regionCount][1] = app.editor.cursorY;
						AppController.changeState((short) 706, (short) 707);
					} else
					{
						// second corner of the region
						if (AppController.changeState((short) 708, (short) 707))
						{
							app.slideRegions[app.regionCount][2] = app.editor.cursorX;
							app.slideRegions[app.regionCount][3] = app.editor.cursorY;
							// Column 4 of every region is set to 4.
							app.slideRegions[app.regionCount][4] = 4;
							app.regionCount++;
						}
						app.editor.image.getGraphics().drawImage(AppController.backupImage, 0, 0, Graphics.TOP | Graphics.LEFT);
						app.editor.commitChanges();
					}
				}
				app.canvas.keyCode = app.canvas.lastKey = -1;
			}
			break;

		case 708:
			((Displayable) app.canvas).removeCommand(app.addRegionCommand);
			app.mmsForm.showRegions();
			AppController.changeState((short) 709, (short) 708);
			break;

		case 709:
			if (display.getCurrent() != app.mmsForm)
				display.setCurrent(app.mmsForm);
			break;

		case 710:
			// At most 5 regions. A sixth request shows the limit alert (714) and goes to the
			// region list.
			if (app.regionCount < 5)
			{
				if (AppController.changeState((short) 707, (short) 710))
				{
					((Displayable) app.canvas).addCommand(app.optionsCommand);
					// Undo and remove are offered only when there is a region to take back.
					if (app.regionCount > 0)
					{
						((Displayable) app.canvas).addCommand(app.removeRegionCommand);
						((Displayable) app.canvas).addCommand(app.undoCommand);
					}
					((Displayable) app.canvas).addCommand(app.saveCommand);
					((Displayable) app.canvas).addCommand(app.exitCommand);
				}
			} else
			{
				AppController.changeState((short) 714, (short) 710);
			}
			app.editor.resetTool();
			break;

		case 711:
			app.regionCount = 0;
			((Displayable) app.canvas).removeCommand(app.removeRegionCommand);
			((Displayable) app.canvas).removeCommand(app.undoCommand);
			((Displayable) app.canvas).addCommand(app.addRegionCommand);
			AppController.changeState((short) 713, (short) 711);
			break;

		case 712:
			// The count is reduced before testing it, so taking back the last region gives 0 and
			// the commands switch back to add-only.
			app.regionCount--;
			if (app.regionCount < 1)
			{
				((Displayable) app.canvas).removeCommand(app.removeRegionCommand);
				((Displayable) app.canvas).removeCommand(app.undoCommand);
				((Displayable) app.canvas).addCommand(app.addRegionCommand);
			}
			if (display.getCurrent() != app.canvas)
				display.setCurrent(app.canvas);
			AppController.changeState((short) 713, (short) 712);
			break;

		case 713:
			app.editor.image.getGraphics().drawImage(AppController.backupImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			app.editor.commitChanges();
			app.editor.resetTool();
			AppController.changeState((short) 707, (short) 713);
			break;

		case 714:
			app.showAlert(StringTable.get(45), StringTable.get(215), app.canvas, AlertType.INFO, null);
			AppController.changeState((short) 708, (short) 714);
			break;

		case 715:
			app.menu.showSlideList();
			display.setCurrent(app.menu);
			AppController.changeState((short) 716, (short) 715);
			break;

		case 716:
			if (display.getCurrent() != app.menu)
				display.setCurrent(app.menu);
			break;

		case 717:
		case 718:
			app.canvas.update();
			app.clearSlideCommands();
			((Displayable) app.canvas).removeCommand(app.backCommand);
			((Displayable) app.canvas).addCommand(app.cancelCommand);
			if (app.isReady())
			{
				// Saving a slideshow with regions goes through 719 first, and without regions
				// straight to 720. State 717 saves at once.
				if (AppController.state == 718)
				{
					app.fileName = "";
					if (app.regionCount > 0)
					{
						AppController.progress = 0;
						AppController.enterState((short) 719, (short) 718);
						break;
					}
					AppController.changeState((short) 720, (short) 718);
					break;
				}
				AppController.enterState((short) 721, (short) 717);
			}
			break;

		case 719:
			AppController.resolveState((short) 719, (short) 720, (short) -1, (short) 725);
			app.canvas.update();
			break;

		case 720:
			AppController.enterState((short) 722, (short) 720);
			app.canvas.update();
			break;

		case 721:
		case 722:
			// If the save fails, 722 falls back to 725 and 721 to 724.
			AppController.resolveState(AppController.state, (short) 921, (short) -1, AppController.state == 722 ? (short) 725 : (short) 724);
			app.canvas.update();
			break;

		case 723:
			app.changed = true;
			app.editor.resetTool();
			app.editor.hasChanges = false;
			app.editor.backup.hasChanges = false;
			app.editor.commitChanges();
			AppController.changeState((short) 631, (short) 723);
			break;

		case 724:
			AppController.refresh();
			if (display.getCurrent() != app.canvas)
				display.setCurrent(app.canvas);
			app.currentFile = app.originalFile;
			((Displayable) app.canvas).removeCommand(app.cancelCommand);
			app.editor.discard();
			app.changed = true;
			app.editor.hasChanges = false;
			app.editor.backup.hasChanges = false;
			app.editor.commitChanges();
			AppController.changeState((short) 631, (short) 724);
			break;

		case 725:
			AppController.enterState((short) 726, (short) 725);
			AppController.refresh();
			break;

		case 726:
			AppController.resolveState((short) 726, (short) 704, (short) -1, (short) -1);
			AppController.refresh();
			break;

		case 727:
			app.editor.backup.pinned = false;
			AppController.changeState((short) 642, (short) 727);
			break;

		case 728:
		case 729:
			// load the colour palette sized to the visible image
			try
			{
				// The palette strip matches the visible extent of the image (its size divided by
				// the zoom) when that is below the threshold, otherwise the full screen side. If
				// either call fails, the palette is loaded at its own size.
				if (app.horizontal)
				{
					if (app.editor.width / app.editor.zoom < AppController.paletteThreshold)
					{
						app.palette = com.siemens.mp.lcdui.Image.createImageFromFile("0:/pallet.bmp", (int) (app.editor.width / app.editor.zoom), 8);
					} else
					{
						app.palette = com.siemens.mp.lcdui.Image.createImageFromFile("0:/pallet.bmp", ((Displayable) app.canvas).getWidth(), 8);
					}
				} else if (app.editor.height / app.editor.zoom < AppController.paletteThreshold)
				{
					app.palette = com.siemens.mp.lcdui.Image.createImageFromFile("0:/pallet.bmp", (int) (app.editor.height / app.editor.zoom), 8);
				} else
				{
					app.palette = com.siemens.mp.lcdui.Image.createImageFromFile("0:/pallet.bmp", ((Canvas) app.canvas).getHeight(), 8);
				}
			} catch (Exception e)
			{
				app.palette = com.siemens.mp.lcdui.Image.createImageFromFile("0:/pallet.bmp", false);
			}
			if (!AppController.changeState((short) 730, (short) 728))
				AppController.changeState((short) 731, (short) 729);
			break;

		case 730:
		case 731:
			app.canvas.update();
			app.editor.resetTool();
			// Put the cursor just inside the palette strip at the bottom (or right) edge, 2 pixels
			// past the strip height, centred on the other axis. Example: height 200 with a
			// 10-pixel strip gives y = 192.
			if (app.horizontal)
			{
				if (app.editor.height / app.editor.zoom < AppController.viewportExtent)
				{
					app.editor.setCursor((short) (app.editor.width / 2), (short) (app.editor.height - app.palette.getHeight() + 2));
				} else
				{
					app.editor.setCursor((short) (app.editor.offsetX + ((Displayable) app.canvas).getWidth() / 2),
							(short) (app.editor.offsetY + AppController.viewportExtent - app.palette.getHeight() + 2));
				}
			} else if (app.editor.width / app.editor.zoom < AppController.viewportExtent)
			{
				app.editor.setCursor((short) (app.editor.width - app.palette.getHeight() + 2), (short) (app.editor.height / 2));
			} else
			{
				app.editor.setCursor((short) (app.editor.offsetX + AppController.viewportExtent - app.palette.getHeight() + 2),
						(short) (app.editor.offsetY + ((Displayable) app.canvas).getWidth() / 2));
			}
			app.clearCommands();
			((Displayable) app.canvas).removeCommand(app.undoCommand);
			((Displayable) app.canvas).addCommand(app.backCommand);
			((Displayable) app.canvas).addCommand(app.paletteCommand);
			((Displayable) app.canvas).addCommand(app.optionsCommand);
			app.setMenuMode(1);
			display.setCurrent(app.canvas);
			if (!AppController.changeState((short) 735, (short) 731))
				AppController.changeState((short) 734, (short) 730);
			break;

		case 732:
		case 733:
			// pick the colour under the cursor from the palette
			if (app.editor.isInsidePalette())
			{
				try
				{
					// Map the cursor to a palette column. In portrait the palette runs the other
					// way, so the column is counted back from the visible extent. If the read
					// fails, or the cursor is outside the palette, the colour becomes opaque black
					// (-16777216).
					if (app.horizontal)
					{
						app.editor.setColor(com.siemens.mp.lcdui.Image.getPixelColor(app.palette,
								(int) ((app.editor.cursorX - app.editor.offsetX) / app.editor.zoom), 0));
					} else
					{
						app.editor.setColor(com.siemens.mp.lcdui.Image.getPixelColor(app.palette,
								(int) (app.editor.height / app.editor.zoom > AppController.viewportExtent ? AppController.viewportExtent : app.editor.height / app.editor.zoom)
										- (int) ((app.editor.cursorY - app.editor.offsetY) / app.editor.zoom), 0));
					}
				} catch (Exception e)
				{
					app.editor.setColor(-16777216);
				}
				app.canvas.keyCode = -1;
			} else
			{
				app.editor.setColor(-16777216);
			}
			if (AppController.state == 733)
			{
				app.editor.commitChanges();
			}
			if (!AppController.changeState((short) 737, (short) 733))
				AppController.changeState((short) 736, (short) 732);
			break;

		case 734:
		case 735:
			app.canvas.update();
			if (!app.canvas.isKeyHeld())
			{
				// Undo a temporary palette overlay before the next action.
				if (app.editor.backup.hasContent())
				{
					app.editor.revert();
					app.editor.commitChanges();
				}
				if (app.canvas.keyCode == 8)
				{
					app.touchCount = 0;
					if (AppController.changeState((short) 733, (short) 735))
					{
						app.touchActive = true;
					} else
					{
						AppController.changeState((short) 732, (short) 734);
						app.brushActive = true;
					}
				}
				app.canvas.keyCode = app.canvas.lastKey = -1;
			}
			break;

		case 736:
		case 915:
			app.clearCommands();
			((Displayable) app.canvas).addCommand(app.undoCommand);
			((Displayable) app.canvas).addCommand(app.brushCommand);
			((Displayable) app.canvas).addCommand(app.colorCommand);
			((Displayable) app.canvas).addCommand(app.drawModeCommand);
			((Displayable) app.canvas).addCommand(app.backCommand);
			if (!AppController.changeState((short) 668, (short) 915))
				AppController.changeState((short) 667, (short) 736);
			if (display.getCurrent() != app.canvas)
				display.setCurrent(app.canvas);
			break;

		case 737:
			app.clearCommands();
			((Displayable) app.canvas).addCommand(app.undoCommand);
			((Displayable) app.canvas).addCommand(app.brushCommand);
			((Displayable) app.canvas).addCommand(app.colorCommand);
			((Displayable) app.canvas).addCommand(app.drawModeCommand);
			((Displayable) app.canvas).addCommand(app.backCommand);
			app.touchPoints = new int[2][50];
			app.touchBuffer = new int[2][50];
			AppController.changeState((short) 668, (short) 737);
			display.setCurrent(app.canvas);
			break;

		case 738:
		case 739:
			app.setMenuMode(3);
			((Displayable) app.canvas).removeCommand(app.brushCommand);
			((Displayable) app.canvas).removeCommand(app.undoCommand);
			((Displayable) app.canvas).removeCommand(app.colorCommand);
			((Displayable) app.canvas).removeCommand(app.drawModeCommand);
			((Displayable) app.canvas).removeCommand(app.backCommand);
			if (!AppController.changeState((short) 671, (short) 739))
				AppController.changeState((short) 38, (short) 738);
			break;

		case 740:
		case 741:
		case 742:
			app.optionList.showBrushSizes();
			display.setCurrent(app.optionList);
			if (!AppController.changeState((short) 744, (short) 741) && !AppController.changeState((short) 743, (short) 740))
				AppController.changeState((short) 745, (short) 742);
			break;

		case 743:
		case 744:
		case 745:
			if (display.getCurrent() != app.optionList)
				display.setCurrent(app.optionList);
			break;

		case 746:
		case 747:
		case 748:
			app.touchCount = 0;
			app.brushIndex = ((List) app.optionList).getSelectedIndex();
			// Brush size is three times the list position plus one: entry 0 gives 3, entry 2 gives
			// 9.
			app.editor.setBrushSize((((List) app.optionList).getSelectedIndex() + 1) * 3);
			if (AppController.state != 746)
			{
				app.editor.commitChanges();
			}
			// Only one of 748, 746 or 747 can apply, so the canvas is shown again only for 747.
			if (!AppController.changeState((short) 915, (short) 748) && !AppController.changeState((short) 736, (short) 746))
			{
				AppController.changeState((short) 916, (short) 747);
				if (display.getCurrent() != app.canvas)
					display.setCurrent(app.canvas);
			}
			break;

		case 749:
			if (app.mmsMode)
				app.exitMessage = StringTable.get(230);
			else if (app.slideshowMode)
				app.exitMessage = StringTable.get(231);
			else if (app.collageMode)
				app.exitMessage = StringTable.get(240);

			if (app.confirm(StringTable.get(35), app.exitMessage, null))
				AppController.changeState((short) 800, (short) 749);
			break;

		case 750:
			if (app.mmsMode)
			{
				app.clearMmsCommands();
				AppController.changeState((short) 644, AppController.state);
				app.hasMmsImage = false;
				app.mmsImageEdited = false;
				app.changed = false;
				app.mmsAudioSet = false;
			} else if (app.slideshowMode)
			{
				app.resetSlides();
				app.clearSlideCommands();
				AppController.changeState((short) 698, AppController.state);
				app.secondSlideSet = false;
				app.firstSlideSet = false;
				app.firstSlideLoaded = false;
				app.regionCount = 0;
				app.changed = false;
			} else if (app.collageMode)
			{
				AppController.changeState((short) 879, (short) 750);
			}
			app.setMenuMode(3);
			break;

		case 751:
			if (app.mmsMode)
				app.exitMessage = StringTable.get(220);
			else if (app.slideshowMode)
				app.exitMessage = StringTable.get(221);
			else
				app.exitMessage = StringTable.get(239);

			if (app.confirm(StringTable.get(35), app.exitMessage, null))
				AppController.changeState((short) 799, (short) 751);
			break;

		case 752:
			((Displayable) app.canvas).setTitle(StringTable.get(236));
			app.setMenuMode(3);
			// Unsaved work sets the pending exit flag and closes through the save question (692).
			// Otherwise the current mode's data is released, and the close goes to 158.
			if (app.changed)
			{
				app.exitPending = true;
				AppController.closeState = 692;
			} else
			{
				app.clearCommands();
				if (app.mmsMode)
				{
					app.clearMmsCommands();
					app.mmsMode = false;
					app.hasMmsImage = false;
					app.mmsImageEdited = false;
					app.mmsAudioSet = false;
				} else if (app.slideshowMode)
				{
					app.clearSlideCommands();
					app.slideshowMode = false;
					app.secondSlideSet = false;
					app.firstSlideSet = false;
					app.firstSlideLoaded = false;
					app.regionCount = 0;
				} else if (app.collageMode)
				{
					app.collage.clearCommands();
					app.collage.release();
					app.collage.dispose();
					// dispose is called first, so the null test after it always holds.
					if (app.collage != null)
						app.collage = null;
					((Displayable) app.canvas).setCommandListener(app);
				}
				app.composeActive = false;
				app.firstSlideSet = false;
				AppController.closeState = 158;
			}
			AppController.changeState((short) 908, (short) 752);
			break;

		case 753:
			if (app.confirm(StringTable.get(35), StringTable.get(36), null))
				AppController.changeState((short) 797, (short) 753);
			break;

		case 754:
			if (app.editor.backup.hasChanges)
				((Displayable) app.canvas).addCommand(app.undoCommand);
			((Displayable) app.canvas).removeCommand(app.cancelCommand);
			((Displayable) app.canvas).addCommand(app.optionsCommand);
			((Displayable) app.canvas).addCommand(app.stopAllocationCommand);
			((Displayable) app.canvas).addCommand(app.backCommand);
			AppController.changeState((short) 42, (short) 754);
			break;

		case 755:
			AppController.enterState((short) 756, (short) 755);
			AppController.refresh();
			break;

		case 756:
			AppController.resolveState((short) 756, (short) 757, (short) -1, (short) -1);
			AppController.refresh();
			break;

		case 757:
			AppController.refresh();
			if (!AppController.loader.isBusy() && app.editor.isReady())
				AppController.changeState((short) 758, (short) 757);
			break;

		case 758:
			app.menu.showOptions(StringTable.get(8), app.menu.gainOptions);
			display.setCurrent(app.menu);
			AppController.changeState((short) 759, (short) 758);
			break;

		case 760:
			((Displayable) app.canvas).addCommand(app.stopAllocationCommand);
			((Displayable) app.canvas).addCommand(app.optionsCommand);
			AppController.changeState((short) 42, (short) 760);
			break;

		case 761:
			app.browsingSettings = true;
			AppController.changeState((short) 828, (short) 761);
			break;

		case 762:
			app.clearBuffer();
			app.append("file:///");
			app.append(app.rootPath);
			String directory = app.append("/");
			app.audio.setDirectory(directory);

			AppController.progress = 0;
			app.audio.statusText = StringTable.get(204);
			app.resetTimer();
			app.audio.listFiles();
			app.showProgress();

			if (app.mmsMode)
			{
				app.clearMmsCommands();
			} else if (app.slideshowMode)
			{
				app.clearSlideCommands();
			} else if (app.collageMode)
			{
				app.collage.clearCommands();
			}
			app.setMenuMode(3);
			app.audio.clearStatus();

			((Displayable) app.canvas).setTitle(StringTable.get(201));
			display.setCurrent(app.canvas);

			AppController.changeState((short) 763, (short) 762);
			break;

		case 763:
			AppController.changeState((short) 764, (short) 763);
			break;

		case 764:
			app.canvas.update();
			break;

		case 765:
			AppController.refresh();
			// With a limit under one minute there is no room to record: go to the error state,
			// which returns to 762 via errorState.
			if (SoundRecorder.maxMinutes < 1)
			{
				app.resetTimer();
				AppController.errorState = 762;
				AppController.changeState((short) 788, (short) 765);
				app.audio.closePlayer();
				app.audio.clearStatus();
				break;
			}
			app.audio.progressBase = 0;
			try
			{
				app.audio.startRecording();
				app.resetTimer();
				((Displayable) app.canvas).addCommand(app.backCommand);
				AppController.changeState((short) 766, (short) 765);
				if (display.getCurrent() != app.canvas)
					display.setCurrent(app.canvas);
			} catch (Exception e)
			{
				AppController.changeState((short) 920, (short) 765);
			}
			break;

		case 766:
			app.canvas.update();
			if (app.isReady())
			{
				AppController.changeState((short) 767, (short) 766);
			}
			break;

		case 767:
			app.canvas.update();
			// Progress is the elapsed time as a share of the recording limit, cast to a byte. The
			// used minutes and seconds, counted in seconds, are taken off a limit counted in
			// milliseconds.
			AppController.progress = (byte) (int) (app.audio.progressBase
					+ (float) app.elapsedTime() / (SoundRecorder.maxMinutes * 60 * 1000 - (app.audio.usedMinutes * 60 + app.audio.usedSeconds)) * 100.0F);
			if (AppController.progress >= 100)
			{
				AppController.changeState((short) 768, (short) 767);
			}
			if (app.canvas.keyCode == 8)
			{
				AppController.changeState((short) 771, (short) 767);
				app.canvas.keyCode = app.canvas.lastKey = -1;
			}
			break;

		case 768:
			app.showAlert(StringTable.get(45), StringTable.get(205), app.canvas, AlertType.INFO, null);
			app.resetTimer();
			AppController.changeState((short) 773, (short) 768);
			break;

		case 769:
			try
			{
				app.audio.stopRecording();
				app.audio.closePlayer();
				app.setMenuMode(3);
				app.audioAttached = false;
				AppController.changeState((short) 904, (short) 769);
			} catch (Exception e)
			{
				if (app.getMode() == 9)
				{
					app.audioAttached = false;
					AppController.changeState((short) 38, (short) 769);
					break;
				}
				AppController.changeState((short) 638, (short) 769);
			}
			break;

		case 770:
			app.startTimer();
			try
			{
				app.audio.resumeRecording();
			} catch (Exception e)
			{
			}
			AppController.changeState((short) 767, (short) 770);
			break;

		case 771:
			app.audio.stopCapture();
			app.audio.closeCapture();
			app.audio.closePlayer();
			app.audio.clearStatus();
			AppController.changeState((short) 772, (short) 771);
			break;

		case 772:
			app.canvas.update();
			break;

		case 773:
			app.canvas.update();
			if (app.isReady())
			{
				app.audio.loadDuration();
				app.audio.closePlayer();
				if (app.audio.duration > 0)
				{
					app.audio.clearStatus();
					app.audio.progressBase = 0;
					AppController.progress = 0;
					AppController.changeState((short) 774, (short) 773);
					break;
				}
				AppController.changeState((short) 762, (short) 773);
			}
			break;

		case 774:
			app.canvas.update();
			if (app.canvas.keyCode == 8)
			{
				app.resetTimer();
				AppController.changeState((short) 775, (short) 774);
				app.canvas.keyCode = app.canvas.lastKey = -1;
			}
			break;

		case 775:
			try
			{
				app.audio.closePlayer();
				app.audio.clearStatus();
				if (app.getMode() == 9)
				{
					// In mode 9 the sound belongs to the selected file: its name with the last 4
					// characters (the extension) replaced by .amr. Otherwise the recorded
					// audio.amr is used.
					app.audio.opened = app.audio.open(app.audio.directory + app.fileName.substring(0, app.fileName.length() - 4) + ".amr");
				} else
				{
					app.audio.opened = app.audio.open("file:///" + app.rootPath + "/audio.amr");
				}
				if (app.audio.opened)
				{
					app.startTimer();
					app.audio.progressBase = 0;
					AppController.progress = 0;
					app.remainingSeconds = app.audio.duration;
					AppController.changeState((short) 776, (short) 775);
					break;
				}
				app.audio.pausePlayback();
				if (app.getMode() == 9)
				{
					AppController.changeState((short) 914, (short) 775);
					break;
				}
				AppController.changeState((short) 638, (short) 775);
			} catch (Exception e)
			{
			}
			break;

		case 776:
			app.canvas.update();
			// Playback progress starts from progressBase and fills the remaining share over
			// remainingSeconds.
			AppController.progress = (byte) (int) (app.audio.progressBase + (float) app.elapsedTime() / (app.remainingSeconds * 1000L) * (100 - app.audio.progressBase));
			if (AppController.progress >= 100)
			{
				AppController.changeState((short) 777, (short) 776);
			}
			if (app.canvas.keyCode == 8)
			{
				AppController.changeState((short) 778, (short) 776);
				app.canvas.keyCode = app.canvas.lastKey = -1;
			}
			break;

		case 777:
			app.audio.progressBase = 0;
			AppController.progress = 0;
			app.audio.closePlayer();
			app.audio.clearStatus();
			app.setMenuMode(7);
			app.audio.elapsed = app.audio.position = 0;
			((Displayable) app.canvas).addCommand(app.backCommand);
			app.startTimer();
			app.audio.connection.close();
			if (app.isReady())
			{
				AppController.changeState((short) 774, (short) 777);
			}
			break;

		case 778:
			app.audio.pausePlayback();
			// Take the played time off the remaining seconds, so resuming (780) scales progress
			// over what is left.
			app.remainingSeconds = app.remainingSeconds - app.elapsedTime() / 1000L;
			app.audio.closePlayer();
			app.audio.clearStatus();
			app.setMenuMode(7);
			app.audio.holdPlayback();
			AppController.changeState((short) 779, (short) 778);
			break;

		case 779:
			if (app.canvas.keyCode == 8)
			{
				app.resetTimer();
				AppController.changeState((short) 780, (short) 779);
				app.canvas.keyCode = app.canvas.lastKey = -1;
			}
			app.canvas.update();
			break;

		case 780:
			app.audio.closePlayer();
			app.audio.clearStatus();
			app.startTimer();
			app.audio.resumePlayback();
			AppController.changeState((short) 776, (short) 780);
			break;

		case 781:
			app.audio.soundName = StringTable.get(69);
			((Item) app.preview).removeCommand(app.mmsForm.audioCommand);
			app.showAlert(StringTable.get(45), StringTable.get(208), null, AlertType.WARNING, null);
			AppController.changeState((short) 638, (short) 781);
			break;

		case 782:
			AppController.refresh();
			if (app.mmsForm.send(app.recipientIndex))
			{
				AppController.changeState((short) 783, (short) 782);
				break;
			}
			AppController.changeState((short) 785, (short) 782);
			break;

		case 783:
			display.setCurrent(app.mmsForm);
			AppController.changeState((short) 784, (short) 783);
			break;

		case 784:
			if (display.getCurrent() != app.mmsForm)
				display.setCurrent(app.mmsForm);
			break;

		case 785:
		case 786:
			app.showAlert(StringTable.get(45), StringTable.get(81), null, AlertType.WARNING, null);
			AppController.changeState((short) 638, AppController.state);
			break;

		case 787:
			app.audio.stopRecording();
			app.audio.statusText = StringTable.get(204);
			app.audio.closePlayer();
			app.setMenuMode(3);
			switch (app.getMode())
			{
			case 8:
				app.audio.saveAs("PEsound.amr");
				AppController.changeState((short) 638, (short) 787);
				break;
			case 9:
				// Same naming rule as 1873; the saved sound waits for the file it belongs to
				// (setPending).
				app.audio.saveAs(app.fileName.substring(0, app.fileName.length() - 4) + ".amr");
				app.audio.setPending(true);
				app.audioAttached = false;
				AppController.changeState((short) 38, (short) 787);
				break;
			default:
				break;
			}
			break;

		case 788:
			app.showAlert(StringTable.get(94), StringTable.get(196), null, AlertType.ERROR, null);
			AppController.changeState(AppController.errorState, (short) 788);
			break;

		case 789:
			if (display.getCurrent() != app.audioForm)
				display.setCurrent(app.audioForm);
			break;

		case 790:
			AppController.enterState((short) 613, (short) 790);
			break;

		case 791:
			if (app.isReady())
			{
				AppController.enterState((short) 612, (short) 791);
			}
			break;

		case 792:
			app.showAlert(StringTable.get(212), StringTable.get(184), null, AlertType.ERROR, null);
			if (app.mmsMode)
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
			if (display.getCurrent() != app.alertScreen)
				display.setCurrent(app.alertScreen);
			break;

		case 817:
			// Undo is stored after a save only outside the slideshow paths (726, 724), and only
			// when no undo is stored yet or the backup has changes.
			if ((AppController.saveReturnState != 726) && (AppController.saveReturnState != 724)
					&& (!app.editor.backup.stored || app.editor.backup.hasChanges))
			{
				app.editor.storeUndo();
			}
			app.showAlert(StringTable.get(45), StringTable.get(186), null, AlertType.INFO, null);
			((Displayable) app.canvas).removeCommand(app.cancelCommand);
			AppController.changeState(AppController.saveReturnState, (short) 817);
			break;

		case 818:
			// These return states show their own screens, so the "cancelled" note is left out for
			// them.
			if ((AppController.cancelReturnState != 792) && (AppController.cancelReturnState != 644)
					&& (AppController.cancelReturnState != 698) && (AppController.cancelReturnState != 851))
			{
				app.showAlert(StringTable.get(45), StringTable.get(213), null, AlertType.INFO, null);
			}
			AppController.changeState(AppController.cancelReturnState, (short) 818);
			break;

		case 819:
			AppController.resolveState((short) 819, app.recipientIndex != -1 ? (short) 782 : (short) 786, (short) 638, (short) -1);
			break;

		case 820:
			app.showAlert(StringTable.get(212), StringTable.get(185), null, AlertType.ERROR, null);
			AppController.changeState((short) 38, (short) 820);
			break;

		case 821:
			app.alertScreen.show(StringTable.get(212), StringTable.get(195), null, AlertType.ERROR, null);
			AppController.changeState((short) 828, (short) 821);
			break;

		case 822:
			((Displayable) app.canvas).setTitle(StringTable.get(108));
			if (app.hasMmsImage && app.mmsImageEdited)
			{
				AppController.changeState(app.editor.backup.hasContent() ? (short) 689 : (short) 679, (short) 822);
				display.setCurrent(app.canvas);
				break;
			}
			if (app.hasMmsImage)
			{
				AppController.changeState((short) 665, (short) 822);
				// Must follow the change to 665, which itself sets no returnState; 161 asks for
				// changes to be kept, 2 returns directly.
				if (app.editor.hasChanges)
					AppController.returnState = 161;
				else
					AppController.returnState = 2;
				display.setCurrent(app.canvas);
				break;
			}
			AppController.changeState((short) 646, (short) 822);
			display.setCurrent(app.canvas);
			break;

		case 823:
			app.menu.mode = 2;
			((Displayable) app.canvas).setTitle(StringTable.get(130));
			if (app.secondSlideSet)
			{
				AppController.changeState((short) 700, AppController.state);
				break;
			}
			if (app.firstSlideSet)
			{
				app.firstSlideSet = false;
				AppController.changeState((short) 700, AppController.state);
				break;
			}
			AppController.changeState((short) 158, AppController.state);
			break;

		case 824:
			app.browsingSettings = false;
			AppController.changeState((short) 247, (short) 824);
			break;

		case 825:
			app.mmsForm.pathItem.setText(app.fileList.getSelected());
			AppController.changeState((short) 824, (short) 825);
			break;

		case 826:
			app.showAlert(StringTable.get(212), StringTable.get(182), app.canvas, AlertType.ERROR, null);
			AppController.changeState((short) 834, (short) 826);
			break;

		case 827:
			app.clearSettings();
			AppController.changeState((short) 158, (short) 827);
			break;

		case 828:
			app.listSelection = app.listIndex = 0;
			app.listTarget = -1;
			app.listPrevious = -1;
			AppController.refresh();
			switch (app.getMode())
			{
			case 1:
				if (app.isDefaultList())
				{
					app.fileList.showDefault();
					break;
				}
				app.fileList.showFolder(app.fileList.defaultFolder);
				break;
			case 3:
				app.fileList.showFolder(app.fileList.frameFolder);
				break;
			case 4:
				app.fileList.showFolder(app.fileList.stampFolder);
				break;
			case 8:
				app.fileList.showFolder(app.fileList.soundFolder);
				break;
			case 9:
				app.fileList.showFolder(app.fileList.audioFolder);
				break;
			default:
				app.fileList.showFolder(app.fileList.defaultFolder);
				break;
			}
			app.fileList.open();
			app.setMenuMode(3);
			AppController.enterState((short) 829, (short) 828);
			((Displayable) app.canvas).removeCommand(app.backCommand);
			break;

		case 829:
			AppController.refresh();
			AppController.resolveState((short) 829, (short) 830, (short) 818, (short) 817);
			break;

		case 830:
			if (app.isFileListReady())
			{
				app.fileList.prepareCanvasList();
				if (display.getCurrent() != app.canvas)
					display.setCurrent(app.canvas);
				// Only jump the list when the target row differs from the current one.
				if (app.listTarget != app.listIndex)
				{
					AppController.enterState((short) 831, (short) 830);
					break;
				}
				AppController.changeState((short) 832, (short) 830);
				break;
			}
			app.fileList.prepareList();
			display.setCurrent(app.fileList.list);
			AppController.changeState((short) 832, (short) 830);
			break;

		case 831:
			AppController.resolveState((short) 831, (short) 832, (short) 832, (short) -1);
			// Key 8 picks the highlighted row. Other keys move through the list, and an empty list
			// ignores keys.
			if ((app.canvas.keyCode != -1) && (app.fileList.items.length > 0))
			{
				if (app.canvas.keyCode == 8)
				{
					((List) app.fileList.list).setSelectedIndex(app.listSelection, true);
					AppController.changeState((short) 837, (short) 831);
				} else
				{
					app.handleListKey((short) 832);
				}
			}
			app.canvas.update();
			break;

		case 832:
			app.canvas.update();
			if ((app.canvas.keyCode != -1) && (app.fileList.items.length > 0))
			{
				app.handleListKey((short) 832);
			}
			break;

		case 833:
			AppController.changeState(app.fileList.chooseEntry(), (short) 833);
			break;

		case 834:
			app.listSelection = app.listIndex = 0;
			app.listTarget = -1;
			app.listPrevious = -1;
			AppController.enterState((short) 829, (short) 834);
			break;

		case 835:
			AppController.changeState(app.fileList.getNextState(app.getMode()), (short) 835);
			if (display.getCurrent() != app.canvas)
				display.setCurrent(app.canvas);
			break;

		case 836:
			AppController.resetList();
			AppController.changeState((short) 835, (short) 836);
			break;

		case 837:
			AppController.resetList();
			AppController.changeState((short) 833, (short) 837);
			break;

		case 838:
			AppController.resetList();
			AppController.changeState((short) 830, (short) 838);
			break;

		case 849:
			app.composeActive = false;
			app.collageMode = true;
			// Save orientation and screen mode before forcing horizontal for the collage, so they
			// can be put back on close.
			app.savedHorizontal = app.horizontal;
			app.savedScreenMode = app.getScreenMode();
			app.horizontal = true;
			AppController.enterState((short) 850, (short) 849);
			break;

		case 850:
			AppController.resolveState((short) 850, (short) 905, (short) 872, (short) 872);
			break;

		case 851:
			app.collage.showInfo(StringTable.get(232), StringTable.get(234), (short) 853);
			break;

		case 852:
			if (display.getCurrent() != app.collage.infoScreen)
				display.setCurrent(app.collage.infoScreen);
			break;

		case 853:
			app.collage.showOptions(StringTable.get(235), app.collage.layoutOptions, null);
			app.collageSaved = false;
			display.setCurrent(app.collage.optionScreen);
			AppController.changeState((short) 854, (short) 853);
			break;

		case 855:
		{
			app.editor.setEnabled(false);
			// clear the collage buffer to white
			Graphics graphics = AppController.backupImage.getGraphics();
			// Colour -1 is white here.
			graphics.setColor(-1);
			graphics.fillRect(0, 0, AppController.backupImage.getWidth(), AppController.backupImage.getHeight());
			Object unused = null;
			app.initCollage();
			AppController.changeState((short) 856, (short) 855);
			break;
		}

		case 856:
			((Displayable) app.canvas).setTitle(StringTable.get(232));
			app.setMenuMode(1);
			app.collage.start();
			if (display.getCurrent() != app.canvas)
				display.setCurrent(app.canvas);
			AppController.changeState((short) 857, (short) 856);
			break;

		case 857:
			app.canvas.update();
			app.collage.update();
			break;

		case 858:
			app.collage.clearCommands();
			app.collage.start();
			app.setMenuMode(1);
			if (display.getCurrent() != app.canvas)
				display.setCurrent(app.canvas);
			AppController.changeState((short) 859, (short) 858);
			break;

		case 859:
			app.canvas.update();
			if (!app.canvas.isKeyHeld() && (app.canvas.keyCode != -1))
			{
				if (app.canvas.keyCode == 8)
				{
					app.collage.clearCommands();
					AppController.changeState((short) 860, (short) 859);
				}
				app.canvas.keyCode = app.canvas.lastKey = -1;
			}
			break;

		case 860:
			app.collageSaved = true;
			AppController.enterState((short) 861, (short) 860);
			break;

		case 861:
			AppController.refresh();
			AppController.resolveState((short) 861, (short) 856, (short) -1, (short) -1);
			break;

		case 862:
			if (!app.collageSaved)
			{
				app.alertScreen.show(StringTable.get(94), StringTable.get(247), app.canvas, AlertType.INFO, null);
				AppController.changeState((short) 856, (short) 862);
				break;
			}
			AppController.changeState((short) 863, (short) 862);
			break;

		case 863:
			app.canvas.update();
			if (app.canvas.keyCode != -1)
			{
				((Displayable) app.canvas).removeCommand(app.collage.saveCommand);
				AppController.changeState((short) 856, (short) 863);
				app.canvas.keyCode = app.canvas.lastKey = -1;
			}
			break;

		case 865:
			app.showAlert(StringTable.get(94), StringTable.get(93) + " " + app.collagePath + app.collageName, app.canvas, AlertType.INFO, null);
			AppController.changeState((short) 866, (short) 865);
			break;

		case 866:
			app.canvas.update();
			break;

		case 867:
			AppController.enterState((short) 878, (short) 867);
			break;

		case 868:
			app.collage.prepareInfo();
			AppController.changeState((short) 869, (short) 868);
			break;

		case 869:
			if (display.getCurrent() != app.collage.infoScreen)
				display.setCurrent(app.collage.infoScreen);
			break;

		case 870:
			app.collage.showMessage(StringTable.get(232), StringTable.get(239), null);
			AppController.changeState((short) 871, (short) 870);
			break;

		case 872:
			app.collage.clearCommands();
			app.collage.release();
			app.collage.dispose();
			if (app.collage != null)
				app.collage = null;
			((Displayable) app.canvas).setCommandListener(app);
			AppController.closeState = 158;
			AppController.changeState((short) 908, (short) 872);
			break;

		case 873:
			app.collage.showMessage(StringTable.get(232), StringTable.get(240), null);
			AppController.changeState((short) 874, (short) 873);
			break;

		case 875:
			try
			{
				app.clearBuffer();
				app.collagePath = app.append(app.fileList.getPath(app.fileList.currentFolder));
				app.collageName = app.collage.nameField.getString();
				app.collageFormat = app.collage.formatChoice.getSelectedIndex();
				// An empty name, or one that already exists in the folder, falls back to "collage"
				// and so overwrites any file of that name. The extension comes from the chosen
				// format.
				if (!app.collageName.equals("") && !app.fileList.contains(app.collageName))
				{
					app.clearBuffer();
					app.append(app.collageName);
					app.append(".");
					app.collageName = app.append(app.collage.formats[app.collageFormat]);
					AppController.changeState((short) 877, (short) 875);
				} else
				{
					// fall back to the default collage name
					app.collageName = "collage";
					app.clearBuffer();
					app.append(app.collageName);
					app.append(".");
					app.collageName = app.append(app.collage.formats[app.collageFormat]);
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
				app.collageDirty = false;
				app.changed = false;
				app.fileName = app.collageName;
				app.collageBuffer = null;
				AppController.changeState((short) 865, (short) 876);
			} catch (Exception e)
			{
				// Only here is newState used, as the source of the move to 636.
				AppController.changeState((short) 636, newState);
			}
			break;

		case 877:
			AppController.changeState((short) 876, (short) 877);
			break;

		case 878:
			app.canvas.update();
			newRef = 250;
			AppController.resolveState((short) 878, (short) 856, (short) -1, (short) -1);
			break;

		case 879:
			AppController.changeState((short) 853, (short) 879);
			break;

		case 880:
			app.collage.showMessage(StringTable.get(232), StringTable.get(240), null);
			AppController.changeState((short) 881, (short) 880);
			break;

		case 882:
			app.collage.showMessage(StringTable.get(232), StringTable.get(250), null);
			AppController.changeState((short) 883, (short) 882);
			break;

		case 884:
			app.collage.setOptions(app.menu.gainOptions);
			display.setCurrent(app.collage.optionScreen);
			AppController.changeState((short) 885, (short) 884);
			break;

		case 886:
			switch (((List) app.collage.optionScreen).getSelectedIndex())
			{
			case 0:
				app.collage.setLayout(5);
				break;
			case 1:
				app.collage.setLayout(3);
				break;
			case 2:
				app.collage.setLayout(4);
				break;
			case 3:
				app.collage.setLayout(2);
				break;
			case 4:
				app.collage.setLayout(1);
				break;
			default:
				break;
			}
			((Displayable) app.canvas).removeCommand(app.collage.layoutCommand);
			((Displayable) app.canvas).addCommand(app.collage.doneCommand);
			app.collage.setEditing(true);
			AppController.changeState((short) 856, (short) 886);
			break;

		case 887:
			app.collage.setLayout(0);
			AppController.changeState((short) 856, (short) 887);
			break;

		case 900:
			app.menu.showOptions(StringTable.get(248), app.menu.finishOptions);
			((Displayable) app.menu).addCommand(app.menu.selectCommand);
			((Displayable) app.menu).addCommand(app.menu.backCommand);
			display.setCurrent(app.menu);
			AppController.changeState((short) 901, (short) 900);
			break;

		case 901:
			if (display.getCurrent() != app.menu)
				display.setCurrent(app.menu);
			break;

		case 902:
			if (app.confirm(StringTable.get(40), StringTable.get(249), null))
			{
			}
			AppController.changeState((short) 903, (short) 902);
			break;

		case 904:
			try
			{
				app.fileList.close();
			} catch (Exception e)
			{
			}
			app.audio.setPending(false);
			((Displayable) app.canvas).setCommandListener(app);
			AppController.changeState((short) 900, (short) 904);
			break;

		case 905:
			app.alertScreen.prepare();
			AppController.enterState((short) 906, (short) 905);
			break;

		case 906:
			if (app.mmsMode)
			{
				AppController.resolveState((short) 906, (short) 644, (short) 644, (short) 644);
			} else if (app.slideshowMode)
			{
				AppController.resolveState((short) 906, (short) 698, (short) 698, (short) 698);
			} else
			{
				AppController.resolveState((short) 906, (short) 851, (short) 851, (short) 851);
			}
			System.gc();
			break;

		case 907:
			AppController.resolveState((short) 907, (short) 666, (short) -1, (short) 270);
			app.canvas.update();
			break;

		case 908:
			AppController.refresh();
			AppController.changeState((short) 909, (short) 908);
			break;

		case 909:
			// Clear the popup flag on the menu before going to the close target set by 752 or 872.
			com.siemens.mp.lcdui.Displayable.setPopupFlag(app.menu, false);
			AppController.changeState(AppController.closeState, (short) 909);
			break;

		case 911:
			app.showAlert(StringTable.get(94), StringTable.get(265), null, AlertType.ERROR, null);
			AppController.changeState(app.camera.getReturnState(), (short) 911);
			app.camera = null;
			break;

		case 914:
			app.showAlert(StringTable.get(94), StringTable.get(184), null, AlertType.ERROR, null);
			app.audio.progressBase = 0;
			AppController.progress = 0;
			app.audio.closePlayer();
			app.audio.clearStatus();
			app.audio.elapsed = app.audio.position = 0;
			app.startTimer();
			AppController.changeState((short) 774, (short) 914);
			break;

		case 916:
			app.canvas.update();
			app.setMenuMode(3);
			app.clearMmsCommands();
			app.editor.resetTool();
			((Displayable) app.canvas).addCommand(app.touchCommand);
			((Displayable) app.canvas).addCommand(app.colorCommand);
			((Displayable) app.canvas).addCommand(app.backCommand);
			app.setMenuMode(1);
			app.editor.setColor(16777215);
			AppController.changeState((short) 669, (short) 916);
			break;

		case 917:
			AppController.resolveState((short) 917, (short) 918, (short) 918, (short) 918);
			app.canvas.update();
			break;

		case 918:
			// Pending state 171 with a ready editor ends at 38; any other pending state is
			// resumed.
			if (app.editor.isReady() && (AppController.pendingState == 171))
			{
				((Displayable) app.canvas).removeCommand(app.cancelCommand);
				AppController.changeState((short) 38, (short) 918);
				break;
			}
			AppController.changeState(AppController.pendingState, (short) 918);
			break;

		case 919:
			app.changed = false;
			app.setMenuMode(3);
			app.newImageMode = -1;
			app.editor.resetTool();
			((Displayable) app.canvas).removeCommand(app.cancelCommand);
			((Displayable) app.canvas).addCommand(app.editCommand);
			((Displayable) app.canvas).addCommand(app.effectsCommand);
			((Displayable) app.canvas).addCommand(app.frameCommand);
			((Displayable) app.canvas).addCommand(app.textCommand);
			((Displayable) app.canvas).addCommand(app.saveCommand);
			((Displayable) app.canvas).addCommand(app.exitCommand);
			if (app.editor.hasChanges)
				((Displayable) app.canvas).addCommand(app.undoCommand);
			AppController.changeState((short) 2, (short) 919);
			break;

		case 920:
			app.showAlert(StringTable.get(94), StringTable.get(184), null, AlertType.ERROR, null);
			AppController.changeState((short) 769, (short) 920);
			break;

		case 921:
			app.changed = true;
			app.setSaved(true);
			app.editor.hasChanges = false;
			app.editor.backup.hasChanges = false;
			app.editor.resetTool();
			if (app.slideshowMode)
			{
				app.editor.commitChanges();
				((Displayable) app.canvas).removeCommand(app.cancelCommand);
			}
			AppController.changeState((short) 38, (short) 921);
			break;

		case 922:
			app.editor.resize((short) AppController.backupImage.getWidth(), (short) AppController.backupImage.getHeight());
			app.editor.image.getGraphics().drawRegion(AppController.backupImage, 0, 0, AppController.backupImage.getWidth(), AppController.backupImage.getHeight(), 0, 0, 0, Graphics.TOP | Graphics.LEFT);
			app.fileName = "";
			AppController.refresh();
			AppController.enterState((short) 923, (short) 922);
			break;

		case 923:
			AppController.resolveState((short) 923, (short) 921, (short) -1, (short) -1);
			break;

		default:
			break;
		}
		// States that set newRef return their own value; all others return the caller's.
		return (short) newRef;
	}
}
