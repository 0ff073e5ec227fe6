package app.binary;

public class GenericResourceType extends LocalizedException {
	/**
	 * Built when the class loads; a missing resource class fails that load.
	 */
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

	static Class classForName(String paramString) {
		try {
			return Class.forName(paramString);
		} catch (ClassNotFoundException localClassNotFoundException) {

			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(localClassNotFoundException);
		}
	}
}
