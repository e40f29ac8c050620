/*
 * Part of the JSR-135 stand-ins of the emulated Siemens phone, written for this project (host
 * side). Player of "capture://audio" (the microphone) with a RecordControl. The emulator has
 * no microphone: while the player is started and recording was started, a writer thread
 * puts AMR data into the record stream in real time: the "#!AMR\n" header and one 12.2 kbit/s
 * frame of noise per elapsed 20 ms. stopRecord/commit write the frames still due.
 * Events RECORD_STARTED ("recordStarted") and RECORD_STOPPED ("recordStopped") are posted.
 */
package javax.emu.media;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.control.RecordControl;

public class MicrophonePlayer extends BasePlayer {

    private static final String RECORD_STARTED = "recordStarted";
    private static final String RECORD_STOPPED = "recordStopped";

    private final Recorder recorder = new Recorder();
    private long startedAt;
    private long played;

    public MicrophonePlayer() {
        super("audio/amr");
        addControl(recorder);
    }

    public synchronized long getMediaTime() {
        checkOpen();
        if (state == STARTED) {
            return (played + System.currentTimeMillis() - startedAt) * 1000L;
        }
        return played * 1000L;
    }

    protected void doStart() {
        startedAt = System.currentTimeMillis();
        recorder.playerStarted();
    }

    protected void doStop() {
        played += System.currentTimeMillis() - startedAt;
        recorder.playerStopped();
    }

    protected void doClose() {
        recorder.playerStopped();
    }

    /** The RecordControl: writes AMR frames for the time it records. */
    private final class Recorder implements RecordControl, Runnable {

        private OutputStream out;
        private boolean requested;
        private boolean capturing;
        private boolean headerWritten;
        private long captureStart;
        private long framesWritten;
        private long framesBefore;
        private int seed = 12345;
        private IOException failure;
        private Thread writer;

        public void setRecordStream(OutputStream stream) {
            synchronized (MicrophonePlayer.this) {
                // No permission check is made in this stub, unlike JSR-135, where setRecordStream
                // throws SecurityException when the caller lacks the permission to record.
                checkRealized();
                if (stream == null) {
                    throw new IllegalArgumentException("stream is null");
                }
                if (requested || headerWritten) {
                    throw new IllegalStateException("a recording is in progress");
                }
                out = stream;
                failure = null;
            }
        }

        public void startRecord() {
            synchronized (MicrophonePlayer.this) {
                checkRealized();
                if (out == null) {
                    throw new IllegalStateException("no record stream");
                }
                if (requested) {
                    return;
                }
                requested = true;
                if (state == STARTED) {
                    beginCapture();
                }
            }
        }

        public void stopRecord() {
            synchronized (MicrophonePlayer.this) {
                checkOpen();
                if (!requested) {
                    return;
                }
                requested = false;
                endCapture();
            }
        }

        public void commit() throws IOException {
            OutputStream stream;
            synchronized (MicrophonePlayer.this) {
                checkOpen();
                if (out == null) {
                    throw new IllegalStateException("no record stream");
                }
                requested = false;
                endCapture();
                if (!headerWritten) {
                    write(Amr.MAGIC, Amr.MAGIC.length);
                    headerWritten = true;
                }
                stream = out;
                out = null;
                headerWritten = false;
                framesBefore = 0;
                framesWritten = 0;
            }
            if (failure != null) {
                IOException e = failure;
                failure = null;
                throw e;
            }
            stream.flush();
        }

        void playerStarted() {
            if (requested) {
                beginCapture();
            }
        }

        void playerStopped() {
            endCapture();
        }

        private void beginCapture() {
            if (capturing) {
                return;
            }
            capturing = true;
            captureStart = System.currentTimeMillis();
            framesBefore = framesWritten;
            if (!headerWritten) {
                write(Amr.MAGIC, Amr.MAGIC.length);
                headerWritten = true;
            }
            writer = new Thread(this, "microphone");
            writer.setDaemon(true);
            writer.start();
            post(RECORD_STARTED, Long.valueOf(getMediaTime()));
        }

        private void endCapture() {
            if (!capturing) {
                return;
            }
            writeDueFrames();
            capturing = false;
            writer = null;
            MicrophonePlayer.this.notifyAll();
            post(RECORD_STOPPED, Long.valueOf(getMediaTime()));
        }

        /** Writer thread: adds the frames for the time that passed, every 100 ms. */
        public void run() {
            Thread me = Thread.currentThread();
            synchronized (MicrophonePlayer.this) {
                while (capturing && writer == me) {
                    writeDueFrames();
                    try {
                        MicrophonePlayer.this.wait(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        private void writeDueFrames() {
            long due = framesBefore
                    + (System.currentTimeMillis() - captureStart) / Amr.FRAME_MS - framesWritten;
            if (due <= 0 || out == null) {
                return;
            }
            byte[] buf = new byte[(int) due * Amr.FRAME_BYTES];
            for (int i = 0; i < due; i++) {
                seed = Amr.noiseFrame(buf, i * Amr.FRAME_BYTES, seed);
            }
            write(buf, buf.length);
            framesWritten += due;
        }

        private void write(byte[] data, int length) {
            if (out == null || failure != null) {
                return;
            }
            try {
                out.write(data, 0, length);
            } catch (IOException e) {
                // The write error is kept here and only thrown later from commit, and every later
                // write is skipped. No RECORD_ERROR event is posted, unlike JSR-135, which reports
                // recording errors to listeners as RECORD_ERROR.
                failure = e;
            }
        }
    }
}
