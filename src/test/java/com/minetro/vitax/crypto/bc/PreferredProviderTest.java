package com.minetro.vitax.crypto.bc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.Security;

import org.junit.jupiter.api.Test;

/** Engine start with the preferred-provider property; this class runs in a JVM of its own. */
class PreferredProviderTest {

    @Test
    void preferredBouncyCastleIsRegisteredFirst() {
        System.setProperty("com.jalmenex.life.crypto.preferred.provider", "bouncycastle");
        CryptoEngine_BouncyCastle.getInstance();
        assertEquals("BC", Security.getProviders()[0].getName());
    }
}
