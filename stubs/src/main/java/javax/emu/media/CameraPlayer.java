/*
 * Part of the JSR-135 stand-ins of the emulated Siemens phone, written for this project (host
 * side). Player of "capture://video" (the camera) with a VideoControl:
 *  - USE_DIRECT_VIDEO on a Canvas: while the player is started and the video visible, the
 *    viewfinder (CameraScene, 320x240 source) is drawn over that canvas at the display
 *    location and size, about 8 times a second (through emu.host.DisplayHook);
 *  - getSnapshot(type) encodes the current picture: "encoding=png" (default), "encoding=jpeg"
 *    or "encoding=bmp", optional "&width=..&height=..".
 */
package javax.emu.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

import javax.emu.host.DisplayHook;

public class CameraPlayer extends BasePlayer {

    private static final int SOURCE_WIDTH = 320;
    private static final int SOURCE_HEIGHT = 240;

    private final Camera camera = new Camera();

    public CameraPlayer() {
        super("video/x-camera");
        addControl(camera);
    }

    protected void doStart() {
        camera.startFrames();
    }

    protected void doStop() {
        camera.stopFrames();
    }

    protected void doClose() {
        camera.stopFrames();
        DisplayHook.removeOverlay(camera);
    }

    /** The VideoControl and the viewfinder overlay. */
    private final class Camera implements VideoControl, DisplayHook.Overlay, Runnable {

        private Canvas canvas;
        private int x;
        private int y;
        private int width = SOURCE_WIDTH;
        private int height = SOURCE_HEIGHT;
        private boolean fullScreen;
        private boolean visible;
        private Thread frames;

        public Object initDisplayMode(int mode, Object arg) {
            synchronized (CameraPlayer.this) {
                checkRealized();
                if (canvas != null) {
                    throw new IllegalStateException("display mode already set");
                }
                if (mode != USE_DIRECT_VIDEO) {
                    throw new IllegalArgumentException("only USE_DIRECT_VIDEO is supported");
                }
                if (!(arg instanceof Canvas)) {
                    throw new IllegalArgumentException("USE_DIRECT_VIDEO needs a Canvas");
                }
                canvas = (Canvas) arg;
                // the picture fits the canvas, keeping its 4:3 shape
                int cw = canvas.getWidth();
                int ch = canvas.getHeight();
                if (cw * SOURCE_HEIGHT < ch * SOURCE_WIDTH) {
                    width = cw;
                    height = cw * SOURCE_HEIGHT / SOURCE_WIDTH;
                } else {
                    height = ch;
                    width = ch * SOURCE_WIDTH / SOURCE_HEIGHT;
                }
                DisplayHook.addOverlay(this);
                return null;
            }
        }

        public void setDisplayLocation(int newX, int newY) {
            synchronized (CameraPlayer.this) {
                checkDirect();
                x = newX;
                y = newY;
            }
            refresh();
        }

        public void setDisplaySize(int w, int h) throws MediaException {
            synchronized (CameraPlayer.this) {
                checkDirect();
                if (w <= 0 || h <= 0) {
                    throw new IllegalArgumentException("size " + w + "x" + h);
                }
                width = w;
                height = h;
                fullScreen = false;
            }
            refresh();
        }

        public void setDisplayFullScreen(boolean full) throws MediaException {
            synchronized (CameraPlayer.this) {
                checkDirect();
                fullScreen = full;
            }
            refresh();
        }

        public void setVisible(boolean show) {
            synchronized (CameraPlayer.this) {
                checkDirect();
                visible = show;
            }
            refresh();
        }

        public int getDisplayWidth() {
            synchronized (CameraPlayer.this) {
                checkDirect();
                return fullScreen ? canvas.getWidth() : width;
            }
        }

        public int getDisplayHeight() {
            synchronized (CameraPlayer.this) {
                checkDirect();
                return fullScreen ? canvas.getHeight() : height;
            }
        }

        public byte[] getSnapshot(String type) throws MediaException {
            // This stub makes no permission check, so a snapshot is always allowed here, unlike
            // JSR-135, where getSnapshot throws SecurityException when the caller lacks the
            // permission to take a snapshot.
            checkRealized();
            String format = param(type, "encoding", "png").toLowerCase();
            int w = intParam(type, "width", SOURCE_WIDTH);
            int h = intParam(type, "height", SOURCE_HEIGHT);
            int[] px = CameraScene.render(w, h, System.currentTimeMillis());
            java.awt.image.BufferedImage bi =
                    new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
            bi.setRGB(0, 0, w, h, px, 0, w);
            String writer;
            if (format.equals("png")) {
                writer = "png";
            } else if (format.equals("jpeg") || format.equals("jpg")) {
                writer = "jpg";
            } else if (format.equals("bmp")) {
                writer = "bmp";
            } else {
                throw new MediaException("unsupported snapshot encoding " + format);
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try {
                if (!javax.imageio.ImageIO.write(bi, writer, buf)) {
                    throw new MediaException("no " + format + " encoder");
                }
            } catch (IOException e) {
                throw new MediaException(e.getMessage());
            }
            return buf.toByteArray();
        }

        /** Overlay: draws the viewfinder over the canvas it was given. */
        public void paint(Graphics g, Displayable current) {
            int px;
            int py;
            int w;
            int h;
            synchronized (CameraPlayer.this) {
                if (current != canvas || canvas == null || !visible || state != STARTED) {
                    return;
                }
                px = fullScreen ? 0 : x;
                py = fullScreen ? 0 : y;
                w = fullScreen ? canvas.getWidth() : width;
                h = fullScreen ? canvas.getHeight() : height;
            }
            if (w <= 0 || h <= 0) {
                return;
            }
            int[] frame = CameraScene.render(w, h, System.currentTimeMillis());
            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
            g.drawImage(Image.createRGBImage(frame, w, h, false), px, py,
                    Graphics.TOP | Graphics.LEFT);
        }

        void startFrames() {
            if (frames == null) {
                frames = new Thread(this, "viewfinder");
                frames.setDaemon(true);
                frames.start();
            }
        }

        void stopFrames() {
            frames = null;
            CameraPlayer.this.notifyAll();
            refresh();
        }

        /** Frame thread: asks for a repaint of the viewfinder area, 8 times a second. */
        public void run() {
            Thread me = Thread.currentThread();
            while (true) {
                synchronized (CameraPlayer.this) {
                    if (frames != me) {
                        return;
                    }
                    try {
                        CameraPlayer.this.wait(125);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (frames != me) {
                        return;
                    }
                }
                refresh();
            }
        }

        private void refresh() {
            Canvas c = canvas;
            if (c != null) {
                c.repaint();
            }
        }

        private void checkDirect() {
            checkOpen();
            if (canvas == null) {
                throw new IllegalStateException("initDisplayMode was not called");
            }
        }
    }

    private static String param(String type, String name, String dflt) {
        if (type == null) {
            return dflt;
        }
        String key = name + "=";
        int i = type.indexOf(key);
        if (i < 0) {
            return dflt;
        }
        int end = type.indexOf('&', i);
        return type.substring(i + key.length(), end < 0 ? type.length() : end).trim();
    }

    private static int intParam(String type, String name, int dflt) {
        String v = param(type, name, null);
        if (v == null) {
            return dflt;
        }
        try {
            int n = Integer.parseInt(v);
            if (n <= 0 || n > 2048) {
                throw new IllegalArgumentException(name + "=" + v);
            }
            return n;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(name + "=" + v);
        }
    }
}
