package com.evderex.pkcs11;

/**
 * An output value of a native call.
 */
public final class CK_ULONG_PTR
{
	public int value;
}
