/*
 * Callback contract that reports a status code string together with an arbitrary payload object.
 */
package com.zentetor.honglinapp.Interface;

public interface BluetoothInterface {
    void onStatusListener(String stautsCode, Object obj);
}
