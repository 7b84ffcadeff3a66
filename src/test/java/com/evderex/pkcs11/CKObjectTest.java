/*
 * Tests the generic lookups shared by every object type. A template, a UID, or a class with key
 * type and label must each reach the same handle, first in the default slot and then with a null
 * slot that searches all slots. It then reads and sets attributes and renames the key, checking
 * that lookups follow the new label. The last test checks that label lookups skip session objects
 * and objects with cka_private set.
 */
package com.evderex.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class CKObjectTest
{
	/**
	 * Builds the template a label lookup matches: a token object whose CKA_ID is the name
	 * converted by Utils.name2id.
	 */
	private static CK_ATTRIBUTE[] label(String name)
	{
		return new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA.TOKEN, true), new CK_ATTRIBUTE(CKA.ID, Utils.name2id(name))};
	}

	/** P2: find and list by template, UID or class+type+name, in one slot or all; attributes; name; destroy */
	@Test
	void findListAttributesAndDestroy() throws CKException
	{
		Slot slot = Slot.getDefault();
		String name = "CKObjectTest-key";
		CKSecretKey key = CKSecretKey.generate(slot, name, null, CKK.AES, 256);
		long uid = key.getUID();
		// getReplacedUID returns 0 for a key that replaced nothing, so a real key needs a non-zero
		// UID.
		assertNotEquals(0, uid);

		for (Slot where : new Slot[] {slot, null})
		{
			CKSecretKey byTemplate = CKObject.find(where, CKSecretKey.class, label(name));
			assertEquals(key.getHandle(), byTemplate.getHandle());
			assertEquals(uid, byTemplate.getUID());
			assertEquals(key.getHandle(), CKObject.find(where, CKSecretKey.class, uid).getHandle());
			CKObject byName = CKObject.find(where, CK_OBJECT_CLASS.SECRET_KEY, CKK.AES, name);
			assertTrue(byName instanceof CKSecretKey);
			assertEquals(key.getHandle(), byName.getHandle());
			assertEquals(CKK.AES, ((CKSecretKey)byName).getKeyType());
			assertEquals(256, ((CKSecretKey)byName).getBitSize());
			// The same label with another key type finds nothing, so the key type is part of the
			// match.
			assertNull(CKObject.find(where, CK_OBJECT_CLASS.SECRET_KEY, CKK.DES3, name));

			ArrayList<CKSecretKey> listed = CKObject.list(where, CKSecretKey.class, label(name));
			assertEquals(1, listed.size());
			assertEquals(uid, listed.get(0).getUID());
			assertTrue(CKObject.list(where, CKSecretKey.class, CK_OBJECT_CLASS.SECRET_KEY, CKK.AES).stream()
				.anyMatch(o -> o.getHandle() == key.getHandle()));
			assertTrue(CKObject.list(where, CK_OBJECT_CLASS.SECRET_KEY, -1).stream()
				.anyMatch(o -> o.getHandle() == key.getHandle()));
		}

		// Attributes by template and by shortcut, then set
		CK_ATTRIBUTE[] attrs = {new CK_ATTRIBUTE(CKA.KEY_TYPE), new CK_ATTRIBUTE(CKA.VALUE_LEN), new CK_ATTRIBUTE(CKA.ENCRYPT)};
		key.getAttributeValue(attrs);
		assertEquals(CKK.AES, attrs[0].toInt());
		// VALUE_LEN counts bytes, so a 256-bit AES key reports 32.
		assertEquals(32, attrs[1].toInt());
		assertTrue(attrs[2].toBool());
		assertEquals(32, key.getAttributeSize(CKA.VALUE));
		// This attribute holds the same value getUID returns.
		assertEquals(uid, key.getAttributeValueLong(0x80007201));
		key.setAttributeValue(new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA.SIGN, true)});
		assertTrue(key.getAttributeValueBool(CKA.SIGN));

		// A new name moves the lookup with it
		assertEquals(name, key.getName());
		key.setName(name + "-renamed");
		assertEquals(name + "-renamed", key.getName());
		// The label lives in the ID attribute, so the old name stops resolving as soon as it is
		// changed.
		assertNull(CKSecretKey.find(slot, name));
		assertEquals(uid, CKSecretKey.find(slot, name + "-renamed").getUID());

		key.destroy();
		assertNull(CKSecretKey.find(slot, name + "-renamed"));
		// After destroy, a UID search across all slots also returns null.
		assertNull(CKObject.find(null, CKSecretKey.class, uid));
		assertTrue(CKObject.list(slot, CKSecretKey.class, label(name + "-renamed")).isEmpty());
	}

	/** getPolicy of a found key reads the flags the key was made with */
	@Test
	void policyIsReadFromToken() throws CKException
	{
		Slot slot = Slot.getDefault();
		Policy p = new Policy();
		p.cka_sign = true;
		p.cka_derive = true;
		p.cka_extractable = true;
		CKECPrivateKey.generate(slot, "CKObjectTest-policy", p, ECCurve.find("secp256r1"));
		CKECPrivateKey found = CKECPrivateKey.find(slot, "CKObjectTest-policy");
		Policy read = found.getPolicy();
		assertTrue(read.cka_token);
		assertTrue(read.cka_sign);
		assertTrue(read.cka_extractable);
		// The derive flag that was asked for is dropped, so the policy read back differs from the
		// one passed to generate.
		assertFalse(read.cka_derive); // a signing EC key never derives
		found.destroy();
	}

	/** Lookups by name see token objects only, with CKA_PRIVATE pinned by class */
	@Test
	void findSeesTokenObjectsOnly() throws CKException
	{
		Slot slot = Slot.getDefault();
		CKSecretKey session = CKSecretKey.generate(slot, "CKObjectTest-session", new Policy().setToken(false), CKK.AES, 128);
		// A session object is hidden from label lookup but still reachable by UID.
		assertNull(CKSecretKey.find(slot, "CKObjectTest-session"));
		assertNotNull(CKObject.find(slot, CKSecretKey.class, session.getUID()));
		Policy secret = new Policy();
		secret.cka_private = true;
		CKData data = CKData.create(slot, "CKObjectTest-private", secret, new byte[] {1});
		// With cka_private set, the label lookup misses the object, yet a raw template lookup
		// still finds it.
		assertNull(CKData.find(slot, "CKObjectTest-private"));
		assertNotNull(CKObject.find(slot, CKData.class, label("CKObjectTest-private")));
		session.destroy();
		data.destroy();
	}
}
