/*
 * Part of the Siemens phone stand-ins, written for this project (host side, not phone API).
 * Wraps MicroEmulator's DisplayAccess of the running MIDlet, so that the stand-ins can
 *  - look at key presses before the current screen does (KeyFilter; used by the Siemens
 *    Form's KeyDispatcher and the help dialog of HelpSystem), and
 *  - draw on top of the current screen after it painted (Overlay; used by the camera
 *    viewfinder of VideoControl and the help dialog),
 * and gives the MIDlet the phone's display: Display.getDisplay returns a
 * javax.microedition.lcdui.PhoneDisplay (setCurrentItem, focus through custom items, the
 * focused item's commands), and the Menu soft key opens the OptionsMenu over the current
 * screen instead of making MicroEmulator's menu list the current screen.
 * Every other call goes unchanged to MicroEmulator's own DisplayAccess.
 */
package javax.emu.host;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.PhoneDisplay;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.DisplayableUI;

public final class DisplayHook implements DisplayAccess {

    /** Sees key presses first; returns true when it took the key. */
    public interface KeyFilter {
        boolean keyEvent(Displayable current, int keyCode, boolean repeated);
    }

    /** Paints over the current screen. */
    public interface Overlay {
        void paint(Graphics g, Displayable current);
    }

    private static final Vector keyFilters = new Vector();
    private static final Vector overlays = new Vector();
    private static DisplayHook installed;
    private static Thread retry;

    private final DisplayAccess display;
    private final OptionsMenu menu;
    private Display phoneDisplay;

    private DisplayHook(DisplayAccess display) {
        this.display = display;
        this.menu = new OptionsMenu(display);
    }

    /** The filter added last is asked first (the help box over a form takes the form's keys). */
    public static void addKeyFilter(KeyFilter filter) {
        keyFilters.removeElement(filter);
        keyFilters.insertElementAt(filter, 0);
        install();
    }

    public static void addOverlay(Overlay overlay) {
        if (!overlays.contains(overlay)) {
            overlays.addElement(overlay);
        }
        install();
    }

    public static void removeOverlay(Overlay overlay) {
        overlays.removeElement(overlay);
    }

    /** Gives a key to the screen's own handling (after a filter took it and then declined). */
    public static void passKey(int keyCode, boolean repeated) {
        DisplayHook hook = installed;
        if (hook != null) {
            hook.deliver(keyCode, repeated);
        }
    }

    /** The label of the options menu's highlighted row, or null when it is closed. */
    public static String menuRow() {
        DisplayHook hook = installed;
        return hook == null ? null : hook.menu.highlighted();
    }

    /** Asks the display of the running MIDlet to repaint the current screen. */
    public static void repaintCurrent() {
        DisplayHook hook = installed;
        if (hook != null) {
            hook.display.repaint();
        }
    }

    /**
     * Puts the hook between MicroEmulator and the running MIDlet's display (once). When the
     * MIDlet has no display yet, a background thread tries again for a while.
     */
    public static void install() {
        if (tryInstall()) {
            return;
        }
        synchronized (DisplayHook.class) {
            if (retry != null) {
                return;
            }
            retry = new Thread("display hook") {
                public void run() {
                    for (int i = 0; i < 300 && !tryInstall(); i++) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    synchronized (DisplayHook.class) {
                        retry = null;
                    }
                }
            };
            retry.setDaemon(true);
            retry.start();
        }
    }

    private static synchronized boolean tryInstall() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (access == null && MIDletBridge.getCurrentMIDlet() != null) {
            access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        }
        if (access == null) {
            return false;
        }
        DisplayAccess current = access.getDisplayAccess();
        if (current == null && access.midlet != null) {
            Display.getDisplay(access.midlet);
            current = access.getDisplayAccess();
        }
        if (current == null) {
            return false;
        }
        if (current instanceof DisplayHook) {
            installed = (DisplayHook) current;
            return true;
        }
        if (installed != null && installed.display == current) {
            return true;
        }
        DisplayHook hook = new DisplayHook(current);
        access.setDisplayAccess(hook);
        installed = hook;
        return true;
    }

    private boolean filterKey(int keyCode, boolean repeated) {
        Object[] filters = keyFilters.toArray();
        Displayable current = display.getCurrent();
        if (menu.keyEvent(current, keyCode, repeated)) {
            return true;
        }
        for (int i = 0; i < filters.length; i++) {
            if (((KeyFilter) filters[i]).keyEvent(current, keyCode, repeated)) {
                return true;
            }
        }
        return false;
    }

    public void keyPressed(int keyCode) {
        if (!filterKey(keyCode, false)) {
            deliver(keyCode, false);
        }
    }

    public void keyRepeated(int keyCode) {
        if (!filterKey(keyCode, true)) {
            deliver(keyCode, true);
        }
    }

    /**
     * Gives a key to the screen; Up/Down on a form first move the focus through custom items, the
     * centre key on a popup choice opens its entries in the options menu, on a list without a
     * select command it gives the list's centre-key command.
     */
    private void deliver(final int keyCode, final boolean repeated) {
        final Displayable current = display.getCurrent();
        final int action = Host.gameAction(keyCode);
        if (!repeated && menu.popup(current, keyCode)) {
            return;
        }
        Command centre = action == Canvas.FIRE && !repeated ? PhoneDisplay.centre(current) : null;
        if (centre != null) {
            display.commandAction(centre, current);
            return;
        }
        if (!(current instanceof javax.microedition.lcdui.Form)
                || (action != Canvas.UP && action != Canvas.DOWN)) {
            press(keyCode, repeated);
            return;
        }
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                if (!PhoneDisplay.traverse(current, action)) {
                    press(keyCode, repeated);
                }
            }
        });
    }

    private void press(int keyCode, boolean repeated) {
        Runnable changed = PhoneDisplay.changed(display.getCurrent());
        if (repeated) {
            display.keyRepeated(keyCode);
        } else {
            display.keyPressed(keyCode);
        }
        if (changed != null) {
            display.getDisplay().callSerially(changed);
        }
    }

    public void keyReleased(int keyCode) {
        display.keyReleased(keyCode);
    }

    public void paint(Graphics g) {
        display.paint(g);
        Object[] list = overlays.toArray();
        Displayable current = display.getCurrent();
        for (int i = 0; i < list.length; i++) {
            ((Overlay) list[i]).paint(g, current);
        }
        if (!menu.isOpen()) {
            PhoneDisplay.followFocus(current);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (!menu.command(c)) {
            display.commandAction(c, d);
        }
    }

    public synchronized Display getDisplay() {
        if (phoneDisplay == null) {
            phoneDisplay = new PhoneDisplay(display.getDisplay());
        }
        return phoneDisplay;
    }

    public void pointerPressed(int x, int y) {
        display.pointerPressed(x, y);
    }

    public void pointerReleased(int x, int y) {
        display.pointerReleased(x, y);
    }

    public void pointerDragged(int x, int y) {
        display.pointerDragged(x, y);
    }

    public boolean isFullScreenMode() {
        return display.isFullScreenMode();
    }

    public void serviceRepaints() {
        display.serviceRepaints();
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }

    public DisplayableUI getCurrentUI() {
        return display.getCurrentUI();
    }

    public void setCurrent(Displayable d) {
        if (!menu.opens(d)) {
            display.setCurrent(d);
        }
    }

    public void sizeChanged() {
        display.sizeChanged();
    }

    public void repaint() {
        display.repaint();
    }

    public void clean() {
        display.clean();
    }
}
