package com.evvonia.ijugou.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hashes the server checks and the e-mail form the register screens demand. */
@RunWith(RobolectricTestRunner.class)
public class SignatureTest {

    @Test
    public void accessTokenIsTheHmacSha1OfTheTokenKeyedWithTheKey() throws Exception {
        // RFC 2202, test case 2: data, then key; lower-case hex as the server compares it
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
                HmacSha1Signature.calculateRFC2104HMAC("what do ya want for nothing?", "Jefe"));
    }

    @Test
    public void passwordHashIsTheSha1Hex() throws Exception {
        // FIPS 180 "abc"; its bytes below 0x10 keep two digits
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SHA1Helper.sha1("abc"));
    }

    /**
     * Accepted: dots and a plus in the local part, and a domain of several parts. Rejected: no @,
     * a domain with no dot, two @, a space, a one-letter last part, and the empty string.
     */
    @Test
    public void emailValidatorTellsAddressesFromOtherText() {
        EmailValidator validator = new EmailValidator();
        assertTrue(validator.validate("user@example.com"));
        assertTrue(validator.validate("first.last+shop@mail.example.co.uk"));
        assertFalse(validator.validate("user.example.com"));
        assertFalse(validator.validate("user@example"));
        assertFalse(validator.validate("user@@example.com"));
        assertFalse(validator.validate("us er@example.com"));
        assertFalse(validator.validate("user@example.c"));
        assertFalse(validator.validate(""));
    }
}
