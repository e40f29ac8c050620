/*
 * Stand-in for the Siemens phone's com.siemens.mp.lcdui.KeyDispatcher, written for this
 * project. A Form with a dispatcher (Form.setKeyDispatcher) passes each key press to it
 * first; true means the key was handled and the form does nothing more with it.
 */
package com.siemens.mp.lcdui;

public interface KeyDispatcher {

    boolean keyEvent(int keyCode);
}
