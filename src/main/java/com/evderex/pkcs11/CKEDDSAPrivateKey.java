package com.evderex.pkcs11;

import java.util.Map;

/**
 * An EdDSA private key object.  Keys are generated inside the token.
 */
public final class CKEDDSAPrivateKey extends CKPrivateKey
{
	byte[] pubKeyValue = null;
	CKEDDSAPublicKey pubKey = null;
	
	CKEDDSAPrivateKey()
	{
		// This must equal the CKA_KEY_TYPE value in both generate templates.
		keyType = -2147454712;
	}
	
	@Override void prepareReadTemplate(Map<Integer, CK_ATTRIBUTE> template)
	{
		super.prepareReadTemplate(template);
		
		// This must match the key that saveReadTemplate reads back.
		addReadTemplate(template, -2147454456);
	}
	
	@Override void saveReadTemplate(Map<Integer, CK_ATTRIBUTE> template) throws CKException
	{
		super.saveReadTemplate(template);
		pubKeyValue = template.get(-2147454456).getValue();
	}
	
	/** @return the public key value */
	public byte[] getPublicKeyValue() throws CKException
	{
		if (pubKeyValue == null)
			read();
		return pubKeyValue;
	}
	
	/**
	 * Gets the public key value of the private key.
	 */
	public CKEDDSAPublicKey getPublicKey() throws CKException
	{
		// The public key object is created in the token on the first call and cached per instance.
		if (pubKey == null)
			pubKey = CKEDDSAPublicKey.create(slot, null, null, getPublicKeyValue());
		return pubKey;
	}
	
	/**
	 * Generate an EdDSA private key in the token.
	 * @param slot The slot should be the token slot.
	 * @param name name for the key
	 * @param policy if <code>null</code>, a default policy is used
	 * @return the new key
	 */
	public static CKEDDSAPrivateKey generate(Slot slot, String name, Policy policy) throws CKException
	{
		final CKEDDSAPrivateKey privateKey = new CKEDDSAPrivateKey();
		
		if (policy == null)
			policy = new Policy();

		// Unlike the EC templates, no CKA_DERIVE is set, and CKA_SENSITIVE comes from the policy.
		CK_ATTRIBUTE[] privateKeyTemplate = {
			new CK_ATTRIBUTE( CKA_TOKEN, policy.cka_token ),
			new CK_ATTRIBUTE( CKA_CLASS, CKO_PRIVATE_KEY ),
			new CK_ATTRIBUTE( CKA_KEY_TYPE, -2147454712 ),
			new CK_ATTRIBUTE( CKA_SENSITIVE, policy.cka_sensitive ),
			new CK_ATTRIBUTE( CKA_EXTRACTABLE, policy.cka_extractable ),
			new CK_ATTRIBUTE( CKA_SIGN, policy.cka_sign ),
			new CK_ATTRIBUTE( CKA_ID, Utils.name2id(name) )
		};
		
		// The public half is a session object, and only the private key is returned.
		CK_ATTRIBUTE[] publicKeyTemplate = {
			new CK_ATTRIBUTE( CKA_TOKEN, false ),
			new CK_ATTRIBUTE( CKA_CLASS, CKO_PUBLIC_KEY ),
			new CK_ATTRIBUTE( CKA_KEY_TYPE, -2147454712 ),
			new CK_ATTRIBUTE( CKA_VERIFY, policy.cka_verify )
		};
		
		privateKey.generateKeyPair(slot, -2147451262, publicKeyTemplate, privateKeyTemplate);
		// pubKeyValue is left null, so the first getPublicKeyValue call reads it from the token.
		privateKey.policy = policy;
		return privateKey;
	}
}
