package com.evderex.cryptoki;

/**
 * A PKCS#11 date: year (4 digits), month (2 digits) and day (2 digits) as characters.
 */
public class CK_DATE
{
	public char[] year = new char[4];
	public char[] month = new char[2];
	public char[] day = new char[2];
}
