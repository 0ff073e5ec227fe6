/*
 * Holds one series label and four sparse arrays of shapes. The arrays are addressed by an offset,
 * so offset must be 0 to 3.
 */
package chart;

import app.binary.ObjectArray;
import app.binary.SparseArray;
import app.drawing.ShapeImpl;

public class FieldSet implements DataFieldProvider {
   private ChartImpl source;

   private LabelBase label;
   // four arrays of shapes, one per field group
   private ObjectArray fields;

   FieldSet(ChartImpl aa){
      source = aa;

      // The label is built with defaults set but without default location.
      label = new SeriesLabel(source);
      label.init(true, false);

      fields = new ObjectArray(SparseArray.class);
      fields.setSize(4, true);
      for(int iIndex = 0; iIndex < 4; ++iIndex) {
         // Each slot gets its own empty SparseArray, so getFieldArray never sees null for offsets
         // 0 to 3 until clear() runs.
         fields.setObject(iIndex, new SparseArray(ShapeImpl.class));
      }
   }

   public void clear() {
      fields.clear();
   }

   public ShapeImpl getField(int offset, int index) {
      return (ShapeImpl) getFieldArray(offset).getObject(index);
   }

   public SparseArray getFieldArray(int offset) {
      return ((SparseArray) fields.getObject(offset));
   }

   public int getFieldCount(int offset) {
      return getFieldArray(offset).getSize();
   }

   public Label getLabel() {
      return label;
   }
}
