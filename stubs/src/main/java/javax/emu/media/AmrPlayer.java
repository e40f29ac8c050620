/*
 * Part of the JSR-135 stand-ins of the emulated Siemens phone, written for this project (host
 * side). Player for "audio/amr" streams. The emulator has no AMR decoder, so the player reads
 * the stream on realize, counts the frames (20 ms each) for the duration and then plays in
 * real time without sound: media time advances while started, stop/setMediaTime/looping
 * work, and END_OF_MEDIA is sent to the PlayerListeners at the end. Has a VolumeControl.
 */
package javax.emu.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.MediaException;
import javax.microedition.media.PlayerListener;

public class AmrPlayer extends BasePlayer {

    private InputStream stream;
    private long duration;
    private long position;
    private long startedAt;
    private int generation;
    private int loopsLeft;

    public AmrPlayer(InputStream stream, String type) {
        super(type);
        this.stream = stream;
        addControl(new Volume(this));
    }

    protected void doRealize() throws MediaException {
        byte[] data;
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = stream.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
            data = buf.toByteArray();
        } catch (IOException e) {
            throw new MediaException("cannot read the AMR stream: " + e.getMessage());
        }
        int frames = Amr.countFrames(data);
        if (frames < 0) {
            throw new MediaException("not an AMR stream");
        }
        stream = null;
        duration = frames * (long) Amr.FRAME_MS * 1000L;
    }

    public synchronized long getDuration() {
        checkOpen();
        return state == UNREALIZED ? TIME_UNKNOWN : duration;
    }

    public synchronized long getMediaTime() {
        checkOpen();
        return state == UNREALIZED ? TIME_UNKNOWN : current();
    }

    private long current() {
        if (state != STARTED) {
            return position;
        }
        long t = position + (System.currentTimeMillis() - startedAt) * 1000L;
        return t > duration ? duration : t;
    }

    protected long doSetMediaTime(long time) {
        long t = time < 0 ? 0 : (time > duration ? duration : time);
        position = t;
        startedAt = System.currentTimeMillis();
        notifyAll();
        return t;
    }

    protected void doStart() {
        if (position >= duration) {
            position = 0;
        }
        startedAt = System.currentTimeMillis();
        loopsLeft = loopCount;
        final int run = ++generation;
        Thread t = new Thread("AMR playback") {
            public void run() {
                play(run);
            }
        };
        t.setDaemon(true);
        t.start();
    }

    protected void doStop() {
        position = current();
        generation++;
        notifyAll();
    }

    protected void doClose() {
        generation++;
        notifyAll();
    }

    private synchronized void play(int run) {
        // start() holds this lock until the state is STARTED
        while (run == generation && state == STARTED) {
            long left = (duration - current()) / 1000L;
            if (left <= 0) {
                if (loopsLeft == -1 || --loopsLeft > 0) {
                    post(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
                    position = 0;
                    startedAt = System.currentTimeMillis();
                    post(PlayerListener.STARTED, Long.valueOf(0));
                    continue;
                }
                position = duration;
                state = PREFETCHED;
                generation++;
                post(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
                return;
            }
            try {
                wait(left > 0 ? left : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
