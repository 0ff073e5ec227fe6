/*
 * Holds shared layout steps for components that render a series against an axis, reaching the
 * painter, axis and segment through the host component. prepareLayout picks between the subclass's
 * scaleForLayout and the default label layout, and completes the host's layout after either path.
 */
package chart;

import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Segment;

public abstract class SeriesRendererBase {
   ChartComponent host;

   SeriesRendererBase(ChartComponent component) {
      host = component;
   }
   abstract void initTextStyleInfo(TextRenderer ha);

   abstract int adjustInsetsForVertical(int area);

   abstract String getSelectedTip();

   abstract void scaleForLayout(DrawContext rz);

   abstract void sizeLabelMax(Bounds layout, int sb_margin, int scale);

   /**
    * An axis already scaled for layout is handed to the subclass. Otherwise the axis is validated
    * before labels are prepared and laid out. completeLayout runs on both paths.
    */
   void prepareLayout(DrawContext rz) {
      Axis yd = getScale();
      if(yd.isScaledForLayout())
         scaleForLayout(rz);
      else{
         yd.validate();
         layoutLabelsDefault(rz);
      }

      ChartComponent gg = host;
      gg.completeLayout();
   }

   void layoutLabelsDefault(DrawContext rz) {
      ChartComponent gg = host;
      gg.prepareLabels();
      gg.layoutLabels(rz, true);
   }

   final ChartContext2 getPainter() {
      return host.m_painter;
   }

   final PainterData getPainterData(){
      return host.m_painter.getData();
   }

   final Axis getScale(){
      return host.m_scale;
   }

   final Segment getSegment(){
      return host.m_segment;
   }

   // half the dimension, or no offset when the axis crosses between categories
   int getTickOffset(int nDimension) {
      int offset;
      if(host.m_bCrossBetween)
         offset = 0;
      else
         offset = nDimension / 2;
      return offset;
   }

}
