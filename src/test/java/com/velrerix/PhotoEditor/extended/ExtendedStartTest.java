/*
 * Starts the extended suite and checks its opening. The splash canvas stays until loading reaches
 * 100, and the main menu then lists eight entries, with Collage fourth and Exit last.
 */
package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.PhotoEditor.Phone;

public class ExtendedStartTest {

    @BeforeClass
    public static void start() throws Exception {
        Extended.start();
    }

    @Test
    public void splashWithProgressThenMainMenuWithCollage() throws Exception {
        assertTrue("splash shown once loading ends", Extended.waitState(387));
        assertEquals(100, AppController.loadProgress);
        // Reaching state 387 alone is not enough: the screen must also be the EditorCanvas and the
        // extended features flag must be set.
        assertTrue(Phone.current() instanceof EditorCanvas);
        assertTrue(AppController.midlet.extendedFeatures);
        assertTrue("main menu reached", Extended.waitState(18));
        Thread.sleep(300);
        List menu = (List) Phone.current();
        assertTrue(menu.getTitle().startsWith("Photo Editor"));
        assertEquals(8, menu.size());
        assertEquals("Open picture", menu.getString(0));
        assertEquals("Collage", menu.getString(3));
        assertEquals("Exit", menu.getString(7));
    }
}
