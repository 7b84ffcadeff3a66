/*
 * Wraps a private key of one fixed type whose public value is held as an attribute of the private
 * key. The read chain fetches that attribute into pubKeyValue. On first use, getPublicKey turns
 * those bytes into a separate public key object on the same slot and caches it. generate creates
 * the pair, and decrypt runs the inherited decrypt with one fixed mechanism.
 */
package com.evderex.pkcs11;

import java.util.Map;

public final class CKLIMAPrivateKey extends CKPrivateKey
{
	byte[] pubKeyValue = null;
    /**
     * Cached per instance, so each private key instance creates at most one public key object.
     * That object is created on the first getPublicKey call.
     */
    CKLIMAPublicKey pubKey = null;
    
    CKLIMAPrivateKey()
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
		
		pubKeyValue = templ.get(-2147454457).getValue();
	}
	
	public byte[] getPublicKeyValue() throws CKException
	{
		if (pubKeyValue == null)
			this.read();
		
		return pubKeyValue;
	}
	
	public CKLIMAPublicKey getPublicKey() throws CKException
	{
		if (pubKey == null)
			pubKey = CKLIMAPublicKey.create(slot, null, null, getPublicKeyValue());
		
		return pubKey;
	}
    
	
	// Key Generation
	
	public static CKLIMAPrivateKey generate(Slot slot, String name, Policy policy) throws CKException
    {
        CKLIMAPrivateKey key = new CKLIMAPrivateKey();

        // Generation uses a plain new Policy, not CKPublicKey.getDefaultPolicy, so its flags
        // decide the private key's attributes.
        if (policy == null)
        	policy = new Policy();
		
		// The public half is generated with TOKEN false, so it lasts only for the session. Its
		// value stays readable through the private key's public-value attribute.
		CK_ATTRIBUTE[] publicKeyTemplate = new CK_ATTRIBUTE[] {
			new CK_ATTRIBUTE(CKA.TOKEN, false), 
			new CK_ATTRIBUTE(CKA.CLASS, CK_OBJECT_CLASS.PUBLIC_KEY), 
			new CK_ATTRIBUTE(CKA.KEY_TYPE, -2147454713)};

		CK_ATTRIBUTE[] privateKeyTemplate = new CK_ATTRIBUTE[] {
			new CK_ATTRIBUTE(CKA.TOKEN, policy.cka_token), 
			new CK_ATTRIBUTE(CKA.CLASS, CK_OBJECT_CLASS.PRIVATE_KEY), 
			new CK_ATTRIBUTE(CKA.KEY_TYPE, -2147454713), 
			new CK_ATTRIBUTE(CKA.SENSITIVE, policy.cka_sensitive), 
			new CK_ATTRIBUTE(CKA.EXTRACTABLE, policy.cka_extractable), 
			new CK_ATTRIBUTE(CKA.DECRYPT, policy.cka_decrypt), 
			new CK_ATTRIBUTE(CKA.UNWRAP, policy.cka_unwrap), 
			new CK_ATTRIBUTE(CKA.ID, Utils.name2id(name))};
		
		key.generateKeyPair(slot, -2147451310, publicKeyTemplate, privateKeyTemplate);
    	// The policy is attached only after generation returned without throwing.
    	key.policy = policy;
        
        return key;
    }
	
	// Crypto
	
	public byte[] decrypt(byte[] cipherText) throws CKException
	{
		// Decrypts with length 0 (a length query), the same mechanism and length that
		// CKLIMAPublicKey.encrypt uses.
		return decrypt(new CK_MECHANISM(-2147451311), cipherText, 0);
	}
}
