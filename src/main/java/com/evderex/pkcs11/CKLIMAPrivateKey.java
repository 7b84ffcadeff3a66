package com.evderex.pkcs11;

import java.util.Map;

public final class CKLIMAPrivateKey extends CKPrivateKey
{
	byte[] pubKeyValue = null;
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
	
	/**
	 * The first call creates a new public-key object on this key's slot using the default public
	 * policy, then caches it. Later calls reuse that object.
	 */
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

        // A plain new Policy is used here, not the public-key default used by create.
        if (policy == null)
        	policy = new Policy();
		
		// The public half is not kept on the token; only the private half follows
		// policy.cka_token.
		CK_ATTRIBUTE[] publicKey = new CK_ATTRIBUTE[] {
			new CK_ATTRIBUTE(1, false), 
			new CK_ATTRIBUTE(0, 2), 
			new CK_ATTRIBUTE(256, -2147454713)};

		CK_ATTRIBUTE[] privateKey = new CK_ATTRIBUTE[] {
			new CK_ATTRIBUTE(1, policy.cka_token), 
			new CK_ATTRIBUTE(0, 3), 
			new CK_ATTRIBUTE(256, -2147454713), 
			new CK_ATTRIBUTE(259, policy.cka_sensitive), 
			new CK_ATTRIBUTE(354, policy.cka_extractable), 
			new CK_ATTRIBUTE(261, policy.cka_decrypt), 
			new CK_ATTRIBUTE(263, policy.cka_unwrap), 
			new CK_ATTRIBUTE(258, Utils.name2id(name))};
		
		key.generateKeyPair(slot, -2147451310, publicKey, privateKey);
    	// The policy is attached only after generation succeeds.
    	key.policy = policy;
        
        return key;
    }
	
	// Crypto
	
	public byte[] decrypt(byte[] cipherText) throws CKException
	{
		// Decrypts with version 0, the same mechanism and version that CKLIMAPublicKey.encrypt
		// uses.
		return decrypt(new CK_MECHANISM(-2147451311), cipherText, 0);
	}
}
