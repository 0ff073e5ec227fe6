/*
 * Lays out a data label for a pie slice. layout4Pie finds the slice's edge point at a given angle
 * and puts the label outside it. Auto-placed labels then go through the angle-based LabelLayout,
 * and manual ones are restored from the model. Finally a leader line is drawn from the label to
 * the edge point. reset and the best-fit methods reuse the stored edge point and angle, so
 * layout4Pie must run first.
 */
package chart;

import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Polygon;
import app.paint.Polyline;

public class PieDataLabel extends PointDataLabel {
   /**
    * Keeps the slice angle in m_dAngle and converts offsets relative to the pie center and width.
    */
   private LabelLayout angleLayout = new LabelLayout(this);
   /**
    * Edge point of the slice, set by layout4Pie and used as the anchor of the leader line by reset
    * and layoutLine4BestFit/Stacked.
    */
   int pointX;
   int pointY;
   /**
    * When true, best-fit placement is skipped, and layoutLine only collapses the first polyline
    * segment instead of using angleLayout.
    */
   boolean adjacent = false;

   public PieDataLabel(ChartContext2 painter, DataPointSelection selection) {
      super(painter, selection);
   }

   public double getAngle() {
      return this.angleLayout.m_dAngle;
   }

   public int getOffset(DrawContext context) {
      int offset = 0;
      // Labels of other plot groups get offset 0. For BOP/POP bars it is the label font's text
      // height, replaced by m_iX72 when it is below m_iX144 + m_iX36.
      if (this.isBopPopBar()) {
         this.m_painter.selectFontForLayout(context, this.getLabel());
         offset = context.getTextHeight();
         if (offset < this.m_painter.m_iX144 + this.m_painter.m_iX36) {
            offset = this.m_painter.m_iX72;
         }
      }

      return offset;
   }

   public int getPointX() {
      return this.pointX;
   }

   public int getPointY() {
      return this.pointY;
   }

   public void model2ViewXYOffset(AutoBounds bounds) {
      Bounds pieRect = this.getPieRect();
      this.angleLayout.model2ViewXYOffset(bounds, pieRect.midX(), pieRect.midY(), pieRect.width);
   }

   public void view2ModelXYOffset(AutoBounds bounds) {
      Bounds pieRect = this.getPieRect();
      this.angleLayout.view2ModelXYOffset(bounds, pieRect.midX(), pieRect.midY(), pieRect.width);
   }

   public void layout4PieBestFit(Bounds pieRect, boolean rightSide) {
      if (!this.adjacent) {
         // The radius extends width/15 past the rim, so a pie 300 wide places labels at radius 150
         // + 20 = 170.
         int radius = pieRect.halfWidth() + pieRect.width / 15;
         this.x = (int)((double)pieRect.midX() + GeometryHelper.getAdjacent((double)radius, this.angleLayout.m_dAngle) + 0.5D);
         // Adding 0.5 before the int cast rounds to the nearest pixel. Subtracting halfHeight
         // centers the label vertically on the computed point.
         this.y = (int)((double)pieRect.midY() + GeometryHelper.getOpposite((double)radius, this.angleLayout.m_dAngle) + 0.5D) - this.halfHeight();
         if (!rightSide) {
            // On the left side the label is shifted by its width, so its right edge lies at the
            // computed point.
            this.x -= this.width;
         }

         this.view2Model(false);
      }
   }

   public void reset(Bounds pieRect) {
      int radius = pieRect.halfWidth();
      int midX = pieRect.midX();
      int midY = pieRect.midY();
      // Uses the stored pointX/pointY and angle rather than recomputing them.
      GeometryHelper.positionOutside(this, midX, midY, this.pointX, this.pointY, radius, this.angleLayout.m_dAngle);
      if (this.isAutoLocation()) {
         this.angleLayout.layoutAuto(this.getCurrentPosition(), midX, midY, this.pointX, this.pointY);
         this.view2Model(false);
      } else {
         this.model2View();
      }

      this.layoutLine(this.pointX, this.pointY);
   }

   public void layout4Pie(DrawContext context, Bounds pieRect, double angle) {
      if (this.isVisible()) {
         int radius = pieRect.halfWidth();
         int midX = pieRect.midX();
         int midY = pieRect.midY();
         // The edge point lies on the pie's circle at the given angle, rounded to the nearest
         // pixel.
         this.pointX = (int)((double)midX + GeometryHelper.getAdjacent((double)radius, angle) + 0.5D);
         this.pointY = (int)((double)midY + GeometryHelper.getOpposite((double)radius, angle) + 0.5D);
         GeometryHelper.positionOutside(this, midX, midY, this.pointX, this.pointY, radius, angle);
         // The default location is the label center after positionOutside, before auto or manual
         // placement moves it.
         this.m_iDefaultX = this.midX();
         this.m_iDefaultY = this.midY();
         if (this.isAutoLocation()) {
            this.angleLayout.layoutAuto(this.getCurrentPosition(), midX, midY, this.pointX, this.pointY);
            this.view2Model(false);
         } else {
            this.model2View();
         }

         this.layoutLine(this.pointX, this.pointY);
         // Angles of 270 or more are stored minus 360, so 300 becomes -60, and input in 0 to 360
         // ends up in -90 to 270.
         this.angleLayout.m_dAngle = angle < 270.0D ? angle : angle - 360.0D;
      }
   }

   public boolean doInvalidateAfterOnScreenDrag() {
      return true;
   }

   void layoutFromPolygon(DrawContext context, Polygon polygon) {
      if (this.isVisible()) {
         this.computeSize(context);
         // The label is centered halfway between the vertices at 75% and 25% of the vertex count;
         // with 8 vertices that is indices 6 and 2.
         int x1 = polygon.xpoints[polygon.npoints * 75 / 100];
         int y1 = polygon.ypoints[polygon.npoints * 75 / 100];
         int x2 = polygon.xpoints[polygon.npoints * 25 / 100];
         int y2 = polygon.ypoints[polygon.npoints * 25 / 100];
         int centerX = (x1 + x2) * 50 / 100;
         int centerY = (y1 + y2) * 50 / 100;
         this.x = centerX - this.halfWidth();
         this.y = centerY - this.halfHeight();
         this.m_iDefaultX = this.midX();
         this.m_iDefaultY = this.midY();
         if (this.isAutoLocation()) {
            this.view2Model(false);
         } else {
            this.model2View();
         }

         this.layoutLine(centerX, centerY);
      }

   }

   public void layoutLine4BestFit(boolean flag) {
      this.angleLayout.layoutLine4BestFit(this.pointX, this.pointY, flag);
   }

   public void layoutLine4Stacked(boolean flag, int first, int second, Polyline positions) {
      this.angleLayout.layoutLine4Stacked(this.pointX, this.pointY, flag, first, second, ((SeriesRenderer)this.m_dataPointInfo.m_seriesInfo).pieInfo, positions);
   }

   public void layoutLine(int x, int y) {
      super.layoutLine(x, y);
      if (this.adjacent) {
         // For adjacent labels, the first segment collapses to the point when the label lies left
         // of it or is auto-placed.
         if (this.isPolyline() && (this.midX() < x || this.isAutoLocation())) {
            this.m_polyline.setFirstSegment(x, y, x, y);
         }
      } else {
         Bounds pieRect = this.getPieRect();
         this.angleLayout.layoutLine(x, y, pieRect.midX(), pieRect.midY(), pieRect.width, pieRect.width);
      }

   }

   private Bounds getPieRect() {
      return ((SeriesRenderer)this.getSeriesInfo()).pieInfo.m_rect;
   }

   private boolean isBopPopBar() {
      // True only for plot group type 10 that also reports a BOP/POP bar type.
      return this.getSeriesInfo().getPlotGroup().getType() == 10 && this.getSeriesInfo().getPlotGroup().isBOPPOPTypeBar();
   }
}
