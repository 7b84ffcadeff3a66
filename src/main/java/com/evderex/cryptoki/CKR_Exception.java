package com.evderex.cryptoki;

/**
 * A PKCS#11 call that ended with a return code other than CKR_OK.
 */
public class CKR_Exception extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int rv;

	public CKR_Exception(int rv)
	{
		this(rv, "CKR");
	}

	public CKR_Exception(int rv, Throwable cause)
	{
		super("CKR 0x" + Integer.toHexString(rv), cause);
		this.rv = rv;
	}

	private CKR_Exception(int rv, String method)
	{
		super(method + " 0x" + Integer.toHexString(rv));
		this.rv = rv;
	}

	/**
	 * @return the PKCS#11 return code, e.g. 0xC0 for CKR_SIGNATURE_INVALID
	 */
	public int getRV()
	{
		return rv;
	}

	/**
	 * The native layer returns the CKR code in the high 32 bits and a value in the low 32 bits.
	 * A non-zero code throws, with the method name in the message.
	 */
	static void check(long rv, String method) throws CKR_Exception
	{
		int code = (int)(rv >>> 32);
		if (code != 0)
			throw new CKR_Exception(code, method);
	}
}
