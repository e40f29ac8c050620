/*
 * Checks that inserting a frame borders the opened picture in white, and that a clip-art stamp
 * floats over the picture until the centre key fixes it at the cursor. The setup writes a 200x100
 * picture and a 12x12 cyan PNG in an Icons folder under Pictures. The insert helper reaches each
 * one through the Insert command, an entry list and the file browser. The pixel assertions assume
 * the picture opens 130 wide with red at (30,20).
 */
package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.PhotoEditor.Phone;

public class ExtendedFrameTest {

    @BeforeClass
    public static void start() throws Exception {
        Extended.start();
        Phone.picture("0/Pictures/a.png", "png", 200, 100);
        // A solid cyan stamp makes every pixel it covers 0x00FFFF, which the last assertions look
        // for.
        BufferedImage stamp = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 12; y++) {
            for (int x = 0; x < 12; x++) {
                stamp.setRGB(x, y, 0x00FFFF);
            }
        }
        new File(Phone.fsRoot, "0/Pictures/Icons").mkdirs();
        ImageIO.write(stamp, "png", new File(Phone.fsRoot, "0/Pictures/Icons/star.png"));
    }

    /** Insert, the entry, then the file in the browser that opens on its folder. */
    private static void insert(String entry, String file) throws Exception {
        AppController app = Extended.core();
        Phone.command("Insert");
        assertTrue(Extended.waitState(696));
        Edit.choose(entry);
        assertTrue(Extended.waitState(832));
        Thread.sleep(300);
        // Holds Right up to 10 times until the browser's highlighted entry has the wanted name.
        // The loop ends silently after that, leaving a wrong choice for the caller's assertions to
        // catch.
        for (int i = 0; i < 10 && !file.equals(app.fileBrowser.entryNames[app.listIndex]); i++) {
            Phone.hold("RIGHT", 120);
        }
        Phone.hold("SELECT", 120);
    }

    @Test
    public void aFrameBordersThePictureAndAStampIsMovedAndFixedOnIt() throws Exception {
        AppController app = Extended.core();
        assertTrue(Edit.open("a.png"));

        insert("Frame", "frame_pre_0.bmp");
        assertTrue(Edit.settled());
        // The width stays 130. White at (2,2), (127,30) and (65,62) shows the border at the
        // top-left, right and bottom, while (30,20) inside stays red.
        assertEquals(130, app.editorEngine.imageWidth);
        assertEquals(0xFFFFFF, Edit.rgb(app, 2, 2));
        assertEquals(0xFFFFFF, Edit.rgb(app, 127, 30));
        assertEquals(0xFFFFFF, Edit.rgb(app, 65, 62));
        assertEquals(0xFF0000, Edit.rgb(app, 30, 20));

        // the stamp floats over the picture until the centre key fixes it
        insert("Clip art", "star.png");
        assertTrue(Edit.settled());
        // While the stamp is pending it is not in the bitmap yet, so (25,25) still reads red.
        assertTrue(app.editorEngine.layer.isPending());
        assertEquals(0xFF0000, Edit.rgb(app, 25, 25));
        // Each loop holds the joystick until the cursor reaches at least column 30 and row 20,
        // giving up after 30 holds. The assertion then limits any overshoot to below 50 and 30.
        for (int i = 0; i < 30 && app.editorEngine.cursorX < 30; i++) {
            Phone.hold("RIGHT", 100);
        }
        for (int i = 0; i < 30 && app.editorEngine.cursorY < 20; i++) {
            Phone.hold("DOWN", 100);
        }
        int x = app.editorEngine.cursorX;
        int y = app.editorEngine.cursorY;
        assertTrue(x >= 30 && x < 50 && y >= 20 && y < 30);
        Phone.hold("SELECT", 120);
        Thread.sleep(1000);
        assertTrue(Edit.settled());
        assertFalse(app.editorEngine.layer.isPending());
        assertEquals(130, app.editorEngine.imageWidth);
        assertEquals(65, app.editorEngine.imageHeight);
        // Once fixed, the stamp covers five pixels right and down of the cursor, but not three
        // rows above it, where the picture stays red; the size is unchanged at 130x65.
        assertEquals(0x00FFFF, Edit.rgb(app, x + 5, y + 5));
        assertEquals(0xFF0000, Edit.rgb(app, x + 5, y - 3));
    }
}
