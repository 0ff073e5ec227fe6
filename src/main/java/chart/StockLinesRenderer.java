/*
 * Draws the drop lines, high-low lines and up/down bars for the type-1 line series on one axis
 * layout. updateVisibility collects those series, decides which decorations show and sizes their
 * segment arrays. layoutStockBars then computes per-point coordinates, and paint draws or
 * hit-tests them under a clip to the axis group bounds. The has* flags are set only in
 * updateVisibility, so it must run before layout and paint.
 */
package chart;

import app.binary.ObjectArray;
import app.paint.Bounds;
import app.paint.DrawContext;

class StockLinesRenderer {
   private AxisLayout seriesGroup;
   private SegmentSelection dropLines;
   private SegmentSelection highLowLines;
   private RectangleSelection upBars;
   private RectangleSelection downBars;
   private boolean hasDropLines;
   private boolean hasHighLowLines;
   private boolean hasUpDownBars;
   /**
    * The type-1 series scaled by this axis layout, filled by collectSeries and emptied when
    * nothing is shown.
    */
   private ObjectArray lineSeries;
   static Class lineSeriesInfoClass;

   StockLinesRenderer(AxisLayout axisLayout) {
      this.seriesGroup = axisLayout;
      // The class object is looked up on first construction and cached in the static field.
      this.lineSeries = new ObjectArray(lineSeriesInfoClass == null ? (lineSeriesInfoClass = loadClass("chart.PlotBase")) : lineSeriesInfoClass);
      this.dropLines = new SegmentSelection(this.seriesGroup.m_painter, 1073741839, (short)16, true, false);
      this.highLowLines = new SegmentSelection(this.seriesGroup.m_painter, 1073741841, (short)14, true, false);
      // Up and down bars are both built on this renderer.
      this.upBars = new RectangleSelection(this, (short)17);
      this.downBars = new RectangleSelection(this, (short)18);
   }

   void paint(DrawContext context, SelectionState state) {
      if (this.hasAnyStockLines()) {
         // The clip is saved and narrowed to the bounds before drawing and restored after; both
         // steps are skipped for a null context.
         this.saveAndApplyClip(context);
         if (this.hasDropLines) {
            this.dropLines.paintOrHitTest(context, state);
         }

         if (this.hasHighLowLines) {
            this.highLowLines.paintOrHitTest(context, state);
         }

         if (this.hasUpDownBars) {
            this.upBars.paintOrHitTest(context, state);
            this.downBars.paintOrHitTest(context, state);
         }

         this.restoreClipState(context);
      }

   }

   ChartContext2 getPainter() {
      return this.seriesGroup.m_painter;
   }

   ChartGroup getStockPlotGroup() {
      return this.firstLineSeries().getPlotGroup();
   }

   void updateVisibility() {
      // All flags are cleared first, so decorations disappear when stock options are off or no
      // series qualifies.
      this.hasDropLines = this.hasHighLowLines = this.hasUpDownBars = false;
      if (this.seriesGroup.m_axis.doStockOptions()) {
         this.collectSeries();
         int seriesCount = this.getLineSeriesCount();
         if (seriesCount > 0) {
            ChartGroup group = this.getStockPlotGroup();
            StyledItem stockDropLines = group.getStockDropLines();
            StyledItem stockHighLowLines = group.getStockHighLowLines();
            BackDrop stockUpBars = group.getStockUpBars();
            BackDrop stockDownBars = group.getStockDownBars();
            this.dropLines.setItem(stockDropLines);
            this.highLowLines.setItem(stockHighLowLines);
            this.upBars.setItem(stockUpBars);
            this.downBars.setItem(stockDownBars);
            int pointCount = this.getPointCount();
            // Drop lines need one series; high-low lines and up/down bars need at least two.
            if (stockDropLines.isVisible()) {
               this.dropLines.setSegmentCount(pointCount);
               this.hasDropLines = true;
            }

            if (seriesCount > 1) {
               if (stockHighLowLines.isVisible()) {
                  this.highLowLines.setSegmentCount(pointCount);
                  this.hasHighLowLines = true;
               }

               this.hasUpDownBars = group.isStockOpenCloseBarsVisible();
            }
         }
      }

      // Each hidden decoration is cleared so stale geometry is not painted or hit.
      if (!this.hasDropLines) {
         this.dropLines.clear();
      }

      if (!this.hasHighLowLines) {
         this.highLowLines.clear();
      }

      if (!this.hasUpDownBars) {
         this.upBars.clear();
         this.downBars.clear();
      }

      // After this, firstLineSeries is valid only while at least one flag is set.
      if (!this.hasAnyStockLines()) {
         this.lineSeries.clear();
      }

   }

   void layoutStockBars(DrawContext context) {
      if (this.hasAnyStockLines()) {
         if (this.hasUpDownBars) {
            this.upBars.resetRectangles();
            this.downBars.resetRectangles();
         }

         int pointCount = this.getPointCount();
         // Low and high start at the intersection, which a point with no valid value keeps.
         int intersection = this.seriesGroup.getPointOfIntersection();

         for(int point = 0; point < pointCount; ++point) {
            int low = intersection;
            int high = intersection;
            int first = -1;
            int last = -1;
            int isFirst = 1;
            int seriesCount = this.getLineSeriesCount();

            for(int series = 0; series < seriesCount; ++series) {
               int value = this.getSeriesValue(series, point);
               // A value of -1 is skipped. The first valid value seeds low, high and first, and
               // last tracks the final valid one: values 40, -1, 10, 30 give first 40, last 30,
               // low 10 and high 40.
               if (value != -1) {
                  last = value;
                  if (isFirst != 0) {
                     first = value;
                     low = value;
                     high = value;
                     isFirst = 0;
                  } else {
                     low = Math.min(low, value);
                     high = Math.max(high, value);
                  }
               }
            }

            int position = this.getPointPosition(point);
            if (this.hasDropLines) {
               // The drop line spans both the value range and the intersection: intersection 100
               // with low 10 and high 40 gives 10 to 100.
               this.dropLines.setSegmentPoints(point, position, Math.min(low, Math.min(high, intersection)), position, Math.max(low, Math.max(high, intersection)));
            }

            if (this.hasHighLowLines) {
               this.highLowLines.setSegmentPoints(point, position, low, position, high);
            }

            // Bars are added only when the point has at least one valid value.
            if (this.hasUpDownBars && first != -1 && last != -1) {
               double barWidth = this.getBarWidth(context, point);
               // The bar is centered on the point position and spans the distance between the
               // first and last values.
               int barX = (int)((double)position - barWidth / 2.0D);
               int barHeight = Math.abs(last - first);
               // On a reversed axis, first and last are swapped before the bar kind is chosen.
               if (this.seriesGroup.m_bReversed) {
                  int temp = first;
                  first = last;
                  last = temp;
               }

               Bounds bar;
               // When first is greater than last, an up bar starts at last; otherwise a down bar
               // starts at first. With first 40 and last 30, an up bar goes at y 30 with height
               // 10.
               if (first > last) {
                  bar = this.upBars.addRectangle(barX, last, (int)barWidth, barHeight);
               } else {
                  bar = this.downBars.addRectangle(barX, first, (int)barWidth, barHeight);
               }

               // keep the bar inside the plot area
               Bounds bounds = this.getBounds();
               // A bar starting left of the bounds is moved right by the difference.
               int overflow = bounds.x - bar.x;
               if (overflow > 0) {
                  bar.moveX(overflow);
               }

               // The right side is checked after the move, and any overrun is cut from the width
               // instead of moving the bar.
               overflow = bar.right() - bounds.right() + 1;
               if (overflow > 0) {
                  bar.width -= overflow;
               }
            }
         }
      }

   }

   private void collectSeries() {
      this.lineSeries.setSize(0, false);
      AxesLayout axesLayout = this.getAxesLayout();
      int size = axesLayout.getSize();

      for(int i = 0; i < size; ++i) {
         SeriesDecorations seriesInfo = axesLayout.getSeriesInfo(i);
         Series series = seriesInfo.m_series;
         // Only type-1 series whose axis scale is this layout are kept.
         if (series.getType() == 1 && axesLayout.getAxisScale(series) == this.seriesGroup) {
            this.lineSeries.add(seriesInfo);
         }
      }

   }

   private AxisGroup getAxisGroup() {
      return this.seriesGroup.owner;
   }

   private Bounds getBounds() {
      return this.getAxisGroup().bounds;
   }

   private AxesLayout getAxesLayout() {
      return this.seriesGroup.getOwnerGroup();
   }

   private AxisLayout getPrimaryAxisLayout() {
      return this.getAxisGroup().primaryAxis;
   }

   private PlotBase firstLineSeries() {
      return this.getLineSeries(0);
   }

   private int getPointCount() {
      // On a value scale, the point count is the first series' size; otherwise it is the category
      // count of the primary axis scale.
      return this.usesValueScale() ? this.firstLineSeries().getSize() : this.getPrimaryAxisLayout().m_scale.getValueCount();
   }

   private double getBarWidth(DrawContext context, int point) {
      if (this.usesValueScale()) {
         return (double)this.getPainter().m_iX144;
      } else {
         // On a category scale, the gap ratio shrinks the division: a division of 300 with gap 50
         // gives 300 / 1.5 = 200. A value scale uses the fixed m_iX144.
         return this.getPrimaryAxisLayout().getLengthOfDivision(point) / (1.0D + (double)this.getStockPlotGroup().getXGapRatio() / 100.0D);
      }
   }

   private int getLineSeriesCount() {
      return this.lineSeries.getSize();
   }

   private PlotBase getLineSeries(int index) {
      return (PlotBase)this.lineSeries.getObject(index);
   }

   private int getPointPosition(int point) {
      // The point position comes from the first series on a value scale and from the primary axis
      // otherwise.
      return this.usesValueScale() ? this.firstLineSeries().getValueScaleX(point) : this.getPrimaryAxisLayout().getPointOfValue(point, false);
   }

   private int getSeriesValue(int series, int point) {
      return this.usesValueScale() ? this.getLineSeries(series).getValueScaleY(point) : this.getLineSeries(series).getCategoryScaleY(point);
   }

   private boolean hasAnyStockLines() {
      return this.hasDropLines || this.hasHighLowLines || this.hasUpDownBars;
   }

   private boolean usesValueScale() {
      return this.getPrimaryAxisLayout().m_axis.isValueScale();
   }

   private void restoreClipState(DrawContext context) {
      if (context != null) {
         context.restoreClip();
      }

   }

   private void saveAndApplyClip(DrawContext context) {
      if (context != null) {
         context.saveClip();
         context.clip(this.getBounds());
      }

   }

   static Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         // A missing class is rethrown as NoClassDefFoundError with the lookup failure as its
         // cause.
         throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
      }
   }
}
