/*
 * JUnit tests of RSA, DSA and certificates. One 2048-bit RSA pair is generated once for the class
 * and shared. Encryption under each padding is checked by decrypting with SunJCE or the engine,
 * and raw mode against BigInteger arithmetic. Other tests cover the streaming cipher from
 * getCipher, with padding taken from the key's algorithm name, and argument and key checks. The
 * rest cover DSA signatures verified by the SUN provider and an X.509 certificate issued with an
 * EC key and read back.
 */
package com.minetro.vitax.crypto.bc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetro.vitax.crypto.CipherEngine;
import com.minetro.vitax.crypto.CryptoEngine;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** RSA, DSA and X.509 certificates, and the RSA streaming cipher. */
class PublicKeyTest {

    private static final CryptoEngine crypt = CryptoEngine_BouncyCastle.getInstance();
    private static final byte[] message = "a short secret".getBytes(UTF_8);
    /**
     * Set once by generate before any test runs, then shared by all tests.
     */
    private static RSAPublicKey publicKey;
    private static RSAPrivateKey privateKey;

    @BeforeAll
    static void generate() throws Exception {
        KeyPair pair = crypt.generateRSAKeyPair(2048);
        publicKey = (RSAPublicKey) pair.getPublic();
        privateKey = (RSAPrivateKey) pair.getPrivate();
    }

    /** The same public key under another algorithm name, as getCipher reads the padding from it. */
    private static RSAPublicKey named(String algorithm) {
        // Returns every value of the shared key and changes only getAlgorithm, for example to
        // RSA/OAEP.
        return new RSAPublicKey() {
            public BigInteger getModulus() { return publicKey.getModulus(); }
            public BigInteger getPublicExponent() { return publicKey.getPublicExponent(); }
            public String getAlgorithm() { return algorithm; }
            public String getFormat() { return publicKey.getFormat(); }
            public byte[] getEncoded() { return publicKey.getEncoded(); }
        };
    }

    @Test
    void rsaPaddingsMatchTheJdk() throws Exception {
        assertEquals(2048, publicKey.getModulus().bitLength());
        // SunJCE decrypting the engine's output shows that a null padding gives PKCS#1 v1.5. The
        // next line checks that pkcs1 and PKCS#1 are accepted as the same padding.
        Cipher pkcs1 = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        pkcs1.init(Cipher.DECRYPT_MODE, privateKey);
        assertArrayEquals(message, pkcs1.doFinal(crypt.rsaEncrypt(publicKey, null, message)));
        assertArrayEquals(message, crypt.rsaDecrypt(privateKey, "PKCS#1", crypt.rsaEncrypt(publicKey, "pkcs1", message)));

        // The engine's OAEP must match this JDK transformation, that is, SHA-1 with MGF1.
        Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding", "SunJCE");
        oaep.init(Cipher.DECRYPT_MODE, privateKey);
        assertArrayEquals(message, oaep.doFinal(crypt.rsaEncrypt(publicKey, "OAEP", message)));
        assertArrayEquals(message, crypt.rsaDecrypt(privateKey, "oaep", crypt.rsaEncrypt(publicKey, "OAEP", message)));

        byte[] raw = crypt.rsaEncrypt(publicKey, "none", message);
        // Raw RSA is plain modular exponentiation, so the output read as an unsigned integer
        // equals message^e mod n.
        assertEquals(new BigInteger(1, message).modPow(publicKey.getPublicExponent(), publicKey.getModulus()), new BigInteger(1, raw));
        // The values are compared as BigInteger, so leading zero bytes in the decrypted output do
        // not matter.
        assertEquals(new BigInteger(1, message), new BigInteger(1, crypt.rsaDecrypt(privateKey, "raw", raw)));
    }

    @Test
    void rsaStreamingCipher() throws Exception {
        CipherEngine encrypt = crypt.getCipher(Cipher.ENCRYPT_MODE, publicKey, null, false);
        // The result of update is ignored, so the test relies on the cipher holding the first 5
        // bytes until doFinal encrypts the whole message.
        encrypt.update(message, 0, 5);
        byte[] encrypted = encrypt.doFinal(message, 5, message.length - 5);
        CipherEngine decrypt = crypt.getCipher(Cipher.DECRYPT_MODE, privateKey, null, false);
        assertArrayEquals(message, decrypt.doFinal(encrypted, 0, encrypted.length));

        // The padding is read from the key's algorithm name, here OAEP, and rsaDecrypt with OAEP
        // must recover the message.
        CipherEngine oaep = crypt.getCipher(Cipher.ENCRYPT_MODE, named("RSA/OAEP"), null, false);
        assertArrayEquals(message, crypt.rsaDecrypt(privateKey, "OAEP", oaep.doFinal(message, 0, message.length)));
    }

    @Test
    void rsaChecks() {
        // A call with no message arrays is expected to fail with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> crypt.rsaEncrypt(publicKey, null));
        assertThrows(IllegalArgumentException.class, () -> crypt.rsaDecrypt(privateKey, null));
        assertThrows(NoSuchPaddingException.class, () -> crypt.rsaEncrypt(publicKey, "PSS", message));
        // RSA/ECB/OAEP as an algorithm name is expected to be refused as an unknown padding,
        // unlike RSA/OAEP.
        assertThrows(NoSuchPaddingException.class,
                () -> crypt.getCipher(Cipher.ENCRYPT_MODE, named("RSA/ECB/OAEP"), null, false));
        // A public key for decryption, or a private key for encryption, is expected to fail with
        // InvalidKeyException.
        assertThrows(InvalidKeyException.class, () -> crypt.getCipher(Cipher.DECRYPT_MODE, publicKey, null, false));
        assertThrows(InvalidKeyException.class, () -> crypt.getCipher(Cipher.ENCRYPT_MODE, privateKey, null, false));
    }

    @Test
    void dsaKeysSign() throws Exception {
        KeyPair pair = crypt.generateDSAKeyPair(2048);
        // The DSA key size is the bit length of the prime p.
        assertEquals(2048, ((DSAPublicKey) pair.getPublic()).getParams().getP().bitLength());
        Signature signer = crypt.getSignature("SHA256withDSA");
        signer.initSign(pair.getPrivate());
        signer.update(message);
        // The SUN provider verifies a signature made through the engine's Signature object, so the
        // two implementations must agree.
        Signature verifier = Signature.getInstance("SHA256withDSA", "SUN");
        verifier.initVerify(pair.getPublic());
        verifier.update(message);
        assertTrue(verifier.verify(signer.sign()));
    }

    @Test
    void certificateIssuedByCaAndReadBack() throws Exception {
        KeyPair ca = crypt.generateECKeyPair(crypt.createECParameters("secp256r1"));
        // The time is cut to whole seconds, since X.509 validity holds no milliseconds; this lets
        // notAfter compare equal after reading back.
        Date notBefore = new Date(System.currentTimeMillis() / 1000 * 1000);
        Date notAfter = new Date(notBefore.getTime() + 86_400_000L);
        // The CA's EC key signs a certificate for the RSA public key, so the issuer key and the
        // subject key use different algorithms.
        X509Certificate certificate = crypt.generateCertificate("CN=Test CA", ca.getPrivate(), "SHA256withECDSA",
                "CN=Subject", publicKey, notBefore, notAfter, BigInteger.valueOf(42));

        X509Certificate read = (X509Certificate) crypt.readCertificate(certificate.getEncoded());
        // verify throws if the signature does not match the CA's public key, which fails the test.
        read.verify(ca.getPublic());
        assertEquals(certificate, read);
        assertEquals("CN=Subject", read.getSubjectX500Principal().getName());
        assertEquals("CN=Test CA", read.getIssuerX500Principal().getName());
        assertEquals(BigInteger.valueOf(42), read.getSerialNumber());
        assertEquals(notAfter, read.getNotAfter());
        assertEquals(publicKey, read.getPublicKey());
    }
}
