// Stand-in for the FastBle library's device record: a small replacement written from this app's callers.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/** A remote device as seen by a scan (or made from a MAC). Two BleDevices are equal when their MACs are. */
public class BleDevice {

    private final BluetoothDevice device;
    private final String name;
    private final byte[] scanRecord;
    private final int rssi;

    public BleDevice(BluetoothDevice device, String name, byte[] scanRecord, int rssi) {
        this.device = device;
        this.name = name;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** May be null. */
    public String getName() {
        return name;
    }

    public String getMac() {
        return device.getAddress();
    }

    /** The raw advertisement bytes; empty (not null) when there were none. */
    public byte[] getScanRecord() {
        return scanRecord;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BleDevice && getMac().equals(((BleDevice) o).getMac());
    }

    @Override
    public int hashCode() {
        return getMac().hashCode();
    }
}
