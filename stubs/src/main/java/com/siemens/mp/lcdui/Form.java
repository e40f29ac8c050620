/*
 * Stand-in for the Siemens phone's com.siemens.mp.lcdui.Form, written for this project.
 * A MIDP Form that
 *  - passes key presses to a KeyDispatcher first (setKeyDispatcher): while the form is the
 *    current screen, every key press/repeat goes to keyEvent(keyCode) on the display's event
 *    thread; only when it returns false does the form's normal key handling get the key.
 *    (MicroEmulator's key path is hooked through javax.emu.host.DisplayHook);
 *  - maps key codes to MIDP game actions (getKeyAction);
 *  - appends read-only, non-editable items (appendStaticItem).
 */
package com.siemens.mp.lcdui;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import javax.emu.host.DisplayHook;
import javax.emu.host.Host;

public class Form extends javax.microedition.lcdui.Form {

    static {
        com.siemens.mp.Device.init();
    }

    private static final DisplayHook.KeyFilter DISPATCH = new DisplayHook.KeyFilter() {
        public boolean keyEvent(javax.microedition.lcdui.Displayable current, final int keyCode,
                final boolean repeated) {
            if (!(current instanceof Form)) {
                return false;
            }
            final KeyDispatcher dispatcher = ((Form) current).keyDispatcher;
            if (dispatcher == null) {
                return false;
            }
            Runnable call = new Runnable() {
                public void run() {
                    boolean handled = false;
                    try {
                        handled = dispatcher.keyEvent(keyCode);
                    } finally {
                        if (!handled) {
                            DisplayHook.passKey(keyCode, repeated);
                        }
                    }
                }
            };
            javax.microedition.lcdui.Display display = Display.currentDisplay();
            if (display != null) {
                display.callSerially(call);
            } else {
                call.run();
            }
            return true;
        }
    };

    private KeyDispatcher keyDispatcher;

    /** An untitled form. */
    public Form() {
        super(null);
    }

    public Form(String title) {
        super(title);
    }

    /** Installs the key hook of this form; null gives keys back to the default handling. */
    public void setKeyDispatcher(KeyDispatcher dispatcher) {
        this.keyDispatcher = dispatcher;
        if (dispatcher != null) {
            DisplayHook.addKeyFilter(DISPATCH);
        }
    }

    /** MIDP game action of a key code (Canvas.UP, DOWN, LEFT, RIGHT, FIRE, GAME_A..D) or 0. */
    public int getKeyAction(int keyCode) {
        try {
            return Host.gameAction(keyCode);
        } catch (RuntimeException e) {
            return defaultGameAction(keyCode);
        }
    }

    /** Appends an item the user can see but not focus or edit; returns its index. */
    public int appendStaticItem(Item item) {
        if (item instanceof TextField) {
            TextField field = (TextField) item;
            field.setConstraints(field.getConstraints() | TextField.UNEDITABLE);
        }
        item.setLayout(item.getLayout() | Item.LAYOUT_NEWLINE_AFTER);
        return append(item);
    }

    private static int defaultGameAction(int keyCode) {
        switch (keyCode) {
        case -1:
        case KEY_NUM2:
            return javax.microedition.lcdui.Canvas.UP;
        case -2:
        case KEY_NUM8:
            return javax.microedition.lcdui.Canvas.DOWN;
        case -3:
        case KEY_NUM4:
            return javax.microedition.lcdui.Canvas.LEFT;
        case -4:
        case KEY_NUM6:
            return javax.microedition.lcdui.Canvas.RIGHT;
        case -5:
        case KEY_NUM5:
            return javax.microedition.lcdui.Canvas.FIRE;
        case KEY_NUM1:
            return javax.microedition.lcdui.Canvas.GAME_A;
        case KEY_NUM3:
            return javax.microedition.lcdui.Canvas.GAME_B;
        case KEY_NUM7:
            return javax.microedition.lcdui.Canvas.GAME_C;
        case KEY_NUM9:
            return javax.microedition.lcdui.Canvas.GAME_D;
        default:
            return 0;
        }
    }

    private static final int KEY_NUM1 = '1';
    private static final int KEY_NUM2 = '2';
    private static final int KEY_NUM3 = '3';
    private static final int KEY_NUM4 = '4';
    private static final int KEY_NUM5 = '5';
    private static final int KEY_NUM6 = '6';
    private static final int KEY_NUM7 = '7';
    private static final int KEY_NUM8 = '8';
    private static final int KEY_NUM9 = '9';
}
