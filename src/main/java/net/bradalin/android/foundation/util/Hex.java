/*
 * Turns bytes into uppercase hex text, two characters per byte, high nibble first.
 */
package net.bradalin.android.foundation.util;

public class Hex {

    private static final char[] digits = "0123456789ABCDEF".toCharArray();

    private Hex() {
    }

    public static String encode(byte[] data) {
        final char[] out = new char[data.length * 2];

        for (int i = 0; i < data.length; i++) {
            // Masking turns the signed byte into 0..255, e.g. -1 becomes 255 and encodes as "FF";
            // an empty array gives an empty string.
            int b = data[i] & 0xff;
            out[i * 2] = digits[b >>> 4];
            out[i * 2 + 1] = digits[b & 0x0f];
        }

        return new String(out);
    }
}
