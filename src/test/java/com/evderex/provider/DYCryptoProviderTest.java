/*
 * Tests DYCryptoProvider through the standard JCA classes, asking one shared provider instance for
 * KeyGenerator, Cipher, Signature, Mac, KeyFactory and SecretKeyFactory. Results are checked by
 * round trips (encrypt then decrypt, sign then verify, wrap then unwrap). Where a software
 * implementation exists, results are also compared with the JDK's default providers or
 * BouncyCastle on the same key bytes. The static helpers each get, init and run one primitive in a
 * single call. The tests for streams, AAD and reuse drive Cipher and Signature objects directly to
 * check their state across updates and re-inits.
 */
package com.evderex.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.jupiter.api.Test;

class DYCryptoProviderTest
{
	/**
	 * Passed explicitly to the getInstance calls meant to reach this provider, so it need not be
	 * registered; calls without it get the JDK's implementations for comparison.
	 */
	static final DYCryptoProvider PROVIDER = new DYCryptoProvider();
	/**
	 * 32 bytes is two AES blocks or four DESede blocks, so the NoPadding modes need no padding.
	 */
	static final byte[] DATA = "sixteen byte blk and some more..".getBytes();

	static javax.crypto.SecretKey generate(String algorithm) throws GeneralSecurityException
	{
		// Returns a key of the provider's default size. The tests below expect 32 bytes for AES,
		// Hmac, AESXTS and AESSIV, and 24 for DESede.
		return KeyGenerator.getInstance(algorithm, PROVIDER).generateKey();
	}

	static byte[] crypt(String transformation, int mode, Key key, AlgorithmParameterSpec spec, byte[] data) throws GeneralSecurityException
	{
		Cipher c = Cipher.getInstance(transformation, PROVIDER);
		// A null spec is passed through to init; ECB and the RSA and LIMA ciphers are given no
		// parameters here.
		c.init(mode, key, spec);
		return c.doFinal(data);
	}

	static byte[] sign(String algorithm, PrivateKey key, byte[] data) throws GeneralSecurityException
	{
		Signature s = Signature.getInstance(algorithm, PROVIDER);
		s.initSign(key);
		s.update(data);
		return s.sign();
	}

	static boolean verify(String algorithm, PublicKey key, byte[] data, byte[] signature) throws GeneralSecurityException
	{
		Signature s = Signature.getInstance(algorithm, PROVIDER);
		s.initVerify(key);
		s.update(data);
		return s.verify(signature);
	}

	static byte[] mac(String algorithm, Key key, byte[] data) throws GeneralSecurityException
	{
		javax.crypto.Mac mac = javax.crypto.Mac.getInstance(algorithm, PROVIDER);
		mac.init(key);
		return mac.doFinal(data);
	}

	@Test
	void symmetricCiphersRoundTrip() throws Exception
	{
		javax.crypto.SecretKey aes = generate("AES");
		IvParameterSpec iv16 = new IvParameterSpec(new byte[16]);
		// Each row is transformation, key and parameters. CCMParameterSpec takes the message
		// length first (DATA.length here), and XTS uses its own AESXTS key.
		Object[][] modes = {
			{"AES/ECB/NoPadding", aes, null}, {"AES/CBC/NoPadding", aes, iv16}, {"AES/CBC/PKCS5Padding", aes, iv16},
			{"AES/CTR/NoPadding", aes, iv16}, {"AES/OFB128/NoPadding", aes, iv16}, {"AES/CFB128/NoPadding", aes, iv16},
			{"AES/GCM/NoPadding", aes, new GCMParameterSpec(128, new byte[12])}, {"AES/CCM/NoPadding", aes, new CCMParameterSpec(DATA.length, new byte[12], 16)},
			{"AESXTS/XTS/NoPadding", generate("AESXTS"), iv16},
		};
		javax.crypto.SecretKey des = generate("DESede");
		IvParameterSpec iv8 = new IvParameterSpec(new byte[8]);
		Object[][] desModes = {{"DESede/ECB/NoPadding", des, null}, {"DESede/CBC/NoPadding", des, iv8}, {"DESede/OFB64/NoPadding", des, iv8}, {"DESede/CFB64/NoPadding", des, iv8}};
		for (Object[] mode : concat(modes, desModes))
		{
			String transformation = (String)mode[0];
			byte[] encrypted = crypt(transformation, Cipher.ENCRYPT_MODE, (Key)mode[1], (AlgorithmParameterSpec)mode[2], DATA);
			// Only the first DATA.length bytes are compared, because the AEAD modes append a tag
			// after the ciphertext.
			assertFalse(Arrays.equals(DATA, Arrays.copyOf(encrypted, DATA.length)), transformation);
			assertArrayEquals(DATA, crypt(transformation, Cipher.DECRYPT_MODE, (Key)mode[1], (AlgorithmParameterSpec)mode[2], encrypted), transformation);
		}
		// CBC matches the JDK on the same key bytes
		byte[] value = aes.getEncoded();
		// aes.getEncoded() is read after the loop has used the key, which the comment in
		// macsMatchSoftware gives as when a generated key has its value. The JDK must then produce
		// the same CBC ciphertext.
		assertArrayEquals(jdkEncrypt("AES/CBC/PKCS5Padding", value, iv16), crypt("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, aes, iv16, DATA));
	}

	static byte[] jdkEncrypt(String transformation, byte[] key, IvParameterSpec iv) throws GeneralSecurityException
	{
		Cipher c = Cipher.getInstance(transformation);
		// Builds the JDK's own key from the raw bytes, so only the key value is shared with the
		// provider's key object.
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), iv);
		return c.doFinal(DATA);
	}

	static Object[][] concat(Object[][] a, Object[][] b)
	{
		// Copies a into an array long enough for both arrays, then appends b after it.
		Object[][] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	@Test
	void gcmAuthenticatesItsAssociatedData() throws Exception
	{
		javax.crypto.SecretKey aes = generate("AES");
		GCMParameterSpec spec = new GCMParameterSpec(128, new byte[12]);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding", PROVIDER);
		c.init(Cipher.ENCRYPT_MODE, aes, spec);
		// The cipher reports, through getParameters, the 128-bit tag length it was set up with.
		assertEquals(128, c.getParameters().getParameterSpec(GCMParameterSpec.class).getTLen());
		c.updateAAD("header".getBytes());
		byte[] encrypted = c.doFinal(DATA);
		// Decryption reuses the same key and nonce. Each init resets the cipher, so updateAAD must
		// be called again after it and before doFinal.
		c.init(Cipher.DECRYPT_MODE, aes, spec);
		c.updateAAD("header".getBytes());
		assertArrayEquals(DATA, c.doFinal(encrypted));
		c.init(Cipher.DECRYPT_MODE, aes, spec);
		c.updateAAD("other".getBytes());
		// Different AAD must fail the tag check with AEADBadTagException rather than return
		// plaintext.
		assertThrows(AEADBadTagException.class, () -> c.doFinal(encrypted));
	}

	/** update with all the input, then doFinal() with none, as the Cipher streams end */
	@Test
	void aeadUpdateThenDoFinal() throws Exception
	{
		javax.crypto.SecretKey aes = generate("AES");
		// 41 bytes is not a block multiple; the output must be 41 + 16 tag bytes.
		byte[] message = Arrays.copyOf(DATA, 41);
		Object[][] modes = {{"AES/GCM/NoPadding", new GCMParameterSpec(128, new byte[12])}, {"AES/CCM/NoPadding", new CCMParameterSpec(41, new byte[12], 16)}};
		for (Object[] mode : modes)
		{
			Cipher c = Cipher.getInstance((String)mode[0], PROVIDER);
			c.init(Cipher.ENCRYPT_MODE, aes, (AlgorithmParameterSpec)mode[1]);
			byte[] encrypted = updateThenDoFinal(c, message);
			assertEquals(41 + 16, encrypted.length, (String)mode[0]);
			c.init(Cipher.DECRYPT_MODE, aes, (AlgorithmParameterSpec)mode[1]);
			assertArrayEquals(message, updateThenDoFinal(c, encrypted), (String)mode[0]);
		}
	}

	static byte[] updateThenDoFinal(Cipher c, byte[] in) throws GeneralSecurityException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Cipher.update can return null when no output results, so the part is written only when
		// present. doFinal() with no input then returns the rest.
		byte[] part = c.update(in);
		if (part != null)
			out.writeBytes(part);
		out.writeBytes(c.doFinal());
		return out.toByteArray();
	}

	/** CipherOutputStream and CipherInputStream, update(all) then doFinal(), and getOutputSize between updates, leave SunJCE's ciphertext */
	@Test
	void cipherStreams() throws Exception
	{
		javax.crypto.SecretKey aes = generate("AES");
		IvParameterSpec iv = new IvParameterSpec(new byte[16]);
		byte[] message = Arrays.copyOf(DATA, 41);
		for (String transformation : new String[] {"AES/CBC/PKCS5Padding", "AES/CTR/NoPadding"})
		{
			Cipher c = Cipher.getInstance(transformation, PROVIDER);
			c.init(Cipher.ENCRYPT_MODE, aes, iv);
			ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
			// Closing the stream at the end of the try block runs doFinal, which writes the last
			// bytes; the 41 bytes go in as 20 then 21.
			try (CipherOutputStream out = new CipherOutputStream(encrypted, c))
			{
				out.write(message, 0, 20);
				out.write(message, 20, 21);
			}
			// Cipher.getInstance without a provider gives the JDK's implementation, which serves
			// as the reference ciphertext.
			Cipher jdk = Cipher.getInstance(transformation);
			jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes.getEncoded(), "AES"), iv);
			assertArrayEquals(jdk.doFinal(message), encrypted.toByteArray(), transformation);
			// Re-init before each pass resets the cipher to the same key and IV, so each pass must
			// give the same bytes.
			c.init(Cipher.ENCRYPT_MODE, aes, iv);
			assertArrayEquals(encrypted.toByteArray(), updateThenDoFinal(c, message), transformation);
			c.init(Cipher.DECRYPT_MODE, aes, iv);
			assertArrayEquals(message, updateThenDoFinal(c, encrypted.toByteArray()), transformation);
			c.init(Cipher.DECRYPT_MODE, aes, iv);
			try (CipherInputStream in = new CipherInputStream(new ByteArrayInputStream(encrypted.toByteArray()), c))
			{
				assertArrayEquals(message, in.readAllBytes(), transformation);
			}
		}
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", PROVIDER);
		c.init(Cipher.ENCRYPT_MODE, aes, iv);
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		encrypted.writeBytes(c.update(message, 0, 20));
		// If the first update output one 16-byte block, 4 bytes remain buffered. With 21 more, 4 +
		// 21 = 25 bytes pad to 32, so the size must be at least 32.
		assertTrue(c.getOutputSize(21) >= 32);
		encrypted.writeBytes(c.update(message, 20, 21));
		encrypted.writeBytes(c.doFinal());
		assertArrayEquals(crypt("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, aes, iv, message), encrypted.toByteArray());
	}

	/** after doFinal a cipher serves the next message under the same init */
	@Test
	void ciphersServeASecondMessageWithoutInit() throws Exception
	{
		javax.crypto.SecretKey aes = generate("AES");
		IvParameterSpec iv = new IvParameterSpec(new byte[16]);
		Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding", PROVIDER);
		cbc.init(Cipher.ENCRYPT_MODE, aes, iv);
		// With no new init, the second doFinal must start again from the init IV, so both
		// ciphertexts are equal.
		assertArrayEquals(cbc.doFinal(DATA), cbc.doFinal(DATA));

		Cipher wrap = Cipher.getInstance("AES/WRAP/NoPadding", PROVIDER);
		wrap.init(Cipher.WRAP_MODE, aes);
		SecretKeySpec second = new SecretKeySpec(DATA, 16, 16, "AES");
		// The first wrap's result is discarded. Wrapping the second key after it must give the
		// same bytes as wrapping it right after init.
		wrap.wrap(new SecretKeySpec(DATA, 0, 16, "AES"));
		byte[] wrapped = wrap.wrap(second);
		wrap.init(Cipher.WRAP_MODE, aes);
		assertArrayEquals(wrap.wrap(second), wrapped);

		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", PROVIDER);
		rsa.initialize(2048);
		KeyPair pair = rsa.generateKeyPair();
		Cipher pkcs1 = Cipher.getInstance("RSA/ECB/PKCS1Padding", PROVIDER);
		pkcs1.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		byte[] encrypted = crypt("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, pair.getPublic(), null, DATA);
		// PKCS#1 encryption is randomized, but decrypting one ciphertext twice on the same object
		// must give the same plaintext.
		assertArrayEquals(pkcs1.doFinal(encrypted), pkcs1.doFinal(encrypted));

		KeyPair lima = KeyPairGenerator.getInstance("LIMA", PROVIDER).generateKeyPair();
		Cipher limaCipher = Cipher.getInstance("LIMA", PROVIDER);
		limaCipher.init(Cipher.DECRYPT_MODE, lima.getPrivate());
		encrypted = crypt("LIMA", Cipher.ENCRYPT_MODE, lima.getPublic(), null, DATA);
		// Two decryptions of the same ciphertext under one init must both recover DATA.
		assertArrayEquals(DATA, limaCipher.doFinal(encrypted));
		assertArrayEquals(DATA, limaCipher.doFinal(encrypted));
	}

	@Test
	void keyWrapMovesSecretRsaAndEcKeys() throws Exception
	{
		javax.crypto.SecretKey kek = generate("AES");
		javax.crypto.SecretKey aes = generate("AES");
		Cipher wrap = Cipher.getInstance("AES/WRAP/NoPadding", PROVIDER);
		wrap.init(Cipher.WRAP_MODE, kek);
		// AES/WRAP/NoPadding wraps the 32-byte AES key, whose length is a multiple of 8 bytes.
		byte[] wrapped = wrap.wrap(aes);
		wrap.init(Cipher.UNWRAP_MODE, kek);
		Key unwrapped = wrap.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
		// The unwrapped key is checked by use, without reading its bytes: it must decrypt what the
		// original key encrypted.
		assertArrayEquals(DATA, crypt("AES/ECB/NoPadding", Cipher.DECRYPT_MODE, unwrapped, null, crypt("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, aes, null, DATA)));

		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", PROVIDER);
		rsa.initialize(2048);
		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", PROVIDER);
		ec.initialize(new ECGenParameterSpec("secp384r1"));
		Object[][] pairs = {{rsa.generateKeyPair(), "RSA", "SHA256withRSA"}, {ec.generateKeyPair(), "EC", "SHA256withECDSA"}};
		// The padded wrap mode is used for the private keys, whose encoded lengths need not be
		// multiples of 8.
		Cipher padded = Cipher.getInstance("AES/WRAP/PKCS5Padding", PROVIDER);
		for (Object[] pair : pairs)
		{
			KeyPair keys = (KeyPair)pair[0];
			padded.init(Cipher.WRAP_MODE, kek);
			byte[] wrappedKey = padded.wrap(keys.getPrivate());
			padded.init(Cipher.UNWRAP_MODE, kek);
			PrivateKey copy = (PrivateKey)padded.unwrap(wrappedKey, (String)pair[1], Cipher.PRIVATE_KEY);
			// The unwrapped private key must sign data that the original public key verifies.
			assertTrue(verify((String)pair[2], keys.getPublic(), DATA, sign((String)pair[2], copy, DATA)));
		}

		Cipher siv = Cipher.getInstance("AESSIV/SIV/NoPadding", PROVIDER);
		javax.crypto.SecretKey sivKey = generate("AESSIV");
		// SIV wraps with its own AESSIV key.
		siv.init(Cipher.WRAP_MODE, sivKey);
		byte[] sivWrapped = siv.wrap(aes);
		siv.init(Cipher.UNWRAP_MODE, sivKey);
		Key sivCopy = siv.unwrap(sivWrapped, "AES", Cipher.SECRET_KEY);
		assertArrayEquals(DATA, crypt("AES/ECB/NoPadding", Cipher.DECRYPT_MODE, sivCopy, null, crypt("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, aes, null, DATA)));
	}

	@Test
	void macsMatchSoftware() throws Exception
	{
		// a generated key has its value once it is on the token, after its first use
		javax.crypto.SecretKey hmac = generate("Hmac");
		// One generated Hmac key serves all four digests; its bytes are read only after the first
		// token MAC has used it.
		for (String algorithm : new String[] {"HmacSHA1", "HmacSHA256", "HmacSHA384", "HmacSHA512"})
		{
			byte[] tokenMac = mac(algorithm, hmac, DATA);
			javax.crypto.Mac sw = javax.crypto.Mac.getInstance(algorithm);
			sw.init(new SecretKeySpec(hmac.getEncoded(), algorithm));
			assertArrayEquals(sw.doFinal(DATA), tokenMac, algorithm);
		}
		javax.crypto.SecretKey aes = generate("AES");
		byte[] tokenCmac = mac("AESCMAC", aes, DATA);
		// BouncyCastle's CMAC over the same key bytes is the reference; its 16-byte output is one
		// AES block.
		CMac cmac = new CMac(AESEngine.newInstance());
		cmac.init(new KeyParameter(aes.getEncoded()));
		cmac.update(DATA, 0, DATA.length);
		byte[] expected = new byte[16];
		cmac.doFinal(expected, 0);
		assertArrayEquals(expected, tokenCmac);
		byte[] nonce = "twelve bytes".getBytes();
		Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
		// GMAC equals GCM over empty plaintext with the message as AAD. The JDK's doFinal() with
		// no input then returns just the 16-byte tag, using the 12-byte nonce.
		gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes.getEncoded(), "AES"), new GCMParameterSpec(128, nonce));
		gcm.updateAAD(DATA);
		javax.crypto.Mac gmac = javax.crypto.Mac.getInstance("AESGMAC", PROVIDER);
		// The same nonce reaches GMAC as an IvParameterSpec.
		gmac.init(aes, new IvParameterSpec(nonce));
		assertArrayEquals(gcm.doFinal(), gmac.doFinal(DATA));
		// GMAC takes no nonce of its own choosing
		assertThrows(GeneralSecurityException.class, () -> mac("AESGMAC", aes, DATA));
	}

	@Test
	void secretKeyFactoriesImportAndGeneratorsGenerate() throws Exception
	{
		byte[] value = new byte[32];
		Arrays.fill(value, (byte)7);
		Object[][] kinds = {{"AES", "AES"}, {"AESXTS", "AES"}, {"AESSIV", "AES"}, {"DESede", "DESede"}, {"Hmac", "Hmac"}};
		for (Object[] kind : kinds)
		{
			// DESede takes 24 bytes of material; the other kinds take all 32.
			byte[] material = kind[0].equals("DESede") ? Arrays.copyOf(value, 24) : value;
			javax.crypto.SecretKeyFactory factory = javax.crypto.SecretKeyFactory.getInstance((String)kind[0], PROVIDER);
			javax.crypto.SecretKey imported = factory.generateSecret(new KeyFactorySpec(new SecretKeySpec(material, (String)kind[1]), null));
			((DYKey)imported).save();
			// save() runs before getEncoded for both imported and generated keys, and the imported
			// bytes must come back unchanged.
			assertArrayEquals(material, imported.getEncoded(), (String)kind[0]);
			DYKey generated = (DYKey)generate((String)kind[0]);
			generated.save();
			assertEquals(kind[0].equals("DESede") ? 24 : 32, generated.getEncoded().length, (String)kind[0]);
		}
		// a spec of an algorithm a factory does not know is refused
		assertThrows(GeneralSecurityException.class,
			() -> javax.crypto.SecretKeyFactory.getInstance("AES", PROVIDER).generateSecret(new SecretKeySpec(value, "RC4")));
	}

	@Test
	void rsaKeysSignDecryptAndImport() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", PROVIDER);
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		// NONEwithRSA signs DATA without a digest, while the others hash it first. A changed
		// message must fail verification under each.
		for (String algorithm : new String[] {"NONEwithRSA", "SHA1withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA"})
		{
			byte[] signature = sign(algorithm, pair.getPrivate(), DATA);
			assertTrue(verify(algorithm, pair.getPublic(), DATA, signature), algorithm);
			assertFalse(verify(algorithm, pair.getPublic(), "other".getBytes(), signature), algorithm);
		}
		for (String padding : new String[] {"NoPadding", "PKCS1Padding", "OAEPPadding", "OAEPWithSHA-256AndMGF1Padding"})
		{
			// With NoPadding the input must be the full 256 bytes of a 2048-bit modulus; leading
			// zero bytes keep its value below the modulus.
			byte[] plain = padding.equals("NoPadding") ? new byte[256] : DATA;
			plain[plain.length - 1] = 1;
			String transformation = "RSA/ECB/" + padding;
			assertArrayEquals(plain, crypt(transformation, Cipher.DECRYPT_MODE, pair.getPrivate(), null,
				crypt(transformation, Cipher.ENCRYPT_MODE, pair.getPublic(), null, plain)), transformation);
		}
		// a secret key wrapped in software (PKCS#1) or on the token (OAEP), unwrapped on the token
		DYKey aes = (DYKey)generate("AES");
		// save() runs before the wraps so that aes.getEncoded() has a value to compare with.
		aes.save();
		for (String padding : new String[] {"PKCS1Padding", "OAEPWithSHA-256AndMGF1Padding"})
		{
			Cipher rsa = Cipher.getInstance("RSA/ECB/" + padding, PROVIDER);
			rsa.init(Cipher.WRAP_MODE, pair.getPublic());
			byte[] wrapped = rsa.wrap(aes);
			rsa.init(Cipher.UNWRAP_MODE, pair.getPrivate());
			// Unwrapping under each padding must give a key with the same value as aes.
			assertArrayEquals(aes.getEncoded(), rsa.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded(), padding);
		}

		KeyFactory factory = KeyFactory.getInstance("RSA", PROVIDER);
		// SunRsaSign creates the foreign pair, so the keys come in through their PKCS#8 and X.509
		// encodings.
		KeyPairGenerator sw = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		sw.initialize(2048);
		KeyPair foreign = sw.generateKeyPair();
		PrivateKey imported = factory.generatePrivate(new PKCS8EncodedKeySpec(foreign.getPrivate().getEncoded()));
		PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(foreign.getPublic().getEncoded()));
		assertTrue(verify("SHA256withRSA", publicKey, DATA, sign("SHA256withRSA", imported, DATA)));
		// getKeySpec must return a modulus and exponent from which the JDK's factory rebuilds a
		// key equal to the foreign public key.
		assertEquals(foreign.getPublic(), KeyFactory.getInstance("RSA").generatePublic(factory.getKeySpec(publicKey, RSAPublicKeySpec.class)));
	}

	@Test
	void ecKeysSignWithEcdsaAndSchnorr() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", PROVIDER);
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair pair = generator.generateKeyPair();
		for (String algorithm : new String[] {"SHA1withECDSA", "SHA256withECDSA", "SHA384withECDSA", "SHA512withECDSA"})
			assertTrue(verify(algorithm, pair.getPublic(), DATA, sign(algorithm, pair.getPrivate(), DATA)), algorithm);
		byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(DATA);
		// NONEwithECDSA is given the software-computed SHA-256 digest itself as the data.
		assertTrue(verify("NONEwithECDSA", pair.getPublic(), digest, sign("NONEwithECDSA", pair.getPrivate(), digest)));
		// one object verifies, then signs
		Signature ecdsa = Signature.getInstance("SHA256withECDSA", PROVIDER);
		// initSign after initVerify switches the same object to signing.
		ecdsa.initVerify(pair.getPublic());
		ecdsa.initSign(pair.getPrivate());
		ecdsa.update(DATA);
		assertTrue(verify("SHA256withECDSA", pair.getPublic(), DATA, ecdsa.sign()));

		generator.initialize(new ECGenParameterSpec("secp256k1"));
		KeyPair k1 = generator.generateKeyPair();
		// Schnorr on secp256k1 signs the 32-byte digest into 64 bytes, and verifying that
		// signature against DATA instead must fail.
		byte[] signature = sign("Schnorr", k1.getPrivate(), digest);
		assertEquals(64, signature.length);
		assertTrue(verify("Schnorr", k1.getPublic(), digest, signature));
		assertFalse(verify("Schnorr", k1.getPublic(), DATA, signature));
		// a message under 32 bytes; one object signs, then verifies twice
		byte[] shortMessage = Arrays.copyOf(digest, 20);
		Signature schnorr = Signature.getInstance("Schnorr", PROVIDER);
		schnorr.initSign(k1.getPrivate());
		schnorr.update(shortMessage);
		byte[] shortSignature = schnorr.sign();
		schnorr.initVerify(k1.getPublic());
		// Verifying twice on one object shows that each verify leaves it ready for the next
		// message.
		for (int n = 0; n < 2; n++)
		{
			schnorr.update(shortMessage);
			assertTrue(schnorr.verify(shortSignature));
		}
	}

	@Test
	void eddsaKeysSign() throws Exception
	{
		// The generator is used without initialize, so its default parameters apply.
		KeyPair pair = KeyPairGenerator.getInstance("EdDSA", PROVIDER).generateKeyPair();
		byte[] signature = sign("EdDSA", pair.getPrivate(), DATA);
		assertTrue(verify("EdDSA", pair.getPublic(), DATA, signature));
		assertFalse(verify("EdDSA", pair.getPublic(), "other".getBytes(), signature));
	}

	@Test
	void limaKeysEncryptAndWrap() throws Exception
	{
		KeyPair pair = KeyPairGenerator.getInstance("LIMA", PROVIDER).generateKeyPair();
		byte[] encrypted = crypt("LIMA", Cipher.ENCRYPT_MODE, pair.getPublic(), null, DATA);
		// LIMACipher.getEncSize gives the ciphertext length for a plaintext length, here 32.
		assertEquals(LIMACipher.getEncSize(DATA.length), encrypted.length);
		assertArrayEquals(DATA, crypt("LIMA", Cipher.DECRYPT_MODE, pair.getPrivate(), null, encrypted));

		Cipher lima = Cipher.getInstance("LIMA", PROVIDER);
		lima.init(Cipher.WRAP_MODE, pair.getPublic());
		// Wraps the first 16 bytes of DATA as an AES key; unwrapping must return exactly those
		// bytes.
		byte[] wrapped = lima.wrap(new SecretKeySpec(DATA, 0, 16, "AES"));
		lima.init(Cipher.UNWRAP_MODE, pair.getPrivate());
		assertArrayEquals(Arrays.copyOf(DATA, 16), lima.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded());
	}
}
