/*
 * Checks that each of the six settings can be changed, is written to the PEsettings record store
 * and is read back after the MIDlet starts again. The record store is kept in files under
 * user.home. Starting with the stored file deleted gives the defaults. The test changes every
 * ChoiceGroup through the Change command and checks the engine fields and the stored bytes. It
 * exits through the main menu, starts a new headless emulator and checks that all six choices came
 * back. Last, it checks that Open picture shows a list sorted folders first, then jpg, bmp, gif,
 * png and other files. The helpers read the shown screen through the MIDlet bridge and poll for it
 * by type and title.
 */
package com.velrerix.PhotoEditor;

import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {

    /** The settings are kept in files (--rms file) under user.home, from a clean start. */
    @BeforeClass
    public static void start() throws Exception {
        // Deletes the stored settings in each suite folder, so the first check sees the defaults;
        // a missing folder leaves listFiles null and the loop skips it.
        File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            new File(suites[i], "PEsettings.rs").delete();
        }
        Phone.start(new String[] { "--rms", "file" });
        // Empty files of five types plus folder f give the sort order something to show.
        String[] files = { "a.txt", "b.png", "c.gif", "d.bmp", "e.jpg" };
        for (int i = 0; i < files.length; i++) {
            new File(Phone.fsRoot, "0/Pictures/" + files[i]).createNewFile();
        }
        new File(Phone.fsRoot, "0/Pictures/f").mkdirs();
    }

    /** The current screen as the platform shows it, whichever class loader the suite runs in. */
    private static Displayable shown() {
        return org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    private static Displayable waitShown(Class type, String titleStart) throws Exception {
        // Polls every 50 ms, up to 300 times (about 15 s), for a screen of the given class whose
        // title starts with the text.
        for (int i = 0; i < 300; i++) {
            Displayable d = shown();
            if (type.isInstance(d) && d.getTitle() != null && d.getTitle().startsWith(titleStart)) {
                return d;
            }
            Thread.sleep(50);
        }
        fail("no " + titleStart + " screen but " + shown());
        return null;
    }

    private static int[] selected(Form form) {
        int[] chosen = new int[form.size()];
        for (int i = 0; i < chosen.length; i++) {
            // Every item of the form is cast to ChoiceGroup, so this fits only forms holding
            // nothing else.
            chosen[i] = ((ChoiceGroup) form.get(i)).getSelectedIndex();
        }
        return chosen;
    }

    private static Form openSettings() throws Exception {
        waitShown(List.class, "Photo Editor");
        // Four Downs from row 0 reach Settings, row 4.
        for (int i = 0; i < 4; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        return (Form) waitShown(Form.class, "Settings");
    }

    @Test
    public void everyOptionChangesIsStoredAndStaysAfterARestart() throws Exception {
        Form settings = openSettings();
        // Defaults: the first choice on items 0 to 3, the fourth on item 4, the second on item 5.
        assertArrayEquals(new int[] { 0, 0, 0, 0, 3, 1 }, selected(settings));
        // Change on each setting in turn (Down moves on); Max. picture size cycles on from
        // 128x96: 130x130, 101x80, 320x240.
        for (int i = 0; i < 6; i++) {
            Phone.choose("Change");
            if (i == 4) {
                Phone.choose("Change");
                Phone.choose("Change");
            }
            if (i < 5) {
                Phone.press("DOWN");
                Thread.sleep(300);
            }
        }
        assertEquals("Off", ((ChoiceGroup) settings.get(0)).getString(1));
        assertEquals("320x240", ((ChoiceGroup) settings.get(4)).getString(0));
        Phone.choose("Done");
        assertTrue(Phone.waitScreen(18));
        EditorEngine engine = (EditorEngine) Phone.core();
        assertFalse("intro texts off", engine.introTexts);
        assertFalse("list instead of thumbnails", engine.isThumbnailsOn());
        assertFalse("rotated picture view", engine.normalView);
        assertEquals(320, engine.fallbackWidth);
        assertEquals(240, engine.fallbackHeight);
        assertEquals("fit to screen", 0, engine.getViewMode());
        RecordStore store = RecordStore.openRecordStore("PEsettings", false);
        // The first record holds one byte per setting in form order; note that the bytes need not
        // equal the selected indexes.
        assertArrayEquals(new byte[] { 0, 1, 1, 0, 0, 0 }, store.getRecord(1));
        store.closeRecordStore();

        // Exit, then start the suite again: without --usesystemclassloader its classes load
        // afresh, as when the phone starts it again.
        Thread worker = EditorEngine.worker;
        // From Settings (row 4), three Downs reach Exit on row 7.
        for (int i = 0; i < 3; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        assertTrue(Phone.waitScreen(815) && Phone.waitShown(engine.alerts));
        Phone.command("Yes");
        worker.join(5000);
        // A second start in the same JVM with the same file store, which the stored settings must
        // survive.
        org.microemu.app.Headless.main(new String[] { "--rms", "file",
                "--propertiesjad", "PhotoEditor.jad", "com.velrerix.PhotoEditor.PhotoEditor" });
        settings = openSettings();
        assertArrayEquals(new int[] { 1, 1, 1, 1, 0, 0 }, selected(settings));

        // Displayable keeps its commands private, so they are read by reflection; each with an
        // empty label is run straight through the display access, and the main menu must follow.
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        java.util.Vector v = (java.util.Vector) commands.invoke(settings);
        for (int i = 0; i < v.size(); i++) {
            if ("".equals(((Command) v.elementAt(i)).getLabel())) {
                org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) v.elementAt(i), settings);
            }
        }
        Displayable menu = waitShown(List.class, "Photo Editor");
        // Four Ups return from Settings to Open picture.
        for (int i = 0; i < 4; i++) {
            Phone.press("UP");
        }
        Phone.press("SELECT");
        Displayable files = null;
        // Polls up to 200 times (about 10 s) for a List other than the main menu.
        for (int i = 0; i < 200 && !(files instanceof List && files != menu); i++) {
            Thread.sleep(50);
            files = shown();
        }
        assertTrue("Open picture lists the files instead of showing thumbnails: " + files,
                files instanceof List && files != menu && ((List) files).size() > 0);
        // Sort by: Type lists folders, then jpg, bmp, gif, png and other files
        String order = "";
        for (int i = 0; i < ((List) files).size(); i++) {
            // Each name is matched with spaces on both sides, so only whole names count, and rows
            // are collected in the order shown.
            if (" f e.jpg d.bmp c.gif b.png a.txt ".indexOf(" " + ((List) files).getString(i) + " ") >= 0) {
                order += ((List) files).getString(i) + " ";
            }
        }
        assertEquals("f e.jpg d.bmp c.gif b.png a.txt ", order);
    }
}
