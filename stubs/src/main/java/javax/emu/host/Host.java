/*
 * Part of the Siemens phone stand-ins, written for this project (host side, not phone API).
 * The one place where the stand-ins talk to MicroEmulator's internals (MIDletBridge,
 * DeviceFactory, ImplFactory, its JSR-75 FileSystem). It lives in a javax.* package on
 * purpose: MicroEmulator's MIDlet class loader always leaves javax.* classes to the system
 * class loader, while it would load private copies of org.microemu.* classes for the
 * MIDlet's own classes (the Siemens stand-ins) and so cut them off from the running emulator.
 * Only java/javax types cross this boundary.
 */
package javax.emu.host;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.cldc.file.FileSystem;
import org.microemu.cldc.file.FileSystemConnectorImpl;
import org.microemu.cldc.file.FileSystemRegistryDelegate;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

public final class Host {

    /** Opens connections of a scheme registered with registerScheme. */
    public interface ConnectionFactory {
        Connection open(String name, int mode, boolean timeouts) throws IOException;
    }

    /** Turns an opened JSR-75 file connection into the connection the application gets. */
    public interface FileWrapper {
        Connection wrap(javax.microedition.io.file.FileConnection file);
    }

    private Host() {
    }

    /** The running MIDlet, or null. */
    public static MIDlet currentMIDlet() {
        try {
            return MIDletBridge.getCurrentMIDlet();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The display of the running MIDlet, or null. */
    public static Display currentDisplay() {
        MIDlet m = currentMIDlet();
        return m == null ? null : Display.getDisplay(m);
    }

    /** Repaints the screen d (title bar included) if it is the one showing. */
    public static void repaintIfShown(javax.microedition.lcdui.Displayable d) {
        try {
            if (d.isShown()) {
                org.microemu.MIDletAccess access = MIDletBridge.getMIDletAccess();
                if (access != null && access.getDisplayAccess() != null) {
                    access.getDisplayAccess().repaint();
                }
            }
        } catch (RuntimeException e) {
            // nothing to repaint
        }
    }

    /** A JAD/manifest attribute of the running MIDlet suite, or null. */
    public static String appProperty(String key) {
        try {
            return MIDletBridge.getAppProperty(key);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Size of a full-screen canvas of the emulated device: { width, height }. */
    public static int[] fullScreenSize() {
        try {
            DeviceDisplay d = DeviceFactory.getDevice().getDeviceDisplay();
            return new int[] { d.getFullWidth(), d.getFullHeight() };
        } catch (RuntimeException e) {
            return new int[] { 132, 176 };
        }
    }

    /**
     * Writes an ARGB pixel, alpha included, into a mutable image, as the phone's mutable images
     * keep it. False if the image is not one of MicroEmulator's.
     */
    public static boolean setArgb(javax.microedition.lcdui.Image img, int x, int y, int argb) {
        if (!(img instanceof org.microemu.device.j2se.J2SEMutableImage)) {
            return false;
        }
        synchronized (img) {
            java.awt.image.BufferedImage b = argb(img);
            if (b == null) {
                return false;
            }
            b.setRGB(x, y, argb);
        }
        return true;
    }

    /**
     * The ARGB pixels of one of MicroEmulator's mutable images, which hold RGB only: the image
     * gets an ARGB copy of its pixels the first time. Null if that fails.
     */
    private static java.awt.image.BufferedImage argb(javax.microedition.lcdui.Image img) {
        try {
            Field f = org.microemu.device.j2se.J2SEMutableImage.class.getDeclaredField("img");
            f.setAccessible(true);
            java.awt.image.BufferedImage b = (java.awt.image.BufferedImage) f.get(img);
            if (b.getType() != java.awt.image.BufferedImage.TYPE_INT_ARGB) {
                java.awt.image.BufferedImage a = new java.awt.image.BufferedImage(b.getWidth(),
                        b.getHeight(), java.awt.image.BufferedImage.TYPE_INT_ARGB);
                a.getGraphics().drawImage(b, 0, 0, null);
                f.set(img, a);
                b = a;
            }
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Makes Image.createImage(width, height) give ARGB images, as the phone's mutable images are:
     * MicroEmulator's drawRGB writes its pixels straight into the image, so the alpha that the
     * code writes with drawRGB (and setPixelColor) is kept, and drawing such an image onto
     * another lets its transparent pixels through. The device gets a display that differs from
     * MicroEmulator's in that method and in paintDisplayable (see AlphaDisplay).
     */
    public static void useAlphaImages() {
        try {
            Field f = org.microemu.device.impl.DeviceImpl.class.getDeclaredField("context");
            f.setAccessible(true);
            final org.microemu.EmulatorContext context = (org.microemu.EmulatorContext) f.get(null);
            if (context == null || !(context.getDeviceDisplay() instanceof org.microemu.device.j2se.J2SEDeviceDisplay)
                    || context.getDeviceDisplay() instanceof AlphaDisplay) {
                return;
            }
            final AlphaDisplay display = new AlphaDisplay(
                    (org.microemu.device.j2se.J2SEDeviceDisplay) context.getDeviceDisplay(), context);
            f.set(null, new org.microemu.EmulatorContext() {
                public org.microemu.DisplayComponent getDisplayComponent() {
                    return context.getDisplayComponent();
                }

                public org.microemu.device.InputMethod getDeviceInputMethod() {
                    return context.getDeviceInputMethod();
                }

                public org.microemu.device.DeviceDisplay getDeviceDisplay() {
                    return display;
                }

                public org.microemu.device.FontManager getDeviceFontManager() {
                    return context.getDeviceFontManager();
                }

                public java.io.InputStream getResourceAsStream(String name) {
                    return context.getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return context.platformRequest(url);
                }
            });
        } catch (Exception e) {
            System.err.println("Siemens stand-in: editable images stay without alpha: " + e);
        }
    }

    /**
     * MicroEmulator's display, with the same settings, whose editable images are ARGB, and
     * whose screen keeps its place when a canvas changes its full-screen mode while it paints.
     */
    private static final class AlphaDisplay extends org.microemu.device.j2se.J2SEDeviceDisplay {

        AlphaDisplay(org.microemu.device.j2se.J2SEDeviceDisplay display,
                org.microemu.EmulatorContext context) throws IllegalAccessException {
            super(context);
            Field[] fields = org.microemu.device.j2se.J2SEDeviceDisplay.class.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                if (!java.lang.reflect.Modifier.isStatic(fields[i].getModifiers())) {
                    fields[i].setAccessible(true);
                    fields[i].set(this, fields[i].get(display));
                }
            }
        }

        /**
         * MicroEmulator moves the screen's drawing to the canvas area before the paint and back
         * after it, each time when the canvas is not full-screen; a mode changed in between left
         * every later picture moved. Here the paint draws through a copy of the screen's Graphics.
         */
        public void paintDisplayable(java.awt.Graphics g, int x, int y, int width, int height) {
            java.awt.Graphics copy = g.create();
            try {
                super.paintDisplayable(copy, x, y, width, height);
            } finally {
                copy.dispose();
            }
        }

        public javax.microedition.lcdui.Image createImage(int width, int height) {
            javax.microedition.lcdui.Image img = super.createImage(width, height);
            argb(img);
            return img;
        }
    }

    /**
     * Makes the forms created from now on offer their focused item's commands with their own,
     * as the phone's do (javax.microedition.lcdui.PhoneDisplay.forms): the device gets a UI
     * factory that differs from MicroEmulator's in its forms alone.
     */
    public static void usePhoneForms() {
        try {
            Field f = org.microemu.device.j2se.J2SEDevice.class.getDeclaredField("ui");
            f.setAccessible(true);
            Object device = DeviceFactory.getDevice();
            if (device instanceof org.microemu.device.j2se.J2SEDevice) {
                f.set(device, javax.microedition.lcdui.PhoneDisplay.forms(
                        (org.microemu.device.ui.UIFactory) f.get(device)));
            }
        } catch (Exception e) {
            System.err.println("Siemens stand-in: forms keep MicroEmulator's commands: " + e);
        }
    }

    /** MIDP game action of a key code on the emulated device (0 if none). */
    public static int gameAction(int keyCode) {
        return DeviceFactory.getDevice().getInputMethod().getGameAction(keyCode);
    }

    /** Root folder of a JSR-75 file system registered earlier (config2.xml, a test), or null. */
    public static String registeredFileRoot() {
        try {
            Object current = ImplFactory.getCGFImplementation("file:///");
            if (current instanceof FileSystemConnectorImpl) {
                Field f = FileSystemConnectorImpl.class.getDeclaredField("fsRoot");
                f.setAccessible(true);
                return (String) f.get(current);
            }
        } catch (Exception e) {
            // nothing usable registered
        }
        return null;
    }

    /**
     * Makes root the JSR-75 file system and serves the "file" scheme through
     * DriveConnector: drive names mapped, connections wrapped by wrapper.
     */
    public static void installFileSystem(File root, FileWrapper wrapper) {
        Map config = new HashMap();
        config.put("fsRoot", root.getPath() + File.separator);
        new FileSystem().registerImplementation(config);
        ConnectorDelegate files = ImplFactory.getCGFImplementation("file:///");
        ImplFactory.registerGCF("file", new DriveConnector(files, wrapper));
        ImplFactory.register(FileSystemRegistryDelegate.class, new DriveRegistry(root));
        MIDletSystemProperties.setProperty("microedition.io.file.FileConnection.version", "1.0");
    }

    /** Serves Connector.open("scheme:...") with the factory. */
    public static void registerScheme(String scheme, final ConnectionFactory factory) {
        ImplFactory.registerGCF(scheme, new org.microemu.microedition.io.ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                return factory.open(name, mode, timeouts);
            }
        });
    }
}
