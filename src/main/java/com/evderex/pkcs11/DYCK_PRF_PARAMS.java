package com.evderex.pkcs11;

/**
 * Derivation of a key from a PRF key: the same key, type and tweak always give the same value.
 */
public final class DYCK_PRF_PARAMS extends CK_MECHANISM
{
	public int prfType;
	public byte[] tweak;
	public int lenBytes;

	public DYCK_PRF_PARAMS(int prfType, byte[] tweak, int lenBytes)
	{
		super(0x80007E11);

		this.prfType = prfType;
		this.tweak = tweak;
		this.lenBytes = lenBytes;
	}
}
