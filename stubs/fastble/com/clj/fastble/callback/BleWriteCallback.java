// Stand-in for the FastBle library's write callback: a small replacement written from this app's callers.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** All methods are called on the main thread. */
public abstract class BleWriteCallback {

    /** The data goes out in one write, so current and total are both 1 and justWrite is the whole data. */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
