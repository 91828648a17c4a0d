/*
 * An Android service that refuses binding: onBind returns null, so it can only be started, never
 * bound.
 */
package com.zentetor.honglinapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The started service MainActivity launches at start-up. Nothing gives it work; it only runs
 * alongside the app.
 */
public class BackGroundService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
