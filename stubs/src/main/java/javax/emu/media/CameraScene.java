/*
 * Part of the JSR-135 stand-ins of the emulated Siemens phone, written for this project (host
 * side). Draws what the emulated camera "sees", as ARGB pixels: a sky-to-ground gradient, a
 * sun that moves with the seconds, a few hills, and the time of day (HH:MM:SS) in a small
 * pixel font. Viewfinder frames and snapshots are made with it.
 */
package javax.emu.media;

import java.util.Calendar;

final class CameraScene {

    /** 3x5 pixel digits 0..9 and ':' (bit 2 = left column), five rows each. */
    private static final int[][] FONT = {
        { 7, 5, 5, 5, 7 }, { 2, 6, 2, 2, 7 }, { 7, 1, 7, 4, 7 }, { 7, 1, 7, 1, 7 },
        { 5, 5, 7, 1, 1 }, { 7, 4, 7, 1, 7 }, { 7, 4, 7, 5, 7 }, { 7, 1, 2, 2, 2 },
        { 7, 5, 7, 5, 7 }, { 7, 5, 7, 1, 7 }, { 0, 2, 0, 2, 0 }
    };

    private CameraScene() {
    }

    static int[] render(int w, int h, long timeMillis) {
        int[] px = new int[w * h];
        int horizon = h * 3 / 5;
        for (int y = 0; y < h; y++) {
            int color;
            if (y < horizon) {
                color = blend(0x3A6FD8, 0xBFE3FF, y, horizon);
            } else {
                color = blend(0x4E9A3A, 0x2D5A1F, y - horizon, h - horizon);
            }
            int row = y * w;
            for (int x = 0; x < w; x++) {
                px[row + x] = 0xFF000000 | color;
            }
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new java.util.Date(timeMillis));
        int seconds = cal.get(Calendar.SECOND);
        int millis = cal.get(Calendar.MILLISECOND);
        // sun travels across the sky once a minute
        int r = Math.max(3, h / 10);
        int sx = (int) ((seconds * 1000L + millis) * (w + 2 * r) / 60000L) - r;
        int sy = horizon / 3;
        fillCircle(px, w, h, sx, sy, r, 0xFFFFE066);
        // hills
        for (int x = 0; x < w; x++) {
            double t = x * 6.2832 / w;
            int top = horizon - (int) ((Math.sin(t * 1.5) + 1.2) * h / 14);
            for (int y = Math.max(0, top); y < horizon && y < h; y++) {
                px[y * w + x] = 0xFF3F7F2F;
            }
        }
        String clock = two(cal.get(Calendar.HOUR_OF_DAY)) + ":" + two(cal.get(Calendar.MINUTE))
                + ":" + two(seconds);
        int scale = Math.max(1, w / 80);
        int textW = clock.length() * 4 * scale;
        drawText(px, w, h, clock, w - textW - 2 * scale, h - 7 * scale, scale, 0xFFFFFFFF);
        return px;
    }

    private static String two(int v) {
        return v < 10 ? "0" + v : String.valueOf(v);
    }

    private static void drawText(int[] px, int w, int h, String s, int x0, int y0, int scale,
            int color) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int[] glyph = c == ':' ? FONT[10] : FONT[c - '0'];
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 3; col++) {
                    if ((glyph[row] & (4 >> col)) != 0) {
                        fillRect(px, w, h, x0 + (i * 4 + col) * scale, y0 + row * scale, scale,
                                scale, color);
                    }
                }
            }
        }
    }

    private static void fillRect(int[] px, int w, int h, int x, int y, int rw, int rh, int color) {
        for (int yy = Math.max(0, y); yy < y + rh && yy < h; yy++) {
            for (int xx = Math.max(0, x); xx < x + rw && xx < w; xx++) {
                px[yy * w + xx] = color;
            }
        }
    }

    private static void fillCircle(int[] px, int w, int h, int cx, int cy, int r, int color) {
        for (int y = cy - r; y <= cy + r; y++) {
            for (int x = cx - r; x <= cx + r; x++) {
                if (x >= 0 && y >= 0 && x < w && y < h
                        && (x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r) {
                    px[y * w + x] = color;
                }
            }
        }
    }

    private static int blend(int c1, int c2, int num, int den) {
        if (den <= 0) {
            return c1;
        }
        int r = ((c1 >> 16) & 0xFF) + (((c2 >> 16) & 0xFF) - ((c1 >> 16) & 0xFF)) * num / den;
        int g = ((c1 >> 8) & 0xFF) + (((c2 >> 8) & 0xFF) - ((c1 >> 8) & 0xFF)) * num / den;
        int b = (c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * num / den;
        return (r << 16) | (g << 8) | b;
    }
}
