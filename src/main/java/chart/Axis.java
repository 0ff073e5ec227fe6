/*
 * Declares the operations of a chart axis. These cover the scale bounds, major and minor units
 * with their intervals and unit types, the base unit, divisions, the crossing point with the other
 * axis, label and tick frequency, reverse and logarithmic modes, and category values looked up by
 * level and index. Most scale settings come as a getter, an isAuto query and a setter. Methods
 * ending in ForLayout and the two layout-index mappings declare no checked exception, while most
 * stored-setting accessors declare LocalizedException.
 */
package chart;

import app.binary.CellValue;
import app.binary.DoubleList;
import app.binary.FormattedNumberBuffer;
import app.binary.LocalizedException;

public interface Axis
{
	boolean doCrossBetween();

	boolean doOptimizeLabelFrequency();

	short getBaseUnit()
		throws LocalizedException;

	int getBaseUnitInterval()
		throws LocalizedException;

	double getIntersection();

	double getIntersectionForLayout();

	int getLabelCountForLayout();

	int getLabelFrequency()
		throws LocalizedException;

	/**
	 * Maps an index counted among the labels the layout produces back to an index into the axis's
	 * own values, since label frequency can make the two sequences differ.
	 */
	int getLabelIndexFromLayoutIndex( int layoutLabelIndex );

	int getLevelCountForLayout();

	int getMajorDivisions()
		throws LocalizedException;

	int getMajorDivisionsForLayout();
	
	double getMajorUnit()
		throws LocalizedException;

	int getMajorUnitInterval()
		throws LocalizedException;

	short getMajorUnitType()
		throws LocalizedException;

	double getMaximum()
		throws LocalizedException;

	double getMinimum()
		throws LocalizedException;

	int getMinorDivisions()
		throws LocalizedException;

	double getMinorUnit()
		throws LocalizedException;

	int getMinorUnitInterval()
		throws LocalizedException;

	short getMinorUnitType()
		throws LocalizedException;

	int getMinorValueCount();

	DoubleList getMinorValues();

	double getPercentOfValue( double value, boolean constrained );

	int getTickCountForLayout( boolean minor );

	int getTickFrequency()
		throws LocalizedException;

	/**
	 * Same kind of mapping as getLabelIndexFromLayoutIndex, but for ticks; minor picks the
	 * minor-tick sequence, matching the flag passed to getTickCountForLayout.
	 */
	int getTickIndexFromLayoutIndex( int layoutTickIndex, boolean minor );

	short getType();

	/**
	 * Values are addressed in two dimensions: level picks a category level (see isMultipleLevels
	 * and getLevelCountForLayout) and valueIndex the entry within that level.
	 */
	CellValue getValue( int level, int valueIndex );

	int getValueCount();

	boolean isAutomatic()
		throws LocalizedException;

	boolean isAutoIntersection();

	boolean isAutoLabelFrequency()
		throws LocalizedException;

	boolean isAutoMajorUnit()
		throws LocalizedException;

	boolean isAutoMaximum()
		throws LocalizedException;

	boolean isAutoMinimum()
		throws LocalizedException;

	boolean isAutoMinorUnit()
		throws LocalizedException;

	boolean isAutoBaseUnit()
		throws LocalizedException;

	boolean isScaledForLayout();

	boolean isCrossBetween()
		throws LocalizedException;

	boolean isCrossMax();

	boolean isLogarithmic()
		throws LocalizedException;

	boolean isMultipleLevels();

	boolean isReverseOrder();

	void scaleLinear( int levelIndex );

	void setAutomatic( boolean b )
		throws LocalizedException;

	void setAutoMajorUnit( boolean b )
		throws LocalizedException;

	void setAutoMaximum( boolean b )
		throws LocalizedException;

	void setAutoMinimum( boolean b )
		throws LocalizedException;

	void setAutoMinorUnit( boolean b )
		throws LocalizedException;

	void setAutoBaseUnit( boolean b )
		throws LocalizedException;

	/**
	 * Unit type and interval are written in one call, pairing with the separate getBaseUnit and
	 * getBaseUnitInterval reads; setMajorUnitAndInterval and setMinorUnitAndInterval follow the
	 * same pattern.
	 */
	void setBaseUnitAndInterval( short unit, int baseUnitInterval )
		throws LocalizedException;

	void setCrossBetween( boolean b )
		throws LocalizedException;

	void setCrossMax( boolean b );

	/**
	 * The auto flag travels with the value, so a single call sets the crossing point and what
	 * isAutoIntersection should report.
	 */
	void setIntersection( double value, boolean auto )
		throws LocalizedException;

	void setLabelFrequency( int frequency )
		throws LocalizedException;

	void setLabelFrequency( int frequency, boolean reset )
		throws LocalizedException;

	void setLogarithmic( boolean b )
		throws LocalizedException;

	void setMajorUnit( double unit )
		throws LocalizedException;

	void setMajorUnitAndInterval( short unit, int interval )
		throws LocalizedException;

	void setMajorDivisions( int count )
		throws LocalizedException;

	void setMinorDivisions( int count )
		throws LocalizedException;

	void setMinorUnit( double unit )
		throws LocalizedException;

	void setMinorUnitAndInterval( short unit, int interval )
		throws LocalizedException;

	/**
	 * Both bounds are written together; no setter here changes only the minimum or only the
	 * maximum.
	 */
	void setMinAndMax( double min, double max )
		throws LocalizedException;

	void setReverseOrder( boolean b );

	void setTickFrequency( int frequency )
		throws LocalizedException;

	void updateValues();

	void validate();

	/**
	 * Formats the value at (level, valueIndex) into the caller-supplied dst buffer, letting one
	 * buffer be reused across many values.
	 */
	FormattedNumberBuffer valueToBufferForLayout(
		int level, int valueIndex, FormattedNumberBuffer dst );
}
