/*
 * Paints one brush stroke on a 200 by 100 picture through the keys. The colour is taken from the
 * palette strip and the size from a list. The stroke is checked on the phone's display while the
 * brush is active, then in the editor's bitmap after Finish.
 */
package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.PhotoEditor.Phone;

public class ExtendedBrushTest {

    @BeforeClass
    public static void start() throws Exception {
        Extended.start();
        Phone.picture("0/Pictures/a.png", "png", 200, 100);
    }

    @Test
    public void brushPicksItsColourFromThePaletteStripAndPaintsAStrokeOfTheChosenSize() throws Exception {
        AppController app = Extended.core();
        assertTrue(Edit.open("a.png"));
        Phone.command("Edit");
        assertTrue(Extended.waitState(6));
        Edit.choose("Brush");
        // the cursor waits on the colour strip along the picture's bottom
        assertTrue(Extended.waitState(735));
        Phone.hold("RIGHT", 400);
        int x = app.editorEngine.cursorX;
        int y = app.editorEngine.cursorY;
        assertTrue(x > 65);
        Phone.hold("SELECT", 120);
        assertTrue(Extended.waitState(668));
        // The chosen colour is the palette image's pixel in the cursor's column on row 0; it must
        // differ from the picture's yellow so the stroke can be seen.
        int colour = com.siemens.mp.lcdui.Image.getPixelColor(app.palleteImage, x, 0) & 0xFFFFFF;
        assertEquals(colour, app.editorEngine.brushColor & 0xFFFFFF);
        assertFalse(Edit.near(0xFFFF00, colour));

        Phone.command("Size");
        assertTrue(Extended.waitState(745));
        ((List) Phone.current()).setSelectedIndex(2, true);
        Phone.command("OK");
        assertTrue(Extended.waitState(668));

        // centre key, a held direction, centre key: one stroke
        Phone.hold("SELECT", 120);
        Thread.sleep(300);
        Phone.hold("LEFT", 800);
        int end = app.editorEngine.cursorX;
        assertTrue(end < x - 5);
        Phone.hold("SELECT", 120);
        Thread.sleep(500);
        // the phone's display shows the stroke while the brush is still in hand
        PhotoEditCanvas e = app.editorEngine;
        int middle = (x + end) / 2;
        // Maps picture coordinates to the display: the clip origin plus the offset from the crop,
        // divided by the zoom.
        assertEquals(colour, Phone.shown(e.clipX + (int) ((middle - e.cropX) / e.zoom), e.clipY + (int) ((y - e.cropY) / e.zoom)));
        Phone.command("Finish");
        assertTrue(Extended.waitState(2));
        assertEquals(colour, Edit.rgb(app, middle, y));
        // With the large size the stroke covers y - 4 to y + 4, and y - 6 is still yellow.
        assertEquals("large brush: 9 pixels high", colour, Edit.rgb(app, middle, y - 4));
        assertEquals(colour, Edit.rgb(app, middle, y + 4));
        assertEquals(0xFFFF00, Edit.rgb(app, middle, y - 6));
        // Eight pixels left of the stroke's end lies past its reach, so the picture stays yellow
        // there.
        assertEquals(0xFFFF00, Edit.rgb(app, end - 8, y));
    }
}
