/*
 * Implements an RSA cipher for the JCE. The padding name is mapped to a PKCS#11 mechanism code
 * plus OAEP hash and MGF codes, and these are checked against any parameter spec passed to init.
 * Init keeps exactly one key, public or private, and sizes a buffer to the modulus length. Update
 * calls only collect input into that buffer. At the final step, public-key work goes to a SunJCE
 * software cipher, while private-key decryption runs in a token session. Wrap and unwrap can
 * instead use token objects, depending on key type and policy. Padding must be set before init.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKRSAPublicKey;
import com.evderex.pkcs11.CK_MECHANISM;
import com.evderex.pkcs11.CK_RSA_PKCS_OAEP_PARAMS;
import com.evderex.pkcs11.Session;
import com.evderex.pkcs11.Utils;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public final class RSACipher extends CipherSpi
{
	/**
	 * After init exactly one of these is non-null, and doFinal picks its path by testing pubKey.
	 */
	private RSAPrivateKey	prvKey	= null;
	private RSAPublicKey	pubKey	= null;

	/**
	 * These defaults give PKCS#1 v1.5 padding; the three OAEP fields are read only when
	 * mechanismType is 9.
	 */
	private int				mechanismType	= 1;	// CKM_RSA_PKCS
	private int				oaepHashType	= 544;	// CKM_SHA_1
	private int				oaepMgfType		= 1;	// CKG_MGF1_SHA1
	/**
	 * Holds the OAEP label bytes; it stays null unless init receives an OAEPParameterSpec.
	 */
	private byte[]			oaepSource		= null;
	private static final byte[]	EMPTY_BYTES	= new byte[0];
	
	/**
	 * The buffer holds one modulus-sized block, while bufferOffset counts every byte given, even
	 * past capacity, so overflow can be caught at the final step.
	 */
	private byte[]	buffer						= null;
	private int		bufferOffset				= 0;
	
	private int				opmode			= 0;
	private SecureRandom	secureRandom	= null;
	/**
	 * Cached spec, set either from init parameters or built on demand by getParameterSpec.
	 */
	private OAEPParameterSpec	oaepSpec	= null;
	/**
	 * Set by engineWrap just before doFinal, which passes it to cipher.wrap when opmode is
	 * WRAP_MODE.
	 */
	private Key				wrappedKey		= null;
	
	/**
	 * Matching ignores case, so "sha-256" gives 592; only SHA-1 is also accepted without the
	 * hyphen, so "SHA256" is rejected.
	 */
	private static int hashNameToType(String name) throws InvalidAlgorithmParameterException
	{
		name = name.toUpperCase();

		if (name.equals("SHA1") == true)		return 544;	// CKM_SHA_1
		if (name.equals("SHA-1") == true)		return 544;	// CKM_SHA_1
		if (name.equals("SHA-256") == true)		return 592;	// CKM_SHA256
		if (name.equals("SHA-384") == true)		return 608;	// CKM_SHA384
		if (name.equals("SHA-512") == true)		return 624;	// CKM_SHA512
		
		throw new InvalidAlgorithmParameterException("OAEP hash algorithm not supported: " + name);
	}

	/**
	 * Maps a hash code to the MGF1 code for the same digest, e.g. 592 gives 2.
	 */
	private static int hashTypeToMgfType(int type) throws InvalidAlgorithmParameterException
	{
		switch (type)
		{
			case 544:	return 1;	// CKM_SHA_1 -> CKG_MGF1_SHA1
			case 592:	return 2;	// CKM_SHA256 -> CKG_MGF1_SHA256
			case 608:	return 3;	// CKM_SHA384 -> CKG_MGF1_SHA384
			case 624:	return 4;	// CKM_SHA512 -> CKG_MGF1_SHA512
		}
		
		throw new InvalidAlgorithmParameterException("OAEP MGF hash algorithm not supported: " + type);
	}

	/**
	 * Turns a hash code back into its JCA name for OAEPParameterSpec and the SunJCE transformation
	 * string.
	 */
	private static String hashTypeToName(int type) throws InvalidAlgorithmParameterException
	{
		switch (type)
		{
			case 544:	return "SHA-1";
			case 592:	return "SHA-256";
			case 608:	return "SHA-384";
			case 624:	return "SHA-512";
		}
		
		throw new InvalidAlgorithmParameterException("Unsupported OAEP hash algorithm: " + type);
	}
	
	/**
	 * Any OAEPWith...AndMGF1Padding form is accepted here, and its hash is checked separately by
	 * oaepPaddingToHashType.
	 */
	private static int paddingToMechanismType(String name) throws NoSuchPaddingException
	{
		name = name.toUpperCase();

		if (name.equals("NOPADDING") == true)
			return 3;	// CKM_RSA_X_509
		
		if (name.equals("PKCS1PADDING") == true)
			return 1;	// CKM_RSA_PKCS
		
		if (name.equals("OAEPPADDING") == true)
			return 9;	// CKM_RSA_PKCS_OAEP
		
		if ((name.startsWith("OAEPWITH") == true) && (name.endsWith("ANDMGF1PADDING") == true))
			return 9;	// CKM_RSA_PKCS_OAEP
		
		
		
		throw new NoSuchPaddingException("Unsupported padding: " + name);
	}

	private static int oaepPaddingToHashType(String name) throws NoSuchPaddingException
	{
		name = name.toUpperCase();

		//Use default if OAEPPadding is provided without a specific hash algorithm
		if (name.equals("OAEPPADDING") == true)
			return 544;	// CKM_SHA_1

		if ((name.startsWith("OAEPWITH") == true) && (name.endsWith("ANDMGF1PADDING") == true))
		{
			// The offsets 8 and 14 are the lengths of "OAEPWITH" and "ANDMGF1PADDING", so
			// "OAEPWITHSHA-256ANDMGF1PADDING" yields "SHA-256" and then 592.
			String hash = name.substring(8, name.length() - 14);
			// An unknown hash is swallowed here, so the caller sees NoSuchPaddingException
			// instead.
			try		{ return hashNameToType(hash); }
			catch	(InvalidAlgorithmParameterException e) { }
		}
		
		throw new NoSuchPaddingException("padding not supported: " + name);
	}

	
	
	private static MGF1ParameterSpec mgfTypeToSpec(int type) throws InvalidAlgorithmParameterException
	{
		switch (type)
		{
			case 1:	return MGF1ParameterSpec.SHA1;
			case 2:	return MGF1ParameterSpec.SHA256;
			case 3:	return MGF1ParameterSpec.SHA384;
			case 4:	return MGF1ParameterSpec.SHA512;
		}

		throw new InvalidAlgorithmParameterException("Unsupported OAEP MGF hash algorithm: " + type);
	}

	/**
	 * Builds the JCA padding name used in the SunJCE transformation, e.g. mechanism 9 with hash
	 * 592 gives "OAEPWithSHA-256AndMGF1Padding".
	 */
	private static String paddingTypeToName(int mechanismType, int oaepHashType) throws NoSuchPaddingException, InvalidAlgorithmParameterException
	{
		switch (mechanismType)
		{
			case 1:	return "PKCS1Padding";
			case 3:	return "NOPadding";
			case 9:	return "OAEPWith" + hashTypeToName(oaepHashType) + "AndMGF1Padding";
		}

		throw new NoSuchPaddingException("padding not supported");
	}
	
	
	
	/**
	 * RSA works on a single block, so NONE and ECB are both accepted and change nothing.
	 */
	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException
	{
		mode = mode.toUpperCase();

		if (mode.equals("NONE") == true)
			return;
		
		if (mode.equals("ECB") == true)
			return;
		
		throw new NoSuchAlgorithmException("Mode not supported: " + mode);
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException 
	{
		mechanismType = paddingToMechanismType(padding);
		
		if (mechanismType == 9)	// CKM_RSA_PKCS_OAEP
		{
			oaepHashType = oaepPaddingToHashType(padding);
			// The MGF is reset to SHA-1 whatever the OAEP hash is, so
			// OAEPWithSHA-256AndMGF1Padding gives hash 592 with MGF code 1; a parameter spec at
			// init can change it.
			oaepMgfType = 1;	// CKG_MGF1_SHA1
		}
	}

	@Override
	protected int engineGetBlockSize() 
	{
		return 0;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) 
	{
		// The size is always the modulus length in bytes, whatever inputLen is, and 0 before init.
		return (buffer == null) ? 0 : buffer.length;
	}

	@Override
	protected byte[] engineGetIV()
	{
		return null;
	}

	/**
	 * Returns the cached spec if there is one, null for non-OAEP padding, and otherwise builds one
	 * from the current codes with an empty label (PSpecified.DEFAULT).
	 */
	private AlgorithmParameterSpec	getParameterSpec() throws InvalidAlgorithmParameterException
	{
		if (oaepSpec != null)
			return oaepSpec;
		
		if (mechanismType != 9)	// CKM_RSA_PKCS_OAEP
			return null;

		String hashName = hashTypeToName(oaepHashType);
		MGF1ParameterSpec mgfSpec = RSACipher.mgfTypeToSpec(oaepMgfType);

		oaepSpec = new OAEPParameterSpec(hashName, "MGF1", mgfSpec, PSource.PSpecified.DEFAULT);
		
		return oaepSpec;
	}
	
	@Override
	protected AlgorithmParameters engineGetParameters()
	{
		try
		{
			AlgorithmParameterSpec spec = getParameterSpec();
			if (spec == null)
				return null;
			
			AlgorithmParameters params = AlgorithmParameters.getInstance("OAEP");
			params.init(spec);
			
			return params;
		}
		catch (Throwable t)
		{
			// Any failure, including an unknown hash code, becomes an unchecked exception and the
			// cause is dropped.
			throw new RuntimeException("Invalid algorithm parameters not supported");
		}
	}

	/**
	 * This is shared by all three engineInit overloads. OAEP parameters are checked against
	 * mechanismType, so engineSetPadding must already have run.
	 */
	void init(int mode, Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		int bufferSize = 0;

		opmode = mode;
		
		switch (mode)
		{
			case Cipher.ENCRYPT_MODE:
			case Cipher.WRAP_MODE:
			{
				// The other key is cleared so that doFinal takes the public-key path.
				prvKey = null;

				if (key instanceof RSAPublicKey)
				{
					pubKey = (RSAPublicKey)key;
				}
				else if (key instanceof java.security.interfaces.RSAPublicKey)
				{
					// A public key from another provider is wrapped in this provider's
					// RSAPublicKey type.
					pubKey = new RSAPublicKey((java.security.interfaces.RSAPublicKey)key);
				}
				else
				{
					throw new InvalidKeyException("Invalid key type");
				}

				// If the public key carries a private key, save is called on it, and any
				// KeyStoreException becomes InvalidKeyException.
				if (pubKey.prvKey != null)
					try { pubKey.prvKey.save(); } catch (KeyStoreException e) { throw new InvalidKeyException(e); }
				
				// A 2048-bit key gives a 256-byte buffer.
				bufferSize = pubKey.getBitSize() / 8;
			}
			break;

			case Cipher.DECRYPT_MODE:
			case Cipher.UNWRAP_MODE:
			{
				pubKey = null;

				// Only this provider's RSAPrivateKey is accepted; save runs before the size is
				// read.
				if (key instanceof RSAPrivateKey)
				{
					prvKey = (RSAPrivateKey)key;

					try { prvKey.save(); } catch (KeyStoreException e) { throw new InvalidKeyException(e); }
					try { bufferSize = prvKey.getBitSize() / 8; } catch (KeyStoreException e) { throw new InvalidKeyException(e); }
				}
				else
				{
					throw new InvalidKeyException("Invalid key type");
				}
			}
			break;
			
			default:
			{
				throw new InvalidKeyException("Unknown mode: " + mode);
			}
		}

		if (params != null)
		{
			// A parameter spec is allowed only with OAEP padding.
			if (mechanismType != 9)	// CKM_RSA_PKCS_OAEP
				throw new InvalidAlgorithmParameterException("Wrong padding parameter");
			
			if ((params instanceof OAEPParameterSpec) == false)
				throw new InvalidAlgorithmParameterException("Wrong Parameters for OAEP Padding");
			
			oaepSpec = (OAEPParameterSpec)params;

			oaepHashType = hashNameToType(oaepSpec.getDigestAlgorithm());
			
			String alg = oaepSpec.getMGFAlgorithm();
			if (alg.toUpperCase().equals("MGF1") == false)
				throw new InvalidAlgorithmParameterException("Unsupported MGF algorithm: " + alg);

			AlgorithmParameterSpec p = oaepSpec.getMGFParameters();
			if ((p instanceof MGF1ParameterSpec) == false)
				throw new InvalidAlgorithmParameterException("Unsupported MGF hash");
			
			// The MGF digest goes through both tables, e.g. MGF1ParameterSpec.SHA256 becomes
			// "SHA-256", then 592, then 2.
			oaepMgfType = hashTypeToMgfType(hashNameToType(((MGF1ParameterSpec)p).getDigestAlgorithm()));
			
			PSource src = oaepSpec.getPSource();
			//PSpecified is the only defined subclass of PSource.
			if (src.getAlgorithm().equals("PSpecified") == false)
				throw new InvalidAlgorithmParameterException("Unsupported pSource " + src.getAlgorithm() + "; PSpecified only");
			
			// These label bytes are passed to the token's OAEP mechanism.
			oaepSource = ((PSource.PSpecified)src).getValue();
		}
		
		// A fresh buffer on every init discards any pending input.
		buffer = new byte[bufferSize];
		bufferOffset = 0;
	}

	@Override
	protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException
	{
		// The random source is used only by the software cipher in doFinal.
		this.secureRandom = random;
		try
		{
			init(mode, key, null);
		}
		catch (InvalidAlgorithmParameterException e)
		{
			throw new InvalidKeyException("Wrong parameters", e);
		}
	}

	@Override
	protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException 
	{
		this.secureRandom = random;
		init(mode, key, params);
	}

	@Override
	protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException 
	{
		this.secureRandom = random;
		
		AlgorithmParameterSpec spec = null;
		if (params != null)
		{
			// Only OAEP parameters can be extracted; other parameter types end in
			// InvalidKeyException.
			try { spec = params.getParameterSpec(OAEPParameterSpec.class); }
			catch (InvalidParameterSpecException e) { throw new InvalidKeyException("Wrong parameters", e); }
		}
		
		init(mode, key, spec);
	}
 
	/**
	 * Null or empty input is ignored. For example, with a 256-byte buffer, input of 200 bytes and
	 * then 100 bytes copies only the first chunk, leaves the offset at 300, and engineDoFinal then
	 * throws IllegalBlockSizeException.
	 */
	private void update(byte[] input, int inputOffset, int inputLen)
	{
		if ((inputLen == 0) || (input == null))
			return;
		
		if (bufferOffset + inputLen <= buffer.length)
			System.arraycopy(input, inputOffset, buffer, bufferOffset, inputLen);

		bufferOffset += inputLen;
	}
	
	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) 
	{
		update(input, inputOffset, inputLen);
		// Nothing is output until the final step.
		return EMPTY_BYTES;
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException 
	{
		update(input, inputOffset, inputLen);
		return 0;
	}

	/**
	 * The public path builds a transformation such as "RSA/ECB/PKCS1Padding" and runs SunJCE on
	 * the key's software form with the stored opmode. The private path decrypts the buffered bytes
	 * with the token key.
	 */
	private byte[] doFinal() throws BadPaddingException, IllegalBlockSizeException,	NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchProviderException
	{
		if (pubKey != null)
		{
			String provider = "SunJCE";
			String transformation = "RSA/ECB/" + paddingTypeToName(mechanismType, oaepHashType);

			Cipher cipher = Cipher.getInstance(transformation, provider);
			cipher.init(opmode, pubKey.getSoftwareKey(), getParameterSpec(), secureRandom);
			
			if (opmode == Cipher.WRAP_MODE)
				return cipher.wrap(wrappedKey);
			
			return cipher.doFinal(buffer, 0, bufferOffset);
		}
		
		// The OAEP mechanism carries the hash, MGF and label codes; other paddings need only the
		// mechanism code.
		CK_MECHANISM mechanism = (mechanismType == 9) ? new CK_RSA_PKCS_OAEP_PARAMS(oaepHashType, oaepMgfType, oaepSource) : new CK_MECHANISM(mechanismType);
		
		Session session = null;
		try
		{
			session = prvKey.pkcs11Key.decryptInit(mechanism);

			// The output is sized to the modulus and trimmed to the length returned, so a 256-byte
			// block holding 32 bytes of payload returns a 32-byte copy.
			byte[] output = new byte[buffer.length];
			int length = session.decrypt(buffer, 0, bufferOffset, output, 0);
			
			return (length == buffer.length) ? output : Arrays.copyOf(output, length);
		}
		catch (CKException e)
		{
			// CKR_ARGUMENTS_BAD, CKR_MECHANISM_INVALID, CKR_MECHANISM_PARAM_INVALID
			if ((e.getRV() == 7) || (e.getRV() == 112) || (e.getRV() == 113))
				throw new InvalidAlgorithmParameterException(e);
			// Any other token error is reported as a key problem.
			throw new InvalidKeyException(e);
		}
		finally
		{
			// The session is closed on both success and failure.
			if (session != null)
				session.close();
		}
	}
	
	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException
	{
		update(input, inputOffset, inputLen);

		// The check follows update, so the final chunk counts toward the limit.
		if (bufferOffset > buffer.length)
			throw new IllegalBlockSizeException("Input must be under " + buffer.length + " bytes");
		
		try
		{
			return doFinal();
		}
		catch (Exception e)
		{
			// Every failure from doFinal, including parameter and key errors, surfaces as
			// BadPaddingException with no cause.
			throw new BadPaddingException("engineDoFinal failed");
		}
		finally
		{
			// Resetting the offset even on failure lets the cipher be reused with the same key
			// without calling init again.
			bufferOffset = 0;
		}
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)	throws IllegalBlockSizeException, BadPaddingException, ShortBufferException
	{
		byte[] out = engineDoFinal(input, inputOffset, inputLen);

		// Space is checked only after the operation has produced its result.
		if (outputOffset + out.length > output.length)
			throw new ShortBufferException("Output buffer is too small");
		
		System.arraycopy(out, 0, output, outputOffset, out.length);
		return out.length;
	}

	/**
	 * Derives a lookup id from the public key. It takes SHA-256 of the modulus bytes, using the
	 * SUN provider, reads the first 8 bytes as a long, and XORs that with a fixed mask.
	 */
	private long getPubKeyUID() throws InvalidKeyException
	{
		java.security.MessageDigest dig = null;
		
		try
		{
			dig = java.security.MessageDigest.getInstance("SHA-256", "SUN");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new InvalidKeyException(e);
		}
		catch (NoSuchProviderException e)
		{
			throw new InvalidKeyException(e);
		}

		BigInteger mod = pubKey.getModulus();
		byte[] m = Utils.bigInt2Bytes(mod, Utils.bigIntByteSize(mod));
		
		long uid = Utils.bytesToUID(Arrays.copyOf(dig.digest(m), 8));
		return uid ^ 0x0F0F0F0F0F0F0F0FL;
	}
	
	@Override
	protected byte[] engineWrap(Key key) throws InvalidKeyException, IllegalBlockSizeException
	{
		// The token path is used only for a public-key cipher with this provider's SecretKey and
		// OAEP padding; every other case falls through to software wrapping.
		if ((pubKey != null) && (key instanceof SecretKey) && (mechanismType == 9))
		{
			try { ((SecretKey)key).save(); } catch (KeyStoreException e) { throw new InvalidKeyException(e); }
			
			// The matching public-key object is looked up by modulus-derived id in the same slot
			// as the secret key.
			CKRSAPublicKey ckPubKey = ((SecretKey)key).pkcs11Key.getSlot().findObject(CKRSAPublicKey.class, getPubKeyUID());
			
			if (ckPubKey == null)
				throw new InvalidKeyException("Public key not found");
			
			CK_MECHANISM mechanism = new CK_RSA_PKCS_OAEP_PARAMS(oaepHashType, oaepMgfType, oaepSource);
			
			byte[] wrapped = null;
			try
			{
				wrapped = ckPubKey.wrap(mechanism, ((SecretKey)key).pkcs11Key);
			}
			catch (CKException e)
			{
				throw new InvalidKeyException(e);
			}
			
			return wrapped;
		}

		byte[] encoded = key.getEncoded();
		
		if ((encoded == null) || (encoded.length == 0))
			throw new InvalidKeyException("Could not obtain encoded key");
		
		// The encoded key is limited only by the modulus length; the padding overhead is left to
		// the SunJCE check.
		if (encoded.length > buffer.length)
			throw new InvalidKeyException("CKKey is too long for wrapping");
		
		// doFinal reads this field when opmode is WRAP_MODE.
		wrappedKey = key;
		
		byte[] wrapped = null;
		try
		{
			wrapped = doFinal();
		}
		catch (Exception e)
		{
			throw new InvalidKeyException("Wrapping failed", e);
		}

		return wrapped;
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException
	{
		// Only secret keys can be unwrapped; any other type throws an unchecked exception.
		if (wrappedKeyType != Cipher.SECRET_KEY)
			throw new UnsupportedOperationException("wrappedKeyType == " + wrappedKeyType);
		
		if (wrappedKey.length > buffer.length)
			throw new InvalidKeyException("CKKey is too long for unwrapping");

		CK_MECHANISM mechanism = null;

		if (mechanismType == 9)	// CKM_RSA_PKCS_OAEP
			mechanism = new CK_RSA_PKCS_OAEP_PARAMS(oaepHashType, oaepMgfType, oaepSource);
		else
			mechanism = new CK_MECHANISM(mechanismType);
		
		boolean decryptAllowed = false;
		// If the policy cannot be read, decrypt is treated as not allowed and the token-bound path
		// is used.
		try { decryptAllowed = prvKey.pkcs11Key.getPolicy().getDecrypt(); } catch (CKException e) { }

		int keyType = SecretKey.algToKeyType(wrappedKeyAlgorithm);
		
		// When decrypt is allowed, the key bytes are decrypted and returned as a plain
		// SecretKeySpec; otherwise a SecretKey is built from UnwrapInfo holding the mechanism, the
		// private key and the wrapped bytes.
		if (decryptAllowed == true)
		{
			try
			{
				byte[] encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
				return new SecretKeySpec(encoded, wrappedKeyAlgorithm);
			}
			catch (IllegalBlockSizeException e) { throw new InvalidKeyException(e); }
			catch (BadPaddingException e) { throw new InvalidKeyException(e); }
		}
		else
		{
			UnwrapInfo info = new UnwrapInfo(mechanism, prvKey.pkcs11Key, wrappedKey);
			return new SecretKey().initForUnwrap(info, keyType);
		}
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException
	{
		BigInteger modulus = ((RSAKey)key).getModulus();
		// This is the modulus byte count times 8, so the result is always a multiple of 8.
		return Utils.bigIntByteSize(modulus) * 8;
	}
}
