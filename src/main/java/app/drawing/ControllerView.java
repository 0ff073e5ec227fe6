/*
 * Sends mouse input on a drawing pane to one of several drawing tools, and keeps the current
 * drawing mode. The constructor builds each tool against this view. pickLock and pickOverlay run
 * only when the superclass declines, and they write the chosen handler into handlers[0]. The
 * drawing mode is a short: -1 means none, 1 means a shape held in drawingShape, and 2 means a form
 * control made by formControlFactory. The shared-copy hooks throw UnsupportedOperationException.
 */
package app.drawing;

import view.AbstractComponent;
import view.DragControllerWrapper;
import view.MouseHandler;
import view.ViewController;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;

public class ControllerView extends DragControllerWrapper implements DrawingTag {
   /**
    * cancelDrawingMode resets only this field and leaves drawingShape and formControlFactory as
    * they were, so the getters check the mode before returning either one.
    */
   transient short drawingMode = -1;
   transient short drawingShape = -1;
   transient FormControlFactory formControlFactory = null;
   transient boolean selectionMode = false;
   transient DrawingPane2 drawingPane;
   transient TextBoxTool textBoxTool;
   transient FormControlTool formControlTool;
   transient ShapeMoveTool shapeMoveTool;
   transient ResizeTracker resizeTracker;
   transient RotateTool rotateTool;
   transient TextBoxSelectTool textBoxSelectTool;
   transient SelectTool selectTool;

   protected CopyableContainer sharedNewInstance(CopyInfo info) {
      throw new UnsupportedOperationException();
   }

   protected void sharedCopy(CopySource source, CopyInfo info) {
      throw new UnsupportedOperationException();
   }

   public ControllerView(ViewController controller, DrawingPane2 drawingPane) {
      super(controller, drawingPane);
      this.drawingPane = drawingPane;
      this.textBoxTool = new TextBoxTool(this);
      this.formControlTool = new FormControlTool(this);
      this.shapeMoveTool = new ShapeMoveTool(this);
      this.resizeTracker = new ResizeTracker(this);
      this.rotateTool = new RotateTool(this);
      this.textBoxSelectTool = new TextBoxSelectTool(this);
      this.selectTool = new SelectTool(this);
   }

   public void cancelDrawingMode() {
      this.drawingMode = -1;
   }

   public void drawFormControl(FormControlFactory factory) {
      this.drawingMode = 2;
      this.formControlFactory = factory;
      this.drawingShape = -1;
   }

   public void drawShape(short shape) {
      this.drawingMode = 1;
      this.drawingShape = shape;
      this.formControlFactory = null;
   }

   public FormControlFactory getDrawingModeFormControlFactory() {
      return this.drawingMode != 2?null:this.formControlFactory;
   }

   public short getDrawingModeShape() {
      // Example: after drawShape(5) and then cancelDrawingMode(), drawingShape still holds 5, but
      // the mode is -1, so this returns -1.
      return (short)(this.drawingMode != 1?-1:this.drawingShape);
   }

   public short getDrawingModeType() {
      return this.drawingMode;
   }

   public boolean isSelectionMode() {
      return this.selectionMode;
   }

   public void setSelectionMode(boolean selectionMode) {
      this.selectionMode = selectionMode;
   }

   /**
    * Walks the layer-3 shapes of the pane under the mouse and lets each eligible form control try
    * to claim the handler through pickWith. A control is eligible when it is unselected, or when
    * it is the only selection and is in private state. A later non-control shape under the mouse
    * clears the hit, so a control covered by such a shape does not count. A claiming control
    * painted on top wins at once. When nothing counts, handlers[0] gets back the value it had on
    * entry.
    */
   private final boolean hitFormControl(ViewController.DelegateMouserPicker picker, MouseHandler[] handlers) {
      AbstractComponent adapter = this.getAdapter();
      int selectionCount = this.drawingPane.getSelection().getSelectionCount();
      int pane = this.drawingPane.getPane(adapter.getMouseX(), adapter.getMouseY());
      // A negative pane means the mouse is outside every pane, so nothing is picked.
      if(pane >= 0) {
         boolean hitControl = false;
         MouseHandler previous = handlers[0];
         DrawingPane2 view = this.drawingPane;

         for(ShapeView shapeView = this.drawingPane.getPainter(pane, 3).getFirstShapeView(); shapeView != null; shapeView = shapeView.getNext()) {
            if(shapeView.isFormControl() && (!shapeView.isSelected() || selectionCount == 1 && shapeView.isPrivateState())) {
               if(this.pickWith(picker, shapeView.getController(), handlers)) {
                  hitControl = true;
                  if(shapeView.isPaintOnTop()) {
                     return true;
                  }
               }
            } else if(shapeView.hit(this.getAdapter().getMouseX(), this.getAdapter().getMouseY())) {
               // A shape over the control hides it again.
               hitControl = false;
            }
         }

         if(hitControl) {
            return true;
         }

         handlers[0] = previous;
      }

      return false;
   }

   /**
    * The order of the checks sets the priority where hit areas overlap: select, text box,
    * form-control tool, rotate, resize, text-box select, then form controls under the mouse, then
    * shape move. Returns false only when none of them matches.
    */
   protected boolean pickLock(MouseHandler[] handlers) {
      boolean picked = super.pickLock(handlers);
      if(!picked) {
         picked = true;
         if(this.selectTool.hit()) {
            handlers[0] = this.selectTool;
         } else if(this.textBoxTool.hit()) {
            handlers[0] = this.textBoxTool;
         } else if(this.formControlTool.hit()) {
            handlers[0] = this.formControlTool;
         } else if(this.rotateTool.hit()) {
            handlers[0] = this.rotateTool;
         } else if(this.resizeTracker.hit()) {
            handlers[0] = this.resizeTracker;
         } else if(this.textBoxSelectTool.hit()) {
            handlers[0] = this.textBoxSelectTool;
         } else if(!this.hitFormControl(lockPicker, handlers)) {
            if(this.shapeMoveTool.hit()) {
               handlers[0] = this.shapeMoveTool;
            } else {
               picked = false;
            }
         }
      }

      return picked;
   }

   /**
    * Overlay picking tests only form controls and the move area. On a move hit, the handler it
    * stores is this.tabs, not shapeMoveTool.
    */
   protected boolean pickOverlay(MouseHandler[] handlers) {
      boolean picked = super.pickOverlay(handlers);
      if(!picked) {
         picked = true;
         if(!this.hitFormControl(overlayPicker, handlers)) {
            if(this.shapeMoveTool.hit()) {
               handlers[0] = this.tabs;
            } else {
               picked = false;
            }
         }
      }

      return picked;
   }
}
