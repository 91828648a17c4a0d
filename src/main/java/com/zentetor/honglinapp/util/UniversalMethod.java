/*
 * Static helpers. The only shared state is lastClickTime, which isFastClick reads and writes for
 * every caller in the process. The byte readers decode integers from watch packets and
 * bytes2String formats them for logs. The file helpers create folders under the app's files
 * directory and read whole files.
 */
package com.zentetor.honglinapp.util;

import android.content.Context;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.TimeZone;

/**
 * Small shared helpers: unit conversion, byte and bit reading for the watch protocol, JSON check,
 * tap debounce, app folders and files.
 */
public class UniversalMethod {

    /**
     * Time of the last tap isFastClick let through. It starts at 0, so the first tap always
     * passes.
     */
    private static long lastClickTime = 0;

    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds the result: 3 dp at density 2.75 is 8.25 and gives 8,
        // while 2 dp at 2.75 is 5.5 and gives 6.
        return (int) (dp * density + 0.5f);
    }

    /**
     * count bits of value starting at bit start, bit 0 being the least significant. For example,
     * getBits(0x80, 7, 1) is 1 and getBits(25 << 26, 26, 6) is 25.
     */
    public static int getBits(int value, int start, int count) {
        return (value >> start) & ((1 << count) - 1);
    }

    /**
     * Big-endian, each byte unsigned: {0, 0, 0, (byte) 0xF4} gives 244.
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Each byte shifts the earlier ones up 8 bits, so only the last four bytes of a longer
            // array remain. An empty array gives 0.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * Four bytes from offset, little-endian: {0x18, 0, 0, 0} gives 24.
     */
    public static int bytesToIntLittle(byte[] src, int offset) {
        // Masking with 0xFF keeps a negative byte from sign-extending into the higher bits.
        return (src[offset] & 0xFF)
                | ((src[offset + 1] & 0xFF) << 8)
                | ((src[offset + 2] & 0xFF) << 16)
                | ((src[offset + 3] & 0xFF) << 24);
    }

    /**
     * True when json is a JSON object, the form every caller then parses.
     */
    public static boolean isGoodJson(String json) {
        try {
            return JsonParser.parseString(json).isJsonObject();
        } catch (JsonParseException e) {
            return false;
        }
    }

    /**
     * True when the previous accepted tap was less than 500 ms ago; such a tap is to be ignored.
     */
    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        // Rejected taps do not update lastClickTime. With taps every 300 ms, the ones at 0, 600
        // and 1200 ms pass.
        if (now - lastClickTime < 500) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * Hex dump for the BLE log, e.g. "A3 00 00 00 04 00 ".
     */
    public static String bytes2String(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Path of the folder dirName inside the app's files folder, created if needed.
     */
    public static String isExistDir(Context context, String dirName) throws IOException {
        File dir = new File(context.getFilesDir(), dirName);
        // If a file already sits at this path, mkdirs fails and the method throws instead of
        // returning the path.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir.getAbsolutePath());
        }
        return dir.getAbsolutePath();
    }

    public static byte[] doRead(File file) throws IOException {
        // The buffer is sized from file.length() before reading, so an empty file gives an empty
        // array. The loop repeats because read may return fewer bytes than asked for.
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    throw new IOException("unexpected end of " + file.getAbsolutePath());
                }
                read += n;
            }
        } finally {
            in.close();
        }
        return data;
    }

    /**
     * The phone's current offset from UTC in whole hours, e.g. 8 for UTC+8.
     */
    public static int getCurrentTimeZone() {
        // Integer division drops partial hours: UTC+5:30 gives 5 and UTC-3:30 gives -3. Taking the
        // offset at the current instant includes daylight saving.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
    }
}
