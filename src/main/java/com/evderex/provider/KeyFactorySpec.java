package com.evderex.provider;

import java.security.spec.KeySpec;

/**
 * A key spec with the policy of the token key made from it.
 */
public final class KeyFactorySpec implements KeySpec
{
	final KeySpec original;
	final KeyParameters params;

	public KeyFactorySpec(KeySpec original, KeyParameters params)
	{
		this.original = original;
		this.params = params;
	}
}
