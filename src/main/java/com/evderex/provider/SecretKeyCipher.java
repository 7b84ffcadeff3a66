/*
 * Implements a JCE cipher over PKCS#11 secret keys. engineSetMode and engineSetPadding choose the
 * mechanism, engineInit checks the key and parameter spec, and ensureInit builds a CK_MECHANISM
 * and opens an encrypt or decrypt session on the key. Update and doFinal calls pass data through
 * that session. XTS, SIV and key-wrap modes instead collect all input in buffer and send it in one
 * final call. CCM, GCM and SIV postpone ensureInit until the first data call so that AAD from
 * engineUpdateAAD can go into the mechanism, and each final operation releases the session so the
 * next call sets up a fresh one.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKK;
import com.evderex.pkcs11.CKKey;
import com.evderex.pkcs11.CKR;
import com.evderex.pkcs11.CK_CCM_PARAMS;
import com.evderex.pkcs11.CK_GCM_PARAMS;
import com.evderex.pkcs11.CK_MECHANISM;
import com.evderex.pkcs11.DYCK_AES_SIV_PARAMS;
import com.evderex.pkcs11.Session;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.LinkedList;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * One instance serves one key type fixed at construction, and the mode must be set before padding
 * because engineSetPadding reads it.
 */
public class SecretKeyCipher extends CipherSpi {
	/**
	 * Key from the latest engineInit; its pkcs11Key opens sessions, and its slot takes them back.
	 */
	private SecretKey secretKey = null;
	private final int keyType;
	/**
	 * True after init in WRAP_MODE or UNWRAP_MODE; in that state ensureInit builds the mechanism
	 * but opens no session.
	 */
	private boolean wrap = false;
	private boolean encrypt = true;
	/**
	 * Set for XTS, SIV and WRAP, where update calls only collect input and doFinal sends all of it
	 * at once.
	 */
	private boolean singleOp = false;
	private AlgorithmParameterSpec paramSpec = null;
	/**
	 * Set for CCM, GCM and SIV; it enables engineUpdateAAD and makes engineInit postpone
	 * ensureInit.
	 */
	private boolean aad = false;
	private boolean padding = false;
	/**
	 * Cleared at the start of engineInit and set at the end of ensureInit, so a re-init always
	 * rebuilds the mechanism and session.
	 */
	private boolean initialized = false;

	/**
	 * Collected input for singleOp modes, reset to EMPTY by ensureInit and again after every
	 * encdec.
	 */
	private byte[] buffer = null;
	/**
	 * Concatenated AAD for CCM and GCM; it must arrive before the first update or doFinal, because
	 * ensureInit passes it into the mechanism at that point and then resets it.
	 */
	private byte[] auth = null;
	/**
	 * SIV keeps each engineUpdateAAD call as its own header instead of joining them into one
	 * array.
	 */
	private LinkedList<byte[]> siv_headers = null;

	private Session session = null;
	/**
	 * Built by prepareMechanism from mode, padding and paramSpec, and used both to open sessions
	 * and for wrap and unwrap.
	 */
	private CK_MECHANISM mechanism = null;

	// Modes
	private int mode = 0;
	/**
	 * Mode codes stored in mode; an unset mode stays 0, which getMechanismType maps to -1 and
	 * prepareMechanism rejects.
	 */
	private static final int ECB = 1;
	private static final int CBC = 2;
	private static final int CCM = 3;
	private static final int GCM = 4;
	private static final int OFB = 5;
	private static final int CFB = 6;
	private static final int CTR = 7;
	private static final int XTS = 8;
	private static final int SIV = 9;
	private static final int NIST = 10;

	/**
	 * The key type given here is checked against what each mode requires and against the key
	 * passed to engineInit.
	 */
	SecretKeyCipher(int keyType) {
		this.keyType = keyType;
	}

	/**
	 * Rejects a mode that needs a different key type than this instance holds.
	 */
	private void checkValidAlg(int algType) throws NoSuchAlgorithmException {
		if (keyType != algType)
			throw new NoSuchAlgorithmException("Mode not supported");		
	}
	
	// Vendor key types: -2147454715 = AES-XTS, -2147454716 = AES-SIV
	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// The OFB and CFB names carry a suffix that fixes the key type, so, for example, an AES
		// instance asked for OFB64 fails because OFB64 requires DES3.
		mode = mode.toUpperCase();

		if (mode.equalsIgnoreCase("CCM")) {
			this.mode = CCM;
			checkValidAlg(CKK.AES);
			aad = true;
		} else if (mode.equalsIgnoreCase("GCM")) {
			this.mode = GCM;
			checkValidAlg(CKK.AES);
			aad = true;
		} else if (mode.equalsIgnoreCase("ECB")) {
			this.mode = ECB;
		} else if (mode.equalsIgnoreCase("CBC")) {
			this.mode = CBC;
		} else if (mode.equalsIgnoreCase("CTR")) {
			this.mode = CTR;
			checkValidAlg(CKK.AES);
		} else if (mode.equalsIgnoreCase("OFB64")) {
			this.mode = OFB;
			checkValidAlg(CKK.DES3);
		} else if (mode.equalsIgnoreCase("OFB128")) {
			this.mode = OFB;
			checkValidAlg(CKK.AES);
		} else if (mode.equalsIgnoreCase("CFB64")) {
			this.mode = CFB;
			checkValidAlg(CKK.DES3);
		} else if (mode.equalsIgnoreCase("CFB128")) {
			this.mode = CFB;
			checkValidAlg(CKK.AES);
		} else if (mode.equalsIgnoreCase("XTS")) {
			this.mode = XTS;
			checkValidAlg(-2147454715);
			// XTS input is collected and sent in one piece at doFinal.
			singleOp = true;
		} else if (mode.equalsIgnoreCase("SIV")) {
			this.mode = SIV;
			checkValidAlg(-2147454716);
			singleOp = true;
			aad = true;
		} else if (mode.equalsIgnoreCase("WRAP")) {
			this.mode = NIST;
			checkValidAlg(CKK.AES);
			singleOp = true;
		} else
			throw new NoSuchAlgorithmException("Mode not supported: " + mode);
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		// PKCS5Padding is accepted only when the mode is already CBC or WRAP; it then makes
		// getMechanismType return the padded variant.
		if (padding.equalsIgnoreCase("NOPADDING"))
			this.padding = false;
		else if (padding.equalsIgnoreCase("PKCS5PADDING")) {
			if (mode == SecretKeyCipher.CBC || mode == SecretKeyCipher.NIST)
				this.padding = true;
			else
				throw new NoSuchPaddingException("padding not supported");
		} else
			throw new NoSuchPaddingException("padding not supported");
	}

	@Override
	protected int engineGetBlockSize() {
		// 8 bytes for DES3, and 16 for every AES-based key type.
		return keyType == CKK.DES3 ? 8 : 16;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		// In singleOp modes the bytes already collected count toward the total; the zero-filled
		// array only serves to ask the session for the resulting length.
		byte[] data = new byte[(singleOp ? buffer.length : 0) + inputLen];
		return encdecLen(data, 0, data.length);
	}

	@Override
	protected byte[] engineGetIV() {
		// Only IvParameterSpec yields an IV here, so GCM and CCM specs give null.
		if (paramSpec == null)
			return null;
		else if (paramSpec instanceof IvParameterSpec)
			return ((IvParameterSpec) paramSpec).getIV();
		else
			return null;
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		// Provider keys report their stored size; other keys are measured by their encoding, so a
		// 32-byte encoding gives 256.
		if (key instanceof SecretKey) {
			SecretKey skey = (SecretKey) key;
			try {
				return skey.getBitSize();
			} catch (KeyStoreException e) {
				throw new InvalidKeyException(e);
			}
		} else {
			byte[] data = key.getEncoded();
			if (data == null)
				throw new InvalidKeyException("Invalid key value");
			else
				return data.length * 8;
		}
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		if (paramSpec == null)
			return null;
		try {
			// Parameters are encoded by the SunJCE provider under DESede for DES3 keys, GCM in GCM
			// mode, and AES otherwise.
			AlgorithmParameters algp = AlgorithmParameters
					.getInstance(keyType == CKK.DES3 ? "DESede" : mode == GCM ? "GCM" : "AES", "SunJCE");
			algp.init(paramSpec);
			return algp;
		} catch (GeneralSecurityException e) {
			throw new ProviderException("Could not encode parameters", e);
		}
	}

	private int getMechanismType() {
		// Maps mode, key type and padding to a PKCS#11 mechanism code; for example, AES in CBC
		// with PKCS5Padding gives 4229.
		switch (mode) {
		case ECB:
			return keyType == CKK.AES ? 4225 : 306; // CKM_AES_ECB : CKM_DES3_ECB
		case CBC:
			if (padding)
				return keyType == CKK.AES ? 4229 : 310; // CKM_AES_CBC_PAD : CKM_DES3_CBC_PAD
			else
				return keyType == CKK.AES ? 4226 : 307; // CKM_AES_CBC : CKM_DES3_CBC
		case CTR:
			return 4230; // CKM_AES_CTR
		case CFB:
			return keyType == CKK.AES ? 8455 : 338; // CKM_AES_CFB128 : CKM_DES_CFB64
		case OFB:
			return keyType == CKK.AES ? 8452 : 336; // CKM_AES_OFB : CKM_DES_OFB64
		case CCM:
			return 4232; // CKM_AES_CCM
		case GCM:
			return 4231; // CKM_AES_GCM
		case SIV:
			return -2147451391;
		case XTS:
			return -2147451327;
		case NIST:
			return padding ? 8458 : 8457; // CKM_AES_KEY_WRAP_PAD : CKM_AES_KEY_WRAP
		default:
			return -1;
		}
	}

	/**
	 * Gives a mechanism of the mode's type carrying the spec's IV, changing only the IV of the
	 * current object when its type already matches.
	 */
	private CK_MECHANISM getMechIV(IvParameterSpec spec) {
		int type = getMechanismType();
		if (mechanism != null && mechanism.getType() == type) {
			mechanism.setBuffer(spec.getIV());
			return mechanism;
		} else
			return new CK_MECHANISM(type, spec.getIV());
	}

	private CK_MECHANISM getMechSIV() {
		// Each SIV header becomes one array element, and null is passed when no AAD was added.
		return new DYCK_AES_SIV_PARAMS(siv_headers == null ? null : siv_headers.toArray(new byte[0][]));
	}

	private CK_MECHANISM getMechGCM(GCMParameterSpec spec) {
		// The tag length comes from GCMParameterSpec in bits, and the AAD is whatever auth holds
		// when the mechanism is built.
		if (mechanism != null && mechanism.getType() == 4231) {
			((CK_GCM_PARAMS) mechanism).init(spec.getIV(), auth, spec.getTLen());
			return mechanism;
		} else
			return new CK_GCM_PARAMS(spec.getIV(), auth, spec.getTLen());
	}

	private CK_MECHANISM getMechCCM(CCMParameterSpec spec) {
		// CCM needs the total data size up front, so CCMParameterSpec must give it together with
		// the nonce and tag size.
		return new CK_CCM_PARAMS(spec.getDataSize(), spec.getIV(), auth, spec.getTagSize());
	}

	private void ensureInitOperation() {
		// engineUpdate and engineDoFinal cannot throw these checked exceptions, so setup failures
		// reach callers as ProviderException.
		try {
			ensureInit();
		} catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
			throw new ProviderException(e);
		}
	}

	private void initSession() throws InvalidKeyException, InvalidAlgorithmParameterException {
		// The encrypt flag picks the direction; the return codes in the list below become
		// parameter errors, and any other code becomes a key error.
		try {
			session = encrypt ? secretKey.pkcs11Key.encryptInit(mechanism)
					: secretKey.pkcs11Key.decryptInit(mechanism);
		} catch (CKException e) {
			// CKR_ARGUMENTS_BAD, CKR_MECHANISM_INVALID, CKR_MECHANISM_PARAM_INVALID
			if (e.getRV() == 7 || e.getRV() == 112
					|| e.getRV() == 113)
				throw new InvalidAlgorithmParameterException(e);
			else
				throw new InvalidKeyException(e);
		}
	}

	private void releaseSession() {
		// The session goes back to the key's slot instead of being closed, and a second call does
		// nothing because session is then null.
		if (session == null)
			return;
		secretKey.pkcs11Key.getSlot().releaseSession(session);
		session = null;
	}

	private void prepareMechanism() throws InvalidAlgorithmParameterException {
		// Casts paramSpec according to the mode, relying on engineInit to have checked its type;
		// SIV needs no spec because its input is the collected headers.
		mechanism = null;
		switch (mode) {
		case SecretKeyCipher.ECB:
			mechanism = new CK_MECHANISM(getMechanismType());
			break;
		case SecretKeyCipher.CBC:
		case SecretKeyCipher.CFB:
		case SecretKeyCipher.OFB:
		case SecretKeyCipher.CTR:
		case SecretKeyCipher.XTS:
		case SecretKeyCipher.NIST:
			mechanism = getMechIV((IvParameterSpec) paramSpec);
			break;
		case SecretKeyCipher.CCM:
			mechanism = getMechCCM((CCMParameterSpec) paramSpec);
			break;
		case SecretKeyCipher.GCM:
			mechanism = getMechGCM((GCMParameterSpec) paramSpec);
			break;
		case SecretKeyCipher.SIV:
			mechanism = getMechSIV();
			break;
		default:
			throw new InvalidAlgorithmParameterException("Invalid PKCS#11 mechanism");
		}
	}

	/**
	 * Runs once per engineInit, and again once an operation has released its session; otherwise a
	 * later call is a no-op. The mechanism must exist before initSession, because the session is
	 * opened with it.
	 */
	private void ensureInit() throws InvalidKeyException, InvalidAlgorithmParameterException {
		// In wrap mode no session ever exists, so initialized alone stops a rebuild; otherwise a
		// session released by an earlier doFinal forces a fresh setup.
		if (initialized && (wrap || session != null))
			return;
		// Drops input collected by an earlier operation that never reached doFinal.
		this.buffer = null;
		// A session left open by an interrupted operation is closed before a new one is opened.
		if (this.session != null)
			session.close();
		this.session = null;

		prepareMechanism();
		if (!wrap)
			initSession();
		// singleOp modes start from an empty buffer so that updateSingleOp can append.
		if (singleOp)
			buffer = EMPTY;
		// Once the mechanism has taken the AAD, auth is reset so that the next operation starts
		// with none.
		if (aad)
			auth = EMPTY;

		initialized = true;
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec paramSpec, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// Forces the next ensureInit to rebuild even if a session is still open.
		initialized = false;
		// verify key is a SecretKey
		if (!(key instanceof SecretKey))
			throw new InvalidKeyException("Invalid key type");
		this.secretKey = (SecretKey) key;
		try {
			// The key is saved before its type is read or its pkcs11Key is used, and a save
			// failure is reported as a key error.
			this.secretKey.save();
		} catch (KeyStoreException e1) {
			throw new InvalidKeyException(e1);
		}
		try {
			// The key's type must equal this cipher's, for example an AES key on the AES subclass.
			if (this.secretKey.getKeyType() != keyType)
				throw new InvalidKeyException("Invalid key type");
		} catch (KeyStoreException e1) {
			throw new InvalidKeyException(e1);
		}

		// Prepare IV/Parameter Spec
		wrap = opmode == Cipher.WRAP_MODE || opmode == Cipher.UNWRAP_MODE;
		// WRAP_MODE counts as encryption; DECRYPT_MODE and UNWRAP_MODE both decrypt.
		encrypt = opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE;
		this.paramSpec = paramSpec;

		switch (mode) {
		case SecretKeyCipher.CBC:
		case SecretKeyCipher.CFB:
		case SecretKeyCipher.OFB:
		case SecretKeyCipher.CTR:
		case SecretKeyCipher.XTS:
			if (wrap && mode == SecretKeyCipher.XTS)
				throw new InvalidAlgorithmParameterException("XTS doesn't support wrap/unwrap");			
			// IV needed
			if (this.paramSpec == null && encrypt) {
				// Only encryption may generate an IV; a decryption without a spec fails the check
				// below. The generated IV is one block, so 16 bytes for AES.
				if (random == null)
					throw new InvalidAlgorithmParameterException("Can't generate IV");
				int length = engineGetBlockSize();
				if (mode == SecretKeyCipher.NIST)
					length = 0;
				byte[] iv = new byte[length];
				random.nextBytes(iv);
				this.paramSpec = new IvParameterSpec(iv);
			}
			if (this.paramSpec == null || !(this.paramSpec instanceof IvParameterSpec))
				throw new InvalidAlgorithmParameterException("IvParameterSpec required");
			// The IV must be exactly one block: 8 bytes for DES3 and 16 for AES and XTS.
			if (((IvParameterSpec) this.paramSpec).getIV().length != engineGetBlockSize())
				throw new InvalidAlgorithmParameterException("Invalid IV length");
			break;
		// CCM has no generated default, so the caller must always supply the nonce, sizes and tag
		// length.
		case SecretKeyCipher.CCM:
			// CCM parameter spec required
			if (!(this.paramSpec instanceof CCMParameterSpec))
				throw new InvalidAlgorithmParameterException("CCMParameterSpec required");
			break;
		case SecretKeyCipher.GCM:
			// GCM parameter spec required
			if (!(this.paramSpec instanceof GCMParameterSpec))
				throw new InvalidAlgorithmParameterException("GCMParameterSpec required");
			break;
		// SIV is used only to wrap and unwrap keys.
		case SecretKeyCipher.SIV:
			if (!wrap)
				throw new InvalidAlgorithmParameterException("SIV doesn't support encrypt/decrypt");
			break;
		case SecretKeyCipher.NIST:
			// A missing spec becomes a zero-length IV; a supplied IV must be exactly 8 bytes.
			if (this.paramSpec == null) {
				this.paramSpec = new IvParameterSpec(new byte[0]);
			} else if (!(this.paramSpec instanceof IvParameterSpec))
				throw new InvalidAlgorithmParameterException("IvParameterSpec required");
			else if(((IvParameterSpec) this.paramSpec).getIV().length != 8)
				throw new InvalidAlgorithmParameterException("Invalid IV length");
			break;
		case SecretKeyCipher.ECB:
		}

		// Delay initialization until aad is added
		if (aad) {
			// AAD and headers left from an earlier init are discarded, and the session is opened
			// later by the first data call.
			auth = EMPTY;
			siv_headers = null;
		} else
			ensureInit();
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// Asks the parameters for the spec class that matches the mode, using IvParameterSpec for
		// all modes except CCM and GCM; null params pass a null spec, so the main engineInit may
		// generate an IV or use a default.
		AlgorithmParameterSpec paramSpec = null;
		Class<? extends AlgorithmParameterSpec> paramSpecCls = IvParameterSpec.class;

		switch (mode) {
		case SecretKeyCipher.CCM:
			paramSpecCls = CCMParameterSpec.class;
			break;
		case SecretKeyCipher.GCM:
			paramSpecCls = GCMParameterSpec.class;
			break;
		}

		if (params != null) {
			try {
				paramSpec = params.getParameterSpec(paramSpecCls);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException("Wrong parameter");
			}
		}

		engineInit(opmode, key, paramSpec, random);
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		// This signature may only throw InvalidKeyException, so parameter errors are wrapped into
		// it.
		try {
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e);
		}
	}

	private void updateSingleOp(byte[] input, int inOff, int inLen) {
		// Appends by copying into a larger array; for example, 16 collected bytes plus 8 new bytes
		// give a 24-byte buffer.
		int dataOff = buffer.length;
		byte[] data = Arrays.copyOf(buffer, dataOff + inLen);
		System.arraycopy(input, inOff, data, dataOff, inLen);
		buffer = data;
	}

	@Override
	protected void engineUpdateAAD(byte[] src, int offset, int len)
			throws IllegalStateException, UnsupportedOperationException {
		// Non-AEAD modes reject AAD outright; SIV stores a copy of each call as a separate header,
		// and the other modes grow auth.
		if (!aad)
			throw new IllegalStateException("Cipher does not accept AAD");
		if (mode == SIV) {
			if (siv_headers == null)
				siv_headers = new LinkedList<byte[]>();
			siv_headers.add(Arrays.copyOfRange(src, offset, offset + len));
		} else {
			int dataOff = auth.length;
			byte[] data = Arrays.copyOf(auth, dataOff + len);
			System.arraycopy(src, offset, data, dataOff, len);
			auth = data;
		}
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inOff, int inLen) {
		// Empty or null input returns before ensureInitOperation, so no session is opened for it.
		if (inLen == 0 || input == null)
			return EMPTY;

		ensureInitOperation();

		if (singleOp) {
			updateSingleOp(input, inOff, inLen);
			return EMPTY;
		}

		// The first session call sizes the output and the second fills it; the result is trimmed
		// when fewer bytes were written.
		int outBufLen = encdecUpdateLen(input, inOff, inLen);
		byte[] output = new byte[outBufLen];
		int outOff = encdecUpdate(input, inOff, inLen, output, 0);
		return outOff == outBufLen ? output : Arrays.copyOf(output, outOff);
	}

	@Override
	protected int engineUpdate(byte[] input, int inOff, int inLen, byte[] output, int outOff)
			throws ShortBufferException {
		if (inLen == 0 || input == null)
			return 0;

		ensureInitOperation();

		if (singleOp) {
			updateSingleOp(input, inOff, inLen);
			return 0;
		}

		// The required size is checked before any data enters the session.
		if (encdecUpdateLen(input, inOff, inLen) > output.length - outOff)
			throw new ShortBufferException();
		return encdecUpdate(input, inOff, inLen, output, outOff);
	}

	private int getOutBufLen(int len) {
		// Input length plus one block for decryption or three blocks for encryption, so 10 bytes
		// encrypted with AES give 58.
		return len + (keyType == CKK.DES3 ? 8 : 16) * (encrypt ? 3 : 1);
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inOff, int inLen)
			throws IllegalBlockSizeException, BadPaddingException, AEADBadTagException {
		ensureInitOperation();

		// The last chunk is added to the buffer, and then the whole buffer becomes the input of
		// the single operation.
		if (singleOp) {
			engineUpdate(input, inOff, inLen);
			input = buffer;
			inOff = 0;
			inLen = buffer.length;
		}

		// Allocate output buffer
		int outBufLen = encdecLen(input, inOff, inLen);
		// At least one byte is allocated even when the session reports zero, and the result is
		// trimmed to the bytes actually written.
		byte[] output = new byte[outBufLen == 0 ? 1 : outBufLen];
		int outOff = encdec(input, inOff, inLen, output, 0);
		return outOff == output.length ? output : Arrays.copyOf(output, outOff);
	}

	@Override
	protected int engineDoFinal(byte[] input, int inOff, int inLen, byte[] output, int outOff)
			throws ShortBufferException, IllegalBlockSizeException,
			BadPaddingException, AEADBadTagException {
		ensureInitOperation();

		if (singleOp) {
			// Only non-empty input is appended before the collected buffer is sent.
			if (input != null && inLen > 0)
				engineUpdate(input, inOff, inLen);
			input = buffer;
			inOff = 0;
			inLen = buffer.length;
		}

		// The required length is checked before encdec runs, since encdec releases the session.
		int req = encdecLen(input, inOff, inLen);
		if (req > output.length - outOff)
			throw new ShortBufferException();
		return encdec(input, inOff, inLen, output, outOff);
	}

	private int encdecLen(byte[] input, int inOff, int inLen) {
		// A call with a null output is used here only for the length that the caller should
		// allocate.
		try {
			return encrypt ? session.encrypt(input, inOff, inLen, null, 0) : session.decrypt(input, inOff, inLen, null, 0);
		} catch (CKException e) {
			throw new ProviderException(e);
		}
	}

	private int encdec(byte[] input, int inOff, int inLen, byte[] output, int outOff) throws IllegalBlockSizeException,
			BadPaddingException, AEADBadTagException {
		// Session failures are mapped to JCE exceptions: length errors become
		// IllegalBlockSizeException, and invalid data becomes a tag failure in AEAD modes or a
		// padding failure otherwise.
		try {
			return encrypt ? session.encrypt(input, inOff, inLen, output, outOff) : session.decrypt(input, inOff, inLen, output, outOff);
		} catch (CKException e) {
			switch (e.getRV()) {
			case 65: // CKR_ENCRYPTED_DATA_LEN_RANGE
			case 33: // CKR_DATA_LEN_RANGE
				throw new IllegalBlockSizeException();
			case CKR.ENCRYPTED_DATA_INVALID:
			case 32: // CKR_DATA_INVALID
				if (aad)
					throw new AEADBadTagException();
				else
					throw new BadPaddingException();
			default:
				throw new ProviderException(e);
			}
		} finally {
			// The session is released and the buffer emptied on both success and failure, so the
			// next call starts a fresh operation through ensureInit.
			releaseSession();
			if (singleOp)
				buffer = EMPTY;
		}
	}

	private int encdecUpdateLen(byte[] input, int inOff, int inLen) {
		// Every update failure becomes a ProviderException, and the session stays open.
		try {
			return encrypt ? session.encryptUpdate(input, inOff, inLen, null, 0) : session.decryptUpdate(input, inOff, inLen, null, 0);
		} catch (CKException e) {
			throw new ProviderException(e);
		}
	}

	private int encdecUpdate(byte[] input, int inOff, int inLen, byte[] output, int outOff) {
		try {
			return encrypt ? session.encryptUpdate(input, inOff, inLen, output, outOff) : session.decryptUpdate(input, inOff, inLen, output, outOff);
		} catch (CKException e) {
			throw new ProviderException(e);
		}
	}

	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {

		// Keys of the provider's own classes are wrapped through their pkcs11Key; any other key is
		// encrypted from its encoded bytes.
		CKKey pkKey = null;
		try {
			if (key instanceof SecretKey) {
				((SecretKey) key).save();
				pkKey = ((SecretKey) key).pkcs11Key;
			} else if (key instanceof RSAPrivateKey) {
				((RSAPrivateKey) key).save();
				pkKey = ((RSAPrivateKey) key).pkcs11Key;
			} else if (key instanceof ECPrivateKey) {
				((ECPrivateKey) key).save();
				pkKey = ((ECPrivateKey) key).pkcs11Key;
			}
		} catch (KeyStoreException e1) {
			throw new InvalidKeyException(e1);
		}
		try {
			// The mechanism is rebuilt for each wrap because the session-free wrap mode keeps no
			// operation state.
			prepareMechanism();
		} catch (InvalidAlgorithmParameterException e1) {
			throw new InvalidKeyException(e1);
		}

		if (pkKey != null) {
			try {
				return secretKey.pkcs11Key.wrap(mechanism, pkKey, 0);
			} catch (CKException e) {
				throw new InvalidKeyException(e);
			}
		}

		byte[] data = key.getEncoded();
		if (data == null || data.length == 0)
			throw new InvalidKeyException("Cannot get an encoding of the key to be wrapped");

		try {
			// WRAP_MODE set encrypt, so this opens an encrypt session, and engineDoFinal then runs
			// the encoded key through it.
			initSession();
		} catch (InvalidAlgorithmParameterException e) {
			throw new ProviderException(e);
		}
		try {
			return engineDoFinal(data, 0, data.length);
		} catch (BadPaddingException e) {
			throw new ProviderException(e);
		} finally {
			// encdec has usually released the session already, in which case this call does
			// nothing.
			releaseSession();
		}
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException {
		
		try {
			// Unwrapping uses no session: the fresh mechanism, the wrapping key and the wrapped
			// bytes go to the matching key class. RSA and EC private keys and secret keys are
			// handled, and any other combination is rejected.
			prepareMechanism();
		} catch (InvalidAlgorithmParameterException e1) {
			throw new InvalidKeyException(e1);
		}
		
		UnwrapInfo info = new UnwrapInfo(mechanism, secretKey.pkcs11Key, wrappedKey);
		
		switch (wrappedKeyType) {
		case Cipher.PRIVATE_KEY:
			if (wrappedKeyAlgorithm.equalsIgnoreCase("RSA"))
				return new RSAPrivateKey().initForUnwrap(info);
			else
				if (wrappedKeyAlgorithm.equalsIgnoreCase("EC"))
					return new ECPrivateKey().initForUnwrap(info);
				else
					throw new InvalidKeyException("Unsupported wrappedKeyAlgorithm "+wrappedKeyAlgorithm);
		case Cipher.SECRET_KEY:
			// The secret key's type is taken from the wrapped key's algorithm name.
			return new SecretKey().initForUnwrap(info, SecretKey.algToKeyType(wrappedKeyAlgorithm));
		default:
			throw new InvalidKeyException("Unsupported wrappedKeyType");
		}
	}

	/**
	 * Each subclass only fixes the key type; DES3 is the one with an 8-byte block.
	 */
	public static final class DES3 extends SecretKeyCipher {
		public DES3() {
			super(CKK.DES3);
		}
	}

	public static final class AES extends SecretKeyCipher {
		public AES() {
			super(CKK.AES);
		}
	}

	public static final class AESXTS extends SecretKeyCipher {
		public AESXTS() {
			super(-2147454715);
		}
	}

	public static final class AESSIV extends SecretKeyCipher {
		public AESSIV() {
			super(-2147454716);
		}
	}
	
	/**
	 * Shared zero-length array used for empty results and for the empty starting buffer and auth.
	 */
	private static final byte[] EMPTY = new byte[0];
}
