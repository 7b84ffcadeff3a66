/*
 * A session's slot, state, flags and device error code.
 */
package com.evderex.pkcs11;

public final class CK_SESSION_INFO
{
	public int slotID;
	public int state;
	public int flags;
	public int deviceError;
}
