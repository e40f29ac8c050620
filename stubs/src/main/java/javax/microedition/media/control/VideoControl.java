/*
 * Stand-in for the JSR-135 javax.microedition.media.control.VideoControl, written for this
 * project (MicroEmulator 2.0.4 lacks it). Controls the video (camera viewfinder) of a player
 * from Manager.createPlayer("capture://video"): where it is drawn on a Canvas
 * (USE_DIRECT_VIDEO), its size, visibility, and snapshots (getSnapshot).
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

/**
 * Omits getSourceWidth, getSourceHeight, getDisplayX and getDisplayY of JSR-135 VideoControl.
 */
public interface VideoControl extends GUIControl {

    int USE_DIRECT_VIDEO = 1;

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setVisible(boolean visible);

    int getDisplayWidth();

    int getDisplayHeight();

    /** The current picture encoded as asked ("encoding=jpeg", "encoding=png&width=..."; null = default). */
    byte[] getSnapshot(String imageType) throws MediaException;
}
