/*
 * Checks that the seventh main-menu entry opens a dialog on the engine's own canvas titled with
 * the version, and that SELECT closes it back to the main menu (screen 18).
 */
package com.velrerix.PhotoEditor;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class AboutTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void aboutShowsTheVersionFromTheJadThenBackToTheMenu() throws Exception {
        assertTrue(Phone.waitScreen(18));
        // Six DOWN presses from the top row reach the seventh entry.
        for (int i = 0; i < 6; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        assertTrue(Phone.waitScreen(348));
        EditorEngine engine = (EditorEngine) Phone.core();
        assertSame(engine.canvas, Phone.current());
        assertEquals("1.0.0", engine.dialogTitle);
        Phone.press("SELECT");
        assertTrue(Phone.waitScreen(18));
    }
}
