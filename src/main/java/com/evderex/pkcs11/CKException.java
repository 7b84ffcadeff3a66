/*
 * Checked exception that carries an integer return code and an optional reason text.
 */
package com.evderex.pkcs11;

public class CKException extends Exception
{
	private static final long serialVersionUID = 0L;
	
	private int rv;
	private String reason = "";
	
	public CKException(int rv)
	{
		this.rv = rv;
	}
	
	public CKException(String reason, int rv)
	{
		this.reason = reason;
		this.rv = rv;
	}

	public CKException(Throwable cause, String reason, int rv)
	{
		super(cause);
		this.reason = reason;
		this.rv = rv;
	}

	public int getRV()
	{
		return rv;
	}
	
	@Override
	public String toString()
	{
		// The code is shown in hexadecimal after the reason. For example, reason "Decrypt using
		// PRF" with rv 65 gives "Decrypt using PRF: 0x41", and the rv-only constructor leaves the
		// reason empty, giving ": 0x41".
		return reason + ": 0x" + Integer.toHexString(rv);
	}
}
