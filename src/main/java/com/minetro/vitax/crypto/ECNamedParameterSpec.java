package com.minetro.vitax.crypto;

/**
 * EC domain parameters that carry the name of their curve.
 */
public interface ECNamedParameterSpec {

    String getName();
}
