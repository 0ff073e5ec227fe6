package app.binary;

/**
 * Loads classes by name.
 */
public final class ClassLoaderUtil {
    private ClassLoaderUtil() {
    }

    /** The class of the given name; a missing class fails with NoClassDefFoundError. */
    public static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
