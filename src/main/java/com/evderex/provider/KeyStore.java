/*
 * Exposes the keys and certificates on a PKCS#11 token slot as a Java KeyStore, using each
 * object's label as its alias. Lookups query the token on demand and cache what they find in a
 * table of Entry objects, each pairing a key with its certificate or holding a certificate alone.
 * A private key and its certificate are linked by UID: the certificate carries the bitwise
 * complement of the key's UID, and a certificate whose complement resolves to an object counts as
 * bound to a key. Writes first log in according to the password text, then drop the cached alias
 * before creating or destroying token objects.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKA;
import com.evderex.pkcs11.CKCertificate;
import com.evderex.pkcs11.CKECPrivateKey;
import com.evderex.pkcs11.CKEDDSAPrivateKey;
import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKKey;
import com.evderex.pkcs11.CKLIMAPrivateKey;
import com.evderex.pkcs11.CKObject;
import com.evderex.pkcs11.CKRSAPrivateKey;
import com.evderex.pkcs11.CKSecretKey;
import com.evderex.pkcs11.CK_ATTRIBUTE;
import com.evderex.pkcs11.CK_OBJECT_CLASS;
import com.evderex.pkcs11.Slot;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.crypto.spec.SecretKeySpec;

public final class KeyStore extends KeyStoreSpi {
	Slot slot = null;
	/**
	 * Set only after a successful SO login and cleared on logout or before any new login, so it
	 * tells whether later writes may also create trusted public keys.
	 */
	private boolean loggedInSO = false;
	/**
	 * Cache from alias to Entry, filled lazily by the find methods and replaced wholesale by
	 * engineAliases; an entry with a null key is a certificate-only entry.
	 */
	private Hashtable<String, Entry> map = new java.util.Hashtable<String, Entry>();
	
	private synchronized void removeMapAlias(String alias) {
		map.remove(alias);
	}

	public KeyStore(Slot slot) {
		this.slot = slot;
	}

	public Slot getSlot() {
		return slot;
	}
	
	void register(Key key, String alias) {
	}

	/**
	 * Relabels the token object behind a DYKey. Both the old and the new alias are dropped from
	 * the cache so the next lookup re-reads the token under the new labels. Null arguments and an
	 * unchanged label return without effect; a non-DYKey key throws from getPkcs11Key.
	 */
	synchronized void setAlias(Key key, String alias) throws KeyStoreException {
		if (alias == null) return;
		if (key == null) return;
		try {
			CKKey pkcs11Key = getPkcs11Key(key);
			if (pkcs11Key == null) return;
			String oldAlias = pkcs11Key.getName();
			if (alias.equals(oldAlias)) return;
			pkcs11Key.setName(alias);
			removeMapAlias(oldAlias);
			removeMapAlias(alias);
		} catch (CKException e) {
			throw new KeyStoreException(e);
		}
	}
			
	/**
	 * A cached entry counts only if it holds a key, so a cached certificate-only alias answers
	 * null without querying the token; otherwise private keys are tried before secret keys.
	 */
	private synchronized Entry findKeyEntry(String alias) {
		Entry entry = map.get(alias);
		if (entry != null) return entry.key != null ? entry : null;
		entry = findPrivateKeyEntry(alias);
		if (entry != null) return entry;
		return findSecretKeyEntry(alias);
	}

	/**
	 * Order of lookup is cache, then key objects, then standalone certificates, so a label shared
	 * by a key and a certificate resolves to the key.
	 */
	private synchronized Entry findAnyEntry(String alias) {
		Entry entry = map.get(alias);
		if (entry != null) return entry;
		entry = findKeyEntry(alias);
		if (entry != null) return entry;
		return findCertEntry(alias);
	}

	private synchronized Entry findSecretKeyEntry(String alias) {
		if (!isValidAlias(alias)) return null;
		Entry entry = map.get(alias);
		// A cached entry qualifies only as a secret key with no certificate attached.
		if (entry != null) return entry.cert == null && entry.key instanceof SecretKey ? entry : null;
		CKSecretKey pkcs11SecretKey = CKSecretKey.find(slot, alias);
		if (pkcs11SecretKey == null) return null;
		entry = new Entry(new SecretKey(pkcs11SecretKey));
		map.put(alias, entry);
		return entry;
	}
	
	private synchronized Entry findPrivateKeyEntry(String alias) {
		if (!isValidAlias(alias)) return null;
		Entry entry = map.get(alias);
		if (entry != null) return entry.key instanceof PrivateKey ? entry : null;
		// private key object of any key type
		CKObject object = slot.findObject(CK_OBJECT_CLASS.PRIVATE_KEY, -1, alias);
		if (object == null) return null;
		DYKey dyadicKey;
		// Wraps the token object in the provider class for its key type; an unrecognised type
		// returns null and is not cached.
		if (object instanceof CKRSAPrivateKey) dyadicKey = new RSAPrivateKey((CKRSAPrivateKey)object);
		else if (object instanceof CKECPrivateKey) dyadicKey = new ECPrivateKey((CKECPrivateKey)object);
		else if (object instanceof CKLIMAPrivateKey) dyadicKey = new LIMAPrivateKey((CKLIMAPrivateKey)object);
		else if (object instanceof CKEDDSAPrivateKey) dyadicKey = new EDDSAPrivateKey((CKEDDSAPrivateKey)object);
		else return null;
		long uid;
		try {
			// Without a readable UID the paired certificate cannot be located, so the alias is
			// treated as absent rather than cached half-built.
			uid = object.getUID();
		} catch (CKException e) {
			return null;
		}
		entry = new Entry(dyadicKey);
		// The certificate is the object whose UID is the complement of the key's; null here leaves
		// a key entry without a chain.
		entry.cert = CKCertificate.find(slot, ~uid);
		map.put(alias, entry);
		return entry;
	}
	
	private synchronized Entry findCertEntry(String alias) {
		if (!isValidAlias(alias)) return null;
		Entry entry = map.get(alias);
		// A cached entry counts as a certificate entry only when it holds no key.
		if (entry != null) return entry.key == null ? entry : null;
		CKCertificate pkcs11Cert = CKCertificate.find(slot, alias);
		if (pkcs11Cert == null) return null;
		long uid;
		try {
			uid = pkcs11Cert.getUID();
		} catch (CKException e) {
			return null;
		}
		// a certificate bound to a key is not a standalone certificate entry
		if (0 != slot.findObjectHandle(~uid)) return null;
		entry = new Entry(null);
		entry.cert = pkcs11Cert;
		map.put(alias, entry);
		return entry;
	}

	/**
	 * Maps the entry's shape onto the standard entry classes; the protection parameter is not
	 * consulted. A private key without a certificate becomes a DYCryptoProvider.KeyEntry, since a
	 * PrivateKeyEntry needs a chain.
	 */
	public java.security.KeyStore.Entry engineGetEntry(String alias, java.security.KeyStore.ProtectionParameter param) {
		Entry entry = findAnyEntry(alias);
		if (entry == null) return null;
		if (entry.key == null) return new java.security.KeyStore.TrustedCertificateEntry(getX509(entry));
		if (entry.key instanceof SecretKey) return new java.security.KeyStore.SecretKeyEntry((SecretKey)entry.key);
		if (!(entry.key instanceof PrivateKey)) return null;
		if (entry.cert == null) return new DYCryptoProvider.KeyEntry((PrivateKey)entry.key);
		return new java.security.KeyStore.PrivateKeyEntry((PrivateKey)entry.key, getChain(entry));
	}

	/**
	 * Logs in with the given password before the lookup, so a null or empty password ends an SO
	 * session; a login failure surfaces as ProviderException.
	 */
	public Key engineGetKey(String alias, char[] password) throws ProviderException {
		try {
			login(password);
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
		Entry entry = findKeyEntry(alias);
		return entry == null ? null : entry.key;
	}

	/**
	 * Token read errors and parse errors both yield null, so callers cannot tell a missing
	 * certificate from an unreadable one.
	 */
	private X509Certificate getX509(Entry entry) {
		if (entry == null) return null;
		if (entry.cert == null) return null;
		try {
			return entry.cert.getX509();
		} catch (CKException e) {
			return null;
		} catch (CertificateException e) {
			return null;
		}
	}
	
	/**
	 * If the leaf certificate is missing, the result is null. The walk stops
	 * when no issuer is found, on a read error, or at a self-signed certificate.
	 */
	private X509Certificate[] getChain(Entry entry) {
		if (entry == null) return null;
		X509Certificate cert = getX509(entry);
		if (cert == null) return null;
		// A self-signed leaf is its own complete chain and skips the token search.
		if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) return new X509Certificate[] {cert};
		java.util.ArrayList<X509Certificate> list = new java.util.ArrayList<X509Certificate>();
		list.add(cert);
		for (;;) {
			// token certificate whose subject is the current issuer
			CKCertificate pkcs11Cert = slot.findObject(CKCertificate.class, new CK_ATTRIBUTE[] {
				new CK_ATTRIBUTE(CKA.TOKEN, true),
				new CK_ATTRIBUTE(CKA.CLASS, CK_OBJECT_CLASS.CERTIFICATE),
				new CK_ATTRIBUTE(CKA.SUBJECT, cert.getIssuerX500Principal().getEncoded())});
			if (pkcs11Cert == null) break;
			try {
				cert = pkcs11Cert.getX509();
			} catch (CKException e) {
				break;
			} catch (CertificateException e) {
				break;
			}
			list.add(cert);
			// Each step replaces cert with the issuer just found, so the next search asks for that
			// certificate's issuer.
			if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) break;
		}
		return list.toArray(new X509Certificate[list.size()]);
	}
	
	/**
	 * Only private key entries yield a chain; other aliases and keys with no certificate give
	 * null.
	 */
	public Certificate[] engineGetCertificateChain(String alias) {
		return getChain(findPrivateKeyEntry(alias));
	}

	public boolean engineContainsAlias(String alias) {
      	return findAnyEntry(alias) != null;
	}

	public boolean engineIsKeyEntry(String alias) {
		return findKeyEntry(alias) != null;
	}

	public boolean engineIsCertificateEntry(String alias) {
		return findCertEntry(alias) != null;
	}

	public Certificate engineGetCertificate(String alias) {
		return getX509(findAnyEntry(alias));
	}

	public int engineSize() {
		return 0;
	}

	/**
	 * Matches the token certificate whose DER encoding equals the given certificate's and returns
	 * that object's label.
	 */
	public String engineGetCertificateAlias(Certificate cert) {
		byte[] value;
		try {
			value = cert.getEncoded();
		} catch (CertificateEncodingException e) {
			return null;
		}
		// token certificate with the same encoded value
		CKCertificate pkcs11Cert = slot.findObject(CKCertificate.class, new CK_ATTRIBUTE[] {
			new CK_ATTRIBUTE(CKA.TOKEN, true),
			new CK_ATTRIBUTE(CKA.CLASS, CK_OBJECT_CLASS.CERTIFICATE),
			new CK_ATTRIBUTE(CKA.VALUE, value)});
		if (pkcs11Cert == null) return null;
		try {
			return pkcs11Cert.getName();
		} catch (CKException e) {
			return null;
		}
	}

	/**
	 * Same type dispatch as findPrivateKeyEntry, extended to secret keys.
	 */
	private Key newKey(CKObject object) {
		if (object instanceof CKRSAPrivateKey) return new RSAPrivateKey((CKRSAPrivateKey)object);
		else if (object instanceof CKECPrivateKey) return new ECPrivateKey((CKECPrivateKey)object);
		else if (object instanceof CKLIMAPrivateKey) return new LIMAPrivateKey((CKLIMAPrivateKey)object);
		else if (object instanceof CKEDDSAPrivateKey) return new EDDSAPrivateKey((CKEDDSAPrivateKey)object);
		else if (object instanceof CKSecretKey) return new SecretKey((CKSecretKey)object);
		else return null;
	}
	
	/**
	 * Rebuilds the cache from a full scan of private keys, secret keys and certificates. Objects
	 * with empty labels or unreadable names are skipped. A later loop overwrites an earlier entry
	 * with the same label, so a secret key replaces a private key sharing its label.
	 */
	public Enumeration<String> engineAliases() {
		Hashtable<String, Entry> map = new java.util.Hashtable<String, Entry>();
		// private keys
		for (CKObject object : slot.findObjects(CK_OBJECT_CLASS.PRIVATE_KEY, -1)) {
			String label;
			try {
				label = object.getName();
			} catch (CKException e) {
				continue;
			}
			if (label.isEmpty()) continue;
			Key key = newKey(object);
			if (key == null) continue;
			map.put(label, new Entry(key));
		}
		// secret keys
		for (CKObject object : slot.findObjects(CK_OBJECT_CLASS.SECRET_KEY, -1)) {
			String label;
			try {
				label = object.getName();
			} catch (CKException e) {
				continue;
			}
			if (label.isEmpty()) continue;
			Key key = newKey(object);
			if (key == null) continue;
			map.put(label, new Entry(key));
		}
		// certificates
		for (CKObject object : slot.findObjects(CK_OBJECT_CLASS.CERTIFICATE, -1)) {
			String label;
			try {
				label = object.getName();
			} catch (CKException e) {
				continue;
			}
			if (label.isEmpty()) continue;
			// Certificates are paired with keys by label here, not by the complement UID used in
			// the find methods; an unmatched label becomes a certificate-only entry.
			Entry entry = map.get(label);
			if (entry == null) {
				entry = new Entry(null);
				map.put(label, entry);
			}
			entry.cert = (CKCertificate)object;
		}
		// The new table is swapped in under the lock, and the returned enumeration walks this new
		// table.
		synchronized (this) {
			this.map = map;
		}
		return map.keys();
	}

    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
    }
    
    /**
     * Chooses SO or user login by tokenising the password text. For example "USERNAME: SO,
     * PASSWORD: x" splits into USERNAME, SO, PASSWORD, x; with more than two tokens and the first
     * two matching, soLogin is true. The whole password, not a token, is what gets passed to the
     * slot.
     */
    private void login(char[] password) throws KeyStoreException {
    	// A null or empty password means logout: only an SO session is closed, and the flag is
    	// cleared.
    	if (password == null || password.length == 0) {
			if (loggedInSO) slot.logout();
			loggedInSO = false;
			return;
		}
		StringTokenizer tokenizer = new StringTokenizer(new String(password), "\t\n\r\f\" :,{}");
		String[] tokens = new String[tokenizer.countTokens()];
		for (int i = 0; i < tokens.length; i++) tokens[i] = tokenizer.nextToken();
		boolean soLogin = (tokens.length > 2 && tokens[0].equalsIgnoreCase("USERNAME") && tokens[1].equalsIgnoreCase("SO")); 
		// A user login is skipped when the slot does not require one, leaving the current session
		// untouched.
		if (!soLogin && !slot.isUserLoginRequired()) return;
		// Cleared before the login so that a failed login leaves the flag false.
		loggedInSO = false;
		slot.logout();
		// user type: 0 = SO, 1 = user
		int rc = slot.login(soLogin ? 0 : 1, password);
		if (rc != 0) throw new KeyStoreException("Login failed");
		loggedInSO = soLogin;
    }

    /**
     * The stream is ignored; loading only performs the login.
     */
    public void engineLoad(InputStream stream, char[] password) throws ProviderException {
    	try {
    		login(password);
    	} catch (KeyStoreException e) {
    		throw new ProviderException(e);
    	}
    }
    
    /**
     * Only keys implemented by this provider map to token objects; any other key type is rejected.
     */
    private CKKey getPkcs11Key(Key key) throws KeyStoreException {
		if (key == null) return null;
		if (key instanceof DYKey) return ((DYKey)key).getPkcs11Key();
		throw new KeyStoreException("Unsupported key type");
    }
    
    private void destroyKey(Key key) throws KeyStoreException {
		if (key == null) return;
		try {
			getPkcs11Key(key).destroy();
		} catch (CKException e) {
			throw new KeyStoreException(e);
		}
    }

    /**
     * The alias leaves the cache before anything is destroyed; if destroying the key throws, the
     * certificate is left on the token.
     */
    public void engineDeleteEntry(String alias) throws KeyStoreException {
		Entry entry = findAnyEntry(alias);
		if (entry == null) return;
		removeMapAlias(alias);
		destroyKey(entry.key);
		if (entry.cert != null) {
			try {
				entry.cert.destroy();
			} catch (CKException e) {
				throw new KeyStoreException(e);
			}
		}
    }
	
	private CKCertificate createCert(String alias, X509Certificate cert) throws KeyStoreException {
		try {
			return CKCertificate.create(slot, alias, null, cert);
		} catch (CKException e) {
      		throw new KeyStoreException(e);
		} catch (CertificateEncodingException e) {
			throw new KeyStoreException(e);
		}
	}
	
	/**
	 * Passes a null password, which ends any SO session in login, so a certificate stored this way
	 * gets no trusted public key.
	 */
	public synchronized void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		setCertificateEntry(alias, cert, null);
	}

	private void createTrustedPublicKeyFromCert(String alias, X509Certificate cert) throws KeyStoreException {
		PublicKey key = cert.getPublicKey();
		// Only RSA public keys are turned into trusted key objects; other algorithms are skipped
		// silently.
		if (!(key instanceof java.security.interfaces.RSAPublicKey)) return;
		java.security.interfaces.RSAPublicKey rsa = (java.security.interfaces.RSAPublicKey)key;
		new RSAPublicKey(rsa).createTrusted(this, alias);
	}
	
	private synchronized void setCertificateEntry(String alias, Certificate cert, char[] password) throws KeyStoreException {
		login(password);
		// An existing standalone certificate is deleted and recreated, and the early return skips
		// the trusted-key step.
		if (findCertEntry(alias) != null) {
			// take ownership
			engineDeleteEntry(alias);
			createCert(alias, (X509Certificate)cert);
			return;
		}
		// For a private key alias the old certificate is destroyed, ignoring errors, and the new
		// one is stored in its place.
		Entry entry = findPrivateKeyEntry(alias);
		if (entry != null) {
			// replace in chain
			if (entry.cert != null) {
				try {
					entry.cert.destroy();
				} catch (CKException e) {
				}
				entry.cert = null;
			}
			entry.cert = createCert(alias, (X509Certificate)cert);
		} else {
			// a new import
			createCert(alias, (X509Certificate)cert);
		}
		// Trusted public keys are created only in an SO session.
		if (loggedInSO) createTrustedPublicKeyFromCert(alias, (X509Certificate)cert);
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("Not supported");
	}

	public void engineSetEntry(String alias, java.security.KeyStore.Entry entry, java.security.KeyStore.ProtectionParameter param) throws KeyStoreException {
		char[] password = null;
		// Any protection parameter other than a password yields a null password, which logs out an
		// SO session.
		if (param != null && param instanceof java.security.KeyStore.PasswordProtection) {
			password = ((java.security.KeyStore.PasswordProtection)param).getPassword();
		}
		// Dropping the cached alias first makes the following lookups re-read the token after the
		// write.
		removeMapAlias(alias);
		if (entry instanceof java.security.KeyStore.PrivateKeyEntry) {
			java.security.KeyStore.PrivateKeyEntry privateKeyEntry = (java.security.KeyStore.PrivateKeyEntry)entry;
			engineSetKeyEntry(alias, privateKeyEntry.getPrivateKey(), password, privateKeyEntry.getCertificateChain());
		} else if (entry instanceof java.security.KeyStore.SecretKeyEntry) {
			engineSetKeyEntry(alias, ((java.security.KeyStore.SecretKeyEntry)entry).getSecretKey(), password, null);
		} else if (entry instanceof java.security.KeyStore.TrustedCertificateEntry) {
			setCertificateEntry(alias, ((java.security.KeyStore.TrustedCertificateEntry)entry).getTrustedCertificate(), password);
		} else if (entry instanceof DYCryptoProvider.KeyEntry) {
			engineSetKeyEntry(alias, ((DYCryptoProvider.KeyEntry)entry).key, password, null);
		} else {
    		throw new KeyStoreException(new UnsupportedOperationException("unsupported entry type: " + entry.getClass().getName()));
		}
	}
	
	/**
	 * Replaces the key's stored chain: the certificate bound through the complement of the key's
	 * UID is destroyed, ignoring errors, then the leaf is stored under the alias.
	 */
	private void saveChain(CKKey privateKey, String alias, Certificate[] chain) throws KeyStoreException {
		if (chain == null) return;
		long privateKeyUid;
		try {
			privateKeyUid = privateKey.getUID();
		} catch (CKException e) {
			throw new KeyStoreException(e);
		}
		CKCertificate cert = slot.findObject(CKCertificate.class, ~privateKeyUid);
		if (cert != null) {
			try {
				cert.destroy();
			} catch (CKException e) {}
		}
		createCert(alias, (X509Certificate)chain[0]);
		for (int i = 1; i < chain.length; i++) {
			try {
				// Issuer certificates are stored without a label, and a failure on any of them is
				// ignored so the leaf stays in place.
				createCert(null, (X509Certificate)chain[i]);
			} catch (KeyStoreException e) {}
      	}
	}
	
	/**
	 * A key of this provider is saved as is, with its chain written only for RSA and EC keys.
	 * Software RSA CRT, EC and SecretKeySpec keys first delete whatever the alias holds and are
	 * then imported as new token objects; other key types are rejected.
	 */
	public synchronized void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		if (!isValidAlias(alias)) throw new KeyStoreException("invalid entry name " + alias);
		login(password);
		removeMapAlias(alias);
		if (key instanceof DYKey) {
			((DYKey)key).save(this, alias);
			if ((key instanceof RSAPrivateKey) || (key instanceof ECPrivateKey)) saveChain(((DYKey)key).getPkcs11Key(), alias, chain);
      	} else if (key instanceof RSAPrivateCrtKey) {
			engineDeleteEntry(alias);
			RSAPrivateKey privKey = new RSAPrivateKey().initForImport((RSAPrivateCrtKey)key);  
			privKey.save(this, alias);
			saveChain(privKey.pkcs11Key, alias, chain);
      	} else if (key instanceof java.security.interfaces.ECPrivateKey) {
			engineDeleteEntry(alias);
			ECPrivateKey privKey = new ECPrivateKey().initForImport((java.security.interfaces.ECPrivateKey)key);
			privKey.save(this, alias);
			saveChain(privKey.pkcs11Key, alias, chain);
		} else if (key instanceof SecretKeySpec) {
			engineDeleteEntry(alias);
			new SecretKey().initForImport(null, -1, (SecretKeySpec)key).save(this, alias);
      	} else throw new KeyStoreException("Unsupported key type");
  	}

	/**
	 * Only null is rejected; an empty alias passes.
	 */
	private static boolean isValidAlias(String alias) {
		if (alias == null) return false;
		return true;
	}
	
	/**
	 * Entry classes other than the three standard ones, including DYCryptoProvider.KeyEntry, give
	 * false.
	 */
	public boolean engineEntryInstanceOf(String alias, Class<? extends java.security.KeyStore.Entry> entryClass) {
		if (entryClass == java.security.KeyStore.TrustedCertificateEntry.class) {
			return findCertEntry(alias) != null;
		}
		if (entryClass == java.security.KeyStore.PrivateKeyEntry.class) {
			return findPrivateKeyEntry(alias) != null;
		}
		if (entryClass == java.security.KeyStore.SecretKeyEntry.class) {
			return findSecretKeyEntry(alias) != null;
		}
		return false;
	}

	public Date engineGetCreationDate(String alias) {
		if (alias == null) return null;
		return new Date();
	}
	
	/**
	 * Holds a key with an optional certificate, or a certificate alone when key is null.
	 */
	private static class Entry {
		Key key = null;
		CKCertificate cert = null;
		Entry(Key key) {
			this.key = key;
		}
	}
}
