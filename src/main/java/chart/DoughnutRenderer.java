/*
 * Lays out and draws a doughnut chart as concentric rings, one ring per entry in the plot layout's
 * series info, with each data point drawn as a wedge polygon. layout() runs first: it stores the
 * ring width in a field that buildRingOutline() later uses to place this series' ring and its
 * inner arc. The polygons built that way are read back by draw() and by the selection-region
 * methods, which all index them by data point.
 */
package chart;

import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Polygon;
import app.paint.Region;
import util.MathUtil;

class DoughnutRenderer extends SeriesRenderer {
   private int ringWidth;

   DoughnutRenderer(ChartContext2 phDoughnut) {
      super(phDoughnut);
   }

   public boolean checkType(Series by) {
      return by.getType() == 7;
   }

   /**
    * For each data point, the pen is set from the point's backdrop line style before
    * drawDataPoint, so that call and the polygon outline drawn after it both use that style.
    */
   public void draw(DrawContext rz) {
      for(int eu = 0; eu<getSize(); ++eu){
         DataPoint bx = getDataPoint(eu);

         bx.getBackDrop();
         rz.setPen(bx.getBackDrop().getLineStyle());
         drawDataPoint(rz, bx);
         ChartContext2.drawPolygon(rz,
                (Polygon) getPolygon(eu));
      }
   }

   /**
    * Must run before buildRingOutline, which reads ringWidth. Requires at least one series info
    * entry, since it divides by that count.
    */
   public void layout(DrawContext rz) {
      PlotAPI plot = getPlot();
      ChartGroup ps = getPlotGroup();

      PlotLayout plotLayout = getPlotLayout();
      plotLayout.getSingleTile(pieInfo);
      Bounds lq = pieInfo.m_rect;

      int minPerExplosion = plot.getExplosionForLayout();

      int rad = lq.halfWidth();
      // Shrinks the radius so that exploded wedges still fit the tile: with rad 100 and explosion
      // 25, plotRadius is 100 - 2500/125 = 80.
      int plotRadius = rad - rad * minPerExplosion
             / (100 + minPerExplosion);

      int percentHole = ps.getDoughnutPercent();
      // With plotRadius 80 and a 50 percent hole, plotHole is 40; with 2 series, ringWidth below
      // is 20 (integer division throughout).
      int plotHole = plotRadius - plotRadius * percentHole/100;
      int seriesCount = plotLayout.getSeriesInfoCount();
      ringWidth = plotHole/seriesCount;

      boolean zoomFlag = true;
      layoutDataPoints(rz, zoomFlag);
   }

   void drawSegment(DrawContext rz, PieDataLabel adapter, ValueRange wrap, double m_da1) {
      ChartContext2.drawPolygon(rz, wrap);
   }

   void buildRingOutline(ValueRange wrap, int nlinks, int bChartSwapped, int nThickness) {
      int layoutCount = getPlotLayout().getSeriesInfoCount();
      // Equals (count - index - 1) * ringWidth: with 3 series and ringWidth 20, index 0 gets 40
      // and the last index gets 0.
      int rootRadius = layoutCount * ringWidth
             - (getLayoutIndex() + 1)*ringWidth;

      boolean bBreak = false;
      boolean close = isLastLayoutIndex();
      buildWedge(wrap, nlinks, bChartSwapped, rootRadius, 0, close,
             bBreak);

      Bounds lq = wrap.range;
      int width = lq.halfWidth();

      int midy = lq.midY();
      int x = lq.midX();
      // Angle step for the inner arc, clamped to 3..12 and smaller for wider wedges: halfWidth 50
      // gives 12 - 5 = 7, halfWidth 100 gives 3.
      int nWedgeSize = MathUtil.max(3,
             MathUtil.min(12, 12 - width/10));

      // The inner arc radius sits one ring width inside the bounds' half width.
      int th = lq.halfWidth() - ringWidth;

      // trace the inner arc back from the end angle to the start angle
      for(int k = 0;; k += nWedgeSize) {
         double area = wrap.start + wrap.end - k;
         // Clamping to the start angle makes the last point land exactly on the start. With start
         // 30, start + end 50 and step 7, points go at 50, 43, 36, then 30, and the loop stops.
         // Coordinates are rounded by adding .5 before the int cast.
         double stop = Math.max(area, wrap.start);
         int rcFocus = (int)(x + th*MathUtil.cos(stop) + .5);
         int nIndent = (int)(midy + th*MathUtil.sin(stop) + .5);
         wrap.addPoint(rcFocus, nIndent);

         if(!(area > wrap.start))
            break;
      }
   }

   public void getSelectionRgn(Region phView) {
      // Walks the polygons from the last data point down to the first.
      for(int nAxisType = getSize(); nAxisType--> 0;){
         SelectionState.addQuarterRegion(phView,
                getPolygon(nAxisType));
      }
   }

   public void getSelectionRgn4DataPoint(Region phView,
                                         int eu)
   {
      Polygon wu = (Polygon)getPolygon(eu);

      //middle of first leg
      SelectionState.addPointRegion(phView,
             wu.xpoints[0], wu.ypoints[0]);

      //middle of last leg
      SelectionState.addPointRegion(phView,
             wu.xpoints[wu.npoints-1],
             wu.ypoints[wu.npoints-1]);

      //middle of curved line
      int nulOffset = wu.npoints/2;
      // npoints / 2 needs at least 2 points so that the index before it is valid. With 10 points,
      // the handles use indices 0, 9, 5 and 4.
      SelectionState.addPointRegion(phView,
             wu.xpoints[nulOffset],
             wu.ypoints[nulOffset]);

      //corner between curved line and first leg
      SelectionState.addPointRegion(phView,
             wu.xpoints[nulOffset - 1],
             wu.ypoints[nulOffset - 1]);

      SelectionState.addQuarterRegion(phView, wu);
   }

   /**
    * Only the ring at the last layout index lets its data points be dragged.
    */
   public boolean isDataPointSelectionDraggable() {
      return isLastLayoutIndex();
   }
}
