package com.evvonia.ijugou.util;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA1 signature (RFC 2104), used to make the access token from the
 * login token and the key the server gives
 */
public class HmacSha1Signature {

    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

    /**
     * HMAC-SHA1 of data with key
     *
     * @param data
     * @param key
     * @return the signature in lowercase hex
     */
    public static String calculateRFC2104HMAC(String data, String key)
            throws NoSuchAlgorithmException, InvalidKeyException {
        Charset utf8 = Charset.forName("UTF-8");
        Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
        mac.init(new SecretKeySpec(key.getBytes(utf8), HMAC_SHA1_ALGORITHM));
        return SHA1Helper.toHex(mac.doFinal(data.getBytes(utf8)));
    }
}
