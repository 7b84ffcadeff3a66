/*
 * Checks how CK_ATTRIBUTE converts values in both directions, with local type constants for a
 * boolean, int, long, BigInteger, string, date, byte-array and vendor attribute. Each test builds
 * an attribute, runs it through the array-based toNative and fromNative by way of the helpers at
 * the end, and reads longValue through the typed getters or the buffer through buffer(). Every
 * refusal is checked as a CKR_Exception whose return value is 19.
 */
package com.evderex.cryptoki;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The native form of an attribute by its mode: what toNative gives the native side in longValue
 * or in bufValue and size, and what fromNative makes of it. bufValue is read through fromNative
 * under a plain byte-array type, whose pValue becomes the buffer itself.
 */
class CK_ATTRIBUTETest
{
	private static final int TOKEN = 0x1, SIGN = 0x108, CLASS = 0x0, UID = 0x80007201, MODULUS = 0x120, LABEL = 0x3,
		START_DATE = 0x110, VALUE = 0x11, VENDOR = 0x80001234;

	@Test
	void boolAndLongTravelInLongValue() throws CKR_Exception
	{
		CK_ATTRIBUTE bool = toNative(new CK_ATTRIBUTE(TOKEN, true));
		assertTrue(bool.getBooleanValue()); // no pValue: the typed constructor's value stays
		assertNull(fromNative(bool).pValue); // and a null fixed-size value stays null
		bool.pValue = Boolean.FALSE;
		assertFalse(toNative(bool).getBooleanValue());
		bool.pValue = Boolean.TRUE;
		// pValue was set to TRUE after the last toNative, yet fromNative replaces it with FALSE,
		// so fromNative reads longValue and not pValue.
		assertEquals(Boolean.FALSE, fromNative(bool).pValue);

		// The top bit is set, so this checks that all 64 bits travel and come back without a sign
		// change.
		CK_ATTRIBUTE uid = toNative(UID, 0x8000000000000001L);
		assertEquals(0x8000000000000001L, uid.getLongValue());
		assertEquals(Long.valueOf(0x8000000000000001L), fromNative(uid).pValue);
	}

	@Test
	void intMasksByteAndShortAndRefusesLongUpperBits() throws CKR_Exception
	{
		// A byte -1 widens as 0xFF = 255 and a short -1 as 0xFFFF = 65535, without sign extension,
		// while an Integer -1 does sign-extend to -1L.
		assertEquals(255, toNative(CLASS, (byte)-1).getLongValue());
		assertEquals(65535, toNative(CLASS, (short)-1).getLongValue());
		assertEquals(-1L, toNative(CLASS, -1).getLongValue());
		// A Long is taken only when it fits in 32 unsigned bits: 0xFFFFFFFF passes and reads back
		// as int -1, while -1L and 1L << 32 have upper bits set and are refused.
		assertEquals(-1, toNative(CLASS, 0xFFFFFFFFL).getIntValue());
		rejected(CLASS, -1L);
		rejected(CLASS, 1L << 32);
		// fromNative hands back an Integer for this type, whatever Java type went in.
		assertEquals(Integer.valueOf(255), fromNative(toNative(CLASS, (byte)-1)).pValue);
	}

	@Test
	void bigIntegerDropsSignByteAndReadsBackUnsigned() throws CKR_Exception
	{
		// BigInteger 255 has toByteArray {0x00, 0xFF}, and the leading sign byte is dropped to
		// leave {0xFF}. 127 has no sign byte, and zero's single {0x00} becomes an empty buffer.
		assertArrayEquals(new byte[] {-1}, buffer(toNative(MODULUS, BigInteger.valueOf(255))));
		assertArrayEquals(new byte[] {0x7F}, buffer(toNative(MODULUS, BigInteger.valueOf(127))));
		assertArrayEquals(new byte[0], buffer(toNative(MODULUS, BigInteger.ZERO)));
		byte[] raw = {-1};
		// A byte array given for a BigInteger type goes through as the same instance and reads
		// back unsigned, so {-1} is 255.
		assertSame(raw, buffer(toNative(MODULUS, raw)));
		assertEquals(BigInteger.valueOf(255), fromNative(toNative(MODULUS, raw)).pValue);
	}

	@Test
	void stringIsUtf8() throws CKR_Exception
	{
		String text = "caf\u00e9 \u20ac";
		byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
		// String and char[] are both encoded as UTF-8, so é and € become multi-byte sequences.
		assertArrayEquals(utf8, buffer(toNative(LABEL, text)));
		assertArrayEquals(utf8, buffer(toNative(LABEL, text.toCharArray())));
		assertSame(utf8, buffer(toNative(LABEL, utf8)));
		// A byte array for a string type passes as is, and fromNative decodes it as UTF-8.
		assertEquals(text, fromNative(toNative(LABEL, utf8)).pValue);
	}

	@Test
	void dateIsEightBytes() throws CKR_Exception
	{
		CK_DATE date = new CK_DATE();
		date.year = "2024".toCharArray();
		date.month = "01".toCharArray();
		date.day = "31".toCharArray();
		byte[] ymd = "20240131".getBytes(StandardCharsets.US_ASCII);
		// The three date fields go out as eight ASCII bytes, year, month, day.
		assertArrayEquals(ymd, buffer(toNative(START_DATE, date)));
		CK_DATE read = (CK_DATE)fromNative(toNative(START_DATE, ymd)).pValue;
		assertEquals("20240131", new String(read.year) + new String(read.month) + new String(read.day));
		// A seven-byte buffer is refused for a date type.
		rejected(START_DATE, Arrays.copyOf(ymd, 7));
	}

	@Test
	void otherTypesPassTheCallersBytes() throws CKR_Exception
	{
		byte[] value = {1, 2, 3};
		// A type the converter has no rule for hands the caller's array back as the same instance.
		assertSame(value, fromNative(toNative(VENDOR, value)).pValue);
	}

	@Test
	void wrongJavaTypeIsCode19()
	{
		rejected(TOKEN, 1);
		rejected(CLASS, "4");
		rejected(UID, 1);
		rejected(MODULUS, 255L);
		rejected(LABEL, 1);
		rejected(START_DATE, "20240131");
		rejected(VALUE, "abc");
		// The typed boolean, int and long constructors refuse a string type at once, before any
		// toNative.
		assertEquals(19, assertThrows(CKR_Exception.class, () -> new CK_ATTRIBUTE(LABEL, true)).getRV());
		assertEquals(19, assertThrows(CKR_Exception.class, () -> new CK_ATTRIBUTE(LABEL, 1)).getRV());
		assertEquals(19, assertThrows(CKR_Exception.class, () -> new CK_ATTRIBUTE(LABEL, 1L)).getRV());
	}

	@Test
	void sizeQueryAndValuePassBuffers() throws CKR_Exception
	{
		CK_ATTRIBUTE a = toNative(VALUE, new byte[] {1, 2, 3});
		// The size query clears the buffer.
		CK_ATTRIBUTE.toNativeGetSize(new CK_ATTRIBUTE[] {a});
		assertNull(buffer(a)); // a size query carries no buffer
		CK_ATTRIBUTE.toNativeGetValue(new CK_ATTRIBUTE[] {a});
		// The size of 3 comes from the earlier toNative, so the value pass allocates new byte[3].
		assertArrayEquals(new byte[3], buffer(a)); // the value pass gets a fresh buffer of the size
		a.pValue = null;
		// Converting again with a null value resets the size to 0.
		CK_ATTRIBUTE.toNative(new CK_ATTRIBUTE[] {a});
		CK_ATTRIBUTE.toNativeGetValue(new CK_ATTRIBUTE[] {a});
		assertArrayEquals(new byte[0], buffer(a)); // a null value leaves no size from before
	}

	@Test
	void arraysStopAtFirstInvalidAndKnowFixedSizes() throws CKR_Exception
	{
		CK_ATTRIBUTE first = new CK_ATTRIBUTE(TOKEN, (Object)Boolean.TRUE), last = new CK_ATTRIBUTE(SIGN, (Object)Boolean.TRUE);
		// The middle entry carries a string for an int type.
		CK_ATTRIBUTE[] template = {first, new CK_ATTRIBUTE(CLASS, (Object)"4"), last};
		assertEquals(19, assertThrows(CKR_Exception.class, () -> CK_ATTRIBUTE.toNative(template)).getRV());
		// Conversion runs in order and stops at the bad entry: first was converted, last was never
		// reached and keeps its default false.
		assertTrue(first.getBooleanValue());
		assertFalse(last.getBooleanValue());

		// Sizes count as known for an empty array and for boolean, int and long types; a string
		// type's size stays unknown.
		assertTrue(CK_ATTRIBUTE.allKnownSizes(new CK_ATTRIBUTE[0]));
		assertTrue(CK_ATTRIBUTE.allKnownSizes(new CK_ATTRIBUTE[] {first, new CK_ATTRIBUTE(CLASS), new CK_ATTRIBUTE(UID)}));
		assertFalse(CK_ATTRIBUTE.allKnownSizes(new CK_ATTRIBUTE[] {first, new CK_ATTRIBUTE(LABEL)}));
	}

	private static CK_ATTRIBUTE toNative(CK_ATTRIBUTE a) throws CKR_Exception
	{
		CK_ATTRIBUTE.toNative(new CK_ATTRIBUTE[] {a});
		return a;
	}

	private static CK_ATTRIBUTE toNative(int type, Object value) throws CKR_Exception
	{
		return toNative(new CK_ATTRIBUTE(type, value));
	}

	private static CK_ATTRIBUTE fromNative(CK_ATTRIBUTE a) throws CKR_Exception
	{
		CK_ATTRIBUTE.fromNative(new CK_ATTRIBUTE[] {a});
		return a;
	}

	/** bufValue of a, as fromNative hands it over for a byte-array type */
	private static byte[] buffer(CK_ATTRIBUTE a) throws CKR_Exception
	{
		// fromNative under a byte-array type sets pValue to the buffer itself. The type is
		// restored afterwards, but pValue stays the buffer, replacing whatever value the caller
		// had there.
		int type = a.type;
		a.type = VALUE;
		fromNative(a);
		a.type = type;
		return (byte[])a.pValue;
	}

	private static void rejected(int type, Object value)
	{
		// The attribute is built through the Object constructor, so the refusal comes from
		// toNative.
		assertEquals(19, assertThrows(CKR_Exception.class, () -> toNative(type, value)).getRV());
	}
}
