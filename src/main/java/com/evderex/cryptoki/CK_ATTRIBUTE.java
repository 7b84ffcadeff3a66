package com.evderex.cryptoki;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;

/** This class represents a single attribute of an object.
 */
public class CK_ATTRIBUTE {
    
    /** Attribute type */
    public int type;
    
    /** Attribute Java data type
     *
     * <table>
     * <tr>
     * <td>CK_ATTRIBUTE attribute is</td>
     * <td>is of type(java)</td>
     * </tr>
     * <tr>
     * <td>CK_BBOOL</td>
     * <td>Boolean/boolean</td>
     * </tr>
     * <tr>
     * <td>CK_ULONG/CK_LONG</td>
     * <td>Long/long</td>
     * </tr>
     * <tr>
     * <td>CK_UINT/CK_INT</td>
     * <td>Integer/int</td>
     * </tr>
     * <tr>
     * <td>CK_USHORT/CK_SHORT</td>
     * <td>Short/short</td>
     * </tr>
     * <tr>
     * <td>byte</td>
     * <td>Byte/byte</td>
     * </tr>
     * <tr>
     * <td>CK_CHAR, CK_UTF8CHAR</td>
     * <td>String, char[], byte[]</td>
     * </tr>
     * <tr>
     * <td>CK_BYTE</td>
     * <td>byte[]</td>
     * </tr>
     * <tr>
     * <td>CK_BIGNUM</td>
     * <td>byte[], BigInteger</td>
     * </tr>
     * <tr>
     * <td>CK_DATE</td>
     * <td>byte[], CK_DATE</td>
     * </tr>
     * </table>
     */
    public Object pValue;
    
    /**
     * Byte length of bufValue after toNative. toNativeGetValue allocates exactly this many bytes,
     * so it must hold the needed length before that call.
     */
    private int size;

    /**
     * Value for the bool, int and long modes. Booleans are stored as 1 or 0.
     */
    private long longValue;
    /**
     * Byte form for every mode except bool, int and long.
     */
    private byte[] bufValue;

    private static final int attr_bytes = 0;
    private static final int attr_bool = 1;
    private static final int attr_int = 2;
    private static final int attr_bigint = 3;
    private static final int attr_str = 4;
    private static final int attr_date = 5;
    private static final int attr_long = 6;

    /** Construct an empty attribute
     *
     * @param type Attribute type
     */
    public CK_ATTRIBUTE(int type) {
         this.type = type;
    }
    
    /** Construct an attribute containing specified data
     *
     * @param type Attribute type
     * @param value Attribute value. The attribute data type depends on the attribute.
     */
    public CK_ATTRIBUTE(int type,Object value) throws CKR_Exception {
        // No type check here. A value of the wrong Java type fails later, in toNative, with code
        // 19.
        this.type = type;
        this.pValue = value;
    }

    /** Construct an attribute containing boolean data
     *
     * Can be used instead of the CK_ATTRIBUTE(int,Object)
     * constructor to create more convenient boolean value
     * attribute (performs type checks).
     *
     * @param type Attribute type
     * @param value Boolean attribute value
     * @exception CKR_Exception If the specified attribute type is not a boolean attribute
     */
    public CK_ATTRIBUTE(int type,boolean value) throws CKR_Exception {
        // 19 = CKR_ATTRIBUTE_VALUE_INVALID
        if (getAttrMode(type) != attr_bool)
            throw new CKR_Exception(19);

        // pValue stays null. toNative returns early on null pValue, so this longValue is kept.
        this.type = type;
        longValue = value ? 1 : 0;
    }

    /** Construct an attribute containing integer data
     *
     * Can be used instead of the CK_ATTRIBUTE(int,Object)
     * constructor to create more convenient integer value
     * attribute (performs type checks).
     *
     * @param type Attribute type
     * @param value Integer attribute value
     * @exception CKR_Exception If the specified attribute type is not an integer attribute
     */
    public CK_ATTRIBUTE(int type,int value) throws CKR_Exception {
        if (getAttrMode(type) != attr_int)
            throw new CKR_Exception(19);

        this.type = type;
        longValue = value;
    }

    /** Construct an attribute containing long integer data
     *
     * Can be used instead of the CK_ATTRIBUTE(int,Object)
     * constructor to create more convenient long value
     * attribute (performs type checks).
     *
     * @param type Attribute type
     * @param value Long attribute value
     * @exception CKR_Exception If the specified attribute type is not a long attribute
     */
    public CK_ATTRIBUTE(int type,long value) throws CKR_Exception {
        if (getAttrMode(type) != attr_long)
            throw new CKR_Exception(19);

        this.type = type;
        longValue = value;
    }

    /**
     * These getters read longValue, which changes only in the typed constructors and in toNative.
     */
    public boolean getBooleanValue() throws CKR_Exception {
        return longValue != 0;
    }

    public int getIntValue() throws CKR_Exception {
        // Keeps only the low 32 bits of longValue.
        return (int) longValue;
    }

    public long getLongValue() throws CKR_Exception {
        return longValue;
    }

    /**
     * Maps an attribute type to how its value is stored. Any type not listed falls to attr_bytes,
     * which accepts only byte[]. Types with the top bit set appear as negative ints.
     */
    private static int getAttrMode(int type) {
        switch (type) {
            // boolean
            case 1:
            case 2:
            case 134:
            case 259:
            case 260:
            case 261:
            case 262:
            case 263:
            case 264:
            case 265:
            case 266:
            case 267:
            case 268:
            case 354:
            case 355:
            case 356:
            case 357:
            case 368:
            case 512:
            case 514:
            case 528:
                return attr_bool;
            // integer
            case -2147454448:
            case -2147454447:
            case -2147454446:
            case 0:
            case 128:
            case 135:
            case 256:
            case 289:
            case 352:
            case 353:
            case 358:
                return attr_int;
            // long integer
            case -2147454463:
            case -2147454459:
            case -2147454444:
                return attr_long;
            // big integer
            case 288:
            case 290:
            case 291:
            case 292:
            case 293:
            case 294:
            case 295:
            case 296:
                return attr_bigint;
            // string
            case 3:
                return attr_str;
            // date
            case 272:
            case 273:
                return attr_date;
        }
        return attr_bytes;
    }

    /**
     * These modes travel in longValue, so no buffer has to be sized for them.
     */
    private boolean knownSize() {
        int mode = getAttrMode(type);
        return mode == attr_bool || mode == attr_int || mode == attr_long;
    }

    /**
     * With no buffer, only the length is asked for.
     */
    private void toNativeGetSize() {
        bufValue = null;
    }

    /**
     * A size of 0 gives an empty array, not null.
     */
    private void toNativeGetValue() {
        if (!knownSize())
            bufValue = new byte[size];
    }

    /**
     * Reset first so that a null pValue leaves no size or buffer from an earlier call.
     */
    private void toNative() throws CKR_Exception {
        size = 0;
        bufValue = null;
        if (pValue == null)
            return;

        boolean ok = true;
        try {
            switch (getAttrMode(type)) {
                case attr_bool:
                    if (pValue instanceof Boolean)
                        longValue = ((Boolean) pValue).booleanValue() ? 1 : 0;
                    else
                        ok = false;
                    break;
                case attr_int:
                    if (pValue instanceof Byte) {
                        // Byte and Short are masked to unsigned: (byte)-1 becomes 255 and
                        // (short)-1 becomes 65535. Integer is sign-extended, so -1 stays -1L.
                        longValue = ((Byte) pValue).byteValue() & 0xff;
                    } else if (pValue instanceof Short) {
                        longValue = ((Short) pValue).shortValue() & 0xffff;
                    } else if (pValue instanceof Integer) {
                        longValue = ((Integer) pValue).intValue();
                    } else if (pValue instanceof Long) {
                        long lv = ((Long) pValue).longValue();
                        // A Long is accepted only if its upper 32 bits are zero. 0xFFFFFFFFL
                        // passes; -1L and 1L<<32 give code 19.
                        if ((lv & (-1L << 32)) == 0)
                            longValue = (int) lv;
                        else
                            ok = false;
                    } else {
                        ok = false;
                    }
                    break;
                case attr_long:
                    if (pValue instanceof Long)
                        longValue = ((Long) pValue).longValue();
                    else
                        ok = false;
                    break;
                case attr_bigint:
                    if (pValue instanceof BigInteger) {
                        // toByteArray adds a zero sign byte when the top bit is set. For example,
                        // 255 gives {0x00,0xFF}, which is stripped to {0xFF}. BigInteger.ZERO
                        // gives {0}, which becomes an empty buffer with size 0.
                        bufValue = ((BigInteger) pValue).toByteArray();
                        if (bufValue != null && bufValue.length > 0 && bufValue[0] == 0) {
                            // strip the leading sign byte
                            bufValue = Arrays.copyOfRange(bufValue, 1, bufValue.length);
                        }
                    } else if (pValue instanceof byte[]) {
                        // The caller's array is used directly, not copied.
                        bufValue = (byte[]) pValue;
                    } else {
                        ok = false;
                    }
                    break;
                case attr_str:
                    if (pValue instanceof String)
                        bufValue = ((String) pValue).getBytes("UTF-8");
                    else if (pValue instanceof char[])
                        bufValue = (new String((char[]) pValue)).getBytes("UTF-8");
                    else if (pValue instanceof byte[])
                        bufValue = (byte[]) pValue;
                    else
                        ok = false;
                    break;
                case attr_date:
                    if (pValue instanceof CK_DATE) {
                        CK_DATE d = (CK_DATE) pValue;
                        // The 8 bytes are year(4), month(2), day(2). Each char keeps only its low
                        // 8 bits.
                        bufValue = new byte[8];
                        bufValue[0] = (byte) d.year[0];
                        bufValue[1] = (byte) d.year[1];
                        bufValue[2] = (byte) d.year[2];
                        bufValue[3] = (byte) d.year[3];
                        bufValue[4] = (byte) d.month[0];
                        bufValue[5] = (byte) d.month[1];
                        bufValue[6] = (byte) d.day[0];
                        bufValue[7] = (byte) d.day[1];
                    } else if (pValue instanceof byte[]) {
                        bufValue = (byte[]) pValue;
                        // A raw date must be exactly 8 bytes.
                        ok = bufValue.length == 8;
                    } else {
                        ok = false;
                    }
                    break;
                case attr_bytes:
                default:
                    if (pValue instanceof byte[])
                        bufValue = (byte[]) pValue;
                    else
                        ok = false;
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            // An encoding failure is reported the same way as a type mismatch.
            ok = false;
        }
        if (!ok)
            throw new CKR_Exception(19);
        // The bool, int and long modes leave size at 0.
        if (bufValue != null)
            size = bufValue.length;
    }

    /**
     * A fixed-size attribute whose pValue is null stays null instead of becoming false or 0. The
     * other modes always overwrite pValue from bufValue.
     */
    private void fromNative() throws CKR_Exception {
        switch (getAttrMode(type)) {
            case attr_bool:
                if (pValue == null)
                    return;
                pValue = new Boolean(longValue != 0);
                break;
            case attr_int:
                if (pValue == null)
                    return;
                pValue = new Integer((int) longValue);
                break;
            case attr_long:
                if (pValue == null)
                    return;
                pValue = new Long(longValue);
                break;
            case attr_bigint:
                // Read as unsigned, so {0xFF} gives 255, not -1.
                pValue = new BigInteger(1, bufValue);
                break;
            case attr_str:
                try {
                    pValue = new String(bufValue, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new CKR_Exception(19, e);
                }
                break;
            case attr_date:
                CK_DATE d = new CK_DATE();
                d.year[0] = (char) bufValue[0];
                d.year[1] = (char) bufValue[1];
                d.year[2] = (char) bufValue[2];
                d.year[3] = (char) bufValue[3];
                d.month[0] = (char) bufValue[4];
                d.month[1] = (char) bufValue[5];
                d.day[0] = (char) bufValue[6];
                d.day[1] = (char) bufValue[7];
                pValue = d;
                break;
            case attr_bytes:
            default:
                // pValue becomes the buffer itself.
                pValue = bufValue;
                break;
        }
    }

    /**
     * Stops at the first invalid attribute. The earlier elements have already been converted.
     */
    static void toNative(CK_ATTRIBUTE[] attributes) throws CKR_Exception {
        for (int i = 0; i < attributes.length; i++)
            attributes[i].toNative();
    }

    static void toNativeGetSize(CK_ATTRIBUTE[] attributes) throws CKR_Exception {
        for (int i = 0; i < attributes.length; i++)
            attributes[i].toNativeGetSize();
    }

    static void toNativeGetValue(CK_ATTRIBUTE[] attributes) throws CKR_Exception {
        for (int i = 0; i < attributes.length; i++)
            attributes[i].toNativeGetValue();
    }

    /**
     * True for an empty array.
     */
    static boolean allKnownSizes(CK_ATTRIBUTE[] attributes) {
        for (int i = 0; i < attributes.length; i++)
            if (!attributes[i].knownSize())
                return false;
        return true;
    }

    static void fromNative(CK_ATTRIBUTE[] attributes) throws CKR_Exception {
        for (int i = 0; i < attributes.length; i++)
            attributes[i].fromNative();
    }

}
