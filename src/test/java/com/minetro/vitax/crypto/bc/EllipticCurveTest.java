/*
 * JUnit tests of the engine's elliptic-curve support. They cover creating domain parameters by
 * name and from an ASN.1 encoding made by the JDK, and rebuilding keys. They also cover deriving a
 * public key from a private one on prime and binary curves, ECDSA over arrays and streams, and the
 * digest chosen by key length. ECDH is compared with the SunEC provider. Keys are generated fresh
 * in each test through one engine instance.
 */
package com.minetro.vitax.crypto.bc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetro.vitax.crypto.CryptoEngine;
import com.minetro.vitax.crypto.ECNamedParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

import org.junit.jupiter.api.Test;

/** EC parameters, keys, ECDSA and ECDH. */
class EllipticCurveTest {

    private final CryptoEngine crypt = CryptoEngine_BouncyCastle.getInstance();

    private KeyPair keyPair(String curve) throws Exception {
        // Each call creates parameters for the named curve and generates a new pair on them.
        return crypt.generateECKeyPair(crypt.createECParameters(curve));
    }

    @Test
    void parametersByNameAndFromTheirEncoding() throws Exception {
        ECParameterSpec p256 = crypt.createECParameters("secp256r1");
        // The cast expects a named curve to come back as an ECNamedParameterSpec that carries the
        // name it was created with.
        assertEquals("secp256r1", ((ECNamedParameterSpec) p256).getName());
        assertEquals(256, p256.getOrder().bitLength());
        assertEquals("curve25519", ((ECNamedParameterSpec) crypt.createECParameters("curve25519")).getName());

        AlgorithmParameters reference = AlgorithmParameters.getInstance("EC", "SunEC");
        reference.init(new ECGenParameterSpec("secp384r1"));
        // SunEC encodes the secp384r1 parameters. Decoding them through the engine must give the
        // same group order as creating the curve by name.
        ECParameterSpec decoded = crypt.createECParameters(reference.getEncoded(), "ASN.1");
        assertEquals(crypt.createECParameters("secp384r1").getOrder(), decoded.getOrder());
    }

    @Test
    void parameterChecks() throws Exception {
        // An unknown curve name is expected to fail with InvalidKeySpecException. Malformed ASN.1
        // is expected to fail with InvalidParameterSpecException, whose cause is an IOException.
        assertThrows(InvalidKeySpecException.class, () -> crypt.createECParameters("secp999r1"));
        InvalidParameterSpecException malformed = assertThrows(InvalidParameterSpecException.class,
                () -> crypt.createECParameters(new byte[]{0x30, 0x03, 0x01, 0x02}, "ASN.1"));
        assertInstanceOf(IOException.class, malformed.getCause());
    }

    @Test
    void keysGeneratedBuiltAndRead() throws Exception {
        KeyPair pair = keyPair("secp256r1");
        ECPrivateKey privateKey = (ECPrivateKey) pair.getPrivate();
        ECPublicKey publicKey = (ECPublicKey) pair.getPublic();

        // toByteArray may already start with a zero sign byte. Prepending one more zero checks
        // that createPrivateKey reads the bytes as unsigned and ignores leading zeros.
        byte[] s = privateKey.getS().toByteArray();
        byte[] withLeadingZero = new byte[s.length + 1];
        System.arraycopy(s, 0, withLeadingZero, 1, s.length);
        assertEquals(privateKey.getS(), crypt.createPrivateKey(withLeadingZero, privateKey.getParams()).getS());

        // Deriving W from s must reproduce the generated public point, and reading the X.509
        // encoding back must keep the same point.
        assertEquals(publicKey.getW(), crypt.createPublicKey(privateKey).getW());
        ECPublicKey read = (ECPublicKey) crypt.createPublicKey("EC", new X509EncodedKeySpec(publicKey.getEncoded()));
        assertEquals(publicKey.getW(), read.getW());
    }

    @Test
    void publicKeyDerivedOnBinaryCurves() throws Exception {
        // sect163k1 has a pentanomial field and sect233k1 a trinomial one.
        for (String curve : new String[]{"sect163k1", "sect233k1"}) {
            // Each curve checks that createPublicKey's point multiplication also works over a
            // binary field.
            KeyPair pair = keyPair(curve);
            assertEquals(((ECPublicKey) pair.getPublic()).getW(), crypt.createPublicKey((ECPrivateKey) pair.getPrivate()).getW(), curve);
        }
    }

    @Test
    void ecdsaSignAndVerify() throws Exception {
        KeyPair pair = keyPair("secp256r1");
        byte[] message = "signed text".getBytes(UTF_8);
        byte[] signature = crypt.ecdsaSign((ECPrivateKey) pair.getPrivate(), message);
        ECPublicKey publicKey = (ECPublicKey) pair.getPublic();
        // Signing arrays and verifying a stream checks that both input forms feed the same digest.
        // A different message must fail.
        assertTrue(crypt.ecdsaVerify(signature, publicKey, new ByteArrayInputStream(message)));
        assertFalse(crypt.ecdsaVerify(signature, publicKey, "other text".getBytes(UTF_8)));

        byte[] streamed = crypt.ecdsaSign((ECPrivateKey) pair.getPrivate(), new ByteArrayInputStream(message));
        // The reverse direction: a signature made over a stream must verify against the same bytes
        // split over two arrays.
        assertTrue(crypt.ecdsaVerify(streamed, publicKey, "signed ".getBytes(UTF_8), "text".getBytes(UTF_8)));
    }

    @Test
    void ecdsaHashFollowsTheKeyLength() throws Exception {
        // secp192r1 also maps to SHA224, since getEcdsaHashLength returns the shortest length not
        // below 192. secp521r1 exceeds 384 and gets SHA512.
        String[][] cases = {{"secp192r1", "SHA224"}, {"secp224r1", "SHA224"}, {"secp256r1", "SHA256"},
                {"secp384r1", "SHA384"}, {"secp521r1", "SHA512"}};
        byte[] message = "hashed by key length".getBytes(UTF_8);
        for (String[] c : cases) {
            KeyPair pair = keyPair(c[0]);
            // A verifier with the expected digest accepts the engine's signature only if the
            // engine hashed the message with that digest.
            Signature verifier = crypt.getSignature(c[1] + "withECDSA");
            verifier.initVerify(pair.getPublic());
            verifier.update(message);
            assertTrue(verifier.verify(crypt.ecdsaSign((ECPrivateKey) pair.getPrivate(), message)), c[0]);
        }
    }

    @Test
    void ecdhMatchesTheJdk() throws Exception {
        // Both pairs come from SunEC, so the engine's ecdh is tested on keys it did not create.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "SunEC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair alice = generator.generateKeyPair();
        KeyPair bob = generator.generateKeyPair();
        KeyAgreement reference = KeyAgreement.getInstance("ECDH", "SunEC");
        reference.init(alice.getPrivate());
        reference.doPhase(bob.getPublic(), true);

        // The secret from alice's private key and bob's public key must be identical in both
        // implementations.
        assertArrayEquals(reference.generateSecret(), crypt.ecdh((ECPrivateKey) alice.getPrivate(), (ECPublicKey) bob.getPublic()));
    }
}
