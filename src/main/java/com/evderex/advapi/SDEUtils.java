package com.evderex.advapi;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Base64;

/**
 * Byte and string helpers of the searchable data encryption classes.
 */
final class SDEUtils
{
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private SDEUtils()
	{
	}

	/**
	 * The tweak of a derived session key: the UTF-8 bytes of the parameter, so the same
	 * parameter always derives the same key.
	 */
	static byte[] generateTweak(String tweak) throws UnsupportedEncodingException
	{
		return tweak.getBytes("UTF-8");
	}

	/**
	 * A one-way token as text (Base64).
	 */
	static String bytesToStringTP(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Upper-case hex, so two strings compare as their bytes do, unsigned.
	 */
	static String bytesToStringOP(byte[] data)
	{
		char[] text = new char[data.length * 2];
		for (int i = 0; i < data.length; i++)
		{
			text[i * 2] = HEX[(data[i] >> 4) & 0xF];
			text[i * 2 + 1] = HEX[data[i] & 0xF];
		}
		return new String(text);
	}

	/**
	 * The inverse of bytesToStringOP.
	 */
	static byte[] stringToBytesOP(String text)
	{
		byte[] data = new byte[text.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
		return data;
	}

	/**
	 * @return data followed by count bytes of value; data itself when count is not positive
	 */
	static byte[] addTailing(byte[] data, byte value, int count)
	{
		if (count <= 0)
			return data;
		byte[] result = Arrays.copyOf(data, data.length + count);
		Arrays.fill(result, data.length, result.length, value);
		return result;
	}

	/**
	 * @return data without its trailing bytes of value
	 */
	static byte[] removeTailing(byte[] data, byte value)
	{
		int length = data.length;
		while (length > 0 && data[length - 1] == value)
			length--;
		return Arrays.copyOf(data, length);
	}

	/**
	 * @return count bytes of value followed by data; data itself when count is not positive
	 */
	static byte[] addLeading(byte[] data, byte value, int count)
	{
		if (count <= 0)
			return data;
		byte[] result = new byte[count + data.length];
		Arrays.fill(result, 0, count, value);
		System.arraycopy(data, 0, result, count, data.length);
		return result;
	}

	/**
	 * Reverses data in place.
	 */
	static void reverseBytes(byte[] data)
	{
		for (int i = 0, j = data.length - 1; i < j; i++, j--)
		{
			byte b = data[i];
			data[i] = data[j];
			data[j] = b;
		}
	}
}
