/*
 * Checks that Open and Close on a changed picture ask to save first. Open answered No goes
 * straight to the file browser. Close answered Yes goes through the save-name form, writes a JPEG,
 * then returns to the main menu. change() adds clip art before each command so the question comes
 * up.
 */
package com.velrerix.PhotoEditor;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class OpenCloseTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    private static void at(int screen) throws Exception {
        // On a timeout the message names the screen actually reached.
        assertTrue("screen " + EditorEngine.currentScreen, Phone.waitScreen(screen));
        Thread.sleep(200);
    }

    /** A change to the picture: the clip art put in at the top left. */
    private static void change() throws Exception {
        Phone.command("Insert");
        at(696);
        Phone.press("DOWN");
        Phone.press("SELECT");
        assertTrue(Phone.browseTo("dot.png"));
        Phone.hold("SELECT", 400);
        at(2);
    }

    /** The command on the modified picture asks first. */
    private static void asked(String command, int screen) throws Exception {
        Phone.command(command);
        at(screen);
        Alert ask = (Alert) Phone.current();
        assertEquals("Save", ask.getTitle());
        assertEquals("The picture has changed. Save it first?", ask.getString());
    }

    @Test
    public void openAnotherAndCloseAskToSaveTheChangedPictureFirst() throws Exception {
        at(18);
        File pictures = new File(Phone.fsRoot, "0/Pictures");
        // A new TYPE_INT_RGB image is all zero, so black.png is solid black; dot.png below is a
        // 10x10 white square.
        BufferedImage b = new BufferedImage(130, 97, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(b, "png", new File(pictures, "black.png"));
        b = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                b.setRGB(x, y, 0xFFFFFF);
            }
        }
        ImageIO.write(b, "png", new File(pictures, "Icons/dot.png"));
        Phone.press("SELECT");
        assertTrue(Phone.browseTo("black.png"));

        // open another: No goes on to the browser without saving
        change();
        asked("Open", 803);
        Phone.command("No");
        at(832);
        assertTrue(Phone.browseTo("black.png"));
        // Three entries in Pictures show that answering No wrote no saved file there.
        assertEquals(3, pictures.list().length);

        // close: Yes saves first, then the main menu
        change();
        asked("Close", 805);
        Phone.command("Yes");
        at(60);
        Form form = (Form) Phone.current();
        ((TextField) form.get(0)).setString("closed");
        Phone.itemCommand(form.get(0), "Done");
        at(18);
        BufferedImage saved = ImageIO.read(new File(pictures, "closed.jpg"));
        // JPEG is lossy, so thresholds are used: the top-left point under the white dot is bright
        // in blue, while point (60,60) outside it stays dark.
        assertTrue((saved.getRGB(5, 5) & 0xFF) > 200);
        assertTrue((saved.getRGB(60, 60) & 0xFF) < 50);
    }
}
