/*
 * Checks the exit confirmation reached as the eighth main-menu entry. No must return to the menu
 * list; Yes must stop the engine's worker thread and set the current screen to -1.
 */
package com.velrerix.PhotoEditor;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExitTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    private static Alert chooseExit() throws Exception {
        for (int i = 0; i < 7; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        assertTrue(Phone.waitScreen(815));
        Thread.sleep(300);
        return (Alert) Phone.current();
    }

    @Test
    public void exitAsksFirstThenNoReturnsAndYesEnds() throws Exception {
        assertTrue(Phone.waitScreen(18));
        Alert confirm = chooseExit();
        assertEquals("Exit", confirm.getTitle());
        assertEquals("Do you want to exit?", confirm.getString());

        Phone.command("No");
        assertTrue("No returns to the main menu", Phone.waitScreen(18));
        Thread.sleep(300);
        assertTrue(Phone.current() instanceof MenuList);

        chooseExit();
        // Taken before Yes, so the join waits on the thread that was running when exit was
        // confirmed.
        Thread worker = EditorEngine.worker;
        Phone.command("Yes");
        // Waits at most five seconds; a thread still alive after that fails the test.
        worker.join(5000);
        assertFalse("Yes ends the MIDlet", worker.isAlive());
        assertEquals(-1, EditorEngine.currentScreen);
    }
}
