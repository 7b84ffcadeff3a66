/*
 * Signs with RSA keys held on a PKCS#11 token and verifies in software by delegating to a JDK
 * `Signature`. `engineInitSign` keeps the private key, calls its `save()`, and opens a token
 * signing session through `checkInit`. Updates then either stream into that session or, for
 * mechanism 1 (CKM_RSA_PKCS), collect in a memory buffer that `engineSign` sends in one call. A
 * non-null `pubSignature` marks verify mode, and each init method clears the other mode's state.
 * `engineSign` always closes the session, so the next update or sign reopens it lazily; the nested
 * subclasses only fix the mechanism type.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CK_MECHANISM;
import com.evderex.pkcs11.Session;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * Implement Signature.
 */
public class RSASignature extends SignatureSpi
{
	/**
	 * Chooses the JDK provider for the verify path: type 1 maps to "SunJCE", the four hashing
	 * types map to "SunRsaSign", and any other value throws.
	 */
	static String getSunProvider(int mechanismType) throws InvalidAlgorithmParameterException
	{
		switch (mechanismType)
		{
			case 1: // CKM_RSA_PKCS
				return "SunJCE";
			case 6: // CKM_SHA1_RSA_PKCS
				return "SunRsaSign";
			case 64: // CKM_SHA256_RSA_PKCS
				return "SunRsaSign";
			case 65: // CKM_SHA384_RSA_PKCS
				return "SunRsaSign";
			case 66: // CKM_SHA512_RSA_PKCS
				return "SunRsaSign";
			default:
				throw new InvalidAlgorithmParameterException("Unsupported hash algorithm: "+mechanismType);
		}
	}
	/**
	 * Gives the digest part of the JDK algorithm name, which `engineInitVerify` joins with
	 * "WithRSA"; for example, 64 gives "SHA256WithRSA".
	 */
	static String mechanismTypeToHashName(int mechanismType) throws InvalidAlgorithmParameterException
	{
		switch (mechanismType)
		{
			case 1: // CKM_RSA_PKCS
				return "NONE";
			case 6: // CKM_SHA1_RSA_PKCS
				return "SHA1";
			case 64: // CKM_SHA256_RSA_PKCS
				return "SHA256";
			case 65: // CKM_SHA384_RSA_PKCS
				return "SHA384";
			case 66: // CKM_SHA512_RSA_PKCS
				return "SHA512";
			default:
				throw new InvalidAlgorithmParameterException("Unsupported hash algorithm: "+mechanismType);
		}
	}
	// Dyadic HSM mechanism type to use (CKM_RSA_PKCS, CKM_SHA1_RSA_PKCS, CKM_SHA256_RSA_PKCS, CKM_SHA384_RSA_PKCS, CKM_SHA512_RSA_PKCS)
	private int mechanismType;

	// Required when signing with Dyadic HSM
	private RSAPrivateKey prvKey = null;

	// Required when verifying with JDK provider
	private Signature pubSignature = null;

	// Signing session on Dyadic HSM
	private Session session = null;
	// Buffers all consecutive input for RSA no-hash type ops
	private ByteArrayOutputStream buffer = null;
	/**
	 * Package-private, so only the nested subclasses set the mechanism; no session is opened until
	 * an init call.
	 */
	RSASignature(int mechanismType)
	{
		super();
		this.mechanismType = mechanismType;
	}

	@Override
	protected void engineInitVerify(PublicKey key) throws InvalidKeyException
	{
		// A token-backed public key is swapped for its software copy, and a plain JDK RSA key is
		// used as given, so verification never touches the token.
		if (key instanceof RSAPublicKey)
			key = ((RSAPublicKey)key).getSoftwareKey();
		else if (!(key instanceof java.security.interfaces.RSAPublicKey))
			throw new InvalidKeyException("Invalid key type");

		// Ends any signing session left open before switching this object to verify mode.
		closeSession();
		try
		{
			// Any lookup failure, including an unsupported mechanism type, surfaces as
			// `InvalidKeyException`.
			this.pubSignature = Signature.getInstance(mechanismTypeToHashName(this.mechanismType)+"WithRSA", getSunProvider(this.mechanismType));
		}
		catch (Throwable ex)
		{
			throw new InvalidKeyException("engineInitVerify failed");
		}
		this.pubSignature.initVerify(key);
	}

	/**
	 * Lazily opens a signing session on `prvKey`, so it needs a prior `engineInitSign`; it does
	 * nothing while a session is open.
	 */
	private void checkInit()
	{
		if (this.session != null)
			return;
		try
		{
			this.session = prvKey.pkcs11Key.signInit(new CK_MECHANISM(this.mechanismType));
		}
		catch (CKException ex)
		{
			throw new ProviderException(ex);
		}
		if (this.mechanismType == 1) // CKM_RSA_PKCS: prepare buffer
		{
			if (this.buffer == null)
				this.buffer = new ByteArrayOutputStream();
			// Resetting here keeps bytes from an earlier message out of a newly opened session's
			// signature.
			this.buffer.reset();
		}
	}
	@Override
	protected void engineInitSign(PrivateKey key) throws InvalidKeyException
	{
		if ( key instanceof RSAPrivateKey )
			prvKey = (RSAPrivateKey)key;
		else
			throw new InvalidKeyException("Invalid key type");
		try
		{
			// A `KeyStoreException` from `save()` is rethrown as `InvalidKeyException`, and no
			// session is opened.
			prvKey.save();
		}
		catch (KeyStoreException ex)
		{
			throw new InvalidKeyException(ex);
		}
		// Clearing `pubSignature` routes later updates to the signing path.
		this.pubSignature = null;
		closeSession();
		checkInit();
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException
	{
		// Verify mode forwards bytes straight to the JDK signature.
		if (this.pubSignature != null)
		{
			this.pubSignature.update(b);
			return ;
		}
		engineUpdate(new byte[]{b}, 0, 1);
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
	{
		if (this.pubSignature != null)
		{
			this.pubSignature.update(b, off, len);
			return ;
		}

		// Reopens a session if a previous `engineSign` closed it, so the object can sign again
		// without another init.
		checkInit();
		// The raw PKCS#1 mechanism has no multi-part form here, so input is accumulated and signed
		// whole in `engineSign`.
		if (mechanismType == 1) // CKM_RSA_PKCS
		{
			this.buffer.write(b, off, len);
		}
		else
		{
			try
			{
				this.session.signUpdate(b, off, len);
			}
			catch (CKException ex)
			{
				throw new SignatureException(ex);
			}
		}
	}

	@Override
	protected byte[] engineSign() throws SignatureException
	{
		checkInit();

		try
		{
			// The key's bit size from the token is passed with each sign call.
			int bitSize = this.prvKey.pkcs11Key.getBitSize();
			byte[] result;
			if (this.mechanismType == 1) // CKM_RSA_PKCS
				result = this.session.sign(this.buffer.toByteArray(), bitSize);
			else
				result = this.session.signFinal(bitSize);
			return result;
		}
		catch (CKException ex)
		{
			throw new SignatureException(ex);
		}
		finally
		{
			// Runs on success and failure alike, so a failed sign never leaves a half-used session
			// for the next message.
			closeSession();
		}
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException
	{
		// Only valid after `engineInitVerify`; in signing mode `pubSignature` is null.
		return this.pubSignature.verify(sigBytes);
	}

	@Override
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException
	{
		throw new UnsupportedOperationException("setParameter() not supported");
	}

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
	}

	/**
	 * CK_MECHANISM with CKM_SHA512_RSA_PKCS type
	 */
	public static final class SHA512withRSA extends RSASignature
	{
		public SHA512withRSA()
		{
			super(66);
		}
	}
	/**
	 * CK_MECHANISM with CKM_SHA384_RSA_PKCS type
	 */
	public static final class SHA384withRSA extends RSASignature
	{
		public SHA384withRSA()
		{
			super(65);
		}
	}
	/**
	 * CK_MECHANISM with CKM_SHA256_RSA_PKCS type
	 */
	public static final class SHA256withRSA extends RSASignature
	{
		public SHA256withRSA()
		{
			super(64);
		}
	}
	/**
	 * CK_MECHANISM with CKM_SHA1_RSA_PKCS type
	 */
	public static final class SHA1withRSA extends RSASignature
	{
		public SHA1withRSA()
		{
			super(6);
		}
	}
	/**
	 * CK_MECHANISM with CKM_RSA_PKCS type
	 */
	public static final class NONEwithRSA extends RSASignature
	{
		/**
		 * Uses type 1, so input is buffered rather than streamed to the token.
		 */
		public NONEwithRSA()
		{
			super(1);
		}
	}
}
