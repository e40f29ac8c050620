/*
 * Drives Morph mode end to end on the emulated phone. It writes two face pictures, passes the
 * intro alert and its prompts, and opens both faces. It then adds and removes point pairs, makes
 * and reblends the morph, and leaves with New and Exit. Each helper first waits for a screen
 * number on EditorEngine, so every call assumes the one before left the engine on that screen.
 */
package com.velrerix.PhotoEditor;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MorphTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** A face: a coloured block on a plain background. */
    private static void face(String name, int background, int block) throws Exception {
        // The block covers x 31..69 and y 21..79, so point (5,5) read by pixel() is background in
        // both faces: blue in anna.png, green in ben.png.
        BufferedImage b = new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 100; x++) {
                b.setRGB(x, y, x > 30 && x < 70 && y > 20 ? block : background);
            }
        }
        ImageIO.write(b, "png", new File(Phone.fsRoot, "0/Pictures/" + name));
    }

    /**
     * Confirms the prompt on screen 645 with OK, then checks that the engine reached the screen
     * given.
     */
    private static void prompt(int next) throws Exception {
        assertTrue(Phone.waitScreen(645));
        Thread.sleep(300);
        Phone.command("OK");
        assertTrue(Phone.waitScreen(next));
    }

    private static void open(String name) throws Exception {
        EditorEngine engine = (EditorEngine) Phone.core();
        assertTrue(Phone.waitScreen(832));
        Thread.sleep(300);
        // Steps right until the highlighted entry is the wanted name; the loop has no bound, so
        // the name must be in the list.
        while (!name.equals(engine.browser.fileNames[engine.menuIndex])) {
            Phone.press("RIGHT");
            Thread.sleep(100);
        }
        Phone.key(-5);
        assertTrue(Phone.waitScreen(701));
    }

    /** FIRE on a point of the first face, then on a point of the second face. */
    private static void pair() throws Exception {
        assertTrue(Phone.waitScreen(707));
        // Holding LEFT, then RIGHT, moves the cursor between the two FIREs, so the pair joins two
        // different points.
        Phone.hold("LEFT", 200);
        Phone.key(-5);
        assertTrue(Phone.waitScreen(707));
        Phone.hold("RIGHT", 200);
        Phone.key(-5);
        assertTrue("the second FIRE ends the pair", Phone.waitScreen(709));
        Thread.sleep(300);
    }

    private static int pixel(EditorEngine engine) {
        int[] p = new int[1];
        engine.session.buffer.getRGB(p, 0, 1, 5, 5, 1, 1);
        // Drops the alpha byte so the result compares as 0xRRGGBB.
        return p[0] & 0xffffff;
    }

    @Test
    public void pairsOpacityMorphRestartAndLeave() throws Exception {
        EditorEngine engine = (EditorEngine) Phone.core();
        assertTrue(Phone.waitScreen(18));
        face("anna.png", 0x0000ff, 0xff0000);
        face("ben.png", 0x00ff00, 0xffffff);
        Phone.press("DOWN");
        Phone.press("DOWN");
        Phone.press("SELECT");
        Phone.alertText();
        assertEquals("the intro with its sample", "Morph mode", Phone.current().getTitle());
        assertNotNull(((Alert) Phone.current()).getImage());
        prompt(832);
        open("anna.png");
        Phone.key(-5);
        prompt(832);
        open("ben.png");
        Phone.key(-5);
        prompt(707);

        // Each round adds one pair and checks the count; after the fifth, Add points keeps the
        // engine on screen 709.
        for (int i = 1; i <= 5; i++) {
            pair();
            assertEquals(i, engine.morphPairCount);
            Phone.command("Add points");
        }
        assertTrue("at most five pairs", Phone.waitScreen(709));
        // The command with the empty label takes one pair off (5 to 4), and Undo then takes
        // another (4 to 3).
        Phone.command("");
        assertTrue(Phone.waitScreen(707));
        assertEquals("back removes the last pair", 4, engine.morphPairCount);
        Phone.command("Undo");
        assertTrue(Phone.waitScreen(707));
        Thread.sleep(300);
        assertEquals(3, engine.morphPairCount);
        Phone.command("Remove all");
        assertTrue(Phone.waitScreen(707));
        Thread.sleep(300);
        assertEquals(0, engine.morphPairCount);
        pair();
        Phone.command("Morph");
        assertTrue("the morph is in the editor", Phone.waitScreen(2));
        int half = pixel(engine);
        // Half of blue 0x0000ff and green 0x00ff00 has almost no red and much green and blue,
        // which is what these bounds test.
        assertTrue(Integer.toHexString(half), (half >> 16) < 0x10 && (half >> 8 & 0xff) > 0x60 && (half & 0xff) > 0x60);

        Phone.command("Blend");
        assertTrue(Phone.waitScreen(716));
        Thread.sleep(300);
        assertEquals("50%", ((List) Phone.current()).getString(((List) Phone.current()).getSelectedIndex()));
        ((List) Phone.current()).setSelectedIndex(0, true);
        Phone.press("SELECT");
        assertTrue(Phone.waitScreen(2));
        assertTrue("25% blends differently", pixel(engine) != half);

        Phone.command("New");
        // New on the morph asks first on screen 800; Yes leads back to the prompt and the browser.
        assertTrue(Phone.waitScreen(800) && Phone.waitShown(engine.alerts));
        Phone.command("Yes");
        prompt(832);
        open("anna.png");
        Phone.command("Exit");
        assertTrue(Phone.waitScreen(799) && Phone.waitShown(engine.alerts));
        Phone.command("Yes");
        assertTrue("left Morph", Phone.waitScreen(18));
        assertFalse(engine.morphMode);
    }
}
