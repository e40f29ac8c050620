/*
 * Part of the JSR-135 stand-ins of the emulated Siemens phone, written for this project (host
 * side). VolumeControl of a player: level 0..100 and mute; changes are reported to the
 * player's listeners as VOLUME_CHANGED.
 */
package javax.emu.media;

import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class Volume implements VolumeControl {

    private final BasePlayer player;
    private int level = 100;
    private boolean muted;

    public Volume(BasePlayer player) {
        this.player = player;
    }

    public synchronized void setMute(boolean mute) {
        if (mute != muted) {
            muted = mute;
            player.post(PlayerListener.VOLUME_CHANGED, this);
        }
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public synchronized int setLevel(int newLevel) {
        int l = newLevel < 0 ? 0 : (newLevel > 100 ? 100 : newLevel);
        if (l != level) {
            level = l;
            player.post(PlayerListener.VOLUME_CHANGED, this);
        }
        return level;
    }

    public synchronized int getLevel() {
        return level;
    }
}
