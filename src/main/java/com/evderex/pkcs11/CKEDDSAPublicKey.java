/*
 * Wraps a public key object of one fixed key type. The read chain fetches one extra value
 * attribute, and the constructor sets the key type. create stores caller-supplied bytes on the
 * token and also caches them, so getValue needs no token read afterwards. verify runs the
 * inherited verify with a fixed mechanism.
 */
package com.evderex.pkcs11;

import java.util.Map;

public final class CKEDDSAPublicKey extends CKPublicKey
{
	/**
	 * Null means the bytes have not been fetched yet, so getValue calls read once to fill this
	 * field.
	 */
	byte[] value = null;
	
	CKEDDSAPublicKey()
	{
		keyType = -2147454712;
	}
	
	@Override
	void prepareReadTemplate(Map<Integer,CK_ATTRIBUTE> templ)
	{
		super.prepareReadTemplate(templ);
		
		addReadTemplate(templ, -2147454456);
	}
	
	@Override
	void saveReadTemplate(Map<Integer,CK_ATTRIBUTE> templ) throws CKException
	{
		super.saveReadTemplate(templ);
		
		// The map key is present because prepareReadTemplate put it there, and read passes the
		// same map through getAttributeValue first.
		value = templ.get(-2147454456).getValue();
	}
	
	public byte[] getValue() throws CKException
	{
        if (value == null)
        	this.read();
        
        return value;
	}
	
	public static CKEDDSAPublicKey create(Slot slot, String name, Policy policy, byte[] value) throws CKException
	{
		// A null policy falls back to the shared public-key default, whose cka_token and
		// cka_verify go into the template.
		if (policy == null)
			policy = CKPublicKey.getDefaultPolicy();
		
		// class, key type, public value, token, verify
		CKEDDSAPublicKey publicKey = new CKEDDSAPublicKey();
		publicKey.create(slot, new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA.CLASS, CK_OBJECT_CLASS.PUBLIC_KEY)
		, new CK_ATTRIBUTE(CKA.KEY_TYPE, -2147454712)
		, new CK_ATTRIBUTE(-2147454456, value)
		, new CK_ATTRIBUTE(CKA.TOKEN, policy.cka_token)
		, new CK_ATTRIBUTE(CKA.VERIFY, policy.cka_verify)			
		});
		
		// These fields are set only after create returned without throwing, so a failed create
		// leaves nothing cached.
		publicKey.policy = policy;
		publicKey.value = value;
		publicKey.name = name;
		
		return publicKey;
	}
	
	public boolean verify(byte[] data, byte[] signature) throws CKException
	{
		return verify(new CK_MECHANISM(-2147451263), data, signature);
	}
}
