/*
 * Runs the provider end to end: it registers the provider and opens its PKCS11 key store with the
 * PIN from the softtoken.pin system property (default 1234). It stores a generated AES key and an
 * RSA private key under two aliases, round-trips a message through AES/GCM, signs and verifies it
 * with SHA256withRSA, then prints the aliases.
 */
import com.evderex.provider.DYCryptoProvider;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.Signature;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Stores an AES key and an RSA key pair on the token, encrypts with AES/GCM and signs with
 * SHA256withRSA through the provider. The PIN is the stand-in token's (softtoken.pin).
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		DYCryptoProvider provider = new DYCryptoProvider();
		Security.addProvider(provider);

		// The provider's KeyStore service returns its one shared default-slot store. load must
		// come before any entry is set, because java.security.KeyStore refuses to work on an
		// unloaded store.
		KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
		keyStore.load(null, System.getProperty("softtoken.pin", "1234").toCharArray());

		// No init call is made, so the generator's default of 256 bits applies.
		SecretKey aes = KeyGenerator.getInstance("AES", provider).generateKey();
		keyStore.setKeyEntry("example-aes", aes, null, null);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
		generator.initialize(2048);
		KeyPair rsa = generator.generateKeyPair();
		// The entry holds only the private key, with no certificate chain.
		keyStore.setEntry("example-rsa", new DYCryptoProvider.KeyEntry(rsa.getPrivate()), null);
		System.out.println("stored keys: example-aes, example-rsa");

		byte[] message = "Hello, token".getBytes("UTF-8");
		GCMParameterSpec gcm = new GCMParameterSpec(128, new byte[12]);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", provider);
		cipher.init(Cipher.ENCRYPT_MODE, aes, gcm);
		// The 12 message bytes plus the 16-byte tag give 28 encrypted bytes.
		byte[] encrypted = cipher.doFinal(message);
		cipher.init(Cipher.DECRYPT_MODE, aes, gcm);
		System.out.println("AES/GCM: " + encrypted.length + " bytes encrypted, decrypted to \"" + new String(cipher.doFinal(encrypted), "UTF-8") + "\"");

		Signature signer = Signature.getInstance("SHA256withRSA", provider);
		signer.initSign(rsa.getPrivate());
		signer.update(message);
		// A 2048-bit RSA key gives a 256-byte signature.
		byte[] signature = signer.sign();
		Signature verifier = Signature.getInstance("SHA256withRSA", provider);
		verifier.initVerify(rsa.getPublic());
		verifier.update(message);
		System.out.println("SHA256withRSA: " + signature.length + "-byte signature, verified: " + verifier.verify(signature));

		System.out.println("aliases: " + Collections.list(keyStore.aliases()));
	}
}
