package com.evderex.pkcs11;

import java.util.ArrayList;
import java.util.Map;

/**
 * A class representing a data object on a certain Slot.
 */
public final class CKData extends CKObject
{
	CKData()
	{
		clazz = CKO_DATA;
	}

	@Override void prepareReadTemplate(Map<Integer, CK_ATTRIBUTE> template)
	{
		super.prepareReadTemplate(template);
		
		// saveReadTemplate reads CKA_PRIVATE back, so it must be requested here.
		addReadTemplate(template, CKA_PRIVATE);
	}
	
	@Override void saveReadTemplate(Map<Integer, CK_ATTRIBUTE> template) throws CKException
	{
		super.saveReadTemplate(template);
		
		// cka_private is the only flag taken from the token. Extractable is forced true and every
		// key usage false.
		policy.cka_private = template.get(CKA_PRIVATE).toBool();
		policy.cka_extractable = true;
		
		policy.cka_sensitive =
		policy.cka_encrypt = policy.cka_decrypt = policy.cka_sign = policy.cka_verify =
		policy.cka_wrap = policy.cka_unwrap = policy.cka_derive = policy.cka_trusted = false;
	}
	
	/**
	 * Create a new data object.
	 * @param slot The slot should be the token slot.
	 * @param name Name to identify the data.
	 * @param policy The object policy.
	 * @param value The object value.
	 * @return the object associated with the new data.
	 */
	public static CKData create(Slot slot, String name, Policy policy, byte[] value) throws CKException
	{
		// policy must not be null here. Unlike the certificate create, no default is substituted.
		CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[] {
			new CK_ATTRIBUTE( CKA_TOKEN, policy.cka_token ),
			new CK_ATTRIBUTE( CKA_PRIVATE, policy.cka_private ),
			new CK_ATTRIBUTE( CKA_CLASS, CKO_DATA ),
			new CK_ATTRIBUTE( CKA_VALUE, value ),
			new CK_ATTRIBUTE( CKA_ID, Utils.name2id(name) )
		};
		CKData data = new CKData();
		data.create(slot, template);
		// Only cka_token and cka_private reach the token, and the rest of the policy is kept
		// locally.
		data.policy = policy;
		data.name = name;
		return data;
	}
	
	public byte[] getValue() throws CKException
	{
		// This value is not cached: every call reads CKA_VALUE from the token again.
		return getAttributeValue(CKA_VALUE);
	}
	
	/**
	 * Find a data object with the given name in the token
	 * @param slot
	 * @param name
	 * @return the found occurrence if existing, null otherwise
	 */
	public static CKData find(Slot slot, String name)
	{
		return (CKData)CKObject.find(slot, CKO_DATA, CK_UNAVAILABLE_INFORMATION, name);
	}
	
	/**
	 * Find a data object with the given UID.
	 * @param slot
	 * @param uid
	 * @return the found occurrence if existing, null otherwise
	 */
	public static CKData find(Slot slot, long uid)
	{
		return CKObject.find(slot, CKData.class, uid);
	}
	
	/**
	 * Returns the list of data objects in the token.  The list contains data objects identified by name.
	 * @param slot
	 * @return the list of objects found in the slot
	 */
	public static ArrayList<CKData> list(Slot slot)
	{
		return CKObject.list(slot, CKData.class, CKO_DATA, CK_UNAVAILABLE_INFORMATION);
	}
}
