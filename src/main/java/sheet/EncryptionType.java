/*
 * Fixed set of three encryption choices, each pairing a short code, flag bits and a display label.
 * fromCode maps 1 and 2 to their constants and any other code to AUTO. isStrongEncryption tests
 * the ETFLG_CRYPTOAPI bit, which only the code-2 constant sets.
 */
package sheet;

public final class EncryptionType
{

	private EncryptionType(short word0, int i, String s)
	{
		flags = i;
		label = s;
		encryptionCode = word0;
		synchronized (EncryptionType.class)
		{
			previous = lastInstance;
			lastInstance = this;
		}
	}

	public boolean isStrongEncryption()
	{
		return (flags & ETFLG_CRYPTOAPI) != 0;
	}

	public String toString()
	{
		return label;
	}

	short getCode()
	{
		return encryptionCode;
	}

	static EncryptionType fromCode(short word0)
	{
		switch (word0)
		{
		case 1:
			return WEAK;

		case 2:
			return EXCEL97;
		}
		return AUTO;
	}

	public static final EncryptionType AUTO = new EncryptionType((short) 0, 0, "AUTO");
	private static final int ETFLG_CRYPTOAPI = 1;
	public static final EncryptionType WEAK = new EncryptionType((short) 1, 0, "WEAK");
	public static final EncryptionType EXCEL97 = new EncryptionType((short) 2, 1, "EXCEL97");
	private static EncryptionType lastInstance;
	private final EncryptionType previous;
	private final int flags;
	private final String label;
	private short encryptionCode;
}
