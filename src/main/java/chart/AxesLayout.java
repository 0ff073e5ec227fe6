/*
 * Lays out and paints the value-axis groups of a two-dimensional chart: each AxisGroup pairs the
 * chart's y-axes with its own slice of the plot area. init sizes the group list from the chart's
 * y-axis count. layout then splits the plot area by length ratio, computes ranges, and lays out
 * series, trend lines and axes. drawElements paints grid, axes, series, labels and foreground in a
 * fixed back-to-front order. Series find their group through getAxisFor, which uses the same
 * y-axis-to-group mapping as init.
 */
package chart;

import app.binary.SparseArray;
import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.ObjectBounds;
import app.paint.Point2;

class AxesLayout extends PainterData {
   /**
    * The list's element class is loaded once by name and cached in the static field, so later
    * instances skip the lookup.
    */
   private SparseArray axesList = new SparseArray(axesInfoClass == null?(axesInfoClass = classForName("chart.AxisGroup")):axesInfoClass);
   static Class axesInfoClass;

   AxesLayout(ChartContext2 dataSource) {
      super(dataSource);
   }

   public void add2PlotPaintRect(Bounds bounds) {
      super.add2PlotPaintRect(bounds);
      int i = this.getAxisCount();

      // Walks the groups from last to first, letting each one grow the shared rectangle.
      while(i-- > 0) {
         this.getAxis(i).addToRect(bounds);
      }

   }

   public boolean checkType(short type) {
      // Bar, line, area, radar, type 5, type 8 and bubble charts are accepted, and only when the
      // chart is not drawn in 3D.
      return (type == 0 || type == 1 || type == 2 || type == 3 || type == 4 || type == 5 || type == 8 || type == 9) && !this.do3Dimensional();
   }

   public SeriesPoints createSeriesInfo(short type) {
      // Types 0 and 4 share the bar painter and types 1 and 8 share the line painter. Types 5, 6,
      // 7 and any other value return null.
      switch(type) {
      case 0:
      case 4:
         return new BarSeries(this.m_painter);
      case 1:
      case 8:
         return new PlotBase(this.m_painter);
      case 2:
         return new AreaPlot(this.m_painter);
      case 3:
         return new RadarSeries(this.m_painter);
      case 5:
      case 6:
      case 7:
      default:
         break;
      case 9:
         return new BubbleSeries(this.m_painter);
      }

      return null;
   }

   public void drawElements(DrawContext context, SelectionState selection) {
      // Types 1, 8 and 9 paint the axes before the background; all other types paint them later,
      // after the second axis-line pass. The rest of the order is fixed and back to front: grid,
      // first axis-line pass, background, gridlines, series points, labels, series lines, error
      // bars, data labels, foreground, bottom labels.
      boolean horizontal = this.hasSwappedAxes();
      this.checkInit(context, selection);
      this.checkAxisTitleIntersection(context, selection, true);
      if(horizontal) {
         this.add2PlotPaintRect(context, selection);
      }

      this.drawBackground(context, selection);
      this.drawGridlines(context, selection);
      this.checkAxisTitleIntersection(context, selection, false);
      if(!horizontal) {
         this.add2PlotPaintRect(context, selection);
      }

      this.drawSeriesInfos(context, selection);
      this.drawAxisGroups(context, selection);
      this.drawSeriesLines(context, selection);
      this.do3Dimensional(context, selection);
      this.drawDataLabels(context, selection);
      this.drawForeground(context, selection);
      this.bottom(context, selection);
   }

   public void init() {
      int i;
      super.init();
      ChartImpl2 plot = this.getPlot();
      int yCount = plot.getYAxisCount();
      // With more than one y-axis, y-axis 1 does not get a group of its own. For example, 3 y-axes
      // give 2 groups, and 0 or 1 y-axes give that many groups.
      int newSize = yCount <= 1?yCount:yCount - 1;
      int oldSize = this.getAxisCount();
      if(oldSize != newSize) {
         // New slots are filled only from the old size upward, so groups that already exist keep
         // their state. Shrinking creates nothing.
         this.axesList.setSize(newSize, true);

         for(i = oldSize; i < newSize; ++i) {
            this.axesList.setObject(i, new AxisGroup(this.m_painter));
         }
      }

      // With more than one y-axis, the primary group also carries y-axis 1 as its tertiary axis,
      // which getAxisScale returns for series on y-axis 1.
      this.getPrimaryAxis().setTertiaryEnabled(yCount > 1);

      // axis group 0 uses y-axis 0, later groups skip y-axis 1
      for(i = 0; i < newSize; ++i) {
         this.getAxis(i).initAxes(plot.getYAxis(i == 0?0:i + 1));
      }

   }

   public boolean isPaintable() {
      int count = this.getAxisCount();

      // Any group without a positive length makes the whole layout unpaintable. With no groups the
      // result is true.
      for(int i = 0; i < count; ++i) {
         if(!this.getAxis(i).hasPositiveLength()) {
            return false;
         }
      }

      return true;
   }

   public void layout(DrawContext context) {
      // Axes are laid out first, because series, error-bar and trend-line layout depend on the
      // ranges it computes. That work is skipped when any group has zero length.
      this.layoutAxes(context);
      if(this.isPaintable()) {
         this.layoutSeries(context);
         this.updateErrorBars(context);
         this.updateTrendLines(context);
         int axesCount = this.getAxisCount();

         for(int i = 0; i < axesCount; ++i) {
            AxisGroup axis = this.getAxis(i);
            axis.layoutAxes(context);
         }

         if(this.m_painter.isAdjustTextIntersect()) {
            // Two arrays are borrowed from the painter here, one for each title set. The
            // releaseGlobalArrays(2) call below must match both borrows.
            SparseArray firstArray = this.m_painter.getGlobalArray();
            SparseArray secondArray = this.m_painter.getGlobalArray();

            for(int i = 0; i < axesCount; ++i) {
               AxisGroup axis = this.getAxis(i);
               axis.collectTitles(firstArray, true);
               axis.collectTitles(secondArray, false);
            }

            this.m_painter.checkAxisTitleIntersection(context, firstArray, secondArray);
            this.m_painter.releaseGlobalArrays(2);
         }
      }

   }

   public void preLayoutAutoLast(DrawContext context) {
      this.checkInit();
      // The borrowed rectangle gathers every group's insets. This bounds is then shrunk by the
      // total before the rectangle is returned to the painter.
      ObjectBounds globalRect = this.m_painter.getGlobalRect();
      int count = this.getAxisCount();

      for(int i = 0; i < count; ++i) {
         this.getAxis(i).getInsets(context, globalRect);
      }

      this.inset(globalRect);
      this.m_painter.releaseGlobalRect();
   }

   AxisGroup getAxis(int index) {
      return (AxisGroup)this.axesList.getObject(index);
   }

   int getAxisCount() {
      return this.axesList.getSize();
   }

   int indexOfAxis(AxisGroup axesInfo) {
      return this.axesList.find(axesInfo);
   }

   AxisGroup getAxisFor(Series series) {
      int index = series.getYAxisIndex();
      // Y-axis indexes 0 and 1 map to the primary group, and index k above 1 maps to group k-1.
      // For example, index 2 maps to group 1, which init built from y-axis 2.
      return index > 1?this.getAxis(index - 1):this.getPrimaryAxis();
   }

   SeriesDecorations getSeriesInfo(int index) {
      return (SeriesDecorations)this.m_seriesInfos.getObject(index);
   }

   AxisGroup getPrimaryAxis() {
      return this.getAxis(0);
   }

   Bounds getPaintTarget() {
      // With exactly one group, painting targets that group's bounds; otherwise it targets the
      // whole layout's bounds.
      return this.getAxisCount() != 1?this:this.getPrimaryAxis().bounds;
   }

   Bounds getTargetFor(Series series) {
      return (series != null?this.getAxisFor(series):this.getPrimaryAxis()).bounds;
   }

   AxisLayout getAxisSeries(Series series) {
      return this.getAxisFor(series).primaryAxis;
   }

   AxisLayout getAxisScale(Series series) {
      AxisGroup axis = this.getAxisFor(series);
      // A series on y-axis 1 is scaled by the primary group's tertiary axis. Every other series
      // uses its group's secondary axis.
      return series.getYAxisIndex() != 1?axis.secondaryAxis:axis.tertiaryAxis;
   }

   private void add2PlotPaintRect(DrawContext context, SelectionState selection) {
      int count = this.getAxisCount();

      for(int i = 0; i < count; ++i) {
         this.getAxis(i).drawAxes(context, selection);
      }

   }

   private void bottom(DrawContext context, SelectionState selection) {
      int count = this.getAxisCount();

      for(int i = 0; i < count; ++i) {
         this.getAxis(i).drawBottomLabels(context, selection);
      }

   }

   private void checkAxisTitleIntersection(DrawContext context, SelectionState selection, boolean bSeries) {
      int count = this.getAxisCount();

      for(int i = 0; i < count; ++i) {
         this.getAxis(i).drawAxisLines(context, selection, bSeries);
      }

   }

   private void checkInit(DrawContext context, SelectionState selection) {
      int count = this.getAxisCount();

      for(int i = 0; i < count; ++i) {
         this.getAxis(i).drawGrid(context, selection);
      }

   }

   private void drawSeriesInfos(DrawContext context, SelectionState selection) {
      int count = this.getSize();

      for(int i = 0; i < count; ++i) {
         this.getSeriesInfo(i).paintPointsSelection(context, selection);
      }

   }

   private void drawAxisGroups(DrawContext context, SelectionState selection) {
      int count = this.getAxisCount();

      for(int i = 0; i < count; ++i) {
         this.getAxis(i).drawLabels(context, selection);
      }

   }

   private void do3Dimensional(DrawContext context, SelectionState selection) {
      int count = this.getSize();

      for(int i = 0; i < count; ++i) {
         this.getSeriesInfo(i).updateErrorBarSegments(context, selection);
         this.getSeriesInfo(i).paintErrorBars(context, selection);
      }

   }

   private boolean hasSwappedAxes() {
      short chartType = this.getChartType();
      return chartType == 1 || chartType == 8 || chartType == 9;
   }

   // splits the plot area among the axis groups in proportion to their length ratios
   private void layoutAxes(DrawContext context) {
      int totalRatio = this.totalLengthRatio();
      int axesCount = this.getAxisCount();
      Point2 point = this.m_painter.getGlobalPoint();
      // The point carries the span that all groups share: left to right when groups are stacked
      // vertically, top to bottom otherwise.
      point.x = this.m_bVertical?this.x:this.y;
      point.y = this.m_bVertical?this.right():this.bottom();
      int pos = this.m_bVertical?this.y:this.right();

      for(int i = 0; i < axesCount; ++i) {
         AxisGroup axis = this.getAxis(i);
         int ratio = axis.secondaryAxis.m_axis.getLengthRatioForLayout();
         if(this.m_bVertical) {
            // Each share is rounded to the nearest pixel. For example, height 300 with ratios 1
            // and 2 gives (300+1)/3 = 100 and (600+1)/3 = 200. Groups stack downward from the top.
            // totalRatio must be nonzero, because integer division by zero throws.
            int h = (ratio * this.height + totalRatio / 2) / totalRatio;
            axis.setBounds(this.x, pos, this.width, h);
            pos += h;
         } else {
            int w = (ratio * this.width + totalRatio / 2) / totalRatio;
            // In the horizontal case, groups are placed from the right edge leftward, and pos
            // moves left by each width.
            axis.setBounds(pos -= w, this.y, w, this.height);
         }

         axis.computeRange(context, point);
      }

      // Ranges are applied in a second pass, only after every group has computed its range against
      // the same point.
      for(int i = 0; i < axesCount; ++i) {
         this.getAxis(i).applyRange(context, point);
      }

      this.m_painter.releaseGlobalPoint();
   }

   private void updateErrorBars(DrawContext context) {
      int count = this.getSize();

      for(int i = 0; i < count; ++i) {
         this.getSeriesInfo(i).updateTrendLineSegments(context);
      }

   }

   private void updateTrendLines(DrawContext context) {
      int count = this.getSize();

      for(int i = 0; i < count; ++i) {
         this.getSeriesInfo(i).paintTrendLines(context);
      }

   }

   private int totalLengthRatio() {
      ChartImpl2 plot = this.getPlot();
      int axisCount = plot.getYAxisCount();

      int result;
      int index;
      // Counts down through all y-axes and adds each one's length ratio, skipping index 1, the
      // axis that has no group. For example, ratios 2, 5 and 1 give a total of 3.
      for(result = 0; axisCount-- > 0; result += index != 1?plot.getYAxis(index).getLengthRatioForLayout():0) {
         index = axisCount;
      }

      return result;
   }

   static Class classForName(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         // The lookup failure is rethrown as an Error, with the original exception kept as its
         // cause.
         throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
      }
   }
}
