/*
 * Part of the JSR-135 stand-ins of the emulated Siemens phone, written for this project (host
 * side). The AMR-NB storage format (RFC 4867, section 5): the file starts with "#!AMR\n";
 * each frame is one header byte (frame type in bits 3..6) plus a payload whose size depends
 * on the frame type, and lasts 20 ms.
 */
package javax.emu.media;

final class Amr {

    static final byte[] MAGIC = { '#', '!', 'A', 'M', 'R', '\n' };

    static final int FRAME_MS = 20;

    /** Payload bytes per frame type 0..15 (-1 = not allowed in a file). */
    private static final int[] PAYLOAD = {
        12, 13, 15, 17, 19, 20, 26, 31, 5, -1, -1, -1, -1, -1, -1, 0
    };

    private Amr() {
    }

    /** Number of frames in an AMR file, or -1 when the data is not AMR. */
    static int countFrames(byte[] data) {
        if (data.length < MAGIC.length) {
            return -1;
        }
        for (int i = 0; i < MAGIC.length; i++) {
            if (data[i] != MAGIC[i]) {
                return -1;
            }
        }
        int pos = MAGIC.length;
        int frames = 0;
        while (pos < data.length) {
            int type = (data[pos] >> 3) & 0x0F;
            int payload = PAYLOAD[type];
            if (payload < 0 || pos + 1 + payload > data.length) {
                break;
            }
            pos += 1 + payload;
            frames++;
        }
        return frames;
    }

    /** Size of a 12.2 kbit/s frame (type 7): header byte plus 31 payload bytes. */
    static final int FRAME_BYTES = 32;

    /** Writes one 12.2 kbit/s frame of pseudo-random content (noise) into buf at pos. */
    static int noiseFrame(byte[] buf, int pos, int seed) {
        buf[pos] = (byte) (7 << 3 | 0x04);
        int s = seed;
        for (int i = 1; i < FRAME_BYTES; i++) {
            s = s * 1103515245 + 12345;
            buf[pos + i] = (byte) (s >> 16);
        }
        return s;
    }
}
