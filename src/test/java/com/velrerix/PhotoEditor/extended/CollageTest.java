/*
 * Builds a collage through the extended core's menus. Two solid-colour PNGs are written into the
 * phone's file system, a seven-picture layout is chosen, and a Finish with every region empty is
 * refused. Two regions are then filled from the file browser and the result is saved as a JPEG,
 * which is read back with ImageIO and sampled region by region. Each helper waits for the state it
 * expects, so the helpers must be called in the order the test uses them.
 */
package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.PhotoEditor.Phone;

public class CollageTest {

    @BeforeClass
    public static void start() throws Exception {
        Extended.start();
    }

    private static void picture(String name, int rgb) throws Exception {
        // A 150 by 120 image filled with one colour, so any sample inside a filled region should
        // show that colour.
        BufferedImage b = new BufferedImage(150, 120, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 150; x++) {
                b.setRGB(x, y, rgb);
            }
        }
        File f = new File(Phone.fsRoot, "0/Pictures/" + name);
        // Creates the Pictures folder under the phone's root on first use, so the write has a
        // directory to go into.
        f.getParentFile().mkdirs();
        ImageIO.write(b, "png", f);
    }

    /** In the file browser (state 832): moves to the entry with this name and opens it. */
    private static void pick(String name) throws Exception {
        AppController core = Extended.core();
        assertTrue("state " + AppController.currentState, Extended.waitState(832));
        Thread.sleep(300);
        // Steps right until the highlighted entry has this name, giving up after 40 steps; the
        // hold on the centre key then opens whatever is highlighted.
        for (int i = 0; i < 40 && !name.equals(core.fileBrowser.entryNames[core.listIndex]); i++) {
            Phone.hold("RIGHT", 200);
        }
        Phone.hold("SELECT", 300);
    }

    /** From the region grid: FIRE opens the browser, the picture is chosen and put into the region. */
    private static void fill(String name) throws Exception {
        Phone.hold("SELECT", 300);
        pick(name);
        assertTrue("state " + AppController.currentState, Extended.waitState(859));
        Thread.sleep(300);
        Phone.command("Next");
        assertTrue(Extended.waitState(857));
        Thread.sleep(300);
    }

    private static boolean near(int rgb, int want) {
        for (int s = 0; s < 24; s += 8) {
            // Shifts 0, 8 and 16 pick blue, green and red; a channel more than 40 apart fails,
            // which leaves room for JPEG loss.
            if (Math.abs((rgb >> s & 0xff) - (want >> s & 0xff)) > 40) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void sevenPictureLayoutTwoRegionsFilledAndSavedAsJpg() throws Exception {
        assertTrue(Extended.waitState(18));
        picture("red.png", 0xff0000);
        picture("blue.png", 0x0000ff);
        for (int i = 0; i < 3; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        assertTrue(Extended.waitState(906));
        Thread.sleep(300);
        Phone.command("Continue");
        assertTrue(Extended.waitState(852));
        Thread.sleep(300);
        Phone.command("OK");
        assertTrue(Extended.waitState(854));
        Thread.sleep(300);
        List layouts = (List) Phone.current();
        assertEquals("7 pictures", layouts.getString(1));
        layouts.setSelectedIndex(1, true);
        Phone.press("SELECT");
        assertTrue(Extended.waitState(857));
        Thread.sleep(300);

        // Finish with no picture yet is refused.
        Phone.command("Finish");
        Thread.sleep(300);
        assertEquals("Put a picture into at least one area first.", ((Alert) Phone.current()).getString());
        assertTrue(Extended.waitState(857));
        Thread.sleep(2500);

        fill("red.png");
        // Moves the grid's highlight off the red region so the blue picture goes into region 1, as
        // the checks below expect.
        Phone.hold("RIGHT", 300);
        fill("blue.png");

        // Finish puts the collage into the editor; its menu saves it.
        Phone.command("Finish");
        assertTrue(Extended.waitState(2));
        Thread.sleep(300);
        Phone.hold("SELECT", 300);
        assertTrue("state " + AppController.currentState, Extended.waitState(37));
        List menu = (List) Phone.current();
        assertEquals("Save as", menu.getString(2));
        menu.setSelectedIndex(2, true);
        Phone.press("SELECT");
        assertTrue(Extended.waitState(60));
        Thread.sleep(300);
        Form form = (Form) Phone.current();
        Phone.type((TextField) form.get(0), "holiday");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
        Phone.itemCommand(form.get(0), "Done");
        assertTrue(Extended.waitState(62));

        BufferedImage saved = ImageIO.read(new File(Phone.fsRoot, "0/Pictures/holiday.jpg"));
        // The 320 by 320 layout saved at three quarters gives 240 by 240.
        assertEquals(240, saved.getWidth());
        assertEquals(240, saved.getHeight());
        // 320x320 layout at 3/4: region 0 is x 0..90, y 0..75; region 1 is x 90..180, y 0..75.
        assertTrue("region 0 red", near(saved.getRGB(45, 37), 0xff0000));
        assertTrue("region 1 blue", near(saved.getRGB(135, 37), 0x0000ff));
        assertTrue("region 4 empty (white)", near(saved.getRGB(180, 120), 0xffffff));
    }
}
