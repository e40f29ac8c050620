/*
 * Inserts two built-in frames, a frame file, a picture and clip art into a 130x97 grey picture
 * through the Insert menu, checking pixels after each. The built-in frames are drawn straight in.
 * The files arrive as a floating layer that the joystick moves and fire places. The layer's
 * top-left corner follows the editor cursor, so checks read pixels at offsets from the cursor
 * position taken just before placing.
 */
package com.velrerix.PhotoEditor;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class InsertTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    private static int rgb(EditorEngine engine, int x, int y) {
        int[] p = new int[1];
        engine.session.buffer.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    /** A PNG whose pixels are inside (in the shape) or outside it; outside is transparent. */
    private static void png(String path, int w, int h, int inside, int border) throws Exception {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // With border > 0, a pixel is inside when it is within border pixels of an edge.
                // Otherwise inside is a disc of diameter w in the middle; for 20x20 that is radius
                // 10 around (10,10), which leaves the corners clear.
                boolean in = border > 0 ? x < border || y < border || x >= w - border || y >= h - border
                        : (x - w / 2) * (x - w / 2) + (y - h / 2) * (y - h / 2) < w * w / 4;
                b.setRGB(x, y, in ? 0xFF000000 | inside : 0);
            }
        }
        ImageIO.write(b, "png", new File(Phone.fsRoot, "0/Pictures/" + path));
    }

    /** Insert menu entry, then the file from the browser. */
    private static void insert(int entry, String file) throws Exception {
        Phone.command("Insert");
        assertTrue(Phone.waitScreen(696));
        Thread.sleep(200);
        // entry counts DOWN presses from the first row: 0 for frames, 1 for clip art, 4 for a
        // picture in this test.
        for (int i = 0; i < entry; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        assertTrue(Phone.browseTo(file));
        Thread.sleep(300);
    }

    private static void fire() throws Exception {
        // Held long enough for the editor to place the layer before the editor screen is awaited.
        Phone.hold("SELECT", 400);
        Thread.sleep(300);
        assertTrue(Phone.waitScreen(2));
        Thread.sleep(300);
    }

    @Test
    public void framesPictureAndClipArtGoIntoThePicture() throws Exception {
        assertTrue(Phone.waitScreen(18));
        BufferedImage grey = new BufferedImage(130, 97, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 130; x++) {
            for (int y = 0; y < 97; y++) {
                grey.setRGB(x, y, 0x808080);
            }
        }
        ImageIO.write(grey, "png", new File(Phone.fsRoot, "0/Pictures/grey.png"));
        png("Frames/border.png", 60, 40, 0x00FF00, 4);
        png("Icons/sun.png", 20, 20, 0xFFFF00, 0);
        // With a border of 20 on a 40x30 picture, each pixel lies within 20 of some edge, so
        // blue.png is fully opaque.
        png("blue.png", 40, 30, 0x0000FF, 20);
        Phone.press("SELECT");
        assertTrue(Phone.browseTo("grey.png"));
        EditorEngine engine = (EditorEngine) Phone.core();
        PhotoEditCanvas session = engine.session;

        // the two built-in frames draw a white border; the middle stays
        insert(0, "frame_pre_0.bmp");
        assertEquals(0xFFFFFF, rgb(engine, 5, 5));
        assertEquals(0x808080, rgb(engine, 65, 48));
        // Undo must take the first frame out again before the second one is checked.
        Phone.command("Undo");
        Thread.sleep(500);
        assertEquals(0x808080, rgb(engine, 5, 5));
        insert(0, "frame_pre_1.bmp");
        assertEquals(0xFFFFFF, rgb(engine, 125, 92));
        assertEquals(0x808080, rgb(engine, 65, 48));

        // a frame file comes as a layer of the picture's size; its clear middle lets the picture through
        insert(0, "border.png");
        assertTrue(session.layer.isLayerActive());
        // The 60x40 frame file becomes a layer as wide as the 130-pixel picture.
        assertEquals(130, session.layer.width);
        fire();
        assertFalse(session.layer.isLayerActive());
        assertEquals(0x00FF00, rgb(engine, 2, 48));
        assertEquals(0x808080, rgb(engine, 65, 48));

        // a picture: moved with the joystick, put in with the centre key
        insert(4, "blue.png");
        assertTrue(session.layer.isLayerActive());
        Phone.hold("RIGHT", 500);
        Phone.hold("DOWN", 500);
        int x = session.cursorX;
        int y = session.cursorY;
        assertTrue(x > 20 && y > 20);
        fire();
        assertEquals(0x0000FF, rgb(engine, x + 5, y + 5));
        // The picture's top-left sits at the cursor, so 5 pixels below and right is blue, and 5
        // above and left is still grey.
        assertEquals(0x808080, rgb(engine, x - 5, y - 5));

        // clip art from the phone's clip-art folder, at its own size, round
        insert(1, "sun.png");
        assertEquals(20, session.layer.width);
        Phone.hold("DOWN", 300);
        Phone.hold("RIGHT", 300);
        x = session.cursorX;
        y = session.cursorY;
        int corner = rgb(engine, x, y);
        fire();
        assertEquals(0xFFFF00, rgb(engine, x + 10, y + 10));
        // The sun's corner at the cursor is transparent, so that pixel keeps its colour while the
        // centre, 10 pixels in, is yellow.
        assertEquals(corner, rgb(engine, x, y));
    }
}
