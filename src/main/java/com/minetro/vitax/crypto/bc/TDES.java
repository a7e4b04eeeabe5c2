package com.minetro.vitax.crypto.bc;

import com.minetro.vitax.crypto.CipherEngine;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.jcajce.provider.symmetric.DESede;

/**
 * Triple DES in CBC mode. The direction is fixed by the mode given at construction or at a later
 * init.
 */
class TDES extends DESede.CBC implements CipherEngine
{
	/** Run the symmetric cryptographic operation using the Triple DES in CBC mode.
	 * @param mode Mode Encrypt or Decrypt or other of JavaCypher or crypt module systems.
	 * @param key Key or secret
	 * @param iv Initial state vector
	 * @throws InvalidKeyException Key format or key conflict
	 * @throws InvalidAlgorithmParameterException IV error */
	public TDES(int mode, SecretKey key, IvParameterSpec iv, SecureRandom rng) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// The IV must be 8 bytes, one DES block, or InvalidAlgorithmParameterException is thrown.
		engineInit(mode, key, iv, rng);
	}

	/** Initialize the engine to operation. */
	public void init(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		// Replaces mode, key and IV in one step.
		engineInit(mode, key, params, random); }

	/** Update the engine to run operation */
	public byte[] update(byte[] message, int offset, int length) {
		return engineUpdate(message, offset, length); }

	/** Update the engine to run operation */
	public int update(byte[] message, int offset, int length, byte[] output, int outputOffset) throws ShortBufferException {
		return engineUpdate(message, offset, length, output, outputOffset); }

	/** Finalize and calculate the Encryption or decryption */
	public byte[] doFinal(byte[] message, int offset, int length) throws GeneralSecurityException {
		// After doFinal the engine is back in its initialized state with the same key and IV,
		// ready for the next message.
		return engineDoFinal(message, offset, length); }

	/** Finalize and calculate the Encryption or decryption */
	public int doFinal(byte[] message, int offset, int length, byte[] output, int outputOffset) throws GeneralSecurityException {
		return engineDoFinal(message, offset, length, output, outputOffset); }
}
