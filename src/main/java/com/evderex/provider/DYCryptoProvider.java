/*
 * Registers a JCA provider whose services all work with keys on the PKCS#11 token. It offers a key
 * store, symmetric, RSA and LIMA ciphers, HMAC and AES MACs, RSA, ECDSA, Schnorr and EdDSA
 * signatures, key-pair and secret-key generators, and key factories. The key store is shared: the
 * service hands out one instance, made lazily on the default slot, and DYKey.save with no store
 * saves into that same instance through getDefaultKeyStore. Constructing the provider does not
 * touch the token.
 */
package com.evderex.provider;

import com.evderex.pkcs11.Slot;

import java.security.PrivateKey;
import java.security.Provider;

/**
 * The JCA provider: a key store on the token's default slot, and the ciphers, MACs, signatures,
 * key generators and key factories whose keys live on the token.
 */
public final class DYCryptoProvider extends Provider
{
	private static final long serialVersionUID = 1L;

	/**
	 * Made on the first getDefaultKeyStore call and kept afterwards; it is read and written only
	 * under that method's class lock.
	 */
	private static KeyStore defaultKeyStore = null;

	/**
	 * A private key stored with no certificate chain.
	 */
	public static class KeyEntry implements java.security.KeyStore.Entry
	{
		/**
		 * Package-private, so classes of this package can read the key the entry carries.
		 */
		final PrivateKey key;

		public KeyEntry(PrivateKey key)
		{
			this.key = key;
		}
	}

	public DYCryptoProvider()
	{
		super("DYCrypto", "1.0", "PKCS#11 token provider");

		// Every getInstance of the key store shares the one on the default slot.
		putService(new Service(this, "KeyStore", "PKCS11", KeyStore.class.getName(), null, null)
		{
			@Override
			public Object newInstance(Object constructorParameter)
			{
				// Ignores the constructor parameter and returns the shared store. Every
				// KeyStore.getInstance for PKCS11 on this provider therefore wraps the same object
				// and sees the same loaded state.
				return getDefaultKeyStore();
			}
		});

		// Mode and padding are not part of these names. For a transformation such as
		// AES/GCM/NoPadding, the JCA falls back to the plain algorithm entry and hands the mode
		// and padding to the cipher class.
		put("Cipher.AES", SecretKeyCipher.AES.class.getName());
		put("Cipher.DESede", SecretKeyCipher.DES3.class.getName());
		put("Cipher.AESXTS", SecretKeyCipher.AESXTS.class.getName());
		put("Cipher.AESSIV", SecretKeyCipher.AESSIV.class.getName());
		put("Cipher.RSA", RSACipher.class.getName());
		put("Cipher.LIMA", LIMACipher.class.getName());

		put("Mac.HmacSHA1", Mac.HmacSHA1.class.getName());
		put("Mac.HmacSHA256", Mac.HmacSHA256.class.getName());
		put("Mac.HmacSHA384", Mac.HmacSHA384.class.getName());
		put("Mac.HmacSHA512", Mac.HmacSHA512.class.getName());
		put("Mac.AESCMAC", Mac.CMAC.class.getName());
		put("Mac.AESGMAC", Mac.GMAC.class.getName());

		put("Signature.NONEwithRSA", RSASignature.NONEwithRSA.class.getName());
		put("Signature.SHA1withRSA", RSASignature.SHA1withRSA.class.getName());
		put("Signature.SHA256withRSA", RSASignature.SHA256withRSA.class.getName());
		put("Signature.SHA384withRSA", RSASignature.SHA384withRSA.class.getName());
		put("Signature.SHA512withRSA", RSASignature.SHA512withRSA.class.getName());
		put("Signature.NONEwithECDSA", ECDSASignature.Raw.class.getName());
		put("Signature.SHA1withECDSA", ECDSASignature.SHA1.class.getName());
		put("Signature.SHA256withECDSA", ECDSASignature.SHA256.class.getName());
		put("Signature.SHA384withECDSA", ECDSASignature.SHA384.class.getName());
		put("Signature.SHA512withECDSA", ECDSASignature.SHA512.class.getName());
		put("Signature.Schnorr", SchnorrSignature.class.getName());
		put("Signature.EdDSA", EDDSASignature.Raw.class.getName());

		// The JCA creates each registered class by name through its public no-argument
		// constructor, as the nested SecretKeyGenerator classes provide.
		put("KeyPairGenerator.RSA", RSAKeyPairGenerator.class.getName());
		put("KeyPairGenerator.EC", ECKeyPairGenerator.class.getName());
		put("KeyPairGenerator.EdDSA", EDDSAKeyPairGenerator.class.getName());
		put("KeyPairGenerator.LIMA", LIMAKeyPairGenerator.class.getName());

		put("KeyFactory.RSA", RSAKeyFactory.class.getName());
		put("KeyFactory.EC", ECKeyFactory.class.getName());
		put("KeyFactory.LIMA", LIMAKeyFactory.class.getName());

		put("SecretKeyFactory.AES", SecretKeyFactory.AES.class.getName());
		put("SecretKeyFactory.AESXTS", SecretKeyFactory.AESXTS.class.getName());
		put("SecretKeyFactory.AESSIV", SecretKeyFactory.AESSIV.class.getName());
		put("SecretKeyFactory.DESede", SecretKeyFactory.DES3.class.getName());
		put("SecretKeyFactory.Hmac", SecretKeyFactory.Hmac.class.getName());

		put("KeyGenerator.AES", SecretKeyGenerator.AES.class.getName());
		put("KeyGenerator.AESXTS", SecretKeyGenerator.AESXTS.class.getName());
		put("KeyGenerator.AESSIV", SecretKeyGenerator.AESSIV.class.getName());
		put("KeyGenerator.DESede", SecretKeyGenerator.DES3.class.getName());
		put("KeyGenerator.Hmac", SecretKeyGenerator.Hmac.class.getName());
	}

	/**
	 * @return the key store on the default slot, made on first use
	 */
	public static synchronized KeyStore getDefaultKeyStore()
	{
		// The null check and the assignment both run under the class lock, so concurrent first
		// calls build only one store, and Slot.getDefault runs only on that first call.
		if (defaultKeyStore == null)
			defaultKeyStore = new KeyStore(Slot.getDefault());
		return defaultKeyStore;
	}
}
