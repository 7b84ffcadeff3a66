package com.evderex.cryptoki;

/**
 * Information about a mechanism, filled by C_GetMechanismInfo.
 */
public class CK_MECHANISM_INFO
{
	public int ulMinKeySize;
	public int ulMaxKeySize;
	public int flags;
}
