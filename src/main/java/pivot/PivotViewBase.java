/*
 * Abstract base for one area of a pivot table. It holds the area's ordered list of fields, a title
 * read from resources, a clear area and a selection area that both start with every corner at -1,
 * and a list of selected regions. Subclasses supply the layouts, the range tests, selection and
 * drop handling; this class moves, removes and looks up fields. Outside callers go through the
 * inner API object, which is created on the first getAPI call and takes the table's lock around
 * each call. Every field move marks the table dirty, and every removal also removes the field's
 * shape.
 */
package pivot;

import sheet.Book;
import sheet.CellData2;
import sheet.CellRange2;
import sheet.CellRange3;
import sheet.ComboBoxControl;
import sheet.RegionList;
import sheet.Worksheet;

import app.binary.ChartData;
import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.EncryptionException;
import app.binary.LocalizedException;
import app.binary.CopyableContainer;
import app.binary.ReferenceException;
import app.binary.SharedCopyable;

public abstract class PivotViewBase extends SharedCopyable {
    /**
     * One buffer is shared by all callers of getScratchArea, which clears it on each call, so its
     * contents last only until the next call.
     */
    private final transient CharBuffer scratchArea = new CharBuffer();
    private final transient CharBuffer title;
    private final transient CellRange2 clearArea = new CellRange2(-1, -1, -1, -1);
    private final transient CellRange2 selectionArea = new CellRange2(-1, -1, -1, -1);
    private final transient RegionList selectedAreas;
    private final PivotTable2 pivotTable;
    private final PivotField.Array fields = new PivotField.Array();
    private transient API api;

    abstract protected LayoutInfo getLayout(int index);

    abstract protected int getLayoutCount();

    protected LayoutInfo newLayoutInfo(CellRange2 bounds, boolean hasFields, int flags, int leftMargin, int topMargin, boolean hidden) {
        return new LayoutInfo(bounds, hasFields, flags, leftMargin, topMargin, hidden);
    }

    protected LayoutInfo newLayoutInfo(int row1, int col1, int row2, int col2, boolean hasFields, int flags, int leftMargin, int topMargin, boolean hidden) {
        return new LayoutInfo(row1, col1, row2, col2, hasFields, flags, leftMargin, topMargin, hidden);
    }

    abstract protected void applyLayout(IterationSpec spec, CellRange3 range);

    PivotViewBase(PivotTable2 context, int templateId) {
        this.pivotTable = context;
        // The title text is looked up by templateId in the resource bundle for the table's group.
        String tmp = PivotResourceBundle.getResources(context.group()).getString(templateId);
        this.title = new CharBuffer(tmp);
        this.selectedAreas = new RegionList(this.pivotTable.getSheet());
    }

    protected void sharedCopy(CopySource data, CopyInfo context) {
        PivotViewBase other = (PivotViewBase)data;
        super.sharedCopy(data, context);
        // Copies the list entries first. The loop below then swaps each entry for its copy, except
        // in an undo copy, where the shallowly copied entries are kept as they are.
        this.fields.shallowCopy(other.fields, context);
        // The copy of a table holds the copies of the fields: those of the table, copied before
        // its areas, and the summaries, which the data area owns.
        for(int i = 0; !context.isUndo() && i < this.fields.getSize(); ++i) {
            PivotField field = (PivotField)this.fields.getObject(i);
            this.fields.setObject(i, field instanceof Summary ? field.clone(context) : field.getDstCopy(context));
        }
    }

    protected void resetState() throws EncryptionException, LocalizedException {
        // Resets both areas to -1 corners and clears the selected regions; the field list is left
        // as it is.
        this.clearArea.set(-1, -1, -1, -1);
        this.selectionArea.set(-1, -1, -1, -1);
        this.selectedAreas.clearAreas();
    }

    protected final PivotTable2 getContext() {
        return this.pivotTable;
    }

    protected Book getBook4() {
        return this.pivotTable.getBook();
    }

    protected Worksheet getSheet6() {
        return this.pivotTable.getSheet();
    }

    protected final CharBuffer getTitle() {
        return this.title;
    }

    protected final CharBuffer getScratchArea() {
        this.scratchArea.clear();
        return this.scratchArea;
    }

    protected void reserveFields(int size) {
        this.fields.preAllocate(size);
    }

    protected int getFieldIndex() {
        // Looks for the data area's values field in this area's list by the list's own find.
        return this.fields.find(this.getContext().getDataArea().getValuesField());
    }

    protected PivotField getFieldAt(int idx) {
        // Returns null for an index at or past the end; a negative index is not checked here.
        return idx >= this.fields.getSize() ? null : this.fields.getItem2(idx);
    }

    abstract protected PivotField getFieldCell(int row, int col);

    protected void addField2(PivotField field) throws EncryptionException, PivotErrors, LocalizedException {
        this.fields.add(field);
    }

    protected void moveField(PivotViewBase srcView, PivotField field, int index, boolean excludeFromOtherViews) throws EncryptionException, PivotErrors, LocalizedException {
        // Any index outside 0 to the size means append; for example, the -1 passed by API.addField
        // becomes the current size.
        if(index > this.fields.getSize() || index < 0) {
            index = this.fields.getSize();
        }

        PivotViewBase dstView = field.getArea();
        PivotTable2 table = this.getContext();
        // Once the cache has cells, a field that is the sum of any summary in the data area can't
        // be moved, and PivotSubtotalException is raised before anything changes.
        if(table.getCache().getCellCount() > 0) {
            for(int dataArea = 0; dataArea < table.getDataArea().getCount(); ++dataArea) {
                if(field == table.getDataArea().getSummary(dataArea).getSum()) {
                    throw new PivotSubtotalException(PivotSubtotalException.eTwiceEnteredFieldsAndCalcItems);
                }
            }
        }

        // The call is a move within this area when srcView is this, or when srcView is null and
        // the field already belongs here. Otherwise the field is removed from srcView, or, when no
        // source is given, from its current area unless this area canMoveFields, and is then
        // inserted at index.
        if(srcView != this && (srcView != null || dstView != this)) {
            if(srcView != null) {
                srcView.removeField(field, false);
            } else if(dstView != null && !this.canMoveFields()) {
                dstView.removeField(field, false);
            }

            this.fields.insert(field, index);
        } else {
            // index counts positions from before the field is taken out, so a target past the
            // current position is lowered by one. For example, moving b from 1 to 3 in [a,b,c,d]
            // inserts it at 2 after removal, giving [a,c,b,d].
            int i = this.indexOfField(field);
            if(index > i) {
                --index;
            }

            if(i != index) {
                this.fields.remove(field);
                this.fields.insert(field, index);
            }
        }

        if(excludeFromOtherViews) {
            field.onDeleted();
        }

        // The table is marked dirty even when the field ends up where it was.
        table.markDirty();
    }

    protected final void moveField(PivotViewBase srcArea, PivotField field, int index) throws EncryptionException, PivotErrors, LocalizedException {
        // The short form always calls onDeleted on the field after the move.
        this.moveField(srcArea, field, index, true);
    }

    protected void removeField(PivotField field, boolean excludeFromOtherViews) throws EncryptionException, LocalizedException {
        // Removal takes the field out of the list and removes its shape; onDeleted is called only
        // when excludeFromOtherViews is set.
        this.fields.remove(field);
        field.removeShape();
        if(excludeFromOtherViews) {
            field.onDeleted();
        }

    }

    protected final void removeField(PivotField field) throws EncryptionException, LocalizedException {
        this.removeField(field, true);
    }

    protected void removeAllFields() throws EncryptionException, LocalizedException {
        int i = this.getFieldCount2();

        // Removes from the last index down, so the indices still to visit stay valid as the list
        // shrinks.
        while(--i >= 0) {
            this.removeField(this.fields.getItem2(i), true);
        }

    }

    protected int indexOfField(PivotField field) {
        return this.fields.find(field);
    }

    protected int getLastIndex() {
        return this.fields.getLast();
    }

    protected void resetFieldOrder() {
        this.fields.setNewIndexToIdentity();
    }

    protected int getFieldCount2() {
        return this.fields.getSize();
    }

    protected boolean canMoveFields() {
        return false;
    }

    protected boolean isFieldAllowed(PivotFieldImpl masterField, PivotFieldItem masterItem) {
        // A field is allowed unless its master item is hidden while its filter is disabled.
        return !masterItem.isHiddenFlag() || masterItem.isFilterEnabled();
    }

    /** The area's type: 1 row, 2 column, 3 page, 4 data, the codes of PivotTable.EArea. */
    abstract protected short getAreaType();

    protected ShowListener findFieldForView(ComboBoxControl.View view) {
        ShowListener showList = null;
        int i = this.getFieldCount2();

        // Searches from the last field down for the field whose shape is the view's combo box. It
        // returns a new ShowListener for the first one found, or null when none matches.
        while(--i >= 0) {
            PivotField field = this.getFieldAt(i);
            if(field.getShape() == view.m_comboBox) {
                showList = new ShowListener(field.getFieldAPI(), view);
                break;
            }
        }

        return showList;
    }

    abstract protected void refresh();

    protected CellRange2 getClearArea() {
        return this.clearArea;
    }

    protected void setClearArea(int row1, int col1, int row2, int col2) {
        this.clearArea.set(row1, col1, row2, col2);
    }

    public CellRange2 getSelectionArea() {
        return this.selectionArea;
    }

    protected void setSelectionArea(int row1, int col1, int row2, int col2) {
        this.selectionArea.set(row1, col1, row2, col2);
    }

    protected boolean isClearCell(int row, int col) {
        return this.getClearArea().contains(row, col);
    }

    protected boolean intersectsSelection(CellRange3 range) {
        return this.getSelectionArea().intersects(range);
    }

    abstract protected boolean isInside(CellRange3 range);

    abstract protected boolean isOnEdge(CellRange3 range);

    abstract protected boolean isOverlapping(CellRange3 range);

    abstract protected int getOverlapStart(CellRange3 range);

    abstract protected int getOverlapEnd(CellRange3 range);

    protected boolean isInSelection(int row, int col) {
        return this.getSelectionArea().contains(row, col);
    }

    protected void addSelectedCell(int row, int col) {
        this.selectedAreas.add(row, col);
    }

    protected RegionList getSelectedAreas() {
        return this.selectedAreas;
    }

    protected boolean isSelectedCell(int row, int col) {
        RegionList sel = this.getSelectedAreas();
        int i = sel.getAreaCount();

        // A cell is selected when any selected region contains it.
        while(--i >= 0) {
            if(sel.getArea(i).contains(row, col)) {
                return true;
            }
        }

        return false;
    }

    abstract protected boolean trySelect(int row1, int col1, int row2, int col2) throws PivotErrors;

    abstract protected boolean handleDrop(int row, int col, CellData2 data) throws EncryptionException, PivotErrors, LocalizedException;

    public AnchorSet getAPI() {
        // The API object is made on the first call and reused afterwards, so fromAPI can map it
        // back to this view.
        if(this.api == null) {
            this.api = new API();
        }

        return this.api;
    }

    public static PivotViewBase fromAPI(AnchorSet api) {
        // null gives null; any other value is cast to this class's API, so it must come from
        // getAPI.
        return api != null?((API)api).getOwner():null;
    }

    protected class API implements AnchorSet {
        private final PivotViewBase owner;

        protected API() {
            this.owner = PivotViewBase.this;
        }

        public final void getLock() {
            this.getOwner().getContext().lock();
        }

        public final void releaseLock() {
            this.getOwner().getContext().unlock();
        }

        public void addField(PivotField4 field) throws PivotErrors2, EncryptionException, PivotErrors, PivotRangeException, LocalizedException {
            // A name that the table's getField finds no field for gives no field.
            if(field == null) {
                throw new PivotNameException(PivotNameException.eInvalidFieldName);
            }

            // Checks run under the lock: an invalid table range is rejected first, and then a
            // field that isAllowedIn refuses for this area.
            this.getLock();
            try {
                if(this.getOwner().getContext().isInvalidRange()) {
                    throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
                } else if(!PivotField.fromAPI(field).isAllowedIn(this.getOwner())) {
                    throw new PivotErrors2(PivotErrors2.eGeneric);
                } else {
                    // The move is wrapped in an undo guard for the table and book, which is
                    // validated and finished after the move returns. A null source area lets
                    // moveField take the field from whichever area holds it, and -1 appends it at
                    // the end.
                    PivotUndoGuard undoGuard = PivotUndoGuard.create(this.getOwner().getContext(), this.getOwner().getContext().getBook());
                    this.getOwner().moveField((PivotViewBase)null, PivotField.fromAPI(field), -1);
                    undoGuard.validateDefault();
                    undoGuard.finish();
                }
            } finally {
                this.releaseLock();
            }
        }

        public PivotField4 getField(int index) throws ReferenceException {
            this.getLock();
            try {
                // Any index outside 0 to the count minus one raises ReferenceException; the lock
                // is released in either case.
                if(index >= 0 && index < this.getOwner().getFieldCount2()) {
                    return this.getOwner().getFieldAt(index).getFieldAPI();
                } else {
                    throw new ReferenceException();
                }
            } finally {
                this.releaseLock();
            }
        }

        public int getFieldCount() {
            this.getLock();
            int count = this.getOwner().getFieldCount2();
            this.releaseLock();
            return count;
        }

        protected final PivotViewBase getOwner() {
            return this.owner;
        }
    }

    /**
     * Holds one layout entry: its own bounds object, a flag for whether it has fields, flags, the
     * left and top margins, and a hidden flag. Copying it is not supported.
     */
    protected static class LayoutInfo extends ChartData {
        private final CellRange2 bounds = new CellRange2();
        private final boolean hasFields;
        private final int flags;
        private final int columnIndex;
        private final int rowIndex;
        private final boolean hidden;

        public final CopyableContainer newInstance(CopyInfo context) {
            throw new UnsupportedOperationException();
        }

        public final void copy(CopySource data, CopyInfo context) {
            throw new UnsupportedOperationException();
        }

        protected CellRange2 getBounds() {
            return this.bounds;
        }

        protected boolean isHidden() {
            return this.hidden;
        }

        LayoutInfo(boolean hasFields, int flags, int leftMargin, int topMargin, boolean hidden) {
            this.hasFields = hasFields;
            this.flags = flags;
            // The left margin is kept in columnIndex and the top margin in rowIndex.
            this.columnIndex = leftMargin;
            this.rowIndex = topMargin;
            this.hidden = hidden;
        }

        LayoutInfo(int row1, int col1, int row2, int col2, boolean hasFields, int flags, int leftMargin, int topMargin, boolean hidden) {
            this(hasFields, flags, leftMargin, topMargin, hidden);
            this.bounds.set(row1, col1, row2, col2);
        }

        LayoutInfo(CellRange2 bounds, boolean hasFields, int flags, int leftMargin, int topMargin, boolean hidden) {
            this(hasFields, flags, leftMargin, topMargin, hidden);
            // The corners are taken into this entry's own CellRange2, so the caller's range object
            // is not kept.
            this.bounds.copy(bounds);
        }
    }
}
