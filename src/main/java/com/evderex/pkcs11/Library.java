/*
 * Loads the JNI library in the static initializer, so it is loaded before any native entry point
 * can run, and declares static native methods for the PKCS#11 calls. rvErr and rvValue split a
 * 64-bit result into its low and high 32-bit halves.
 */
package com.evderex.pkcs11;

public final class Library
{
	// Load the JNI dynamic library
	static {
		System.loadLibrary("ekmpkcs11_jni");
	}

	// RV helpers
	
	public static int rvErr(long rv)
	{
		return (int)(rv & 0xFFFFFFFF);
	}

	public static int rvValue(long rv)
	{
		// An arithmetic shift, so a high half with its top bit set comes back negative.
		return (int)(rv >> 32);
	}

	// EKMPKCS11 entry points

    public native static int C_Initialize();
    public native static int C_Finalize();
    public native static int C_GetInfo(CK_INFO info);

    public native static long C_GetSlotList(boolean flag, int[] slotList);
    public native static int C_GetSlotInfo(int slotID, CK_SLOT_INFO info);

    public native static int C_GetTokenInfo(int slotID, CK_TOKEN_INFO info);

    public native static long C_GetMechanismList(int slotID, int[] mechList);
    public native static int C_GetMechanismInfo(int slotID, int mech, CK_MECHANISM_INFO info);

    public native static long C_OpenSession(int slotID, int flags);
    public native static int C_CloseAllSessions(int slotID);
}
