/*
 * Handles mouse picking for a chart view. Overlay picks try the base controller first and then an
 * optional drop-target picker. Lock picks fall back to a selection hit object bound to the view.
 * The text-box editing methods are all no-ops, so no text box is ever edited in place.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.drawing.ControllerView;
import app.drawing.DrawingPane2;
import app.drawing.TextboxEditor;
import app.listener.MouseComponent;
import app.listener.SyncableTextArea;
import app.paint.ObjectBounds;
import view.MouseHandler;
import view.ViewController;

public class ChartController extends ViewController implements TextboxEditor {
   private ChartView chart;

   private Selection hit;

   private DropTargetPicker pickDropTarget;

   public ChartController(ChartView view) {
      super(view);
      this.chart = view;
      this.hit = new Selection(view, this);
   }

   protected CopyableContainer sharedNewInstance(CopyInfo info) {
      // Copying this controller is not supported, so any attempt to copy it fails.
      throw new UnsupportedOperationException();
   }

   public ControllerView createDrawingController(DrawingPane2 pane) {
      return new ControllerView(this, pane);
   }

   protected boolean pickOverlay(MouseHandler[] array) {
      boolean b = super.pickOverlay(array);
      if(!b) {
         // The drop-target picker is consulted only when the base controller picked nothing and a
         // picker has been set.
         b = this.pickDropTarget != null && this.pickDropTarget.pickDropTarget(array);
      }

      return b;
   }

   protected boolean pickLock(MouseHandler[] array) {
      boolean b = super.pickLock(array);
      // When the base controller took no lock and the hit object reports a hit, the hit object
      // goes into slot 0 of the handler array and the pick succeeds.
      if(!b && this.hit.hit()) {
         b = true;
         array[0] = this.hit;
      }

      return b;
   }

   public void endEditTextbox(boolean cancel) {
   }

   public SyncableTextArea getEditTextboxArea() {
      return null;
   }

   public boolean isEditTextbox(app.drawing.Legend box) {
      return false;
   }

   public boolean isEditTextbox(MouseComponent comp) {
      return false;
   }

   public void setEditTextboxBounds(ObjectBounds bounds) {
   }

   public void startEditTextbox(app.drawing.Legend box, ObjectBounds bounds) {
   }
}
