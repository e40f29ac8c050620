/*
 * Records, pauses, resumes, stops and plays back a sound from the compose form of an MMS, then
 * attaches it and deletes it again. It also checks that no recording starts when free memory is
 * too low. The free space is set through the siemens.freespace system property before the recorder
 * opens, and the record limit is read back from EditorEngine. offers inspects the commands of the
 * shown screen by reflection. menuOffers walks the options menu rows through DisplayHook and
 * closes the menu again. soundRow focuses the sound row and runs one of its item commands. The
 * steps run in order on one phone started in start.
 */
package com.velrerix.PhotoEditor;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import javax.emu.host.DisplayHook;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundRecorderTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    private static boolean offers(String label) throws Exception {
        // getCommands is not public on Displayable, so it is reached by reflection.
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        java.util.Vector v = (java.util.Vector) commands.invoke(Phone.current());
        for (int i = 0; i < v.size(); i++) {
            if (label.equals(((Command) v.elementAt(i)).getLabel())) {
                return true;
            }
        }
        return false;
    }

    private static void soundRow(String label) throws Exception {
        assertTrue(Phone.waitScreen(607));
        Thread.sleep(300);
        Phone.focus(0, 0);
        Phone.itemCommand(((Form) Phone.current()).get(0), label);
    }

    /** Whether the options menu (the Menu soft key) lists the label; the menu is closed again. */
    private static boolean menuOffers(String label) throws Exception {
        Thread.sleep(300);
        Phone.press("SOFT1");
        Thread.sleep(200);
        boolean found = false;
        // Reads at most 10 rows, stopping at a match or once DisplayHook.menuRow returns null.
        for (int i = 0; i < 10 && !found && DisplayHook.menuRow() != null; i++) {
            found = label.equals(DisplayHook.menuRow());
            Phone.press("DOWN");
        }
        // SOFT1 closes the menu only if it is still open, so later keys go to the form.
        if (DisplayHook.menuRow() != null) {
            Phone.press("SOFT1");
        }
        return found;
    }

    @Test
    public void recordPauseResumeStopPlayPauseAndAttachThenNoSpace() throws Exception {
        EditorEngine engine = (EditorEngine) Phone.core();
        assertTrue(Phone.waitScreen(18));
        ImageIO.write(new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(Phone.fsRoot, "0/Pictures/card.jpg"));
        Phone.press("SELECT");
        assertTrue(Phone.browseTo("card.jpg"));
        Phone.command("Send MMS");

        // 190 kB free: (190 - 100) * 1.5 / 60 gives a limit of 2 minutes.
        System.setProperty("siemens.freespace", String.valueOf(190 * 1024));
        soundRow("Record");
        assertTrue(Phone.waitScreen(764));
        assertEquals(2, EditorEngine.recordLimit);
        Phone.command("Record");
        assertTrue(Phone.waitScreen(767));
        Thread.sleep(1300);
        Phone.command("Pause");
        assertTrue(Phone.waitScreen(772));
        assertFalse(offers("Pause"));
        Thread.sleep(1000);
        Phone.command("Record");
        assertTrue(Phone.waitScreen(767));
        Thread.sleep(1300);
        Phone.command("Stop");
        assertTrue(Phone.waitScreen(774));
        assertEquals("0:02", engine.formatPlaybackTime());
        // 2.6 s recorded, the second of pause is not: 20 ms frames of 32 bytes after the header.
        long frames = (new File(Phone.fsRoot, "0/Pictures/audio.amr").length() - 6) / 32;
        assertTrue("frames " + frames, frames >= 120 && frames < 150);

        Phone.command("Play");
        assertTrue(Phone.waitScreen(776));
        assertFalse("the pause command of playback is Pause", offers("Cancel"));
        Thread.sleep(1300);
        Phone.command("Pause");
        assertTrue(Phone.waitScreen(779));
        // Paused about 1.3 s in, so the shown time is 0:01.
        assertEquals("the paused position is shown", "0:01", engine.formatRecordTime());
        Phone.command("Play");
        assertTrue(Phone.waitScreen(776));
        // The second wait returns once playback has ended and the stopped screen is back.
        assertTrue("played to the end", Phone.waitScreen(774));
        Phone.command("Choose");
        assertTrue(Phone.waitScreen(607));
        assertEquals("PEsound.amr", engine.outputName);
        assertFalse(offers("Pause"));

        // The focused sound row's Menu offers Delete right after the recording; after Delete,
        // the picture row below offers no Record, Up back onto the emptied row does.
        Thread.sleep(300);
        // Delete on the focused sound row.
        Phone.choose("Delete");
        assertTrue(Phone.waitAlert("The sound was removed from the message."));
        assertTrue(Phone.waitScreen(607) && Phone.waitShown(engine.settingsForm));
        Phone.press("DOWN");
        assertFalse(menuOffers("Record"));
        Phone.press("UP");
        assertTrue(menuOffers("Record"));

        // 100 kB free leaves no recording time.
        System.setProperty("siemens.freespace", String.valueOf(100 * 1024));
        Phone.choose("Record");
        assertTrue(Phone.waitScreen(764));
        Phone.command("Record");
        assertTrue(Phone.waitAlert("Not enough free memory."));
        assertTrue(Phone.waitScreen(764));
        // The command with the empty label leaves the recorder for the compose form.
        Phone.command("");
        assertTrue(Phone.waitScreen(607));
    }
}
