package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.PhotoEditor.Phone;

public class ExtendedSettingsTest {

    /**
     * Passed to the emulator on both starts. With "--rms file", the settings survive the restart
     * as files.
     */
    private static final String[] RESTART = { "--rms", "file", "--propertiesjad", "PhotoEditorExtended.jad",
            "com.velrerix.PhotoEditor.PhotoEditor" };

    /** The AppController core with its settings kept in files (--rms file) under user.home, from a clean start. */
    @BeforeClass
    public static void start() throws Exception {
        // Deleting PEsettings.rs in every suite folder under ~/.microemulator makes the defaults
        // show at the first start.
        File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            new File(suites[i], "PEsettings.rs").delete();
        }
        System.setProperty("java.awt.headless", "true");
        System.setProperty("microedition.locale", "en");
        // A fresh file root for each run, so files from earlier runs never show.
        Phone.fsRoot = new File("target/fs-" + System.nanoTime());
        new File(Phone.fsRoot, "4/Pictures").mkdirs();
        System.setProperty("siemens.fsroot", Phone.fsRoot.getAbsolutePath() + "/");
        Map p = new HashMap();
        p.put("fsRoot", Phone.fsRoot.getAbsolutePath() + "/");
        // Registers the file connection with the same root that siemens.fsroot names.
        new org.microemu.cldc.file.FileSystem().registerImplementation(p);
        String[] args = new String[RESTART.length + 1];
        // On the first start only, --usesystemclassloader makes the suite share the test's
        // classes, so Extended.core() and the static fields below can be read.
        args[0] = "--usesystemclassloader";
        System.arraycopy(RESTART, 0, args, 1, RESTART.length);
        org.microemu.app.Headless.main(args);
    }

    /** The current screen as the platform shows it, whichever class loader the suite runs in. */
    private static Displayable shown() {
        return org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    private static Displayable waitShown(Class type, String titleStart) throws Exception {
        // Polls for up to 15 s (300 x 50 ms). The 200 ms pause after a match lets the screen take
        // key presses.
        for (int i = 0; i < 300; i++) {
            Displayable d = shown();
            if (type.isInstance(d) && d.getTitle() != null && d.getTitle().startsWith(titleStart)) {
                Thread.sleep(200);
                return d;
            }
            Thread.sleep(50);
        }
        // fail() throws, so the return below is never reached.
        fail("no " + titleStart + " screen but " + shown());
        return null;
    }

    private static Form openSettings() throws Exception {
        waitShown(List.class, "Photo Editor");
        // Four Downs from the top of the main menu reach entry 4, Settings.
        for (int i = 0; i < 4; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        return (Form) waitShown(Form.class, "Settings");
    }

    private static int[] selected(Form form) {
        // Assumes every item on the settings form is a ChoiceGroup.
        int[] chosen = new int[form.size()];
        for (int i = 0; i < chosen.length; i++) {
            chosen[i] = ((ChoiceGroup) form.get(i)).getSelectedIndex();
        }
        return chosen;
    }

    /** The first row of the list, or "" while it is being filled. */
    private static String first(List list) {
        try {
            return list.getString(0);
        } catch (IndexOutOfBoundsException e) {
            return "";
        }
    }

    @Test
    public void everyOptionIsAppliedStoredAndShownAgainAfterARestart() throws Exception {
        Form settings = openSettings();
        assertEquals("Intro texts", settings.get(0).getLabel());
        assertEquals("Max. picture size", settings.get(4).getLabel());
        // The defaults, in form order. The picture size starts at entry 3.
        assertArrayEquals(new int[] { 0, 0, 0, 0, 3, 1 }, selected(settings));
        // Each popup is turned to another entry with the keys: the centre key opens it, Down
        // moves to the entry, the centre key takes it; Down moves on to the next setting.
        int[] wanted = { 1, 1, 1, 1, 0, 0 };
        for (int i = 0; i < wanted.length; i++) {
            ChoiceGroup group = (ChoiceGroup) settings.get(i);
            Phone.press("SELECT");
            Thread.sleep(300);
            // Up to 10 Downs, until the popup's highlighted row is the wanted entry.
            for (int k = 0; k < 10 && !group.getString(wanted[i]).equals(javax.emu.host.DisplayHook.menuRow()); k++) {
                Phone.press("DOWN");
                Thread.sleep(100);
            }
            Phone.press("SELECT");
            Thread.sleep(300);
            Phone.press("DOWN");
            Thread.sleep(300);
        }
        Phone.choose("Done");
        assertTrue(Extended.waitState(18));
        AppController core = Extended.core();
        assertFalse("intro texts off", core.introTexts);
        assertFalse("thumbnails off", core.isThumbnailsOn());
        assertEquals("sort by type", 1, core.getSortOrder());
        assertFalse("rotated picture view", core.normalMode);
        // Entry 0 of the picture size is 320x240, and entry 0 of the view is fit to screen.
        assertEquals(320, core.targetWidth);
        assertEquals(240, core.targetHeight);
        assertEquals("fit to screen", 0, core.getViewMode());
        RecordStore store = RecordStore.openRecordStore("PEsettings", false);
        // Record 1 holds six bytes, and they are not the popup indices. A change to the options
        // changes both arrays.
        assertArrayEquals(new byte[] { 0, 1, 1, 0, 0, 0 }, store.getRecord(1));
        store.closeRecordStore();

        // Exit, then start the suite again: without --usesystemclassloader its classes load
        // afresh, as when the phone starts it again.
        Thread worker = core.workerThread;
        // The worker thread is kept before Exit so the test can wait for it to end.
        waitShown(List.class, "Photo Editor");
        // The menu is still on Settings (entry 4), so three Downs reach Exit (entry 7).
        for (int i = 0; i < 3; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        assertTrue(Extended.waitState(815));
        Thread.sleep(300);
        Phone.command("Yes");
        // Waits up to 5 s for the first instance to end before the suite starts again.
        worker.join(5000);
        org.microemu.app.Headless.main(RESTART);
        settings = openSettings();
        assertArrayEquals(wanted, selected(settings));

        // The file list: the centre key on the drive shortcut goes on switching drives past the
        // fifteen calls after which reflection makes a method accessor of its own.
        Phone.press("SOFT2");
        waitShown(List.class, "Photo Editor");
        // SOFT2 leaves Settings; four Ups then go from entry 4 to entry 0, Open picture.
        for (int i = 0; i < 4; i++) {
            Phone.press("UP");
        }
        Phone.press("SELECT");
        List files = (List) waitShown(List.class, "Pictures");
        for (int i = 0; i < 20; i++) {
            // The first row names the current drive, "Phone" or "Memory card". Each centre key
            // press must turn it to the other.
            String other = first(files).equals("Phone") ? "Memory card" : "Phone";
            Thread.sleep(300);
            Phone.press("SELECT");
            // Each switch gets up to 5 s; while the list is being filled, first() returns "".
            for (int t = 0; t < 100 && !first(files).equals(other); t++) {
                Thread.sleep(50);
            }
            assertEquals("centre key " + (i + 1), other, first(files));
        }
    }
}
