/*
 * Stand-in for the HSM behind the ekmpkcs11_jni library, for tests and the example only. It is a
 * software token, not an HSM: one slot whose sessions, login state and objects live in memory for
 * the life of the JVM, and whose mechanisms are computed in software (see Mechanisms, Vendor).
 * Settings: the system properties softtoken.slot (slot name) and softtoken.pin (user PIN).
 */
package softtoken;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The state of the token and the calls on it, shared by the three native entry classes. Callers
 * hold the lock of this class.
 */
final class Token
{
	static final int CKR_GENERAL_ERROR = 0x5;
	static final int CKR_ATTRIBUTE_SENSITIVE = 0x11;
	static final int CKR_ATTRIBUTE_TYPE_INVALID = 0x12;
	static final int CKR_DATA_INVALID = 0x20;
	static final int CKR_DATA_LEN_RANGE = 0x21;
	static final int CKR_ENCRYPTED_DATA_INVALID = 0x40;
	static final int CKR_ENCRYPTED_DATA_LEN_RANGE = 0x41;
	static final int CKR_KEY_HANDLE_INVALID = 0x60;
	static final int CKR_KEY_TYPE_INCONSISTENT = 0x63;
	static final int CKR_KEY_FUNCTION_NOT_PERMITTED = 0x68;
	static final int CKR_KEY_UNEXTRACTABLE = 0x6A;
	static final int CKR_MECHANISM_INVALID = 0x70;
	static final int CKR_MECHANISM_PARAM_INVALID = 0x71;
	static final int CKR_OBJECT_HANDLE_INVALID = 0x82;
	static final int CKR_OPERATION_NOT_INITIALIZED = 0x91;
	static final int CKR_PIN_INCORRECT = 0xA0;
	static final int CKR_SESSION_HANDLE_INVALID = 0xB3;
	static final int CKR_SIGNATURE_INVALID = 0xC0;
	static final int CKR_SLOT_ID_INVALID = 0x3;
	static final int CKR_TEMPLATE_INCOMPLETE = 0xD0;
	static final int CKR_USER_ALREADY_LOGGED_IN = 0x100;
	static final int CKR_USER_NOT_LOGGED_IN = 0x101;
	static final int CKR_WRAPPED_KEY_INVALID = 0x110;
	static final int CKR_BUFFER_TOO_SMALL = 0x150;
	static final int CKR_CRYPTOKI_NOT_INITIALIZED = 0x190;
	static final int CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191;

	static final int CKA_CLASS = 0x0;
	static final int CKA_TOKEN = 0x1;
	static final int CKA_PRIVATE = 0x2;
	static final int CKA_VALUE = 0x11;
	static final int CKA_CERTIFICATE_CATEGORY = 0x87;
	static final int CKA_KEY_TYPE = 0x100;
	static final int CKA_ID = 0x102;
	static final int CKA_MODULUS = 0x120;
	static final int CKA_MODULUS_BITS = 0x121;
	static final int CKA_PUBLIC_EXPONENT = 0x122;
	static final int CKA_VALUE_LEN = 0x161;
	static final int CKA_EC_PARAMS = 0x180;
	static final int CKA_EC_POINT = 0x181;
	static final int CKA_UID = 0x80007201;
	static final int CKA_REPLACED_UID = 0x80007205;
	static final int CKA_LIMA_PUBLIC = 0x80007207;
	static final int CKA_EDDSA_PUBLIC = 0x80007208;
	static final int CKA_TRUSTED = 0x86;
	static final int CKA_SENSITIVE = 0x103;
	static final int CKA_ENCRYPT = 0x104;
	static final int CKA_DECRYPT = 0x105;
	static final int CKA_WRAP = 0x106;
	static final int CKA_UNWRAP = 0x107;
	static final int CKA_SIGN = 0x108;
	static final int CKA_VERIFY = 0x10A;
	static final int CKA_DERIVE = 0x10C;
	static final int CKA_EXTRACTABLE = 0x162;
	static final int[] KEY_FLAGS = {CKA_TRUSTED, CKA_SENSITIVE, CKA_ENCRYPT, CKA_DECRYPT, CKA_WRAP, CKA_UNWRAP, CKA_SIGN, CKA_VERIFY, CKA_DERIVE, CKA_EXTRACTABLE};
	/** The flag the key of each operation kind needs, by kind: a digest has no key */
	static final int[] OP_FLAGS = {CKA_ENCRYPT, CKA_DECRYPT, 0, CKA_SIGN, CKA_VERIFY};
	/** What a sensitive or unextractable private or secret key keeps in: VALUE and the RSA private parts */
	static final int[] SECRET_PARTS = {CKA_VALUE, 0x123, 0x124, 0x125, 0x126, 0x127, 0x128};

	static final int CKO_CERTIFICATE = 1;
	static final int CKO_PUBLIC_KEY = 2;
	static final int CKO_PRIVATE_KEY = 3;
	static final int CKO_SECRET_KEY = 4;

	static final int CKK_RSA = 0x0;
	static final int CKK_EC = 0x3;

	/** Operation kinds of a session */
	static final int ENCRYPT = 0, DECRYPT = 1, DIGEST = 2, SIGN = 3, VERIFY = 4;

	static final byte[] EMPTY = new byte[0];
	static final SecureRandom RANDOM = new SecureRandom();

	/** A failed call: its CKR code, and the needed length when a buffer is too small. */
	static final class Fail extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		final int rv;
		final int value;

		Fail(int rv)
		{
			this(rv, 0);
		}

		Fail(int rv, int value)
		{
			super("CKR 0x" + Integer.toHexString(rv), null, false, false);
			this.rv = rv;
			this.value = value;
		}
	}

	static final class Slot
	{
		final int id;
		final String name;
		/** Type of the logged-in user (0 SO, 1 user), null when nobody is logged in */
		Integer user;

		Slot(int id, String name)
		{
			this.id = id;
			this.name = name;
		}
	}

	/**
	 * A token object. Its attributes hold a Boolean, a Long or a byte[], by the kind of the type
	 * (see Attributes).
	 */
	static final class Obj
	{
		final int handle;
		final Slot slot;
		final Map<Integer, Object> attrs = new HashMap<Integer, Object>();

		Obj(int handle, Slot slot)
		{
			this.handle = handle;
			this.slot = slot;
		}

		Object get(int type)
		{
			Object value = attrs.get(type);
			if (value == null)
				throw new Fail(CKR_ATTRIBUTE_TYPE_INVALID);
			return value;
		}

		byte[] bytes(int type)
		{
			return (byte[])get(type);
		}

		long num(int type)
		{
			return (Long)get(type);
		}

		/** The value of type as a caller reads it: a key's secret parts only when it lets them out */
		Object read(int type)
		{
			long clazz = num(CKA_CLASS);
			if ((clazz == CKO_PRIVATE_KEY || clazz == CKO_SECRET_KEY) && Arrays.stream(SECRET_PARTS).anyMatch(t -> t == type)
				&& (flag(CKA_SENSITIVE) || !flag(CKA_EXTRACTABLE)))
				throw new Fail(CKR_ATTRIBUTE_SENSITIVE);
			return get(type);
		}

		boolean flag(int type)
		{
			return Boolean.TRUE.equals(attrs.get(type));
		}

		/** Fails with CKR_KEY_FUNCTION_NOT_PERMITTED unless the key's flag allows the use */
		Obj permit(int type)
		{
			if (!flag(type))
				throw new Fail(CKR_KEY_FUNCTION_NOT_PERMITTED);
			return this;
		}
	}

	static final class Sess
	{
		final int handle;
		final Slot slot;
		final int flags;
		final Mechanisms.Op[] ops = new Mechanisms.Op[5];
		Iterator<Integer> found;
		/** Output computed for a length query, kept for the call that fetches it */
		String pendingCall;
		byte[] pendingIn;
		byte[] pendingOut;

		Sess(int handle, Slot slot, int flags)
		{
			this.handle = handle;
			this.slot = slot;
			this.flags = flags;
		}
	}

	/** A call whose output goes into the caller's buffer */
	interface Producer
	{
		byte[] get() throws Exception;
	}

	static final String PIN = System.getProperty("softtoken.pin", "1234");
	static final String MAKER = "softtoken stand-in";
	static final Slot SLOT = new Slot(0, System.getProperty("softtoken.slot", "SoftToken"));

	private static final Map<Integer, Obj> objects = new LinkedHashMap<Integer, Obj>();
	private static final Map<Integer, Sess> sessions = new HashMap<Integer, Sess>();
	private static int nextHandle = 1;

	/** Each entry class initializes the library on its own; the index is its layer. */
	private static final boolean[] initialized = new boolean[2];

	private Token()
	{
	}

	static void initialize(int layer)
	{
		if (initialized[layer])
			throw new Fail(CKR_CRYPTOKI_ALREADY_INITIALIZED);
		initialized[layer] = true;
	}

	static void finish(int layer)
	{
		if (!initialized[layer])
			throw new Fail(CKR_CRYPTOKI_NOT_INITIALIZED);
		initialized[layer] = false;
	}

	static Slot slot(int id)
	{
		if (id != SLOT.id)
			throw new Fail(CKR_SLOT_ID_INVALID);
		return SLOT;
	}

	/** Fills list, when given, with the one slot's ID; returns the count */
	static int slotList(int[] list)
	{
		return fill(list, new int[] {SLOT.id});
	}

	/** Fills list, when given, with the token's mechanisms; returns the count */
	static int mechanismList(int slotID, int[] list)
	{
		slot(slotID);
		int[] types = new int[Mechanisms.LIST.length];
		for (int i = 0; i < types.length; i++)
			types[i] = Mechanisms.LIST[i][0];
		return fill(list, types);
	}

	private static int fill(int[] list, int[] values)
	{
		if (list != null && list.length < values.length)
			throw new Fail(CKR_BUFFER_TOO_SMALL, values.length);
		if (list != null)
			System.arraycopy(values, 0, list, 0, values.length);
		return values.length;
	}

	/** The CKF flags of a mechanism */
	static int mechanismFlags(int slotID, int type)
	{
		slot(slotID);
		for (int[] mechanism : Mechanisms.LIST)
			if (mechanism[0] == type)
				return mechanism[1];
		throw new Fail(CKR_MECHANISM_INVALID);
	}

	static byte[] random(byte[] seed, int length)
	{
		if (seed != null)
			RANDOM.setSeed(seed);
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	/** CKF_RNG | CKF_LOGIN_REQUIRED | CKF_USER_PIN_INITIALIZED | CKF_TOKEN_INITIALIZED */
	static int tokenFlags()
	{
		return 0x1 | 0x4 | 0x8 | 0x400;
	}

	/**
	 * Fills a text field: the characters of text, the rest of the field zero.
	 */
	static void text(char[] field, String text)
	{
		Arrays.fill(field, (char)0);
		text.getChars(0, Math.min(text.length(), field.length), field, 0);
	}

	// Sessions and login

	static int openSession(int slotID, int flags)
	{
		Sess s = new Sess(nextHandle++, slot(slotID), flags);
		sessions.put(s.handle, s);
		return s.handle;
	}

	static Sess session(int h)
	{
		Sess s = sessions.get(h);
		if (s == null)
			throw new Fail(CKR_SESSION_HANDLE_INVALID);
		return s;
	}

	static void closeSession(int h)
	{
		sessions.remove(session(h).handle);
	}

	static void closeAllSessions(int slotID)
	{
		Slot slot = slot(slotID);
		sessions.values().removeIf(s -> s.slot == slot);
	}

	/**
	 * The user gives the PIN. The SO gives it in the form the key store sends,
	 * {"username":"so","password":"PIN"}: the token after "password" is taken.
	 */
	static void login(int h, int userType, char[] pin)
	{
		Sess s = session(h);
		if (s.slot.user != null)
			throw new Fail(CKR_USER_ALREADY_LOGGED_IN);
		String given = pin == null ? null : new String(pin);
		if (given != null && userType == 0)
		{
			StringTokenizer tokens = new StringTokenizer(given, "\t\n\r\f\" :,{}");
			given = null;
			while (tokens.hasMoreTokens())
				if (tokens.nextToken().equalsIgnoreCase("password") && tokens.hasMoreTokens())
					given = tokens.nextToken();
		}
		if (!PIN.equals(given))
			throw new Fail(CKR_PIN_INCORRECT);
		s.slot.user = userType;
	}

	static void logout(int h)
	{
		Sess s = session(h);
		if (s.slot.user == null)
			throw new Fail(CKR_USER_NOT_LOGGED_IN);
		s.slot.user = null;
	}

	/**
	 * CKS_RO_PUBLIC_SESSION 0, CKS_RO_USER_FUNCTIONS 1, CKS_RW_PUBLIC_SESSION 2,
	 * CKS_RW_USER_FUNCTIONS 3, CKS_RW_SO_FUNCTIONS 4
	 */
	static int state(Sess s)
	{
		boolean rw = (s.flags & 2) != 0;
		if (s.slot.user == null)
			return rw ? 2 : 0;
		if (s.slot.user == 0)
			return 4;
		return rw ? 3 : 1;
	}

	// Objects

	static Obj object(Sess s, int h)
	{
		Obj o = objects.get(h);
		if (o == null || o.slot != s.slot)
			throw new Fail(CKR_OBJECT_HANDLE_INVALID);
		return o;
	}

	static Obj key(Sess s, int h)
	{
		Obj o = objects.get(h);
		if (o == null || o.slot != s.slot || !o.attrs.containsKey(CKA_KEY_TYPE))
			throw new Fail(CKR_KEY_HANDLE_INVALID);
		return o;
	}

	/**
	 * Makes an object of the given attributes and the ones every object answers. A key's usage
	 * flags and CKA_EXTRACTABLE default to true, CKA_SENSITIVE and CKA_TRUSTED to false.
	 */
	static int createObject(Sess s, Map<Integer, Object> attrs)
	{
		Obj o = new Obj(nextHandle++, s.slot);
		o.attrs.putAll(attrs);
		complete(o);
		objects.put(o.handle, o);
		return o.handle;
	}

	private static void complete(Obj o)
	{
		Map<Integer, Object> a = o.attrs;
		if (!a.containsKey(CKA_CLASS))
			throw new Fail(CKR_TEMPLATE_INCOMPLETE);
		long clazz = o.num(CKA_CLASS);
		boolean key = clazz == CKO_PUBLIC_KEY || clazz == CKO_PRIVATE_KEY || clazz == CKO_SECRET_KEY;
		a.putIfAbsent(CKA_TOKEN, false);
		a.putIfAbsent(CKA_PRIVATE, clazz == CKO_PRIVATE_KEY || clazz == CKO_SECRET_KEY);
		a.putIfAbsent(CKA_ID, EMPTY);
		a.putIfAbsent(CKA_REPLACED_UID, 0L);
		if (key)
		{
			if (!a.containsKey(CKA_KEY_TYPE))
				throw new Fail(CKR_TEMPLATE_INCOMPLETE);
			for (int flag : KEY_FLAGS)
				a.putIfAbsent(flag, flag != CKA_SENSITIVE && flag != CKA_TRUSTED);
			if (a.containsKey(CKA_VALUE))
				a.put(CKA_VALUE_LEN, (long)o.bytes(CKA_VALUE).length);
			if (o.num(CKA_KEY_TYPE) == CKK_RSA && clazz == CKO_PUBLIC_KEY)
				a.put(CKA_UID, Mechanisms.rsaPublicUID(o));
			if (o.num(CKA_KEY_TYPE) == CKK_EC && !a.containsKey(CKA_EC_POINT))
				a.put(CKA_EC_POINT, Mechanisms.ecPoint(o));
		}
		else if (clazz == CKO_CERTIFICATE)
		{
			a.putIfAbsent(CKA_CERTIFICATE_CATEGORY, 0L);
			// A certificate with a private key's label is paired with it by UID
			Obj paired = labelled(o.slot, CKO_PRIVATE_KEY, o.bytes(CKA_ID));
			if (paired != null)
				a.put(CKA_UID, ~paired.num(CKA_UID));
		}
		if (!a.containsKey(CKA_UID))
			a.put(CKA_UID, newUID());
	}

	private static Obj labelled(Slot slot, long clazz, byte[] label)
	{
		if (label.length == 0)
			return null;
		for (Obj o : objects.values())
			if (o.slot == slot && o.num(CKA_CLASS) == clazz && Arrays.equals(o.bytes(CKA_ID), label))
				return o;
		return null;
	}

	private static long newUID()
	{
		for (;;)
		{
			long uid = RANDOM.nextLong();
			boolean used = uid == 0;
			for (Obj o : objects.values())
				used |= o.attrs.get(CKA_UID).equals(uid);
			if (!used)
				return uid;
		}
	}

	static void destroyObject(Sess s, int h)
	{
		objects.remove(object(s, h).handle);
	}

	static void setAttributes(Sess s, int h, Map<Integer, Object> attrs)
	{
		object(s, h).attrs.putAll(attrs);
	}

	static void findInit(Sess s, Map<Integer, Object> template)
	{
		List<Integer> hits = new ArrayList<Integer>();
		for (Obj o : objects.values())
			if (o.slot == s.slot && matches(o, template))
				hits.add(o.handle);
		s.found = hits.iterator();
	}

	private static boolean matches(Obj o, Map<Integer, Object> template)
	{
		for (Map.Entry<Integer, Object> e : template.entrySet())
			if (!Attributes.same(o.attrs.get(e.getKey()), e.getValue()))
				return false;
		return true;
	}

	static int findObjects(Sess s, int[] handles)
	{
		if (s.found == null)
			throw new Fail(CKR_OPERATION_NOT_INITIALIZED);
		int n = 0;
		while (n < handles.length && s.found.hasNext())
			handles[n++] = s.found.next();
		return n;
	}

	static void findFinal(Sess s)
	{
		if (s.found == null)
			throw new Fail(CKR_OPERATION_NOT_INITIALIZED);
		s.found = null;
	}

	// Operations

	static void init(int h, int kind, Mechanisms.Mech mechanism, int hKey)
	{
		Sess s = session(h);
		s.ops[kind] = Mechanisms.op(kind, mechanism, kind == DIGEST ? null : key(s, hKey).permit(OP_FLAGS[kind]));
		s.pendingCall = null;
	}

	/**
	 * An encrypt, decrypt, digest or sign call with output: an update, or the last call, which
	 * ends the operation once its output is delivered. With a null out it answers a length that
	 * suffices, whatever in holds, and leaves the operation as it was.
	 */
	static int crypt(int h, int kind, boolean last, byte[] in, byte[] out, int outOff)
	{
		Sess s = session(h);
		if (out == null)
			return op(s, kind).size(last, in);
		return output(s, kind, last, kind + (last ? " final" : " update"), in, out, outOff,
			() -> last ? op(s, kind).doFinal(in) : op(s, kind).update(in));
	}

	static Mechanisms.Op op(Sess s, int kind)
	{
		Mechanisms.Op op = s.ops[kind];
		if (op == null)
			throw new Fail(CKR_OPERATION_NOT_INITIALIZED);
		return op;
	}

	/**
	 * Runs a call that writes bytes into out at outOff. With a null out only the length is
	 * returned. A too small out gives CKR_BUFFER_TOO_SMALL with the needed length. Both keep the
	 * output, so that the call that follows with the same input gets the same bytes, and leave the
	 * operation open; any other error ends it, and so does delivering the output of a final call.
	 */
	static int output(Sess s, int kind, boolean ends, String call, byte[] in, byte[] out, int outOff, Producer producer)
	{
		byte[] result;
		if (call.equals(s.pendingCall) && Arrays.equals(in, s.pendingIn))
			result = s.pendingOut;
		else
		{
			try
			{
				result = producer.get();
			}
			catch (Exception e)
			{
				if (kind >= 0)
					s.ops[kind] = null;
				throw Mechanisms.fail(e);
			}
		}
		s.pendingCall = call;
		s.pendingIn = in;
		s.pendingOut = result;
		if (out == null)
			return result.length;
		if (out.length - outOff < result.length)
			throw new Fail(CKR_BUFFER_TOO_SMALL, result.length);
		System.arraycopy(result, 0, out, outOff, result.length);
		s.pendingCall = null;
		if (ends && kind >= 0)
			s.ops[kind] = null;
		return result.length;
	}

	/** Feeds an operation that gives no output yet; an error ends it. */
	static void update(int h, int kind, byte[] in)
	{
		Sess s = session(h);
		try
		{
			op(s, kind).update(in);
		}
		catch (Exception e)
		{
			s.ops[kind] = null;
			throw Mechanisms.fail(e);
		}
	}

	/** Ends a verify operation, failing with CKR_SIGNATURE_INVALID on a wrong signature. */
	static void verifyFinal(int h, byte[] signature)
	{
		Sess s = session(h);
		Mechanisms.Op op = op(s, VERIFY);
		s.ops[VERIFY] = null;
		boolean valid;
		try
		{
			valid = op.verify(signature);
		}
		catch (Exception e)
		{
			throw Mechanisms.fail(e);
		}
		if (!valid)
			throw new Fail(CKR_SIGNATURE_INVALID);
	}

	static void digestKey(int h, int hKey)
	{
		update(h, DIGEST, key(session(h), hKey).bytes(CKA_VALUE));
	}

	// Keys

	static int generateKey(Sess s, Mechanisms.Mech mechanism, Map<Integer, Object> template)
	{
		try
		{
			return createObject(s, Mechanisms.generateKey(mechanism, template));
		}
		catch (Exception e)
		{
			throw Mechanisms.fail(e);
		}
	}

	/**
	 * @return {public key, private key}
	 */
	static int[] generateKeyPair(Sess s, Mechanisms.Mech mechanism, Map<Integer, Object> pub, Map<Integer, Object> prv)
	{
		try
		{
			Mechanisms.generateKeyPair(mechanism, pub, prv);
		}
		catch (Exception e)
		{
			throw Mechanisms.fail(e);
		}
		return new int[] {createObject(s, pub), createObject(s, prv)};
	}

	static int wrapKey(Sess s, Mechanisms.Mech mechanism, int hWrappingKey, int hKey, byte[] out, int outOff)
	{
		Obj wrapping = key(s, hWrappingKey).permit(CKA_WRAP);
		Obj key = key(s, hKey);
		if (!key.flag(CKA_EXTRACTABLE))
			throw new Fail(CKR_KEY_UNEXTRACTABLE);
		return output(s, -1, true, "C_WrapKey " + mechanism.type + " " + hWrappingKey + " " + hKey, EMPTY, out, outOff,
			() -> Mechanisms.wrap(mechanism, wrapping, key));
	}

	static int unwrapKey(Sess s, Mechanisms.Mech mechanism, int hUnwrappingKey, byte[] wrapped, Map<Integer, Object> template)
	{
		Obj unwrapping = key(s, hUnwrappingKey).permit(CKA_UNWRAP);
		try
		{
			return createObject(s, Mechanisms.unwrap(mechanism, unwrapping, wrapped, template));
		}
		catch (Exception e)
		{
			throw Mechanisms.fail(e);
		}
	}

	static int deriveKey(Sess s, Mechanisms.Mech mechanism, int hBaseKey, Map<Integer, Object> template)
	{
		Obj base = key(s, hBaseKey).permit(CKA_DERIVE);
		try
		{
			return createObject(s, Mechanisms.derive(mechanism, base, template));
		}
		catch (Exception e)
		{
			throw Mechanisms.fail(e);
		}
	}

	static int selfSign(Sess s, int hKey, int validity, char[] label, byte[] subject, int subjectLength, byte[] out)
	{
		Obj key = key(s, hKey);
		byte[] name = subject == null ? EMPTY : Arrays.copyOf(subject, subjectLength);
		String cn = label == null ? "" : new String(label);
		return output(s, -1, true, "DYC_SelfSignX509 " + hKey + " " + validity + " " + cn, name, out, 0,
			() -> Vendor.selfSign(key, validity, cn, name));
	}

	static byte[] slice(byte[] data, int offset, int length)
	{
		return data == null ? EMPTY : Arrays.copyOfRange(data, offset, offset + length);
	}
}
