/*
 * Common base for key objects. It adds the derive flag to the attribute read chain and creates
 * keys through a slot, recording the slot and the returned handle. Derive, unwrap, wrap and all
 * crypto calls go through that slot or through Session, so the key must be created, generated or
 * found before they are used. The *Init methods return an open session already initialised with
 * this key, while the one-shot calls delegate to static Session helpers. rekey uses
 * getGenerateMechanism to generate a replacement key of the same class and type that stores this
 * key's UID.
 */
package com.evderex.pkcs11;

import java.util.Map;

public abstract class CKKey extends CKObject
{	
	/**
	 * -1 means unknown. Subclass constructors set a real type, and otherwise getKeyType falls back
	 * to read.
	 */
	int keyType = -1;
	
	@Override
	void prepareReadTemplate(Map<Integer,CK_ATTRIBUTE> templ)
	{
		super.prepareReadTemplate(templ);
		
		addReadTemplate(templ, CKA.DERIVE);
	}
	
	@Override
	void saveReadTemplate(Map<Integer,CK_ATTRIBUTE> templ) throws CKException
	{
		super.saveReadTemplate(templ);
		
		// policy is non-null here because CKObject.read creates one before calling
		// saveReadTemplate.
		policy.setDerive(templ.get(CKA.DERIVE).toBool());
	}
	
	/**
	 * A null slot means the default slot. handle and slot change only if slot.generateKeyPair
	 * returns without throwing.
	 */
	void generateKeyPair(Slot slot, int mechanism, CK_ATTRIBUTE[] publicKeyTemplate, CK_ATTRIBUTE[] privateKeyTemplate) throws CKException
	{
		if (slot == null)
			slot = Slot.getDefault();
				
		handle = slot.generateKeyPair(mechanism, publicKeyTemplate, privateKeyTemplate);
		this.slot = slot;
	}
	
	void generateKey(Slot slot, int mechanism, CK_ATTRIBUTE[] template) throws CKException
	{
		if (slot == null)
			slot = Slot.getDefault();
				
		// One handle comes back and becomes this object's handle.
		handle = slot.generateKey(mechanism, template);
		this.slot = slot;
	}
	
	public int getKeyType() throws CKException
	{
        if (keyType == -1)
        	this.read();
        
    	return keyType;
	}
		
	// Key Derivation
	
	public <T extends CKKey> T derive(Class<T> clazz, CK_MECHANISM mechanism, CK_ATTRIBUTE[] template) throws CKException
	{
		// Returns a new wrapper of the requested class around the handle the slot's deriveKey
		// returns, with this key as the base key.
		return slot.newObject(clazz, slot.deriveKey(mechanism, handle, template));
	}
	
	// Key Wrapping
	
	public <T extends CKKey> T unwrap(Class<T> clazz, CK_MECHANISM mechanism, byte[] wrappedKey, CK_ATTRIBUTE[] template) throws CKException
	{
		// Unwraps the whole array, from offset 0 for wrappedKey.length bytes.
		return unwrap(clazz, mechanism, wrappedKey, 0, wrappedKey.length, template);
	}
	
	public <T extends CKKey> T unwrap(Class<T> clazz, CK_MECHANISM mechanism, byte[] wrappedKey, int off, int len, CK_ATTRIBUTE[] template) throws CKException
	{
		return slot.newObject(clazz, slot.unwrapKey(mechanism, handle, wrappedKey, off, len, template));
	}
	
	public byte[] wrap(CK_MECHANISM mechanism, CKKey key, int maxWrappedLen) throws CKException
	{
		// Uses the slot's persistent session rather than a fresh one. This key is the wrapping key
		// and key is the one being wrapped.
		return slot.persistentSession.wrap(mechanism, this, key, maxWrappedLen);
	}
	
	// Crypto
	
	public Session encryptInit(CK_MECHANISM mechanism) throws CKException
	{
		// On success the caller owns the returned session. If initialisation throws, the session
		// is closed before rethrowing so it is not left open.
		Session session = slot.getSession();
		try
		{
			session.encryptInit(mechanism, this);
		}
		catch (CKException e)
		{
			session.close();
			throw e;
		}
		return session;
	}
	
	public Session decryptInit(CK_MECHANISM mechanism) throws CKException
	{
		Session session = slot.getSession();
		try
		{
			session.decryptInit(mechanism, this);
		}
		catch (CKException e)
		{
			session.close();
			throw e;
		}
		return session;
	}
	
	public Session signInit(CK_MECHANISM mechanism) throws CKException
	{
		Session session = slot.getSession();
		try
		{
			session.signInit(mechanism, this);
		}
		catch (CKException e)
		{
			session.close();
			throw e;
		}
		return session;
	}
	
	public Session verifyInit(CK_MECHANISM mechanism) throws CKException
	{
		Session session = slot.getSession();
		try
		{
			session.verifyInit(mechanism, this);
		}
		catch (CKException e)
		{
			session.close();
			throw e;
		}
		return session;
	}
	
	public byte[] encrypt(CK_MECHANISM mechanism, byte[] plainText, int maxLen) throws CKException
	{
		return Session.encrypt(mechanism, this, plainText, maxLen);
	}
	
	public byte[] decrypt(CK_MECHANISM mechanism, byte[] cipherText, int maxLen) throws CKException
	{
		return Session.decrypt(mechanism, this, cipherText, maxLen);
	}
	
	public byte[] sign(CK_MECHANISM mechanism, byte[] msg, int sigLen) throws CKException
	{
		return Session.sign(mechanism, this, msg, sigLen);
	}
	
	public boolean verify(CK_MECHANISM mechanism, byte[] msg, byte[] signature) throws CKException
	{
		return Session.verify(mechanism, this, msg, signature);
	}
	
	// Maps a key type to the mechanism that generates it, -1 if unknown
	public static int getGenerateMechanism(int keyType)
	{
		int generateMechanism;
		
		// Maps known key types to generate mechanisms, for example CKK.RSA gives
		// CKM.RSA_PKCS_KEY_PAIR_GEN and CKK.EC gives CKM.EC_KEY_PAIR_GEN. Any other type falls to
		// the default and returns -1.
		switch (keyType)
		{
		case -2147454719:	generateMechanism = -2147451358; break;
		case -2147454717:	generateMechanism = -2147451374; break;
		case -2147454716:	generateMechanism = -2147451390; break;
		case -2147454715:	generateMechanism = -2147451326; break;
		case -2147454713:	generateMechanism = -2147451310; break;
		case -2147454712:	generateMechanism = -2147451262; break;
		case CKK.RSA:		generateMechanism = CKM.RSA_PKCS_KEY_PAIR_GEN; break;
		case CKK.EC:		generateMechanism = CKM.EC_KEY_PAIR_GEN; break;
		case CKK.GENERIC_SECRET:	generateMechanism = 848; break;
		case CKK.DES3:		generateMechanism = 305; break;
		case CKK.AES:		generateMechanism = 4224; break;
				
		default:
			generateMechanism = -1;
		}
		
		return generateMechanism;
	}
	
	public CKKey rekey() throws CKException
	{
		// getKeyType may trigger a read of this key's attributes before the lookup.
		int generateMechanism = getGenerateMechanism(getKeyType());
		
		// Generate a replacement key that records the UID it replaces
		CK_ATTRIBUTE[] templ = new CK_ATTRIBUTE[] {
			new CK_ATTRIBUTE(CKA.TOKEN, true), 
			new CK_ATTRIBUTE(CKA.PRIVATE, true), 
			new CK_ATTRIBUTE(CKA.CLASS, clazz), 
			new CK_ATTRIBUTE(CKA.KEY_TYPE, getKeyType()), 
			new CK_ATTRIBUTE(-2147454459, getUID())};
		
		// The replacement is always a token and private object whatever this key's policy says. It
		// carries this key's UID in the replaced-UID attribute, which CKObject reads back as
		// replacedUID.
		int newHandle = slot.generateKey(generateMechanism, templ);
		
		// Returns a new wrapper for the new handle. This key itself is left on the token.
		return (CKKey) slot.newObject(newHandle, clazz, getKeyType());
	}
}
