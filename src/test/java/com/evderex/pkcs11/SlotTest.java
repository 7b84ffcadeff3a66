/*
 * Checks the default slot: lookups by name, id and null, and PIN login as user and as SO together
 * with the result codes login returns. It also checks the state each login leaves on the slot's
 * persistent session, and how a pooled session differs from an opened one.
 */
package com.evderex.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SlotTest
{
	/**
	 * The user PIN the token accepts; "4321" below is a wrong one.
	 */
	private static final char[] PIN = "1234".toCharArray();

	/** P1: the slot list, lookups by name and id, login of user and SO, sessions */
	@Test
	void slotsLoginAndSessions() throws CKException
	{
		Slot slot = Slot.getDefault();
		assertNotNull(slot);
		assertEquals(0, slot.getID());
		assertSame(slot, Slot.find("SoftToken"));
		assertSame(slot, Slot.find(0));
		// find(null) gives the default slot, the same as its name SoftToken and its id 0.
		assertSame(slot, Slot.find(null));
		assertTrue(Slot.getList().iterator().hasNext());
		assertNull(Slot.find("SlotTest-no-such-slot"));
		assertNull(Slot.find(7));
		assertTrue(slot.isUserLoginRequired());

		// Logging out first makes the login results independent of whatever earlier tests left
		// logged in.
		slot.logout();
		// login returns a result code instead of throwing: 0 on success, and distinct non-zero
		// values for a wrong PIN and for a second login.
		assertEquals(0xA0, slot.login("4321".toCharArray()));
		assertEquals(0, slot.login(PIN));
		assertEquals(0x100, slot.login(PIN));
		slot.logout();
		// The two-argument login takes JSON credentials; with these it logs in the SO, as the
		// session state below shows.
		assertEquals(0xA0, slot.login(0, "{\"username\":\"so\",\"password\":\"4321\"}".toCharArray()));
		assertEquals(0, slot.login(0, "{\"username\":\"so\",\"password\":\"1234\"}".toCharArray()));
		CK_SESSION_INFO info = new CK_SESSION_INFO();
		assertEquals(0, slot.getPersistentSession().C_GetSessionInfo(info));
		assertEquals(4, info.state); // CKS_RW_SO_FUNCTIONS
		slot.logout();
		assertEquals(0, slot.getPersistentSession().C_GetSessionInfo(info));
		assertEquals(2, info.state); // CKS_RW_PUBLIC_SESSION

		// A released idle session stays open for reuse; an opened one is new and valid
		Session session = slot.getSession();
		assertTrue(session.isValid());
		slot.releaseSession(session);
		assertTrue(session.isValid());
		// openSession gives a new session, not the one just released for reuse.
		Session other = slot.openSession();
		assertTrue(other.isValid());
		assertNotSame(session, other);
		assertEquals(0, other.C_GetSessionInfo(info));
		assertEquals(0, info.slotID);
		other.close();
		assertFalse(other.isValid());
	}
}
