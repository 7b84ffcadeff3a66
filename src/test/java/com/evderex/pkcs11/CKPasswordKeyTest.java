/*
 * Generates a CKPasswordKey and turns a password into a verifier with encrypt. verify must accept
 * the same password and reject another, and the key must appear in the slot's list before it is
 * destroyed.
 */
package com.evderex.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CKPasswordKeyTest
{
	/** P9: generate, encrypt a password into a verifier, verify it; a wrong password fails */
	@Test
	void encryptAndVerify() throws CKException
	{
		Slot slot = Slot.getDefault();
		CKPasswordKey.generate(slot, "CKPasswordKeyTest-key", null);
		CKPasswordKey key = CKPasswordKey.find(slot, "CKPasswordKeyTest-key");
		assertNotNull(key);
		byte[] password = "CKPasswordKeyTest secret".getBytes(StandardCharsets.UTF_8);
		byte[] verifier = key.encrypt(password);
		assertTrue(key.verify(password, verifier));
		assertFalse(key.verify("CKPasswordKeyTest wrong".getBytes(StandardCharsets.UTF_8), verifier));
		assertTrue(CKPasswordKey.list(slot).stream().anyMatch(o -> o.getHandle() == key.getHandle()));
		key.destroy();
	}
}
