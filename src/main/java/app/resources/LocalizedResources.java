/*
 * Supplies per-locale text resources: getResourceData turns a key id into a position in the value
 * table, and getResources returns the LocalizedResources object for a locale. A lookup first asks
 * the given LockGroup, then a shared cache, and builds a new instance only when both miss. A new
 * instance is added to the cache and then registered with the LockGroup, so the next call with
 * that group finds it there. The static initializer sets resourceId and cache before any lookup
 * can run.
 */
package app.resources;

import app.binary.LockGroup;
import app.binary.LocaleUtil;
import app.binary.ResourceBase;
import app.binary.LocaleObject;
import app.binary.FormatRegistry;

public class LocalizedResources extends ResourceBase implements ResourceBase.FeatureClassGroup {   
	/**
	 * The blank entry after the font keys is a real slot, so positions here line up with
	 * localeValues, which has the same number of entries.
	 */
	protected static final String[] resourceKeys = {
			//fonts
			"rscDocFontSerif",
			"rscDocFontSansSerif",
			"",
			//format		
			"rscFormatDigit",
			"rscFormatDigitIfNeeded",
			"rscFormatDigitOrSpace",
			"rscFormatScientific",
			"rscFormatPercent",
			"rscFormatFraction",
			"rscFormatChar",
			"rscFormatString",
			"rscFormatText",
			"rscFormatFill",
			"rscFormatSkip",
			"rscFormatLBracket",
			"rscFormatRBracket",
			"rscFormatYear",
			"rscFormatMonth",
			"rscFormatDay",
			"rscFormatHour",
			"rscFormatMinute",
			"rscFormatSecond",
			"rscFormatEraName",
			"rscFormatEraYear",
			"rscFormatFarEastDay",
			"rscFormatThaiNumber",
			"rscFormatBhuddistYear",
			"rscFormatThaiMonth",
			"rscFormatThaiDay",
			"rscFormatThaiYear",
			"rscFormatThaiHour",
			"rscFormatThaiMinute",
			"rscFormatThaiSecond",
			"rscFormatFarEastDigits",
			"rscFormatArabicCalendar",
			"rscFormatGeneral",
			"rscFormatBlack",
			"rscFormatBlue",
			"rscFormatCyan",
			"rscFormatGreen",
			"rscFormatMagenta",
			"rscFormatRed",
			"rscFormatWhite",
			"rscFormatYellow",
			"rscFormatColor",
			"rscFormatSeparator",
			//Value
			"rscValueTrue",
			"rscValueFalse",
			"rscValueErrorNull",
			"rscValueErrorDiv0",
			"rscValueErrorValue",
			"rscValueErrorRef",
			"rscValueErrorName",
			"rscValueErrorNum",
			"rscValueErrorNA",
								
	};


	protected static final String[] extraKeys = {};

	private static final String[] localeValues = {
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "", 
        "",
        "",
        		
	};

	public String getResourceData(int param) {
		// The index from lookupIndex is used directly into localeValues, so any non-negative
		// result must stay below that array's length.
		int index = lookupIndex(param, 1073741824);
		return index >= 0 ? LocalizedResources.localeValues[index] : null;
	}

	public LocalizedResources() {
		super(LocalizedResources.resourceId);
	}

	public static LocalizedResources getResources(LockGroup gc) {
		// A null group gives lcid 0, which the two-argument overload replaces with
		// LocaleUtil.getDefault().
		int lcid = (gc == null ? 0 : gc.getUILocale());
		return LocalizedResources.getResources(gc, lcid);        
	}

	public static LocalizedResources getResources(LockGroup gc, int lcid) {
		if(lcid == 0) {
			lcid = LocaleUtil.getDefault();
		}

		LocaleObject lobj = null;
		LocalizedResources res;
		if(gc != null) {
			lobj = gc.getLocaleObj(LocalizedResources.resourceId, 0, lcid);
		}

		if(lobj == null) {
			// Both the cache check and the add happen under this lock, so two threads missing the
			// same locale cannot both add an instance here.
			synchronized(LocalizedResources.cache) {
				lobj = LocalizedResources.cache.get(0, lcid);
				if(lobj == null) {
					try {
						// The class is loaded once and kept in resourcesClass; any Throwable from
						// loading or creating the instance falls back to a plain
						// LocalizedResources.
						res = (LocalizedResources)createLocalizedInstance((LocalizedResources.resourcesClass == null ? (LocalizedResources.resourcesClass = LocalizedResources.loadClass("")) : LocalizedResources.resourcesClass), lcid);
					}
					catch(Throwable e) {
						res = new LocalizedResources();
					}

					// The locale is set before the instance is cached or returned to anyone.
					res.m_lcidUI = lcid;
					LocalizedResources.cache.add(res);
				}
				else {
					res = (LocalizedResources)lobj;
				}
			}

			// Registration with the group happens outside the cache lock.
			if(gc != null) {
				gc.addLocaleObj(res);
			}
		}
		else {
			res = (LocalizedResources)lobj;
		}

		return res;
	}

	static Class loadClass(String name) {
		try {
			try {
				return Class.forName(name);
			}
			catch(ClassNotFoundException e) {
				// A missing class becomes a NoClassDefFoundError with the original exception as
				// its cause.
				throw new NoClassDefFoundError().initCause(e);
			}
		}
		catch(Throwable t) {
			throw rethrow(t);
		}
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is erased at runtime, so the original throwable propagates, and the
		// RuntimeException return type lets callers write throw rethrow(t).
		throw (T) thrown;
	}

	private static int resourceId;
	private static FormatRegistry cache;
	static Class resourcesClass;
	     

	static {
		// This runs once when the class loads, before any getResources call.
		LocalizedResources.resourceId = nextClassId();
		LocalizedResources.cache = new FormatRegistry(4);
	}
}
