/*
 * Stand-in for the Siemens phone's com.siemens.mp.util.HelpSystem, written for this project.
 * openHelpDialog(text) shows the phone's help dialog: a native box titled "Help" with the
 * text, drawn over the running MIDlet's screen (javax.emu.host.DisplayHook). Like the phone's
 * own dialog it is not a MIDlet screen: Display.getCurrent() stays the screen below, and the
 * MIDlet's keys are held back while it shows, also a form's key dispatcher's; while more text
 * is below the box's foot Down shows the next line, any other key closes it and the screen
 * below is shown again.
 */
package com.siemens.mp.util;

import javax.emu.host.DisplayHook;
import javax.emu.host.Host;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class HelpSystem {

    /** The text of the open help dialog, or null when none shows. */
    private static String shown;

    /** The text's first line in the box, and whether the box's foot cuts off more below. */
    private static int first;
    private static boolean more;

    private static final DisplayHook.Overlay DIALOG = new DisplayHook.Overlay() {
        public void paint(Graphics g, Displayable current) {
            String text = shown;
            if (text == null) {
                return;
            }
            int w = g.getClipX() + g.getClipWidth();
            int h = g.getClipY() + g.getClipHeight();
            g.setClip(0, 0, w, h);
            g.setColor(0xFFFFFF);
            g.fillRect(4, 4, w - 8, h - 8);
            g.setColor(0x000000);
            g.drawRect(4, 4, w - 9, h - 9);
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString("Help", 8, 6, Graphics.TOP | Graphics.LEFT);
            g.setFont(font);
            int y = 8 + font.getHeight();
            int start = 0;
            for (int line = 0; start < text.length() && y + font.getHeight() < h - 4; line++) {
                int end = start;
                int space = -1;
                while (end < text.length() && font.substringWidth(text, start, end - start + 1) <= w - 16) {
                    if (text.charAt(end) == ' ') {
                        space = end;
                    }
                    end++;
                }
                if (end < text.length() && space > start) {
                    end = space + 1;
                }
                if (line >= first) {
                    g.drawString(text.substring(start, end).trim(), 8, y, Graphics.TOP | Graphics.LEFT);
                    y += font.getHeight();
                }
                start = end;
            }
            more = start < text.length();
        }
    };

    private static final DisplayHook.KeyFilter KEYS = new DisplayHook.KeyFilter() {
        public boolean keyEvent(Displayable current, int keyCode, boolean repeated) {
            if (shown == null) {
                return false;
            }
            if (more && Host.gameAction(keyCode) == Canvas.DOWN) {
                first++;
                DisplayHook.repaintCurrent();
            } else if (!repeated) {
                shown = null;
                DisplayHook.removeOverlay(DIALOG);
                DisplayHook.repaintCurrent();
            }
            return true;
        }
    };

    private HelpSystem() {
    }

    public static void openHelpDialog(String text) {
        shown = text;
        first = 0;
        more = false;
        DisplayHook.addOverlay(DIALOG);
        DisplayHook.addKeyFilter(KEYS);
        DisplayHook.repaintCurrent();
    }
}
