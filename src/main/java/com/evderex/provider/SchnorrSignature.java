/*
 * Performs Schnorr signing and verification on a PKCS#11 token with a vendor-specific mechanism,
 * taking at most 32 bytes of input per operation. Verify init turns the caller's EC public key
 * into a secp256k1 key on the default key store's slot and opens a verify session. Sign init saves
 * the private key and opens a signing session. Updates only copy into a fixed 32-byte buffer,
 * which sign or verify pass to the token in one call. Both then close the session and reset the
 * buffer, and `checkInit` reopens a session against `pubKey` if it is set, otherwise against
 * `prvKey`.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKECPublicKey;
import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CK_MECHANISM;
import com.evderex.pkcs11.ECCurve;
import com.evderex.pkcs11.Session;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.Arrays;

/**
 * Implement Signature.
 */
public class SchnorrSignature extends SignatureSpi
{
	// Vendor-specific Schnorr mechanism
	private final int mechanismType = -2147451248;

	// Required when signing with Dyadic HSM
	protected ECPrivateKey prvKey = null;

	// Required when verifying
	protected CKECPublicKey pubKey = null;

	// Required when signing
	protected Session session = null;

	/**
	 * Holds the whole message; for example, 20 bytes followed by 13 more gives 33 > 32 and is
	 * rejected.
	 */
	private final byte[] buffer = new byte[32];
	private int bufferOffset = 0;

	@Override
	protected void engineInitVerify(PublicKey key) throws InvalidKeyException
	{
		java.security.interfaces.ECPublicKey publicKey = null;
		if (key instanceof ECPublicKey)
			publicKey = ((ECPublicKey)key).getSoftwareKey();
		else if (key instanceof java.security.interfaces.ECPublicKey)
			publicKey = (java.security.interfaces.ECPublicKey)key;
		else
			throw new InvalidKeyException("Invalid key type");

		closeSession();
		try
		{
			// The token key is rebuilt from the public point W on secp256k1, regardless of any
			// curve carried by the key.
			this.pubKey = CKECPublicKey.create(DYCryptoProvider.getDefaultKeyStore().getSlot(), null, null, ECCurve.find("secp256k1"), publicKey.getW());
			this.session = this.pubKey.verifyInit(new CK_MECHANISM(this.mechanismType));
		}
		catch (CKException ex)
		{
			throw new InvalidKeyException(ex);
		}
	}

	protected void checkInit()
	{
		if (this.session != null)
			return;
		// A fresh session always starts with an empty buffer.
		bufferOffset = 0;
		try
		{
			// After a verification the next one opens a new session on the same public key.
			this.session = this.pubKey != null ? this.pubKey.verifyInit(new CK_MECHANISM(mechanismType))
				: prvKey.pkcs11Key.signInit(new CK_MECHANISM(mechanismType));
		}
		catch (CKException ex)
		{
			throw new ProviderException(ex);
		}
	}
	@Override
	protected void engineInitSign(PrivateKey key) throws InvalidKeyException
	{
		if ( key instanceof ECPrivateKey )
			prvKey = (ECPrivateKey)key;
		else
			throw new InvalidKeyException("Invalid key type");
		try
		{
			prvKey.save();
		}
		catch (KeyStoreException ex)
		{
			throw new InvalidKeyException(ex);
		}
		// Clearing `pubKey` makes `checkInit` open signing sessions rather than verify sessions.
		pubKey = null;
		closeSession();
		checkInit();
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException
	{
		engineUpdate(new byte[]{b}, 0, 1);
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
	{
		checkInit();
		// A rejected update leaves the earlier buffered bytes and the offset unchanged.
		if (bufferOffset + len > buffer.length)
			throw new SignatureException("Invalid input length");
		System.arraycopy(b, off, buffer, bufferOffset, len);
		bufferOffset += len;
	}

	@Override
	protected byte[] engineSign() throws SignatureException
	{
		checkInit();
		try
		{
			// Only the first `bufferOffset` bytes are signed, so an empty update sequence signs
			// zero bytes.
			return this.session.sign(buffer, 0, bufferOffset, 64);
		}
		catch (CKException ex)
		{
			throw new SignatureException(ex);
		}
		finally
		{
			closeSession();
		}
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException
	{
		checkInit();
		try
		{
			// The copy trims the buffer to the bytes actually supplied.
			return this.session.verify(Arrays.copyOf(buffer, bufferOffset), sigBytes);
		}
		catch (CKException ex)
		{
			throw new SignatureException(ex);
		}
		finally
		{
			closeSession();
		}
	}

	@SuppressWarnings("deprecation")
	@Deprecated
	@Override
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException
	{
		throw new UnsupportedOperationException("setParameter() not supported");
	}

	@SuppressWarnings("deprecation")
	@Deprecated
	@Override
	protected Object engineGetParameter(String param) throws InvalidParameterException
	{
		throw new UnsupportedOperationException("getParameter() not supported");
	}

	private void closeSession()
	{
		if (this.session != null)
			this.session.close();
		this.session = null;
		// Resetting the offset here keeps one message's input from carrying into the next
		// operation.
		bufferOffset = 0;
	}
}
