package app.binary;

/**
 * Weight table used for collation in a given locale.
 */
public class WeightTable extends CollationTable {

	protected void addCombiningRanges()
	{
		addRange('\u0000', '\u036F', ""); //$NON-NLS-1$

		addRange('\u1E00', '\u1EFF', ""); //$NON-NLS-1$

		addRange('\u2000', '\u267F', ""); //$NON-NLS-1$

		addRange('\u2700', '\u27BF', ""); //$NON-NLS-1$

		addRange('\u2800', '\u28FF', ""); //$NON-NLS-1$

		addRange('\uFB00', '\uFB4F', ""); //$NON-NLS-1$

		addRange('\uFE20', '\uFE2F', ""); //$NON-NLS-1$

		addRange('\uFE50', '\uFE6F', ""); //$NON-NLS-1$

		addRange('\uFF00', '\uFFEF', ""); //$NON-NLS-1$

		addRules("");
		addExtraRules("");
	}


	/**
	 * Gets weight table for the UI locale of the given group.
	 *
	 * @param lockGroup lock
	 * @return weight table.
	 */
	public static WeightTable getWeightTable(LockGroup lockGroup)
	{
		int uiLocaleNo = (lockGroup != null) ? lockGroup.getUILocale() : 0;
		return getWeightTable(lockGroup, uiLocaleNo);
	}


	/**
	 * Gets weight table for specified locale.
	 *
	 * @return weight table.
	 */
	public static WeightTable getWeightTable(LockGroup lockGroup, int uiLocaleNo)
	{
		WeightTable table;
		if (uiLocaleNo == 0)
			uiLocaleNo = LocaleUtil.getDefault();
		if (!LocaleUtil.isKindOfRegionalLocale(uiLocaleNo))
			uiLocaleNo = 1415342;
		LocaleObject localeObj = (lockGroup != null) ? lockGroup.getLocaleObj(getObjType(), uiLocaleNo, uiLocaleNo) : null;
		if (localeObj == null) {
			try {
				table = (WeightTable) createLocalizedInstance(weightTableClass != null ? weightTableClass : (weightTableClass = classForName("")),uiLocaleNo); //$NON-NLS-1$
			}
			catch (Throwable ex) {
				table = new WeightTable();
			}
			table.init(uiLocaleNo);
			if (lockGroup != null)
				lockGroup.addLocaleObj(table);
		}
		else {
			table = (WeightTable) localeObj;
		}
		return table;
	}

	static Class classForName(String name)
	{
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

	static Class weightTableClass;
}
