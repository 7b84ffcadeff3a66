/*
 * Extends CK_MECHANISM with a fixed mechanism code, which both constructors pass to the
 * superclass, and three settings. mode is meant to hold one of the five DYCK_FPE_ constants,
 * format is a character array that stays null unless given, and maxLen is an integer.
 */
package com.evderex.pkcs11;

public final class DYCK_FPE_PARAMS extends CK_MECHANISM
{
    public static final int DYCK_FPE_EMAIL = 1;
    public static final int DYCK_FPE_CREDIT_CARD = 2;
    public static final int DYCK_FPE_US_PHONE = 3;
    public static final int DYCK_FPE_SSN = 4;
    public static final int DYCK_FPE_STRING = 5;

    public int mode;
    public char[] format = null;
    public int maxLen;    

    public DYCK_FPE_PARAMS() 
    {
        super(0x80007E14);
    }

    public DYCK_FPE_PARAMS(int mode, char[] format, int maxLen) 
    {
        super(0x80007E14);

        this.mode = mode;
        this.format = format;
        this.maxLen = maxLen;
    }    
}
