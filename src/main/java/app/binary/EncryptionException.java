/*
 * Exception carrying one of three predefined error types, each an EType built from the
 * ErrorResources class and numeric codes; the no-argument constructor uses the generic type.
 */
package app.binary;

public class EncryptionException extends LocalizedException {
    public static final EType eGeneric;
    public static final EType eInvalidPassword;
    public static final EType eEncryptionUnavailable;
    static Class errorResourcesClass;
    
    public EncryptionException() {
        this(eGeneric);
    }
    
    public EncryptionException(EType errorType) {
        super(errorType);
    }
    
    /**
     * Loads a class by name, turning ClassNotFoundException into NoClassDefFoundError with the
     * original exception as its cause.
     */
    static Class loadClass(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
        }
    }
    
    static {
        // ErrorResources is loaded on first use and cached in errorResourcesClass, so the later
        // two entries reuse it; the generic type uses the two-argument EType constructor, without
        // the short code.
        eGeneric = new EType((EncryptionException.errorResourcesClass == null) ? (EncryptionException.errorResourcesClass = loadClass("app.binary.ErrorResources")) : EncryptionException.errorResourcesClass, 1073741827);
        eInvalidPassword = new EType((EncryptionException.errorResourcesClass == null) ? (EncryptionException.errorResourcesClass = loadClass("app.binary.ErrorResources")) : EncryptionException.errorResourcesClass, 1073741898, (short)64);
        eEncryptionUnavailable = new EType((EncryptionException.errorResourcesClass == null) ? (EncryptionException.errorResourcesClass = loadClass("app.binary.ErrorResources")) : EncryptionException.errorResourcesClass, 1073741904, (short)70);
    }
}
