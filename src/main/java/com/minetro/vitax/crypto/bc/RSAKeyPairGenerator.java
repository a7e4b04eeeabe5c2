package com.minetro.vitax.crypto.bc;

import com.minetro.vitax.crypto.CryptoEngine;

import org.bouncycastle.jcajce.provider.asymmetric.rsa.KeyPairGeneratorSpi;

/** Pair key generator implementation. Create the private and public asymmetric keys
 * based on the received key size and the random generator of the CryptoEngine. */
class RSAKeyPairGenerator extends KeyPairGeneratorSpi
{
	/** Initialize the engine generator. */
	public RSAKeyPairGenerator(CryptoEngine crypt, int keySize)
	{
		// keySize is in bits; for example, 2048 gives a 256-byte modulus. Randomness comes from
		// the CryptoEngine generator.
		super.initialize(keySize, crypt.getRNG());
	}
}
