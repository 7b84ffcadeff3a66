/*
 * Carries an IV, additional authenticated data and a tag length in bits on top of a CK_MECHANISM,
 * whose type both constructors set to the same fixed code.
 */
package com.evderex.pkcs11;

public final class CK_GCM_PARAMS extends CK_MECHANISM
{
    public byte[] iv;
    public byte[] authData;
    public int tagBits;

    public CK_GCM_PARAMS()
    {
        super(4231);
    }

    public CK_GCM_PARAMS(byte[] iv, byte[] authData, int tagBits)
    {
        super(4231);

        init(iv, authData, tagBits);
    }

    public void init(byte[] iv, byte[] authData, int tagBits)
    {
        this.iv = iv;
        this.authData = authData;
        this.tagBits = tagBits;
    }
}
