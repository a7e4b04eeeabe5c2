/*
 * Implements the program's crypto engine on BouncyCastle. A lazily built singleton registers a
 * BouncyCastle provider, and every JCA lookup here is bound to that exact provider object rather
 * than to the registration order. Hashes, HMACs, the retail MAC and PBKDF2 use BouncyCastle's
 * lightweight classes directly. AES, 3DES and RSA build cipher objects that CipherWrapper drives
 * over multi-part messages. EC signing, agreement and key generation first pass keys and curve
 * parameters through getCompatibleKey and getCompatibleParams so that BouncyCastle accepts them.
 * One lazily created SecureRandom is shared by all ciphers, generators and certificate signing.
 */
package com.minetro.vitax.crypto.bc;

import com.minetro.vitax.crypto.AESWrapper;
import com.minetro.vitax.crypto.CipherEngine;
import com.minetro.vitax.crypto.CipherWrapper;
import com.minetro.vitax.crypto.CryptoEngine;
import com.minetro.vitax.crypto.ECNamedParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA3Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.util.DigestFactory;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.interfaces.ECKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoEngine_BouncyCastle extends CryptoEngine {

    private final static Logger log = LoggerFactory.getLogger(CryptoEngine_BouncyCastle.class);

    /**
     * Guards the one-time creation in getInstance, so that provider registration and construction
     * happen only once even when several threads call it first.
     */
    private static final Object singletonLock = new Object();

    /**
     * Set inside getInstance before the instance is published; all lookups and getEngineVersion
     * read it, so it must not be used before getInstance has run.
     */
    private static Provider provider;
    /**
     * Volatile so the double-checked read in getInstance sees a fully built instance once it is
     * non-null.
     */
    private static volatile CryptoEngine_BouncyCastle crypt;

    /**
     * Double-checked locking: the unsynchronized null test avoids locking on the common path, and
     * the second test inside the lock stops two racing threads from both registering a provider.
     */
    public static CryptoEngine_BouncyCastle getInstance() {
        if (crypt == null) {
            synchronized (singletonLock) {
                if (crypt == null) {
                    // A new provider object is created here, and the lookups use this object
                    // directly even if registration below fails.
                    provider = new BouncyCastleProvider();

                    try {
                        // Registration changes JVM-wide provider state, so it runs as a privileged
                        // action for callers without that permission.
                        Integer position = AccessController.doPrivileged(new PrivilegedAction<Integer>() {
                            @Override
                            public Integer run() {
                                String preferredProvider = System.getProperty("com.jalmenex.life.crypto.preferred.provider");
                                // Only when the preferred-provider system property equals
                                // BouncyCastle, ignoring case, is it put first and so preferred
                                // over the other registered providers. Otherwise it is appended at
                                // the end of the list.
                                if ("BouncyCastle".equalsIgnoreCase(preferredProvider)) {
                                    return Security.insertProviderAt(provider, 1);
                                } else {
                                    return Security.addProvider(provider);
                                }
                            }
                        });
                        // Both Security calls return -1 when a provider of that name is already
                        // installed, so a logged position of -1 means an earlier registration is
                        // kept.
                        log.info("Provider registered successfully at position {}: {}", position, provider.getInfo());

                        // The full provider list is walked only when debug logging is on.
                        if (log.isDebugEnabled()) {
                            Provider providers[] = Security.getProviders();
                            for (Provider p : providers) {
                                log.debug("  - " + p.getInfo());
                            }
                        }
                    } catch (Exception exn) {
                        // A failed registration is only logged. The instance is still created
                        // below, and its lookups still work through the provider object.
                        log.warn("Failed to register JCE provider: {}", exn.toString());
                    }
                    crypt = new CryptoEngine_BouncyCastle();
                }
            }
        }
        return crypt;
    }

    /**
     * Created on first use by getRNG and then reused for every key, IV, padding and signing
     * operation of this engine.
     */
    private SecureRandom random = null;

    /**
     * Private so that getInstance, which also sets provider, is the only way to get an engine.
     */
    private CryptoEngine_BouncyCastle() {
    }

    private Provider getProvider() {
        return provider;
    }

    @Override
    protected String getEngineVersion() {
        // The engine version is the provider's descriptive info string.
        return provider.getInfo();
    }

    @Override
    public String getArchitecture() {
        return "Java";
    }

    @Override
    public SecureRandom getRNG() {
        // Lazy creation: the first caller builds the SecureRandom, and later callers get the same
        // object.
        if (random == null) {
            random = new SecureRandom();
        }
        return random;
    }

    @Override
    public KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        // Binding to the provider object means the algorithm comes from this BouncyCastle
        // provider, whatever other providers are registered. The digest, MAC, signature and cipher
        // getters below do the same.
        return KeyFactory.getInstance(algorithm, getProvider());
    }

    @Override
    public MessageDigest getDigest(String algorithm) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm, getProvider());
    }

    @Override
    public Mac getMac(String algorithm) throws NoSuchAlgorithmException {
        return Mac.getInstance(algorithm, getProvider());
    }

    @Override
    public Signature getSignature(String algorithm) throws NoSuchAlgorithmException {
        return Signature.getInstance(algorithm, getProvider());
    }

    @Override
    public Cipher getCipher(String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(algorithm, getProvider());
    }

    /**
     * Rebuilds a JCA EllipticCurve as a BouncyCastle ECCurve with the same coefficients a and b,
     * so that BouncyCastle point arithmetic can run on it.
     */
    private ECCurve convertCurve(EllipticCurve ec) {
        ECField field = ec.getField();
        final BigInteger a = ec.getA();
        final BigInteger b = ec.getB();
        // Prime field: the curve is defined by the prime p alone.
        if (field instanceof ECFieldFp) {
            return new ECCurve.Fp(((ECFieldFp) field).getP(), a, b);
        }
        // Binary field: degree m plus the middle exponents of the reduction polynomial.
        if (field instanceof ECFieldF2m) {
            final ECFieldF2m fieldF2m = (ECFieldF2m) field;
            final int m = fieldF2m.getM();
            int[] ks = fieldF2m.getMidTermsOfReductionPolynomial();
            // Sorted ascending so a pentanomial arrives as k1 < k2 < k3, the order the F2m
            // constructor expects.
            Arrays.sort(ks);
            // A trinomial has one middle term. For example, {9} becomes {9, 0, 0}, and zero k2 and
            // k3 mark the trinomial form for BouncyCastle.
            if (ks.length < 3) {
                ks = Arrays.copyOf(ks, 3);
            }
            return new ECCurve.F2m(m, ks[0], ks[1], ks[2], a, b);
        }
        // Any other ECField implementation is rejected.
        throw new IllegalArgumentException("Unsupported field type: " + field.getClass().getName());
    }

    /**
     * Converts the curve first, then places the JCA point on it by its affine coordinates.
     */
    private ECPoint convertPoint(EllipticCurve ecCurve, java.security.spec.ECPoint point) {
        ECCurve curve = convertCurve(ecCurve);
        return curve.createPoint(point.getAffineX(), point.getAffineY());
    }

    /**
     * Scalar multiplication of a point by the private value s on the private key's curve, for
     * example the point by which s·G yields the public point W. The result is returned as a JCA
     * point.
     */
    @Override
    protected java.security.spec.ECPoint multiply(ECPrivateKeySpec privateKey, java.security.spec.ECPoint point) {
        ECPoint p = convertPoint(privateKey.getParams().getCurve(), point);
        ECPoint result = p.multiply(privateKey.getS());
        // BouncyCastle gives affine coordinates only for normalized points and rejects others, so
        // the projective result of multiply must be normalized before reading x and y.
        result = result.normalize();
        return new java.security.spec.ECPoint(
                result.getAffineXCoord().toBigInteger(),
                result.getAffineYCoord().toBigInteger());
    }

    /**
     * The parameters are swapped for BouncyCastle's own named-curve form when possible, so the
     * generator accepts curves given only by the program's named spec.
     */
    @Override
    public KeyPair generateECKeyPair(ECParameterSpec params) throws InvalidAlgorithmParameterException {
        return new ECKeyPairGenerator(this, getCompatibleParams(params)).generateKeyPair();
    }

    @Override
    public KeyPair generateRSAKeyPair(int keySize) throws InvalidAlgorithmParameterException {
        return new RSAKeyPairGenerator(this, keySize).generateKeyPair();
    }

    @Override
    public KeyPair generateDSAKeyPair(int keySize) throws InvalidAlgorithmParameterException {
        return new DSAKeyPairGenerator(this, keySize).generateKeyPair();
    }

    /**
     * Tries BouncyCastle's parser first for X.509 SubjectPublicKeyInfo encodings, which picks the
     * key type from the encoded algorithm identifier and ignores the algorithm argument.
     */
    @Override
    public PublicKey createPublicKey(String algorithm, KeySpec keySpec)
            throws InvalidKeySpecException, NoSuchAlgorithmException {

        PublicKey key = null;
        if (keySpec instanceof X509EncodedKeySpec) {
            try {
                // Attempt to read this as a X.509 raw public key
                SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(((X509EncodedKeySpec) keySpec).getEncoded());
                // Any parse failure leaves key null, so a spec the parser cannot read falls
                // through to the superclass with the caller's algorithm.
                key = BouncyCastleProvider.getPublicKey(publicKeyInfo);
            } catch (Exception exn) {
                // ignore
            }
        }
        if (key != null) {
            return key;
        } else {
            return super.createPublicKey(algorithm, keySpec);
        }
    }

    /**
     * Returns a spec that carries the curve name, so the key stays tied to a named curve.
     */
    @Override
    public ECParameterSpec createECParameters(String name) throws GeneralSecurityException {
        // First attempt made by BouncyCastle's named curve table
        ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec(name);
        if (spec != null) {
            return new ECNamedCurveParameters(
                    spec.getName(),
                    spec.getCurve(),
                    spec.getG(),
                    spec.getN(),
                    spec.getH(),
                    spec.getSeed()
            );
        }

        // Second attempt made by BouncyCastle's "custom curves" provider
        X9ECParameters ecP = CustomNamedCurves.getByName(name);
        if (ecP != null) {
            return new ECNamedCurveParameters(
                    name,
                    ecP.getCurve(),
                    ecP.getG(),
                    ecP.getN(),
                    ecP.getH(),
                    ecP.getSeed()
            );
        }
        // Reached only when neither table knows the name. The lookup is by exact name as the
        // tables store it.
        throw new InvalidKeySpecException("Unknown curve: " + name);
    }

    /**
     * Decodes encoded EC domain parameters, in a format the provider's AlgorithmParameters
     * understands, through the BouncyCastle provider.
     */
    @Override
    public ECParameterSpec createECParameters(byte[] encoded, String format) throws GeneralSecurityException {
        AlgorithmParameters ecdsaParameters = AlgorithmParameters.getInstance("EC", provider);

        // A decoding IOException is turned into InvalidParameterSpecException with the original as
        // cause, so callers see only GeneralSecurityException types.
        try {
            ecdsaParameters.init(encoded, format);
        } catch (IOException exn) {
            GeneralSecurityException e = new InvalidParameterSpecException("Could not decode domain parameters");
            e.initCause(exn);
            throw e;
        }
        return ecdsaParameters.getParameterSpec(ECParameterSpec.class);
    }

    /**
     * Feeds each part in order into one digest, so the result equals the hash of the parts joined
     * end to end. For example, parts {a,b} and {ab} hash the same. No parts give the hash of empty
     * input, and a null part throws NullPointerException.
     */
    private byte[] hash(Digest digest, byte[]... message) {
        for (byte[] data : message) {
            digest.update(data, 0, data.length);
        }
        // The output buffer is sized from the digest itself, for example 32 bytes for SHA-256, and
        // doFinal also resets the digest.
        byte[] result = new byte[digest.getDigestSize()];
        digest.doFinal(result, 0);
        return result;
    }

    @Override
    public byte[] md5(byte[]... message) {
        return hash(DigestFactory.createMD5(), message);
    }

    @Override
    public byte[] sha1(byte[]... message) {
        return hash(DigestFactory.createSHA1(), message);
    }

    @Override
    public byte[] sha224(byte[]... message) {
        return hash(DigestFactory.createSHA224(), message);
    }

    @Override
    public byte[] sha256(byte[]... message) {
        return hash(DigestFactory.createSHA256(), message);
    }

    @Override
    public byte[] sha384(byte[]... message) {
        return hash(DigestFactory.createSHA384(), message);
    }

    @Override
    public byte[] sha512(byte[]... message) {
        return hash(DigestFactory.createSHA512(), message);
    }


    /**
     * Streaming form of hash: each stream is read to its end, in order, through one 8 KiB buffer.
     * The streams are not closed here, which stays with the caller.
     */
    private byte[] hash(Digest digest, InputStream... message) throws IOException {
        byte[] buffer = new byte[8192];
        int bytesRead;

        for (InputStream data : message) {
            // Looping until read returns -1 covers short reads. A read of 0 bytes adds nothing to
            // the digest.
            while ((bytesRead = data.read(buffer)) >= 0) {
                digest.update(buffer, 0, bytesRead);
            }
        }
        byte[] result = new byte[digest.getDigestSize()];
        digest.doFinal(result, 0);
        return result;
    }

    @Override
    public byte[] sha224(InputStream... message) throws IOException {
        return hash(DigestFactory.createSHA224(), message);
    }

    @Override
    public byte[] sha256(InputStream... message) throws IOException {
        return hash(DigestFactory.createSHA256(), message);
    }

    @Override
    public byte[] sha384(InputStream... message) throws IOException {
        return hash(DigestFactory.createSHA384(), message);
    }

    @Override
    public byte[] sha512(InputStream... message) throws IOException {
        return hash(DigestFactory.createSHA512(), message);
    }

    /**
     * digestLength is the SHA-3 output size in bits. SHA3Digest accepts only 224, 256, 384 or 512
     * and throws IllegalArgumentException for other values.
     */
    @Override
    public byte[] sha3(int digestLength, byte[]... message) {
        return hash(new SHA3Digest(digestLength), message);
    }

    @Override
    public byte[] sha3(int digestLength, InputStream... message) throws IOException {
        return hash(new SHA3Digest(digestLength), message);
    }

    /**
     * A fresh MAC is keyed on each call, and the parts are fed in order, so the tag covers their
     * concatenation. The SHA-256 and SHA-512 variants below work the same way.
     */
    @Override
    public byte[] hmac1(byte[] key, byte[]... message) throws GeneralSecurityException {
        HMAC1 hmac = new HMAC1(key);
        for (byte[] data : message) {
            hmac.update(data);
        }
        return hmac.doFinal();
    }

    @Override
    public byte[] hmac256(byte[] key, byte[]... message) throws GeneralSecurityException {
        HMAC256 hmac = new HMAC256(key);
        for (byte[] data : message) {
            hmac.update(data);
        }
        return hmac.doFinal();
    }

    @Override
    public byte[] hmac512(byte[] key, byte[]... message) throws GeneralSecurityException {
        HMAC512 hmac = new HMAC512(key);
        for (byte[] data : message) {
            hmac.update(data);
        }
        return hmac.doFinal();
    }

    /**
     * Checks the inputs, then hands the multi-part message, offsets and prefix unchanged to
     * CipherWrapper around a new AES object set to the given mode, key and IV.
     */
    @Override
    protected byte[] aes(int mode, SecretKey key, byte[] iv, byte[][] message, int messageOffset, int firstArrayOffset, byte[] prefix)
            throws GeneralSecurityException {
        // An empty or null message and a null IV fail fast with IllegalArgumentException, before
        // any cipher is created.
        if (message == null || message.length == 0) {
            throw new IllegalArgumentException("Missing message data");
        }
        if (iv == null) {
            throw new IllegalArgumentException("Missing IV");
        }
        AES cipher = new AES(mode, key, new IvParameterSpec(iv), getRNG());
        return new CipherWrapper(cipher).run(message, messageOffset, firstArrayOffset, prefix);
    }

    /**
     * Single-block AES takes no IV, and the block is processed by a single doFinal.
     */
    @Override
    public byte[] aesEncryptSingleBlock(SecretKey key, byte[] message) throws GeneralSecurityException {
        AESSingleBlock cipher = new AESSingleBlock(Cipher.ENCRYPT_MODE, key, getRNG());
        return cipher.doFinal(message);
    }

    @Override
    public byte[] aesDecryptSingleBlock(SecretKey key, byte[] message) throws GeneralSecurityException {
        AESSingleBlock cipher = new AESSingleBlock(Cipher.DECRYPT_MODE, key, getRNG());
        return cipher.doFinal(message);
    }

    /**
     * The message parts are first hashed with SHA-2, whose length comes from getEcdsaHashLength
     * for this key length. The digest is then signed as a single part with the key in
     * BouncyCastle-compatible form.
     */
    @Override
    public byte[] ecdsaSign(ECPrivateKey key, byte[]... message) throws InvalidKeyException, SignatureException {
        final int keyLength = getKeyLength(key);
        // The key length is taken from the caller's key, but the compatible copy is the one that
        // signs. The stream and verify overloads below keep the same steps, so signer and verifier
        // hash the same way.
        return new ECDSA(this).sign((ECPrivateKey) getCompatibleKey(key), new byte[][]{sha2(getEcdsaHashLength(keyLength), message)});
    }

    @Override
    public byte[] ecdsaSign(ECPrivateKey key, InputStream... message) throws InvalidKeyException, SignatureException, IOException {
        final int keyLength = getKeyLength(key);
        return new ECDSA(this).sign((ECPrivateKey) getCompatibleKey(key), new byte[][]{sha2(getEcdsaHashLength(keyLength), message)});
    }

    @Override
    public boolean ecdsaVerify(byte[] signature, ECPublicKey key, byte[]... message) throws InvalidKeyException, SignatureException {
        final int keyLength = getKeyLength(key);
        return new ECDSA(this).verify(signature, (ECPublicKey) getCompatibleKey(key), new byte[][]{sha2(getEcdsaHashLength(keyLength), message)});
    }

    @Override
    public boolean ecdsaVerify(byte[] signature, ECPublicKey key, InputStream... message)
            throws InvalidKeyException, SignatureException, IOException {
        final int keyLength = getKeyLength(key);
        return new ECDSA(this).verify(signature, (ECPublicKey) getCompatibleKey(key), new byte[][]{sha2(getEcdsaHashLength(keyLength), message)});
    }

    /**
     * Both keys are translated first, so a private key and a public key built by different
     * providers still agree.
     */
    @Override
    public byte[] ecdh(ECPrivateKey privateKey, ECPublicKey publicKey) throws GeneralSecurityException {
        ECDH dh = new ECDH(this, (ECPrivateKey) getCompatibleKey(privateKey));
        return dh.generateSecret((ECPublicKey) getCompatibleKey(publicKey));
    }

    /**
     * Padding names match case-insensitively. Null, empty, PKCS1 or PKCS#1 select PKCS#1 v1.5,
     * OAEP selects OAEP, and none or raw select unpadded RSA.
     */
    private RSA getRsaCipher(String padding, Key key) throws NoSuchPaddingException, InvalidKeyException {
        if (padding == null || padding.length() == 0 ||
                padding.equalsIgnoreCase("PKCS1") ||
                padding.equalsIgnoreCase("PKCS#1")) {
            return new RSA.PKCS1_PADDING(key, getRNG());

        } else if (padding.equalsIgnoreCase("OAEP")) {
            return new RSA.OAEP_PADDING(key, getRNG());

        } else if (padding.equalsIgnoreCase("none") || padding.equalsIgnoreCase("raw")) {
            return new RSA.NO_PADDING(key, getRNG());

        } else {
            // Any other padding name, for example PSS, is rejected as an unknown padding.
            throw new NoSuchPaddingException();
        }
    }

    /**
     * The public key is translated by the RSA key factory into the provider's own key type before
     * the cipher sees it, so keys from other providers can be used. Decryption below does the same
     * with the private key.
     */
    @Override
    public byte[] rsaEncrypt(RSAPublicKey publicKey, String padding, byte[]... message) throws GeneralSecurityException {
        if (message == null || message.length == 0) {
            throw new IllegalArgumentException("Missing message data");
        }
        RSAPublicKey publicKeyCompatible =
                (RSAPublicKey) getRsaKeyFactory().translateKey(publicKey);
        final RSA cipher = getRsaCipher(padding, publicKeyCompatible);
        return new CipherWrapper(cipher).run(message);
    }

    @Override
    public byte[] rsaDecrypt(RSAPrivateKey privateKey, String padding, byte[]... message) throws GeneralSecurityException {
        if (message == null || message.length == 0) {
            throw new IllegalArgumentException("Missing message data");
        }
        RSAPrivateKey privateKeyCompatible =
                (RSAPrivateKey) getRsaKeyFactory().translateKey(privateKey);
        final RSA cipher = getRsaCipher(padding, privateKeyCompatible);
        return new CipherWrapper(cipher).run(message);
    }

    /**
     * Validates the message, then runs all parts through a new 3DES cipher with the caller's IV.
     * Decryption below mirrors it with DECRYPT_MODE.
     */
    @Override
    public byte[] tdesEncrypt(SecretKey key, IvParameterSpec iv, byte[]... message) throws GeneralSecurityException {
        if (message == null || message.length == 0) {
            throw new IllegalArgumentException("Missing message data");
        }
        TDES cipher = new TDES(Cipher.ENCRYPT_MODE, key, iv, getRNG());
        return new CipherWrapper(cipher).run(message);
    }

    @Override
    public byte[] tdesDecrypt(SecretKey key, IvParameterSpec iv, byte[]... message) throws GeneralSecurityException {
        if (message == null || message.length == 0) {
            throw new IllegalArgumentException("Missing message data");
        }
        TDES cipher = new TDES(Cipher.DECRYPT_MODE, key, iv, getRNG());
        return new CipherWrapper(cipher).run(message);
    }

    /**
     * Feeds each part into a new retail MAC over the given key, in order, and returns the final
     * tag. An empty or null message is rejected first.
     */
    @Override
    public byte[] calculateRetailMac(SecretKey key, byte[]... message)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (message == null || message.length == 0) {
            throw new IllegalArgumentException("Missing message data");
        }
        RetailMac mac = new RetailMac(key);
        for (byte[] m : message) {
            mac.update(m, 0, m.length);
        }
        return mac.doFinal();
    }

    /**
     * Picks the cipher by the key's algorithm string. AES and 3TDES must match exactly, including
     * case, and both require a SecretKey.
     */
    @Override
    public CipherEngine getCipher(int mode, Key key, IvParameterSpec iv, boolean wrap) throws GeneralSecurityException {
        String algorithm = key.getAlgorithm();
        if (algorithm == null) {
            throw new InvalidKeyException("Missing algorighm spec in key");

        } else if ("AES".equals(algorithm)) {
            if (!(key instanceof SecretKey)) {
                throw new InvalidKeyException();
            }
            CipherEngine cipher = new AES(mode, (SecretKey) key, iv, getRNG());
            // With wrap set, the AES cipher is wrapped in an AESWrapper that also receives this
            // engine.
            if (wrap) {
                cipher = new AESWrapper(mode, key, iv, cipher, this);
            }
            return cipher;

        } else if ("3TDES".equals(algorithm)) {
            if (!(key instanceof SecretKey)) {
                throw new InvalidKeyException();
            }
            return new TDES(mode, (SecretKey) key, iv, getRNG());

        } else if (algorithm.startsWith("RSA")) {

            // An RSA/ prefix carries the padding name, so RSA/OAEP gives OAEP. RSA alone, or RSA
            // followed by anything other than a slash, leaves padding null and so selects PKCS#1.
            String padding = null;
            if (algorithm.startsWith("RSA/")) {
                padding = algorithm.substring(4);
            }
            // Only public-key encryption and private-key decryption are allowed. Any other key and
            // mode pair, such as a private key with ENCRYPT_MODE, is rejected.
            if ((key instanceof RSAPublicKey) && (mode == Cipher.ENCRYPT_MODE)) {
                return getRsaCipher(padding, key);
            } else if ((key instanceof RSAPrivateKey) && (mode == Cipher.DECRYPT_MODE)) {
                return getRsaCipher(padding, key);
            } else {
                throw new InvalidKeyException();
            }
        } else {

            throw new InvalidKeyException("Unsupported algorithm: " + algorithm);
        }
    }

    /**
     * Builds an X.509 v3 certificate for the given public key, signed with the CA private key.
     */
    @Override
    protected X509Certificate generateCertificateImpl(
            String issuerDN,
            PrivateKey caPrivateKey,
            String signatureAlgorithm,
            String subjectDN,
            PublicKey publicKey,
            Date notBefore, Date notAfter,
            BigInteger serialNumber) throws GeneralSecurityException {

        // The public key is re-read from its X.509 encoding into BouncyCastle's
        // SubjectPublicKeyInfo, so keys from any provider can go into the certificate.
        try {
            SubjectPublicKeyInfo publicKeyInfo = new SubjectPublicKeyInfo(
                    ASN1Sequence.getInstance(publicKey.getEncoded()));

            X509v3CertificateBuilder cert = new X509v3CertificateBuilder(
                    new X500Name(issuerDN),
                    serialNumber,
                    notBefore,
                    notAfter,
                    new X500Name(subjectDN),
                    publicKeyInfo);

            // Signing uses the named algorithm through this engine's provider and random source,
            // and the CA private key must suit that algorithm.
            JcaContentSignerBuilder signer = new JcaContentSignerBuilder(signatureAlgorithm);
            signer.setProvider(getProvider());
            signer.setSecureRandom(getRNG());

            X509CertificateHolder certData = cert.build(signer.build(caPrivateKey));

            // The built certificate is re-parsed from its encoding through the X.509 factory,
            // which yields the JCA X509Certificate type callers get.
            Certificate certificate = readCertificate(certData.getEncoded());
            log.debug("Certificate created successfully:\n{}", certificate);

            return (X509Certificate) certificate;

        } catch (GeneralSecurityException exn) {
            throw exn;
        } catch (Exception exn) {
            throw new CertificateException(exn);
        }
    }

    @Override
    public Certificate readCertificate(byte[] certificate) throws CertificateException {
        return CertificateFactory
                .getInstance("X.509", getProvider())
                .generateCertificate(new ByteArrayInputStream(certificate));
    }

    /**
     * Replaces the program's named spec with BouncyCastle's named-curve parameters of the same
     * name, unless the spec is already BouncyCastle's named spec. If the name lookup fails, the
     * given spec is returned unchanged.
     */
    protected ECParameterSpec getCompatibleParams(ECParameterSpec params) {
        if (!(params instanceof ECNamedCurveSpec) && (params instanceof ECNamedParameterSpec)) {
            try {
                params = createECParameters(((ECNamedParameterSpec) params).getName());

            } catch (Exception exn) {
                // Fail silently
            }
        }
        return params;
    }

    /**
     * BouncyCastle EC keys are returned as they are. JCA EC keys are rebuilt from their point W or
     * scalar s with compatible parameters, and all other keys go to the superclass.
     */
    @Override
    protected Key getCompatibleKey(Key key) {
        if (key instanceof ECKey) {
            return key;

        } else if (key instanceof java.security.interfaces.ECKey) {
            ECParameterSpec params = getCompatibleParams(((java.security.interfaces.ECKey) key).getParams());
            try {
                if (key instanceof ECPublicKey) {
                    return createPublicKey(new ECPublicKeySpec(((ECPublicKey) key).getW(), params));

                } else if (key instanceof ECPrivateKey) {
                    // The private key is rebuilt from the two's-complement bytes of s.
                    return createPrivateKey(((ECPrivateKey) key).getS().toByteArray(), params);
                }
            } catch (Exception e) {
                // Continue
            }
            // Fall back to the EC key factory; keep the original key if it cannot be translated
            try {
                return getEcKeyFactory().translateKey(key);
            } catch (Exception exn) {
                return key;
            }
        } else {
            return super.getCompatibleKey(key);
        }
    }

    /**
     * PBKDF2 with HMAC-SHA256. The password is encoded as UTF-8, and keyLength is in bytes: 32
     * asks for 256 bits and yields a 32-byte key.
     */
    @Override
    public byte[] pbkdf2(char[] password, byte[] salt, int iterations, int keyLength) {
        PBEParametersGenerator generator = new PKCS5S2ParametersGenerator(DigestFactory.createSHA256());
        generator.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password), salt, iterations);
        KeyParameter params = (KeyParameter) generator.generateDerivedParameters(keyLength * 8);
        return params.getKey();
    }
}
