/*
 * Lays out the points of a series of type 12. For each value it picks one axis of the axis group
 * by the value's x and maps the y value to a point on that axis. It stores the point in the points
 * polygon and places the point's label from the axis segment start at the axis angle.
 */
package chart;

import app.paint.DrawContext;
import app.paint.Point2;

class PointLayout extends AreaPlot {
   PointLayout(ChartContext2 painter) {
      super(painter);
   }

   public boolean checkType(Series series) {
      return series.getType() == 12;
   }

   public void layout(DrawContext context) {
      // The shared global point is borrowed for the loop and must be given back with
      // releaseGlobalPoint afterward.
      Point2 point = this.m_painter.getGlobalPoint();
      RadarAxisGroup radarGroup = this.getRadarGroup();
      PlotValues plotValues = this.getPlotValues();

      for(int i = 0; i < this.getSize(); ++i) {
         PlotValue value = plotValues.getValue(i);
         // The x value is truncated to an int to pick the axis.
         PointLayout2 axis = radarGroup.getAxis((int)value.getXValue());
         axis.getValuePoint(point, value.getYValue(), false);
         int x = point.x;
         int y = point.y;
         this.points.xpoints[i] = x;
         this.points.ypoints[i] = y;
         this.getPointLabelInfo(i).layoutPositioned(context, axis.m_segment.x1, axis.m_segment.y1, x, y, axis.angle);
      }

      this.m_painter.releaseGlobalPoint();
   }

   short getSeriesType() {
      return 1;
   }

   RadarPlot getTypedPlotInfo() {
      return (RadarPlot)this.getPlotInfo();
   }

   RadarAxisGroup getRadarGroup() {
      return this.getTypedPlotInfo().getAxisFor(this.m_series);
   }
}
