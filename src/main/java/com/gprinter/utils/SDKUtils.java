package com.gprinter.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SDKUtils {

    /**
     * Splits data into consecutive packets of at most size bytes; e.g. 45 bytes at 20 give
     * packets of 20, 20 and 5.
     */
    public static List<byte[]> getListByteArray(byte[] data, int size) {
        List<byte[]> list = new ArrayList<>();
        // Empty data gives an empty list; size must be positive, or the offset never advances.
        for (int offset = 0; offset < data.length; offset += size) {
            byte[] pack = new byte[Math.min(size, data.length - offset)];
            System.arraycopy(data, offset, pack, 0, pack.length);
            list.add(pack);
        }
        return list;
    }

    /**
     * A null element throws when it is unboxed.
     */
    public static byte[] convertVectorByteToBytes(Vector<Byte> data) {
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        return bytes;
    }
}
