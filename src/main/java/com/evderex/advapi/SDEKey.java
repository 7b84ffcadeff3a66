/*
 * Looks up a PRF key in a token slot by label or UID and offers two families of operations on it.
 * encrypt and decrypt use the key directly and frame the ciphertext with the key's 8-byte UID, so
 * decrypt can pick whichever key in the same slot produced it. Every other public method follows
 * one pattern: generateSessionKey derives an SDESessionKey from a purpose constant and a string
 * tweak, one call is made on it, and it is destroyed in finally. The purpose selects the derived
 * key, so an encrypt method and its decrypt partner always use the same constant: String and Clob
 * use PURPOSE_STRING_ENC, the other typed values PURPOSE_SP_ENC, order-preserving PURPOSE_OP_ENC,
 * and each formatted type (email, card, phone, SSN) its own.
 */
package com.evderex.advapi;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKK;
import com.evderex.pkcs11.CKPRFKey;
import com.evderex.pkcs11.Slot;
import com.evderex.pkcs11.Utils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

/**
 * Wraps one CKPRFKey. Every per-value method derives a fresh session key from a purpose constant
 * and tweak, uses it for one operation, and destroys it. Encrypt and decrypt must therefore
 * pass the same tweak and the same purpose.
 */
public final class SDEKey
{
	/**
	 * Each value goes to CKPRFKey.derive along with the tweak, so distinct purposes yield
	 * different session keys for the same tweak. Only 0 selects a generic secret key type; every
	 * negative value selects AES.
	 */
	public static final int PURPOSE_ONE_WAY        =  0;
	public static final int PURPOSE_SP_ENC         = -1;
	public static final int PURPOSE_OP_ENC         = -2;
	public static final int PURPOSE_EMAIL_ENC      = -3;
	public static final int PURPOSE_CREDIT_CARD_ENC = -4;
	public static final int PURPOSE_US_PHONE_ENC    = -5;
	public static final int PURPOSE_SSN_ENC        = -6;
	public static final int PURPOSE_STRING_ENC     = -7;

	/**
	 * Set only by the private constructor, which is reached only from find after a non-null
	 * lookup, so instance methods dereference it without checking.
	 */
	protected CKPRFKey prfKey = null;

	private SDEKey(CKPRFKey prfKey)
	{
		this.prfKey = prfKey;
	}
	
	/**
	 * Returns null rather than throwing when the slot is missing or no key has the label, and
	 * every public findKey overload passes that null on to its caller.
	 */
	private static SDEKey find(Slot slot, String label)
	{
		if (slot == null) return null;
		
		CKPRFKey prfKey = CKPRFKey.find(slot, label);
		if (prfKey == null) return null;
		return new SDEKey(prfKey);
	}

	private static SDEKey find(Slot slot, long uid)
	{
		if (slot == null) return null;
		
		CKPRFKey prfKey = CKPRFKey.find(slot, uid);
		if (prfKey == null) return null;
		return new SDEKey(prfKey);
	}

	/**
	 * Searches only Slot.getDefault(); if that returns null, find's guard turns it into a null
	 * result.
	 */
	public static SDEKey findKey(String label)
	{
		return find(Slot.getDefault(), label);
	}

	public static SDEKey findKey(String slotLabel, String label)
	{
		Slot slot = Slot.find(slotLabel);
		if (slot == null) return null;
		return find(slot, label);
	}

	public long getUID() throws CKException
	{
		return prfKey.getUID();
	}
	
	/**
	 * Follows the replaced-UID attribute to the key this one superseded, searching only this key's
	 * own slot. A CKException while reading the attribute and a UID with no matching key both give
	 * null, so callers cannot tell the two cases apart.
	 */
	public SDEKey getPreviousKey()
	{
		long uid = 0;
		try
		{
			uid = prfKey.getReplacedUID();
		} catch (CKException e)
		{
			return null;
		}

		return find(prfKey.getSlot(), uid);
	}

	public static SDEKey findKey(long uid)
	{
		return find(Slot.getDefault(), uid);
	}

	public static SDEKey findKey(String slotLabel, long uid)
	{
		Slot slot = Slot.find(slotLabel);
		if (slot == null) return null;
		return find(slot, uid);
	}

	/**
	 * Unlike the purpose-based methods, this uses the PRF key itself with raw tweak bytes and
	 * derives no session key.
	 */
	public byte[] encrypt(byte[] tweak, byte[] data)  throws SecurityException
	{
		try
		{
			byte[] encData = prfKey.encrypt(tweak, data);
			// Example: 16 bytes from prfKey.encrypt give a 24-byte output, with the UID in bytes 0
			// to 7 and the ciphertext in bytes 8 to 23.
			byte[] output = new byte[8 + encData.length];			

			// The ciphertext is prefixed with the 8-byte key UID so decrypt can locate the key
			Utils.uidToBytes(getUID(), output, 0);
			System.arraycopy(encData, 0, output, 8, encData.length);

			return output;
		}
		catch (CKException e)
		{
			// SecurityException is unchecked, so wrapping any CKException, including one from
			// getUID, lets callers skip a checked catch.
			throw new SecurityException(e);
		}
	}

	/**
	 * The key comes from the UID in the data, not from this object, so any SDEKey in a slot can
	 * decrypt output framed by another key in that slot. A null data argument throws
	 * NullPointerException at the length check.
	 */
	public byte[] decrypt(byte[] tweak, byte[] data)  throws SecurityException
	{
		try
		{
			// Shorter input cannot hold the UID prefix. Exactly 8 bytes passes this check and
			// hands an empty array to prfKey.decrypt. The SecurityExceptions raised inside this
			// try are not CKExceptions, so they reach the caller unwrapped.
			if (data.length < 8)
				throw new SecurityException("Invalid encrypted data length");

			long uid = Utils.bytesToUID(data, 0);
			// A fresh lookup runs even when the UID is this key's own; if that key is gone from
			// the slot, decryption fails with "Key not found".
			SDEKey key = find(prfKey.getSlot(), uid);

			if (key != null)
				return key.prfKey.decrypt(tweak, Arrays.copyOfRange(data, 8, data.length));
			else
				throw new SecurityException("Key not found");
		}
		catch (CKException e)
		{
			throw new SecurityException(e);
		}
	}
	/**
	 * The one-way purpose derives a generic secret key; every other purpose an AES key.
	 */
	private SDESessionKey generateSessionKey(int purpose, byte[] tweak) throws SecurityException
	{
		int keyType = (purpose == PURPOSE_ONE_WAY)? CKK.GENERIC_SECRET : CKK.AES;
				
		try
		{
			// The session keeps a reference to this SDEKey and the purpose. The caller owns it and
			// must destroy it, as every public method here does in finally.
			return new SDESessionKey(this, purpose, prfKey.derive(purpose, tweak, keyType, 256));
		}
		catch (CKException e)
		{
			throw new SecurityException(e);
		}
	}
	
	/**
	 * tweak is turned into the tweak bytes by SDEUtils.generateTweak. An encoding failure there is
	 * also rethrown as SecurityException.
	 */
	public SDESessionKey generateSessionKey(int purpose, String tweak) throws SecurityException
	{
		try
		{
			return generateSessionKey(purpose, SDEUtils.generateTweak(tweak));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new SecurityException(e);
		}
	}

	/**
	 * No method in this class reverses PURPOSE_ONE_WAY, and it is the only purpose whose derived
	 * key is a generic secret rather than AES.
	 */
	public byte[] encryptPRF(String tweak, byte[] data)  throws SecurityException
	{
		// Stays null if generateSessionKey throws, hence the null check in finally. Otherwise
		// destroy runs whether the session call returns or throws, so no derived key outlives the
		// call.
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_ONE_WAY, tweak);
			return session.encryptPRF(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}

	/**
	 * The byte[] and other typed overloads share PURPOSE_SP_ENC, so for a given tweak they
	 * derive the same session key.
	 */
	public byte[] encryptTypePreserving(String tweak, byte[] data)  throws SecurityException, IllegalArgumentException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return session.encryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}

	public byte[] decryptTypePreserving(String tweak, byte[] data)  throws SecurityException, IllegalArgumentException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return session.decryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}

	/**
	 * Uses PURPOSE_STRING_ENC rather than PURPOSE_SP_ENC, so for the same tweak its session key
	 * differs from the byte[] and numeric overloads. Its partners are the String decrypt below and
	 * the Clob pair, which shares this purpose.
	 */
	public String encryptTypePreserving(String tweak, String data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_STRING_ENC, tweak);
			// decryptTypePreserving(String, String) passes the same literal true, and the two
			// calls must stay matched.
			return session.encryptTypePreserving(data, true);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}

	public String decryptTypePreserving(String tweak, String data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_STRING_ENC, tweak);
			return session.decryptTypePreserving(data, true);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}

	/**
	 * plainBlockLen is passed through unchanged. The decrypt partner takes no such argument.
	 */
	public String encryptOrderPreserving(String tweak, String data, int plainBlockLen)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_OP_ENC, tweak);
			return session.encryptOrderPreserving(data, plainBlockLen);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}
	
	public String decryptOrderPreserving(String tweak, String data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			// Needs the same PURPOSE_OP_ENC and tweak that encryptOrderPreserving(String, String,
			// int) used, but no block length.
			session = generateSessionKey(PURPOSE_OP_ENC, tweak);
			return session.decryptOrderPreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}
	
	// -------------------------------------------------------------------------------------------
	// Datatypes
	
	public long encryptTypePreserving(String tweak, long data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			// Every numeric, date and boolean overload derives this same PURPOSE_SP_ENC session
			// for a given tweak. Values are kept apart only by which SDESessionKey overload is
			// called, so each decrypt partner is the overload for the same Java type.
			session = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return session.encryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}

	public long decryptTypePreserving(String tweak, long data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return session.decryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}
	
	public int encryptTypePreserving(String tweak, int data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return session.encryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}
	
	public int decryptTypePreserving(String tweak, int data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return session.decryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}

	/**
	 * The int plaintext maps to a long ciphertext. The partner decryptOrderPreserving(String,
	 * long) takes that long and returns an int.
	 */
	public long encryptOrderPreserving(String tweak, int data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_OP_ENC, tweak);
			return session.encryptOrderPreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}
	
	public int decryptOrderPreserving(String tweak, long data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_OP_ENC, tweak);
			return session.decryptOrderPreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}

	public short  encryptTypePreserving(String tweak, short data) throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return session.encryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}

	public short decryptTypePreserving(String tweak, short data) throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return session.decryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}

	public long encryptOrderPreserving(String tweak, short data) throws SecurityException
	{
		// Widens to int and reuses the int path. There is no short order-preserving decrypt, so
		// the int partner returns an int that the caller narrows back; for example, short -5
		// enters as int -5.
		return encryptOrderPreserving(tweak, (int)data);
	}

	public float encryptTypePreserving(String tweak, float data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return session.encryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}
	
	public float decryptTypePreserving(String tweak, float data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return session.decryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}
	
	public double encryptTypePreserving(String tweak, double data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return session.encryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}

	public double decryptTypePreserving(String tweak, double data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return session.decryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}
	
	/**
	 * java.sql.Date here is the same type as the imported Date used in the return type and in the
	 * decrypt partner.
	 */
	public Date encryptTypePreserving(String tweak, java.sql.Date data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return session.encryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}
	
	public Date decryptTypePreserving(String tweak, Date data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return session.decryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}

	public Time encryptTypePreserving(String tweak, Time data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return session.encryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}
	
	public Time decryptTypePreserving(String tweak, Time data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return session.decryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}

	public Timestamp encryptTypePreserving(String tweak, Timestamp data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return session.encryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}
	
	public Timestamp decryptTypePreserving(String tweak, Timestamp data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return session.decryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}

	/**
	 * The ciphertext is a String, so the partner cannot be another decryptOrderPreserving(String,
	 * String): that signature already exists, and Java overloads cannot differ by return type
	 * alone. It is named decryptOrderPreservingTS instead.
	 */
	public String encryptOrderPreserving(String tweak, Timestamp data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_OP_ENC, tweak);
			return session.encryptOrderPreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}
	
	public Timestamp decryptOrderPreservingTS(String tweak, String data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_OP_ENC, tweak);
			return session.decryptOrderPreservingTS(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}

	public boolean encryptTypePreserving(String tweak, boolean data) throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return session.encryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}
	
	public boolean decryptTypePreserving(String tweak, boolean data) throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return session.decryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}

	public Blob encryptTypePreserving(String tweak, Blob data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return session.encryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}
	
	public Blob decryptTypePreserving(String tweak, Blob data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return session.decryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}

	public Clob encryptTypePreserving(String tweak, Clob data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			// Shares PURPOSE_STRING_ENC with the String overloads rather than the PURPOSE_SP_ENC
			// used by the Blob pair.
			session = generateSessionKey(PURPOSE_STRING_ENC, tweak);
			return session.encryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}
	
	public Clob decryptTypePreserving(String tweak, Clob data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_STRING_ENC, tweak);
			return session.decryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}

	public BigDecimal encryptTypePreserving(String tweak, BigDecimal data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return session.encryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}

	public BigDecimal decryptTypePreserving(String tweak, BigDecimal data)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return session.decryptTypePreserving(data);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}
	
	/**
	 * isAlphaNum is passed to the session unchanged. decryptEMailAddress takes no such argument.
	 */
	public String encryptEMailAddress(String tweak, String emailAddress, int isAlphaNum)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_EMAIL_ENC, tweak);
			return session.encryptEMailAddress(emailAddress, isAlphaNum);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}
	
	public String decryptEMailAddress(String tweak, String emailAddress)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_EMAIL_ENC, tweak);
			return session.decryptEMailAddress(emailAddress);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}
	
	public String encryptCreditCard(String tweak, String creditCardNum)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			// PURPOSE_CREDIT_CARD_ENC gives a session key different from the String overloads, so
			// a card number encrypted here is decrypted only through decryptCreditCard.
			session = generateSessionKey(PURPOSE_CREDIT_CARD_ENC, tweak);
			return session.encryptCreditCard(creditCardNum);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}
	
	public String decryptCreditCard(String tweak, String creditCardNum)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_CREDIT_CARD_ENC, tweak);
			return session.decryptCreditCard(creditCardNum);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}
	
	public String encryptUSPhone(String tweak, String phoneNumber, String separatorChars)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			// Both phone directions take separatorChars and hand it to the session unchanged,
			// under the shared PURPOSE_US_PHONE_ENC.
			session = generateSessionKey(PURPOSE_US_PHONE_ENC, tweak);
			return session.encryptUSPhone(phoneNumber, separatorChars);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}
	
	public String decryptUSPhone(String tweak, String phoneNumber, String separatorChars)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_US_PHONE_ENC, tweak);
			return session.decryptUSPhone(phoneNumber, separatorChars);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}
	
	public String encryptSSN(String tweak, String ssn, String separatorChars)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			// Same shape as the phone pair but under PURPOSE_SSN_ENC, so a digit string encrypted
			// here and one encrypted as a phone number use different session keys even with equal
			// tweaks.
			session = generateSessionKey(PURPOSE_SSN_ENC, tweak);
			return session.encryptSSN(ssn, separatorChars);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}
	
	public String decryptSSN(String tweak, String ssn, String separatorChars)  throws SecurityException
	{
		SDESessionKey session = null;
		try
		{
			session = generateSessionKey(PURPOSE_SSN_ENC, tweak);
			return session.decryptSSN(ssn, separatorChars);
		} finally
		{
			if (session != null)
				session.destroy();
		}
	}
}
