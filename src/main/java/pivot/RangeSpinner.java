/*
 * Interface for a field's range and step settings, numeric or date. It covers the initial value,
 * the final value and the increment, each read and set as a number or as a string. It also holds
 * flags for default initial and final values, and date units that can be switched on or off by
 * index or by EDateType.
 */
package pivot;

import app.binary.ElementBase;
import app.binary.LocalizedException;
import app.binary.ReferenceException;
import app.binary.TypedEnum;

public interface RangeSpinner {
	/**
	 * Seven units from seconds to years, coded 0 to 6 in that order.
	 */
	final class EDateType extends TypedEnum {
		protected EDateType(short value) {
			super(value);
		}

		public static RangeSpinner.EDateType eSeconds = new EDateType((short) 0);
		public static RangeSpinner.EDateType eMinutes = new EDateType(
				(short) 1);
		public static RangeSpinner.EDateType eHours = new EDateType((short) 2);
		public static RangeSpinner.EDateType eDays = new EDateType((short) 3);
		public static RangeSpinner.EDateType eMonths = new EDateType((short) 4);
		public static RangeSpinner.EDateType eQuarters = new EDateType(
				(short) 5);
		public static RangeSpinner.EDateType eYears = new EDateType((short) 6);
	}

	final class EType extends TypedEnum {

		/**
		 * Built with the no-argument constructor, unlike the date units.
		 */
		public static EType eNumeric = new EType();
		public static EType eDate = new EType();
	}
	boolean allowIncrementAdjustment();

	String[] getDateTypeTitles() throws ElementBase, LocalizedException;

	double getFinalValue();

	String getFinalValueAsString();

	double getIncrement();

	String getIncrementAsString();

	double getInitialValue();

	String getInitialValueAsString();

	int getDateTypeTitleCount() throws ElementBase, LocalizedException;

	RangeSpinner.EType getType();

	boolean isDateTypeEnabled(int index) throws ElementBase,
			ReferenceException, LocalizedException;

	boolean isDateTypeEnabled(RangeSpinner.EDateType dateType)
			throws ElementBase, LocalizedException;

	/**
	 * The index forms also declare ReferenceException, which the EDateType forms do not.
	 */
	void setDateTypeEnabled(int index, boolean enabled) throws ElementBase,
			ReferenceException, LocalizedException;

	void setDateTypeEnabled(RangeSpinner.EDateType dateType,
			boolean enabled) throws ElementBase, LocalizedException;

	void setFinalValue(double value);

	/**
	 * The string setters can fail with PivotSubtotalException or LocalizedException; the double
	 * setters declare no exceptions.
	 */
	void setFinalValue(String value) throws PivotSubtotalException,
			LocalizedException;

	void setIncrement(double value);

	void setIncrement(String value) throws PivotSubtotalException,
			LocalizedException;

	void setInitialValue(double value);

	void setInitialValue(String value) throws PivotSubtotalException,
			LocalizedException;

	void setWantsDefaultFinalValue(boolean wantsDefault);

	void setWantsDefaultInitialValue(boolean wantsDefault);

	boolean wantsDefaultFinalValue();

	boolean wantsDefaultInitialValue();
}
