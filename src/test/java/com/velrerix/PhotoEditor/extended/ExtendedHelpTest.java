/*
 * Checks the phone's help dialog over the main menu, over the settings form and in the editor.
 * helpShown reads the private static shown field of HelpSystem by reflection, so the tests see the
 * dialog's text, or null once it is closed. The methods run in name order because they share one
 * running app, and each starts from the screen the previous one left.
 */
package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.velrerix.PhotoEditor.Phone;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtendedHelpTest {

    @BeforeClass
    public static void start() throws Exception {
        Extended.start();
    }

    /** The text of the phone's help dialog on the screen, or null. */
    private static String helpShown() throws Exception {
        java.lang.reflect.Field shown = com.siemens.mp.util.HelpSystem.class.getDeclaredField("shown");
        shown.setAccessible(true);
        return (String) shown.get(null);
    }

    /** Chooses Help from the screen's menu and waits for the help dialog. */
    private static void help() throws Exception {
        Phone.choose("Help");
        // Polls up to 100 times at 50 ms, and the assertion fails the test if the dialog never
        // appears.
        for (int i = 0; i < 100 && helpShown() == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(helpShown());
    }

    @Test
    public void helpFromTheMainMenuExplainsTheMenuThenBackToIt() throws Exception {
        assertTrue(Extended.waitState(18));
        Thread.sleep(300);
        List menu = (List) Phone.current();
        assertTrue(Phone.waitShown(menu));
        // Five Down presses from the highlight when the menu first shows are expected to reach
        // Help, as the next assertion checks.
        for (int i = 0; i < 5; i++) {
            Phone.press("DOWN");
        }
        Thread.sleep(300);
        assertEquals("Help", menu.getString(menu.getSelectedIndex()));
        Phone.press("SELECT");
        for (int i = 0; i < 100 && helpShown() == null; i++) {
            Thread.sleep(50);
        }
        assertTrue(helpShown().startsWith("Choose an entry with the joystick"));
        // Half a second later the state and the screen must be unchanged, which shows the help is
        // drawn over the menu instead of replacing it.
        Thread.sleep(500);
        assertEquals("the menu stays below the phone's help dialog", 18, AppController.currentState);
        assertSame(menu, Phone.current());
        assertNotNull("the help stays until a key closes it", helpShown());

        // Key code -12 closes the help. One Down then moves from Help to About, proving the menu
        // receives keys again.
        Phone.key(-12);
        assertNull(helpShown());
        Phone.press("DOWN");
        Thread.sleep(300);
        assertEquals("keys reach the menu again", "About", menu.getString(menu.getSelectedIndex()));
    }

    @Test
    public void helpOnTheSettingsFormClosesWithTheCentreKey() throws Exception {
        assertTrue(Extended.waitState(18));
        Thread.sleep(300);
        ((List) Phone.current()).setSelectedIndex(4, true);
        Phone.press("SELECT");
        // the settings form comes after the wait screen
        assertTrue(Extended.waitState(10));
        assertTrue(Phone.waitShown(Phone.current()));
        help();
        // Over a form the centre key closes the help, while the menu test uses key -12.
        Phone.press("SELECT");
        Thread.sleep(300);
        assertNull("the help box over a form takes the centre key", helpShown());
        Phone.choose("Done");
    }

    @Test
    public void helpTextLongerThanTheBoxShowsTheRestWithDown() throws Exception {
        Phone.picture("0/Pictures/a.png", "png", 130, 65);
        assertTrue(Edit.open("a.png"));
        help();
        int downs = 0;
        // Presses Down up to 10 times while the help stays shown. More than one press means the
        // first Down scrolled the text instead of closing it.
        for (; downs < 10 && helpShown() != null; downs++) {
            Phone.press("DOWN");
            Thread.sleep(300);
        }
        assertTrue("Down shows more of the editor's help before it closes it", downs > 1);
    }
}
