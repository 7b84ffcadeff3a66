package com.evderex.pkcs11;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.ECPoint;
import java.util.ArrayList;
import java.util.Map;

/**
 * An elliptic curve private key object.  Contains several methods for manipulating the
 * key, mainly the ECDH method for negotiating shared keys and EC signature.
 * Keys can be imported by creating this object or generated inside the token.
 */
public class CKECPrivateKey extends CKPrivateKey
{
	ECCurve curve = null;
	ECPoint point = null;
	
	CKECPublicKey pubKey = null;
	
	CKECPrivateKey()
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
		
		// An unrecognised CKA_EC_PARAMS value fails the read with error code 0 rather than leaving
		// curve null. An undecodable point is rethrown as CKException.
		CK_ATTRIBUTE ecParams = template.get(CKA_EC_PARAMS);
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
	 * Returns the attributes of the private key required for unwrapping with the given
	 * policy.
	 * @param name the name identifying the private key in the token.
	 * @param policy if <code>null</code>, a default policy is used
	 * @return the unwrap template
	 */
	public static CK_ATTRIBUTE[] getUnwrapTemplate(String name, Policy policy)
	{
		if (policy == null)
			policy = new Policy();

		// CKA_DERIVE is set only when derive is allowed and sign is not, so a signing key never
		// derives. For example, sign=true with derive=true gives derive=false.
		CK_ATTRIBUTE[] unwrapTemplate = {
			new CK_ATTRIBUTE( CKA_TOKEN, policy.cka_token ),
			new CK_ATTRIBUTE( CKA_CLASS, CKO_PRIVATE_KEY ),
			new CK_ATTRIBUTE( CKA_KEY_TYPE, CKK_EC ),
			new CK_ATTRIBUTE( CKA_EXTRACTABLE, policy.cka_extractable ),
			new CK_ATTRIBUTE( CKA_SIGN, policy.cka_sign ),
			new CK_ATTRIBUTE( CKA_DERIVE, policy.cka_derive && !policy.cka_sign ),
			new CK_ATTRIBUTE( CKA_ID, Utils.name2id(name) )
		};
		return unwrapTemplate;
	}

	/**
	 * Generate an EC private key in the token.
	 * @param slot The slot should be the token slot.
	 * @param name name for the key
	 * @param policy if <code>null</code>, a default policy is used
	 * @param curve the EC curve
	 * @return the new key
	 */
	public static CKECPrivateKey generate(Slot slot, String name, Policy policy, ECCurve curve)
		throws CKException
	{
		final CKECPrivateKey privateKey = new CKECPrivateKey();
		
		if (policy == null)
			policy = new Policy();

		// This uses the same sign-excludes-derive rule as the unwrap template.
		CK_ATTRIBUTE[] privateKeyTemplate = {
			new CK_ATTRIBUTE( CKA_TOKEN, policy.cka_token ),
			new CK_ATTRIBUTE( CKA_CLASS, CKO_PRIVATE_KEY ),
			new CK_ATTRIBUTE( CKA_KEY_TYPE, CKK_EC ),
			new CK_ATTRIBUTE( CKA_EXTRACTABLE, policy.cka_extractable ),
			new CK_ATTRIBUTE( CKA_SIGN, policy.cka_sign ),
			new CK_ATTRIBUTE( CKA_DERIVE, policy.cka_derive && !policy.cka_sign ),
			new CK_ATTRIBUTE( CKA_ID, Utils.name2id(name) )
		};
		
		// The public half is a session object and carries the curve parameters, which PKCS#11 EC
		// key pair generation takes from the public template. Only the private handle is kept.
		CK_ATTRIBUTE[] publicKeyTemplate = {
			new CK_ATTRIBUTE( CKA_TOKEN, false ),
			new CK_ATTRIBUTE( CKA_CLASS, CKO_PUBLIC_KEY ),
			new CK_ATTRIBUTE( CKA_KEY_TYPE, CKK_EC ),
			new CK_ATTRIBUTE( CKA_EC_PARAMS, curve.getOidBin() )
		};
		
		privateKey.generateKeyPair(slot, CKM_EC_KEY_PAIR_GEN, publicKeyTemplate, privateKeyTemplate);
		// Setting curve avoids a token read in getCurve. point stays null, so getPoint reads it
		// from the token.
		privateKey.curve = curve;
		privateKey.policy = policy;
		privateKey.name = name;
		return privateKey;
	}
	
	/**
	 * Import an EC private key into the token.
	 * @param slot The slot should be the token slot.
	 * @param name name for the key
	 * @param policy if <code>null</code>, a default policy is used
	 * @param curve the EC curve
	 * @param S the private key value
	 * @return the new key
	 */
	public static CKECPrivateKey create(Slot slot, String name, Policy policy, ECCurve curve, BigInteger S)
		throws CKException
	{
		final CKECPrivateKey privateKey = new CKECPrivateKey();
		
		if (policy == null)
			policy = new Policy();

		CK_ATTRIBUTE[] privateKeyTemplate = {
			new CK_ATTRIBUTE( CKA_TOKEN, policy.cka_token ),
			new CK_ATTRIBUTE( CKA_CLASS, CKO_PRIVATE_KEY ),
			new CK_ATTRIBUTE( CKA_KEY_TYPE, CKK_EC ),
			new CK_ATTRIBUTE( CKA_EXTRACTABLE, policy.cka_extractable ),
			new CK_ATTRIBUTE( CKA_SIGN, policy.cka_sign ),
			new CK_ATTRIBUTE( CKA_DERIVE, policy.cka_derive && !policy.cka_sign ),
			new CK_ATTRIBUTE( CKA_EC_PARAMS, curve.getOidBin() ),
			new CK_ATTRIBUTE( CKA_VALUE, Utils.bigInt2Bytes(S, curve.getSize()) ),
			new CK_ATTRIBUTE( CKA_ID, Utils.name2id(name) )
		};
		
		privateKey.create(slot, privateKeyTemplate);
		privateKey.curve = curve;
		privateKey.policy = policy;
		privateKey.name = name;
		return privateKey;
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
	 * EC Diffie-Hellman protocol
	 * @param point
	 * @return the derived shared secret value
	 */
	public byte[] ecdh( ECPoint point ) throws CKException
	{
		// getCurve() runs first so that curve is loaded, because the template below reads the
		// field curve directly.
		byte[] publicData = getCurve().derEncodePoint(point);

		// The derived secret is a session object and not sensitive, so its CKA_VALUE can be read
		// out.
		CK_ATTRIBUTE[] keyTemplate = new CK_ATTRIBUTE[] {
			new CK_ATTRIBUTE( CKA_TOKEN, false ),
			new CK_ATTRIBUTE( CKA_CLASS, CKO_SECRET_KEY ),
			new CK_ATTRIBUTE( CKA_KEY_TYPE, CKK_GENERIC_SECRET ),
			new CK_ATTRIBUTE( CKA_SENSITIVE, false ),
			new CK_ATTRIBUTE( CKA_VALUE_LEN, curve.getSize() )
		};

		// CKD_NULL applies no key derivation function, so the raw shared secret comes back. For
		// example, a getSize() of 32 gives a 32-byte result.
		CK_ECDH1_DERIVE_PARAMS pParam = new CK_ECDH1_DERIVE_PARAMS(CKD_NULL, publicData, null);
		int derivedKey = slot.deriveKey(pParam, handle, keyTemplate);
		
		CK_ATTRIBUTE[] getTemplate = { new CK_ATTRIBUTE(CKA_VALUE) };

		// The finally destroys the temporary key even when the read fails. getTemplate already
		// holds the bytes returned below.
		try { slot.getAttributeValue(derivedKey, getTemplate); }
		finally { slot.destroyObject(derivedKey); }

		return getTemplate[0].getValue();
	}
	
	/**
	 * ECDSA signature protocol.
	 * @param data
	 * @return the signed data.  The output is padded so that the R and S values have the same
	 * size as the key size.
	 */
	public byte[] sign( byte[] data ) throws CKException
	{
		return sign(CKM_ECDSA, data);
	}
	
	/**
	 * ECDSA signature protocol.
	 * @param data
	 * @return the signed data.  The output is padded so that the R and S values have the same
	 * size as the key size.
	 */
	public byte[] sign( int mech, byte[] data ) throws CKException
	{
		// The signature buffer holds R and S at getSize() bytes each, so a size of 32 gives 64
		// bytes.
		return sign(new CK_MECHANISM(mech), data, getCurve().getSize() * 2);
	}

	/**
	 * Gets the public key value of the private key.
	 */
	public CKECPublicKey getPublicKey() throws CKException
	{
		// The first call on each instance creates a new public key object in the token, with no
		// name and the default public policy. It is cached only per instance.
		if (pubKey == null)
			pubKey = CKECPublicKey.create(slot, null, null, getCurve(), getPoint());
		return pubKey;
	}
	
	/**
	 * Find an EC private key with the given name in the token
	 * @param slot
	 * @param name
	 * @return the found key if existing, null otherwise
	 */
	public static CKECPrivateKey find(Slot slot, String name)
	{
		return (CKECPrivateKey)CKObject.find(slot, CKO_PRIVATE_KEY, CKK_EC, name);
	}
	
	/**
	 * Find an EC private key with the given UID.
	 * @param slot
	 * @param uid
	 * @return the found occurrence if existing, null otherwise
	 */
	public static CKECPrivateKey find(Slot slot, long uid)
	{
		return CKObject.find(slot, CKECPrivateKey.class, uid);
	}
	
	/**
	 * Returns the list of EC private keys in the token.  The list contains keys identified by name.
	 * @return the list of keys found in the slot
	 */
	public static ArrayList<CKECPrivateKey> list(Slot slot)
	{
		return CKObject.list(slot, CKECPrivateKey.class, CKO_PRIVATE_KEY, CKK_EC);
	}
}
