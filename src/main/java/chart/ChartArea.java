/*
 * Holds a chart element's rectangle, inherited from ObjectBounds, with edge getters, a checked
 * position setter and a flag that records whether the element resizes along with the chart.
 */
package chart;

import app.binary.ErrorDefinitions;
import app.paint.ObjectBounds;

public class ChartArea extends ObjectBounds implements Positionable {
   public boolean m_bDontSize;

   public int getLeft() {
      return this.left;
   }

   public int getRight() {
      return this.right;
   }

   public int getTop() {
      return this.top;
   }

   public int getBottom() {
      return this.bottom;
   }

   /**
    * Rejects any negative edge or inverted rectangle before storing anything; for example (10, 5,
    * 8, 20) throws ErrorDefinitions because left 10 is past right 8.
    */
   public void setPosition(int left, int top, int right, int bottom) throws ErrorDefinitions {
      if (left >= 0 && top >= 0 && right >= 0 && bottom >= 0 && left <= right && top <= bottom) {
         this.set(left, top, right, bottom);
      } else {
         throw new ErrorDefinitions();
      }
   }

   public void setSizeWithChart(boolean sizeWithChart) {
      this.m_bDontSize = !sizeWithChart;
   }

   public boolean isSizeWithChart() {
      return !this.m_bDontSize;
   }

   public ChartArea() {
      super();
   }

   public ChartArea(ChartAnchor source) {
      super(source);
      this.m_bDontSize = source.m_bDontSize;
   }
}
