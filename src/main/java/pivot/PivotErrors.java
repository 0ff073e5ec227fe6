/*
 * Defines the pivot-table error types, each pairing the pivot resource bundle class with a numeric
 * code, and a PivotErrors type that carries one of them into the ErrorTypes base. The bundle class
 * is looked up by name once, by the first static field initializer, and cached in a static field
 * that every later initializer reads. Static initializers run in textual order, so the lookup
 * happens while the class itself is being initialized. If the lookup fails, the error escapes the
 * initializer and the class cannot be initialized.
 */
package pivot;

import app.binary.LocalizedException;
import sheet.ErrorTypes;

public class PivotErrors extends ErrorTypes
{
	// class holding the message resources, loaded on first use
	static Class resourcesClass;

	/**
	 * Runs first, while resourcesClass is still null, so only this initializer calls loadClass.
	 * The assignment inside the conditional stores the result, so the fields that follow take the
	 * cached branch and share the same Class object.
	 */
	public static final LocalizedException.EType eAllItemsHidden = new LocalizedException.EType(resourcesClass == null ? (resourcesClass = loadClass("pivot.PivotResourceBundle")) : resourcesClass, 0x40000011);
	public static final LocalizedException.EType eCannotChangeThisPart = new LocalizedException.EType(resourcesClass == null ? (resourcesClass = loadClass("pivot.PivotResourceBundle")) : resourcesClass, 0x40000005);
	public static final LocalizedException.EType eNoFormulasAllowed = new LocalizedException.EType(resourcesClass == null ? (resourcesClass = loadClass("pivot.PivotResourceBundle")) : resourcesClass, 0x40000004);
	public static final LocalizedException.EType eNoNullName = new LocalizedException.EType(resourcesClass == null ? (resourcesClass = loadClass("pivot.PivotResourceBundle")) : resourcesClass, 0x40000003);
	public static final LocalizedException.EType eNotAnItem = new LocalizedException.EType(resourcesClass == null ? (resourcesClass = loadClass("pivot.PivotResourceBundle")) : resourcesClass, 0x40000006);
	public static final LocalizedException.EType ePartialChange = new LocalizedException.EType(resourcesClass == null ? (resourcesClass = loadClass("pivot.PivotResourceBundle")) : resourcesClass, 0x40000002);
	public static final LocalizedException.EType eMustUngroup = new LocalizedException.EType(resourcesClass == null ? (resourcesClass = loadClass("pivot.PivotResourceBundle")) : resourcesClass, 0x40000015);
	public static final LocalizedException.EType eFieldUsedMultipleTimes = new LocalizedException.EType(resourcesClass == null ? (resourcesClass = loadClass("pivot.PivotResourceBundle")) : resourcesClass, 0x40000029);
	public static final LocalizedException.EType eCannotUseCustomSubtotals = new LocalizedException.EType(resourcesClass == null ? (resourcesClass = loadClass("pivot.PivotResourceBundle")) : resourcesClass, 0x40000028);
	public static final LocalizedException.EType eBadFormula = new LocalizedException.EType(resourcesClass == null ? (resourcesClass = loadClass("pivot.PivotResourceBundle")) : resourcesClass, 0x40000017);
	public static final LocalizedException.EType eTooManyItems = new LocalizedException.EType(resourcesClass == null ? (resourcesClass = loadClass("pivot.PivotResourceBundle")) : resourcesClass, 0x40000024);
	public static final LocalizedException.EType eTooManyColumnItems = new LocalizedException.EType(resourcesClass == null ? (resourcesClass = loadClass("pivot.PivotResourceBundle")) : resourcesClass, 0x40000025);
	public static final LocalizedException.EType eTooManyRowsColumns = new LocalizedException.EType(resourcesClass == null ? (resourcesClass = loadClass("pivot.PivotResourceBundle")) : resourcesClass, 0x4000002B);
	public static final LocalizedException.EType eCircularFields = new LocalizedException.EType(resourcesClass == null ? (resourcesClass = loadClass("pivot.PivotResourceBundle")) : resourcesClass, 0x4000002C);
	public static final LocalizedException.EType eFieldNotInPageArea = new LocalizedException.EType(resourcesClass == null ? (resourcesClass = loadClass("pivot.PivotResourceBundle")) : resourcesClass, 0x4000002E);
	public static final LocalizedException.EType eFieldNotCalcField = new LocalizedException.EType(resourcesClass == null ? (resourcesClass = loadClass("pivot.PivotResourceBundle")) : resourcesClass, 0x4000002F);
	public static final LocalizedException.EType eFieldNotCalcItem = new LocalizedException.EType(resourcesClass == null ? (resourcesClass = loadClass("pivot.PivotResourceBundle")) : resourcesClass, 0x40000030);

	/**
	 * Fields after the blank line use the same cached bundle class, because resourcesClass was set
	 * at the top. The codes in this file are not in numeric order, so a new code has to be checked
	 * against every field for clashes.
	 */
	public static final LocalizedException.EType eItemFormulaWithIndexName = new LocalizedException.EType(resourcesClass == null ? (resourcesClass = loadClass("pivot.PivotResourceBundle")) : resourcesClass, 0x4000002D);
	public static final LocalizedException.EType ePivotRangesOverlap = new LocalizedException.EType(resourcesClass == null ? (resourcesClass = loadClass("pivot.PivotResourceBundle")) : resourcesClass, 0x40000032);
	public static final LocalizedException.EType eNotOverwritingValues = new LocalizedException.EType(resourcesClass == null ? (resourcesClass = loadClass("pivot.PivotResourceBundle")) : resourcesClass, 0x40000033);
	public static final LocalizedException.EType eCantMoveItemsWhenSorting = new LocalizedException.EType(resourcesClass == null ? (resourcesClass = loadClass("pivot.PivotResourceBundle")) : resourcesClass, 0x40000034);
	public static final LocalizedException.EType eEndingLessThanStart = new LocalizedException.EType(resourcesClass == null ? (resourcesClass = loadClass("pivot.PivotResourceBundle")) : resourcesClass, 0x4000000E);
	public static final LocalizedException.EType eIncrementNotPositive = new LocalizedException.EType(resourcesClass == null ? (resourcesClass = loadClass("pivot.PivotResourceBundle")) : resourcesClass, 0x4000000F);
	public static final LocalizedException.EType eCannotSummarizeCalcField = new LocalizedException.EType(resourcesClass == null ? (resourcesClass = loadClass("pivot.PivotResourceBundle")) : resourcesClass, 0x40000035);

	/**
	 * Passes the chosen type to ErrorTypes unchanged. Callers are expected to pass one of the
	 * constants above, so the code and bundle stay paired.
	 */
	public PivotErrors(LocalizedException.EType eType)
	{
		super(eType);
	}

	/**
	 * Unlike loadClass, this version reports a missing class by printing the stack trace and
	 * returning null. A caller must check for null before using the result.
	 */
	static Class loadClassOrNull(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Field initializers cannot throw checked exceptions, so this turns ClassNotFoundException
	 * into an unchecked error that a static initializer can let pass.
	 */
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// initCause keeps the ClassNotFoundException as the cause, so the missing class name
			// still appears in the trace. The cast is needed because initCause is declared to
			// return Throwable.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
