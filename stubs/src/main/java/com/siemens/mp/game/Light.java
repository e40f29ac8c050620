/*
 * Stand-in for the Siemens phone's com.siemens.mp.game.Light, written for this project.
 * setLightOn() switches the display backlight on. The emulator has no backlight, so the
 * state is only recorded (com.siemens.mp.Device.isBacklightOn()).
 */
package com.siemens.mp.game;

import com.siemens.mp.Device;

public class Light {

    public static void setLightOn() {
        Device.setBacklight(true);
    }
}
