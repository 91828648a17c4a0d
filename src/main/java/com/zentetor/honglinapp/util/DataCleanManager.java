/*
 * clearAllCache walks the internal and external cache folders depth first and leaves the folders
 * themselves in place.
 */
package com.zentetor.honglinapp.util;

import android.content.Context;

import java.io.File;

/**
 * Empties the app's cache folders.
 */
public class DataCleanManager {

    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static void deleteContents(File dir) {
        // getExternalCacheDir can return null without external storage, and listFiles returns null
        // for a non-folder or on an I/O error.
        if (dir == null || dir.listFiles() == null) {
            return;
        }
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                // Contents go first because File.delete fails on a non-empty folder.
                deleteContents(file);
            }
            file.delete();
        }
    }
}
