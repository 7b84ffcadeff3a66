/*
 * Declares the JNI entry points into the native library, which is loaded once when the class is
 * initialized. Each native returns a raw long return value, which callers pass to getResult to
 * check and narrow to an int. Session-bound calls take the CK_SESSION_HANDLE object plus its raw
 * int handle. Under PKCS#11, C_Initialize must come before the other calls, and multi-part
 * operations run as Init, then any number of Update calls, then Final on the same session.
 */
package com.evderex.cryptoki;

public class Native
{
	/**
	 * If the library cannot be found, class initialization fails with UnsatisfiedLinkError, so no
	 * native method in this class can be called.
	 */
	static
	{
		System.loadLibrary("ekmpkcs11_jni");
	}
	
	//==============================
	
	static native long C_GetExtReturnValue();

	static native long C_Initialize();
	static native long C_Finalize();

	static native long C_GetInfo(CK_INFO pInfo);
	/**
	 * The int[] parameters here and in C_GetMechanismList and C_FindObjects are filled by the
	 * native side rather than returned.
	 */
	static native long C_GetSlotList(boolean tokenPresent, int[] slotList);
	static native long C_GetSlotInfo(int slotID, CK_SLOT_INFO info);
	static native long C_GetTokenInfo(int slotID, CK_TOKEN_INFO info);
	static native long C_GetMechanismList(int slotID, int[] mechanismList);
	static native long C_GetMechanismInfo(int slotID, int type, CK_MECHANISM_INFO info);

	static native long C_OpenSession(int slotID, int flags);
	static native long C_CloseSession(CK_SESSION_HANDLE session, int h);
	/**
	 * Unlike the other session calls, this one is keyed by slot ID, not by a session handle.
	 */
	static native long C_CloseAllSessions(int slotID);
	static native long C_GetSessionInfo(CK_SESSION_HANDLE session, int h, CK_SESSION_INFO info);

	static native long C_Login(CK_SESSION_HANDLE session, int h, int userType, char[] pin);

	static native long C_Logout(CK_SESSION_HANDLE session, int h);
	
	//==============================
	
	static native long C_CreateObject(CK_SESSION_HANDLE session, int h, CK_ATTRIBUTE[] template);
	static native long C_DestroyObject(CK_SESSION_HANDLE session, int h, int hObject);
	static native long C_GetAttributeValue(CK_SESSION_HANDLE session, int h, int hObject, CK_ATTRIBUTE[] template);
	static native long C_SetAttributeValue(CK_SESSION_HANDLE session, int h, int hObject, CK_ATTRIBUTE[] template);
	
	/**
	 * A search runs as this call, then repeated C_FindObjects calls, then C_FindObjectsFinal,
	 * which under PKCS#11 must end the search before another can start on the same session.
	 */
	static native long C_FindObjectsInit(CK_SESSION_HANDLE session, int h, CK_ATTRIBUTE[] template);
	static native long C_FindObjects(CK_SESSION_HANDLE session, int h, int[] objectHandles);
	static native long C_FindObjectsFinal(CK_SESSION_HANDLE session, int h);
	
	/**
	 * Every session call passes the session's raw handle h second. The other arguments are not
	 * uniform, so check each signature rather than copying a neighbour's.
	 */
	static native long C_EncryptInit(CK_SESSION_HANDLE session, int h, CK_MECHANISM mech, int hKey);
	/**
	 * Input is given as an array with offset and length, and output is written into the target
	 * array starting at outOffset.
	 */
	static native long C_Encrypt(CK_SESSION_HANDLE session, int h, byte[] data, int offset, int length, byte[] encrypted, int outOffset);
	static native long C_EncryptUpdate(CK_SESSION_HANDLE session, int h, byte[] data, int offset, int length, byte[] encrypted, int outOffset);
	static native long C_EncryptFinal(CK_SESSION_HANDLE session, int h, byte[] encrypted, int offset);

	static native long C_DecryptInit(CK_SESSION_HANDLE session, int h, CK_MECHANISM mech, int hKey);
	static native long C_Decrypt(CK_SESSION_HANDLE session, int h, byte[] encrypted, int offset, int length, byte[] data, int outOffset);
	static native long C_DecryptUpdate(CK_SESSION_HANDLE session, int h, byte[] encryptedPart, int encryptedPartOffset, int encryptedPartLen, byte[] pData, int outOffset);
	static native long C_DecryptFinal(CK_SESSION_HANDLE session, int h, byte[] data, int offset);

	static native long C_DigestInit(CK_SESSION_HANDLE session, int h, CK_MECHANISM mech);
	static native long C_Digest(CK_SESSION_HANDLE session, int h, byte[] data, int offset, int length, byte[] digest, int digestOffset);
	static native long C_DigestUpdate(CK_SESSION_HANDLE session, int h, byte[] data, int offset, int length);
	static native long C_DigestKey(CK_SESSION_HANDLE session, int h, int hKey);
	static native long C_DigestFinal(CK_SESSION_HANDLE session, int h, byte[] digest, int offset);
	
	static native long C_SignInit(CK_SESSION_HANDLE session, int h, CK_MECHANISM mech, int hKey);
	static native long C_Sign(CK_SESSION_HANDLE session, int h, byte[] data, int offset, int length, byte[] signature, int outOffset);
	static native long C_SignUpdate(CK_SESSION_HANDLE session, int h, byte[] data, int offset, int length);
	static native long C_SignFinal(CK_SESSION_HANDLE session, int h, byte[] signature, int offset);

	static native long C_VerifyInit(CK_SESSION_HANDLE session, int h, CK_MECHANISM mech, int hKey);
	/**
	 * Verification takes an explicit signature length here and in C_VerifyFinal, while the sign
	 * calls only take an output offset.
	 */
	static native long C_Verify(CK_SESSION_HANDLE session, int h, byte[] signed, int offset, int length, byte[] signature, int sigOffset, int sigLength);
	static native long C_VerifyUpdate(CK_SESSION_HANDLE session, int h, byte[] part, int offset, int length);
	static native long C_VerifyFinal(CK_SESSION_HANDLE session, int h, byte[] signature, int offset, int sigLength);

	static native long C_WrapKey(CK_SESSION_HANDLE session, int h, CK_MECHANISM mech, int wrapKeyID, int keyID, byte[] wrappedKey, int offset);
	static native long C_UnwrapKey(CK_SESSION_HANDLE session, int h, CK_MECHANISM mech, int unwrapKeyID, byte[] wrappedKey, int offset, int length, CK_ATTRIBUTE[] template);

	static native long C_GenerateKey(CK_SESSION_HANDLE session, int h, CK_MECHANISM mech, CK_ATTRIBUTE[] template);
	/**
	 * Both templates have the same type, so swapping the public and private arguments still
	 * compiles; keep the public template first.
	 */
	static native long C_GenerateKeyPair(CK_SESSION_HANDLE session, int h, CK_MECHANISM mech, CK_ATTRIBUTE[] publicKeyTemplate, CK_ATTRIBUTE[] privateKeyTemplate);
	static native long C_DeriveKey(CK_SESSION_HANDLE session, int h, CK_MECHANISM mech, int baseKeyID, CK_ATTRIBUTE[] template);

	static native long C_SeedRandom(CK_SESSION_HANDLE session, int h, byte[] seed, int offset, int length);
	static native long C_GenerateRandom(CK_SESSION_HANDLE session, int h, byte[] randomData, int offset, int length);

	// Checks the native return value and returns it as an int
	static int getResult(long rv, String method) throws CKR_Exception
	{
		// The check runs before narrowing, so any exception it raises for rv propagates and no
		// value is returned; the method name is passed along with rv.
		CKR_Exception.check(rv, method);
		return (int)(rv & 0xFFFFFFFF);
	}
}
