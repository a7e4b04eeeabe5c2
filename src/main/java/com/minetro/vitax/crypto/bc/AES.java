/*
 * Wraps the Bouncy Castle AES cipher in CBC mode behind the CipherEngine interface, passing each
 * public method on to the matching protected engine method. The constructor initializes the cipher
 * at once, so an instance can take update and doFinal calls right away. When no IV is supplied, it
 * creates a random block-sized IV, which callers can read back with getIV to decrypt later. The
 * update and doFinal variants that return arrays give an empty array in place of null.
 */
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

class AES extends org.bouncycastle.jcajce.provider.symmetric.AES.CBC implements CipherEngine {
    public AES(int mode, SecretKey key, IvParameterSpec initVector, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (initVector == null) {
            // No IV given: fill a block-sized IV with random bytes
            byte[] ivData = new byte[engineGetBlockSize()];
            if (random == null) {
                // This shared generator is also the one passed to engineInit below.
                random = CryptoEngine_BouncyCastle.getInstance().getRNG();
            }
            random.nextBytes(ivData);
            initVector = new IvParameterSpec(ivData);
        }
        engineInit(mode, key, initVector, random);
    }

    public byte[] getIV() {
        return engineGetIV();
    }

    public int estimateOutputSize(int inputSize) {
        return engineGetOutputSize(inputSize);
    }

    /**
     * Re-initializes with the given parameters, replacing the key and IV set by the constructor;
     * no random IV is generated here.
     */
    public void init(int mode, Key key, AlgorithmParameterSpec algorithmParameterSpec, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        engineInit(mode, key, algorithmParameterSpec, random);
    }

    public byte[] update(byte[] message, int offset, int length) {
        byte[] result = engineUpdate(message, offset, length);
        // The engine can return null when all input is still buffered, for example fewer than 16
        // bytes so far.
        if (result == null) {
            result = new byte[0];
        }

        return result;
    }

    public int update(byte[] message, int offset, int length, byte[] output, int outputOffset) throws ShortBufferException {
        return engineUpdate(message,offset,length,output,outputOffset);
    }

    public byte[] doFinal(byte[] message, int offset, int length) throws GeneralSecurityException {
        byte[] result = engineDoFinal(message, offset, length);
        if (result == null) {
            result = new byte[0];
        }

        return result;
    }

    public int doFinal(byte[] message, int offset, int length, byte[] output, int outputOffset) throws GeneralSecurityException {
        return engineDoFinal(message,offset,length,output,outputOffset);
    }
}
