/*
 * Keeps LocaleObject entries in a growable array and finds them by linear scan on object type and
 * two locale ids. Scans run from newest to oldest, so a later entry with the same keys shadows an
 * earlier one.
 */
package app.binary;

public class FormatRegistry
{
	private LocaleObject[] entries;
	private int m_nCount = 0;
	
	public FormatRegistry(int initialSize)
  {
    this.entries = new LocaleObject[initialSize];
  }
	  
	public LocaleObject get(final int objectType, final int lcidFormat, final int lcidUI)
	{
		int idx = this.m_nCount;
		while (idx-- > 0)
		{
			final LocaleObject object = this.entries[idx];
			if ((object.m_nObjType == objectType) && (object.m_lcidFormat == lcidFormat) && (object.m_lcidUI == lcidUI)) {
				return object;
      }
		}
		return null;
	}
	
	/**
	 * Matches on the two locale ids alone, so it returns the most recently added entry of any
	 * object type.
	 */
	public LocaleObject get(final int lcidFormat, final int lcidUI)
	{
		int idx = this.m_nCount;
		while (idx-- > 0)
		{
			final LocaleObject object = this.entries[idx];
			if ((object.m_lcidFormat == lcidFormat) && (object.m_lcidUI == lcidUI)) {
				return object;
      }
		}
		return null;
	}
	
	public void add(final LocaleObject obj)
	{
		if (this.m_nCount == this.entries.length)
		{
			// A full array grows by 16 slots; a registry built with initialSize 0 gets 16 slots on
			// its first add.
			final LocaleObject[] temp = new LocaleObject[this.m_nCount + 16];
			int idx = this.m_nCount;
			while (idx-- > 0) {
				temp[idx] = this.entries[idx];
      }
			this.entries = temp;
		}
		this.entries[(this.m_nCount++)]= obj;
	}
}
