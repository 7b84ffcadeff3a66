/*
 * Builds LIMA key pairs by creating an empty public key and then a private key that is initialized
 * for generation against it, using the parameters from the last KeyGenSpec.
 */
package com.evderex.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class LIMAKeyPairGenerator extends KeyPairGeneratorSpi {

	private KeyParameters keyParams = null;

	@Override
	public void initialize(int keysize, SecureRandom random) {}

	@Override
	public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
		// Any other spec type is ignored without error, which leaves keyParams unchanged, or null
		// if it was never set.
		if (params instanceof KeyGenSpec) keyParams = ((KeyGenSpec) params).params;
	}

	@Override
	public KeyPair generateKeyPair() {
		LIMAPublicKey  pubKey = new LIMAPublicKey();
		LIMAPrivateKey prvKey = null;

		try {
			prvKey = new LIMAPrivateKey().initForGenerate(keyParams, pubKey);
		} catch (Throwable e) {
			throw new ProviderException(e);
		}

		return new KeyPair(pubKey, prvKey);
	}

}
