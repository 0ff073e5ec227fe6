/*
 * Keeps per-series selection objects for trend lines and error bars, turns their plot values into
 * device coordinates through the series' x and y axis layouts, and paints or hit-tests them. init
 * sizes the two sparse arrays and binds each selection to its source, so it must run before the
 * layout and paint methods, which read those arrays. Coordinates swap when the layout is not
 * vertical, and painting is wrapped in applyClip and restoreClip.
 */
package chart;

import app.binary.SparseArray;
import app.paint.DrawContext;
import util.MathUtil;

abstract class SeriesDecorations extends SeriesOwner {
   /**
    * Null whenever the series has none; the count helpers treat null as zero.
    */
   private SparseArray trendLines;
   private SparseArray errorBars;

   SeriesDecorations(ChartContext2 painter) {
      super(painter);
   }

   ErrorBarSelection getErrorBar(int index) {
      return (ErrorBarSelection)this.errorBars.getObject(index);
   }

   int errorBarCount() {
      return this.errorBars == null ? 0 : this.errorBars.getSize();
   }

   // Searches backwards from the category for the point whose x value equals it.
   public int getLayoutIndexOfDataPointAtCategory(int category) {
      // Starts one past the category, capped at the point count, and stops as soon as an x value
      // falls below the category, which relies on x values not decreasing with index. With x
      // values 1, 2, 3, 3, 5 and category 3 it starts at 4 and returns 3. With category 4 it
      // checks x 5, then x 3, and returns -1.
      int index = MathUtil.min(this.getSize(), category + 1);

      double xValue;
      do {
         if (index-- <= 0) {
            return -1;
         }

         xValue = this.getPointInfo(index).m_dataPoint.getPlotValue().getXValue();
         if (xValue == (double)category) {
            return index;
         }
      } while (xValue >= (double)category);

      return -1;
   }

   /**
    * Runs each error-bar selection through paintOrHitTest inside the series clip; nothing happens
    * when the series is not paintable or has no error bars.
    */
   void updateErrorBarSegments(DrawContext context, SelectionState state) {
      if (this.isPaintable()) {
         int count = this.errorBarCount();
         if (count > 0) {
            this.applyClip(context);

            for(int i = 0; i < count; ++i) {
               this.getErrorBar(i).paintOrHitTest(context, state);
            }

            this.restoreClip(context);
         }

      }
   }

   int getXPointOf(AxisLayout axis, PlotValue value, int index) {
      return axis.getPointOfValue(value.getXValue(), false);
   }

   AxesLayout getChartInfo() {
      return (AxesLayout)this.getPlotInfo();
   }

   AxisLayout getXScale() {
      return this.getChartInfo().getAxisScale(this.m_series);
   }

   AxisLayout getYScale() {
      return this.getChartInfo().getAxisSeries(this.m_series);
   }

   PointSelection getTrendLineSelection(int index) {
      return (PointSelection)this.trendLines.getObject(index);
   }

   int countTrendLines() {
      return this.trendLines == null ? 0 : this.trendLines.getSize();
   }

   /**
    * Lays out every error-bar selection with one segment per plot value. Each segment runs from
    * the point to the extra value, measured on the x axis for x-direction bars and on the y axis
    * otherwise.
    */
   void updateTrendLineSegments(DrawContext context) {
      if (this.isPaintable()) {
         int count = this.errorBarCount();
         if (count > 0) {
            AxesLayout layout = this.getChartInfo();
            AxisLayout xAxis = layout.getAxisScale(this.m_series);
            AxisLayout yAxis = layout.getAxisSeries(this.m_series);
            boolean vertical = layout.m_bVertical;

            for(int i = 0; i < count; ++i) {
               ErrorBarSelection selection = this.getErrorBar(i);
               DataPoint2 errorBar = selection.series;
               boolean xDirection = errorBar.isXDirection();
               boolean teeTop = errorBar.isTeeTop();
               // Half the tee size is converted from twips with twips2DeviceX, so a 200-twip tee
               // gives the device width of 100 twips; with no tee it is 0.
               int halfTee = teeTop ? context.twips2DeviceX(errorBar.getTeeTopSize() / 2) : 0;
               PlotValues values = errorBar.getPlotValues();
               int valueCount = values.getValueCount();
               selection.setSegmentCount(valueCount);

               for(int j = 0; j < valueCount; ++j) {
                  PlotValue value = values.getValue(j);
                  int x = this.getXPointOf(xAxis, value, j);
                  int y = yAxis.getPointOfValue(value.getYValue(), false);
                  int end;
                  if (xDirection) {
                     end = xAxis.getPointOfValue(value.getExtraValue(), false);
                     // In a vertical layout x and y are used as given; otherwise the two
                     // coordinates swap places, so the same bar comes out rotated.
                     if (vertical) {
                        selection.setSegmentPoints(j, x, y, end, y);
                        if (teeTop) {
                           // The tee is passed as zero-width bounds across the bar's end, reaching
                           // halfTee on each side.
                           selection.setBounds(j, end, y - halfTee, end, y + halfTee);
                        }
                     } else {
                        selection.setSegmentPoints(j, y, x, y, end);
                        if (teeTop) {
                           selection.setBounds(j, y - halfTee, end, y + halfTee, end);
                        }
                     }
                  } else {
                     end = yAxis.getPointOfValue(value.getExtraValue(), false);
                     if (vertical) {
                        selection.setSegmentPoints(j, x, y, x, end);
                        if (teeTop) {
                           selection.setBounds(j, x - halfTee, end, x + halfTee, end);
                        }
                     } else {
                        selection.setSegmentPoints(j, y, x, end, x);
                        if (teeTop) {
                           selection.setBounds(j, end, x - halfTee, end, x + halfTee);
                        }
                     }
                  }
               }
            }
         }

      }
   }

   public void init(Series series) {
      super.init(series);
      // Existing selection objects are reused and only slots past the old count are created; every
      // slot is then rebound to the series' current trend line.
      int trendLineCount = this.m_series.getTrendLineCount();
      if (trendLineCount > 0) {
         if (this.trendLines == null) {
            this.trendLines = new SparseArray(PointSelection.class);
         }

         int oldCount = this.countTrendLines();
         if (oldCount != trendLineCount) {
            this.trendLines.setSize(trendLineCount, true);

            for(int i = oldCount; i < trendLineCount; ++i) {
               this.trendLines.setObject(i, new PointSelection(this));
            }
         }

         for(int i = 0; i < trendLineCount; ++i) {
            this.getTrendLineSelection(i).setPoint(this.m_series.getTrendLine(i));
         }
      } else if (this.trendLines != null) {
         this.trendLines.clear();
         this.trendLines = null;
      }

      // Error bars follow the same reuse-then-rebind pattern, taking each DataPoint2 from the
      // series' plottable error bars.
      SparseArray plottableErrorBars = this.m_series.getPlottableErrorBars();
      int errorBarCount = plottableErrorBars.getSize();
      if (errorBarCount > 0) {
         if (this.errorBars == null) {
            this.errorBars = new SparseArray(ErrorBarSelection.class);
         }

         int oldCount = this.errorBarCount();
         if (oldCount != errorBarCount) {
            this.errorBars.setSize(errorBarCount, true);

            for(int i = oldCount; i < errorBarCount; ++i) {
               this.errorBars.setObject(i, new ErrorBarSelection(this));
            }
         }

         for(int i = 0; i < errorBarCount; ++i) {
            this.getErrorBar(i).setSeries((DataPoint2)plottableErrorBars.getObject(i));
         }
      } else if (this.errorBars != null) {
         this.errorBars.clear();
         this.errorBars = null;
      }

   }

   /**
    * Paints or hit-tests the trend-line selections inside the series clip.
    */
   void paintErrorBars(DrawContext context, SelectionState state) {
      if (this.isPaintable()) {
         int count = this.countTrendLines();
         if (count > 0) {
            this.applyClip(context);

            for(int i = 0; i < count; ++i) {
               this.getTrendLineSelection(i).paintOrHitTest(context, state);
            }

            this.restoreClip(context);
         }

      }
   }

   void paintTrendLines(DrawContext context) {
      if (this.isPaintable()) {
         int count = this.countTrendLines();
         if (count > 0) {
            AxesLayout layout = this.getChartInfo();
            AxisLayout xAxis = layout.getAxisScale(this.m_series);
            AxisLayout yAxis = layout.getAxisSeries(this.m_series);
            boolean vertical = layout.m_bVertical;
            // The axis' trend-line point count is bounded to 2 through 20, so 50 becomes 20 and 0
            // becomes 2; a trend line with a single x value asks for just 1.
            int pointCount = MathUtil.bound(2, xAxis.getNumTrendLinePoints(), 20);

            for(int i = 0; i < count; ++i) {
               PointSelection selection = this.getTrendLineSelection(i);
               TrendLine trendLine = selection.point;
               int xValueCount = trendLine.usesMultipleXValues() ? pointCount : 1;
               PlotValues values = trendLine.getPlotValues(xValueCount);
               if (values != null) {
                  int valueCount = values.getValueCount();
                  // n plot values give n - 1 segments; a null result configures the selection with
                  // no segments.
                  selection.configure(valueCount - 1, xValueCount);
                  int previousX = 0;
                  int previousY = 0;

                  for(int j = 0; j < valueCount; ++j) {
                     PlotValue value = values.getValue(j);
                     int x = xAxis.getPointOfValue(value.getXValue(), false);
                     int y = yAxis.getPointOfValue(value.getYValue(), false);
                     if (!vertical) {
                        int swap = x;
                        x = y;
                        y = swap;
                     }

                     // Each value after the first closes the segment from the previous point, so
                     // values 0, 1 and 2 fill segments 0 and 1.
                     if (j > 0) {
                        selection.setSegmentPoints(j - 1, previousX, previousY, x, y);
                     }

                     previousX = x;
                     previousY = y;
                  }
               } else {
                  selection.configure(0, 0);
               }
            }
         }

      }
   }
}
