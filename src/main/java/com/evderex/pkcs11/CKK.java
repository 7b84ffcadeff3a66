/*
 * PKCS#11 key type codes for RSA, EC, generic secret, triple DES and AES.
 */
package com.evderex.pkcs11;

/**
 * PKCS#11 key types.
 */
public final class CKK
{
	public static final int RSA = 0x0;
	public static final int EC = 0x3;
	public static final int GENERIC_SECRET = 0x10;
	public static final int DES3 = 0x15;
	public static final int AES = 0x1F;
}
