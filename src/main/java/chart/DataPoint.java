/*
 * Describes one plotted value of a series: its own index and its series index, its y value, its
 * formatted x and value text, and visual parts such as the backdrop, data label, marker and
 * format. Explosion has two setters, one direct and one fed from layout, each with a matching
 * getter.
 */
package chart;

import app.binary.FormattedNumberBuffer;
import app.binary.LocalizedException;

public interface DataPoint {

   boolean doInvertNegative();

   int getAutoIndex();

   int getAutoLineWidth();

   int getAutoMarkerIndex();

   int getAutoPaletteIndex();

   BackDrop getBackDrop();

   DataLabel3 getDataLabel();

   DataPointFormat getFormat() throws LocalizedException;

   int getExplosion();

   int getExplosionForLayout();

   int getIndex();

   FormattedNumberBuffer getLegendBuffer(FormattedNumberBuffer buffer);

   MarkerFormat2 getMarker();

   String getName();

   ChartGroup getPlotGroup();

   PlotValue getPlotValue();

   int getSeriesIndex();

   short getSeriesType();

   double getYValue();

   double getYValueAbsolute();

   boolean isColumnOrBar();

   boolean isInvertNegative();

   boolean isInterpolatedPlotValue();

   boolean isPlottable();

   boolean isSecondaryValue();

   void setExplosion(int explosion);

   void setExplosionFromLayout(int explosion);

   void setInvertNegative(boolean invert);

   /**
    * Format access on a point declares LocalizedException both when reading and when writing.
    */
   void setFormat(DataPointFormat format) throws LocalizedException;

   FormattedNumberBuffer xValueToBuffer(FormattedNumberBuffer buffer);

   FormattedNumberBuffer valueToBuffer(FormattedNumberBuffer buffer);
}
