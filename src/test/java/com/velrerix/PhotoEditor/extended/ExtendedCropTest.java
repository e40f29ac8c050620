/*
 * Drives the editor with simulated key presses to check three things: Crop refuses without a
 * marked area, Delete whitens a rectangle marked from the corner to the cursor, and Crop then
 * shrinks the picture to such a rectangle. The class setup starts the app, writes a 120x120 test
 * picture and opens it. The single test relies on the shared app field and on the cursor position
 * each mark leaves behind.
 */
package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.PhotoEditor.Phone;

public class ExtendedCropTest {

    private static AppController app;

    @BeforeClass
    public static void start() throws Exception {
        Extended.start();
        Phone.picture("0/Pictures/q.png", "png", 120, 120);
        app = Extended.core();
        assertTrue(Edit.open("q.png"));
        Thread.sleep(300);
    }

    /**
     * Every hold is followed by a 300 ms pause, so the app can act on the key before the test
     * reads the cursor or the picture.
     */
    private static void move(String direction, int millis) throws Exception {
        Phone.hold(direction, millis);
        Thread.sleep(300);
    }

    /** Moves the cursor into the top-left corner, presses the centre key and drags the mark right and down. */
    private static void markFromTopLeft(int millis) throws Exception {
        // Holding Left and Up for 1.5 s each is expected to reach column and row 0 from any start,
        // and the asserts below stop the test if it does not.
        move("LEFT", 1500);
        move("UP", 1500);
        assertEquals(0, app.editorEngine.cursorX);
        assertEquals(0, app.editorEngine.cursorY);
        Phone.hold("SELECT", 120);
        Thread.sleep(200);
        move("RIGHT", millis);
        move("DOWN", millis);
        assertTrue(app.editorEngine.hasPendingShape());
    }

    @Test
    public void markAnAreaThenDeleteFillsItWhiteAndCropKeepsIt() throws Exception {
        ExtendedEffectsTest.menu("Edit", "Crop");
        assertEquals("Mark an area first.", app.dialogs.getString());

        markFromTopLeft(300);
        // The cursor after the drag is the far corner of the marked area, so it is read before
        // Delete.
        int dx = app.editorEngine.cursorX;
        int dy = app.editorEngine.cursorY;
        ExtendedEffectsTest.menu("Edit", "Delete");
        assertEquals(0xffffff, Edit.rgb(app, 1, 1));
        assertEquals(0xffffff, Edit.rgb(app, dx, dy));
        // Two pixels beyond that corner on both axes lie outside the area and must keep the test
        // picture's red.
        assertEquals(0xff0000, Edit.rgb(app, dx + 2, dy + 2));

        // The mark includes both end pixels, so the crop is the cursor position plus one; for
        // example, a cursor at (40,40) gives a 41x41 picture.
        markFromTopLeft(600);
        int w = app.editorEngine.cursorX + 1;
        int h = app.editorEngine.cursorY + 1;
        ExtendedEffectsTest.menu("Edit", "Crop");
        assertEquals(w, app.editorEngine.imageWidth);
        assertEquals(h, app.editorEngine.imageHeight);
        // The new corner lies past the area whitened earlier, so it still reads red.
        assertEquals(0xff0000, Edit.rgb(app, w - 1, h - 1));
    }
}
