/*
 * Attribute type codes from the PKCS#11 standard, used to build templates and read object
 * attributes. They cover the object class, storage and usage flags, certificate fields, RSA key
 * components, EC parameters and point, and a secret key's value and length.
 */
package com.evderex.pkcs11;

/**
 * PKCS#11 attribute types.
 */
public final class CKA
{
	public static final int CLASS = 0x0;
	public static final int TOKEN = 0x1;
	public static final int PRIVATE = 0x2;
	public static final int VALUE = 0x11;
	public static final int CERTIFICATE_TYPE = 0x80;
	public static final int ISSUER = 0x81;
	public static final int SERIAL_NUMBER = 0x82;
	public static final int TRUSTED = 0x86;
	public static final int KEY_TYPE = 0x100;
	public static final int SUBJECT = 0x101;
	public static final int ID = 0x102;
	public static final int SENSITIVE = 0x103;
	public static final int ENCRYPT = 0x104;
	public static final int DECRYPT = 0x105;
	public static final int WRAP = 0x106;
	public static final int UNWRAP = 0x107;
	public static final int SIGN = 0x108;
	public static final int VERIFY = 0x10A;
	public static final int DERIVE = 0x10C;
	public static final int MODULUS = 0x120;
	/**
	 * Size of the RSA modulus in bits, the attribute the standard reads when it generates an RSA
	 * pair.
	 */
	public static final int MODULUS_BITS = 0x121;
	public static final int PUBLIC_EXPONENT = 0x122;
	public static final int PRIVATE_EXPONENT = 0x123;
	public static final int PRIME_1 = 0x124;
	public static final int PRIME_2 = 0x125;
	public static final int EXPONENT_1 = 0x126;
	public static final int EXPONENT_2 = 0x127;
	public static final int COEFFICIENT = 0x128;
	/**
	 * Length in bytes of a secret key's value.
	 */
	public static final int VALUE_LEN = 0x161;
	public static final int EXTRACTABLE = 0x162;
	public static final int EC_PARAMS = 0x180;
	public static final int EC_POINT = 0x181;
}
