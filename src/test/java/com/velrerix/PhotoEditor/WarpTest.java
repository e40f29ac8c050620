/*
 * Drives a Warp filter through the phone's keys: it sets the strength, marks a point to pull and a
 * target, fires the warp and compares snapshots of the 130 by 130 buffer taken before and after.
 * It then checks the phone's display, undoes the warp, and starts a second warp that the back key
 * cancels. The helpers and the test share the static engine, whose session holds the cursor,
 * anchor and view geometry.
 */
package com.velrerix.PhotoEditor;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class WarpTest {

    private static EditorEngine engine;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.picture("0/Pictures/w.png", "png", 120, 120);
        assertTrue(Phone.waitScreen(18));
        engine = (EditorEngine) Phone.core();
        Phone.press("SELECT");
        assertTrue(Phone.browseTo("w.png"));
    }

    /** Holds the joystick in one direction, then lets the last moves settle. */
    private static void move(String direction, int millis) throws Exception {
        Phone.hold(direction, millis);
        Thread.sleep(300);
    }

    private static int pixel(int x, int y) {
        return com.siemens.mp.lcdui.Image.getPixelColor(engine.session.buffer, x, y) & 0xffffff;
    }

    /**
     * Moves the cursor for the same time in each direction, then presses the centre key briefly to
     * mark the point under it.
     */
    private static void moveAndFire(String across, String down, int ms) throws Exception {
        move(across, ms);
        move(down, ms);
        Phone.hold("SELECT", 120);
        Thread.sleep(150);
    }

    @Test
    public void warpPullsWithItsStrengthAndTheBackKeyCancelsIt() throws Exception {
        Phone.command("Filters");
        assertTrue(Phone.waitScreen(8));
        assertTrue(Phone.waitShown(engine.mainList));
        Phone.press("DOWN");
        Thread.sleep(150);
        assertEquals("Warp", engine.mainList.getString(engine.mainList.getSelectedIndex()));
        Phone.press("SELECT");
        assertTrue(Phone.waitScreen(7));
        Phone.command("Strength");
        assertTrue(Phone.waitScreen(188));
        assertTrue(Phone.waitShown(engine.settingsForm));
        engine.settingsForm.strengthGauge.setValue(20);
        // In MIDP, setValue alone does not notify the form's listener, so the change is announced
        // by hand.
        engine.settingsForm.strengthGauge.notifyStateChanged();
        Phone.command("OK");
        assertTrue(Phone.waitScreen(7));
        Thread.sleep(200);

        // mark the point to pull (red, left of the centre) and where it goes (yellow)
        moveAndFire("LEFT", "UP", 200);
        int[] before = new int[130 * 130];
        engine.session.buffer.getRGB(before, 0, 130, 0, 0, 130, 130);
        move("RIGHT", 400);
        move("DOWN", 400);
        int x = engine.session.cursorX, y = engine.session.cursorY;
        // Chebyshev distance from anchor to target, the larger of the two offsets; for example,
        // offsets 12 and 9 give d = 12.
        int d = Math.max(x - engine.session.anchorX, y - engine.session.anchorY);
        assertEquals(0xffff00, pixel(x, y));
        Phone.hold("SELECT", 120);
        assertTrue(Phone.waitScreen(164));
        assertTrue(Phone.waitScreen(7));
        assertEquals(0xff0000, pixel(x, y));
        // strength 20 reaches far beyond the distance pulled
        int[] after = new int[130 * 130];
        engine.session.buffer.getRGB(after, 0, 130, 0, 0, 130, 130);
        int far = 0;
        for (int i = 0; i < after.length; i++) {
            // i % 130 is the column and i / 130 the row of the pixel; only changes more than twice
            // d away from the target are counted.
            if (after[i] != before[i] && Math.max(Math.abs(i % 130 - x), Math.abs(i / 130 - y)) > 2 * d) {
                far++;
            }
        }
        assertTrue(far > 0);
        // the phone's display shows the warped picture, not the one before
        int near = (y + 3) * 130 + x + 3;
        assertTrue(after[near] != before[near]);
        PhotoEditCanvas s = engine.session;
        Thread.sleep(500);
        // Maps buffer coordinates to display coordinates: for example, origin 5, crop 0 and scale
        // 2 turn x + 3 = 43 into 5 + 21 = 26.
        int sx = s.originX + (int) ((x + 3 - s.cropX) / s.scale), sy = s.originY + (int) ((y + 3 - s.cropY) / s.scale);
        assertEquals(after[near] & 0xffffff, Phone.shown(sx, sy));
        // Undo takes the warp back, on the phone's display too
        Phone.choose("Undo");
        assertTrue(Phone.waitScreen(7));
        Thread.sleep(500);
        assertEquals(before[near] & 0xffffff, Phone.shown(sx, sy));

        // a second warp is cancelled with the back key while it runs (a quick press: the warp is quick too)
        moveAndFire("LEFT", "UP", 300);
        move("RIGHT", 300);
        move("DOWN", 300);
        Phone.key(-5, 60);
        assertTrue(Phone.waitScreen(164));
        // The back key is repeated at most five times, and only while screen 164 is still up, so
        // no extra press reaches the next screen.
        for (int i = 0; i < 5 && EditorEngine.currentScreen == 164; i++) {
            Phone.key(-12);
        }
        assertTrue(Phone.waitScreen(817));
        assertTrue(Phone.waitScreen(7));
        assertEquals("Cancelled.", engine.alerts.getString());
    }
}
