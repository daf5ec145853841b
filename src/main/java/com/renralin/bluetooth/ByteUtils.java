/*
 * Converts between byte arrays and uppercase hexadecimal text, two characters per byte.
 */
package com.renralin.bluetooth;

public class ByteUtils {
    public static byte[] stringToBytes(String str) {
        // An odd-length string returns an empty array. A non-hex pair makes parseInt throw.
        if ((str.length() % 2) != 0)
            return new byte[0];
        byte[] result = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i += 2) {
            String pair = "" + str.charAt(i) + str.charAt(i + 1);
            // Example: "FF" parses to 255, which the cast stores as -1.
            result[i / 2] = (byte) Integer.parseInt(pair, 16);
        }
        return result;
    }

    public static String byteToString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; ++i) {
            // Masking with 255 keeps negatives unsigned, so -1 gives "FF". Single digits are
            // padded, so 10 gives "0A".
            String hex = Integer.toHexString(bytes[i] & 255).toUpperCase();
            if (hex.length() < 2) {
                sb.append("0" + hex);
            } else {
                sb.append(hex);
            }
        }
        return sb.toString();
    }
}
