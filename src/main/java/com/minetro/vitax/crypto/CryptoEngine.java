/*
 * Abstract base of the cryptographic API. Subclasses supply the provider-backed primitives: RNG,
 * JCA factories, digests, MACs, EC and RSA operations and certificates. This class builds
 * convenience operations on top of them. Key creation goes through getKeyFactory, and deriving an
 * EC public key relies on the abstract multiply. aesEncrypt and aesDecrypt share one layout, in
 * which a random IV is written before the ciphertext and later read back from the first 16 bytes;
 * they pass it to aes as the prefix or as firstArrayOffset. The sha2 methods dispatch to the
 * fixed-length digest methods, and toString joins getArchitecture and getEngineVersion.
 */
package com.minetro.vitax.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * The cryptographic API that callers use; an engine such as CryptoEngine_BouncyCastle implements
 * it over one provider.
 */
public abstract class CryptoEngine {

    /** Length of the IV that aesEncrypt with a null IV, and AESWrapper, put before the data. */
    static final int AES_IV_LENGTH = 16;

    /**
     * Supplies the second half of toString's text, after the architecture.
     */
    protected abstract String getEngineVersion();

    /**
     * Supplies the first half of toString's text. EngineStartTest expects the value Java.
     */
    public abstract String getArchitecture();

    /**
     * aesEncrypt draws its random IVs from this source, and so does AESWrapper.
     */
    public abstract SecureRandom getRNG();

    /**
     * Backs createPublicKey, getRsaKeyFactory and getEcKeyFactory below.
     */
    public abstract KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException;

    public abstract MessageDigest getDigest(String algorithm) throws NoSuchAlgorithmException;

    public abstract Mac getMac(String algorithm) throws NoSuchAlgorithmException;

    public abstract Signature getSignature(String algorithm) throws NoSuchAlgorithmException;

    public abstract Cipher getCipher(String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException;

    /** Computes s·point on the curve of the private key's parameters. */
    protected abstract ECPoint multiply(ECPrivateKeySpec privateKey, ECPoint point);

    public abstract KeyPair generateECKeyPair(ECParameterSpec params) throws InvalidAlgorithmParameterException;

    public abstract KeyPair generateRSAKeyPair(int keySize) throws InvalidAlgorithmParameterException;

    public abstract KeyPair generateDSAKeyPair(int keySize) throws InvalidAlgorithmParameterException;

    public abstract ECParameterSpec createECParameters(String name) throws GeneralSecurityException;

    public abstract ECParameterSpec createECParameters(byte[] encoded, String format) throws GeneralSecurityException;

    public abstract byte[] md5(byte[]... message);

    public abstract byte[] sha1(byte[]... message);

    public abstract byte[] sha224(byte[]... message);

    /**
     * DigestTest expects the parts to be digested as one concatenated message, so sha256(a, b)
     * must equal sha256 of a followed by b. The same holds for the InputStream forms.
     */
    public abstract byte[] sha256(byte[]... message);

    public abstract byte[] sha384(byte[]... message);

    public abstract byte[] sha512(byte[]... message);

    public abstract byte[] sha224(InputStream... message) throws IOException;

    public abstract byte[] sha256(InputStream... message) throws IOException;

    public abstract byte[] sha384(InputStream... message) throws IOException;

    public abstract byte[] sha512(InputStream... message) throws IOException;

    /**
     * digestLength is in bits, as in sha3(256, ...) in DigestTest.
     */
    public abstract byte[] sha3(int digestLength, byte[]... message);

    public abstract byte[] sha3(int digestLength, InputStream... message) throws IOException;

    public abstract byte[] hmac1(byte[] key, byte[]... message) throws GeneralSecurityException;

    /**
     * The key comes first, and the remaining arrays are authenticated as one message.
     */
    public abstract byte[] hmac256(byte[] key, byte[]... message) throws GeneralSecurityException;

    public abstract byte[] hmac512(byte[] key, byte[]... message) throws GeneralSecurityException;

    /**
     * AES-CBC of the arrays from message[messageOffset] on, the first read from firstArrayOffset,
     * with the prefix (when not null) put before the output.
     */
    protected abstract byte[] aes(int mode, SecretKey key, byte[] iv, byte[][] message, int messageOffset, int firstArrayOffset, byte[] prefix)
            throws GeneralSecurityException;

    public abstract byte[] aesEncryptSingleBlock(SecretKey key, byte[] message) throws GeneralSecurityException;

    public abstract byte[] aesDecryptSingleBlock(SecretKey key, byte[] message) throws GeneralSecurityException;

    /**
     * EllipticCurveTest expects the digest to follow getEcdsaHashLength of the curve's field size,
     * for example SHA384 for secp384r1.
     */
    public abstract byte[] ecdsaSign(ECPrivateKey key, byte[]... message) throws InvalidKeyException, SignatureException;

    public abstract byte[] ecdsaSign(ECPrivateKey key, InputStream... message) throws InvalidKeyException, SignatureException, IOException;

    public abstract boolean ecdsaVerify(byte[] signature, ECPublicKey key, byte[]... message) throws InvalidKeyException, SignatureException;

    public abstract boolean ecdsaVerify(byte[] signature, ECPublicKey key, InputStream... message)
            throws InvalidKeyException, SignatureException, IOException;

    /**
     * EllipticCurveTest expects the same shared secret that the JDK's ECDH KeyAgreement produces.
     */
    public abstract byte[] ecdh(ECPrivateKey privateKey, ECPublicKey publicKey) throws GeneralSecurityException;

    /**
     * PublicKeyTest expects a null padding, pkcs1 or PKCS#1 to give PKCS#1 v1.5, OAEP to give OAEP
     * with SHA-1 and MGF1, and none or raw to give plain modular exponentiation. It expects PSS to
     * fail with NoSuchPaddingException, and a call with no message to fail with
     * IllegalArgumentException.
     */
    public abstract byte[] rsaEncrypt(RSAPublicKey publicKey, String padding, byte[]... message) throws GeneralSecurityException;

    public abstract byte[] rsaDecrypt(RSAPrivateKey privateKey, String padding, byte[]... message) throws GeneralSecurityException;

    public abstract byte[] tdesEncrypt(SecretKey key, IvParameterSpec iv, byte[]... message) throws GeneralSecurityException;

    public abstract byte[] tdesDecrypt(SecretKey key, IvParameterSpec iv, byte[]... message) throws GeneralSecurityException;

    public abstract byte[] calculateRetailMac(SecretKey key, byte[]... message)
            throws InvalidKeyException, InvalidAlgorithmParameterException;

    /**
     * PublicKeyTest expects an RSA key to give a streaming cipher whose padding is read from the
     * key's algorithm name. A key that does not fit the mode is expected to fail with
     * InvalidKeyException.
     */
    public abstract CipherEngine getCipher(int mode, Key key, IvParameterSpec iv, boolean wrap) throws GeneralSecurityException;

    protected abstract X509Certificate generateCertificateImpl(
            String issuerDN,
            PrivateKey caPrivateKey,
            String signatureAlgorithm,
            String subjectDN,
            PublicKey publicKey,
            Date notBefore, Date notAfter,
            BigInteger serialNumber) throws GeneralSecurityException;

    public abstract Certificate readCertificate(byte[] certificate) throws CertificateException;

    /**
     * keyLength is in bytes: DigestTest compares pbkdf2 with 40 against a JDK key of 40 * 8 bits.
     */
    public abstract byte[] pbkdf2(char[] password, byte[] salt, int iterations, int keyLength);

    public PublicKey createPublicKey(String algorithm, KeySpec keySpec)
            throws InvalidKeySpecException, NoSuchAlgorithmException {
        // Accepts any KeySpec the factory of that algorithm takes, for example an
        // X509EncodedKeySpec holding an encoded key.
        return getKeyFactory(algorithm).generatePublic(keySpec);
    }

    public ECPublicKey createPublicKey(ECPublicKeySpec keySpec) throws InvalidKeySpecException, NoSuchAlgorithmException {
        // The cast expects the EC key factory to produce ECPublicKey instances.
        return (ECPublicKey) createPublicKey("EC", keySpec);
    }

    /** The public key that matches the private one: W = s·G on the key's own curve. */
    public ECPublicKey createPublicKey(ECPrivateKey privateKey) throws InvalidKeySpecException, NoSuchAlgorithmException {
        ECParameterSpec params = privateKey.getParams();
        // Multiplies the private scalar by the curve's generator, which gives the point W of the
        // matching public key. EllipticCurveTest checks this on prime curves and on binary curves.
        ECPoint w = multiply(new ECPrivateKeySpec(privateKey.getS(), params), params.getGenerator());
        return createPublicKey(new ECPublicKeySpec(w, params));
    }

    /** s is a big-endian unsigned scalar; a leading zero byte is allowed. */
    public ECPrivateKey createPrivateKey(byte[] s, ECParameterSpec params) throws InvalidKeySpecException, NoSuchAlgorithmException {
        // Signum 1 reads the bytes as unsigned, so {0x00, 0x80} and {0x80} both give 128 rather
        // than a negative scalar.
        return (ECPrivateKey) getEcKeyFactory().generatePrivate(new ECPrivateKeySpec(new BigInteger(1, s), params));
    }

    public KeyFactory getRsaKeyFactory() throws NoSuchAlgorithmException {
        return getKeyFactory("RSA");
    }

    public KeyFactory getEcKeyFactory() throws NoSuchAlgorithmException {
        return getKeyFactory("EC");
    }

    protected Key getCompatibleKey(Key key) {
        // Returns the key unchanged by default; a subclass can override this to convert keys
        // before use.
        return key;
    }

    /** The field size of the key's curve, in bits. */
    protected int getKeyLength(ECKey key) {
        // For example, this gives 256 for secp256r1 and 521 for secp521r1.
        return key.getParams().getCurve().getField().getFieldSize();
    }

    /** The shortest SHA-2 length not below the key length, and 512 for longer keys. */
    protected int getEcdsaHashLength(int keyLength) {
        // Key length 192 gives 224, 256 gives 256 and 300 gives 384, while 521 passes the whole
        // loop and falls through to 512.
        for (int length : new int[]{224, 256, 384}) {
            if (keyLength <= length) {
                return length;
            }
        }
        return 512;
    }

    public byte[] sha2(int length, byte[]... message) {
        // length is in bits. Any value other than 224, 256, 384 or 512, such as 160, throws
        // IllegalArgumentException.
        switch (length) {
            case 224: return sha224(message);
            case 256: return sha256(message);
            case 384: return sha384(message);
            case 512: return sha512(message);
            default: throw new IllegalArgumentException("Unsupported SHA-2 length: " + length);
        }
    }

    public byte[] sha2(int length, InputStream... message) throws IOException {
        // The switch runs before any digest method is called, so an unsupported length throws
        // without reading the streams.
        switch (length) {
            case 224: return sha224(message);
            case 256: return sha256(message);
            case 384: return sha384(message);
            case 512: return sha512(message);
            default: throw new IllegalArgumentException("Unsupported SHA-2 length: " + length);
        }
    }

    /**
     * AES-CBC with PKCS#7 padding. A null IV draws a random one, which is put before the
     * ciphertext.
     */
    public byte[] aesEncrypt(SecretKey key, byte[] iv, byte[]... message) throws GeneralSecurityException {
        // prefix stays null when the caller gives an IV, so the IV is then not part of the output.
        byte[] prefix = null;
        if (iv == null) {
            iv = new byte[AES_IV_LENGTH];
            getRNG().nextBytes(iv);
            // The drawn IV also serves as the prefix, so the output is the 16 IV bytes followed by
            // the ciphertext. This is the layout that aesDecrypt with a null IV reads back.
            prefix = iv;
        }
        // Encryption reads every array from its start.
        return aes(Cipher.ENCRYPT_MODE, key, iv, message, 0, 0, prefix);
    }

    /**
     * A null IV is read from the first 16 bytes of message[0], and the rest is decrypted. A shorter
     * message[0] holds no IV, and aes() rejects the null IV.
     */
    public byte[] aesDecrypt(SecretKey key, byte[] iv, byte[]... message) throws GeneralSecurityException {
        int firstArrayOffset = 0;
        // The IV is taken only from message[0]. If message[0] holds exactly the 16 IV bytes,
        // firstArrayOffset skips all of it, and the ciphertext comes from the later arrays.
        if (iv == null && message != null && message.length > 0 && message[0].length >= AES_IV_LENGTH) {
            // copyOf puts the first 16 bytes into a new array and leaves message[0] as it is.
            iv = Arrays.copyOf(message[0], AES_IV_LENGTH);
            firstArrayOffset = AES_IV_LENGTH;
        }
        // Decryption passes no prefix, so the output holds only the plaintext.
        return aes(Cipher.DECRYPT_MODE, key, iv, message, 0, firstArrayOffset, null);
    }

    public X509Certificate generateCertificate(
            String issuerDN,
            PrivateKey caPrivateKey,
            String signatureAlgorithm,
            String subjectDN,
            PublicKey publicKey,
            Date notBefore, Date notAfter,
            BigInteger serialNumber) throws GeneralSecurityException {
        // Public entry point that passes every argument unchanged to the subclass implementation.
        return generateCertificateImpl(issuerDN, caPrivateKey, signatureAlgorithm, subjectDN, publicKey, notBefore, notAfter, serialNumber);
    }

    @Override
    public String toString() {
        // For example, Java followed by the provider's name and version, as EngineStartTest
        // checks.
        return getArchitecture() + " " + getEngineVersion();
    }
}
