/*
 * Drives the emulated phone through the editor's Save as form. The test writes a 130x97 PNG in
 * four colours into the phone's Pictures folder and opens it. It then saves the picture as JPG and
 * opens it again, refuses a name that already exists, saves as BMP, saves to the memory card, and
 * is refused once the card's directory is gone. The helpers wait on screen numbers through Phone,
 * read the form's items by position and compare pixels of files and of the engine's buffer. All
 * steps share one phone started in start, and each step begins on the screen the one before it
 * left.
 */
package com.velrerix.PhotoEditor;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {

    /**
     * Quarter colours in the order top-left, top-right, bottom-left, bottom-right; both the
     * generated picture and quarters index this array the same way.
     */
    private static final int[] COLOURS = { 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00 };

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    private static void at(int screen) throws Exception {
        // The failure message carries the screen actually reached; the short sleep after it lets
        // the display settle before the next key or command.
        assertTrue("screen " + EditorEngine.currentScreen, Phone.waitScreen(screen));
        Thread.sleep(200);
    }

    /** Save as, from the editor: the form with name, type and folder. */
    private static Form saveAs() throws Exception {
        Phone.choose("Save as");
        at(60);
        Form form = (Form) Phone.current();
        assertEquals("Save picture", form.getTitle());
        return form;
    }

    /** Done on the form (a field's command, on a soft key); the alert that follows (an error, or "Saved as"). */
    private static String done(Form form, int alertScreen) throws Exception {
        Phone.choose("Done");
        at(alertScreen);
        return ((Alert) Phone.current()).getString();
    }

    /** True when each quarter of the picture is near its colour. */
    private static boolean quarters(BufferedImage b) {
        for (int i = 0; i < 4; i++) {
            // Even i samples x 30 (left half), odd i x 100 (right half); i below 2 samples y 24
            // (top), otherwise y 72, so i = 3 reads (100, 72) and is compared with yellow.
            int p = b.getRGB(i % 2 == 0 ? 30 : 100, i < 2 ? 24 : 72);
            int c = COLOURS[i];
            for (int shift = 0; shift <= 16; shift += 8) {
                // Blue, green and red bytes (shifts 0, 8, 16) are checked one by one with a
                // tolerance of 40 each, so a JPEG red read back as 0xE8 still passes.
                if (Math.abs((p >> shift & 255) - (c >> shift & 255)) > 40) {
                    return false;
                }
            }
        }
        return true;
    }

    private static BufferedImage session(EditorEngine engine) {
        // Rebuilds the engine's working buffer as an RGB image, one getRGB call per pixel into
        // p[0], so the same pixel checks can run on what the editor holds.
        BufferedImage b = new BufferedImage(engine.session.width, engine.session.height, BufferedImage.TYPE_INT_RGB);
        int[] p = new int[1];
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                engine.session.buffer.getRGB(p, 0, 1, x, y, 1, 1);
                b.setRGB(x, y, p[0]);
            }
        }
        return b;
    }

    @Test
    public void saveAsJpgAndBmpInAChosenFolderCatchesBadNameMissingCardAndExistingName() throws Exception {
        at(18);
        BufferedImage picture = new BufferedImage(130, 97, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 130; x++) {
            for (int y = 0; y < 97; y++) {
                // x below 65 picks the left column and y below 48 the top row; at (100, 72) the
                // index is 1 + 2 = 3, yellow.
                picture.setRGB(x, y, COLOURS[(x < 65 ? 0 : 1) + (y < 48 ? 0 : 2)]);
            }
        }
        // Directory "0/Pictures" under Phone.fsRoot is the folder the form shows as
        // "0:/Pictures/"; later "4" under the same root appears as "4:/".
        File pictures = new File(Phone.fsRoot, "0/Pictures");
        ImageIO.write(picture, "png", new File(pictures, "photo.png"));
        Phone.press("SELECT");
        assertTrue(Phone.browseTo("photo.png"));
        EditorEngine engine = (EditorEngine) Phone.core();

        // the form starts with the picture's name, JPG and the pictures folder; a "/" is refused
        Form form = saveAs();
        // Form items by position: 0 the name field, 1 the type choice, 2 the folder text.
        TextField name = (TextField) form.get(0);
        ChoiceGroup type = (ChoiceGroup) form.get(1);
        StringItem folder = (StringItem) form.get(2);
        assertEquals("photo", name.getString());
        assertEquals("jpg", type.getString(type.getSelectedIndex()));
        assertEquals("0:/Pictures/", folder.getText());
        name.setString("my/photo");
        // A name holding "/" brings the error alert (screen 61); the form (screen 60) comes back
        // afterwards with its fields as they were.
        assertTrue(done(form, 61).startsWith("Please enter a file name without"));
        at(60);

        // JPG: written, and it holds the picture
        name.setString("saved");
        assertEquals("Saved as saved.jpg", done(form, 63));
        at(2);
        // A tolerant check, since JPG is lossy.
        assertTrue(quarters(ImageIO.read(new File(pictures, "saved.jpg"))));

        // it opens again with the same picture
        Phone.choose("Open");
        assertTrue(Phone.browseTo("saved.jpg"));
        assertTrue(quarters(session(engine)));

        // its name again: asked first; No keeps the file and goes back to the form, then BMP
        form = saveAs();
        // name is the field taken from the first form, so this holds only when Save as shows the
        // same field again with the last name kept.
        assertEquals("saved", name.getString());
        // Screen 808 carries the replace question; its text is read from the alert on show.
        done(form, 808);
        assertEquals("A file with this name already exists. Replace it?", ((Alert) Phone.current()).getString());
        Phone.choose("No");
        at(60);
        // Down moves focus from the name field to the type choice, and Change steps it from jpg to
        // bmp.
        Phone.press("DOWN");
        Thread.sleep(300);
        Phone.choose("Change");
        assertEquals("bmp", type.getString(type.getSelectedIndex()));
        assertEquals("Saved as saved.bmp", done(form, 63));
        at(2);
        BufferedImage bmp = ImageIO.read(new File(pictures, "saved.bmp"));
        BufferedImage shown = session(engine);
        // BMP keeps pixels exactly, so one point in the top-left and one in the bottom-right
        // quarter must match the buffer exactly.
        assertEquals(shown.getRGB(10, 10), bmp.getRGB(10, 10));
        assertEquals(shown.getRGB(120, 90), bmp.getRGB(120, 90));

        // another folder: the memory card, chosen in the browser
        form = saveAs();
        // Two Downs reach the folder item; Change opens the file browser (screen 832), whose first
        // entry is the memory card.
        Phone.press("DOWN");
        Phone.press("DOWN");
        Thread.sleep(300);
        Phone.choose("Change");
        at(832);
        assertEquals("Memory card", engine.browser.fileNames[0]);
        // The held centre key and then Folder take the card as the target, shown as "4:/" once the
        // form is back.
        Phone.hold("SELECT", 150);
        Thread.sleep(500);
        Phone.choose("Folder");
        at(60);
        assertEquals("4:/", folder.getText());
        name.setString("card");
        assertEquals("Saved as card.jpg", done(form, 63));
        at(2);
        assertTrue(new File(Phone.fsRoot, "4/card.jpg").exists());

        // the card taken out before Done: refused
        form = saveAs();
        // The folder chosen for the previous save is kept.
        assertEquals("4:/", folder.getText());
        // The file goes first so that the directory is empty and can be deleted; both deletes must
        // succeed.
        assertTrue(new File(Phone.fsRoot, "4/card.jpg").delete() && new File(Phone.fsRoot, "4").delete());
        name.setString("card2");
        assertEquals("The memory card is not available.", done(form, 301));
        at(60);
    }
}
