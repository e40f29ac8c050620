/*
 * Checks resizing from Picture info: the Change form shows the current size, typing a width
 * updates the height to keep the ratio, and Done applies it. A second pass empties the width and
 * types only a minus sign, then chooses Done while holding the lock on AppController.class. This
 * makes the editor appear before the core's state switch can go on.
 */
package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.PhotoEditor.Phone;

public class ExtendedResizeTest {

    private static AppController app;

    @BeforeClass
    public static void start() throws Exception {
        Extended.start();
        Phone.picture("0/Pictures/wide.png", "png", 200, 150);
        app = Extended.core();
        assertTrue(Edit.open("wide.png"));
        Thread.sleep(300);
    }

    @Test
    public void resizeFromPictureInfoKeepsTheRatio() throws Exception {
        // The 200x150 file opens at 130x97, the same 4:3 ratio with the height rounded down.
        assertEquals(130, app.editorEngine.imageWidth);
        assertEquals(97, app.editorEngine.imageHeight);
        Phone.command("Picture info");
        assertTrue(Extended.waitState(16));
        Thread.sleep(300);
        assertEquals("Picture info", ((Form) Phone.current()).getTitle());
        Phone.command("Change");
        assertTrue(Extended.waitState(15));
        Thread.sleep(300);
        Form form = (Form) Phone.current();
        TextField width = (TextField) form.get(0);
        TextField height = (TextField) form.get(1);
        assertEquals("130", width.getString());
        assertEquals("97", height.getString());
        Phone.type(width, "100");
        // The height follows the typed width from the current size: 100 x 97 / 130 = 74.6, which
        // is cut to 74.
        assertEquals("74", height.getString());
        Phone.itemCommand(form.get(0), "Done");
        assertTrue(Extended.waitState(2));
        Thread.sleep(300);
        assertEquals(100, app.editorEngine.imageWidth);
        assertEquals(74, app.editorEngine.imageHeight);
        // Masking with 0xf0f0f0 drops the low bits of each channel, which rescaling may change, so
        // only the broad colour is compared.
        assertEquals(0xf00000, Edit.rgb(app, 20, 20) & 0xf0f0f0);
        assertEquals(0x0000f0, Edit.rgb(app, 80, 20) & 0xf0f0f0);

        // Done with the width emptied and then only a minus sign typed: 5 wide. The core's state
        // switch is held while the phone shows the editor, as on a busy phone, so the editor is
        // painted before the resize waits for its paint (82).
        Phone.choose("Picture info");
        assertTrue(Extended.waitState(16));
        Thread.sleep(300);
        Phone.choose("Change");
        assertTrue(Extended.waitState(15));
        Thread.sleep(300);
        Phone.type(width, "");
        Phone.type(width, "-");
        // While this block holds the class lock, any core code synchronized on AppController.class
        // waits. That lasts until the editor canvas is current, plus half a second.
        synchronized (AppController.class) {
            Phone.choose("Done");
            for (int i = 0; i < 100 && Phone.current() != app.editorCanvas; i++) {
                Thread.sleep(50);
            }
            Thread.sleep(500);
        }
        // Once the lock is released the resize completes, and the width typed as only a minus sign
        // gives a picture 5 pixels wide.
        assertTrue(Extended.waitState(2));
        assertEquals(5, app.editorEngine.imageWidth);
    }
}
