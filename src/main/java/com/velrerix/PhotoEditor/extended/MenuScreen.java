/*
 * Runs one Siemens XList that is refilled for many menus of a photo editor. Each show method
 * clears the rows and commands, appends labels fetched by number from TextLoader, picks the
 * highlighted row, writes a position into the headline and adds the commands for that menu. The
 * list type given to the constructor decides which commands and label arrays exist: an IMPLICIT
 * list gets the main set, and an EXCLUSIVE list gets the done, OK, font size and view mode parts.
 * commandAction answers a row choice by comparing the row text with those labels and answers a
 * command by comparing references. It then moves AppController on through changeState and static
 * fields such as confirmState, and sets flags on the controller instance. startMenuIndex and
 * fontSizeIndex carry the last choice from commandAction back into the next showStartMenu or
 * showFontSizeMenu, and highlightStateChanged keeps the headline position in step as the highlight
 * moves.
 */
package com.velrerix.PhotoEditor.extended;

import com.siemens.mp.lcdui.Command;
import com.siemens.mp.lcdui.XList;
import com.siemens.mp.lcdui.XListStateListener;
import com.velrerix.Framework.utils.TextLoader;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * One instance is its own command listener and highlight listener, so every menu it shows is
 * answered by commandAction on this same object. The label arrays and command fields are shared by
 * all show methods and by commandAction, and the constructor must build them before any of those
 * run.
 */
public class MenuScreen extends XList implements CommandListener, XListStateListener {
    /**
     * Set once by the constructor; every show method and commandAction read controller state and
     * call back through it.
     */
    private AppController app = null;
    /**
     * Taken from the controller in the constructor. showMainMenu is the only shown method that
     * makes this list current itself; the others leave that to their caller.
     */
    Display display;
    /**
     * Built by initStringArrays only on an IMPLICIT list. On any other list type these stay null,
     * and a method that indexes them throws inside its try and stops with the list only partly
     * rebuilt.
     */
    String[] modeItems;
    String[] sourceItems;
    String[] startItems;
    String[] editItems;
    String[] filterItems;
    String[] rotateFlipItems;
    String[] toolItems;
    String[] voiceMemoItems;
    /**
     * Index into startItems (0 to 8), not a row. commandAction writes it when a start item is
     * chosen, and showStartMenu turns it into a row to highlight. The default 0 highlights the
     * first row.
     */
    int startMenuIndex = 0;
    /**
     * Row index into fontSizeItems, 0 to 2 while that menu has three rows; doneCommand copies the
     * selected row here.
     */
    int fontSizeIndex = 1;
    /**
     * Built by initPageItems only on an EXCLUSIVE list, so showFontSizeMenu and showDisplayMenu
     * need a list of that type.
     */
    String[] fontSizeItems;
    String[] viewModeItems;
    /**
     * Each list builds its own Command objects, and commandAction compares them by reference, so a
     * command matches only on the list that created it. On an IMPLICIT list doneCommand and
     * okCommand stay null. On an EXCLUSIVE list only doneCommand, okCommand, helpCommand and
     * backCommand are built.
     */
    public Command backCommand,
            helpCommand,
            folderCommand,
            chooseCommand,
            thumbnailsCommand,
            nextCommand,
            newCommand,
            exitModeCommand,
            openCommand,
            quitCommand,
            doneCommand,
            okCommand,
            menuCommand;

    /**
     * The title is left null for a show method to set, and listType and the controller's
     * listConfig go straight to the XList. For a type other than IMPLICIT or EXCLUSIVE no command
     * or label is built, but the listeners are still registered.
     */
    public MenuScreen(AppController app, int listType) {
        super(null, listType, app.listConfig);
        try {
            this.app = app;
            display = app.getDisplay();
            if (listType == XList.IMPLICIT) {
                initCommands();
                initStringArrays();
            }
            // An EXCLUSIVE list gets its own helpCommand and backCommand, which replace the main
            // ones, plus doneCommand, okCommand and the font size and view mode item arrays.
            if (listType == XList.EXCLUSIVE) {
                initSecondaryCommands();
                initPageItems();
            }
            // Registration comes last in the try, so if building a command or label throws, the
            // exception is swallowed and these listeners are never set.
            setCommandListener(this);
            setXListStateListener(this);
        } catch (Exception e) {
        }
    }

/**
 * Initializing the various commands
 *
 * The commands are shared by all the items of the menu.
 *
 */

    void initCommands() {
        // The main command set is built only for the IMPLICIT list. Several commands share a
        // label: quitCommand and exitModeCommand both use string 238, and menuCommand uses the same
        // label as okCommand.
        backCommand = new Command(TextLoader.getText(245), null, Command.BACK, 0);
        // The help and thumbnails commands use the four-argument form with an icon from
        // app.getCenterIcon, while back, next and new pass null as the second argument and carry
        // no icon. This helpCommand has priority 16; the EXCLUSIVE list's own helpCommand has
        // priority 2.
        helpCommand = new Command(TextLoader.getText(6), Command.SCREEN, 16, app.getCenterIcon(3));
        chooseCommand = new Command(TextLoader.getText(73), null, Command.SCREEN, 1, app.getCenterIcon(1));
        folderCommand = new Command(TextLoader.getText(87), null, Command.SCREEN, 1, app.getCenterIcon(1));
        thumbnailsCommand = new Command(TextLoader.getText(5), Command.SCREEN, 2, app.getCenterIcon(3));
        nextCommand = new Command(TextLoader.getText(114), null, Command.SCREEN, 2);
        // exitModeCommand is a CANCEL command that updateCommandsForState offers only in state
        // 646. commandAction acts on it only in state 647, where it clears bluebox mode.
        exitModeCommand = new Command(TextLoader.getText(238), Command.CANCEL, 17, app.getCenterIcon(3));
        newCommand = new Command(TextLoader.getText(115), null, Command.SCREEN, 6);
        openCommand = new Command(TextLoader.getText(2), Command.SCREEN, 3, app.getCenterIcon(5));
        // showStartMenu offers quitCommand when no image is open. commandAction then makes the
        // same move, state 634 with 18, that backCommand makes from state 18 without an image.
        quitCommand = new Command(TextLoader.getText(238), null, Command.BACK, 0);
        menuCommand = new Command(TextLoader.getText(179), Command.SCREEN, 1, app.getCenterIcon(1));
    }

    void initSecondaryCommands() {
        // doneCommand is added only by showFontSizeMenu, and okCommand only by showDisplayMenu and
        // showOptionsMenu. commandAction handles okCommand through a switch on the current state.
        doneCommand = new Command(TextLoader.getText(85), Command.SCREEN, 1, app.getCenterIcon(1));
        okCommand = new Command(TextLoader.getText(179), Command.SCREEN, 3, app.getCenterIcon(1));

        // This replaces any helpCommand built earlier, so commandAction's helpCommand check on this
        // list matches only this instance.
        helpCommand = new Command(TextLoader.getText(6), Command.SCREEN, 2, app.getCenterIcon(3));

        // A new back instance as well, so backCommand on this list is not the IMPLICIT list's
        // object even though the labels match.
        backCommand = new Command(TextLoader.getText(245), null, Command.BACK, 0);

    }

    /**
     * menuCommand, doneCommand and okCommand are not removed here; clearNavCommands handles the
     * last three-command group instead.
     */
    void removeAllCommands() {
        // Every show method that uses the main command set calls this, so commands from the
        // previous menu do not stay on screen. doneCommand, okCommand and menuCommand are cleared
        // only by clearNavCommands.
        removeCommand(backCommand);
        removeCommand(helpCommand);
        removeCommand(chooseCommand);
        removeCommand(folderCommand);
        removeCommand(thumbnailsCommand);
        removeCommand(nextCommand);
        removeCommand(exitModeCommand);
        removeCommand(newCommand);
        removeCommand(openCommand);
        removeCommand(quitCommand);
    }

/**
 * Initializing the various StringArrays
 *
 * Initialise the various String arrays to be used in the menu.
 *
 */

    void initStringArrays() {
        // commandAction maps modeItems[1] to state 663 with center key 3 and a cleared
        // pickedColor. It maps modeItems[0] to state 660 with changeColorCommand on the editor
        // canvas.
        modeItems = new String[]
                {
                        TextLoader.getText(120),
                        TextLoader.getText(266)
                };
        // sourceItems[1] has label 113, the same text as startItems[4]. In commandAction the
        // startItems[4] test comes first and applies while blueboxMode is false, so in that case a
        // row with this text sets startMenuIndex to 4 instead of photoSource. Only with
        // blueboxMode true does it reach the photoSource branch.
        sourceItems = new String[]
                {
                        TextLoader.getText(96),
                        TextLoader.getText(113)

                };
        // Index 4 is never shown by showStartMenu, but commandAction still tests for it. Indexes 0,
        // 6 and 8 reuse the labels 2, 6 and 238, which also label commands.
        startItems = new String[]
                {
                        TextLoader.getText(2),
                        TextLoader.getText(108),
                        TextLoader.getText(130),
                        TextLoader.getText(232),
                        TextLoader.getText(113),
                        TextLoader.getText(139),
                        TextLoader.getText(6),
                        TextLoader.getText(187),
                        TextLoader.getText(238)
                };
        // Same labels as rows 1 to 4 of showEditMenu. commandAction tests those labels with
        // TextLoader.getText directly, so a row from this array takes the same branch as the edit
        // menu row with that text.
        editItems = new String[]
                {
                        TextLoader.getText(39),
                        TextLoader.getText(40),
                        TextLoader.getText(41),
                        TextLoader.getText(42)
                };
        // In commandAction, filterItems[0] leads to state 106, and filterItems[1] presets
        // levelGauge to 7 and leads to 353. Indexes 2 to 6 all lead to 629, and each choice passes
        // 8 as the second state.
        filterItems = new String[]
                {
                        TextLoader.getText(53),
                        TextLoader.getText(60),
                        TextLoader.getText(63),
                        TextLoader.getText(64),
                        TextLoader.getText(65),
                        TextLoader.getText(66),
                        TextLoader.getText(67)
                };
        // Indexes 0 to 2 all lead to state 621 and differ only in flag: 0 sets
        // rotateRightRequested, 2 sets rotateLeftRequested and 1 sets neither. Index 3 leads to
        // 440 and index 4 to 441.
        rotateFlipItems = new String[]
                {
                        TextLoader.getText(9),
                        TextLoader.getText(10),
                        TextLoader.getText(11),
                        TextLoader.getText(12),
                        TextLoader.getText(13)
                };
        // Indexes 0, 1 and 4 all lead to state 828 with 696 and differ only in the controller flag
        // they set. Index 2 leads to 279, index 3 to 78, and index 5 to 902 or 900 depending on
        // whether the sound recorder is active.
        toolItems = new String[]
                {
                        TextLoader.getText(20),
                        TextLoader.getText(21),
                        TextLoader.getText(22),
                        TextLoader.getText(23),
                        TextLoader.getText(24),
                        TextLoader.getText(248)
                };
        // voiceMemoItems[1] uses label 73, the same text as chooseCommand. Both voice memo rows
        // set voiceMemoMode and pass 901 as the second state.
        voiceMemoItems = new String[]
                {
                        TextLoader.getText(222),
                        TextLoader.getText(73)
                };
    }

    /**
     * Called only for an EXCLUSIVE list. The three font size labels 31 to 33 are the same texts
     * that showOptionsMenu appends directly for brush size.
     */
    void initPageItems() {
        fontSizeItems = new String[]
                {
                        TextLoader.getText(31),
                        TextLoader.getText(32),
                        TextLoader.getText(33)
                };
        viewModeItems = new String[]
                {
                        TextLoader.getText(16),
                        TextLoader.getText(17)
                };
    }

/**
 * Utility methods to show various types of menuitems
 * <p/>
 * showItems- shows all the items passed as an argument.
 * <p/>
 * showItemsExceptSecond- shows the items passed as an argument, leaving out the second one.
 * <p/>
 * showItemsWithOptionalLast- leaves out the last item when there is no image title.
 *
 */

    public void showItems(String title, String[] items) {
        // Rows are appended in array order, so row i is items[i]. updateCommandsForState runs
        // after removeAllCommands, so the commands shown depend only on
        // AppController.currentState; in a state it does not list, none of the commands removed
        // above are put back. The headline starts at "1", and highlightStateChanged updates it as
        // the highlight moves.
        try {
            removeAllCommands();
            deleteAll();
            setTitle(title);
            for (int i = 0; i < items.length; i++) {
                append(items[i], null);
            }
            updateCommandsForState();
            com.siemens.mp.lcdui.Displayable.setHeadlineRightText(this, Integer.toString(1));
        } catch (Exception ex) {
        }
    }

    /**
     * For items {A, B, C} the rows are A and C, so row 1 holds items[2]. commandAction matches
     * rows by text, so the gap does not change what a choice does.
     */
    public void showItemsExceptSecond(String title, String[] items) {
        try {
            removeAllCommands();
            deleteAll();
            setTitle(title);
            for (int i = 0; i < items.length; i++) {
                if (i != 1) {
                    append(items[i], null);
                }
            }
            updateCommandsForState();
            com.siemens.mp.lcdui.Displayable.setHeadlineRightText(this, Integer.toString(1));
        } catch (Exception ex) {
        }
    }

    /**
     * Unlike showItems and showItemsExceptSecond, this leaves the headline text as the previous
     * menu set it.
     */
    public void showItemsWithOptionalLast(String title, String[] items) {
        try {
            removeAllCommands();
            deleteAll();
            setTitle(title);
            int len = items.length;
            // This compares references, not contents, so it is true only when currentText is the
            // same string instance as the literal. Zero items makes len −1, and the loop then
            // appends nothing.
            if (app.currentText == "") {
                len -= 1;
            }
            // For three items with the empty-string case taken, len is 2 and only items[0] and
            // items[1] are shown.
            for (int i = 0; i < len; i++) {
                append(items[i], null);
            }
            updateCommandsForState();
        } catch (Exception ex) {
        }
    }

/**
 * Displays different Menus.
 * <p/>
 * showStartMenu- displays the settings menu.
 * <p/>
 * showMainMenu- displays the main menu.
 * <p/>
 * showEditMenu- displays the edit menu.
 * <p/>
 * showBlendMenu- displays the blend menu.
 *
 */

    public void showStartMenu() {
        // Adds only backCommand or quitCommand and does not call updateCommandsForState, so the
        // start menu's commands do not depend on the current state.
        try {
            removeAllCommands();
            deleteAll();
            setTitle(TextLoader.getText(1));
            // Index 4 is skipped, so for i ≥ 5 the row index is i−1. startMenuIndex is an array
            // index, so it is turned into the row before it is selected and shown.
            for (int i = 0; i < startItems.length; i++) {
                if (i != 4) {
                    append(startItems[i], null);
                }
            }
            // For example, startMenuIndex 8 (the last item) gives row 7 and headline "8", while 3
            // gives row 3 and headline "4".
            int row = startMenuIndex > 4 ? startMenuIndex - 1 : startMenuIndex;
            setSelectedIndex(row, true);
            // With an image open, commandAction's backCommand case for state 18 returns to the
            // editor and restores its title. Without one, quitCommand leads to state 634.
            if (app.imageOpened) {
                addCommand(backCommand);
            } else {
                addCommand(quitCommand);
            }
            com.siemens.mp.lcdui.Displayable.setHeadlineRightText(this, Integer.toString(row + 1));
        } catch (Exception ex) {
        }
    }

    /**
     * Unlike the other show methods this has no try, so an exception reaches the caller, and it
     * makes the list current itself. Row positions shift with extendedFeatures: with the flag off
     * there are three rows and label 82 is row 1. commandAction matches by text, so the shift does
     * not change what a row does.
     */
    public void showMainMenu() {
        deleteAll();
        removeAllCommands();
        setTitle(TextLoader.getText(190));
        append(TextLoader.getText(19), null);
        if (AppController.midlet.extendedFeatures) {
            append(TextLoader.getText(68), null);
        }
        append(TextLoader.getText(82), null);
        // Label 238 equals startItems[8], so choosing this row runs commandAction's startItems[8]
        // branch.
        append(TextLoader.getText(238), null);
        addCommand(backCommand);
        com.siemens.mp.lcdui.Displayable.setHeadlineRightText(this, Integer.toString(1));
        display.setCurrent(this);
    }

    /**
     * Returns the list itself so the caller can use it directly. Rows 38, 39 to 42, 207 and 43
     * each have their own branch in commandAction. The commands are fixed to back and help rather
     * than taken from updateCommandsForState.
     */
    public XList showEditMenu(String title) {
        try {
            removeAllCommands();
            deleteAll();
            setTitle(title);
            append(TextLoader.getText(38), null);
            append(TextLoader.getText(39), null);
            append(TextLoader.getText(40), null);
            append(TextLoader.getText(41), null);
            append(TextLoader.getText(42), null);
            append(TextLoader.getText(207), null);
            append(TextLoader.getText(43), null);
            addCommand(backCommand);
            addCommand(helpCommand);
            com.siemens.mp.lcdui.Displayable.setHeadlineRightText(this, Integer.toString(1));
        } catch (Exception ex) {
        }
        return this;
    }

    public void showBlendMenu() {
        try {
            removeAllCommands();
            deleteAll();
            setTitle(TextLoader.getText(134));
            append(TextLoader.getText(135), null);
            append(TextLoader.getText(137), null);
            append(TextLoader.getText(136), null);
            addCommand(helpCommand);
            addCommand(backCommand);
            // blendPercent is 25, 50 or 75, so dividing by 25 gives a 1-based row. For example, 50
            // becomes row "2" and selected index 1. The rows are appended as 135, 137 and 136,
            // which is the order commandAction maps to 25, 50 and 75.
            com.siemens.mp.lcdui.Displayable.setHeadlineRightText(this, Integer.toString(app.blendPercent / 25));
            // A blendPercent outside 25 to 75 gives a row outside 0 to 2. setSelectedIndex then
            // throws and the catch swallows it, and the commands and headline already set remain.
            setSelectedIndex((app.blendPercent / 25) - 1, true);
        } catch (Exception ex) {
        }
    }

    /**
     * Uses clearNavCommands rather than removeAllCommands, so it expects an EXCLUSIVE list, where
     * fontSizeItems, doneCommand and the secondary backCommand exist. On an IMPLICIT list
     * fontSizeItems is null, and the method stops at the first append.
     */
    public void showFontSizeMenu() {
        try {
            clearNavCommands();
            deleteAll();
            setTitle(TextLoader.getText(28));

            append(fontSizeItems[0], null);
            append(fontSizeItems[1], null);
            append(fontSizeItems[2], null);
            // fontSizeIndex starts at 1, so the middle entry is selected until doneCommand stores a
            // new choice.
            setSelectedIndex(fontSizeIndex, true);

            addCommand(doneCommand);
            addCommand(backCommand);
            // With the default fontSizeIndex of 1, the headline reads "2".
            com.siemens.mp.lcdui.Displayable.setHeadlineRightText(this, Integer.toString(fontSizeIndex + 1));
        } catch (Exception ex) {
        }

    }

    /**
     * Removes only the three EXCLUSIVE-list commands. Any exception from removal is swallowed, so
     * the calling show method carries on.
     */
    void clearNavCommands() {
        try {
            removeCommand(okCommand);
            removeCommand(doneCommand);
            removeCommand(menuCommand);
        } catch (Exception ex) {
        }
    }

    /**
     * Zoom mode 1 highlights the second view mode row, and any other value highlights the first.
     * The headline is set to "1" in both cases until the highlight moves.
     */
    public void showDisplayMenu() {
        try {
            clearNavCommands();
            deleteAll();
            setTitle(TextLoader.getText(15));

            append(viewModeItems[0], null);
            append(viewModeItems[1], null);
            if (app.editorEngine.getZoomMode() != 1) {
                setSelectedIndex(0, true);
            } else {
                setSelectedIndex(1, true);
            }
            // commandAction acts on okCommand only in states 626, 743, 744 and 745; in any other
            // state it does nothing.
            addCommand(okCommand);
            addCommand(helpCommand);
            addCommand(backCommand);
            com.siemens.mp.lcdui.Displayable.setHeadlineRightText(this, Integer.toString(1));
        } catch (Exception ex) {
        }
    }

    /**
     * The rows use the same labels 31 to 33 as fontSizeItems but are appended from TextLoader
     * directly, and the highlighted row comes from app.brushSizeIndex.
     */
    public void showOptionsMenu() {
        try {

            clearNavCommands();
            deleteAll();
            setTitle(TextLoader.getText(51));

            append(TextLoader.getText(31), null);
            append(TextLoader.getText(32), null);
            append(TextLoader.getText(33), null);
            // brushSizeIndex is used directly as a row index and must be 0–2; anything else
            // throws, the exception is swallowed, and the commands are never added.
            setSelectedIndex(app.brushSizeIndex, true);
            addCommand(okCommand);
            addCommand(helpCommand);
            addCommand(backCommand);
            // For example, brushSizeIndex 2 gives headline "3".
            com.siemens.mp.lcdui.Displayable.setHeadlineRightText(this, Integer.toString(app.brushSizeIndex + 1));
        } catch (Exception ex) {
        }
    }

    // Adds the commands that belong to the current application state.
    public void updateCommandsForState() {
        // Only states 51 and 312 clear the main commands here, and 620 removes only openCommand.
        // The other states add to whatever the caller left, and in MIDP adding a command already
        // on the list has no effect. States not listed add nothing.
        switch (AppController.currentState) {
            case 51:
                removeAllCommands();
                addCommand(backCommand);
                addCommand(thumbnailsCommand);
                break;
            // States 105, 658 and 695 all get the same help and back pair.
            case 105:
                addCommand(helpCommand);
                addCommand(backCommand);
                break;
            case 312:
                removeAllCommands();
                addCommand(backCommand);
                // Menu 247 gets folderCommand in place of chooseCommand. The two share the
                // same priority and icon.
                if (app.handlerState == 247) {
                    addCommand(folderCommand);
                } else {
                    addCommand(chooseCommand);
                }
                addCommand(thumbnailsCommand);
                break;
            case 620:
                // Removes openCommand in case an earlier state left it on the screen.
                removeCommand(openCommand);
                addCommand(helpCommand);
                addCommand(backCommand);
                break;
            // Of these five commands, commandAction gives nextCommand and exitModeCommand an
            // effect only in state 647, while nextCommand always ends by showing the editor.
            case 646:
                addCommand(helpCommand);
                addCommand(backCommand);
                addCommand(nextCommand);
                addCommand(newCommand);
                addCommand(exitModeCommand);
                break;
            case 658:
                addCommand(helpCommand);
                addCommand(backCommand);
                break;
            case 695:
                addCommand(helpCommand);
                addCommand(backCommand);
                break;
            case 758:
                addCommand(backCommand);
                break;
        }
    }

    /**
     * Method to handle "Command" event on the Menu screen.
     * It switches on the current application state to decide
     * what each command does.
     **/
    public void commandAction(javax.microedition.lcdui.Command c, Displayable d) {
        // Any exception, including one from getString when no row is selected, ends the handler
        // silently. The SELECT chain and the command chain are separate ifs, but SELECT_COMMAND is
        // none of this list's own command objects, so at most one chain acts.
        try {
            if (c.equals(List.SELECT_COMMAND)) {
                // Every branch re-reads the selected text and compares it with equals. The order
                // of the chain decides which one wins when labels overlap: for example,
                // startItems[0], [6] and [8] share text with other menus.
                if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(19))) {
                    // Main menu rows 19 and 82 both go to state 908 with 37 and differ only in the
                    // confirmState written after the call. Row 68 does the same with 444, after
                    // first showing the editor.
                    AppController.changeState((short) 908, (short) 37);
                    AppController.confirmState = 355;
                } else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(68))) {
                    app.showEditor();
                    AppController.changeState((short) 908, (short) 37);
                    AppController.confirmState = 444;
                } else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(82))) {
                    AppController.changeState((short) 908, (short) 37);
                    AppController.confirmState = 349;
                } else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(134))) {
                    // Label 134 is also showBlendMenu's title; a row with this text leads to state
                    // 715, keeping 37 as the second state.
                    AppController.changeState((short) 715, (short) 37);
                } else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(135))) {
                    // Choosing the blend that is already active only moves to state 631.
                    // previousBlend is saved only when the blend actually changes.
                    if (app.blendPercent != 25) {
                        // Example: with blendPercent 50, choosing row 135 makes previousBlend 50
                        // and blendPercent 25, moves to 717 and shows the editor. Choosing 135
                        // again while 25 is active only moves to 631.
                        app.previousBlend = app.blendPercent;
                        app.blendPercent = 25;
                        AppController.changeState((short) 717, AppController.currentState);
                        app.showEditor();
                    } else {
                        AppController.changeState((short) 631, AppController.currentState);
                    }
                } else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(137))) {
                    if (app.blendPercent != 50) {
                        app.previousBlend = app.blendPercent;
                        app.blendPercent = 50;
                        AppController.changeState((short) 717, AppController.currentState);
                        app.showEditor();
                    } else {
                        AppController.changeState((short) 631, AppController.currentState);
                    }
                } else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(136))) {
                    if (app.blendPercent != 75) {
                        app.previousBlend = app.blendPercent;
                        app.blendPercent = 75;
                        AppController.changeState((short) 717, AppController.currentState);
                        app.showEditor();
                    } else {
                        AppController.changeState((short) 631, AppController.currentState);
                    }
                } else if (this.getString(this.getSelectedIndex()).equals(startItems[0])) {
                    // The editor canvas gets label 1, the start menu title, before the state
                    // change. Of the start items, this is the only one that shows the editor.
                    startMenuIndex = 0;
                    app.getEditorCanvas().setTitle(TextLoader.getText(1));
                    AppController.changeState((short) 3, (short) 18);
                    app.showEditor();
                } else if (this.getString(this.getSelectedIndex()).equals(startItems[1])) {
                    // Items 1, 2, 3, 4, 5 and 7 all move to state 3, keeping the current state as
                    // the second argument, and differ only in the startMenuIndex they record. Item
                    // 7 also calls removeToolCommands first.
                    startMenuIndex = 1;
                    AppController.changeState((short) 3, AppController.currentState);
                } else if (this.getString(this.getSelectedIndex()).equals(startItems[2])) {
                    startMenuIndex = 2;
                    AppController.changeState((short) 3, AppController.currentState);
                } else if ((!app.blueboxMode) && this.getString(this.getSelectedIndex()).equals(startItems[4])) {
                    // Skipped when blueboxMode is true, so the same text then falls through to
                    // later tests, including sourceItems[1].
                    startMenuIndex = 4;
                    AppController.changeState((short) 3, AppController.currentState);
                } else if (this.getString(this.getSelectedIndex()).equals(startItems[3])) {
                    startMenuIndex = 3;
                    AppController.changeState((short) 3, AppController.currentState);
                } else if (this.getString(this.getSelectedIndex()).equals(startItems[5])) {
                    startMenuIndex = 5;
                    AppController.changeState((short) 3, AppController.currentState);
                } else if (this.getString(this.getSelectedIndex()).equals(startItems[6])) {
                    // Label 6 is also helpCommand's label. This row makes the same showHelpFor
                    // call as helpCommand and leaves the state unchanged.
                    startMenuIndex = 6;
                    app.settingsScreen.showHelpFor(AppController.currentState);
                } else if (this.getString(this.getSelectedIndex()).equals(startItems[7])) {
                    startMenuIndex = 7;
                    app.removeToolCommands();
                    AppController.changeState((short) 3, AppController.currentState);
                } else if (this.getString(this.getSelectedIndex()).equals(startItems[8])) {
                    // changeState's boolean result picks the path. On true, startMenuIndex records
                    // 8; on false, selectedAction 2 and confirmState 751 are set before the move
                    // to 908 with 37. The exit row of showMainMenu has the same label and lands
                    // here too.
                    if (AppController.changeState((short) 3, (short) 18)) {
                        startMenuIndex = 8;
                    } else {
                        AppController.selectedAction = 2;
                        AppController.confirmState = 751;

                        AppController.changeState((short) 908, (short) 37);
                    }
                } else if (this.getString(this.getSelectedIndex()).equals(sourceItems[1])) {
                    // The source value is the reverse of the array index: item 1 sets mode 0 and
                    // item 0 sets mode 1.
                    app.photoSource = 0;
                    AppController.changeState((short) 649, (short) 647);
                } else if (this.getString(this.getSelectedIndex()).equals(sourceItems[0])) {
                    app.photoSource = 1;
                    // Photo source 1 sets center key 3 and goes to 828 before the editor is shown.
                    // Source 0 goes to 649 without showing the editor here.
                    app.setCenterKey(3);
                    AppController.changeState((short) 828, (short) 647);
                    app.showEditor();
                } else if (this.getString(this.getSelectedIndex()).equals(modeItems[1])) {
                    // Center key 3 and the editor come first, and pickedColor is reset before the
                    // move to 663 with 659.
                    System.out.println("Entered choice 1");
                    app.setCenterKey(3);
                    app.showEditor();
                    // pickedColor −1 clears the current pick before the state change.
                    app.pickedColor = -1;
                    AppController.changeState((short) 663, (short) 659);
                } else if (this.getString(this.getSelectedIndex()).equals(modeItems[0])) {
                    // changeColorCommand is added after removeEditorCommands, and clearAnchor runs
                    // only after the move to 660 with 659.
                    app.showEditor();
                    app.removeEditorCommands();
                    app.getEditorCanvas().addCommand(app.changeColorCommand);
                    app.setCenterKey(1);
                    AppController.changeState((short) 660, (short) 659);
                    app.editorEngine.clearAnchor();
                } else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(43))) {
                    // Row 43 marks the image as modified before the move to 359; row 207 only
                    // moves to 398.
                    app.imageModified = true;
                    AppController.changeState((short) 359, (short) 6);
                } else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(207))) {
                    AppController.changeState((short) 398, (short) 6);
                } else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(42))) {
                    // Rows 39 to 42 follow one pattern. With a pending shape, each moves to its
                    // own state (790, 791, 93 and 91) and shows the editor; without one, all move
                    // to 628 without showing it. Every edit row passes 6 as the second state.
                    if (app.editorEngine.hasPendingShape()) {
                        AppController.changeState((short) 91, (short) 6);
                        app.showEditor();
                    } else {
                        AppController.changeState((short) 628, (short) 6);
                    }
                } else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(41))) {
                    if (app.editorEngine.hasPendingShape()) {
                        AppController.changeState((short) 93, (short) 6);
                        app.showEditor();
                    } else {
                        AppController.changeState((short) 628, (short) 6);
                    }
                } else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(38))) {
                    // Unlike rows 39 to 42, this checks whether the layer is rendered: if it is,
                    // the move is to 357 and the editor is shown; if not, the move is to 627.
                    if (app.editorEngine.layer.isRendered()) {
                        AppController.changeState((short) 357, (short) 6);
                        app.showEditor();
                    } else {
                        AppController.changeState((short) 627, (short) 6);
                    }
                } else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(39))) {
                    if (app.editorEngine.hasPendingShape()) {
                        AppController.changeState((short) 790, (short) 6);
                        app.showEditor();
                    } else {
                        AppController.changeState((short) 628, (short) 6);
                    }
                } else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(40))) {
                    if (app.editorEngine.hasPendingShape()) {
                        AppController.changeState((short) 791, (short) 6);
                        app.showEditor();
                    } else {
                        AppController.changeState((short) 628, (short) 6);
                    }
                } else if (this.getString(this.getSelectedIndex()).equals(filterItems[0])) {
                    AppController.changeState((short) 106, (short) 8);
                } else if (this.getString(this.getSelectedIndex()).equals(filterItems[1])) {
                    // The gauge is preset to 7 before the move to 353, so that state starts from
                    // this value.
                    app.settingsScreen.levelGauge.setValue(7);
                    AppController.changeState((short) 353, (short) 8);
                } else if (this.getString(this.getSelectedIndex()).equals(filterItems[2])) {
                    AppController.changeState((short) 629, (short) 8);
                } else if (this.getString(this.getSelectedIndex()).equals(filterItems[3])) {
                    AppController.changeState((short) 629, (short) 8);
                } else if (this.getString(this.getSelectedIndex()).equals(filterItems[4])) {
                    AppController.changeState((short) 629, (short) 8);
                } else if (this.getString(this.getSelectedIndex()).equals(filterItems[5])) {
                    AppController.changeState((short) 629, (short) 8);
                } else if (this.getString(this.getSelectedIndex()).equals(filterItems[6])) {
                    AppController.changeState((short) 629, (short) 8);
                } else if (this.getString(this.getSelectedIndex()).equals(rotateFlipItems[0])) {
                    // rotateRightRequested is set only after changeState returns; row 2 does the
                    // same with rotateLeftRequested.
                    AppController.changeState((short) 621, AppController.currentState);
                    app.rotateRightRequested = true;
                } else if (this.getString(this.getSelectedIndex()).equals(rotateFlipItems[1])) {
                    AppController.changeState((short) 621, AppController.currentState);
                } else if (this.getString(this.getSelectedIndex()).equals(rotateFlipItems[2])) {
                    AppController.changeState((short) 621, AppController.currentState);
                    app.rotateLeftRequested = true;
                } else if (this.getString(this.getSelectedIndex()).equals(rotateFlipItems[3])) {
                    AppController.changeState((short) 440, AppController.currentState);
                } else if (this.getString(this.getSelectedIndex()).equals(rotateFlipItems[4])) {
                    AppController.changeState((short) 441, AppController.currentState);
                } else if (this.getString(this.getSelectedIndex()).equals(toolItems[0])) {
                    // Every tool row except the last sets center key 3 first. The last only picks
                    // state 902 or 900 from soundRecorder.isActive.
                    app.setCenterKey(3);
                    app.collagePending = true;
                    AppController.changeState((short) 828, (short) 696);
                } else if (this.getString(this.getSelectedIndex()).equals(toolItems[1])) {
                    app.setCenterKey(3);
                    app.shareFlag = true;
                    AppController.changeState((short) 828, (short) 696);
                } else if (this.getString(this.getSelectedIndex()).equals(toolItems[2])) {
                    // editPending is set in every case, but editorEngine.dirty is cleared only in
                    // morph or bluebox mode, before the move to 279.
                    app.setCenterKey(3);
                    app.editPending = true;
                    if (app.morphMode || app.blueboxMode) {
                        app.editorEngine.dirty = false;
                    }
                    AppController.changeState((short) 279, (short) 696);
                } else if (this.getString(this.getSelectedIndex()).equals(toolItems[3])) {
                    // placeSelection runs after the move to 78.
                    app.setCenterKey(3);
                    AppController.changeState((short) 78, (short) 696);
                    app.editorEngine.placeSelection();
                } else if (this.getString(this.getSelectedIndex()).equals(toolItems[4])) {
                    app.setCenterKey(3);
                    app.morphingFlag = true;
                    AppController.changeState((short) 828, (short) 696);
                } else if (this.getString(this.getSelectedIndex()) == toolItems[5]) {
                    if (app.soundRecorder.isActive()) {
                        AppController.changeState((short) 902, (short) 696);
                    } else {
                        AppController.changeState((short) 900, (short) 696);
                    }
                } else if (this.getString(this.getSelectedIndex()) == voiceMemoItems[0]) {
                    // Row 0 changes state before setting voiceMemoMode, while row 1 sets the flag
                    // first and goes to 828; both pass 901.
                    AppController.changeState((short) 762, (short) 901);
                    app.voiceMemoMode = true;
                } else if (this.getString(this.getSelectedIndex()) == voiceMemoItems[1]) {
                    app.voiceMemoMode = true;
                    AppController.changeState((short) 828, (short) 901);
                }
            }
            if (c == thumbnailsCommand) {
                // Switches modeChoice from row 0 to row 1 on the settings screen, then moves to
                // 830 with 832 and shows the wait screen.
                app.setThumbnailsOn(true);
                app.settingsScreen.modeChoice.setSelectedIndex(0, false);
                app.settingsScreen.modeChoice.setSelectedIndex(1, true);
                AppController.changeState((short) 830, (short) 832);
                AppController.showWaitScreen();
            } else if (c == doneCommand) {
                // Storing the selection lets showFontSizeMenu restore it the next time it is
                // opened.
                fontSizeIndex = this.getSelectedIndex();
                // The move to 104 with 33 happens after the index is stored, and then the editor
                // is shown.
                AppController.changeState((short) 104, (short) 33);
                app.showEditor();
            } else if (c == okCommand) {
                // Each handled state moves to its own target and passes itself as the second
                // argument: 626 to 625, 743 to 746, 744 to 747 and 745 to 748.
                switch (AppController.currentState) {
                    case 626:
                        AppController.changeState((short) 625, (short) 626);
                        break;
                    case 743:
                        AppController.changeState((short) 746, (short) 743);
                        break;
                    case 744:
                        AppController.changeState((short) 747, (short) 744);
                        break;
                    case 745:
                        AppController.changeState((short) 748, (short) 745);
                        break;
                }
            } else if (c == folderCommand) {
                // nothing to do for this command here
            } else if (c == backCommand) {
                // States 6, 8, 37, 626 and 696 all go back to 38, each passing itself as the
                // second state. Of the other cases, 744 and 759 also show the editor.
                switch (AppController.currentState) {
                    case 6:
                        AppController.changeState((short) 38, (short) 6);
                        break;
                    case 8:
                        AppController.changeState((short) 38, (short) 8);
                        break;
                    case 18:
                        // With an image open, the editor title is restored from currentText and
                        // the editor is shown. Otherwise the move is to 634, the same as
                        // quitCommand.
                        if (app.imageOpened) {
                            app.getEditorCanvas().setTitle(app.currentText);
                            AppController.changeState((short) 288, (short) 18);
                            app.showEditor();
                        } else {
                            AppController.changeState((short) 634, (short) 18);
                        }
                        break;
                    case 33:
                        AppController.changeState((short) 5, (short) 33);
                        app.showEditor();
                        break;
                    case 37:
                        AppController.changeState((short) 38, (short) 37);
                        break;
                    case 624:
                        AppController.changeState((short) (app.blueboxMode ? 681 : 38), (short) 624);
                        // currentState is read after changeState, so the editor is shown only when
                        // the move left a state other than 38. With blueboxMode true the target is
                        // 681 and the editor appears; with it false the target is 38.
                        if (AppController.currentState != 38) {
                            app.showEditor();
                        }
                        break;
                    case 626:
                        AppController.changeState((short) 38, (short) 626);
                        break;
                    case 647:
                        // Back from state 647 does the same as exitModeCommand: it resets the view
                        // and leaves nested mode.
                        app.removeEditorCommands();
                        app.blueboxMode = false;
                        AppController.changeState((short) 158, (short) 647);
                        break;
                    case 659:
                        AppController.changeState((short) 602, (short) 659);
                        break;
                    case 696:
                        AppController.changeState((short) 38, (short) 696);
                        break;
                    case 716:
                        AppController.changeState((short) 631, (short) 716);
                        break;
                    case 743:
                        AppController.changeState((short) 736, (short) 743);
                        break;
                    case 744:
                        AppController.changeState((short) 916, (short) 744);
                        app.showEditor();
                        break;
                    case 745:
                        AppController.changeState((short) 915, (short) 745);
                        break;
                    case 759:
                        AppController.changeState((short) 760, (short) 759);
                        app.showEditor();
                        break;
                    case 832:
                        AppController.changeState((short) 835, (short) 832);
                        break;
                    case 901:
                        AppController.changeState((short) 695, (short) 901);
                        break;
                }
            } else if (c == nextCommand) {
                switch (AppController.currentState) {
                    case 647:
                        app.removeEditorCommands();
                        // The same mode as the SELECT branch for the same row: row 0 gives mode
                        // 1, row 1 (the camera) mode 0.
                        app.photoSource = 1 - this.getSelectedIndex();
                        // For example, row 1 gives photoSource 0 and state 649, and row 0 gives 1
                        // and state 828.
                        if (app.photoSource == 0) {
                            AppController.changeState((short) 649, (short) 647);
                        } else {
                            AppController.changeState((short) 828, (short) 647);
                        }
                        break;
                }
                // showEditor runs after the switch for every state, including those the switch
                // ignores.
                app.showEditor();
            } else if (c == exitModeCommand) {
                switch (AppController.currentState) {
                    case 647:
                        app.removeEditorCommands();
                        app.blueboxMode = false;
                        AppController.changeState((short) 158, (short) 647);
                        break;
                }
            } else if (c == newCommand) {
                // The state being left is stored in pendingAction before the move to 749.
                AppController.pendingAction = AppController.currentState;
                AppController.changeState((short) 749, AppController.currentState);
            } else if (c == quitCommand) {
                // Always moves to 634 with 18, whatever the current state.
                AppController.changeState((short) 634, (short) 18);
            } else if (c == helpCommand) {
                // The help shown depends only on currentState, not on the highlighted row.
                app.settingsScreen.showHelpFor(AppController.currentState);
            }
        } catch (Exception e) {
        }
    }

/**
 * Handle To Highlight state changed.
 *
 * Display the hilite item number on the right of the menu when the menu changes.
 *
 */
    public void highlightStateChanged(XList list, int index) {
        // The headline shows the 1-based position: index 0 appears as "1". Because of the rows
        // skipped in showStartMenu and showItemsExceptSecond, this is a row position, not an array
        // index.
        com.siemens.mp.lcdui.Displayable.setHeadlineRightText(list, Integer.toString(index + 1));
    }
}
