package com.android.internal.telephony;

import android.os.IBinder;

/**
 * Stand-in for the platform's hidden ITelephony binder interface, with only what MainActivity.endCall() calls on
 * phones older than Android P. The SDK this app builds against no longer has endCall() there.
 */
public interface ITelephony {

    boolean endCall() throws android.os.RemoteException;

    abstract class Stub {
        public static ITelephony asInterface(IBinder binder) {
            // Always throws, where the platform's Stub returns a binder proxy.
            throw new UnsupportedOperationException("ITelephony is only reached before Android P");
        }
    }
}
