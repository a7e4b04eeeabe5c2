/*
 * Checks the Bouncy Castle crypto engine's symmetric operations against published test vectors and
 * against the JDK's SunJCE provider. Most tests pass a message split into parts, and the engine
 * must treat the parts as one joined message. The stream helper drives a CipherEngine through
 * update calls at chosen offsets before doFinal, so streaming output can be compared with one-shot
 * results. The last test pins down which empty, short or wrongly sized inputs and key algorithm
 * names are rejected, and with which exception.
 */
package com.minetro.vitax.crypto.bc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.minetro.vitax.crypto.CipherEngine;
import com.minetro.vitax.crypto.CryptoEngine;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** AES, Triple DES, Retail MAC and the symmetric streaming ciphers. */
class SymmetricTest {

    /**
     * One engine instance is shared by every test in this class.
     */
    private final CryptoEngine crypt = CryptoEngine_BouncyCastle.getInstance();

    // NIST SP 800-38A, F.2.1 CBC-AES128
    private final SecretKey aesKey = new SecretKeySpec(hex("2b3f4c92420bce57e3989dce43c2c7c5"), "AES");
    private final byte[] aesIv = hex("009e604a6e419cd6a010ed980eea3d8a");
    private final byte[] plain = hex("6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51"
            + "30c81c46a35ce411e5fbc1191a0a52eff69f2445df4f9b17ad2b417be66c3710");
    /**
     * With aesKey and aesIv, this is the four-block ciphertext of the 64-byte plain, with no
     * padding block.
     */
    private final byte[] cipherText = hex("7649abac8119b246cee98e9b12e9197d5086cb9b507219ee95db113a917678b2"
            + "73bed6b8e3c1743b7116e69e222295163ff1caa1681fac09120eca307586e1a7");

    /**
     * Three 8-byte DES keys; the retail MAC test uses only the first two, as K1 and K2.
     */
    private final byte[] desKey = hex("0123456789abcdeffedcba987654321089abcdef01234567");
    private final byte[] desIv = hex("1234567890abcdef");

    private static byte[] hex(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    /** Runs data through a streaming cipher, split at the given points, then doFinal. */
    private static byte[] stream(CipherEngine cipher, byte[] data, int... splits) throws Exception {
        // Splits must ascend and not pass data.length. For example, splits 10 and 40 over 64 bytes
        // give updates of 10 and 30 bytes and a doFinal over the last 24.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int from = 0;
        for (int to : splits) {
            byte[] part = cipher.update(data, from, to - from);
            // A null part is treated as no output.
            if (part != null) {
                output.writeBytes(part);
            }
            from = to;
        }
        output.writeBytes(cipher.doFinal(data, from, data.length - from));
        return output.toByteArray();
    }

    @Test
    void aesCbcWithGivenAndCarriedIv() throws Exception {
        byte[] encrypted = crypt.aesEncrypt(aesKey, aesIv, Arrays.copyOf(plain, 20), Arrays.copyOfRange(plain, 20, 64));
        // 64 bytes is a multiple of the 16-byte block, so padding adds a whole block: 64 + 16 =
        // 80. The first 64 bytes match the NIST vector only if the 20 + 44 split was chained as
        // one message.
        assertEquals(80, encrypted.length);
        assertArrayEquals(cipherText, Arrays.copyOf(encrypted, 64));
        assertArrayEquals(plain, crypt.aesDecrypt(aesKey, aesIv, encrypted));

        byte[] carried = crypt.aesEncrypt(aesKey, null, plain);
        // With a null IV the output grows by one block: 16 + 64 + 16 = 96. Decrypting with a null
        // IV takes that extra block as the IV.
        assertEquals(96, carried.length);
        assertArrayEquals(plain, crypt.aesDecrypt(aesKey, null, carried));
    }

    @Test
    void aesSingleBlockKnownAnswer() throws Exception {
        // FIPS-197, appendix C.1
        SecretKey key = new SecretKeySpec(hex("009e604a6e419cd6a010ed980eea3d8a"), "AES");
        byte[] block = hex("00112233445566778899aabbccddeeff");
        byte[] encrypted = hex("69c4e0d86a7b0430d8cdb78070b4c55a");
        // Single-block calls add no padding: 16 bytes in, 16 bytes out.
        assertArrayEquals(encrypted, crypt.aesEncryptSingleBlock(key, block));
        assertArrayEquals(block, crypt.aesDecryptSingleBlock(key, encrypted));
    }

    @Test
    void tdesMatchesTheJdk() throws Exception {
        SecretKey key = new SecretKeySpec(desKey, "DESede");
        Cipher reference = Cipher.getInstance("DESede/CBC/PKCS5Padding", "SunJCE");
        reference.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(desIv));
        // 30 bytes pad to 32. The engine must match this with the input split 7 + 23.
        byte[] expected = reference.doFinal(plain, 0, 30);

        byte[] encrypted = crypt.tdesEncrypt(key, new IvParameterSpec(desIv), Arrays.copyOf(plain, 7), Arrays.copyOfRange(plain, 7, 30));
        assertArrayEquals(expected, encrypted);
        assertArrayEquals(Arrays.copyOf(plain, 30), crypt.tdesDecrypt(key, new IvParameterSpec(desIv), encrypted));
    }

    @Test
    void retailMacIsIso9797Algorithm3() throws Exception {
        // Reference: DES-CBC with K1 over the zero-padded data, then the last block decrypted with
        // K2 and encrypted with K1.
        byte[] k1 = Arrays.copyOf(desKey, 8);
        byte[] k2 = Arrays.copyOfRange(desKey, 8, 16);
        Cipher cbc = Cipher.getInstance("DES/CBC/NoPadding", "SunJCE");
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k1, "DES"), new IvParameterSpec(new byte[8]));
        // copyOf to 24 zero-pads the 20 bytes to three DES blocks, so the last CBC block starts at
        // offset 16.
        byte[] chained = cbc.doFinal(Arrays.copyOf(Arrays.copyOf(plain, 20), 24));
        Cipher ecb = Cipher.getInstance("DES/ECB/NoPadding", "SunJCE");
        ecb.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k2, "DES"));
        byte[] last = ecb.doFinal(chained, 16, 8);
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k1, "DES"));
        byte[] expected = ecb.doFinal(last);

        // Only K1 and K2 form the two-key DESede key for the MAC.
        SecretKey key = new SecretKeySpec(Arrays.copyOf(desKey, 16), "DESede");
        assertArrayEquals(expected, crypt.calculateRetailMac(key, Arrays.copyOf(plain, 5), Arrays.copyOfRange(plain, 5, 20)));
    }

    @Test
    void streamingCiphers() throws Exception {
        CipherEngine aes = crypt.getCipher(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(aesIv), false);
        // An update over 20 bytes and a doFinal over the other 44 must equal the one-shot result.
        assertArrayEquals(crypt.aesEncrypt(aesKey, aesIv, plain), stream(aes, plain, 20));

        // The wrapped stream carries its IV as aesEncrypt does with a null IV.
        CipherEngine wrapped = crypt.getCipher(Cipher.ENCRYPT_MODE, aesKey, null, true);
        byte[] carried = stream(wrapped, plain, 10, 40);
        assertEquals(96, carried.length);
        assertArrayEquals(plain, crypt.aesDecrypt(aesKey, null, carried));

        // Decrypting, the IV arrives split over several updates; the output-array forms copy out.
        CipherEngine unwrap = crypt.getCipher(Cipher.DECRYPT_MODE, aesKey, null, true);
        byte[] output = new byte[96];
        // The first 5 bytes are less than the 16-byte IV, the next 30 complete it, and doFinal
        // takes the last 61: 5 + 30 + 61 = 96. Each call returns the bytes written, so the running
        // length is the next output offset.
        int length = unwrap.update(carried, 0, 5, output, 0);
        length += unwrap.update(carried, 5, 30, output, length);
        length += unwrap.doFinal(carried, 35, 61, output, length);
        assertArrayEquals(plain, Arrays.copyOf(output, length));
        CipherEngine small = crypt.getCipher(Cipher.ENCRYPT_MODE, aesKey, null, true);
        // 16 bytes encrypt to a 16-byte IV plus 16 data bytes plus 16 padding bytes, 48 in all,
        // which does not fit the 31-byte buffer.
        assertThrows(ShortBufferException.class, () -> small.doFinal(plain, 0, 16, new byte[31], 0));

        IvParameterSpec iv = new IvParameterSpec(desIv);
        // getCipher accepts the key algorithm name "3TDES" here, while "DESede" makes it throw
        // InvalidKeyException at the end of the next test.
        CipherEngine tdes = crypt.getCipher(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey, "3TDES"), iv, false);
        assertArrayEquals(crypt.tdesEncrypt(new SecretKeySpec(desKey, "DESede"), iv, plain), stream(tdes, plain, 3, 12));
    }

    @Test
    void symmetricChecks() throws Exception {
        SecretKey desede = new SecretKeySpec(desKey, "DESede");
        IvParameterSpec iv = new IvParameterSpec(desIv);
        // A call with no data parts, or with a null parts array, is rejected.
        assertThrows(IllegalArgumentException.class, () -> crypt.aesEncrypt(aesKey, null));
        assertThrows(IllegalArgumentException.class, () -> crypt.aesDecrypt(aesKey, null, (byte[][]) null));
        assertThrows(IllegalArgumentException.class, () -> crypt.tdesEncrypt(desede, iv));
        assertThrows(IllegalArgumentException.class, () -> crypt.tdesDecrypt(desede, iv));
        assertThrows(IllegalArgumentException.class, () -> crypt.calculateRetailMac(desede));

        // Missing IV: too short to carry one, as a whole message or as a stream
        IllegalArgumentException missingIv = assertThrows(IllegalArgumentException.class,
                () -> crypt.aesDecrypt(aesKey, null, new byte[10]));
        assertEquals("Missing IV", missingIv.getMessage());
        // Given the same too-short 10 bytes, the stream form fails with IllegalBlockSizeException
        // instead of the "Missing IV" message.
        CipherEngine unwrap = crypt.getCipher(Cipher.DECRYPT_MODE, aesKey, null, true);
        assertThrows(IllegalBlockSizeException.class, () -> unwrap.doFinal(new byte[10], 0, 10));

        // Single-block calls need exactly 16 bytes, so both 15 and 32 fail.
        assertThrows(IllegalBlockSizeException.class, () -> crypt.aesEncryptSingleBlock(aesKey, new byte[15]));
        assertThrows(IllegalBlockSizeException.class, () -> crypt.aesDecryptSingleBlock(aesKey, new byte[32]));

        assertThrows(InvalidKeyException.class,
                () -> crypt.getCipher(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey, "DESede"), iv, false));
    }
}
