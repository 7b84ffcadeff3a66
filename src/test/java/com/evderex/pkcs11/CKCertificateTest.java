/*
 * Exercises certificate objects on the default slot. A private key is generated and self-signed on
 * the token through a borrowed session, and the JDK's X.509 factory parses the result. The parsed
 * certificate is then stored as a certificate object, looked up by label, by listing and by
 * handle, and compared with what was stored. Each test destroys the keys and certificates it made
 * at its end.
 */
package com.evderex.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.jupiter.api.Test;

class CKCertificateTest
{
	/**
	 * Borrows a session from the key's own slot, and the finally block returns it even when
	 * signing or parsing throws. The handle passed to DYC_SelfSignX509 must belong to that same
	 * slot. The JDK parses the returned DER, so malformed output surfaces here as a
	 * CertificateException.
	 */
	private static X509Certificate selfSign(CKPrivateKey key, String cn) throws Exception
	{
		Session session = key.getSlot().getSession();
		try
		{
			byte[] der = session.DYC_SelfSignX509(key.getHandle(), 30, cn.toCharArray(), null, 0);
			return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		}
		finally
		{
			key.getSlot().releaseSession(session);
		}
	}

	/** P11: DYC_SelfSignX509 for an EC and an RSA key; the certificate carries the key's public key */
	@Test
	void selfSignX509() throws Exception
	{
		Slot slot = Slot.getDefault();
		CKECPrivateKey ec = CKECPrivateKey.generate(slot, "CKCertificateTest-ec", null, ECCurve.find("secp384r1"));
		X509Certificate cert = selfSign(ec, "CKCertificateTest EC");
		// Verifying with the certificate's own public key proves the token key signed it.
		cert.verify(cert.getPublicKey());
		// The point inside the certificate must equal the point the token reports for the key.
		assertEquals(ec.getPoint(), ((ECPublicKey)cert.getPublicKey()).getW());
		assertTrue(cert.getSubjectX500Principal().getName().contains("CKCertificateTest EC"));

		CKRSAPrivateKey rsa = CKRSAPrivateKey.generate(slot, "CKCertificateTest-rsa", null, 2048);
		cert = selfSign(rsa, "CKCertificateTest RSA");
		cert.verify(cert.getPublicKey());
		assertEquals(rsa.getN(), ((RSAPublicKey)cert.getPublicKey()).getModulus());
		ec.destroy();
		rsa.destroy();
	}

	/** P11: create from DER, find, list, getX509; a certificate named like a key is paired by UID */
	@Test
	void createFindList() throws Exception
	{
		Slot slot = Slot.getDefault();
		String name = "CKCertificateTest-paired";
		CKECPrivateKey key = CKECPrivateKey.generate(slot, name, null, ECCurve.find("secp256r1"));
		X509Certificate x509 = selfSign(key, name);
		CKCertificate cert = CKCertificate.create(slot, name, null, x509.getEncoded());
		CKCertificate found = CKCertificate.find(slot, name);
		assertEquals(cert.getHandle(), found.getHandle());
		assertEquals(x509, found.getX509());
		assertArrayEquals(x509.getEncoded(), found.getValue());
		// The certificate's UID is the bitwise complement of the key's UID, which is how a
		// certificate labelled like a key is paired with it; for example, a key UID of 5 gives ~5,
		// which is -6.
		assertEquals(~key.getUID(), found.getUID());
		assertTrue(CKCertificate.list(slot).stream().anyMatch(c -> c.getHandle() == cert.getHandle()));

		// Three bytes are not a certificate, so create throws. The null find that follows shows
		// nothing was stored under that label.
		assertThrows(CertificateException.class, () -> CKCertificate.create(slot, "CKCertificateTest-bad", null, new byte[] {1, 2, 3}));
		assertNull(CKCertificate.find(slot, "CKCertificateTest-bad"));
		cert.destroy();
		key.destroy();
	}
}
