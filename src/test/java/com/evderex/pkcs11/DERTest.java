package com.evderex.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DERTest
{
	@Test
	void lengthFormsAtTheirBounds() throws IOException
	{
		assertArrayEquals(new byte[] {4, 127}, header(127));
		assertArrayEquals(new byte[] {4, (byte)0x81, (byte)0x80}, header(128));
		assertArrayEquals(new byte[] {4, (byte)0x81, (byte)0xFF}, header(255));
		assertArrayEquals(new byte[] {4, (byte)0x82, 1, 0}, header(256));
		assertArrayEquals(new byte[] {2, 2, 0, (byte)0x80}, DER.encode(BigInteger.valueOf(128)));
	}

	@Test
	void decodeRefusesMalformedInput()
	{
		byte[][] malformed = {
			{}, // nothing
			{2, 1, 0}, // another tag
			{4}, // no length
			{4, 2, 0}, // shorter than its length
			{4, 1, 0, 0}, // longer than its length
			{4, (byte)0x82, 1}, // length bytes missing
			{4, (byte)0x81, 2, 0}, // long form, shorter than its length
		};
		for (byte[] der : malformed)
			assertThrows(IOException.class, () -> DER.decode(DER.TAG_OCTETSTRING, der), Arrays.toString(der));
	}

	/** The header encode puts before content of the given length, checked to decode back */
	private static byte[] header(int length) throws IOException
	{
		byte[] content = new byte[length];
		Arrays.fill(content, (byte)0x5A);
		byte[] der = DER.encode(DER.TAG_OCTETSTRING, content);
		assertArrayEquals(content, DER.decode(DER.TAG_OCTETSTRING, der));
		return Arrays.copyOf(der, der.length - length);
	}
}
