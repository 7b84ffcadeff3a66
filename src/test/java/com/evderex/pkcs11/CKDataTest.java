/*
 * Round-trips a data object on the default slot. It is created with a default Policy, then read
 * back by handle, by label, by listing and by UID across all slots. It is then destroyed, and the
 * label must no longer resolve.
 */
package com.evderex.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CKDataTest
{
	/** P12: create, getValue, find, list; no match gives null */
	@Test
	void createFindList() throws CKException
	{
		Slot slot = Slot.getDefault();
		byte[] value = "CKDataTest value".getBytes(StandardCharsets.UTF_8);
		CKData data = CKData.create(slot, "CKDataTest-data", new Policy(), value);
		assertArrayEquals(value, data.getValue());
		CKData found = CKData.find(slot, "CKDataTest-data");
		assertEquals(data.getHandle(), found.getHandle());
		assertArrayEquals(value, found.getValue());
		assertFalse(found.getPolicy().cka_private);
		assertTrue(CKData.list(slot).stream().anyMatch(d -> d.getHandle() == data.getHandle()));
		// A null slot makes the UID lookup search every slot.
		assertEquals(data.getHandle(), CKData.find(null, found.getUID()).getHandle());
		assertNull(CKData.find(slot, "CKDataTest-missing"));
		data.destroy();
		assertNull(CKData.find(slot, "CKDataTest-data"));
	}
}
