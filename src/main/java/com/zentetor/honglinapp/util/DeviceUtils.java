/*
 * Thin static wrappers over android.os.Build fields; getDeviceBoard returns Build.BOARD.
 */
package com.zentetor.honglinapp.util;

import android.os.Build;

/**
 * The phone's build identity, e.g. manufacturer "samsung" and device name "m30s".
 */
public class DeviceUtils {

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    public static String getDeviceBoard() {
        return Build.BOARD;
    }
}
