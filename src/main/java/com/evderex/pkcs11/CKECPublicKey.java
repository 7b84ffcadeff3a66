package com.evderex.pkcs11;

import java.io.IOException;
import java.security.spec.ECPoint;
import java.util.ArrayList;
import java.util.Map;

/**
 * An elliptic curve public key object.  Contains a method for verifying data with the key.
 * Keys can only be imported by instantiation.
 */
public class CKECPublicKey extends CKPublicKey
{
	ECCurve curve = null;
	ECPoint point = null;
	
	CKECPublicKey()
	{
		keyType = CKK_EC;
	}
	
	@Override void prepareReadTemplate(Map<Integer, CK_ATTRIBUTE> template)
	{
		super.prepareReadTemplate(template);
		
		addReadTemplate(template, CKA_EC_PARAMS);
		addReadTemplate(template, CKA_EC_POINT);
	}
	
	@Override void saveReadTemplate(Map<Integer, CK_ATTRIBUTE> template) throws CKException
	{
		super.saveReadTemplate(template);
		
		CK_ATTRIBUTE ecParams = template.get(CKA_EC_PARAMS);
		// An unrecognised curve fails the read with error code 0. A point that cannot be decoded
		// is rethrown as CKException with the cause kept.
		curve = ECCurve.find(ecParams.getValue());
		if (curve == null)
			throw new CKException("Unsupported EC curve", 0);
		try
		{
			point = curve.derDecodePoint(template.get(CKA_EC_POINT).getValue());
		}
		catch (IOException e)
		{
			throw new CKException(e, "Can't decode ECPoint", 0);
		}
	}
	
	/**
	 * Imports an EC public key into the token.
	 * @param slot The slot should be the token slot.
	 * @param name name for the key
	 * @param policy if <code>null</code>, a default policy is used
	 * @param curve the ec curve object
	 * @param point the public point
	 * @return a Public Key object
	 */
	public static CKECPublicKey create(Slot slot, String name, Policy policy, ECCurve curve, ECPoint point)
		throws CKException
	{
		final CKECPublicKey publicKey = new CKECPublicKey();
		
		// This falls back to getDefaultPolicy(), not new Policy() as the private keys do.
		if (policy == null)
			policy = getDefaultPolicy();

		// Of the policy flags, only cka_token and cka_verify are written to the token.
		CK_ATTRIBUTE[] publicKeyTemplate = {
			new CK_ATTRIBUTE( CKA_TOKEN, policy.cka_token ),
			new CK_ATTRIBUTE( CKA_CLASS, CKO_PUBLIC_KEY ),
			new CK_ATTRIBUTE( CKA_KEY_TYPE, CKK_EC ),
			new CK_ATTRIBUTE( CKA_VERIFY, policy.cka_verify ),
			new CK_ATTRIBUTE( CKA_EC_PARAMS, curve.getOidBin() ),
			new CK_ATTRIBUTE( CKA_EC_POINT, curve.derEncodePoint(point) ),
			new CK_ATTRIBUTE( CKA_ID, Utils.name2id(name) )
		};
		
		publicKey.create(slot, publicKeyTemplate);
		publicKey.policy = policy;
		// Both fields are set from the arguments, so the getters need no token read after create.
		publicKey.curve = curve;
		publicKey.point = point;
		publicKey.name = name;
		return publicKey;
	}
	
	/** @return the ec curve object */
	public ECCurve getCurve() throws CKException
	{
		if (curve == null)
			read();
		return curve;
	}
	
	/** @return the public point in the curve */
	public ECPoint getPoint() throws CKException
	{
		if (point == null)
			read();
		return point;
	}
	
	/**
	 * ECDSA verification protocol.
	 * @param data
	 * @param sig signature
	 * @return true if the signature is valid.
	 */
	public boolean verify( int mech, byte[] data, byte[] sig ) throws CKException
	{
		return verify(new CK_MECHANISM(mech), data, sig);
	}
	
	/**
	 * Find an EC public key with the given name in the token
	 * @param slot
	 * @param name
	 * @return the found key if existing, null otherwise
	 */
	public static CKECPublicKey find(Slot slot, String name)
	{
		return (CKECPublicKey)CKObject.find(slot, CKO_PUBLIC_KEY, CKK_EC, name);
	}
	
	/**
	 * Find an EC public key with the given UID.
	 * @param slot
	 * @param uid
	 * @return the found occurrence if existing, null otherwise
	 */
	public static CKECPublicKey find(Slot slot, long uid)
	{
		return CKObject.find(slot, CKECPublicKey.class, uid);
	}
	
	/**
	 * Returns the list of EC public keys in the token.  The list contains keys identified by name.
	 * @return the list of keys found in the slot
	 */
	public static ArrayList<CKECPublicKey> list(Slot slot)
	{
		return CKObject.list(slot, CKECPublicKey.class, CKO_PUBLIC_KEY, CKK_EC);
	}
}
