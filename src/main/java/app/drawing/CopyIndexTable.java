/*
 * Supplies one resource table per UI locale, holding a list of resource key names and a parallel
 * list of per-entry data read through getResourceData. getResources first looks for a table
 * already attached to the lock group, then in a process-wide cache keyed by locale. Only if both
 * miss does it build a new localized instance, falling back to a plain instance if that build
 * throws. A table found in the cache or newly built is attached to the lock group, so the next
 * request from that group is answered there.
 */
package app.drawing;

import app.binary.FormatRegistry;
import app.binary.LocaleObject;
import app.binary.LocaleUtil;
import app.binary.LockGroup;
import app.binary.ResourceBase;

public class CopyIndexTable extends ResourceBase
	implements ResourceBase.UIClassGroup 
{

	/**
	 * Kept parallel to resourceData: both hold 19 entries, so an entry's position is the same in
	 * each array.
	 */
	protected static final String[] 
	resourceNames = new String[]
	{
		"rscInsertAutoShape",
		"rscInsertControl",
		"",

		"rscPaste",
		"rscClear",
		"rscMoveObject",
		"rscResizeObject",
		"rscRotateObject",
		"rscFormatObject",

		"rscObjectNotVisible",

		"rscTooManyObjects",
		"rscNotSupportedByObject",
		"rscNotSupportedByShapeRange",
		"rscNotSupportedByGroupedShape",
		"rscRegroupUnavailable",

		"rscObject",
		"rscPicture",
		"rscAutoShape",
		"rscTextBox",

	};

	protected static final String[]
	noNames = new String[0];


	private static final String[] resourceData = new String[]
	{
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

	/**
	 * Taken once at class load; it keys the lock group lookup and is passed to every instance's
	 * base constructor.
	 */
	private static int resourceClassId = nextClassId();

	/**
		Cache of loaded tables, looked up by locale.
	 */
	private static FormatRegistry localizedInstances = new FormatRegistry(4);

	/**
		Returns the entry of resourceData for the given id, or null if it has none.
	 */
	public String getResourceData(int localeIndex) {
		// A negative result means the id has no entry; any other value is used directly as a
		// position in resourceData.
		int ccc = lookupIndex(localeIndex, 0x40000000);
		return ccc >= 0 ? resourceData[ccc] : null;
	}

	public CopyIndexTable() {
		super(resourceClassId);
	}

	public static CopyIndexTable getResources(LockGroup lockGroup)
	{
		// With no lock group the locale is passed as 0, which the other overload replaces with the
		// default locale.
		return getResources (lockGroup, lockGroup != null ? lockGroup.getUILocale() : 0);
	}

	public static CopyIndexTable getResources(LockGroup lockGroup, int lcidUI)
	{
		if (lcidUI == 0)
			lcidUI = LocaleUtil.getDefault();

		CopyIndexTable 	it = null;

		LocaleObject rs = lockGroup == null ? null : lockGroup.getLocaleObj(resourceClassId,0, lcidUI);

		if (rs == null)
		{
			// The check and the insert happen under the cache's lock, so two threads asking for
			// the same new locale do not both add an instance.
			synchronized (localizedInstances)
			{
				LocaleObject ld = localizedInstances.get(0,lcidUI);

				if (ld == null)
				{
					try
					{
						it = (CopyIndexTable)createLocalizedInstance(CopyIndexTable.class, lcidUI);
					}
					catch (Throwable t)
					{
						it = new CopyIndexTable();
					}
					// The locale is stored on the instance before it goes into the cache.
					it.m_lcidUI = lcidUI;

					localizedInstances.add(it);
				}
				else
				{
					 it = (CopyIndexTable)ld;
				}
			}
			// Attached outside the lock; with a null lock group the instance lives only in the
			// cache.
			if (lockGroup != null)
				lockGroup.addLocaleObj(it);
		}
		else
		{
			it = (CopyIndexTable)rs;
		}
		return it;
	}
}
