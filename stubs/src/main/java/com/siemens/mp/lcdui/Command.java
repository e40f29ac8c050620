/*
 * Stand-in for the Siemens phone's com.siemens.mp.lcdui.Command, written for this project.
 * A MIDP Command that can also carry a centre-key icon (a glyph from
 * com.siemens.mp.resource.Resource.getCenterKeyIcon) shown when the command sits on the
 * centre (select) key. Loading this class also prepares the emulated phone (Device.init).
 */
package com.siemens.mp.lcdui;

public class Command extends javax.microedition.lcdui.Command {

    static {
        com.siemens.mp.Device.init();
    }

    /** The centre-key glyph, or '\0'; javax.microedition.lcdui.PhoneDisplay.centre reads it. */
    private final char centerKeyIcon;

    public Command(String label, int commandType, int priority) {
        this(label, null, commandType, priority, '\0');
    }

    public Command(String shortLabel, String longLabel, int commandType, int priority) {
        this(shortLabel, longLabel, commandType, priority, '\0');
    }

    public Command(String label, int commandType, int priority, char icon) {
        this(label, null, commandType, priority, icon);
    }

    public Command(String shortLabel, String longLabel, int commandType, int priority, char icon) {
        super(shortLabel, longLabel, commandType, priority);
        this.centerKeyIcon = icon;
    }
}
