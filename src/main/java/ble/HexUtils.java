/*
 * Converts between hex text and bytes and joins byte arrays; the constants and the length-prefixed
 * identifier are built with it.
 */
package ble;

import java.util.Arrays;

public abstract class HexUtils {

    public static byte[] fromHex(String hexString) {

        int length = hexString.length();

        // Odd lengths are rejected because each byte needs two digits.
        if (length % 2 == 1) {

            throw new IllegalArgumentException("Hex string must have even number of characters");
        }

        byte[] out = new byte[length / 2];

        for (int i = 0; i < length; i += 2) {

            // The high digit is shifted left four bits and the low digit added; for example, "6D"
            // gives 6<<4 + 13 = 109, stored as byte 0x6D.
            out[i / 2] = (byte)
                    ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
        }

        return out;
    }

    public static byte[] concat(byte[] first, byte[]... rest) {

        int totalLength = first.length;

        for (byte[] array : rest) {

            totalLength += array.length;
        }

        // copyOf sizes the result to the total length and already holds first, so the copying
        // below starts at offset first.length.
        byte[] result = Arrays.copyOf(first, totalLength);

        int offset = first.length;

        for (byte[] array : rest) {

            System.arraycopy(array, 0, result, offset, array.length);

            offset += array.length;
        }

        return result;
    }

    public static String toHex(byte[] bytes) {

        char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

        char[] hex = new char[2 * bytes.length];

        for (int i = 0; i < bytes.length; i++) {

            // Masking maps a negative byte to 0-255 before it indexes the digit table; for
            // example, byte -1 becomes 255, which gives "FF" in uppercase.
            int b = bytes[i] & 0xFF;

            hex[2 * i] = digits[b >>> 4];
            hex[2 * i + 1] = digits[b & 0x0F];
        }

        return new String(hex);
    }
}
