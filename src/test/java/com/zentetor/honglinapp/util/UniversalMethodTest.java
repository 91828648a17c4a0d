/*
 * Pins the byte helpers of UniversalMethod and CRC16Util to known values: big- and little-endian
 * int reads, bit fields taken from a packed time word and from signed bytes, and the check
 * appended to a frame.
 */
package com.zentetor.honglinapp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/**
 * The byte rules the watch protocol rests on.
 */
public class UniversalMethodTest {

    @Test
    public void bytesToIntReadsBigEndianUnsigned() {
        // The MTU reply byte 0xF4 must read as 244, not -12.
        assertEquals(244, UniversalMethod.bytesToInt(new byte[]{0, 0, 0, (byte) 0xF4}));
        // 0x64 has its top bit clear, so this word stays positive as an int.
        assertEquals(0x64DE8780, UniversalMethod.bytesToInt(new byte[]{0x64, (byte) 0xDE, (byte) 0x87, (byte) 0x80}));
    }

    @Test
    public void bytesToIntLittleReadsFourBytesAtOffset() {
        assertEquals(24, UniversalMethod.bytesToIntLittle(new byte[]{0x18, 0x00, 0x00, 0x00}, 0));
        // Offset 1 reads 10 27 00 00, which is 0x2710 = 10000; the leading byte is skipped.
        assertEquals(10000, UniversalMethod.bytesToIntLittle(new byte[]{0x00, 0x10, 0x27, 0x00, 0x00}, 1));
        // Each byte is taken unsigned: F4 F4 gives 0xF4F4 = 62708, with no sign extension.
        assertEquals(0xF4F4, UniversalMethod.bytesToIntLittle(new byte[]{(byte) 0xF4, (byte) 0xF4, 0, 0}, 0));
    }

    @Test
    public void getBitsUnpacksTheTimeWord() {
        // 2025-03-15 08:30 packed as year-2000<<26 | month<<22 | day<<17 | hour<<12 | minute<<6.
        int time = UniversalMethod.bytesToInt(new byte[]{0x64, (byte) 0xDE, (byte) 0x87, (byte) 0x80});
        // The year field is 0x64DE8780 >> 26, that is 0x64 >> 2 = 25.
        assertEquals(25, UniversalMethod.getBits(time, 26, 6));
        assertEquals(3, UniversalMethod.getBits(time, 22, 4));
        assertEquals(15, UniversalMethod.getBits(time, 17, 5));
        assertEquals(8, UniversalMethod.getBits(time, 12, 5));
        assertEquals(30, UniversalMethod.getBits(time, 6, 6));
        // A year of 32 or more sets the sign bit of the word.
        assertEquals(40, UniversalMethod.getBits(40 << 26, 26, 6));
    }

    @Test
    public void getBitsReadsSwitchFlagsFromSignedBytes() {
        // Switch row i is bit 7-i of the byte: 0x80 turns on row 0 only, 0x40 row 1 only.
        byte b = (byte) 0x80;
        // (byte) 0x80 is -128; bit 7 must still read 1 after widening.
        assertEquals(1, UniversalMethod.getBits(b, 7, 1));
        assertEquals(0, UniversalMethod.getBits(b, 6, 1));
        assertEquals(1, UniversalMethod.getBits((byte) 0x40, 6, 1));
        assertEquals(0, UniversalMethod.getBits((byte) 0x40, 0, 1));
    }

    @Test
    public void crc16AppendsModbusCheckLowByteFirst() {
        byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
        byte[] framed = CRC16Util.getData(data);
        assertEquals(data.length + 2, framed.length);
        // CRC-16/MODBUS check value 0x4B37.
        assertEquals(0x37, framed[9] & 0xFF);
        assertEquals(0x4B, framed[10] & 0xFF);
        // The data bytes stand unchanged ahead of the two check bytes.
        byte[] body = new byte[data.length];
        System.arraycopy(framed, 0, body, 0, data.length);
        assertArrayEquals(data, body);
    }
}
