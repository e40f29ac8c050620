/*
 * Stand-in for the Siemens phone's com.siemens.mp.lcdui.Menu, written for this project.
 * getMenuBackgroundImage() gives the theme's menu background: a vertical gradient between
 * the theme's background and highlight colours, the size of a full-screen canvas.
 */
package com.siemens.mp.lcdui;

public class Menu {

    static {
        com.siemens.mp.Device.init();
    }

    private static javax.microedition.lcdui.Image background;

    public static synchronized javax.microedition.lcdui.Image getMenuBackgroundImage() {
        if (background == null) {
            int[] size = javax.emu.host.Host.fullScreenSize();
            background = gradient(size[0], size[1], Display.THEME[2], Display.THEME[0]);
        }
        return background;
    }

    private static javax.microedition.lcdui.Image gradient(int w, int h, int top, int bottom) {
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(w, h);
        javax.microedition.lcdui.Graphics g = img.getGraphics();
        for (int y = 0; y < h; y++) {
            g.setColor(mix(top, bottom, y, h > 1 ? h - 1 : 1));
            g.drawLine(0, y, w - 1, y);
        }
        return img;
    }

    static int mix(int c1, int c2, int num, int den) {
        int r = ((c1 >> 16) & 0xFF) + (((c2 >> 16) & 0xFF) - ((c1 >> 16) & 0xFF)) * num / den;
        int g = ((c1 >> 8) & 0xFF) + (((c2 >> 8) & 0xFF) - ((c1 >> 8) & 0xFF)) * num / den;
        int b = (c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * num / den;
        return (r << 16) | (g << 8) | b;
    }
}
