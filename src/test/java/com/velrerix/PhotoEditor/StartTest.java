/*
 * Checks that start-up reaches the main menu with loading complete at 100, a "Photo Editor" title
 * and eight items from Open picture to Exit.
 */
package com.velrerix.PhotoEditor;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void splashLoadsThenMainMenuShowsItsEightItems() throws Exception {
        assertTrue("main menu reached", Phone.waitScreen(18));
        // Progress must already be at 100 once the menu is shown.
        assertEquals(100, EditorEngine.progress);
        Thread.sleep(300);
        List menu = (List) Phone.current();
        assertTrue(menu.getTitle().startsWith("Photo Editor"));
        assertEquals(8, menu.size());
        assertEquals("Open picture", menu.getString(0));
        assertEquals("Exit", menu.getString(7));
    }
}
