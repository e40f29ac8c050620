/*
 * Starts the suite with a command-line property naming a picture. It checks that the editor opens
 * that picture at once, scaled from 64x48 up to 128x96.
 */
package com.velrerix.PhotoEditor;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class OpenWithTest {

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("com.siemens.mp.commandline", "0:\\Pictures\\Holiday\\sea.png");
        Phone.start();
        // the splash stays at least 3 seconds, time enough to put the picture in place
        Phone.picture("0/Pictures/Holiday/sea.png", "png", 64, 48);
    }

    @Test
    public void theFileGivenByOpenWithOpensAtStart() throws Exception {
        assertTrue(Phone.waitScreen(2));
        EditorEngine engine = (EditorEngine) Phone.core();
        assertSame(engine.canvas, Phone.current());
        assertEquals("sea.png", engine.canvas.getTitle());
        // opened at the default picture size, 128x96
        assertEquals(128, engine.session.width);
        assertEquals(96, engine.session.height);
        // Scaled to 128x96, point (100,20) falls in the top-right blue quarter and (20,80) in the
        // bottom-left green quarter.
        OpenTest.assertColour(0x0000ff, com.siemens.mp.lcdui.Image.getPixelColor(engine.session.buffer, 100, 20));
        OpenTest.assertColour(0x00ff00, com.siemens.mp.lcdui.Image.getPixelColor(engine.session.buffer, 20, 80));
    }
}
