/*
 * Opens one picture for the class and drives three edits in turn: a Negative undone from the
 * editor, a Warp undone inside its own screen, and a Soften cancelled while it is held away from
 * the picture. Pixels read at fixed points check each result, so the steps depend on this order.
 */
package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.PhotoEditor.Phone;

public class ExtendedUndoTest {

    private static AppController app;

    @BeforeClass
    public static void start() throws Exception {
        Extended.start();
        Phone.picture("0/Pictures/q.png", "png", 120, 80);
        app = Extended.core();
        assertTrue(Edit.open("q.png"));
        Thread.sleep(300);
    }

    /**
     * Copies a 130 by 86 block from the bitmap's top-left corner with a row stride of 130, so two
     * copies compare pixel for pixel.
     */
    private static int[] pixels() {
        int[] p = new int[130 * 86];
        app.editorEngine.bitmap.getRGB(p, 0, 130, 0, 0, 130, 86);
        return p;
    }

    @Test
    public void undoTakesBackTheLastEditCancelStopsARunningFilterAndCloseAsksToSave() throws Exception {
        ExtendedEffectsTest.menu("Filters", "Negative");
        // Negative inverts each channel, so 0xffffff minus red 0xff0000 gives 0x00ffff; Undo must
        // bring the red back.
        assertEquals(0x00ffff, Edit.rgb(app, 20, 20));
        Phone.command("Undo");
        assertTrue(Extended.waitState(2));
        Thread.sleep(300);
        assertEquals(0xff0000, Edit.rgb(app, 20, 20));

        // Warp: the centre key marks the middle, Left, the centre key pulls it; Undo takes it back
        int[] before = pixels();
        Phone.choose("Filters");
        assertTrue(Extended.waitState(8));
        Thread.sleep(300);
        Phone.press("DOWN");
        Thread.sleep(300);
        // One Down from the first filter must land on Warp, or the marks below would drive another
        // filter.
        assertEquals("Warp", ((List) Phone.current()).getString(((List) Phone.current()).getSelectedIndex()));
        Phone.press("SELECT");
        assertTrue(Extended.waitState(7));
        Thread.sleep(300);
        Phone.hold("SELECT", 120);
        Phone.hold("LEFT", 300);
        Phone.hold("SELECT", 120);
        // Waiting for state 164 and then 7 makes the pixel read follow the pull rather than race
        // it.
        assertTrue(Extended.waitState(164));
        assertTrue(Extended.waitState(7));
        Thread.sleep(300);
        assertFalse(java.util.Arrays.equals(before, pixels()));
        Phone.choose("Undo");
        assertTrue(Extended.waitState(7));
        Thread.sleep(300);
        assertArrayEquals(before, pixels());
        Phone.choose("OK");
        assertTrue(Extended.waitState(2));

        // the filter waits for the picture while the test holds it, as if it took long; Cancel stops it
        synchronized (app.editorEngine) {
            // Every step up to Cancel runs while this thread holds the editor engine's lock, so
            // Cancel has to go out before the block ends.
            Phone.command("Filters");
            assertTrue(Extended.waitState(8));
            Thread.sleep(300);
            List menu = (List) Phone.current();
            // Presses Down one step at a time, waiting up to two seconds for the selection to
            // move, until Soften is highlighted.
            while (!"Soften".equals(menu.getString(menu.getSelectedIndex()))) {
                int at = menu.getSelectedIndex();
                Phone.press("DOWN");
                for (int j = 0; j < 40 && menu.getSelectedIndex() == at; j++) {
                    Thread.sleep(50);
                }
            }
            Thread.sleep(200);
            assertEquals("Soften", menu.getString(menu.getSelectedIndex()));
            Phone.press("SELECT");
            assertTrue(Extended.waitState(111));
            // Waits up to five seconds for the state thread to report busy, so that Cancel reaches
            // a filter that is running.
            for (int i = 0; i < 100 && !AppController.stateThread.isBusy(); i++) {
                Thread.sleep(50);
            }
            Phone.command("Cancel");
        }
        assertEquals("Cancelled.", Phone.alertText());
        assertTrue(Extended.waitState(2));
        // A hard step from red at x=64 to blue at x=65 shows that no softening reached the
        // picture.
        assertEquals(0xff0000, Edit.rgb(app, 64, 20));
        assertEquals(0x0000ff, Edit.rgb(app, 65, 20));

        // Close asks first when the picture has changed; No leaves it unsaved for the main menu
        Phone.command("Close");
        assertEquals("The picture has changed. Save it first?", Phone.alertText());
        assertTrue(Extended.waitState(805));
        Phone.command("No");
        assertTrue(Extended.waitState(18));
    }
}
