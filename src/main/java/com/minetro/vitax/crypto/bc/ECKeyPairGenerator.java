package com.minetro.vitax.crypto.bc;

import com.minetro.vitax.crypto.CryptoEngine;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.ECParameterSpec;

import org.bouncycastle.jcajce.provider.asymmetric.ec.KeyPairGeneratorSpi;

/** Pair key generator implementation. Create the private and public asymmetric keys
 * based on the received domain parameters and the random generator of the CryptoEngine. */
class ECKeyPairGenerator extends KeyPairGeneratorSpi.EC
{
	/** Initialize the engine generator. */
	public ECKeyPairGenerator(CryptoEngine crypt, ECParameterSpec domainParameters) throws InvalidAlgorithmParameterException
	{
		// The domain parameters fix the curve, and every generated pair draws its randomness from
		// the CryptoEngine generator. Unsupported parameters throw here rather than at generation.
		super.initialize(domainParameters, crypt.getRNG());
	}
}
