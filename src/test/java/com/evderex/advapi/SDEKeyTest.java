/*
 * Tests the searchable-data key API against one PRF key, generated once on the default slot and
 * then looked up again through SDEKey. The tests cover lookup by label or uid with and without a
 * slot name, rekey links, and deterministic one-way tokens. They also cover type-preserving round
 * trips and ranges, the sort order of order-preserving ciphertexts, and format-preserving e-mail,
 * card, phone and SSN strings. Further tests cover authenticated encryption with a uid prefix and
 * the purpose checks of session keys. All tests share the static key; two of them rekey the PRF
 * key while still using the SDEKey found first.
 */
package com.evderex.advapi;

import static org.junit.jupiter.api.Assertions.*;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKPRFKey;
import com.evderex.pkcs11.Slot;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Base64;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs A1 to A6 of the searchable data encryption API, on a PRF key of the stand-in token.
 */
class SDEKeyTest
{
	/**
	 * The derivation parameter of every call here; a different value gives a different token, as
	 * the one-way test checks with customers.city.
	 */
	private static final String COLUMN = "customers.name";

	private static String label;
	private static CKPRFKey prfKey;
	private static SDEKey key;

	@BeforeAll
	static void generateKey() throws CKException
	{
		// System.nanoTime makes the label differ between runs, so findKey matches the key
		// generated here.
		label = "SDEKeyTest-" + System.nanoTime();
		prfKey = CKPRFKey.generate(Slot.getDefault(), label, null);
		key = SDEKey.findKey(label);
		// Every other test relies on this lookup having worked.
		assertNotNull(key);
	}

	@Test
	void keysAreFoundByLabelAndUidAndRekeyLinksThePreviousKey() throws Exception
	{
		// The same uid must come back through the label, slot name plus label, uid alone, and slot
		// name plus uid.
		long uid = prfKey.getUID();
		assertEquals(uid, key.getUID());
		assertEquals(uid, SDEKey.findKey("SoftToken", label).getUID());
		assertEquals(uid, SDEKey.findKey(uid).getUID());
		assertEquals(uid, SDEKey.findKey("SoftToken", uid).getUID());

		// A missing label or an unknown slot name gives null rather than an exception.
		assertNull(SDEKey.findKey(label + "-missing"));
		assertNull(SDEKey.findKey("NoSuchSlot", label));
		assertNull(SDEKey.findKey("NoSuchSlot", uid));
		// A key that has never been replaced has no previous key.
		assertNull(key.getPreviousKey());

		// rekey makes a new key with its own uid, whose previous key is the old one.
		long newUid = prfKey.rekey().getUID();
		assertNotEquals(uid, newUid);
		SDEKey newKey = SDEKey.findKey(newUid);
		assertEquals(uid, newKey.getPreviousKey().getUID());

		// a session key derived by the caller gives what the per-value method gives
		byte[] data = "alice".getBytes(StandardCharsets.UTF_8);
		// A session key fixed to one purpose and column must give what the per-value method gives.
		// Its String overload returns the Base64 text of the same bytes.
		SDESessionKey session = key.generateSessionKey(SDEKey.PURPOSE_ONE_WAY, COLUMN);
		try
		{
			assertArrayEquals(key.encryptPRF(COLUMN, data), session.encryptPRF(data));
			assertEquals(Base64.getEncoder().encodeToString(session.encryptPRF(data)), session.encryptPRF("alice"));
		}
		finally
		{
			// Destroyed in finally, so the session key is released even when an assertion fails.
			session.destroy();
		}
	}

	@Test
	void oneWayTokensAreDeterministicPerInputAndColumn()
	{
		byte[] alice = "alice".getBytes(StandardCharsets.UTF_8);
		byte[] token = key.encryptPRF(COLUMN, alice);
		// Each token is 32 bytes, whatever the input length.
		assertEquals(32, token.length);
		// A cloned input gives the same token, so the result depends on content, not on the array
		// object.
		assertArrayEquals(token, key.encryptPRF(COLUMN, alice.clone()));
		assertFalse(Arrays.equals(token, key.encryptPRF(COLUMN, "bob".getBytes(StandardCharsets.UTF_8))));
		assertFalse(Arrays.equals(token, key.encryptPRF("customers.city", alice)));
	}

	@Test
	void typePreservingRoundTripsEveryType() throws Exception
	{
		// 17 bytes, one more than a 16-byte block, and the ciphertext must keep exactly that
		// length.
		byte[] bytes = "0123456789abcdef!".getBytes(StandardCharsets.US_ASCII);
		byte[] encBytes = key.encryptTypePreserving(COLUMN, bytes);
		assertEquals(bytes.length, encBytes.length);
		assertFalse(Arrays.equals(bytes, encBytes));
		assertArrayEquals(bytes, key.decryptTypePreserving(COLUMN, encBytes));

		// Includes a non-ASCII letter; the encrypted text keeps the 15-character length.
		String text = "Hello, Wörld 42";
		String encText = key.encryptTypePreserving(COLUMN, text);
		assertEquals(text.length(), encText.length());
		assertNotEquals(text, encText);
		assertEquals(text, key.decryptTypePreserving(COLUMN, encText));

		long l = -1234567890123L;
		assertNotEquals(l, key.encryptTypePreserving(COLUMN, l));
		assertEquals(l, key.decryptTypePreserving(COLUMN, key.encryptTypePreserving(COLUMN, l)));
		int i = 123456789;
		assertNotEquals(i, key.encryptTypePreserving(COLUMN, i));
		assertEquals(i, key.decryptTypePreserving(COLUMN, key.encryptTypePreserving(COLUMN, i)));
		short s = -12345;
		assertEquals(s, key.decryptTypePreserving(COLUMN, key.encryptTypePreserving(COLUMN, s)));
		float f = 3.25f;
		assertNotEquals(f, key.encryptTypePreserving(COLUMN, f));
		assertEquals(f, key.decryptTypePreserving(COLUMN, key.encryptTypePreserving(COLUMN, f)));
		double d = -2.5e100;
		assertNotEquals(d, key.encryptTypePreserving(COLUMN, d));
		assertEquals(d, key.decryptTypePreserving(COLUMN, key.encryptTypePreserving(COLUMN, d)));
		for (boolean b : new boolean[] { false, true })
			assertEquals(b, key.decryptTypePreserving(COLUMN, key.encryptTypePreserving(COLUMN, b)));

		// dates keep the day, times the minute, timestamps the millisecond
		Timestamp moment = Timestamp.valueOf("2024-05-17 13:45:27.123456789");
		Date encDate = key.encryptTypePreserving(COLUMN, new Date(moment.getTime()));
		assertEquals(Date.valueOf("2024-05-17"), key.decryptTypePreserving(COLUMN, encDate));
		Date birthDate = Date.valueOf("1957-03-09");
		assertEquals(birthDate, key.decryptTypePreserving(COLUMN, key.encryptTypePreserving(COLUMN, birthDate)));
		// Both values lie before 1970, so negative epoch milliseconds must round-trip too.
		Timestamp early = Timestamp.valueOf("1957-03-09 08:30:00.25");
		assertEquals(early, key.decryptTypePreserving(COLUMN, key.encryptTypePreserving(COLUMN, early)));
		Time encTime = key.encryptTypePreserving(COLUMN, new Time(moment.getTime()));
		assertEquals(Time.valueOf("13:45:00").toLocalTime(), key.decryptTypePreserving(COLUMN, encTime).toLocalTime());
		Timestamp encMoment = key.encryptTypePreserving(COLUMN, moment);
		assertNotEquals(moment.getTime(), encMoment.getTime());
		assertEquals(Timestamp.valueOf("2024-05-17 13:45:27.123"), key.decryptTypePreserving(COLUMN, encMoment));

		// The Blob ciphertext equals the byte-array ciphertext of the same bytes; JDBC positions
		// start at 1.
		Blob encBlob = key.encryptTypePreserving(COLUMN, new SerialBlob(bytes));
		assertEquals(bytes.length, encBlob.length());
		assertArrayEquals(encBytes, encBlob.getBytes(1, bytes.length));
		Blob blob = key.decryptTypePreserving(COLUMN, encBlob);
		assertArrayEquals(bytes, blob.getBytes(1, (int)blob.length()));

		Clob encClob = key.encryptTypePreserving(COLUMN, new SerialClob(text.toCharArray()));
		assertEquals(text.length(), encClob.length());
		assertNotEquals(text, encClob.getSubString(1, text.length()));
		Clob clob = key.decryptTypePreserving(COLUMN, encClob);
		assertEquals(text, clob.getSubString(1, (int)clob.length()));

		// The encrypted amount keeps scale 2 and the negative sign.
		BigDecimal amount = new BigDecimal("-12345.67");
		BigDecimal encAmount = key.encryptTypePreserving(COLUMN, amount);
		assertEquals(2, encAmount.scale());
		assertEquals(-1, encAmount.signum());
		assertNotEquals(amount, encAmount);
		assertEquals(amount, key.decryptTypePreserving(COLUMN, encAmount));
	}

	@Test
	void typePreservingKeepsItsRangesAndLimits()
	{
		// encrypted dates and timestamps stay in the ranges their comments state
		Date encDate = key.encryptTypePreserving(COLUMN, Date.valueOf("2024-05-17"));
		// Whole days of 86,400,000 ms each, fewer than 2^20 (1,048,576) days after the epoch.
		assertEquals(0, encDate.getTime() % (24L * 60 * 60 * 1000));
		assertTrue(encDate.getTime() >= 0 && encDate.getTime() < (1L << 20) * 24 * 60 * 60 * 1000);
		Time encTime = key.encryptTypePreserving(COLUMN, Time.valueOf("23:59:00"));
		// Under 4,096,000 ms after the epoch, and 23:59 still decrypts exactly.
		assertTrue(encTime.getTime() >= 0 && encTime.getTime() < 4096 * 1000);
		assertEquals(Time.valueOf("23:59:00").toLocalTime(), key.decryptTypePreserving(COLUMN, encTime).toLocalTime());
		Timestamp encMoment = key.encryptTypePreserving(COLUMN, Timestamp.valueOf("2024-05-17 13:45:27.5"));
		// Under 2^46 ms after the epoch.
		assertTrue(encMoment.getTime() >= 0 && encMoment.getTime() < 1L << 46);

		// a 96-bit magnitude is the largest BigDecimal accepted, both ways
		BigDecimal largest = new BigDecimal(BigInteger.ONE.shiftLeft(96).subtract(BigInteger.ONE), 3);
		BigDecimal encLargest = key.encryptTypePreserving(COLUMN, largest);
		assertEquals(largest, key.decryptTypePreserving(COLUMN, encLargest));
		assertEquals(BigDecimal.ZERO, key.decryptTypePreserving(COLUMN, key.encryptTypePreserving(COLUMN, BigDecimal.ZERO)));
		BigDecimal tooLarge = new BigDecimal(BigInteger.ONE.shiftLeft(96));
		assertThrows(SecurityException.class, () -> key.encryptTypePreserving(COLUMN, tooLarge));
		assertThrows(SecurityException.class, () -> key.decryptTypePreserving(COLUMN, tooLarge));
	}

	@Test
	void orderPreservingCiphertextsSortLikePlaintexts()
	{
		// Listed in String.compareTo order: "AB" sorts before "Abc" because 'B' (66) is below 'b'
		// (98). The last text is 16 characters, the value passed as the length argument.
		String[] texts = { "", "A", "AB", "Abc", "b", "ba", "zzzzzzzzzzzzzzzz" };
		String[] encTexts = new String[texts.length];
		for (int n = 0; n < texts.length; n++)
		{
			encTexts[n] = key.encryptOrderPreserving(COLUMN, texts[n], 16);
			assertEquals(texts[n], key.decryptOrderPreserving(COLUMN, encTexts[n]));
			if (n > 0)
				assertTrue(encTexts[n - 1].compareTo(encTexts[n]) < 0, texts[n - 1] + " < " + texts[n]);
		}

		// Includes both int extremes, and each long ciphertext must be strictly larger than the
		// one before it.
		int[] ints = { Integer.MIN_VALUE, -1000, -1, 0, 1, 1000, Integer.MAX_VALUE };
		long previous = Long.MIN_VALUE;
		for (int n = 0; n < ints.length; n++)
		{
			long enc = key.encryptOrderPreserving(COLUMN, ints[n]);
			assertEquals(ints[n], key.decryptOrderPreserving(COLUMN, enc));
			if (n > 0)
				assertTrue(previous < enc, ints[n - 1] + " < " + ints[n]);
			previous = enc;
		}

		short[] shorts = { Short.MIN_VALUE, -1, 0, Short.MAX_VALUE };
		for (int n = 0; n < shorts.length; n++)
		{
			long enc = key.encryptOrderPreserving(COLUMN, shorts[n]);
			// A short encrypts exactly as its int widening does.
			assertEquals(key.encryptOrderPreserving(COLUMN, (int)shorts[n]), enc);
			assertEquals(shorts[n], (short)key.decryptOrderPreserving(COLUMN, enc));
			if (n > 0)
				assertTrue(previous < enc, shorts[n - 1] + " < " + shorts[n]);
			previous = enc;
		}

		// nanos inside one millisecond still sort and come back whole
		Timestamp[] moments = { Timestamp.valueOf("1969-07-20 20:17:40"), new Timestamp(0), Timestamp.valueOf("2024-05-17 13:45:27.123000001"),
			Timestamp.valueOf("2024-05-17 13:45:27.123000002"), Timestamp.valueOf("2024-05-17 13:45:27.124") };
		String encPrevious = null;
		for (Timestamp moment : moments)
		{
			String enc = key.encryptOrderPreserving(COLUMN, moment);
			assertEquals(moment, key.decryptOrderPreservingTS(COLUMN, enc));
			if (encPrevious != null)
				assertTrue(encPrevious.compareTo(enc) < 0, moment.toString());
			encPrevious = enc;
		}
	}

	@Test
	void formatPreservingKeepsTheFormatAndRoundTrips()
	{
		// Mixes a dot, a hyphen, digits and upper- and lower-case letters.
		String email = "john.doe-42@Example.com";
		String encEmail = key.encryptEMailAddress(COLUMN, email, 0);
		assertSameFormat(email, encEmail);
		assertEquals(email, key.decryptEMailAddress(COLUMN, encEmail));

		String card = "4111-1111-1111-1111";
		String encCard = key.encryptCreditCard(COLUMN, card);
		assertSameFormat(card, encCard);
		assertEquals(card, key.decryptCreditCard(COLUMN, encCard));

		String phone = "(212) 555-0147";
		// The third argument lists the separator characters that stay in place.
		String encPhone = key.encryptUSPhone(COLUMN, phone, "() -");
		assertSameFormat(phone, encPhone);
		assertEquals(phone, key.decryptUSPhone(COLUMN, encPhone, "() -"));

		String ssn = "123-45-6789";
		String encSsn = key.encryptSSN(COLUMN, ssn, "-");
		assertSameFormat(ssn, encSsn);
		assertEquals(ssn, key.decryptSSN(COLUMN, encSsn, "-"));
	}

	/**
	 * Same length, a different string, digits to digits, letters to letters, and every other
	 * character unchanged.
	 */
	private static void assertSameFormat(String plain, String encrypted)
	{
		assertEquals(plain.length(), encrypted.length());
		assertNotEquals(plain, encrypted);
		for (int n = 0; n < plain.length(); n++)
		{
			char p = plain.charAt(n), e = encrypted.charAt(n);
			if (Character.isDigit(p))
				assertTrue(Character.isDigit(e), encrypted);
			else if (Character.isLetter(p))
				assertTrue(Character.isLetter(e), encrypted);
			else
				assertEquals(p, e, encrypted);
		}
	}

	@Test
	void authenticatedEncryptionNeedsItsTweakAndFindsTheKeyByUid() throws Exception
	{
		byte[] tweak = "row 17".getBytes(StandardCharsets.UTF_8);
		byte[] data = "secret value".getBytes(StandardCharsets.UTF_8);
		byte[] enc = key.encrypt(tweak, data);
		assertArrayEquals(data, key.decrypt(tweak, enc));
		// The tweak is authenticated, so another tweak fails with SecurityException.
		assertThrows(SecurityException.class, () -> key.decrypt("row 18".getBytes(StandardCharsets.UTF_8), enc));

		byte[] tampered = enc.clone();
		// Flipping the last bit, giving only 7 bytes, or flipping the top bit of the first byte
		// all fail. The first byte is part of the leading big-endian uid, so that flip names an
		// unknown key.
		tampered[tampered.length - 1] ^= 1;
		assertThrows(SecurityException.class, () -> key.decrypt(tweak, tampered));
		assertThrows(SecurityException.class, () -> key.decrypt(tweak, new byte[7]));
		byte[] unknownKey = enc.clone();
		unknownKey[0] ^= (byte)0x80;
		assertThrows(SecurityException.class, () -> key.decrypt(tweak, unknownKey));

		// data of a replaced key still decrypts through its replacement
		SDEKey newKey = SDEKey.findKey(prfKey.rekey().getUID());
		assertArrayEquals(data, newKey.decrypt(tweak, enc));
		byte[] newEnc = newKey.encrypt(tweak, data);
		assertEquals(newKey.getUID(), ByteBuffer.wrap(newEnc).getLong());
		assertArrayEquals(data, key.decrypt(tweak, newEnc));
	}

	@Test
	void aFailedDerivationIsASecurityException() throws CKException
	{
		String destroyed = label + "-destroyed";
		CKPRFKey.generate(Slot.getDefault(), destroyed, null);
		SDEKey gone = SDEKey.findKey(destroyed);
		// The SDEKey was found before its PRF key was destroyed; the failed derivation must
		// surface as SecurityException.
		CKPRFKey.find(Slot.getDefault(), destroyed).destroy();
		assertThrows(SecurityException.class, () -> gone.encryptPRF(COLUMN, new byte[16]));
	}

	@Test
	void sessionKeysRefuseOtherPurposes()
	{
		// Each session key accepts only the operations of its own purpose; the others throw
		// IllegalArgumentException.
		SDESessionKey oneWay = key.generateSessionKey(SDEKey.PURPOSE_ONE_WAY, COLUMN);
		SDESessionKey typePreserving = key.generateSessionKey(SDEKey.PURPOSE_SP_ENC, COLUMN);
		SDESessionKey email = key.generateSessionKey(SDEKey.PURPOSE_EMAIL_ENC, COLUMN);
		try
		{
			assertThrows(IllegalArgumentException.class, () -> oneWay.encryptTypePreserving(new byte[16]));
			assertThrows(IllegalArgumentException.class, () -> oneWay.encryptTypePreserving("text", true));
			assertThrows(IllegalArgumentException.class, () -> typePreserving.encryptPRF(new byte[16]));
			assertThrows(IllegalArgumentException.class, () -> typePreserving.encryptOrderPreserving(1));
			assertThrows(IllegalArgumentException.class, () -> email.encryptCreditCard("4111111111111111"));
			assertThrows(IllegalArgumentException.class, () -> email.decryptSSN("123-45-6789", "-"));
			// the BigDecimal path turns every failure, the purpose check too, into SecurityException
			assertThrows(SecurityException.class, () -> oneWay.encryptTypePreserving(BigDecimal.ONE));
		}
		finally
		{
			oneWay.destroy();
			typePreserving.destroy();
			email.destroy();
		}
	}
}
