package com.evderex.pkcs11;

public final class CK_ECDH1_DERIVE_PARAMS extends CK_MECHANISM
{
	/** Key derivation function, e.g. CKD_NULL */
	public int kdf;
	/** The other party's public point */
	public byte[] publicData;
	public byte[] sharedData;

	public CK_ECDH1_DERIVE_PARAMS(int kdf, byte[] publicData, byte[] sharedData)
	{
		super(0x1050); // CKM_ECDH1_DERIVE

		this.kdf = kdf;
		this.publicData = publicData;
		this.sharedData = sharedData;
	}
}
