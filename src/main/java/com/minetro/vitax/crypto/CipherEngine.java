package com.minetro.vitax.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.ShortBufferException;

/**
 * A cipher run as a stream: update any number of times, then doFinal. The byte[] form of update
 * may return null when nothing is output yet.
 */
public interface CipherEngine {

    void init(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException;

    byte[] update(byte[] message, int offset, int length);

    int update(byte[] message, int offset, int length, byte[] output, int outputOffset) throws ShortBufferException;

    byte[] doFinal(byte[] message, int offset, int length) throws GeneralSecurityException;

    int doFinal(byte[] message, int offset, int length, byte[] output, int outputOffset) throws GeneralSecurityException;
}
