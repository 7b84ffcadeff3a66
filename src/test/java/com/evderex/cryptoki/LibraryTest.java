package com.evderex.cryptoki;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LibraryTest
{
	@Test
	void slotsAndTokenInfo() throws CKR_Exception
	{
		int[] slots = Library.C_GetSlotList(true);
		assertEquals(1, slots.length);
		assertEquals("SoftToken", new String(Library.C_GetSlotInfo(slots[0]).slotDescription));
	}
}
