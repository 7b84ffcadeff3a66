package com.evderex.cryptoki;

/**
 * A mechanism type with its parameter, given in the byte form the PKCS#11 parameter structure
 * takes (an IV, a public point, ...).
 */
public class CK_MECHANISM
{
	public int mechanism;
	public byte[] pParameter;

	/**
	 * The parameter as the native call reads it. toNative fills it from pParameter.
	 */
	private byte[] bufParameter;

	public CK_MECHANISM(int mechanism)
	{
		this(mechanism, null);
	}

	public CK_MECHANISM(int mechanism, byte[] parameter)
	{
		this.mechanism = mechanism;
		this.pParameter = parameter;
	}

	/**
	 * Copies the parameter into its native form. Calling it again gives the same result.
	 */
	void toNative()
	{
		bufParameter = pParameter == null ? null : pParameter.clone();
	}
}
