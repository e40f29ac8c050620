/*
 * Drives the MMS flow from start to finish. A picture is opened from files written into the phone
 * root, a sound is picked in the file browser, text is typed, and the number form is filled and
 * sent. Bad sizes and numbers must be refused without writing an outbox. Each accepted message
 * becomes one outbox folder, and its header, text, picture and sound files are read back and
 * compared.
 */
package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.PhotoEditor.Phone;

public class MmsTest {

    @BeforeClass
    public static void start() throws Exception {
        Extended.start();
    }

    /**
     * Waits for state 832, then holds Right up to 40 times until the browser's highlighted entry
     * matches the name, and takes it with the centre key.
     */
    private static void pick(String name) throws Exception {
        AppController core = Extended.core();
        assertTrue(Extended.waitState(832));
        Thread.sleep(300);
        for (int i = 0; i < 40 && !name.equals(core.fileBrowser.entryNames[core.listIndex]); i++) {
            Phone.hold("RIGHT", 200);
        }
        Phone.hold("SELECT", 300);
    }

    /** An AMR file of 12.2 kbit/s frames (20 ms each). */
    private static byte[] sound(File file, int frames) throws Exception {
        // Worked sizes: 50 frames give 6 + 50 * 32 = 1606 bytes, one second of sound. 3200 frames
        // give 102406 bytes, just over 100 KB (102400), which the size check refuses.
        byte[] data = new byte[6 + frames * 32];
        System.arraycopy("#!AMR\n".getBytes("US-ASCII"), 0, data, 0, 6);
        for (int i = 0; i < frames; i++) {
            // Each frame starts with the 0x3c byte and is followed by 31 bytes that vary with
            // frame and position, so a byte comparison of a copy catches shifted or lost data.
            data[6 + i * 32] = 0x3c;
            for (int j = 1; j < 32; j++) {
                data[6 + i * 32 + j] = (byte) (i + j);
            }
        }
        file.getParentFile().mkdirs();
        java.io.FileOutputStream out = new java.io.FileOutputStream(file);
        out.write(data);
        out.close();
        return data;
    }

    /**
     * Focuses the form's first item before using its Choose command. On failure, the message
     * reports the state and the highlighted entry.
     */
    private static void chooseSound(String name) throws Exception {
        Form form = (Form) Phone.current();
        Phone.focus(0, 0);
        Phone.itemCommand(form.get(0), "Choose");
        pick(name);
        assertTrue("state " + AppController.currentState + " entry " + Extended.core().fileBrowser.entryNames[Extended.core().listIndex], Extended.waitState(607));
        Thread.sleep(300);
    }

    /**
     * Waits for state 784, then types the number and subject into the form's first two fields
     * before Send.
     */
    private static void sendTo(String number, String subject) throws Exception {
        assertTrue(Extended.waitState(784));
        Thread.sleep(300);
        Form form = (Form) Phone.current();
        Phone.type((TextField) form.get(0), number);
        Phone.type((TextField) form.get(1), subject);
        Phone.command("Send");
    }

    @Test
    public void pictureTextAndSoundGoToTheTypedNumberAndWrongMessagesAreRefused() throws Exception {
        assertTrue(Extended.waitState(18));
        File phone = new File(Phone.fsRoot, "0");
        BufferedImage b = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 90; y++) {
            for (int x = 0; x < 120; x++) {
                b.setRGB(x, y, x < 60 ? 0xff0000 : 0x0000ff);
            }
        }
        new File(phone, "Pictures").mkdirs();
        ImageIO.write(b, "jpg", new File(phone, "Pictures/beach.jpg"));
        byte[] tune = sound(new File(phone, "Sounds/tune.amr"), 50);
        sound(new File(phone, "Sounds/long.amr"), 3200);
        Phone.press("SELECT");
        pick("beach.jpg");
        assertTrue(Extended.waitState(2));
        Thread.sleep(500);
        // Kept to check the sent picture, which must have the width the editor holds rather than
        // the file's 120.
        int width = Extended.core().editorEngine.imageWidth;
        Phone.command("Send MMS");
        assertTrue(Extended.waitState(607));
        Thread.sleep(300);

        // A sound over 100 kB makes the message too large.
        chooseSound("long.amr");
        Phone.command("Send");
        assertTrue(Phone.waitAlert("The message is larger than 100 KB and cannot be sent."));
        assertTrue(Extended.waitState(607));
        Thread.sleep(300);
        Phone.focus(0, 0);
        Phone.itemCommand(((Form) Phone.current()).get(0), "Delete");
        assertTrue(Phone.waitAlert("The sound was removed from the message."));
        assertTrue(Extended.waitState(607));
        Thread.sleep(300);
        chooseSound("tune.amr");

        Phone.focus(1, javax.microedition.lcdui.Canvas.DOWN);
        Form compose = (Form) Phone.current();
        Phone.type((TextField) compose.get(1), "Greetings from the beach");
        Phone.command("Send");

        // Empty numbers and numbers containing * or # are refused at the form, and no outbox
        // folder is made for them.
        sendTo("", "Holiday");
        assertTrue(Phone.waitAlert("Please enter a phone number."));
        sendTo("0170*555", "Holiday");
        assertTrue(Phone.waitAlert("This phone number is not valid."));
        sendTo("0170#555", "Holiday");
        assertTrue(Phone.waitAlert("This phone number is not valid."));
        assertFalse(new File(phone, "MMS/outbox").exists());
        // a number the network refuses: the error shows and the message form comes back
        sendTo("0170 1234567", "Holiday");
        assertTrue(Extended.waitState(802));
        Thread.sleep(300);
        Phone.choose("Yes");
        assertTrue(Phone.waitAlert("An error occurred. Please try again."));
        assertTrue(Extended.waitState(607));
        assertFalse(new File(phone, "MMS/outbox").exists());
        Thread.sleep(300);
        // after the form's help is closed, the form's commands answer again
        Phone.choose("Help");
        Thread.sleep(500);
        Phone.press("SELECT");
        Thread.sleep(300);
        Phone.choose("Send");

        // A number made of + and digits passes, and after the confirmation the editor comes back.
        sendTo("+491701234567", "Holiday");
        assertTrue(Extended.waitState(802));
        Thread.sleep(300);
        Phone.command("Yes");
        assertTrue(Extended.waitState(2));

        File[] sent = new File(phone, "MMS/outbox").listFiles();
        assertEquals(1, sent.length);
        String head = new String(java.nio.file.Files.readAllBytes(new File(sent[0], "message.txt").toPath()), "UTF-8");
        assertTrue(head, head.startsWith("To: mms://+491701234567\nSubject: Holiday\n"));
        assertTrue(head, head.indexOf("Parts: 3\n") > 0);
        assertEquals("Greetings from the beach",
                new String(java.nio.file.Files.readAllBytes(new File(sent[0], "1_PE_MMS.txt").toPath()), "UTF-8"));
        BufferedImage photo = ImageIO.read(new File(sent[0], "2_tempMMS.jpg"));
        assertEquals("the picture as the editor holds it", width, photo.getWidth());
        // JPEG is lossy, so each colour is checked against a threshold in one channel rather than
        // for an exact value.
        assertTrue("red stays left", (photo.getRGB(10, 40) >> 16 & 0xff) > 200);
        assertTrue("blue stays right", (photo.getRGB(width - 10, 40) & 0xff) > 200);
        // The sound must go out byte for byte as it was written.
        assertArrayEquals(tune, java.nio.file.Files.readAllBytes(new File(sent[0], "3_tune.amr").toPath()));

        // in the list view, Choose takes the highlighted row: the second, tune.amr
        Phone.command("Send MMS");
        assertTrue(Extended.waitState(607));
        Thread.sleep(300);
        Phone.focus(0, 0);
        Phone.itemCommand(((Form) Phone.current()).get(0), "Choose");
        assertTrue(Extended.waitState(832));
        Phone.choose("List view");
        Thread.sleep(300);
        Phone.press("DOWN");
        Thread.sleep(300);
        Phone.choose("Choose");
        assertTrue(Extended.waitState(607));
        Thread.sleep(300);
        Phone.command("Send");
        sendTo("+491701234567", "Rain");
        assertTrue(Extended.waitState(802));
        Thread.sleep(300);
        Phone.command("Yes");
        assertTrue(Extended.waitState(2));
        File[] both = new File(phone, "MMS/outbox").listFiles();
        assertEquals(2, both.length);
        // listFiles gives no order, so the new message is whichever folder is not the first one.
        File last = both[0].equals(sent[0]) ? both[1] : both[0];
        // The second message carries the same sound, saved as its part 2.
        assertArrayEquals(tune, java.nio.file.Files.readAllBytes(new File(last, "2_tune.amr").toPath()));
    }
}
