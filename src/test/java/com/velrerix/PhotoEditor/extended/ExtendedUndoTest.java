package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.PhotoEditor.Phone;

public class ExtendedUndoTest {

    private static AppController app;

    @BeforeClass
    public static void start() throws Exception {
        Extended.start();
        Phone.picture("0/Pictures/q.png", "png", 120, 80);
        app = Extended.core();
        assertTrue(Edit.open("q.png"));
        Thread.sleep(300);
    }

    @Test
    public void undoTakesBackTheLastEditCancelStopsARunningFilterAndCloseAsksToSave() throws Exception {
        ExtendedEffectsTest.menu("Filters", "Negative");
        assertEquals(0x00ffff, Edit.rgb(app, 20, 20));
        Phone.command("Undo");
        assertTrue(Extended.waitState(2));
        Thread.sleep(300);
        assertEquals(0xff0000, Edit.rgb(app, 20, 20));

        // the filter waits for the picture while the test holds it, as if it took long; Cancel stops it
        synchronized (app.editorEngine) {
            Phone.command("Filters");
            assertTrue(Extended.waitState(8));
            Thread.sleep(300);
            List menu = (List) Phone.current();
            while (!"Soften".equals(menu.getString(menu.getSelectedIndex()))) {
                int at = menu.getSelectedIndex();
                Phone.press("DOWN");
                for (int j = 0; j < 40 && menu.getSelectedIndex() == at; j++) {
                    Thread.sleep(50);
                }
            }
            Thread.sleep(200);
            assertEquals("Soften", menu.getString(menu.getSelectedIndex()));
            Phone.press("SELECT");
            assertTrue(Extended.waitState(111));
            for (int i = 0; i < 100 && !AppController.stateThread.isReady(); i++) {
                Thread.sleep(50);
            }
            Phone.command("Cancel");
        }
        assertEquals("Cancelled.", Phone.alertText());
        assertTrue(Extended.waitState(2));
        assertEquals(0xff0000, Edit.rgb(app, 64, 20));
        assertEquals(0x0000ff, Edit.rgb(app, 65, 20));

        // Close asks first when the picture has changed; No leaves it unsaved for the main menu
        Phone.command("Close");
        assertEquals("The picture has changed. Save it first?", Phone.alertText());
        assertTrue(Extended.waitState(805));
        Phone.command("No");
        assertTrue(Extended.waitState(18));
    }
}
