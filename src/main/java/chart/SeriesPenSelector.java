/*
 * Segment selection whose pen comes from a style source's line style, palette index and width.
 * setStyleSource must be called before selectPen.
 */
package chart;

import app.paint.DrawContext;

public class SeriesPenSelector extends SegmentSelection {
   PlottablePoint styleSource;

   SeriesPenSelector(ChartComponent painter) {
      super(painter.m_painter);
   }

   public void selectPen(DrawContext context) {
      this.m_painter.selectLinePen(context, this.styleSource.getLineStyle(), this.styleSource.getAutoPaletteIndex(), this.styleSource.getAutoLineWidth());
   }

   StyledItem getItem() {
      return this.styleSource;
   }

   void setStyleSource(PlottablePoint src) {
      this.styleSource = src;
   }
}
