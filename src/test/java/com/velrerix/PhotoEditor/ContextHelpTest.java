/*
 * Checks the Help command on the main menu, the editor, the rotate/flip choice, the MMS form and
 * the camera viewfinder. Each time the Help form (screen 789) must begin with the text for that
 * screen. Leaving it by a command or by the LEFT key must bring back the very screen object that
 * asked.
 */
package com.velrerix.PhotoEditor;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

public class ContextHelpTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** Asks for help on the current screen, checks the help text, goes back with the given way. */
    private static void help(String ask, String startOfText, String back, int screen) throws Exception {
        // Kept before asking, so waitShown can check by identity that the same displayable
        // returns, not only the same screen number.
        Displayable before = Phone.current();
        Phone.command(ask);
        assertTrue(Phone.waitScreen(789));
        Thread.sleep(300);
        Form form = (Form) Phone.current();
        assertEquals("Help", form.getTitle());
        String text = ((StringItem) form.get(0)).getText();
        assertTrue(text, text.startsWith(startOfText));
        // A null back means leaving with the LEFT key instead of a command, as on the MMS form.
        if (back == null) {
            Phone.press("LEFT");
        } else {
            Phone.command(back);
        }
        assertTrue(Phone.waitScreen(screen));
        assertTrue("back on the screen that asked", Phone.waitShown(before));
    }

    @Test
    public void helpFromMenuEditorListFormAndCameraReturnsThere() throws Exception {
        assertTrue(Phone.waitScreen(18));
        Thread.sleep(300);
        for (int i = 0; i < 5; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        assertTrue(Phone.waitScreen(789));
        assertTrue(((StringItem) ((Form) Phone.current()).get(0)).getText().startsWith("Choose an entry"));
        Phone.command("OK");
        assertTrue(Phone.waitScreen(18));

        // A plain 100x80 black JPEG, there only so the editor has a picture to open.
        ImageIO.write(new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(Phone.fsRoot, "0/Pictures/card.jpg"));
        // Five UP presses take the highlight from the Help entry back to the top row, which opens
        // the file browser.
        for (int i = 0; i < 5; i++) {
            Phone.press("UP");
        }
        Phone.press("SELECT");
        assertTrue(Phone.browseTo("card.jpg"));
        help("Help", "Move the cursor with the joystick.", "", 2);
        Phone.command("Rotate/Flip");
        assertTrue(Phone.waitScreen(624));
        Thread.sleep(300);
        help("Help", "Choose how to turn the picture", "OK", 624);
        Phone.command("");
        assertTrue(Phone.waitScreen(2));
        Phone.command("Send MMS");
        assertTrue(Phone.waitScreen(607));
        Thread.sleep(300);
        help("Help", "Write a text, add a sound", null, 607);
        Phone.command("");
        assertTrue(Phone.waitScreen(2));

        Phone.command("Close");
        assertTrue(Phone.waitScreen(18));
        for (int i = 0; i < 3; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        assertTrue(Phone.waitScreen(652));
        help("Help", "Point the camera at your subject", "OK", 652);
    }
}
