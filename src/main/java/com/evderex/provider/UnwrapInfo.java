package com.evderex.provider;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKKey;
import com.evderex.pkcs11.CK_ATTRIBUTE;
import com.evderex.pkcs11.CK_MECHANISM;

import java.security.KeyStoreException;

/**
 * What a key needs to be unwrapped on the token later: the mechanism, the unwrapping key and the
 * wrapped bytes.
 */
final class UnwrapInfo
{
	private final CK_MECHANISM mechanism;
	private final CKKey unwrappingKey;
	private final byte[] wrapped;

	UnwrapInfo(CK_MECHANISM mechanism, CKKey unwrappingKey, byte[] wrapped)
	{
		this.mechanism = mechanism;
		this.unwrappingKey = unwrappingKey;
		this.wrapped = wrapped;
	}

	<T extends CKKey> T unwrap(Class<T> clazz, CK_ATTRIBUTE[] template) throws KeyStoreException
	{
		try
		{
			return unwrappingKey.unwrap(clazz, mechanism, wrapped, template);
		}
		catch (CKException e)
		{
			throw new KeyStoreException(e);
		}
	}
}
