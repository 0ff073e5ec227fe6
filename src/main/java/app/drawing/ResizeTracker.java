package app.drawing;

import app.paint.Point2;
import app.paint.LongRect;
import app.binary.EncryptionException;

class ResizeTracker extends ShapePlacement {
   Point2 startRect = new Point2();
   LongRect clipBounds = new LongRect();
   LongRect paneBounds = new LongRect();
   ShapeView shape;
   /**
    * The sizer handle of the shape that the pointer hit.
    */
   short sizer;
   double[] bottom;

   ResizeTracker(ControllerView controllerView) {
      super(controllerView, (short)0, true);
      this.bottom = new double[2];
   }

   public void finishPlacement() throws EncryptionException {
      DrawingPane2 view = (DrawingPane2)this.getView();
      this.shape.calcScale(this.sizer, this.originRect, this.currentRect, this.bottom);
      InsertDeleteEdit edit = null;
      if(this.controller.wantsUndoableEdit()) {
         edit = InsertDeleteEdit.getPropertiesEdit(view, 1073741830);
      }

      view.sizeSelection(this.pane, this.sizer, this.bottom);
      if(edit != null) {
         this.controller.fireUndoableEdit(edit);
      }

   }

   public boolean hit() {
      if(super.hit()) {
         DrawingPane2 view = (DrawingPane2)this.getView();
         int x = this.getX();
         int y = this.getY();
         short sizerHit = 0;
         this.pane = view.getPane(x, y);
         if(this.pane >= 0) {
            for(ShapeView shapeView = view.getPainter(this.pane, 3).getFirstShapeView(); sizerHit == 0 && shapeView != null; shapeView = shapeView.getNext()) {
               if((sizerHit = shapeView.hitSizers(x, y)) != 0) {
                  this.shape = shapeView;
                  this.sizer = sizerHit;
               }
            }

            if(sizerHit != 0) {
               this.setCursor(this.shape.getPhysicalCursor(sizerHit));
            }
         }

         return sizerHit != 0;
      } else {
         return false;
      }
   }

   protected void invert(ShapeRenderer2 controller, Point2 from, Point2 to) {
      this.shape.calcScale(this.sizer, from, to, this.bottom);
      DrawingPane2 view = (DrawingPane2)this.getView();
      DrawingPane painter = view.getPainter(this.pane, 3);
      for(ShapeView shapeView = painter.getFirstShapeView(); shapeView != null; shapeView = shapeView.getNext()) {
         if(shapeView.isSelected()) {
            painter.paintShapeArray(controller, shapeView, this.sizer, this.bottom);
         }
      }

   }

   protected boolean restrictMovement() {
      boolean topEdge = this.sizer == '\b' || this.sizer == '\u0001' || this.sizer == '\u0002';
      boolean leftEdge = this.sizer == '\b' || this.sizer == '\u0007' || this.sizer == '\u0006';
      int anchorX = leftEdge?this.shape.getRC().left:this.shape.getRC().right;
      int anchorY = topEdge?this.shape.getRC().top:this.shape.getRC().bottom;
      DrawingPane2 view = (DrawingPane2)this.getView();
      view.getClientPainter(this.pane).getDocBounds(this.clipBounds);

      for(int paneIndex = 0; paneIndex < 4; ++paneIndex) {
         if(paneIndex != this.pane && view.isVisiblePane(paneIndex)) {
            DrawingPane2 paneView = view;
            view.getPainter(paneIndex, 3).getClientPainter().getDocBounds(this.paneBounds);
            this.clipBounds.union(this.paneBounds);
         }
      }

      // Keep the dragged edge inside the union of the visible panes.
      this.snapRect.x = (int)Math.max((double)this.snapRect.x, (double)(this.clipBounds.left - anchorX));
      this.snapRect.x = (int)Math.min((double)this.snapRect.x, (double)(this.clipBounds.right - anchorX));
      this.snapRect.y = (int)Math.max((double)this.snapRect.y, (double)(this.clipBounds.top - anchorY));
      this.snapRect.y = (int)Math.min((double)this.snapRect.y, (double)(this.clipBounds.bottom - anchorY));
      return true;
   }
}
