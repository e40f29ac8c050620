/*
 * Shows the editor's alerts (timed notices, yes/no questions and mode status screens) on the
 * controller's Display, and turns the user's command into the next application state. The
 * constructor takes the controller and its Display. createCommands builds the commands, so it has
 * to run before any show method. Each show method resets the title, image, text and commands, then
 * makes the alert current. commandAction reads the static AppController.currentState to pick the
 * next state and screen, and it moves shownAt back so that a command ends showTimed's two-second
 * wait early.
 */
package com.velrerix.PhotoEditor.extended;

import com.siemens.mp.lcdui.Command;
import com.velrerix.Framework.utils.TextLoader;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

//---------------class ImageAlert-------------------------
// 	Description: image alert displaying
//END
public class ImageAlert extends Alert implements CommandListener {

	/**
	 * Supplies the Display, the command icons and the mode flags that showStatus and commandAction
	 * read and change.
	 */
	private AppController editorController;
	private Command noCommand;
	private Command backCommand;
	Command yesCommand;
	Command okCommand;
	Command continueCommand;
	/**
	 * Start time of the current timed alert; showTimed's loop runs until two seconds have passed
	 * since this value, and commandAction sets it 2000 ms into the past to end the loop.
	 */
	private long shownAt = 0;
	private Display display;
	/**
	 * The image fields stay null until the matching load method runs, and a field keeps its old
	 * value if loading stops before reaching it.
	 */
	public Image blueboxImage1;
	public Image blueboxImage2;
	public Image blueboxImage3;
	public Image morphImage1;
	public Image morphImage2;
	public Image morphImage3;
	public Image collageImage1;
	public Image collageImage2;

	//------------------------------------------------------
	//BEGIN	ImageAlert::ImageAlert
	//	class constructor
	//END
	public ImageAlert(AppController controller) {
		// The alert starts without a title, because every show method sets its own title.
		super(null);
		editorController = controller;
		display = editorController.getDisplay();
		// This object handles the alert's commands, so every yes, no, ok, continue and back press
		// reaches commandAction below.
		setCommandListener(this);
	}

	//--------------------------------------------------------------------------
	//BEGIN	ImageAlert::createCommands
	//	create commands
	//END
	public void createCommands() {
		// The command fields stay null until this runs; an exception from a text or icon lookup
		// skips every command after it, and the catch hides the failure.
		try {
			yesCommand = new Command(TextLoader.getText(90),
					Command.OK, 1, editorController.getCenterIcon(1));
			okCommand = new Command(TextLoader.getText(179), Command.OK,
					1, editorController.getCenterIcon(1));
			continueCommand = new Command(TextLoader.getText(251),
					Command.OK, 1, editorController.getCenterIcon(1));
			// The no command is typed CANCEL with priority 2, while the three positive commands
			// share type OK, priority 1 and the same centre icon.
			noCommand = new Command(TextLoader.getText(91), Command.CANCEL,
					2, editorController.getCenterIcon(1));
			// The back command is built with a different constructor form: a label, a null second
			// argument, the BACK type and priority 0.
			backCommand = new Command(TextLoader.getText(245), null, Command.BACK, 0);

		} catch (Exception ex) {
		}
	}

	//--------------------------------------------------------------------------
	//BEGIN	ImageAlert::loadBlueboxImages
	//	load Bluebox alert images
	//END
	void loadBlueboxImages() {
		// Each call reloads all three images, and showStatus calls it every time bluebox mode is
		// shown; a failed load leaves the remaining fields unchanged.
		try {
			blueboxImage1 = Image.createImage("/res/bb1.png");
			blueboxImage2 = Image.createImage("/res/bb2.png");
			blueboxImage3 = Image.createImage("/res/bb3.png");
		} catch (Exception ex) {
		}

	}

	//--------------------------------------------------------------------------
	//BEGIN	ImageAlert::loadMorphImages
	//	load morphing alert images
	//END
	void loadMorphImages() {
		// If one morph image fails to load, the images after it are not loaded and keep their
		// previous values.
		try {
			morphImage1 = Image.createImage("/res/morph1.png");
			morphImage2 = Image.createImage("/res/morph2.png");
			morphImage3 = Image.createImage("/res/morph3.png");
		} catch (Exception ex) {

		}

	}

	//--------------------------------------------------------------------------
	//BEGIN	ImageAlert::loadCollageImages
	//	load collage alert images
	//END
	void loadCollageImages() {
		// Only two collage images exist, and showStatus uses only the first.
		try {
			collageImage1 = Image.createImage("/res/collage1.png");
			collageImage2 = Image.createImage("/res/collage2.png");
		} catch (Exception ex) {

		}
	}

	//--------------------------------------------------------------------------
	//BEGIN	ImageAlert::showTimed
	//	show timed alert and return to the given 'nextScreen'
	//END
	public void showTimed(String title, String message, Displayable nextScreen,
			AlertType type, Image img) {
		// The start time is recorded before the alert is shown, so the two-second wait also counts
		// the time the set-up calls take.
		shownAt = System.currentTimeMillis();
		setTitle(title);
		setImage(img);
		// The text is cleared before the new message is set, the same way the other show methods
		// reset it.
		setString(null);
		setString(message);
		removeAllCommands();
		// Only the OK command is offered; pressing it moves shownAt back and shows the editor,
		// which ends the wait below early.
		addCommand(okCommand);
		display.setCurrent(this);
		// The calling thread busy-waits. Example: shown at 10000 ms with OK pressed at 10500,
		// shownAt becomes 8500, so the next check gives 2000, which is not below 2000, and the
		// loop exits.
		while (System.currentTimeMillis() - shownAt < 2000) {
		}
		// A null 'nextScreen' sets no screen (setCurrent(null) may put the application in the
		// background), so the alert stays current unless it was closed meanwhile.
		if (nextScreen != null)
			display.setCurrent(nextScreen);

	}

	//--------------------------------------------------------------------------
	//BEGIN	ImageAlert::showChoice
	//	show choice between two options
	//END
	public boolean showChoice(String title, String message, Image img) {
		// The method does not wait for the answer and always returns true; the user's choice
		// arrives later through commandAction, which acts on currentState.
		setTitle(title);
		setImage(img);
		setString(null);
		setString(message);
		removeAllCommands();
		addCommand(yesCommand);
		addCommand(noCommand);
		display.setCurrent(this);
		return true;
	}

	//--------------------------------------------------------------------------
	//BEGIN	ImageAlert::showStatus
	//	show the alert for the active bubble, morph or collage mode
	//END
	public void showStatus() {
		// markStart runs before anything else is changed on the alert.
		editorController.markStart();
		setString(null);
		// Bluebox mode wins over morph mode, and morph mode over collage mode; if no mode is set,
		// the previous title and image stay and the text is empty.
		if (editorController.blueboxMode) {
			setTitle(TextLoader.getText(108));
			loadBlueboxImages();
			setImage(blueboxImage1);
			setString(TextLoader.getText(252));
		} else if (editorController.morphMode) {
			setTitle(TextLoader.getText(130));
			loadMorphImages();
			setImage(morphImage1);
			setString(TextLoader.getText(255));
		} else if (editorController.collageMode) {
			setTitle(TextLoader.getText(232));
			loadCollageImages();
			setImage(collageImage1);
			setString(TextLoader.getText(258));
		}
		removeAllCommands();
		// Continue is the only command shown, and in commandAction it also asks the state thread
		// to cancel.
		addCommand(continueCommand);
		display.setCurrent(this);
	}

	//--------------------------------------------------------------------------
	//BEGIN	ImageAlert::removeAllCommands
	//	remove all alert commands
	//END
	void removeAllCommands() {
		// Only the ok, yes, no and continue commands are removed.
		removeCommand(okCommand);
		removeCommand(yesCommand);
		removeCommand(noCommand);
		removeCommand(continueCommand);
	}

	//--------------------------------------------------------------------------
	//BEGIN	ImageAlert::commandAction
	//	handle user input
	//END
	public void commandAction(javax.microedition.lcdui.Command com, Displayable scrn) {
		// Any exception thrown while handling a command is caught below and dropped, so the
		// remaining steps of that case are skipped without notice.
		try {
			// Any negative currentState means no alert is active, so commands are ignored and no
			// state changes.
			if (AppController.currentState <= -1) {
				return;
			}
			// Ok and continue ignore currentState; both end the showTimed wait and return to the
			// editor.
			if (com == okCommand) {
				shownAt = System.currentTimeMillis() - 2000;
				editorController.showEditor();
			}
			if (com == continueCommand) {
				shownAt = System.currentTimeMillis() - 2000;
				editorController.showEditor();
				AppController.stateThread.requestCancel();
			}
			if (com == yesCommand) {
				// Except for case 807, each changeState call here passes its own case value as the
				// second argument.
				switch (AppController.currentState) {
				case 793:
					AppController.changeState((short) 354, (short) 793);
					editorController.showEditor();
					break;
				case 794:
					AppController.changeState((short) 360, (short) 794);
					editorController.showEditor();
					break;
				case 795:
					AppController.changeState((short) 399, (short) 795);
					editorController.showEditor();
					break;
				case 796:
					AppController.changeState((short) 358, (short) 796);
					editorController.showEditor();
					break;
				case 797:
					// Only this case uses changeIfReady instead of changeState, and it also
					// removes the main commands and sets centre key 3 before showing the editor.
					AppController.changeIfReady((short) 756, (short) 797);
					editorController.removeMainCommands();
					editorController.setCenterKey(3);
					editorController.showEditor();
					break;
				case 798:
					AppController.changeState((short) 601, (short) 798);
					editorController.showEditor();
					break;
				case 799:
					AppController.changeState((short) 752, (short) 799);
					editorController.showEditor();
					break;
				case 800:
					AppController.changeState((short) 750, (short) 800);
					editorController.showEditor();
					break;
				case 801:
					// For 801 the state is set before showWaitScreen; for 802 showWaitScreen runs
					// first and the state is set after it, so the order differs.
					AppController.changeState((short) 690, (short) 801);
					AppController.showWaitScreen();
					break;
				case 802:
					AppController.showWaitScreen();
					AppController.changeState((short) 619, (short) 802);
					break;
				case 803:
					AppController.changeState((short) 349, (short) 803);
					editorController.showEditor();
					break;
				case 804:
					AppController.changeState((short) 349, (short) 804);
					editorController.showEditor();
					break;
				case 805:
					AppController.changeState((short) 349, (short) 805);
					editorController.showEditor();
					break;
				case 806:
					AppController.changeState((short) 344, (short) 806);
					break;
				case 807:
					// exitPending is set before the state change, and currentState is passed
					// directly, which equals 807 in this case.
					editorController.exitPending = true;
					AppController
							.changeState((short) 349, AppController.currentState);
					editorController.showEditor();
					break;
				case 808:
					AppController.changeState((short) 63, (short) 808);
					break;
				case 809:
					AppController.changeState((short) 350, (short) 809);
					break;
				case 810:
					AppController.changeState((short) 352, (short) 810);
					break;
				case 811:
					AppController.changeState((short) 356, (short) 811);
					break;
				case 812:
					AppController.changeState((short) 451, (short) 812);
					break;
				case 813:
					AppController.changeState((short) 453, (short) 813);
					break;
				case 814:
					editorController.disableUi();
					AppController.changeState((short) 695, (short) 814);
					break;
				case 903:
					AppController.changeState((short) 904, (short) 903);
					break;
				default:
					// A yes answer in any state without a case of its own quits the MIDlet.
					AppController.midlet.quit();
					break;
				}
			} else if (com == noCommand) {
				switch (AppController.currentState) {
				case 793:
					AppController.changeState((short) 96, (short) 793);
					// In case 793 the pending flag is cleared before the editor is shown; in the
					// other cases that clear it, it is cleared after.
					editorController.editorEngine.layer.setPending(false);
					editorController.showEditor();
					break;
				case 794:
					AppController.changeState((short) 729, (short) 794);
					editorController.showEditor();
					editorController.editorEngine.layer.setPending(false);
					break;
				case 795:
					AppController.changeState((short) 728, (short) 795);
					editorController.showEditor();
					editorController.editorEngine.layer.setPending(false);
					break;
				case 796:
					AppController.changeState((short) 92, (short) 796);
					editorController.showEditor();
					editorController.editorEngine.layer.setPending(false);
					break;
				case 797:
					AppController.changeState((short) 5, (short) 797);
					editorController.showEditor();
					break;
				case 798:
					AppController.changeState((short) 38, (short) 798);
					break;
				case 799:
					// The next state is not fixed here but read from the stored selectedAction;
					// case 800 does the same with pendingAction.
					AppController.changeState(AppController.selectedAction,
							(short) 799);
					editorController.showEditor();
					break;
				case 800:
					AppController.changeState(AppController.pendingAction,
							(short) 800);
					editorController.showEditor();
					break;
				case 801:
					AppController.changeState((short) 681, (short) 801);
					editorController.showEditor();
					break;
				case 802:
					AppController.changeState((short) 783, (short) 802);
					break;
				case 803:
					// The refresh request is cleared only while the controller is suspended, and
					// that same check then picks 648 or 828 as the next state.
					if (editorController.isSuspended() && editorController.refreshRequested) {
						editorController.setRefreshRequested(false);
					}
					if (editorController.isSuspended()) {
						AppController
								.changeState((short) 648, (short) 803);
					} else {
						AppController.changeState((short) 828,
								(short) 803);
					}
					editorController.showEditor();
					break;

				case 804:
					// Tool commands are always removed; after that, bluebox mode clears the editor
					// commands and the bluebox, crop and cutout flags, and any other mode clears
					// the list commands and the morph flags.
					editorController.removeToolCommands();
					if (editorController.blueboxMode) {
						editorController.removeEditorCommands();
						editorController.blueboxMode = false;
						editorController.cropFlag = false;
						editorController.cutoutMode = false;
					} else {
						editorController.removeListCommands();
						editorController.morphMode = false;
						editorController.morphReady = false;
					}
					// imageOpened is cleared in both branches before the state change.
					editorController.imageOpened = false;
					AppController.changeState((short) 158, (short) 804);
					break;
				case 805:
					AppController.changeState((short) 158, (short) 805);
					break;
				case 806:
					AppController.changeState((short) 158, (short) 806);
					break;
				case 807:
					AppController.changeState((short) 635, (short) 807);
					break;
				case 808:
					AppController.changeState((short) 247, (short) 808);
					break;
				case 809:
					AppController.changeState((short) 56, (short) 809);
					editorController.editorEngine.layer.setPending(false);
					break;
				case 810:
					AppController.changeState((short) 600, (short) 810);
					editorController.editorEngine.layer.setPending(false);
					break;
				case 811:
					AppController.changeState((short) 695, (short) 811);
					editorController.showEditor();
					editorController.editorEngine.layer.setPending(false);
					break;
				case 812:
					AppController.changeState((short) 212, (short) 812);
					editorController.showEditor();
					editorController.editorEngine.layer.setPending(false);
					break;
				case 813:
					AppController.changeState((short) 641, (short) 813);
					editorController.showEditor();
					editorController.editorEngine.layer.setPending(false);
					break;
				case 814:
					AppController.changeState((short) 38, (short) 814);
					break;
				case 815:
					AppController.changeState((short) 18, (short) 815);
					break;
				case 816:
					AppController.changeState((short) 38, (short) 816);
					break;
				case 903:
					AppController.changeState((short) 38, (short) 903);
					break;
				default:
					// In an unlisted state a no answer does something only while resumeFlag is
					// set, and the flag is cleared after the state change.
					if (editorController.resumeFlag) {
						AppController.changeState((short) 38, AppController.currentState);
						editorController.resumeFlag = false;
					}
					break;
				}
				// Only the no branch removes the yes and no commands here; after a yes answer they
				// stay on the alert until the next show method removes them.
				removeCommand(yesCommand);
				removeCommand(noCommand);
			} else if (com == backCommand) {
				// The back branch removes the yes, no and ok commands, then moves shownAt back so
				// that a running showTimed wait ends.
				removeCommand(yesCommand);
				removeCommand(noCommand);
				removeCommand(okCommand);
				shownAt = System.currentTimeMillis() - 2000;
				// Most back cases set a state and return at once, so they skip the final changeState
				// and refresh below.
				switch (AppController.currentState) {
				// Cases that return skip the shared changeState and showEditor calls at the end of
				// this branch.
				case 793:
					AppController.changeState((short) 38, (short) 793);
					return;

				case 794:
					AppController.changeState((short) 38, (short) 794);
					return;
				case 795:
					AppController.changeState((short) 38, (short) 795);
					return;
				case 796:
					AppController.changeState((short) 38, (short) 796);
					return;
				case 797:
					AppController.changeState((short) 5, (short) 797);
					// Case 797 sets state 5 and shows the editor, then falls through to the shared
					// calls, which set state 681 and show the editor again.
					editorController.showEditor();
					break;
				case 798:
					AppController.changeState((short) 38, (short) 798);
					return;
				case 799:
					AppController.changeState(AppController.selectedAction,
							(short) 799);
					editorController.showEditor();
					return;
				case 800:
					AppController.changeState(AppController.pendingAction,
							(short) 800);
					editorController.showEditor();
					return;
				case 801:
					// Case 801 does nothing in the switch and relies only on the shared calls
					// after it.
					break;
				case 802:
					AppController.changeState((short) 783, (short) 802);
					return;
				case 803:
					AppController.changeState((short) 38, (short) 803);
					return;
				case 804:
					AppController.changeState((short) 38, (short) 804);
					return;
				case 805:
					AppController.changeState((short) 38, (short) 805);
					return;
				case 807:
					AppController.changeState((short) 38, (short) 807);
					return;
				case 808:
					AppController.changeState((short) 417, (short) 808);
					return;
				case 809:
					AppController.changeState((short) 38, (short) 809);
					return;
				case 810:
					AppController.changeState((short) 38, (short) 810);
					return;
				case 811:
					AppController.changeState((short) 38, (short) 811);
					return;
				case 812:
					AppController.changeState((short) 38, (short) 812);
					return;
				case 813:
					AppController.changeState((short) 38, (short) 813);
					return;
				case 814:
					AppController.changeState((short) 38, (short) 814);
					return;
				case 815:
					AppController.changeState((short) 158, (short) 815);
					return;
				case 816:
					AppController.changeState((short) 38, (short) 816);
					return;
				case 903:
					AppController.changeState((short) 38, (short) 903);
					return;
				// States without a case of their own, 806 among them, return without any state
				// change.
				default:
					return;
				}
				// reached by alerts 797 and 801
				AppController.changeState((short) 681, (short) 801);
				// The editor is shown after the final state change, so the last screen set in the
				// 797 and 801 paths comes from showEditor.
				editorController.showEditor();
			}
		} catch (Exception ex) {
		}
	}
}
