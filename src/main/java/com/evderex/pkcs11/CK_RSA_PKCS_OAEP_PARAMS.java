package com.evderex.pkcs11;

public final class CK_RSA_PKCS_OAEP_PARAMS extends CK_MECHANISM
{
	/** Digest mechanism, e.g. 0x250 for SHA-256 */
	public int hashAlg;
	/** Mask generation function, 1 to 4 for MGF1 with SHA-1, SHA-256, SHA-384, SHA-512 */
	public int mgf;
	/** Encoding parameter (label), null for none */
	public byte[] source;

	public CK_RSA_PKCS_OAEP_PARAMS(int hashAlg, int mgf, byte[] source)
	{
		super(9); // CKM_RSA_PKCS_OAEP

		this.hashAlg = hashAlg;
		this.mgf = mgf;
		this.source = source;
	}
}
