/*
 * Wraps the Bouncy Castle RSA cipher so that the key type fixes the direction at construction. A
 * public key sets encrypt mode, a private key sets decrypt mode, and any other key is rejected.
 * Three nested subclasses choose the padding: none, PKCS#1, or OAEP with default parameters. The
 * remaining methods pass the CipherEngine calls straight to the inherited engine methods.
 */
package com.minetro.vitax.crypto.bc;

import com.minetro.vitax.crypto.CipherEngine;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.OAEPParameterSpec;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.CipherSpi;

/** Runs the encryption or decryption using the RSA engine algorithm.
 * A public key initializes the engine to encrypt, a private key to decrypt. */
class RSA extends CipherSpi implements CipherEngine
{
	static class NO_PADDING extends RSA
	{
		NO_PADDING(Key key, SecureRandom rng) throws InvalidKeyException {
			// Raw RSA through the blinded engine, with no padding added or removed.
			super(new RSABlindedEngine(), key, rng); }
	}

	static class PKCS1_PADDING extends RSA
	{
		PKCS1_PADDING(Key key, SecureRandom rng) throws InvalidKeyException {
			// The PKCS#1 encoding layer wraps the same blinded engine.
			super(new PKCS1Encoding(new RSABlindedEngine()), key, rng); }
	}

	static class OAEP_PADDING extends RSA
	{
		OAEP_PADDING(Key key, SecureRandom rng)  throws InvalidKeyException {
			// OAEP goes through the parent's parameter-spec constructor, using the JCA default
			// OAEP parameters.
			super(OAEPParameterSpec.DEFAULT, key, rng); }
	}

	/**
	 * Used by the engine-based subclasses, where the padding is already built into the engine
	 * passed in.
	 */
	RSA(AsymmetricBlockCipher engine, Key key, SecureRandom rng)  throws InvalidKeyException
	{
		super(engine);
		// Because the mode is set here, an instance built with a public key only encrypts until
		// init is called again.
		if (key instanceof RSAPublicKey)        engineInit(Cipher.ENCRYPT_MODE, key, rng);
		else if (key instanceof RSAPrivateKey)  engineInit(Cipher.DECRYPT_MODE, key, rng);
		else throw new InvalidKeyException();
	}

	/**
	 * Used only by the OAEP subclass; the key-type check matches the engine constructor.
	 */
	RSA(OAEPParameterSpec params, Key key, SecureRandom rng)  throws InvalidKeyException
	{
		super(params);
		if (key instanceof RSAPublicKey)        engineInit(Cipher.ENCRYPT_MODE, key, rng);
		else if (key instanceof RSAPrivateKey)  engineInit(Cipher.DECRYPT_MODE, key, rng);
		else throw new InvalidKeyException();
	}

	/** Initialize the engine to operation. */
	public void init(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		// Can switch the mode or key after construction, and it skips the key-type check done in
		// the constructors.
		engineInit(mode, key, params, random); }

	/** Update the engine to run operation */
	public byte[] update(byte[] message, int offset, int length) {
		return engineUpdate(message, offset, length); }

	/** Update the engine to run operation */
	public int update(byte[] message, int offset, int length, byte[] output, int outputOffset) throws ShortBufferException {
		return engineUpdate(message, offset, length, output, outputOffset); }

	/** Finalize and calculate the Encryption or decryption */
	public byte[] doFinal(byte[] message, int offset, int length) throws GeneralSecurityException {
		// Completes the single RSA operation over input given to earlier update calls together
		// with this slice.
		return engineDoFinal(message, offset, length); }

	/** Finalize and calculate the Encryption or decryption */
	public int doFinal(byte[] message, int offset, int length, byte[] output, int outputOffset) throws GeneralSecurityException {
		return engineDoFinal(message, offset, length, output, outputOffset); }
}
