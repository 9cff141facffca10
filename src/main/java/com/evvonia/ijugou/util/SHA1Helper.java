package com.evvonia.ijugou.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 of the password, which is what the app sends to the server
 */
public class SHA1Helper {

    /**
     * SHA-1 of text
     *
     * @param text
     * @return the digest in lowercase hex, 40 characters
     */
    public static String sha1(String text) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        return toHex(md.digest(text.getBytes(Charset.forName("UTF-8"))));
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
