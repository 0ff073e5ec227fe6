/*
 * Represents a selected data point in a series. Most selection operations are forwarded to the
 * SeriesPoints and format and value calls go to the DataPoint, while a PointDataLabel is kept
 * pointed at the point's data label.
 */
package chart;

import app.paint.Region;
import app.binary.LocalizedException;

public class DataPointSelection implements ChartSelection
{
  /**
   * The series may return no label object, which is why setDataPoint checks dataLabel for null.
   */
  public DataPointSelection(SeriesPoints p_series) { m_seriesInfo = p_series; dataLabel = m_seriesInfo.createDataPointLabelInfo(this); }
  /** index of the selected data point within the series, -1 if it is not found */
  int getPointIndex() { return m_seriesInfo.getPointInfoArray().find(this); }
  void setDataPoint(DataPoint p_point, boolean p_bLoading) { m_dataPoint = p_point; if (dataLabel != null) dataLabel.setDataLabel(m_dataPoint.getDataLabel(), p_bLoading); }

  public Draggable createSelectionDraggable(Selection p_selection) { return m_seriesInfo.createSelectionDraggable(p_selection, this); }
  public void delete() { m_seriesInfo.delete(); }
  /**
   * The region is left untouched when the point is not in the series' point array.
   */
  public void getSelectionRgn(Region p_rgn) { int iPoint = getPointIndex(); if (iPoint != -1) m_seriesInfo.getSelectionRgn4DataPoint(p_rgn, iPoint); }
  /**
   * Writes the point index into slot 1 before the series fills its own entries, so the array needs
   * at least two slots.
   */
  public void getAPISelectionParams(int[] p_rgIndexes) { p_rgIndexes[1] = m_dataPoint.getIndex(); m_seriesInfo.getAPISelectionParams(p_rgIndexes); }
  public DataPointFormat getSelectedFormat() throws LocalizedException { return m_dataPoint.getFormat(); }
  public Object getSelectedItem() { return m_dataPoint; }
  public String getSelectedTip() { return buildSelectedTip(true); }
  public short getSelectedType() { return 11; }
  public boolean isSelectionDraggable() { return m_seriesInfo.isDataPointSelectionDraggable(); }
  public boolean isSelectionPaintable() { return true; }
  public void setSelectedFormat(DataPointFormat p_format) throws LocalizedException { m_dataPoint.setFormat(p_format); }
  /**
   * The point number is one-based, so index 4 appears as 5; the formatted value is added only when
   * p_bAddValue is set.
   */
  String buildSelectedTip(boolean p_bAddValue) { ChartContext2 pc = m_seriesInfo.m_painter; String sName = pc.formatRscString(1073741825, m_seriesInfo.getSelectedTip(), String.valueOf(m_dataPoint.getIndex() + 1)); if (p_bAddValue) { sName = pc.formatRscString(1073741826, sName, m_dataPoint.valueToBuffer(pc.getGlobalBuffer()).toString()); } return sName; }
  /* --- Members */
  public DataPoint m_dataPoint;
  public SeriesPoints m_seriesInfo;
  DataPointSelection() { dataLabel = new PointDataLabel(); }
  /**
   * Needs a non-null dataLabel and p_point; the no-argument constructor above supplies the label.
   */
  void setSeriesAndPoint(SeriesPoints p_series, DataPoint p_point) { m_seriesInfo = p_series; m_dataPoint = p_point; dataLabel.setDataPoint(this, m_dataPoint.getDataLabel()); }
  PointDataLabel dataLabel;
  }
