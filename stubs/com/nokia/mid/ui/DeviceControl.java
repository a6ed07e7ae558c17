package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API (not served by any registry): the phone's vibrator is a
 * device, so a call is only reported on standard output.
 */
public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
        System.out.println("DeviceControl.startVibra(" + frequency + ", " + duration + ")");
    }
}
