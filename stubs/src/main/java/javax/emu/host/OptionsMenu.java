/*
 * Part of the Siemens phone stand-ins, written for this project (host side, not phone API).
 * The phone's options menu. MicroEmulator puts the commands that find no soft key into a List
 * that its Menu soft key makes the current screen; the phone's options menu is no screen: it
 * opens over the current screen (alerts too), which stays Display.getCurrent(), so the
 * MIDlet's own "show my screen again" loops leave it alone. It lists the same commands (the
 * screen's and its focused item's); a command without a label is the phone's back key when
 * it is a BACK command (listed as "Back") and no row otherwise. While it shows, Up/Down move
 * the highlight, the centre key or the Select soft key chooses, the Back soft key or the
 * back key (-12) closes it, and the MIDlet gets no keys. The phone's popup choice (the
 * centre key on a focused POPUP ChoiceGroup) opens the same way and lists its entries, where
 * MicroEmulator would make its own popup list the current screen. Used by DisplayHook.
 */
package javax.emu.host;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.PhoneDisplay;

import org.microemu.DisplayAccess;
import org.microemu.device.impl.ui.CommandImplUI;
import org.microemu.device.impl.ui.CommandManager;

final class OptionsMenu implements DisplayHook.Overlay {

    private static final Command BACK = new Command("Back", Command.BACK, 0);
    private static final Command SELECT = new Command("Select", Command.OK, 0);

    private final DisplayAccess display;
    /** The rows' labels, or null when closed; their commands, or the popup choice. */
    private Vector rows;
    private Vector commands;
    private ChoiceGroup group;
    private String title;
    private Displayable screen;
    private int selected;

    OptionsMenu(DisplayAccess display) {
        this.display = display;
    }

    boolean isOpen() {
        return rows != null;
    }

    /** Opens over the screen below when d is MicroEmulator's menu list; false for any other d. */
    boolean opens(Displayable d) {
        try {
            CommandManager manager = CommandManager.getInstance();
            if (d == null || d != field("menuList").get(manager)) {
                return false;
            }
            Vector all = (Vector) field("menuCommands").get(manager);
            commands = new Vector();
            Vector labels = new Vector();
            for (int i = 0; i < all.size(); i++) {
                Command c = (Command) all.elementAt(i);
                if (c.getLabel().length() > 0 || c.getCommandType() == Command.BACK) {
                    commands.addElement(c);
                    labels.addElement(c.getLabel().length() > 0 ? c.getLabel() : "Back");
                }
            }
            if (!labels.isEmpty()) {
                open((Displayable) field("previous").get(manager), "Options", labels, 0);
                group = null;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The centre key on the screen's focused popup choice opens its entries; false otherwise. */
    boolean popup(Displayable current, int keyCode) {
        ChoiceGroup choice = PhoneDisplay.popup(current);
        if (choice == null || Host.gameAction(keyCode) != Canvas.FIRE) {
            return false;
        }
        Vector labels = new Vector();
        for (int i = 0; i < choice.size(); i++) {
            labels.addElement(choice.getString(i));
        }
        open(current, choice.getLabel(), labels, Math.max(0, choice.getSelectedIndex()));
        group = choice;
        return true;
    }

    private void open(Displayable below, String heading, Vector labels, int highlighted) {
        screen = below;
        title = heading;
        rows = labels;
        selected = highlighted;
        Vector keys = new Vector();
        keys.addElement(new CommandImplUI(BACK));
        keys.addElement(new CommandImplUI(SELECT));
        CommandManager.getInstance().updateCommands(keys);
        DisplayHook.addOverlay(this);
        display.repaint();
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = CommandManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A soft key while the menu shows; false when the menu is closed. */
    boolean command(Command c) {
        if (!isOpen()) {
            return false;
        }
        if (c == SELECT) {
            choose();
        } else if (c == BACK) {
            close();
        }
        return true;
    }

    private void close() {
        rows = null;
        DisplayHook.removeOverlay(this);
        if (display.getCurrentUI() != null) {
            display.getCurrentUI().showNotify();
        }
        display.repaint();
    }

    private void choose() {
        int i = selected;
        Displayable d = screen;
        close();
        if (group != null) {
            group.setSelectedIndex(i, true);
            group.notifyStateChanged();
        } else {
            display.commandAction((Command) commands.elementAt(i), d);
        }
    }

    /** A key while the menu shows (it takes them all); false when the menu is closed. */
    boolean keyEvent(Displayable current, int keyCode, boolean repeated) {
        if (!isOpen()) {
            return false;
        }
        if (current != screen) {
            close();
            return false;
        }
        int n = rows.size();
        int action = keyCode == -12 ? 0 : Host.gameAction(keyCode);
        if (action == Canvas.UP) {
            selected = (selected + n - 1) % n;
        } else if (action == Canvas.DOWN) {
            selected = (selected + 1) % n;
        } else if (action == Canvas.FIRE && !repeated) {
            choose();
            return true;
        } else if (keyCode == -12 && !repeated) {
            close();
            return true;
        }
        display.repaint();
        return true;
    }

    /** The label of the highlighted row, or null when the menu is closed. */
    String highlighted() {
        Vector v = rows;
        return v == null ? null : (String) v.elementAt(selected);
    }

    public void paint(Graphics g, Displayable current) {
        Vector v = rows;
        if (v == null || current != screen) {
            return;
        }
        int w = g.getClipX() + g.getClipWidth();
        int h = g.getClipY() + g.getClipHeight();
        g.setClip(0, 0, w, h);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int row = font.getHeight() + 2;
        int rows = Math.min(v.size(), (h - 8) / row - 1);
        int first = Math.max(0, Math.min(selected - rows + 1, v.size() - rows));
        int top = h - 4 - (rows + 1) * row;
        g.setColor(0xFFFFFF);
        g.fillRect(4, top, w - 8, (rows + 1) * row);
        g.setColor(0x000000);
        g.drawRect(4, top, w - 9, (rows + 1) * row - 1);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(title == null ? "" : title, 8, top + 1, Graphics.TOP | Graphics.LEFT);
        g.setFont(font);
        for (int i = 0; i < rows; i++) {
            int y = top + (i + 1) * row;
            if (first + i == selected) {
                g.setColor(0x2F6FB7);
                g.fillRect(5, y, w - 10, row);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x000000);
            }
            g.drawString((String) v.elementAt(first + i), 8, y + 1, Graphics.TOP | Graphics.LEFT);
        }
    }
}
