/*
 * Opens an all-white 130x97 picture, chooses Line from the Edit menu, takes a colour from the
 * colour strip and draws a horizontal line with two centre-key presses. The test then checks the
 * line's midpoint and an untouched pixel. The white background makes any drawn pixel easy to tell
 * apart.
 */
package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.PhotoEditor.Phone;

public class ExtendedLineTest {

    private static AppController app;

    @BeforeClass
    public static void start() throws Exception {
        Extended.start();
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(130, 97, 1);
        java.awt.Graphics g = b.getGraphics(); g.setColor(java.awt.Color.white); g.fillRect(0, 0, 130, 97);
        new java.io.File(Phone.fsRoot, "0/Pictures").mkdirs();
        javax.imageio.ImageIO.write(b, "png", new java.io.File(Phone.fsRoot, "0/Pictures/w.png"));
        app = Extended.core();
        assertTrue(Edit.open("w.png"));
        Thread.sleep(300);
    }

    @Test
    public void lineTakesAColourFromTheStripAndIsDrawnBetweenTwoPresses() throws Exception {
        Phone.command("Edit");
        assertTrue(Extended.waitState(6));
        Thread.sleep(300);
        javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List) Phone.current();
        // Presses Down until Line is highlighted, waiting up to 2 s per press for the selection to
        // move. The outer loop has no limit of its own.
        while (!"Line".equals(menu.getString(menu.getSelectedIndex()))) {
            int at = menu.getSelectedIndex();
            Phone.press("DOWN");
            for (int j = 0; j < 40 && menu.getSelectedIndex() == at; j++) {
                Thread.sleep(50);
            }
        }
        Phone.press("SELECT");
        // the colour strip: the centre key takes the colour under the cursor
        assertTrue(Extended.waitState(734));
        Thread.sleep(300);
        Phone.hold("SELECT", 120);
        assertTrue(Extended.waitState(667));
        // The alpha byte is masked off so the colour compares with Edit.rgb's 24-bit values. The
        // colour must differ from white, or the midpoint check would show nothing.
        int colour = app.editorEngine.brushColor & 0xffffff;
        assertTrue(colour != 0xffffff);
        // start, move right, end
        int x0 = app.editorEngine.cursorX;
        int y = app.editorEngine.cursorY;
        Phone.hold("SELECT", 120);
        Thread.sleep(300);
        Phone.hold("RIGHT", 600);
        Thread.sleep(300);
        int x1 = app.editorEngine.cursorX;
        // Moving more than two pixels gives a midpoint distinct from both ends.
        assertTrue(x1 > x0 + 2);
        Phone.hold("SELECT", 120);
        Thread.sleep(1000);
        assertTrue(Extended.waitState(667));
        // The midpoint (x0+x1)/2 on the cursor row must carry the brush colour, and (10,10) must
        // still be white.
        assertEquals(colour, Edit.rgb(app, (x0 + x1) / 2, y));
        assertEquals(0xffffff, Edit.rgb(app, 10, 10));
    }
}
