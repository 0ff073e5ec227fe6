/*
 * Exception carrying one shared error type, built once at class load from the ErrorResources
 * class, which every instance passes to LocalizedException.
 */
package app.binary;

public class GenericResourceType extends LocalizedException {
	public static final EType eGeneric = new EType(
	      GenericResourceType.errorResourcesClass == null ? (GenericResourceType.errorResourcesClass = classForName("app.binary.ErrorResources"))
	            : GenericResourceType.errorResourcesClass, 1073741826, (short) 16);
	static Class errorResourcesClass;

	/**
	 * Constructor for GenericResourceType
	 * 
	 */
	public GenericResourceType() {
		super(eGeneric);
	}

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {

			// A missing ErrorResources class surfaces as NoClassDefFoundError during class
			// initialization.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
