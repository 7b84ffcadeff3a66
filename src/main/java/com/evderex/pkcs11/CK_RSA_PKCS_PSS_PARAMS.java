/*
 * Adds hash algorithm, mask generation function and salt length codes to a mechanism type; the
 * no-argument constructor leaves all three at zero.
 */
package com.evderex.pkcs11;

public final class CK_RSA_PKCS_PSS_PARAMS extends CK_MECHANISM
{
    public int hashAlg;
    public int mgf;
    public int sLen;

    public CK_RSA_PKCS_PSS_PARAMS() {}

    public CK_RSA_PKCS_PSS_PARAMS(int type, int hash, int mgf, int sLen)
    {
        super(type);

        this.hashAlg = hash;
        this.mgf = mgf;
        this.sLen = sLen;
    }
}
