/*
 * Stand-in for the Siemens phone's com.siemens.mp.lcdui.XListStateListener, written for this
 * project. An XList calls it when its highlighted entry changes (0-based index).
 */
package com.siemens.mp.lcdui;

public interface XListStateListener {

    void highlightStateChanged(XList list, int index);
}
