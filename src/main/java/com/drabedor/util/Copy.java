/*
 * Copies a byte range with System.arraycopy and returns the destination offset just past the copy,
 * so packing calls can chain on one running position.
 */
package com.drabedor.util;

/**
 * Byte array copy helper.
 */
public class Copy {

    /**
     * Copy bytes from one array to another.
     *
     * @param src       source array
     * @param srcOffset offset in the source array
     * @param dst       destination array
     * @param dstOffset offset in the destination array
     * @param len       number of bytes to copy
     * @return int      offset of the next byte after the copied bytes in the destination
     */
    public static int copyBytes(byte[] src, int srcOffset, byte[] dst, int dstOffset, int len) {
        System.arraycopy(src, srcOffset, dst, dstOffset, len);
        // For example, copyBytes(src, 0, dst, 4, 4) returns 8.
        return dstOffset + len;
    }
}
