/*
 * Stand-in for the Siemens phone's com.siemens.mp.lcdui.Canvas, written for this project.
 * A MIDP Canvas that remembers the glyph shown on the centre (select) soft key
 * (instance and static setCenterKeyIcon). Loading this class prepares the emulated phone.
 * As on the phone, it stays shown when set current again while it shows, and its size
 * follows setFullScreenMode at once (javax.microedition.lcdui.PhoneCanvas).
 */
package com.siemens.mp.lcdui;

public abstract class Canvas extends javax.microedition.lcdui.Canvas {

    static {
        com.siemens.mp.Device.init();
    }

    private char centerKeyIcon;

    protected Canvas() {
        super();
        javax.microedition.lcdui.PhoneCanvas.keepShown(this);
    }

    public void setFullScreenMode(boolean mode) {
        super.setFullScreenMode(mode);
        javax.microedition.lcdui.PhoneCanvas.resized(this);
    }

    /** Sets the glyph (from Resource.getCenterKeyIcon) for this canvas's centre soft key. */
    public void setCenterKeyIcon(char icon) {
        this.centerKeyIcon = icon;
    }

    /** Static form: sets the centre-key glyph of the given canvas if it is a Siemens canvas. */
    public static void setCenterKeyIcon(javax.microedition.lcdui.Canvas canvas, char icon) {
        if (canvas == null) {
            throw new NullPointerException();
        }
        if (canvas instanceof Canvas) {
            ((Canvas) canvas).setCenterKeyIcon(icon);
        }
    }

    char getCenterKeyIcon() {
        return centerKeyIcon;
    }
}
