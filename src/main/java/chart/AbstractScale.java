/*
 * Shared base for chart axis scales: it holds the crossing, reverse-order and intersection
 * settings and stores label values by level. It reaches the chart, layout and data model only
 * through the Axis3 it was built with. Setters compare before storing, and only on a change do
 * they mark the axis format dirty (via setDataDirty) or the axis layout dirty (via
 * setLayoutDirty), so repeating a value costs nothing. Levels are sized with resizeLevels and
 * grown one value at a time with addValue, which relies on resizeLevel filling new slots. Settings
 * are copied by init or copy, and only copy also rebinds axisData.
 */
package chart;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.DoubleList;
import app.binary.FormatFlag;
import app.binary.FormattedNumberBuffer;
import app.binary.LocalizedException;
import app.binary.LockGroup;
import app.binary.CellValue;
import app.binary.SparseArray;

/**
 * Base for axis scales. Label values are kept as a SparseArray of levels, each a SparseArray of
 * CellValue, with level 0 as the main level. Scale properties not overridden by a subclass throw through
 * throwF1InvalidObjectType*.
 */
public abstract class AbstractScale extends ChartData implements Axis
{
  /**
   * Nearly every method delegates to axisData, so the scale cannot do useful work until this Axis3
   * is set.
   */
  AbstractScale(Axis3 p_axis) { axisData = p_axis; }

  public boolean do3Dimensional() { return axisData.do3Dimensional(); }
  public abstract boolean doCrossBetween();
  public abstract boolean doOptimizeLabelFrequency();
  public short getAxisType() { return axisData.getType(); }
  int getAxisIndex() { return axisData.getIndex(); }
  public int getExtendedValueCount() { return 0; }
  public double getIntersection() { return m_dIntersection; }
  public double getIntersectionForLayout() { return 0.0; }
  public abstract int getLabelCountForLayout();
  public abstract int getLabelIndexFromLayoutIndex(int p_iLayout);
  public SparseArray getLabelLevelsArray() { return levels; }
  /**
   * Casts whatever is stored at that index, so each slot of levels must hold a SparseArray or
   * nothing.
   */
  public SparseArray getLevel(int p_iLevel) { return (SparseArray) levels.getObject(p_iLevel); }
  int getLevelCount() { return levels.getSize(); }
  /**
   * Several label levels collapse to one for layout when the chart does not use multi-level axis
   * labels: 3 levels give 1 in that case and 3 otherwise, while 0 or 1 level passes through
   * unchanged. isMultipleLevels is built on this value.
   */
  public int getLevelCountForLayout() { int iLevelCount = getLevelCount(); return iLevelCount > 1 && !getChart().usesMultipleLevelAxisLabels() ? 1 : iLevelCount; }
  public abstract int getMajorDivisionsForLayout();
  public SparseArray getMainLevel() { return getLevel(0); }
  public DoubleList getMinorValues() { return null; }
  public int getMinorValueCount() { return 0; }
  public double getPercentOfValue(double p_dValue, boolean p_bMax) { return 0; }
  /**
   * Returns null when the level is missing, unlike getLevelValue, which reads the level without
   * checking it.
   */
  public CellValue getValue(int p_iLevel, int p_iIndex) { SparseArray levelArray = getLevel(p_iLevel); return levelArray != null ? (CellValue) levelArray.getObject(p_iIndex) : null; }
  /**
   * Counts only the main level, so extra levels never change the value count.
   */
  public int getValueCount() { return computeValueCount(); }
  public boolean isAutoIntersection() { return m_bAutoIntersection; }
  public boolean isCrossBetween() throws LocalizedException { return throwF1InvalidObjectTypeBool(); }
  public boolean isCrossMax() { return m_bCrossMax; }
  public abstract boolean isScaledForLayout();
  public boolean isMultipleLevels() { return getLevelCountForLayout() > 1; }
  public boolean isReverseOrder() { return m_bReverseOrder; }
  public void setCrossBetween(boolean p_b) throws LocalizedException { throwF1InvalidObjectType(); }
  /**
   * Only a real change marks the axis format dirty, passing true to invalidateFormat.
   */
  public void setCrossMax(boolean p_bCrossMax) { if (m_bCrossMax != p_bCrossMax) { m_bCrossMax = p_bCrossMax; setDataDirty(true); } }
  /**
   * The value is checked through the overridable isValidIntersection, which accepts everything
   * here, before any field changes. A change to either the value or the auto flag stores both and
   * passes false to invalidateAxis.
   */
  public void setIntersection(double p_dIntersection, boolean p_bAuto) throws LocalizedException { if (!isValidIntersection(p_dIntersection)) throwF1BadArgument(); if (m_dIntersection != p_dIntersection || m_bAutoIntersection != p_bAuto) { m_dIntersection = p_dIntersection; m_bAutoIntersection = p_bAuto; setLayoutDirty(false); } }
  /**
   * Reversing the order also refreshes the legend before marking the format dirty; an unchanged
   * value does neither.
   */
  public void setReverseOrder(boolean p_b) { if (m_bReverseOrder != p_b) { m_bReverseOrder = p_b; getLayout().refreshLegend(); setDataDirty(true); } }
  public abstract void updateValues();
  abstract void updateData();
  public abstract FormattedNumberBuffer valueToBufferForLayout(int p_iDim, int p_iIndex, FormattedNumberBuffer p_nbr);
  /**
   * resizeLevel fills the new slot with an CellValue, so the slot at the old size is non-null here; for
   * example size 3 grows to 4 and slot 3 takes the value.
   */
  void addValue(SparseArray p_levelArray, double p_dValue) { int iSize = p_levelArray.getSize(); resizeLevel(p_levelArray, iSize + 1); CellValue val = (CellValue) p_levelArray.getObject(iSize); val.setValue(p_dValue); }
  /**
   * Copies the five scale settings from another scale; the label levels and axisData stay as they
   * are.
   */
  public void init(AbstractScale p_other) { m_bCrossMax = p_other.m_bCrossMax; m_bCrossMin = p_other.m_bCrossMin; m_bReverseOrder = p_other.m_bReverseOrder; m_dIntersection = p_other.m_dIntersection; m_bAutoIntersection = p_other.m_bAutoIntersection; }
  /**
   * Each setting takes its overridable default: reverse order is asked of axisData, and
   * getDefaultIntersection yields 0 here.
   */
  void initDefaults() { m_bCrossMax = defaultCrossMax(); m_bCrossMin = defaultCrossMin(); m_bReverseOrder = defaultReverseOrder(); m_dIntersection = getDefaultIntersection(); m_bAutoIntersection = defaultAutoIntersection(); }
  /**
   * Does nothing when the size is unchanged. Shrinking just truncates. Growing puts a new CellValue only
   * into empty slots, so every slot in a grown range is non-null afterwards.
   */
  void resizeLevel(SparseArray p_levelArray, int p_iSize) { int iOriginalSize = p_levelArray.getSize(); if (iOriginalSize != p_iSize) { p_levelArray.setSize(p_iSize, false); for (int i =  iOriginalSize; i < p_iSize; i++) { if (p_levelArray.getObject(i) == null) { CellValue val = new CellValue(); p_levelArray.setObject(i, val); } } } }
  void setDataDirty(boolean p_bInvalidate) { axisData.invalidateFormat(p_bInvalidate); }
  boolean isValidLevel(int p_iLevel) { return true; }
  public abstract void validate();
  /** Formats the value at the given level and index, using the axis labels' value format
   * or, when the format is linked, the format of a value. */
  FormattedNumberBuffer valueToBufferWithFormat(int p_iDim, int p_iIndex, FormattedNumberBuffer p_nbr)
  {
    FormatFlag formatFlag = null;
    // The value is read through getValueAt, which subclasses can override. formatFlag stays null
    // when the value is missing, so formatValueInto then gets no format.
    CellValue val = getValueAt(p_iDim, p_iIndex);
    if (val != null)
    {
      LabelBase axisLabels = axisData.m_labels;
      int iValueCount = getValueCount();
      // A linked format comes from the last value of the main level, whatever p_iIndex is: with 5
      // values it is the format at index 4.
      if (axisLabels.m_bValueFormatLinked)
        formatFlag = getFormatForValue(iValueCount - 1);
      else
        formatFlag = axisLabels.m_valueFormat;
    }
    return getChart().formatValueInto(val, formatFlag, p_nbr);
  }
  /**
   * Null-safe through getValue; getFormatForIndex below does the same read through getLevelValue,
   * without the level check.
   */
  FormatFlag getFormatForValue(int p_iIndex) { CellValue val = getValue(0, p_iIndex); return val == null ? null : val.getValueFormat(); }
  /**
   * Category centers are one-based: index 0 centers at 1.0 and index 2 at 3.0.
   */
  double getCategoryCenter(int p_iIndex) { return p_iIndex + 1; }
  int toLayoutIndex(int p_iIndex) { return p_iIndex; }
  CellValue getValueAt(int p_iDim, int p_iIndex) { return getValue(p_iDim, p_iIndex); }
  /**
   * Reads through getLevelValue and passes no format, so the level must exist.
   */
  FormattedNumberBuffer valueToBuffer(int p_iDim, int p_iIndex, FormattedNumberBuffer p_nbr) { return getChart().formatValueInto(getLevelValue(p_iDim, p_iIndex), null, p_nbr); }
  protected AbstractScale(AbstractScale p_scale, CopyInfo p_copier) { super(p_scale, p_copier); }
  /**
   * Settings are copied first, then super.copy runs. Last, axisData is replaced by the copier's
   * destination copy of the source axis, so the copy is bound to the copied axis rather than to
   * the source's.
   */
  public void copy(CopySource p_source, CopyInfo p_copier) { AbstractScale source = (AbstractScale)p_source; m_bCrossMax = source.m_bCrossMax; m_bCrossMin = source.m_bCrossMin; m_bReverseOrder = source.m_bReverseOrder; m_dIntersection = source.m_dIntersection; m_bAutoIntersection = source.m_bAutoIntersection; super.copy(p_source, p_copier); axisData = (Axis3)CopyUtil.getDstCopy(source.axisData, p_copier); }
  /**
   * This base cannot create instances for copying: newInstance always throws here.
   */
  public CopyableContainer newInstance(CopyInfo p_copier) { throw new UnsupportedOperationException(); }
  boolean defaultAutoIntersection() { return true; }
  boolean defaultCrossMax() { return false; }
  boolean defaultCrossMin() { return false; }
  /**
   * Unlike the other defaults, reverse order depends on axisData rather than on a constant.
   */
  boolean defaultReverseOrder() { return axisData.getDefaultScaleReverseOrder(); }
  int getDefaultIntersection() { return 0; }
  public abstract int getTickCountForLayout(boolean p_bMinor);
  /**
   * Casts the level straight from getLevel, so a missing level fails here instead of yielding
   * null.
   */
  CellValue getLevelValue(int p_iLevel, int p_iIndex) { return (CellValue) getLevel(p_iLevel).getObject(p_iIndex); }
  /**
   * Uses the main level's value count: with values at indexes 0 to 4 it reads index 4 of level 0.
   */
  CellValue getLastValue() { return getValueAt(0, getValueCount() - 1); }
  boolean isValidIntersection(double p_d) { return true; }
  public short getBaseUnit() throws LocalizedException { return (short) throwF1InvalidObjectTypeInt(); }
  public int getBaseUnitInterval() throws LocalizedException { return throwF1InvalidObjectTypeInt(); }
  public int getLabelFrequency() throws LocalizedException { return throwF1InvalidObjectTypeInt(); }
  public int getMajorDivisions() throws LocalizedException { return throwF1InvalidObjectTypeInt(); }
  /**
   * Double-valued properties reuse the int thrower, widened to double.
   */
  public double getMajorUnit() throws LocalizedException { return throwF1InvalidObjectTypeInt(); }
  public int getMajorUnitInterval() throws LocalizedException { return throwF1InvalidObjectTypeInt(); }
  public short getMajorUnitType() throws LocalizedException { return (short) throwF1InvalidObjectTypeInt(); }
  public double getMaximum() throws LocalizedException { return throwF1InvalidObjectTypeInt(); }
  public double getMinimum() throws LocalizedException { return throwF1InvalidObjectTypeInt(); }
  public double getMinorUnit() throws LocalizedException { return throwF1InvalidObjectTypeInt(); }
  public int getMinorUnitInterval() throws LocalizedException { return throwF1InvalidObjectTypeInt(); }
  public short getMinorUnitType() throws LocalizedException { return (short) throwF1InvalidObjectTypeInt(); }
  public int getMinorDivisions() throws LocalizedException { return throwF1InvalidObjectTypeInt(); }
  public int getTickFrequency() throws LocalizedException { return throwF1InvalidObjectTypeInt(); }
  public abstract int getTickIndexFromLayoutIndex(int p_iIndex, boolean p_bMinor);
  public abstract short  getType();
  public boolean isAutomatic() throws LocalizedException { return throwF1InvalidObjectTypeBool(); }
  public boolean isAutoLabelFrequency() throws LocalizedException { return throwF1InvalidObjectTypeBool(); }
  public boolean isAutoMajorUnit() throws LocalizedException { return throwF1InvalidObjectTypeBool(); }
  public boolean isAutoMaximum() throws LocalizedException { return throwF1InvalidObjectTypeBool(); }
  public boolean isAutoMinimum() throws LocalizedException { return throwF1InvalidObjectTypeBool(); }
  public boolean isAutoMinorUnit() throws LocalizedException { return throwF1InvalidObjectTypeBool(); }
  public boolean isAutoBaseUnit() throws LocalizedException { return throwF1InvalidObjectTypeBool(); }
  public boolean isLogarithmic() throws LocalizedException { return throwF1InvalidObjectTypeBool(); }
  public void setAutomatic(boolean p_b) throws LocalizedException { throwF1InvalidObjectType(); }
  public void setAutoMajorUnit(boolean p_b) throws LocalizedException { throwF1InvalidObjectType(); }
  public void setAutoMaximum(boolean p_b) throws LocalizedException { throwF1InvalidObjectType(); }
  public void setAutoMinimum(boolean p_b) throws LocalizedException { throwF1InvalidObjectType(); }
  public void setAutoMinorUnit(boolean p_b) throws LocalizedException { throwF1InvalidObjectType(); }
  public void setAutoBaseUnit(boolean p_b) throws LocalizedException { throwF1InvalidObjectType(); }
  public void setBaseUnitAndInterval(short p_iType, int p_iInterval) throws LocalizedException { throwF1InvalidObjectType(); }
  public void setLabelFrequency(int p_iN) throws LocalizedException { throwF1InvalidObjectType(); }
  public void setLabelFrequency(int p_iN, boolean p_bRepackBiff) throws LocalizedException { throwF1InvalidObjectType(); }
  public void setLogarithmic(boolean p_b) throws LocalizedException { throwF1InvalidObjectType(); }
  public void setMajorDivisions(int p_i) throws LocalizedException { throwF1InvalidObjectType(); }
  public void setMajorUnit(double p_d) throws LocalizedException { throwF1InvalidObjectType(); }
  public void setMajorUnitAndInterval(short p_type, int p_interval) throws LocalizedException { throwF1InvalidObjectType(); }
  public void setMinAndMax(double p_dMin, double p_dMax) throws LocalizedException { throwF1InvalidObjectType(); }
  public void setMinorDivisions(int p_i) throws LocalizedException { throwF1InvalidObjectType(); }
  public void setMinorUnit(double p_d) throws LocalizedException { throwF1InvalidObjectType(); }
  public void setMinorUnitAndInterval(short p_type, int p_interval) throws LocalizedException { throwF1InvalidObjectType(); }
  public void setTickFrequency(int p_iN) throws LocalizedException { throwF1InvalidObjectType(); }
  /**
   * The chart, owner, data model and layout below are all reached through axisData; getLayout goes
   * one step further, through the data model's ChartImpl.
   */
  final ChartImpl getChart() { return axisData.getChart(); }
  short getChartType2() { return getChart().getChartType(); }
  final ChartDataSource getOwner() { return axisData.getAxisDataSource(); }
  LockGroup getGroup2() { return getChart().getGroup(); }
  double getDefaultMax() { return Double.MAX_VALUE; }
  double getDefaultMin() { return Double.MAX_VALUE; }
  FormatFlag getFormatForIndex(int p_iIndex) { CellValue val = getLevelValue(0, p_iIndex); return val == null ? null : val.getValueFormat(); }
  final PlotGroupContainer getDataModel() { return axisData.owner; }
  final ChartImpl2 getLayout() { return getDataModel().getChartImpl(); }
  void setLayoutDirty(boolean p_) { axisData.invalidateAxis(p_); }
  boolean usesPolarAxes() { return getChart().usesAxesPolar(); }
  /**
   * With no levels the count is 0; otherwise it is the main level's size, for example 7 for a main
   * level of 7 slots.
   */
  int computeValueCount() { return getLevelCount() <= 0 ? 0 : getMainLevel().getSize(); }
  /**
   * Hands levels, the CellValue class and the new size to setArrayOfArrays, loading the class on
   * first use and caching it in cellValueClass.
   */
  void resizeLevels(int p_iNewSize) { setArrayOfArrays(levels, cellValueClass != null ? cellValueClass : (cellValueClass = loadClass("app.binary.CellValue")), p_iNewSize); }
  public String toString() { return super.toString(); }
  /**
   * A missing class surfaces as NoClassDefFoundError, with the ClassNotFoundException attached as
   * its cause.
   */
  static Class loadClass(String p_sClassName) { try { return Class.forName(p_sClassName); } catch (ClassNotFoundException e) { throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e); } }
  Axis3 axisData;
  /**
   * Built at construction from the SparseArray class, which is loaded once and then kept in
   * sparseArrayClass.
   */
  private SparseArray levels = new SparseArray(sparseArrayClass != null ? sparseArrayClass : (sparseArrayClass = loadClass("app.binary.SparseArray")));
  /**
   * Static caches filled by the first loadClass call and shared by every scale.
   */
  static Class sparseArrayClass, cellValueClass;
  /**
   * These five public settings are the ones that init, copy and initDefaults move together.
   */
  public boolean m_bAutoIntersection;
  public double m_dIntersection;
  public boolean m_bCrossMax;
  public boolean m_bCrossMin;
  public boolean m_bReverseOrder;
}
