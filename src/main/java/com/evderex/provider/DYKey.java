package com.evderex.provider;

import com.evderex.pkcs11.CKKey;

import java.security.KeyStoreException;

/**
 * A provider key whose token key is made only when it is first needed: a key from the token is
 * used as it is, and a key being unwrapped, imported or generated is made once, on save.
 */
public abstract class DYKey implements java.security.Key
{
	private static final long serialVersionUID = 1L;

	/**
	 * @return the token key, or null while none has been made
	 */
	protected abstract CKKey getPkcs11Key();

	protected void unwrap(String alias) throws KeyStoreException
	{
		throw new KeyStoreException("Unwrap not supported");
	}

	protected void create(KeyStore keyStoreImpl, String alias) throws KeyStoreException
	{
		throw new KeyStoreException("Import not supported");
	}

	protected abstract void generate(KeyStore keyStoreImpl, String alias) throws KeyStoreException;

	/**
	 * @return true when the key holds software key material to import
	 */
	protected boolean swKeyPresent()
	{
		return false;
	}

	/**
	 * @return true when the key is to be unwrapped
	 */
	protected boolean unwrapInfoPresent()
	{
		return false;
	}

	/**
	 * Makes the token key in the default key store, with no label.
	 */
	public void save() throws KeyStoreException
	{
		save(DYCryptoProvider.getDefaultKeyStore(), null);
	}

	/**
	 * Makes the token key under alias: a key already on the token is renamed, otherwise it is
	 * unwrapped, imported or generated, in that order of preference.
	 */
	synchronized void save(KeyStore keyStoreImpl, String alias) throws KeyStoreException
	{
		if (getPkcs11Key() != null)
			keyStoreImpl.setAlias(this, alias);
		else if (unwrapInfoPresent())
			unwrap(alias);
		else if (swKeyPresent())
			create(keyStoreImpl, alias);
		else
			generate(keyStoreImpl, alias);
		keyStoreImpl.register(this, alias);
	}
}
