/*
 * Decodes four raw bytes into a float.
 */
package com.garvoza.base.utils;

/**
 * 数据转换工具
 */
public final class ConvertUtils {

    private ConvertUtils() {
    }

    /** 从offset起的4个字节(低位在前)转为float */
    public static float bytesToFloat(byte[] bytes, int offset) {
        // Bytes are assembled lowest first: 00 00 80 3F become bits 0x3F800000, which is 1.0f.
        // Masking each byte with 0xFF stops a negative byte's sign bits from spreading into the
        // higher bytes.
        int bits = (bytes[offset] & 0xFF)
                | (bytes[offset + 1] & 0xFF) << 8
                | (bytes[offset + 2] & 0xFF) << 16
                | (bytes[offset + 3] & 0xFF) << 24;
        return Float.intBitsToFloat(bits);
    }
}
