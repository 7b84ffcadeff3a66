/*
 * Pins the CK_ATTRIBUTE constructors and accessors. Every mismatch between an attribute type and a
 * value form throws InvalidParameterException. toLong returns a long built from a long, and
 * returns 0 for the byte values tried here.
 */
package com.evderex.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import java.security.InvalidParameterException;

import org.junit.jupiter.api.Test;

/**
 * The form an attribute takes by its type: booleans and integers in intValue, the rest in value.
 */
class CK_ATTRIBUTETest
{
	/**
	 * Attribute code whose value the long constructor accepts, unlike TOKEN and CLASS.
	 */
	private static final int UID = 0x80007201;

	/**
	 * Each form is read back only through its own accessor. The long constructor is refused for
	 * boolean and integer types, and toLong fails on them.
	 */
	@Test
	void wrongFormIsRefused()
	{
		CK_ATTRIBUTE bool = new CK_ATTRIBUTE(CKA.TOKEN, true), integer = new CK_ATTRIBUTE(CKA.CLASS, 4),
			bytes = new CK_ATTRIBUTE(CKA.VALUE, new byte[] {1});
		assertTrue(bool.toBool());
		assertEquals(4, integer.toInt());
		assertArrayEquals(new byte[] {1}, bytes.getValue());

		assertThrows(InvalidParameterException.class, () -> new CK_ATTRIBUTE(CKA.TOKEN, new byte[1]));
		assertThrows(InvalidParameterException.class, () -> new CK_ATTRIBUTE(CKA.CLASS, new byte[1]));
		assertThrows(InvalidParameterException.class, () -> new CK_ATTRIBUTE(CKA.TOKEN, 1L));
		assertThrows(InvalidParameterException.class, () -> new CK_ATTRIBUTE(CKA.CLASS, 1L));
		assertThrows(InvalidParameterException.class, () -> new CK_ATTRIBUTE(CKA.TOKEN, 1));
		assertThrows(InvalidParameterException.class, () -> new CK_ATTRIBUTE(CKA.VALUE, 1));
		assertThrows(InvalidParameterException.class, () -> new CK_ATTRIBUTE(CKA.CLASS, true));
		assertThrows(InvalidParameterException.class, () -> new CK_ATTRIBUTE(CKA.VALUE, true));
		assertThrows(InvalidParameterException.class, bool::toInt);
		assertThrows(InvalidParameterException.class, bool::getValue);
		assertThrows(InvalidParameterException.class, bool::toLong);
		assertThrows(InvalidParameterException.class, integer::toBool);
		assertThrows(InvalidParameterException.class, integer::getValue);
		assertThrows(InvalidParameterException.class, integer::toLong);
		assertThrows(InvalidParameterException.class, bytes::toInt);
		assertThrows(InvalidParameterException.class, bytes::toBool);
	}

	@Test
	void toLongReadsOnlyEightBytes()
	{
		// The top bit survives, so 0x8000000000000001 comes back negative and unchanged.
		assertEquals(0x8000000000000001L, new CK_ATTRIBUTE(UID, 0x8000000000000001L).toLong());
		// A value built by uid2id from 5 reads back as 0 through toLong, not as 5.
		assertEquals(0, new CK_ATTRIBUTE(UID, Utils.uid2id(5)).toLong());
		// Three bytes give 0 rather than an exception.
		assertEquals(0, new CK_ATTRIBUTE(UID, new byte[] {1, 2, 3}).toLong());
	}
}
