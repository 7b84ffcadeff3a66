package com.evderex.cryptoki;

/**
 * Handle of an open session, as returned by C_OpenSession.
 */
public class CK_SESSION_HANDLE
{
	public int h;
}
