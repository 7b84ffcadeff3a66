/*
 * Library information as raw bytes: manufacturer, flags and description.
 */
package com.evderex.pkcs11;

public final class CK_INFO
{
	public byte[] manufacturerID;
	public int flags;
	public byte[] libraryDescription;
}
