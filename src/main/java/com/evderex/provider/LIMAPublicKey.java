package com.evderex.provider;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKLIMAPublicKey;

import java.security.ProviderException;
import java.security.PublicKey;

/**
 * A LIMA public key on the token. The public key of a generated pair gets its token key when
 * the private key is generated; prvKey lets a cipher save that key first.
 */
public final class LIMAPublicKey implements PublicKey
{
	private static final long serialVersionUID = 1L;

	CKLIMAPublicKey pkcs11Key = null;
	LIMAPrivateKey prvKey = null;

	LIMAPublicKey()
	{
	}

	@Override
	public String getAlgorithm()
	{
		return "LIMA";
	}

	@Override
	public String getFormat()
	{
		return "X.509";
	}

	@Override
	public byte[] getEncoded()
	{
		if (pkcs11Key == null)
			return null;
		try
		{
			return pkcs11Key.getValue();
		}
		catch (CKException ex)
		{
			throw new ProviderException(ex);
		}
	}
}
