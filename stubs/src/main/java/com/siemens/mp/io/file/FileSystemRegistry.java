/*
 * Stand-in for the Siemens phone's com.siemens.mp.io.file.FileSystemRegistry, written for
 * this project. listRoots() enumerates the phone's drives as "0:/" (phone memory) and
 * "4:/" (memory card): the drive folders below the emulated file-system root
 * (see com.siemens.mp.Device).
 */
package com.siemens.mp.io.file;

import java.util.Enumeration;

public class FileSystemRegistry {

    static {
        com.siemens.mp.Device.init();
    }

    private FileSystemRegistry() {
    }

    public static Enumeration listRoots() {
        return com.siemens.mp.Device.listRoots();
    }
}
