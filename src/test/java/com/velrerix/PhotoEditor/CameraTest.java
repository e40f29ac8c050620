/*
 * Opens the camera from the main menu and checks that back returns to the menu. It then opens the
 * camera again and takes a photo with one short centre-key press. The photo must be saved as
 * camera.jpg and loaded into the editor with real content, judged by the colour of the top-middle
 * pixel.
 */
package com.velrerix.PhotoEditor;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class CameraTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    private static void chooseCamera() throws Exception {
        for (int i = 0; i < 3; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        assertTrue("viewfinder", Phone.waitScreen(652));
        assertSame(((EditorEngine) Phone.core()).canvas, Phone.current());
    }

    @Test
    public void viewfinderBackThenCaptureOpensThePhotoInTheEditor() throws Exception {
        EditorEngine engine = (EditorEngine) Phone.core();
        assertTrue(Phone.waitScreen(18));
        chooseCamera();
        Phone.command("");
        assertTrue("back leaves the camera", Phone.waitScreen(18));

        // Undoes the three DOWN presses so chooseCamera's count lands on the camera row again.
        for (int i = 0; i < 3; i++) {
            Phone.press("UP");
        }
        chooseCamera();
        // a look at the viewfinder (the key that chose the camera is let go), then one short
        // press of the centre key, as a person takes a photo
        Thread.sleep(300);
        Phone.key(-5, 100);
        assertTrue("the photo opens in the editor", Phone.waitScreen(2));
        assertEquals("camera.jpg", engine.basePath);
        BufferedImage photo = ImageIO.read(new File(Phone.fsRoot, "0/camera.jpg"));
        assertNotNull(photo);
        // The editor's picture may be narrower than the saved photo but must not be empty.
        assertTrue(engine.session.width > 0 && engine.session.width <= photo.getWidth());
        int[] top = new int[1];
        // Reads the pixel in row 1, half way across, where the camera's sky is expected: blue
        // above 150, red below 120.
        engine.session.buffer.getRGB(top, 0, 1, engine.session.width / 2, 1, 1, 1);
        assertTrue("the camera's sky, not a blank picture, is in the editor",
                (top[0] & 0xff) > 150 && (top[0] >> 16 & 0xff) < 120);
    }
}
