/*
 * Part of the stand-in software token for tests and the example (see Token); not an HSM.
 */
package softtoken;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes the attribute classes of both Java layers, as the native library does through
 * their fields. The token keeps a value by the kind cryptoki's CK_ATTRIBUTE gives its type: a
 * Boolean for bool types, a Long for int and long types, a byte[] for the rest.
 */
final class Attributes
{
	private static final int BOOL = 1, INT = 2, LONG = 6;

	private static final Method mode = method(com.evderex.cryptoki.CK_ATTRIBUTE.class, "getAttrMode");
	private static final Field ckSize = field(com.evderex.cryptoki.CK_ATTRIBUTE.class, "size");
	private static final Field ckLong = field(com.evderex.cryptoki.CK_ATTRIBUTE.class, "longValue");
	private static final Field ckBuf = field(com.evderex.cryptoki.CK_ATTRIBUTE.class, "bufValue");
	private static final Method isBool = method(com.evderex.pkcs11.CK_ATTRIBUTE.class, "isBool");
	private static final Method isInt = method(com.evderex.pkcs11.CK_ATTRIBUTE.class, "isInt");
	private static final Field p11Type = field(com.evderex.pkcs11.CK_ATTRIBUTE.class, "type");
	private static final Field p11Value = field(com.evderex.pkcs11.CK_ATTRIBUTE.class, "value");
	private static final Field p11Int = field(com.evderex.pkcs11.CK_ATTRIBUTE.class, "intValue");

	private Attributes()
	{
	}

	static Field field(Class<?> c, String name)
	{
		try
		{
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static Method method(Class<?> c, String name)
	{
		try
		{
			Method m = c.getDeclaredMethod(name, int.class);
			m.setAccessible(true);
			return m;
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static Object call(Method m, int type)
	{
		try
		{
			return m.invoke(null, type);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static Object get(Field f, Object o)
	{
		try
		{
			return f.get(o);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static void set(Field f, Object o, Object value)
	{
		try
		{
			f.set(o, value);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static int kind(int type)
	{
		return (Integer)call(mode, type);
	}

	/** Equal values of the same kind */
	static boolean same(Object a, Object b)
	{
		if (a instanceof byte[] && b instanceof byte[])
			return Arrays.equals((byte[])a, (byte[])b);
		return a != null && a.equals(b);
	}

	/** The token's value of type from bytes: a big-endian number or a bool byte by its kind */
	private static Object fromBytes(int type, byte[] bytes)
	{
		if (bytes == null)
			bytes = Token.EMPTY;
		int kind = kind(type);
		if (kind == BOOL)
			return bytes.length > 0 && bytes[0] != 0;
		if (kind != INT && kind != LONG)
			return bytes;
		long value = 0;
		for (byte b : bytes)
			value = (value << 8) | (b & 0xFF);
		return value;
	}

	private static byte[] toBytes(Object value)
	{
		if (value instanceof Boolean)
			return new byte[] {(byte)((Boolean)value ? 1 : 0)};
		if (value instanceof Long)
		{
			byte[] bytes = new byte[8];
			for (int i = 0; i < 8; i++)
				bytes[i] = (byte)((Long)value >> (56 - 8 * i));
			return bytes;
		}
		return ((byte[])value).clone();
	}

	private static long toLong(Object value)
	{
		return value instanceof Boolean ? ((Boolean)value ? 1 : 0) : (Long)value;
	}

	// cryptoki: type, size, longValue and bufValue, as toNative and fromNative use them

	static Map<Integer, Object> fromCryptoki(com.evderex.cryptoki.CK_ATTRIBUTE[] template)
	{
		Map<Integer, Object> attrs = new LinkedHashMap<Integer, Object>();
		if (template != null)
			for (com.evderex.cryptoki.CK_ATTRIBUTE a : template)
			{
				int kind = kind(a.type);
				long value = (Long)get(ckLong, a);
				if (kind == BOOL)
					attrs.put(a.type, value != 0);
				else if (kind == INT || kind == LONG)
					attrs.put(a.type, value);
				else
					attrs.put(a.type, fromBytes(a.type, (byte[])get(ckBuf, a)));
			}
		return attrs;
	}

	/**
	 * Without a buffer only the size is given; with one, the value. Bool, int and long values
	 * travel in longValue.
	 */
	static void toCryptoki(Token.Obj o, com.evderex.cryptoki.CK_ATTRIBUTE[] template)
	{
		for (com.evderex.cryptoki.CK_ATTRIBUTE a : template)
		{
			Object value = o.read(a.type);
			int kind = kind(a.type);
			if (kind == BOOL || kind == INT || kind == LONG)
				set(ckLong, a, toLong(value));
			else
			{
				byte[] bytes = toBytes(value);
				set(ckSize, a, bytes.length);
				if (get(ckBuf, a) != null)
					set(ckBuf, a, bytes);
			}
		}
	}

	// pkcs11: type, value and intValue, by CK_ATTRIBUTE's own bool and int lists

	static Map<Integer, Object> fromPkcs11(com.evderex.pkcs11.CK_ATTRIBUTE[] template)
	{
		Map<Integer, Object> attrs = new LinkedHashMap<Integer, Object>();
		if (template != null)
			for (com.evderex.pkcs11.CK_ATTRIBUTE a : template)
			{
				int type = (Integer)get(p11Type, a);
				int value = (Integer)get(p11Int, a);
				if ((Boolean)call(isBool, type))
					attrs.put(type, value != 0);
				else if ((Boolean)call(isInt, type))
					attrs.put(type, (long)value);
				else
					attrs.put(type, fromBytes(type, (byte[])get(p11Value, a)));
			}
		return attrs;
	}

	static void toPkcs11(Token.Obj o, com.evderex.pkcs11.CK_ATTRIBUTE[] template)
	{
		for (com.evderex.pkcs11.CK_ATTRIBUTE a : template)
		{
			int type = (Integer)get(p11Type, a);
			Object value = o.read(type);
			if ((Boolean)call(isBool, type) || (Boolean)call(isInt, type))
				set(p11Int, a, (int)toLong(value));
			else
				set(p11Value, a, toBytes(value));
		}
	}

	/** Sizes of the values of the types in types, in place */
	static void sizes(Token.Obj o, int[] types)
	{
		for (int i = 0; i < types.length; i++)
		{
			types[i] = toBytes(o.read(types[i])).length;
		}
	}
}
