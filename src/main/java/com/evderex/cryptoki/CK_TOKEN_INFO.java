package com.evderex.cryptoki;

/**
 * Information about the token in a slot, filled by C_GetTokenInfo.
 */
public class CK_TOKEN_INFO
{
	public char[] label = new char[32];
	public char[] manufacturerID = new char[32];
	public char[] model = new char[16];
	public char[] serialNumber = new char[16];
	public int flags;

	void unpad()
	{
		label = Library.unpad(label);
		manufacturerID = Library.unpad(manufacturerID);
		model = Library.unpad(model);
		serialNumber = Library.unpad(serialNumber);
	}
}
