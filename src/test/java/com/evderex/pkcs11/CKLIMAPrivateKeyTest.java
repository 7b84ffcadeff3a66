/*
 * Generates a CKLIMAPrivateKey pair and encrypts messages of 1, 32 and 96 bytes with the public
 * key. Each ciphertext must be longer than its message and must decrypt back with the private key.
 */
package com.evderex.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CKLIMAPrivateKeyTest
{
	/** P7: generate, public key value, encrypt with the public key and decrypt, up to 96 bytes */
	@Test
	void generateEncryptDecrypt() throws CKException
	{
		Slot slot = Slot.getDefault();
		CKLIMAPrivateKey.generate(slot, "CKLIMAPrivateKeyTest-key", null);
		CKLIMAPrivateKey key = (CKLIMAPrivateKey)CKObject.find(slot, CK_OBJECT_CLASS.PRIVATE_KEY, 0x80007107, "CKLIMAPrivateKeyTest-key");
		assertNotNull(key);
		CKLIMAPublicKey pub = key.getPublicKey();
		assertArrayEquals(key.getPublicKeyValue(), pub.getValue());
		for (int length : new int[] {1, 32, 96})
		{
			byte[] message = new byte[length];
			Arrays.fill(message, (byte)length);
			byte[] encrypted = pub.encrypt(message);
			assertTrue(encrypted.length > length);
			assertArrayEquals(message, key.decrypt(encrypted));
		}
		// 97 bytes is one past the largest length tested, and encrypt refuses it with a
		// CKException.
		assertThrows(CKException.class, () -> pub.encrypt(new byte[97]));
		pub.destroy();
		key.destroy();
	}
}
