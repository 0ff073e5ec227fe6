/*
 * A growable list of PlotValue points, each created with the slot count given at construction.
 */
package chart;

import app.binary.ObjectArray;

public class PlotValues {
   private int valueSize;
   private ObjectArray values = new ObjectArray(PlotValue.class);

   /**
    * Does nothing when the count is unchanged. Otherwise it resizes and, if fill is set, creates a
    * PlotValue only in new slots that are still null, so slots below the old count are not
    * replaced here.
    */
   void setValueCount(int count, boolean fill, boolean keep) {
      int oldCount = this.getValueCount();
      if (oldCount != count) {
         this.values.setSize(count, keep);
         if (fill) {
            for (int i = oldCount; i < count; ++i) {
               if (this.values.getObject(i) == null) {
                  this.values.setObject(i, new PlotValue(this.valueSize));
               }
            }
         }
      }
   }

   /**
    * Appends one point; with three points held it fills index 3. The slot count must be at least 2
    * to hold x and y.
    */
   void addValue(double x, double y) {
      int index = this.getValueCount();
      this.setValueCount(index + 1, true, false);
      PlotValue value = this.getValue(index);
      value.setXValue(x);
      value.setYValue(y);
   }

   PlotValues(int valueSize) {
      super();
      this.valueSize = valueSize;
   }

   public int getValueCount() {
      return this.values.getSize();
   }

   public PlotValue getValue(int index) {
      return (PlotValue)this.values.getObject(index);
   }

   public ObjectArray getValueArray() {
      return this.values;
   }

   public String toString() {
      return super.toString();
   }
}
