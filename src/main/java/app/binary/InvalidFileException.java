/*
 * Exception for invalid files, built from an error type, a cause, or both; with no arguments it
 * uses eGeneric.
 */
package app.binary;

public class InvalidFileException extends LocalizedException {
    public static final EType eInvalidFile;
    public static final EType eGeneric;
    static Class errorResourcesClass;
    
    public InvalidFileException() {
        this(InvalidFileException.eGeneric);
    }
    
    public InvalidFileException(final EType errorType) {
        super(errorType);
    }
    
    public InvalidFileException(final EType errorType, final Throwable t) {
        super(errorType, t);
    }
    
    /**
     * Passes only the cause, leaving the error type to the superclass.
     */
    public InvalidFileException(final Throwable t) {
        super(t);
    }
    
    static Class loadClass(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
        }
    }
    
    static {
        // eInvalidFile and eGeneric are built from identical arguments as separate EType
        // instances; ErrorResources is loaded once and cached in errorResourcesClass for the
        // second.
        eInvalidFile = new EType((InvalidFileException.errorResourcesClass == null) ? (InvalidFileException.errorResourcesClass = loadClass("app.binary.ErrorResources")) : InvalidFileException.errorResourcesClass, 1073741829, (short)12);
        eGeneric = new EType((InvalidFileException.errorResourcesClass == null) ? (InvalidFileException.errorResourcesClass = loadClass("app.binary.ErrorResources")) : InvalidFileException.errorResourcesClass, 1073741829, (short)12);
    }
}
