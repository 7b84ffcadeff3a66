/*
 * Wraps a key of one fixed type used as a pseudo-random function. Each use derives a temporary key
 * from DYCK_PRF_PARAMS built from a PRF type, a tweak and a byte length. prf returns the bytes of
 * such a key and destroys it. encrypt and decrypt derive a 256-bit AES key from a tweak, encrypt
 * three counter blocks with it to obtain a second AES key and a GCM IV, and run GCM with that
 * second key. The tweak is carried as the ciphertext prefix, and temporary keys and the session
 * are released in finally blocks.
 */
package com.evderex.pkcs11;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public final class CKPRFKey extends CKKey
{
	static final int PRF_TWEAK_LEN = 16;
	/**
	 * Tag length in bytes, matching the 96 bits passed to CK_GCM_PARAMS.
	 */
	static final int PRF_GCM_TAG_LEN = 12;
	static final int AES_BLOCK_LEN = 16;
	
	protected CKPRFKey()
	{
		keyType = -2147454717;
		clazz = CK_OBJECT_CLASS.PRIVATE_KEY;
	}
	
	@Override
	void prepareReadTemplate(Map<Integer,CK_ATTRIBUTE> templ)
	{
		super.prepareReadTemplate(templ);
		
		addReadTemplate(templ, CKA.DECRYPT);
	}
	
	@Override
	void saveReadTemplate(Map<Integer,CK_ATTRIBUTE> templ) throws CKException
	{
		super.saveReadTemplate(templ);
		
		policy.cka_decrypt = templ.get(CKA.DECRYPT).toBool();
		// Apart from decrypt, these flags are set to fixed values rather than read from the token.
		policy.cka_encrypt = policy.cka_private = policy.cka_sensitive = true;
		policy.cka_extractable = policy.cka_sign = policy.cka_verify = policy.cka_wrap = policy.cka_unwrap = false;
	}
    
	// Lookup and generation
    
    public static CKPRFKey find(Slot slot, String label)
    {
    	// The generic find returns CKObject, so this cast depends on the slot building a CKPRFKey
    	// for this class and key type.
    	return (CKPRFKey) CKObject.find(slot, CK_OBJECT_CLASS.PRIVATE_KEY, -2147454717, label);
    }
    
    public static CKPRFKey find(Slot slot, long uid)
    {
    	return CKObject.find(slot, CKPRFKey.class, uid);
    }
    
	public static ArrayList<CKPRFKey> list(Slot slot)
    {
    	return CKObject.list(slot, CKPRFKey.class, CK_OBJECT_CLASS.PRIVATE_KEY, -2147454717);
    }
	
	public static CKPRFKey generate(Slot slot, String name, Policy policy) throws CKException
    {
    	CKPRFKey key = new CKPRFKey();

    	if (policy == null)
        	policy = new Policy();

		key.generateKey(slot, -2147451374, new CK_ATTRIBUTE[] {
			new CK_ATTRIBUTE(CKA.TOKEN, policy.cka_token), 
			new CK_ATTRIBUTE(CKA.CLASS, CK_OBJECT_CLASS.PRIVATE_KEY), 
			new CK_ATTRIBUTE(CKA.KEY_TYPE, -2147454717), 
			new CK_ATTRIBUTE(CKA.DECRYPT, policy.cka_decrypt),
			new CK_ATTRIBUTE(CKA.DERIVE, policy.cka_derive), 
			new CK_ATTRIBUTE(CKA.ID, Utils.name2id(name))});
    	
    	key.policy = policy;
        
        return key;
    }
	
	// Crypto

	public byte[] prf(byte[] tweak, int size) throws CKException
	{
		return prf(0, tweak, size);
	}
	
	public CKSecretKey derive(int prfType, byte[] tweak, int keyType, int valueLenBits) throws CKException
	{
		CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[]{
				new CK_ATTRIBUTE(CKA.TOKEN, false), 
				new CK_ATTRIBUTE(CKA.CLASS, CK_OBJECT_CLASS.SECRET_KEY), 
				new CK_ATTRIBUTE(CKA.KEY_TYPE, keyType), 
				new CK_ATTRIBUTE(CKA.SENSITIVE, false), 
				new CK_ATTRIBUTE(CKA.VALUE_LEN, valueLenBits/8),			
			};
			
		// Bits are converted to bytes with integer division. For example 256 gives 32, and 100
		// gives 12, dropping the remainder.
		DYCK_PRF_PARAMS prfparams = new DYCK_PRF_PARAMS(prfType, tweak, valueLenBits/8);
		return derive(CKSecretKey.class, prfparams, template);
	}
	
	public byte[] prf(int prfType, byte[] tweak, int size) throws CKException
	{
		// size bytes becomes size*8 bits and derive divides back, so size 32 gives VALUE_LEN 32.
		// SENSITIVE false lets getValue read the bytes.
		CKSecretKey derivedKey = derive(prfType, tweak, CKK.GENERIC_SECRET, size*8);

		try
		{
			return derivedKey.getValue();
		}
		finally
		{
			// The derived key is destroyed even if getValue throws.
			derivedKey.destroy();
		}
	}
	
	public byte[] encrypt(byte[] aad, byte[] plainText) throws CKException
	{
		// A fresh random tweak per call gives each message its own derived key and IV.
		byte[] tweak = slot.generateRandom(PRF_TWEAK_LEN);
		
		CKSecretKey prfDerivedKey = derive(0, tweak, CKK.AES, 256);
		
		CKSecretKey aesDerivedKey = null;
		Session session = null;
		
		try
		{
			// Three blocks encrypted with the derived key give the AES key and the GCM IV
			byte[] blocks = new byte[48];
			blocks[15] = 0;
			blocks[31] = 1;
			blocks[47] = 2;
			byte[] dks = prfDerivedKey.encrypt(new CK_MECHANISM(4225), blocks, blocks.length);
			byte[] aesKey = Arrays.copyOfRange(dks, 0, 32);
			byte[] aesIV = Arrays.copyOfRange(dks, 32, 48);
			
			// A session-only key (TOKEN false), destroyed in finally.
			aesDerivedKey = CKSecretKey.create(slot, null, new Policy().setToken(false), CKK.AES, aesKey);
			
			// The layout is tweak, then ciphertext, then tag. For example, a 10-byte plaintext
			// gives 16 + 10 + 12 = 38 bytes.
			byte[] cipherText = new byte[PRF_TWEAK_LEN + plainText.length + PRF_GCM_TAG_LEN];
			
			System.arraycopy(tweak, 0, cipherText, 0, PRF_TWEAK_LEN);
			
			session = aesDerivedKey.encryptInit(new CK_GCM_PARAMS(aesIV, aad, 96));
			// Output is written from offset PRF_TWEAK_LEN into a buffer sized for ciphertext plus
			// tag.
			session.encrypt(plainText, 0, plainText.length, cipherText, PRF_TWEAK_LEN);
						
			return cipherText;
		}
		finally
		{
			prfDerivedKey.destroy();
			
			if (aesDerivedKey != null)
				aesDerivedKey.destroy();
			
			// session is still null if a step before encryptInit threw.
			slot.releaseSession(session);
		}
	}
	
	public byte[] decrypt(byte[] aad, byte[] cipherText) throws CKException
	{
		// For example, 38 bytes give 38 - 16 - 12 = 10. Inputs shorter than 28 bytes are rejected
		// with code 65 before any key is derived.
		int plainTextLen = cipherText.length - PRF_TWEAK_LEN - PRF_GCM_TAG_LEN;
		
		if (plainTextLen < 0)
			throw new CKException("Decrypt using PRF", 65);
		
		// The stored tweak reproduces the derived key, AES key and IV used by encrypt, so aad must
		// also match for GCM to accept.
		byte[] tweak = Arrays.copyOfRange(cipherText, 0, PRF_TWEAK_LEN);
		
		CKSecretKey prfDerivedKey = derive(0, tweak, CKK.AES, 256);
		
		CKSecretKey aesDerivedKey = null;
		Session session = null;
		
		try
		{
			// Three blocks encrypted with the derived key give the AES key and the GCM IV
			byte[] blocks = new byte[48];
			blocks[15] = 0;
			blocks[31] = 1;
			blocks[47] = 2;
			byte[] dks = prfDerivedKey.encrypt(new CK_MECHANISM(4225), blocks, blocks.length);
			byte[] aesKey = Arrays.copyOfRange(dks, 0, 32);
			byte[] aesIV = Arrays.copyOfRange(dks, 32, 48);
			
			aesDerivedKey = CKSecretKey.create(slot, null, new Policy().setToken(false), CKK.AES, aesKey);
			
			byte[] plainText = new byte[plainTextLen];
			
			session = aesDerivedKey.decryptInit(new CK_GCM_PARAMS(aesIV, aad, 96));
			// Everything after the tweak, including the tag, is passed to the GCM decrypt.
			session.decrypt(cipherText, PRF_TWEAK_LEN, cipherText.length - PRF_TWEAK_LEN, plainText, 0);
						
			return plainText;
		}
		finally
		{
			prfDerivedKey.destroy();
			
			if (aesDerivedKey != null)
				aesDerivedKey.destroy();
			
			slot.releaseSession(session);
		}
    }
	
	@Override
	public CKPRFKey rekey() throws CKException
	{
		// Narrows the return type. The cast depends on super.rekey building the wrapper through
		// slot.newObject with this key's clazz and key type.
		return (CKPRFKey)super.rekey();
	}
}
