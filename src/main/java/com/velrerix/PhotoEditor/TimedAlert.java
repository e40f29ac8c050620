/*
 * Reuses one alert for two jobs: short timed messages and confirmations whose outcome depends on
 * the engine's current screen. showMessage shows text with close and back commands and holds the
 * caller for about two seconds before switching to a target screen. askConfirm shows primary,
 * secondary and back commands and returns at once. commandAction then maps the chosen command and
 * engine.currentScreen, in the range 793 to 816, to a state change on the engine, often followed
 * by showing its canvas. createCommands must run before either show method, since both add the
 * command fields.
 */
package com.velrerix.PhotoEditor;

import com.siemens.mp.lcdui.Command;

import com.velrerix.Framework.utils.TextLoader;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class TimedAlert
        extends Alert
        implements CommandListener {

    /**
     * Its currentScreen selects what each command does, and its state is what the commands change.
     */
    private EditorEngine engine;
    /**
     * The confirmation choices; both are removed before any state change they trigger.
     */
    private Command primaryCommand;
    private Command secondaryCommand;
    /**
     * The back command is added by both show methods and never removed by clearCommands, so it
     * stays on the alert across calls.
     */
    private Command dismissCommand;
    /**
     * Added only by showMessage, to end the timed message early.
     */
    private Command closeCommand;
    /**
     * Set by showMessage to its target, or to this alert when that target is null.
     */
    private Displayable returnTo = null;
    /**
     * Start of the current timed message; commandAction moves it 2000 ms back to end the wait in
     * showMessage early.
     */
    private long shownAt = 0;
    /**
     * Taken from the engine once in the constructor and used for every setCurrent call.
     */
    private Display display;

    /**
     *
     * @param eng engine whose Display instance is used
     */
    public TimedAlert(EditorEngine eng) {
        // No title here; each show method sets its own.
        super(null);
        engine = eng;
        display = engine.getDisplay();
        // The alert handles its own commands, so every press on it comes to commandAction below.
        this.setCommandListener(this);
    }

    public void createCommands() {
        try {
            // Labels come from TextLoader entries 90, 179 and 91, so loadTexts must have run
            // first; an exception leaves the later command fields null, because the catch is
            // empty.
            primaryCommand = new Command(TextLoader.getText(90), Command.SCREEN, 1,
                    engine.loadCenterIcon(1));
            closeCommand = new Command(TextLoader.getText(179), Command.SCREEN, 1,
                    engine.loadCenterIcon(1));
            secondaryCommand = new Command(TextLoader.getText(91), Command.SCREEN, 2,
                    engine.loadCenterIcon(1));
            // The back command has an empty label and no icon.
            dismissCommand = new Command("", null, Command.BACK, 2);
        } catch (Exception ex) {
        }

    }

    public void showMessage(String title, String message, Displayable returnTo,
            AlertType type, Image image) {

        // The wait below is measured from this instant: shown at a clock of 1000, it ends once the
        // clock reads 3000 or more, or sooner if commandAction rewinds shownAt.
        shownAt = System.currentTimeMillis();
        this.returnTo = (returnTo == null ? this : returnTo);

        setTitle(title);
        setImage(image);
        setType(type);


        setString(null);
        setString(message);
        // Removes commands left by a confirmation or an earlier message before this message's own
        // are added.
        clearCommands();

        // A timed message offers only close and back, never the confirmation choices.
        addCommand(closeCommand);
        addCommand(dismissCommand);

        // The caller's thread stays in the loop below until 2000 ms have passed since shownAt, and
        // only then is the given target shown.
        display.setCurrent(this);
        while (System.currentTimeMillis() - shownAt < 2000);
        // A null target sets no screen (setCurrent(null) may put the application in the
        // background), so the alert stays current unless it was closed meanwhile.
        if (returnTo != null)
            display.setCurrent(returnTo);
    }

    /**
     * Returns true right after making the alert current, without waiting; the user's choice is
     * handled later in commandAction according to engine.currentScreen.
     */
    public boolean askConfirm(String title, String message, Image image) {
        setTitle(title);
        setImage(image);
        setType(AlertType.CONFIRMATION);


        setString(null);
        setString(message);
        clearCommands();

        // No close command is added here, so a close press can come only from a timed message.
        addCommand(primaryCommand);
        addCommand(secondaryCommand);
        addCommand(dismissCommand);

        display.setCurrent(this);
        return true;
    }

    /**
     * dismissCommand is left in place, so it stays on the alert from one call to the next.
     */
    private void clearCommands() {
        removeCommand(closeCommand);
        removeCommand(primaryCommand);
        removeCommand(secondaryCommand);
    }

    public void commandAction(javax.microedition.lcdui.Command cmd, Displayable d) {
        // Any exception from the engine ends up in the empty catch at the end, and steps already
        // taken, such as removed commands, stay done.
        try {
            // Ignore commands while no screen is current
            if (engine.currentScreen <= -1) {
                return;
            }
            // Close the timed message
            if (cmd == closeCommand) {
                // With shownAt 2000 ms back, the elapsed-time test in showMessage is already met,
                // so its wait loop stops at its next check.
                shownAt = System.currentTimeMillis() - 2000;
                // The canvas is set only if something else is current; after that, close matches
                // none of the checks below, so nothing more happens.
                if (display.getCurrent() != engine.canvas) {
                    display.setCurrent(engine.canvas);
                }
            }
            if (cmd == primaryCommand) {
                // Both choices are removed before the switch, so the alert no longer offers them
                // once the state changes.
                removeCommand(primaryCommand);
                removeCommand(secondaryCommand);
                switch (engine.currentScreen) {
                    // Nearly every case passes a fixed target and its own case value to
                    // advanceState, then shows the canvas; for example, primary on 793 calls
                    // advanceState(354, 793) and then showCanvas.
                    case 793:
                        engine.advanceState((short) 354, (short) 793);
                        engine.showCanvas();
                        break;
                    case 794:
                        engine.advanceState((short) 360, (short) 794);
                        engine.showCanvas();
                        break;
                    case 795:
                        engine.advanceState((short) 399, (short) 795);
                        engine.showCanvas();
                        break;
                    case 796:
                        engine.advanceState((short) 358, (short) 796);
                        engine.showCanvas();
                        break;
                    case 797:
                        // 797 alone uses tryAdvance instead of advanceState, then removes the
                        // canvas commands and sets the center key icon to icon 3 before showing
                        // the canvas.
                        engine.tryAdvance((short) 756, (short) 797);
                        engine.removeCanvasCommands();
                        engine.canvas.setCenterKeyIcon(engine.loadCenterIcon(3));
                        engine.showCanvas();
                        break;
                    case 798:                          
                        engine.advanceState((short) 601, (short) 798);
                        engine.showCanvas();
                        break;
                    case 799:
                        engine.advanceState((short) 752, (short) 799);
                        engine.showCanvas();
                        break;
                    case 800:
                        engine.advanceState((short) 750, (short) 800);
                        engine.showCanvas();
                        break;
                    case 801:
                        engine.advanceState((short) 690, (short) 801);
                        engine.showCanvas();
                        break;
                    case 802:
                        // The text box commands must be removed before leaving the settings form;
                        // no canvas is shown here. A message that was not sent goes to the error
                        // (636) instead.
                        engine.advanceState(engine.settingsForm.sendMms() ? (short) 619 : (short) 636, (short) 802);
                        break;
                    case 803:
                        engine.advanceState((short) 349, (short) 803);
                        engine.showCanvas();
                        break;
                    case 804:
                        engine.advanceState((short) 349, (short) 804);
                        engine.showCanvas();
                        break;
                    case 805:
                        engine.advanceState((short) 349, (short) 805);
                        engine.showCanvas();
                        break;
                    // 806 and 808 to 814 change state without showing the canvas.
                    case 806:
                        engine.advanceState((short) 344, (short) 806);
                        break;
                    case 807:
                        // Sets engine.cancelRequested before the change and, unlike the other
                        // cases, passes engine.currentScreen, which is 807 here, as the second
                        // argument; 803 to 805 share the same target, 349.
                        engine.cancelRequested = true;
                        engine.advanceState((short) 349, engine.currentScreen);
                        engine.showCanvas();
                        break;
                    case 808:
                        engine.advanceState((short) 63, (short) 808);
                        break;
                    case 809:
                        engine.advanceState((short) 350, (short) 809);
                        break;
                    case 810:
                        engine.advanceState((short) 352, (short) 810);
                        break;
                    case 811:
                        engine.advanceState((short) 356, (short) 811);
                        break;
                    case 812:
                        engine.advanceState((short) 451, (short) 812);
                        break;
                    case 813:
                        engine.advanceState((short) 453, (short) 813);
                        break;
                    case 814:
                        // Commands are disabled before the change to 695.
                        engine.disableCommands();
                        engine.advanceState((short) 695, (short) 814);
                        break;
                    default:
                        // Any screen without a case, such as 815, 816 or a value from 0 to 792,
                        // quits the application on the primary choice.
                        engine.midlet.quit();
                        break;
                }
            } else {
                
                // The secondary choice mostly leads elsewhere than primary on the same screen; for
                // example, 793 goes to 96 instead of 354.
                if (cmd == secondaryCommand) {
                    removeCommand(primaryCommand);
                    removeCommand(secondaryCommand);
                    switch (engine.currentScreen) {
                        case 793:
                            // Screens 793 to 796 and 809 to 813 deactivate the session layer
                            // before the change.
                            engine.session.layer.setActive(false);
                            engine.advanceState((short) 96, (short) 793);                           
                            engine.showCanvas();
                            break;
                        case 794:
                            engine.session.layer.setActive(false);
                            engine.advanceState((short) 729, (short) 794);                           
                            engine.showCanvas();
                            break;
                        case 795:
                            engine.session.layer.setActive(false);
                            engine.advanceState((short) 728, (short) 795);                           
                            engine.showCanvas();
                            break;
                        case 796:
                            engine.session.layer.setActive(false);
                            engine.advanceState((short) 92, (short) 796);                           
                            engine.showCanvas();
                            break;
                        case 797:
                            // 797 goes back to 5, the same target that back gives on this screen.
                            engine.advanceState((short) 5, (short) 797);
                            engine.showCanvas();
                            break;
                        case 798:
                            engine.advanceState((short) 38, (short) 798);
                            break;
                        case 799:
                            // The target is read from engine.playbackReturn at the moment of the
                            // press, not fixed; 800 likewise uses engine.playbackFrom.
                            engine.advanceState(engine.playbackReturn, (short) 799);
                            engine.showCanvas();
                            break;
                        case 800:
                            engine.advanceState(engine.playbackFrom, (short) 800);                            
                            engine.showCanvas();
                            break;
                        case 801:
                            engine.advanceState((short) 681, (short) 801);
                            engine.showCanvas();
                            break;
                        case 802:
                            engine.advanceState((short) 783, (short) 802);
                            break;
                        case 803:
                            // 648 when engine.isFromCamera() is true, 828 otherwise; the canvas is
                            // shown in both cases.
                            if(engine.isFromCamera())
                                engine.advanceState((short) 648, (short) 803);
                            else
                                engine.advanceState((short) 828, (short) 803);
                            engine.showCanvas();
                            break;
                        case 804:
                            // Leaves Bluebox or Morph mode, clearing the flags for that mode and
                            // the processing flag before the change.
                            engine.removeEditCommands();
                            // Only one mode's state is cleared: the blueboxMode branch also
                            // removes the record commands, and the other branch removes the list
                            // commands.
                            if (engine.blueboxMode) {
                                engine.removeRecordCommands();
                                engine.blueboxMode = false;
                                engine.previewing = false;
                                engine.cropMode = false;
                            } else {
                                engine.removeListCommands();
                                engine.morphMode = false;
                                engine.keepOpen = false;
                            }
                            engine.processing = false;
                            // 804, 805, 806 and 815 all go to 158 on this choice.
                            engine.advanceState((short) 158, (short) 804);
                            break;
                        case 805:
                            engine.advanceState((short) 158, (short) 805);
                            break;
                        case 806:
                            engine.advanceState((short) 158, (short) 806);
                            break;
                        case 807:
                            engine.advanceState((short) 635, (short) 807);
                            break;
                        case 808:
                            engine.advanceState((short) 247, (short) 808);
                            break;
                        case 809:
                            engine.session.layer.setActive(false);
                            engine.advanceState((short) 56, (short) 809);
                            break;
                        case 810:
                            engine.session.layer.setActive(false);
                            engine.advanceState((short) 600, (short) 810);
                            break;
                        case 811:
                            engine.session.layer.setActive(false);
                            engine.advanceState((short) 695, (short) 811);
                            engine.showCanvas();
                            break;
                        case 812:
                            engine.session.layer.setActive(false);
                            engine.advanceState((short) 212, (short) 812);
                            engine.showCanvas();
                            break;
                        case 813:
                            engine.session.layer.setActive(false);
                            engine.advanceState((short) 641, (short) 813);
                            engine.showCanvas();
                            break;
                        case 814:
                            engine.advanceState((short) 38, (short) 814);
                            break;
                        case 815:
                            engine.advanceState((short) 158, (short) 815);
                            break;
                        case 816:
                            engine.advanceState((short) 38, (short) 816);
                            break;
                        default:
                            // Screens without a case act only while engine.overwriteFlag is set:
                            // they change to 38 from the current screen, and the flag is cleared
                            // only after that change; with the flag clear, the choice does
                            // nothing.
                            if (engine.overwriteFlag) {
                                engine.advanceState((short) 38, engine.currentScreen);
                                engine.overwriteFlag = false;
                            }
                            break;
                    }
                } else {
                    if (cmd == dismissCommand) {
                        // Back removes both choices and the close command, and rewinds shownAt so
                        // a running showMessage wait ends.
                        removeCommand(primaryCommand);
                        removeCommand(secondaryCommand);
                        removeCommand(closeCommand);

                        shownAt = System.currentTimeMillis() - 2000;
                        // Most cases return right after their change, so only 797 and 801, which
                        // break, reach the lines after the switch; 806 and any screen without a
                        // case fall to the default and change nothing.
                        switch (engine.currentScreen) {
                            case 793:
                                // Most screens go to 38 on back.
                                engine.advanceState((short) 38, (short) 793);
                                return;
                            case 794:
                                engine.advanceState((short) 38, (short) 794);
                                return;
                            case 795:
                                engine.advanceState((short) 38, (short) 795);
                                return;
                            case 796:
                                engine.advanceState((short) 38, (short) 796);
                                return;
                            case 797:
                                // 797 changes to 5 and shows the canvas, then breaks, so it also
                                // runs the change to 681 below; back on 797 therefore makes two
                                // state changes.
                                engine.advanceState((short) 5, (short) 797);
                                engine.showCanvas();
                                break;
                            case 798:
                                engine.advanceState((short) 38, (short) 798);
                                return;
                            case 799:
                                engine.advanceState(engine.playbackReturn, (short) 799);
                                engine.showCanvas();
                                return;
                            case 800:
                                engine.advanceState(engine.playbackFrom, (short) 800);
                                engine.showCanvas();
                                return;
                            case 801:
                                // 801 changes nothing in the switch and relies on the lines after
                                // it.
                                break;
                            case 802:
                                engine.advanceState((short) 783, (short) 802);
                                return;
                            case 803:
                                engine.advanceState((short) 38, (short) 803);
                                return;
                            case 804:
                                engine.advanceState((short) 38, (short) 804);
                                return;
                            case 805:
                                engine.advanceState((short) 38, (short) 805);
                                return;
                            case 807:
                                engine.advanceState((short) 38, (short) 807);
                                return;
                            case 808:
                                // 808 is the only screen whose back leads to 417.
                                engine.advanceState((short) 417, (short) 808);
                                return;
                            case 809:
                                engine.advanceState((short) 38, (short) 809);
                                return;
                            case 810:
                                engine.advanceState((short) 38, (short) 810);
                                return;
                            case 811:
                                engine.advanceState((short) 38, (short) 811);
                                return;
                            case 812:
                                engine.advanceState((short) 38, (short) 812);
                                return;
                            case 813:
                                engine.advanceState((short) 38, (short) 813);
                                return;
                            case 814:
                                engine.advanceState((short) 38, (short) 814);
                                return;
                            case 815:
                                // 815 goes to 158 on back, the same as on the secondary choice.
                                engine.advanceState((short) 158, (short) 815);
                                return;
                            case 816:
                                engine.advanceState((short) 38, (short) 816);
                                return;
                            default:
                                return;
                        }
                        // Reached from screens 797 and 801
                        engine.advanceState((short) 681, (short) 801);                               
                        // For 797, this is the second showCanvas of the same press.
                        engine.showCanvas();
                    }
                }
            }
        } catch (Exception ex) {
        }
    }
}
