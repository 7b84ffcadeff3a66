/*
 * Provides a LIMA Cipher service that does no cryptography of its own. It collects all input in a
 * byte buffer. On doFinal it hands the whole buffer to a PKCS#11 token session, opened from the
 * key's token object with the vendor LIMA mechanism. Encryption and wrapping take a LIMAPublicKey,
 * and decryption and unwrapping take a LIMAPrivateKey. engineInit must run first, since it sets
 * the mode, stores the key and empties the buffer; doFinal then sizes the output with fixed
 * formulas, makes one token call and empties the buffer again.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CK_MECHANISM;
import com.evderex.pkcs11.Session;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public final class LIMACipher extends CipherSpi {

	// LIMA parameters
	static final int N = 1024;
	static final int SEED_SIZE = 256 / 8;
	/**
	 * Largest plaintext in bytes: a 1024-bit block is 128 bytes, less the 32-byte seed, which
	 * leaves 96.
	 */
	static final int MAX_MSG_SIZE = N / 8 - SEED_SIZE;
	/**
	 * For a 96-byte message this is ((96 + 32) * 8 + 1024) * 3 + 3 = 6147 bytes.
	 */
	static final int MAX_ENC_SIZE = getEncSize(MAX_MSG_SIZE);

	// vendor-defined PKCS#11 mechanism for LIMA
	private static final int CKM_LIMA = -2147451311;

	/**
	 * Defaults to ENCRYPT_MODE until engineInit stores whatever opmode it is given.
	 */
	private int mode = Cipher.ENCRYPT_MODE;
	/**
	 * Holds all input since the last init or doFinal, and is null only before the first
	 * engineInit.
	 */
	private byte[] buffer = null;
	/**
	 * Init sets only the key for the current mode, so the other field keeps any value from an
	 * earlier init.
	 */
	private LIMAPrivateKey prvKey = null;
	private LIMAPublicKey  pubKey = null;

	public LIMACipher() {}

	/**
	 * Appends a2 to a1 in a new array, but with a null a1 it returns a2 itself, uncopied.
	 */
	private static byte[] combine(byte[] a1, byte[] a2) {
		if (a1 == null) return a2;
		byte[] b = new byte[a1.length + a2.length];
		System.arraycopy(a1, 0, b, 0, a1.length);
		System.arraycopy(a2, 0, b, a1.length, a2.length);
		return b;
	}

	@Override
	protected void engineSetMode(String mode) {}
	@Override
	protected void engineSetPadding(String padding) {}
	@Override
	protected int engineGetBlockSize() {
		return 0;
	}

	/**
	 * Ciphertext length for msgSize plaintext bytes; for example, 16 gives ((16 + 32) * 8 + 1024)
	 * * 3 + 3 = 4227.
	 */
	static int getEncSize(int msgSize) {
		return ((msgSize + SEED_SIZE) * 8 + N) * 3 + 3;
	}

	/**
	 * Undoes getEncSize with integer arithmetic, so 4227 gives (4224 / 3 - 1024) / 8 - 32 = 16.
	 */
	static int getDecSize(int encSize) {
		return ((encSize - 3) / 3 - N) / 8 - SEED_SIZE;
	}

	/**
	 * Return the output size of doFinal()
	 */
	@Override
	protected int engineGetOutputSize(int inputLen) {
		int outputLen = 0;

		switch (mode) {
			case Cipher.ENCRYPT_MODE:
			case Cipher.WRAP_MODE:
				outputLen = getEncSize(inputLen);
				break;
			case Cipher.DECRYPT_MODE:
			case Cipher.UNWRAP_MODE:
				outputLen = getDecSize(inputLen);
				break;
		}

		return outputLen;
	}

	@Override
	protected byte[] engineGetIV() {
		return null;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		// Emptying the buffer on each init means any input given before a re-init is dropped.
		mode = opmode;
		buffer = new byte[0];

		switch (opmode) {
		case Cipher.ENCRYPT_MODE:
		case Cipher.WRAP_MODE:
			if (!(key instanceof LIMAPublicKey)) throw new InvalidKeyException("CKKey type must be CKLIMAPublicKey");
			pubKey = (LIMAPublicKey) key;
			break;
		case Cipher.DECRYPT_MODE:
		case Cipher.UNWRAP_MODE:
			if (!(key instanceof LIMAPrivateKey)) throw new InvalidKeyException("CKKey type must be CKLIMAPrivateKey");
			prvKey = (LIMAPrivateKey) key;
			break;
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
		engineInit(opmode, key, null);
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
		engineInit(opmode, key, null);
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		// Input is only buffered and nothing is output before doFinal, so an empty array is
		// returned.
		engineUpdate(input, inputOffset, inputLen, null, 0);
		return new byte[0];
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ProviderException {
		// The input range is copied before it is appended, so later changes to the caller's array
		// have no effect.
		if (input != null) buffer = combine(buffer, Arrays.copyOfRange(input, inputOffset, inputOffset + inputLen));
		// These limits are checked on every update, and so also on the input passed to doFinal.
		if (mode == Cipher.ENCRYPT_MODE && buffer.length > MAX_MSG_SIZE) throw new ProviderException("Input is too long");
		if (mode == Cipher.DECRYPT_MODE && buffer.length > MAX_ENC_SIZE) throw new ProviderException("Input is too long");
		return 0;
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws ProviderException {
		engineUpdate(input, inputOffset, inputLen);
		byte[] output = new byte[engineGetOutputSize(buffer.length)];

		try {
			doFinal(output, 0);
		} catch (ShortBufferException e) {
			throw new ProviderException(e);
		}

		return output;
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
		engineUpdate(input, inputOffset, inputLen);
		return doFinal(output, outputOffset);
	}

	private int doFinal(byte[] output, int outputOffset) throws ShortBufferException {
		// The output must have room for the full formula size from outputOffset before any token
		// call is made.
		if ((outputOffset + engineGetOutputSize(buffer.length)) > output.length) throw new ShortBufferException();

		Session hSession = null;

		try {
			switch (mode) {
				case Cipher.ENCRYPT_MODE:
					try {
						// save() runs on the private key linked from the public key before the
						// session opens, and its KeyStoreException is rethrown as
						// ProviderException.
						pubKey.prvKey.save();
						hSession = pubKey.pkcs11Key.encryptInit(new CK_MECHANISM(CKM_LIMA));
						hSession.encrypt(buffer, 0, buffer.length, output, outputOffset);
					} catch (CKException e) {
						throw new ProviderException(e);
					} catch (KeyStoreException e) {
						throw new ProviderException(e);
					}
					break;
				case Cipher.DECRYPT_MODE:
					try {
						prvKey.save();
						hSession = prvKey.pkcs11Key.decryptInit(new CK_MECHANISM(CKM_LIMA));
						hSession.decrypt(buffer, 0, buffer.length, output, outputOffset);
					} catch (CKException e) {
						throw new ProviderException(e);
					} catch (KeyStoreException e) {
						throw new ProviderException(e);
					}
					break;
			}
		} finally {
			if (hSession != null) hSession.close();
		}

		// The length is taken before the reset because it depends on the buffer size.
		int outputLen = engineGetOutputSize(buffer.length);
		buffer = new byte[0];
		return outputLen;
	}

	@Override
	protected int engineGetKeySize(Key key) {
		// Reports a fixed 128 whatever key is passed.
		return 128;
	}

	@Override
	protected byte[] engineWrap(Key key) throws InvalidKeyException, ProviderException {
		// The encoded bytes must be non-empty and at most 96 long, and they are encrypted with the
		// public key set by init.
		byte[] encodedKey = key.getEncoded();
		if ((encodedKey == null) || (encodedKey.length == 0)) throw new InvalidKeyException("Could not obtain encoded key");
		if (encodedKey.length > MAX_MSG_SIZE) throw new InvalidKeyException("CKKey is too long for wrapping");

		byte[] wrappedKey = new byte[getEncSize(encodedKey.length)];
		Session hSession = null;

		try {
			pubKey.prvKey.save();
			hSession = pubKey.pkcs11Key.encryptInit(new CK_MECHANISM(CKM_LIMA));
			hSession.encrypt(encodedKey, 0, encodedKey.length, wrappedKey, 0);
		} catch (CKException e) {
			throw new ProviderException(e);
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		} finally {
			if (hSession != null) hSession.close();
		}

		return wrappedKey;
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int wrappedKeyType) throws InvalidKeyException, ProviderException {
		// Only secret keys are accepted, and any other type throws UnsupportedOperationException
		// rather than InvalidKeyException.
		if (wrappedKeyType != Cipher.SECRET_KEY) throw new UnsupportedOperationException("wrappedKeyType == " + wrappedKeyType);
		if (wrappedKey.length > MAX_ENC_SIZE) throw new InvalidKeyException("CKKey is too long for unwrapping");

		// The raw length comes from the wrapped length, so a 4227-byte input yields a 16-byte key.
		byte[] rawKey = new byte[getDecSize(wrappedKey.length)];
		Session hSession = null;

		try {
			prvKey.save();
			hSession = prvKey.pkcs11Key.decryptInit(new CK_MECHANISM(CKM_LIMA));
			hSession.decrypt(wrappedKey, 0, wrappedKey.length, rawKey, 0);
		} catch (CKException e) {
			throw new ProviderException(e);
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		} finally {
			if (hSession != null) hSession.close();
		}

		return new SecretKeySpec(rawKey, algorithm);
	}

}
