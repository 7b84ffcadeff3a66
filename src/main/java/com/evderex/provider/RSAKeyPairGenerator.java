/*
 * Generates RSA key pairs of 2048 to 4096 bits. Initialization records the size and any
 * KeyParameters, and generation passes a new public key to RSAPrivateKey.initForGenerate.
 */
package com.evderex.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

public final class RSAKeyPairGenerator extends KeyPairGeneratorSpi
{
	private KeyParameters	keyParams	= null;
	private int				bitSize		= 2048;
	
	@Override
	public void initialize(int keysize, SecureRandom random)
	{
		// The random source is ignored; the size must lie in 2048..4096 inclusive.
		if ((keysize < 2048) || (keysize > 4096))
			throw new InvalidParameterException("Unsupported RSA key size " + keysize);
		
		bitSize = keysize;
	}
	
	@Override
	public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
	{
		if ((params instanceof KeyGenSpec) == true)
		{
			KeyGenSpec spec = (KeyGenSpec)params;

			keyParams = spec.params;
			params = spec.original;
			
			// A KeyGenSpec with no inner spec supplies the bit size directly.
			if (params == null)
			{
				initialize(spec.bitSize, random);
				return;
			}
		}
		
		if ((params instanceof RSAKeyGenParameterSpec) == false)
			throw new InvalidAlgorithmParameterException("RSAKeyGenParameterSpec required for RSA");
		
		RSAKeyGenParameterSpec rsaSpec = (RSAKeyGenParameterSpec)params;
		
		initialize(rsaSpec.getKeysize(), random);
	}
	
	@Override
	public KeyPair generateKeyPair()
	{
		RSAPublicKey pubKey = new RSAPublicKey();
		
		RSAPrivateKey prvKey = null;
		// Any generation failure returns null rather than throwing.
		try { prvKey = new RSAPrivateKey().initForGenerate(keyParams, pubKey, bitSize); } catch (Exception e) { return null; }
		
		return new KeyPair(pubKey, prvKey);
	}
}
