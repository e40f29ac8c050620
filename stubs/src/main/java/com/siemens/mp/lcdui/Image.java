/*
 * Stand-in for the Siemens phone's com.siemens.mp.lcdui.Image, written for this project.
 * Static picture helpers over MIDP images:
 *  - writeImageToFile(img, path, format): encodes the image as BMP (format 1, 24-bit) or
 *    JPEG (format 2, through javax.imageio on this host) and writes it through the file
 *    connection. path is drive-relative ("0:/x.jpg") or a file:/// URL;
 *  - createImageFromFile(path, w, h) reads and decodes a picture file (JPEG, PNG, GIF, BMP)
 *    and scales it to w x h (a size of 0 or less on one side follows the picture's shape); createImageFromFile(path, scale) loads it at its own size
 *    (scale=false) or shrunk to fit the screen (scale=true);
 *  - getPixelColor / setPixelColor read / write single pixels (ARGB; a mutable image keeps
 *    the alpha written into it, as on the phone);
 *  - clipAndScaleImage crops a region and scales it.
 * Scaling averages the source pixels (shrinking) or repeats them (enlarging). Results without
 * transparent pixels are returned as mutable images, others as immutable ARGB images.
 */
package com.siemens.mp.lcdui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import javax.emu.host.Drives;
import javax.emu.host.Host;

public class Image {

    static {
        com.siemens.mp.Device.init();
    }

    private static final int FORMAT_BMP = 1;
    private static final int FORMAT_JPEG = 2;

    private Image() {
    }

    public static void writeImageToFile(javax.microedition.lcdui.Image img, String path,
            int format) throws IOException {
        if (img == null || path == null) {
            throw new NullPointerException();
        }
        byte[] data;
        if (format == FORMAT_BMP) {
            data = encodeBmp(img);
        } else if (format == FORMAT_JPEG) {
            data = encodeJpeg(img);
        } else {
            throw new IllegalArgumentException("image format " + format);
        }
        FileConnection fc = (FileConnection) Connector.open(Drives.toUrl(path), Connector.READ_WRITE);
        try {
            if (fc.exists()) {
                fc.delete();
            }
            fc.create();
            OutputStream out = fc.openOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } finally {
            fc.close();
        }
    }

    public static javax.microedition.lcdui.Image createImageFromFile(String path, int width,
            int height) throws IOException {
        if (width <= 0 && height <= 0) {
            throw new IllegalArgumentException("size " + width + "x" + height);
        }
        javax.microedition.lcdui.Image src = decode(readFile(path));
        int sw = src.getWidth();
        int sh = src.getHeight();
        int w = width > 0 ? width : Math.max(1, sw * height / sh);
        int h = height > 0 ? height : Math.max(1, sh * width / sw);
        return scaled(src, 0, 0, sw, sh, w, h);
    }

    public static javax.microedition.lcdui.Image createImageFromFile(String path, boolean scale)
            throws IOException {
        javax.microedition.lcdui.Image src = decode(readFile(path));
        int w = src.getWidth();
        int h = src.getHeight();
        if (scale) {
            int[] size = javax.emu.host.Host.fullScreenSize();
            int maxW = size[0];
            int maxH = size[1];
            if (w > maxW || h > maxH) {
                if (w * maxH > h * maxW) {
                    h = Math.max(1, h * maxW / w);
                    w = maxW;
                } else {
                    w = Math.max(1, w * maxH / h);
                    h = maxH;
                }
            }
        }
        return scaled(src, 0, 0, src.getWidth(), src.getHeight(), w, h);
    }

    public static int getPixelColor(javax.microedition.lcdui.Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0];
    }

    public static void setPixelColor(javax.microedition.lcdui.Image img, int x, int y, int argb) {
        if (!img.isMutable()) {
            throw new IllegalArgumentException("image is immutable");
        }
        if (x < 0 || y < 0 || x >= img.getWidth() || y >= img.getHeight()) {
            throw new IllegalArgumentException("pixel " + x + "," + y + " outside the image");
        }
        if ((argb >>> 24) != 0xFF && Host.setArgb(img, x, y, argb)) {
            return;
        }
        javax.microedition.lcdui.Graphics g = img.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(x, y, 1, 1);
    }

    public static javax.microedition.lcdui.Image clipAndScaleImage(javax.microedition.lcdui.Image src,
            int x, int y, int width, int height, int newWidth, int newHeight) {
        if (x < 0 || y < 0 || width <= 0 || height <= 0 || x + width > src.getWidth()
                || y + height > src.getHeight() || newWidth <= 0 || newHeight <= 0) {
            throw new IllegalArgumentException("region or size");
        }
        return scaled(src, x, y, width, height, newWidth, newHeight);
    }

    // ---- pixels ------------------------------------------------------------------------

    /** Region (x, y, w, h) of src, scaled to dw x dh. */
    static javax.microedition.lcdui.Image scaled(javax.microedition.lcdui.Image src, int x, int y,
            int w, int h, int dw, int dh) {
        int[] in = new int[w * h];
        src.getRGB(in, 0, w, x, y, w, h);
        int[] out = (w == dw && h == dh) ? in : scale(in, w, h, dw, dh);
        return toImage(out, dw, dh);
    }

    /** Box-filter (shrink) / pixel-repeat (enlarge) scaling of ARGB pixels. */
    static int[] scale(int[] src, int sw, int sh, int dw, int dh) {
        int[] dst = new int[dw * dh];
        for (int dy = 0; dy < dh; dy++) {
            int y0 = dy * sh / dh;
            int y1 = Math.max(y0 + 1, (dy + 1) * sh / dh);
            for (int dx = 0; dx < dw; dx++) {
                int x0 = dx * sw / dw;
                int x1 = Math.max(x0 + 1, (dx + 1) * sw / dw);
                int a = 0;
                int r = 0;
                int g = 0;
                int b = 0;
                int n = 0;
                for (int sy = y0; sy < y1; sy++) {
                    int row = sy * sw;
                    for (int sx = x0; sx < x1; sx++) {
                        int p = src[row + sx];
                        a += (p >>> 24) & 0xFF;
                        r += (p >> 16) & 0xFF;
                        g += (p >> 8) & 0xFF;
                        b += p & 0xFF;
                        n++;
                    }
                }
                dst[dy * dw + dx] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
        return dst;
    }

    /** A mutable image when all pixels are opaque, an immutable ARGB image otherwise. */
    static javax.microedition.lcdui.Image toImage(int[] argb, int w, int h) {
        boolean opaque = true;
        for (int i = 0; i < argb.length && opaque; i++) {
            opaque = (argb[i] >>> 24) == 0xFF;
        }
        if (!opaque) {
            return javax.microedition.lcdui.Image.createRGBImage(argb, w, h, true);
        }
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(w, h);
        img.getGraphics().drawRGB(argb, 0, w, 0, 0, w, h, false);
        return img;
    }

    // ---- files -------------------------------------------------------------------------

    static byte[] readFile(String path) throws IOException {
        FileConnection fc = (FileConnection) Connector.open(Drives.toUrl(path), Connector.READ);
        try {
            if (!fc.exists() || fc.isDirectory()) {
                throw new IOException("no such file: " + path);
            }
            InputStream in = fc.openInputStream();
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    buf.write(chunk, 0, n);
                }
                return buf.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            fc.close();
        }
    }

    /** Decodes picture bytes; BMP and anything MIDP cannot read go through javax.imageio. */
    static javax.microedition.lcdui.Image decode(byte[] data) throws IOException {
        boolean bmp = data.length > 2 && data[0] == 'B' && data[1] == 'M';
        if (!bmp) {
            try {
                javax.microedition.lcdui.Image img =
                        javax.microedition.lcdui.Image.createImage(data, 0, data.length);
                if (img.getWidth() > 0 && img.getHeight() > 0) {
                    return img;
                }
            } catch (IllegalArgumentException e) {
                // try the host decoders below
            }
        }
        java.awt.image.BufferedImage bi =
                javax.imageio.ImageIO.read(new ByteArrayInputStream(data));
        if (bi == null) {
            throw new IOException("unknown picture format");
        }
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] argb = new int[w * h];
        bi.getRGB(0, 0, w, h, argb, 0, w);
        return javax.microedition.lcdui.Image.createRGBImage(argb, w, h, true);
    }

    static byte[] encodeBmp(javax.microedition.lcdui.Image img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] argb = new int[w * h];
        img.getRGB(argb, 0, w, 0, 0, w, h);
        int rowSize = (w * 3 + 3) & ~3;
        int imageSize = rowSize * h;
        byte[] out = new byte[54 + imageSize];
        out[0] = 'B';
        out[1] = 'M';
        putInt(out, 2, out.length);
        putInt(out, 10, 54);
        putInt(out, 14, 40);
        putInt(out, 18, w);
        putInt(out, 22, h);
        out[26] = 1;
        out[28] = 24;
        putInt(out, 34, imageSize);
        putInt(out, 38, 2835);
        putInt(out, 42, 2835);
        for (int y = 0; y < h; y++) {
            int pos = 54 + (h - 1 - y) * rowSize;
            for (int x = 0; x < w; x++) {
                int p = argb[y * w + x];
                out[pos++] = (byte) p;
                out[pos++] = (byte) (p >> 8);
                out[pos++] = (byte) (p >> 16);
            }
        }
        return out;
    }

    static byte[] encodeJpeg(javax.microedition.lcdui.Image img) throws IOException {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] argb = new int[w * h];
        img.getRGB(argb, 0, w, 0, 0, w, h);
        java.awt.image.BufferedImage bi =
                new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        bi.setRGB(0, 0, w, h, argb, 0, w);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (!javax.imageio.ImageIO.write(bi, "jpg", buf)) {
            throw new IOException("no JPEG encoder");
        }
        return buf.toByteArray();
    }

    private static void putInt(byte[] b, int pos, int v) {
        b[pos] = (byte) v;
        b[pos + 1] = (byte) (v >> 8);
        b[pos + 2] = (byte) (v >> 16);
        b[pos + 3] = (byte) (v >> 24);
    }
}
