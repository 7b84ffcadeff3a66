/*
 * Wraps one PKCS#11 session handle and forwards each call to a native method that takes that
 * handle as its first argument. The int-returning C_ methods give a status code, and the
 * long-returning ones carry both an error code and a value, which Library.rvErr and
 * Library.rvValue extract. The lowercase convenience methods turn non-zero codes into CKException
 * and run a two-pass pattern: query the output size with a null buffer, allocate, then fill. An
 * operation is opened by an init call and ended by a single-part or final call, and
 * operationInProgress records whether one is open. The static helpers borrow a session from a
 * key's slot for a whole init-plus-operation sequence.
 */
package com.evderex.pkcs11;

import java.security.ProviderException;
import java.util.Arrays;

public final class Session
{
	/**
	 * -1 marks a session built through the public no-argument constructor, which has no slot id.
	 */
	private int slotID = -1;
	private Slot slot = null;

	/**
	 * Native session handle passed to every native call; 0 means no open session, which is what
	 * isValid checks and what close restores.
	 */
	int handle = 0;
	public boolean isValid() {
		return 0 != handle;
	}

	/**
	 * Becomes true after a successful init call and stays true until finalOperation or
	 * C_FindObjectsFinal decides the operation has ended.
	 */
	boolean operationInProgress = false;
	
	@Override
	protected void finalize() {
		// Closes the native session if the object is collected while still open; close does
		// nothing when the handle is already 0.
		close();
	}

	Session(int slotID, int sessionID) {
		this.slotID = slotID;
		this.handle = sessionID;
	}
	Session(Slot slot, int sessionID) {
		this.slot = slot;
		this.slotID = slot.id;
		this.handle = sessionID;
	}
	
	/**
	 * Leaves handle 0 and slotID -1, so isValid is false and every forwarded call passes handle 0.
	 */
	public Session() {}
	
	public int getSlotID() {
		return slotID;
	}

	public static Session open(int slotID) {
		long res = Library.C_OpenSession(slotID, 6); // CKF_SERIAL_SESSION | CKF_RW_SESSION

		// A non-zero error code means no session was opened, so there is nothing to close before
		// throwing.
		int errorCode = Library.rvErr(res);
		if (errorCode != 0)
				throw new ProviderException("Error opening PKCS#11 session: rv=" + errorCode);

		// The value part of the result is the new session handle.
		return new Session(slotID, Library.rvValue(res));
	}

	public void close() {
		if (0 != handle)
			C_CloseSession(handle);
		// Zeroing the handle after the native close makes later close calls, including the one
		// from finalize, skip the native call.
		handle = 0;
	}

	// C_
	
	public int C_Login(int userType, char[] pin) {
		return C_Login(handle, userType, pin);
	}
	public int C_Logout() {
		return C_Logout(handle);
	}

	public int C_GetSessionInfo(CK_SESSION_INFO info) {
		return C_GetSessionInfo(handle, info);
	}

	public long C_CreateObject(CK_ATTRIBUTE[] attributes) {
		return C_CreateObject(handle, attributes);
	}

	public int C_DestroyObject(int object) {
		return C_DestroyObject(handle, object);
	}

	public long C_GenerateKey(CK_MECHANISM mechanism, CK_ATTRIBUTE[] attributes) {
		return C_GenerateKey(handle, mechanism, attributes);
	}

	public long C_GenerateKeyPair(CK_MECHANISM mechanism, CK_ATTRIBUTE[] publicKeyAttributes,
		CK_ATTRIBUTE[] privateKeyAttributes, CK_ULONG_PTR phPrivate)
	{
		return C_GenerateKeyPair(handle, mechanism, publicKeyAttributes, privateKeyAttributes, phPrivate);
	}

	public int C_SetAttributeValue(int key, CK_ATTRIBUTE[] new_template) {
		return C_SetAttributeValue(handle, key, new_template);
	}

	/**
	 * Marks an operation as open only when the init call returned 0, and passes the result through
	 * unchanged so callers can return it directly.
	 */
	final int initOperation(int result) {
		if (0 == result)
			operationInProgress = true;
		return result;
	}
	/**
	 * Decides whether a single-part or final call ended the operation. A call with a null buffer
	 * that returns 0 is a length query, as in sign with sigMaxLen 0, so the flag stays true for
	 * the fill call that follows. Any other error except 336, or any call with a real buffer,
	 * clears the flag.
	 */
	final int finalOperation(byte[] buffer, int result) {
		if (336 == result) // CKR_BUFFER_TOO_SMALL
			return result; // do not mess with 'operationInProgress' since it's still ongoing
		if (0 != result || null != buffer)
			operationInProgress = false;
		return result;
	}

	public int C_FindObjectsInit(CK_ATTRIBUTE[] template) {
		return initOperation(C_FindObjectsInit(handle, template));
	}
	/**
	 * Leaves operationInProgress alone, so the search counts as open until C_FindObjectsFinal
	 * succeeds.
	 */
	public long C_FindObjects(int[] phObject) {
		return C_FindObjects(handle, phObject);
	}
	public int C_FindObjectsFinal() {
		int result = C_FindObjectsFinal(handle);
		// Only a successful final call clears the flag; after a failure the search is still
		// treated as open.
		if (0 == result)
			operationInProgress = false;
		return result;
	}

	public int C_EncryptInit(CK_MECHANISM mechanism, int key) {
		return initOperation(C_EncryptInit(handle, mechanism, key));
	}

	public long C_Encrypt(byte[] pData, int pOffset, int pLength, byte[] pEncryptedData, int pEncryptedOffset) {
		long res = C_Encrypt(handle, pData, pOffset, pLength, pEncryptedData, pEncryptedOffset);
		// Only the error part drives the flag update; the full result, including the output
		// length, still goes back to the caller.
		finalOperation(pEncryptedData, Library.rvErr(res));
		return res;
	}
	public long C_EncryptUpdate(byte[] pData, int pOffset, int pLength, byte[] pEncryptedData, int pEncryptedOffset) {
		// Update calls never change operationInProgress, because the operation continues after
		// them.
		return C_EncryptUpdate(handle, pData, pOffset, pLength, pEncryptedData, pEncryptedOffset);
	}
	public long C_EncryptFinal(byte[] pEncryptedData, int pEncryptedOffset) {
		long res = C_EncryptFinal(handle, pEncryptedData, pEncryptedOffset);
		finalOperation(pEncryptedData, Library.rvErr(res));
		return res;
	}

	public int C_DecryptInit(CK_MECHANISM mechanism, int key) {
		return initOperation(C_DecryptInit(handle, mechanism, key));
	}

	public long C_Decrypt(byte[] pEncryptedData, int offset, int length, byte[] pData, int pOffset) {
		long res = C_Decrypt(handle, pEncryptedData, offset, length, pData, pOffset);
		finalOperation(pData, Library.rvErr(res));
		return res;
	}

	public long C_DecryptUpdate(byte[] pEncrypted, int offset, int length, byte[] pData, int pOffset) {
		return C_DecryptUpdate(handle, pEncrypted, offset, length, pData, pOffset);
	}

	public long C_DecryptFinal(byte[] pData, int pOffset) {
		long res = C_DecryptFinal(handle, pData, pOffset);
		finalOperation(pData, Library.rvErr(res));
		return res;
	}

	public int C_SignInit(CK_MECHANISM mechanism, int key) {
		return initOperation(C_SignInit(handle, mechanism, key));
	}

	public long C_Sign(byte[] pData, int offset, int length, byte[] pSignature) {
		long res = C_Sign(handle, pData, offset, length, pSignature);
		finalOperation(pSignature, Library.rvErr(res));
		return res;
	}

	public int C_SignUpdate(byte[] pData, int offset, int length) {
		return C_SignUpdate(handle, pData, offset, length);
	}

	public long C_SignFinal(byte[] pSignature) {
		long res = C_SignFinal(handle, pSignature);
		finalOperation(pSignature, Library.rvErr(res));
		return res;
	}

	public int C_VerifyInit(CK_MECHANISM mechanism, int key) {
		return initOperation(C_VerifyInit(handle, mechanism, key));
	}

	public int C_Verify(byte[] pData, int offset, int length, byte[] pSignature) {
		// C_Verify returns a plain status, so finalOperation both updates the flag and supplies
		// the return value. With a non-null signature the flag is cleared unless the result is
		// 336.
		return finalOperation(pSignature, C_Verify(handle, pData, offset, length, pSignature));
	}

	public int C_VerifyUpdate(byte[] pData, int offset, int length) {
		return C_VerifyUpdate(handle, pData, offset, length);
	}

	public int C_VerifyFinal(byte[] pSignature) {
		return finalOperation(pSignature, C_VerifyFinal(handle, pSignature));
	}

	public long C_DeriveKey(CK_MECHANISM mechanism, int key, CK_ATTRIBUTE[] attributes) {
		return C_DeriveKey(handle, mechanism, key, attributes);
	}
	
	public long C_WrapKey(CK_MECHANISM mechanism, int wrappingKey, int key, byte[] pWrappedKey, int pOffset) {
		return C_WrapKey(handle, mechanism, wrappingKey, key, pWrappedKey, pOffset);
	}
	public long C_UnwrapKey(CK_MECHANISM mechanism, int wrappingKey, byte[] pWrappedKey, int offset, int length, CK_ATTRIBUTE[] template) {
		return C_UnwrapKey(handle, mechanism, wrappingKey, pWrappedKey, offset, length, template);
	}

	public int C_GenerateRandom(byte[] data, int offset, int length) {
		return C_GenerateRandom(handle, data, offset, length);
	}

	/**
	 * The native counterparts take the session handle explicitly; the public wrappers above supply
	 * this.handle.
	 */
	private native int C_CloseSession(int hSession);

	private native int C_Login(int hSession, int user_type, char[] pin);
	private native int C_Logout(int hSession);

	private native int C_GetSessionInfo(int hSession, CK_SESSION_INFO info);
	
	private native long C_CreateObject(int hSession, CK_ATTRIBUTE[] template);
	private native int C_DestroyObject(int hSession, int object);

	private native int C_GenerateRandom(int hSession, byte[] data, int offset, int length);

	private native long C_GenerateKey(int hSession, CK_MECHANISM mechanism, CK_ATTRIBUTE[] template);

	private native long C_GenerateKeyPair(int hSession, CK_MECHANISM mechanism,
		CK_ATTRIBUTE[] publicKeyTemplate, CK_ATTRIBUTE[] privateKeyTemplate, CK_ULONG_PTR phPrivate);

	private native int C_SetAttributeValue(int hSession, int hObject, CK_ATTRIBUTE[] pTemplate);

	private native int C_FindObjectsInit(int hSession, CK_ATTRIBUTE[] pTemplate);
	private native long C_FindObjects(int hSession, int[] pHandle);
	private native int C_FindObjectsFinal(int hSession);

	private native int C_EncryptInit(int hSession, CK_MECHANISM mechanism, int key);
	private native long C_Encrypt(int hSession, byte[] pData, int offset, int length, byte[] pEncryptedData, int pEncryptedOffset);
	private native long C_EncryptUpdate(int hSession, byte[] pData, int offset, int length, byte[] pEncryptedData, int pEncryptedOffset);
	private native long C_EncryptFinal(int hSession, byte[] pEncryptedData, int pEncryptedOffset);

	private native int C_DecryptInit(int hSession, CK_MECHANISM mechanism, int key);
	private native long C_Decrypt(int hSession, byte[] pEncryptedData, int offset, int length, byte[] pData, int pDataOffset);
	private native long C_DecryptUpdate(int hSession, byte[] pEncrypted, int offset, int length, byte[] pData, int pDataOffset);
	private native long C_DecryptFinal(int hSession, byte[] pData, int pDataOffset);

	private native int C_SignInit(int hSession, CK_MECHANISM mechanism, int key);
	private native long C_Sign(int hSession, byte[] pData, int offset, int length, byte[] pSignature);
	private native int C_SignUpdate(int hSession, byte[] pData, int offset, int length);
	private native long C_SignFinal(int hSession, byte[] pSignature);

	private native int C_VerifyInit(int hSession, CK_MECHANISM mechanism, int key);
	private native int C_Verify(int hSession, byte[] pData, int offset, int length, byte[] pSignature);
	private native int C_VerifyUpdate(int hSession, byte[] pData, int offset, int length);
	private native int C_VerifyFinal(int hSession, byte[] pSignature);

	private native long C_DeriveKey(int hSession, CK_MECHANISM mechanism, int baseKey, CK_ATTRIBUTE[] template);

	private native long C_WrapKey(int hSession, CK_MECHANISM mechanism, int wrappingKey, int key, byte[] pWrappedKey, int pOffset);
	private native long C_UnwrapKey(int hSession, CK_MECHANISM mechanism, int wrappingKey, byte[] pWrappedKey, int offset, int length, CK_ATTRIBUTE[] template);

	/**
	 * Callers below pass attribute types in the array and read sizes back from the same positions
	 * after a 0 result.
	 */
	private native int C_GetAttributeValueSize(int hSession, int hObject, int[] pulSize);

	private native int C_GetAttributeValueData(int hSession, int hObject, CK_ATTRIBUTE[] template);

	private native long DYC_SelfSignX509(int hSession, int hKey,
			int validity, char[] label, byte[] pSubject, int subjectLength, byte[] pBuf);

	// C_ convenience

	/**
	 * First queries the required size with a null buffer, then fills the allocated buffer.
	 */
	public byte[] DYC_SelfSignX509(int hKey, int validity, char[] label, byte[] pSubject, int subjectLength) throws CKException {
		// The first pass uses a null buffer, so the value part of the result is the required
		// output length.
		long res = DYC_SelfSignX509(handle, hKey, validity, label, pSubject, subjectLength, null);
		int errorCode = Library.rvErr(res);
		if (0 != errorCode)
			throw new CKException("DYC_SelfSignX509", errorCode);

		// The second pass fills a buffer of exactly the queried length, and that buffer is
		// returned as it is.
		byte[] result = new byte[Library.rvValue(res)];
		res = DYC_SelfSignX509(handle, hKey, validity, label, pSubject, subjectLength, result);
		errorCode = Library.rvErr(res);
		if (0 != errorCode)
			throw new CKException("DYC_SelfSignX509", errorCode);
		return result;
	}

	/**
	 * @return 0 on success, otherwise the error code
	 */
	public int C_GetAttributeSize(int hObject, int type, CK_ULONG_PTR pulSize) {
		// The single slot carries the attribute type in and its size out. For example, after a 0
		// result the byte length sits in pulSizes[0] and is copied into pulSize.value.
		int[] pulSizes = new int[1];
		pulSizes[0] = type;
		int res = C_GetAttributeValueSize(handle, hObject, pulSizes);
		// On failure pulSize is left untouched and the native error code is returned.
		if (0 != res)
			return res;
		pulSize.value = pulSizes[0];
		return 0;
	}

	/**
	 * Queries the value sizes and allocates the value buffers of the
	 * non-boolean, non-integer attributes before reading the data.
	 */
	public int C_GetAttributeValue(int hObject, CK_ATTRIBUTE[] pTemplate) {
		boolean simple = true;
		for (CK_ATTRIBUTE a: pTemplate) {
			if (!CK_ATTRIBUTE.isBool(a.type) || !CK_ATTRIBUTE.isInt(a.type)) {
				simple = false;
				break;
			}
		}

		// When simple stays true, the size pass is skipped and the data call writes into the value
		// buffers the template already holds.
		if (!simple) {
			// pulSize starts as the list of attribute types, one per template entry, and the
			// native call overwrites each entry with that attribute's value size.
			int[] pulSize = new int[pTemplate.length];
			for (int i = 0; i < pTemplate.length; i++)
				pulSize[i] = pTemplate[i].type;
			int res = C_GetAttributeValueSize(handle, hObject, pulSize);
			// If the size pass fails, no buffers are allocated and the data call is never made.
			if (0 != res)
				return res;

			for (int i = 0; i < pTemplate.length; i++) {
				CK_ATTRIBUTE a = pTemplate[i];
				// Boolean and integer attributes keep their existing values, and every other
				// attribute gets a fresh byte array sized by the first pass. For example, a
				// reported size of 20 gives new byte[20].
				if (!(CK_ATTRIBUTE.isBool(a.type) || CK_ATTRIBUTE.isInt(a.type))) {
					a.value = new byte[pulSize[i]];
				}
			}
		}

		return C_GetAttributeValueData(handle, hObject, pTemplate);
	}

	public void generateRandom(byte[] values, int offset, int length) throws CKException {
		// The call throws on any non-zero status; on success the random bytes are in values
		// starting at offset.
		int res = C_GenerateRandom(values, offset, length);
		if (0 != res)
			throw new CKException("C_GenerateRandom", res);
	}

	public void encryptInit(CK_MECHANISM mechanism, CKKey key) throws CKException {
		// Init wrappers go through the C_ methods so that operationInProgress is set on success;
		// on failure they throw CKException named after the call.
		int res = C_EncryptInit(mechanism, key.handle);
		if (0 != res)
			throw new CKException("C_EncryptInit", res);
	}

	public void decryptInit(CK_MECHANISM mechanism, CKKey key) throws CKException {
		int res = C_DecryptInit(mechanism, key.handle);
		if (0 != res)
			throw new CKException("C_DecryptInit", res);
	}

	public void signInit(CK_MECHANISM mechanism, CKKey key) throws CKException {
		int res = C_SignInit(mechanism, key.handle);
		if (0 != res)
			throw new CKException("C_SignInit", res);
	}

	public void verifyInit(CK_MECHANISM mechanism, CKKey key) throws CKException {
		int res = C_VerifyInit(mechanism, key.handle);
		if (0 != res)
			throw new CKException("C_VerifyInit", res);
	}

	public int encryptUpdate(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws CKException {
		// Returns the output byte count from the value part of the result; the native call writes
		// the bytes into out starting at outOff.
		long res = C_EncryptUpdate(in, inOff, inLen, out, outOff);
		int errorCode = Library.rvErr(res);
		if (0 != errorCode)
			throw new CKException("C_EncryptUpdate", errorCode);

		return Library.rvValue(res);
	}

	public int decryptUpdate(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws CKException {
		long res = C_DecryptUpdate(in, inOff, inLen, out, outOff);
		int errorCode = Library.rvErr(res);
		if (0 != errorCode)
			throw new CKException("C_DecryptUpdate", errorCode);

		return Library.rvValue(res);
	}

	/**
	 * Status-only update calls produce no output, so the method returns nothing on success.
	 */
	public void signUpdate(byte[] in, int inOff, int inLen) throws CKException {
		int res = C_SignUpdate(in, inOff, inLen);
		if (0 != res)
			throw new CKException("C_SignUpdate", res);
	}

	public void verifyUpdate(byte[] in, int inOff, int inLen) throws CKException {
		int res = C_VerifyUpdate(in, inOff, inLen);
		if (0 != res)
			throw new CKException("C_VerifyUpdate", res);
	}

	public int encryptFinal(byte[] out, int outOff) throws CKException {
		// A successful call with a non-null out clears operationInProgress via C_EncryptFinal,
		// ending the operation.
		long res = C_EncryptFinal(out, outOff);
		int errorCode = Library.rvErr(res);
		if (0 != errorCode)
			throw new CKException("C_EncryptFinal", errorCode);

		return Library.rvValue(res);
	}

	public int decryptFinal(byte[] out, int outOff) throws CKException {
		long res = C_DecryptFinal(out, outOff);
		int errorCode = Library.rvErr(res);
		if (0 != errorCode)
			throw new CKException("C_DecryptFinal", errorCode);

		return Library.rvValue(res);
	}

	public byte[] signFinal(int sigLen) throws CKException {
		// A sigLen of 0 means the length is unknown. The null-buffer call returns the required
		// length and, being a length query, keeps the operation open for the fill call.
		if (0 == sigLen) {
			long res = C_SignFinal(null);
			int errorCode = Library.rvErr(res);
			if (0 != errorCode)
				throw new CKException("C_SignFinal", errorCode);
			sigLen = Library.rvValue(res);
		}

		byte[] pSignature = new byte[sigLen];
		long res = C_SignFinal(pSignature);
		int errorCode = Library.rvErr(res);
		if (0 != errorCode)
			throw new CKException("C_SignFinal", errorCode);

		// The token may write fewer bytes than were allocated. For example, a 72-byte buffer
		// holding a 70-byte signature is trimmed to 70.
		int sigSize = Library.rvValue(res);
		return sigSize == pSignature.length
			? pSignature
			: Arrays.copyOf(pSignature, sigSize)
			;
	}

	public boolean verifyFinal(byte[] sig) {
		// Any non-zero status, including errors other than an invalid signature, yields false here
		// rather than an exception.
		return 0 == C_VerifyFinal(sig);
	}

	public int encrypt(byte[] pData, int offset, int length, byte[] pEncryptedData, int pEncryptedOffset) throws CKException {
		long res = C_Encrypt(pData, offset, length, pEncryptedData, pEncryptedOffset);
		int errorCode = Library.rvErr(res);
		if (0 != errorCode)
			throw new CKException("C_Encrypt", errorCode);

		return Library.rvValue(res);
	}

	public int decrypt(byte[] pEncryptedData, int offset, int length, byte[] pData, int pDataOffset) throws CKException {
		long res = C_Decrypt(pEncryptedData, offset, length, pData, pDataOffset);
		int errorCode = Library.rvErr(res);
		if (0 != errorCode)
			throw new CKException("C_Decrypt", errorCode);

		return Library.rvValue(res);
	}

	public byte[] encrypt(byte[] data, int maxLen) throws CKException {
		// A maxLen of 0 triggers a size query through encrypt with a null output buffer, which
		// leaves the operation open. A caller-supplied maxLen skips that query, and if it is too
		// small the fill call's error surfaces as CKException.
		if (0 == maxLen) {
			maxLen = encrypt(data, 0, data.length, null, 0);
		}

		byte[] result = new byte[maxLen];
		int l = encrypt(data, 0, data.length, result, 0); 
		// Trims to the length the fill call reports whenever it differs from the allocated size.
		return l == result.length ? result : Arrays.copyOf(result, l);
	}

	public byte[] decrypt(byte[] enc, int maxLen) throws CKException {
		// This follows the same two-pass pattern as encrypt; the reported plaintext length may be
		// below maxLen, which is why the result is trimmed.
		if (0 == maxLen) {
			maxLen = decrypt(enc, 0, enc.length, null, 0);
		}

		byte[] result = new byte[maxLen];
		int l = decrypt(enc, 0, enc.length, result, 0);
		return l == result.length ? result : Arrays.copyOf(result, l);
	}

	public byte[] sign(byte[] data, int sigMaxLen) throws CKException {
		// Signs the whole array from offset 0.
		return sign(data, 0, data.length, sigMaxLen);
	}

	public byte[] sign(byte[] data, int offset, int length, int sigMaxLen) throws CKException {
		// A sigMaxLen of 0 queries the signature length with a null buffer first, and that query
		// keeps the sign operation open.
		if (0 == sigMaxLen) {
			long res = C_Sign(data, offset, length, null);
			int errorCode = Library.rvErr(res);
			if (0 != errorCode)
				throw new CKException("C_Sign", errorCode);
			sigMaxLen = Library.rvValue(res);
		}

		byte[] pSignature = new byte[sigMaxLen];
		long res = C_Sign(data, offset, length, pSignature);
		int errorCode = Library.rvErr(res);
		if (0 != errorCode)
			throw new CKException("C_Sign", errorCode);

		// Trims the buffer when the token reports a shorter signature than was allocated.
		int sigSize = Library.rvValue(res);
		return sigSize == pSignature.length
			? pSignature
			: Arrays.copyOf(pSignature, sigSize)
			;
	}

	public boolean verify(byte[] data, byte[] sig) throws CKException {
		// This uses single-part C_Verify over the whole array. Unlike verifyFinal, only an invalid
		// signature maps to false and other non-zero codes throw.
		int res = C_Verify(data, 0, data.length, sig);
		if (0 == res) {
			return true;
		} else if (192 == res) { // CKR_SIGNATURE_INVALID
			return false;
		} else {
			throw new CKException("C_Verify", res);
		}
	}

	// static convenience
	
	public static byte[] encrypt(CK_MECHANISM mechanism, CKKey key, byte[] plain, int maxBytes) throws CKException {
		// The session is borrowed from the key's slot and handed back in finally, so it is
		// returned even when init or the operation throws.
		Session session = key.slot.getSession();
		try {
			session.encryptInit(mechanism, key);
			// maxBytes is passed through as maxLen, so 0 makes the instance method query the
			// output size first.
			return session.encrypt(plain, maxBytes);
		} finally { key.slot.releaseSession(session); }
	}

	public static byte[] decrypt(CK_MECHANISM mechanism, CKKey key, byte[] encrypted, int maxBytes) throws CKException {
		Session session = key.slot.getSession();
		try {
			session.decryptInit(mechanism, key);
			return session.decrypt(encrypted, maxBytes);
		} finally { key.slot.releaseSession(session); }
	}

	public static byte[] sign(CK_MECHANISM mechanism, CKKey key, byte[] toSign, int sigLen) throws CKException
	{
		Session session = key.slot.getSession();
		try {
			session.signInit(mechanism, key);
			return session.sign(toSign, sigLen);
		} finally { key.slot.releaseSession(session); }
	}

	public static boolean verify(CK_MECHANISM mechanism, CKKey key, byte[] data, byte[] sig) throws CKException {
		// Init and verify run on the same borrowed session, because the init state lives in that
		// session.
		Session session = key.slot.getSession();
		try {
			session.verifyInit(mechanism, key);
			return session.verify(data, sig);
		} finally {
			key.slot.releaseSession(session);
		}
	}

	public byte[] wrap(CK_MECHANISM mechanism, CKKey wrappingKey, CKKey key, int maxWrappedLen) throws CKException {
		// A maxWrappedLen of 0 asks for the wrapped key length with a null buffer at offset 0
		// before allocating.
		if (0 == maxWrappedLen) {
			long res = C_WrapKey(mechanism, wrappingKey.handle, key.handle, null, 0);
			int errorCode = Library.rvErr(res);
			if (0 != errorCode)
				throw new CKException("C_WrapKey", errorCode);
			maxWrappedLen = Library.rvValue(res);
		}

		byte[] w = new byte[maxWrappedLen];
		long res = C_WrapKey(mechanism, wrappingKey.handle, key.handle, w, 0);
		int errorCode = Library.rvErr(res);
		if (0 != errorCode)
			throw new CKException("C_WrapKey", errorCode);

		int actualWrappedLen = Library.rvValue(res);
		// Returns the buffer as it is when the reported length fills it exactly, and otherwise a
		// copy trimmed to that length.
		return actualWrappedLen == w.length ? w : Arrays.copyOf(w, actualWrappedLen);
	}

}
