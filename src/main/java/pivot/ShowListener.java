/*
 * Handles a pivot filter drop-down being shown. When the sheet allows it, the show is turned into
 * a pivot filter context event for the owning field; otherwise the drop-down is cancelled.
 */
package pivot;

import app.drawing.ContainerShape;

import app.paint.ObjectBounds;

import sheet.SheetEvent;
import sheet.ComboBoxControl;
import sheet.PopupListener;

public class ShowListener implements PopupListener {
   final PivotField4 owner;
   final ComboBoxControl.View view;
   final ObjectBounds dropDownBounds = new ObjectBounds();

   public ShowListener(PivotField4 owner, ComboBoxControl.View view) {
      this.owner = owner;
      this.view = view;
   }

   private boolean isAllowedToShow() {
      return this.view.m_comboBox.m_sheet.isAllowed(8192);
   }

   /**
    * Clears the down state, then fires a left-button-down event at x, y with bounds spanning the
    * whole control from its origin (0, 0, width, height). Nothing fires if the adapter ignores UI
    * events.
    */
   public void onShow(int x, int y) {
      if(this.isAllowedToShow()) {
         this.view.m_bDown = false;
         if(this.view.m_fcv.getAdapter().wantsUIEvents()) {
            ContainerShape.Adapter adapter = this.view.m_fcv.getAdapter();
            if(adapter.wantsUIEvents()) {
               this.dropDownBounds.set(0, 0, this.view.m_fcv.getRC().getWidth(), this.view.m_fcv.getRC().getHeight());
               PivotContextEvent event = new PivotContextEvent(this.view.m_fcv.getController(), SheetEvent.eActionLBtnDown, SheetEvent.eContextPivotRangeFilter, x, y, this.dropDownBounds);
               event.setOwner(this.owner);
               adapter.fireUIEvent(event);
            }
         }
      } else {
         this.view.onCancel();
      }

   }

   public void onCancel() {
   }

   public void onSelection() {
   }
}
