/*
 * Registers a LIMA KeyFactory whose four operations all return null, so it never builds a key from
 * a spec, extracts a spec or translates a key.
 */
package com.evderex.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public class LIMAKeyFactory extends KeyFactorySpi {

	@Override
	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		return null;
	}

	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
		return null;
	}

	@Override
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
		return null;
	}

	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		// Returns null for every key, LIMA keys included.
		return null;
	}

}
