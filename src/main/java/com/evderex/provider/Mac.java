/*
 * Computes HMAC, AES-CMAC and AES-GMAC tags on a PKCS#11 token, with each nested subclass fixing
 * one mechanism code. engineInit checks the parameters and the key type, then opens a signing
 * session from the secret key's token object and keeps it in session. Updates feed data to that
 * session, and engineDoFinal reads a tag of the mechanism's fixed length and then closes the
 * session through engineReset. Because the key and parameters are kept, a later update or doFinal
 * reopens a session through ensureInit, so one init serves many messages.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKK;
import com.evderex.pkcs11.CK_MECHANISM;
import com.evderex.pkcs11.Session;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.spec.IvParameterSpec;

public class Mac extends MacSpi {

	private SecretKey secretKey = null;
	private final int mechanismType;
	private Session session = null;
	private AlgorithmParameterSpec paramSpec = null;
	/**
	 * Reusable one-byte buffer for single-byte updates, created on first use.
	 */
	private byte[] oneByte = null;

	Mac(int mechanism) {
		mechanismType = mechanism;
	}

	@Override
	protected int engineGetMacLength() {
		// Tag length in bytes for each mechanism; an unknown code gives 0.
		int len = 0;

		switch (mechanismType) {
		case 545: // CKM_SHA_1_HMAC
			len = 160 / 8;
			break;
		case 593: // CKM_SHA256_HMAC
			len = 256 / 8;
			break;
		case 609: // CKM_SHA384_HMAC
			len = 384 / 8;
			break;
		case 625: // CKM_SHA512_HMAC
			len = 512 / 8;
			break;
		case 4234: // CKM_AES_CMAC
			len = 128 / 8;
			break;
		case 4238: // CKM_AES_GMAC
			len = 128 / 8;
			break;
		}

		return len;
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (key == null) throw new InvalidKeyException("Invalid key");
		paramSpec = params;

		// Only GMAC accepts parameters, and only an IvParameterSpec; a null spec passes here but
		// is rejected below, after the key checks.
		if (mechanismType == 4238) { // CKM_AES_GMAC
			if ((params != null) && !(params instanceof IvParameterSpec)) throw new InvalidAlgorithmParameterException("IvParameterSpec required");
		} else {
			if (params != null) throw new InvalidAlgorithmParameterException("Parameters not supported");
		}

		if (!(key instanceof SecretKey)) throw new InvalidKeyException("Invalid key type");
		secretKey = (SecretKey) key;

		CK_MECHANISM mechanism = null;
		int keyType = -1;

		try {
			// save() runs before the key type is read, and its KeyStoreException is reported as
			// InvalidKeyException.
			secretKey.save();
			keyType = secretKey.getKeyType();
		} catch (KeyStoreException e) {
			throw new InvalidKeyException(e);
		}

		switch (mechanismType) {
		case 545: // CKM_SHA_1_HMAC
		case 593: // CKM_SHA256_HMAC
		case 609: // CKM_SHA384_HMAC
		case 625: // CKM_SHA512_HMAC
			if (keyType != CKK.GENERIC_SECRET) throw new InvalidKeyException("Invalid key type");
			mechanism = new CK_MECHANISM(mechanismType);
			break;
		case 4234: // CKM_AES_CMAC
			if (keyType != CKK.AES) throw new InvalidKeyException("Invalid key type");
			mechanism = new CK_MECHANISM(mechanismType);
			break;
		case 4238: // CKM_AES_GMAC
			if (keyType != CKK.AES) throw new InvalidKeyException("Invalid key type");
			byte[] iv;

			if (params == null) {
				throw new InvalidAlgorithmParameterException("IvParameterSpec required");
			} else {
				iv = ((IvParameterSpec) params).getIV();
			}

			mechanism = new CK_MECHANISM(mechanismType, iv);
			break;
		}

		// Closes any session left from an earlier init before a new one is opened.
		engineReset();
		try {
			session = secretKey.pkcs11Key.signInit(mechanism);
		} catch (CKException e) {
			// The three codes below become InvalidAlgorithmParameterException, and any other token
			// error becomes InvalidKeyException.
			engineReset();
			// CKR_MECHANISM_INVALID, CKR_MECHANISM_PARAM_INVALID, CKR_ARGUMENTS_BAD
			if ((e.getRV() == 112)
					|| (e.getRV() == 113)
					|| (e.getRV() == 7)) {
				throw new InvalidAlgorithmParameterException(e);
			}
			throw new InvalidKeyException(e);
		}
	}

	@Override
	protected void engineUpdate(byte input) {
		if (oneByte == null) {
			oneByte = new byte[1];
		}
		oneByte[0] = input;
		engineUpdate(oneByte, 0, 1);
	}

	/**
	 * Reopens a session from the stored key and parameters when none is open; before any init the
	 * key is null, so engineInit throws and the error surfaces as ProviderException.
	 */
	private void ensureInit() {
		if (session == null) {
			try {
				engineInit(secretKey, paramSpec);
			} catch (InvalidAlgorithmParameterException e) {
				throw new ProviderException(e);
			} catch (InvalidKeyException e) {
				throw new ProviderException(e);
			}
		}
	}

	@Override
	protected void engineUpdate(byte[] input, int inOfs, int inLen) {
		ensureInit();

		try {
			session.signUpdate(input, inOfs, inLen);
		} catch (CKException e) {
			throw new ProviderException(e);
		}
	}

	@Override
	protected byte[] engineDoFinal() {
		ensureInit();
		byte[] mac = null;
		int macLen = engineGetMacLength();

		try {
			// Asks the token for exactly engineGetMacLength bytes, and the finally block closes
			// the session whether or not signing fails.
			mac = session.signFinal(macLen);
		} catch (CKException e) {
			throw new ProviderException(e);
		} finally {
			engineReset();
		}

		return mac;
	}

	@Override
	protected void engineReset() {
		if (session != null) {
			session.close();
		}
		// Clearing session is what makes ensureInit open a new one on the next update or doFinal.
		session = null;
	}

	public static final class HmacSHA1 extends Mac {
		public HmacSHA1() {
			super(545);
		}
	}

	public static final class HmacSHA256 extends Mac {
		public HmacSHA256() {
			super(593);
		}
	}

	public static final class HmacSHA384 extends Mac {
		public HmacSHA384() {
			super(609);
		}
	}

	public static final class HmacSHA512 extends Mac {
		public HmacSHA512() {
			super(625);
		}
	}

	public static final class CMAC extends Mac {
		public CMAC() {
			super(4234);
		}
	}

	public static final class GMAC extends Mac {
		public GMAC() {
			super(4238);
		}
	}

}
