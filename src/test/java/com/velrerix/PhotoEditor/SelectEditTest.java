/*
 * Checks the Edit menu on an opened 120x120 picture. It expects red in the top left and yellow
 * where the pasted area lands. Paste and Copy with nothing to work on give alerts. A marked area
 * is then copied and pasted as a layer, which the centre key fixes into the buffer. Cut and Delete
 * leave white, and Crop sets the picture to the marked size. edit walks the Edit list by its
 * selected row, markFromTopLeft drives the cursor into the corner and drags a mark, and pixel
 * reads the session buffer; each step starts from the editor screen left by the one before.
 */
package com.velrerix.PhotoEditor;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class SelectEditTest {

    private static EditorEngine engine;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.picture("0/Pictures/q.png", "png", 120, 120);
        assertTrue(Phone.waitScreen(18));
        engine = (EditorEngine) Phone.core();
        Phone.press("SELECT");
        assertTrue(Phone.browseTo("q.png"));
    }

    /** Holds the joystick in one direction, then lets the last moves settle. */
    private static void move(String direction, int millis) throws Exception {
        Phone.hold(direction, millis);
        // The pause lets moves queued during the hold finish before the cursor is read.
        Thread.sleep(300);
    }

    private static int pixel(int x, int y) {
        // The mask drops the alpha byte so results compare with 0xRRGGBB constants.
        return com.siemens.mp.lcdui.Image.getPixelColor(engine.session.buffer, x, y) & 0xffffff;
    }

    /** Opens the Edit menu and chooses the item, as with the joystick and the centre key. */
    static void edit(String item) throws Exception {
        Phone.command("Edit");
        assertTrue(Phone.waitScreen(6));
        assertTrue(Phone.waitShown(engine.mainList));
        List menu = engine.mainList;
        // The item must be in the menu, as the loop has no other exit.
        while (!item.equals(menu.getString(menu.getSelectedIndex()))) {
            Phone.press("DOWN");
            Thread.sleep(100);
        }
        Phone.press("SELECT");
    }

    /** Moves the cursor into the top-left corner, marks, and drags the mark right and down. */
    static void markFromTopLeft(int ms) throws Exception {
        // Holds of 1200 ms push the cursor against the left and top edges, which the asserts
        // confirm as 0, 0.
        move("LEFT", 1200);
        move("UP", 1200);
        assertEquals(0, engine.session.cursorX);
        assertEquals(0, engine.session.cursorY);
        // A short hold on the centre key starts the mark at the cursor.
        Phone.hold("SELECT", 120);
        Thread.sleep(150);
        move("RIGHT", ms);
        move("DOWN", ms);
        assertTrue(engine.session.isSelecting());
    }

    private static void waitEditor() throws Exception {
        Thread.sleep(300);
        assertTrue(Phone.waitScreen(2));
        Thread.sleep(300);
    }

    @Test
    public void markCopyPasteCutDeleteAndCrop() throws Exception {
        edit("Paste");
        waitEditor();
        assertEquals("Nothing to paste. Copy or cut an area first.", engine.alerts.getString());
        edit("Copy");
        waitEditor();
        assertEquals("Mark an area first.", engine.alerts.getString());

        // copy a red area from the top left, paste it into the yellow quarter
        markFromTopLeft(400);
        edit("Copy");
        waitEditor();
        assertEquals("The area is now in the clipboard.", engine.alerts.getString());
        edit("Paste");
        waitEditor();
        assertTrue(engine.session.layer.isLayerActive());
        move("RIGHT", 250);
        move("DOWN", 250);
        int px = engine.session.cursorX;
        int py = engine.session.cursorY;
        // While the pasted layer floats, the buffer under it still holds the picture's yellow.
        assertEquals(0xffff00, pixel(px + 1, py + 1));
        Phone.hold("SELECT", 120);
        waitEditor();
        assertFalse(engine.session.layer.isLayerActive());
        // Only after the layer is fixed does the buffer hold the copied red.
        assertEquals(0xff0000, pixel(px + 1, py + 1));

        // cut and delete leave white behind
        markFromTopLeft(300);
        edit("Cut");
        waitEditor();
        assertEquals(0xffffff, pixel(1, 1));
        // The last column inside the cut area, on row 1, is white too.
        assertEquals(0xffffff, pixel(engine.session.selX + engine.session.selWidth - 1, 1));
        // After the cut, a new mark starts at the bottom edge and is dragged right and up; its
        // cursor column is kept for the check after Delete.
        move("DOWN", 1200);
        Phone.hold("SELECT", 120);
        Thread.sleep(150);
        move("RIGHT", 300);
        move("UP", 300);
        int dx = engine.session.cursorX;
        edit("Delete");
        waitEditor();
        assertEquals(0xffffff, pixel(dx, 128));

        // crop keeps only the marked area
        markFromTopLeft(500);
        // The mark runs from 0 to the cursor inclusive, so the width is cursorX + 1, e.g. 40 when
        // the cursor stops at x 39.
        int w = engine.session.cursorX + 1;
        int h = engine.session.cursorY + 1;
        edit("Crop");
        waitEditor();
        assertEquals(w, engine.session.width);
        assertEquals(h, engine.session.height);
    }
}
