/*
 * Stand-in for the Siemens phone's com.siemens.mp.lcdui.Graphics, written for this project.
 *  - setAreaColor: fills a rectangle of the graphics' target with a colour value, replacing
 *    the pixels (no blending). MicroEmulator's mutable images and screen are opaque, so the
 *    alpha byte of the value cannot be stored and the RGB part is written;
 *  - setLightOn: switches the display backlight on (recorded, see com.siemens.mp.Device).
 */
package com.siemens.mp.lcdui;

public class Graphics {

    private Graphics() {
    }

    public static void setAreaColor(javax.microedition.lcdui.Graphics g, int argb,
            int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int saved = g.getColor();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(x, y, width, height);
        g.setColor(saved);
    }

    public static void setLightOn() {
        com.siemens.mp.Device.setBacklight(true);
    }
}
