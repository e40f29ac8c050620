/*
 * Part of the Siemens phone stand-ins, written for this project (host side, not phone API).
 * Maps the phone's drive names to the folders of MicroEmulator's JSR-75 file system:
 * drive "0:" (phone) and "4:" (card) are the folders "0/" and "4/" below the root folder,
 * so "file:///0:/a/b.jpg" is opened as "file:///0/a/b.jpg" and paths read back are turned
 * into "/0:/a/" again. Drive-relative paths ("0:/x.jpg", "0:\x.jpg") become file:/// URLs.
 */
package javax.emu.host;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

public final class Drives {

    private Drives() {
    }

    /** True for a folder name that stands for a drive ("0", "4", ...). */
    public static boolean isDriveFolder(String name) {
        return name.length() == 1 && Character.isDigit(name.charAt(0));
    }

    /** The drives below a root folder, as "0:/", "4:/" (folders named by one digit). */
    public static Enumeration listRoots(File root) {
        Vector v = new Vector();
        String[] names = root.list();
        if (names != null) {
            java.util.Arrays.sort(names);
            for (int i = 0; i < names.length; i++) {
                if (isDriveFolder(names[i]) && new File(root, names[i]).isDirectory()) {
                    v.addElement(names[i] + ":/");
                }
            }
        }
        return v.elements();
    }

    /** "0:/x.jpg", "/0:/x.jpg", "0:\\x.jpg" or "file:///0:/x.jpg" to "file:///0:/x.jpg". */
    public static String toUrl(String path) {
        String p = path.replace('\\', '/');
        if (p.startsWith("file://")) {
            return p;
        }
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return "file:///" + p;
    }

    /** Phone URL to host URL: "file:///0:/x" to "file:///0/x". Other URLs are unchanged. */
    public static String toHostUrl(String url) {
        if (!url.startsWith("file://")) {
            return url;
        }
        int slash = url.indexOf('/', "file://".length());
        if (slash < 0) {
            return url;
        }
        return url.substring(0, slash) + toHostPath(url.substring(slash));
    }

    /** "/0:/x" to "/0/x". */
    static String toHostPath(String path) {
        if (path.length() >= 3 && path.charAt(0) == '/' && Character.isDigit(path.charAt(1))
                && path.charAt(2) == ':' && (path.length() == 3 || path.charAt(3) == '/')) {
            return "/" + path.charAt(1) + path.substring(3);
        }
        return path;
    }

    /** Host path to phone path: "/0/x" to "/0:/x". */
    public static String toDevicePath(String path) {
        if (path != null && path.length() >= 2 && path.charAt(0) == '/'
                && Character.isDigit(path.charAt(1))
                && (path.length() == 2 || path.charAt(2) == '/')) {
            return "/" + path.charAt(1) + ":" + path.substring(2);
        }
        return path;
    }

    /** Host URL to phone URL: "file:///0/x" to "file:///0:/x". */
    public static String toDeviceUrl(String url) {
        if (url == null || !url.startsWith("file://")) {
            return url;
        }
        int slash = url.indexOf('/', "file://".length());
        if (slash < 0) {
            return url;
        }
        return url.substring(0, slash) + toDevicePath(url.substring(slash));
    }

    /** The host folder or file of a drive path such as "0:/Pictures/", or null. */
    public static File toHostFile(File root, String drivePath) {
        String url = toHostUrl(toUrl(drivePath));
        String p = url.substring("file:///".length());
        if (p.length() == 0 || !isDriveFolder(p.substring(0, 1))) {
            return null;
        }
        return new File(root, p.replace('/', File.separatorChar));
    }
}
