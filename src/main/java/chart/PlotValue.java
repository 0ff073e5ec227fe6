/*
 * A fixed-slot list of doubles holding one plotted point: slot 0 is the y value, slot 1 the x
 * value and slot 2 an extra value.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.DoubleList;

public class PlotValue extends DoubleList {
   /**
    * The size decides how many slots exist, so the extra value in slot 2 exists only when the size
    * is at least 3.
    */
   PlotValue(int size) {
      super();
      this.setSize(size, true);
   }

   public double getXValue() {
      return this.getValue(1);
   }

   void setXValue(double value) {
      this.setValue(1, value);
   }

   public double getYValue() {
      return this.getValue(0);
   }

   void setYValue(double value) {
      this.setValue(0, value);
   }

   public double getExtraValue() {
      return this.getValue(2);
   }

   void setExtraValue(double value) {
      this.setValue(2, value);
   }

   public CopyableContainer newInstance(CopyInfo info) {
      throw new UnsupportedOperationException();
   }

   public void copy(CopySource source, CopyInfo info) {
      throw new UnsupportedOperationException();
   }
}
