/*
 * JUnit tests of engine startup. getInstance must return one shared instance, register BC at the
 * end of the provider list and report its architecture and name. Every JCA object the engine hands
 * out must come from BC, and the same RNG object must be reused.
 */
package com.minetro.vitax.crypto.bc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.minetro.vitax.crypto.CryptoEngine;

import java.security.Provider;
import java.security.Security;

import org.junit.jupiter.api.Test;

/**
 * Engine start and the JCA objects it hands out. Each test class runs in its own JVM, so the
 * provider is registered here first.
 */
class EngineStartTest {

    @Test
    void oneEngineRegistersBouncyCastleLastAndNamesItself() {
        CryptoEngine crypt = CryptoEngine_BouncyCastle.getInstance();
        assertSame(crypt, CryptoEngine_BouncyCastle.getInstance());
        Provider[] providers = Security.getProviders();
        // BC at the last position means it does not take precedence over the providers installed
        // before it.
        assertEquals("BC", providers[providers.length - 1].getName());
        assertEquals("Java", crypt.getArchitecture());
        // toString is the architecture, then a space, then the provider's name and version.
        assertEquals("Java BouncyCastle Security Provider v1.87", crypt.toString());
    }

    @Test
    void jcaObjectsComeFromBouncyCastle() throws Exception {
        CryptoEngine crypt = CryptoEngine_BouncyCastle.getInstance();
        assertEquals("BC", crypt.getKeyFactory("EC").getProvider().getName());
        assertEquals("BC", crypt.getDigest("SHA-256").getProvider().getName());
        assertEquals("BC", crypt.getMac("HmacSHA256").getProvider().getName());
        assertEquals("BC", crypt.getSignature("SHA256withECDSA").getProvider().getName());
        assertEquals("BC", crypt.getCipher("AES/CBC/PKCS5Padding").getProvider().getName());
        // The same SecureRandom object must be returned on each call.
        assertSame(crypt.getRNG(), crypt.getRNG());
    }
}
