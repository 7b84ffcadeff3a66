/*
 * Two PKCS#11 return codes, for bad encrypted data and an unsupported function.
 */
package com.evderex.pkcs11;

/**
 * PKCS#11 return codes.
 */
public final class CKR
{
	public static final int ENCRYPTED_DATA_INVALID = 0x40;
	public static final int FUNCTION_NOT_SUPPORTED = 0x54;
}
