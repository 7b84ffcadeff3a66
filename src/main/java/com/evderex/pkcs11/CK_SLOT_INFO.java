/*
 * A slot's description, manufacturer as raw bytes, and its flags.
 */
package com.evderex.pkcs11;

public final class CK_SLOT_INFO
{
	public byte[] slotDescription;
	public byte[] manufacturerID;
	public int flags;
}
