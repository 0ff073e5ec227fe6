/*
 * Supplies localized drawing-layer strings and shares one resources object per UI locale.
 * getResources first asks the caller's lock group for an object stored under this class's id, then
 * a static per-locale cache, and only then builds a new instance, falling back to a plain instance
 * if that fails. Each new object is added to the cache and, when a lock group is given, to that
 * group, so later calls on that group take the quickest path. getResourceData maps an encoded ID
 * through the inherited index lookup onto the local string table.
 */
package drawing.resources;

import app.binary.FormatRegistry;
import app.binary.LocaleObject;
import app.binary.LocaleUtil;
import app.binary.LockGroup;
import app.binary.ResourceBase;

/** The Resources factory for the drawing layer.
 *
 * This is a factory (well factory method) interface for localization.
 */

public class DrawingResources extends ResourceBase implements ResourceBase.FeatureClassGroup {
    /**
     * Table of resource keys, laid out a few per row with a trailing comment on each early row;
     * some slots hold empty strings, so positions stay fixed and callers must not assume every
     * slot names a key.
     */
    protected static final String[] fillPatternNames = {
        "rsc5Percent",  "rsc10Percent",  "rsc20Percent",  "rsc25Percent",  // PatternNumber
        "rsc30Percent", "rsc40Percent",  "rsc50Percent",  "rsc60Percent",  // PatternNumber
        "rsc70Percent", "rsc75Percent",  "rsc80Percent",  "rsc90Percent",  // PatternNumber
        "rscLightDownwardDiagonal", "rscLightUpwardDiagonal",              // PatternNumber
        "rscDarkDownwardDiagonal",  "rscDarkUpwardDiagonal",               // PatternNumber
        "rscWideDownwardDiagonal",  "rscWideUpwardDiagonal",               // PatternNumber
        "rscLightVertical",    "rscLightHorizontal",                       // PatternNumber
        "rscNarrowVertical",   "rscNarrowHorizontal",                      // PatternNumber
        "rscDarkVertical",     "rscDarkHorizontal",                        // PatternNumber
        "rscDashedDownwardDiagonal", "rscDashedUpwardDiagonal",            // PatternNumber
        "rscDashedHorizontal",       "rscDashedVertical",                  // PatternNumber
        "rscSmallConfetti",    "rscLargeConfetti",                         // PatternNumber
        "",                    "",                                         // PatternNumber
        "rscDiagonalBrick",    "rscHorizontalBrick",                       // PatternNumber
        "rscWeave", "rscPlaid",                                            // PatternNumber
        "rscDivot",            "rscDottedGrid",                            // PatternNumber
        "rscDottedDiamond",    "rscShingle",                               // PatternNumber
        "rscTrellis",          "rscSphere",                                // PatternNumber
        "rscSmallGrid",        "rscLargeGrid",                             // PatternNumber
        "rscSmallCheckerBoard", "rscLargeCheckerBoard",                    // PatternNumber
        "rscOutlinedDiamond", "rscSolidDiamond",                           // PatternNumber
        "rscAutoShapeName",  "rscRectangleName", "rscOvalName",
        "rscLineName",       "rscTextBoxName",   "rscGroupName",
        "rscPictureName",
        "rscNewsprint",      "rscRecycledPaper", "rscParchment",
        "rscStationery",     "rscGreenMarble",   "rscWhiteMarble",
        "rscBrownMarble",    "rscGranite",       "rscBlueTissuePaper",
        "rscPinkTissuePaper","rscPurpleMesh",    "rscBouquet",
        "rscPapyrus",        "rscCanvas",        "rscDenim",
        "",                  "rscWaterDroplets", "",
        "rscFishFossil",     "", "",
        "rscWalnut",         "",                 "rscMediumWood"
    };
    /**
     * Declared empty, so it has no elements to index.
     */
    protected static final String[] add = new String[] {

    };
    // The resource strings, looked up by the index that resourceIndex(...) returns for a resource ID.
    private static final String[] localeStrings = new String[] {
            /* 0 */ "",
            /* 1 */ "",
            /* 2 */ "",
            /* 3 */ "",
            /* 4 */ "",
            /* 5 */ "",
            /* 6 */ "",
            /* 7 */ "",
            /* 8 */ "",
            /* 9 */ "",
            /* 10 */ "",
            /* 11 */ "",
            /* 12 */ "",
            /* 13 */ "",
            /* 14 */ "",
            /* 15 */ "",
            /* 16 */ "",
            /* 17 */ "",
            /* 18 */ "",
            /* 19 */ "",
            /* 20 */ "",
            /* 21 */ "",
            /* 22 */ "",
            /* 23 */ "",
            /* 24 */ "",
            /* 25 */ "",
            /* 26 */ "",
            /* 27 */ "",
            /* 28 */ "",
            /* 29 */ "",
            /* 30 */ "",
            /* 31 */ "",
            /* 32 */ "",
            /* 33 */ "",
            /* 34 */ "",
            /* 35 */ "",
            /* 36 */ "",
            /* 37 */ "",
            /* 38 */ "",
            /* 39 */ "",
            /* 40 */ "",
            /* 41 */ "",
            /* 42 */ "",
            /* 43 */ "",
            /* 44 */ "",
            /* 45 */ "",
            /* 46 */ "",
            /* 47 */ "",
            /* 48 */ "",
            /* 49 */ "",
            /* 50 */ "",
            /* 51 */ "",
            /* 52 */ "",
            /* 53 */ "",
            /* 54 */ "",
            /* 55 */ "",
            /* 56 */ "",
            /* 57 */ "",
            /* 58 */ "",
            /* 59 */ "",
            /* 60 */ "",
            /* 61 */ "",
            /* 62 */ "",
            /* 63 */ "",
            /* 64 */ "",
            /* 65 */ "",
            /* 66 */ "",
            /* 67 */ "",
            /* 68 */ "",
            /* 69 */ "",
            /* 70 */ "",
            /* 71 */ "",
            /* 72 */ "",
            /* 73 */ "",
            /* 74 */ "",
            /* 75 */ "",
            /* 76 */ "",
            /* 77 */ "",
            /* 78 */ ""
    };
    /**
     * Assigned once when the class initializes; the same id goes to the base constructor and to
     * the lock group lookup, so both sides agree on which objects belong to this class.
     */
    private static int classId = nextClassId();
    /**
     * Shared by all threads and locales; every read and write of it below happens while
     * synchronized on it.
     */
    private static FormatRegistry localizedCache = new FormatRegistry(4);

    /**
     * Filled in lazily by getResources inside the cache lock, so the class is looked up at most
     * once while it stays set.
     */
    static Class resourcesClass;

    /**
     * get a localized resource string.
     *
     * @param ID an encoded ID for a resource string.
     *
     * @return localized String, or null if it couldn't be found.
     */
    public String getResourceData(int ID) {
        // The inherited lookup turns the encoded ID into an index into localeStrings; a negative
        // result means the ID is not one of this table's entries.
        int loc = lookupIndex(ID, 1073741824);
        if (loc >= 0) {
            return localeStrings[loc];
        } else {
            return null;
        }
    }

    /**
     * Creates the resources object for this class id.
     */
    public DrawingResources() {
        // Every instance is registered with the base under the shared class id, whatever locale it
        // later serves.
        super(classId);
    }

    /**
     * Static method to get a current Resource object.
     *
     * @return DrawingResources java Resources object.
     */
    public static DrawingResources getResources(LockGroup lockGroup) {
        // A null lock group passes locale 0, which the overload replaces with the default locale.
        return getResources(lockGroup, (lockGroup == null) ? 0 : lockGroup.getUILocale());
    }

    /**
     * Static method to get a current Resource object.
     *
     * @return DrawingResources java Resources object.
     */
    public static DrawingResources getResources(LockGroup lockGroup, int m_lcidUI) {
        // Zero means "no locale chosen"; this substitution happens before any lookup, so cache
        // entries are always keyed by a real locale.
        if (m_lcidUI == 0) {
            m_lcidUI = LocaleUtil.getDefault();
        }
        DrawingResources resources = null;
        // The lock group is checked first and without taking the cache lock, which keeps repeat
        // calls from one group off the shared monitor.
        LocaleObject localeObj = (lockGroup != null) ? lockGroup.getLocaleObj(classId, 0, m_lcidUI) : null;
        if (localeObj == null) {
            synchronized(localizedCache) {
                localeObj = localizedCache.get(0, m_lcidUI);   // recheck - prevents thread-based race...
                if (localeObj == null) {
                    // If the object does not exist in the cache, create new object,
                    // and add it to the cache
                    try {
                        // Any Throwable from loading the class or creating the localized instance,
                        // including the NoClassDefFoundError from loadClass, drops to the plain
                        // constructor, so this branch never leaves resources null.
                        resources = (DrawingResources)createLocalizedInstance((resourcesClass == null) ? (resourcesClass = loadClass("")) : resourcesClass,m_lcidUI);
                    } catch (Throwable e) {
                        resources = new DrawingResources();
                    }
                    // The locale must be set before the add, so later cache lookups by that locale
                    // find this object.
                    resources.m_lcidUI = m_lcidUI;
                    // Adding inside the same synchronized block as the recheck means two threads
                    // asking for one new locale end up sharing a single cached object.
                    localizedCache.add(resources);
                } else {
                    resources = (DrawingResources)localeObj;
                }
            }
            if (lockGroup != null) {
                // Registering with the group lets its next request for this class and locale
                // succeed at the first lookup.
                lockGroup.addLocaleObj(resources);
            }
        } else {
            // If the lock group already holds the object, use it
            resources = (DrawingResources)localeObj;
        }
        return resources;
    }

    /**
     * The lock group must not be null, since it is dereferenced at once; the lookup runs while its
     * lock is held.
     */
    public static DrawingResources lockAndGetResources(LockGroup lockGroup) {
        lockGroup.getLock();
        // Calls the overload directly with the group's UI locale, so a locale of 0 still falls
        // back to the default there.
        DrawingResources resources = getResources(lockGroup, lockGroup.getUILocale());
        lockGroup.releaseLock();
        return resources;
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that keeps
     * the original as its cause, so callers need no throws clause.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(e));
        }
    }
}
