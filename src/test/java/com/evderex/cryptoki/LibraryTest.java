/*
 * Runs every job through the static Library calls against one slot, checking results against fixed
 * constants or, for digest and HMAC, against the JCE computing the same thing. The slot name and
 * PIN come from system properties with defaults. Each test gets a fresh read-write session from
 * open. Objects passed through keep are destroyed by close before that session is closed, and test
 * data comes from the deterministic data() pattern, so results can be compared exactly.
 */
package com.evderex.cryptoki;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs C1 to C10 through cryptoki's Library, as a caller runs them, on the token other test classes
 * share: objects carry an ID starting with this class's name and are destroyed after each test.
 */
class LibraryTest
{
	/**
	 * The only slot C_GetSlotList(true) is expected to report.
	 */
	private static final int SLOT = 0;
	private static final String SLOT_NAME = System.getProperty("softtoken.slot", "SoftToken");
	private static final char[] PIN = System.getProperty("softtoken.pin", "1234").toCharArray();
	private static final int CKF_SERIAL_RW = 6, CKU_USER = 1;
	private static final int CKA_CLASS = 0x0, CKA_TOKEN = 0x1, CKA_LABEL = 0x3, CKA_VALUE = 0x11, CKA_KEY_TYPE = 0x100,
		CKA_ID = 0x102, CKA_VERIFY = 0x10A, CKA_START_DATE = 0x110, CKA_MODULUS = 0x120, CKA_MODULUS_BITS = 0x121,
		CKA_PUBLIC_EXPONENT = 0x122, CKA_VALUE_LEN = 0x161, CKA_EC_PARAMS = 0x180, CKA_EC_POINT = 0x181,
		CKA_UID = 0x80007201, CKA_REPLACED_UID = 0x80007205;
	/**
	 * EC parameters handed to the public template in ecPair.
	 */
	private static final byte[] P256 = {6, 8, 42, -122, 72, -50, 61, 3, 1, 7};

	private CK_SESSION_HANDLE s;
	/**
	 * Handles registered by keep. An object created without keep, such as c3's, must be destroyed
	 * by its test.
	 */
	private final List<Integer> made = new ArrayList<Integer>();

	@BeforeEach
	void open() throws CKR_Exception
	{
		s = Library.C_OpenSession(SLOT, CKF_SERIAL_RW);
	}

	@AfterEach
	void close() throws CKR_Exception
	{
		for (int h : made)
			Library.C_DestroyObject(s, h);
		Library.C_CloseSession(s);
	}

	@Test
	void c1LibraryAndSlots() throws CKR_Exception
	{
		// c1 initializes the library itself and finalizes it in the finally block. A second
		// C_Initialize while initialized must fail with 0x191.
		Library.C_Initialize();
		try
		{
			assertEquals(0x191, assertThrows(CKR_Exception.class, Library::C_Initialize).getRV());
			char[] maker = Library.C_GetInfo().manufacturerID;
			// The manufacturer ID must be non-empty, and its last char must not be NUL.
			assertTrue(maker.length > 0 && maker[maker.length - 1] != 0);
			assertArrayEquals(new int[] {SLOT}, Library.C_GetSlotList(true));
			assertEquals(SLOT_NAME, new String(Library.C_GetSlotInfo(SLOT).slotDescription));
			CK_TOKEN_INFO token = Library.C_GetTokenInfo(SLOT);
			assertEquals(SLOT_NAME, new String(token.label));
			assertEquals(0x4, token.flags & 0x4); // CKF_LOGIN_REQUIRED
			// 0x1085 is the mechanism c4 uses as cbcPad.
			assertTrue(Arrays.stream(Library.C_GetMechanismList(SLOT)).anyMatch(m -> m == 0x1085));
			assertEquals(0x300, Library.C_GetMechanismInfo(SLOT, 0x1085).flags & 0x300); // CKF_ENCRYPT | CKF_DECRYPT
			CKR_Exception e = assertThrows(CKR_Exception.class, () -> Library.C_GetMechanismInfo(SLOT, 0x7FFFFFF0));
			assertEquals(0x70, e.getRV());
			// The message carries the unknown mechanism in lowercase hex in parentheses.
			assertTrue(e.getMessage().contains("(7ffffff0)"), e.getMessage());
		}
		finally
		{
			Library.C_Finalize();
		}
	}

	@Test
	void c2SessionsAndLogin() throws CKR_Exception
	{
		// Login state belongs to the slot, as the second session shows below, so the test logs out
		// first and starts from a public session whatever earlier tests did.
		logoutQuietly();
		CK_SESSION_INFO info = Library.C_GetSessionInfo(s);
		assertEquals(SLOT, info.slotID);
		assertEquals(2, info.state); // CKS_RW_PUBLIC_SESSION
		assertEquals(CKF_SERIAL_RW, info.flags);
		// A wrong PIN fails with 0xA0 and leaves the state unchanged.
		assertEquals(0xA0, assertThrows(CKR_Exception.class, () -> Library.C_Login(s, CKU_USER, "0000".toCharArray())).getRV());
		CK_SESSION_HANDLE other = Library.C_OpenSession(SLOT, 4);
		Library.C_Login(s, CKU_USER, PIN);
		try
		{
			assertEquals(3, Library.C_GetSessionInfo(s).state); // CKS_RW_USER_FUNCTIONS
			assertEquals(1, Library.C_GetSessionInfo(other).state); // CKS_RO_USER_FUNCTIONS: the slot is logged in
		}
		finally
		{
			// Logging out in finally means a failed assertion doesn't leave the slot logged in for
			// other tests.
			Library.C_Logout(s);
		}
		assertEquals(2, Library.C_GetSessionInfo(s).state);
		Library.C_CloseSession(other);
		// A closed session handle is refused with 0xB3.
		assertEquals(0xB3, assertThrows(CKR_Exception.class, () -> Library.C_GetSessionInfo(other)).getRV());
		// C_CloseAllSessions on slot 0 would also end the sessions other test classes keep open in this
		// JVM (pkcs11 Slot's), so only its call is checked here, on a slot that doesn't exist.
		assertEquals(0x3, assertThrows(CKR_Exception.class, () -> Library.C_CloseAllSessions(99)).getRV());
	}

	@Test
	void c3Objects() throws CKR_Exception
	{
		CK_DATE date = new CK_DATE();
		date.year = "2024".toCharArray();
		date.month = "01".toCharArray();
		date.day = "31".toCharArray();
		BigInteger modulus = new BigInteger("C0FFEE0123456789", 16);
		byte[] id = id("c3");
		// CKA_TOKEN false makes this a session object. The template mixes the typed constructors
		// with the Object one, including a CK_DATE, a BigInteger and a long.
		int h = Library.C_CreateObject(s, new CK_ATTRIBUTE[] {
			new CK_ATTRIBUTE(CKA_CLASS, 2), new CK_ATTRIBUTE(CKA_KEY_TYPE, (Object)Integer.valueOf(0)),
			new CK_ATTRIBUTE(CKA_TOKEN, false), new CK_ATTRIBUTE(CKA_VERIFY, (Object)Boolean.TRUE),
			new CK_ATTRIBUTE(CKA_LABEL, "LibraryTest c3"), new CK_ATTRIBUTE(CKA_ID, id),
			new CK_ATTRIBUTE(CKA_START_DATE, date), new CK_ATTRIBUTE(CKA_MODULUS, modulus),
			new CK_ATTRIBUTE(CKA_PUBLIC_EXPONENT, BigInteger.valueOf(65537)),
			new CK_ATTRIBUTE(CKA_REPLACED_UID, 0x0102030405060708L)});
		// The ID is unique to this test, so exactly the new handle is expected.
		CK_ATTRIBUTE[] byId = {new CK_ATTRIBUTE(CKA_CLASS, 2), new CK_ATTRIBUTE(CKA_ID, id)};
		assertArrayEquals(new int[] {h}, find(byId));

		CK_ATTRIBUTE[] a = {new CK_ATTRIBUTE(CKA_CLASS), new CK_ATTRIBUTE(CKA_VERIFY), new CK_ATTRIBUTE(CKA_UID),
			new CK_ATTRIBUTE(CKA_REPLACED_UID), new CK_ATTRIBUTE(CKA_LABEL), new CK_ATTRIBUTE(CKA_START_DATE),
			new CK_ATTRIBUTE(CKA_MODULUS), new CK_ATTRIBUTE(CKA_ID)};
		// One call fills all eight attributes, each turned into its Java type: int, boolean, long,
		// String, CK_DATE, BigInteger and byte[].
		Library.C_GetAttributeValue(s, h, a);
		assertEquals(2, a[0].getIntValue());
		assertTrue(a[1].getBooleanValue());
		// The token assigns the UID itself, so only a nonzero value is checked.
		assertNotEquals(0, a[2].getLongValue());
		assertEquals(0x0102030405060708L, a[3].getLongValue());
		assertEquals("LibraryTest c3", a[4].pValue);
		CK_DATE read = (CK_DATE)a[5].pValue;
		assertEquals("20240131", new String(read.year) + new String(read.month) + new String(read.day));
		assertEquals(modulus, a[6].pValue);
		assertArrayEquals(id, (byte[])a[7].pValue);

		Library.C_SetAttributeValue(s, h, new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_LABEL, "LibraryTest c3 set"),
			new CK_ATTRIBUTE(CKA_VERIFY, false)});
		assertEquals("LibraryTest c3 set", get(h, CKA_LABEL).pValue);
		assertFalse(get(h, CKA_VERIFY).getBooleanValue());

		Library.C_DestroyObject(s, h);
		assertEquals(0, find(byId).length);
	}

	@Test
	void c4EncryptDecrypt() throws CKR_Exception
	{
		int key = aes("c4");
		CK_MECHANISM cbcPad = new CK_MECHANISM(0x1085, data(16));
		byte[] plain = data(40);
		Library.C_EncryptInit(s, cbcPad, key);
		byte[] cipher = Library.C_Encrypt(s, plain);
		// 40 bytes of input padded up to the next multiple of 16 give 48.
		assertEquals(48, cipher.length);

		byte[] out = new byte[64];
		Library.C_EncryptInit(s, cbcPad, key);
		int n = Library.C_EncryptUpdate(s, plain, 0, 20, out, 0);
		// a length query with other data leaves the operation as it was
		assertTrue(Library.C_EncryptUpdate(s, new byte[20], 0, 20, null, 0) >= 16);
		// The second update writes at offset n, right after the bytes the first one produced.
		n += Library.C_EncryptUpdate(s, plain, 20, 20, out, n);
		n += Library.C_EncryptFinal(s, out, n);
		assertArrayEquals(cipher, Arrays.copyOf(out, n));

		Library.C_DecryptInit(s, cbcPad, key);
		// A 16-byte output can't hold 40 bytes and fails with 0x150. The operation survives the
		// failure, since the next call decrypts without a new init.
		assertEquals(0x150, assertThrows(CKR_Exception.class, () -> Library.C_Decrypt(s, cipher, 0, 48, new byte[16], 0)).getRV());
		assertEquals(40, Library.C_Decrypt(s, cipher, 0, 48, out, 0));
		assertArrayEquals(plain, Arrays.copyOf(out, 40));

		Library.C_DecryptInit(s, cbcPad, key);
		ByteArrayOutputStream parts = new ByteArrayOutputStream();
		// The 20/28 split doesn't fall on block edges, so the updates hold bytes back and the
		// final call returns the rest.
		parts.writeBytes(Library.C_DecryptUpdate(s, Arrays.copyOf(cipher, 20)));
		parts.writeBytes(Library.C_DecryptUpdate(s, Arrays.copyOfRange(cipher, 20, 48)));
		parts.writeBytes(Library.C_DecryptFinal(s));
		assertArrayEquals(plain, parts.toByteArray());
	}

	@Test
	void c5Digest() throws Exception
	{
		byte[] value = data(32), in = data(50);
		int key = secret("c5", value);
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		CK_MECHANISM m = new CK_MECHANISM(0x250);
		Library.C_DigestInit(s, m);
		assertArrayEquals(sha256.digest(in), Library.C_Digest(s, in));

		Library.C_DigestInit(s, m);
		Library.C_DigestUpdate(s, in);
		// C_DigestKey feeds the key's value bytes between the updates, so the JCE side mirrors it
		// with update(value) in the same place.
		Library.C_DigestKey(s, key);
		// The offset form hashes only in[10..15), matching update(in, 10, 5).
		Library.C_DigestUpdate(s, in, 10, 5);
		sha256.update(in);
		sha256.update(value);
		sha256.update(in, 10, 5);
		assertArrayEquals(sha256.digest(), Library.C_DigestFinal(s));
	}

	@Test
	void c6SignVerify() throws Exception
	{
		byte[] value = data(32), in = data(70);
		int key = secret("c6", value);
		Mac hmac = Mac.getInstance("HmacSHA256");
		hmac.init(new SecretKeySpec(value, "HmacSHA256"));
		byte[] mac = hmac.doFinal(in);
		CK_MECHANISM m = new CK_MECHANISM(0x251);
		Library.C_SignInit(s, m, key);
		assertArrayEquals(mac, Library.C_Sign(s, in));
		Library.C_SignInit(s, m, key);
		Library.C_SignUpdate(s, in, 0, 30);
		Library.C_SignUpdate(s, Arrays.copyOfRange(in, 30, 70));
		assertArrayEquals(mac, Library.C_SignFinal(s));

		Library.C_VerifyInit(s, m, key);
		Library.C_Verify(s, in, mac);
		Library.C_VerifyInit(s, m, key);
		Library.C_VerifyUpdate(s, in, 0, 30);
		Library.C_VerifyUpdate(s, Arrays.copyOfRange(in, 30, 70));
		Library.C_VerifyFinal(s, mac);
		mac[0] ^= 1;
		Library.C_VerifyInit(s, m, key);
		// Flipping one bit of the MAC makes C_Verify throw with 0xC0 instead of returning a
		// result.
		assertEquals(0xC0, assertThrows(CKR_Exception.class, () -> Library.C_Verify(s, in, mac)).getRV());
	}

	@Test
	void c7WrapUnwrap() throws CKR_Exception
	{
		byte[] value = data(32);
		int wrapping = aes("c7 wrapping"), key = secret("c7", value);
		CK_MECHANISM keyWrap = new CK_MECHANISM(0x2109);
		byte[] wrapped = Library.C_WrapKey(s, keyWrap, wrapping, key);
		// The 32-byte key wraps to 40 bytes, 8 more than its value.
		assertEquals(40, wrapped.length);
		// The unwrap template gives the same class and key type that secret() creates, with a
		// separate ID, and keep registers the result for cleanup.
		int unwrapped = keep(Library.C_UnwrapKey(s, keyWrap, wrapping, wrapped, new CK_ATTRIBUTE[] {
			new CK_ATTRIBUTE(CKA_CLASS, 4), new CK_ATTRIBUTE(CKA_KEY_TYPE, 0x10), new CK_ATTRIBUTE(CKA_ID, id("c7 unwrapped"))}));
		// Reading back CKA_VALUE proves the unwrapped key holds the original bytes.
		assertArrayEquals(value, (byte[])get(unwrapped, CKA_VALUE).pValue);
	}

	@Test
	void c8GenerateKeyAndKeyPair() throws CKR_Exception
	{
		int key = aes("c8");
		// aes() asks for class 4, key type 0x1F and CKA_VALUE_LEN 32, and the generated key
		// reports all three.
		assertEquals(4, get(key, CKA_CLASS).getIntValue());
		assertEquals(0x1F, get(key, CKA_KEY_TYPE).getIntValue());
		assertEquals(32, ((byte[])get(key, CKA_VALUE).pValue).length);

		int[] pair = Library.C_GenerateKeyPair(s, new CK_MECHANISM(0x0),
			new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_MODULUS_BITS, 1024),
				new CK_ATTRIBUTE(CKA_PUBLIC_EXPONENT, BigInteger.valueOf(65537)), new CK_ATTRIBUTE(CKA_ID, id("c8 public"))},
			new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_ID, id("c8 private"))});
		keep(pair[0]);
		keep(pair[1]);
		assertEquals(3, get(pair[0], CKA_CLASS).getIntValue()); // CKO_PRIVATE_KEY first
		assertEquals(2, get(pair[1], CKA_CLASS).getIntValue());
		BigInteger modulus = (BigInteger)get(pair[1], CKA_MODULUS).pValue;
		// A 1024-bit request must give a modulus of exactly 1024 bits, shared by both halves of
		// the pair.
		assertEquals(1024, modulus.bitLength());
		assertEquals(modulus, get(pair[0], CKA_MODULUS).pValue);
	}

	@Test
	void c9DeriveEcdh() throws CKR_Exception
	{
		int[] a = ecPair("c9 a"), b = ecPair("c9 b");
		byte[] pointA = (byte[])get(a[1], CKA_EC_POINT).pValue, pointB = (byte[])get(b[1], CKA_EC_POINT).pValue;
		CK_ATTRIBUTE[] secret = {new CK_ATTRIBUTE(CKA_CLASS, 4), new CK_ATTRIBUTE(CKA_KEY_TYPE, 0x10),
			new CK_ATTRIBUTE(CKA_VALUE_LEN, 32), new CK_ATTRIBUTE(CKA_ID, id("c9 derived"))};
		// one peer point raw (04 || X || Y), the other as its DER octet string
		byte[] raw = Arrays.copyOfRange(pointB, 2, pointB.length);
		// Each side derives with its own private key and the other's public point. Both values
		// must match and be 32 bytes, as CKA_VALUE_LEN asks.
		int fromA = keep(Library.C_DeriveKey(s, new CK_MECHANISM(0x1050, raw), a[0], secret));
		int fromB = keep(Library.C_DeriveKey(s, new CK_MECHANISM(0x1050, pointA), b[0], secret));
		byte[] z = (byte[])get(fromA, CKA_VALUE).pValue;
		assertEquals(32, z.length);
		assertArrayEquals(z, (byte[])get(fromB, CKA_VALUE).pValue);
	}

	@Test
	void c10Random() throws CKR_Exception
	{
		Library.C_SeedRandom(s, data(16));
		byte[] r = Library.C_GenerateRandom(s, 32);
		assertEquals(32, r.length);
		// Seeding with fixed data still gives different outputs on two calls.
		assertFalse(Arrays.equals(r, Library.C_GenerateRandom(s, 32)));
		byte[] buf = new byte[40];
		// The offset form writes only buf[4..36), so the four bytes on each side stay zero.
		Library.C_GenerateRandom(s, buf, 4, 32);
		assertArrayEquals(new byte[4], Arrays.copyOf(buf, 4));
		assertArrayEquals(new byte[4], Arrays.copyOfRange(buf, 36, 40));
		assertFalse(Arrays.equals(new byte[32], Arrays.copyOfRange(buf, 4, 36)));
	}

	private void logoutQuietly()
	{
		try
		{
			// Throws when no one is logged in; c2 only needs the slot logged out, so the exception
			// is ignored.
			Library.C_Logout(s);
		}
		catch (CKR_Exception e)
		{
			// nobody was logged in
		}
	}

	private static byte[] id(String name)
	{
		return ("LibraryTest " + name).getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] data(int length)
	{
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++)
			b[i] = (byte)(i * 31 + 7);
		return b;
	}

	private int keep(int h)
	{
		// Registers the handle so close destroys it after the test.
		made.add(h);
		return h;
	}

	private int aes(String name) throws CKR_Exception
	{
		// Generates a 32-byte secret key with mechanism 0x1080; the name only sets a unique ID.
		return keep(Library.C_GenerateKey(s, new CK_MECHANISM(0x1080), new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_CLASS, 4),
			new CK_ATTRIBUTE(CKA_KEY_TYPE, 0x1F), new CK_ATTRIBUTE(CKA_VALUE_LEN, 32), new CK_ATTRIBUTE(CKA_ID, id(name))}));
	}

	/** A generic secret key of the given value */
	private int secret(String name, byte[] value) throws CKR_Exception
	{
		return keep(Library.C_CreateObject(s, new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_CLASS, 4),
			new CK_ATTRIBUTE(CKA_KEY_TYPE, 0x10), new CK_ATTRIBUTE(CKA_ID, id(name)), new CK_ATTRIBUTE(CKA_VALUE, value)}));
	}

	/** A P-256 key pair: {private, public} */
	private int[] ecPair(String name) throws CKR_Exception
	{
		// The public template carries the curve parameters and both halves share the ID, and keep
		// registers both handles.
		int[] pair = Library.C_GenerateKeyPair(s, new CK_MECHANISM(0x1040),
			new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_EC_PARAMS, P256), new CK_ATTRIBUTE(CKA_ID, id(name))},
			new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_ID, id(name))});
		keep(pair[0]);
		keep(pair[1]);
		return pair;
	}

	private CK_ATTRIBUTE get(int h, int type) throws CKR_Exception
	{
		// The attribute carries only its type. C_GetAttributeValue fills in the value, typed as in
		// c3.
		CK_ATTRIBUTE[] a = {new CK_ATTRIBUTE(type)};
		Library.C_GetAttributeValue(s, h, a);
		return a[0];
	}

	private int[] find(CK_ATTRIBUTE[] template) throws CKR_Exception
	{
		Library.C_FindObjectsInit(s, template);
		try
		{
			// Returns at most 10 handles; C_FindObjectsFinal runs in finally, so the search ends
			// even when C_FindObjects throws.
			return Library.C_FindObjects(s, 10);
		}
		finally
		{
			Library.C_FindObjectsFinal(s);
		}
	}
}
