/*
 * Opens a 60x40 test picture and applies each Rotate/Flip item in turn. After each one it checks
 * the picture size and the colours of the four corners. Every transform works on the result of the
 * one before, so the expected corners chain from step to step.
 */
package com.velrerix.PhotoEditor;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class TransformTest {

    /**
     * Corner colours: the picture starts with R top-left, B top-right, G bottom-left and Y
     * bottom-right.
     */
    private static final int R = 0xff0000, B = 0x0000ff, G = 0x00ff00, Y = 0xffff00;
    private static EditorEngine engine;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.picture("0/Pictures/t.png", "png", 60, 40);
        assertTrue(Phone.waitScreen(18));
        engine = (EditorEngine) Phone.core();
        Phone.press("SELECT");
        assertTrue(Phone.browseTo("t.png"));
    }

    /** Chooses the item of the Rotate/Flip list, then checks the size and the four corners. */
    private static void transform(String item, int w, int h, int topLeft, int topRight, int bottomLeft, int bottomRight) throws Exception {
        Phone.command("Rotate/Flip");
        assertTrue(Phone.waitScreen(624));
        assertTrue(Phone.waitShown(engine.mainList));
        List list = engine.mainList;
        while (!item.equals(list.getString(list.getSelectedIndex()))) {
            Phone.press("DOWN");
            Thread.sleep(100);
        }
        Phone.press("SELECT");
        Thread.sleep(300);
        assertTrue(Phone.waitScreen(2));
        assertEquals(item, w, engine.session.width);
        assertEquals(item, h, engine.session.height);
        // Corners are sampled 2 pixels in from each edge, so edge pixels left by scaling or
        // rotation do not count.
        assertEquals(item, topLeft, pixel(2, 2));
        assertEquals(item, topRight, pixel(w - 3, 2));
        assertEquals(item, bottomLeft, pixel(2, h - 3));
        assertEquals(item, bottomRight, pixel(w - 3, h - 3));
    }

    private static int pixel(int x, int y) {
        return com.siemens.mp.lcdui.Image.getPixelColor(engine.session.buffer, x, y) & 0xffffff;
    }

    @Test
    public void rotateMirrorAndFlip() throws Exception {
        // The 60x40 file opens scaled up to 130x86.
        assertEquals(130, engine.session.width);
        assertEquals(86, engine.session.height);
        // Turning right moves the old bottom-left (G) to the top-left and the old top-left (R) to
        // the top-right; width and height swap to 86x130.
        transform("Rotate right", 86, 130, G, R, Y, B);
        transform("Rotate 180", 86, 130, B, Y, R, G);
        // Right, 180 and left add up to 180 degrees, so this is the original turned half way: Y,
        // G, B, R.
        transform("Rotate left", 130, 86, Y, G, B, R);
        transform("Mirror", 130, 86, G, Y, R, B);
        // Mirror and then Flip bring back the original corners R, B, G, Y.
        transform("Flip", 130, 86, R, B, G, Y);
    }
}
