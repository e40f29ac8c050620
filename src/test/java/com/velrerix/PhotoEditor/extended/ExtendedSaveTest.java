package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.PhotoEditor.Phone;

public class ExtendedSaveTest {

    private static AppController app;

    @BeforeClass
    public static void start() throws Exception {
        Extended.start();
        // a.png opens at 130x65. old.jpg is the file to be replaced, and Trip/t.png gives the
        // folder browser a Trip folder.
        Phone.picture("0/Pictures/a.png", "png", 200, 100);
        Phone.picture("0/Pictures/old.jpg", "jpg", 10, 10);
        Phone.picture("0/Pictures/Trip/t.png", "png", 10, 10);
        app = Extended.core();
    }

    /** Save as from the editor's menu: the form with name, type and folder. */
    private static Form saveForm() throws Exception {
        Phone.choose("Save as");
        assertTrue(Extended.waitState(60));
        // The form may show a little after state 60 is reached, so this waits up to 5 s for it.
        for (int i = 0; i < 100 && !(Phone.current() instanceof Form); i++) {
            Thread.sleep(50);
        }
        Form form = (Form) Phone.current();
        assertEquals("Save picture", form.getTitle());
        return form;
    }

    /** Types the name and chooses Done (a field's command, on a soft key). */
    private static void save(Form form, String name) throws Exception {
        Phone.type((TextField) form.get(0), name);
        Phone.choose("Done");
    }

    /** The file holds the opened picture: 130x65, red top left, yellow bottom right. */
    private static void assertPicture(String path) throws Exception {
        BufferedImage b = ImageIO.read(new File(Phone.fsRoot, path));
        assertEquals(130, b.getWidth());
        assertEquals(65, b.getHeight());
        assertTrue(Edit.near(0xFF0000, b.getRGB(30, 15)));
        assertTrue(Edit.near(0x0000FF, b.getRGB(100, 15)));
        assertTrue(Edit.near(0xFFFF00, b.getRGB(100, 50)));
    }

    @Test
    public void saveAsChecksTheNameAsksBeforeReplacingAndWritesJpgOrBmpInTheChosenFolder() throws Exception {
        assertTrue(Edit.open("a.png"));

        // a space is not allowed in a file name
        Form form = saveForm();
        // The name defaults to the opened file's name without its extension, and the folder to the
        // one it came from.
        assertEquals("a", ((TextField) form.get(0)).getString());
        assertEquals("0:/Pictures/", ((StringItem) form.get(2)).getText());
        save(form, "my copy");
        assertEquals("Please enter a file name without spaces or the characters . \" / \\ ? * :", Phone.alertText());
        assertTrue(Extended.waitState(60));
        // A refused name writes no file, and the form stays open for another try.
        assertFalse(new File(Phone.fsRoot, "0/Pictures/my copy.jpg").exists());

        // BMP, chosen in the type's popup: Down to it, the centre key opens it, Down, centre key
        Phone.press("DOWN");
        Thread.sleep(300);
        Phone.press("SELECT");
        Thread.sleep(300);
        Phone.press("DOWN");
        Thread.sleep(100);
        Phone.press("SELECT");
        Thread.sleep(300);
        // Index 1 of the type popup is BMP.
        assertEquals(1, ((ChoiceGroup) form.get(1)).getSelectedIndex());
        save(form, "copy");
        assertTrue(Extended.waitState(2));
        assertPicture("0/Pictures/copy.bmp");
        // After Save as, the editor's title follows the new file name.
        assertEquals("copy.bmp", app.getEditorCanvas().getTitle());

        // an existing name: No keeps the file and returns to the form, Yes replaces it
        form = saveForm();
        save(form, "old");
        assertEquals("A file with this name already exists. Replace it?", Phone.alertText());
        Phone.choose("No");
        assertTrue(Extended.waitState(60));
        // No leaves the 10x10 old.jpg as it was.
        assertEquals(10, ImageIO.read(new File(Phone.fsRoot, "0/Pictures/old.jpg")).getWidth());
        // "old" is still typed in the field, so Done asks the question again.
        Phone.choose("Done");
        assertNotNull(Phone.alertText());
        Phone.choose("Yes");
        assertTrue(Extended.waitState(2));
        assertPicture("0/Pictures/old.jpg");

        // another folder, chosen in the browser
        form = saveForm();
        // Two Downs move the focus to the folder item (index 2), where Change is offered.
        Phone.press("DOWN");
        Phone.press("DOWN");
        Thread.sleep(300);
        Phone.choose("Change");
        assertTrue(Extended.waitState(832));
        Thread.sleep(300);
        // Right steps through the browser's entries until Trip is highlighted, at most 20 times.
        for (int i = 0; i < 20 && !"Trip".equals(app.fileBrowser.entryNames[app.listIndex]); i++) {
            Phone.press("RIGHT");
            Thread.sleep(100);
        }
        // Opening the folder keeps the browser in state 832.
        Phone.press("SELECT");
        Thread.sleep(1000);
        assertTrue(Extended.waitState(832));
        // the list view offers Folder too
        Phone.choose("List view");
        assertTrue(Phone.waitShown(app.fileBrowser.fileList));
        Phone.choose("Folder");
        assertTrue(Extended.waitState(60));
        assertEquals("0:/Pictures/Trip/", ((StringItem) form.get(2)).getText());
        save(form, "trip");
        assertTrue(Extended.waitState(2));
        // Each new form starts at JPG again even after a BMP save, so "trip" is written as
        // trip.jpg.
        assertPicture("0/Pictures/Trip/trip.jpg");
    }
}
