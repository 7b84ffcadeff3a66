/*
 * Part of the stand-in software token for tests and the example (see Token); not an HSM. The
 * native methods of com.evderex.pkcs11.Library land here: an int return is a CKR code, a long
 * return holds the value in its high 32 bits and the CKR code in its low 32 bits.
 */
package softtoken;

import static softtoken.Token.*;

import com.evderex.pkcs11.CK_INFO;
import com.evderex.pkcs11.CK_MECHANISM_INFO;
import com.evderex.pkcs11.CK_SLOT_INFO;
import com.evderex.pkcs11.CK_TOKEN_INFO;

import java.nio.charset.StandardCharsets;

public final class LibraryCalls
{
	interface Call
	{
		int run() throws Exception;
	}

	private LibraryCalls()
	{
	}

	/** The value in the high 32 bits, the CKR code in the low 32 bits */
	static long pack(Call c)
	{
		synchronized (Token.class)
		{
			try
			{
				return (long)c.run() << 32;
			}
			catch (Exception e)
			{
				Fail f = Mechanisms.fail(e);
				return ((long)f.value << 32) | (f.rv & 0xFFFFFFFFL);
			}
		}
	}

	/** The CKR code alone */
	static int code(Call c)
	{
		return (int)pack(() -> {
			c.run();
			return 0;
		});
	}

	private static byte[] bytes(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}

	public static int C_Initialize()
	{
		return code(() -> {
			initialize(1);
			return 0;
		});
	}

	public static int C_Finalize()
	{
		return code(() -> {
			finish(1);
			return 0;
		});
	}

	public static int C_GetInfo(CK_INFO info)
	{
		return code(() -> {
			info.manufacturerID = bytes(MAKER);
			info.libraryDescription = bytes("software token, not an HSM");
			info.flags = 0;
			return 0;
		});
	}

	public static long C_GetSlotList(boolean tokenPresent, int[] slotList)
	{
		return pack(() -> slotList(slotList));
	}

	public static int C_GetSlotInfo(int slotID, CK_SLOT_INFO info)
	{
		return code(() -> {
			info.slotDescription = bytes(slot(slotID).name);
			info.manufacturerID = bytes(MAKER);
			info.flags = 1; // CKF_TOKEN_PRESENT
			return 0;
		});
	}

	public static int C_GetTokenInfo(int slotID, CK_TOKEN_INFO info)
	{
		return code(() -> {
			info.label = bytes(slot(slotID).name);
			info.manufacturerID = bytes(MAKER);
			info.flags = tokenFlags();
			return 0;
		});
	}

	public static long C_GetMechanismList(int slotID, int[] mechList)
	{
		return pack(() -> mechanismList(slotID, mechList));
	}

	public static int C_GetMechanismInfo(int slotID, int mech, CK_MECHANISM_INFO info)
	{
		return code(() -> {
			info.flags = mechanismFlags(slotID, mech);
			return 0;
		});
	}

	public static long C_OpenSession(int slotID, int flags)
	{
		return pack(() -> openSession(slotID, flags));
	}

	public static int C_CloseAllSessions(int slotID)
	{
		return code(() -> {
			closeAllSessions(slotID);
			return 0;
		});
	}
}
