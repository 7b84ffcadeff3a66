/*
 * Key generator for token secret keys, where each nested class fixes one key type. The init calls
 * only record a size and a policy. engineGenerateKey returns a new SecretKey that holds type, size
 * and policy, without any call to the token.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKK;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;

/**
 * Generates secret keys on the token. Each subclass fixes one key type; the key is made on the
 * token when it is first used or stored.
 */
public class SecretKeyGenerator extends KeyGeneratorSpi
{
	private final int keyType;
	/**
	 * 256 bits is used when no init call sets a size.
	 */
	private int bitSize = 256;
	private KeyParameters keyParams = null;

	SecretKeyGenerator(int keyType)
	{
		this.keyType = keyType;
	}

	/**
	 * The random source is not used, and nothing is kept.
	 */
	@Override
	protected void engineInit(SecureRandom random)
	{
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
	{
		// Only a KeyGenSpec is accepted; its policy and bitSize replace the current ones, and its
		// original spec is not read here.
		if (!(params instanceof KeyGenSpec))
			throw new InvalidAlgorithmParameterException("KeyGenSpec required");
		KeyGenSpec spec = (KeyGenSpec)params;
		keyParams = spec.params;
		bitSize = spec.bitSize;
	}

	@Override
	protected void engineInit(int keysize, SecureRandom random)
	{
		// Sets only the size; a policy from an earlier KeyGenSpec init stays.
		bitSize = keysize;
	}

	@Override
	protected javax.crypto.SecretKey engineGenerateKey()
	{
		// Each call builds a separate key object, so two calls give two keys.
		return new SecretKey().initForGenerate(keyParams, keyType, bitSize);
	}

	public static final class AES extends SecretKeyGenerator
	{
		public AES()
		{
			super(CKK.AES);
		}
	}

	public static final class AESXTS extends SecretKeyGenerator
	{
		public AESXTS()
		{
			super(-2147454715);
		}
	}

	public static final class AESSIV extends SecretKeyGenerator
	{
		public AESSIV()
		{
			super(-2147454716);
		}
	}

	public static final class DES3 extends SecretKeyGenerator
	{
		public DES3()
		{
			super(CKK.DES3);
		}
	}

	public static final class Hmac extends SecretKeyGenerator
	{
		public Hmac()
		{
			super(CKK.GENERIC_SECRET);
		}
	}
}
