package com.velrerix.PhotoEditor.extended;

import com.velrerix.PhotoEditor.Phone;

/** Test helper for the AppController editor: opens a picture from the main menu as a person does. */
public class Edit {

    /** From the main menu: Open picture, the joystick onto the file in the grid, the centre key; waits for the editor (state 2). */
    public static boolean open(String name) throws Exception {
        AppController app = Extended.core();
        if (!Extended.waitState(18)) {
            return false;
        }
        Thread.sleep(300);
        ((javax.microedition.lcdui.List) Phone.current()).setSelectedIndex(0, true);
        Phone.press("SELECT");
        if (!Extended.waitState(832)) {
            return false;
        }
        Thread.sleep(300);
        // At most 40 steps. If the name is never highlighted, the current entry is opened.
        for (int i = 0; i < 40 && !name.equals(app.fileBrowser.entryNames[app.listIndex]); i++) {
            Phone.hold("RIGHT", 120);
        }
        Phone.hold("SELECT", 120);
        return settled();
    }

    /** Waits for the editor (state 2) and lets its preview step (917, 918) end, as a person looks before the next command. */
    public static boolean settled() throws Exception {
        // Three waits with 300 ms pauses, so a brief return to state 2 before the preview steps
        // end does not stop the wait early.
        for (int i = 0; i < 3; i++) {
            if (!Extended.waitState(2)) {
                return false;
            }
            Thread.sleep(300);
        }
        return Extended.waitState(2);
    }

    /** The colour at (x, y) of the editor's picture, without alpha. */
    public static int rgb(AppController app, int x, int y) {
        return com.siemens.mp.lcdui.Image.getPixelColor(app.editorEngine.bitmap, x, y) & 0xFFFFFF;
    }

    /** True when each channel of the two colours differs by less than 40 (JPEG keeps colours near). */
    public static boolean near(int expected, int rgb) {
        // Shifts 0, 8 and 16 cover blue, green and red. Alpha is ignored, and a difference of 40
        // already fails.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((expected >> shift) & 0xff) - ((rgb >> shift) & 0xff)) >= 40) {
                return false;
            }
        }
        return true;
    }

    /** In the current menu list: moves the highlight onto the entry and presses the centre key. */
    public static void choose(String label) throws Exception {
        // Waits up to 5 s (100 x 50 ms) for a List. If none comes, the cast below fails.
        for (int i = 0; i < 100 && !(Phone.current() instanceof javax.microedition.lcdui.List); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) Phone.current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                Phone.press("SELECT");
                return;
            }
        }
        // Reached only when no entry matches the label exactly.
        throw new IllegalArgumentException("no entry " + label);
    }
}
