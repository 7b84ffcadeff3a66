/*
 * Parameters of AES in CCM mode: the total data length, the nonce, the associated data and the tag
 * length in bytes. CCM needs the data length before any data is processed.
 */
package com.evderex.pkcs11;

public final class CK_CCM_PARAMS extends CK_MECHANISM
{
	public int dataLen;
	public byte[] nonce;
	public byte[] aad;
	/** Tag length in bytes */
	public int macLen;

	public CK_CCM_PARAMS(int dataLen, byte[] nonce, byte[] aad, int macLen)
	{
		super(0x1088); // CKM_AES_CCM

		this.dataLen = dataLen;
		this.nonce = nonce;
		this.aad = aad;
		this.macLen = macLen;
	}
}
