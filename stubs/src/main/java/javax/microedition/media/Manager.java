/*
 * Stand-in for the JSR-135 javax.microedition.media.Manager, written for this project. It
 * replaces MicroEmulator's Manager, which returns null for every locator and cannot play
 * audio/amr, with the media of the emulated Siemens phone:
 *  - "capture://video" (also "capture://image"): camera player with a VideoControl;
 *  - "capture://audio": microphone player with a RecordControl writing AMR;
 *  - createPlayer(stream, "audio/amr"): AMR player (timing, events, VolumeControl);
 *  - audio/x-wav, audio/basic, audio/mpeg, audio/midi: MicroEmulator's own players;
 *  - other locators (file:///...): opened through Connector, type from the file name.
 * This class only takes effect when it comes before the MicroEmulator jar on the class path
 * (maven tests do that; the Swing launcher needs "-cp target/classes:<emulator jars>").
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

import javax.emu.media.AmrPlayer;
import javax.emu.media.CameraPlayer;
import javax.emu.media.MicrophonePlayer;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static org.microemu.midp.media.audio.PCTone tone;

    private Manager() {
    }

    public static String[] getSupportedContentTypes(String protocol) {
        // Null gives only these, without video/x-camera; JSR-135 gives every supported type for
        // null.
        if (protocol == null || "file".equals(protocol)) {
            return new String[] { "audio/amr", "audio/x-wav", "audio/basic", "audio/mpeg",
                "audio/midi" };
        }
        if ("capture".equals(protocol)) {
            return new String[] { "audio/amr", "video/x-camera" };
        }
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        if (contentType == null) {
            return new String[] { "capture", "file" };
        }
        if ("audio/amr".equals(contentType)) {
            return new String[] { "capture", "file" };
        }
        return new String[] { "file" };
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("locator is null");
        }
        Player p;
        if (locator.startsWith("capture://video") || locator.startsWith("capture://image")) {
            p = new CameraPlayer();
        } else if (locator.startsWith("capture://audio")) {
            p = new MicrophonePlayer();
        } else if (locator.startsWith("capture://")) {
            throw new MediaException("no capture device " + locator);
        } else {
            // TONE_DEVICE_LOCATOR reaches here and fails with MediaException; MIDP 2.0 gives a
            // tone player for it.
            String type = typeOf(locator);
            if (type == null) {
                throw new MediaException("unknown content type of " + locator);
            }
            InputStream in = javax.microedition.io.Connector.openInputStream(locator);
            return createPlayer(in, type);
        }
        MIDletBridge.addMediaPlayer(p);
        return p;
    }

    public static Player createPlayer(InputStream stream, String type)
            throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        // JSR-135 finds the type from the stream when it is null; here it is refused.
        if (type == null) {
            throw new MediaException("content type is required");
        }
        Player p;
        if (type.equals("audio/amr") || type.equals("audio/x-amr")) {
            p = new AmrPlayer(stream, type);
        } else if (type.equals("audio/x-wav") || type.equals("audio/basic")
                || type.equals("audio/mpeg")) {
            SampledAudioPlayer sampled = new SampledAudioPlayer();
            sampled.open(stream, type);
            p = sampled;
        } else if (type.equals("audio/midi")) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            p = midi;
        } else {
            throw new MediaException("unsupported content type " + type);
        }
        MIDletBridge.addMediaPlayer(p);
        return p;
    }

    public static synchronized void playTone(int note, int duration, int volume)
            throws MediaException {
        if (note < 0 || note > 127 || duration <= 0) {
            throw new IllegalArgumentException("note " + note + ", duration " + duration);
        }
        if (tone == null) {
            tone = new org.microemu.midp.media.audio.PCTone();
        }
        tone.play(note, duration, volume);
    }

    private static String typeOf(String locator) {
        String l = locator.toLowerCase();
        if (l.endsWith(".amr")) {
            return "audio/amr";
        }
        if (l.endsWith(".wav")) {
            return "audio/x-wav";
        }
        if (l.endsWith(".au")) {
            return "audio/basic";
        }
        if (l.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (l.endsWith(".mid") || l.endsWith(".midi")) {
            return "audio/midi";
        }
        return null;
    }
}
