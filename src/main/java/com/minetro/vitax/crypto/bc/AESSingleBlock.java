/*
 * Encrypts or decrypts exactly one AES block in ECB mode with padding turned off, giving raw
 * block-cipher output. The constructor sets the mode and key, and each doFinal call checks that
 * the input length equals the block size.
 */
package com.minetro.vitax.crypto.bc;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;

class AESSingleBlock extends org.bouncycastle.jcajce.provider.symmetric.AES.ECB {

    public AESSingleBlock(int mode, SecretKey secretKey, SecureRandom secureRandom) throws GeneralSecurityException {
        init(mode, secretKey, secureRandom);
    }

    private void init(int mode, SecretKey secretKey, SecureRandom secureRandom) throws GeneralSecurityException {
        AlgorithmParameterSpec params = null;
        engineInit(mode, secretKey, params , secureRandom);
        // With no padding, one 16-byte block in gives one 16-byte block out.
        engineSetPadding("NOPADDING");
    }

    public byte[] doFinal(byte[] array) throws GeneralSecurityException {
        return doFinal(array,0, array.length);
    }

    public byte[] doFinal(byte[] array, int offset, int size) throws GeneralSecurityException {
        // A size of 15 or 32, for example, is rejected here, so longer input cannot be processed
        // as several blocks.
        if (size != engineGetBlockSize()) throw new IllegalBlockSizeException(
                "Block size mismatch: "+size+" vs "+engineGetBlockSize() );
        return engineDoFinal(array, offset, size);
    }
}
