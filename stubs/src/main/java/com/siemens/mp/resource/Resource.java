/*
 * Stand-in for the Siemens phone's com.siemens.mp.resource.Resource, written for this project.
 *  - getCenterKeyIcon(n): the glyph (a character of the phone's symbol font) for centre-key
 *    icon number n, used with Command and Canvas.setCenterKeyIcon. Here the glyphs are
 *    Unicode symbols: 1 select/OK, 2 back, 3 menu, 4 edit, 5 play, 6 stop, 7 record,
 *    8 camera, 9 delete, 10 search; the phone's other icon numbers (e.g. 18, view) a dot;
 *  - getColor(id): colour of the phone's theme (same fixed theme as
 *    com.siemens.mp.lcdui.Display.getColor).
 */
package com.siemens.mp.resource;

public class Resource {

    static {
        com.siemens.mp.Device.init();
    }

    private static final char[] CENTER_KEY_GLYPHS = {
        '\u2714', // 1 select / OK
        '\u21A9', // 2 back
        '\u2630', // 3 menu
        '\u270E', // 4 edit
        '\u25B6', // 5 play
        '\u25A0', // 6 stop
        '\u25CF', // 7 record
        '\u25C9', // 8 camera
        '\u2716', // 9 delete
        '\u2315'  // 10 search
    };

    private static final int[] THEME = {
        0x2F6FB7, // 0 highlight / border
        0x000000, // 1 text
        0xF4F7FB, // 2 background
        0xFFFFFF, // 3 highlighted text
        0x8797AA, // 4 frame
        0x0B3C7A  // 5 title
    };

    private Resource() {
    }

    public static char getCenterKeyIcon(int n) {
        if (n < 1) {
            throw new IllegalArgumentException("centre-key icon " + n);
        }
        if (n > CENTER_KEY_GLYPHS.length) {
            return '\u2022';
        }
        return CENTER_KEY_GLYPHS[n - 1];
    }

    public static int getColor(int which) {
        if (which < 0 || which >= THEME.length) {
            throw new IllegalArgumentException("colour id " + which);
        }
        return THEME[which];
    }
}
