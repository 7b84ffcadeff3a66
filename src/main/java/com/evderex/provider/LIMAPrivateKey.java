package com.evderex.provider;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKLIMAPrivateKey;

import java.security.KeyStoreException;
import java.security.PrivateKey;

/**
 * A LIMA private key. It is only generated on the token; its material never leaves it.
 */
public final class LIMAPrivateKey extends DYKey implements PrivateKey
{
	private static final long serialVersionUID = 1L;

	CKLIMAPrivateKey pkcs11Key = null;

	// Used on generate
	private KeyParameters keyParams = null;
	private LIMAPublicKey genPublicKey = null;

	LIMAPrivateKey()
	{
	}

	LIMAPrivateKey(CKLIMAPrivateKey pkcs11Key)
	{
		this.pkcs11Key = pkcs11Key;
	}

	LIMAPrivateKey initForGenerate(KeyParameters keyParams, LIMAPublicKey publicKey)
	{
		this.keyParams = keyParams;
		this.genPublicKey = publicKey;
		// The back-link lets the public key's user save this key first.
		this.genPublicKey.prvKey = this;
		return this;
	}

	@Override
	protected CKLIMAPrivateKey getPkcs11Key()
	{
		return pkcs11Key;
	}

	@Override
	protected void generate(KeyStore keyStoreImpl, String alias) throws KeyStoreException
	{
		try
		{
			this.pkcs11Key = CKLIMAPrivateKey.generate(keyStoreImpl.slot, alias, KeyParameters.toPolicy(keyParams));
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
		return "LIMA";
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
