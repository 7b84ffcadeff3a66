package com.evderex.cryptoki;

/**
 * General information about the library, filled by C_GetInfo.
 */
public class CK_INFO
{
	public char[] manufacturerID = new char[32];
	public int flags;
	public char[] libraryDescription = new char[32];

	void unpad()
	{
		manufacturerID = Library.unpad(manufacturerID);
		libraryDescription = Library.unpad(libraryDescription);
	}
}
