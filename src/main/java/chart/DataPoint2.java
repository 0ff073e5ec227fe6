/*
 * Contract for a styled chart data point: reading its series, position, source, type and plotted
 * value, the tee-top display settings, and setters that may reject input by throwing
 * LocalizedException.
 */
package chart;

import app.binary.LocalizedException;

public interface DataPoint2 extends StyledItem {

   public Series getSeries();

   public int getSeriesIndex();

   public short getSource();

   public PlotValues getPlotValues();

   public double getValue();

   public int getIndex();

   public boolean isXDirection();

   public boolean isYDirection();

   public boolean isTeeTop();

   public void setTeeTop(boolean teeTop);

   public int getTeeTopSize();

   public short getType();

   public void setSource(short source) throws LocalizedException;

   public void setValue(double value) throws LocalizedException;
}
