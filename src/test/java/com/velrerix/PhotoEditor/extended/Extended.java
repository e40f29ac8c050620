package com.velrerix.PhotoEditor.extended;

import com.velrerix.PhotoEditor.Phone;
import com.velrerix.PhotoEditor.PhotoEditor;

/**
 * Test helper for the AppController core: starts the suite from PhotoEditorExtended.jad and
 * reads its state; keys are pressed with Phone.press.
 */
public class Extended {

    public static void start() throws Exception {
        Phone.start("PhotoEditorExtended.jad");
    }

    /** The core that PhotoEditor started from the JAD's PhotoEditor-Extended attribute. */
    public static AppController core() throws Exception {
        // The controller field is private, so it is read by reflection from the MIDlet instance.
        java.lang.reflect.Field f = PhotoEditor.class.getDeclaredField("controller");
        f.setAccessible(true);
        return (AppController) f.get(AppController.midlet);
    }

    /** Waits up to ten seconds for the core to reach the state. */
    public static boolean waitState(int state) throws InterruptedException {
        // 200 x 50 ms is 10 s. The result is checked again so that a state reached during the last
        // sleep still counts.
        for (int i = 0; i < 200 && AppController.currentState != state; i++) {
            Thread.sleep(50);
        }
        return AppController.currentState == state;
    }
}
