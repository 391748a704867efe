/*
 * Static byte helpers: hex text with single spaces between bytes, a Vector of boxed bytes unboxed
 * into an array, and a slice over a half-open range.
 */
package helper;

import java.util.Arrays;
import java.util.Vector;

public class ByteUtils {

    public static String toHexString(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xFF keeps negative bytes at two digits, so -1 prints as FF.
            hex.append(String.format("%02X ", b & 0xFF));
        }
        return hex.toString().trim();
    }

    public static byte[] toBytes(Vector<Byte> data) {
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        return bytes;
    }

    public static byte[] copyRange(byte[] data, int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }
}
