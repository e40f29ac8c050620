/*
 * Runs the Bluebox mode end to end. A person photo is opened, its background colour is picked and
 * keyed to transparency, and a second picture becomes the new background. The keyed photo then
 * floats above it as a layer that is resized, moved and fixed. The helpers read step texts, pick
 * list entries and browse to files, each waiting for the core's next state, and the final pixels
 * are read straight from the editor's bitmap.
 */
package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.PhotoEditor.Phone;

public class ExtendedBlueboxTest {

    @BeforeClass
    public static void start() throws Exception {
        Extended.start();
    }

    private static void picture(String name, boolean person) throws Exception {
        BufferedImage b = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 90; y++) {
            for (int x = 0; x < 120; x++) {
                // The person picture is a red block, x 41 to 79 and y 21 to 89, on green; the
                // scene is plain yellow.
                b.setRGB(x, y, !person ? 0xffff00 : x > 40 && x < 80 && y > 20 ? 0xff0000 : 0x00ff00);
            }
        }
        File f = new File(Phone.fsRoot, "0/Pictures/" + name);
        f.getParentFile().mkdirs();
        ImageIO.write(b, "png", f);
    }

    /** The step text of the mode; OK goes on. */
    private static String prompt(int next) throws Exception {
        assertTrue(Extended.waitState(645));
        Thread.sleep(300);
        // The step text is the first item of the form shown in state 645.
        String text = ((StringItem) ((Form) Phone.current()).get(0)).getText();
        Phone.command("OK");
        assertTrue(Extended.waitState(next));
        Thread.sleep(300);
        return text;
    }

    private static void choose(String item, int next) throws Exception {
        List list = (List) Phone.current();
        assertTrue(Phone.waitShown(list));
        for (int i = 0; i < list.size(); i++) {
            // Every matching entry is selected, so with duplicates the last one wins; with no
            // match the centre key acts on the entry already selected.
            if (item.equals(list.getString(i))) {
                list.setSelectedIndex(i, true);
            }
        }
        Phone.press("SELECT");
        assertTrue(Extended.waitState(next));
        Thread.sleep(300);
    }

    /** In the thumbnail browser: moves to the picture and opens it. */
    private static void open(String name) throws Exception {
        AppController core = Extended.core();
        Thread.sleep(500);
        for (int i = 0; i < 20 && !name.equals(core.fileBrowser.entryNames[core.listIndex]); i++) {
            Phone.press("RIGHT");
            Thread.sleep(150);
        }
        // Key -5 is the centre key, which opens the highlighted picture.
        Phone.key(-5);
        assertTrue(Extended.waitState(681));
        Thread.sleep(500);
    }

    @Test
    public void introPersonKeyedByColourThenPlacedOnANewBackground() throws Exception {
        AppController core = Extended.core();
        assertTrue(Extended.waitState(18));
        picture("person.png", true);
        picture("scene.png", false);
        Thread.sleep(300);
        Phone.press("DOWN");
        Phone.press("SELECT");
        assertTrue(Extended.waitState(906));
        Thread.sleep(300);
        Alert intro = (Alert) Phone.current();
        assertEquals("Bluebox", intro.getTitle());
        assertEquals("Take a photo of a person in front of a plain background.", intro.getString());
        assertNotNull("the intro's first picture (bb1)", intro.getImage());
        Phone.command("Continue");
        assertTrue(prompt(647).startsWith("Bluebox puts a person on a new background."));

        choose("Saved picture", 832);
        open("person.png");
        assertTrue(core.blueboxMode);
        Phone.key(-5);
        assertTrue(prompt(659).startsWith("Now choose the colour of the background to remove."));
        choose("Pick colour", 661);
        Phone.hold("LEFT", 600);
        Phone.key(-5);
        assertTrue("keyed", Extended.waitState(2));
        assertTrue("the picked colour became transparent", core.editorEngine.hasTransparency);
        assertTrue("the checkerboard shows where the colour was keyed", Phone.shows(9, 45, 0xccccff));

        Phone.command("Next");
        assertTrue(prompt(832).startsWith("Now choose the picture for the new background."));
        open("scene.png");
        assertEquals("the new background is the picture", 0xffff00, rgb(60, 50));
        Phone.key(-5);
        // The floating layer must still be pending and Resize offered; the scene's yellow at 81,
        // 78 shows through where the photo was keyed.
        assertTrue("the keyed photo floats", Phone.offered("Resize") && core.editorEngine.layer.isPending());
        assertTrue("the new background shows through the floating photo", Phone.shows(81, 78, 0xffff00));
        assertEquals(681, AppController.currentState);
        Phone.command("Resize");
        assertTrue(Extended.waitState(15));
        Thread.sleep(300);
        Form form = (Form) Phone.current();
        Phone.type((javax.microedition.lcdui.TextField) form.get(0), "65");
        Phone.itemCommand(form.get(0), "Done");
        assertTrue(Extended.waitState(681) && Phone.waitShown((Displayable) core.editorCanvas));
        // Waits up to five seconds (100 times 50 ms) for the new width to reach the layer before
        // its height is read.
        for (int i = 0; i < 100 && core.editorEngine.layer.imageWidth != 65; i++) {
            Thread.sleep(50);
        }
        // The 120 by 90 photo resized to 65 wide keeps its proportions: 65 * 90 / 120 = 48.75,
        // kept as 48.
        assertEquals("the keyed photo is resized", 48, core.editorEngine.layer.imageHeight);
        Phone.hold("LEFT", 2000);
        Phone.hold("UP", 2000);
        Phone.key(-5);
        assertTrue(Phone.alertText().startsWith("Fix the floating item"));
        assertTrue("after the intro the question uses the screen's width", Phone.inked(66, 16, 125, 60));
        Phone.command("Yes");
        assertTrue(Extended.waitState(2) && Phone.waitShown((Displayable) core.editorCanvas));
        Phone.key(-5);
        // Waits until the layer is no longer pending, so the reads below see the fixed picture.
        for (int i = 0; i < 100 && core.editorEngine.layer.isPending(); i++) {
            Thread.sleep(50);
        }
        assertEquals("the person", 0xff0000, rgb(30, 30));
        // At 5, 5 the keyed green lets the scene's yellow through; at 60, 50 the check is for a
        // point beside the photo.
        assertEquals("the new background where the colour was keyed", 0xffff00, rgb(5, 5));
        assertEquals("the new background beside the photo", 0xffff00, rgb(60, 50));
    }

    /**
     * Reads one pixel through a one-element array and drops its alpha byte.
     */
    private static int rgb(int x, int y) throws Exception {
        int[] p = new int[1];
        Extended.core().editorEngine.bitmap.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xffffff;
    }
}
