package com.evderex.cryptoki;

import java.util.Arrays;

/**
 * Provide easy access to all PKCS#11 API, with native conversions.
 */
public class Library
{
	/**
	 * Not instantiable; every member is static.
	 */
	private Library() {}
	
	/**
	 * This strips trailing NUL characters from a fixed-width text field. Only the tail is trimmed;
	 * a zero inside the text stays. For example, {'a','b',0,0} becomes {'a','b'}, and an all-zero
	 * array becomes empty. When nothing is trimmed, the same array is returned, not a copy.
	 */
	static char[] unpad(char[] value)
	{
		int i=value.length;
		while (i>0 && value[i-1]==0) i--;
		return i==value.length? value : Arrays.copyOf(value, i);
	}
	
	/**
	 * Call C_Initialize
	 */
	public static void C_Initialize() throws CKR_Exception
	{
		// Under PKCS#11 this must succeed before any other call in this class is used.
		CKR_Exception.check(Native.C_Initialize(), "C_Initialize");
	}

	/**
	 * Call C_Finalize
	 */
	public static void C_Finalize() throws CKR_Exception
	{
		// Under PKCS#11, C_Initialize is needed again after this before further calls.
		CKR_Exception.check(Native.C_Finalize(), "C_Finalize");
	}
	
	/**
	 * Get library description
	 * @return General information about the library 
	 */
	public static CK_INFO C_GetInfo() throws CKR_Exception
	{
		CK_INFO lib_info=new CK_INFO();
		CKR_Exception.check(Native.C_GetInfo(lib_info), "C_GetInfo");
		// Padding is stripped only after the call passed its check, since a failure throws first.
		lib_info.unpad();
		return lib_info;
	}
	
	/**
	 * Get list of slots
	 * @param tokenPresent
	 * 		if <code>true</code> return only slots with tokens
	 * @return array of slot IDs
	 */
	public static int[] C_GetSlotList(boolean tokenPresent) throws CKR_Exception
	{
		// The first call passes null to learn the slot count, and the second fills an array of
		// that size. With no slots, the second call gets a zero-length array.
		int[] slotList=new int[Native.getResult(Native.C_GetSlotList(tokenPresent, null), "C_GetSlotList(null)")];
		CKR_Exception.check(Native.C_GetSlotList(tokenPresent, slotList), "C_GetSlotList");
		return slotList;
	}

	/**
	 * Get information about slot
	 * @param slotID
	 * 		requested slot
	 * @return slot description
	 */
	public static CK_SLOT_INFO C_GetSlotInfo(int slotID) throws CKR_Exception
	{
		CK_SLOT_INFO slotInfo=new CK_SLOT_INFO();
		CKR_Exception.check(Native.C_GetSlotInfo(slotID, slotInfo), "C_GetSlotInfo");
		// As in C_GetInfo, text fields are trimmed only on success.
		slotInfo.unpad();
		return slotInfo;
	}
	
	/**
	 * Get information about token
	 * @param slotID
	 * 		slot of token
	 * @return token description
	 */
	public static CK_TOKEN_INFO C_GetTokenInfo(int slotID) throws CKR_Exception
	{
		CK_TOKEN_INFO tokenInfo=new CK_TOKEN_INFO();
		CKR_Exception.check(Native.C_GetTokenInfo(slotID, tokenInfo), "C_GetTokenInfo");
		// As in C_GetInfo, text fields are trimmed only on success.
		tokenInfo.unpad();
		return tokenInfo;
	}
	
	/**
	 * Get list of mechanisms associated with slot
	 * @param slotID
	 * 		slot from which to get mechanism list
	 * @return array of mechanism types (without specific information)
	 */
	public static int[] C_GetMechanismList(int slotID) throws CKR_Exception
	{
		// The same two-step pattern as the slot list: count first, then fill.
		int[] mechList=new int[Native.getResult(Native.C_GetMechanismList(slotID, null), "C_GetMechanismList(null)")];
		CKR_Exception.check(Native.C_GetMechanismList(slotID, mechList), "C_GetMechanismList");
		return mechList;
	}
	
	/**
	 * Get detailed information about a mechanism associated with slot
	 * @param slotID
	 * 		slot from which to get mechanism information
	 * @param type
	 * 		the type of mechanism
	 * @return general and specific information about mechanism
	 */
	public static CK_MECHANISM_INFO C_GetMechanismInfo(int slotID, int type) throws CKR_Exception
	{
		CK_MECHANISM_INFO mechInfo=new CK_MECHANISM_INFO();
		// The mechanism type is added to the error text in hex without a prefix. For example, 255
		// gives "C_GetMechanismInfo (ff)" and -1 gives "ffffffff".
		CKR_Exception.check(Native.C_GetMechanismInfo(slotID, type, mechInfo), "C_GetMechanismInfo ("+Integer.toHexString(type)+")");
		return mechInfo;
	}
	
	/**
	 * Open a session with the requested token
	 * @param slotID
	 * 		slot with requested token
	 * @param flags
	 * 		combination of session flags
	 * @return created session object
	 */
	public static CK_SESSION_HANDLE C_OpenSession(int slotID, int flags) throws CKR_Exception
	{
		// The native result is the new session's handle. It is wrapped in a fresh
		// CK_SESSION_HANDLE, and the slot number is added to the error text in decimal.
		int hSession=Native.getResult(Native.C_OpenSession(slotID, flags), "C_OpenSession ("+slotID+")");
		CK_SESSION_HANDLE session=new CK_SESSION_HANDLE();
		session.h=hSession;
		return session;
	}
	
	/**
	 * Close open session
	 * @param session
	 * 		the session to close
	 */
	public static void C_CloseSession(CK_SESSION_HANDLE session) throws CKR_Exception
	{
		// The native call receives both the handle object and its raw value.
		CKR_Exception.check(Native.C_CloseSession(session, session.h), "C_CloseSession");
	}
	
	/**
	 * Close all open sessions for a specific slot
	 * @param slotID
	 * 		slot for which to close sessions
	 */
	public static void C_CloseAllSessions(int slotID) throws CKR_Exception
	{
		CKR_Exception.check(Native.C_CloseAllSessions(slotID), "C_CloseAllSessions");
	}
	
	/**
	 * @param session
	 * 		open session
	 * @return information about the requested session
	 */
	public static CK_SESSION_INFO C_GetSessionInfo(CK_SESSION_HANDLE session) throws CKR_Exception
	{
		CK_SESSION_INFO sessionInfo=new CK_SESSION_INFO();
		CKR_Exception.check(Native.C_GetSessionInfo(session, session.h, sessionInfo), "C_GetSessionInfo");
		return sessionInfo;
	}
	
	/**
	 * Login to token session
	 * @param session
	 * 		open session
	 * @param userType
	 * 		the user (CKU_USER or CKU_SO)
	 * @param pinCode
	 * 		user's pin
	 */
	public static void C_Login(CK_SESSION_HANDLE session, int userType, char[] pinCode) throws CKR_Exception
	{
		CKR_Exception.check(Native.C_Login(session, session.h, userType, pinCode), "C_Login");
	}
		
	/**
	 * Logout from token session
	 * @param session
	 * 		open session
	 */
	public static void C_Logout(CK_SESSION_HANDLE session) throws CKR_Exception
	{
		CKR_Exception.check(Native.C_Logout(session, session.h), "C_Logout");
	}
	
	/**
	 * Create new object on token
	 * @param session
	 * 		open session
	 * @param template
	 * 		object attributes
	 * @return handle of new object
	 */
	public static int C_CreateObject(CK_SESSION_HANDLE session, CK_ATTRIBUTE[] template) throws CKR_Exception
	{
		CK_ATTRIBUTE.toNative(template);
		return Native.getResult(Native.C_CreateObject(session, session.h, template), "C_CreateObject");
	}
	
	/**
	 * Delete object
	 * @param session
	 * 		open session
	 * @param hObject
	 * 		handle of object to delete
	 */
	public static void C_DestroyObject(CK_SESSION_HANDLE session, int hObject) throws CKR_Exception
	{
		CKR_Exception.check(Native.C_DestroyObject(session, session.h, hObject), "C_DestroyObject");
	}
	
	/**
	 * Reads an attribute from an object
	 * @param session
	 * 		open session
	 * @param hObject
	 * 		object handle
	 * @param attrs
	 * 		list of attributes to read
	 */
	public static void C_GetAttributeValue(CK_SESSION_HANDLE session, int hObject, CK_ATTRIBUTE[] attrs) throws CKR_Exception
	{
		// Reading attributes takes one or two native calls. When every attribute's length is
		// already known, the size pass is skipped. Otherwise the first call only reports lengths,
		// and the value pass then uses them.
		if (!CK_ATTRIBUTE.allKnownSizes(attrs))
		{
			// This must run before the first native call so that the call asks for lengths, not
			// values.
			CK_ATTRIBUTE.toNativeGetSize(attrs);
			CKR_Exception.check(Native.C_GetAttributeValue(session, session.h, hObject, attrs), "C_GetAttributeValue(null)");
		}
		// This runs after any size pass so the value buffers can be prepared from the lengths that
		// pass reported.
		CK_ATTRIBUTE.toNativeGetValue(attrs);
		CKR_Exception.check(Native.C_GetAttributeValue(session, session.h, hObject, attrs), "C_GetAttributeValue");
		// Attributes are converted back only after the value call has passed its check. A failure
		// throws before this point.
		CK_ATTRIBUTE.fromNative(attrs);
	}
	
	/**
	 * Modifies an attribute of an object
	 * @param session
	 * 		open session
	 * @param hObject
	 * 		object handle
	 * @param attrs
	 * 		list of attributes and their new values
	 */
	public static void C_SetAttributeValue(CK_SESSION_HANDLE session, int hObject, CK_ATTRIBUTE[] attrs) throws CKR_Exception
	{
		CK_ATTRIBUTE.toNative(attrs);
		CKR_Exception.check(Native.C_SetAttributeValue(session, session.h, hObject, attrs), "C_SetAttributeValue");
	}
	
	/**
	 * Initiates an object search
	 * @param session
	 * 		open session
	 * @param template
	 * 		list of attributes to match against (empty array matches all objects)
	 */
	public static void C_FindObjectsInit(CK_SESSION_HANDLE session, CK_ATTRIBUTE[] template) throws CKR_Exception
	{
		CK_ATTRIBUTE.toNative(template);
		CKR_Exception.check(Native.C_FindObjectsInit(session, session.h, template), "C_FindObjectsInit");
	}
	
	/**
	 * Continue an object search
	 * @param session
	 * 		open session
	 * @param maxObjectCount
	 * 		the maximum number of objects to return
	 * @return list of objects found
	 */
	public static int[] C_FindObjects(CK_SESSION_HANDLE session, int maxObjectCount) throws CKR_Exception
	{
		// maxObjectCount sizes the buffer, so it caps how many handles one call can return. A
		// value of 0 gives an empty array. A negative value throws NegativeArraySizeException
		// before any native call.
		int[] handles=new int[maxObjectCount];
		int n=Native.getResult(Native.C_FindObjects(session, session.h, handles), "C_FindObjects");
		// Slots beyond the number found are cut off. Under PKCS#11, an empty result means the
		// search has no more matches.
		return n==handles.length? handles : Arrays.copyOf(handles, n);
	}
	
	/**
	 * Finish an object search
	 * @param session
	 * 		open session
	 */
	public static void C_FindObjectsFinal(CK_SESSION_HANDLE session) throws CKR_Exception
	{
		CKR_Exception.check(Native.C_FindObjectsFinal(session, session.h), "C_FindObjectsFinal");
	}
	
	/**
	 * Initiate data encryption
	 * @param session
	 * 		open session
	 * @param mechanism
	 * 		encryption mechanism (CKM_AES_CBC, CKM_RSA_PKCS_OAEP, etc.)
	 * @param hKey
	 * 		key handle
	 */
	public static void C_EncryptInit(CK_SESSION_HANDLE session, CK_MECHANISM mechanism, int hKey) throws CKR_Exception
	{
		// The mechanism is converted to native form before being passed. Every method taking a
		// CK_MECHANISM or a CK_ATTRIBUTE[] does this conversion right before the native call that
		// reads it.
		mechanism.toNative();
		CKR_Exception.check(Native.C_EncryptInit(session, session.h, mechanism, hKey), "C_EncryptInit");
	}

	/**
	 * Encrypt single-part data
	 * @param session
	 * 		open session
	 * @param in
	 * 		input buffer
	 * @param inOfs
	 * 		offset within input buffer
	 * @param inLen
	 * 		size of data to encrypt
	 * @param out
	 * 		output buffer (or <code>null</code>)
	 * @param outOfs
	 * 		offset within output buffer
	 * @return size of encrypted data
	 */
	public static int C_Encrypt(CK_SESSION_HANDLE session, byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws CKR_Exception
	{
		return Native.getResult(Native.C_Encrypt(session, session.h, in, inOfs, inLen, out, outOfs), "C_Encrypt");
	}
	
	/**
	 * Encrypt single-part data
	 * @param session
	 * 		open session
	 * @param in
	 * 		data to encrypt
	 * @return encrypted data
	 */
	public static byte[] C_Encrypt(CK_SESSION_HANDLE session, byte[] in) throws CKR_Exception
	{
		// All byte[] overloads use this size-then-fill pattern. The first call, with a null output
		// buffer, only reports the needed length. The second call writes the data. The written
		// count can be below the reported size, so the array is cut to what was written. For
		// example, 32 reported and 16 written gives a 16-byte result. Under PKCS#11 the
		// null-buffer query does not end the operation, so the second call still runs on the same
		// operation.
		byte[] out=new byte[C_Encrypt(session, in, 0, in.length, null, 0)];
		int n=C_Encrypt(session, in, 0, in.length, out, 0);
		return n==out.length? out : Arrays.copyOf(out, n);
	}
	
	/**
	 * Continue multiple-part data encryption
	 * @param session
	 * 		open session
	 * @param in
	 * 		input buffer
	 * @param inOfs
	 * 		offset within input buffer
	 * @param inLen
	 * 		size of data to encrypt
	 * @param out
	 * 		output buffer (or <code>null</code>)
	 * @param outOfs
	 * 		offset within output buffer
	 * @return size of encrypted data
	 */
	public static int C_EncryptUpdate(CK_SESSION_HANDLE session, byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws CKR_Exception
	{
		return Native.getResult(Native.C_EncryptUpdate(session, session.h, in, inOfs, inLen, out, outOfs), "C_EncryptUpdate");
	}
	
	/**
	 * Continue multiple-part data encryption
	 * @param session
	 * 		open session
	 * @param in
	 * 		data to encrypt
	 * @return encrypted data
	 */
	public static byte[] C_EncryptUpdate(CK_SESSION_HANDLE session, byte[] in) throws CKR_Exception
	{
		byte[] out=new byte[C_EncryptUpdate(session, in, 0, in.length, null, 0)];
		int n=C_EncryptUpdate(session, in, 0, in.length, out, 0);
		return n==out.length? out : Arrays.copyOf(out, n);
	}
	
	/**
	 * Finish multiple-part data encryption
	 * @param session
	 * 		open session
	 * @param out
	 * 		output buffer (or <code>null</code>)
	 * @param outOfs
	 * 		offset within output buffer
	 * @return size of encrypted data
	 */
	public static int C_EncryptFinal(CK_SESSION_HANDLE session, byte[] out, int outOfs) throws CKR_Exception
	{
		return Native.getResult(Native.C_EncryptFinal(session, session.h, out, outOfs), "C_EncryptFinal");
	}
	
	/**
	 * Finish multiple-part data encryption
	 * @param session
	 * 		open session
	 * @return encrypted data
	 */
	public static byte[] C_EncryptFinal(CK_SESSION_HANDLE session) throws CKR_Exception
	{
		// The same size-then-fill pattern without input data. The first call only reports the
		// length of the remaining output.
		byte[] out=new byte[C_EncryptFinal(session, null, 0)];
		int n=C_EncryptFinal(session, out, 0);
		return n==out.length? out : Arrays.copyOf(out, n);
	}
	
	/**
	 * Initiate data decryption
	 * @param session
	 * 		open session
	 * @param mechanism
	 * 		decryption mechanism (CKM_AES_CBC, CKM_RSA_PKCS_OAEP, etc.)
	 * @param hKey
	 * 		key handle
	 */
	public static void C_DecryptInit(CK_SESSION_HANDLE session, CK_MECHANISM mechanism, int hKey) throws CKR_Exception
	{
		mechanism.toNative();
		CKR_Exception.check(Native.C_DecryptInit(session, session.h, mechanism, hKey), "C_DecryptInit");
	}

	/**
	 * Decrypt single-part data
	 * @param session
	 * 		open session
	 * @param in
	 * 		input buffer
	 * @param inOfs
	 * 		offset within input buffer
	 * @param inLen
	 * 		size of data to decrypt
	 * @param out
	 * 		output buffer (or <code>null</code>)
	 * @param outOfs
	 * 		offset within output buffer
	 * @return size of decrypted data
	 */
	public static int C_Decrypt(CK_SESSION_HANDLE session, byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws CKR_Exception
	{
		return Native.getResult(Native.C_Decrypt(session, session.h, in, inOfs, inLen, out, outOfs), "C_Decrypt");
	}
	
	/**
	 * Decrypt single-part data
	 * @param session
	 * 		open session
	 * @param in
	 * 		data to decrypt
	 * @return decrypted data
	 */
	public static byte[] C_Decrypt(CK_SESSION_HANDLE session, byte[] in) throws CKR_Exception
	{
		byte[] out=new byte[C_Decrypt(session, in, 0, in.length, null, 0)];
		int n=C_Decrypt(session, in, 0, in.length, out, 0);
		return n==out.length? out : Arrays.copyOf(out, n);
	}
	
	/**
	 * Continue multiple-part data decryption
	 * @param session
	 * 		open session
	 * @param in
	 * 		input buffer
	 * @param inOfs
	 * 		offset within input buffer
	 * @param inLen
	 * 		size of data to decrypt
	 * @param out
	 * 		output buffer (or <code>null</code>)
	 * @param outOfs
	 * 		offset within output buffer
	 * @return size of decrypted data
	 */
	public static int C_DecryptUpdate(CK_SESSION_HANDLE session, byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws CKR_Exception
	{
		return Native.getResult(Native.C_DecryptUpdate(session, session.h, in, inOfs, inLen, out, outOfs), "C_DecryptUpdate");
	}
	
	/**
	 * Continue multiple-part data decryption
	 * @param session
	 * 		open session
	 * @param in
	 * 		data to decrypt
	 * @return decrypted data
	 */
	public static byte[] C_DecryptUpdate(CK_SESSION_HANDLE session, byte[] in) throws CKR_Exception
	{
		byte[] out=new byte[C_DecryptUpdate(session, in, 0, in.length, null, 0)];
		int n=C_DecryptUpdate(session, in, 0, in.length, out, 0);
		return n==out.length? out : Arrays.copyOf(out, n);
	}
	
	/**
	 * Finish multiple-part data decryption
	 * @param session
	 * 		open session
	 * @param out
	 * 		output buffer (or <code>null</code>)
	 * @param outOfs
	 * 		offset within output buffer
	 * @return size of decrypted data
	 */
	public static int C_DecryptFinal(CK_SESSION_HANDLE session, byte[] out, int outOfs) throws CKR_Exception
	{
		return Native.getResult(Native.C_DecryptFinal(session, session.h, out, outOfs), "C_DecryptFinal");
	}
	
	/**
	 * Finish multiple-part data decryption
	 * @param session
	 * 		open session
	 * @return decrypted data
	 */
	public static byte[] C_DecryptFinal(CK_SESSION_HANDLE session) throws CKR_Exception
	{
		byte[] out=new byte[C_DecryptFinal(session, null, 0)];
		int n=C_DecryptFinal(session, out, 0);
		return n==out.length? out : Arrays.copyOf(out, n);
	}
	
	/**
	 * Initiate data hashing
	 * @param session
	 * 		open session
	 * @param mechanism
	 * 		hashing algorithm (CKM_SHA256, etc.)
	 */
	public static void C_DigestInit(CK_SESSION_HANDLE session, CK_MECHANISM mechanism) throws CKR_Exception
	{
		mechanism.toNative();
		CKR_Exception.check(Native.C_DigestInit(session, session.h, mechanism), "C_DigestInit");
	}
	
	/**
	 * Digest single-part data
	 * @param session
	 * 		open session
	 * @param in
	 * 		input buffer
	 * @param inOfs
	 * 		offset within input buffer
	 * @param inLen
	 * 		length of data to hash
	 * @param out
	 * 		output buffer (or <code>null</code>)
	 * @param outOfs
	 * 		offset within output buffer
	 * @return size of hash
	 */
	public static int C_Digest(CK_SESSION_HANDLE session, byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws CKR_Exception
	{
		return Native.getResult(Native.C_Digest(session, session.h, in, inOfs, inLen, out, outOfs), "C_Digest");
	}
	
	/**
	 * Digest single-part data
	 * @param session
	 * 		open session
	 * @param in
	 * 		data to hash
	 * @return data hash
	 */
	public static byte[] C_Digest(CK_SESSION_HANDLE session, byte[] in) throws CKR_Exception
	{
		byte[] out=new byte[C_Digest(session, in, 0, in.length, null, 0)];
		int n=C_Digest(session, in, 0, in.length, out, 0);
		return n==out.length? out : Arrays.copyOf(out, n);
	}

	/**
	 * Continue multiple-part data hashing
	 * @param session
	 * 		open session
	 * @param in
	 * 		input buffer
	 * @param inOfs
	 * 		offset within input buffer
	 * @param inLen
	 * 		length of data to hash
	 */
	public static void C_DigestUpdate(CK_SESSION_HANDLE session, byte[] in, int inOfs, int inLen) throws CKR_Exception
	{
		CKR_Exception.check(Native.C_DigestUpdate(session, session.h, in, inOfs, inLen), "C_DigestUpdate");
	}
	
	/**
	 * Continue multiple-part data hashing
	 * @param session
	 * 		open session
	 * @param in
	 * 		data to hash
	 */
	public static void C_DigestUpdate(CK_SESSION_HANDLE session, byte[] in) throws CKR_Exception
	{
		// The whole array is hashed. A null array throws NullPointerException before the native
		// call.
		C_DigestUpdate(session, in, 0, in.length);
	}
	
	/**
	 * Continue multiple-part data hashing, can be used to insert key into hash computation
	 * @param session
	 * 		open session
	 * @param hKey
	 * 		key to process as hash input
	 */
	public static void C_DigestKey(CK_SESSION_HANDLE session, int hKey) throws CKR_Exception
	{
		CKR_Exception.check(Native.C_DigestKey(session, session.h, hKey), "C_DigestKey");
	}
	
	/**
	 * Finish multiple-part data hashing
	 * @param session
	 * 		open session
	 * @param out
	 * 		output buffer (or <code>null</code>)
	 * @param outOfs
	 * 		offset within output buffer
	 * @return hash size
	 */
	public static int C_DigestFinal(CK_SESSION_HANDLE session, byte[] out, int outOfs) throws CKR_Exception
	{
		return Native.getResult(Native.C_DigestFinal(session, session.h, out, outOfs), "C_DigestFinal");
	}
	
	/**
	 * Finish multiple-part data hashing
	 * @param session
	 * 		open session
	 * @return data hash
	 */
	public static byte[] C_DigestFinal(CK_SESSION_HANDLE session) throws CKR_Exception
	{
		// The same size-then-fill pattern used by C_EncryptFinal.
		byte[] out=new byte[C_DigestFinal(session, null, 0)];
		int n=C_DigestFinal(session, out, 0);
		return n==out.length? out : Arrays.copyOf(out, n);
	}
	
	
	/**
	 * Initiate single-part data signing
	 * @param session
	 * 		open session
	 * @param mechanism
	 * 		signing algorithm (CKM_ECDSA, CKM_RSA_PKCS, etc.)
	 * @param hKey
	 * 		private key to sign with
	 */
	public static void C_SignInit(CK_SESSION_HANDLE session, CK_MECHANISM mechanism, int hKey) throws CKR_Exception
	{
		mechanism.toNative();
		CKR_Exception.check(Native.C_SignInit(session, session.h, mechanism, hKey), "C_SignInit");
	}
	
	/**
	 * Sign single-part data
	 * @param session
	 * 		open session
	 * @param in
	 * 		input buffer
	 * @param inOfs
	 * 		offset within input buffer
	 * @param inLen
	 * 		length of data to sign
	 * @param out
	 * 		output buffer (or <code>null</code>)
	 * @param outOfs
	 * 		offset within output buffer
	 * @return signature length
	 */
	public static int C_Sign(CK_SESSION_HANDLE session, byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws CKR_Exception
	{
		return Native.getResult(Native.C_Sign(session, session.h, in, inOfs, inLen, out, outOfs), "C_Sign");
	}
	
	/**
	 * Sign single-part data
	 * @param session
	 * 		open session
	 * @param in
	 * 		data to sign
	 * @return data signature
	 */
	public static byte[] C_Sign(CK_SESSION_HANDLE session, byte[] in) throws CKR_Exception
	{
		byte[] out=new byte[C_Sign(session, in, 0, in.length, null, 0)];
		int n=C_Sign(session, in, 0, in.length, out, 0);
		return n==out.length? out : Arrays.copyOf(out, n);
	}

	/**
	 * Continue multiple-part data signing
	 * @param session
	 * 		open session
	 * @param in
	 * 		input buffer
	 * @param inOfs
	 * 		offset within input buffer
	 * @param inLen
	 * 		length of data to sign
	 */
	public static void C_SignUpdate(CK_SESSION_HANDLE session, byte[] in, int inOfs, int inLen) throws CKR_Exception
	{
		CKR_Exception.check(Native.C_SignUpdate(session, session.h, in, inOfs, inLen), "C_SignUpdate");
	}
	
	/**
	 * Continue multiple-part data signing
	 * @param session
	 * 		open session
	 * @param in
	 * 		data to sign
	 */
	public static void C_SignUpdate(CK_SESSION_HANDLE session, byte[] in) throws CKR_Exception
	{
		// The whole array is fed to the signature. A null array throws NullPointerException here.
		C_SignUpdate(session, in, 0, in.length);
	}
	
	/**
	 * Finish multiple-part data signing
	 * @param session
	 * 		open session
	 * @param out
	 * 		output buffer (or <code>null</code>)
	 * @param outOfs
	 * 		offset within output buffer
	 * @return signature length
	 */
	public static int C_SignFinal(CK_SESSION_HANDLE session, byte[] out, int outOfs) throws CKR_Exception
	{
		return Native.getResult(Native.C_SignFinal(session, session.h, out, outOfs), "C_SignFinal");
	}
	
	/**
	 * Finish multiple-part data signing
	 * @param session
	 * 		open session
	 * @return data signature
	 */
	public static byte[] C_SignFinal(CK_SESSION_HANDLE session) throws CKR_Exception
	{
		byte[] out=new byte[C_SignFinal(session, null, 0)];
		int n=C_SignFinal(session, out, 0);
		return n==out.length? out : Arrays.copyOf(out, n);
	}
	
	
	/**
	 * Initiate single-part data signature verification
	 * @param session
	 * 		open session
	 * @param mechanism
	 * 		signature verification algorithm (CKM_ECDSA, CKM_RSA_PKCS, etc.)
	 * @param hKey
	 * 		public key to use for signature verification
	 */
	public static void C_VerifyInit(CK_SESSION_HANDLE session, CK_MECHANISM mechanism, int hKey) throws CKR_Exception
	{
		mechanism.toNative();
		CKR_Exception.check(Native.C_VerifyInit(session, session.h, mechanism, hKey), "C_VerifyInit");
	}
	
	/**
	 * Verify single-part signature
	 * @param session
	 * 		open session
	 * @param data
	 * 		data to verify
	 * @param dataOfs
	 * 		offset within data buffer
	 * @param dataLen
	 * 		length of data
	 * @param sig
	 * 		signature to verify
	 * @param sigOfs
	 * 		offset within signature buffer
	 * @param sigLen
	 * 		length of signature
	 * @throws CKR_SIGNATURE_INVALID
	 * 		if signature does not match data
	 */
	public static void C_Verify(CK_SESSION_HANDLE session, byte[] data, int dataOfs, int dataLen, byte[] sig, int sigOfs, int sigLen) throws CKR_Exception
	{
		CKR_Exception.check(Native.C_Verify(session, session.h, data, dataOfs, dataLen, sig, sigOfs, sigLen), "C_Verify");
	}
	
	/**
	 * Verify single-part signature
	 * @param session
	 * 		open session
	 * @param data
	 * 		data to verify
	 * @param sig
	 * 		signature to verify
	 * @throws CKR_SIGNATURE_INVALID
	 * 		if signature does not match data
	 */
	public static void C_Verify(CK_SESSION_HANDLE session, byte[] data, byte[] sig) throws CKR_Exception
	{
		// The array lengths are read here, so a null data or signature array throws
		// NullPointerException before the native call. A mismatch is reported only through the
		// exception thrown by check; there is no return value to test.
		C_Verify(session, data, 0, data.length, sig, 0, sig.length);
	}

	/**
	 * Continue multiple-part data signature verification
	 * @param session
	 * 		open session
	 * @param part
	 * 		buffer
	 * @param ofs
	 * 		offset within buffer
	 * @param len
	 * 		length of data
	 */
	public static void C_VerifyUpdate(CK_SESSION_HANDLE session, byte[] part, int ofs, int len) throws CKR_Exception
	{
		CKR_Exception.check(Native.C_VerifyUpdate(session, session.h, part, ofs, len), "C_VerifyUpdate");
	}
	
	/**
	 * Continue multiple-part data signature verification
	 * @param session
	 * 		open session
	 * @param part
	 * 		data to insert
	 */
	public static void C_VerifyUpdate(CK_SESSION_HANDLE session, byte[] part) throws CKR_Exception
	{
		C_VerifyUpdate(session, part, 0, part.length);
	}
	
	/**
	 * Finish multiple-part data signature verification
	 * @param session
	 * 		open session
	 * @param sig
	 * 		signature to verify
	 * @param sigOfs
	 * 		offset within signature buffer
	 * @param sigLen
	 * 		length of signature
	 * @throws CKR_SIGNATURE_INVALID 
	 * 		if signature does not match data
	 */
	public static void C_VerifyFinal(CK_SESSION_HANDLE session, byte[] sig, int sigOfs, int sigLen) throws CKR_Exception
	{
		CKR_Exception.check(Native.C_VerifyFinal(session, session.h, sig, sigOfs, sigLen), "C_VerifyFinal");
	}
	
	/**
	 * Finish multiple-part data signature verification
	 * @param session
	 * 		open session
	 * @param sig
	 * 		signature
	 * @throws CKR_SIGNATURE_INVALID 
	 * 		if signature does not match data
	 */
	public static void C_VerifyFinal(CK_SESSION_HANDLE session, byte[] sig) throws CKR_Exception
	{
		// The whole array is taken as the signature. A null array throws NullPointerException
		// here.
		C_VerifyFinal(session, sig, 0, sig.length);
	}
	
	
	/**
	 * Generate (symmetric) secret key
	 * @param session
	 * 		open session
	 * @param mechanism
	 * 		key generation algorithm (CKM_AES_KEY_GEN, CKM_GENERIC_SECRET_KEY_GEN, etc.)
	 * @param template
	 * 		key description (CKA_CLASS, CKA_KEY_TYPE, CKA_VALUE_LEN, etc.)
	 * @return hKey
	 * 		new key handle
	 */
	public static int C_GenerateKey(CK_SESSION_HANDLE session, CK_MECHANISM mechanism, CK_ATTRIBUTE[] template) throws CKR_Exception
	{
		// The mechanism and the template are both converted before the single native call that
		// uses them.
		mechanism.toNative();
		CK_ATTRIBUTE.toNative(template);
		return Native.getResult(Native.C_GenerateKey(session, session.h, mechanism, template), "C_GenerateKey");
	}
	
	/**
	 * Generate key pair
	 * @param session
	 * 		open session
	 * @param mechanism
	 * 		key pair generation algorithm (CKM_RSA_PKCS_KEY_PAIR_GEN, etc.)
	 * @param pubTemplate
	 * 		public key description (public key specific CKA_CLASS, CKA_MODULUS_BITS, CKA_PUBLIC_EXPONENT, etc.)
	 * @param prvTemplate
	 * 		private key description (CKA_CLASS, CKA_KEY_TYPE, etc.)
	 * @return {hPrv,hPub}
	 * 		new key handles
	 */
	public static int[] C_GenerateKeyPair(CK_SESSION_HANDLE session, CK_MECHANISM mechanism, CK_ATTRIBUTE[] pubTemplate, CK_ATTRIBUTE[] prvTemplate) throws CKR_Exception
	{
		mechanism.toNative();
		// The public and private templates are converted separately. Both must be ready before the
		// native call.
		CK_ATTRIBUTE.toNative(pubTemplate);
		CK_ATTRIBUTE.toNative(prvTemplate);
		// Two native calls build the result. This one returns one handle, and C_GetExtReturnValue
		// returns the other. It is read directly afterwards, with no other native call in between,
		// so both values come from the same key pair generation.
		int hPubKey=Native.getResult(Native.C_GenerateKeyPair(session, session.h, mechanism, pubTemplate, prvTemplate), "C_GenerateKeyPair");
		// the second handle is returned separately by the native layer
		int hPrvKey=Native.getResult(Native.C_GetExtReturnValue(), "C_GenerateKeyPair");
		// The value from C_GetExtReturnValue goes first and the direct result second. Callers
		// index this array by position, so swapping the order swaps which handle they treat as the
		// private key.
		return new int[]{hPrvKey,hPubKey};
	}
	
	/**
	 * Wrap (i.e. encrypt) key
	 * @param session
	 * 		open session
	 * @param mechanism
	 * 		wrapping algorithm (CKM_AES_KEY_WRAP, etc.)
	 * @param hWrappingKey
	 * 		key wrapper
	 * @param hKey
	 * 		key to wrap
	 * @param out
	 * 		output buffer (or null)
	 * @param outOfs
	 * 		offset within output buffer
	 * @return length of wrapped key
	 */
	public static int C_WrapKey(CK_SESSION_HANDLE session, CK_MECHANISM mechanism, int hWrappingKey, int hKey, byte[] out, int outOfs) throws CKR_Exception
	{
		mechanism.toNative();
		return Native.getResult(Native.C_WrapKey(session, session.h, mechanism, hWrappingKey, hKey, out, outOfs), "C_WrapKey");
	}

	/**
	 * Wrap (i.e. encrypt) key
	 * @param session
	 * 		open session
	 * @param mechanism
	 * 		wrapping algorithm (CKM_AES_KEY_WRAP, etc.)
	 * @param hWrappingKey
	 * 		key wrapper
	 * @param hKey
	 * 		key to wrap
	 * @return wrapped key
	 */
	public static byte[] C_WrapKey(CK_SESSION_HANDLE session, CK_MECHANISM mechanism, int hWrappingKey, int hKey) throws CKR_Exception
	{
		// Each of the two calls converts the mechanism again through the offset form, so the size
		// query and the write pass the same mechanism.
		byte[] out=new byte[C_WrapKey(session, mechanism, hWrappingKey, hKey, null, 0)];
		int n=C_WrapKey(session, mechanism, hWrappingKey, hKey, out, 0);
		return n==out.length? out : Arrays.copyOf(out, n);
	}
	
	/**
	 * Unwrap (i.e. decrypt) key
	 * @param session
	 * 		open session
	 * @param mechanism
	 * 		unwrapping algorithm (must match wrapping, e.g. CKM_AES_KEY_WRAP)
	 * @param hUnwrappingKey
	 * 		key unwrapper
	 * @param in
	 * 		wrapped key
	 * @param inOfs
	 * 		offset in wrapped key
	 * @param inLen
	 * 		length of wrapped key
	 * @param template
	 * 		unwrapped key description (CKA_CLASS, CKA_KEY_TYPE, etc.)
	 * @return hKey
	 * 		unwrapped key handle
	 */
	public static int C_UnwrapKey(CK_SESSION_HANDLE session, CK_MECHANISM mechanism, int hUnwrappingKey, byte[] in, int inOfs, int inLen, CK_ATTRIBUTE[] template) throws CKR_Exception
	{
		mechanism.toNative();
		CK_ATTRIBUTE.toNative(template);
		return Native.getResult(Native.C_UnwrapKey(session, session.h, mechanism, hUnwrappingKey, in, inOfs, inLen, template), "C_UnwrapKey");
	}
	
	/**
	 * Unwrap (i.e. decrypt) key
	 * @param session
	 * 		open session
	 * @param mechanism
	 * 		unwrapping algorithm (must match wrapping, e.g. CKM_AES_KEY_WRAP)
	 * @param hUnwrappingKey
	 * 		key unwrapper
	 * @param in
	 * 		wrapped key
	 * @param template
	 * 		unwrapped key description (CKA_CLASS, CKA_KEY_TYPE, etc.)
	 * @return hKey
	 * 		unwrapped key handle
	 */
	public static int C_UnwrapKey(CK_SESSION_HANDLE session, CK_MECHANISM mechanism, int hUnwrappingKey, byte[] in, CK_ATTRIBUTE[] template) throws CKR_Exception
	{
		return C_UnwrapKey(session, mechanism, hUnwrappingKey, in, 0, in.length, template);
	}

	/**
	 * Derive key based on {@link CKM#ECDH1_DERIVE} or other derivation algorithms
	 * @param session
	 * 		open session
	 * @param mechanism
	 * 		derivation algorithm (should match <code>hBaseKey</code> algorithm)
	 * @param hBaseKey
	 * 		base key for which you want to derive a value
	 * @param template
	 * 		produced key description (should contain at least CKA_CLASS with value CKO_SECRET_KEY, and CKA_KEY_TYPE with value CKK_GENERIC_SECRET
	 * @return hKey
	 * 		produced key handle
	 */
	public static int C_DeriveKey(CK_SESSION_HANDLE session, CK_MECHANISM mechanism, int hBaseKey, CK_ATTRIBUTE[] template) throws CKR_Exception
	{
		mechanism.toNative();
		CK_ATTRIBUTE.toNative(template);
		return Native.getResult(Native.C_DeriveKey(session, session.h, mechanism, hBaseKey, template), "C_DeriveKey");
	}

	/**
	 * Adds entropy to token's RNG
	 * @param session
	 * 		open session
	 * @param input
	 * 		input buffer
	 * @param offset
	 * 		offset within input buffer
	 * @param length
	 * 		length of entropy to add to RNG
	 */
	public static void C_SeedRandom(CK_SESSION_HANDLE session, byte[] input, int offset, int length) throws CKR_Exception
	{
		CKR_Exception.check(Native.C_SeedRandom(session, session.h, input, offset, length), "C_SeedRandom");
	}
	
	/**
	 * Adds entropy to token's RNG
	 * @param session
	 * 		open session
	 * @param input
	 * 		entropy to add to RNG
	 */
	public static void C_SeedRandom(CK_SESSION_HANDLE session, byte[] input) throws CKR_Exception
	{
		// The whole array is used as seed input.
		C_SeedRandom(session, input, 0, input.length);
	}

	/**
	 * Get random number from token
	 * @param session
	 * 		open session
	 * @param randomData
	 * 		output buffer to receive random number
	 * @param offset
	 * 		offset within output buffer
	 * @param length
	 * 		length of random number
	 */
	public static void C_GenerateRandom(CK_SESSION_HANDLE session, byte[] randomData, int offset, int length) throws CKR_Exception
	{
		CKR_Exception.check(Native.C_GenerateRandom(session, session.h, randomData, offset, length), "C_GenerateRandom");
	}
	
	/**
	 * Get random number from token
	 * @param session
	 * 		open session
	 * @param length
	 * 		length of random number
	 * @return random number
	 */
	public static byte[] C_GenerateRandom(CK_SESSION_HANDLE session, int length) throws CKR_Exception
	{
		// The buffer is exactly length bytes and is returned without trimming. Under PKCS#11 the
		// call fills the whole requested range. A negative length throws
		// NegativeArraySizeException before any native call.
		byte[] randomData=new byte[length];
		C_GenerateRandom(session, randomData, 0, length);
		return randomData;
	}
}
