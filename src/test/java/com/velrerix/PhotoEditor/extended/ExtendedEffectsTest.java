/*
 * Checks the Rotate/Flip entries and the Soften, Negative and Sepia filters by reading colours at
 * the corners and at chosen pixels after each menu choice. The setup opens a 120x80 picture, which
 * the assertions show loaded at 130x86 with a different colour in each quadrant. The test is
 * sequential: each step starts from the picture the previous one left, so removing or reordering a
 * step changes every later expectation. The static menu helper is also used by other test classes
 * to pick an entry from the editor's menus.
 */
package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.PhotoEditor.Phone;

public class ExtendedEffectsTest {

    private static AppController app;

    @BeforeClass
    public static void start() throws Exception {
        Extended.start();
        Phone.picture("0/Pictures/q.png", "png", 120, 80);
        app = Extended.core();
        assertTrue(Edit.open("q.png"));
        Thread.sleep(300);
    }

    /** Chooses the editor's command, then the item of the list it opens with the joystick and the centre key. */
    static void menu(String command, String item) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 s, for a non-empty List to become the current
        // screen. On timeout the loop just ends, and the cast below fails.
        Phone.command(command);
        for (int i = 0; i < 100 && !(Phone.current() instanceof List && ((List) Phone.current()).size() > 0); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        List menu = (List) Phone.current();
        // Presses Down at most 20 times until the wanted entry is highlighted. After each press it
        // waits up to 2 s for the selection to move, so one slow move is not followed by a second
        // press.
        for (int i = 0; i < 20 && !item.equals(menu.getString(menu.getSelectedIndex())); i++) {
            int at = menu.getSelectedIndex();
            Phone.press("DOWN");
            for (int j = 0; j < 40 && menu.getSelectedIndex() == at; j++) {
                Thread.sleep(50);
            }
        }
        Thread.sleep(200);
        // This assertion confirms the entry was reached, because the loop above ends without error
        // after 20 presses.
        assertEquals(item, menu.getString(menu.getSelectedIndex()));
        Phone.press("SELECT");
        Thread.sleep(300);
        // The choice must return the app to state 2 before the caller reads the picture.
        assertTrue(Extended.waitState(2));
        Thread.sleep(300);
    }

    /**
     * Returns the size plus the colours two pixels in from each corner, in hex without leading
     * zeros; for example, blue 0x0000ff prints as "ff".
     */
    private static String corners() {
        int w = app.editorEngine.imageWidth;
        int h = app.editorEngine.imageHeight;
        return w + "x" + h + " " + Integer.toHexString(Edit.rgb(app, 2, 2)) + " " + Integer.toHexString(Edit.rgb(app, w - 3, 2))
                + " " + Integer.toHexString(Edit.rgb(app, 2, h - 3)) + " " + Integer.toHexString(Edit.rgb(app, w - 3, h - 3));
    }

    @Test
    public void rotateFlipMenuAndFiltersChangeThePicture() throws Exception {
        // red top left, blue top right, green bottom left, yellow bottom right
        assertEquals("130x86 ff0000 ff ff00 ffff00", corners());
        // Mirror swaps left and right, so red and blue trade places, as do green and yellow.
        menu("Rotate/Flip", "Mirror");
        assertEquals("130x86 ff ff0000 ffff00 ff00", corners());
        // Flip then swaps top and bottom, which leaves the picture turned 180 degrees from the
        // start.
        menu("Rotate/Flip", "Flip");
        assertEquals("130x86 ffff00 ff00 ff ff0000", corners());
        // Width and height swap to 86x130. The new top-left is the old bottom-left (blue) and the
        // new top-right is the old top-left (yellow), a quarter turn clockwise.
        menu("Rotate/Flip", "Rotate right");
        assertEquals("86x130 ff ffff00 ff0000 ff00", corners());
        // Rotate left undoes the quarter turn, and Rotate 180 then brings back the starting
        // layout.
        menu("Rotate/Flip", "Rotate left");
        assertEquals("130x86 ffff00 ff00 ff ff0000", corners());
        menu("Rotate/Flip", "Rotate 180");
        assertEquals("130x86 ff0000 ff ff00 ffff00", corners());

        menu("Filters", "Soften");
        // Column 64 is next to the boundary at 65 between the red and blue halves, so after Soften
        // it must hold more than 0x40 of both red and blue.
        int edge = Edit.rgb(app, 64, 20);
        assertTrue(Integer.toHexString(edge), (edge >> 16) > 0x40 && (edge & 0xff) > 0x40);
        assertEquals(0xff0000, Edit.rgb(app, 20, 20));
        // flat areas stay as they are up to the column and the row beside the picture's edge
        assertEquals(0x0000ff, Edit.rgb(app, app.editorEngine.imageWidth - 2, 20));
        assertEquals(0xffff00, Edit.rgb(app, 110, app.editorEngine.imageHeight - 2));
        // the point filters change each pixel in place, the picture's edges too
        int w = app.editorEngine.imageWidth, h = app.editorEngine.imageHeight;
        // The values before Negative are kept, so the expected results can be computed as each
        // value XOR 0xffffff.
        int border = Edit.rgb(app, 64, 20), corner = Edit.rgb(app, w - 1, h - 1);
        menu("Filters", "Negative");
        // Red at (20,20) becomes cyan, and the green bottom-left at (20,60) becomes magenta.
        assertEquals(0x00ffff, Edit.rgb(app, 20, 20));
        assertEquals(0xff00ff, Edit.rgb(app, 20, 60));
        assertEquals(0xffffff ^ border, Edit.rgb(app, 64, 20));
        assertEquals(0xffffff ^ corner, Edit.rgb(app, w - 1, h - 1));
        corner = Edit.rgb(app, w - 1, h - 1);
        // The mean of the negated corner's channels gives the expected Sepia: red is grey+100 and
        // green is grey+11, both capped at 255, and blue is grey-20, floored at 0. For example,
        // grey 100 gives 0xc86f50.
        int grey = ((corner >> 16) + (corner >> 8 & 0xff) + (corner & 0xff)) / 3;
        menu("Filters", "Sepia");
        int sepia = Edit.rgb(app, 20, 20);
        // Cyan and magenta both average 170, so the pixels at (20,20) and (20,60) must turn into
        // the same sepia colour.
        assertTrue(Integer.toHexString(sepia), (sepia >> 16) > ((sepia >> 8) & 0xff) && ((sepia >> 8) & 0xff) > (sepia & 0xff));
        assertEquals(sepia, Edit.rgb(app, 20, 60));
        assertEquals(Math.min(255, grey + 100) << 16 | Math.min(255, grey + 11) << 8 | Math.max(0, grey - 20), Edit.rgb(app, w - 1, h - 1));
    }
}
