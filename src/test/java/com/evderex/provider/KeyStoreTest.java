/*
 * Tests the provider's "PKCS11" KeyStore on the token's default slot. Each test opens a store
 * through load with a PIN, writes entries of several kinds, and reads them back through the
 * standard KeyStore API, using selfSigned for the certificates. The provider is registered once
 * before the tests, and the default slot is logged out once after them.
 */
package com.evderex.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.evderex.pkcs11.CKRSAPublicKey;
import com.evderex.pkcs11.Slot;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyStoreTest
{
	static final DYCryptoProvider PROVIDER = new DYCryptoProvider();

	@BeforeAll
	static void register()
	{
		// addProvider puts the provider last in preference order, so a lookup that names no
		// provider, such as the verifier's below, tries the JDK's providers first.
		Security.addProvider(PROVIDER);
	}

	@AfterAll
	static void logout()
	{
		// Runs once, after both tests: a wrong PIN makes load throw, so load logs in to the
		// default slot, and this ends that login.
		Slot.getDefault().logout();
	}

	static java.security.KeyStore load(String pin) throws Exception
	{
		java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS11", PROVIDER);
		// No stream is read: the password carries the PIN, or the JSON SO form that the second
		// test passes.
		ks.load(null, pin.toCharArray());
		return ks;
	}

	static X509Certificate selfSigned(KeyPair pair, String name) throws Exception
	{
		X500Name subject = new X500Name("CN=" + name);
		Date now = new Date();
		// Issuer and subject are the same name and the serial is 1. The validity lasts 86400000
		// ms, which is 24 × 60 × 60 × 1000, one day. The pair's private key signs with
		// SHA256withRSA, so pair must be RSA.
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.ONE, now,
			new Date(now.getTime() + 86400000L), subject, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
	}

	@Test
	void storesFindsAndDeletesEntries() throws Exception
	{
		java.security.KeyStore ks = load("1234");

		// a foreign RSA key with its chain
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		rsa.initialize(2048);
		KeyPair foreign = rsa.generateKeyPair();
		X509Certificate cert = selfSigned(foreign, "KeyStoreTest");
		ks.setKeyEntry("KeyStoreTest.rsa", foreign.getPrivate(), null, new Certificate[] {cert});
		assertTrue(ks.isKeyEntry("KeyStoreTest.rsa"));
		assertArrayEquals(new Certificate[] {cert}, ks.getCertificateChain("KeyStoreTest.rsa"));
		assertEquals(cert, ks.getCertificate("KeyStoreTest.rsa"));
		assertEquals("KeyStoreTest.rsa", ks.getCertificateAlias(cert));
		assertTrue(ks.getEntry("KeyStoreTest.rsa", null) instanceof java.security.KeyStore.PrivateKeyEntry);
		Signature signer = Signature.getInstance("SHA256withRSA", PROVIDER);
		// The provider signs with the key it read back, and the JDK verifier checks that signature
		// against the stored certificate, so the test passes only if the stored key matches that
		// certificate.
		signer.initSign((PrivateKey)ks.getKey("KeyStoreTest.rsa", null));
		signer.update(new byte[] {1, 2, 3});
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(cert);
		verifier.update(new byte[] {1, 2, 3});
		assertTrue(verifier.verify(signer.sign()));
		// a renewed certificate replaces the key's own
		X509Certificate renewed = selfSigned(foreign, "KeyStoreTest renewed");
		ks.setCertificateEntry("KeyStoreTest.rsa", renewed);
		assertEquals(renewed, ks.getCertificate("KeyStoreTest.rsa"));

		// a provider key with no chain, and a software secret key
		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", PROVIDER);
		ec.initialize(256);
		ks.setEntry("KeyStoreTest.ec", new DYCryptoProvider.KeyEntry(ec.generateKeyPair().getPrivate()), null);
		assertTrue(ks.getEntry("KeyStoreTest.ec", null) instanceof DYCryptoProvider.KeyEntry);
		assertNull(ks.getCertificateChain("KeyStoreTest.ec"));
		ks.setKeyEntry("KeyStoreTest.aes", new SecretKeySpec(new byte[16], "AES"), null, null);
		assertTrue(ks.getEntry("KeyStoreTest.aes", null) instanceof java.security.KeyStore.SecretKeyEntry);
		Key aes = ks.getKey("KeyStoreTest.aes", null);
		assertArrayEquals(new byte[16], aes.getEncoded());

		// a certificate alone
		ks.setCertificateEntry("KeyStoreTest.cert", selfSigned(rsa.generateKeyPair(), "KeyStoreTest.cert"));
		assertTrue(ks.isCertificateEntry("KeyStoreTest.cert"));
		assertFalse(ks.isKeyEntry("KeyStoreTest.cert"));

		// The test checks containsAll rather than equality because the token may hold other
		// aliases: the .ec, .aes and .cert entries here and KeyStoreTest.trusted are never
		// deleted.
		List<String> aliases = Collections.list(ks.aliases());
		assertTrue(aliases.containsAll(List.of("KeyStoreTest.rsa", "KeyStoreTest.ec", "KeyStoreTest.aes", "KeyStoreTest.cert")));

		ks.deleteEntry("KeyStoreTest.rsa");
		assertFalse(ks.containsAlias("KeyStoreTest.rsa"));
		assertNull(ks.getCertificateAlias(cert));
	}

	@Test
	void loadRefusesWrongPinAndTakesTheSoForm() throws Exception
	{
		// A wrong PIN must make load throw ProviderException.
		assertThrows(ProviderException.class, () -> load("4321"));
		// The SO form is a JSON object that gives the user "so" and a PIN. It is kept as a char
		// array so that load and the PasswordProtection below get the same value.
		char[] so = "{\"username\":\"so\",\"password\":\"1234\"}".toCharArray();
		java.security.KeyStore ks = load(new String(so));
		// in an SO session a trusted certificate entry gets a trusted public key beside it
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		rsa.initialize(2048);
		ks.setEntry("KeyStoreTest.trusted", new java.security.KeyStore.TrustedCertificateEntry(selfSigned(rsa.generateKeyPair(), "KeyStoreTest.trusted")),
			new java.security.KeyStore.PasswordProtection(so));
		assertTrue(ks.isCertificateEntry("KeyStoreTest.trusted"));
		assertNotNull(CKRSAPublicKey.find(Slot.getDefault(), "KeyStoreTest.trusted"));
		// Loads again with the plain user PIN after the SO login, because the other test shares
		// the default slot.
		load("1234");
	}
}
