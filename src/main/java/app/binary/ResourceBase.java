package app.binary;

/**
 * Base of the resource catalogs. A catalog holds its strings in an array and returns the one of
 * a resource id from getResourceData; an id is the catalog's base id plus the index in the array.
 * Strings may hold the places %1 to %3, which formatString fills in.
 */
public abstract class ResourceBase extends LocaleObject {

    /** Marks a catalog of a feature (a part of the library). */
    public interface FeatureClassGroup {
    }

    /** Marks a catalog of the user interface. */
    public interface UIClassGroup {
    }

    protected ResourceBase(int classId) {
        super(classId);
    }

    /** The string of the resource id, or null if the catalog has none. */
    public abstract String getResourceData(int id);

    /** The index of id in a catalog whose ids start at base, or -1 for an id below base. */
    protected static int lookupIndex(int id, int base) {
        return id >= base ? id - base : -1;
    }

    /** The string of the resource id, or null; an id past the end of the catalog has none. */
    public String getString(int id) {
        try {
            return getResourceData(id);
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    /** The string of id with %1, %2 and %3 replaced by args. */
    public String formatString(int id, String... args) {
        return formatString(getString(id), args);
    }

    /** The mask with %1, %2 and %3 replaced by args; a missing argument leaves the place as is. */
    public static String formatString(String mask, String... args) {
        if (mask == null)
            return null;
        StringBuilder sb = new StringBuilder(mask.length());
        for (int i = 0; i < mask.length(); i++) {
            char c = mask.charAt(i);
            int arg = i + 1 < mask.length() ? mask.charAt(i + 1) - '1' : -1;
            if (c == '%' && arg >= 0 && arg < args.length) {
                sb.append(args[arg]);
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Blob resources, such as the stock fill images. None stands in the catalogs of this tree, so
     * there is none for any id.
     */
    public byte[] getBlob(int id) {
        return null;
    }

    /** The string of id as a key that compares by the weights of table. */
    public CollationKey getStringToken(WeightTable table, int id) {
        return new CollationKey(table, getString(id));
    }

    /**
     * The catalog of class cls for the group: for its UI locale when localized, else for the
     * fixed locale that the unlocalized texts are in. Every catalog has a static
     * getResources(LockGroup, int), which keeps its instances.
     */
    public static ResourceBase getResources(Class cls, LockGroup group, boolean localized) throws Exception {
        int lcid = !localized ? 1415342 : group != null ? group.getUILocale() : 0;
        return (ResourceBase)cls.getMethod("getResources", LockGroup.class, int.class).invoke(null, group, lcid);
    }
}
