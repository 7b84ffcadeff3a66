package com.evderex.cryptoki;

/**
 * Information about a session, filled by C_GetSessionInfo.
 */
public class CK_SESSION_INFO
{
	public int slotID;
	public int state;
	public int flags;
	public int ulDeviceError;
}
