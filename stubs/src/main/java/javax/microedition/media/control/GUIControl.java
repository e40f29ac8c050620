/*
 * Stand-in for the JSR-135 javax.microedition.media.control.GUIControl, written for this
 * project (MicroEmulator 2.0.4 lacks it). Base of controls that show something on the
 * screen; VideoControl extends it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Lacks the USE_GUI_PRIMITIVE constant of JSR-135 GUIControl.
 */
public interface GUIControl extends Control {

    /** Sets how the control shows itself; see VideoControl.USE_DIRECT_VIDEO. */
    Object initDisplayMode(int mode, Object arg);
}
