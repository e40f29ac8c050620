package com.velrerix.PhotoEditor;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ViewTest {

    private static EditorEngine engine;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.picture("0/Pictures/big.png", "png", 300, 200);
        assertTrue(Phone.waitScreen(18));
        engine = (EditorEngine) Phone.core();
    }

    /** Waits until the phone's display shows the colour at x, y of the view. */
    private static boolean shows(int rgb, int x, int y) throws InterruptedException {
        // 40 tries of 50 ms give the display up to 2 s to repaint.
        for (int i = 0; i < 40; i++) {
            if (Phone.shown(x, y) == rgb) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void fullScreenAndFitOrActualSizeOfALargePicture() throws Exception {
        // Settings: max. picture size 320x240, so the picture opens larger than the screen
        for (int i = 0; i < 4; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        assertTrue(Phone.waitScreen(10));
        assertTrue(Phone.waitShown(engine.settingsForm));
        // Each Change moves the selection on, so it repeats until index 0 is selected.
        while (engine.settingsForm.resolutionGroup.getSelectedIndex() != 0) {
            Phone.itemCommand(engine.settingsForm.resolutionGroup, "Change");
        }
        Phone.itemCommand(engine.settingsForm.resolutionGroup, "Done");
        assertTrue(Phone.waitScreen(18));
        Thread.sleep(200);
        // Four UP presses return to the first entry, Open picture.
        for (int i = 0; i < 4; i++) {
            Phone.press("UP");
        }
        Phone.press("SELECT");
        assertTrue(Phone.browseTo("big.png"));
        // 300x200 limited to 320 wide: 200 * 320 / 300 = 213.3, kept as 213.
        assertEquals(320, engine.session.width);
        assertEquals(213, engine.session.height);

        // Full screen: the title bar and soft keys give way to the picture; any key returns
        int normalHeight = EditorEngine.THUMB_MAX_HEIGHT;
        Phone.command("Full screen");
        assertTrue(Phone.waitScreen(513));
        assertTrue(EditorEngine.THUMB_MAX_HEIGHT > normalHeight);
        // A 120 ms hold acts as a single key press.
        Phone.hold("SELECT", 120);
        assertTrue(Phone.waitScreen(2));
        assertEquals(normalHeight, EditorEngine.THUMB_MAX_HEIGHT);

        // View: fit to screen shows the whole picture, yellow quarter included
        Phone.command("View");
        assertTrue(Phone.waitScreen(626));
        assertTrue(Phone.waitShown(engine.fileList));
        assertEquals("Fit to screen", engine.fileList.getString(0));
        // The list opens on Actual size, so Fit to screen must be selected explicitly.
        assertEquals("Actual size", engine.fileList.getString(engine.fileList.getSelectedIndex()));
        engine.fileList.setSelectedIndex(0, true);
        Phone.command("OK");
        assertTrue(Phone.waitScreen(2));
        // Scale is picture pixels per screen pixel, so fitting the 320-wide picture gives a scale
        // above 1.5.
        assertTrue(engine.session.scale > 1.5f);
        assertTrue(shows(0xff0000, 5, engine.session.originY + 5));
        assertTrue(shows(0xffff00, engine.session.maxWidth - 5, engine.session.maxHeight - 5));

        // Actual size: every pixel; the joystick moves the view over the picture
        Phone.command("View");
        assertTrue(Phone.waitScreen(626));
        assertTrue(Phone.waitShown(engine.fileList));
        engine.fileList.setSelectedIndex(1, true);
        Phone.command("OK");
        assertTrue(Phone.waitScreen(2));
        assertEquals(1.0f, engine.session.scale, 0f);
        assertEquals(0, engine.session.cropX);
        assertTrue(shows(0xff0000, 20, 5));
        Phone.hold("RIGHT", 2500);
        // These sleeps let the last scroll steps finish before cropX and cropY are read.
        Thread.sleep(150);
        Phone.hold("DOWN", 1500);
        Thread.sleep(150);
        assertTrue(engine.session.cropX > 0);
        assertTrue(engine.session.cropY > 0);
        assertTrue(shows(0x0000ff, 20, 5));
    }
}
