/*
 * Drives Bluebox mode end to end on the simulated phone. It writes two PNGs into the phone's
 * Pictures folder, keys the person photo's background colour out, touches up the mask, floats the
 * keyed photo over the second picture, then resizes, moves and places it before checking the
 * merged pixels. It then restarts with the camera as the source, leaves the mode through its
 * confirmation, and enters it again to check that Next on the camera row takes the photo. Each
 * helper acts, waits for the expected screen number, then pauses so the editor settles before the
 * next key.
 */
package com.velrerix.PhotoEditor;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class BlueboxTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Confirms the prompt alert on screen 645 with OK and waits for the screen that follows; each
     * question the mode asks passes through here.
     */
    private static void prompt(int next) throws Exception {
        assertTrue(Phone.waitScreen(645));
        Thread.sleep(300);
        Phone.command("OK");
        assertTrue(Phone.waitScreen(next));
        Thread.sleep(300);
    }

    /**
     * Highlights the row whose text equals item, then presses SELECT; if no row matches, the row
     * already highlighted is chosen and the wait for next fails.
     */
    private static void choose(String item, int next) throws Exception {
        List list = (List) Phone.current();
        for (int i = 0; i < list.size(); i++) {
            if (item.equals(list.getString(i))) {
                list.setSelectedIndex(i, true);
            }
        }
        Phone.press("SELECT");
        assertTrue(Phone.waitScreen(next));
        Thread.sleep(300);
    }

    /**
     * Steps through the file browser (screen 832) with RIGHT until the engine's highlighted name
     * equals name, then presses the centre key (-5); the file must exist or the loop never ends.
     */
    private static void open(String name, int next) throws Exception {
        EditorEngine engine = (EditorEngine) Phone.core();
        assertTrue(Phone.waitScreen(832));
        Thread.sleep(300);
        while (!name.equals(engine.browser.fileNames[engine.menuIndex])) {
            Phone.press("RIGHT");
            Thread.sleep(100);
        }
        Phone.key(-5);
        assertTrue(Phone.waitScreen(next));
        Thread.sleep(300);
    }

    /**
     * Reads one pixel of the edited buffer without its alpha byte, so it compares with plain RGB
     * constants.
     */
    private static int rgb(EditorEngine engine, int x, int y) {
        return com.siemens.mp.lcdui.Image.getPixelColor(engine.session.buffer, x, y) & 0xffffff;
    }

    @Test
    public void keyByColourTouchUpPlaceOnABackgroundThenRestartWithTheCameraAndLeave() throws Exception {
        EditorEngine engine = (EditorEngine) Phone.core();
        assertTrue(Phone.waitScreen(18));
        // The person is a red block at x 41..79, y 21..89 on green, so green is the colour to key
        // out.
        BufferedImage person = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 90; y++) {
            for (int x = 0; x < 120; x++) {
                person.setRGB(x, y, x > 40 && x < 80 && y > 20 ? 0xff0000 : 0x00ff00);
            }
        }
        ImageIO.write(person, "png", new File(Phone.fsRoot, "0/Pictures/person.png"));
        BufferedImage scene = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 90; y++) {
            for (int x = 0; x < 120; x++) {
                scene.setRGB(x, y, 0xffff00);
            }
        }
        ImageIO.write(scene, "png", new File(Phone.fsRoot, "0/Pictures/scene.png"));

        Phone.press("DOWN");
        Phone.press("SELECT");
        Phone.alertText();
        assertEquals("Bluebox mode", Phone.current().getTitle());
        prompt(647);
        choose("Saved picture", 832);
        open("person.png", 681);
        // The centre key takes the opened photo, and the next prompt asks how to choose the keying
        // colour.
        Phone.key(-5);
        prompt(659);
        choose("Pick colour", 661);
        // Holding LEFT moves the cursor into the green at the photo's left, so green is the colour
        // picked.
        Phone.hold("LEFT", 600);
        Phone.key(-5);
        assertTrue("keyed", Phone.waitScreen(2));
        assertTrue("the picked colour became transparent", engine.session.hasAlpha);

        Phone.command("Touch up");
        assertTrue(Phone.waitScreen(669));
        // The centre key starts the brush once the worker is free: a person presses again.
        for (int i = 0; i < 3 && engine.pathPointCount == 0; i++) {
            Phone.key(-5);
            Thread.sleep(500);
        }
        assertTrue("the mask brush is ready", Phone.waitScreen(669) && engine.pathPointCount == 1);
        Phone.hold("UP", 300);
        Phone.key(-5);
        Phone.key(-12);
        assertTrue(Phone.waitScreen(2));

        Phone.command("Next");
        prompt(832);
        open("scene.png", 681);
        assertEquals("the background is the picture", 0xffff00, rgb(engine, 60, 50));
        Phone.key(-5);
        assertTrue("the keyed photo floats", Phone.offered("Resize") && engine.session.layer.isLayerActive());
        assertTrue("the new background shows through the floating photo", Phone.shows(81, 78, 0xffff00));
        Phone.command("Resize");
        assertTrue(Phone.waitScreen(15) && Phone.waitShown(engine.settingsForm));
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) Phone.current();
        Phone.type((javax.microedition.lcdui.TextField) form.get(0), "65");
        Phone.itemCommand(form.get(0), "Done");
        assertTrue(Phone.waitScreen(681) && Phone.waitShown(engine.canvas));
        // Polls for up to five seconds (100 x 50 ms) until the new width has been applied.
        for (int i = 0; i < 100 && engine.session.layer.width != 65; i++) {
            Thread.sleep(50);
        }
        // The height follows the aspect ratio: 90 * 65 / 120 = 48.75, truncated to 48.
        assertEquals("the keyed photo is resized", 48, engine.session.layer.height);
        Phone.key(Canvas.KEY_NUM1);
        // Long holds push the floating photo into the picture's top-left corner before it is
        // placed.
        Phone.hold("LEFT", 2000);
        Phone.hold("UP", 2000);
        Phone.key(-5);
        assertTrue(Phone.alertText().startsWith("Fix the floating item"));
        assertTrue("after the intro the question uses the screen's width", Phone.inked(66, 16, 125, 60));
        Phone.command("Yes");
        assertTrue(Phone.waitScreen(2) && Phone.waitShown(engine.canvas));
        Phone.key(-5);
        for (int i = 0; i < 100 && engine.session.layer.isLayerActive(); i++) {
            Thread.sleep(50);
        }
        // Scaled by 65/120 and 48/90 from the top-left, the red block spans about x 22..42 and y
        // 11..47. So (30,30) is red, (5,5) was keyed green and now shows yellow, and (60,50) lies
        // below the 48-row layer.
        assertEquals("the person", 0xff0000, rgb(engine, 30, 30));
        assertEquals("the new background where the colour was keyed", 0xffff00, rgb(engine, 5, 5));
        assertEquals("the new background beside the photo", 0xffff00, rgb(engine, 60, 50));

        // New asks for confirmation on screen 800, then the mode restarts with the camera as
        // foreground and White as background.
        Phone.command("New");
        assertTrue(Phone.waitScreen(800) && Phone.waitShown(engine.alerts));
        Phone.command("Yes");
        prompt(647);
        choose("Camera", 653);
        Phone.key(-5);
        assertTrue(Phone.waitScreen(681));
        Phone.key(-5);
        prompt(659);
        choose("White", 2);
        // Exit asks on screen 799; Yes must return to the main menu and clear the engine's bluebox
        // flag.
        Phone.command("Exit");
        assertTrue(Phone.waitScreen(799) && Phone.waitShown(engine.alerts));
        Phone.command("Yes");
        assertTrue("left Bluebox", Phone.waitScreen(18));
        assertFalse(engine.blueboxMode);

        // Next on the highlighted camera row takes the photo as choosing the row does
        choose("Bluebox", 645);
        prompt(647);
        // Only highlights the camera row, so the Next command alone must take the photo.
        List source = (List) Phone.current();
        for (int i = 0; i < source.size(); i++) {
            if ("Camera".equals(source.getString(i))) {
                source.setSelectedIndex(i, true);
            }
        }
        Phone.choose("Next");
        assertTrue(Phone.waitScreen(653));
        Phone.key(-5);
        assertTrue(Phone.waitScreen(681));
        assertTrue("the photo can be taken again", Phone.offered("Retake"));
    }
}
