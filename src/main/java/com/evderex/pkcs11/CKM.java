/*
 * PKCS#11 mechanism codes for RSA and EC pair generation and ECDSA.
 */
package com.evderex.pkcs11;

/**
 * PKCS#11 mechanism types.
 */
public final class CKM
{
	public static final int RSA_PKCS_KEY_PAIR_GEN = 0x0;
	public static final int EC_KEY_PAIR_GEN = 0x1040;
	public static final int ECDSA = 0x1041;
}
