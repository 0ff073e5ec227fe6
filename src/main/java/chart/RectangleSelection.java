/*
 * A selectable chart item drawn as a set of rectangles for a stock plot's BackDrop. setItem
 * empties the rectangles and addRectangle refills them. paintOrHitTest either fills them with the
 * item's line style and fill, or hit-tests the state's point against them, and getSelectionRgn
 * reports their corners. The selection is never draggable; tip lookup goes through the owning
 * renderer's painter, and format and deletion go to the item.
 */
package chart;

import app.binary.LocalizedException;
import app.binary.ObjectArray;
import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Region;

class RectangleSelection implements ChartSelection {
   private BackDrop item;
   private StockLinesRenderer owner;
   private short selectedType;
   private ObjectArray rectangles;

   RectangleSelection(StockLinesRenderer owner, short selectedType) {
      this.owner = owner;
      this.selectedType = selectedType;
      this.rectangles = new ObjectArray(Bounds.class);
   }

   public Draggable createSelectionDraggable(Selection mouser) {
      return null;
   }

   /**
    * Grows the list by one and fills the returned Bounds in place; with two rectangles held, the
    * new one lands at index 2.
    */
   Bounds addRectangle(int x, int y, int width, int height) {
      int index = this.getRectangleCount();
      this.resizeRectangles(index + 1);
      Bounds rectangle = this.getRectangle(index);
      rectangle.setBounds(x, y, width, height);
      return rectangle;
   }

   public void clear() {
      this.rectangles.clear();
   }

   // A null context means hit testing against the state's point instead of painting.
   void paintOrHitTest(DrawContext context, SelectionState state) {
      // In hit-test mode the first rectangle that contains the point wins and the loop stops, so
      // overlapping rectangles resolve in the order they were added. API mode skips geometry and
      // lets the state check this selection.
      if (context == null) {
         if (!state.isAPIMode()) {
            int count = this.getRectangleCount();
            int index = 0;

            while (true) {
               if (index >= count) {
                  break;
               }

               if (this.getRectangle(index).contains(state.m_x, state.m_y)) {
                  state.setNewSelectable(this);
                  break;
               }

               ++index;
            }
         } else {
            state.checkAPISelection(this);
         }
      } else {
         context.setPen(this.item.getLineStyle());
         boolean special = this.isSpecialType();
         // Brush index 1 is used only for selected type 17; every other type uses 0.
         context.setFill(this.item.getFill().getBrush(special ? 1 : 0));
         int count = this.getRectangleCount();
         int index = 0;

         while (index < count) {
            ChartContext2.paintBounds(context, this.getRectangle(index), true);
            ++index;
         }
      }

   }

   void setItem(BackDrop item) {
      this.item = item;
      this.resetRectangles();
   }

   void resetRectangles() {
      this.resizeRectangles(0);
   }

   /**
    * Only slots from the old size upward that are still empty get a fresh Bounds; resizing to 0
    * allocates nothing.
    */
   private void resizeRectangles(int size) {
      int oldSize = this.getRectangleCount();
      if (oldSize != size) {
         this.rectangles.setSize(size, false);
         int index = oldSize;

         while (index < size) {
            if (this.rectangles.getObject(index) == null) {
               this.rectangles.setObject(index, new Bounds());
            }

            ++index;
         }
      }

   }

   public void delete() {
      this.item.delete();
   }

   public void getSelectionRgn(Region region) {
      int index = this.getRectangleCount();

      // Walks from the last rectangle down to index 0, adding each one's corner points to the
      // region.
      while (index > 0) {
         --index;
         SelectionState.addCornerPoints(region, this.getRectangle(index));
      }

   }

   public DataPointFormat getSelectedFormat() {
      return this.item.getFormat();
   }

   public Object getSelectedItem() {
      return this.item;
   }

   public String getSelectedTip() {
      return this.painter().getRscString(this.isSpecialType() ? 1073741851 : 1073741852);
   }

   public short getSelectedType() {
      return this.selectedType;
   }

   /**
    * Paintable only while the owner's stock plot group shows open and close bars, whatever the
    * rectangle count.
    */
   public boolean isSelectionPaintable() {
      return this.owner.getStockPlotGroup().isStockOpenCloseBarsVisible();
   }

   public boolean isSelectionDraggable() {
      return false;
   }

   public void setSelectedFormat(DataPointFormat format) throws LocalizedException {
      this.item.setFormat(format);
   }

   public void getAPISelectionParams(int[] params) {
   }

   private ChartContext2 painter() {
      return this.owner.getPainter();
   }

   private boolean isSpecialType() {
      return this.selectedType == 17;
   }

   Bounds getRectangle(int index) {
      return (Bounds)this.rectangles.getObject(index);
   }

   int getRectangleCount() {
      return this.rectangles.getSize();
   }
}
