/*
 * Stand-in for the maker's ekmpkcs11_jni library, for tests and the example only: it is not an
 * HSM client. Every native method of com.evderex.cryptoki.Native, com.evderex.pkcs11.Library and
 * com.evderex.pkcs11.Session hands its arguments unchanged to the static Java method of the same
 * name and signature in softtoken.CryptokiCalls, softtoken.LibraryCalls or softtoken.SessionCalls,
 * a software token, and returns what that method returns.
 */
#include <jni.h>

static jclass cryptoki, library, session;

/* Looks the method up on first use and calls it. */
#define CALL(CLS, NAME, SIG, TYPE, ...) \
	static jmethodID id; \
	if (id == NULL) \
		id = (*env)->GetStaticMethodID(env, CLS, NAME, SIG); \
	return (*env)->CallStatic##TYPE##Method(env, CLS, id, ##__VA_ARGS__)

static jclass find(JNIEnv *env, const char *name)
{
	jclass local = (*env)->FindClass(env, name);
	return local == NULL ? NULL : (*env)->NewGlobalRef(env, local);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_8) != JNI_OK)
		return JNI_ERR;
	cryptoki = find(env, "softtoken/CryptokiCalls");
	library = find(env, "softtoken/LibraryCalls");
	session = find(env, "softtoken/SessionCalls");
	if (cryptoki == NULL || library == NULL || session == NULL)
		return JNI_ERR;
	return JNI_VERSION_1_8;
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1GetExtReturnValue(JNIEnv *env, jclass self)
{
	CALL(cryptoki, "C_GetExtReturnValue", "()J", Long);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1Initialize(JNIEnv *env, jclass self)
{
	CALL(cryptoki, "C_Initialize", "()J", Long);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1Finalize(JNIEnv *env, jclass self)
{
	CALL(cryptoki, "C_Finalize", "()J", Long);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1GetInfo(JNIEnv *env, jclass self, jobject a0)
{
	CALL(cryptoki, "C_GetInfo", "(Lcom/evderex/cryptoki/CK_INFO;)J", Long, a0);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1GetSlotList(JNIEnv *env, jclass self, jboolean a0, jintArray a1)
{
	CALL(cryptoki, "C_GetSlotList", "(Z[I)J", Long, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1GetSlotInfo(JNIEnv *env, jclass self, jint a0, jobject a1)
{
	CALL(cryptoki, "C_GetSlotInfo", "(ILcom/evderex/cryptoki/CK_SLOT_INFO;)J", Long, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1GetTokenInfo(JNIEnv *env, jclass self, jint a0, jobject a1)
{
	CALL(cryptoki, "C_GetTokenInfo", "(ILcom/evderex/cryptoki/CK_TOKEN_INFO;)J", Long, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1GetMechanismList(JNIEnv *env, jclass self, jint a0, jintArray a1)
{
	CALL(cryptoki, "C_GetMechanismList", "(I[I)J", Long, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1GetMechanismInfo(JNIEnv *env, jclass self, jint a0, jint a1, jobject a2)
{
	CALL(cryptoki, "C_GetMechanismInfo", "(IILcom/evderex/cryptoki/CK_MECHANISM_INFO;)J", Long, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1OpenSession(JNIEnv *env, jclass self, jint a0, jint a1)
{
	CALL(cryptoki, "C_OpenSession", "(II)J", Long, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1CloseSession(JNIEnv *env, jclass self, jobject a0, jint a1)
{
	CALL(cryptoki, "C_CloseSession", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;I)J", Long, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1CloseAllSessions(JNIEnv *env, jclass self, jint a0)
{
	CALL(cryptoki, "C_CloseAllSessions", "(I)J", Long, a0);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1GetSessionInfo(JNIEnv *env, jclass self, jobject a0, jint a1, jobject a2)
{
	CALL(cryptoki, "C_GetSessionInfo", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;ILcom/evderex/cryptoki/CK_SESSION_INFO;)J", Long, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1Login(JNIEnv *env, jclass self, jobject a0, jint a1, jint a2, jcharArray a3)
{
	CALL(cryptoki, "C_Login", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;II[C)J", Long, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1Logout(JNIEnv *env, jclass self, jobject a0, jint a1)
{
	CALL(cryptoki, "C_Logout", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;I)J", Long, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1CreateObject(JNIEnv *env, jclass self, jobject a0, jint a1, jobjectArray a2)
{
	CALL(cryptoki, "C_CreateObject", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;I[Lcom/evderex/cryptoki/CK_ATTRIBUTE;)J", Long, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1DestroyObject(JNIEnv *env, jclass self, jobject a0, jint a1, jint a2)
{
	CALL(cryptoki, "C_DestroyObject", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;II)J", Long, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1GetAttributeValue(JNIEnv *env, jclass self, jobject a0, jint a1, jint a2, jobjectArray a3)
{
	CALL(cryptoki, "C_GetAttributeValue", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;II[Lcom/evderex/cryptoki/CK_ATTRIBUTE;)J", Long, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1SetAttributeValue(JNIEnv *env, jclass self, jobject a0, jint a1, jint a2, jobjectArray a3)
{
	CALL(cryptoki, "C_SetAttributeValue", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;II[Lcom/evderex/cryptoki/CK_ATTRIBUTE;)J", Long, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1FindObjectsInit(JNIEnv *env, jclass self, jobject a0, jint a1, jobjectArray a2)
{
	CALL(cryptoki, "C_FindObjectsInit", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;I[Lcom/evderex/cryptoki/CK_ATTRIBUTE;)J", Long, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1FindObjects(JNIEnv *env, jclass self, jobject a0, jint a1, jintArray a2)
{
	CALL(cryptoki, "C_FindObjects", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;I[I)J", Long, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1FindObjectsFinal(JNIEnv *env, jclass self, jobject a0, jint a1)
{
	CALL(cryptoki, "C_FindObjectsFinal", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;I)J", Long, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1EncryptInit(JNIEnv *env, jclass self, jobject a0, jint a1, jobject a2, jint a3)
{
	CALL(cryptoki, "C_EncryptInit", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;ILcom/evderex/cryptoki/CK_MECHANISM;I)J", Long, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1Encrypt(JNIEnv *env, jclass self, jobject a0, jint a1, jbyteArray a2, jint a3, jint a4, jbyteArray a5, jint a6)
{
	CALL(cryptoki, "C_Encrypt", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;I[BII[BI)J", Long, a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1EncryptUpdate(JNIEnv *env, jclass self, jobject a0, jint a1, jbyteArray a2, jint a3, jint a4, jbyteArray a5, jint a6)
{
	CALL(cryptoki, "C_EncryptUpdate", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;I[BII[BI)J", Long, a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1EncryptFinal(JNIEnv *env, jclass self, jobject a0, jint a1, jbyteArray a2, jint a3)
{
	CALL(cryptoki, "C_EncryptFinal", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;I[BI)J", Long, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1DecryptInit(JNIEnv *env, jclass self, jobject a0, jint a1, jobject a2, jint a3)
{
	CALL(cryptoki, "C_DecryptInit", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;ILcom/evderex/cryptoki/CK_MECHANISM;I)J", Long, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1Decrypt(JNIEnv *env, jclass self, jobject a0, jint a1, jbyteArray a2, jint a3, jint a4, jbyteArray a5, jint a6)
{
	CALL(cryptoki, "C_Decrypt", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;I[BII[BI)J", Long, a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1DecryptUpdate(JNIEnv *env, jclass self, jobject a0, jint a1, jbyteArray a2, jint a3, jint a4, jbyteArray a5, jint a6)
{
	CALL(cryptoki, "C_DecryptUpdate", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;I[BII[BI)J", Long, a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1DecryptFinal(JNIEnv *env, jclass self, jobject a0, jint a1, jbyteArray a2, jint a3)
{
	CALL(cryptoki, "C_DecryptFinal", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;I[BI)J", Long, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1DigestInit(JNIEnv *env, jclass self, jobject a0, jint a1, jobject a2)
{
	CALL(cryptoki, "C_DigestInit", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;ILcom/evderex/cryptoki/CK_MECHANISM;)J", Long, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1Digest(JNIEnv *env, jclass self, jobject a0, jint a1, jbyteArray a2, jint a3, jint a4, jbyteArray a5, jint a6)
{
	CALL(cryptoki, "C_Digest", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;I[BII[BI)J", Long, a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1DigestUpdate(JNIEnv *env, jclass self, jobject a0, jint a1, jbyteArray a2, jint a3, jint a4)
{
	CALL(cryptoki, "C_DigestUpdate", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;I[BII)J", Long, a0, a1, a2, a3, a4);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1DigestKey(JNIEnv *env, jclass self, jobject a0, jint a1, jint a2)
{
	CALL(cryptoki, "C_DigestKey", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;II)J", Long, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1DigestFinal(JNIEnv *env, jclass self, jobject a0, jint a1, jbyteArray a2, jint a3)
{
	CALL(cryptoki, "C_DigestFinal", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;I[BI)J", Long, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1SignInit(JNIEnv *env, jclass self, jobject a0, jint a1, jobject a2, jint a3)
{
	CALL(cryptoki, "C_SignInit", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;ILcom/evderex/cryptoki/CK_MECHANISM;I)J", Long, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1Sign(JNIEnv *env, jclass self, jobject a0, jint a1, jbyteArray a2, jint a3, jint a4, jbyteArray a5, jint a6)
{
	CALL(cryptoki, "C_Sign", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;I[BII[BI)J", Long, a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1SignUpdate(JNIEnv *env, jclass self, jobject a0, jint a1, jbyteArray a2, jint a3, jint a4)
{
	CALL(cryptoki, "C_SignUpdate", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;I[BII)J", Long, a0, a1, a2, a3, a4);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1SignFinal(JNIEnv *env, jclass self, jobject a0, jint a1, jbyteArray a2, jint a3)
{
	CALL(cryptoki, "C_SignFinal", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;I[BI)J", Long, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1VerifyInit(JNIEnv *env, jclass self, jobject a0, jint a1, jobject a2, jint a3)
{
	CALL(cryptoki, "C_VerifyInit", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;ILcom/evderex/cryptoki/CK_MECHANISM;I)J", Long, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1Verify(JNIEnv *env, jclass self, jobject a0, jint a1, jbyteArray a2, jint a3, jint a4, jbyteArray a5, jint a6, jint a7)
{
	CALL(cryptoki, "C_Verify", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;I[BII[BII)J", Long, a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1VerifyUpdate(JNIEnv *env, jclass self, jobject a0, jint a1, jbyteArray a2, jint a3, jint a4)
{
	CALL(cryptoki, "C_VerifyUpdate", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;I[BII)J", Long, a0, a1, a2, a3, a4);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1VerifyFinal(JNIEnv *env, jclass self, jobject a0, jint a1, jbyteArray a2, jint a3, jint a4)
{
	CALL(cryptoki, "C_VerifyFinal", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;I[BII)J", Long, a0, a1, a2, a3, a4);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1WrapKey(JNIEnv *env, jclass self, jobject a0, jint a1, jobject a2, jint a3, jint a4, jbyteArray a5, jint a6)
{
	CALL(cryptoki, "C_WrapKey", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;ILcom/evderex/cryptoki/CK_MECHANISM;II[BI)J", Long, a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1UnwrapKey(JNIEnv *env, jclass self, jobject a0, jint a1, jobject a2, jint a3, jbyteArray a4, jint a5, jint a6, jobjectArray a7)
{
	CALL(cryptoki, "C_UnwrapKey", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;ILcom/evderex/cryptoki/CK_MECHANISM;I[BII[Lcom/evderex/cryptoki/CK_ATTRIBUTE;)J", Long, a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1GenerateKey(JNIEnv *env, jclass self, jobject a0, jint a1, jobject a2, jobjectArray a3)
{
	CALL(cryptoki, "C_GenerateKey", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;ILcom/evderex/cryptoki/CK_MECHANISM;[Lcom/evderex/cryptoki/CK_ATTRIBUTE;)J", Long, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1GenerateKeyPair(JNIEnv *env, jclass self, jobject a0, jint a1, jobject a2, jobjectArray a3, jobjectArray a4)
{
	CALL(cryptoki, "C_GenerateKeyPair", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;ILcom/evderex/cryptoki/CK_MECHANISM;[Lcom/evderex/cryptoki/CK_ATTRIBUTE;[Lcom/evderex/cryptoki/CK_ATTRIBUTE;)J", Long, a0, a1, a2, a3, a4);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1DeriveKey(JNIEnv *env, jclass self, jobject a0, jint a1, jobject a2, jint a3, jobjectArray a4)
{
	CALL(cryptoki, "C_DeriveKey", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;ILcom/evderex/cryptoki/CK_MECHANISM;I[Lcom/evderex/cryptoki/CK_ATTRIBUTE;)J", Long, a0, a1, a2, a3, a4);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1SeedRandom(JNIEnv *env, jclass self, jobject a0, jint a1, jbyteArray a2, jint a3, jint a4)
{
	CALL(cryptoki, "C_SeedRandom", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;I[BII)J", Long, a0, a1, a2, a3, a4);
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1GenerateRandom(JNIEnv *env, jclass self, jobject a0, jint a1, jbyteArray a2, jint a3, jint a4)
{
	CALL(cryptoki, "C_GenerateRandom", "(Lcom/evderex/cryptoki/CK_SESSION_HANDLE;I[BII)J", Long, a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Library_C_1Initialize(JNIEnv *env, jclass self)
{
	CALL(library, "C_Initialize", "()I", Int);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Library_C_1Finalize(JNIEnv *env, jclass self)
{
	CALL(library, "C_Finalize", "()I", Int);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Library_C_1GetInfo(JNIEnv *env, jclass self, jobject a0)
{
	CALL(library, "C_GetInfo", "(Lcom/evderex/pkcs11/CK_INFO;)I", Int, a0);
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Library_C_1GetSlotList(JNIEnv *env, jclass self, jboolean a0, jintArray a1)
{
	CALL(library, "C_GetSlotList", "(Z[I)J", Long, a0, a1);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Library_C_1GetSlotInfo(JNIEnv *env, jclass self, jint a0, jobject a1)
{
	CALL(library, "C_GetSlotInfo", "(ILcom/evderex/pkcs11/CK_SLOT_INFO;)I", Int, a0, a1);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Library_C_1GetTokenInfo(JNIEnv *env, jclass self, jint a0, jobject a1)
{
	CALL(library, "C_GetTokenInfo", "(ILcom/evderex/pkcs11/CK_TOKEN_INFO;)I", Int, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Library_C_1GetMechanismList(JNIEnv *env, jclass self, jint a0, jintArray a1)
{
	CALL(library, "C_GetMechanismList", "(I[I)J", Long, a0, a1);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Library_C_1GetMechanismInfo(JNIEnv *env, jclass self, jint a0, jint a1, jobject a2)
{
	CALL(library, "C_GetMechanismInfo", "(IILcom/evderex/pkcs11/CK_MECHANISM_INFO;)I", Int, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Library_C_1OpenSession(JNIEnv *env, jclass self, jint a0, jint a1)
{
	CALL(library, "C_OpenSession", "(II)J", Long, a0, a1);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Library_C_1CloseAllSessions(JNIEnv *env, jclass self, jint a0)
{
	CALL(library, "C_CloseAllSessions", "(I)I", Int, a0);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1CloseSession(JNIEnv *env, jobject self, jint a0)
{
	CALL(session, "C_CloseSession", "(I)I", Int, a0);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1Login(JNIEnv *env, jobject self, jint a0, jint a1, jcharArray a2)
{
	CALL(session, "C_Login", "(II[C)I", Int, a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1Logout(JNIEnv *env, jobject self, jint a0)
{
	CALL(session, "C_Logout", "(I)I", Int, a0);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1GetSessionInfo(JNIEnv *env, jobject self, jint a0, jobject a1)
{
	CALL(session, "C_GetSessionInfo", "(ILcom/evderex/pkcs11/CK_SESSION_INFO;)I", Int, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1CreateObject(JNIEnv *env, jobject self, jint a0, jobjectArray a1)
{
	CALL(session, "C_CreateObject", "(I[Lcom/evderex/pkcs11/CK_ATTRIBUTE;)J", Long, a0, a1);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1DestroyObject(JNIEnv *env, jobject self, jint a0, jint a1)
{
	CALL(session, "C_DestroyObject", "(II)I", Int, a0, a1);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1GenerateRandom(JNIEnv *env, jobject self, jint a0, jbyteArray a1, jint a2, jint a3)
{
	CALL(session, "C_GenerateRandom", "(I[BII)I", Int, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1GenerateKey(JNIEnv *env, jobject self, jint a0, jobject a1, jobjectArray a2)
{
	CALL(session, "C_GenerateKey", "(ILcom/evderex/pkcs11/CK_MECHANISM;[Lcom/evderex/pkcs11/CK_ATTRIBUTE;)J", Long, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1GenerateKeyPair(JNIEnv *env, jobject self, jint a0, jobject a1, jobjectArray a2, jobjectArray a3, jobject a4)
{
	CALL(session, "C_GenerateKeyPair", "(ILcom/evderex/pkcs11/CK_MECHANISM;[Lcom/evderex/pkcs11/CK_ATTRIBUTE;[Lcom/evderex/pkcs11/CK_ATTRIBUTE;Lcom/evderex/pkcs11/CK_ULONG_PTR;)J", Long, a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1SetAttributeValue(JNIEnv *env, jobject self, jint a0, jint a1, jobjectArray a2)
{
	CALL(session, "C_SetAttributeValue", "(II[Lcom/evderex/pkcs11/CK_ATTRIBUTE;)I", Int, a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1FindObjectsInit(JNIEnv *env, jobject self, jint a0, jobjectArray a1)
{
	CALL(session, "C_FindObjectsInit", "(I[Lcom/evderex/pkcs11/CK_ATTRIBUTE;)I", Int, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1FindObjects(JNIEnv *env, jobject self, jint a0, jintArray a1)
{
	CALL(session, "C_FindObjects", "(I[I)J", Long, a0, a1);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1FindObjectsFinal(JNIEnv *env, jobject self, jint a0)
{
	CALL(session, "C_FindObjectsFinal", "(I)I", Int, a0);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1EncryptInit(JNIEnv *env, jobject self, jint a0, jobject a1, jint a2)
{
	CALL(session, "C_EncryptInit", "(ILcom/evderex/pkcs11/CK_MECHANISM;I)I", Int, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1Encrypt(JNIEnv *env, jobject self, jint a0, jbyteArray a1, jint a2, jint a3, jbyteArray a4, jint a5)
{
	CALL(session, "C_Encrypt", "(I[BII[BI)J", Long, a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1EncryptUpdate(JNIEnv *env, jobject self, jint a0, jbyteArray a1, jint a2, jint a3, jbyteArray a4, jint a5)
{
	CALL(session, "C_EncryptUpdate", "(I[BII[BI)J", Long, a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1EncryptFinal(JNIEnv *env, jobject self, jint a0, jbyteArray a1, jint a2)
{
	CALL(session, "C_EncryptFinal", "(I[BI)J", Long, a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1DecryptInit(JNIEnv *env, jobject self, jint a0, jobject a1, jint a2)
{
	CALL(session, "C_DecryptInit", "(ILcom/evderex/pkcs11/CK_MECHANISM;I)I", Int, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1Decrypt(JNIEnv *env, jobject self, jint a0, jbyteArray a1, jint a2, jint a3, jbyteArray a4, jint a5)
{
	CALL(session, "C_Decrypt", "(I[BII[BI)J", Long, a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1DecryptUpdate(JNIEnv *env, jobject self, jint a0, jbyteArray a1, jint a2, jint a3, jbyteArray a4, jint a5)
{
	CALL(session, "C_DecryptUpdate", "(I[BII[BI)J", Long, a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1DecryptFinal(JNIEnv *env, jobject self, jint a0, jbyteArray a1, jint a2)
{
	CALL(session, "C_DecryptFinal", "(I[BI)J", Long, a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1SignInit(JNIEnv *env, jobject self, jint a0, jobject a1, jint a2)
{
	CALL(session, "C_SignInit", "(ILcom/evderex/pkcs11/CK_MECHANISM;I)I", Int, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1Sign(JNIEnv *env, jobject self, jint a0, jbyteArray a1, jint a2, jint a3, jbyteArray a4)
{
	CALL(session, "C_Sign", "(I[BII[B)J", Long, a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1SignUpdate(JNIEnv *env, jobject self, jint a0, jbyteArray a1, jint a2, jint a3)
{
	CALL(session, "C_SignUpdate", "(I[BII)I", Int, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1SignFinal(JNIEnv *env, jobject self, jint a0, jbyteArray a1)
{
	CALL(session, "C_SignFinal", "(I[B)J", Long, a0, a1);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1VerifyInit(JNIEnv *env, jobject self, jint a0, jobject a1, jint a2)
{
	CALL(session, "C_VerifyInit", "(ILcom/evderex/pkcs11/CK_MECHANISM;I)I", Int, a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1Verify(JNIEnv *env, jobject self, jint a0, jbyteArray a1, jint a2, jint a3, jbyteArray a4)
{
	CALL(session, "C_Verify", "(I[BII[B)I", Int, a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1VerifyUpdate(JNIEnv *env, jobject self, jint a0, jbyteArray a1, jint a2, jint a3)
{
	CALL(session, "C_VerifyUpdate", "(I[BII)I", Int, a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1VerifyFinal(JNIEnv *env, jobject self, jint a0, jbyteArray a1)
{
	CALL(session, "C_VerifyFinal", "(I[B)I", Int, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1DeriveKey(JNIEnv *env, jobject self, jint a0, jobject a1, jint a2, jobjectArray a3)
{
	CALL(session, "C_DeriveKey", "(ILcom/evderex/pkcs11/CK_MECHANISM;I[Lcom/evderex/pkcs11/CK_ATTRIBUTE;)J", Long, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1WrapKey(JNIEnv *env, jobject self, jint a0, jobject a1, jint a2, jint a3, jbyteArray a4, jint a5)
{
	CALL(session, "C_WrapKey", "(ILcom/evderex/pkcs11/CK_MECHANISM;II[BI)J", Long, a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1UnwrapKey(JNIEnv *env, jobject self, jint a0, jobject a1, jint a2, jbyteArray a3, jint a4, jint a5, jobjectArray a6)
{
	CALL(session, "C_UnwrapKey", "(ILcom/evderex/pkcs11/CK_MECHANISM;I[BII[Lcom/evderex/pkcs11/CK_ATTRIBUTE;)J", Long, a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1GetAttributeValueSize(JNIEnv *env, jobject self, jint a0, jint a1, jintArray a2)
{
	CALL(session, "C_GetAttributeValueSize", "(II[I)I", Int, a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1GetAttributeValueData(JNIEnv *env, jobject self, jint a0, jint a1, jobjectArray a2)
{
	CALL(session, "C_GetAttributeValueData", "(II[Lcom/evderex/pkcs11/CK_ATTRIBUTE;)I", Int, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_DYC_1SelfSignX509(JNIEnv *env, jobject self, jint a0, jint a1, jint a2, jcharArray a3, jbyteArray a4, jint a5, jbyteArray a6)
{
	CALL(session, "DYC_SelfSignX509", "(III[C[BI[B)J", Long, a0, a1, a2, a3, a4, a5, a6);
}
