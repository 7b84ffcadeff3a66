/*
 * A token's label, manufacturer as raw bytes, and its flags.
 */
package com.evderex.pkcs11;

public final class CK_TOKEN_INFO
{
	public byte[] label;
	public byte[] manufacturerID;
	/** 4 = CKF_LOGIN_REQUIRED */
	public int flags;
}
