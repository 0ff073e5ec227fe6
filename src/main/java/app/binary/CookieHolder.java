package app.binary;

/**
 * A convenience class to hold an InvalidFileException with an additional Object cookie.
 */
public class CookieHolder extends InvalidFileException {
	/**
	 * The generic Cookie object held by this wrapper.
	 */
	private final Object cookie;

	/**
	 * Returns the cookie held by this object.
	 */
	public Object getCookie() {
		// May be null. The constructors accept any object.
		return cookie;
	}

	/**
	 * Constructs a CookieHolder with the given <em>cookie</em> which
	 * is held as a secondary object.
	 * 
	 * @param cookie
	 *            an arbitrary object holding additional information.
	 * @param cause
	 *            the InvalidFileException passed to the superclass constructor.
	 */
	public CookieHolder(Object cookie, InvalidFileException cause) {
		// The wrapped exception becomes the cause, so its stack trace is kept.
		super(cause);
		this.cookie = cookie;
	}

	/**
	 * Constructs a CookieHolder with the given <em>cookie</em> which is held as
	 * a secondary object.
	 * 
	 * @param cookie
	 *            an arbitrary object holding additional information.
	 */
	public CookieHolder(Object cookie) {
		// Without a given cause, a fresh InvalidFileException is made the cause.
		this(cookie, new InvalidFileException());
	}
}
