package com.evderex.pkcs11;

public final class DYCK_AES_SIV_PARAMS extends CK_MECHANISM
{
	/** Associated data, one header each; null for none */
	public byte[][] headers;

	public DYCK_AES_SIV_PARAMS(byte[][] headers)
	{
		super(0x80007E01);

		this.headers = headers;
	}
}
