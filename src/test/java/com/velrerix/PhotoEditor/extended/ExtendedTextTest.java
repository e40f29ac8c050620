package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.PhotoEditor.Phone;

public class ExtendedTextTest {

    @BeforeClass
    public static void start() throws Exception {
        Extended.start();
        Phone.picture("0/Pictures/a.png", "png", 200, 100);
    }

    @Test
    public void textIsTypedGivenALargeFontAndRedMovedUpAndFixedInThePicture() throws Exception {
        AppController app = Extended.core();
        assertTrue(Edit.open("a.png"));
        Phone.command("Insert");
        assertTrue(Extended.waitState(696));
        Edit.choose("Text");
        assertTrue(Extended.waitState(77));
        for (int i = 0; i < 100 && !(Phone.current() instanceof TextBox); i++) {
            Thread.sleep(50);
        }
        TextBox box = (TextBox) Phone.current();
        assertEquals("Enter text", box.getTitle());
        box.setString("Hi");
        Phone.command("OK");
        assertTrue(Extended.waitState(5));

        Phone.command("Font size");
        assertTrue(Extended.waitState(33));
        ((List) Phone.current()).setSelectedIndex(2, true);
        Phone.command("Done");
        assertTrue(Extended.waitState(5));

        // the colours go black, white, red, green, blue
        Phone.command("Text colour");
        assertTrue(Extended.waitState(41));
        Phone.hold("RIGHT", 120);
        Phone.hold("RIGHT", 120);
        Phone.hold("SELECT", 120);
        assertTrue(Extended.waitState(5));

        // up into the blue quarter, then the centre key fixes the text there
        for (int i = 0; i < 30 && app.editorEngine.cursorY >= 20; i++) {
            Phone.hold("UP", 100);
        }
        int x = app.editorEngine.cursorX;
        int y = app.editorEngine.cursorY;
        assertTrue(y < 20);
        Phone.hold("SELECT", 120);
        assertTrue(Edit.settled());

        int top = 99, bottom = -1, left = 999, right = -1;
        for (int j = 0; j < 65; j++) {
            for (int i = 65; i < 130; i++) {
                if (Edit.rgb(app, i, j) == 0xFF0000) {
                    top = Math.min(top, j);
                    bottom = Math.max(bottom, j);
                    left = Math.min(left, i);
                    right = Math.max(right, i);
                }
            }
        }
        assertTrue("red text in the blue quarter", bottom >= 0);
        Font large = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        assertTrue(left >= x && left < x + 6 && top >= y && bottom < y + large.getHeight() + 2);
        assertTrue("large letters", right - left + 1 > small.stringWidth("Hi"));
    }
}
