/*
 * Wraps BouncyCastle's plain EC Diffie-Hellman agreement for single use. The constructor binds the
 * private key and the engine's random source, and generateSecret runs the one final phase with the
 * peer's public key and returns the shared secret.
 */
package com.minetro.vitax.crypto.bc;

import com.minetro.vitax.crypto.CryptoEngine;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import org.bouncycastle.jcajce.provider.asymmetric.ec.KeyAgreementSpi;

class ECDH extends KeyAgreementSpi.DH {

    public ECDH(CryptoEngine crypt, ECPrivateKey privateKey) throws InvalidKeyException, InvalidAlgorithmParameterException {
        super();
        engineInit(privateKey, null, crypt.getRNG());
    }

    public byte[] generateSecret(ECPublicKey publicKey) throws InvalidKeyException, IllegalStateException {
        // A null key fails here with IllegalArgumentException before the agreement phase runs.
        if (publicKey == null) {
            throw new IllegalArgumentException("Missing public key");
        }
        engineDoPhase(publicKey, true);
        return super.engineGenerateSecret();
    }
}
