package com.evderex.pkcs11;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Map;

/**
 * A class representing a certificate object on a certain Slot.
 */
public final class CKCertificate extends CKObject
{
	byte[] value = null;
	X509Certificate cert = null;
	
	CKCertificate()
	{
		clazz = CKO_CERTIFICATE;
	}

	@Override void prepareReadTemplate(Map<Integer, CK_ATTRIBUTE> template)
	{
		super.prepareReadTemplate(template);
		
		addReadTemplate(template, CKA_VALUE);
		// This must stay in step with saveReadTemplate, which reads the attribute back by the same
		// key. Dropping it here leaves nothing to read there.
		addReadTemplate(template, 135);
	}
	
	@Override void saveReadTemplate(Map<Integer, CK_ATTRIBUTE> template) throws CKException
	{
		super.saveReadTemplate(template);
		
		value = template.get(CKA_VALUE).getValue();
		// trusted when the certificate category is "authority"
		policy.cka_trusted = template.get(135).toInt() == 2;
		policy.cka_extractable = true;
		
		// A certificate carries no key usages, so every usage flag is forced false whatever the
		// token holds, while extractable is forced true.
		policy.cka_sensitive =
		policy.cka_private = policy.cka_encrypt = policy.cka_decrypt = policy.cka_sign = policy.cka_verify =
		policy.cka_wrap = policy.cka_unwrap = policy.cka_derive = false;
	}
	
	/** @return the DER encoded certificate */
	public byte[] getValue() throws CKException
	{
		// Nothing sets value on creation, so the first call after create() also goes to the token.
		if (value == null)
			read();
		return value;
	}
	
	/** @return the X.509 certificate object */
	public X509Certificate getX509() throws CKException, CertificateException
	{
		// The parsed certificate is cached, so later calls reuse it without parsing again.
		if (cert == null)
		{
			byte[] value = getValue();
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(value));
		}
		return cert;
	}
	
	/**
	 * Create a new certificate object.
	 * @param slot The slot should be the token slot.
	 * @param name Name to identify the certificate.
	 * @param policy A policy object for defining properties usually. If null, a default policy is created.
	 * @param der A DER encoded certificate.
	 * @return The certificate object.
	 */
	public static CKCertificate create(Slot slot, String name, Policy policy, byte[] der) throws CKException, CertificateException, CertificateEncodingException
	{
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		// Parsing first means malformed DER raises CertificateException before anything is created
		// on the token.
		X509Certificate cert = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(der));
		return create(slot, name, policy, cert);
	}
	
	/**
	 * Create a new certificate object.
	 * @param slot The slot should be the token slot.
	 * @param name Name to identify the certificate.
	 * @param policy A policy object for defining properties usually. If null, a default policy is created.
	 * @param cert An X.509 certificate.
	 * @return The certificate object.
	 */
	public static CKCertificate create(Slot slot, String name, Policy policy, X509Certificate cert)
		throws CKException, CertificateEncodingException
	{
		if (policy == null)
			policy = new Policy();
		CKCertificate certificate = new CKCertificate();
		// We assume here the certificate type is always CKC_X_509
		CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[] {
			new CK_ATTRIBUTE( CKA_TOKEN, policy.cka_token ),
			new CK_ATTRIBUTE( CKA_CLASS, CKO_CERTIFICATE ),
			new CK_ATTRIBUTE( CKA_CERTIFICATE_TYPE, CKC_X_509 ),
			new CK_ATTRIBUTE( CKA_SUBJECT, cert.getSubjectX500Principal().getEncoded() ),
			new CK_ATTRIBUTE( CKA_ISSUER, cert.getIssuerX500Principal().getEncoded() ),
			new CK_ATTRIBUTE( CKA_SERIAL_NUMBER, cert.getSerialNumber().toByteArray() ),
			new CK_ATTRIBUTE( CKA_VALUE, cert.getEncoded() ),
			new CK_ATTRIBUTE( CKA_ID, Utils.name2id(name) )
		};
		certificate.create(slot, template);
		// Of the policy, only cka_token reaches the token. The other flags live only in this Java
		// object, and saveReadTemplate overwrites them when the object is read.
		certificate.policy = policy;
		certificate.name = name;
		return certificate;
	}
	
	/*
	 * Find a certificate with the given name in the token
	 * @param slot
	 * @param name
	 * @return the found certificate if existing, null otherwise
	 */
	public static CKCertificate find(Slot slot, String name)
	{
		// Certificates have no key type, so CK_UNAVAILABLE_INFORMATION fills the key-type
		// argument.
		return (CKCertificate)CKObject.find(slot, CKO_CERTIFICATE, CK_UNAVAILABLE_INFORMATION, name);
	}
	
	/*
	 * Find a certificate with the given UID in the token
	 * @param slot
	 * @param uid
	 * @return the found certificate if existing, null otherwise
	 */
	public static CKCertificate find(Slot slot, long uid)
	{
		return CKObject.find(slot, CKCertificate.class, uid);
	}
	
	/**
	 * Returns the list of certificates in the token.  The list contains certificates identified by name.
	 * @param slot
	 * @return the list of objects found in the slot
	 */
	public static ArrayList<CKCertificate> list(Slot slot)
	{
		return CKObject.list(slot, CKCertificate.class, CKO_CERTIFICATE, CK_UNAVAILABLE_INFORMATION);
	}
}
