package com.evderex.pkcs11;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Utility class
 */
public final class Utils {

    /**
     * Converts ID to long (UID)
     * 
     * @param id ID byte array (zero prefix byte followed by 8 UID bytes)
     * @return UID
     */
    public static long id2uid(final byte[] id) {
        // Only the 9-byte form (zero lead byte plus 8 UID bytes) is accepted. Anything else
        // returns 0, which looks the same as a UID of 0.
        if(id.length != 9) {
            return 0;
        }
        if(id[0] != 0) {
            return 0;
        }
        long uid = 0;
        for(int i = 1;i < 9;i++) {
            // Big-endian. Masking with 0xFF stops negative bytes from sign-extending. Example: 00
            // 00 00 00 00 00 00 01 02 gives 258.
            uid = (uid << 8) + (id[i] & 0xFF);
        }
        return uid;
    }

    /**
     * Converts UID to byte[]
     * 
     * @param uid UID
     * @return ID byte array
     */
    public static byte[] uid2id(long uid) {
        byte[] id = new byte[9];
        id[0] = 0;
        // Fills from the last byte backwards, so uid2id(258) ends in 01 02. Round-tripping through
        // id2uid returns the same long for every value, including negative ones.
        for(int i = 8;i >= 1;i--) {
            id[i] = (byte)uid;
            uid >>= 8;
        }
        return id;
    }

    /**
     * Verifies if given char is printable
     * 
     * @param c Character
     * @return true for printable chars
     */
    private static boolean isPrintableChar(char c) {
        // Only ASCII letters, digits and the punctuation below count. A single other byte makes
        // id2name show the whole id in hex.
        if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
            return true;
        }
        switch (c) {
            case ' ':
            case '\'':
            case '(':
            case ')':
            case '+':
            case ',':
            case '-':
            case '.':
            case '/':
            case ':':
            case '=':
            case '?':
                return true;

            default:
                return false;
        }
    }

    /**
     * Converts from nibble to hexadecimal char
     * 
     * @param n Nibble
     * @return Hex char
     */
    private static char hex2Char(int n) {
        n = n & 0xF;
        // Always lower case. Example: 11 gives 'b'.
        return (n < 10) ? (char)('0' + n) : (char)('a' + n - 10);
    }

    /**
     * Converts ID to name
     * 
     * @param id ID
     * @return Name
     */
    public static String id2name(byte[] id) {
        // If empty, return a fixed all-zero hex name
        if(id.length == 0) {
            return "0x000000000000000000";
        }

        // Check all chars are printable
        boolean printable = true;
        for(int i = 0;printable && i < id.length;i++) {
            // Casting a negative byte to char gives a value of 0xFF80 or above, which is never
            // printable. Any byte outside 0..127 therefore forces the hex form.
            printable = isPrintableChar((char)id[i]);
        }

        // If all chars printable, return string
        if(printable) {
            try {
                return new String(id, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                return "0x000000000000000000";
            }
        }

        // Fixed-prefix hex-string string
        char[] buf = new char[2 + id.length * 2];
        int i = 0;
        buf[i++] = '0';
        buf[i++] = 'x';
        for(int j = 0;j < id.length;j++) {
            // The shift sign-extends, but hex2Char masks to the low nibble. Example: {0x01, 0xAB}
            // gives "0x01ab".
            buf[i++] = hex2Char(id[j] >> 4);
            buf[i++] = hex2Char(id[j]);
        }
        return String.valueOf(buf);
    }

    /**
     * Converts from hexadecimal char to nibble
     * 
     * @param h Hex char
     * @return Nibble value
     */
    private static byte char2Hex(char h) {
        if(h >= '0' && h <= '9') {
            return (byte)(h - '0');
        } else if(h >= 'a' && h <= 'f') {
            return (byte)((h - 'a') + 10);
        } else if(h >= 'A' && h <= 'F') {
            return (byte)((h - 'A') + 10);
        }
        // A non-hex character counts as 0 instead of failing.
        return 0;
    }

    /**
     * Converts name to ID
     * 
     * @param name Name
     * 
     * @return Given name that was converted to ID
     */
    public static byte[] name2id(String name) {
        if(name == null) {
            return new byte[0];
        }
        int nameLen = name == null ? 0 : name.length();

        // If name starts with required prefix...
        if(nameLen >= 4 && name.charAt(0) == '0' && name.charAt(1) == 'x') {
            // Names starting with "0x" that are at least 4 chars long are hex-decoded; shorter
            // ones fall through to UTF-8 bytes. Integer halving drops a trailing odd digit:
            // "0x01a" gives {0x01}, and "0x01ab" gives {0x01, 0xAB}.
            byte[] id = new byte[(nameLen - 2) / 2];
            for(int i = 0, j = 2;i < id.length;i++) {
                char h0 = name.charAt(j++);
                char h1 = name.charAt(j++);
                id[i] = (byte)((char2Hex(h0) << 4) + char2Hex(h1));
            }
            return id;
        }

        // Just get ID from name
        try {
            return name.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return new byte[0];
        }
    }

    /**
     * Converts given big Integer into a byte array with the desired size
     * 
     * @param bigInt Big integer
     * @param size Desired size (use '0' for least amount of bytes)
     * @return Direct representation of given bignum (or null on error)
     */
    public static byte[] bigInt2Bytes(BigInteger bigInt, int size) {
        // toByteArray is minimal two's complement, so a positive value whose top bit is set gets
        // an extra leading 0x00. Example: 255 gives {00, FF}.
        byte[] bytes = bigInt.toByteArray();

        // Error: Big integer didn't produce a valid byte array
        if(bytes == null) {
            return null;
        }

        // Auto-size representation (drop the leading sign byte, if present)
        if(size == 0) {
            // With size 0, that sign byte is dropped, so 255 becomes {FF}. Zero, stored as {00},
            // becomes an empty array.
            if(bytes[0] == 0) {
                return Arrays.copyOfRange(bytes, 1, bytes.length);
            }
            return bytes;
        }

        // Big integer value representation includes sign byte
        if(bytes.length == size) {
            // Big integer value is OK
            return bytes;
        } else if(bytes.length == size + 1 && bytes[0] == 0) {
            // Remove sign byte
            return Arrays.copyOfRange(bytes, 1, size + 1);
        } else if(size > bytes.length) {
            // More bytes requested than needed: left-pad with zeros
            byte[] sizedBytes = new byte[size];
            // Pads with zero bytes on the left. Example: 1 with size 4 gives {00, 00, 00, 01}.
            System.arraycopy(bytes, 0, sizedBytes, size - bytes.length, bytes.length);
            return sizedBytes;
        }

        // Value is too large to express using the desired size
        return null;
    }

    /**
     * Gets big integer size in bytes
     * 
     * @param bignum Big number
     */
    public static int bigIntByteSize(BigInteger bignum) {
        return (bignum.bitLength() + 7) / 8;
    }

    /**
     * Convert given long value to bytes
     * 
     * @param l Long value
     * @param buf Byte array
     * @param offset Byte array offset
     */
    public static void uidToBytes(final long l, final byte[] buf, final int offset) {
        // Big-endian, 8 bytes starting at offset. buf needs at least offset + 8 bytes.
        buf[offset + 0] = (byte)(l >> 56);
        buf[offset + 1] = (byte)(l >> 48);
        buf[offset + 2] = (byte)(l >> 40);
        buf[offset + 3] = (byte)(l >> 32);
        buf[offset + 4] = (byte)(l >> 24);
        buf[offset + 5] = (byte)(l >> 16);
        buf[offset + 6] = (byte)(l >> 8);
        buf[offset + 7] = (byte)l;
    }

    /**
     * Convert given long value to bytes
     * 
     * @param l Long value
     * @return Byte array
     */
    public static byte[] uidToBytes(final long l) {
        byte[] buf = new byte[8];
        uidToBytes(l, buf, 0);
        return buf;
    }

    /**
     * Converts byte value to unsigned long value
     * 
     * @param b Byte value
     * @return Byte value as long (unsigned)
     */
    private static long byteToULong(final byte b) {
        return ((long)b) & 0xFF;
    }

    /**
     * Converts byte array to unsigned long value (UID)
     * 
     * @param buf Byte array
     * @param offset Byte array offset
     * @return Byte array as long (UID)
     */
    public static long bytesToUID(final byte[] buf, final int offset) {
        // Inverse of uidToBytes. byteToULong masks each byte, so sign bits never spill into the
        // higher positions.
        return byteToULong(buf[offset + 0]) << 56 |
                byteToULong(buf[offset + 1]) << 48 |
                byteToULong(buf[offset + 2]) << 40 |
                byteToULong(buf[offset + 3]) << 32 |
                byteToULong(buf[offset + 4]) << 24 |
                byteToULong(buf[offset + 5]) << 16 |
                byteToULong(buf[offset + 6]) << 8 |
                byteToULong(buf[offset + 7]);
    }

    /**
     * Converts byte array to unsigned long value (UID)
     * 
     * @param buf Byte array
     * @return Byte array as long (UID)
     */
    public static long bytesToUID(final byte[] buf) {
        return bytesToUID(buf, 0);
    }
}
