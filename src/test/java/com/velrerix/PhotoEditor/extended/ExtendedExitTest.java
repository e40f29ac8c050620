/*
 * Checks that Exit asks for confirmation, that No returns to the main menu with and without an
 * open picture, and that Yes stops the app's worker thread. The test drives the menu by key
 * presses and waits for the states the app reaches. Its later steps depend on the menu selection
 * left by earlier ones.
 */
package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.PhotoEditor.Phone;

public class ExtendedExitTest {

    @BeforeClass
    public static void start() throws Exception {
        Extended.start();
    }

    /**
     * Seven Down presses are counted from the menu's current highlight. The returned Alert is
     * whatever screen is current once state 815 is reached.
     */
    private static Alert chooseExit() throws Exception {
        for (int i = 0; i < 7; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        assertTrue(Extended.waitState(815));
        Thread.sleep(300);
        return (Alert) Phone.current();
    }

    @Test
    public void exitAsksFirstThenNoReturnsAndYesEnds() throws Exception {
        assertTrue(Extended.waitState(18));
        Alert confirm = chooseExit();
        assertEquals("Exit", confirm.getTitle());
        assertEquals("Do you want to exit?", confirm.getString());

        Phone.command("No");
        assertTrue("No returns to the main menu", Extended.waitState(18));
        Thread.sleep(300);
        assertTrue(Phone.current() instanceof MenuScreen);

        // With a picture open: Exit, No, Back to the picture and Close; the main menu is built
        // anew with Exit, the last entry chosen, highlighted and Back offered.
        MenuScreen menu = Extended.core().menuList;
        Phone.picture("0/Pictures/q.png", "png", 60, 40);
        assertTrue(Edit.open("q.png"));
        Phone.command("Close");
        // Close must bring back the same MenuScreen object read above, and the rest of the test
        // keeps using it.
        assertTrue(Extended.waitState(18) && Phone.waitShown(menu));
        chooseExit();
        Phone.choose("No");
        assertTrue(Extended.waitState(18) && Phone.waitShown(menu));
        Phone.choose("Back");
        assertTrue(Edit.settled());
        Phone.command("Close");
        assertTrue(Extended.waitState(18) && Phone.waitShown(menu));
        assertTrue(Phone.offered("Back"));
        // The rebuilt menu highlights Exit, so the single SELECT below picks it without moving.
        assertEquals("Exit", menu.getString(menu.getSelectedIndex()));

        Phone.press("SELECT");
        assertTrue(Extended.waitState(815));
        Thread.sleep(300);
        // The worker thread is read before Yes so it can be joined. Waiting up to 5 s for it to
        // end shows that the app stopped, and state -1 is then checked.
        Thread worker = Extended.core().workerThread;
        Phone.command("Yes");
        worker.join(5000);
        assertFalse("Yes ends the MIDlet", worker.isAlive());
        assertEquals(-1, AppController.currentState);
    }
}
