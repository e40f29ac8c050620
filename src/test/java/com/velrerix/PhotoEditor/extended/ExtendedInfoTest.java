/*
 * Checks the Picture info form for an opened 200x100 PNG, and that OK returns to the editor
 * canvas. The expected text uses the file's real size in kilobytes as a float and ends with the
 * edited size 130x65. The date itself is not compared.
 */
package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.PhotoEditor.Phone;

public class ExtendedInfoTest {

    @BeforeClass
    public static void start() throws Exception {
        Extended.start();
        Phone.picture("0/Pictures/a.png", "png", 200, 100);
    }

    @Test
    public void pictureInfoShowsNameSizeDateAndTheEditedSizeThenOkReturns() throws Exception {
        assertTrue(Edit.open("a.png"));
        Phone.command("Picture info");
        assertTrue(Extended.waitState(16));
        Form form = (Form) Phone.current();
        assertEquals("Picture info", form.getTitle());
        String info = ((StringItem) form.get(0)).getText();
        // Dividing by 1024f keeps the fraction, and its string form must match the form's text
        // exactly; for example, 2560 bytes gives "2.5".
        float kb = new File(Phone.fsRoot, "0/Pictures/a.png").length() / 1024f;
        assertTrue(info, info.startsWith("Name:a.png\nSize: " + kb + " KB\nDate : "));
        assertTrue(info, info.endsWith("\nWidth:130\nHeight: 65"));
        Phone.command("OK");
        assertTrue(Extended.waitState(2));
        assertSame(Extended.core().getEditorCanvas(), Phone.current());
    }
}
