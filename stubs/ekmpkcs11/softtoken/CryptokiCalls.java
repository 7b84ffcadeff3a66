/*
 * Part of the stand-in software token for tests and the example (see Token); not an HSM. The
 * native methods of com.evderex.cryptoki.Native land here: each returns its CKR code in the high
 * 32 bits and its value in the low 32 bits. Arguments are read by the position their caller,
 * cryptoki's Library, gives them: the second is always the session handle.
 */
package softtoken;

import static softtoken.Token.*;

import com.evderex.cryptoki.CK_ATTRIBUTE;
import com.evderex.cryptoki.CK_INFO;
import com.evderex.cryptoki.CK_MECHANISM;
import com.evderex.cryptoki.CK_MECHANISM_INFO;
import com.evderex.cryptoki.CK_SESSION_HANDLE;
import com.evderex.cryptoki.CK_SESSION_INFO;
import com.evderex.cryptoki.CK_SLOT_INFO;
import com.evderex.cryptoki.CK_TOKEN_INFO;

import java.lang.reflect.Field;

public final class CryptokiCalls
{
	private static final Field parameter = Attributes.field(CK_MECHANISM.class, "bufParameter");
	/** The private key handle of this thread's last C_GenerateKeyPair */
	private static final ThreadLocal<Integer> extReturnValue = new ThreadLocal<Integer>();

	interface Call
	{
		int run() throws Exception;
	}

	private CryptokiCalls()
	{
	}

	private static long call(Call c)
	{
		synchronized (Token.class)
		{
			try
			{
				return c.run() & 0xFFFFFFFFL;
			}
			catch (Exception e)
			{
				Fail f = Mechanisms.fail(e);
				return ((long)f.rv << 32) | (f.value & 0xFFFFFFFFL);
			}
		}
	}

	private static Mechanisms.Mech mech(CK_MECHANISM m)
	{
		return new Mechanisms.Mech(m.mechanism, (byte[])Attributes.get(parameter, m), null);
	}

	public static long C_GetExtReturnValue()
	{
		Integer value = extReturnValue.get();
		return call(() -> {
			if (value == null)
				throw new Fail(CKR_GENERAL_ERROR);
			return value;
		});
	}

	public static long C_Initialize()
	{
		return call(() -> {
			initialize(0);
			return 0;
		});
	}

	public static long C_Finalize()
	{
		return call(() -> {
			finish(0);
			return 0;
		});
	}

	public static long C_GetInfo(CK_INFO info)
	{
		return call(() -> {
			text(info.manufacturerID, MAKER);
			text(info.libraryDescription, "software token, not an HSM");
			info.flags = 0;
			return 0;
		});
	}

	/**
	 * tokenPresent is ignored here. In PKCS#11, true limits the list to slots holding a token;
	 * every slot of this stub reports one through flags 1.
	 */
	public static long C_GetSlotList(boolean tokenPresent, int[] slotList)
	{
		return call(() -> slotList(slotList));
	}

	public static long C_GetSlotInfo(int slotID, CK_SLOT_INFO info)
	{
		return call(() -> {
			text(info.slotDescription, slot(slotID).name);
			text(info.manufacturerID, MAKER);
			info.flags = 1; // CKF_TOKEN_PRESENT
			return 0;
		});
	}

	public static long C_GetTokenInfo(int slotID, CK_TOKEN_INFO info)
	{
		return call(() -> {
			text(info.label, slot(slotID).name);
			text(info.manufacturerID, MAKER);
			// The model and the serial number "0" are fixed strings here, where a PKCS#11 token
			// reports its own.
			text(info.model, "software");
			text(info.serialNumber, "0");
			info.flags = tokenFlags();
			return 0;
		});
	}

	public static long C_GetMechanismList(int slotID, int[] mechanismList)
	{
		return call(() -> mechanismList(slotID, mechanismList));
	}

	public static long C_GetMechanismInfo(int slotID, int type, CK_MECHANISM_INFO info)
	{
		return call(() -> {
			// Only flags is set here; a PKCS#11 library also reports the mechanism's minimum and
			// maximum key sizes in this structure.
			info.flags = mechanismFlags(slotID, type);
			return 0;
		});
	}

	public static long C_OpenSession(int slotID, int flags)
	{
		return call(() -> openSession(slotID, flags));
	}

	public static long C_CloseSession(CK_SESSION_HANDLE session, int h)
	{
		return call(() -> {
			closeSession(h);
			return 0;
		});
	}

	public static long C_CloseAllSessions(int slotID)
	{
		return call(() -> {
			closeAllSessions(slotID);
			return 0;
		});
	}

	public static long C_GetSessionInfo(CK_SESSION_HANDLE session, int h, CK_SESSION_INFO info)
	{
		return call(() -> {
			Sess s = session(h);
			info.slotID = s.slot.id;
			info.state = state(s);
			info.flags = s.flags;
			return 0;
		});
	}

	public static long C_Login(CK_SESSION_HANDLE session, int h, int userType, char[] pin)
	{
		return call(() -> {
			login(h, userType, pin);
			return 0;
		});
	}

	public static long C_Logout(CK_SESSION_HANDLE session, int h)
	{
		return call(() -> {
			logout(h);
			return 0;
		});
	}

	public static long C_CreateObject(CK_SESSION_HANDLE session, int h, CK_ATTRIBUTE[] template)
	{
		return call(() -> createObject(session(h), Attributes.fromCryptoki(template)));
	}

	public static long C_DestroyObject(CK_SESSION_HANDLE session, int h, int hObject)
	{
		return call(() -> {
			destroyObject(session(h), hObject);
			return 0;
		});
	}

	public static long C_GetAttributeValue(CK_SESSION_HANDLE session, int h, int hObject, CK_ATTRIBUTE[] template)
	{
		return call(() -> {
			Attributes.toCryptoki(object(session(h), hObject), template);
			return 0;
		});
	}

	public static long C_SetAttributeValue(CK_SESSION_HANDLE session, int h, int hObject, CK_ATTRIBUTE[] template)
	{
		return call(() -> {
			setAttributes(session(h), hObject, Attributes.fromCryptoki(template));
			return 0;
		});
	}

	public static long C_FindObjectsInit(CK_SESSION_HANDLE session, int h, CK_ATTRIBUTE[] template)
	{
		return call(() -> {
			findInit(session(h), Attributes.fromCryptoki(template));
			return 0;
		});
	}

	public static long C_FindObjects(CK_SESSION_HANDLE session, int h, int[] handles)
	{
		return call(() -> findObjects(session(h), handles));
	}

	public static long C_FindObjectsFinal(CK_SESSION_HANDLE session, int h)
	{
		return call(() -> {
			findFinal(session(h));
			return 0;
		});
	}

	private static long init(int h, int kind, CK_MECHANISM mechanism, int hKey)
	{
		return call(() -> {
			Token.init(h, kind, mech(mechanism), hKey);
			return 0;
		});
	}

	private static long crypt(int h, int kind, boolean last, byte[] in, int inOfs, int inLen, byte[] out, int outOfs)
	{
		return call(() -> Token.crypt(h, kind, last, slice(in, inOfs, inLen), out, outOfs));
	}

	private static long update(int h, int kind, byte[] in, int inOfs, int inLen)
	{
		return call(() -> {
			Token.update(h, kind, slice(in, inOfs, inLen));
			return 0;
		});
	}

	public static long C_EncryptInit(CK_SESSION_HANDLE session, int h, CK_MECHANISM mechanism, int hKey)
	{
		return init(h, ENCRYPT, mechanism, hKey);
	}

	public static long C_Encrypt(CK_SESSION_HANDLE session, int h, byte[] in, int inOfs, int inLen, byte[] out, int outOfs)
	{
		return crypt(h, ENCRYPT, true, in, inOfs, inLen, out, outOfs);
	}

	public static long C_EncryptUpdate(CK_SESSION_HANDLE session, int h, byte[] in, int inOfs, int inLen, byte[] out, int outOfs)
	{
		return crypt(h, ENCRYPT, false, in, inOfs, inLen, out, outOfs);
	}

	public static long C_EncryptFinal(CK_SESSION_HANDLE session, int h, byte[] out, int outOfs)
	{
		return crypt(h, ENCRYPT, true, EMPTY, 0, 0, out, outOfs);
	}

	public static long C_DecryptInit(CK_SESSION_HANDLE session, int h, CK_MECHANISM mechanism, int hKey)
	{
		return init(h, DECRYPT, mechanism, hKey);
	}

	public static long C_Decrypt(CK_SESSION_HANDLE session, int h, byte[] in, int inOfs, int inLen, byte[] out, int outOfs)
	{
		return crypt(h, DECRYPT, true, in, inOfs, inLen, out, outOfs);
	}

	public static long C_DecryptUpdate(CK_SESSION_HANDLE session, int h, byte[] in, int inOfs, int inLen, byte[] out, int outOfs)
	{
		return crypt(h, DECRYPT, false, in, inOfs, inLen, out, outOfs);
	}

	public static long C_DecryptFinal(CK_SESSION_HANDLE session, int h, byte[] out, int outOfs)
	{
		return crypt(h, DECRYPT, true, EMPTY, 0, 0, out, outOfs);
	}

	public static long C_DigestInit(CK_SESSION_HANDLE session, int h, CK_MECHANISM mechanism)
	{
		return init(h, DIGEST, mechanism, 0);
	}

	public static long C_Digest(CK_SESSION_HANDLE session, int h, byte[] in, int inOfs, int inLen, byte[] out, int outOfs)
	{
		return crypt(h, DIGEST, true, in, inOfs, inLen, out, outOfs);
	}

	public static long C_DigestUpdate(CK_SESSION_HANDLE session, int h, byte[] in, int inOfs, int inLen)
	{
		return update(h, DIGEST, in, inOfs, inLen);
	}

	public static long C_DigestKey(CK_SESSION_HANDLE session, int h, int hKey)
	{
		return call(() -> {
			digestKey(h, hKey);
			return 0;
		});
	}

	public static long C_DigestFinal(CK_SESSION_HANDLE session, int h, byte[] out, int outOfs)
	{
		return crypt(h, DIGEST, true, EMPTY, 0, 0, out, outOfs);
	}

	public static long C_SignInit(CK_SESSION_HANDLE session, int h, CK_MECHANISM mechanism, int hKey)
	{
		return init(h, SIGN, mechanism, hKey);
	}

	public static long C_Sign(CK_SESSION_HANDLE session, int h, byte[] in, int inOfs, int inLen, byte[] out, int outOfs)
	{
		return crypt(h, SIGN, true, in, inOfs, inLen, out, outOfs);
	}

	public static long C_SignUpdate(CK_SESSION_HANDLE session, int h, byte[] in, int inOfs, int inLen)
	{
		return update(h, SIGN, in, inOfs, inLen);
	}

	public static long C_SignFinal(CK_SESSION_HANDLE session, int h, byte[] out, int outOfs)
	{
		return crypt(h, SIGN, true, EMPTY, 0, 0, out, outOfs);
	}

	public static long C_VerifyInit(CK_SESSION_HANDLE session, int h, CK_MECHANISM mechanism, int hKey)
	{
		return init(h, VERIFY, mechanism, hKey);
	}

	public static long C_Verify(CK_SESSION_HANDLE session, int h, byte[] data, int dataOfs, int dataLen, byte[] sig, int sigOfs, int sigLen)
	{
		return call(() -> {
			Token.update(h, VERIFY, slice(data, dataOfs, dataLen));
			verifyFinal(h, slice(sig, sigOfs, sigLen));
			return 0;
		});
	}

	public static long C_VerifyUpdate(CK_SESSION_HANDLE session, int h, byte[] part, int ofs, int len)
	{
		return update(h, VERIFY, part, ofs, len);
	}

	public static long C_VerifyFinal(CK_SESSION_HANDLE session, int h, byte[] sig, int sigOfs, int sigLen)
	{
		return call(() -> {
			verifyFinal(h, slice(sig, sigOfs, sigLen));
			return 0;
		});
	}

	public static long C_WrapKey(CK_SESSION_HANDLE session, int h, CK_MECHANISM mechanism, int hWrappingKey, int hKey, byte[] out, int outOfs)
	{
		return call(() -> wrapKey(session(h), mech(mechanism), hWrappingKey, hKey, out, outOfs));
	}

	public static long C_UnwrapKey(CK_SESSION_HANDLE session, int h, CK_MECHANISM mechanism, int hUnwrappingKey, byte[] in, int inOfs, int inLen, CK_ATTRIBUTE[] template)
	{
		return call(() -> unwrapKey(session(h), mech(mechanism), hUnwrappingKey, slice(in, inOfs, inLen), Attributes.fromCryptoki(template)));
	}

	public static long C_GenerateKey(CK_SESSION_HANDLE session, int h, CK_MECHANISM mechanism, CK_ATTRIBUTE[] template)
	{
		return call(() -> generateKey(session(h), mech(mechanism), Attributes.fromCryptoki(template)));
	}

	/**
	 * Returns the public key; C_GetExtReturnValue returns the private one.
	 */
	public static long C_GenerateKeyPair(CK_SESSION_HANDLE session, int h, CK_MECHANISM mechanism, CK_ATTRIBUTE[] publicKeyTemplate, CK_ATTRIBUTE[] privateKeyTemplate)
	{
		return call(() -> {
			int[] pair = generateKeyPair(session(h), mech(mechanism), Attributes.fromCryptoki(publicKeyTemplate), Attributes.fromCryptoki(privateKeyTemplate));
			extReturnValue.set(pair[1]);
			return pair[0];
		});
	}

	public static long C_DeriveKey(CK_SESSION_HANDLE session, int h, CK_MECHANISM mechanism, int hBaseKey, CK_ATTRIBUTE[] template)
	{
		return call(() -> deriveKey(session(h), mech(mechanism), hBaseKey, Attributes.fromCryptoki(template)));
	}

	public static long C_SeedRandom(CK_SESSION_HANDLE session, int h, byte[] seed, int offset, int length)
	{
		return call(() -> {
			session(h);
			random(slice(seed, offset, length), 0);
			return 0;
		});
	}

	public static long C_GenerateRandom(CK_SESSION_HANDLE session, int h, byte[] randomData, int offset, int length)
	{
		return call(() -> {
			session(h);
			System.arraycopy(random(null, length), 0, randomData, offset, length);
			return 0;
		});
	}
}
