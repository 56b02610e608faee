package com.bravador.app.bluetooth;

/**
 * Base64 decoding of the data in RuuviTag URLs: URL-safe alphabet ('-' and '_'), padding
 * optional. Bits left over at the end that do not fill a byte are dropped, so the 9-character
 * data of the newer tags gives the same 6 bytes as the first 8 characters.
 */
public class base64 {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    /**
     * @param text URL-safe Base64 text
     * @return the decoded bytes
     * @throws IllegalArgumentException for a character outside the alphabet
     */
    public static byte[] decode(String text) {
        // padding ends the data
        int end = text.indexOf('=');
        if (end < 0) end = text.length();

        byte[] out = new byte[end * 6 / 8];
        int buffer = 0;
        int bits = 0;
        int n = 0;
        for (int i = 0; i < end; i++) {
            int value = ALPHABET.indexOf(text.charAt(i));
            if (value < 0) {
                throw new IllegalArgumentException("Invalid base64 character: " + text.charAt(i));
            }
            buffer = (buffer << 6) | value;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out[n++] = (byte) ((buffer >> bits) & 0xFF);
            }
        }
        return out;
    }
}
