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
        // 200x100 opens at 130x65, the area the pixel scans below cover.
        Phone.picture("0/Pictures/a.png", "png", 200, 100);
    }

    @Test
    public void textIsTypedGivenALargeFontAndRedMovedUpAndFixedInThePicture() throws Exception {
        AppController app = Extended.core();
        assertTrue(Edit.open("a.png"));
        insertText("Hi");

        Phone.command("Font size");
        assertTrue(Extended.waitState(33));
        ((List) Phone.current()).setSelectedIndex(2, true);
        // Entry 2 of the list is the large font, as the width check below bears out.
        Phone.command("Done");
        assertTrue(Extended.waitState(5));

        // the colours go black, white, red, green, blue
        Phone.command("Text colour");
        assertTrue(Extended.waitState(41));
        Phone.hold("RIGHT", 120);
        Phone.hold("RIGHT", 120);
        // the marker sits on the red block of the strip, centred on the phone's 132 px screen
        assertTrue(Phone.shows(65, Phone.current().getHeight() - 7, 0xFF0000));
        Phone.hold("SELECT", 120);
        assertTrue(Extended.waitState(5));

        // up into the blue quarter, then the centre key fixes the text there
        for (int i = 0; i < 30 && app.editorEngine.cursorY >= 20; i++) {
            Phone.hold("UP", 100);
        }
        // Up to 30 presses, until the cursor is above y = 20.
        int x = app.editorEngine.cursorX;
        int y = app.editorEngine.cursorY;
        assertTrue(y < 20);
        Phone.hold("SELECT", 120);
        assertTrue(Edit.settled());

        // The start values lie outside the picture, so the first red pixel found replaces them. A
        // bottom of -1 means none was found.
        int top = 99, bottom = -1, left = 999, right = -1;
        for (int j = 0; j < 65; j++) {
            // Only x from 65 up is scanned, so red from the left half of the picture is not
            // counted as text.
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
        // The text must start within 6 px right of the cursor, and end within the large font's
        // height plus 2 below it.
        assertTrue(left >= x && left < x + 6 && top >= y && bottom < y + large.getHeight() + 2);
        // Wider than "Hi" in the small font shows the large size was taken.
        assertTrue("large letters", right - left + 1 > small.stringWidth("Hi"));

        // the placed text changed the picture: Close asks to save it first; No closes it
        Phone.command("Close");
        assertEquals("The picture has changed. Save it first?", Phone.alertText());
        Phone.command("No");
        // Reopening drops the first text, so the count below starts from the unchanged picture.
        assertTrue(Edit.open("a.png"));

        // the text made a stamp, turned right and placed: more red in the picture
        int red = redPixels(app);
        insertText("Hi");
        Phone.command("Rotate/Flip");
        // Rotate/Flip while text floats asks first; Yes leads to the rotate choices.
        assertTrue(Extended.waitState(797));
        Phone.command("Yes");
        assertTrue(Extended.waitState(759));
        Edit.choose("Rotate right");
        assertTrue(Extended.waitState(42));
        // Left moves the rotated stamp before the centre key places it.
        Phone.hold("LEFT", 300);
        Phone.hold("SELECT", 400);
        assertTrue(Edit.settled());
        // Over 20 more pure red pixels than before shows the stamp was placed.
        assertTrue("the stamp is in the picture", redPixels(app) > red + 20);
    }

    private static int redPixels(AppController app) {
        int red = 0;
        // Walks the 130x65 picture row by row: i % 130 is x and i / 130 is y.
        for (int i = 0; i < 130 * 65; i++) {
            red += Edit.rgb(app, i % 130, i / 130) == 0xFF0000 ? 1 : 0;
        }
        return red;
    }

    /** Insert, Text, the text typed, OK: the text floats in the editor (state 5). */
    private static void insertText(String text) throws Exception {
        Phone.command("Insert");
        assertTrue(Extended.waitState(696));
        Edit.choose("Text");
        assertTrue(Extended.waitState(77));
        // The text box may show a little after state 77; this waits up to 5 s.
        for (int i = 0; i < 100 && !(Phone.current() instanceof TextBox); i++) {
            Thread.sleep(50);
        }
        TextBox box = (TextBox) Phone.current();
        assertEquals("Enter text", box.getTitle());
        box.setString(text);
        Phone.command("OK");
        assertTrue(Extended.waitState(5));
    }
}
