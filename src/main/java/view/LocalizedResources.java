/*
 * Hands out LocalizedResources instances cached per UI locale. A lookup first asks the view for a
 * locale object registered under this class's id. It then falls back to a shared cache guarded by
 * its own lock, and only then builds a new instance. That instance comes from a lazily loaded
 * resource class, or is a plain LocalizedResources if loading fails. getResourceData maps a
 * resource number to a string through lookupIndex.
 */
package view;

import app.binary.FormatRegistry;
import app.binary.LocaleObject;
import app.binary.LocaleUtil;
import app.binary.LockGroup;
import app.binary.ResourceBase;

// default resource container class, also provides caching per locale
public class LocalizedResources extends ResourceBase implements ResourceBase.UIClassGroup
{
    public String getResourceData(int i)
    {
        int index = lookupIndex(i, 1073741824);
        // A negative index means lookupIndex found no entry for i, so the caller gets null instead
        // of an array access.
        return index >= 0 ? localizedStrings[index] : null; // Localized String
    }

    protected final static String blankStrings[] =
    { "", "",
      "", "",
      "", "", "",
      "", "",
      "" };
    protected final static String[] emptyStrings =
    {
    };

    /**
     * Class id handed to the superclass and used as the key when asking a view for its locale
     * object, so each view keeps one resources object of this class per locale.
     */
    private static int resourceId = nextClassId();

    public LocalizedResources()
    {
        super(resourceId);
    }

    public static LocalizedResources getResources(LockGroup view)
    {
        // With no view there is no UI locale, so 0 is passed, which the next overload turns into
        // the default locale.
        return getResources(view, view != null ? view.getUILocale() : 0);
    }

    public static LocalizedResources getResources(LockGroup view, int lcidUI)
    {
        LocalizedResources resources;
        LocaleObject localeObj;

        if (lcidUI == 0)
            lcidUI = LocaleUtil.getDefault();

        // The view's own registry is checked first, so repeated calls for one view skip the shared
        // cache and its lock.
        localeObj = view != null ? view.getLocaleObj(resourceId, 0,
                                                     lcidUI)
                                : null;

        if (localeObj == null)
        {
            // Locking the shared cache makes the check-then-create step atomic, so two threads
            // asking for the same locale end up with one cached instance.
            synchronized (cache)
            {
                localeObj = cache.get(0, lcidUI);
                if (localeObj == null)
                {
                    try
                    {
                        // The resource class is loaded once and kept in resourcesClass; any
                        // Throwable, including the NoClassDefFoundError from loadClass, drops to a
                        // plain LocalizedResources so a lookup never fails.
                        resources = (LocalizedResources)createLocalizedInstance(
                            resourcesClass != null ? resourcesClass : (resourcesClass = loadClass("")),
                            lcidUI);
                    }
                    catch (Throwable exc)
                    {
                        resources = new LocalizedResources();
                    }
                    // cache final resources for the requested locale
                    resources.m_lcidUI = lcidUI;
                    // The instance is stamped with the requested locale before caching, so both
                    // the loaded and the fallback object carry the locale they serve.
                    cache.add(resources);
                }
                else
                    resources = (LocalizedResources)localeObj;
            }
            // Whether taken from the cache or newly built, the result is registered on the view,
            // so the next call for this view is answered at the first lookup.
            if (view != null)
                view.addLocaleObj(resources);
        }
        else
            resources = (LocalizedResources)localeObj;

        return resources;
    }

    static Class resourcesClass;

    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException exc)
        {
            // ClassNotFoundException is checked, so it is wrapped in an unchecked
            // NoClassDefFoundError with the original as cause, which getResources catches.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(exc);
        }
    }

    private final static String localizedStrings[] =
    { "", "", "",
      "", "", "",
      "", "",
      "", "" };

    private static FormatRegistry cache = new FormatRegistry(4);
}
