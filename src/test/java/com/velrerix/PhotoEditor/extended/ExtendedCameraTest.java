package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.List;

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
        List sources = (List) Phone.current();
        assertTrue(Phone.waitShown(sources));
        sources.setSelectedIndex(1, true);
        assertEquals("Camera", sources.getString(1));
        Phone.press("SELECT");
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

        chooseCamera();
        // The viewfinder takes the centre key on one of its ticks; when none came while the key
        // was down, a person presses again.
        for (int i = 0; i < 3 && AppController.currentState == 653; i++) {
            Phone.key(-5);
            Thread.sleep(500);
        }
        assertTrue("the photo opens in the editor", Extended.waitState(681));
        assertEquals("camera.jpg", core.currentText);
        BufferedImage photo = ImageIO.read(new File(Phone.fsRoot, "0/camera.jpg"));
        assertNotNull(photo);
        assertTrue(core.editorEngine.imageWidth > 0 && core.editorEngine.imageWidth <= photo.getWidth());
        int[] top = new int[1];
        core.editorEngine.bitmap.getRGB(top, 0, 1, core.editorEngine.imageWidth / 2, 1, 1, 1);
        assertTrue("the camera's sky, not a blank picture, is in the editor",
                (top[0] & 0xff) > 150 && (top[0] >> 16 & 0xff) < 120);
    }
}
