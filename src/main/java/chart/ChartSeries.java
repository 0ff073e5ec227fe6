/*
 * Holds the line formatting and plot state for one legend-style item tied to an Axis3 owner, and
 * reaches the chart and legend through that owner. The plot value comes from a stored cell and
 * reads as 0.0 unless that cell is a number. resetLine returns the line style, renderer, text
 * buffer, plot value and layering flag to their starting state. Shared copying is not supported.
 */
package chart;

import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.FormattedNumberBuffer;

public class ChartSeries extends LineFormatItem implements PlottablePoint {

   /**
    * Route to the chart: getChart and getLegend both go through this axis.
    */
   private Axis3 owner;

   private CellValue plotValue;

   private boolean behindPoints;

   private CharBuffer charBuffer;

    /**
     * Created in the constructor with this item as its target, and cleared again by resetLine.
     */
    LegendKeyFormat renderer;

   ChartSeries(Axis3 axis3) {
      owner = axis3;
      charBuffer = new CharBuffer();
      renderer = new LegendKeyFormat(this);
   }

   /**
    * Both shared-copy entry points throw, so this item cannot take part in container copying.
    */
   public CopyableContainer sharedNewInstance(CopyInfo copyinfo) {
      throw new UnsupportedOperationException();
   }

   public void sharedCopy(CopySource copysource, CopyInfo copyinfo) {
      throw new UnsupportedOperationException();
   }

   public int getAutoLineWidth() {
      return 15;
   }

   public int getAutoPaletteIndex() {
      return 0;
   }

   /**
    * A null cell or one that is not a number both yield 0.0.
    */
   public double getPlotValue() {
      return ((plotValue != null) && plotValue.isNumber()) ? plotValue.getNumber() : 0.0;
   }

   public boolean isBehindPoints() {
      return behindPoints;
   }

   ChartImpl getChart() {
      return owner.getChart();
   }

   final Legend getLegend() {
      return this.getChart().m_legend;
   }

   /**
    * Initialises the caller's buffer from this item's own character buffer and returns that same
    * buffer so the call can be chained.
    */
   FormattedNumberBuffer applyChart(FormattedNumberBuffer abstractformattednumberbuffer) {
      abstractformattednumberbuffer.init(charBuffer);
      return abstractformattednumberbuffer;
   }

   void resetLine() {
      m_line.resetStyle(false);
      renderer.reset();
      charBuffer.clear();
      plotValue = null;
      // After a reset the item draws behind the points until this is changed again.
      behindPoints = true;
   }

   void onChanged() {
   }
}
