/*
 * Generates an EdDSA key pair on the default slot and finds the private key by class and label. It
 * checks that the key's public value matches the public key object. A signature made on the token
 * must verify on the token and in the JDK as Ed25519, and must fail once a bit is flipped.
 */
package com.evderex.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;

class CKEDDSAPrivateKeyTest
{
	/** P6: generate, public key value, sign on the token, verify on the token and in the JDK */
	@Test
	void generateSignVerify() throws Exception
	{
		Slot slot = Slot.getDefault();
		CKEDDSAPrivateKey.generate(slot, "CKEDDSAPrivateKeyTest-key", null);
		CKEDDSAPrivateKey key = (CKEDDSAPrivateKey)CKObject.find(slot, CK_OBJECT_CLASS.PRIVATE_KEY, -1, "CKEDDSAPrivateKeyTest-key");
		assertNotNull(key);
		byte[] value = key.getPublicKeyValue();
		CKEDDSAPublicKey pub = key.getPublicKey();
		assertArrayEquals(value, pub.getValue());

		byte[] data = "CKEDDSAPrivateKeyTest data".getBytes(StandardCharsets.UTF_8);
		byte[] signature = key.sign(new CK_MECHANISM(0x80007E81), data, 0);
		// Ed25519 signatures are always 64 bytes.
		assertEquals(64, signature.length);
		assertTrue(pub.verify(data, signature));
		Signature jdk = Signature.getInstance("Ed25519");
		// Parsing through X509EncodedKeySpec means getPublicKeyValue returns an encoded
		// SubjectPublicKeyInfo rather than the raw key bytes.
		jdk.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(value)));
		jdk.update(data);
		assertTrue(jdk.verify(signature));
		signature[0] ^= 1;
		assertFalse(pub.verify(data, signature));
		pub.destroy();
		key.destroy();
	}
}
