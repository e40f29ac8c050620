/*
 * Part of the Siemens phone stand-ins, written for this project (host side, not phone API).
 * What a Siemens canvas does on the phone where MicroEmulator 2.0.4's canvas differs:
 *  - set current again while it already is the current screen, it stays shown. MicroEmulator
 *    shows it again and afterwards hides it (the hide of the screen that was current is queued
 *    behind the show, and both are the same canvas), so the canvas gets hideNotify while it
 *    stays on the screen. Its UI here follows such a late hide with showNotify and a repaint;
 *  - its size follows setFullScreenMode at once, also while it is not shown (MicroEmulator
 *    keeps the size it gave before until the canvas is shown);
 *  - commands that the application's threads add or remove while it is shown and its showNotify
 *    update the soft keys one at a time. MicroEmulator updates one shared command list from
 *    both threads, and when they met its event thread died (IndexOutOfBoundsException in
 *    CommandManager.updateCommands), after which no key or screen change was handled.
 * Every other call goes to MicroEmulator's own canvas UI. It lives in MIDP's package because a
 * displayable's UI, size and notifications are package members there.
 */
package javax.microedition.lcdui;

import java.util.Vector;

import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;

public final class PhoneCanvas implements CanvasUI {

    private final Canvas canvas;
    private final DisplayableUI ui;

    private PhoneCanvas(Canvas canvas, DisplayableUI ui) {
        this.canvas = canvas;
        this.ui = ui;
    }

    /** Gives the canvas this UI over the one MicroEmulator made for it. */
    public static void keepShown(Canvas canvas) {
        canvas.setUI(new PhoneCanvas(canvas, canvas.ui));
    }

    /** After setFullScreenMode: the next getWidth and getHeight give the size of the new mode. */
    public static void resized(Canvas canvas) {
        canvas.width = -1;
        canvas.height = -1;
    }

    public void hideNotify() {
        ui.hideNotify();
        final Display display = canvas.currentDisplay;
        if (display != null && display.isShown(canvas)) {
            display.callSerially(new Runnable() {
                public void run() {
                    if (display.isShown(canvas)) {
                        // The canvas thus gets hideNotify and then showNotify without ever leaving
                        // the screen; MIDP calls hideNotify only after a canvas has been taken off
                        // the display.
                        canvas.showNotify(display);
                        canvas.repaint();
                    }
                }
            });
        }
    }

    public void showNotify() {
        synchronized (CommandManager.getInstance()) {
            ui.showNotify();
        }
    }

    public void addCommandUI(CommandUI cmd) {
        synchronized (CommandManager.getInstance()) {
            ui.addCommandUI(cmd);
        }
    }

    public void removeCommandUI(CommandUI cmd) {
        synchronized (CommandManager.getInstance()) {
            ui.removeCommandUI(cmd);
        }
    }

    public void setCommandListener(CommandListener l) {
        ui.setCommandListener(l);
    }

    public void invalidate() {
        ui.invalidate();
    }

    public Vector getCommandsUI() {
        return ui.getCommandsUI();
    }
}
