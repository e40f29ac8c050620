package com.velrerix.PhotoEditor.extended;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.PhotoEditor.Phone;

public class ExtendedViewTest {

    private static AppController app;

    @BeforeClass
    public static void start() throws Exception {
        Extended.start();
        Phone.picture("0/Pictures/b.png", "png", 300, 200);
        app = Extended.core();
    }

    /** The colour the phone's display shows at point (x, y) of the editor's view. */
    private static int shown(int x, int y) {
        // clipX and clipY place the editor's view on the display.
        return Phone.shown(app.editorEngine.clipX + x, app.editorEngine.clipY + y);
    }

    private static void viewMode(int entry) throws Exception {
        Phone.command("View");
        assertTrue(Extended.waitState(626));
        ((List) Phone.current()).setSelectedIndex(entry, true);
        Phone.command("OK");
        assertTrue(Extended.waitState(2));
        // The pause lets the view repaint in the new mode before pixels are read.
        Thread.sleep(500);
    }

    @Test
    public void actualSizePansWithTheJoystickFitShowsTheWholePictureAndFullScreenUntilAKey() throws Exception {
        // Settings: the largest picture size, so the picture is bigger than the screen
        assertTrue(Extended.waitState(18));
        Thread.sleep(300);
        ((List) Phone.current()).setSelectedIndex(4, true);
        // Entry 4 of the main menu is Settings.
        Phone.press("SELECT");
        assertTrue(Extended.waitState(10));
        Form settings = (Form) Phone.current();
        ((ChoiceGroup) settings.get(4)).setSelectedIndex(0, true);
        // Entry 0 of the picture size item (index 4) is the largest.
        Phone.itemCommand(settings.get(0), "Done");
        assertTrue(Edit.open("b.png"));
        // 300x200 opens at 320 wide: 320 * 200 / 300 = 213.3, truncated to 213.
        assertEquals(320, app.editorEngine.imageWidth);
        assertEquals(213, app.editorEngine.imageHeight);

        // actual size: the left of the picture (red up to x=160); holding right pans the view
        assertEquals(1.0f, app.editorEngine.zoom, 0.001f);
        assertEquals(0xFF0000, shown(100, 20));
        Phone.hold("RIGHT", 3000);
        Thread.sleep(500);
        assertTrue(app.editorEngine.cropX > 20);
        // Picture x = 170 lies in the blue half, which is red up to 160. After panning, it shows
        // at 170 - cropX.
        assertEquals(0x0000FF, shown(170 - app.editorEngine.cropX, 20));

        // fit to screen: the whole picture, its blue right half on the right of the view
        viewMode(0);
        // Fit to screen moves the zoom off 1.0 and resets the pan to 0.
        assertTrue(app.editorEngine.zoom > 1.5f);
        assertEquals(0, app.editorEngine.cropX);
        assertEquals(0x0000FF, shown(100, 20));
        assertEquals(0xFFFF00, shown(100, 60));

        // full screen hides the commands (the bottom rows show the view); any key brings the editor back
        int height = app.getEditorCanvas().getHeight();
        Phone.command("Full screen");
        assertTrue(Extended.waitState(513));
        Thread.sleep(500);
        int full = app.getEditorCanvas().getHeight();
        assertTrue(full > height);
        // Every second pixel of the first 60 on the row 8 above the bottom must be white where the
        // command bar drew before.
        for (int x = 0; x < 60; x += 2) {
            assertEquals(0xFFFFFF, Phone.shown(x, full - 8));
        }
        Phone.press("SELECT");
        assertTrue(Extended.waitState(2));
        Thread.sleep(500);
        // Any key restores the normal editor height and the fit view.
        assertEquals(height, app.getEditorCanvas().getHeight());
        assertEquals(0x0000FF, shown(100, 20));
        assertEquals(0xFFFF00, shown(100, 60));
    }
}
