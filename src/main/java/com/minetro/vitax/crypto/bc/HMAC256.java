package com.minetro.vitax.crypto.bc;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jcajce.provider.digest.SHA256;

/** Computing a Keyed-Hash message authentication code. Request
 * the operation to create a valida hash code, that implement the HMAC
 * of the message with the SHA-256 as hash core design. */
class HMAC256 extends SHA256.HashMac
{
	/** Initialize the engine to operation generating HASH-MAC with
	 * the candidate key used. The key will used to concatenate with the HASH
	 * function in order to generate a safety DIGEST. */
	public HMAC256(byte[] key) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// SecretKeySpec rejects a null or empty key with IllegalArgumentException. No algorithm
		// parameters are needed.
		engineInit(new SecretKeySpec(key, "HMAC"), null);
	}

	/** Update the engine to run operation of the message to create the
	 * HASH-MAC code. Usually invoke several times sequential to add more message
	 * to the mac to create.
	 * @param message Message to hash */
	public void update(byte[] message)
	{
		// Repeated calls are MACed as one concatenated message; a null array throws
		// NullPointerException.
		engineUpdate(message, 0, message.length);
	}

	/** Finalize and calculate the hash mac */
	public byte[] doFinal()
	{
		// Yields 32 bytes and resets the MAC, so the same key can start a new message.
		return engineDoFinal();
	}
}
