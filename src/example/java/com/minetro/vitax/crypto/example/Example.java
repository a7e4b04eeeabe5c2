/*
 * Command-line demo that takes the UTF-8 bytes of the first argument and prints the engine's name,
 * their SHA-256 digest and an HMAC-SHA256 under the second argument or a fixed default key. It
 * then prints an ECDSA signature made with a freshly generated P-256 key pair, and whether that
 * signature verifies against the pair's public key. Every byte value is printed as hex.
 */
package com.minetro.vitax.crypto.example;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.minetro.vitax.crypto.CryptoEngine;
import com.minetro.vitax.crypto.bc.CryptoEngine_BouncyCastle;

import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.HexFormat;

/**
 * Shows a few operations of the engine on the text given on the command line: a digest, an HMAC
 * and an ECDSA signature checked with the matching public key.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Without text there is nothing to hash or sign, so the program prints its usage and exits
        // with status 2.
        if (args.length == 0) {
            System.err.println("Usage: Example <text> [hmac key]");
            System.exit(2);
        }
        byte[] text = args[0].getBytes(UTF_8);
        byte[] hmacKey = (args.length > 1 ? args[1] : "example key").getBytes(UTF_8);
        HexFormat hex = HexFormat.of();

        CryptoEngine crypt = CryptoEngine_BouncyCastle.getInstance();
        System.out.println("Engine:      " + crypt);
        System.out.println("SHA-256:     " + hex.formatHex(crypt.sha256(text)));
        System.out.println("HMAC-SHA256: " + hex.formatHex(crypt.hmac256(hmacKey, text)));

        // A new key pair is generated on each run, so the printed signature differs between runs.
        // The casts below expect the engine to return EC key types.
        KeyPair pair = crypt.generateECKeyPair(crypt.createECParameters("secp256r1"));
        byte[] signature = crypt.ecdsaSign((ECPrivateKey) pair.getPrivate(), text);
        System.out.println("ECDSA P-256: " + hex.formatHex(signature));
        System.out.println("Verified with the public key: "
                + crypt.ecdsaVerify(signature, (ECPublicKey) pair.getPublic(), text));
    }
}
