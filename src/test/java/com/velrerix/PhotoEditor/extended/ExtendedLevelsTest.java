/*
 * Opens the Colours form from the Filters menu, moves the brightness gauge six steps down and the
 * red gauge six steps up, and checks the resulting colours. The step helper changes a gauge by one
 * and fires its state-change notice, as a joystick move would; the form turns each move into a
 * step of 5.
 */
package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.PhotoEditor.Phone;

public class ExtendedLevelsTest {

    private static AppController app;

    @BeforeClass
    public static void start() throws Exception {
        Extended.start();
        Phone.picture("0/Pictures/q.png", "png", 120, 80);
        app = Extended.core();
        assertTrue(Edit.open("q.png"));
        Thread.sleep(300);
    }

    /** Moves the gauge one step right or left, as the joystick does; the form snaps it to steps of 5. */
    private static void step(Gauge g, int dir) {
        g.setValue(g.getValue() + dir);
        g.notifyStateChanged();
    }

    @Test
    public void colourLevelsChangeThePicture() throws Exception {
        Phone.command("Filters");
        assertTrue(Extended.waitState(8));
        Thread.sleep(300);
        Phone.press("SELECT");
        assertTrue(Extended.waitState(9));
        Thread.sleep(300);
        Form form = (Form) Phone.current();
        assertEquals("Colours", form.getTitle());
        assertEquals(6, form.size());
        Gauge brightness = (Gauge) form.get(0);
        Gauge red = (Gauge) form.get(2);
        assertEquals("Brightness:0", brightness.getLabel());
        assertEquals("Red:0", red.getLabel());
        // Six steps of 5 give brightness -30. Red's value of 130 after six steps up means its
        // gauge starts at 100 while its label reads 0.
        for (int i = 0; i < 6; i++) {
            step(brightness, -1);
        }
        for (int i = 0; i < 6; i++) {
            step(red, 1);
        }
        assertEquals("Brightness:-30", brightness.getLabel());
        assertEquals(130, red.getValue());
        Phone.command("OK");
        assertTrue(Extended.waitState(2));
        Thread.sleep(300);
        // the offsets add up to 0: red gains 30% of 127 (38), then every channel loses 30
        assertEquals(0xe10000, Edit.rgb(app, 20, 20));
        // Blue's red channel goes 0+38-30 = 8, giving 0x0800e1. Red's 255+38 is held at 255 before
        // the 30 is taken off, giving 0xe1 in every full channel.
        assertEquals(0x0800e1, Edit.rgb(app, 100, 20));
        assertEquals(0xe1e100, Edit.rgb(app, 100, 60));
        // The bottom-right pixel must change too, so the filter covers the last column and row.
        assertEquals("the last column and row too", 0xe1e100,
                Edit.rgb(app, app.editorEngine.imageWidth - 1, app.editorEngine.imageHeight - 1));
    }
}
