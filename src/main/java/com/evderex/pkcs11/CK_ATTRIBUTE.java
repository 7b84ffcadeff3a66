/*
 * Holds one PKCS#11 attribute as a type code plus either a byte array or an int, choosing the
 * storage by looking the type up in two static tables. Every typed constructor and accessor
 * consults isBool and isInt. Types in the boolean table live in intValue as 0 or 1, types in the
 * integer table live in intValue, and all other types live in value, where a long can also be
 * packed and unpacked through Utils. Using a constructor or accessor that does not fit the type's
 * table throws InvalidParameterException.
 */
package com.evderex.pkcs11;

import java.security.InvalidParameterException;

public final class CK_ATTRIBUTE
{
    // PKCS#11 attribute types whose value is a boolean
    static final int boolAttrList[] = {
        CKA.TOKEN,
        CKA.PRIVATE,
        CKA.SENSITIVE,
        CKA.ENCRYPT,
        CKA.DECRYPT,
        CKA.WRAP,
        CKA.UNWRAP,
        CKA.SIGN,
        265,
        CKA.VERIFY,
        267,
        CKA.DERIVE,
        CKA.EXTRACTABLE,
        355,
        356,
        357,
        368,
        CKA.TRUSTED
    };

    // PKCS#11 attribute types whose value is an integer
    static final int intAttrList[] = {
        CKA.CLASS,
        CKA.CERTIFICATE_TYPE,
        135,
        358,
        CKA.KEY_TYPE,
        CKA.MODULUS_BITS,
        CKA.VALUE_LEN
    };

    /**
     * Attribute type code; it decides, through the two tables, which of value and intValue is
     * meaningful.
     */
    int type;

    byte[] value;
    int intValue;

    /**
     * Leaves value and intValue unset, so getValue returns null for an unlisted type, and toInt or
     * toBool return 0 or false for a listed one.
     */
    public CK_ATTRIBUTE(int type)
    {
        this.type = type;
    }

    public CK_ATTRIBUTE(int type, byte[] value)
    {
        if (isBool(type))
            throw new InvalidParameterException("This PKCS#11 parameter should be boolean");
        if (isInt(type))
            throw new InvalidParameterException("This PKCS#11 parameter should be integer");

        this.type = type;
        this.value = value;
    }

    /**
     * Packs the long into value through Utils.uidToBytes; toLong reverses this only when the
     * stored array is exactly 8 bytes.
     */
    public CK_ATTRIBUTE(int type, long uid)
    {
        if (isBool(type))
            throw new InvalidParameterException("This PKCS#11 parameter should be boolean");
        if (isInt(type))
            throw new InvalidParameterException("This PKCS#11 parameter should be integer");
        
        this.type = type;
        this.value = Utils.uidToBytes(uid);
    }

    public CK_ATTRIBUTE(int type, int value)
    {
        if (isBool(type))
            throw new InvalidParameterException("This PKCS#11 parameter should be boolean");
        if (!isInt(type))
            throw new InvalidParameterException("This PKCS#11 parameter should not be integer");
    
        this.type = type;
        this.intValue = value;
    }

    public CK_ATTRIBUTE(int type, boolean value)
    {
        if (isInt(type))
            throw new InvalidParameterException("This PKCS#11 parameter should be integer");
        if (!isBool(type))
            throw new InvalidParameterException("This PKCS#11 parameter should not be boolean");

        this.type = type;
        // Stored as 1 or 0 in intValue; toBool treats any nonzero value as true.
        this.intValue = value ? 1 : 0;
    }

    /**
     * Linear scan of the table. A type listed in both tables would make every typed constructor
     * throw, so each code should appear in at most one table.
     */
    static boolean isBool(int type)
    {
        for (int i = 0; i < boolAttrList.length; i++)
            if (boolAttrList[i] == type)
                return true;

        return false;
    }

    static boolean isInt(int type)
    {
        for (int i = 0; i < intAttrList.length; i++)
            if (intAttrList[i] == type)
                return true;

        return false;
    }

    public int toInt()
    {
        if(isBool(type))
            throw new InvalidParameterException("This PKCS#11 parameter should be boolean");
        if (!isInt(type))
            throw new InvalidParameterException("This PKCS#11 parameter should not be integer");

        return intValue;
    }

    public boolean toBool()
    {
        if (isInt(type))
            throw new InvalidParameterException("This PKCS#11 parameter should be integer");
        if (!isBool(type))
            throw new InvalidParameterException("This PKCS#11 parameter should not be boolean");

        return intValue != 0;
    }

    public byte[] getValue()
    {
        if(isBool(type))
            throw new InvalidParameterException("This PKCS#11 parameter should be boolean");
        if(isInt(type))
            throw new InvalidParameterException("This PKCS#11 parameter should be integer");

        return value;
    }

    public long toLong()
    {
        if(isBool(type))
            throw new InvalidParameterException("This PKCS#11 parameter should be boolean");
        if(isInt(type))
            throw new InvalidParameterException("This PKCS#11 parameter should be integer");
        
        // Any length other than 8, including an empty array, yields 0 instead of being decoded.
        if(value.length != 8) 
            return 0;
        
        return Utils.bytesToUID(value);
    }
}
