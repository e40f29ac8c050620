/*
 * Opens a 200x150 picture, red on the left half and blue on the right, then resizes it four times
 * through Picture info and its Change form. Each round checks the info text, the height that
 * follows a typed width, the size taken and sample pixels. resizeForm() asserts the info for the
 * expected size before moving to the form on screen 15. done() returns to the editor on screen 2,
 * so each round starts and ends there.
 */
package com.velrerix.PhotoEditor;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResizeTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** Picture info, then its Change command: the resize form. */
    private static Form resizeForm(int width, int height) throws Exception {
        Phone.command("Picture info");
        assertTrue(Phone.waitScreen(16));
        Form form = (Form) Phone.current();
        assertEquals("Picture info", form.getTitle());
        String info = ((StringItem) form.get(0)).getText();
        // The name line and a Date line are checked; the value after "Size: " is not.
        assertTrue(info, info.startsWith("Name:wide.png\nSize: ") && info.indexOf("\nDate : ") > 0);
        assertTrue(info, info.endsWith("\nWidth:" + width + "\nHeight: " + height));
        Phone.command("Change");
        assertTrue(Phone.waitScreen(15) && Phone.waitShown(((EditorEngine) Phone.core()).settingsForm));
        return (Form) Phone.current();
    }

    private static void done(Form form) throws Exception {
        Phone.itemCommand(form.get(0), "Done");
        Thread.sleep(300);
        assertTrue("screen " + EditorEngine.currentScreen, Phone.waitScreen(2));
    }

    private static int rgb(EditorEngine engine, int x, int y) {
        int[] p = new int[1];
        // With scan length 1 and a 1x1 area, getRGB reads just the pixel at (x, y).
        engine.session.buffer.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    @Test
    public void infoShowsTheSizeAndResizeKeepsRatioOrUsesThePresetAndRefusesTooSmall() throws Exception {
        assertTrue(Phone.waitScreen(18));
        BufferedImage picture = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 150; y++) {
                picture.setRGB(x, y, x < 100 ? 0xFF0000 : 0x0000FF);
            }
        }
        ImageIO.write(picture, "png", new File(Phone.fsRoot, "0/Pictures/wide.png"));
        Phone.press("SELECT");
        assertTrue(Phone.browseTo("wide.png"));
        EditorEngine engine = (EditorEngine) Phone.core();
        // opened at the default largest size, 130 wide
        assertEquals(130, engine.session.width);
        assertEquals(97, engine.session.height);

        // keep proportions: a new width sets the height
        Form form = resizeForm(130, 97);
        TextField width = (TextField) form.get(0);
        TextField height = (TextField) form.get(1);
        assertEquals("130", width.getString());
        assertEquals("97", height.getString());
        Phone.type(width, "100");
        // The height follows the current 130:97 ratio: 100*97/130 = 74.6, shown as 74.
        assertEquals("74", height.getString());
        done(form);
        assertEquals(100, engine.session.width);
        assertEquals(74, engine.session.height);
        // Masking to the top nibbles allows for colour shifts from scaling; x 20 lies in the red
        // half and x 80 in the blue half of the 100-wide picture.
        assertEquals(0xF00000, rgb(engine, 20, 37) & 0xF0F0F0);
        assertEquals(0x0000F0, rgb(engine, 80, 37) & 0xF0F0F0);

        // the digits deleted, then a new width typed: the height follows again; a height of
        // only a minus sign is taken as 5
        form = resizeForm(100, 74);
        Phone.type((TextField) form.get(0), "");
        Phone.type((TextField) form.get(0), "50");
        // Again from the current ratio: 50*74/100 = 37.
        assertEquals("37", ((TextField) form.get(1)).getString());
        Phone.type((TextField) form.get(1), "-");
        done(form);
        assertEquals(50, engine.session.width);
        assertEquals(5, engine.session.height);

        // the 130x130 preset
        form = resizeForm(50, 5);
        // The item at index 3 gives the 130x130 preset through its Change command.
        Phone.itemCommand(form.get(3), "Change");
        done(form);
        assertEquals(130, engine.session.width);
        assertEquals(130, engine.session.height);

        // a size below 5 pixels is raised to 5
        form = resizeForm(130, 130);
        Phone.itemCommand(form.get(2), "Change");
        // After the index 2 item's Change, 2 and 3 are typed; both are raised to the 5-pixel
        // minimum.
        Phone.type((TextField) form.get(0), "2");
        Phone.type((TextField) form.get(1), "3");
        done(form);
        assertEquals(5, engine.session.width);
        assertEquals(5, engine.session.height);
    }
}
