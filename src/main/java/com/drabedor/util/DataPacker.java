/*
 * Reads and writes little-endian integers and null-terminated strings at explicit offsets in byte
 * arrays. Wider values are built from narrower ones: putIntelLong calls putIntelInt, which calls
 * putIntelShort. The string writers return the offset after the written bytes, as Copy.copyBytes
 * does, so a caller can keep one running position. No method checks for space, so writing past the
 * array end throws an index exception.
 */
package com.drabedor.util;

import java.nio.charset.StandardCharsets;

/**
 * Packs and unpacks values in little-endian (Intel) byte order.
 */
public class DataPacker {

    /**
     * Unpack a 16-bit value.
     *
     * @param buf buffer to unpack from
     * @param pos offset of the value
     * @return int unsigned 16-bit value
     */
    public static int getIntelShort(byte[] buf, int pos) {
        // Masking with 0xFF stops sign bits from spreading: bytes 0x34, 0x12 give 0x1234, and
        // 0xFF, 0xFF give 65535, not -1.
        return (buf[pos] & 0xFF) | ((buf[pos + 1] & 0xFF) << 8);
    }

    /**
     * Unpack a 32-bit value.
     *
     * @param buf buffer to unpack from
     * @param pos offset of the value
     * @return int
     */
    public static int getIntelInt(byte[] buf, int pos) {
        // The high half shifted by 16 fills bit 31, so values from 0x80000000 up come back
        // negative; status 0xC000006D is one of them.
        return getIntelShort(buf, pos) | (getIntelShort(buf, pos + 2) << 16);
    }

    /**
     * Pack a 16-bit value.
     *
     * @param val value to pack
     * @param buf buffer to pack to
     * @param pos offset to pack at
     */
    public static void putIntelShort(int val, byte[] buf, int pos) {
        // Only the low 16 bits of val are stored.
        buf[pos] = (byte) val;
        buf[pos + 1] = (byte) (val >> 8);
    }

    /**
     * Pack a 32-bit value.
     *
     * @param val value to pack
     * @param buf buffer to pack to
     * @param pos offset to pack at
     */
    public static void putIntelInt(int val, byte[] buf, int pos) {
        putIntelShort(val, buf, pos);
        putIntelShort(val >> 16, buf, pos + 2);
    }

    /**
     * Pack a 64-bit value.
     *
     * @param val value to pack
     * @param buf buffer to pack to
     * @param pos offset to pack at
     */
    public static void putIntelLong(long val, byte[] buf, int pos) {
        putIntelInt((int) val, buf, pos);
        putIntelInt((int) (val >> 32), buf, pos + 4);
    }

    /**
     * Pack a string as single-byte characters.
     *
     * @param str           string to pack
     * @param buf           buffer to pack to
     * @param pos           offset to pack at
     * @param nullTerminate add a null byte after the string
     * @return int          offset of the next byte after the string
     */
    public static int putString(String str, byte[] buf, int pos, boolean nullTerminate) {
        // Characters outside ISO-8859-1 are encoded as '?'.
        return putBytes(str.getBytes(StandardCharsets.ISO_8859_1), buf, pos, nullTerminate ? 1 : 0);
    }

    /**
     * Pack a string as UTF-16LE characters.
     *
     * @param str           string to pack
     * @param buf           buffer to pack to
     * @param pos           offset to pack at
     * @param nullTerminate add a null character after the string
     * @return int          offset of the next byte after the string
     */
    public static int putUnicodeString(String str, byte[] buf, int pos, boolean nullTerminate) {
        // "ab" takes four bytes plus a two-byte null, so the result is pos + 6.
        return putBytes(str.getBytes(StandardCharsets.UTF_16LE), buf, pos, nullTerminate ? 2 : 0);
    }

    private static int putBytes(byte[] bytes, byte[] buf, int pos, int nulls) {
        pos = Copy.copyBytes(bytes, 0, buf, pos, bytes.length);
        // nulls is 1 for a single-byte string, 2 for UTF-16 and 0 for no terminator.
        for (int i = 0; i < nulls; i++) {
            buf[pos++] = 0;
        }
        return pos;
    }
}
