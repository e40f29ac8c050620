/*
 * Draws with the line and brush tools on a 120x90 grey picture. For each tool, the colour is
 * picked from the palette strip under the cursor and must match the session's brush colour. A
 * stroke is drawn between two centre-key presses and its pixels are checked, then Undo must
 * restore the grey before Finish returns to the editor. The line also gets the large size, which
 * its width check relies on.
 */
package com.velrerix.PhotoEditor;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class LineBrushTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    private static int rgb(EditorEngine engine, int x, int y) {
        int[] p = new int[1];
        engine.session.buffer.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    private static void at(int screen) throws Exception {
        assertTrue("screen " + EditorEngine.currentScreen, Phone.waitScreen(screen));
    }

    /** The centre key on the canvas, held long enough for the editor to see it. */
    private static void fire() throws Exception {
        Phone.hold("SELECT", 400);
        Thread.sleep(300);
    }

    /** Edit menu, then the tool at this index: its palette strip comes up (734 line, 735 brush). */
    private static void tool(int index, int paletteScreen) throws Exception {
        Phone.command("Edit");
        at(6);
        Thread.sleep(200);
        // index counts DOWN presses from the first row of the Edit menu: 5 for the line and 6 for
        // the brush.
        for (int i = 0; i < index; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        at(paletteScreen);
    }

    /** The strip's colour under the cursor. */
    private static int stripColour(EditorEngine engine) {
        // Turns the cursor's screen x into a strip column by removing the crop offset and dividing
        // by the scale, always reading row 0. For example, cursor 50, crop 10 and scale 2 read
        // column 20.
        return com.siemens.mp.lcdui.Image.getPixelColor(engine.palette1Icon,
                (int) ((engine.session.cursorX - engine.session.cropX) / engine.session.scale), 0) & 0xFFFFFF;
    }

    @Test
    public void lineAndBrushDrawInThePickedColourAndSizeAndUndoRemovesAStroke() throws Exception {
        at(18);
        BufferedImage picture = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 90; y++) {
                picture.setRGB(x, y, 0x808080);
            }
        }
        ImageIO.write(picture, "png", new File(Phone.fsRoot, "0/Pictures/grey.png"));
        Phone.press("SELECT");
        assertTrue(Phone.browseTo("grey.png"));
        EditorEngine engine = (EditorEngine) Phone.core();
        PhotoEditCanvas session = engine.session;

        // line: a colour from the left of the strip, size large, then start and end point
        tool(5, 734);
        // A long LEFT hold puts the cursor at the strip's left end.
        Phone.hold("LEFT", 700);
        int colour = stripColour(engine);
        fire();
        at(667);
        assertEquals(colour, session.brushColor & 0xFFFFFF);
        Phone.command("Size");
        at(743);
        Thread.sleep(300);
        List sizes = (List) Phone.current();
        assertEquals("Small", sizes.getString(0));
        sizes.setSelectedIndex(2, true);
        Phone.command("OK");
        at(667);
        // The third size, Large, gives a brush 9 pixels wide.
        assertEquals(9, session.brushSize);

        short x = session.cursorX;
        short y0 = session.cursorY;
        // The first press fixes the start point, UP moves the cursor, and the second press ends
        // the line.
        fire();
        Phone.hold("UP", 500);
        short y1 = session.cursorY;
        assertTrue(y0 - y1 > 10);
        fire();
        at(667);
        Thread.sleep(500);
        int middle = (y0 + y1) / 2;
        assertEquals(colour, rgb(engine, x, middle));
        assertEquals(colour, rgb(engine, x + 4, middle));
        assertEquals(0x808080, rgb(engine, x + 6, middle));

        Phone.command("Undo");
        at(667);
        Thread.sleep(300);
        // Undo removes the whole line, its middle included.
        assertEquals(0x808080, rgb(engine, x, middle));
        Phone.command("Finish");
        at(2);

        // brush: the colour at the strip's right end, then a stroke while the key is held
        tool(6, 735);
        Phone.hold("RIGHT", 1500);
        colour = stripColour(engine);
        fire();
        at(668);
        assertEquals(colour, session.brushColor & 0xFFFFFF);
        Phone.hold("UP", 500);
        Phone.hold("LEFT", 500);
        short x0 = session.cursorX;
        short y = session.cursorY;
        // The stroke is painted from this press while RIGHT is held, ending at the next press more
        // than 10 pixels to the right.
        fire();
        Phone.hold("RIGHT", 1000);
        short x1 = session.cursorX;
        fire();
        Thread.sleep(300);
        assertTrue(x1 - x0 > 10);
        assertEquals(colour, rgb(engine, (x0 + x1) / 2, y));
        // Ten rows below the stroke stay grey, so the brush does not reach that far.
        assertEquals(0x808080, rgb(engine, (x0 + x1) / 2, y + 10));

        Phone.command("Undo");
        at(668);
        Thread.sleep(300);
        assertEquals(0x808080, rgb(engine, (x0 + x1) / 2, y));
        Phone.command("Finish");
        at(2);
    }
}
