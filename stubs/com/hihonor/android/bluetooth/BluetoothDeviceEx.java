package com.hihonor.android.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the OEM framework SDK's BluetoothDeviceEx, which can't be had here. It hands on to
 * the platform's BluetoothDevice.
 */
public class BluetoothDeviceEx {
    public static boolean isConnected(BluetoothDevice device) {
        return device != null && device.isConnected();
    }
}
