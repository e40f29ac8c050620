/*
 * Drives the voice memo recorder from the editor. A black picture is opened, and a free-space
 * system property decides whether recording may start and how many minutes it may run. Pausing,
 * playback and the memo file are checked through recorder states, the file's size and counter
 * pixels read from the screen. A recording made from the MMS form is then sent and compared with
 * the outbox copy, and a second picture is checked to offer Record.
 */
package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.PhotoEditor.Phone;

public class VoiceMemoTest {

    @BeforeClass
    public static void start() throws Exception {
        Extended.start();
    }

    /**
     * Selects the row directly in the list and confirms it with the centre key, after a pause so
     * the list is shown.
     */
    private static void choose(int index) throws Exception {
        Thread.sleep(300);
        List list = (List) Phone.current();
        list.setSelectedIndex(index, true);
        Phone.press("SELECT");
    }

    /** Records about a second and a half, stops, and returns the number of AMR frames in the file. */
    private static long record(File file) throws Exception {
        assertTrue(Extended.waitState(764));
        Thread.sleep(300);
        Phone.command("Record");
        assertTrue(Extended.waitState(767));
        Thread.sleep(1500);
        Phone.command("Stop");
        assertTrue(Extended.waitState(774));
        return (file.length() - 6) / 32;
    }

    /** The rows of the phone's display that show the recorder's time, under its bar. */
    private static int[] counter() throws Exception {
        // Reads 22 full-width rows straight from the emulator's display image, so comparisons see
        // what was drawn, not the recorder's fields.
        Thread.sleep(400);
        BufferedImage screen = (BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) ((org.microemu.device.j2se.J2SEDeviceDisplay)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()).getImage();
        int height = Extended.core().editorCanvas.getHeight();
        // the canvas lies between the title bar and the soft-key bar, which are of one height
        int top = (screen.getHeight() - height) / 2 + height / 2 + 28;
        return screen.getRGB(0, top, screen.getWidth(), 22, null, 0, screen.getWidth());
    }

    /**
     * Holds Right up to 40 times until the browser's highlighted entry is the name, then takes it
     * with the centre key.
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

    @Test
    public void memoRecordedWithinTheFreeSpacePlayedAndAttachedToThePictureAndToTheMms() throws Exception {
        AppController core = Extended.core();
        assertTrue(Extended.waitState(18));
        File phone = new File(Phone.fsRoot, "0");
        new File(phone, "Pictures").mkdirs();
        ImageIO.write(new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB), "jpg", new File(phone, "Pictures/card.jpg"));
        Phone.press("SELECT");
        pick("card.jpg");
        assertTrue(Extended.waitState(2));
        Thread.sleep(500);

        // 100 kB free leaves no recording time.
        System.setProperty("siemens.freespace", String.valueOf(100 * 1024));
        Phone.command("Insert");
        assertTrue(Extended.waitState(696));
        // Row 5 of the Insert menu leads to state 901, whose row 0 opens the recorder at state
        // 764.
        choose(5);
        assertTrue(Extended.waitState(901));
        choose(0);
        assertTrue(Extended.waitState(764));
        Thread.sleep(300);
        Phone.command("Record");
        assertTrue(Phone.waitAlert("Not enough free memory."));
        // The refusal leaves the recorder at state 764, so Back returns to state 901.
        assertTrue(Extended.waitState(764));
        Thread.sleep(300);
        Phone.command("Back");
        assertTrue(Extended.waitState(901));

        // 190 kB free: (190 - 100) * 1.5 / 60 gives a limit of 2 minutes.
        System.setProperty("siemens.freespace", String.valueOf(190 * 1024));
        choose(0);
        // recorded with a pause: the paused counter keeps the time so far; once stopped the
        // counter is the playback position, kept by a pause and back to 0:00 at the end
        File memo = new File(phone, "Pictures/imagememos/card.amr");
        assertTrue(Extended.waitState(764));
        // The counter before any recording is the 0:00 image that later reads are compared with.
        int[] zero = counter();
        Phone.command("Record");
        assertTrue(Extended.waitState(767));
        Thread.sleep(1300);
        Phone.key(-5);
        assertTrue(Extended.waitState(772));
        assertFalse("the paused recording shows its time", java.util.Arrays.equals(zero, counter()));
        Phone.command("Record");
        assertTrue(Extended.waitState(767));
        Thread.sleep(1300);
        Phone.command("Stop");
        assertTrue(Extended.waitState(774));
        // Two runs of 1.3 seconds at 20 ms a frame make about 130 frames; the window from 110 to
        // 160 allows for timing.
        long frames = (memo.length() - 6) / 32;
        assertEquals(2, SoundRecorder.maxMinutes);
        assertTrue("frames " + frames, frames >= 110 && frames < 160);
        assertArrayEquals("playback starts at 0:00", zero, counter());
        Phone.command("Play");
        assertTrue(Extended.waitState(776));
        Thread.sleep(1300);
        Phone.command("Pause");
        assertTrue(Extended.waitState(779));
        assertFalse("the paused playback shows its position", java.util.Arrays.equals(zero, counter()));
        Phone.command("Play");
        assertTrue(Extended.waitState(776));
        assertTrue("played to the end", Extended.waitState(774));
        assertArrayEquals("the end of playback shows 0:00", zero, counter());
        Phone.command("Choose");
        assertTrue(Extended.waitState(2));
        assertTrue("the picture has its memo", core.soundRecorder.isActive());
        // Choosing keeps the memo as it stood when stopped: the header plus the counted frames.
        assertEquals(6 + frames * 32, memo.length());

        // A recording for the MMS goes with the message.
        Phone.command("Send MMS");
        assertTrue(Extended.waitState(607));
        Thread.sleep(300);
        Phone.focus(0, 0);
        Phone.itemCommand(((Form) Phone.current()).get(0), "Record");
        // The recording is read from this path but goes out under the recorder's name PEsound.amr,
        // so the bytes are compared across the two names.
        File audio = new File(phone, "Pictures/audio.amr");
        record(audio);
        Phone.command("Choose");
        assertTrue(Extended.waitState(607));
        assertEquals("PEsound.amr", core.soundRecorder.fileName);
        Thread.sleep(300);
        Phone.command("Send");
        assertTrue(Extended.waitState(784));
        Thread.sleep(300);
        Form form = (Form) Phone.current();
        // A plain national number without + is accepted here.
        Phone.type((TextField) form.get(0), "01701234567");
        Phone.command("Send");
        assertTrue(Extended.waitState(802));
        Thread.sleep(300);
        Phone.command("Yes");
        assertTrue(Extended.waitState(2));
        File[] sent = new File(phone, "MMS/outbox").listFiles();
        assertEquals(1, sent.length);
        assertArrayEquals(java.nio.file.Files.readAllBytes(audio.toPath()),
                java.nio.file.Files.readAllBytes(new File(sent[0], "2_PEsound.amr").toPath()));

        // another picture has no memo of its own: Voice memo offers Record and Choose
        ImageIO.write(new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB), "jpg", new File(phone, "Pictures/other.jpg"));
        // Open goes from the editor to the file browser, where other.jpg is picked.
        Phone.command("Open");
        pick("other.jpg");
        assertTrue(Extended.waitState(2));
        Thread.sleep(500);
        Phone.command("Insert");
        assertTrue(Extended.waitState(696));
        choose(5);
        assertTrue(Extended.waitState(901));
        assertEquals("Record", ((List) Phone.current()).getString(0));
    }
}
