package com.evderex.provider;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKK;
import com.evderex.pkcs11.CKSecretKey;
import com.evderex.pkcs11.CK_ATTRIBUTE;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;

import javax.crypto.spec.SecretKeySpec;

/**
 * Represents a PKCS11 secret key.
 */
public class SecretKey extends DYKey implements javax.crypto.SecretKey
{
	private static final long serialVersionUID = 1L;

	// Dyadic HSM key
	CKSecretKey pkcs11Key = null;
	// Bit size of this key
	int bitSize = 0;

	// Type of key to build in KeyStore
	private int keyType = -1;

	// Software secret key
	private javax.crypto.SecretKey sw = null;

	// Used before resulting key is created in Dyadic HSM
	private KeyParameters keyParams = null;

	// Required when key is to be unwrapped from Dyadic HSM
	private UnwrapInfo unwrapInfo = null;

	SecretKey()
	{
	}
	SecretKey(CKSecretKey pkcs11Key)
	{
		this.pkcs11Key = pkcs11Key;
	}
	@Override
	protected CKSecretKey getPkcs11Key()
	{
		return pkcs11Key;
	}

	@Override
	protected void unwrap(String alias) throws KeyStoreException
	{
		// keyType here comes from initForUnwrap.
		CK_ATTRIBUTE[] template = CKSecretKey.getUnwrapTemplate(alias, KeyParameters.toPolicy(keyParams), this.keyType);
		this.pkcs11Key = this.unwrapInfo.unwrap(CKSecretKey.class, template);
		// Clearing this stops a second unwrap of the same key.
		this.unwrapInfo = null;
	}
	@Override
	protected void create(KeyStore keyStoreImpl, String alias) throws KeyStoreException
	{
		try
		{
			// Needs sw from initForImport. The raw key bytes are sent to the slot.
			this.pkcs11Key = CKSecretKey.create(keyStoreImpl.slot, alias, KeyParameters.toPolicy(keyParams), this.keyType, this.sw.getEncoded());
		}
		catch (CKException ex)
		{
			throw new KeyStoreException(ex);
		}
	}
	@Override
	protected void generate(KeyStore keyStoreImpl, String alias) throws KeyStoreException
	{
		try
		{
			this.pkcs11Key = CKSecretKey.generate(keyStoreImpl.slot, alias, KeyParameters.toPolicy(keyParams), this.keyType, this.bitSize);
		}
		catch (CKException ex)
		{
			throw new KeyStoreException(ex);
		}
	}
	@Override
	protected boolean swKeyPresent()
	{
		return this.sw != null;
	}
	@Override
	protected boolean unwrapInfoPresent()
	{
		return this.unwrapInfo != null;
	}

	SecretKey initForUnwrap(UnwrapInfo unwrapInfo, int keyType)
	{
		this.unwrapInfo = unwrapInfo;
		this.keyType = keyType;
		return this;
	}
	SecretKey initForImport(KeyParameters keyParams, int keyType, SecretKeySpec keySpec) throws KeyStoreException
	{
		String algName = keySpec.getAlgorithm();

		int inferredKeyType = -1;
		// Matching is case-sensitive here, while algToKeyType ignores case. Only these three names
		// are recognised.
		if (algName.equals("AES"))
			inferredKeyType = CKK.AES;
		else if (algName.equals("DESede"))
			inferredKeyType = CKK.DES3;
		else if (algName.equals("Hmac"))
			inferredKeyType = CKK.GENERIC_SECRET;

		// A caller keyType of -1 means use the inferred type. An explicit type is kept, but it
		// still requires a recognised algorithm name. If both are -1, the key stays at -1 and
		// nothing is thrown.
		if (keyType == -1)
			keyType = inferredKeyType;
		else if (inferredKeyType == -1)
			throw new KeyStoreException("Unsupported key type");

		this.sw = keySpec;
		this.keyType = keyType;
		this.keyParams = keyParams;

		// For example, a 16-byte AES key gives 16 * 8 = 128 bits.
		this.bitSize = keySpec.getEncoded().length*8;

		return this;
	}
	SecretKey initForGenerate(KeyParameters keyParams, int keyType, int bitSize)
	{
		this.keyParams = keyParams;
		this.bitSize = bitSize;
		this.keyType = keyType;

		return this;
	}

	/**
	 * @return Returns bit size of this key.
	 * @throws KeyStoreException
	 */
	int getBitSize() throws KeyStoreException
	{
		// A value of 0 means unknown, so the size is read from the HSM once and cached. This needs
		// pkcs11Key.
		if (this.bitSize == 0)
		{
			try
			{
				this.bitSize = this.pkcs11Key.getBitSize();
			}
			catch (CKException ex)
			{
				throw new KeyStoreException(ex);
			}
		}
		return this.bitSize;
	}

	/**
	 * @return Returns key type as one of supported Dyadic HSM key types.
	 * @throws KeyStoreException
	 */
	int getKeyType() throws KeyStoreException
	{
		// A value of -1 means unknown, so the type is read from the HSM once and cached.
		if (this.keyType == -1)
		{
			try
			{
				this.keyType = this.pkcs11Key.getKeyType();
			}
			catch (CKException ex)
			{
				throw new KeyStoreException(ex);
			}
		}
		return this.keyType;
	}
	/**
	 * Returns the standard algorithm name for this key. For example, "RSA"
	 * would indicate that this key is a RSA key. See the Key interface
	 * documentation in the Java Cryptography Architecture API Specification &amp;
	 * Reference for information about standard algorithm names.
	 * @return the name of the algorithm associated with this key. The name must
	 * have a standard text format if it is defined for this key. Otherwise, the
	 * name can be a cleartext name that has been OID-encoded, for example,
	 * "OID.1.2.3.4.1".
	 */
	@Override
	public String getAlgorithm()
	{
		// Reads the field directly. A key built only from a CKSecretKey reports "Unknown" until
		// getKeyType() has run.
		switch (this.keyType)
		{
			case CKK.AES:
				return "AES";
			case CKK.DES3:
				return "DESede";
			case CKK.GENERIC_SECRET:
				return "Hmac";
			case -2147454715: // vendor AES-XTS key type
				return "AESXTS";
			case -2147454716: // vendor AES-SIV key type
				return "AESSIV";
			default:
				return "Unknown";
		}
	}
	/**
	 * Returns the name of the primary encoding format of this key, or null if
	 * this key does not support encoding.
	 * @return the name of the primary encoding format of this key, or null if
	 * this key does not support encoding. The primary encoding format is
	 * named in terms of the appropriate ASN.1 data format, if an ASN.1
	 * specification for this key exists. For example, the name of the ASN.1
	 * data format for a public key is SubjectPublicKeyInfo, as defined by the
	 * X.509 standard; in this case, the returned format is "X.509". Similarly,
	 * the name of the ASN.1 data format for a private key is PKCS #8, as
	 * defined by the PKCS #8 standard; in this case, the returned format is
	 * "PKCS#8".
	 */
	@Override
	public String getFormat()
	{
		if (this.sw != null)
			return this.sw.getFormat();
		// A key held only in the HSM is reported as RAW.
		return "RAW";
	}
	/**
	 * Returns the key in its primary encoding format, or null if this key does
	 * not support encoding.
	 * @return the encoded key, or null if the key does not support encoding
	 */
	@Override
	public byte[] getEncoded()
	{
		if (this.sw != null)
			return this.sw.getEncoded();
		if (this.pkcs11Key != null)
		{
			try
			{
				// Reads the key value from the HSM. A failure becomes an unchecked
				// ProviderException.
				return this.pkcs11Key.getValue();
			}
			catch (CKException ex)
			{
				throw new ProviderException(ex);
			}
		}
		return null;
	}

	/**
	 * Ignores case. This is the only mapping that yields the vendor AESXTS and AESSIV key types.
	 */
	static int algToKeyType(String algorithm) throws NoSuchAlgorithmException
	{
		if (algorithm.equalsIgnoreCase("AES"))
			return CKK.AES;
		else if (algorithm.equalsIgnoreCase("DESede"))
			return CKK.DES3;
		else if (algorithm.equalsIgnoreCase("Hmac"))
			return CKK.GENERIC_SECRET;
		else if (algorithm.equalsIgnoreCase("AESXTS"))
			return -2147454715;
		else if (algorithm.equalsIgnoreCase("AESSIV"))
			return -2147454716;
        else
            throw new NoSuchAlgorithmException("Unsupported algorithm "+algorithm);
	}
}
