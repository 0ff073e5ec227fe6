/*
 * Routes mouse hits and drags over a pivot table to the matching handler. It builds one hit target
 * per pivot area, button or field control and one drag target per item operation, all bound to
 * itself. On each pick it tries the base class first, then asks its own targets in a fixed order
 * and hands back the first one that reports a hit. Drag targets are consulted only when the sheet
 * view is active or shows selections. Cursor ids are created once from the pivot resources and
 * looked up by a small type code.
 */
package pivot;

import view.AbstractComponent;
import view.ControllerHandle;
import view.DragControllerWrapper;
import view.MouseHandler;

import sheet.BookView2;
import sheet.SheetController;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;

public class PivotSelectionBase extends DragControllerWrapper {
   /**
    * Cursor and text ids are created by the view adapter at construction and stay fixed for the
    * controller's lifetime.
    */
   private final transient short headerTextId;
   private final transient short createCursorId;
   private final transient short adapterCursorId;
   private final transient short groupCursorId;
   private final transient short resourcesCursorId;
   private final transient short ssViewCursorId;
   /**
    * Kept so that overlay picking can check whether the sheet view is active or shows selections.
    */
   private final SheetController sheetController;
   private final PivotSelectionView selectionView;
   /**
    * The short argument tells apart targets of one class, e.g. area target 1 versus 2; pickLock
    * checks these in declaration order.
    */
   private final transient MouseHandler primaryAreaTarget = new PivotAreaHitTarget(this, (short)1);
   private final transient MouseHandler secondaryAreaTarget = new PivotAreaHitTarget(this, (short)2);
   private final transient MouseHandler filterNode = new PivotHitTester(this);
   private final transient MouseHandler sortNode = new PivotAreaHit(this, (short)1);
   private final transient MouseHandler ascendingNode = new PivotAreaHit(this, (short)2);
   private final transient MouseHandler descendingNode = new PivotAreaHit(this, (short)3);
   private final transient MouseHandler labelNode = new ContextPivotTarget(this);
   private final transient MouseHandler groupNode = new PivotRangeHit(this);
   private final transient MouseHandler subtotalNode = new PivotFieldHitTarget(this, (short)1);
   private final transient MouseHandler grandTotalNode = new PivotFieldHitTarget(this, (short)2);
   private final transient MouseHandler layoutNode = new PivotFieldHitTarget(this, (short)3);
   private final transient MouseHandler formatNode = new PivotFieldHitTarget(this, (short)4);
   private final transient MouseHandler showDetailNode = new PivotDataHitTarget(this, (short)1);
   private final transient MouseHandler hideDetailNode = new PivotDataHitTarget(this, (short)2);
   private final transient MouseHandler refreshNode = new PivotDataHitTarget(this, (short)3);
   private final transient MouseHandler collapseNode = new PivotDataHitTarget(this, (short)4);
   /**
    * Drag targets checked by pickOverlay; itemCache is the last one tried.
    */
   private transient ControllerHandle itemCache;
   private final transient ControllerHandle itemListener;
   private final transient ControllerHandle itemMover;
   private final transient ControllerHandle itemRemover;
   private final transient ControllerHandle itemRenamer;
   private final transient ControllerHandle itemSorter;

   /**
    * Hit targets are built in the field initializers before this body runs, so they already exist
    * while sheetController is still unassigned.
    */
   public PivotSelectionBase(SheetController sheetController, PivotSelectionView selectionView) {
      super(sheetController, selectionView);
      this.sheetController = sheetController;
      this.selectionView = selectionView;
      AbstractComponent adapter = selectionView.getAdapter();
      PivotResourceBundle resources = PivotResourceBundle.getResources(selectionView.getGroup());
      // Each id comes from a resource entry of the group's pivot bundle; getCursorId maps types 1
      // to 4 onto four of them.
      this.headerTextId = adapter.createCursor(resources, 1073741882);
      this.createCursorId = adapter.createCursor(resources, 1073741879);
      this.adapterCursorId = adapter.createCursor(resources, 1073741880);
      this.groupCursorId = adapter.createCursor(resources, 1073741878);
      this.resourcesCursorId = adapter.createCursor(resources, 1073741881);
      this.ssViewCursorId = adapter.createCursor(resources, 1073741883);
      this.itemCache = new PivotDragTarget(this);
      this.itemListener = new DragTarget(this, (short)1);
      this.itemMover = new DragTarget(this, (short)2);
      this.itemRemover = new DragTarget(this, (short)3);
      this.itemRenamer = new DragTarget(this, (short)4);
      this.itemSorter = new PivotItemDropTarget(this);
   }

   /**
    * Copying this controller is not supported; both copy hooks throw, and they are final so
    * subclasses cannot enable copying through them.
    */
   protected final CopyableContainer sharedNewInstance(CopyInfo info) {
      throw new UnsupportedOperationException();
   }

   protected final void sharedCopy(CopySource source, CopyInfo info) {
      throw new UnsupportedOperationException();
   }

   protected final SheetController getSheetViewInfo() {
      return this.sheetController;
   }

   protected final PivotSelectionView getSelectionView() {
      return this.selectionView;
   }

   protected final short getHeaderTextId() {
      return this.headerTextId;
   }

   protected final short getSSViewCursor() {
      return this.ssViewCursorId;
   }

   // Stores the first handler reporting a hit in handlers[0].
   protected boolean pickLock(MouseHandler[] handlers) {
      // Base-class handlers take priority; the pivot targets are tried only on a miss.
      boolean found = super.pickLock(handlers);
      if(!found) {
         // Assumed found and cleared only when no target hits, so the earlier target wins when two
         // overlap, e.g. a point over both areas goes to primaryAreaTarget.
         found = true;
         if(this.primaryAreaTarget.hit()) {
            handlers[0] = this.primaryAreaTarget;
         } else if(this.secondaryAreaTarget.hit()) {
            handlers[0] = this.secondaryAreaTarget;
         } else if(this.filterNode.hit()) {
            handlers[0] = this.filterNode;
         } else if(this.sortNode.hit()) {
            handlers[0] = this.sortNode;
         } else if(this.ascendingNode.hit()) {
            handlers[0] = this.ascendingNode;
         } else if(this.descendingNode.hit()) {
            handlers[0] = this.descendingNode;
         } else if(this.labelNode.hit()) {
            handlers[0] = this.labelNode;
         } else if(this.groupNode.hit()) {
            handlers[0] = this.groupNode;
         } else if(this.subtotalNode.hit()) {
            handlers[0] = this.subtotalNode;
         } else if(this.grandTotalNode.hit()) {
            handlers[0] = this.grandTotalNode;
         } else if(this.layoutNode.hit()) {
            handlers[0] = this.layoutNode;
         } else if(this.formatNode.hit()) {
            handlers[0] = this.formatNode;
         } else if(this.showDetailNode.hit()) {
            handlers[0] = this.showDetailNode;
         } else if(this.hideDetailNode.hit()) {
            handlers[0] = this.hideDetailNode;
         } else if(this.refreshNode.hit()) {
            handlers[0] = this.refreshNode;
         } else if(this.collapseNode.hit()) {
            handlers[0] = this.collapseNode;
         } else {
            found = false;
         }
      }

      return found;
   }

   // Drag targets are only checked while the view is active or shows its selection.
   protected boolean pickOverlay(MouseHandler[] handlers) {
      // A base hit returns at once without consulting the view state.
      boolean found = super.pickOverlay(handlers);
      BookView2 ssView = this.sheetController.getSSView();
      // A showSelections value of 1 lets the drag targets work in an inactive view.
      if(!found && (ssView.isActive() || ssView.getSheetViewInfo().getShowSelections() == 1)) {
         found = true;
         // Order sets priority: the renamer is tried first and the cache target last.
         if(this.itemRenamer.hit()) {
            handlers[0] = this.itemRenamer;
         } else if(this.itemListener.hit()) {
            handlers[0] = this.itemListener;
         } else if(this.itemMover.hit()) {
            handlers[0] = this.itemMover;
         } else if(this.itemRemover.hit()) {
            handlers[0] = this.itemRemover;
         } else if(this.itemSorter.hit()) {
            handlers[0] = this.itemSorter;
         } else if(this.itemCache.hit()) {
            handlers[0] = this.itemCache;
         } else {
            found = false;
         }
      }

      return found;
   }

   /**
    * Maps a cursor type to its id, e.g. 3 gives groupCursorId; any other type, including 0, yields
    * 0.
    */
   protected short getCursorId(short type) {
      short cursorId;
      switch(type) {
      case 1:
         cursorId = this.createCursorId;
         break;
      case 2:
         cursorId = this.adapterCursorId;
         break;
      case 3:
         cursorId = this.groupCursorId;
         break;
      case 4:
         cursorId = this.resourcesCursorId;
         break;
      default:
         cursorId = 0;
      }

      return cursorId;
   }
}
