/*
 * Holds the domain parameters of a named elliptic curve in the Bouncy Castle spec type, also
 * usable through the project's named-parameter interface.
 */
package com.minetro.vitax.crypto.bc;

import com.minetro.vitax.crypto.ECNamedParameterSpec;

import java.math.BigInteger;

import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/** Domain parameters of a named elliptic curve. */
public class ECNamedCurveParameters extends ECNamedCurveSpec implements ECNamedParameterSpec
{
	public ECNamedCurveParameters(String name, ECCurve curve, ECPoint g, BigInteger n, BigInteger h, byte[] seed)
	{
		// Every value passes unchanged to the parent spec.
		super(name, curve, g, n, h, seed);
	}
}
