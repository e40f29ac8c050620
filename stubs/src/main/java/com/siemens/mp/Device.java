/*
 * Stand-in for the Siemens phone's platform set-up, written for this project (host side).
 * It is not part of the phone's API: it prepares MicroEmulator so that the Siemens and
 * JSR stand-ins behave like the phone.
 *
 * init() runs once, automatically, from the static initialisers of the Siemens classes the
 * application loads first (Command, Canvas, Form, XList, Resource, Image, MIDlet, ...):
 *  - registers an own "file" scheme handler with MicroEmulator (ImplFactory.registerGCF,
 *    through javax.emu.host.Host). Its connections (emu.siemens.DriveFileConnection)
 *    implement both com.siemens.mp.io.file.FileConnection and the JSR-75
 *    javax.microedition.io.file.FileConnection and delegate to MicroEmulator's JSR-75
 *    implementation. The phone drives "0:/" (phone memory) and "4:/" (memory card) are the
 *    sub-folders "0/" and "4/" of the file-system root folder, so file:///0:/x.jpg is the host
 *    file <root>/0/x.jpg;
 *  - registers the JSR-75 FileSystemRegistry delegate (roots "0:/" and "4:/");
 *  - registers the "mms" scheme (org.microemu.cldc.mms.Connection, created here so that it
 *    is loaded by the MIDlet's class loader like the Siemens interfaces it implements);
 *  - makes editable images hold alpha, as the phone's do (Host.useAlphaImages);
 *  - gives the MIDlet the phone's display: focus, item commands and options menu
 *    (Host.usePhoneForms, javax.emu.host.DisplayHook);
 *  - sets the system properties com.siemens.mp.systemfolder.pictures (0:/Pictures/),
 *    .ringingtone (0:/Sounds/), .pictures.frames (0:/Pictures/Frames/) and
 *    .pictures.icons (0:/Pictures/Icons/) unless they are already set, and creates the folders.
 *
 * System properties read:
 *  - siemens.fsroot: host folder used as the file-system root. Default: the root of a
 *    MicroEmulator JSR-75 file system registered before (config2.xml extension or a test),
 *    otherwise ${user.home}/.microemulator/filesystem/.
 *  - com.siemens.mp.systemfolder.* (see above), only to keep values set by the user.
 */
package com.siemens.mp;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.emu.host.Drives;
import javax.emu.host.Host;

public final class Device {

    private static final String ROOT_PROPERTY = "siemens.fsroot";

    private static final String[][] SYSTEM_FOLDERS = {
        { "com.siemens.mp.systemfolder.pictures", "0:/Pictures/" },
        { "com.siemens.mp.systemfolder.ringingtone", "0:/Sounds/" },
        { "com.siemens.mp.systemfolder.pictures.frames", "0:/Pictures/Frames/" },
        { "com.siemens.mp.systemfolder.pictures.icons", "0:/Pictures/Icons/" }
    };

    private static boolean started;
    private static File root;
    private static boolean backlight;

    private Device() {
    }

    /**
     * Prepares the emulated phone. Safe to call any number of times; only the first call
     * does the work.
     */
    public static synchronized void init() {
        if (started) {
            return;
        }
        started = true;
        root = chooseRoot();
        new File(root, "0").mkdirs();
        new File(root, "4").mkdirs();
        try {
            Host.installFileSystem(root, new Host.FileWrapper() {
                public javax.microedition.io.Connection wrap(
                        javax.microedition.io.file.FileConnection file) {
                    return new emu.siemens.DriveFileConnection(file);
                }
            });
        } catch (Throwable t) {
            System.err.println("Siemens stand-in: file system not registered: " + t);
        }
        try {
            Host.registerScheme("mms", new Host.ConnectionFactory() {
                public javax.microedition.io.Connection open(String name, int mode,
                        boolean timeouts) throws IOException {
                    return new org.microemu.cldc.mms.Connection().open(name);
                }
            });
        } catch (Throwable t) {
            System.err.println("Siemens stand-in: mms scheme not registered: " + t);
        }
        for (int i = 0; i < SYSTEM_FOLDERS.length; i++) {
            String value = System.getProperty(SYSTEM_FOLDERS[i][0]);
            if (value == null) {
                value = SYSTEM_FOLDERS[i][1];
                System.setProperty(SYSTEM_FOLDERS[i][0], value);
            }
            File folder = Drives.toHostFile(root, value);
            if (folder != null) {
                folder.mkdirs();
            }
        }
        Host.useAlphaImages();
        Host.usePhoneForms();
        javax.emu.host.DisplayHook.install();
        checkMediaManager();
    }

    /** The host folder that holds the drive folders "0/" and "4/". */
    public static File getRoot() {
        init();
        return root;
    }

    /** Drive roots of the phone, as "0:/" and "4:/". */
    public static Enumeration listRoots() {
        init();
        return Drives.listRoots(root);
    }

    /** Switches the (emulated) display backlight on or off; the state is only recorded. */
    public static synchronized void setBacklight(boolean on) {
        backlight = on;
    }

    /** Whether the backlight was switched on, for tests and diagnostics. */
    public static synchronized boolean isBacklightOn() {
        return backlight;
    }

    private static File chooseRoot() {
        String path = System.getProperty(ROOT_PROPERTY);
        if (path == null) {
            path = Host.registeredFileRoot();
        }
        if (path == null) {
            path = System.getProperty("user.home") + File.separator + ".microemulator"
                    + File.separator + "filesystem";
        }
        File f = new File(path).getAbsoluteFile();
        f.mkdirs();
        return f;
    }

    /** Warns when MicroEmulator's own media Manager hides the stand-in (class path order). */
    private static void checkMediaManager() {
        try {
            java.net.URL u = javax.microedition.media.Manager.class.getResource("Manager.class");
            if (u != null && u.toString().indexOf("microemulator") >= 0) {
                System.err.println("Siemens stand-in: javax.microedition.media.Manager comes from "
                        + "the MicroEmulator jar; put target/classes before it on the class path "
                        + "for capture://video, capture://audio and audio/amr");
            }
        } catch (Throwable t) {
            // only a diagnostic
        }
    }
}
