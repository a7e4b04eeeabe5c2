package com.minetro.vitax.crypto.bc;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

import org.bouncycastle.jcajce.provider.symmetric.DES;

/** Computing a RETAIL MAC Keyed message authentication code. Request
 * the operation to create a valida mac, that implement the crypt DES
 * utility extended with the KEYs using the ISO 9797 algorithm 3 MAC. */
class RetailMac extends DES.DES9797Alg3
{
	/** Initialize the engine to operation generating RETAIL-MAC with
	 * the candidate key used. */
	public RetailMac(SecretKey key) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		engineInit(key, null);
	}

	/** Update the engine to run operation of the message to create the
	 * RETAIL-MAC code.
	 * @param data Message to hash */
	public void update(byte[] data, int offset, int length)
	{
		// Feeds only data from offset for length bytes. Calls may repeat, and the parts are MACed
		// as one message.
		engineUpdate(data, offset, length);
	}

	/** Finalize and calculate the RETAIL-MAC */
	public byte[] doFinal()
	{
		// Yields 8 bytes, one DES block, and resets the MAC for the next message under the same
		// key.
		return engineDoFinal();
	}
}
