/*
 * Stand-in for the Siemens phone's com.siemens.mp.util.HelpSystem, written for this project.
 * openHelpDialog(text) shows the phone's help dialog: a modal Alert titled "Help" with the
 * text, on the display of the running MIDlet (found through MicroEmulator's MIDletBridge,
 * see javax.emu.host.Host);
 * dismissing it returns to the screen that was showing.
 */
package com.siemens.mp.util;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public class HelpSystem {

    private HelpSystem() {
    }

    public static void openHelpDialog(String text) {
        javax.microedition.midlet.MIDlet midlet = javax.emu.host.Host.currentMIDlet();
        if (midlet == null) {
            throw new IllegalStateException("no MIDlet is running");
        }
        Display display = Display.getDisplay(midlet);
        Alert help = new Alert("Help", text, null, AlertType.INFO);
        help.setTimeout(Alert.FOREVER);
        javax.microedition.lcdui.Displayable current = display.getCurrent();
        if (current == null || current instanceof Alert) {
            display.setCurrent(help);
        } else {
            display.setCurrent(help, current);
        }
    }
}
