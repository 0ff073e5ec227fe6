/*
 * Handles selection for one error bar. The inherited segments hold the bars and drive the
 * selection region. A second segment set, delegating back to this object, holds the tee-top caps.
 * The cap set is sized to match the bars only when the bar has tee tops; otherwise it is left
 * empty. setSeries must be called before sizing, because setSegmentCount reads the bar's tee-top
 * flag.
 */
package chart;

import app.paint.Region;
import app.paint.DrawContext;

class ErrorBarSelection extends SegmentSelection {
   DataPoint2 series;

   private SegmentSelection seriesPainter;

   private SeriesPoints seriesPoints;

   ErrorBarSelection(SeriesPoints seriesInfo) {
      super(seriesInfo.m_painter);
      this.seriesPoints = seriesInfo;
      this.seriesPainter = new SegmentSelection(this.m_painter);
      this.seriesPainter.setDelegate(this, false);
   }

   void paintOrHitTest(DrawContext context, SelectionState selection) {
      super.paintOrHitTest(context, selection);
      this.seriesPainter.paintOrHitTest(context, selection);
   }

   StyledItem getItem() {
      return this.series;
   }

   void setSegmentCount(int newCount) {
      super.setSegmentCount(newCount);
      // Caps get one segment per bar when tee tops are on, and none otherwise.
      this.seriesPainter.setSegmentCount(this.series.isTeeTop()?newCount:0);
   }

   void setSeries(DataPoint2 series) {
      this.series = series;
      this.seriesPainter.setItem(series);
   }

   void setBounds(int index, int x1, int y1, int x2, int y2) {
      // Only cap segments are placed here. The bar segments are set through the inherited methods.
      this.seriesPainter.setSegmentPoints(index, x1, y1, x2, y2);
   }

   public void delete() {
      this.series.delete();
   }

   public void getAPISelectionParams(int[] params) {
      // Slot 0 gets the series index and slot 1 gets the bar's index within that series.
      params[0] = this.series.getSeriesIndex();
      params[1] = this.series.getIndex();
   }

   public void getSelectionRgn(Region rgn) {
      int i = this.getSegmentCount();

      while(i-- > 0) {
         SelectionState.addSegmentRegion(rgn, this.getSegment(i), false, true);
      }

   }

   public String getSelectedTip() {
      return this.m_painter.formatRscString(1073741832, this.seriesPoints.getSelectedTip());
   }

   public short getSelectedType() {
      return 23;
   }
}
