package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.PhotoEditor.Phone;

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

    @Test
    public void helpFromTheMainMenuExplainsTheMenuThenBackToIt() throws Exception {
        assertTrue(Extended.waitState(18));
        Thread.sleep(300);
        List menu = (List) Phone.current();
        assertTrue(Phone.waitShown(menu));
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
        Thread.sleep(500);
        assertEquals("the menu stays below the phone's help dialog", 18, AppController.currentState);
        assertSame(menu, Phone.current());
        assertNotNull("the help stays until a key closes it", helpShown());

        Phone.key(-12);
        assertNull(helpShown());
        Phone.press("DOWN");
        Thread.sleep(300);
        assertEquals("keys reach the menu again", "About", menu.getString(menu.getSelectedIndex()));
    }
}
