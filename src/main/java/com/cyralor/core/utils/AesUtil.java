package com.cyralor.core.utils;

public class AesUtil {
    /** The bytes as lower-case hex, two digits each. */
    public static String parseByte2HexStr(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (byte b : buf) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
