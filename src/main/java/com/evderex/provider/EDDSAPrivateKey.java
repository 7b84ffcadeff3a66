/*
 * Private half of an EdDSA pair whose material stays on the token. A key found on the token is
 * wrapped as it is. A generated key holds only its policy and public-key object until DYKey.save
 * calls generate, which creates the pair on the token and gives the waiting public key its token
 * key. Format and encoding are null.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKEDDSAPrivateKey;
import com.evderex.pkcs11.CKException;

import java.security.KeyStoreException;
import java.security.PrivateKey;

/**
 * An EdDSA private key. It is only generated on the token; its material never leaves it.
 */
public final class EDDSAPrivateKey extends DYKey implements PrivateKey
{
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null for a generated key until generate succeeds; DYKey.save reads it to choose
	 * renaming over generating.
	 */
	CKEDDSAPrivateKey pkcs11Key = null;

	// Used on generate
	private KeyParameters keyParams = null;
	private EDDSAPublicKey genPublicKey = null;

	EDDSAPrivateKey()
	{
	}

	EDDSAPrivateKey(CKEDDSAPrivateKey pkcs11Key)
	{
		this.pkcs11Key = pkcs11Key;
	}

	EDDSAPrivateKey initForGenerate(KeyParameters keyParams, EDDSAPublicKey publicKey)
	{
		this.keyParams = keyParams;
		this.genPublicKey = publicKey;
		return this;
	}

	@Override
	protected CKEDDSAPrivateKey getPkcs11Key()
	{
		return pkcs11Key;
	}

	@Override
	protected void generate(KeyStore keyStoreImpl, String alias) throws KeyStoreException
	{
		try
		{
			// A null keyParams gives the default Policy, and the alias is passed on as given, null
			// included.
			this.pkcs11Key = CKEDDSAPrivateKey.generate(keyStoreImpl.slot, alias, KeyParameters.toPolicy(keyParams));
			// A private key made without a public-key object skips this hand-over.
			if (this.genPublicKey != null)
				this.genPublicKey.pkcs11Key = this.pkcs11Key.getPublicKey();
		}
		catch (CKException ex)
		{
			throw new KeyStoreException(ex);
		}
	}

	@Override
	public String getAlgorithm()
	{
		return "EdDSA";
	}

	@Override
	public String getFormat()
	{
		return null;
	}

	@Override
	public byte[] getEncoded()
	{
		return null;
	}
}
