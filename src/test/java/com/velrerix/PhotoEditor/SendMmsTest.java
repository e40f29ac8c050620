/*
 * Builds and sends an MMS from an opened photo through the compose form (screen 607) and the
 * recipient form (screen 784). It checks that the photo, text and sound reach the typed number in
 * the emulated outbox folder. Test files are written under the phone's root: a red and blue JPG,
 * and AMR files whose sizes are set by a frame count. A sound over 100 KB is refused, empty and
 * invalid numbers are refused before anything is written, and a sound deleted before the preview
 * is dropped quietly. A number refused by the MMS centre leaves the outbox at one message.
 * Choosing from the browser's list view is also covered. The steps run in order on one phone, the
 * later ones counting the outbox folders left by earlier ones.
 */
package com.velrerix.PhotoEditor;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class SendMmsTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** A picture, red on the left half and blue on the right. */
    private static void picture(File file, int w, int h) throws Exception {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Red for x below w / 2, blue from there on, so a mirrored photo would show as
                // blue on the left.
                b.setRGB(x, y, x < w / 2 ? 0xff0000 : 0x0000ff);
            }
        }
        ImageIO.write(b, "jpg", file);
    }

    /** An AMR file of 12.2 kbit/s frames (20 ms each). */
    private static byte[] sound(File file, int frames) throws Exception {
        // Six header bytes plus 32 per frame: 50 frames give 1606 bytes, while 3200 frames give
        // 102406 bytes, just over 102400 (100 KB).
        byte[] data = new byte[6 + frames * 32];
        System.arraycopy("#!AMR\n".getBytes("US-ASCII"), 0, data, 0, 6);
        for (int i = 0; i < frames; i++) {
            data[6 + i * 32] = 0x3c;
            for (int j = 1; j < 32; j++) {
                // Filler bytes (i + j) differ from frame to frame, so a copy that is cut or
                // reordered fails the byte-for-byte comparison.
                data[6 + i * 32 + j] = (byte) (i + j);
            }
        }
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return data;
    }

    private static void chooseSound(String name) throws Exception {
        Form form = (Form) Phone.current();
        // Focuses item 0, the sound row, and runs its Choose command to open the file browser.
        Phone.focus(0, 0);
        Phone.itemCommand(form.get(0), "Choose");
        assertTrue(Phone.waitScreen(832));
        EditorEngine engine = (EditorEngine) Phone.core();
        Thread.sleep(300);
        // Presses Right until the entry at the engine's menuIndex is the wanted name; that name
        // must be present, as the loop has no other exit.
        while (!name.equals(engine.browser.fileNames[engine.menuIndex])) {
            Phone.press("RIGHT");
            Thread.sleep(100);
        }
        // Key code -5 picks the entry; the compose form is expected back.
        Phone.key(-5);
        assertTrue(Phone.waitScreen(607));
        Thread.sleep(300);
    }

    private static void sendTo(String number, String subject) throws Exception {
        assertTrue(Phone.waitScreen(784));
        Thread.sleep(300);
        Form form = (Form) Phone.current();
        // Item 0 is the number field, item 1 the subject.
        Phone.type((TextField) form.get(0), number);
        Phone.type((TextField) form.get(1), subject);
        Phone.command("Send");
    }

    @Test
    public void photoTextAndSoundGoToTheTypedNumberAndWrongMessagesAreRefused() throws Exception {
        EditorEngine engine = (EditorEngine) Phone.core();
        assertTrue(Phone.waitScreen(18));
        // Settings: pictures open at up to 320x240.
        for (int i = 0; i < 4; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        assertTrue(Phone.waitScreen(10) && Phone.waitShown(engine.settingsForm));
        Form settings = (Form) Phone.current();
        for (int i = 0; i < 3; i++) {
            // Change three times on item 4, then Done on it, so that pictures open at up to
            // 320x240.
            Phone.itemCommand(settings.get(4), "Change");
        }
        Phone.itemCommand(settings.get(4), "Done");
        assertTrue(Phone.waitScreen(18));

        File phone = new File(Phone.fsRoot, "0");
        picture(new File(phone, "Pictures/beach.jpg"), 300, 200);
        byte[] tune = sound(new File(phone, "Sounds/tune.amr"), 50);
        sound(new File(phone, "Sounds/long.amr"), 3200);
        for (int i = 0; i < 4; i++) {
            Phone.press("UP");
        }
        Phone.press("SELECT");
        assertTrue(Phone.browseTo("beach.jpg"));
        // The 300x200 JPG opening 320 wide shows the new size setting in effect.
        assertEquals(320, engine.session.width);

        Phone.command("Send MMS");
        assertTrue("larger than 130x130: asked first", Phone.waitScreen(798) && Phone.waitShown(engine.alerts));
        Phone.command("Yes");
        assertTrue(Phone.waitScreen(607));
        Thread.sleep(300);

        // A sound over 100 kB makes the message too large.
        chooseSound("long.amr");
        // long.amr is 102406 bytes, so the message goes over the 100 KB limit.
        Phone.command("Send");
        assertTrue(Phone.waitAlert("The message is larger than 100 KB and cannot be sent."));
        assertTrue(Phone.waitScreen(607));
        Thread.sleep(300);
        Phone.focus(0, 0);
        Phone.itemCommand(((Form) Phone.current()).get(0), "Delete");
        assertTrue(Phone.waitAlert("The sound was removed from the message."));
        assertTrue(Phone.waitScreen(607));
        Thread.sleep(300);
        chooseSound("tune.amr");

        Phone.command("Preview");
        assertTrue(Phone.waitScreen(616));
        Phone.key(-5);
        assertTrue(Phone.waitScreen(607));
        Thread.sleep(300);

        Phone.focus(1, Canvas.DOWN);
        Form compose = (Form) Phone.current();
        Phone.type((TextField) compose.get(1), "Greetings from the beach");
        Phone.command("Send");

        sendTo("", "Holiday");
        assertTrue(Phone.waitAlert("Please enter a phone number."));
        sendTo("0170*555", "Holiday");
        assertTrue(Phone.waitAlert("This phone number is not valid."));
        sendTo("0170#555", "Holiday");
        assertTrue(Phone.waitAlert("This phone number is not valid."));
        // None of the refused numbers got as far as creating an outbox folder.
        assertFalse(new File(phone, "MMS/outbox").exists());

        sendTo("+491701234567", "Holiday");
        assertTrue(Phone.waitScreen(802) && Phone.waitShown(engine.alerts));
        Phone.command("Yes");
        assertTrue(Phone.waitScreen(2));

        File[] sent = new File(phone, "MMS/outbox").listFiles();
        assertEquals(1, sent.length);
        String head = new String(java.nio.file.Files.readAllBytes(new File(sent[0], "message.txt").toPath()), "UTF-8");
        assertTrue(head, head.startsWith("To: mms://+491701234567\nSubject: Holiday\n"));
        // Three parts: the text, the photo and the sound, numbered in that order by their file
        // name prefixes.
        assertTrue(head, head.indexOf("Parts: 3\n") > 0);
        assertEquals("Greetings from the beach",
                new String(java.nio.file.Files.readAllBytes(new File(sent[0], "1_PE_MMS.txt").toPath()), "UTF-8"));
        BufferedImage photo = ImageIO.read(new File(sent[0], "2_tempMMS.jpg"));
        // The 320-wide picture arrives at 130x86, close to the 3:2 shape of the 300x200 file (130
        // / 86 ≈ 1.51).
        assertEquals(130, photo.getWidth());
        assertEquals(86, photo.getHeight());
        // Red stays high on the left and blue on the right, so the picture is neither mirrored nor
        // turned.
        assertTrue("red stays left", (photo.getRGB(10, 40) >> 16 & 0xff) > 200);
        assertTrue("blue stays right", (photo.getRGB(120, 40) & 0xff) > 200);
        assertArrayEquals(tune, java.nio.file.Files.readAllBytes(new File(sent[0], "3_tune.amr").toPath()));

        // a chosen sound that is gone by the preview: back on the message, no error
        Phone.command("Send MMS");
        assertTrue(Phone.waitScreen(798) && Phone.waitShown(engine.alerts));
        Phone.command("Yes");
        assertTrue(Phone.waitScreen(607));
        Thread.sleep(300);
        sound(new File(phone, "Sounds/gone.amr"), 5);
        chooseSound("gone.amr");
        assertTrue(new File(phone, "Sounds/gone.amr").delete());
        Phone.command("Preview");
        // The compose form is the engine's settingsForm object; the Preview with the deleted sound
        // ends back on it.
        assertTrue(Phone.waitScreen(607) && Phone.waitShown(engine.settingsForm));

        // a number the MMS centre refuses: the error shows, nothing more is sent
        Phone.command("Send");
        // "0170+555" passes the phone's own check but is refused when sending; the outbox still
        // holds only the first message.
        sendTo("0170+555", "Holiday");
        assertTrue(Phone.waitScreen(802) && Phone.waitShown(engine.alerts));
        Phone.command("Yes");
        assertTrue(Phone.waitAlert("An error occurred. Please try again."));
        assertTrue(Phone.waitScreen(2));
        assertEquals(1, new File(phone, "MMS/outbox").listFiles().length);

        // in the list view, Choose takes the highlighted row: the second, tune.amr
        Phone.command("Send MMS");
        assertTrue(Phone.waitScreen(798) && Phone.waitShown(engine.alerts));
        Phone.command("Yes");
        assertTrue(Phone.waitScreen(607));
        Thread.sleep(300);
        // After Choose, the List view command and one Down pick the second row, which must be
        // tune.amr.
        Phone.focus(0, Canvas.UP);
        Phone.itemCommand(((Form) Phone.current()).get(0), "Choose");
        assertTrue(Phone.waitScreen(832));
        Phone.choose("List view");
        Thread.sleep(300);
        Phone.press("DOWN");
        Thread.sleep(300);
        Phone.choose("Choose");
        assertTrue(Phone.waitScreen(607));
        Thread.sleep(300);
        Phone.command("Send");
        sendTo("+491701234567", "Rain");
        assertTrue(Phone.waitScreen(802) && Phone.waitShown(engine.alerts));
        Phone.command("Yes");
        assertTrue(Phone.waitScreen(2));
        File[] both = new File(phone, "MMS/outbox").listFiles();
        assertEquals(2, both.length);
        // listFiles gives no fixed order, so the new message is whichever folder is not the first
        // one.
        File last = both[0].equals(sent[0]) ? both[1] : both[0];
        // This message has no text typed, so the sound is its second part.
        assertArrayEquals(tune, java.nio.file.Files.readAllBytes(new File(last, "2_tune.amr").toPath()));
    }
}
