/*
 * Opens a 120x120 test picture and applies five filters in turn through the Filters menu, checking
 * exact pixels after each. The filters work on the same picture one after another, so each
 * expected value is derived from the previous result. Reordering or dropping a step changes every
 * constant after it.
 */
package com.velrerix.PhotoEditor;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class FiltersTest {

    /**
     * Set once in start and shared by the helpers.
     */
    private static EditorEngine engine;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.picture("0/Pictures/f.png", "png", 120, 120);
        assertTrue(Phone.waitScreen(18));
        engine = (EditorEngine) Phone.core();
        Phone.press("SELECT");
        assertTrue(Phone.browseTo("f.png"));
    }

    /**
     * Reads one pixel of the edited picture without its alpha byte.
     */
    private static int pixel(int x, int y) {
        return com.siemens.mp.lcdui.Image.getPixelColor(engine.session.buffer, x, y) & 0xffffff;
    }

    /** Chooses the filter from the Filters menu; the simple ones run at once. */
    private static void filter(String item) throws Exception {
        Phone.command("Filters");
        assertTrue(Phone.waitScreen(8));
        assertTrue(Phone.waitShown(engine.mainList));
        List list = engine.mainList;
        // Moves down until the highlighted row's text equals item; an item not in the list never
        // matches and the loop does not end.
        while (!item.equals(list.getString(list.getSelectedIndex()))) {
            Phone.press("DOWN");
            Thread.sleep(100);
        }
        Phone.press("SELECT");
        Thread.sleep(300);
    }

    @Test
    public void softenColoursNegativeSepiaSolarizeAndEmboss() throws Exception {
        // soften mixes the red and blue columns at their border (x 64 | 65), inside stays
        filter("Soften");
        assertTrue(Phone.waitScreen(2));
        assertEquals(0xff0000, pixel(63, 20));
        // 0xb2 is 178 and 0x4c is 76, so the two border columns are roughly 70/30 and 30/70 mixes
        // of red and blue.
        assertEquals(0xb2004c, pixel(64, 20));
        assertEquals(0x4c00b2, pixel(65, 20));
        assertEquals(0xff0000, pixel(20, 20));
        int w = engine.session.width, h = engine.session.height;
        int edge = pixel(w - 1, 20);

        // colours: six sliders; brightness +50 and blue -50 (the offsets add up to 0)
        filter("Colours");
        assertTrue(Phone.waitScreen(9));
        assertTrue(Phone.waitShown(engine.settingsForm));
        Gauge[] sliders = engine.settingsForm.colorGauges;
        String[] names = { "Brightness", "Contrast", "Red", "Green", "Blue", "Saturation" };
        for (int i = 0; i < 6; i++) {
            assertTrue(sliders[i].getLabel().startsWith(names[i]));
            assertEquals(100, sliders[i].getValue());
        }
        // ten presses right on brightness and ten left on blue, each press moves a slider by 5
        for (int i = 0; i < 10; i++) {
            sliders[0].setValue(sliders[0].getValue() + 1);
            sliders[0].notifyStateChanged();
            sliders[4].setValue(sliders[4].getValue() - 1);
            sliders[4].notifyStateChanged();
        }
        Phone.command("OK");
        assertTrue(Phone.waitScreen(2));
        // blue -50 takes 63 off the channel (a percentage of 127), brightness adds 50
        assertEquals(0xff3232, pixel(20, 20));
        assertEquals(0x3232f2, pixel(100, 20));
        // The expected value fixes red and green at 0x32, so the last column must have had neither
        // before.
        assertEquals("the last column too", 0x323200 | Math.max(0, (edge & 0xff) - 63) + 50, pixel(w - 1, 20));

        // the point filters change each pixel in place, the picture's edges too
        int border = pixel(65, 20), corner = pixel(w - 1, h - 1);
        filter("Negative");
        assertTrue(Phone.waitScreen(2));
        // 0xff3232 xor 0xffffff is 0x00cdcd.
        assertEquals(0x00cdcd, pixel(20, 20));
        assertEquals(0xffffff ^ border, pixel(65, 20));
        assertEquals(0xffffff ^ corner, pixel(w - 1, h - 1));
        corner = pixel(w - 1, h - 1);
        int grey = ((corner >> 16) + (corner >> 8 & 0xff) + (corner & 0xff)) / 3;
        filter("Sepia");
        assertTrue(Phone.waitScreen(2));
        // Sepia of 0x00cdcd uses grey (0 + 205 + 205) / 3 = 136, then 136 + 100 = 236 (0xec), 136
        // + 11 = 147 (0x93) and 136 - 20 = 116 (0x74).
        assertEquals(0xec9374, pixel(20, 20));
        assertEquals(Math.min(255, grey + 100) << 16 | Math.min(255, grey + 11) << 8 | Math.max(0, grey - 20), pixel(w - 1, h - 1));
        corner = pixel(w - 1, h - 1);
        filter("Solarize");
        assertTrue(Phone.waitScreen(2));
        // Solarize turns channels at 0x7f or above into 0xff minus the channel: 236 becomes 19
        // (0x13), 147 becomes 108 (0x6c), and 116 stays (0x74).
        assertEquals(0x136c74, pixel(20, 20));
        for (int shift = 0; shift <= 16; shift += 8) {
            int c = corner >> shift & 0xff;
            assertEquals(c < 0x7f ? c : 0xff - c, pixel(w - 1, h - 1) >> shift & 0xff);
        }
        filter("Emboss");
        assertTrue(Phone.waitScreen(2));
        // (20,20) lies inside a single-coloured area, where emboss yields 0x7f in each channel.
        assertEquals(0x7f7f7f, pixel(20, 20));
    }
}
