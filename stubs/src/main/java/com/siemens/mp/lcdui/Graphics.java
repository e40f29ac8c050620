/*
 * Stand-in for the Siemens phone's com.siemens.mp.lcdui.Graphics, written for this project.
 *  - setAreaColor: fills a rectangle of the graphics' target with a colour value, alpha
 *    included, replacing the pixels (no blending) in an editable image (these hold alpha, see
 *    javax.emu.host.Host.useAlphaImages); on the screen it is blended, as drawRGB does;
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
        int[] area = new int[width * height];
        for (int i = 0; i < area.length; i++) {
            area[i] = argb;
        }
        g.drawRGB(area, 0, width, x, y, width, height, true);
    }

    public static void setLightOn() {
        com.siemens.mp.Device.setBacklight(true);
    }
}
