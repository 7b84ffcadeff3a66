/*
 * Exercises a CKPRFKey. A derived key must equal the PRF output for the same tweak, and the output
 * must change with the counter or with the tweak. Authenticated encryption is rebuilt with the JDK
 * to pin its byte layout. Rekey must give a new UID that records the old one.
 */
package com.evderex.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class CKPRFKeyTest
{
	/**
	 * 16 bytes, the same length as the prefix that encrypt places before its ciphertext.
	 */
	private static final byte[] TWEAK = "CKPRFKeyTest twk".getBytes(StandardCharsets.UTF_8);

	/** P8: generate, derive, deterministic prf, authenticated encrypt / decrypt with a tweak, rekey */
	@Test
	void deriveEncryptRekey() throws Exception
	{
		Slot slot = Slot.getDefault();
		CKPRFKey.generate(slot, "CKPRFKeyTest-key", null);
		CKPRFKey key = CKPRFKey.find(slot, "CKPRFKeyTest-key");
		assertNotNull(key);
		assertEquals(key.getHandle(), CKPRFKey.find(slot, key.getUID()).getHandle());

		CKSecretKey derived = key.derive(0, TWEAK, CKK.AES, 256);
		assertEquals(CKK.AES, derived.getKeyType());
		assertEquals(32, derived.getValue().length);
		assertArrayEquals(derived.getValue(), key.derive(0, TWEAK, CKK.AES, 256).getValue());
		// The derived AES value equals prf(TWEAK, 32), and deriving again gives the same bytes, so
		// the output is deterministic.
		assertArrayEquals(derived.getValue(), key.prf(TWEAK, 32));
		assertFalse(Arrays.equals(key.prf(TWEAK, 32), key.prf(1, TWEAK, 32)));
		assertFalse(Arrays.equals(key.prf(TWEAK, 32), key.prf("other".getBytes(), 32)));
		derived.destroy();

		byte[] aad = "CKPRFKeyTest aad".getBytes(StandardCharsets.UTF_8);
		byte[] plain = "CKPRFKeyTest plain".getBytes(StandardCharsets.UTF_8);
		byte[] encrypted = key.encrypt(aad, plain);
		// The layout is a 16-byte prefix, a ciphertext as long as the plaintext, then a 12-byte
		// tag; the 18-byte plaintext gives 16 + 18 + 12 = 46.
		assertEquals(16 + plain.length + 12, encrypted.length);
		assertArrayEquals(plain, key.decrypt(aad, encrypted));
		assertThrows(CKException.class, () -> key.decrypt("wrong aad".getBytes(), encrypted));
		// 27 bytes is one short of 28, which is the size of an empty message (16 prefix bytes plus
		// 12 tag bytes).
		assertThrows(CKException.class, () -> key.decrypt(aad, new byte[27]));
		// the GCM key and IV are AES-ECB of the counter blocks 0, 1 and 2 under the tweak's key
		byte[] blocks = new byte[48];
		blocks[31] = 1;
		blocks[47] = 2;
		Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
		// The first 16 ciphertext bytes serve as the tweak, and prf of them gives the 32-byte AES
		// key for the ECB step.
		ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.prf(Arrays.copyOf(encrypted, 16), 32), "AES"));
		byte[] keyAndIv = ecb.doFinal(blocks);
		Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
		// Bytes 0-31 of the ECB output are the GCM key and bytes 32-47 the IV; a 96-bit tag
		// matches the 12-byte tail.
		gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 32, "AES"), new GCMParameterSpec(96, keyAndIv, 32, 16));
		gcm.updateAAD(aad);
		assertArrayEquals(plain, gcm.doFinal(encrypted, 16, encrypted.length - 16));

		CKPRFKey next = key.rekey();
		// The new key records the old UID as replaced, which is how a caller links the two
		// generations.
		assertEquals(key.getUID(), next.getReplacedUID());
		assertNotEquals(key.getUID(), next.getUID());
		assertFalse(Arrays.equals(key.prf(TWEAK, 32), next.prf(TWEAK, 32)));
		next.destroy();
		key.destroy();
	}
}
