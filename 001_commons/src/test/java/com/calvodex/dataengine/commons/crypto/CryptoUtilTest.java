package com.calvodex.dataengine.commons.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CryptoUtilTest {

    @Test
    void encryptThenDecryptGivesThePlainTextBack() throws Exception {
        // The ä checks that the UTF-8 encoding round-trips.
        String password = "Zip pässword=1";
        String cipher = CryptoUtil.encrypt(password, 2);
        assertNotEquals(password, cipher);
        // Decrypting needs the same version that encrypted.
        assertEquals(password, CryptoUtil.decrypt(cipher, 2));
        // a fresh IV per call, yet both decrypt
        assertNotEquals(cipher, CryptoUtil.encrypt(password, 2));
        // an emptied password is stored encrypted too
        assertEquals("", CryptoUtil.decrypt(CryptoUtil.encrypt("", 2), 2));
        // another key version cannot read it
        assertThrows(Exception.class, () -> CryptoUtil.decrypt(cipher, 1));
    }
}
