package com.evderex.advapi;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKSecretKey;
import com.evderex.pkcs11.DYCK_FPE_PARAMS;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

/**
 * SDESessionKey provides the means for encryption and decryption using an active session key by a formatting preserving encryption algorithm.
 * */
public class SDESessionKey {
	SDEKey sdeKey; // SDE key
	CKSecretKey secretKey;
	/**
	 * Each session key serves one purpose, and every method checks it and throws
	 * IllegalArgumentException on a mismatch. The values are 0 for PRF, -1 for type preserving
	 * (numbers, dates, booleans, blobs, BigDecimal), -2 for order preserving, -3 for e-mail, -4
	 * for credit card, -5 for US phone, -6 for SSN and -7 for string FPE (also used by Clob).
	 */
	private int purpose;
	
	private static final int ONEWAY_TOKEN_SIZE=16;

	
	/**
	 * Package-private: instances are created inside the package with the key, its purpose and the
	 * secret key.
	 */
	SDESessionKey(
			SDEKey sdeKey,
			int purpose,
			CKSecretKey secretKey) {
		this.sdeKey = sdeKey;
		this.purpose = purpose;
		this.secretKey = secretKey;
	}
	
	@Override
	protected void finalize() {
	  // Releases the key when the object is collected, if destroy was not called first.
	  destroy();
	}

	/**
	 * Destroys the key
	 */
	public void destroy() {
		// After the first call clears secretKey, further calls return at once.
		if (secretKey==null)
			return;
		// A failure to destroy is ignored and secretKey is cleared anyway. The other methods use
		// secretKey directly, so none of them may be called after destroy.
		try {
			secretKey.destroy();
		} catch (CKException e) {
		}

	    secretKey=null;
	}
	
	/**
	 * Returns the SDE key related to this session key
	 * 
	 * @return The SDE key related to this session key
	 */
	public SDEKey getSDEKey() {
		return sdeKey;
	}
	
	public byte[] encryptPRF(byte[] plain) throws SecurityException {
		if (purpose!=SDEKey.PURPOSE_ONE_WAY) // pseudo-random function
			throw(new IllegalArgumentException("Invalid purpose"));;
		
		try {
			// HMAC-SHA256 gives 32 bytes, and equal inputs always give equal outputs.
			return secretKey.hmacSha256(plain);
		} catch (CKException e) {
			throw(new SecurityException(e));
		}
	}
	
	/**
	 * Applies the pseudo-random function (HMAC-SHA256) to the text.
	 * 
	 * @param plain The text to encrypt
	 * @return The encrypted text
	 * @throws SecurityException
	 */
	public String encryptPRF(String plain) throws SecurityException {
		try {
			// The UTF-8 bytes are hashed and the result is turned into a string by
			// bytesToStringTP.
			return SDEUtils.bytesToStringTP(encryptPRF(plain.getBytes("UTF8")));
		} catch (UnsupportedEncodingException e) {
			throw(new SecurityException(e));
		}
	}
	
	private byte[] encryptTypePreserving(byte[] plain,int bitLen) throws SecurityException {
		if (purpose!=SDEKey.PURPOSE_SP_ENC) // type preserving
			throw(new IllegalArgumentException("Invalid purpose"));;
			
		// Below 16 bytes an odd bit length is rejected, except 1, which the boolean path uses. The
		// public byte[] overloads pass length*8, which is always even, so only the Date, Time,
		// Timestamp and boolean paths choose their own bit length.
		if ((plain.length<16) && ((bitLen%2)!=0) && (bitLen!=1))
			throw(new IllegalArgumentException("Byte array input for type preserving encryption cannot be odd and less then 16 bytes"));
		
		try {
			return secretKey.encryptSPE(plain,bitLen);
		} catch (CKException e) {
			throw(new SecurityException(e));
		}
	}
	
	/**
	 * Encrypts type, byte array encryption.
	 * The method is useful whenever the classical algorithm's type determines the encrypted value size which does not allow any data size increased.
	 * If the byte array key is a string then use the encryptTypePreserving methods of String.
	 *
	 * @param plain The value to encrypt
	 * @return The encrypted value, with its bit length equals the plain value
	 * @throws SecurityException
	 */
	public byte[] encryptTypePreserving(byte[] plain) throws SecurityException {
		// The bit length is the full array, so the output has the same length as the input.
		return encryptTypePreserving(plain, plain.length*8);
	}	
	
	private byte[] decryptTypePreserving(byte[] encrypted,int bitLen) throws SecurityException {
		if (purpose!=SDEKey.PURPOSE_SP_ENC) // type preserving
			throw(new IllegalArgumentException("Invalid purpose"));;
			
		// This is the same length rule as on encrypt, so anything accepted for encryption under 16
		// bytes is also accepted here.
		if ((encrypted.length<16) && ((bitLen%2)!=0) && (bitLen!=1))
			throw(new IllegalArgumentException("Byte array input for type preserving decryption cannot be odd and less then 16 bytes"));
		try {
			return secretKey.decryptSPE(encrypted, bitLen);
		} catch (CKException e) {
			throw(new SecurityException(e));
		}
	}
	
	/**
	 * Decrypts type, byte array encryption.
	 * 
	 * @param encrypted The encrypted value
	 * @return The decrypted value
	 * @throws SecurityException
	 */
	public byte[] decryptTypePreserving(byte[] encrypted) throws SecurityException {
		return decryptTypePreserving(encrypted, encrypted.length*8);
	}

	/**
	 * Encrypts a string using the Format Preserving FPE algorithm.
	 * 
	 * @param plain The string to encrypt
	 * @param ucs2 Set to true to use the UCS2 encoding, false for UTF16BE
	 * @return The encrypted string
	 * @throws SecurityException
	 */
	public String encryptTypePreserving(String plain, boolean ucs2) throws SecurityException {
		if (purpose!=SDEKey.PURPOSE_STRING_ENC) // format preserving
			throw(new IllegalArgumentException("Invalid purpose"));;
			
		try {
			// The encoding must match the one used to decrypt. The Clob overloads always pass
			// true, so Clob values use UCS-2.
			String encoding = ucs2? "ISO-10646-UCS-2" : "UTF-16BE";
			return secretKey.encryptStringFPE(plain, encoding);
		} catch (CKException e) {
			throw(new SecurityException(e));
		}
	}

	/**
	 * Decrypts a string using the Format Preserving FPE algorithm.
	 *
	 * @param encrypted The encrypted string
	 * @param ucs2 Set to true to use the UCS2 encoding, false for UTF16BE
	 * @return The decrypted string
	 * @throws SecurityException
	 */
	public String decryptTypePreserving(String encrypted, boolean ucs2) throws SecurityException {
		if (purpose!=SDEKey.PURPOSE_STRING_ENC) // format preserving
			throw(new IllegalArgumentException("Invalid purpose"));;
			
		try {
			String encoding = ucs2? "ISO-10646-UCS-2" : "UTF-16BE";
			return secretKey.decryptStringFPE(encrypted, encoding);
		} catch (CKException e) {
			throw(new SecurityException(e));
		}
	}

	/**
	 * Encrypts a string using the order preserving algorithm.
	 * The UTF8 bytes of the input are padded with trailing zeros up to the block length.
	 * 
	 * @param plain The text to encrypt
	 * @param plainBlockLen The block length, in bytes, the input is padded to
	 * @return The encrypted text, which its order related to the plain text, can be compared with other encrypted texts
	 * @throws SecurityException
	 */
	public String encryptOrderPreserving(String plain, int plainBlockLen) throws SecurityException {
		try {
			byte[] plainArr = plain.getBytes("UTF8");
			// Trailing zero bytes pad the UTF-8 bytes up to plainBlockLen. For example, "abc" with
			// a block of 16 gets 13 zero bytes.
			return SDEUtils.bytesToStringOP(encryptOPE(SDEUtils.addTailing(plainArr,(byte)0,plainBlockLen-plainArr.length)));
		} catch (UnsupportedEncodingException e) {
			throw(new SecurityException(e));
		}
	}

	/**
	 * Decrypts a string using the order preserving algorithm.
	 * 
	 * @param encrypted The encrypted text
	 * @return The decrypted text
	 * @throws SecurityException
	 */
	public String decryptOrderPreserving(String encrypted) throws SecurityException {
		try {
			byte[] decryptedArr = decryptOPE(SDEUtils.stringToBytesOP(encrypted));		
			// All trailing zero bytes are stripped, so a plain text that itself ended in NUL
			// characters comes back without them.
			byte[] plainArr=SDEUtils.removeTailing(decryptedArr, (byte)0);
			return new String(plainArr,"UTF8");
		} catch (UnsupportedEncodingException e) {
			throw(new SecurityException(e));
		}
	}
	
	byte[] encryptOPE(byte[] plain) throws SecurityException {
		if (purpose!=SDEKey.PURPOSE_OP_ENC) // order preserving
			throw(new IllegalArgumentException("Invalid purpose"));;
			
		try {
			return secretKey.encryptOPE(plain);
		} catch (CKException e) {
			throw(new SecurityException(e));
		}
	}
	
	byte[] decryptOPE(byte[] encrypted) throws SecurityException {
		if (purpose!=SDEKey.PURPOSE_OP_ENC) // order preserving
			throw(new IllegalArgumentException("Invalid purpose"));;
			
		try {
			return secretKey.decryptOPE(encrypted);
		} catch (CKException e) {
			throw(new SecurityException(e));
		}
	}
	
	/**
	 * Encrypts a long.
	 * 
	 * @param plain The value to encrypt
	 * @return The encrypted value
	 * @throws SecurityException
	 */
	public long encryptTypePreserving(long plain) throws SecurityException {
		// The raw 8 bytes are encrypted in big-endian order, so the whole 64-bit range maps back
		// to a long.
		return ByteBuffer.wrap(encryptTypePreserving(ByteBuffer.allocate(8).putLong(plain).array())).getLong();
	}
	
	/**
	 * Decrypts a long.
	 * 
	 * @param encrypted The encrypted value
	 * @return The decrypted value
	 * @throws SecurityException
	 */
	public long decryptTypePreserving(long encrypted) throws SecurityException {
		return ByteBuffer.wrap(decryptTypePreserving(ByteBuffer.allocate(8).putLong(encrypted).array())).getLong();
	}

	/**
	 * Encrypts an integer.
	 * 
	 * @param plain The value to encrypt
	 * @return The encrypted value
	 * @throws SecurityException
	 */
	public int encryptTypePreserving(int plain) throws SecurityException {
		return ByteBuffer.wrap(encryptTypePreserving(ByteBuffer.allocate(4).putInt(plain).array())).getInt();
	}
	
	/**
	 * Decrypts an integer.
	 * 
	 * @param encrypted The encrypted value
	 * @return The decrypted value
	 * @throws SecurityException
	 */
	public int decryptTypePreserving(int encrypted) throws SecurityException {
		return ByteBuffer.wrap(decryptTypePreserving(ByteBuffer.allocate(4).putInt(encrypted).array())).getInt();
	}
	
	/**
	 * Encrypts an integer using the order preserving algorithm.
	 * 
	 * @param plain The value to encrypt
	 * @return The encrypted value, which its order related to the plain text, can be compared with other encrypted texts
	 * @throws SecurityException
	 */
	public long encryptOrderPreserving(int plain) throws SecurityException {
		// The OPE result for 4 input bytes is read as a long, so it must be at least 8 bytes long;
		// the ciphertext is wider than the int. The sign bits are flipped on the way in and out, so
		// the token's unsigned byte order is the signed order of the int and of the long.
		return ByteBuffer.wrap(encryptOPE(ByteBuffer.allocate(4).putInt(plain ^ Integer.MIN_VALUE).array())).getLong() ^ Long.MIN_VALUE;
	}
	
	/**
	 * Decrypts an integer using the order preserving algorithm.
	 * 
	 * @param encrypted The encrypted value
	 * @return The decrypted value
	 * @throws SecurityException
	 */
	public int decryptOrderPreserving(long encrypted) throws SecurityException {
		// Only the first 4 bytes of the decrypted result are read, as the int.
		return ByteBuffer.wrap(decryptOPE(ByteBuffer.allocate(8).putLong(encrypted ^ Long.MIN_VALUE).array())).getInt() ^ Integer.MIN_VALUE;
	}
	
	/**
	 * Encrypts a short.
	 * 
	 * @param plain The value to encrypt
	 * @return The encrypted value
	 * @throws SecurityException
	 */
	public short encryptTypePreserving(short plain) throws SecurityException {
		return ByteBuffer.wrap(encryptTypePreserving(ByteBuffer.allocate(2).putShort(plain).array())).getShort();
	}
	
	/**
	 * Decrypts a short.
	 * 
	 * @param encrypted The encrypted value
	 * @return The decrypted value
	 * @throws SecurityException
	 */
	public short decryptTypePreserving(short encrypted) throws SecurityException {
		return ByteBuffer.wrap(decryptTypePreserving(ByteBuffer.allocate(2).putShort(encrypted).array())).getShort();
	}
	
	/**
	 * Encrypts a short using the order preserving algorithm.
	 * 
	 * @param plain The value to encrypt
	 * @return The encrypted value, which its order related to the plain text, can be compared with other encrypted texts
	 * @throws SecurityException
	 */
	public long encryptOrderPreserving(short plain) throws SecurityException {
		// The short is widened to int, so its ciphertext equals that of the same int value. To
		// decrypt, use decryptOrderPreserving(long) and narrow the result to short.
		return encryptOrderPreserving((int)plain);
	}
	
	/**
	 * Encrypts a float.
	 * 
	 * @param plain The value to encrypt
	 * @return The encrypted value
	 * @throws SecurityException
	 */
	public float encryptTypePreserving(float plain) throws SecurityException {
		// The raw float bits are encrypted, not the numeric value.
		return ByteBuffer.wrap(encryptTypePreserving(ByteBuffer.allocate(4).putFloat(plain).array())).getFloat();
	}
	
	/**
	 * Decrypts a float.
	 * 
	 * @param encrypted The encrypted value
	 * @return The decrypted value
	 * @throws SecurityException
	 */
	public float decryptTypePreserving(float encrypted) throws SecurityException {
		return ByteBuffer.wrap(decryptTypePreserving(ByteBuffer.allocate(4).putFloat(encrypted).array())).getFloat();
	}
	
	/**
	 * Encrypts a double.
	 * 
	 * @param plain The value to encrypt
	 * @return The encrypted value
	 * @throws SecurityException
	 */
	public double encryptTypePreserving(double plain) throws SecurityException {
		return ByteBuffer.wrap(encryptTypePreserving(ByteBuffer.allocate(8).putDouble(plain).array())).getDouble();
	}
	
	/**
	 * Decrypts a double.
	 * 
	 * @param encrypted The encrypted value
	 * @return The decrypted value
	 * @throws SecurityException
	 */
	public double decryptTypePreserving(double encrypted) throws SecurityException {
		return ByteBuffer.wrap(decryptTypePreserving(ByteBuffer.allocate(8).putDouble(encrypted).array())).getDouble();
	}
	
	private static final int MS_PER_DAY=1000*60*60*24;
	/**
	 * Encrypts a date at day precision.
	 * The number of days since the epoch is encrypted in its lower 20 bits.
	 * 
	 * @param plain The value to encrypt
	 * @return The encrypted value
	 * @throws SecurityException
	 */
	public Date encryptTypePreserving(Date plain) throws SecurityException {
		Calendar plainDay = Calendar.getInstance();
		plainDay.setTime(plain);		
		Calendar calDay=Calendar.getInstance(TimeZone.getTimeZone("UTC"));		
		calDay.set(Calendar.YEAR, plainDay.get(Calendar.YEAR));		
		calDay.set(Calendar.MONTH, plainDay.get(Calendar.MONTH));
		calDay.set(Calendar.DAY_OF_MONTH, plainDay.get(Calendar.DAY_OF_MONTH));
		calDay.set(Calendar.MILLISECOND, 0);
		calDay.set(Calendar.SECOND, 0);
		calDay.set(Calendar.MINUTE, 0);
		calDay.set(Calendar.HOUR_OF_DAY, 0);
		// The local calendar date is copied into a UTC calendar at midnight, so this is the whole
		// number of days since the epoch for that date, whatever the default time zone. MS_PER_DAY
		// is 86,400,000.
		long tday= calDay.getTimeInMillis() / MS_PER_DAY;
		byte[] a= ByteBuffer.allocate(8).putLong(tday).array();
		// little-endian, so the first 3 bytes are the low-order ones
		SDEUtils.reverseBytes(a);
		// Only 20 of these 24 bits are encrypted, so the day count must be within 1,048,576 days of
		// 1970; the other 4 carry its sign. For
		// example, tday 19000 is 0x4A38: the reversed array starts 38 4A 00, and that 3-byte slice
		// goes to the cipher.
		byte[] tday3arr=Arrays.copyOf(a, 3);
		byte[] encrypted3arr=encryptTypePreserving(tday3arr, 20);
		// Reversing back and copying to offset 5 rebuilds a big-endian long from the 3 encrypted
		// bytes, and the shifts extend their sign, so the encrypted day count is below 2^20 and
		// negative only for a day before 1970.
		SDEUtils.reverseBytes(encrypted3arr);
		byte[] encryptedArr=new byte[8];
		System.arraycopy(encrypted3arr, 0, encryptedArr, 5, 3);
		long encryptedDay=ByteBuffer.wrap(encryptedArr).getLong() << 40 >> 40;
		return(new Date(encryptedDay*MS_PER_DAY));
	}
	
	/**
	 * Decrypts a Date.
	 * 
	 * @param encrypted The encrypted value
	 * @return The decrypted value
	 * @throws SecurityException
	 */
	public Date decryptTypePreserving(Date encrypted) throws SecurityException {
		// An encrypted date holds a whole day count at UTC midnight, so dividing by MS_PER_DAY
		// gives back the encrypted value exactly. The steps below mirror the encrypt path.
		long tday= encrypted.getTime() / MS_PER_DAY;
		byte[] a= ByteBuffer.allocate(8).putLong(tday).array();
		SDEUtils.reverseBytes(a);
		byte[] tday3arr=decryptTypePreserving(Arrays.copyOf(a, 3), 20);
		SDEUtils.reverseBytes(tday3arr);
		byte[] plainArr=new byte[8];
		System.arraycopy(tday3arr, 0, plainArr, 5, 3);
		long plainDays=ByteBuffer.wrap(plainArr).getLong() << 40 >> 40;
		
		// The decrypted day is read in UTC and its fields are copied into a default-zone calendar,
		// so the result is local midnight of the original calendar date.
		Calendar plain = Calendar.getInstance();
		Calendar plainDay=Calendar.getInstance(TimeZone.getTimeZone("UTC"));		
		plainDay.setTimeInMillis(plainDays*MS_PER_DAY);

		plain.setTimeInMillis(0);
		plain.set(Calendar.MILLISECOND, plainDay.get(Calendar.MILLISECOND));
		plain.set(Calendar.SECOND, plainDay.get(Calendar.SECOND));
		plain.set(Calendar.MINUTE, plainDay.get(Calendar.MINUTE));
		plain.set(Calendar.HOUR_OF_DAY, plainDay.get(Calendar.HOUR_OF_DAY));
		plain.set(Calendar.DAY_OF_MONTH, plainDay.get(Calendar.DAY_OF_MONTH));
		plain.set(Calendar.MONTH, plainDay.get(Calendar.MONTH));
		plain.set(Calendar.YEAR, plainDay.get(Calendar.YEAR));

		return(new Date(plain.getTimeInMillis()));
	}
	
	/**
	 * Encrypts a Time at minute precision.
	 * The minute of the day is encrypted in 12 bits.
	 * 
	 * @param plain The value to encrypt
	 * @return The encrypted value
	 * @throws SecurityException
	 */
	public Time encryptTypePreserving(Time plain) throws SecurityException {
		Calendar plainTime = Calendar.getInstance();
		plainTime.setTime(plain);		
		Calendar calTime=Calendar.getInstance(TimeZone.getTimeZone("UTC"));		
		calTime.setTimeInMillis(0);
		calTime.set(Calendar.MILLISECOND, 0);
		calTime.set(Calendar.SECOND, 0);
		calTime.set(Calendar.MINUTE, plainTime.get(Calendar.MINUTE));
		calTime.set(Calendar.HOUR_OF_DAY, plainTime.get(Calendar.HOUR_OF_DAY));
		
		// The UTC calendar is pinned to the epoch day, so this is the minute of the day from the
		// local hour and minute, 0 to 1439. For example, 13:45 gives 825. That fits in 11 bits,
		// inside the 12 that are encrypted.
		long tmin= calTime.getTimeInMillis()/1000/60;
		byte[] a= ByteBuffer.allocate(8).putLong(tmin).array();
		SDEUtils.reverseBytes(a);
		byte[] tmin2arr=Arrays.copyOf(a, 2);
		byte[] encrypted2arr=encryptTypePreserving(tmin2arr, 12);
		SDEUtils.reverseBytes(encrypted2arr);
		byte[] encryptedArr=new byte[8];
		System.arraycopy(encrypted2arr, 0, encryptedArr, 6, 2);
		long encryptedTime=ByteBuffer.wrap(encryptedArr).getLong();
		// The encrypted count is stored as seconds, not minutes, so the returned Time is at most
		// 4095 seconds after the epoch. decryptTypePreserving(Time) divides by 1000 to read it
		// back, so both sides must change together.
		return (new Time(encryptedTime*1000));
	}
	
	/**
	 * Decrypts a Time.
	 * 
	 * @param encrypted The encrypted value
	 * @return The decrypted value
	 * @throws SecurityException
	 */
	public Time decryptTypePreserving(Time encrypted) throws SecurityException {
		long tsec= encrypted.getTime()/1000;
		byte[] a= ByteBuffer.allocate(8).putLong(tsec).array();
		SDEUtils.reverseBytes(a);
		byte[] tmin2arr=decryptTypePreserving(Arrays.copyOf(a, 2), 12);
		SDEUtils.reverseBytes(tmin2arr);
		byte[] plainArr=new byte[8];
		System.arraycopy(tmin2arr, 0, plainArr, 6, 2);
		long plainMinutes=ByteBuffer.wrap(plainArr).getLong();
		
		Calendar plain = Calendar.getInstance();
		Calendar plainTime=Calendar.getInstance(TimeZone.getTimeZone("UTC"));		
		// The decrypted minute count goes through a UTC calendar, and its hour and minute are set
		// on the epoch day in the default zone with seconds and milliseconds zero.
		plainTime.setTimeInMillis(plainMinutes*1000*60);

		plain.setTimeInMillis(0);
		plain.set(Calendar.MILLISECOND, 0);
		plain.set(Calendar.SECOND, 0);
		plain.set(Calendar.MINUTE, plainTime.get(Calendar.MINUTE));
		plain.set(Calendar.HOUR_OF_DAY, plainTime.get(Calendar.HOUR_OF_DAY));

		return(new Time(plain.getTime().getTime()));
	}
	
	/**
	 * Encrypts a Timestamp at millisecond precision.
	 * The milliseconds since the epoch are encrypted in their lower 46 bits.
	 * 
	 * @param plain The value to encrypt
	 * @return The encrypted value
	 * @throws SecurityException
	 */
	public Timestamp encryptTypePreserving(Timestamp plain) throws SecurityException {
		Calendar plainTime = Calendar.getInstance();
		plainTime.setTime(plain);		
		Calendar calSec=Calendar.getInstance(TimeZone.getTimeZone("UTC"));		
		calSec.set(Calendar.YEAR, plainTime.get(Calendar.YEAR));		
		calSec.set(Calendar.MONTH, plainTime.get(Calendar.MONTH));
		calSec.set(Calendar.DAY_OF_MONTH, plainTime.get(Calendar.DAY_OF_MONTH));
		calSec.set(Calendar.MILLISECOND, plainTime.get(Calendar.MILLISECOND));
		calSec.set(Calendar.SECOND, plainTime.get(Calendar.SECOND));
		calSec.set(Calendar.MINUTE, plainTime.get(Calendar.MINUTE));
		calSec.set(Calendar.HOUR_OF_DAY, plainTime.get(Calendar.HOUR_OF_DAY));
		// The local date and time fields are copied into UTC, so this is the millisecond count of
		// the same wall-clock time read as UTC. Nanos below one millisecond are dropped. The value
		// must be within 2^46 of 1970, which is 70,368,744,177,664 ms or about 814,000 days.
		long tms= calSec.getTimeInMillis();
		byte[] a= ByteBuffer.allocate(8).putLong(tms).array();
		SDEUtils.reverseBytes(a);
		byte[] tms6arr=Arrays.copyOf(a,6);
		// Only 46 of the 48 bits in the 6 bytes are encrypted.
		byte[] encrypted6arr=encryptTypePreserving(tms6arr, 46);
		SDEUtils.reverseBytes(encrypted6arr);
		byte[] encryptedArr=new byte[8];
		System.arraycopy(encrypted6arr, 0, encryptedArr, 2, 6);
		// The 6 encrypted bytes land at offset 2 of a big-endian long, and the shifts extend their
		// sign, so a time before 1970 stays negative.
		long encryptedMillis=ByteBuffer.wrap(encryptedArr).getLong() << 16 >> 16;
		return(new Timestamp(encryptedMillis));
	}
	
	/**
	 * Decrypts a Timestamp.
	 * 
	 * @param encrypted The encrypted value
	 * @return The decrypted value
	 * @throws SecurityException
	 */
	public Timestamp decryptTypePreserving(Timestamp encrypted) throws SecurityException {
		long tms= encrypted.getTime();
		byte[] a= ByteBuffer.allocate(8).putLong(tms).array();
		SDEUtils.reverseBytes(a);
		byte[] tms6arr=decryptTypePreserving(Arrays.copyOf(a, 6),46);
		SDEUtils.reverseBytes(tms6arr);
		byte[] plainArr=new byte[8];
		System.arraycopy(tms6arr, 0, plainArr, 2, 6);
		long plainMillis=ByteBuffer.wrap(plainArr).getLong() << 16 >> 16;
		
		// This mirrors the encrypt path: the UTC fields are copied into a default-zone calendar,
		// so the wall-clock time comes back in the local zone.
		Calendar plain = Calendar.getInstance();
		Calendar plainTime=Calendar.getInstance(TimeZone.getTimeZone("UTC"));		
		plainTime.setTimeInMillis(plainMillis);
		plain.setTimeInMillis(0);
		plain.set(Calendar.MILLISECOND, plainTime.get(Calendar.MILLISECOND));
		plain.set(Calendar.SECOND, plainTime.get(Calendar.SECOND));
		plain.set(Calendar.MINUTE, plainTime.get(Calendar.MINUTE));
		plain.set(Calendar.HOUR_OF_DAY, plainTime.get(Calendar.HOUR_OF_DAY));
		plain.set(Calendar.DAY_OF_MONTH, plainTime.get(Calendar.DAY_OF_MONTH));
		plain.set(Calendar.MONTH, plainTime.get(Calendar.MONTH));
		plain.set(Calendar.YEAR, plainTime.get(Calendar.YEAR));
		return(new Timestamp(plain.getTimeInMillis()));
	}
	
	/**
	 * Encrypts a Timestamp using the order preserving algorith.
	 * 
	 * @param plain The Timestamp to encrypt
	 * @return The encrypted value, which its order related to the plain text, can be compared with other encrypted texts
	 * @throws SecurityException
	 */
	public String encryptOrderPreserving(Timestamp plain) throws SecurityException {
		long plainMiliSec=plain.getTime();
		int plainNanoSec=plain.getNanos();
		// The layout is 8 bytes of milliseconds followed by 4 bytes of nanos, both big-endian, so
		// the millisecond count leads the nanos in the encrypted input. Its sign bit is flipped, so
		// times before 1970 sort first.
		ByteBuffer plainBuf=ByteBuffer.allocate(12);
		plainBuf.putLong(0,plainMiliSec ^ Long.MIN_VALUE);
		plainBuf.putInt(8,plainNanoSec);
		return(SDEUtils.bytesToStringOP(encryptOPE(plainBuf.array())));
	}

	/**
	 * Decrypts a Timestamp using the order preserving algorithm.
	 * 
	 * @param encrypted The encrypted value
	 * @return The decrypted value
	 * @throws SecurityException
	 */
	public Timestamp decryptOrderPreservingTS(String encrypted) throws SecurityException {
		ByteBuffer plainBuf=ByteBuffer.wrap(decryptOPE(SDEUtils.stringToBytesOP(encrypted)));
		long plainMiliSec=plainBuf.getLong(0) ^ Long.MIN_VALUE;
		int plainNanoSec=plainBuf.getInt(8);
		// getTime already includes the whole milliseconds of the nanos. setNanos replaces the
		// entire fractional second, so the stored nanos restore full precision.
		Timestamp ts = new Timestamp(plainMiliSec);
		ts.setNanos(plainNanoSec);
		return (ts);
	}

	/**
	 * Encrypts a boolean value.
	 * 
	 * @param plain The value to encrypt
	 * @return The encrypted value
	 * @throws SecurityException
	 */
	public boolean encryptTypePreserving(boolean plain) throws SecurityException {
		// A single bit is encrypted: false is byte 0 and true is byte 1, and any non-zero result
		// reads as true.
		return (encryptTypePreserving(new byte[]{plain?(byte)1:(byte)0},1)[0]!=0);
	}
	
	/**
	 * Decrypts a boolean value.
	 * 
	 * @param encrypted The encrypted value
	 * @return The decrypted value
	 * @throws SecurityException
	 */
	public boolean decryptTypePreserving(boolean encrypted) throws SecurityException {
		return (decryptTypePreserving(new byte[]{encrypted?(byte)1:(byte)0},1)[0]!=0);
	}
	
	/**
	 * Encrypts a Column BLOB using the type preserving algorithm.
	 * 
	 * @param plain The value to encrypt
	 * @return The encrypted value
	 * @throws SecurityException
	 */
	public Blob encryptTypePreserving(Blob plain) throws SecurityException {
		try
		{
			// Blob positions are 1-based, and the length is cast to int.
			byte [] encryptedByteArr = encryptTypePreserving(plain.getBytes(1, (int) plain.length()));
			return new SerialBlob(encryptedByteArr);
		}
		catch (SQLException e)
		{
			throw(new SecurityException(e));
		}
		
	}

	/**
	 * Decrypts a Column Blob using the type preserving algorithm.
	 * 
	 * @param encrypted The encrypted value
	 * @return The decrypted value
	 * @throws SecurityException
	 */
	public Blob decryptTypePreserving(Blob encrypted) throws SecurityException {
		try
		{
			
			byte [] decryptedByteArr = decryptTypePreserving(encrypted.getBytes(1, (int) encrypted.length()));
			return new SerialBlob(decryptedByteArr);
		}
		catch (SQLException e)
		{
			throw(new SecurityException(e));
		}
	}
	
	/**
	 * Encrypts a Column CLOB.
	 * 
	 * @param plain The value to encrypt
	 * @return The encrypted value
	 * @throws SecurityException
	 */
	public Clob encryptTypePreserving(Clob plain) throws SecurityException {
		
		try
		{	
			// This always uses UCS-2, matching the decrypt overload below.
			String encryptedClobStr = encryptTypePreserving(plain.getSubString(1, (int) plain.length()),true);
			return new SerialClob(encryptedClobStr.toCharArray());
		}
		catch(SQLException e)
		{
			throw(new SecurityException(e));
		}
	}

	/**
	 * Decrypts a Column CLOB
	 * 
	 * @param encrypted The encrypted value
	 * @return The decypted value
	 * @throws SecurityException
	 */
	public Clob decryptTypePreserving(Clob encrypted) throws SecurityException {
		
		try
		{			
			
			String decryptedClobStr = decryptTypePreserving(encrypted.getSubString(1, (int) encrypted.length()),true);
			return new SerialClob(decryptedClobStr.toCharArray());
		}
		catch(SQLException e)
		{
			throw(new SecurityException(e));
		}
		
	}

	/**
	 * Encrypts a BigDecimal value; the scale and the sign are left unencrypted.
	 * <p>
	 * If BigInteger is required use the combination of BigDecimal and scale zero.
	 * </p>
	 * <p></p><pre><u>Limitations:</u>
	 * The absolute unscaled value must fit in 96 bits.
	 * </pre>
	 * 
	 * @param plain The BigDecimal value to encrypt
	 * @return the encrypted value
	 * @throws SecurityException
	 */
	public BigDecimal encryptTypePreserving(BigDecimal plain) throws SecurityException {
		try
		{
			int scale = plain.scale();
			BigInteger plainBigInt = plain.unscaledValue();
			// Only the magnitude is encrypted; the sign and the scale are kept. For example,
			// -12.50 has unscaled value -1250 and scale 2: 1250 is encrypted, then the result is
			// negated and given scale 2 again.
			int sign = plainBigInt.signum() ==  -1 ? 1 : 0;
			plainBigInt = plainBigInt.abs();
			byte [] plainByteArr = plainBigInt.toByteArray();
			int byteLen = plainByteArr.length;
			byte [] paddedArr;
			// toByteArray adds a leading 0x00 when the top bit of the magnitude is set, so a
			// 96-bit magnitude such as 2^95 comes out as 13 bytes. That byte is dropped to leave
			// exactly 12. Zero becomes 12 zero bytes.
			if (byteLen > 12) {
				// a 13th byte is accepted only as the leading sign byte
				if (byteLen != 13 || plainByteArr[0] != 0)
					throw(new IllegalArgumentException("Value encryption is not supported"));
				paddedArr = new byte[12];
				System.arraycopy(plainByteArr, 1, paddedArr, 0, 12);
			}
			else
				paddedArr = SDEUtils.addLeading(plainByteArr,(byte)0, 12-byteLen);
		
			byte [] encryptedByte=encryptTypePreserving(paddedArr);
			// The leading zero byte keeps the BigInteger non-negative when the high bit of the
			// encrypted bytes is set.
			BigInteger encryptedBigInt = new BigInteger(SDEUtils.addLeading(encryptedByte,(byte)0, 1));
			if (sign != 0)
				encryptedBigInt = encryptedBigInt.negate();
			return new BigDecimal(encryptedBigInt,scale);
		}
		catch (Exception e)
		{
			// Every failure here, including the size and purpose checks, surfaces as
			// SecurityException.
			throw(new SecurityException(e));
		}
	}
	
	/**
	 * Decrypts a BigDecimal value; the scale and the sign are left unencrypted.
	 *  
	 * @param encrypted The encrypted value
	 * @return The decrypted value
	 * @throws SecurityException
	 */
	public BigDecimal decryptTypePreserving(BigDecimal encrypted) throws SecurityException {
		
		try
		{
			int scale = encrypted.scale();
			BigInteger encryptedBigInt = encrypted.unscaledValue();
			int sign = encryptedBigInt.signum() ==  -1 ? 1 : 0;
			encryptedBigInt = encryptedBigInt.abs();
			// These steps mirror the encrypt path, so the same 12-byte limit and sign handling
			// apply to the encrypted value.
			byte [] encryptedByte = encryptedBigInt.toByteArray();
			int byteLen = encryptedByte.length;
			byte [] paddedArr;
			if (byteLen > 12) {
				// a 13th byte is accepted only as the leading sign byte
				if (byteLen != 13 || encryptedByte[0] != 0)
					throw(new IllegalArgumentException("Value encryption is not supported"));
				paddedArr = new byte[12];
				System.arraycopy(encryptedByte, 1, paddedArr, 0, 12);
			}
			else
				paddedArr = SDEUtils.addLeading(encryptedByte,(byte)0, 12-byteLen);
		
			byte [] decryptedByte=decryptTypePreserving(paddedArr);
			BigInteger decryptedBigInt = new BigInteger(SDEUtils.addLeading(decryptedByte,(byte)0, 1));
			if (sign != 0)
				decryptedBigInt = decryptedBigInt.negate();
			return new BigDecimal(decryptedBigInt,scale);
		}
		catch (Exception e)
		{
			// As on encrypt, every failure, including the size and purpose checks, surfaces as
			// SecurityException.
			throw(new SecurityException(e));
		}
	}

	/**
	 * Encrypts a string containing e-mail address using the Format Preserving FPE algorithm.
	 * 
	 * @param plain The E-Mail address  to encrypt
	 * @return The email encrypted address
	 * @throws SecurityException
	 */
	public String encryptEMailAddress(String plain, int keepThreeLetters) throws SecurityException {
		if (purpose!=SDEKey.PURPOSE_EMAIL_ENC)
			throw(new IllegalArgumentException("Invalid purpose"));;
		try {
			// The FPE mode must match the one in decryptEMailAddress. keepThreeLetters
			// is passed only on encrypt; decrypt takes no such argument.
			byte [] encrypted = secretKey.encryptFPE(DYCK_FPE_PARAMS.DYCK_FPE_EMAIL,null,keepThreeLetters,plain.getBytes("UTF-8"));
			return new String(encrypted,"UTF-8");
		}catch (UnsupportedEncodingException e) {
			throw(new SecurityException(e));
		} catch (CKException e) {
			throw(new SecurityException(e));
		}
		
	}
	
	/**
	 * Decrypts a string containing e-mail address using the Format Preserving FPE algorithm.
	 * 
	 * @param encrypted The encrypted email address
	 * @return The decrypted email address
	 * @throws SecurityException
	 */
	public String decryptEMailAddress(String encrypted) throws SecurityException {
		if (purpose!=SDEKey.PURPOSE_EMAIL_ENC)
			throw(new IllegalArgumentException("Invalid purpose"));;
		try {
			byte [] decrypted =secretKey.decryptFPE(DYCK_FPE_PARAMS.DYCK_FPE_EMAIL,null,encrypted.getBytes("UTF-8"));
			return new String(decrypted,"UTF-8");
		}catch (UnsupportedEncodingException e) {
			throw(new SecurityException(e));
		} catch (CKException e) {
			throw(new SecurityException(e));
		}
	}
	
	/**
	 * Encrypts a string containing credit card number using the Format Preserving FPE algorithm.
	 * 
	 * @param plain The credit card number to encrypt
	 * @return The encrypted credit card number
	 * @throws SecurityException
	 */
	public String encryptCreditCard(String plain) throws SecurityException {
		if (purpose!=SDEKey.PURPOSE_CREDIT_CARD_ENC)
			throw(new IllegalArgumentException("Invalid purpose"));;
		try {
			byte [] encrypted = secretKey.encryptFPE(DYCK_FPE_PARAMS.DYCK_FPE_CREDIT_CARD, null, 0, plain.getBytes("UTF-8"));
			// Only this method checks for a null result from encryptFPE.
			if (encrypted == null)
				throw(new SecurityException("encryptCreditCard failed"));
			else 
				return new String(encrypted,"UTF-8");
		}catch (UnsupportedEncodingException e) {
			throw(new SecurityException(e));
		}catch (CKException e) {
			throw(new SecurityException(e));
		}
	}
	
	/**
	 * Decrypts a string containing credit card number using the Format Preserving FPE algorithm.
	 * 
	 * @param encrypted The encrypted credit card number
	 * @return The decrypted credit card number
	 * @throws SecurityException
	 */
	public String decryptCreditCard(String encrypted) throws SecurityException {
		if (purpose!=SDEKey.PURPOSE_CREDIT_CARD_ENC)
			throw(new IllegalArgumentException("Invalid purpose"));;
		try {
			byte [] decrypted = secretKey.decryptFPE(DYCK_FPE_PARAMS.DYCK_FPE_CREDIT_CARD,null,encrypted.getBytes("UTF-8"));
			return new String(decrypted,"UTF-8");
		}catch (UnsupportedEncodingException e) {
			throw(new SecurityException(e));
		} catch (CKException e) {
			throw(new SecurityException(e));
		}
	}
	
	/**
	 * Encrypts a string containing US Phone number using the Format Preserving FPE algorithm.
	 * 
	 * @param plain The phone number to encrypt
	 * @return The encrypted phone number
	 * @throws SecurityException
	 */
	public String encryptUSPhone(String plain, String phoneAreaCode) throws SecurityException {
		if (purpose!=SDEKey.PURPOSE_US_PHONE_ENC)
			throw(new IllegalArgumentException("Invalid purpose"));;
		try {
			// A null area code passes a null array; the decrypt method builds the array the same
			// way.
			char [] code = null;
			if (phoneAreaCode!= null)
				code = phoneAreaCode.toCharArray();
			byte [] encrypted = secretKey.encryptFPE(DYCK_FPE_PARAMS.DYCK_FPE_US_PHONE,code,0,plain.getBytes("UTF-8"));
			return new String(encrypted,"UTF-8");
		}catch (UnsupportedEncodingException e) {
			throw(new SecurityException(e));
		} catch (CKException e) {
			throw(new SecurityException(e));
		}
	}
	
	/**
	 * Decrypts a string containing US Phone number using the Format Preserving FPE algorithm.
	 * 
	 * @param encrypted The encrypted phone number
	 * @return The decrypted phone number
	 * @throws SecurityException
	 */
	public String decryptUSPhone(String encrypted, String phoneAreaCode) throws SecurityException {
		if (purpose!=SDEKey.PURPOSE_US_PHONE_ENC)
			throw(new IllegalArgumentException("Invalid purpose"));;
		try {
			char [] code = null;
			if (phoneAreaCode!= null)
				code = phoneAreaCode.toCharArray();
			byte [] decrypted = secretKey.decryptFPE(DYCK_FPE_PARAMS.DYCK_FPE_US_PHONE,code,encrypted.getBytes("UTF-8"));
			return new String(decrypted,"UTF-8");
		}catch (UnsupportedEncodingException e) {
			throw(new SecurityException(e));
		} catch (CKException e) {
			throw(new SecurityException(e));
		}
	}
	
	/**
	 * Encrypts a string containing US social security number using the Format Preserving FPE algorithm.
	 * 
	 * @param plain The social security number to encrypt
	 * @return The encrypted social security number
	 * @throws SecurityException
	 */
	public String encryptSSN(String plain, String idTweak) throws SecurityException {
		if (purpose!=SDEKey.PURPOSE_SSN_ENC) // US social security number
			throw(new IllegalArgumentException("Invalid purpose"));;
		try {
			// A null idTweak passes a null array; decryptSSN builds the array the same way.
			char [] tweak = null;
			if (idTweak!= null)
				tweak = idTweak.toCharArray();
			byte [] encrypted = secretKey.encryptFPE(DYCK_FPE_PARAMS.DYCK_FPE_SSN,tweak,0,plain.getBytes("UTF-8"));
			return new String(encrypted,"UTF-8");
		}catch (UnsupportedEncodingException e) {
			throw(new SecurityException(e));
		} catch (CKException e) {
			throw(new SecurityException(e));
		}
	}
	
	/**
	 * Decrypts a string containing US social security number using the Format Preserving FPE algorithm.
	 * 
	 * @param encrypted The encrypted social security number
	 * @return The decrypted social security number
	 * @throws SecurityException
	 */
	public String decryptSSN(String encrypted, String idTweak) throws SecurityException {
		if (purpose!=SDEKey.PURPOSE_SSN_ENC) // US social security number
			throw(new IllegalArgumentException("Invalid purpose"));
		try {
			char [] tweak = null;
			if (idTweak!= null)
				tweak = idTweak.toCharArray();
			byte [] decrypted = secretKey.decryptFPE(DYCK_FPE_PARAMS.DYCK_FPE_SSN,tweak,encrypted.getBytes("UTF-8"));
			return new String(decrypted,"UTF-8");
		}catch (UnsupportedEncodingException e) {
			throw(new SecurityException(e));
		} catch (CKException e) {
			throw(new SecurityException(e));
		}
	}
	
}
