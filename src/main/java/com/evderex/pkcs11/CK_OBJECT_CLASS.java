/*
 * PKCS#11 object class codes for data, certificates, public, private and secret keys.
 */
package com.evderex.pkcs11;

/**
 * PKCS#11 object classes.
 */
public final class CK_OBJECT_CLASS
{
	public static final int DATA = 0x0;
	public static final int CERTIFICATE = 0x1;
	public static final int PUBLIC_KEY = 0x2;
	public static final int PRIVATE_KEY = 0x3;
	public static final int SECRET_KEY = 0x4;
}
