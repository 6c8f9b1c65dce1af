package com.gprinter.utils;

public class HexUtils {

    /**
     * The bytes as hex text, e.g. {0x1B, 0x40} gives "1B 40".
     */
    public static String byte2HexStr(byte[] bytes) {
        // Null gives an empty string rather than throwing.
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // The mask keeps a negative byte to two digits: -1 gives FF.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
