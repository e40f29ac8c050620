/*
 * Opens About from the seventh main-menu row and checks that the editor canvas is shown with the
 * About title and the version read from the JAD. It then samples the top of the screen for the
 * About picture and returns to the main menu with the centre key.
 */
package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.PhotoEditor.Phone;

public class ExtendedAboutTest {

    @BeforeClass
    public static void start() throws Exception {
        Extended.start();
    }

    @Test
    public void aboutShowsTheVersionFromTheJadThenBackToTheMenu() throws Exception {
        assertTrue(Extended.waitState(18));
        for (int i = 0; i < 6; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        assertTrue(Extended.waitState(348));
        AppController core = Extended.core();
        assertSame(core.getEditorCanvas(), Phone.current());
        assertEquals("About", core.getEditorCanvas().getTitle());
        assertEquals("1.0.0", core.appVersion);
        Thread.sleep(500);
        // the screen shows the About picture (white above the version line), not the wait screen
        for (int y = 0; y < 60; y += 3) {
            for (int x = 0; x < core.getEditorCanvas().getWidth(); x += 3) {
                assertEquals(0xFFFFFF, Phone.shown(x, y));
            }
        }
        Phone.press("SELECT");
        assertTrue(Extended.waitState(18));
    }
}
