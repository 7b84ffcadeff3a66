/*
 * Wraps a public key of the same fixed type as CKLIMAPrivateKey. It uses the same lazy value
 * cache: read fills value, and create stores raw bytes on the token and caches them directly. The
 * encrypt and wrap flags come from the policy. encrypt uses the same mechanism and length argument
 * as the private key's decrypt.
 */
package com.evderex.pkcs11;

import java.util.Map;

public final class CKLIMAPublicKey extends CKPublicKey
{
	/**
	 * Null means not fetched yet, and getValue then calls read.
	 */
	byte[] value = null;
	
	CKLIMAPublicKey()
	{
		keyType = -2147454713;
	}
	
	@Override
	void prepareReadTemplate(Map<Integer,CK_ATTRIBUTE> templ)
	{
		super.prepareReadTemplate(templ);
		
		addReadTemplate(templ, -2147454457);
	}
	
	@Override
	void saveReadTemplate(Map<Integer,CK_ATTRIBUTE> templ) throws CKException
	{
		super.saveReadTemplate(templ);
		
		// The key exists in the map because prepareReadTemplate added it before read fetched the
		// attributes.
		value = templ.get(-2147454457).getValue();
	}
	
	public byte[] getValue() throws CKException
	{
        if (value == null)
        	this.read();
        
        return value;
	}
	
	public static CKLIMAPublicKey create(Slot slot, String name, Policy policy, byte[] value) throws CKException
	{
		// A null policy falls back to the shared public-key default. Its cka_token decides whether
		// the object outlives the session.
		if (policy == null)
			policy = CKPublicKey.getDefaultPolicy();
		
		// class, key type, public value, token, encrypt, wrap
		CKLIMAPublicKey publicKey = new CKLIMAPublicKey();
		publicKey.create(slot, new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA.CLASS, CK_OBJECT_CLASS.PUBLIC_KEY)
		, new CK_ATTRIBUTE(CKA.KEY_TYPE, -2147454713)
		, new CK_ATTRIBUTE(-2147454457, value)
		, new CK_ATTRIBUTE(CKA.TOKEN, policy.cka_token)
		, new CK_ATTRIBUTE(CKA.ENCRYPT, policy.cka_encrypt)
		, new CK_ATTRIBUTE(CKA.WRAP, policy.cka_wrap)			
		});
		
		// Cached fields are set only after create returned without throwing.
		publicKey.policy = policy;
		publicKey.value = value;
		publicKey.name = name;
		
		return publicKey;
	}
	
	/**
	 * Length 0 (a length query) must match what the private key's decrypt uses.
	 */
	public byte[] encrypt(byte[] plainText) throws CKException
	{
		return encrypt(new CK_MECHANISM(-2147451311), plainText, 0);
	}
}
