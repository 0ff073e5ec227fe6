/*
 * Declares what an axis exposes: its scale, labels, grids, ticks, title and axis lines, plus
 * length ratio, adjacency and scale type.
 */
package chart;

import app.binary.LocalizedException;

public interface Axis2 extends StyledItem
{
  int getAxisLineCount();
  PlottablePoint getAxisLine(int p_iIndex);
  int getIndex();
  Label getLabels();
  /**
   * The plain getters may throw LocalizedException; their ForLayout counterparts declare no
   * exception.
   */
  int getLengthRatio() throws LocalizedException;
  int getLengthRatioForLayout();
  StyledItem getMajorGrid();
  TickFormat getMajorTick();
  StyledItem getMinorGrid();
  TickFormat getMinorTick();
  Axis getScale();
  short getScaleType();
  ChartTitle getTitle();

  short getType();
  boolean isShowAdjacent() throws LocalizedException;
  boolean isShowAdjacentForLayout();
  boolean isValueScale();
  boolean isVertical();
  public boolean doStockOptions();
  void setLengthRatio(int p_iRatio) throws LocalizedException;
  void setScaleType(short p_sType) throws LocalizedException;
  void setShowAdjacent(boolean p_bAdjacent) throws LocalizedException;
  }
