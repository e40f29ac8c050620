/*
 * Part of the Siemens phone stand-ins, written for this project (host side, not phone API).
 * The running MIDlet's Display as the phone gives it, over MicroEmulator 2.0.4's own:
 *  - setCurrentItem(item) gives the item the focus (MicroEmulator's is an empty method):
 *    its form becomes the current screen, scrolls to it, and the form's keys go to it;
 *    custom items get the focus too, with traverse()/traverseOut() as MIDP calls them (also
 *    when their form is taken off the display and shown again); a form set current again
 *    while it shows keeps its focus (MicroEmulator hides it after showing it again, and so
 *    drops the focus);
 *  - Up/Down on a form (traverse) move the focus into, through and out of custom items and
 *    items with commands, which MicroEmulator's form skips;
 *  - the centre key on a list without a select command gives its command with a centre-key
 *    icon (centre);
 *  - a key that changes a form's focused gauge tells the form's ItemStateListener (changed);
 *  - a form offers its focused item's commands with its own (forms(factory) gives the
 *    UI factory whose forms do), on the soft keys or in the options menu;
 *  - an alert without an image lays out its text at the screen's width (MicroEmulator's keeps
 *    the width it narrowed for an image set earlier).
 * Every other call goes to MicroEmulator's Display (being a Display, it also starts an event
 * thread and a timer of its own, which stay idle). It lives in MIDP's package because the
 * focus is kept in package fields of MicroEmulator's Form and Item; javax.emu.host.DisplayHook
 * hands it out as the MIDlet's display.
 */
package javax.microedition.lcdui;

import java.util.Vector;

import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

public final class PhoneDisplay extends Display {

    private final Display display;

    public PhoneDisplay(Display display) {
        this.display = display;
    }

    /** The UI factory that makes the forms offer their focused item's commands. */
    public static UIFactory forms(final UIFactory factory) {
        return new UIFactory() {
            public EventDispatcher createEventDispatcher(Display d) {
                return factory.createEventDispatcher(d);
            }

            public AlertUI createAlertUI(Alert a) {
                return factory.createAlertUI(a);
            }

            public CanvasUI createCanvasUI(Canvas c) {
                return factory.createCanvasUI(c);
            }

            public CommandUI createCommandUI(Command c) {
                return factory.createCommandUI(c);
            }

            public FormUI createFormUI(final Form form) {
                return new org.microemu.device.j2se.ui.J2SEFormUI(form) {
                    public Vector getCommandsUI() {
                        Vector v = new Vector();
                        Vector own = super.getCommandsUI();
                        for (int i = 0; i < own.size(); i++) {
                            v.addElement(own.elementAt(i));
                        }
                        Item item = focused(form);
                        for (int i = 0; item != null && i < item.commands.size(); i++) {
                            // In priority order, as MicroEmulator's soft keys need them.
                            Command c = ((Command) item.commands.elementAt(i)).getItemCommand(item);
                            int at = 0;
                            while (at < v.size() && ((CommandUI) v.elementAt(at)).getCommand()
                                    .getPriority() <= c.getPriority()) {
                                at++;
                            }
                            v.insertElementAt(c.ui, at);
                        }
                        return v;
                    }

                    /** Taken off the display since last shown, with a custom item focused. */
                    private boolean hidden;

                    public void showNotify() {
                        Item item = focused(form);
                        if (hidden && item instanceof CustomItem) {
                            // Shown again: the focused custom item is traversed into anew, as MIDP
                            // does, before its commands are offered.
                            ((CustomItem) item).traverse(CustomItem.NONE, form.getWidth(),
                                    form.getHeight(), new int[4]);
                        }
                        hidden = false;
                        super.showNotify();
                    }

                    public void hideNotify() {
                        super.hideNotify();
                        final Item item = focused(form);
                        if (item != null && form.isShown()) {
                            // Shown again before MicroEmulator hid it (the current form was set
                            // current again): it keeps its focus, as on the phone.
                            item.setFocus(false);
                            form.currentDisplay.callSerially(new Runnable() {
                                public void run() {
                                    if (focused(form) == item) {
                                        item.setFocus(true);
                                        form.repaint();
                                    }
                                }
                            });
                        } else if (item instanceof CustomItem) {
                            // Taken off the display: MIDP traverses out of the focused custom item.
                            hidden = true;
                            ((CustomItem) item).traverseOut();
                        }
                    }
                };
            }

            public ListUI createListUI(List l) {
                return factory.createListUI(l);
            }

            public TextBoxUI createTextBoxUI(TextBox t) {
                return factory.createTextBoxUI(t);
            }
        };
    }

    private static Item focused(Form form) {
        int i = form.focusItemIndex;
        return i >= 0 && i < form.numOfItems ? form.items[i] : null;
    }

    /** Soft keys and options menu follow the focus: the form's commands are offered anew. */
    private static void offer(Form form) {
        if (form.isShown()) {
            form.ui.showNotify();
        }
    }

    public void setCurrentItem(Item item) {
        Screen owner = item.getOwner();
        // An item not owned by a form returns quietly here; MIDP's setCurrentItem throws
        // IllegalStateException when the item has no container or is owned by an Alert.
        if (!(owner instanceof Form)) {
            return;
        }
        if (display.getCurrent() != owner) {
            display.setCurrent(owner);
        }
        focus((Form) owner, item, 0);
    }

    private static void focus(Form form, Item item, int dir) {
        int index = -1;
        for (int i = 0; i < form.numOfItems; i++) {
            if (form.items[i] == item) {
                index = i;
            }
        }
        // An item that focusable() rejects is not scrolled to either; MIDP's setCurrentItem
        // scrolls the item into view even when it gets no focus.
        if (index < 0 || !focusable(item)) {
            return;
        }
        Item old = focused(form);
        if (old != null && old != item) {
            old.setFocus(false);
            if (old instanceof CustomItem) {
                ((CustomItem) old).traverseOut();
            }
        }
        form.focusItemIndex = index;
        item.setFocus(true);
        int top = 0;
        for (int i = 0; i < index; i++) {
            top += form.items[i].getHeight();
        }
        if (form.viewPortY > top) {
            form.viewPortY = top;
        } else if (form.viewPortY + form.viewPortHeight < top + item.getHeight()) {
            form.viewPortY = top + item.getHeight() - form.viewPortHeight;
        }
        // The visible rectangle goes in as zeros, here and in traverse and showNotify, and what
        // traverse returns in it is ignored; MIDP passes the item's visible part and scrolls to
        // show the returned rectangle.
        if (old != item && item instanceof CustomItem) {
            ((CustomItem) item).traverse(dir, form.getWidth(), form.getHeight(), new int[4]);
        }
        form.repaint();
    }

    /**
     * Up/Down on a form, where a custom item or an item with commands takes part (MicroEmulator's
     * form skips them): the focused custom item moves inside itself first (traverse), and the
     * focus moves into and out of such items. False when the key is left to MicroEmulator's form.
     */
    public static boolean traverse(Displayable current, int gameAction) {
        if (!(current instanceof Form) || (gameAction != Canvas.UP && gameAction != Canvas.DOWN)) {
            return false;
        }
        Form form = (Form) current;
        Item item = focused(form);
        if (item instanceof CustomItem
                && ((CustomItem) item).traverse(gameAction, form.getWidth(), form.getHeight(),
                        new int[4])) {
            form.repaint();
            return true;
        }
        boolean own = item != null && !item.isFocusable();
        int step = gameAction == Canvas.UP ? -1 : 1;
        for (int i = form.focusItemIndex + step; i >= 0 && i < form.numOfItems; i += step) {
            Item next = form.items[i];
            if (next.isFocusable() && !own) {
                return false;
            }
            if (focusable(next)) {
                focus(form, next, gameAction);
                return true;
            }
        }
        return own;
    }

    /** As on the phone: custom items and items with commands take the focus too. */
    private static boolean focusable(Item item) {
        return item.isFocusable() || item instanceof CustomItem || !item.commands.isEmpty();
    }

    /**
     * Before a key goes to the current screen: what tells the form's ItemStateListener when the
     * key changed its focused gauge (the phone does, MicroEmulator's gauge does not); run it
     * after the key. Null when the screen shows no focused gauge.
     */
    public static Runnable changed(final Displayable current) {
        final Item item = current instanceof Form ? focused((Form) current) : null;
        if (!(item instanceof Gauge)) {
            return null;
        }
        final int before = ((Gauge) item).getValue();
        return new Runnable() {
            public void run() {
                if (((Gauge) item).getValue() != before) {
                    ((Form) current).fireItemStateListener(item);
                }
            }
        };
    }

    /** The focused POPUP ChoiceGroup of the current form, or null. */
    public static ChoiceGroup popup(Displayable current) {
        Item item = current instanceof Form ? focused((Form) current) : null;
        return item instanceof ChoiceGroup && ((ChoiceGroup) item).choiceType == Choice.POPUP
                ? (ChoiceGroup) item : null;
    }

    /**
     * The command the centre key gives on a list without a select command: the list's command
     * with a centre-key icon (com.siemens.mp.lcdui.Command), which the phone shows on that key.
     * Null when there is none (MicroEmulator's list then passes a null command on).
     */
    public static Command centre(Displayable current) {
        try {
            java.lang.reflect.Field select = List.class.getDeclaredField("selCommand");
            select.setAccessible(true);
            if (!(current instanceof List) || select.get(current) != null) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        Vector v = current.ui.getCommandsUI();
        for (int i = 0; i < v.size(); i++) {
            Command c = ((CommandUI) v.elementAt(i)).getCommand();
            try {
                java.lang.reflect.Field icon = c.getClass().getDeclaredField("centerKeyIcon");
                icon.setAccessible(true);
                if (icon.getChar(c) != 0) {
                    return c;
                }
            } catch (Exception e) {
                // a MIDP command: no centre-key icon
            }
        }
        return null;
    }

    /**
     * Offers the form's commands anew when its focus moved, or the focused item's commands
     * changed, since they were last offered.
     */
    public static void followFocus(Displayable current) {
        Item item = current instanceof Form ? focused((Form) current) : null;
        if (current instanceof Form && current != shownForm
                || current instanceof Form && ((Form) current).focusItemIndex != shownFocus
                || item != null && !item.commands.equals(shownCommands)) {
            shownForm = current;
            shownFocus = ((Form) current).focusItemIndex;
            shownCommands = item == null ? null : (Vector) item.commands.clone();
            offer((Form) current);
        }
    }

    private static Displayable shownForm;
    private static int shownFocus;
    private static Vector shownCommands;

    public void callSerially(Runnable r) {
        display.callSerially(r);
    }

    public int numAlphaLevels() {
        return display.numAlphaLevels();
    }

    public int numColors() {
        return display.numColors();
    }

    public boolean flashBacklight(int duration) {
        return display.flashBacklight(duration);
    }

    public int getColor(int colorSpecifier) {
        return display.getColor(colorSpecifier);
    }

    public int getBorderStyle(boolean highlighted) {
        return display.getBorderStyle(highlighted);
    }

    public int getBestImageWidth(int imageType) {
        return display.getBestImageWidth(imageType);
    }

    public int getBestImageHeight(int imageType) {
        return display.getBestImageHeight(imageType);
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }

    public boolean isColor() {
        return display.isColor();
    }

    public void setCurrent(Displayable next) {
        if (next instanceof Alert && ((Alert) next).getImage() == null) {
            ((Alert) next).alertContent.stringComponent.setWidthDecreaser(0);
        }
        display.setCurrent(next);
    }

    public void setCurrent(Alert alert, Displayable next) {
        display.setCurrent(alert, next);
    }

    public boolean vibrate(int duration) {
        return display.vibrate(duration);
    }

    void clearAlert() {
        display.clearAlert();
    }

    boolean isShown(Displayable d) {
        return display.isShown(d);
    }

    void repaint(Displayable d, int x, int y, int width, int height) {
        display.repaint(d, x, y, width, height);
    }

    void serviceRepaints() {
        display.serviceRepaints();
    }

    void setScrollDown(boolean state) {
        display.setScrollDown(state);
    }

    void setScrollUp(boolean state) {
        display.setScrollUp(state);
    }
}
