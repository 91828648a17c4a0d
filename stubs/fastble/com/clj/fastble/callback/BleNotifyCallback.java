// Stand-in for the FastBle library's notify callback: a small replacement written from this app's callers.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** All methods are called on the main thread. */
public abstract class BleNotifyCallback {

    /** The characteristic's CCCD was written with ENABLE_NOTIFICATION_VALUE. */
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    /** One notification of the characteristic, with its value. */
    public abstract void onCharacteristicChanged(byte[] data);
}
