/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The phone's lights are
 * a device that the emulator does not have, so this does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }
}
