package chart;

import app.binary.CalendarInfo;
import app.binary.CellValue;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.FormatFlag;
import app.binary.FormattedNumberBuffer;
import app.binary.LocalizedException;
import app.binary.LockGroup;
import app.binary.SparseArray;
import util.MathUtil;

public class DateAxis extends CategoryAxisOptions
{
	/**
	 * Explicit minimum number for the axis when m_bAutoMin is false
	 */
	public double m_dMinimum;

	/**
	 * Explicit maximum number for the axis when m_bAutoMax is false
	 */
	public double m_dMaximum;

	/**
	 * Base unit size for the axis when m_bAutoBase is false
	 */
	public short m_sBaseUnit;

	/**
	 * Major unit size for the axis when m_bAutoMajor is false
	 */
	public short m_sMajorUnit;

	/**
	 * Minor unit size for the axis when m_bAutoMinor is false
	 */
	public short m_sMinorUnit;

	/**
	 * Base unit interval for the axis when m_bAutoBase is false
	 */
	public int m_iBaseUnitInterval;

	/**
	 * Major unit interval for the axis when m_bAutoMajor is false
	 */
	public int m_iMajorUnitInterval;

	/**
	 * Minor unit interval for the axis when m_bAutoMinor is false
	 */
	public int m_iMinorUnitInterval;

	/**
	 * True if base unit size should be calculated automatically
	 */
	public boolean m_bAutoBase;

	/**
	 * True if minimum number should be calculated automatically
	 */
	public boolean m_bAutoMin;

	/**
	 * True if maximum number should be calculated automatically
	 */
	public boolean m_bAutoMax;

	/**
	 * True if major unit size should be calculated automatically
	 */
	public boolean m_bAutoMajor;

	/**
	 * True if minor unit size should be calculated automatically
	 */
	public boolean m_bAutoMinor;

	/**
	 * True if weekend days should be adjusted when the base unit is days
	 */
	private boolean dateMode;

	/**
	 * Used for shared iteration
	 */
	private TickState current = new TickState();

	/**
	 * Current label values
	 */
	private SparseArray values = new SparseArray(CellValue.class);

	/**
	 * Values at the major unit steps, empty when they match the label values
	 */
	private SparseArray bounds = new SparseArray(CellValue.class);

	/**
	 * Calendar utility for unit calculations
	 */
	private CalendarInfo calendar = new CalendarInfo();

	/**
	 * Current date format
	 */
	private FormatFlag formatFlag = new FormatFlag(0, false);
	
	/**
	 * Create a new date axis
	 */
	DateAxis(Axis3 axis)
	{
		super(axis);
	}

	/**
	 * Create a copy of an date axis
	 */
	protected DateAxis(DateAxis date, CopyInfo dst)
	{
		super(date, dst);
	}

	/**
	 * Create a new instance of an date axis
	 */
	public CopyableContainer newInstance(CopyInfo dst)
	{
		return new DateAxis(this, dst);
	}

	/**
	 * Copy all of the base elements from the source
	 */
	public void copy(CopySource src, CopyInfo dst)
	{
		DateAxis copy = (DateAxis)src;
		// Only settings are copied. The label and bound arrays are produced by rebuild.
		m_dMinimum = copy.m_dMinimum;
		m_dMaximum = copy.m_dMaximum;
		m_sBaseUnit = copy.m_sBaseUnit;
		m_sMajorUnit = copy.m_sMajorUnit;
		m_sMinorUnit = copy.m_sMinorUnit;
		m_iBaseUnitInterval = copy.m_iBaseUnitInterval;
		m_iMajorUnitInterval = copy.m_iMajorUnitInterval;
		m_iMinorUnitInterval = copy.m_iMinorUnitInterval;
		m_bAutoBase = copy.m_bAutoBase;
		m_bAutoMin = copy.m_bAutoMin;
		m_bAutoMax = copy.m_bAutoMax;
		m_bAutoMajor = copy.m_bAutoMajor;
		m_bAutoMinor = copy.m_bAutoMinor;
		dateMode = copy.dateMode;
		super.copy(src, dst);
	}

	/**
	 * Return false as label frequency is not optimized
	 */
	public boolean doOptimizeLabelFrequency()
	{
		return false;
	}

	/**
	 * Return the base unit size
	 */
	public short getBaseUnit() throws LocalizedException
	{
		return m_sBaseUnit;
	}

	/**
	 * Return the base unit interval
	 */
	public int getBaseUnitInterval() throws LocalizedException
	{
		return m_iBaseUnitInterval;
	}

	/**
	 * Return 0 as time and date axes do not have extended values
	 */
	public int getExtendedValueCount()
	{
		return 0;
	}

	/**
	 * Return the explicit intersection or settings based intersection
	 */
	public double getIntersection()
	{
		// Crossing at the maximum wins over every other setting. An automatic intersection sits at
		// the minimum.
		if (m_bCrossMax)
			return m_dMaximum;
		else
			return m_bAutoIntersection ? m_dMinimum : m_dIntersection;
	}

	/**
	 * Return the explicit intersection or settings based intersection
	 */
	public double getIntersectionForLayout()
	{
		if (m_bCrossMax)
			return getMajorDivisionsForLayout();
		else
			return m_bAutoIntersection ? 0 : indexOfValue(m_dIntersection);
	}

	/**
	 * Return the number of labels used for layout
	 */
	public int getLabelCountForLayout()
	{
		return hasBounds() ? boundCount() : getValueCount();
	}

	/**
	 * Return the label index given a layout index, mapped through the major unit values when present
	 */
	public int getLabelIndexFromLayoutIndex(int labelIndexForLayout)
	{
		if (hasBounds())
		{
			CellValue bound = boundAt(labelIndexForLayout);
			// A missing bound maps one past the last label.
			return bound == null ? getValueCount() : indexOfValue(bound.getNumber());
		}
		else
			return labelIndexForLayout;
	}

	/**
	 * Return always 1 as date axis only have one level
	 */
	public int getLevelCountForLayout()
	{
		return 1;
	}

	/**
	 * Return the major unit interval
	 */
	public int getMajorUnitInterval() throws LocalizedException
	{
		return m_iMajorUnitInterval;
	}

	/**
	 * Return the short representing the type of major unit
	 */
	public short getMajorUnitType() throws LocalizedException
	{
		return m_sMajorUnit;
	}

	/**
	 * Gets the explicit double representing the maximum value of the axis
	 */
	public double getMaximum() throws LocalizedException
	{
		return m_dMaximum;
	}

	/**
	 * Gets the explicit double representing the minimum value of the axis
	 */
	public double getMinimum() throws LocalizedException
	{
		return m_dMinimum;
	}

	/**
	 * Return the minor unit interval
	 */
	public int getMinorUnitInterval() throws LocalizedException
	{
		return m_iMinorUnitInterval;
	}

	/**
	 * Return the short representing the type of the minor unit
	 */
	public short getMinorUnitType() throws LocalizedException
	{
		return m_sMinorUnit;
	}

	/**
	 * Return the layout tick count for the level which is the number of layout labels only if the level allows ticks
	 */
	public int getTickCountForLayout(boolean bMain)
	{
		if (bMain)
		{
			int iCount = getLabelCountForLayout();
			// Crossing between categories needs one extra tick to close the last category.
			return doCrossBetween() ? iCount + 1 : iCount;
		}
		else
			return 0;
	}

	/**
	 * Return the tick index given a layout index which is the same as the label index for the main level and block index since we only support one level
	 */
	public int getTickIndexFromLayoutIndex(int tickIndexForLayout, boolean bMain)
	{
		return bMain ? getLabelIndexFromLayoutIndex(tickIndexForLayout) : 0;
	}

	/**
	 * Returns a type used by the chart to determine the type
	 */
	public short getType()
	{
		return 2;
	}

	/**
	 * Return the value at the given level and index
	 */
	public CellValue getValue(int level, int valueIndex)
	{
		// The level is ignored because the axis has a single level.
		return (CellValue)values.getObject(valueIndex);
	}

	/**
	 * Return the number of label values
	 */
	public int getValueCount()
	{
		return values.getSize();
	}

	/**
	 * Return true only if all properties are set to auto
	 */
	public boolean isAutomatic() throws LocalizedException
	{
		return m_bAutoBase && m_bAutoMin && m_bAutoMax && m_bAutoMajor && m_bAutoMinor;
	}

	/**
	 * Return true if base unit is set to auto
	 */
	public boolean isAutoBaseUnit() throws LocalizedException
	{
		return m_bAutoBase;
	}

	/**
	 * Return true if major unit is set to auto
	 */
	public boolean isAutoMajorUnit() throws LocalizedException
	{
		return m_bAutoMajor;
	}

	/**
	 * Gets the boolean that indicates whether the maximum value is automatically calculated
	 */
	public boolean isAutoMaximum() throws LocalizedException
	{
		return m_bAutoMax;
	}

	/**
	 * Gets the boolean that indicates whether the minimum value is automatically calculated
	 */
	public boolean isAutoMinimum() throws LocalizedException
	{
		return m_bAutoMin;
	}

	/**
	 * Return true if minor unit is set to auto
	 */
	public boolean isAutoMinorUnit() throws LocalizedException
	{
		return m_bAutoMinor;
	}

	/**
	 * Return true if this axis can be scaled
	 */
	public boolean isScaledForLayout()
	{
		return m_bAutoMajor;
	}

	/**
	 * Update the major unit type and interval to be the next step up to use during layout
	 */
	public void scaleLinear(int iDepth)
	{
		// Depth 1 restarts the major unit at the base unit. Each later call moves one rung up a
		// fixed ladder.
		if (iDepth == 1)
			alignMajorToBase();
		else
		{
			switch (m_sMajorUnit)
			{
				// Seconds and minutes go 1..5, 10, 15, 30 and then one of the next unit. For
				// example, minute interval 30 becomes hour 1.
				case 0 :
				case 1 :
					if (m_iMajorUnitInterval < 5)
						++m_iMajorUnitInterval;
					else if (m_iMajorUnitInterval < 10)
						m_iMajorUnitInterval = 10;
					else if (m_iMajorUnitInterval < 15)
						m_iMajorUnitInterval = 15;
					else if (m_iMajorUnitInterval < 30)
						m_iMajorUnitInterval = 30;
					else
					{
						++m_sMajorUnit;
						m_iMajorUnitInterval = 1;
					}
					break;
				case 2 :
					// Hours go 1, 2, 6, 12 and then one day.
					if (m_iMajorUnitInterval < 2)
						++m_iMajorUnitInterval;
					else if (m_iMajorUnitInterval < 6)
						m_iMajorUnitInterval = 6;
					else if (m_iMajorUnitInterval < 12)
						m_iMajorUnitInterval = 12;
					else
					{
						m_sMajorUnit = 3;
						m_iMajorUnitInterval = 1;
					}
					break;
				case 3 :
					// Days go 1, 2, 7, 14 and then jump to one month, skipping weeks.
					if (m_iMajorUnitInterval < 2)
						++m_iMajorUnitInterval;
					else if (m_iMajorUnitInterval < 7)
						m_iMajorUnitInterval = 7;
					else if (m_iMajorUnitInterval < 14)
						m_iMajorUnitInterval = 14;
					else
					{
						m_sMajorUnit = 5;
						m_iMajorUnitInterval = 1;
					}
					break;
				case 4 :
					if (m_iMajorUnitInterval < 2)
						++m_iMajorUnitInterval;
					else
					{
						m_sMajorUnit = 5;
						m_iMajorUnitInterval = 1;
					}
					break;
				case 5 :
					// Months go 1..4, 6 and then jump to one year, skipping quarters.
					if (m_iMajorUnitInterval < 4)
						++m_iMajorUnitInterval;
					else if (m_iMajorUnitInterval < 6)
						m_iMajorUnitInterval = 6;
					else
					{
						m_sMajorUnit = 7;
						m_iMajorUnitInterval = 1;
					}
					break;
				case 6 :
					if (m_iMajorUnitInterval < 2)
						++m_iMajorUnitInterval;
					else
					{
						m_sMajorUnit = 7;
						m_iMajorUnitInterval = 1;
					}
					break;
				case 7 :
					// Years have no upper rung and keep growing by one.
					++m_iMajorUnitInterval;
					break;
				default :
					break;
			}
		}
	}

	/**
	 * Set the group of properties to be automatic and request layout
	 */
	public void setAutomatic(boolean bAutomatic) throws LocalizedException
	{
		// Turning auto off does not rebuild. The last computed values remain as the explicit
		// settings.
		if (bAutomatic ? !isAutomatic() : (m_bAutoBase || m_bAutoMajor || m_bAutoMax || m_bAutoMin || m_bAutoMinor))
		{
			m_bAutoBase = m_bAutoMajor = m_bAutoMax = m_bAutoMin = m_bAutoMinor = bAutomatic;
			if (bAutomatic)
				requestLayout();
		}
	}

	/**
	 * Set the automatic base flag to a new value
	 */
	public void setAutoBaseUnit(boolean bAutoBase) throws LocalizedException
	{
		if (m_bAutoBase != bAutoBase)
		{
			m_bAutoBase = bAutoBase;
			if (bAutoBase)
				requestLayout();
		}
	}

	/**
	 * Set the automatic major flag to a new value
	 */
	public void setAutoMajorUnit(boolean bAutoMajor) throws LocalizedException
	{
		if (m_bAutoMajor != bAutoMajor)
		{
			m_bAutoMajor = bAutoMajor;
			if (bAutoMajor)
				requestLayout();
		}
	}

	/**
	 * Set the automatic max flag to a new value
	 */
	public void setAutoMaximum(boolean bAutoMax) throws LocalizedException
	{
		if (m_bAutoMax != bAutoMax)
		{
			m_bAutoMax = bAutoMax;
			if (bAutoMax)
				requestLayout();
		}
	}

	/**
	 * Set the automatic min flag to a new value
	 */
	public void setAutoMinimum(boolean bAutoMin) throws LocalizedException
	{
		if (m_bAutoMin != bAutoMin)
		{
			m_bAutoMin = bAutoMin;
			if (bAutoMin)
				requestLayout();
		}
	}

	/**
	 * Set the automatic minor flag to a new value
	 */
	public void setAutoMinorUnit(boolean bAutoMinor) throws LocalizedException
	{
		if (m_bAutoMinor != bAutoMinor)
		{
			m_bAutoMinor = bAutoMinor;
			if (bAutoMinor)
				requestLayout();
		}
	}

	/**
	 * Set the base unit size and interval at the same time
	 */
	public void setBaseUnitAndInterval(short baseUnit, int baseUnitInterval) throws LocalizedException
	{
		if (!CopyUtil.checkTimeUnitAndInterval(baseUnit, baseUnitInterval))
			throwF1BadArgument();
		if (!m_bAutoBase)
		{
			// An explicit base may not exceed an explicit major in unit or interval. The values
			// are stored only while base is not automatic, but invalid arguments throw either way.
			if (!m_bAutoMajor && (baseUnit > m_sMajorUnit || baseUnitInterval > m_iMajorUnitInterval))
				throwF1BadArgument();
			if (m_sBaseUnit != baseUnit || m_iBaseUnitInterval != baseUnitInterval)
			{
				m_sBaseUnit = baseUnit;
				m_iBaseUnitInterval = baseUnitInterval;
				requestLayout();
			}
		}
	}

	/**
	 * Set the major unit size and interval at the same time
	 */
	public void setMajorUnitAndInterval(short majorUnit, int majorUnitInterval) throws LocalizedException
	{
		if (!CopyUtil.checkTimeUnitAndInterval(majorUnit, majorUnitInterval))
			throwF1BadArgument();
		if (!m_bAutoMajor)
		{
			// An explicit major may not fall below an explicit base in unit or interval.
			if (!m_bAutoBase && (majorUnit < m_sBaseUnit || majorUnitInterval < m_iBaseUnitInterval))
				throwF1BadArgument();
			if (m_sMajorUnit != majorUnit || m_iMajorUnitInterval != majorUnitInterval)
			{
				m_sMajorUnit = majorUnit;
				m_iMajorUnitInterval = majorUnitInterval;
				requestLayout();
			}
		}
	}

	/**
	 * Set the minor unit size and interval at the same time
	 */
	public void setMinorUnitAndInterval(short minorUnit, int minorUnitInterval) throws LocalizedException
	{
		if (!CopyUtil.checkTimeUnitAndInterval(minorUnit, minorUnitInterval))
			throwF1BadArgument();
		if (!m_bAutoMinor)
		{
			if (m_sMinorUnit != minorUnit || m_iMinorUnitInterval != minorUnitInterval)
			{
				m_sMinorUnit = minorUnit;
				m_iMinorUnitInterval = minorUnitInterval;
				requestLayout();
			}
		}
	}

	/**
	 * Set the maximum to a new value and return true if value has changed
	 */
	public boolean setMaximum(double maximum)
	{
		if (m_dMaximum != maximum)
		{
			m_dMaximum = maximum;
			return true;
		}
		return false;
	}

	/**
	 * Set the minimum to a new value and return true if value has changed
	 */
	public boolean setMinimum(double minimum)
	{
		if (m_dMinimum != minimum)
		{
			m_dMinimum = minimum;
			return true;
		}
		return false;
	}

	/**
	 * Set the min and max at the same time
	 */
	public void setMinAndMax(double minimum, double maximum) throws LocalizedException
	{
		// Ordering is checked only when both ends are explicit. Each end is stored only if its own
		// auto flag is off, and layout is requested only on an actual change.
		if (!m_bAutoMin && !m_bAutoMax && minimum > maximum)
			throwF1BadArgument();
		if (!m_bAutoMin && !CalendarInfo.isValidDate(minimum))
			throwF1BadArgument();
		if (!m_bAutoMax && !CalendarInfo.isValidDate(maximum))
			throwF1BadArgument();
		boolean bChange = false;
		if (!m_bAutoMin)
			bChange |= setMinimum(minimum);
		if (!m_bAutoMax)
			bChange |= setMaximum(maximum);
		if (bChange)
			requestLayout();
	}

	/**
	 * Rebuild the major unit values when the major unit differs from the base unit
	 */
	public void updateValues()
	{
		// Bounds are cleared first. When major and base match in both unit and interval, bounds
		// stay empty and layout uses the label values directly.
		resizeLevel(bounds, 0);
		boolean bMajor = m_sMajorUnit != m_sBaseUnit;
		boolean bInterval = m_iMajorUnitInterval != m_iBaseUnitInterval;
		if (bMajor)
		{
			for (TickState state = resetCurrent(); state != null; state = nextStep(m_sMajorUnit, m_iMajorUnitInterval))
				addValue(bounds, state.value);
		}
		else if (bInterval)
		{
			int count = getValueCount();
			// Takes every m_iMajorUnitInterval-th label. The interval must be positive or this
			// loop never advances.
			for (int i = 0; i < count; i += m_iMajorUnitInterval)
				addValue(bounds, numberAt(i));
		}
	}

	/**
	 * Does nothing as arguments are enforced by the setters
	 */
	public void validate()
	{
		// nothing as all arguments are enforced by setters
	}

	/**
	 * Convert the given value to a buffer
	 */
	public FormattedNumberBuffer valueToBufferForLayout(int level, int i, FormattedNumberBuffer result)
	{
		return valueToBufferWithFormat(level, i, result);
	}

	/**
	 * Return true if the intersection is a valid date
	 */
	boolean isValidIntersection(double intersection)
	{
		return CalendarInfo.isValidDate(intersection);
	}

	/**
	 * Return the label number matching the value at the given index
	 */
	double getCategoryCenter(int index)
	{
		return numberAt(toLayoutIndex(index));
	}

	/**
	 * Return the label index matching the value at the given index
	 */
	int toLayoutIndex(int index)
	{
		// Maps the data value at this index to the label it falls in.
		loadValue(index);
		return indexOfValue(current.value);
	}

	/**
	 * Return the major unit value when present, otherwise the label value
	 */
	CellValue getValueAt(int level, int index)
	{
		return hasBounds() ? boundAt(index) : getValue(level, index);
	}

	FormatFlag getFormatForValue(int index)
	{
		return formatFlag;
	}

	/**
	 * Compute the layout limit at the minimum end of the axis
	 */
	double getDefaultMax()
	{
		// When crossing between categories, the limit shifts by half a step. The result is never
		// below that bias.
		double bias = doCrossBetween() ? 0.5 : 0;
		if (m_bAutoMin)
			return alignToUnit(extremeNumber(true)) / unitSpan() + bias;
		else
		{
			double extend = ChartImpl.roundToInt(getLayout().getMaxTrendLineValue(false)) * unitSpan();
			double visibleMin = alignToUnit(extremeNumber(true)) - extend;
			return Math.max(bias, extend - (m_dMinimum - visibleMin) + bias);
		}
	}

	/**
	 * Compute the layout limit at the maximum end of the axis
	 */
	double getDefaultMin()
	{
		if (m_bAutoMax)
			return Double.MAX_VALUE;
		else
		{
			double extend = ChartImpl.roundToInt(getLayout().getMaxTrendLineValue(true)) * unitSpan();
			double visibleMax = alignToUnit(extremeNumber(false)) + extend;
			double bias = doCrossBetween() ? 0.5 : 0;
			return Math.max(bias, extend - (visibleMax - m_dMaximum) + bias);
		}
	}

	void initDefaults()
	{
		super.initDefaults();
		// All units start as days with interval 1, so updateFormat can pick the day format.
		m_bAutoBase = m_bAutoMajor = m_bAutoMax = m_bAutoMax = m_bAutoMin = m_bAutoMinor = true;
		m_sMinorUnit = m_sMajorUnit = m_sBaseUnit = 3;
		m_iBaseUnitInterval = m_iMajorUnitInterval = m_iMinorUnitInterval = 1;
		m_dMinimum = m_dMaximum = 1;
		dateMode = false;
		updateFormat();
	}

	/**
	 * Return true if the value at the given index is a number aligned to the base unit within the label range
	 */
	boolean isValidLevel(int iLevel)
	{
		if (!loadValue(iLevel))
			return false;
		// The data value is aligned down to the base unit. It is rejected if weekend adjustment
		// would move it or if it lies outside the first and last label.
		double nNumber = alignToUnit(current.value);
		if (adjustForWeekend(nNumber, true) != nNumber)
			return false;
		return nNumber >= numberAt(0) && nNumber <= numberAt(getValueCount() - 1);
	}

	void updateData()
	{
		super.updateData();
		rebuild();
	}

	/**
	 * Load the number at the given index into current, ignoring non-numbers
	 */
	private boolean loadValue(int test)
	{
		// Reads raw data from the superclass, not the generated label values.
		CellValue base = super.getValue(0, test);
		if (base != null && base.isNumber())
		{
			current.value = base.getNumber();
			return true;
		}
		return false;
	}

	/**
	 * Bound the date between reasonable values
	 */
	private double clampDate(double nDate)
	{
		return MathUtil.bound(0, nDate, 2958465);
	}

	/**
	 * Return the span of one base unit step
	 */
	private double unitSpan()
	{
		// The step is measured from number 0, so for month-based units it is the length of the
		// step that starts there.
		return addUnits(0, m_sBaseUnit, m_iBaseUnitInterval);
	}

	/**
	 * Access the number using a direct fetch
	 */
	private double numberAt(int index)
	{
		return getValue(0, index).getNumber();
	}

	/**
	 * Reset the current number to minimum and return current
	 */
	private TickState resetCurrent()
	{
		current.setValid(true);
		current.value = m_dMinimum;
		return current;
	}

	/**
	 * Find the smallest or largest date in the data
	 */
	private double extremeNumber(boolean isMin)
	{
		// Non-number cells are skipped. If no number is found the result is 0, and the result is
		// always clamped.
		double extreme = Double.NaN;
		for (int i = 0, count = computeValueCount(); i < count; i++)
		{
			if (loadValue(i))
			{
				double next = current.value;
				if (Double.isNaN(extreme))
					extreme = next;
				else
					extreme = isMin ? Math.min(next, extreme) : Math.max(next, extreme);
			}
		}
		return clampDate(Double.isNaN(extreme) ? 0 : extreme);
	}

	/**
	 * Return the cell value at the given index
	 */
	private CellValue boundAt(int index)
	{
		return (CellValue)bounds.getObject(index);
	}

	/**
	 * Return the number of major unit values
	 */
	private int boundCount()
	{
		return bounds.getSize();
	}

	/**
	 * Returns the difference between the two closest dates
	 */
	private double minStep()
	{
		// Gaps are measured between consecutive numbers in data order, not sorted order. For
		// example, 1, 10, 4 gives gaps 9 and 6, so the result is 6. The scan stops early at a zero
		// gap, and fewer than two numbers yield 0.
		double last = Double.NaN, minDelta = Double.NaN;
		for (int i = 0, count = computeValueCount(); i < count; i++)
		{
			if (loadValue(i))
			{
				double next = current.value;
				if (!Double.isNaN(last))
				{
					double delta = Math.abs(next - last);
					minDelta = Double.isNaN(minDelta) ? delta : Math.min(minDelta, delta);
					if (minDelta == 0)
						break;
				}
				last = next;
			}
		}
		return Double.isNaN(minDelta) ? 0 : minDelta;
	}

	/**
	 * Add the given count of units to the number and return the result
	 */
	private double addUnits(double number, short units, int count)
	{
		if (isTimeUnit(units))
		{
			calendar.numberToDateTime(number, 0);
			switch (units)
			{
				case 0 :
					calendar.m_nSecond += count;
					break;
				case 1 :
					calendar.m_nMinute += count;
					break;
				case 2 :
					calendar.m_nHour += count;
					break;
			}
			calendar.dateTimeToNumber();
		}
		else
		{
			calendar.numberToDate(number, 0);
			switch (units)
			{
				case 3 :
					calendar.m_nDay += count;
					// After the day is advanced, the calendar is renormalised so m_nWeekday
					// describes the new day before any weekend shift reads it.
					adjustIfValid(calendar, true);
					break;
				case 4 :
					// A week is seven days and a quarter is three months.
					calendar.m_nDay += count * 7;
					break;
				case 5 :
					calendar.m_nMonth += count;
					break;
				case 6 :
					calendar.m_nMonth += count * 3;
					break;
				case 7 :
					calendar.m_nYear += count;
					break;
			}
			calendar.dateToNumber();
		}
		return calendar.m_nNumber;
	}

	/**
	 * Advance current by the given units and return it, or null once past the maximum
	 */
	private TickState nextStep(short units, int iCount)
	{
		current.value = addUnits(current.value, units, iCount);
		return current.value > m_dMaximum ? null : current;
	}

	/**
	 * Rebuild the values and mark the layout as dirty
	 */
	private void requestLayout()
	{
		rebuild();
		// Values are rebuilt before the layout is invalidated so the next layout sees the new
		// labels.
		getLayout().markDirtyFull(false);
		super.setLayoutDirty(true);
	}

	/**
	 * Return true if a cache of bounds is greater than 0
	 */
	private boolean hasBounds()
	{
		return boundCount() > 0;
	}

	/**
	 * Return true if given unit is a time unit (hour, minute, second)
	 */
	private boolean isTimeUnit(short units)
	{
		return units == 0 || units == 1 || units == 2;
	}

	/**
	 * Compute the range and the automatic units from the data
	 */
	private void computeRange()
	{
		double nMin = m_dMinimum, nMax = m_dMaximum;
		// The maximum is resolved before the minimum. If the minimum is explicit and above the
		// data maximum, the maximum is raised to it so the range never inverts.
		if (m_bAutoMax)
		{
			nMax = extremeNumber(false);
			if (!m_bAutoMin && nMin > nMax)
				nMax = nMin;
		}
		if (m_bAutoMin)
		{
			nMin = extremeNumber(true);
			if (!m_bAutoMax && nMax < nMin)
				nMin = nMax;
		}
		double nDelta = nMax - nMin;
		short sUnit;
		// With a zero-width range or no spacing between data points (duplicates or a single
		// value), the day unit is used.
		if (nDelta == 0)
			sUnit = 3;
		else
		{
			double nStep = minStep();
			if (nStep == 0)
				sUnit = 3;
			else if (nDelta < 1)
			{
				calendar.numberToDateTime(nStep, 0);
				if (calendar.getTotalMinutes() < 1)
					sUnit = 0;
				else if (calendar.getTotalHours() < 1)
					sUnit = 1;
				else
					sUnit = 2;
			}
			else if (nStep < 28)
				sUnit = 3;
			else if (nStep < 365)
				sUnit = 5;
			else
				sUnit = 7;
		}
		if (m_bAutoBase)
		{
			m_sBaseUnit = sUnit;
			m_iBaseUnitInterval = 1;
			// An explicit major or minor unit or interval smaller than the computed base pulls the
			// base down to it, so the base never ends up coarser than a fixed major or minor
			// setting.
			if (!m_bAutoMajor)
			{
				if (m_sMajorUnit < m_sBaseUnit)
					m_sBaseUnit = m_sMajorUnit;
				if (m_iMajorUnitInterval < m_iBaseUnitInterval)
					m_iBaseUnitInterval = m_iMajorUnitInterval;
			}
			if (!m_bAutoMinor)
			{
				if (m_sMinorUnit < m_sBaseUnit)
					m_sBaseUnit = m_sMinorUnit;
				if (m_iMinorUnitInterval < m_iBaseUnitInterval)
					m_iBaseUnitInterval = m_iMinorUnitInterval;
			}
		}
		if (m_bAutoMajor)
			alignMajorToBase();
		// An automatic minor unit simply mirrors the major unit.
		if (m_bAutoMinor)
		{
			m_sMinorUnit = m_sMajorUnit;
			m_iMinorUnitInterval = m_iMajorUnitInterval;
		}
		m_dMinimum = alignToUnit(nMin);
		m_dMaximum = alignToUnit(nMax);
		// The start moves forward off a weekend and the end moves backward. If both fall on the
		// same weekend they cross, so the maximum is raised to the minimum.
		m_dMinimum = adjustForWeekend(m_dMinimum, true);
		m_dMaximum = adjustForWeekend(m_dMaximum, false);
		if (m_dMaximum < m_dMinimum)
			m_dMaximum = m_dMinimum;
		double nExtend;
		// Padding widens only the automatic ends, by whole base-unit steps, and is then clamped so
		// it cannot go below 0.
		if (m_bAutoMin && (nExtend = getLayout().getMaxTrendLineValue(false)) != 0)
		{
			m_dMinimum -= ChartImpl.roundToInt(nExtend) * unitSpan();
			m_dMinimum = clampDate(m_dMinimum);
		}
		if (m_bAutoMax && (nExtend = getLayout().getMaxTrendLineValue(true)) != 0)
		{
			m_dMaximum += ChartImpl.roundToInt(nExtend) * unitSpan();
			m_dMaximum = clampDate(m_dMaximum);
		}
	}

	/**
	 * Align the major unit type and interval to the base type and interval during auto mode (adjust minor if needed)
	 */
	private void alignMajorToBase()
	{
		m_sMajorUnit = m_sBaseUnit;
		m_iMajorUnitInterval = m_iBaseUnitInterval;
		if (!m_bAutoMinor)
		{
			if (m_sMinorUnit > m_sMajorUnit)
				m_sMajorUnit = m_sMinorUnit;
			if (m_iMinorUnitInterval > m_iMajorUnitInterval)
				m_iMajorUnitInterval = m_iMinorUnitInterval;
		}
	}

	/**
	 * Align the value to the base unit ignoring weekends
	 */
	private double alignToUnit(double nDate)
	{
		if (isTimeUnit(m_sBaseUnit))
		{
			calendar.numberToDateTime(nDate, 0);
			switch (m_sBaseUnit)
			{
				// Time units zero every field finer than themselves.
				case 0 :
					calendar.m_nMilliSecond = 0;
					break;
				case 1 :
					calendar.m_nMilliSecond = calendar.m_nSecond = 0;
					break;
				case 2 :
					calendar.m_nMilliSecond = calendar.m_nSecond = calendar.m_nMinute = 0;
					break;
			}
			calendar.dateTimeToNumber();
		}
		else
		{
			calendar.numberToDate(nDate, 0);
			switch (m_sBaseUnit)
			{
				case 4 :
					// Moves the date back to weekday 1 of its week. The day unit needs no case
					// because numberToDate already drops the time part.
					calendar.m_nDay -= calendar.m_nWeekday - 1;
					break;
				case 5 :
					calendar.m_nDay = 1;
					break;
				case 6 :
					calendar.m_nMonth = calendar.getFirstMonthOfQuarter();
					calendar.m_nDay = 1;
					break;
				case 7 :
					calendar.m_nDay = calendar.m_nMonth = 1;
					break;
			}
			calendar.dateToNumber();
		}
		return calendar.m_nNumber;
	}

	/**
	 * Rebuild the values by iterating in steps of min to max
	 */
	private void rebuild()
	{
		// The range must be computed before the format, because the format depends on the base
		// unit. updateValues runs last because it reads the rebuilt label values.
		computeRange();
		updateFormat();
		resizeLevel(values, 0);
		// Labels run from m_dMinimum in base-unit steps. Because nextStep stops only once a step
		// passes m_dMaximum, a step landing exactly on the maximum is kept.
		for (TickState state = resetCurrent(); state != null; state = nextStep(m_sBaseUnit, m_iBaseUnitInterval))
			addValue(values, state.value);
		updateValues();
	}

	/**
	 * Update the format based on the base unit
	 */
	private void updateFormat()
	{
		int iIndex;
		// Finer units select higher format indices. An unknown unit passes -1.
		switch (m_sBaseUnit)
		{
			case 0 :
				iIndex = 5;
				break;
			case 1 :
				iIndex = 4;
				break;
			case 2 :
				iIndex = 3;
				break;
			case 3 :
			case 4 :
				iIndex = 2;
				break;
			case 5 :
			case 6 :
				iIndex = 1;
				break;
			case 7 :
				iIndex = 0;
				break;
			default :
				iIndex = -1;
				break;
		}
		LockGroup group = getGroup2();
		ChartImpl.parseNumberFormat(formatFlag, group, group.getExtendedLocaleInfo().getAutomaticFormat((short)iIndex));
	}

	/**
	 * Return the closest index matching the number which will round down if the number doesnt match a value
	 */
	private int indexOfValue(double nNumber)
	{
		if (nNumber < m_dMinimum)
			return 0;
		else
		{
			int nCount = getValueCount();
			if (nCount > 1)
			{
				// Start the scan from a proportional guess one slot below the target, then walk
				// forward. For example, minimum 0, maximum 10, 11 labels and number 5 give
				// (5/10)*11-1 = 4.5, so i = 4. The scan passes label 4 and returns 5. A number
				// between two labels returns the lower one, and one past the last label returns
				// the last index.
				int i = (int)Math.max((nNumber - m_dMinimum) / (m_dMaximum - m_dMinimum) * nCount - 1, 0);
				int nMax = nCount - 1;
				while (i < nMax)
				{
					if (nNumber >= numberAt(i) && nNumber < numberAt(i + 1))
						return i;
					++i;
				}
				return nMax;
			}
			else
				return 0;
		}
	}

	/**
	 * Adjust the date for the weekend if weekend adjustment applies to the day unit
	 */
	private double adjustForWeekend(double nDate, boolean bStart)
	{
		if (isDateValid())
		{
			calendar.numberToDate(nDate, 0);
			if (calendar.isWeekend())
			{
				shiftWeekend(calendar, bStart);
				calendar.dateToNumber();
				nDate = calendar.m_nNumber;
			}
		}
		return nDate;
	}

	/**
	 * Normalize the calendar and move it off the weekend if weekend adjustment applies
	 */
	private void adjustIfValid(CalendarInfo calendar, boolean bStart)
	{
		if (isDateValid())
		{
			calendar.dateToNumber();
			calendar.numberToDate(0);
			shiftWeekend(calendar, bStart);
		}
	}

	/**
	 * Returns true if this axis should attempt to adjust weekends
	 */
	private boolean isDateValid()
	{
		// Weekend adjustment applies only in date mode with a base unit of days.
		return dateMode && m_sBaseUnit == 3;
	}

	/**
	 * Move a weekend day forward or backward depending on the direction
	 */
	private void shiftWeekend(CalendarInfo date, boolean bStart)
	{
		// Weekdays 7 and 1 are the weekend. A start moves forward to weekday 2 (7+2, 1+1) and an
		// end moves back to weekday 6 (7-1, 1-2).
		switch (date.m_nWeekday)
		{
			case 7 :
				date.m_nDay += bStart ? 2 : -1;
				break;
			case 1 :
				date.m_nDay += bStart ? 1 : -2;
				break;
		}
	}
}
