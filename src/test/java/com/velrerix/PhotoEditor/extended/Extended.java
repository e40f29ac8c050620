package com.velrerix.PhotoEditor.extended;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Assume;

import com.siemens.mp.resource.Resource;
import com.velrerix.PhotoEditor.Phone;
import com.velrerix.PhotoEditor.PhotoEditor;

/**
 * Test helper for the AppController core: starts the suite from PhotoEditorExtended.jad and
 * reads its state; keys are pressed with Phone.press.
 */
public class Extended {

    /**
     * The file browser builds its View command with centre-key icon 18 while the core loads; the
     * tests are skipped (not failed) while the Resource stand-in lacks that icon.
     */
    public static void start() throws Exception {
        Phone.start("PhotoEditorExtended.jad");
        try {
            Resource.getCenterKeyIcon(18);
        } catch (IllegalArgumentException e) {
            Assume.assumeNoException("Resource stand-in lacks centre-key icon 18", e);
        }
    }

    /** The core that PhotoEditor started from the JAD's PhotoEditor-Extended attribute. */
    public static AppController core() throws Exception {
        java.lang.reflect.Field f = PhotoEditor.class.getDeclaredField("controller");
        f.setAccessible(true);
        return (AppController) f.get(AppController.midlet);
    }

    public static Displayable current() {
        return Display.getDisplay(AppController.midlet).getCurrent();
    }

    /** Waits up to ten seconds for the core to reach the state. */
    public static boolean waitState(int state) throws InterruptedException {
        for (int i = 0; i < 200 && AppController.currentState != state; i++) {
            Thread.sleep(50);
        }
        return AppController.currentState == state;
    }

    /** Chooses the current screen's command with this label, as a person does from its menu. */
    public static void command(String label) throws Exception {
        Displayable d = current();
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        java.lang.reflect.Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector v = (Vector) commands.invoke(d);
        for (int i = 0; i < v.size(); i++) {
            Command c = (Command) v.elementAt(i);
            if (label.equals(c.getLabel())) {
                ((CommandListener) listener.invoke(d)).commandAction(c, d);
                return;
            }
        }
        throw new IllegalArgumentException("no command " + label + " on " + d);
    }
}
