/*
 * Returns the MD5 digest of a string as 32 lowercase hex characters.
 */
package com.caldato.baseapp.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    public static String getMd5Hash(String text) {
        String digest = text;
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(text.getBytes());
            byte[] bytes = m.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xFF turns the signed byte into 0..255. The loop then pads single
                // digits, so byte 0x0a becomes "0a" rather than "a".
                String hex = Integer.toHexString(0xFF & b);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                hexString.append(hex);
            }
            digest = hexString.toString();
        } catch (NoSuchAlgorithmException ex) {
        }

        // If the MD5 algorithm is unavailable, digest still holds the input text, which is
        // returned unchanged.
        return digest;
    }
}
