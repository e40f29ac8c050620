/*
 * Stand-in for the Siemens phone's com.siemens.mp.lcdui.XListConfig, written for this project.
 * A set of option flags (bit numbers) that styles an XList.
 */
package com.siemens.mp.lcdui;

public class XListConfig {

    private int flags;

    public XListConfig() {
    }

    /** Turns option number {@code flag} (0..31) on or off. */
    public void setFlag(int flag, boolean on) {
        if (flag < 0 || flag > 31) {
            throw new IllegalArgumentException("flag " + flag);
        }
        if (on) {
            flags |= 1 << flag;
        } else {
            flags &= ~(1 << flag);
        }
    }

    boolean isFlagSet(int flag) {
        return flag >= 0 && flag <= 31 && (flags & (1 << flag)) != 0;
    }
}
