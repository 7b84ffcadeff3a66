package com.evderex.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters of AES in CCM mode: the total data length, the nonce and the tag length in bytes.
 */
public final class CCMParameterSpec implements AlgorithmParameterSpec
{
	private final int dataSize;
	private final byte[] iv;
	private final int tagSize;

	public CCMParameterSpec(int dataSize, byte[] iv, int tagSize)
	{
		this.dataSize = dataSize;
		this.iv = iv.clone();
		this.tagSize = tagSize;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public byte[] getIV()
	{
		return iv.clone();
	}

	public int getTagSize()
	{
		return tagSize;
	}
}
