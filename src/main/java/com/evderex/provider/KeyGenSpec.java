package com.evderex.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Generation parameters with the policy of the generated token key. With no original spec, the
 * key size is bitSize.
 */
public final class KeyGenSpec implements AlgorithmParameterSpec
{
	final AlgorithmParameterSpec original;
	final KeyParameters params;
	final int bitSize;

	public KeyGenSpec(AlgorithmParameterSpec original, KeyParameters params, int bitSize)
	{
		this.original = original;
		this.params = params;
		this.bitSize = bitSize;
	}
}
