/*
 * Converts key specs into this provider's RSA key objects, and back again for public keys. A
 * KeyFactorySpec wrapper is unpacked into its original spec and KeyParameters, which then go to
 * the RSAPublicKey constructor or to RSAPrivateKey.initForImport. Public keys can be exported as
 * X.509 through SunRsaSign, or as modulus and exponent. Key translation passes this provider's
 * keys through unchanged and imports foreign RSA public keys and CRT private keys.
 */
package com.evderex.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class RSAKeyFactory extends KeyFactorySpi
{
	@Override
	protected PublicKey engineGeneratePublic(KeySpec origKeySpec) throws InvalidKeySpecException
	{
		if (origKeySpec == null)
			throw new InvalidKeySpecException("keySpec == null");

		KeyParameters params = null;
		KeySpec keySpec = origKeySpec;
		
		// The wrapper adds provider KeyParameters to a standard spec; a plain spec gets null
		// parameters.
		if ((origKeySpec instanceof KeyFactorySpec) == true)
		{
			keySpec = ((KeyFactorySpec)origKeySpec).original;
			params = ((KeyFactorySpec)origKeySpec).params;
		}
		
		if (((keySpec instanceof RSAPublicKeySpec) == false) && ((keySpec instanceof X509EncodedKeySpec) == false))
			throw new InvalidKeySpecException("Must use RSAPublicKeySpec or X509EncodedKeySpec; was " + keySpec.getClass().getName());

		try
		{
			return new RSAPublicKey(keySpec, params);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new InvalidKeySpecException(e);
		}
		catch (NoSuchProviderException e)
		{
			throw new InvalidKeySpecException(e);
		}
	}

	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec origKeySpec) throws InvalidKeySpecException
	{
		if (origKeySpec == null)
			throw new InvalidKeySpecException("keySpec == null");
	
		KeyParameters params = null;
		KeySpec keySpec = origKeySpec;
		
		if ((origKeySpec instanceof KeyFactorySpec) == true)
		{
			keySpec = ((KeyFactorySpec)origKeySpec).original;
			params = ((KeyFactorySpec)origKeySpec).params;
		}
		
		if (((keySpec instanceof RSAPrivateCrtKeySpec) == false) && ((keySpec instanceof PKCS8EncodedKeySpec) == false))
			throw new InvalidKeySpecException("Must use RSAPrivateCrtKeySpec or PKCS8EncodedKeySpec; was " + keySpec.getClass().getName());
	
		try
		{
			// Any import failure is wrapped as InvalidKeySpecException.
			return new RSAPrivateKey().initForImport(params, keySpec);
		}
		catch (Exception e)
		{
			throw new InvalidKeySpecException(e);
		}
	}

	@Override
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException
	{
		if ((key == null) || (keySpec == null))
			throw new InvalidKeySpecException("key and keySpec must not be null");
		
		if ((key instanceof RSAPublicKey) && X509EncodedKeySpec.class.isAssignableFrom(keySpec) == true)
		{
			try
			{
				// X.509 encoding is delegated to the SunRsaSign KeyFactory.
				return KeyFactory.getInstance("RSA", "SunRsaSign").getKeySpec(key, keySpec);
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new InvalidKeySpecException("Could not encode key", e);
			}
			catch (NoSuchProviderException e)
			{
				throw new InvalidKeySpecException("Could not encode key", e);
			}
		}

		if ((key instanceof RSAPublicKey) && RSAPublicKeySpec.class.isAssignableFrom(keySpec) == true)
		{
			return (T)new RSAPublicKeySpec(((RSAPublicKey)key).getModulus(), ((RSAPublicKey)key).getPublicExponent());
		}

		// Private keys and other spec classes are never exported.
		throw new InvalidKeySpecException("Could not encode key");
	}

	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException
	{
		if (key == null)
			throw new InvalidKeyException("CKKey must not be null");

		if (key instanceof RSAPrivateKey)
			return key;
		
		if (key instanceof RSAPublicKey)
			return key;
		
		if (key instanceof java.security.interfaces.RSAPublicKey)
			return new RSAPublicKey((java.security.interfaces.RSAPublicKey)key);
		
		// Only CRT private keys can be imported; other private key forms are rejected below.
		if (key instanceof RSAPrivateCrtKey)
		{
			try
			{
				return new RSAPrivateKey().initForImport((RSAPrivateCrtKey)key);
			}
			catch (Exception e)
			{
				throw new InvalidKeyException(e);
			}
		}

		throw new InvalidKeyException("CKKey must be instance of CKPublicKey or CKPrivateKey");
	}
}
