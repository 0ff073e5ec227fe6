/*
 * Holds a chart's editable data in memory: a list of ValueSeries, category (x) values, per-axis
 * value arrays, series names, and the chart and axis titles. Most methods take an axis type, where
 * 0 selects the x values and category title, 1 selects the value array and title at axisIndex, and
 * 2 selects the series names and the other title. Setters grow the arrays before storing, and most
 * changes end in invalidate, which asks the host's chart to invalidate its data. Reading a series
 * through getSeriesData also grows the series list, so even getters can add series and invalidate.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.CellValue;
import app.binary.SharedCopyable;
import app.binary.SparseArray;

public class ChartData extends SharedCopyable implements ChartDataSource {

  private SparseArray seriesList;
  private SparseArray xValues;
  private SparseArray seriesNames;
  private SparseArray valueArrays;
  private SparseArray axisTitles;
  private CellValue titleValue;
  private CellValue categoryAxisTitle;
  private CellValue otherAxisTitle;
  private ChartHost host;
  // Element classes, resolved by name on first use.
  static Class seriesDataClass;
  static Class valueClass;
  static Class arrayClass;

  public ChartData(ChartHost host) {
    this.host = host;
    // The ternaries load each element class by name once and cache it in the static field, so
    // later constructions reuse it; a missing class surfaces as NoClassDefFoundError from
    // loadClass.
    this.seriesList = new SparseArray(seriesDataClass == null ? (seriesDataClass = loadClass("chart.ValueSeries")) : seriesDataClass);
    this.xValues = new SparseArray(valueClass == null ? (valueClass = loadClass("app.binary.CellValue")) : valueClass);
    this.seriesNames = new SparseArray(valueClass == null ? (valueClass = loadClass("app.binary.CellValue")) : valueClass);
    this.valueArrays = new SparseArray(arrayClass == null ? (arrayClass = loadClass("app.binary.SparseArray")) : arrayClass);
    this.axisTitles = new SparseArray(valueClass == null ? (valueClass = loadClass("app.binary.CellValue")) : valueClass);
  }

  public CopyableContainer sharedNewInstance(CopyInfo info) {
    throw new UnsupportedOperationException();
  }

  /**
   * Each array and title is cloned through CopyUtil with the same CopyInfo. Then the superclass
   * copies its own state. The host is mapped last to its destination copy through getDstCopy, so
   * the copy refers to the copied host and not to the source's host.
   */
  public void sharedCopy(CopySource source, CopyInfo info) {
    ChartData other = (ChartData) source;
    this.seriesList = (SparseArray) CopyUtil.clone(other.seriesList, info);
    this.xValues = (SparseArray) CopyUtil.clone(other.xValues, info);
    this.valueArrays = (SparseArray) CopyUtil.clone(other.valueArrays, info);
    this.seriesNames = (SparseArray) CopyUtil.clone(other.seriesNames, info);
    this.axisTitles = (SparseArray) CopyUtil.clone(other.axisTitles, info);
    this.titleValue = (CellValue) CopyUtil.clone(other.titleValue, info);
    this.categoryAxisTitle = (CellValue) CopyUtil.clone(other.categoryAxisTitle, info);
    this.otherAxisTitle = (CellValue) CopyUtil.clone(other.otherAxisTitle, info);
    super.sharedCopy(source, info);
    this.host = (ChartHost) CopyUtil.getDstCopy(other.host, info);
  }

  /**
   * Empties every array and title but does not call invalidate, so the chart is not told about the
   * change.
   */
  public void clear() {
    this.seriesList.clear();
    this.xValues.clear();
    this.valueArrays.clear();
    this.seriesNames.clear();
    this.axisTitles.clear();
    this.titleValue = null;
    this.categoryAxisTitle = null;
    this.otherAxisTitle = null;
  }

  public void deleteAxisTitle(short axisType, int axisIndex) {
    this.setAxisTitleValue(axisType, axisIndex, null);
  }

  /**
   * After the slot is removed and the list shrunk, the plot is told to drop the series with the
   * same index, and the chart is invalidated.
   */
  public void deleteSeries(int series) {
    this.seriesList.delete(series, 1);
    this.seriesList.shrink();
    this.getChart().m_plot.removeSeriesFromID(series);
    this.invalidate();
  }

  public void deleteTitle() {
    this.setTitleValue(null);
  }

  /**
   * Fills result with rows, each a CellValue array holding the same first size source entries, and
   * returns result. For type 0 with an x-value scale, 3 x values give one row of 3; otherwise one
   * row sized by the chart's category display count is produced. For type 1 a missing value array
   * gives size 0 and so zero rows, and fillValues never reads the null source. Type 2 gives one
   * row sized by the series count, not by the number of names. Other types leave result unchanged.
   */
  public SparseArray getAxisScaleValues(short axisType, int axisIndex, SparseArray result) {
    int size;
    SparseArray values;
    switch (axisType) {
      case 0:
        int rowCount;
        if (this.getChart().isXValueScale()) {
          size = this.xValues.getSize();
          rowCount = size <= 0 ? 0 : 1;
        } else {
          size = this.getChart().getCategoryDisplayValueCount();
          rowCount = 1;
        }

        this.fillValues(result, this.xValues, rowCount, size);
        break;
      case 1:
        values = (SparseArray) this.valueArrays.getObject(axisIndex);
        size = values != null ? values.getSize() : 0;
        this.fillValues(result, values, size <= 0 ? 0 : 1, size);
        break;
      case 2:
        int seriesCount = this.getSeriesCount();
        this.fillValues(result, this.seriesNames, 1, seriesCount);
        break;
    }

    return result;
  }

  /**
   * Type 1 reads axisTitles without growing it; types other than 0, 1 and 2 yield null.
   */
  public CellValue getAxisTitleValue(short axisType, int axisIndex) {
    switch (axisType) {
      case 0:
        return this.categoryAxisTitle;
      case 1:
        return (CellValue) this.axisTitles.getObject(axisIndex);
      case 2:
        return this.otherAxisTitle;
      default:
        return null;
    }
  }

  public CellValue getDataPointValue(int series, int point, int component) {
    return this.getSeriesData(series).getDataPointValue(point, component);
  }

  public int getDataPointCount(int series) {
    return this.getSeriesData(series).getDataPointCount();
  }

  public int getSeriesCount() {
    return this.seriesList.getSize();
  }

  public CellValue getSeriesNameValue(int series) {
    return this.getSeriesData(series).getName();
  }

  public CellValue getTitleValue() {
    return this.titleValue;
  }

  public boolean isDataSettable() {
    return true;
  }

  public boolean isDataSeriesVisible(int series) {
    return true;
  }

  /**
   * Before storing, the target array is grown to index + 1 when too short. For example, index 4 on
   * a 2-entry xValues resizes it to 5. Growing invalidates once, and the store invalidates again;
   * any axis type, even an unknown one, ends in invalidate.
   */
  public void setAxisScaleValue(short axisType, int axisIndex, int subIndex, int index, CellValue value) {
    switch (axisType) {
      case 0:
        if (index >= this.xValues.getSize()) {
          this.setAxisScaleValueCount(axisType, axisIndex, index + 1);
        }

        this.xValues.setObject(index, value);
        break;
      case 1:
        SparseArray values = this.getValueArray(axisIndex);
        if (index >= values.getSize()) {
          this.setAxisScaleValueCount(axisType, axisIndex, index + 1);
        }

        values.setObject(index, value);
        break;
      case 2:
        if (index >= this.seriesNames.getSize()) {
          this.setAxisScaleValueCount(axisType, axisIndex, index + 1);
        }

        this.seriesNames.setObject(index, value);
    }

    this.invalidate();
  }

  /**
   * Type 1 goes through getValueArray, so an array for axisIndex is created if none exists.
   */
  public void setAxisScaleValueCount(short axisType, int axisIndex, int count) {
    switch (axisType) {
      case 0:
        this.xValues.setSize(count, true);
        break;
      case 1:
        this.getValueArray(axisIndex).setSize(count, true);
        break;
      case 2:
        this.seriesNames.setSize(count, true);
    }

    this.invalidate();
  }

  /**
   * Type 1 grows axisTitles to axisIndex + 1 first; a null title clears the slot, which is how
   * deleteAxisTitle works.
   */
  public void setAxisTitleValue(short axisType, int axisIndex, CellValue title) {
    switch (axisType) {
      case 0:
        this.categoryAxisTitle = title;
        break;
      case 1:
        if (axisIndex >= this.axisTitles.getSize()) {
          this.axisTitles.setSize(axisIndex + 1, true);
        }

        this.axisTitles.setObject(axisIndex, title);
        break;
      case 2:
        this.otherAxisTitle = title;
    }

    this.invalidate();
  }

  /**
   * Like the other per-series delegates, this goes through getSeriesData, so an index past the end
   * first creates the missing series.
   */
  public void setDataPointCount(int series, int count) {
    this.getSeriesData(series).setDataPointCount(count);
  }

  public void setDataPointValue(int series, int point, int component, CellValue value) {
    this.getSeriesData(series).setDataPointValue(point, component, value);
  }

  /**
   * New slots get a fresh ValueSeries and shrinking truncates. Invalidation happens only when the count
   * changes.
   */
  public void setSeriesCount(int count) {
    int oldCount = this.getSeriesCount();
    if (oldCount != count) {
      this.seriesList.setSize(count, true);

      // The loop runs only when growing; going from 2 to 5 creates ValueSeries at slots 2, 3 and
      // 4.
      for (int index = oldCount; index < count; ++index) {
        this.seriesList.setObject(index, new ValueSeries(this));
      }

      this.invalidate();
    }

  }

  public void setSeriesNameValue(int series, CellValue name) {
    this.getSeriesData(series).setName(name);
  }

  public void setTitleValue(CellValue title) {
    this.titleValue = title;
    this.invalidate();
  }

  public void validateData() {
  }

  void invalidate() {
    this.getChart().invalidateData();
  }

  private ChartImpl getChart() {
    return this.host.getChart();
  }

  /**
   * Prepares target through setArrayOfArrays to hold rowCount CellValue rows, then sizes each row
   * to size and copies source entries 0 to size - 1 into it.
   */
  private void fillValues(SparseArray target, SparseArray source, int rowCount, int size) {
    this.setArrayOfArrays(target, valueClass == null ? (valueClass = loadClass("app.binary.CellValue")) : valueClass, rowCount);

    for (int row = 0; row < rowCount; ++row) {
      SparseArray rowValues = (SparseArray) target.getObject(row);
      rowValues.setSize(size, true);

      for (int index = 0; index < size; ++index) {
        rowValues.setObject(index, source.getObject(index));
      }
    }

  }

  // Grows the series list on demand.
  private ValueSeries getSeriesData(int series) {
    // Asking for series 7 when 3 exist calls setSeriesCount(8), which creates series 3 to 7 and
    // invalidates the chart before the lookup.
    if (series >= this.getSeriesCount()) {
      this.setSeriesCount(series + 1);
    }

    return (ValueSeries) this.seriesList.getObject(series);
  }

  private SparseArray getValueArray(int axisIndex) {
    // Only the slot at axisIndex gets a new array, and only when it is empty.
    if (axisIndex >= this.valueArrays.getSize()) {
      this.valueArrays.setSize(axisIndex + 1, true);
    }
    if (this.valueArrays.getObject(axisIndex) == null) {
      this.valueArrays.setObject(axisIndex, new SparseArray(valueClass == null ? (valueClass = loadClass("app.binary.CellValue")) : valueClass));
    }

    return (SparseArray) this.valueArrays.getObject(axisIndex);
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // The ClassNotFoundException is kept as the cause of the thrown NoClassDefFoundError.
      throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e);
    }
  }
}
