package com.evderex.provider;

import com.evderex.pkcs11.CKEDDSAPublicKey;
import com.evderex.pkcs11.CKException;

import java.security.ProviderException;
import java.security.PublicKey;

/**
 * An EdDSA public key on the token. The public key of a generated pair gets its token key when
 * the private key is generated.
 */
public final class EDDSAPublicKey implements PublicKey
{
	private static final long serialVersionUID = 1L;

	CKEDDSAPublicKey pkcs11Key = null;

	EDDSAPublicKey()
	{
	}

	@Override
	public String getAlgorithm()
	{
		return "EdDSA";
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
