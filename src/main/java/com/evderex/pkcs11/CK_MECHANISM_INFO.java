/*
 * Minimum and maximum key size and flags of one mechanism.
 */
package com.evderex.pkcs11;

public final class CK_MECHANISM_INFO
{
	public int minKeySize;
	public int maxKeySize;
	public int flags;
}
