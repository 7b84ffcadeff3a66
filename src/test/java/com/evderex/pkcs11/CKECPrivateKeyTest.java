/*
 * Checks EC private keys on each curve in CURVES. A generated key is found by label, a scalar is
 * imported, and ECDSA signatures are checked on the token and after tampering. Two keys must agree
 * on an ECDH secret from either side. A second test checks a token signature with the JDK
 * verifier.
 */
package com.evderex.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECPublicKeySpec;

import org.junit.jupiter.api.Test;

class CKECPrivateKeyTest
{
	/**
	 * Mechanism code used for both sign and verify; the JDK test shows it matches SHA-256 ECDSA.
	 */
	private static final int ECDSA_SHA256 = 0x1044;
	private static final String[] CURVES = {"secp256r1", "secp384r1", "secp521r1", "secp256k1"};

	/** P5: generate and import on every curve, getPoint, ECDSA sign / verify, ECDH on both sides */
	@Test
	void generateImportSignAndEcdh() throws Exception
	{
		Slot slot = Slot.getDefault();
		byte[] data = "CKECPrivateKeyTest data".getBytes(StandardCharsets.UTF_8);
		// A key with sign on never derives, so the ECDH keys turn sign off
		Policy deriver = new Policy().setDerive(true);
		deriver.cka_sign = false;
		for (String name : CURVES)
		{
			ECCurve curve = ECCurve.find(name);
			String label = "CKECPrivateKeyTest-" + name;
			CKECPrivateKey.generate(slot, label, null, curve);
			CKECPrivateKey a = CKECPrivateKey.find(slot, label);
			assertNotNull(a, name);
			assertSame(curve, a.getCurve());
			// A random value of bits-1 bits plus one lies in [1, 2^(bits-1)], so it is never zero;
			// for secp256r1 that is at most 2^255.
			BigInteger s = new BigInteger(curve.getBits() - 1, new SecureRandom()).add(BigInteger.ONE);
			CKECPrivateKey b = CKECPrivateKey.create(slot, label + "-imported", deriver, curve, s);

			// The imported point is s times the generator
			java.security.spec.ECPoint g = curve.getSpec().getGenerator();
			// Importing the scalar 1 as a session object must give the generator itself. This
			// checks that create computes the public point from the scalar.
			CKECPrivateKey one = CKECPrivateKey.create(slot, null, new Policy().setToken(false), curve, BigInteger.ONE);
			assertEquals(g, one.getPoint(), name);
			one.destroy();

			byte[] signature = a.sign(ECDSA_SHA256, data);
			// The signature is r and s, each padded to the curve size; secp256r1 gives 2 * 32 = 64
			// bytes.
			assertEquals(2 * curve.getSize(), signature.length, name);
			CKECPublicKey pub = a.getPublicKey();
			assertEquals(a.getPoint(), pub.getPoint());
			assertTrue(pub.verify(ECDSA_SHA256, data, signature), name);
			// Flipping one bit in r must make verification fail.
			signature[3] ^= 1;
			assertFalse(pub.verify(ECDSA_SHA256, data, signature), name);

			CKECPrivateKey c = CKECPrivateKey.generate(slot, label + "-derive", deriver, curve);
			byte[] cb = c.ecdh(b.getPoint());
			// The shared secret is one curve size long, for example 48 bytes on secp384r1.
			assertEquals(curve.getSize(), cb.length, name);
			assertArrayEquals(cb, b.ecdh(c.getPoint()), name);
			c.destroy();
			pub.destroy();
			a.destroy();
			b.destroy();
		}
	}

	/** A token ECDSA signature verifies in the JDK against getPoint */
	@Test
	void signatureVerifiesInJdk() throws Exception
	{
		ECCurve curve = ECCurve.find("secp256r1");
		CKECPrivateKey key = CKECPrivateKey.generate(Slot.getDefault(), "CKECPrivateKeyTest-jdk", null, curve);
		byte[] data = "CKECPrivateKeyTest jdk".getBytes(StandardCharsets.UTF_8);
		// The P1363 format expects r and s concatenated, which is the layout sign returns, so no
		// DER conversion is needed.
		Signature s = Signature.getInstance("SHA256withECDSAinP1363Format");
		s.initVerify(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(key.getPoint(), curve.getSpec())));
		s.update(data);
		assertTrue(s.verify(key.sign(ECDSA_SHA256, data)));
		assertTrue(CKECPrivateKey.list(Slot.getDefault()).stream().anyMatch(o -> o.getHandle() == key.getHandle()));
		key.destroy();
	}
}
