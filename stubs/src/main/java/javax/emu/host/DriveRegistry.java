/*
 * Part of the Siemens phone stand-ins, written for this project (host side, not phone API).
 * JSR-75 FileSystemRegistry delegate for MicroEmulator (installed by Host.installFileSystem):
 * the roots are the phone drives "0:/" and "4:/" (see Drives.listRoots). The drives never
 * change while running, so listeners are only kept.
 */
package javax.emu.host;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileSystemListener;

import org.microemu.cldc.file.FileSystemRegistryDelegate;
import org.microemu.microedition.Implementation;

public class DriveRegistry implements FileSystemRegistryDelegate, Implementation {

    private final File root;
    private final Vector listeners = new Vector();

    DriveRegistry(File root) {
        this.root = root;
    }

    public Enumeration listRoots() {
        return Drives.listRoots(root);
    }

    public boolean addFileSystemListener(FileSystemListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
        return true;
    }

    public boolean removeFileSystemListener(FileSystemListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        return listeners.removeElement(listener);
    }
}
