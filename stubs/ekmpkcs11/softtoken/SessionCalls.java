/*
 * Part of the stand-in software token for tests and the example (see Token); not an HSM. The
 * native methods of com.evderex.pkcs11.Session land here, with the conventions of LibraryCalls.
 */
package softtoken;

import static softtoken.LibraryCalls.code;
import static softtoken.LibraryCalls.pack;
import static softtoken.Token.*;

import com.evderex.pkcs11.CK_ATTRIBUTE;
import com.evderex.pkcs11.CK_MECHANISM;
import com.evderex.pkcs11.CK_SESSION_INFO;
import com.evderex.pkcs11.CK_ULONG_PTR;

import java.lang.reflect.Field;

/**
 * Each entry point resolves its session handle and turns CK_ATTRIBUTE templates into attribute
 * maps, then hands the work to Token inside LibraryCalls.code or pack, so the Token call runs
 * under the Token class lock and a Fail comes back as a CKR code. The mechanism and pParameter
 * fields of CK_MECHANISM are read through reflected Field objects, and a subclass of CK_MECHANISM
 * is passed on as its own parameter structure. Encrypt, decrypt and sign calls share one crypt
 * path chosen by operation kind and a last flag, so each Final call is a last call with empty
 * input. C_Verify runs as an update followed by a final check, each taking the lock separately.
 */
public final class SessionCalls
{
	private static final Field type = Attributes.field(CK_MECHANISM.class, "mechanism");
	private static final Field parameter = Attributes.field(CK_MECHANISM.class, "pParameter");

	private SessionCalls()
	{
	}

	/** A subclass of CK_MECHANISM is its own parameter structure */
	private static Mechanisms.Mech mech(CK_MECHANISM m)
	{
		return new Mechanisms.Mech((Integer)Attributes.get(type, m), (byte[])Attributes.get(parameter, m),
			m.getClass() == CK_MECHANISM.class ? null : m);
	}

	public static int C_CloseSession(int h)
	{
		return code(() -> {
			closeSession(h);
			return 0;
		});
	}

	public static int C_Login(int h, int userType, char[] pin)
	{
		return code(() -> {
			login(h, userType, pin);
			return 0;
		});
	}

	public static int C_Logout(int h)
	{
		return code(() -> {
			logout(h);
			return 0;
		});
	}

	public static int C_GetSessionInfo(int h, CK_SESSION_INFO info)
	{
		return code(() -> {
			Sess s = session(h);
			info.slotID = s.slot.id;
			info.state = state(s);
			info.flags = s.flags;
			return 0;
		});
	}

	public static long C_CreateObject(int h, CK_ATTRIBUTE[] template)
	{
		return pack(() -> createObject(session(h), Attributes.fromPkcs11(template)));
	}

	public static int C_DestroyObject(int h, int hObject)
	{
		return code(() -> {
			destroyObject(session(h), hObject);
			return 0;
		});
	}

	public static int C_GenerateRandom(int h, byte[] data, int offset, int length)
	{
		return code(() -> {
			session(h);
			System.arraycopy(random(null, length), 0, data, offset, length);
			return 0;
		});
	}

	public static long C_GenerateKey(int h, CK_MECHANISM mechanism, CK_ATTRIBUTE[] template)
	{
		return pack(() -> generateKey(session(h), mech(mechanism), Attributes.fromPkcs11(template)));
	}

	/**
	 * Returns the private key, which phPrivate also receives when given.
	 */
	public static long C_GenerateKeyPair(int h, CK_MECHANISM mechanism, CK_ATTRIBUTE[] publicKeyTemplate, CK_ATTRIBUTE[] privateKeyTemplate, CK_ULONG_PTR phPrivate)
	{
		return pack(() -> {
			int[] pair = generateKeyPair(session(h), mech(mechanism), Attributes.fromPkcs11(publicKeyTemplate), Attributes.fromPkcs11(privateKeyTemplate));
			if (phPrivate != null)
				phPrivate.value = pair[1];
			return pair[1];
		});
	}

	public static int C_SetAttributeValue(int h, int hObject, CK_ATTRIBUTE[] template)
	{
		return code(() -> {
			setAttributes(session(h), hObject, Attributes.fromPkcs11(template));
			return 0;
		});
	}

	public static int C_FindObjectsInit(int h, CK_ATTRIBUTE[] template)
	{
		return code(() -> {
			findInit(session(h), Attributes.fromPkcs11(template));
			return 0;
		});
	}

	public static long C_FindObjects(int h, int[] handles)
	{
		return pack(() -> findObjects(session(h), handles));
	}

	public static int C_FindObjectsFinal(int h)
	{
		return code(() -> {
			findFinal(session(h));
			return 0;
		});
	}

	private static int init(int h, int kind, CK_MECHANISM mechanism, int hKey)
	{
		return code(() -> {
			Token.init(h, kind, mech(mechanism), hKey);
			return 0;
		});
	}

	private static long crypt(int h, int kind, boolean last, byte[] in, int inOfs, int inLen, byte[] out, int outOfs)
	{
		return pack(() -> Token.crypt(h, kind, last, slice(in, inOfs, inLen), out, outOfs));
	}

	private static int update(int h, int kind, byte[] in, int inOfs, int inLen)
	{
		return code(() -> {
			Token.update(h, kind, slice(in, inOfs, inLen));
			return 0;
		});
	}

	private static int verify(int h, byte[] signature)
	{
		return code(() -> {
			verifyFinal(h, signature == null ? EMPTY : signature);
			return 0;
		});
	}

	public static int C_EncryptInit(int h, CK_MECHANISM mechanism, int key)
	{
		return init(h, ENCRYPT, mechanism, key);
	}

	public static long C_Encrypt(int h, byte[] pData, int offset, int length, byte[] pEncryptedData, int pEncryptedOffset)
	{
		return crypt(h, ENCRYPT, true, pData, offset, length, pEncryptedData, pEncryptedOffset);
	}

	public static long C_EncryptUpdate(int h, byte[] pData, int offset, int length, byte[] pEncryptedData, int pEncryptedOffset)
	{
		return crypt(h, ENCRYPT, false, pData, offset, length, pEncryptedData, pEncryptedOffset);
	}

	public static long C_EncryptFinal(int h, byte[] pEncryptedData, int pEncryptedOffset)
	{
		return crypt(h, ENCRYPT, true, EMPTY, 0, 0, pEncryptedData, pEncryptedOffset);
	}

	public static int C_DecryptInit(int h, CK_MECHANISM mechanism, int key)
	{
		return init(h, DECRYPT, mechanism, key);
	}

	public static long C_Decrypt(int h, byte[] pEncryptedData, int offset, int length, byte[] pData, int pDataOffset)
	{
		return crypt(h, DECRYPT, true, pEncryptedData, offset, length, pData, pDataOffset);
	}

	public static long C_DecryptUpdate(int h, byte[] pEncrypted, int offset, int length, byte[] pData, int pDataOffset)
	{
		return crypt(h, DECRYPT, false, pEncrypted, offset, length, pData, pDataOffset);
	}

	public static long C_DecryptFinal(int h, byte[] pData, int pDataOffset)
	{
		return crypt(h, DECRYPT, true, EMPTY, 0, 0, pData, pDataOffset);
	}

	public static int C_SignInit(int h, CK_MECHANISM mechanism, int key)
	{
		return init(h, SIGN, mechanism, key);
	}

	public static long C_Sign(int h, byte[] pData, int offset, int length, byte[] pSignature)
	{
		return crypt(h, SIGN, true, pData, offset, length, pSignature, 0);
	}

	public static int C_SignUpdate(int h, byte[] pData, int offset, int length)
	{
		return update(h, SIGN, pData, offset, length);
	}

	public static long C_SignFinal(int h, byte[] pSignature)
	{
		return crypt(h, SIGN, true, EMPTY, 0, 0, pSignature, 0);
	}

	public static int C_VerifyInit(int h, CK_MECHANISM mechanism, int key)
	{
		return init(h, VERIFY, mechanism, key);
	}

	public static int C_Verify(int h, byte[] pData, int offset, int length, byte[] pSignature)
	{
		int rv = update(h, VERIFY, pData, offset, length);
		return rv != 0 ? rv : verify(h, pSignature);
	}

	public static int C_VerifyUpdate(int h, byte[] pData, int offset, int length)
	{
		return update(h, VERIFY, pData, offset, length);
	}

	public static int C_VerifyFinal(int h, byte[] pSignature)
	{
		return verify(h, pSignature);
	}

	public static long C_DeriveKey(int h, CK_MECHANISM mechanism, int baseKey, CK_ATTRIBUTE[] template)
	{
		return pack(() -> deriveKey(session(h), mech(mechanism), baseKey, Attributes.fromPkcs11(template)));
	}

	public static long C_WrapKey(int h, CK_MECHANISM mechanism, int wrappingKey, int key, byte[] pWrappedKey, int pOffset)
	{
		return pack(() -> wrapKey(session(h), mech(mechanism), wrappingKey, key, pWrappedKey, pOffset));
	}

	public static long C_UnwrapKey(int h, CK_MECHANISM mechanism, int wrappingKey, byte[] pWrappedKey, int offset, int length, CK_ATTRIBUTE[] template)
	{
		return pack(() -> unwrapKey(session(h), mech(mechanism), wrappingKey, slice(pWrappedKey, offset, length), Attributes.fromPkcs11(template)));
	}

	/** The types in pulSize come back as the sizes of their values */
	public static int C_GetAttributeValueSize(int h, int hObject, int[] pulSize)
	{
		return code(() -> {
			Attributes.sizes(object(session(h), hObject), pulSize);
			return 0;
		});
	}

	public static int C_GetAttributeValueData(int h, int hObject, CK_ATTRIBUTE[] template)
	{
		return code(() -> {
			Attributes.toPkcs11(object(session(h), hObject), template);
			return 0;
		});
	}

	public static long DYC_SelfSignX509(int h, int hKey, int validity, char[] label, byte[] pSubject, int subjectLength, byte[] pBuf)
	{
		return pack(() -> selfSign(session(h), hKey, validity, label, pSubject, subjectLength, pBuf));
	}
}
