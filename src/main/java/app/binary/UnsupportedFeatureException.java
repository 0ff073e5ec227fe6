/*
 * An UnsupportedOperationException whose messages come from a resource-backed EType. The only
 * constructor sets eGeneric, so getMessage and getLocalizedMessage return its plain and localized
 * text.
 */
package app.binary;

	//**************************************************************************
	//
	//    UnsupportedFeatureException - The requested feature is not supported.
	//
	//**************************************************************************
public class UnsupportedFeatureException extends UnsupportedOperationException {

	public static class EType extends ResourceMessage {
		public EType() {}
		public EType(Class clazz, int n) {super(clazz, n);}
	}
	public static final EType eGeneric = new EType(ErrorResources.class,
			0x40000006);
	/**
	 * Never reassigned after the constructor.
	 */
	private EType type;
	public UnsupportedFeatureException() {
		this.type = eGeneric;
	}
	public String getMessage() {
		return this.type.toString();
	}
	public String getLocalizedMessage() {
		return this.type.toLocalizedString();
	}
}
