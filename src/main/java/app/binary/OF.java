package app.binary;

public class OF {

	Class messageClass;

	int messageId;

	protected OF() {
	}

	public OF(Class paramClass, int paramInt) {
		this.messageClass = paramClass;
		this.messageId = paramInt;
	}

	public String toString() {
		return toString(LockGroup.findAvailable(true));
	}

	public String toString(String[] paramArrayOfString) {
		return formatMessage(LockGroup.findAvailable(true), paramArrayOfString,
				false);
	}

	public String toString(LockGroup paramLockGroup) {
		return formatMessage(paramLockGroup, null, false);
	}

	/**
	 * paramBoolean is true for the localized forms and false for toString; ResourceBase decides
	 * what it changes.
	 */
	private String formatMessage(LockGroup paramLockGroup, String[] paramArrayOfString,
			boolean paramBoolean) {
		// Only checked with assertions on. Otherwise more than three arguments fall to the default
		// branch, which uses the first three.
		assert ((paramArrayOfString == null)
				|| (paramArrayOfString.length < 4)):
		"Formatting resource strings with more than three arguments isn't supported.";
		String str = null;
		if (this.messageClass != null)
			try {
				// A null or empty array reads the plain string without formatting.
				if ((paramArrayOfString != null) && (paramArrayOfString.length > 0)) {
					switch (paramArrayOfString.length) {
					case 1:
						str = ResourceBase.getResources(this.messageClass,
								paramLockGroup, paramBoolean).formatString(this.messageId,
								paramArrayOfString[0]);
						break;
					case 2:
						str = ResourceBase.getResources(this.messageClass,
								paramLockGroup, paramBoolean).formatString(this.messageId,
								paramArrayOfString[0], paramArrayOfString[1]);
						break;
					default:
						str = ResourceBase.getResources(this.messageClass,
								paramLockGroup, paramBoolean).formatString(this.messageId,
								paramArrayOfString[0], paramArrayOfString[1], paramArrayOfString[2]);
					}
				}
				else
					str = ResourceBase.getResources(this.messageClass, paramLockGroup,
							paramBoolean).getString(this.messageId);
			} catch (Throwable localException) {
				// Any failure, errors included, leaves str null and falls back below.
				assert (false) : "Unexpected exception in error message handling";
			}
		// Also used when messageClass is null; the result is Object.toString().
		return str == null ? super.toString() : str;
	}

	public final String toLocalizedString() {
		return toLocalizedString(LockGroup.findAvailable(true));
	}

	public final String toLocalizedString(String[] paramArrayOfString) {
		return toLocalizedString(LockGroup.findAvailable(true),
				paramArrayOfString);
	}

	public final String toLocalizedString(LockGroup paramLockGroup,
			String[] paramArrayOfString) {
		return formatMessage(paramLockGroup, paramArrayOfString,
				true);
	}

	public String toLocalizedString(LockGroup paramLockGroup) {
		return formatMessage(paramLockGroup, null, true);
	}
}
