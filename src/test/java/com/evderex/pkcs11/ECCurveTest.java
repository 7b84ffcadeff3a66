/*
 * Tests ECCurve lookups and its DER point codec. A curve is found by name, bit size, encoded OID
 * or parameter spec. A point encoded with derEncodePoint must decode back unchanged, and malformed
 * input must be rejected with the exact IOException messages the tests check.
 */
package com.evderex.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ECCurveTest
{
	@Test
	void findByNameBitsOidAndSpec()
	{
		ECCurve p256 = ECCurve.find("secp256r1"), k1 = ECCurve.find("secp256k1");
		assertSame(p256, ECCurve.find(256)); // the first of the two 256-bit curves
		// The byte arrays are whole DER-encoded object identifiers, tag and length included, and
		// each must resolve to the same instance that was found by name.
		assertSame(p256, ECCurve.find(new byte[] {6, 8, 42, -122, 72, -50, 61, 3, 1, 7}));
		assertSame(k1, ECCurve.find(new byte[] {6, 5, 43, -127, 4, 0, 10}));
		ECParameterSpec spec = k1.getSpec(); // an equal spec of another form resolves by its order
		assertSame(k1, ECCurve.find(new ECParameterSpec(spec.getCurve(), spec.getGenerator(), spec.getOrder(), spec.getCofactor())));
		// getSize is the coordinate length in bytes: 521 bits round up to 66 bytes.
		assertEquals(66, ECCurve.find(521).getSize());
		// Only the names the class knows resolve. This other name for a 256-bit curve gives null,
		// as do a bit size and an OID with no matching curve.
		assertNull(ECCurve.find("prime256v1"));
		assertNull(ECCurve.find(255));
		assertNull(ECCurve.find(new byte[] {6, 1, 0}));
	}

	@Test
	void pointRoundTripsThroughDer() throws IOException
	{
		ECCurve p256 = ECCurve.find(256), p521 = ECCurve.find(521);
		ECPoint small = new ECPoint(BigInteger.ONE, BigInteger.valueOf(255));
		byte[] expected = new byte[67]; // 04 41 04 X Y, each coordinate left-padded to 32 bytes
		expected[0] = 4;
		// 65 is the content length: one format byte plus two 32-byte coordinates.
		expected[1] = 65;
		expected[2] = 4;
		// X = 1 sits in the last byte of its 32-byte field, at index 2 + 32 = 34. Y = 255 sits at
		// index 66 as the byte -1.
		expected[34] = 1;
		expected[66] = -1;
		assertArrayEquals(expected, p256.derEncodePoint(small));
		assertEquals(small, p256.derDecodePoint(expected));
		ECPoint g = p521.getSpec().getGenerator();
		byte[] der = p521.derEncodePoint(g);
		// For P-521 the content is 1 + 2 * 66 = 133 bytes, which is over 127. The header therefore
		// takes three bytes (tag, a length-of-length byte, the length) instead of two.
		assertEquals(3 + 1 + 2 * 66, der.length);
		assertEquals(g, p521.derDecodePoint(der));
	}

	@Test
	void pointErrors()
	{
		ECCurve p256 = ECCurve.find(256);
		byte[] der = p256.derEncodePoint(new ECPoint(BigInteger.ONE, BigInteger.TWO));
		byte[] compressed = der.clone();
		// Index 2 is the point format byte. Changing it from 4 to 2 marks a compressed point,
		// which decoding refuses.
		compressed[2] = 2;
		assertEquals("Only uncompressed point format supported",
			assertThrows(IOException.class, () -> p256.derDecodePoint(compressed)).getMessage());
		byte[] p384 = ECCurve.find(384).derEncodePoint(new ECPoint(BigInteger.ONE, BigInteger.TWO));
		// A P-384 point has 48-byte coordinates, so its length cannot fit the P-256 field.
		assertEquals("Point does not match field size", assertThrows(IOException.class, () -> p256.derDecodePoint(p384)).getMessage());
		assertEquals("DER format error",
			assertThrows(IOException.class, () -> p256.derDecodePoint(Arrays.copyOf(der, der.length - 1))).getMessage());
		// A coordinate of 2^256 needs 33 bytes, one more than the 32-byte field, and encoding ends
		// in an array index exception rather than an IOException.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> p256.derEncodePoint(new ECPoint(BigInteger.ONE.shiftLeft(256), BigInteger.ONE)));
	}
}
