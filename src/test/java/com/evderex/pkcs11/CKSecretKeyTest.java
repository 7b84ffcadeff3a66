package com.evderex.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class CKSecretKeyTest
{
	private static final int AES_SIV = 0x80007104, AES_XTS = 0x80007105;

	/** P3: generate every secret key type, find it, read its value */
	@Test
	void generateFindAndValue() throws CKException
	{
		Slot slot = Slot.getDefault();
		// {key type, bits asked, bytes made}: DES3 is always 192 bits
		int[][] types = {{CKK.AES, 128, 16}, {CKK.DES3, 128, 24}, {CKK.GENERIC_SECRET, 256, 32}, {AES_SIV, 512, 64}, {AES_XTS, 256, 32}};
		for (int[] t : types)
		{
			String name = "CKSecretKeyTest-gen-" + t[0];
			CKSecretKey key = CKSecretKey.generate(slot, name, null, t[0], t[1]);
			assertEquals(t[2], key.getValue().length);
			CKSecretKey found = CKSecretKey.find(slot, t[0], name);
			assertNotNull(found, name);
			assertEquals(t[0], found.getKeyType());
			assertEquals(t[2] * 8, found.getBitSize());
			assertArrayEquals(key.getValue(), found.getValue());
			assertTrue(CKSecretKey.list(slot, t[0]).stream().anyMatch(k -> k.getHandle() == key.getHandle()));
			key.destroy();
		}
	}

	/** P3: an imported key computes what the JDK computes with the same value, as far as its policy allows */
	@Test
	void createdKeysUseTheirValue() throws Exception
	{
		Slot slot = Slot.getDefault();
		byte[] value = new byte[16];
		Arrays.fill(value, (byte)7);
		byte[] iv = new byte[16];
		byte[] data = "CKSecretKeyTest plain text".getBytes(StandardCharsets.UTF_8);
		CKSecretKey aes = CKSecretKey.create(slot, "CKSecretKeyTest-aes", null, CKK.AES, value);
		assertArrayEquals(value, aes.getValue());
		Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(value, "AES"), new IvParameterSpec(iv));
		assertArrayEquals(jdk.doFinal(data), aes.encrypt(new CK_MECHANISM(0x1085, iv), data, 0));

		CKSecretKey hmac = CKSecretKey.create(slot, "CKSecretKeyTest-hmac", null, CKK.GENERIC_SECRET, value);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(value, "HmacSHA256"));
		assertArrayEquals(mac.doFinal(data), hmac.hmacSha256(data));

		// a key may do only what its policy allows
		Policy noSign = new Policy();
		noSign.cka_sign = false;
		CKSecretKey verifier = CKSecretKey.create(slot, "CKSecretKeyTest-nosign", noSign, CKK.GENERIC_SECRET, value);
		assertEquals(0x68, assertThrows(CKException.class, () -> verifier.hmacSha256(data)).getRV());
		aes.destroy();
		hmac.destroy();
		verifier.destroy();
	}

	/** P3: rekey makes a new key of the same type that names the old one as replaced */
	@Test
	void rekey() throws CKException
	{
		Slot slot = Slot.getDefault();
		CKSecretKey.generate(slot, "CKSecretKeyTest-rekey", null, CKK.AES, 256);
		// a key that was found knows its type only from the token
		CKSecretKey key = CKSecretKey.find(slot, "CKSecretKeyTest-rekey");
		CKSecretKey next = (CKSecretKey)key.rekey();
		assertNotEquals(key.getHandle(), next.getHandle());
		assertEquals(key.getUID(), next.getReplacedUID());
		assertEquals(CKK.AES, next.getKeyType());
		assertEquals(32, next.getValue().length);
		assertFalse(Arrays.equals(key.getValue(), next.getValue()));
		assertEquals(0, key.getReplacedUID());
		next.destroy();
		key.destroy();
	}

	/** P3: a wrapped key comes back through getUnwrapTemplate with its value and type */
	@Test
	void unwrapTemplate() throws CKException
	{
		Slot slot = Slot.getDefault();
		CKSecretKey kek = CKSecretKey.generate(slot, "CKSecretKeyTest-kek", null, CKK.AES, 256);
		CKSecretKey key = CKSecretKey.generate(slot, "CKSecretKeyTest-wrapped", null, CKK.DES3, 192);
		byte[] wrapped = kek.wrap(new CK_MECHANISM(0x2109), key, 0);
		assertEquals(32, wrapped.length);
		CKSecretKey copy = kek.unwrap(CKSecretKey.class, new CK_MECHANISM(0x2109), wrapped,
			CKSecretKey.getUnwrapTemplate("CKSecretKeyTest-unwrapped", null, CKK.DES3));
		assertArrayEquals(key.getValue(), copy.getValue());
		assertEquals(copy.getHandle(), CKSecretKey.find(slot, "CKSecretKeyTest-unwrapped").getHandle());
		assertEquals(CKK.DES3, copy.getKeyType());
		assertTrue(copy.getPolicy().cka_token);
		copy.destroy();
		key.destroy();
		kek.destroy();
	}

	/** P10: FPE keeps each character's class, or the caller's alphabet, and everything else, and decrypts back */
	@Test
	void formatPreservingEncryption() throws CKException
	{
		CKSecretKey key = CKSecretKey.generate(Slot.getDefault(), "CKSecretKeyTest-fpe", null, CKK.AES, 256);
		String plain = "4111-1111 1111 1111 abcXYZ.@";
		String enc = key.encryptStringFPE(plain, "0123456789");
		assertEquals(plain.length(), enc.length());
		assertNotEquals(plain, enc);
		for (int i = 0; i < plain.length(); i++)
		{
			char p = plain.charAt(i), c = enc.charAt(i);
			assertEquals(Character.isDigit(p), Character.isDigit(c));
			assertEquals(Character.isLowerCase(p), Character.isLowerCase(c));
			assertEquals(Character.isUpperCase(p), Character.isUpperCase(c));
			if (!Character.isLetterOrDigit(p))
				assertEquals(p, c);
		}
		assertEquals(plain, key.decryptStringFPE(enc, "0123456789"));

		// text wholly in the caller's alphabet stays in it
		CKSecretKey other = CKSecretKey.generate(Slot.getDefault(), null, new Policy().setToken(false), CKK.AES, 256);
		String abc = key.encryptStringFPE("abcabcabca", "abc");
		assertTrue(abc.matches("[abc]{10}"), abc);
		assertNotEquals(abc, other.encryptStringFPE("abcabcabca", "abc"));
		assertEquals("abcabcabca", key.decryptStringFPE(abc, "abc"));
		String hex = key.encryptStringFPE("DEADBEEF0042", "0123456789ABCDEF");
		assertTrue(hex.matches("[0-9A-F]{12}"), hex);
		assertEquals("DEADBEEF0042", key.decryptStringFPE(hex, "0123456789ABCDEF"));
		other.destroy();

		byte[] card = "4111111111111111".getBytes(StandardCharsets.UTF_8);
		byte[] cardEnc = key.encryptFPE(DYCK_FPE_PARAMS.DYCK_FPE_CREDIT_CARD, null, 0, card);
		assertTrue(new String(cardEnc, StandardCharsets.UTF_8).matches("[0-9]{16}"));
		assertArrayEquals(card, key.decryptFPE(DYCK_FPE_PARAMS.DYCK_FPE_CREDIT_CARD, null, cardEnc));
		key.destroy();
	}

	/** P10: SPE keeps the length and changes only the low bits of the little-endian value */
	@Test
	void smallPayloadEncryption() throws CKException
	{
		CKSecretKey key = CKSecretKey.generate(Slot.getDefault(), "CKSecretKeyTest-spe", null, CKK.AES, 256);
		byte[] plain = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte)0x88};
		byte[] enc = key.encryptSPE(plain, 20);
		assertEquals(plain.length, enc.length);
		assertFalse(Arrays.equals(plain, enc));
		assertArrayEquals(Arrays.copyOfRange(plain, 3, 8), Arrays.copyOfRange(enc, 3, 8));
		assertEquals(plain[2] & 0xF0, enc[2] & 0xF0);
		assertArrayEquals(plain, key.decryptSPE(enc, 20));
		key.destroy();
	}

	/** P10: OPE adds 4 bytes, keeps the unsigned order and decrypts back */
	@Test
	void orderPreservingEncryption() throws CKException
	{
		CKSecretKey key = CKSecretKey.generate(Slot.getDefault(), "CKSecretKeyTest-ope", null, CKK.AES, 256);
		byte[][] plain = {{0, 0, 0, 1}, {0, 0, 1, 0}, {0x7F, (byte)0xFF, (byte)0xFF, (byte)0xFF}, {(byte)0x80, 0, 0, 0}, {(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFE}};
		byte[] previous = null;
		for (byte[] p : plain)
		{
			byte[] enc = key.encryptOPE(p);
			assertEquals(p.length + 4, enc.length);
			if (previous != null)
				assertTrue(Arrays.compareUnsigned(previous, enc) < 0);
			assertArrayEquals(p, key.decryptOPE(enc));
			previous = enc;
		}
		CKException e = assertThrows(CKException.class, () -> key.decryptOPE(new byte[4]));
		assertEquals(0x41, e.getRV());
		key.destroy();
	}
}
