/*
 * Checks that a file named in the com.siemens.mp.commandline property opens in the editor at
 * start. The property is set before the app starts. The picture is written after the start, while
 * the splash is still on screen.
 */
package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.PhotoEditor.Phone;

public class ExtendedOpenWithTest {

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("com.siemens.mp.commandline", "0:\\Pictures\\Holiday\\w.png");
        Extended.start();
        // the splash stays at least 3 seconds, time enough to put the picture in place
        Phone.picture("0/Pictures/Holiday/w.png", "png", 256, 192);
    }

    @Test
    public void theFileGivenByOpenWithOpensAtStart() throws Exception {
        assertTrue(Extended.waitState(2));
        AppController app = Extended.core();
        Thread.sleep(300);
        assertSame(app.getEditorCanvas(), Phone.current());
        assertEquals("w.png", app.getEditorCanvas().getTitle());
        // opened at the default picture size, 128x96
        assertEquals(128, app.editorEngine.imageWidth);
        assertEquals(96, app.editorEngine.imageHeight);
        ExtendedOpenTest.assertColour(0x0000ff, com.siemens.mp.lcdui.Image.getPixelColor(app.editorEngine.bitmap, 100, 20));
        ExtendedOpenTest.assertColour(0x00ff00, com.siemens.mp.lcdui.Image.getPixelColor(app.editorEngine.bitmap, 20, 80));
    }
}
