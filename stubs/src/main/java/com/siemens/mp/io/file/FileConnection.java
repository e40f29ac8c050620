/*
 * Stand-in for the Siemens phone's com.siemens.mp.io.file.FileConnection, written for this
 * project. The connection returned by Connector.open("file:///0:/...") for a file or folder
 * of the phone. The emulator's connections (emu.siemens.DriveFileConnection) implement this and
 * the JSR-75 javax.microedition.io.file.FileConnection at the same time.
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {

    boolean exists();

    boolean isDirectory();

    /** Names of the entries of this folder; folder names end with '/'. */
    Enumeration list() throws IOException;

    /** Name of the file, or of the folder with a trailing '/'. */
    String getName();

    /** Path of the parent folder, e.g. "/0:/Pictures/". */
    String getPath();

    long fileSize() throws IOException;

    long lastModified();

    /** Free bytes on the drive. */
    long availableSize();

    void create() throws IOException;

    void delete() throws IOException;
}
