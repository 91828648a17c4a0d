/*
 * A single static method computes the checksum bit by bit, without a lookup table, and returns a
 * copy of the frame with the checksum appended.
 */
package com.zentetor.honglinapp.util;

/**
 * CRC-16/MODBUS (poly 0x8005 reflected = 0xA001, init 0xFFFF, no final xor; check value of
 * "123456789" is 0x4B37). The two CRC bytes follow the frame low byte first, like the frame's
 * other 16-bit fields.
 */
public class CRC16Util {

    /**
     * Returns a new array: the frame followed by its two CRC bytes.
     */
    public static byte[] getData(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            // Masking to 0..255 keeps a negative byte from setting bits above the low eight.
            crc ^= (b & 0xFF);
            for (int i = 0; i < 8; i++) {
                // crc never exceeds 16 bits, so >> shifts in zeros here just as >>> would.
                if ((crc & 1) != 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        byte[] result = new byte[data.length + 2];
        System.arraycopy(data, 0, result, 0, data.length);
        result[data.length] = (byte) (crc & 0xFF);
        result[data.length + 1] = (byte) ((crc >> 8) & 0xFF);
        return result;
    }
}
