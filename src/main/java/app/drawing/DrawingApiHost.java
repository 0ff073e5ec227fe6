/*
 * Binds a drawing client to its drawing view, drawing group and controller, and exposes shape
 * operations through the inner API class, which getAPI returns as a DrawingModel. Most API methods
 * take the drawing group's lock, delegate to the outer host, and release the lock. The outer host
 * forwards to the active drawing, the selection or the controller. Operations that add shapes or
 * draw first call checkAllowNewShapes, which signals refusal by throwing. Clipboard commands
 * branch on whether one selected shape's textbox is under edit: if so its text area handles the
 * command, otherwise shapes move through ShapeClipboard and an insert/delete undo edit goes to the
 * controller.
 */
package app.drawing;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.ElementBase;
import app.binary.EncryptionException;
import app.binary.ErrorDefinitions;
import app.binary.LocalizedException;
import view.ClipboardAccess;
import view.ImageTransferable;
import view.TransferFlavor;

import java.io.InputStream;

public class DrawingApiHost
  extends ChartData {
  /**
   * Set by createAPI, which the constructor calls, and handed out by getAPI.
   */
  private API api;
  /**
   * Drawing group read from the view; its getLock and releaseLock bracket the work of most API
   * methods.
   */
  public DrawingGroup m_dgg;
  public DrawingPane2 m_view;
  /**
   * The view's controller, cast to ControllerView; it supplies drawing mode, selection mode and
   * whether undoable edits are recorded.
   */
  public ControllerView m_dgController;
  public DrawingClient2 m_clientView;

  // Hands a previously created undo edit to the controller.
  private void canEditPasteShapes(InsertDeleteEdit insDelShapeEdit) {
    this.m_dgController.fireUndoableEdit(insDelShapeEdit);
  }

  public final CopyableContainer newInstance(CopyInfo copyInfo) {
    throw new UnsupportedOperationException();
  }

  public final void copy(CopySource src, CopyInfo copyInfo) {
    throw new UnsupportedOperationException();
  }

  /**
   * Takes the client's lock while it reads the view, the view's drawing group and controller and
   * builds the API, then releases it.
   */
  public DrawingApiHost(DrawingClient2 dcv) {
    this.m_clientView = dcv;
    this.m_clientView.getLock();
    this.m_view = this.m_clientView.getDrawingView();
    this.m_dgg = this.m_view.dg;
    this.m_dgController = (ControllerView)this.m_view.getController();

    createAPI();
    this.m_clientView.releaseLock();
  }

  /**
   * checkAllowNewShapes refuses by throwing, and any Throwable it raises, not only
   * EncryptionException, turns into false here.
   */
  public boolean isAllowNewShapes() {
    try {
      this.m_clientView.getActiveDrawingClient().checkAllowNewShapes();
    } catch (Throwable et) {
      return false;
    }
    return true;
  }

  public ShapeImpl addPicture(byte[] imageBytes, ClientAnchor clientAnchor) throws EncryptionException, ErrorDefinitions {
    return this.m_clientView.getActiveDrawing().addPicture(imageBytes, clientAnchor);
  }

  public ShapeImpl addPicture(InputStream stream, ClientAnchor clientAnchor) throws EncryptionException, ErrorDefinitions {
    return this.m_clientView.getActiveDrawing().addPicture(stream, clientAnchor);
  }

  /**
   * A negative mode type from the controller means no drawing mode; zero or above counts as
   * drawing mode.
   */
  public boolean isDrawingMode() {
    return (this.m_dgController.getDrawingModeType() >= 0);
  }

  public short getDrawingModeType() {
    return this.m_dgController.getDrawingModeType();
  }

  public boolean isSelectionMode() {
    return this.m_dgController.isSelectionMode();
  }

  public void setSelectionMode(boolean selMode) {
    this.m_dgController.setSelectionMode(selMode);
  }

  public DrawingPane2 getView() {
    return this.m_view;
  }

  /**
   * Either shape flavor or image flavor is enough; string flavor is not considered here.
   */
  private static boolean isPasteSupported(ClipboardAccess clipboard) {
    return (clipboard.isDataFlavorSupported(ShapeClipboard.eShapeFlavor) || clipboard
      .isDataFlavorSupported(TransferFlavor.eImageFlavor));
  }

  /**
   * Needs both a usable clipboard and permission for new shapes, so a refusal from
   * checkAllowNewShapes makes this false even with shapes on the clipboard.
   */
  public boolean canEditPaste() {
    return (isValidClipboardForEditPaste() &&
      isAllowNewShapes());
  }

  public boolean isValidClipboardForEditPaste() {
    // While one selected shape's textbox is edited only text can be pasted, so just string flavor
    // is checked and the selection rule below is skipped.
    if (addAutoShape()) {

      ClipboardAccess clipboard = this.m_view.getAdapter().getClipboardAdapter();
      return (clipboard
        .isDataFlavorSupported(TransferFlavor.eStringFlavor));
    }

    // Outside textbox editing, paste needs at least one selected shape or a client that accepts
    // pasted shapes; with zero selected and canEditPasteShapes false the clipboard is never read.
    if (this.m_view.getSelection().getSelectionCount() <= 0 && !this.m_view.client.canEditPasteShapes()) return false;

    ClipboardAccess clipboard = this.m_view.getAdapter().getClipboardAdapter();

    return isPasteSupported(clipboard);
  }

  /**
   * With no host only the given clipboard's flavors decide; with a host the given clipboard is
   * ignored and the host's own clipboard adapter and selection are used.
   */
  public static boolean isValidClipboardForEditPaste(DrawingApiHost drawingReferences, ClipboardAccess clipboard) {
    return (drawingReferences == null) ?
      isPasteSupported(clipboard) : drawingReferences
      .isValidClipboardForEditPaste();
  }

  /**
   * Unlike the instance canEditPaste, this does not consult isAllowNewShapes.
   */
  public static boolean canEditPaste(DrawingApiHost drawingReferences, ClipboardAccess clipboard) {
    return isValidClipboardForEditPaste(drawingReferences, clipboard);
  }

  // True when exactly one shape is selected and its textbox is being edited.
  private boolean addAutoShape() {
    ShapeSelection selection = this.m_view.getSelection();

    // Short-circuit evaluation means getSelection(0) is read only after the count is confirmed as
    // exactly one.
    return (selection.getSelectionCount() == 1 && this.m_view
      .getClientController().isEditTextbox(
        selection.getSelection(0).m_ct));
  }

  /**
   * Methods that can throw release the lock in finally; some methods call others that take the
   * lock again while it is held, such as regroupShapes calling setSelection and canEditCut calling
   * isAllowNewShapes and canEditCopy.
   */
  public class API
    implements EditTextHandler
  {
    public ShapeObject addShape(ShapeType shapeType, ShapeTag shapeTag) throws EncryptionException {
      getLock();
      try {
        // The anchor is built by the active drawing's client from the tag, with null as the first
        // argument; the outer addShape then checks permission before adding.
        ShapeImpl shape = DrawingApiHost.this.addShape(shapeType.getValue(), DrawingApiHost.this.m_clientView.getActiveDrawing().getClient().getClientAnchor(null, shapeTag));

        ShapeObject retObj = shape.getAPI();

        return retObj;
      } finally {
        releaseLock();
      }
    }

    public ShapeObject addPicture(byte[] imageBytes, ShapeTag shapeTag) throws EncryptionException, ErrorDefinitions {
      getLock();
      try {
        // Unlike addShape, the outer addPicture forwards straight to the active drawing without
        // calling checkAllowNewShapes.
        ShapeImpl shape = DrawingApiHost.this.addPicture(imageBytes, DrawingApiHost.this.m_clientView.getActiveDrawing().getClient().getClientAnchor(null, shapeTag));

        ShapeObject retObj = shape.getAPI();

        return retObj;
      } finally {
        releaseLock();
      }
    }

    public ShapeObject addPicture(InputStream stream, ShapeTag shapeTag) throws EncryptionException, ErrorDefinitions {
      getLock();
      try {
        ShapeImpl shape = DrawingApiHost.this.addPicture(stream, DrawingApiHost.this.m_clientView.getActiveDrawing().getClient().getClientAnchor(null, shapeTag));

        ShapeObject retObj = shape.getAPI();

        return retObj;
      } finally {
        releaseLock();
      }
    }

    public void cancelDrawingMode() {
      getLock();

      DrawingApiHost.this.cancelDrawingMode();

      releaseLock();
    }

    public void clearSelection() {
      getLock();

      DrawingApiHost.this.m_view.getSelection().clearSelection();

      releaseLock();
    }

    /**
     * The outer drawShape checks permission before the controller enters drawing mode for this
     * shape value.
     */
    public void drawShape(ShapeType shapeType) throws EncryptionException {
      getLock();
      try {
        DrawingApiHost.this.drawShape(shapeType.getValue());
      } finally {
        releaseLock();
      }
    }

    /**
     * An unknown id becomes ErrorDefinitions rather than a null return, and finally still releases
     * the lock.
     */
    public ShapeObject findShape(int shapeId) throws ErrorDefinitions {
      getLock();
      try {
        ShapeImpl shape = DrawingApiHost.this.m_clientView.getActiveDrawing().findShape(shapeId);
        if (shape == null) throw new ErrorDefinitions();
        ShapeObject retObj = shape.getAPI();

        return retObj;
      } finally {
        releaseLock();
      }
    }

    public ShapeContainer findShapes(int[] shapeIds) {
      getLock();

      // Unlike findShape there is no not-found check; the range holds whatever findShapes returns
      // for these ids.
      ShapeRange shapeRange = DrawingApiHost.this.m_clientView.getActiveDrawing().findShapes(shapeIds);

      ShapeContainer retObj = shapeRange.getAPI();

      releaseLock();

      return retObj;
    }

    public ShapeObject findShape(String name) throws ErrorDefinitions {
      getLock();
      try {
        // Same rule as the id lookup: a name with no shape raises ErrorDefinitions.
        ShapeImpl shape = DrawingApiHost.this.m_clientView.getActiveDrawing().findShape(name);

        if (shape == null) throw new ErrorDefinitions();

        ShapeObject retObj = shape.getAPI();

        return retObj;
      } finally {
        releaseLock();
      }
    }

    public ShapeContainer getAllShapes() {
      getLock();

      ShapeRange shapeRange = DrawingApiHost.this.m_clientView.getActiveDrawing().getAllShapes();

      ShapeContainer retObj = shapeRange.getAPI();

      releaseLock();

      return retObj;
    }

    public ShapeObject getShape(int shapeIndex) {
      getLock();
      try {
        // The active drawing already returns a ShapeObject, so no getAPI wrapping is needed here.
        ShapeObject shape = DrawingApiHost.this.m_clientView.getActiveDrawing().getShape(shapeIndex);

        return shape;
      } finally {
        releaseLock();
      }
    }

    public int getShapeCount() {
      getLock();

      int count = DrawingApiHost.this.m_clientView.getActiveDrawing().getShapeCount();

      releaseLock();

      return count;
    }

    public void getLock() {
      DrawingApiHost.this.m_dgg.getLock();
    }

    public boolean isAllowNewShapes() {
      getLock();

      boolean allowNewShapes = DrawingApiHost.this.isAllowNewShapes();

      releaseLock();

      return allowNewShapes;
    }

    public boolean isDrawingMode() {
      getLock();

      boolean drawingMode = DrawingApiHost.this.isDrawingMode();

      releaseLock();

      return drawingMode;
    }

    /**
     * Takes no lock; it only returns the enclosing host.
     */
    public DrawingApiHost getDrawingModelImpl() {
      return DrawingApiHost.this;
    }

    public ShapeType getDrawingModeShape() throws LocalizedException {
      getLock();
      try {
        // ShapeUtils converts the controller's short shape code into a ShapeType, and that
        // conversion may throw LocalizedException.
        ShapeType retObj = ShapeUtils.getEAutoShape(DrawingApiHost.this.getDrawingModeShape());

        return retObj;
      } finally {
        releaseLock();
      }
    }

    public DrawingModeType getDrawingModeType() throws LocalizedException {
      getLock();

      DrawingModeType retObj = ShapeUtils.getEShape(DrawingApiHost.this.getDrawingModeType());

      releaseLock();

      return retObj;
    }

    public ShapeContainer getSelectedShapes() {
      getLock();

      // Builds a fresh ShapeRange over the live selection on every call.
      ShapeContainer selShapes = (new ShapeRange(DrawingApiHost.this.m_view.getSelection())).getAPI();

      releaseLock();

      return selShapes;
    }

    public boolean isSelectionMode() {
      getLock();

      boolean selectionMode = DrawingApiHost.this.isSelectionMode();

      releaseLock();

      return selectionMode;
    }

    public ShapeObject regroupShapes(ShapeContainer gs) throws EncryptionException, DrawingError, LocalizedException {
      getLock();
      try {
        // Refuses with eNotSupportedByObject when the container cannot regroup or holds no shapes.
        if (!gs.canRegroup() || gs.getShapeCount() == 0)
        {
          throw new DrawingError(DrawingError.eNotSupportedByObject);
        }

        ShapeImpl shape = DrawingApiHost.this.regroupShapes(ShapeRange.fromShapeRange(gs));
        ShapeObject retObj = shape.getAPI();

        // The new group becomes the selection; setSelection takes the lock again while this method
        // holds it.
        setSelection(retObj);

        return retObj;
      } finally {
        releaseLock();
      }
    }

    public void releaseLock() {
      DrawingApiHost.this.m_dgg.releaseLock();
    }

    public void setSelection(ShapeObject gs) throws EncryptionException {
      getLock();
      try {
        ShapeImpl shape = ShapeImpl.fromShape(gs);
        short selectionType = DrawingApiHost.this.m_view.getSelection().getSelectionType();
        // The check runs before the selection changes, reusing the current selection type, so a
        // refusal leaves the selection unchanged.
        DrawingApiHost.this.m_clientView.checkAllowSelection(shape, selectionType);
        DrawingApiHost.this.m_view.getSelection().setSelection(shape, selectionType);
      } finally {
        releaseLock();
      }
    }

    public void setSelection(ShapeContainer gs) throws EncryptionException, LocalizedException {
      getLock();
      try {
        short selectionType = DrawingApiHost.this.m_view.getSelection().getSelectionType();

        // Walks from the last index down to zero, checking each shape just before selecting it;
        // with three shapes the order is 2, 1, 0, and a refusal at index 1 leaves shape 2 already
        // selected.
        for (int i = gs.getShapeCount(); i-- > 0; ) {

          ShapeImpl shape = ShapeImpl.fromShape(gs.getShape(i));
          DrawingApiHost.this.m_clientView.checkAllowSelection(shape, selectionType);

          DrawingApiHost.this.m_view.getSelection().setSelection(shape, selectionType);
        }
      } finally {
        releaseLock();
      }
    }

    public void setSelectionMode(boolean selMode) {
      getLock();

      DrawingApiHost.this.setSelectionMode(selMode);

      releaseLock();
    }

    public ShapeObject groupShapes(ShapeContainer gs) throws EncryptionException, LocalizedException {
      getLock();
      try {
        // No canRegroup-style or empty check precedes grouping here; the new group is selected
        // afterwards.
        ShapeImpl shape = DrawingApiHost.this.groupShapes(ShapeRange.fromShapeRange(gs));
        ShapeObject retObj = shape.getAPI();

        setSelection(retObj);

        return retObj;
      } finally {
        releaseLock();
      }
    }

    public void ungroupShapes(ShapeContainer gs) throws EncryptionException, DrawingError, LocalizedException {
      getLock();
      try {
        // Only canUngroup is checked, and the selection is not changed afterwards.
        if (!gs.canUngroup())
        {
          throw new DrawingError(DrawingError.eNotSupportedByObject);
        }

        DrawingApiHost.this.ungroupShapes(ShapeRange.fromShapeRange(gs));
      } finally {
        releaseLock();
      }
    }

    public boolean isEditText(ShapeObject obj) {
      getLock();

      ShapeImpl shape = ShapeImpl.fromShape(obj);
      // True only when the shape has a client textbox and the controller reports that same textbox
      // as under edit.
      boolean result = (shape.hasClientTextbox() && DrawingApiHost.this.m_view
        .getClientController().isEditTextbox(shape.m_ct));

      releaseLock();
      return result;
    }

    public void startEditText(ShapeObject obj) throws EncryptionException {
      getLock();
      try {
        ShapeImpl shape = ShapeImpl.fromShape(obj);

        // Selection type 5 must be allowed first; a shape without view refs passes the check but
        // no editor is started.
        DrawingApiHost.this.m_view.client.checkAllowSelection(shape, (short)5);

        if (shape.getViewRefs() != null) {
          shape.getViewRefs().getTextboxEditor().startEditTextbox();
        }
      } finally {
        releaseLock();
      }
    }

    public void endEditText(ShapeObject obj) throws EncryptionException {
      getLock();

      ShapeImpl shape = ShapeImpl.fromShape(obj);
      // No selection check here, unlike startEditText; shapes without view refs are ignored.
      if (shape.getViewRefs() != null) {
        shape.getViewRefs().getTextboxEditor().endEditTextbox();
      }
      releaseLock();
    }

    public boolean canEditCopy() {
      getLock();

      boolean result = (DrawingApiHost.this.m_view.getSelection().getSelectionCount() > 0);

      releaseLock();
      return result;
    }

    public boolean canEditCut() {
      getLock();

      // Cut needs new-shape permission as well as at least one selected shape.
      boolean result = (isAllowNewShapes() && canEditCopy());

      releaseLock();
      return result;
    }

    public boolean canEditPaste() {
      getLock();

      boolean result = DrawingApiHost.this.canEditPaste();

      releaseLock();
      return result;
    }

    public void editCopy() throws LocalizedException {
      getLock();
      try {
        // While a textbox is edited, copy acts on its text area; otherwise a ShapeClipboard is
        // filled from the view and placed on the clipboard.
        if (DrawingApiHost.this.addAutoShape()) {

          DrawingApiHost.this.m_view.getClientController().
            getEditTextboxArea().copy(null);
        }
        else {

          ShapeClipboard transferable = new ShapeClipboard(DrawingApiHost.this.m_view);

          transferable.copy(DrawingApiHost.this.m_view);

          DrawingApiHost.this.m_view.getAdapter().getClipboardAdapter().setContents(transferable);
        }
      } finally {
        releaseLock();
      }
    }

    public void editCut() throws EncryptionException, LocalizedException {
      getLock();
      try {
        if (DrawingApiHost.this.addAutoShape()) {

          DrawingApiHost.this.m_view.getClientController().
            getEditTextboxArea().cut(null);
        }
        else {

          // Permission is checked before the undo edit is built, so a refusal throws with no edit
          // made and the clipboard untouched.
          DrawingApiHost.this.m_view.client.getActiveDrawingClient().checkAllowNewShapes();
          // The undo edit is built before the cut runs and is null when the controller records no
          // undoable edits; it is handed on regardless.
          InsertDeleteEdit undoShape = DrawingApiHost.this.addPicture(1073741826);

          ShapeClipboard transferable = new ShapeClipboard(DrawingApiHost.this.m_view);

          transferable.cut(DrawingApiHost.this.m_view);

          DrawingApiHost.this.m_view.getAdapter().getClipboardAdapter().setContents(transferable);

          // Reached only after the clipboard holds the cut shapes; an exception earlier skips it.
          DrawingApiHost.this.canEditPasteShapes(undoShape);
        }
      } finally {
        releaseLock();
      }
    }

    public void editPaste() throws EncryptionException, ErrorDefinitions, ElementBase {
      getLock();
      try {
        if (DrawingApiHost.this.addAutoShape()) {

          DrawingApiHost.this.m_view.getClientController().
            getEditTextboxArea().paste(null);
        }
        else {

          DrawingApiHost.this.m_view.client.getActiveDrawingClient().checkAllowNewShapes();
          InsertDeleteEdit undoShape = DrawingApiHost.this.addPicture(1073741827);

          ClipboardAccess cb = DrawingApiHost.this.m_view.getAdapter().getClipboardAdapter();

          // Shape flavor wins when both flavors are present.
          if (cb.isDataFlavorSupported(ShapeClipboard.eShapeFlavor)) {
            ((ShapeClipboard)cb.
              getContents(ShapeClipboard.eShapeFlavor))
              .paste(DrawingApiHost.this.m_view);

          }
          else {

            // Otherwise the contents are cast to ImageTransferable, relying on image flavor being
            // present, which isPasteSupported checks.
            ImageTransferable imgTrans = (ImageTransferable)cb
              .getContents(TransferFlavor.eImageFlavor);

            // The image bytes become a new shape in the view through pasteImage.
            ShapeClipboard.pasteImage(DrawingApiHost.this.m_view, imgTrans.getImageBytes());
          }

          DrawingApiHost.this.canEditPasteShapes(undoShape);
        }
      } finally {
        releaseLock();
      }
    }
  }

  /**
   * Calling this again replaces the object that getAPI hands out.
   */
  public void createAPI() {
    this.api = new API();
  }

  public ShapeImpl addShape(short shapeId, ClientAnchor clientAnchor) throws EncryptionException {
    // A refusal propagates as an exception before anything is added to the active drawing.
    this.m_clientView.getActiveDrawingClient().checkAllowNewShapes();

    return this.m_clientView.getActiveDrawing().addAutoShape(shapeId, clientAnchor);
  }

  public void cancelDrawingMode() {
    this.m_dgController.cancelDrawingMode();
  }

  public void drawShape(short shapeId) throws EncryptionException {
    this.m_clientView.getActiveDrawingClient().checkAllowNewShapes();

    this.m_dgController.drawShape(shapeId);
  }

  public DrawingModel getAPI() {
    return this.api;
  }

  public short getDrawingModeShape() {
    return this.m_dgController.getDrawingModeShape();
  }

  /**
   * Grouping, regrouping and ungrouping all run on the range against this host's view.
   */
  public ShapeImpl groupShapes(ShapeRange ob) throws EncryptionException, LocalizedException {
    return ob.groupShapes(this.m_view);
  }

  public ShapeImpl regroupShapes(ShapeRange ob) throws EncryptionException, LocalizedException {
    return ob.regroupShapes(this.m_view);
  }

  public void ungroupShapes(ShapeRange ob) throws EncryptionException, LocalizedException {
    ob.ungroupShapes(this.m_view);
  }

  // Creates an insert/delete undo edit only when the controller records undoable edits.
  private InsertDeleteEdit addPicture(int type) {
    return this.m_dgController.wantsUndoableEdit() ? InsertDeleteEdit.getInsDelShapeEdit(this.m_view, type) : null;
  }
}
