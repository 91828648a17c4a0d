/*
 * Static helpers over java.io.File; writeTxtToFile overwrites an existing file rather than
 * appending to it.
 */
package com.zentetor.honglinapp.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Deleting and writing text files, used for the exported BLE log.
 */
public class FileUtils {

    public static void delete(String path) {
        // The boolean result of delete is ignored, so a missing file is not reported.
        new File(path).delete();
    }

    /**
     * Writes text as UTF-8 to dirPath + fileName, creating the folder if needed and replacing
     * an existing file. dirPath ends with "/".
     */
    public static void writeTxtToFile(String text, String dirPath, String fileName) {
        new File(dirPath).mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(dirPath + fileName);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                // finally closes the stream even when write throws.
                out.close();
            }
        } catch (IOException e) {
            // Errors are only printed, so callers cannot tell whether the file was written.
            e.printStackTrace();
        }
    }
}
