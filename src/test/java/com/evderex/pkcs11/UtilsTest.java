/*
 * Pins down the byte formats in Utils. These are 9-byte ids that hold a uid, names that show an id
 * as text or hex and parse back, BigInteger to fixed-width bytes, and big-endian uid bytes.
 */
package com.evderex.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class UtilsTest
{
	@Test
	void idHoldsTheUidAfterAZeroByte()
	{
		// An id is a zero byte followed by the uid as 8 big-endian bytes: 258 = 0x0102, so the id
		// ends in 1, 2.
		byte[] id = Utils.uid2id(258);
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 1, 2}, id);
		assertEquals(258, Utils.id2uid(id));
		assertEquals(-2, Utils.id2uid(Utils.uid2id(-2)));
		// Anything other than a 9-byte id that starts with 0, here 8 bytes or a first byte of 1,
		// gives uid 0.
		assertEquals(0, Utils.id2uid(Arrays.copyOfRange(id, 1, 9)));
		id[0] = 1;
		assertEquals(0, Utils.id2uid(id));
	}

	@Test
	void namesArePrintableTextOrHex()
	{
		assertEquals("My key-1 (test)", Utils.id2name("My key-1 (test)".getBytes(StandardCharsets.UTF_8)));
		// The underscore is not among the characters kept as text, so these bytes are shown as
		// hex.
		assertEquals("0x6b65795f31", Utils.id2name("key_1".getBytes(StandardCharsets.UTF_8)));
		assertEquals("0x01ab", Utils.id2name(new byte[] {1, (byte)0xAB}));
		// An empty id shows as 0x and 18 zeros, i.e. nine zero bytes, not as an empty name.
		assertEquals("0x000000000000000000", Utils.id2name(new byte[0]));
		assertArrayEquals(new byte[] {1, (byte)0xAB}, Utils.name2id("0x01ab"));
		assertArrayEquals(new byte[] {1, (byte)0xAB}, Utils.name2id("0x01AB"));
		// A trailing odd hex digit is dropped, and non-hex digits give a zero byte. A single digit
		// after 0x, however, is taken as plain text.
		assertArrayEquals(new byte[] {1}, Utils.name2id("0x01a"));
		assertArrayEquals(new byte[] {0}, Utils.name2id("0xzz"));
		assertArrayEquals("0x1".getBytes(StandardCharsets.UTF_8), Utils.name2id("0x1"));
		assertArrayEquals("My key".getBytes(StandardCharsets.UTF_8), Utils.name2id("My key"));
		// null gives an empty id.
		assertArrayEquals(new byte[0], Utils.name2id(null));
		byte[] id = Utils.uid2id(-2);
		// uid2id(-2) starts with a zero byte, so its name is hex, and parsing that name gives the
		// id back.
		assertArrayEquals(id, Utils.name2id(Utils.id2name(id)));
	}

	@Test
	void bigIntToSizedBytes()
	{
		// Size 0 means minimal unsigned length: 255 needs no sign byte, and zero needs no bytes at
		// all.
		assertArrayEquals(new byte[] {-1}, Utils.bigInt2Bytes(BigInteger.valueOf(255), 0));
		assertArrayEquals(new byte[0], Utils.bigInt2Bytes(BigInteger.ZERO, 0));
		assertArrayEquals(new byte[] {0x7F}, Utils.bigInt2Bytes(BigInteger.valueOf(127), 1));
		assertArrayEquals(new byte[] {-1}, Utils.bigInt2Bytes(BigInteger.valueOf(255), 1));
		// A positive size left-pads with zeros. A value that does not fit, such as 65535 in one
		// byte, gives null.
		assertArrayEquals(new byte[] {0, 0, 0, 1}, Utils.bigInt2Bytes(BigInteger.ONE, 4));
		assertNull(Utils.bigInt2Bytes(BigInteger.valueOf(65535), 1));
		BigInteger e = BigInteger.valueOf(65537);
		// bigIntByteSize(65537) is 3, the minimal length for 0x010001.
		assertArrayEquals(new byte[] {1, 0, 1}, Utils.bigInt2Bytes(e, Utils.bigIntByteSize(e)));
	}

	@Test
	void uidBytesAreBigEndian()
	{
		long uid = 0x01FF02FE03FD04FCL;
		byte[] bytes = Utils.uidToBytes(uid);
		assertArrayEquals(new byte[] {1, -1, 2, -2, 3, -3, 4, -4}, bytes);
		assertEquals(uid, Utils.bytesToUID(bytes));
		byte[] buf = new byte[11];
		Utils.uidToBytes(-2, buf, 2);
		assertEquals(-2, Utils.bytesToUID(buf, 2));
		// Writing at offset 2 fills buf[2..9] only, leaving bytes 0, 1 and 10 zero.
		assertEquals(0, buf[0] | buf[1] | buf[10]);
	}
}
