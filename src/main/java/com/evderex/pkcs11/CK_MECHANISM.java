package com.evderex.pkcs11;

/**
 * A mechanism type with an optional byte parameter (an IV, for example). Mechanisms whose
 * parameter is a structure extend this class with the structure's fields.
 */
public class CK_MECHANISM
{
	int mechanism;
	byte[] pParameter;

	public CK_MECHANISM()
	{
	}

	public CK_MECHANISM(int type)
	{
		this.mechanism = type;
	}

	public CK_MECHANISM(int type, byte[] param)
	{
		this.mechanism = type;
		this.pParameter = param;
	}

	public int getType()
	{
		return mechanism;
	}

	/**
	 * Replaces the byte parameter, keeping the caller's array.
	 */
	public void setBuffer(byte[] param)
	{
		this.pParameter = param;
	}
}
