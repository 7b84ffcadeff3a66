package com.evderex.cryptoki;

/**
 * Information about a slot, filled by C_GetSlotInfo.
 */
public class CK_SLOT_INFO
{
	public char[] slotDescription = new char[64];
	public char[] manufacturerID = new char[32];
	public int flags;

	void unpad()
	{
		slotDescription = Library.unpad(slotDescription);
		manufacturerID = Library.unpad(manufacturerID);
	}
}
