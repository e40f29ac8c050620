/*
 * Walks the Morph mode from the main menu. An intro alert advances by itself, prompts guide each
 * step, two generated face pictures are chosen in the thumbnail browser, one point pair is marked,
 * and the morph appears in the editor. face writes a 100x80 PNG with a block of one colour on
 * another background; prompt reads a step's text and confirms with OK; open moves the browser to a
 * named file and opens it. Each helper asserts the states the flow passes through, so they must be
 * called in the order the mode asks for.
 */
package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.PhotoEditor.Phone;

public class ExtendedMorphTest {

    @BeforeClass
    public static void start() throws Exception {
        Extended.start();
    }

    /** A face: a coloured block on a plain background. */
    private static void face(String name, int background, int block) throws Exception {
        BufferedImage b = new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 100; x++) {
                // The block covers columns 31 to 69 and rows 21 to 79, and every other pixel is
                // background.
                b.setRGB(x, y, x > 30 && x < 70 && y > 20 ? block : background);
            }
        }
        File f = new File(Phone.fsRoot, "0/Pictures/" + name);
        f.getParentFile().mkdirs();
        ImageIO.write(b, "png", f);
    }

    /** The step text of the mode; OK goes on. */
    private static String prompt(int next) throws Exception {
        // Waits for the prompt state and reads the form's first text item. OK must then lead to
        // the state the caller passes in.
        assertTrue(Extended.waitState(645));
        Thread.sleep(300);
        String text = ((StringItem) ((Form) Phone.current()).get(0)).getText();
        Phone.command("OK");
        assertTrue(Extended.waitState(next));
        return text;
    }

    /** In the thumbnail browser: moves to the picture and opens it. */
    private static void open(String name) throws Exception {
        AppController core = Extended.core();
        Thread.sleep(500);
        // Steps Right at most 20 times until the highlighted entry has the name, then key -5 opens
        // it, and state 701 is expected.
        for (int i = 0; i < 20 && !name.equals(core.fileBrowser.entryNames[core.listIndex]); i++) {
            Phone.press("RIGHT");
            Thread.sleep(150);
        }
        Phone.key(-5);
        assertTrue(Extended.waitState(701));
        Thread.sleep(300);
    }

    @Test
    public void introTwoFacesAPointPairAndTheMorphInTheEditor() throws Exception {
        AppController core = Extended.core();
        assertTrue(Extended.waitState(18));
        face("anna.png", 0x0000ff, 0xff0000);
        face("ben.png", 0x00ff00, 0xffffff);
        Thread.sleep(300);
        // Two Down presses from the main menu's initial highlight are expected to reach Morph,
        // which the wait for state 906 confirms.
        Phone.press("DOWN");
        Phone.press("DOWN");
        Phone.press("SELECT");
        assertTrue(Extended.waitState(906));
        Thread.sleep(300);
        Alert intro = (Alert) Phone.current();
        assertEquals("Morph", intro.getTitle());
        assertEquals("Choose two pictures of faces.", intro.getString());
        Image first = intro.getImage();
        assertNotNull(first);
        // Waits up to 5 s for the alert's image to be replaced. The new text and image show that
        // the intro advanced without a key press.
        for (int i = 0; i < 100 && intro.getImage() == first; i++) {
            Thread.sleep(50);
        }
        assertEquals("the intro goes on by itself", "Mark matching points on both faces.", intro.getString());
        assertNotSame(first, intro.getImage());
        Phone.command("Continue");

        assertTrue(prompt(832).startsWith("Morph turns one face into another."));
        open("anna.png");
        // Key -5 on the opened picture leads to the next prompt.
        Phone.key(-5);
        assertTrue(prompt(832).startsWith("Now choose the picture with the second face."));
        open("ben.png");
        Phone.key(-5);
        prompt(707);

        // The first point is set after moving left and its match after moving right. The first
        // press keeps state 707, and the second one ends the pair, leaving one pending pair.
        Phone.hold("LEFT", 200);
        Phone.key(-5);
        assertTrue(Extended.waitState(707));
        Phone.hold("RIGHT", 200);
        Phone.key(-5);
        assertTrue("the second FIRE ends the pair", Extended.waitState(709));
        Thread.sleep(300);
        assertEquals(1, core.pendingCount);
        Phone.command("Morph");
        assertTrue("the morph is in the editor", Extended.waitState(2));
        int[] p = new int[1];
        // Pixel (5,5) lies in both backgrounds, blue 0x0000ff and green 0x00ff00. A half-way blend
        // has almost no red and more than 0x60 each of green and blue, about 0x007f7f.
        core.editorEngine.bitmap.getRGB(p, 0, 1, 5, 5, 1, 1);
        int half = p[0] & 0xffffff;
        assertTrue("half blue, half green: " + Integer.toHexString(half),
                (half >> 16) < 0x10 && (half >> 8 & 0xff) > 0x60 && (half & 0xff) > 0x60);
    }
}
