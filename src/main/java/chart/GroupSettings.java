/*
 * Declares the layout settings of a series group: gap ratios, BopPop split and size settings,
 * bubble size, doughnut percent and start angle. It also covers stacking and percent modes, pie
 * weighting, line and bar visibility, vary-colors, error bars and trend lines, and the series
 * display order.
 */
package chart;

import app.binary.LocalizedException;

/** series group layout settings */
public interface GroupSettings
{
  /**
   * The display order is passed in and returned as a plain int array.
   */
  int[] getDisplayOrder();
  int getStartAngle();
  int getBarGapRatio();
  int getBopPopGapRatio();
  int getBopPopSizePercent();
  int getBopPopSplitPercent();
  int getBopPopSplitPosition();
  int getBubbleSize();
  int getDoughnutPercent();
  int getXGapRatio();
  short getBopPopSplitType();
  double getBopPopSplitValue();
  boolean isBopPopAutoSplit();
  /** whether a series uses a custom split.
    * @param p_iSeries the series
    * @return true if the series is custom split
    * @throws LocalizedException */
  boolean isBopPopSplitCustom(int p_iSeries) throws LocalizedException;
  boolean isBopPopTypeBar();
  boolean isDropLinesVisible();
  boolean isHighLowLinesVisible();
  boolean isOpenCloseBarsVisible();
  boolean isPercent();
  boolean isPiesWeighted();
  boolean isRadarCategoryLabelsVisible();
  boolean isSeriesLinesVisible();
  /**
   * Among the uses queries, only this one takes an argument.
   */
  boolean usesErrorBars(boolean p_bPartOutOfGroup);
  boolean isStacked();
  boolean usesTrendLines();
  boolean isVaryColors();
  boolean usesVaryColors();
  /**
   * Setters taking an int or short declare LocalizedException. Those taking only a boolean, the
   * double split value or the order array declare none, so callers handle failures only for the
   * former.
   */
  void setBarGapRatio(int p_iWidth) throws LocalizedException;
  void setBopPopGapRatio(int p_iWidth) throws LocalizedException;
  void setBopPopSizePercent(int p_iSize) throws LocalizedException;
  void setBopPopSplitCustom(int p_iSeries, boolean p_bSplit) throws LocalizedException;
  void setBopPopSplitPercent(int p_i) throws LocalizedException;
  /**
   * The only setter here with a repack flag, like the two-argument setLabelFrequency of
   * AbstractScale.
   */
  void setBopPopSplitPosition(int p_i, boolean p_bRepackBiff) throws LocalizedException;
  void setBopPopSplitType(short p_sValue) throws LocalizedException;
  void setBopPopSplitValue(double p_dValue);
  void setBopPopTypeBar(boolean p_bBar);
  void setBubbleSize(int p_i) throws LocalizedException;
  void setDisplayOrder(int[] p_iOrder);
  void setDoughnutPercent(int p_i) throws LocalizedException;
  void setDropLinesVisible(boolean p_b);
  void setPercent(boolean p_bPercent);
  void setPiesWeighted(boolean p_bWeighted);
  void setHighLowLinesVisible(boolean p_b);
  void setOpenCloseBarsVisible(boolean p_b);
  void setRadarCategoryLabelsVisible(boolean p_b);
  void setSeriesLinesVisible(boolean p_b);
  void setStacked(boolean p_bStacked);
  void setStartAngle(int p_iDeg) throws LocalizedException;
  void setVaryColors(boolean p_bVaryColors);
  void setXGapRatio(int p_iWidth) throws LocalizedException;

}
