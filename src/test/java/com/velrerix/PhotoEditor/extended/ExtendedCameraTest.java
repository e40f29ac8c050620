package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.PhotoEditor.Phone;

public class ExtendedCameraTest {

    @BeforeClass
    public static void start() throws Exception {
        Extended.start();
    }

    /** In Bluebox's source list (the main menu has no camera row): Camera opens the viewfinder. */
    private static void chooseCamera() throws Exception {
        assertTrue(Extended.waitState(647));
        Edit.choose("Camera");
        assertTrue("viewfinder", Extended.waitState(653));
        assertSame(Extended.core().getEditorCanvas(), Phone.current());
    }

    @Test
    public void viewfinderBackThenCaptureOpensThePhotoInTheEditor() throws Exception {
        AppController core = Extended.core();
        assertTrue(Extended.waitState(18));
        Thread.sleep(300);
        Phone.press("DOWN");
        Phone.press("SELECT");
        assertTrue(Extended.waitState(906));
        Phone.command("Continue");
        assertTrue(Extended.waitState(645));
        Thread.sleep(300);
        Phone.command("OK");
        chooseCamera();
        Phone.command("Back");
        assertTrue("back leaves the camera for the source list", Extended.waitState(647));

        // this time Camera is highlighted and Next chosen, which does what the centre key does
        assertTrue(Extended.waitState(647));
        javax.microedition.lcdui.List sources = (javax.microedition.lcdui.List) Phone.current();
        sources.setSelectedIndex(1, true);
        assertEquals("Camera", sources.getString(1));
        Phone.choose("Next");
        assertTrue("viewfinder", Extended.waitState(653));
        // a look at the viewfinder (the key that chose the camera is let go), then one short
        // press of the centre key, as a person takes a photo
        Thread.sleep(300);
        Phone.key(-5, 100);
        assertTrue("the photo opens in the editor", Extended.waitState(681));
        assertEquals("camera.jpg", core.currentText);
        assertTrue("a photo can be retaken", Phone.offered("Retake"));
        BufferedImage photo = ImageIO.read(new File(Phone.fsRoot, "0/camera.jpg"));
        assertNotNull(photo);
        // The editor may show the photo narrower than the file, but never empty and never wider.
        assertTrue(core.editorEngine.imageWidth > 0 && core.editorEngine.imageWidth <= photo.getWidth());
        int[] top = new int[1];
        // One pixel from the top row, middle column.
        core.editorEngine.bitmap.getRGB(top, 0, 1, core.editorEngine.imageWidth / 2, 1, 1, 1);
        // Blue above 150 and red below 120: a sky colour, which a blank white or black picture
        // would fail.
        assertTrue("the camera's sky, not a blank picture, is in the editor",
                (top[0] & 0xff) > 150 && (top[0] >> 16 & 0xff) < 120);
    }
}
