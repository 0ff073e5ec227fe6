package app.binary;

/**
 * An object made for one locale, such as a resource catalog or a weight table. A LockGroup and
 * the classes' own FormatRegistry caches find it by its type and its format and UI locales.
 */
public class LocaleObject {
    private static int lastClassId;

    public int m_nObjType;
    public int m_lcidFormat;
    public int m_lcidUI;

    protected LocaleObject(int objType) {
        m_nObjType = objType;
    }

    /** A new object type, one for each class of locale objects. */
    protected static synchronized int nextClassId() {
        return ++lastClassId;
    }

    /**
     * Makes the instance of a locale object class for the locale lcid. The class holds the data of
     * every locale itself, so this is an instance of the class.
     */
    protected static LocaleObject createLocalizedInstance(Class cls, int lcid) throws Exception {
        return (LocaleObject)cls.getDeclaredConstructor().newInstance();
    }
}
