package com.velrerix.PhotoEditor;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class FiltersTest {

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

    private static int pixel(int x, int y) {
        return com.siemens.mp.lcdui.Image.getPixelColor(engine.session.buffer, x, y) & 0xffffff;
    }

    /** Chooses the filter from the Filters menu; the simple ones run at once. */
    private static void filter(String item) throws Exception {
        Phone.command("Filters");
        assertTrue(Phone.waitScreen(8));
        assertTrue(Phone.waitShown(engine.mainList));
        List list = engine.mainList;
        while (!item.equals(list.getString(list.getSelectedIndex()))) {
            Phone.press("DOWN");
            Thread.sleep(100);
        }
        Phone.press("SELECT");
        Thread.sleep(300);
    }

    @Test
    public void softenColoursNegativeSepiaSolarizeAndEmboss() throws Exception {
        // soften mixes the red and blue columns at their border (x 63 | 64), inside stays
        filter("Soften");
        assertTrue(Phone.waitScreen(2));
        assertEquals(0xb2004c, pixel(63, 20));
        assertEquals(0x4c00b2, pixel(64, 20));
        assertEquals(0xff0000, pixel(20, 20));

        // colours: six sliders; brightness +50 and blue -100
        filter("Colours");
        assertTrue(Phone.waitScreen(9));
        assertTrue(Phone.waitShown(engine.settingsForm));
        Gauge[] sliders = engine.settingsForm.progressGauges;
        String[] names = { "Brightness", "Contrast", "Red", "Green", "Blue", "Saturation" };
        for (int i = 0; i < 6; i++) {
            assertTrue(sliders[i].getLabel().startsWith(names[i]));
            assertEquals(100, sliders[i].getValue());
        }
        sliders[0].setValue(150);
        sliders[0].notifyStateChanged();
        sliders[4].setValue(0);
        sliders[4].notifyStateChanged();
        Phone.command("OK");
        assertTrue(Phone.waitScreen(2));
        assertEquals(0xff3232, pixel(20, 20));
        assertEquals(0x3232b2, pixel(100, 20));

        filter("Negative");
        assertTrue(Phone.waitScreen(2));
        assertEquals(0x00cdcd, pixel(20, 20));
        filter("Sepia");
        assertTrue(Phone.waitScreen(2));
        assertEquals(0xec9374, pixel(20, 20));
        filter("Solarize");
        assertTrue(Phone.waitScreen(2));
        assertEquals(0x136c74, pixel(20, 20));
        filter("Emboss");
        assertTrue(Phone.waitScreen(2));
        assertEquals(0x7f7f7f, pixel(20, 20));
    }
}
