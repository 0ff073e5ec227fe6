/*
 * Runs in-place text editing of a sheet text box. startEdit commits any open edit, builds a
 * multi-font text area through the view's adapter, fills it with the box's text, registers the
 * controller as listener and adds the area to the view; endEdit undoes each of these steps.
 * Whether an edit is active depends only on textArea being non-null, so cell and textArea are set
 * and cleared together.
 */
package sheet;

import app.drawing.Legend;
import app.drawing.ShapeToolContext;
import app.listener.ContextHolder;
import app.listener.MouseComponent;
import app.listener.SyncableTextArea;
import app.paint.Bounds;
import app.paint.ObjectBounds;
import view.RightClickListener;

public class CellEditor implements EditInfo, RightClickListener {

    private SheetController controller;
    private SyncableTextArea textArea;
    private SheetTextbox cell; // used for endEdit
    private ObjectBounds clipRect = new ObjectBounds();

    CellEditor(SheetController controller) {
        this.controller = controller;
    }

    public SyncableTextArea getMFTextArea() {
        return textArea;
    }
    
    public boolean isCellEdit() {
        return false;
    }

    public void requestFocus() {
        if (isEditing()) {
            textArea.requestFocus();
        }
    }

    public boolean usesFontFormat() {
        return true;
    }

    /**
     * Forwards a right-button-up UI event only when the adapter wants UI events; x and y are
     * offset by the text area's bounds so the event carries view coordinates.
     */
    public void rightClick(int x, int y) {
        //Send RightBtnUp event
        if(controller.getAdapter().wantsUIEvents()){
            Bounds bounds = new Bounds();
            textArea.getBounds(bounds);
            controller.getAdapter().fireUIEvent(
                    new ShapeToolContext(null, ContextHolder.eActionRBtnUp, ShapeToolContext.eContextShape, bounds.x + x, bounds.y + y,
                            new ObjectBounds(bounds)));
        }

    }

    /**
     * With modify true the area's text is copied into the box and committed to the book, and the
     * sheet is then marked modified; in every case the listener, native component and active edit
     * are removed and both fields are nulled, so isEditing turns false.
     */
    public void endEdit(boolean modify) {
        if (isEditing()) {
            if (modify) {
                textArea.get(cell.text);
                Worksheet sheet = getSheet();
                cell.commitText(sheet.m_book);
                sheet.setModified();

            }

            BookView2 view = getView();
            
            textArea.removeListener(controller);

            view.remove(textArea.getNativeComponent(), true);
            view.requestFocus();
            view.setActiveEdit((EditInfo) null);

            textArea = null;
            cell = null;

        }
    }

    public boolean isEditing() {
        return textArea != null;
    }

    public boolean isEditing(Legend holder) {
        return isEditing() && cell == holder;
    }

    public boolean isEditing(MouseComponent comp) {
        return isEditing() && comp == textArea.getNativeTextArea();
    }

    /**
     * Passes the requested bounds together with the active painter's drawing clip rectangle to the
     * text area; does nothing when no edit is open.
     */
    public void setEditorBounds(ObjectBounds r) {
        if (isEditing()) {
            controller.getActivePainter(127).getDrawingClipRect(clipRect);
            textArea.setBoundsWithClip(r.left, r.top, r.getWidth(), r.getHeight(), clipRect.left, clipRect.top, clipRect.getWidth(),
                    clipRect.getHeight());
        }
    }
    
    public void startEdit(Legend holder, ObjectBounds r) {
        // Closing any open edit first, with modify true, saves its text and keeps a single text
        // area attached.
        endEdit(true);

        cell = (SheetTextbox) holder;
        int textFlags = 1;

        BookView2 view = getView();

        textArea = view.getAdapter().createMultiFontTextArea(this, textFlags, true);
        textArea.setEmptyBorder();
        textArea.setScale(controller.getSheetViewInfo().getScale());
        textArea.setWantsMouseEvents(false);
        textArea.set(cell.text);

        textArea.setCaretPosition(textArea.getSelectionEnd());
        view.setActiveEdit(this);

        textArea.addListener(controller);
        view.add(textArea.getNativeComponent(), true, 3);
        setEditorBounds(r);
        textArea.requestFocus();

    }

    private final BookView2 getView() {
        return controller.view;
    }

    private final Worksheet getSheet() {
        return controller.getSheet();
    }

}
