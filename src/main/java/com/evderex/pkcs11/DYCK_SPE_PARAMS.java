package com.evderex.pkcs11;

/**
 * Small payload encryption: only the low bits of the little-endian value are encrypted.
 */
public final class DYCK_SPE_PARAMS extends CK_MECHANISM
{
	public int bits;

	public DYCK_SPE_PARAMS(int bits)
	{
		super(0x80007E13);

		this.bits = bits;
	}
}
