/*
 * Stand-in for the Siemens phone's com.siemens.mp.lcdui.PleaseWait, written for this project.
 * The phone's busy screen: a form with the message and a continuously running
 * (indefinite) gauge.
 */
package com.siemens.mp.lcdui;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

public class PleaseWait extends javax.microedition.lcdui.Form {

    public PleaseWait(String title, String text) {
        super(title);
        StringItem message = new StringItem(null, text);
        message.setLayout(StringItem.LAYOUT_CENTER | StringItem.LAYOUT_NEWLINE_AFTER);
        append(message);
        Gauge busy = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        busy.setLayout(Gauge.LAYOUT_CENTER | Gauge.LAYOUT_EXPAND);
        append(busy);
    }
}
