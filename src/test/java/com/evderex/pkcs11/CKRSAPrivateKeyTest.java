/*
 * Tests RSA private keys on the default slot: one generated on the token, and one made in the JDK
 * and imported from its CRT values. Signatures must verify on the token and with the JDK's
 * SHA256withRSA. PKCS #1 encryption must round-trip, and an AES key wrapped with the public key
 * must unwrap to the same value.
 */
package com.evderex.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;

import org.junit.jupiter.api.Test;

class CKRSAPrivateKeyTest
{
	/**
	 * Mechanism codes for raw PKCS #1 v1.5 and for SHA-256 with PKCS #1 v1.5.
	 */
	private static final int RSA_PKCS = 1, SHA256_RSA_PKCS = 0x40;
	private static final byte[] DATA = "CKRSAPrivateKeyTest data".getBytes(StandardCharsets.UTF_8);

	/**
	 * Builds a JDK public key from n and e and checks the signature over DATA, so token signatures
	 * are tested independently of the token's own verify.
	 */
	private static boolean jdkVerifies(BigInteger n, BigInteger e, byte[] signature) throws Exception
	{
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e)));
		s.update(DATA);
		return s.verify(signature);
	}

	/** P4: generate, public key, sign / verify, encrypt / decrypt, wrap */
	@Test
	void generateSignEncryptWrap() throws Exception
	{
		Slot slot = Slot.getDefault();
		CKRSAPrivateKey.generate(slot, "CKRSAPrivateKeyTest-gen", null, 2048);
		CKRSAPrivateKey key = CKRSAPrivateKey.find(slot, "CKRSAPrivateKeyTest-gen");
		assertEquals(2048, key.getBitSize());
		// A generated key has the public exponent 65537.
		assertEquals(BigInteger.valueOf(65537), key.getE());
		CKRSAPublicKey pub = key.getPublicKey();
		assertEquals(key.getN(), pub.getN());

		byte[] signature = key.sign(SHA256_RSA_PKCS, DATA);
		// A signature is as long as the modulus: 2048 bits is 256 bytes, the same as the
		// ciphertext below.
		assertEquals(256, signature.length);
		assertTrue(pub.verify(SHA256_RSA_PKCS, DATA, signature));
		assertTrue(jdkVerifies(key.getN(), key.getE(), signature));
		signature[10] ^= 1;
		assertFalse(pub.verify(SHA256_RSA_PKCS, DATA, signature));

		byte[] encrypted = pub.encrypt(RSA_PKCS, DATA);
		assertEquals(256, encrypted.length);
		assertArrayEquals(DATA, key.decrypt(RSA_PKCS, encrypted));

		CKSecretKey secret = CKSecretKey.generate(slot, "CKRSAPrivateKeyTest-secret", null, CKK.AES, 256);
		byte[] wrapped = pub.wrap(RSA_PKCS, secret);
		CKSecretKey copy = key.unwrap(CKSecretKey.class, new CK_MECHANISM(RSA_PKCS), wrapped,
			CKSecretKey.getUnwrapTemplate(null, new Policy().setToken(false), CKK.AES));
		assertArrayEquals(secret.getValue(), copy.getValue());
		copy.destroy();
		secret.destroy();
		pub.destroy();
		key.destroy();
	}

	/** P4: an imported CRT key signs what the JDK verifies with its public half */
	@Test
	void importCrt() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		RSAPrivateCrtKey k = (RSAPrivateCrtKey)g.generateKeyPair().getPrivate();
		// The eight CRT values are passed in the order n, e, d, p, q, dP, dQ, qInv.
		CKRSAPrivateKey key = CKRSAPrivateKey.create(Slot.getDefault(), "CKRSAPrivateKeyTest-crt", null, k.getModulus(),
			k.getPublicExponent(), k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(),
			k.getPrimeExponentQ(), k.getCrtCoefficient());
		CKRSAPrivateKey found = CKRSAPrivateKey.find(Slot.getDefault(), "CKRSAPrivateKeyTest-crt");
		assertEquals(k.getModulus(), found.getN());
		assertEquals(2048, found.getBitSize());
		// The JDK verifies with its own public half, which proves the token holds the private key
		// the JDK made.
		assertTrue(jdkVerifies(k.getModulus(), k.getPublicExponent(), found.sign(SHA256_RSA_PKCS, DATA)));
		assertTrue(CKRSAPrivateKey.list(Slot.getDefault()).stream().anyMatch(o -> o.getHandle() == key.getHandle()));
		key.destroy();
	}
}
