package com.minetro.vitax.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * AES stream that carries its IV inside the data, as aesEncrypt does with a null IV: the
 * encrypted output starts with the 16-byte IV, and decryption reads the IV from the first 16
 * bytes that come in, which may arrive split over several updates.
 */
public class AESWrapper implements CipherEngine {

    private final int mode;
    private final Key key;
    private final CipherEngine cipher;
    private final CryptoEngine crypt;

    // Encrypting: the IV still to be written before the output, null once written.
    private byte[] pendingIv;
    // Decrypting: the IV as far as it has been read.
    private final byte[] iv = new byte[CryptoEngine.AES_IV_LENGTH];
    private int ivRead;

    public AESWrapper(int mode, Key key, IvParameterSpec iv, CipherEngine cipher, CryptoEngine crypt)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        this.mode = mode;
        this.key = key;
        this.cipher = cipher;
        this.crypt = crypt;
        if (mode == Cipher.ENCRYPT_MODE) {
            if (iv != null) {
                pendingIv = iv.getIV();
            } else {
                pendingIv = new byte[CryptoEngine.AES_IV_LENGTH];
                crypt.getRNG().nextBytes(pendingIv);
            }
            cipher.init(mode, key, new IvParameterSpec(pendingIv), crypt.getRNG());
        }
    }

    @Override
    public void init(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(mode, key, params, random);
    }

    @Override
    public byte[] update(byte[] message, int offset, int length) {
        if (mode == Cipher.ENCRYPT_MODE) {
            return withIv(cipher.update(message, offset, length));
        }
        int read;
        try {
            read = readIv(message, offset, length);
        } catch (GeneralSecurityException exn) {
            throw new IllegalStateException(exn);
        }
        return cipher.update(message, offset + read, length - read);
    }

    @Override
    public int update(byte[] message, int offset, int length, byte[] output, int outputOffset) throws ShortBufferException {
        return copy(update(message, offset, length), output, outputOffset);
    }

    @Override
    public byte[] doFinal(byte[] message, int offset, int length) throws GeneralSecurityException {
        if (mode == Cipher.ENCRYPT_MODE) {
            return withIv(cipher.doFinal(message, offset, length));
        }
        int read = readIv(message, offset, length);
        if (ivRead < CryptoEngine.AES_IV_LENGTH) {
            throw new IllegalBlockSizeException("Missing IV");
        }
        return cipher.doFinal(message, offset + read, length - read);
    }

    @Override
    public int doFinal(byte[] message, int offset, int length, byte[] output, int outputOffset) throws GeneralSecurityException {
        return copy(doFinal(message, offset, length), output, outputOffset);
    }

    /** Puts the IV, when not yet written, before the cipher's output. */
    private byte[] withIv(byte[] output) {
        if (pendingIv == null) {
            return output;
        }
        int outputLength = (output == null) ? 0 : output.length;
        byte[] result = Arrays.copyOf(pendingIv, pendingIv.length + outputLength);
        if (output != null) {
            System.arraycopy(output, 0, result, pendingIv.length, outputLength);
        }
        pendingIv = null;
        return result;
    }

    /**
     * Takes what is still missing of the IV from the input and sets it into the cipher once
     * complete. Returns how many input bytes were taken.
     */
    private int readIv(byte[] message, int offset, int length) throws InvalidKeyException, InvalidAlgorithmParameterException {
        int read = Math.min(length, CryptoEngine.AES_IV_LENGTH - ivRead);
        if (read > 0) {
            System.arraycopy(message, offset, iv, ivRead, read);
            ivRead += read;
            if (ivRead == CryptoEngine.AES_IV_LENGTH) {
                cipher.init(mode, key, new IvParameterSpec(iv), crypt.getRNG());
            }
        }
        return read;
    }

    private static int copy(byte[] result, byte[] output, int outputOffset) throws ShortBufferException {
        if (result == null) {
            return 0;
        }
        if (output.length - outputOffset < result.length) {
            throw new ShortBufferException("Output buffer too short: " + result.length + " bytes needed");
        }
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }
}
