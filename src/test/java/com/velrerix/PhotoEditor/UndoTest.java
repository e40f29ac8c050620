/*
 * Opens a generated picture in the editor once for the class, rotates it through the Rotate/Flip
 * menu, then checks that Undo restores its size and corner colours and that Undo is no longer
 * offered afterwards. The static engine is shared state, read directly for the size and the
 * pixels.
 */
package com.velrerix.PhotoEditor;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class UndoTest {

    private static EditorEngine engine;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.picture("0/Pictures/u.bmp", "bmp", 60, 40);
        assertTrue(Phone.waitScreen(18));
        engine = (EditorEngine) Phone.core();
        Phone.press("SELECT");
        assertTrue(Phone.browseTo("u.bmp"));
    }

    /**
     * Masks off the alpha byte so the result compares equal to plain 0xRRGGBB constants.
     */
    private static int pixel(int x, int y) {
        return com.siemens.mp.lcdui.Image.getPixelColor(engine.session.buffer, x, y) & 0xffffff;
    }

    @Test
    public void undoBringsThePictureBeforeTheRotationBack() throws Exception {
        Phone.command("Rotate/Flip");
        assertTrue(Phone.waitScreen(624));
        assertTrue(Phone.waitShown(engine.mainList));
        Phone.press("SELECT");
        Thread.sleep(300);
        assertTrue(Phone.waitScreen(2));
        assertEquals(86, engine.session.width);
        assertEquals(0x00ff00, pixel(2, 2));

        Phone.command("Undo");
        Thread.sleep(300);
        assertTrue(Phone.waitScreen(2));
        // The rotation turned the picture to 86 wide; undo must give back 130 by 86.
        assertEquals(130, engine.session.width);
        assertEquals(86, engine.session.height);
        assertEquals(0xff0000, pixel(2, 2));
        assertEquals(0xffff00, pixel(127, 83));
        // nothing more to undo: the command is gone
        try {
            Phone.command("Undo");
            fail("Undo is still offered");
        } catch (IllegalArgumentException expected) {
        }
    }
}
