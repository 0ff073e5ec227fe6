/*
 * Resolves a message id of a resource class into text through ResourceBase, optionally formatting
 * up to three arguments. The toString forms request non-localized text and the toLocalizedString
 * forms request localized text. Both use the lock group from LockGroup.findAvailable(true) unless
 * one is passed. Any failure, or a missing class, falls back to Object.toString.
 */
package app.binary;

public class ResourceMessage {

	Class messageClass;

	int messageId;

	protected ResourceMessage() {
	}

	public ResourceMessage(Class messageClass, int messageId) {
		this.messageClass = messageClass;
		this.messageId = messageId;
	}

	public String toString() {
		return toString(LockGroup.findAvailable(true));
	}

	public String toString(String[] args) {
		return formatMessage(LockGroup.findAvailable(true), args,
				false);
	}

	public String toString(LockGroup lockGroup) {
		return formatMessage(lockGroup, null, false);
	}

	/**
	 * localized is true for the localized forms and false for toString; ResourceBase decides
	 * what it changes.
	 */
	private String formatMessage(LockGroup lockGroup, String[] args,
			boolean localized) {
		// With assertions off, extra arguments are ignored: five arguments are formatted with the
		// first three through the default branch.
		assert ((args == null)
				|| (args.length < 4)):
		"Formatting resource strings with more than three arguments isn't supported.";
		String message = null;
		if (this.messageClass != null)
			try {
				// Null or empty args read the plain string; one, two or three arguments pick the
				// matching formatString overload.
				if ((args != null) && (args.length > 0)) {
					switch (args.length) {
					case 1:
						message = ResourceBase.getResources(this.messageClass,
								lockGroup, localized).formatString(this.messageId,
								args[0]);
						break;
					case 2:
						message = ResourceBase.getResources(this.messageClass,
								lockGroup, localized).formatString(this.messageId,
								args[0], args[1]);
						break;
					default:
						message = ResourceBase.getResources(this.messageClass,
								lockGroup, localized).formatString(this.messageId,
								args[0], args[1], args[2]);
					}
				}
				else
					message = ResourceBase.getResources(this.messageClass, lockGroup,
							localized).getString(this.messageId);
			} catch (Throwable e) {
				// Any failure, errors included, leaves message null and falls back below.
				assert (false) : "Unexpected exception in error message handling";
			}
		// A null message, from a null messageClass or a failed lookup, yields Object.toString, the
		// class name and hash.
		return message == null ? super.toString() : message;
	}

	public final String toLocalizedString() {
		return toLocalizedString(LockGroup.findAvailable(true));
	}

	public final String toLocalizedString(String[] args) {
		return toLocalizedString(LockGroup.findAvailable(true),
				args);
	}

	public final String toLocalizedString(LockGroup lockGroup,
			String[] args) {
		return formatMessage(lockGroup, args,
				true);
	}

	public String toLocalizedString(LockGroup lockGroup) {
		return formatMessage(lockGroup, null, true);
	}
}
