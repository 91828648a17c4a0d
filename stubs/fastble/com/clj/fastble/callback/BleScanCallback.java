// Stand-in for the FastBle library's scan callback: a small replacement written from this app's callers.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/** All methods are called on the main thread. */
public abstract class BleScanCallback {

    /** success is false when no scan could be started (no adapter, Bluetooth off, or a scan already running). */
    public abstract void onScanStarted(boolean success);

    /** Once per device (by MAC) per scan. */
    public abstract void onScanning(BleDevice bleDevice);

    /** After the rule's timeout or cancelScan(), with every device seen in this scan. */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
