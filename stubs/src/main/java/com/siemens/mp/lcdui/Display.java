/*
 * Stand-in for the Siemens phone's com.siemens.mp.lcdui.Display, written for this project.
 * getColor(int) gives the colours of the phone's current theme (a fixed theme here):
 * 0 = highlight, 1 = text, 2 = background, 3 = highlighted text, 4 = border, 5 = title.
 */
package com.siemens.mp.lcdui;

public class Display {

    static {
        com.siemens.mp.Device.init();
    }

    /** The theme: index = colour id, value = 0xRRGGBB. */
    static final int[] THEME = {
        0x2F6FB7, // 0 highlight
        0x000000, // 1 text
        0xF4F7FB, // 2 background
        0xFFFFFF, // 3 highlighted text
        0x8797AA, // 4 border
        0x0B3C7A  // 5 title
    };

    public static int getColor(int which) {
        if (which < 0 || which >= THEME.length) {
            throw new IllegalArgumentException("colour id " + which);
        }
        return THEME[which];
    }

    /** The MIDP display of the running MIDlet, or null outside a MIDlet. */
    static javax.microedition.lcdui.Display currentDisplay() {
        return javax.emu.host.Host.currentDisplay();
    }
}
