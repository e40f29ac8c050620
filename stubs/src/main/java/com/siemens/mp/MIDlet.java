/*
 * Stand-in for the Siemens phone's com.siemens.mp.MIDlet, written for this project.
 * getCommandLine() returns the arguments the phone passed when it started the MIDlet
 * (e.g. "open this picture" from the phone's file manager).
 *
 * System property read: com.siemens.mp.commandline = the arguments, separated by spaces
 * (e.g. "0:\Pictures\photo.jpg"). Element 0 of the result is always the MIDlet name, so
 * a length above 1 means arguments were given.
 */
package com.siemens.mp;

import java.util.Vector;

public class MIDlet {

    static {
        Device.init();
    }

    /** Never null: { midletName, arg1, arg2, ... }. */
    public static String[] getCommandLine() {
        Vector v = new Vector();
        v.addElement(midletName());
        String line = System.getProperty("com.siemens.mp.commandline");
        if (line != null) {
            java.util.StringTokenizer st = new java.util.StringTokenizer(line, " ");
            while (st.hasMoreTokens()) {
                v.addElement(st.nextToken());
            }
        }
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    private static String midletName() {
        String name = javax.emu.host.Host.appProperty("MIDlet-Name");
        if (name != null) {
            return name;
        }
        javax.microedition.midlet.MIDlet m = javax.emu.host.Host.currentMIDlet();
        if (m != null) {
            String cls = m.getClass().getName();
            return cls.substring(cls.lastIndexOf('.') + 1);
        }
        return "MIDlet";
    }
}
