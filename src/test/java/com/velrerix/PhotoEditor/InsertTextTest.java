/*
 * Inserts text into a 130x97 grey picture twice. First it places "Hi" in a large font, the third
 * colour (red) and a widened, lowered area; the red must fall inside the text rectangle, and
 * nothing above its top row may change. Then the date-and-time text becomes a square stamp, is
 * rotated right and placed, and the halves of the stamp are compared to show where its lines went.
 * Changed pixels are counted against the grey by count.
 */
package com.velrerix.PhotoEditor;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class InsertTextTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * The failure message shows the screen actually reached; the pause lets the UI settle after
     * it.
     */
    private static void at(int screen) throws Exception {
        assertTrue("screen " + EditorEngine.currentScreen, Phone.waitScreen(screen));
        Thread.sleep(200);
    }

    /** Insert menu entry 2 (text) or 3 (date and time): the text box comes up. */
    private static TextBox insert(int entry) throws Exception {
        Phone.command("Insert");
        at(696);
        for (int i = 0; i < entry; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        at(77);
        TextBox box = (TextBox) Phone.current();
        assertEquals("Enter text", box.getTitle());
        return box;
    }

    /** Pixels in the rectangle that differ from the grey picture, and those of the colour. */
    private static int[] count(EditorEngine engine, int x, int y, int w, int h, int colour) {
        int[] n = new int[2];
        int[] p = new int[1];
        // Both loops stop at the picture's edge, so a rectangle reaching past it counts only the
        // part inside.
        for (int i = x; i < x + w && i < engine.session.width; i++) {
            for (int j = y; j < y + h && j < engine.session.height; j++) {
                engine.session.buffer.getRGB(p, 0, 1, i, j, 1, 1);
                n[0] += (p[0] & 0xFFFFFF) != 0x808080 ? 1 : 0;
                n[1] += (p[0] & 0xFFFFFF) == colour ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void textWithSizeColourAndAreaThenDateTurnedIntoARotatedStamp() throws Exception {
        at(18);
        BufferedImage grey = new BufferedImage(130, 97, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 130; x++) {
            for (int y = 0; y < 97; y++) {
                grey.setRGB(x, y, 0x808080);
            }
        }
        ImageIO.write(grey, "png", new File(Phone.fsRoot, "0/Pictures/grey.png"));
        Phone.press("SELECT");
        assertTrue(Phone.browseTo("grey.png"));
        EditorEngine engine = (EditorEngine) Phone.core();
        PhotoEditCanvas session = engine.session;
        WrappedText text = session.textBox;

        // text: large, the third colour (red), a wider and lower area, put in with the centre key
        insert(2).setString("Hi");
        Phone.command("OK");
        at(5);
        Phone.command("Font size");
        at(33);
        List sizes = (List) Phone.current();
        assertEquals("Large", sizes.getString(2));
        sizes.setSelectedIndex(2, true);
        Phone.command("Done");
        at(5);
        assertEquals(Font.SIZE_LARGE, text.font.getSize());
        Phone.command("Text colour");
        at(41);
        // Two short RIGHT holds move the colour choice from index 0 to index 2.
        Phone.hold("RIGHT", 100);
        Phone.hold("RIGHT", 100);
        assertEquals(2, text.colorIndex);
        Phone.command("OK");
        at(5);
        Phone.command("Text area");
        at(40);
        Phone.hold("RIGHT", 300);
        Phone.hold("UP", 300);
        // Holding RIGHT widens the area and UP lowers it; the check needs it past 75 either way.
        assertTrue(text.maxWidth > 75 && text.height < 75);
        Phone.command("OK");
        at(5);
        Phone.hold("DOWN", 300);
        // The rectangle is read from the cursor and area before placing, since placing empties the
        // text box.
        int x = session.cursorX;
        int y = session.cursorY;
        int w = text.maxWidth;
        int h = text.height;
        Phone.hold("SELECT", 400);
        at(2);
        Thread.sleep(300);
        assertFalse(text.hasText());
        assertTrue(count(engine, x, y, w, h, 0xFF0000)[1] > 20);
        // All rows above y, across the full width, must be untouched, so no text spilled above the
        // area.
        assertEquals(0, count(engine, 0, 0, 130, y, 0xFF0000)[0]);

        // date and time: made a (square) stamp, turned right and placed; its lines then run down the right side
        TextBox box = insert(3);
        // The date text box must begin with the first 11 characters of Date.toString, the weekday,
        // month and day.
        assertTrue(box.getString(), box.getString().startsWith(new java.util.Date().toString().substring(0, 11)));
        Phone.command("OK");
        at(5);
        Phone.command("Rotate/Flip");
        at(797);
        Phone.command("Yes");
        // Allows up to four more waits for the rotate list, which can take longer than one wait to
        // appear after Yes.
        for (int i = 0; i < 4 && EditorEngine.currentScreen != 759; i++) {
            Phone.waitScreen(759);
        }
        at(759);
        assertEquals("Rotate right", ((List) Phone.current()).getString(0));
        Phone.press("SELECT");
        at(42);
        assertTrue(session.layer.isLayerActive());
        int side = session.layer.width;
        assertEquals(75, side);
        Phone.hold("LEFT", 300);
        x = session.cursorX;
        y = session.cursorY;
        Phone.hold("SELECT", 400);
        at(2);
        Thread.sleep(300);
        assertFalse(session.layer.isLayerActive());
        // The stamp is split into halves at side / 2 = 37 columns.
        int[] left = count(engine, x, y, side / 2, side, 0xFF0000);
        int[] right = count(engine, x + side / 2, y, side / 2, side, 0xFF0000);
        // Nothing but red may change in the left half, while the right half must hold more than 20
        // changed pixels that are not red.
        assertEquals(0, left[0] - left[1]);
        assertTrue(right[0] - right[1] > 20);
    }
}
