package com.velrerix.PhotoEditor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import javax.emu.host.DisplayHook;

import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts the suite in headless MicroEmulator, on the phone's 132x176 screen (the
 * device stand-in), over a fresh file system in target/, and presses the phone's keys as a person does.
 */
public class Phone {

    /**
     * Set anew by every start to a fresh directory, so each test class has its own files.
     */
    public static File fsRoot;

    /** Starts PhotoEditor from the suite's JAD; extra JAD-style properties come from the test. */
    public static void start() throws Exception {
        start(new String[0], "PhotoEditor.jad");
    }

    /** Presses and releases a key: "SOFT1", "SOFT2", "SELECT", "UP", "DOWN", "LEFT", "RIGHT", "1".."9". */
    public static void press(String name) {
        // Compared with ==, so the name must be one of the listed key names. Press and release
        // come back to back, with no hold; cursor moves need hold().
        ButtonName wanted = ButtonName.getButtonName(name);
        Vector buttons = DeviceFactory.getDevice().getButtons();
        for (int i = 0; i < buttons.size(); i++) {
            J2SEButton b = (J2SEButton) buttons.elementAt(i);
            if (b.getFunctionalName() == wanted) {
                J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
                im.buttonPressed(b, '\0');
                im.buttonReleased(b, '\0');
                return;
            }
        }
        throw new IllegalArgumentException("no key " + name);
    }

    /** The command with this label that the screen offers, or null. */
    private static Command find(Displayable d, String label) throws Exception {
        // getCommands is not public, so it is reached by reflection. The first command with the
        // label wins.
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector v = (Vector) commands.invoke(d);
        for (int i = 0; i < v.size(); i++) {
            Command c = (Command) v.elementAt(i);
            if (label.equals(c.getLabel())) {
                return c;
            }
        }
        return null;
    }

    /** Whether the current screen offers a command with this label, within five seconds. */
    public static boolean offered(String label) throws Exception {
        // 100 tries 50 ms apart make the five seconds.
        for (int t = 0; t < 100; t++, Thread.sleep(50)) {
            if (find(current(), label) != null) {
                return true;
            }
        }
        return false;
    }

    /** Chooses the current screen's command with this label from its menu, as a person does;
     *  waits up to five seconds for a screen that is being shown to offer it. */
    public static void command(String label) throws Exception {
        Displayable d = current();
        // current() is read again each try, because the screen can change while waiting.
        for (int t = 0; t < 100 && find(d, label) == null; t++) {
            Thread.sleep(50);
            d = current();
        }
        Command c = find(d, label);
        if (c == null) {
            throw new IllegalArgumentException("no command " + label + " on " + d);
        }
        // The listener is called directly on the test thread, with no soft key or menu involved.
        java.lang.reflect.Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(d)).commandAction(c, d);
    }

    /**
     * Chooses the command with this label with the phone's keys, as a person does: the soft key
     * that shows it, or the Menu soft key, Down to its row in the options menu and the centre key;
     * waits up to five seconds for a screen that is being shown to offer it.
     */
    public static void choose(String label) throws Exception {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (int t = 0; t < 100; t++, Thread.sleep(50)) {
            J2SEButton menu = null;
            Vector buttons = DeviceFactory.getDevice().getButtons();
            for (int i = 0; i < buttons.size(); i++) {
                if (buttons.elementAt(i) instanceof SoftButton) {
                    Command c = ((SoftButton) buttons.elementAt(i)).getCommand();
                    if (c != null && label.equals(c.getLabel())) {
                        im.buttonPressed((J2SEButton) buttons.elementAt(i), '\0');
                        im.buttonReleased((J2SEButton) buttons.elementAt(i), '\0');
                        Thread.sleep(200);
                        return;
                    }
                    // Remembers the soft key that opens the options menu in case no soft key shows
                    // the label.
                    if (c == CommandManager.CMD_MENU) {
                        menu = (J2SEButton) buttons.elementAt(i);
                    }
                }
            }
            // For the first rounds (t up to 5, about 300 ms) only the soft keys are tried, giving
            // a screen time to set them up before the menu is opened.
            if (menu != null && t > 5) {
                im.buttonPressed(menu, '\0');
                im.buttonReleased(menu, '\0');
                Thread.sleep(100);
                // Walks at most 20 rows; a null row stops the walk. If the label is not met, SOFT1
                // is pressed and the search starts over.
                for (int i = 0; i < 20 && DisplayHook.menuRow() != null; i++) {
                    if (label.equals(DisplayHook.menuRow())) {
                        press("SELECT");
                        Thread.sleep(200);
                        return;
                    }
                    press("DOWN");
                }
                press("SOFT1");
            }
        }
        throw new IllegalArgumentException("no command " + label + " on " + current());
    }

    /** Waits up to five seconds for an alert and returns its text. */
    public static String alertText() throws InterruptedException {
        for (int i = 0; i < 100 && !(current() instanceof Alert); i++) {
            Thread.sleep(50);
        }
        // Null when no alert comes within five seconds.
        return current() instanceof Alert ? ((Alert) current()).getString() : null;
    }

    /** Waits up to five seconds for an alert with this text. */
    public static boolean waitAlert(String text) throws InterruptedException {
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            if (current() instanceof Alert && text.equals(((Alert) current()).getString())) {
                return true;
            }
        }
        return false;
    }

    /** The core that PhotoEditor started. */
    public static Object core() throws Exception {
        // engine is a private field of the MIDlet, read by reflection.
        java.lang.reflect.Field f = PhotoEditor.class.getDeclaredField("engine");
        f.setAccessible(true);
        return f.get(EditorEngine.midlet);
    }

    public static Displayable current() {
        return javax.microedition.lcdui.Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Waits up to ten seconds for the engine to reach the screen. */
    public static boolean waitScreen(int screen) throws InterruptedException {
        // 200 tries 50 ms apart make ten seconds. currentScreen is static and set by the engine,
        // so this only polls.
        for (int i = 0; i < 200 && EditorEngine.currentScreen != screen; i++) {
            Thread.sleep(50);
        }
        return EditorEngine.currentScreen == screen;
    }

    /** In the file browser (screen 832): moves to the entry with this name, opens it and waits for the editor. */
    public static boolean browseTo(String name) throws Exception {
        EditorEngine engine = (EditorEngine) core();
        // False when the browser never comes up.
        if (!waitScreen(832)) {
            return false;
        }
        Thread.sleep(300);
        // At most 40 steps Right. After that, the centre key opens whatever entry is selected, and
        // the result shows only in whether screen 2 is reached.
        for (int i = 0; i < 40 && !name.equals(engine.browser.fileNames[engine.menuIndex]); i++) {
            hold("RIGHT", 60);
        }
        hold("SELECT", 150);
        return waitScreen(2);
    }

    /** Chooses the command with this label that the form item offers, as a person does with the item focused. */
    public static void itemCommand(javax.microedition.lcdui.Item item, String label) throws Exception {
        // Item keeps its commands in a private field, so both the list and the listener are
        // reached by reflection.
        java.lang.reflect.Field commands = javax.microedition.lcdui.Item.class.getDeclaredField("commands");
        java.lang.reflect.Method listener = javax.microedition.lcdui.Item.class.getDeclaredMethod("getItemCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector v = (Vector) commands.get(item);
        for (int i = 0; i < v.size(); i++) {
            Command c = (Command) v.elementAt(i);
            if (label.equals(c.getLabel())) {
                ((javax.microedition.lcdui.ItemCommandListener) listener.invoke(item)).commandAction(c, item);
                return;
            }
        }
        throw new IllegalArgumentException("no item command " + label + " on " + item);
    }

    /** Types into a text field as the phone's input does: the new text, then the form is told. */
    public static void type(javax.microedition.lcdui.TextField field, String text) {
        field.setString(text);
        // setString alone does not notify an ItemStateListener in LCDUI, so the form is told by
        // hand.
        field.notifyStateChanged();
    }

    /** Holds a key down for a while, then lets it go: the editor moves its cursor while a key is held. */
    public static void hold(String name, int millis) throws InterruptedException {
        ButtonName wanted = ButtonName.getButtonName(name);
        Vector buttons = DeviceFactory.getDevice().getButtons();
        for (int i = 0; i < buttons.size(); i++) {
            J2SEButton b = (J2SEButton) buttons.elementAt(i);
            if (b.getFunctionalName() == wanted) {
                J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
                im.buttonPressed(b, '\0');
                Thread.sleep(millis);
                im.buttonReleased(b, '\0');
                // The 100 ms after the release lets the editor act on it before the next key.
                Thread.sleep(100);
                return;
            }
        }
        throw new IllegalArgumentException("no key " + name);
    }

    /** Starts PhotoEditor from the named JAD, e.g. "PhotoEditorExtended.jad" for the AppController core. */
    public static void start(String jad) throws Exception {
        start(new String[0], jad);
    }

    /**
     * Presses a key by its code the way the platform delivers it (-5 is the joystick centre,
     * -12 the Siemens back/clear key, which has no button on the default device), holds it as
     * long as a person does, then lets it go.
     */
    public static void key(int code) throws InterruptedException {
        key(code, 300);
    }

    /** As key(code), held for the given time (a quick press is about 100 ms). */
    public static void key(int code, int millis) throws InterruptedException {
        // Goes through DisplayAccess with the raw code, so keys with no device button (such as
        // -12) can still be sent.
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        Thread.sleep(millis);
        display.keyReleased(code);
        Thread.sleep(100);
    }

    /**
     * Moves the focus of the current form to item index, coming from direction dir (Canvas.UP,
     * Canvas.DOWN or 0), as the phone does: a custom item that loses the focus gets traverseOut(),
     * one that gets it gets traverse(). MicroEmulator's Form calls neither.
     */
    public static void focus(int index, int dir) throws Exception {
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) current();
        java.lang.reflect.Field focused = javax.microedition.lcdui.Form.class.getDeclaredField("focusItemIndex");
        java.lang.reflect.Method setFocus = javax.microedition.lcdui.Item.class.getDeclaredMethod("setFocus", new Class[] { boolean.class });
        java.lang.reflect.Method out = javax.microedition.lcdui.CustomItem.class.getDeclaredMethod("traverseOut", new Class[0]);
        java.lang.reflect.Method in = javax.microedition.lcdui.CustomItem.class.getDeclaredMethod("traverse",
                new Class[] { int.class, int.class, int.class, int[].class });
        focused.setAccessible(true);
        setFocus.setAccessible(true);
        out.setAccessible(true);
        in.setAccessible(true);
        int old = focused.getInt(form);
        // The old item is left only if it is a real, different item. A custom item gets
        // traverseOut() before losing focus, matching the phone's order.
        if (old >= 0 && old < form.size() && old != index) {
            if (form.get(old) instanceof javax.microedition.lcdui.CustomItem) {
                out.invoke(form.get(old), new Object[0]);
            }
            setFocus.invoke(form.get(old), new Object[] { Boolean.FALSE });
        }
        focused.setInt(form, index);
        setFocus.invoke(form.get(index), new Object[] { Boolean.TRUE });
        if (form.get(index) instanceof javax.microedition.lcdui.CustomItem) {
            // traverse gets the form's size as the viewport and an empty int[4] as the visible
            // rectangle.
            in.invoke(form.get(index), new Object[] { new Integer(dir), new Integer(form.getWidth()),
                    new Integer(form.getHeight()), new int[4] });
        }
    }

    /**
     * Writes a picture file into the phone's file system (path below fsRoot, e.g. "0/Pictures/a.png"):
     * quarters of red (top left), blue (top right), green (bottom left) and yellow (bottom right).
     */
    public static File picture(String path, String format, int width, int height) throws Exception {
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Quarters split at width/2 and height/2. For 64x48, x < 32 and y < 24 is red, and
                // x >= 32, y >= 24 is yellow.
                b.setRGB(x, y, y < height / 2 ? (x < width / 2 ? 0xFF0000 : 0x0000FF) : (x < width / 2 ? 0x00FF00 : 0xFFFF00));
            }
        }
        File f = new File(fsRoot, path);
        // Parent directories are made, so paths in new folders work.
        f.getParentFile().mkdirs();
        // ImageIO.write returns false when no writer handles the format.
        if (!javax.imageio.ImageIO.write(b, format, f)) {
            throw new IllegalArgumentException("no writer for " + format);
        }
        return f;
    }

    /**
     * The colour (0xRRGGBB) the phone's display shows at point (x, y) of the current screen: a
     * canvas smaller than the display sits in the display's paintable area, as MicroEmulator puts it.
     */
    public static int shown(int x, int y) {
        org.microemu.device.j2se.J2SEDeviceDisplay d = (org.microemu.device.j2se.J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Displayable c = current();
        // Only a screen smaller than the full display is offset by the paintable area; a
        // full-screen one uses raw coordinates.
        if (c.getWidth() != d.getFullWidth() || c.getHeight() != d.getFullHeight()) {
            x += d.getDisplayPaintable().x;
            y += d.getDisplayPaintable().y;
        }
        java.awt.Image screen = ((org.microemu.device.j2se.J2SEMutableImage) d.getDisplayImage()).getImage();
        return ((java.awt.image.BufferedImage) screen).getRGB(x, y) & 0xFFFFFF;
    }

    /** Waits up to five seconds for the display to show the colour (0xRRGGBB) at point (x, y) of the current screen. */
    public static boolean shows(int x, int y, int rgb) throws InterruptedException {
        for (int i = 0; i < 100 && shown(x, y) != rgb; i++) {
            Thread.sleep(50);
        }
        return shown(x, y) == rgb;
    }

    /** Waits up to five seconds for the display to show black (text) in the area from (x0, y0) to (x1, y1) of the current screen. */
    public static boolean inked(int x0, int y0, int x1, int y1) throws InterruptedException {
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            for (int x = x0; x <= x1; x++) {
                for (int y = y0; y <= y1; y++) {
                    // Only exact black (0) counts as ink.
                    if (shown(x, y) == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Waits up to five seconds until the displayable is the one on the screen, keys then go to it. */
    public static boolean waitShown(Displayable d) throws InterruptedException {
        for (int i = 0; i < 100 && current() != d; i++) {
            Thread.sleep(50);
        }
        // The 200 ms wait runs even on success, so keys sent next reach the displayable.
        Thread.sleep(200);
        return current() == d;
    }

    /** Starts PhotoEditor as start() does, with more MicroEmulator options (e.g. "--rms", "file"). */
    public static void start(String[] options) throws Exception {
        start(options, "PhotoEditor.jad");
    }

    private static void start(String[] options, String jad) throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("microedition.locale", "en");
        // nanoTime makes the directory unique for each start.
        fsRoot = new File("target/fs-" + System.nanoTime());
        fsRoot.mkdirs();
        // The Siemens file API and the CLDC file system both point at fsRoot, with a trailing
        // slash.
        System.setProperty("siemens.fsroot", fsRoot.getAbsolutePath() + "/");
        Map p = new HashMap();
        p.put("fsRoot", fsRoot.getAbsolutePath() + "/");
        new org.microemu.cldc.file.FileSystem().registerImplementation(p);
        // Six fixed arguments plus the options. With {"--rms", "file"} there are 8, and the MIDlet
        // class is always last, at index 7.
        String[] args = new String[options.length + 6];
        args[0] = "--usesystemclassloader";
        System.arraycopy(options, 0, args, 1, options.length);
        args[options.length + 1] = "--device";
        args[options.length + 2] = "org/microemu/device/default/phone132x176.xml";
        args[options.length + 3] = "--propertiesjad";
        args[options.length + 4] = jad;
        args[options.length + 5] = "com.velrerix.PhotoEditor.PhotoEditor";
        org.microemu.app.Headless.main(args);
    }
}
