/*
 * JUnit tests of the engine's digest, HMAC and PBKDF2 results. SHA-256 is checked against a fixed
 * expected value, the other digests against the JDK's SUN provider, the HMACs against published
 * test vectors and PBKDF2 against SunJCE. Several checks split the input over arrays or streams,
 * to show that the parts are processed as one message.
 */
package com.minetro.vitax.crypto.bc;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.minetro.vitax.crypto.CryptoEngine;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.Test;

/** Digests, HMAC and PBKDF2, against known answers and the JDK's own providers. */
class DigestTest {

    /**
     * One shared engine from getInstance; the tests keep no other state.
     */
    private final CryptoEngine crypt = CryptoEngine_BouncyCastle.getInstance();

    private static byte[] hex(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    @Test
    void digestsOfPartsAndStreams() throws Exception {
        byte[] abc = "abc".getBytes(US_ASCII);
        byte[] expected = hex("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad");
        assertArrayEquals(expected, crypt.sha256(abc));
        // The same three bytes split into a and bc must give the same digest, so the varargs are
        // treated as one concatenated message.
        assertArrayEquals(expected, crypt.sha256("a".getBytes(US_ASCII), "bc".getBytes(US_ASCII)));
        // Streams split as ab and c must also match, which covers the InputStream form.
        assertArrayEquals(expected, crypt.sha256(new ByteArrayInputStream("ab".getBytes(US_ASCII)),
                new ByteArrayInputStream("c".getBytes(US_ASCII))));

        // The SUN provider serves as an independent reference for each of the other digests.
        assertArrayEquals(MessageDigest.getInstance("MD5", "SUN").digest(abc), crypt.md5(abc));
        assertArrayEquals(MessageDigest.getInstance("SHA-1", "SUN").digest(abc), crypt.sha1(abc));
        assertArrayEquals(MessageDigest.getInstance("SHA-224", "SUN").digest(abc), crypt.sha224(abc));
        assertArrayEquals(MessageDigest.getInstance("SHA-384", "SUN").digest(abc), crypt.sha384(abc));
        assertArrayEquals(MessageDigest.getInstance("SHA-512", "SUN").digest(abc), crypt.sha512(abc));
        byte[] sha3 = MessageDigest.getInstance("SHA3-256", "SUN").digest(abc);
        // sha3 takes its length in bits, so 256 here matches SHA3-256.
        assertArrayEquals(sha3, crypt.sha3(256, abc));
        assertArrayEquals(sha3, crypt.sha3(256, new ByteArrayInputStream(abc)));
    }

    @Test
    void hmacKnownAnswers() throws Exception {
        // RFC 2202 and RFC 4231, test case 2
        byte[] key = "Jefe".getBytes(US_ASCII);
        // The message is passed as two arrays, which every HMAC method must treat as one message.
        byte[] what = "what do ya want ".getBytes(US_ASCII);
        byte[] forNothing = "for nothing?".getBytes(US_ASCII);
        assertArrayEquals(hex("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79"), crypt.hmac1(key, what, forNothing));
        assertArrayEquals(hex("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843"),
                crypt.hmac256(key, what, forNothing));
        assertArrayEquals(hex("164b7a7bfcf819e2e395fbe73b56e0a387bd64222e831fd610270cd7ea250554"
                + "9758bf75c05a994a6d034f65f8f0e6fdcaeab1a34d4a6b4b636e070a38bce737"), crypt.hmac512(key, what, forNothing));
    }

    @Test
    void pbkdf2MatchesTheJdk() throws Exception {
        char[] password = "correct horse".toCharArray();
        byte[] salt = hex("0102030405060708");
        // The JDK takes the key length in bits, hence 40 * 8, while the engine's pbkdf2 takes 40
        // bytes.
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256", "SunJCE")
                .generateSecret(new PBEKeySpec(password, salt, 1000, 40 * 8)).getEncoded();
        assertArrayEquals(expected, crypt.pbkdf2(password, salt, 1000, 40));
    }
}
