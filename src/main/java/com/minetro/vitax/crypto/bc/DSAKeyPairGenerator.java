/*
 * DSA key pair generator, set at construction to the given key size with the engine's shared
 * random source.
 */
package com.minetro.vitax.crypto.bc;

import com.minetro.vitax.crypto.CryptoEngine;

import org.bouncycastle.jcajce.provider.asymmetric.dsa.KeyPairGeneratorSpi;

public class DSAKeyPairGenerator extends KeyPairGeneratorSpi {

    public DSAKeyPairGenerator(CryptoEngine crypt, int keySize) {
        super();
        initialize(keySize, crypt.getRNG());
    }
}
