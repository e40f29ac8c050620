/*
 * Drives a photo-collage wizard on a Siemens MIDP phone: the user picks one of three fixed
 * layouts, moves a selection between its rectangular regions with the arrow keys, and places a
 * camera image into the selected region. Layouts are stored in a 320 by 320 design space.
 * computeRegionRects derives screen-sized copies that drawGrid and drawSelection use.
 * renderCollage draws into the shared AppController.canvasBuffer in design coordinates and passes
 * the result through app.editorEngine into a thumbnail, which drawBackground paints. Flow runs
 * through the static AppController state: handlers call AppController.changeState with numeric
 * states, and updateCommands, showMessage and the navigation code read currentState to choose
 * which commands to attach.
 */
package com.velrerix.PhotoEditor.extended;

import com.siemens.mp.lcdui.Command;
import com.siemens.mp.lcdui.Form;
import com.siemens.mp.lcdui.XList;
import com.velrerix.Framework.utils.TextLoader;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Implements both listener kinds: commandAction(Command, Displayable) serves the list, form, alert
 * and canvas, and commandAction(Command, Item) serves the items on the folder form.
 */
public class CollageScreen implements CommandListener, ItemCommandListener {

    private AppController app;
    private Display display;
    private EditorCanvas canvas;
    Form form;
    Alert alert;
    /**
     * Read and written only through isTransformed and setTransformed; when the last drawn region
     * is selected, true offers undoCommand and false offers rotateFlipCommand.
     */
    private boolean transformed;
    XList list;
    String[] layoutNames;
    StringItem messageItem;
    private StringItem pathItem;
    public TextField folderField;
    ChoiceGroup formatGroup;
    /**
     * Region count of the current layout, set by computeRegionRects; it bounds the loops in
     * findRegionAtRow and findRegionAtBottom.
     */
    private int regionCount;
    /**
     * Index into layouts[layoutIndex]; reset to 0 whenever a layout is chosen from the list.
     */
    private byte selectedRegion = 0;
    /**
     * Region that last received an image in renderCollage, or -1 when nothing has been drawn since
     * the layout was chosen.
     */
    public byte drawnRegion = -1;
    public String[] formats;
    /**
     * For each layout, one {x, y, width, height} rectangle per region in 320 by 320 design
     * coordinates.
     */
    private int[][][] layouts;
    private byte layoutIndex;
    /**
     * Screen-space copies of the current layout's rectangles, in the same order and shape as
     * layouts[layoutIndex]; rebuilt by computeRegionRects.
     */
    private int[][] scaledRegions;
    /**
     * Size of the design square shared by the layouts, the editor engine size and the drawing into
     * canvasBuffer.
     */
    private int designWidth = 320;
    private int designHeight = 320;
    /**
     * Canvas size captured once in the constructor; computeRegionRects scales to these values.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Working values for computeFitSize and its helpers; scaledWidth and scaledHeight become the
     * image size that renderCollage requests.
     */
    private int originalWidth = 0;
    private int originalHeight = 0;
    private int scaledWidth = 0;
    private int scaledHeight = 0;
    private int regionWidth = 0;
    private int regionHeight = 0;
    Command okCommand;
    Command backCommand;
    Command helpCommand;
    Command cancelCommand;
    Command exitCommand;
    Command saveCommand;
    Command applyCommand;
    Command menuCommand;
    Command settingsCommand;
    Command undoCommand;
    Command backToCollageCommand;
    Command saveItemCommand;
    Command toggleFormatCommand;
    Command alertOkCommand;
    Command alertCancelCommand;
    Command rotateFlipCommand;

    public CollageScreen(AppController controller) {
        app = controller;
        display = controller.getDisplay();
        canvas = controller.getEditorCanvas();
        // Registering here lets canvas commands reach this class from the start; updateCommands
        // may later hand the canvas to app instead.
        canvas.setCommandListener(this);
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        // Runs after app is set because building the components reads app.listConfig,
        // app.headlineIcon and the centre icons.
        initComponents();
    }

    private void initComponents() {
        createCommands();

        // Name order matches layouts: entry 0 names layout 0 and so on, and the list selection
        // handler maps each text id back to that same index.
        layoutNames = new String[3];
        layoutNames[0] = TextLoader.getText(243);
        layoutNames[1] = TextLoader.getText(233);
        layoutNames[2] = TextLoader.getText(244);

        // Each layout tiles the whole 320 by 320 square with no gaps or overlaps, so every region
        // edge lines up with a neighbour's edge or the square's border; the UP and DOWN searches
        // depend on these exact matches.
        layouts = new int[3][][];

        layouts[0] = new int[][] {
            {0, 0, 220, 90},
            {220, 0, 100, 210},
            {0, 90, 100, 230},
            {100, 90, 120, 120},
            {100, 210, 220, 110}};

        layouts[1] = new int[][] {
            {0, 0, 120, 100},
            {120, 0, 120, 100},
            {240, 0, 80, 100},
            {0, 100, 160, 120},
            {160, 100, 160, 120},
            {0, 220, 120, 100},
            {120, 220, 200, 100}};

        layouts[2] = new int[][] {
            {0, 0, 120, 80},
            {120, 0, 100, 80},
            {220, 0, 100, 80},
            {0, 80, 80, 100},
            {80, 80, 160, 180},
            {240, 80, 80, 180},
            {0, 180, 80, 80},
            {0, 260, 100, 60},
            {100, 260, 220, 60}};

        form = new Form();
        list = new XList("", List.IMPLICIT, app.listConfig);
        com.siemens.mp.lcdui.Displayable.setHeadlineIcon(list, app.headlineIcon);
        alert = new Alert("");
        messageItem = new StringItem("", "");
        // Starts as a 3-character numeric field; buildFolderForm widens it to free text of up to
        // 100 characters.
        folderField = new TextField("", "", 3, TextField.NUMERIC);
        formats = new String[]{"jpg", "bmp"};
        // The choices are the entries of formats, so index 0 is jpg and index 1 is bmp; the item
        // command handler toggles between these two indices.
        formatGroup = new ChoiceGroup(TextLoader.getText(84), ChoiceGroup.POPUP, formats, null);
        pathItem = new StringItem(TextLoader.getText(87), "");
    }

    /**
     * Each Command is created once and reused, because the remove helpers and both commandAction
     * methods match commands by identity.
     */
    private void createCommands() {
        okCommand = new Command(TextLoader.getText(179), Command.OK, 1, app.getCenterIcon(1));
        backCommand = new Command(TextLoader.getText(245), null, Command.BACK, 24);
        helpCommand = new Command(TextLoader.getText(6), Command.SCREEN, 16, app.getCenterIcon(3));
        exitCommand = new Command(TextLoader.getText(238), null, Command.EXIT, 17);
        cancelCommand = new Command(TextLoader.getText(115), null, Command.SCREEN, 6);
        saveCommand = new Command(TextLoader.getText(114), null, Command.OK, 2, app.getCenterIcon(1));
        applyCommand = new Command(TextLoader.getText(49), null, Command.OK, 2, app.getCenterIcon(1));
        menuCommand = new Command(TextLoader.getText(3), null, Command.SCREEN, 3);
        settingsCommand = new Command(TextLoader.getText(4), null, Command.SCREEN, 4);
        undoCommand = new Command(TextLoader.getText(178), null, Command.CANCEL, 1, app.getCenterIcon(3));
        backToCollageCommand = new Command(TextLoader.getText(75), null, Command.SCREEN, 1);
        saveItemCommand = new Command(TextLoader.getText(85), null, Command.SCREEN, 4, app.getCenterIcon(1));
        toggleFormatCommand = new Command(TextLoader.getText(88), null, Command.SCREEN, 2);
        alertOkCommand = new Command(TextLoader.getText(90), Command.OK, 1, app.getCenterIcon(1));
        alertCancelCommand = new Command(TextLoader.getText(91), Command.CANCEL, 2, app.getCenterIcon(3));
        rotateFlipCommand = new Command(TextLoader.getText(7), null, Command.SCREEN, 1);
    }

    /**
     * Fills the shared implicit list with names, optionally with icons, and makes this class its
     * listener. A name ending in '/' is cut at its last '/', so "Album/" shows as "Album"; the
     * caller's array is rewritten in place. When images is not null it needs at least as many
     * entries as names. Any exception leaves the list partly filled and is otherwise ignored.
     */
    public void showImageList(String title, String[] names, Image[] images) {
        try {
            // Clears save, apply, exit and cancel along with help and back, so only the pair from
            // addListCommands remains.
            removeListCommands();
            list.deleteAll();
            list.setTitle(title);


            for (int i = 0; i < names.length; i++) {
                if (names[i].endsWith("/")) {
                    names[i] = names[i].substring(0, names[i].lastIndexOf(47));
                }

                if (images != null) {
                    list.append(names[i], images[i]);
                } else {
                    list.append(names[i], null);
                }
            }

            list.setCommandListener(this);
            addListCommands();

        } catch (Exception e) {
        }
    }

    /**
     * Scales the current layout from design to screen coordinates by truncating each value, then
     * closes edges that truncation pulled apart. Horizontally a region is compared only with the
     * one before it in array order. If it starts to the right of that region's x but not at its
     * right edge, it is moved to start exactly there. With a 234-pixel-wide screen the scale is
     * 0.73125; in layout 1, region 1 spans 87 to 174 and region 2 scales to x 175, so it is moved
     * to 174.
     */
    private void computeRegionRects() {
        int x = 0;
        int width = 0;
        int i = 0;

        // regionCount is set only here, so the UP and DOWN searches work only after a layout has
        // been chosen and this method has run.
        regionCount = layouts[layoutIndex].length;
        scaledRegions = new int[layouts[layoutIndex].length][4];

        // Float scales; the (int) casts below truncate, and that truncation produces the one-pixel
        // seams corrected afterwards.
        float xScale = (float) screenWidth / designWidth;
        float yScale = (float) screenHeight / designHeight;
        for (i = 0; i < layouts[layoutIndex].length; i++) {
            scaledRegions[i][0] = (int) (layouts[layoutIndex][i][0] * xScale);
            scaledRegions[i][1] = (int) (layouts[layoutIndex][i][1] * yScale);
            scaledRegions[i][2] = (int) (layouts[layoutIndex][i][2] * xScale);
            scaledRegions[i][3] = (int) (layouts[layoutIndex][i][3] * yScale);

            // close one-pixel gaps between neighbouring regions caused by rounding
            if (scaledRegions[i][0] != (x + width)) {
                if (scaledRegions[i][0] > x) {
                    scaledRegions[i][0] = x + width;
                }
            }

            // x and width hold the previous region after its own correction, so the horizontal
            // check chains along the array.
            x = scaledRegions[i][0];
            width = scaledRegions[i][2];

            // Vertically every earlier region is checked. A top that sits one pixel below an
            // earlier region's bottom is pulled up, and the height grows by one to keep the bottom
            // in place. With a 234-pixel-high screen, layout 2 region 4 ends at 58 + 131 = 189,
            // while region 7 scales to y 190 with height 43; region 7 becomes y 189 with height
            // 44.
            for (int j = 0; j < i; j++) {
                if (scaledRegions[i][1] == scaledRegions[j][1] + scaledRegions[j][3] + 1) {
                    scaledRegions[i][1] = scaledRegions[j][1] + scaledRegions[j][3];
                    scaledRegions[i][3] = scaledRegions[i][3] + 1;
                }

                // A bottom one pixel past or short of an earlier region's bottom is trimmed or
                // extended so both end on the same row. With a 234-pixel-high screen, layout 0
                // region 1 ends at 153 while region 3 ends at 65 + 87 = 152, so region 3's height
                // becomes 88.
                if (scaledRegions[i][1] + scaledRegions[i][3] == scaledRegions[j][1] + scaledRegions[j][3] + 1
                        || scaledRegions[i][1] + scaledRegions[i][3] == scaledRegions[j][1] + scaledRegions[j][3] - 1) {
                    if (scaledRegions[i][1] + scaledRegions[i][3] == scaledRegions[j][1] + scaledRegions[j][3] + 1) {
                        scaledRegions[i][3] = scaledRegions[i][3] - 1;
                    } else {
                        scaledRegions[i][3] = scaledRegions[i][3] + 1;
                    }

                }
            }
        }
    }

    /**
     * Help and back are the only commands this class adds to the shared list.
     */
    public void addListCommands() {
        list.addCommand(helpCommand);
        list.addCommand(backCommand);
    }

    /**
     * Rebuilds the canvas command set for AppController.currentState. The listener is reset to
     * this class first, and only state 38 hands events to app instead, together with the app's
     * new, help and exit commands. In state 856, rotate/flip or undo is offered only while the
     * selected region is the last one drawn. Any other state leaves the commands unchanged.
     */
    public void updateCommands() {
        canvas.setCommandListener(this);
        switch (AppController.currentState) {
            case 38:
                removeCanvasCommands();
                canvas.addCommand(app.newCommand);
                canvas.addCommand(app.helpCommand);
                canvas.addCommand(app.exitCommand);
                canvas.setCommandListener(app);
                break;

            case 856:
                removeCanvasCommands();
                canvas.removeCommand(okCommand);
                canvas.addCommand(helpCommand);
                canvas.addCommand(backToCollageCommand);
                canvas.addCommand(applyCommand);
                canvas.addCommand(backCommand);
                if (drawnRegion == selectedRegion) {
                    if (isTransformed()) {
                        canvas.addCommand(undoCommand);
                    } else {
                        canvas.addCommand(rotateFlipCommand);
                    }
                }
                break;

            case 858:
                removeCanvasCommands();
                canvas.addCommand(undoCommand);
                canvas.addCommand(saveCommand);
                break;

            default:
                break;
        }
    }

    /**
     * Clears every command this class may put on the list; removing a command that is not attached
     * has no effect, so this can run in any state.
     */
    void removeListCommands() {
        list.removeCommand(backCommand);
        list.removeCommand(helpCommand);
        list.removeCommand(saveCommand);
        list.removeCommand(applyCommand);
        list.removeCommand(exitCommand);
        list.removeCommand(cancelCommand);
    }

    /**
     * Stores nextState as AppController.targetState. It then shows title and message on the shared
     * form with OK and Back, or jumps straight to nextState when app.introTexts is false. In the
     * form case, confirmState keeps the interrupted state and the app enters state 852, where OK
     * leads to 853 and Back to 872. Exceptions are swallowed, so a failure can leave targetState
     * set with no screen change.
     */
    public void showMessage(String title, String message, short nextState) {
        try {
            AppController.targetState = nextState;
            if (app.introTexts) {
                com.siemens.mp.lcdui.Displayable.setHeadlineIcon(form, app.headlineIcon);
                form.deleteAll();
                messageItem.setLabel("");
                form.setTitle(title);
                messageItem.setText(message);
                form.append(messageItem);
                // Clears ok, back and help left on the shared form by earlier uses before this
                // screen's pair is added.
                removeFormCommands();
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                display.setCurrent(form);
                form.setCommandListener(this);
                AppController.confirmState = AppController.currentState;
                AppController.changeState((short) 852, AppController.currentState);
            } else {
                AppController.changeState(nextState, AppController.currentState);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the shared form as the save dialog: a free-text folder name, the jpg/bmp choice
     * reset to jpg, and a fixed path label. Item commands go to commandAction(Command, Item), with
     * save on both items and the format toggle only on the choice group. The form is returned
     * without being shown. Its command listener is not set here and stays as earlier calls left
     * it, such as this class after showMessage.
     */
    public Form buildFolderForm() {
        try {
            form.deleteAll();
            form.setTitle(TextLoader.getText(86));
            // Widens the field, created in initComponents as a 3-character numeric input, to any
            // text of up to 100 characters.
            folderField.setConstraints(TextField.ANY);
            folderField.setMaxSize(100);
            folderField.setLabel(TextLoader.getText(83));
            formatGroup.setSelectedIndex(0, true);
            form.append(folderField);
            form.append(formatGroup);
            form.append(pathItem);
            // Adding a command that an item already has does nothing in MIDP, so repeated calls do
            // not duplicate save or toggle.
            folderField.addCommand(saveItemCommand);
            pathItem.setText("0:/Pictures");
            formatGroup.addCommand(saveItemCommand);
            formatGroup.addCommand(toggleFormatCommand);
            // No item-state listener is used; the field values matter only when a command fires.
            form.setItemStateListener(null);
            folderField.setItemCommandListener(this);
            formatGroup.setItemCommandListener(this);
            removeFormCommands();
            form.addCommand(backCommand);
        } catch (Exception e) {
        }

        return form;
    }

    /**
     * Shows a titled alert whose OK and Cancel reach this class; their effect depends on
     * currentState in commandAction, where states 871, 874 and 881 are handled. Always returns
     * true.
     */
    public boolean showAlert(String title, String message, Image img) {
        alert.setTitle(title);
        alert.setImage(img);
        alert.setString(message);
        // Clearing first keeps okCommand, or a second copy of the pair, off the reused alert.
        removeAlertCommands();
        alert.addCommand(alertOkCommand);
        alert.addCommand(alertCancelCommand);
        display.setCurrent(alert);
        alert.setCommandListener(this);
        return true;
    }


    /**
     * backCommand is removed twice. Removing a command that isn't attached has no effect.
     */
    public void removeFormCommands() {
        form.removeCommand(okCommand);
        form.removeCommand(backCommand);
        form.removeCommand(helpCommand);
        form.removeCommand(backCommand);
    }

    private void removeAlertCommands() {
        alert.removeCommand(okCommand);
        alert.removeCommand(alertOkCommand);
        alert.removeCommand(alertCancelCommand);
    }

    /**
     * Strips this class's canvas commands and app.newCommand so the caller can attach a fresh set;
     * removing an absent command has no effect.
     */
    public void removeCanvasCommands() {
        canvas.removeCommand(settingsCommand);
        canvas.removeCommand(menuCommand);
        canvas.removeCommand(saveCommand);
        canvas.removeCommand(applyCommand);
        canvas.removeCommand(undoCommand);
        canvas.removeCommand(backToCollageCommand);
        canvas.removeCommand(okCommand);
        canvas.removeCommand(backCommand);
        canvas.removeCommand(saveItemCommand);
        canvas.removeCommand(exitCommand);
        canvas.removeCommand(cancelCommand);
        canvas.removeCommand(helpCommand);
        canvas.removeCommand(rotateFlipCommand);
        canvas.removeCommand(app.newCommand);
    }

    // region starting at the given row closest horizontally to the selected one; wraps to the top row
    private byte findRegionAtRow(int y) {
        // DOWN calls this with y set to the selected region's bottom edge. Distance is measured
        // between left edges and starts at 320, so any matching region can win; ties keep the
        // lower index, and 0 is returned if nothing matches. In layout 0, DOWN from region 0 at
        // (0,0,220,90) asks for row 90, where region 2 at x 0 and region 3 at x 100 start; region
        // 2 is 0 away and is chosen.
        int x = layouts[layoutIndex][selectedRegion][0];
        int minDistance = designWidth;
        int distance = 0;
        byte nearest = 0;
        // A bottom edge at 320 means the selection is on the bottom row, so the search wraps to
        // regions that start at the top.
        if (y < designHeight) {
            for (byte i = 0; i < regionCount; i++) {
                if (y == layouts[layoutIndex][i][1]) {
                    if (Math.abs(x - layouts[layoutIndex][i][0]) < minDistance) {
                        minDistance = Math.abs(x - layouts[layoutIndex][i][0]);
                        nearest = i;
                    }
                }
            }
        } else {
            for (byte i = 0; i < regionCount; i++) {
                if (0 == layouts[layoutIndex][i][1]) {
                    if (Math.abs(x - layouts[layoutIndex][i][0]) < minDistance) {
                        minDistance = Math.abs(x - layouts[layoutIndex][i][0]);
                        nearest = i;
                    }
                }
            }
        }
        return nearest;
    }

    // region ending at the given row closest horizontally to the selected one; wraps to the bottom row
    private byte findRegionAtBottom(int y) {
        // UP calls this with y set to the selected region's top edge and matches regions whose y
        // plus height equals it. In layout 0, UP from region 4 at (100,210,220,110) looks for
        // bottoms at 210: region 1 at x 220 and region 3 at x 100; region 3 is 0 away and wins.
        // Ties keep the lower index, and no match returns 0.
        int x = layouts[layoutIndex][selectedRegion][0];
        int minDistance = designWidth;
        int distance;
        byte nearest = 0;

        // A top edge of 0 wraps the search to regions whose bottom is the 320 border.
        if (y > 0) {
            for (byte i = 0; i < regionCount; i++) {
                if (y == layouts[layoutIndex][i][1] + layouts[layoutIndex][i][3]) {
                    if (Math.abs(x - layouts[layoutIndex][i][0]) < minDistance) {
                        minDistance = Math.abs(x - layouts[layoutIndex][i][0]);
                        nearest = i;
                    }
                }
            }
        } else {
            for (byte i = 0; i < regionCount; i++) {
                if (layouts[layoutIndex][i][1] + layouts[layoutIndex][i][3] == designHeight) {
                    if (Math.abs(x - layouts[layoutIndex][i][0]) < minDistance) {
                        minDistance = Math.abs(x - layouts[layoutIndex][i][0]);
                        nearest = i;
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * Consumes the pending canvas game action, if any. LEFT and RIGHT step through regions in
     * array order and wrap at both ends. UP and DOWN use the edge searches above. FIRE clears the
     * canvas commands and requests state 828 from 857. Afterwards, rotate/flip or undo is shown
     * only while the selection is on the last drawn region.
     */
    public void handleNavigation() {
        if (canvas.gameAction != -1) {
            switch (canvas.gameAction) {
                case Canvas.LEFT:
                    if (selectedRegion <= 0) {
                        selectedRegion = (byte) (layouts[layoutIndex].length - 1);
                    } else {
                        selectedRegion--;
                    }
                    break;

                case Canvas.RIGHT:
                    if (selectedRegion >= layouts[layoutIndex].length - 1) {
                        selectedRegion = 0;
                    } else {
                        selectedRegion++;
                    }
                    break;

                case Canvas.UP:
                    selectedRegion = findRegionAtBottom(layouts[layoutIndex][selectedRegion][1]);
                    break;

                case Canvas.DOWN:
                    selectedRegion = findRegionAtRow(layouts[layoutIndex][selectedRegion][1] + layouts[layoutIndex][selectedRegion][3]);
                    break;

                case Canvas.FIRE:
                    removeCanvasCommands();
                    AppController.changeState((short) 828, (short) 857);
                    break;

                default:
                    break;
            }

            if (selectedRegion == drawnRegion) {
                if (isTransformed()) {
                    canvas.addCommand(undoCommand);
                } else {
                    canvas.addCommand(rotateFlipCommand);
                }
            } else {
                canvas.removeCommand(rotateFlipCommand);
                canvas.removeCommand(undoCommand);
            }
        }
        // Both key fields are reset even when no action was pending, so one key press is acted on
        // only once.
        canvas.gameAction = canvas.lastKeyCode = -1;
    }

    /**
     * Sets scaledWidth and scaledHeight for the selected region. Both start from a square of
     * app.targetWidth. An image larger on both axes is scaled toward the region; one smaller on any
     * axis is grown until it covers the region.
     */
    public void computeFitSize() {
        try {
            // Both dimensions come from app.targetWidth, so the source is treated as square and
            // the ratio in scaleToFit is 1.
            originalWidth = scaledWidth = app.targetWidth;
            originalHeight = scaledHeight = app.targetWidth;
            regionWidth = layouts[layoutIndex][selectedRegion][2];
            regionHeight = layouts[layoutIndex][selectedRegion][3];
            // If the image is bigger on both axes, it shrinks toward the region. If it is equal on
            // one axis and at least as big on the other, the square is kept. If it is smaller on
            // either axis, it grows. With targetWidth 100 and layout 0 region 0 (220 by 90), the
            // width check grows it to 220 by 220, which already covers the 90 height.
            if (originalWidth >= regionWidth && originalHeight >= regionHeight) {
                if (originalWidth > regionWidth && originalHeight > regionHeight) {
                    chooseFitAxis();
                }
            } else {
                clampSizeToRegion();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Grows the size until it covers the region: first to the region width if it is short, then to
     * the region height if that is still short. The second call starts again from the original
     * size, so its result replaces the first rather than building on it.
     */
    private void clampSizeToRegion() {
        try {
            if (scaledWidth < regionWidth) {
                scaleToFit(originalWidth, originalHeight, regionWidth, scaledHeight, true);
            }

            if (scaledHeight < regionHeight) {
                scaleToFit(originalWidth, originalHeight, scaledWidth, regionHeight, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales to whichever region side is closer to the image's side, then lets clampSizeToRegion
     * grow the result if the other side came out short. With targetWidth 240 and a 220 by 90
     * region, 240-220=20 is not more than 240-90=150, so the width path gives 220 by 220, which
     * still covers 90.
     */
    private void chooseFitAxis() {
        if (scaledWidth - regionWidth <= scaledHeight - regionHeight) {
            scaleToFit(originalWidth, originalHeight, regionWidth, scaledHeight, true);
        } else {
            scaleToFit(originalWidth, originalHeight, scaledWidth, regionHeight, false);
        }
        clampSizeToRegion();
    }

    /**
     * Sets scaledWidth and scaledHeight in srcWidth:srcHeight proportion with one side fixed.
     * keepWidth uses dstWidth and ignores dstHeight; otherwise dstHeight is used and dstWidth is
     * ignored. Results are truncated, so 300 by 200 scaled to width 100 gives 100 by 66.
     */
    public void scaleToFit(int srcWidth, int srcHeight, int dstWidth, int dstHeight, boolean keepWidth) {
        float ratio = (float) srcWidth / srcHeight;
        float width;
        float height;

        if (keepWidth) {
            width = dstWidth;
            height = width / ratio;
        } else {
            height = dstHeight;
            width = height * ratio;
        }
        scaledWidth = (int) width;
        scaledHeight = (int) height;
    }

    /**
     * Loads the image at app.cameraPath at the computed cover size and centres it in the selected
     * region of AppController.canvasBuffer. The white fill and the image are both limited by the
     * clip, so only that region is replaced and any overhang is cropped. transform is passed
     * straight to Graphics.drawRegion. drawnRegion is updated last, so after an exception it still
     * names the earlier region.
     */
    public void renderCollage(int transform) {
        try {
            Graphics engineGraphics = app.editorEngine.bitmap.getGraphics();
            Graphics bufferGraphics = AppController.canvasBuffer.getGraphics();

            // The engine is set to the design size before the buffer is copied into its bitmap.
            app.editorEngine.setSize((short) designWidth, (short) designHeight);
            computeFitSize();
            bufferGraphics.setClip(layouts[layoutIndex][selectedRegion][0], layouts[layoutIndex][selectedRegion][1],
                    layouts[layoutIndex][selectedRegion][2], layouts[layoutIndex][selectedRegion][3]);
            bufferGraphics.setColor(0xffffff);
            bufferGraphics.fillRect(0, 0, AppController.canvasBuffer.getWidth(), AppController.canvasBuffer.getHeight());

            // Region centre in design coordinates, used with VCENTER|HCENTER; for layout 0 region
            // 0 at (0,0,220,90) this is (110, 45).
            int anchorX = layouts[layoutIndex][selectedRegion][0] + layouts[layoutIndex][selectedRegion][2] / 2;
            int anchorY = layouts[layoutIndex][selectedRegion][1] + layouts[layoutIndex][selectedRegion][3] / 2;
            Image scaledImage = com.siemens.mp.lcdui.Image.createImageFromFile(app.cameraPath, scaledWidth, scaledHeight);
            bufferGraphics.drawRegion(scaledImage, 0, 0, scaledImage.getWidth(),
                    scaledImage.getHeight(), transform, anchorX, anchorY, Graphics.VCENTER | Graphics.HCENTER);
            scaledImage = null;
            bufferGraphics.setClip(0, 0, AppController.canvasBuffer.getWidth(), AppController.canvasBuffer.getHeight());
            // The whole buffer becomes the engine bitmap. The engine is then given the canvas size
            // and resampled, and the bitmap is copied into layer.thumbnail, which drawBackground
            // paints.
            engineGraphics.drawImage(AppController.canvasBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            app.editorEngine.setDisplaySize((short) canvas.getWidth(), (short) canvas.getHeight(), true);
            app.editorEngine.resample(100);
            app.clearRepaint();
            app.editorEngine.layer.thumbnail.getGraphics().drawImage(app.editorEngine.bitmap, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawnRegion = selectedRegion;
        } catch (Exception e) {
        }
    }

    /**
     * Repaints from canvasBuffer as it stands, without placing an image and using refreshPreview
     * instead of resample; drawnRegion is left unchanged. Exceptions are caught inside despite the
     * throws clause.
     */
    public void redrawCollage() throws Exception {
        try {
            app.editorEngine.setSize((short) designWidth, (short) designHeight);
            app.editorEngine.bitmap.getGraphics().drawImage(AppController.canvasBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            app.editorEngine.setDisplaySize((short) canvas.getWidth(), (short) canvas.getHeight(), true);
            app.editorEngine.refreshPreview(false);
            app.clearRepaint();
            app.editorEngine.layer.thumbnail.getGraphics().drawImage(app.editorEngine.bitmap, 0, 0, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }
    }

    /**
     * Fills the shared list with plain text items under title text 8. Unlike showImageList it sets
     * no listener, so selections reach whatever listener the list already has.
     */
    public void showList(String[] items) {
        try {
            removeListCommands();
            list.deleteAll();
            list.setTitle(TextLoader.getText(8));

            for (int i = 0; i < items.length; i++) {
                list.append(items[i], null);
            }

            addListCommands();
        } catch (Exception e) {
        }
    }

    public void setTransformed(boolean value) {
        transformed = value;
    }

    public boolean isTransformed() {
        return transformed;
    }

    /**
     * Draws every region with a grey outline one pixel outside its edge and a black one on it.
     * MIDP drawRect covers width+1 pixels, so neighbours share their black border line. Needs
     * computeRegionRects to have run for the current layout, and leaves the colour set to red.
     */
    public synchronized void drawGrid(Graphics g) {
        g.setColor(0xC0C0C0);
        int i;
        for (i = 0; i < layouts[layoutIndex].length; i++) {
            g.drawRect(scaledRegions[i][0] - 1, scaledRegions[i][1] - 1, scaledRegions[i][2] + 2, scaledRegions[i][3] + 2);
        }

        g.setColor(0x000000);
        for (i = 0; i < layouts[layoutIndex].length; i++) {
            g.drawRect(scaledRegions[i][0], scaledRegions[i][1], scaledRegions[i][2], scaledRegions[i][3]);
        }
        g.setColor(0xff0000);
    }

    /**
     * Draws the selected region as a double red frame, on its edge and one pixel outside, over the
     * black and grey outlines; drawing it after drawGrid keeps the selection on top.
     */
    public synchronized void drawSelection(Graphics g) {
        g.setColor(0xff0000);
        g.drawRect(scaledRegions[selectedRegion][0], scaledRegions[selectedRegion][1], scaledRegions[selectedRegion][2], scaledRegions[selectedRegion][3]);
        g.drawRect(scaledRegions[selectedRegion][0] - 1, scaledRegions[selectedRegion][1] - 1, scaledRegions[selectedRegion][2] + 2, scaledRegions[selectedRegion][3] + 2);
    }

    public synchronized void drawBackground(Graphics g) {
        g.drawImage(app.editorEngine.layer.thumbnail, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Routes commands from the list, form, alert and canvas. Most branches only call
     * AppController.changeState with a target state and a second state argument. The target is
     * chosen by which command fired and, for OK, Back and the alert pair, by currentState; states
     * not listed in a switch ignore the command.
     */
    public void commandAction(javax.microedition.lcdui.Command c, Displayable d) {
        System.out.println("inside collage command action" + AppController.currentState);

        if (c == okCommand) {
            switch (AppController.currentState) {
                case 852:
                    AppController.changeState((short) 853, (short) 852);
                    break;

                case 863:
                    canvas.removeCommand(okCommand);
                    AppController.changeState((short) 856, (short) 863);
                    break;

                default:
                    break;
            }
        } else if (c == backCommand) {
            switch (AppController.currentState) {
                case 852:
                    AppController.changeState((short) 872, (short) 852);
                    break;

                case 854:
                    AppController.changeState((short) 872, (short) 854);
                    break;

                case 857:
                    removeCanvasCommands();
                    AppController.changeState((short) 880, (short) 857);
                    break;

                case 885:
                    AppController.changeState((short) 856, (short) 885);
                    break;

                default:
                    break;
            }
        } else if (c == app.backCommand) {
            short lastState = AppController.currentState;
        } else if (c == saveCommand) {
            removeCanvasCommands();
            AppController.changeState((short) 860, (short) 859);
        } else if (c == applyCommand) {
            removeCanvasCommands();
            if (!app.collageSaved) {
                AppController.changeState((short) 862, (short) 857);
            } else {
                AppController.changeState((short) 922, (short) 857);
            }
        } else if (c == undoCommand) {
            // The boolean from changeState picks the path. If the move to state 887 is accepted, a
            // wait screen is shown and the transformed flag is cleared. Otherwise the commands are
            // cleared, state 828 is requested and the canvas is brought back to the front.
            if (AppController.changeState((short) 887, (short) 857)) {
                AppController.showWaitScreen();
                setTransformed(false);
            } else {
                removeCanvasCommands();
                AppController.changeState((short) 828, (short) 859);
                if (display.getCurrent() != canvas) {
                    display.setCurrent(canvas);
                }
            }
        } else if (c == app.undoEditCommand) {
            AppController.changeState((short) 161, (short) 2);
        } else if (c == backToCollageCommand) {
            // Leaves okCommand as the only canvas command added here; OK in state 863 removes it
            // again and returns to 856.
            removeCanvasCommands();
            canvas.addCommand(okCommand);
            AppController.changeState((short) 862, (short) 857);
            if (display.getCurrent() != canvas) {
                display.setCurrent(canvas);
            }
        } else if (c == rotateFlipCommand) {
            AppController.changeState((short) 884, (short) 857);
        } else if (c == saveItemCommand) {
            System.out.println("in collage save" + AppController.currentState);
            // Only state 866 reacts when save arrives through this listener; save from a form item
            // is handled by the item commandAction.
            switch (AppController.currentState) {
                case 866:
                    AppController.changeState((short) 868, (short) 866);
                    break;

                default:
                    break;
            }
        } else if (c == exitCommand) {
            System.out.println("inside wizard exit");
            AppController.changeState((short) 870, (short) 2);
        } else if (c == cancelCommand) {
            AppController.changeState((short) 873, (short) 2);
        } else if (c == alertOkCommand) {
            // States 871 and 874 clear the list, form and canvas command sets before moving on.
            switch (AppController.currentState) {
                case 871:
                    removeListCommands();
                    removeFormCommands();
                    removeCanvasCommands();
                    AppController.changeState((short) 872, (short) 871);
                    break;

                case 874:
                    removeListCommands();
                    removeFormCommands();
                    removeCanvasCommands();
                    AppController.changeState((short) 879, (short) 874);
                    break;

                case 881:
                    AppController.changeState((short) 853, (short) 881);
                    break;

                default:
                    break;
            }
        } else if (c == alertCancelCommand) {
            switch (AppController.currentState) {
                case 881:
                    AppController.changeState((short) 856, (short) 881);
                    break;

                default:
                    break;
            }
        } else if (c == helpCommand) {
            System.out.println("in collage help command" + AppController.currentState);
            app.helpRequested = true;
        } else if (c == List.SELECT_COMMAND) {
            // The selected text is compared with the loaded layout names. A match sets the layout,
            // forgets the drawn region, selects region 0 and rescales the rectangles before state
            // 855, so navigation and drawing both see the new layout.
            if (list.getString(list.getSelectedIndex()).equals(TextLoader.getText(233))) {
                layoutIndex = 1;
                drawnRegion = -1;
                selectedRegion = 0;
                computeRegionRects();
                AppController.changeState((short) 855, (short) 854);
            } else if (list.getString(list.getSelectedIndex()).equals(TextLoader.getText(244))) {
                layoutIndex = 2;
                drawnRegion = -1;
                selectedRegion = 0;
                computeRegionRects();
                AppController.changeState((short) 855, (short) 854);
            } else if (list.getString(list.getSelectedIndex()).equals(TextLoader.getText(243))) {
                layoutIndex = 0;
                drawnRegion = -1;
                selectedRegion = 0;
                computeRegionRects();
                AppController.changeState((short) 855, (short) 854);
            } else if (list.getString(list.getSelectedIndex()).equals(app.menuList.rotateFlipItems[0])) {
                AppController.showWaitScreen();
                AppController.changeState((short) 886, (short) 885);
            } else if (list.getString(list.getSelectedIndex()).equals(app.menuList.rotateFlipItems[0])) {
                AppController.showWaitScreen();
                AppController.changeState((short) 886, (short) 885);
            } else if (list.getString(list.getSelectedIndex()).equals(app.menuList.rotateFlipItems[1])) {
                AppController.showWaitScreen();
                AppController.changeState((short) 886, (short) 885);
            } else if (list.getString(list.getSelectedIndex()).equals(app.menuList.rotateFlipItems[2])) {
                AppController.showWaitScreen();
                AppController.changeState((short) 886, (short) 885);
            } else if (list.getString(list.getSelectedIndex()).equals(app.menuList.rotateFlipItems[3])) {
                AppController.showWaitScreen();
                AppController.changeState((short) 886, (short) 885);
            } else if (list.getString(list.getSelectedIndex()).equals(app.menuList.rotateFlipItems[4])) {
                AppController.showWaitScreen();
                AppController.changeState((short) 886, (short) 885);
            }
        }
    }

    /**
     * Handles the commands that buildFolderForm attaches to the folder field and the format
     * choice.
     */
    public void commandAction(javax.microedition.lcdui.Command c, Item item) {
        if (c == toggleFormatCommand) {
            if (item == formatGroup) {
                // Flips the format choice between index 0 (jpg) and index 1 (bmp).
                if (formatGroup.getSelectedIndex() == 0) {
                    formatGroup.setSelectedIndex(1, true);

                } else {
                    formatGroup.setSelectedIndex(0, true);

                }
            }

        } else if (c == saveItemCommand) {
            // Save from either item shows a wait screen and requests state 875; this method does
            // not read the folder or format itself.
            AppController.showWaitScreen();
            AppController.changeState((short) 875, (short) 869);
            System.out.println("in item save" + AppController.currentState);
        }
    }
}
