package com.velrerix.PhotoEditor.extended;

import com.siemens.mp.lcdui.Command;
import com.velrerix.Framework.utils.StringTable;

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

	private EditorController editorController;
	private Command noCommand;
	private Command backCommand;
	Command yesCommand;
	Command okCommand;
	Command continueCommand;
	private long shownAt = 0;
	private Display display;
	public Image bubbleImage1;
	public Image bubbleImage2;
	public Image bubbleImage3;
	public Image morphImage1;
	public Image morphImage2;
	public Image morphImage3;
	public Image collageImage1;
	public Image collageImage2;

	//------------------------------------------------------
	//BEGIN	ImageAlert::ImageAlert
	//	class constructor
	//END
	public ImageAlert(EditorController controller) {
		// The alert starts with no title; each show method sets title, image and text before it is
		// displayed.
		super(null);
		editorController = controller;
		display = editorController.getDisplay();
		// This alert handles its own commands, so commandAction runs for every key it shows.
		setCommandListener(this);
	}

	//--------------------------------------------------------------------------
	//BEGIN	ImageAlert::createCommands
	//	create commands
	//END
	public void createCommands() {
		// All commands share one try block; if one constructor throws, the later commands stay
		// null.
		try {
			yesCommand = new Command(StringTable.get(90),
					Command.OK, 1, editorController.getIcon(1));
			okCommand = new Command(StringTable.get(179), Command.OK,
					1, editorController.getIcon(1));
			continueCommand = new Command(StringTable.get(251),
					Command.OK, 1, editorController.getIcon(1));
			noCommand = new Command(StringTable.get(91), Command.CANCEL,
					2, editorController.getIcon(1));
			// backCommand is created but never added by the show methods, so its branch in
			// commandAction runs only if it is added elsewhere.
			backCommand = new Command(StringTable.get(245), null, 2, 0);

		} catch (Exception ex) {
		}
	}

	//--------------------------------------------------------------------------
	//BEGIN	ImageAlert::loadBubbleImages
	//	load bubble alert images
	//END
	void loadBubbleImages() {
		// A missing image leaves that field and the ones after it null; the error is swallowed and
		// setImage gets null.
		try {
			bubbleImage1 = Image.createImage("/res/bb1.png");
			bubbleImage2 = Image.createImage("/res/bb2.png");
			bubbleImage3 = Image.createImage("/res/bb3.png");
		} catch (Exception ex) {
		}

	}

	//--------------------------------------------------------------------------
	//BEGIN	ImageAlert::loadMorphImages
	//	load morphing alert images
	//END
	void loadMorphImages() {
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
	public void showTimed(String title, String string, Displayable nextScreen,
			AlertType type, Image img) {
		shownAt = System.currentTimeMillis();
		setTitle(title);
		setImage(img);
		// Clearing the text before setting it again makes the new text replace the old one, even
		// when both strings are equal.
		setString(null);
		setString(string);
		// Commands from an earlier use of this alert are dropped, so only OK is offered here.
		removeAllCommands();
		addCommand(okCommand);
		display.setCurrent(this);
		// Waits about two seconds from shownAt before switching to nextScreen; pressing OK moves
		// shownAt back by 2000 in commandAction, which ends the wait at once.
		while (System.currentTimeMillis() - shownAt < 2000) {
		}
		display.setCurrent(nextScreen);

	}

	//--------------------------------------------------------------------------
	//BEGIN	ImageAlert::showChoice
	//	show choice between two options
	//END
	public boolean showChoice(String title, String string, Image img) {
		setTitle(title);
		setImage(img);
		// Same reset of the text as in showTimed, so the previous message is always replaced.
		setString(null);
		setString(string);
		removeAllCommands();
		addCommand(yesCommand);
		addCommand(noCommand);
		display.setCurrent(this);
		// Always returns true; the real answer arrives later through commandAction as the yes or
		// no command.
		return true;
	}

	//--------------------------------------------------------------------------
	//BEGIN	ImageAlert::showStatus
	//	show the alert for the active bubble, morph or collage mode
	//END
	public void showStatus() {
		// The controller prepares status before a mode is chosen, so the mode flags are read after
		// it runs.
		editorController.prepareStatus();
		// Clears the old text first, so if no mode flag is set the alert shows no text and keeps
		// the last title and image.
		setString(null);
		// Bubble mode is checked first, then morph, then collage, so only the first set flag
		// decides the alert.
		if (editorController.bubbleMode) {
			setTitle(StringTable.get(108));
			loadBubbleImages();
			setImage(bubbleImage1);
			setString(StringTable.get(252));
		} else if (editorController.morphMode) {
			setTitle(StringTable.get(130));
			loadMorphImages();
			setImage(morphImage1);
			setString(StringTable.get(255));
		} else if (editorController.collageMode) {
			setTitle(StringTable.get(232));
			loadCollageImages();
			setImage(collageImage1);
			setString(StringTable.get(258));
		}
		removeAllCommands();
		addCommand(continueCommand);
		display.setCurrent(this);
	}

	//--------------------------------------------------------------------------
	//BEGIN	ImageAlert::removeAllCommands
	//	remove all alert commands
	//END
	void removeAllCommands() {
		// Removes every command this class may have added, so each show method starts from an
		// empty set before adding its own.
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
		try {
			// Any negative currentAlert means no alert is active, so commands are ignored and no
			// state changes.
			if (EditorController.currentAlert <= -1) {
				return;
			}
			if (com == okCommand) {
				// Moving shownAt 2000 ms into the past makes the showTimed wait condition false,
				// so a pending timed alert stops waiting now.
				shownAt = System.currentTimeMillis() - 2000;
				editorController.refresh();
			}
			if (com == continueCommand) {
				// Also ends any pending timed wait before the continue handler runs, so it never
				// overlaps a two second countdown.
				shownAt = System.currentTimeMillis() - 2000;
				editorController.refresh();
				EditorController.continueHandler.proceed();
			}
			if (com == yesCommand) {
				// Each yes answer moves to a state chosen by the alert code and passes that code
				// as the second argument.
				switch (EditorController.currentAlert) {
				case 793:
					EditorController.setState((short) 354, (short) 793);
					editorController.refresh();
					break;
				case 794:
					EditorController.setState((short) 360, (short) 794);
					editorController.refresh();
					break;
				case 795:
					EditorController.setState((short) 399, (short) 795);
					editorController.refresh();
					break;
				case 796:
					EditorController.setState((short) 358, (short) 796);
					editorController.refresh();
					break;
				case 797:
					// Alert 797 pushes its state instead of setting it, then resets the editor and
					// switches mode before refreshing.
					EditorController.pushState((short) 756, (short) 797);
					editorController.resetEditor();
					editorController.setMode(3);
					editorController.refresh();
					break;
				case 798:
					EditorController.setState((short) 601, (short) 798);
					editorController.refresh();
					break;
				case 799:
					EditorController.setState((short) 752, (short) 799);
					editorController.refresh();
					break;
				case 800:
					EditorController.setState((short) 750, (short) 800);
					editorController.refresh();
					break;
				case 801:
					// For 801 the state is set before resetState; for 802 resetState runs first
					// and the state is set after it, so the order differs.
					EditorController.setState((short) 690, (short) 801);
					EditorController.resetState();
					break;
				case 802:
					EditorController.resetState();
					EditorController.setState((short) 619, (short) 802);
					break;
				case 803:
					EditorController.setState((short) 349, (short) 803);
					editorController.refresh();
					break;
				case 804:
					EditorController.setState((short) 349, (short) 804);
					editorController.refresh();
					break;
				case 805:
					EditorController.setState((short) 349, (short) 805);
					editorController.refresh();
					break;
				case 806:
					EditorController.setState((short) 344, (short) 806);
					break;
				case 807:
					// The flag is stored before the state change, so the next state sees the
					// confirmed font problem.
					editorController.fontProblemConfirmed = true;
					EditorController
							.setState((short) 349, EditorController.currentAlert);
					editorController.refresh();
					break;
				case 808:
					EditorController.setState((short) 63, (short) 808);
					break;
				case 809:
					EditorController.setState((short) 350, (short) 809);
					break;
				case 810:
					EditorController.setState((short) 352, (short) 810);
					break;
				case 811:
					EditorController.setState((short) 356, (short) 811);
					break;
				case 812:
					EditorController.setState((short) 451, (short) 812);
					break;
				case 813:
					EditorController.setState((short) 453, (short) 813);
					break;
				case 814:
					// Save data is prepared before the save state is entered.
					editorController.prepareSave();
					EditorController.setState((short) 695, (short) 814);
					break;
				case 903:
					EditorController.setState((short) 904, (short) 903);
					break;
				default:
					// Yes on an alert code without its own case goes to the shared default
					// handler.
					EditorController.defaultHandler.handle();
					break;
				}
			} else if (com == noCommand) {
				// A no answer maps each alert code to its own state; several also turn the tool
				// items off.
				switch (EditorController.currentAlert) {
				case 793:
					EditorController.setState((short) 96, (short) 793);
					editorController.editorEngine.toolItems.setActive(false);
					editorController.refresh();
					break;
				case 794:
					EditorController.setState((short) 729, (short) 794);
					editorController.refresh();
					editorController.editorEngine.toolItems.setActive(false);
					break;
				case 795:
					EditorController.setState((short) 728, (short) 795);
					editorController.refresh();
					editorController.editorEngine.toolItems.setActive(false);
					break;
				case 796:
					EditorController.setState((short) 92, (short) 796);
					editorController.refresh();
					editorController.editorEngine.toolItems.setActive(false);
					break;
				case 797:
					EditorController.setState((short) 5, (short) 797);
					editorController.refresh();
					break;
				case 798:
					EditorController.setState((short) 38, (short) 798);
					break;
				case 799:
					EditorController.setState(EditorController.backState,
							(short) 799);
					editorController.refresh();
					break;
				case 800:
					EditorController.setState(EditorController.discardState,
							(short) 800);
					editorController.refresh();
					break;
				case 801:
					EditorController.setState((short) 681, (short) 801);
					editorController.refresh();
					break;
				case 802:
					EditorController.setState((short) 783, (short) 802);
					break;
				case 803:
					// The modified flag is cleared only when an image exists; the next state then
					// depends on whether there is an image.
					if (editorController.hasImage() && editorController.modified) {
						editorController.setModified(false);
					}
					if (editorController.hasImage()) {
						EditorController
								.setState((short) 648, (short) 803);
					} else {
						EditorController.setState((short) 828,
								(short) 803);
					}
					editorController.refresh();
					break;

				case 804:
					// Leaves the effect, clears bubbles when bubble mode is set and morph data
					// otherwise, then clears the active effect flag.
					editorController.closeEffect();
					if (editorController.bubbleMode) {
						editorController.clearBubbles();
						editorController.bubbleMode = false;
						editorController.bubbleEditing = false;
						editorController.bubbleSaved = false;
					} else {
						editorController.clearMorph();
						editorController.morphMode = false;
						editorController.morphSaved = false;
					}
					editorController.effectActive = false;
					EditorController.setState((short) 158, (short) 804);
					break;
				case 805:
					EditorController.setState((short) 158, (short) 805);
					break;
				case 806:
					EditorController.setState((short) 158, (short) 806);
					break;
				case 807:
					EditorController.setState((short) 635, (short) 807);
					break;
				case 808:
					EditorController.setState((short) 247, (short) 808);
					break;
				case 809:
					EditorController.setState((short) 56, (short) 809);
					editorController.editorEngine.toolItems.setActive(false);
					break;
				case 810:
					EditorController.setState((short) 600, (short) 810);
					editorController.editorEngine.toolItems.setActive(false);
					break;
				case 811:
					EditorController.setState((short) 695, (short) 811);
					editorController.refresh();
					editorController.editorEngine.toolItems.setActive(false);
					break;
				case 812:
					EditorController.setState((short) 212, (short) 812);
					editorController.refresh();
					editorController.editorEngine.toolItems.setActive(false);
					break;
				case 813:
					EditorController.setState((short) 641, (short) 813);
					editorController.refresh();
					editorController.editorEngine.toolItems.setActive(false);
					break;
				case 814:
					EditorController.setState((short) 38, (short) 814);
					break;
				case 815:
					EditorController.setState((short) 18, (short) 815);
					break;
				case 816:
					EditorController.setState((short) 38, (short) 816);
					break;
				case 903:
					EditorController.setState((short) 38, (short) 903);
					break;
				default:
					// An unknown alert changes state only when a return is pending, and the
					// pending flag is cleared once it is used.
					if (editorController.pendingReturn) {
						EditorController.setState((short) 38, EditorController.currentAlert);
						editorController.pendingReturn = false;
					}
					break;
				}
				// Yes and no are removed after a no answer; after a yes answer they stay on the
				// alert.
				removeCommand(yesCommand);
				removeCommand(noCommand);
			} else if (com == backCommand) {
				removeCommand(yesCommand);
				removeCommand(noCommand);
				removeCommand(okCommand);
				// Ends any pending timed wait before the state change, for every alert code,
				// including those that return early.
				shownAt = System.currentTimeMillis() - 2000;
				// Most back cases set a state and return at once, so they skip the final setState
				// and refresh below.
				switch (EditorController.currentAlert) {
				case 793:
					EditorController.setState((short) 38, (short) 793);
					return;

				case 794:
					EditorController.setState((short) 38, (short) 794);
					return;
				case 795:
					EditorController.setState((short) 38, (short) 795);
					return;
				case 796:
					EditorController.setState((short) 38, (short) 796);
					return;
				case 797:
					EditorController.setState((short) 5, (short) 797);
					editorController.refresh();
					break;
				case 798:
					EditorController.setState((short) 38, (short) 798);
					return;
				case 799:
					EditorController.setState(EditorController.backState,
							(short) 799);
					editorController.refresh();
					return;
				case 800:
					EditorController.setState(EditorController.discardState,
							(short) 800);
					editorController.refresh();
					return;
				case 801:
					break;
				case 802:
					EditorController.setState((short) 783, (short) 802);
					return;
				case 803:
					EditorController.setState((short) 38, (short) 803);
					return;
				case 804:
					EditorController.setState((short) 38, (short) 804);
					return;
				case 805:
					EditorController.setState((short) 38, (short) 805);
					return;
				case 807:
					EditorController.setState((short) 38, (short) 807);
					return;
				case 808:
					EditorController.setState((short) 417, (short) 808);
					return;
				case 809:
					EditorController.setState((short) 38, (short) 809);
					return;
				case 810:
					EditorController.setState((short) 38, (short) 810);
					return;
				case 811:
					EditorController.setState((short) 38, (short) 811);
					return;
				case 812:
					EditorController.setState((short) 38, (short) 812);
					return;
				case 813:
					EditorController.setState((short) 38, (short) 813);
					return;
				case 814:
					EditorController.setState((short) 38, (short) 814);
					return;
				case 815:
					EditorController.setState((short) 158, (short) 815);
					return;
				case 816:
					EditorController.setState((short) 38, (short) 816);
					return;
				case 903:
					EditorController.setState((short) 38, (short) 903);
					return;
				// A back press on any other alert code only clears commands and ends the timed
				// wait.
				default:
					return;
				}
				// reached by alerts 797 and 801
				EditorController.setState((short) 681, (short) 801);
				editorController.refresh();
			}
		} catch (Exception ex) {
		}
	}
}
