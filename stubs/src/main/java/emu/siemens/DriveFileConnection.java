/*
 * Part of the Siemens phone stand-ins, written for this project (not phone API). It is loaded
 * by the MIDlet's class loader, like the Siemens interface it implements.
 * One file connection for both APIs the application uses: the Siemens
 * com.siemens.mp.io.file.FileConnection and the JSR-75 javax.microedition.io.file.FileConnection.
 * It delegates to MicroEmulator's JSR-75 connection on the host folder and shows the phone's
 * drive names in paths and URLs ("/0:/Pictures/" instead of "/0/Pictures/"). list() gives a
 * folder's entries by name, as the phone does (the host folder gives them in its own order).
 * availableSize() is the host folder's free space, or less when siemens.freespace is set
 * (a phone memory that is nearly full).
 */
package emu.siemens;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.emu.host.Drives;

public class DriveFileConnection
        implements com.siemens.mp.io.file.FileConnection, javax.microedition.io.file.FileConnection {

    private final javax.microedition.io.file.FileConnection file;

    public DriveFileConnection(javax.microedition.io.file.FileConnection file) {
        this.file = file;
    }

    public boolean isOpen() {
        return file.isOpen();
    }

    public InputStream openInputStream() throws IOException {
        return file.openInputStream();
    }

    public DataInputStream openDataInputStream() throws IOException {
        return file.openDataInputStream();
    }

    public OutputStream openOutputStream() throws IOException {
        return file.openOutputStream();
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return file.openDataOutputStream();
    }

    public OutputStream openOutputStream(long byteOffset) throws IOException {
        return file.openOutputStream(byteOffset);
    }

    public long totalSize() {
        return file.totalSize();
    }

    /** Free bytes; the system property siemens.freespace (bytes), when set, caps them. */
    public long availableSize() {
        String cap = System.getProperty("siemens.freespace");
        return cap == null ? file.availableSize() : Math.min(file.availableSize(), Long.parseLong(cap));
    }

    public long usedSize() {
        return file.usedSize();
    }

    public long directorySize(boolean includeSubDirs) throws IOException {
        return file.directorySize(includeSubDirs);
    }

    public long fileSize() throws IOException {
        return file.fileSize();
    }

    public boolean canRead() {
        return file.canRead();
    }

    public boolean canWrite() {
        return file.canWrite();
    }

    public boolean isHidden() {
        return file.isHidden();
    }

    public void setReadable(boolean readable) throws IOException {
        file.setReadable(readable);
    }

    public void setWritable(boolean writable) throws IOException {
        file.setWritable(writable);
    }

    public void setHidden(boolean hidden) throws IOException {
        file.setHidden(hidden);
    }

    public Enumeration list() throws IOException {
        return byName(file.list());
    }

    public Enumeration list(String filter, boolean includeHidden) throws IOException {
        return byName(file.list(filter, includeHidden));
    }

    /** The entries by name, as the phone lists them. */
    private static Enumeration byName(Enumeration entries) {
        ArrayList names = Collections.list(entries);
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return Collections.enumeration(names);
    }

    public void create() throws IOException {
        file.create();
    }

    public void mkdir() throws IOException {
        file.mkdir();
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public void delete() throws IOException {
        file.delete();
    }

    public void rename(String newName) throws IOException {
        file.rename(newName);
    }

    public void truncate(long byteOffset) throws IOException {
        file.truncate(byteOffset);
    }

    public void setFileConnection(String fileName) throws IOException {
        file.setFileConnection(fileName);
    }

    public String getName() {
        return file.getName();
    }

    public String getPath() {
        return Drives.toDevicePath(file.getPath());
    }

    public String getURL() {
        return Drives.toDeviceUrl(file.getURL());
    }

    public long lastModified() {
        return file.lastModified();
    }

    public void close() throws IOException {
        file.close();
    }
}
