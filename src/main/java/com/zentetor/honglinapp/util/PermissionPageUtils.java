/*
 * Keeps a Context and opens this app's system details page through an intent whose package URI
 * comes from that context's package name.
 */
package com.zentetor.honglinapp.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens the system page of this app, where its permissions are granted.
 */
public class PermissionPageUtils {
    private Context mContext;

    public PermissionPageUtils(Context context) {
        this.mContext = context;
    }

    public void jumpPermissionPage() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
        mContext.startActivity(intent);
    }
}
