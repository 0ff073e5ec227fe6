/*
 * Declares two error types bound to ErrorResources and an exception that carries one of them.
 */
package app.binary;

public class ErrorDefinitions extends LocalizedException{

static public final LocalizedException.EType eGeneric = new LocalizedException.EType(ErrorResources.class,
		0x40000000,
		(short) 2);
static public final LocalizedException.EType eStringTooLong = new LocalizedException.EType(ErrorResources.class,
		0x40000001,
		(short) 25);

	/**
	 * The no-argument form uses eGeneric.
	 */
	public ErrorDefinitions() {
		this(eGeneric);
	}
	public ErrorDefinitions(LocalizedException.EType eType) {
	super(eType);
}
}
