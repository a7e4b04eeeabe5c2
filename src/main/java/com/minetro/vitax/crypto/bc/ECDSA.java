package com.minetro.vitax.crypto.bc;

import com.minetro.vitax.crypto.CryptoEngine;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import org.bouncycastle.jcajce.provider.asymmetric.ec.SignatureSpi;

/** DSA logic for ECDSA based algorithms on top of the BC implementation
 * but open to receive from the external Stream to adapt better on the large certificates or message
 * Implement: sign and verify. */
class ECDSA extends SignatureSpi.ecDSAnone
{
	/**
	 * Supplies the random generator for signing; verification does not use it.
	 */
	private final CryptoEngine crypt;

	public ECDSA(CryptoEngine crypt)
	{
		this.crypt = crypt;
	}

	/** Creates an ECDSA signature of the data, using the random generator of the CryptoEngine.
	 * @param key Private key
	 * @param message Message that will be sign */
	public byte[] sign(ECPrivateKey key, byte[]... message) throws InvalidKeyException, SignatureException
	{
		// Re-initialising drops data left from an earlier call, so one instance can be reused for
		// one operation at a time. It holds state, so concurrent calls on one instance mix their
		// data.
		engineInitSign(key, crypt.getRNG());
		// The base applies no hash, so the parts are signed as given, in order, as one
		// concatenation. A null part throws NullPointerException.
		for (byte[] messageData : message)
			engineUpdate(messageData, 0, messageData.length);
		return engineSign();
	}

	/** Creates an ECDSA signature of the data read from the streams, using the random generator of the CryptoEngine.
	 * @param key Private key
	 * @param message Message that will be sign */
	public byte[] sign(ECPrivateKey key, InputStream... message) throws InvalidKeyException, SignatureException, IOException
	{
		engineInitSign(key, crypt.getRNG());
		// Streams are read to their end 8192 bytes at a time and are left open for the caller to
		// close.
		byte[] buffer = new byte[8192];
		for (InputStream data : message)
			for (int bytesRead; (bytesRead = data.read(buffer)) >= 0; )
				engineUpdate(buffer, 0, bytesRead);
		return engineSign();
	}

	/** Verify the ECDSA signature of the data.
	 * @param signature Signature in integers DER format
	 * @param key Public key
	 * @param message Message that will verify in secuence
	 * @return <true> is signature is ok. */
	public boolean verify(byte[] signature, ECPublicKey key, byte[]... message) throws SignatureException, InvalidKeyException
	{
		engineInitVerify(key);
		for (byte[] messageData : message)
			engineUpdate(messageData, 0, messageData.length);
		// The signature must be the DER encoding that sign produces.
		return engineVerify(signature);
	}

	/** Verify the ECDSA signature of the data read from the streams.
	 * @param signature Signature in integers DER format
	 * @param key Public key
	 * @param message Message that will verify in secuence
	 * @return <true> is signature is ok. */
	public boolean verify(byte[] signature, ECPublicKey key, InputStream... message) throws SignatureException, InvalidKeyException, IOException
	{
		engineInitVerify(key);
		byte[] buffer = new byte[8192];
		for (InputStream data : message)
			for (int bytesRead; (bytesRead = data.read(buffer)) >= 0; )
				engineUpdate(buffer, 0, bytesRead);
		return engineVerify(signature);
	}
}
