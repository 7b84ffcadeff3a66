/*
 * Exercises Session, the handle for PKCS#11 operations on a slot, against the default slot. Each
 * test generates its keys on the token, runs operations both single-part and in parts, and
 * destroys the keys at the end. Sessions come from Slot.getSession or from a key's *Init methods
 * and go back through Slot.releaseSession. That call keeps a finished session open for reuse but
 * closes one whose operation is still pending, as the second test checks.
 */
package com.evderex.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SessionTest
{
	/**
	 * DATA is 44 bytes, which is not a block multiple, so the part splits below fall inside
	 * blocks; padded, it fills three 16-byte blocks.
	 */
	private static final byte[] DATA = "SessionTest data, longer than two AES blocks".getBytes(StandardCharsets.UTF_8);
	/**
	 * An all-zero IV shared by every call, so that separate encryptions of DATA compare equal.
	 */
	private static final byte[] IV = new byte[16];

	/** P13: single-part (with a length query) and multi-part encrypt / decrypt give the same bytes */
	@Test
	void singleAndMultiPartEncryption() throws CKException
	{
		Slot slot = Slot.getDefault();
		CKSecretKey key = CKSecretKey.generate(slot, "SessionTest-aes", null, CKK.AES, 256);
		CK_MECHANISM cbcPad = new CK_MECHANISM(0x1085, IV);
		byte[] single = Session.encrypt(cbcPad, key, DATA, 0);
		// The 44 bytes of DATA pad to the next multiple of 16, which is 48.
		assertEquals(48, single.length);
		assertArrayEquals(DATA, Session.decrypt(cbcPad, key, single, 0));

		Session session = key.encryptInit(cbcPad);
		// 64 bytes leaves room beyond the 48 of ciphertext, so no part hits a too-small buffer. n
		// carries the write offset across the updates and the final.
		byte[] out = new byte[64];
		int n = session.encryptUpdate(DATA, 0, 20, out, 0);
		n += session.encryptUpdate(DATA, 20, DATA.length - 20, out, n);
		n += session.encryptFinal(out, n);
		// The session is released only after encryptFinal has ended the operation.
		slot.releaseSession(session);
		assertArrayEquals(single, Arrays.copyOf(out, n));

		session = key.decryptInit(cbcPad);
		byte[] plain = new byte[64];
		// 17 is one byte past the first 16-byte block, so the split falls inside a block; the two
		// parts and the final must still give back all 44 bytes.
		n = session.decryptUpdate(single, 0, 17, plain, 0);
		n += session.decryptUpdate(single, 17, single.length - 17, plain, n);
		n += session.decryptFinal(plain, n);
		slot.releaseSession(session);
		assertArrayEquals(DATA, Arrays.copyOf(plain, n));

		byte[] aad = "SessionTest aad".getBytes(StandardCharsets.UTF_8);
		// GCM with a 12-byte zero nonce, the AAD and a 128-bit tag. The output is the 44
		// ciphertext bytes plus a 16-byte tag, 60 in all.
		byte[] gcm = key.encrypt(new CK_GCM_PARAMS(new byte[12], aad, 128), DATA, 0);
		assertEquals(DATA.length + 16, gcm.length);
		assertArrayEquals(DATA, key.decrypt(new CK_GCM_PARAMS(new byte[12], aad, 128), gcm, 0));
		// Different AAD (a single zero byte) must fail the tag check, which surfaces as
		// CKException.
		assertThrows(CKException.class, () -> key.decrypt(new CK_GCM_PARAMS(new byte[12], new byte[1], 128), gcm, 0));
		key.destroy();
	}

	/**
	 * A too small buffer gives CKR_BUFFER_TOO_SMALL and, like a length query, leaves the operation
	 * open: the retry succeeds, and a session released before it is closed rather than pooled
	 */
	@Test
	void bufferTooSmallAndLengthQueryKeepOperationOpen() throws CKException
	{
		Slot slot = Slot.getDefault();
		CKSecretKey key = CKSecretKey.generate(slot, "SessionTest-small", null, CKK.AES, 128);
		CK_MECHANISM cbcPad = new CK_MECHANISM(0x1085, IV);
		Session session = slot.getSession();
		session.encryptInit(cbcPad, key);
		// 16 bytes is less than the 48 needed; getRV carries the error code named in the javadoc.
		CKException e = assertThrows(CKException.class, () -> session.encrypt(DATA, 0, DATA.length, new byte[16], 0));
		assertEquals(0x150, e.getRV());
		byte[] out = new byte[48];
		// The retry runs on the same session with no new encryptInit, so it must complete the
		// operation left open by the failure.
		assertEquals(48, session.encrypt(DATA, 0, DATA.length, out, 0));
		assertArrayEquals(Session.encrypt(cbcPad, key, DATA, 0), out);
		slot.releaseSession(session);
		// The operation has finished, so release keeps the session open for reuse.
		assertTrue(session.isValid());

		Session tooSmall = slot.getSession();
		tooSmall.encryptInit(cbcPad, key);
		assertThrows(CKException.class, () -> tooSmall.encrypt(DATA, 0, DATA.length, new byte[16], 0));
		slot.releaseSession(tooSmall);
		// Released with its failed operation still pending, this session is closed instead.
		assertFalse(tooSmall.isValid());
		Session query = slot.getSession();
		query.encryptInit(cbcPad, key);
		// A null output buffer asks only for the length, 48, and leaves the operation pending, so
		// the release below closes this session too.
		assertEquals(48, query.encrypt(DATA, 0, DATA.length, null, 0));
		slot.releaseSession(query);
		assertFalse(query.isValid());
		key.destroy();
	}

	/** P13: multi-part sign / verify equals single-part; a wrong MAC fails */
	@Test
	void multiPartSignVerify() throws CKException
	{
		Slot slot = Slot.getDefault();
		CKSecretKey key = CKSecretKey.generate(slot, "SessionTest-hmac", null, CKK.GENERIC_SECRET, 256);
		CK_MECHANISM hmac = new CK_MECHANISM(0x251);
		// signInit on the key returns a session with the operation already started. The 10 / rest
		// split must give the same MAC as the one-shot calls.
		Session session = key.signInit(hmac);
		session.signUpdate(DATA, 0, 10);
		session.signUpdate(DATA, 10, DATA.length - 10);
		byte[] mac = session.signFinal(0);
		slot.releaseSession(session);
		// The MAC from the mechanism named hmac must equal both the key's own hmacSha256 and the
		// single-part sign.
		assertArrayEquals(key.hmacSha256(DATA), mac);
		assertArrayEquals(mac, key.sign(hmac, DATA, 0));

		session = key.verifyInit(hmac);
		session.verifyUpdate(DATA, 0, 5);
		session.verifyUpdate(DATA, 5, DATA.length - 5);
		assertTrue(session.verifyFinal(mac));
		// verifyFinal ended the previous operation, so the same session can start a new verify
		// before it is released.
		session.verifyInit(hmac, key);
		session.verifyUpdate(DATA, 0, DATA.length);
		// Flipping the lowest bit of the first byte gives a wrong MAC. Both verifyFinal and verify
		// report it as false, not as an exception.
		mac[0] ^= 1;
		assertFalse(session.verifyFinal(mac));
		assertFalse(key.verify(hmac, DATA, mac));
		slot.releaseSession(session);
		key.destroy();
	}

	/** P13: wrap a private key through Session (length query) and unwrap it through CKKey */
	@Test
	void wrapUnwrapPrivateKey() throws CKException
	{
		Slot slot = Slot.getDefault();
		CKSecretKey kek = CKSecretKey.generate(slot, "SessionTest-kek", null, CKK.AES, 256);
		CKECPrivateKey key = CKECPrivateKey.generate(slot, "SessionTest-ec", null, ECCurve.find("secp256r1"));
		CK_MECHANISM kwp = new CK_MECHANISM(0x210A);
		Session session = slot.getSession();
		// Session.wrap takes the mechanism, the wrapping key kek and the key being wrapped.
		byte[] wrapped = session.wrap(kwp, kek, key, 0);
		slot.releaseSession(session);
		// The unwrap template labels the new key SessionTest-unwrapped, so find by that label
		// returns the same handle. An equal getPoint shows that the same key material came back.
		CKECPrivateKey copy = kek.unwrap(CKECPrivateKey.class, kwp, wrapped, CKECPrivateKey.getUnwrapTemplate("SessionTest-unwrapped", null));
		assertEquals(key.getPoint(), copy.getPoint());
		assertEquals(copy.getHandle(), CKECPrivateKey.find(slot, "SessionTest-unwrapped").getHandle());
		// Changing one byte of the wrapped blob must make unwrap fail with CKException rather than
		// produce a key.
		wrapped[5] ^= 1;
		assertThrows(CKException.class, () -> kek.unwrap(CKECPrivateKey.class, kwp, wrapped, CKECPrivateKey.getUnwrapTemplate(null, null)));
		// Destroying copy, key and kek removes the three token objects this test created.
		copy.destroy();
		key.destroy();
		kek.destroy();
	}

	/** P13: generateRandom through the slot and into a range of a caller's buffer */
	@Test
	void generateRandom() throws CKException
	{
		Slot slot = Slot.getDefault();
		byte[] a = slot.generateRandom(32), b = slot.generateRandom(32);
		assertEquals(32, a.length);
		// The two calls must differ and neither may be all zero; with 32 random bytes, either
		// outcome is practically impossible.
		assertFalse(Arrays.equals(a, b));
		assertFalse(Arrays.equals(new byte[32], a));
		byte[] buffer = new byte[48];
		Session session = slot.getSession();
		// Fills the 32 bytes from offset 8, buffer[8..39]. The zero checks on 0..7 and 40..47 show
		// that nothing outside that range is written.
		session.generateRandom(buffer, 8, 32);
		slot.releaseSession(session);
		assertArrayEquals(new byte[8], Arrays.copyOf(buffer, 8));
		assertArrayEquals(new byte[8], Arrays.copyOfRange(buffer, 40, 48));
		assertFalse(Arrays.equals(new byte[32], Arrays.copyOfRange(buffer, 8, 40)));
	}
}
