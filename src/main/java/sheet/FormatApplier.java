/*
 * Moves format settings between a format dialog's four parts (alignment, fill, font, number) and
 * whatever the BookView2 is editing now. Every method picks one of three modes in the same order:
 * cell text being edited when edit info exists, then a drawing selection, then the selected cells.
 * loadFormats fills the four fields from the target. The parts are read through align(), fill(),
 * font() and number(), and applyFormats combines them back into the target and sets the result.
 * createUndoEdit builds the matching undo edit for the same modes. The shared-copy hooks are not
 * supported.
 */
package sheet;

import app.binary.CellNumberFormat;
import app.binary.CopyableContainer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.LockGroup;
import app.binary.LocalizedException;
import app.binary.NumberFormat;
import app.binary.SharedCopyable;
import app.drawing.ShapeContainer;
import app.drawing.ShapeImpl;
import app.drawing.ShapeRange;
import app.drawing.ShapeSelection;
import app.drawing.InsertDeleteEdit;
import app.paint.CellAlignment;
import app.paint.CellFill;
import app.paint.CharacterFormat;
import app.paint.DocumentContext;
import app.paint.FillFormat;
import app.paint.Palette;
import app.paint.TextAlignment;
import app.paint.FontFormat;
import app.listener.SyncableTextArea;
import chart.Chart2;
import chart.ChartUndoableEdit;
import chart.DataPointFormat;
import view.UndoableChange;

public class FormatApplier extends SharedCopyable implements FormatProvider, DocumentContext
{
    /**
     * View whose edit state, selection and range all the methods read.
     */
    private BookView2 sheetView;
    private CellAlignment alignFormat;
    /**
     * Fill part, returned by fill().
     */
    private CellFill align;
    /**
     * Font part, returned by font(). It is the only part written back in text edit mode.
     */
    private CharacterFormat combine;
    /**
     * Number part, returned by number(). In the textbox mode it is never written back.
     */
    private CellNumberFormat fill;
    
    FormatApplier(final BookView2 view) {
        this.sheetView = view;
    }
    
    protected CopyableContainer sharedNewInstance(final CopyInfo info) {
        throw new UnsupportedOperationException();
    }
    
    protected void sharedCopy(final CopySource src, final CopyInfo info) {
        throw new UnsupportedOperationException();
    }
    
    public LockGroup getGroup() {
        return this.sheetView.getGroup();
    }
    
    public Palette getPalette() {
        return this.sheetView.getPalette();
    }
    
    public TextAlignment align() {
        return this.alignFormat;
    }
    
    public FillFormat fill() {
        return this.align;
    }
    
    public FontFormat font() {
        return this.combine;
    }
    
    public NumberFormat number() {
        return this.fill;
    }
    
    /**
     * A LocalizedException from any branch stops the write-back with no error reported. In text
     * edit mode only the font goes back, and only when the edit uses a font format and has a text
     * area.
     */
    void applyFormats() {
        try {
            if (this.getAPI()) {
                final EditInfo ug = this.combine();
                if (ug.usesFontFormat()) {
                    final SyncableTextArea mfta = ug.getMFTextArea();
                    if (mfta != null) {
                        mfta.setFontFormat(this.combine);
                    }
                }
            }
            else if (this.getChart()) {
                // For a selected chart, all four parts are combined into the chart's selection
                // format, and the result is set back on the chart.
                final DataPointFormat controller = this.getController();
                if (controller != null) {
                    ((CellAlignment)controller.align()).combine(this.alignFormat);
                    ((CellFill)controller.fill()).combine(this.align);
                    ((CharacterFormat)controller.font()).combine(this.combine);
                    ((CellNumberFormat)controller.number()).combine(this.fill);
                    this.getDrawingSelection().setSelectionFormat(controller);
                }
                else {
                    // When no chart format is available, the shape's format gets alignment, fill
                    // and font only, then is set back on the shape.
                    final ShapeContainer fsar = this.getActiveRow();
                    final TextboxShape fmt = (TextboxShape)fsar.getFormat();
                    ((CellAlignment)fmt.align()).combine(this.alignFormat);
                    ((CellFill)fmt.fill()).combine(this.align);
                    ((CharacterFormat)fmt.font()).combine(this.combine);
                    fsar.setFormat(fmt);
                }
            }
            else {
                // The format read at the active cell takes the combined parts and is then applied
                // to the whole selected range.
                final CellFormat fmt2 = this.getSelectedCellFormat();
                ((CellAlignment)fmt2.align()).combine(this.alignFormat);
                ((CellFill)fmt2.fill()).combine(this.align);
                ((CharacterFormat)fmt2.font()).combine(this.combine);
                ((CellNumberFormat)fmt2.number()).combine(this.fill);
                final RangeCopy sel = this.sheetView.getSelectedRange(null);
                sel.setCellFormat(fmt2);
            }
        }
        catch (LocalizedException le) {}
    }
    
    /**
     * In text edit mode fresh parts are created, and the font is filled from the text area when
     * one exists. For a textbox, the number part is fresh and not tied to the shape. In cell mode,
     * a LocalizedException leaves fresh parts in the fields.
     */
    void loadFormats() {
        if (this.getAPI()) {
            final EditInfo ug = this.combine();
            this.alignFormat = new CellAlignment(this);
            this.align = new CellFill(this);
            this.combine = new CharacterFormat(this);
            this.fill = new CellNumberFormat(this);
            if (ug.usesFontFormat()) {
                final SyncableTextArea mfta = ug.getMFTextArea();
                if (mfta != null) {
                    mfta.getFontFormat(this.combine);
                }
            }
        }
        else if (this.getChart()) {
            final DataPointFormat controller = this.getController();
            if (controller != null) {
                // The fields hold the objects the controller returns, so loadFormats must run
                // before the dialog reads them and applyFormats combines into them.
                this.alignFormat = (CellAlignment)controller.align();
                this.align = (CellFill)controller.fill();
                this.combine = (CharacterFormat)controller.font();
                this.fill = (CellNumberFormat)controller.number();
            }
            else {
                final TextboxShape fmt = (TextboxShape)this.getActiveRow().getFormat();
                this.alignFormat = (CellAlignment)fmt.align();
                this.align = (CellFill)fmt.fill();
                this.combine = (CharacterFormat)fmt.font();
                this.fill = new CellNumberFormat(this);
            }
        }
        else {
            try {
                final CellFormat fmt2 = this.getSelectedCellFormat();
                this.alignFormat = (CellAlignment)fmt2.align();
                this.align = (CellFill)fmt2.fill();
                this.combine = (CharacterFormat)fmt2.font();
                this.fill = (CellNumberFormat)fmt2.number();
            }
            catch (LocalizedException le) {
                this.alignFormat = new CellAlignment(this);
                this.align = new CellFill(this);
                this.combine = new CharacterFormat(this);
                this.fill = new CellNumberFormat(this);
            }
        }
    }
    
    /**
     * Returns null when the controller wants no undo edit, and always returns null in text edit
     * mode.
     */
    UndoableChange createUndoEdit() {
        Object edit = null;
        if (this.getSheetController().wantsUndoableEdit()) {
            if (this.getAPI()) {
                edit = null;
            }
            else if (this.getChart()) {
                final Chart2 model = this.getDrawingSelection();
                // With no single chart selected, or a selection type of 0 or less, a drawing
                // properties edit is made; otherwise a chart edit is made.
                if (model == null || model.getSelection().getType() <= 0) {
                    edit = InsertDeleteEdit.getPropertiesEdit(this.sheetView.getDrawingView(), 1073741832);
                }
                else {
                    edit = ChartUndoableEdit.getUndoableEdit(model.getChart(), 1073741869);
                }
            }
            else {
                edit = BookEdit.getRegionEdit(this.sheetView, 1073741925);
            }
        }
        return (UndoableChange)edit;
    }
    
    /**
     * The format comes from the selected range, read at the view's active row and column. It may
     * throw, which loadFormats handles by falling back to fresh parts.
     */
    private CellFormat getSelectedCellFormat() throws LocalizedException {
        final RangeCopy sel = this.sheetView.getSelectedRange(null);
        return sel.getCellFormat(this.sheetView.getActiveRow(), this.sheetView.getActiveCol());
    }
    
    private SheetController getSheetController() {
        return (SheetController)this.sheetView.getController();
    }
    
    private EditInfo combine() {
        return this.sheetView.getEditInfo();
    }
    
    private boolean getAPI() {
        return this.combine() != null;
    }
    
    private Selection getActiveCol() {
        return this.sheetView.getSelection();
    }
    
    /**
     * Wraps the current drawing selection in a ShapeRange and returns its container.
     */
    private ShapeContainer getActiveRow() {
        final ShapeRange ranges = new ShapeRange(this.getCellFormat());
        return ranges.getAPI();
    }
    
    private ShapeSelection getCellFormat() {
        return this.getActiveCol().getDrawingSelection();
    }
    
    private boolean getChart() {
        return this.getActiveCol().isDrawingSelection();
    }
    
    /**
     * Null when no single chart is selected or when reading its selection format throws.
     */
    private DataPointFormat getController() {
        final Chart2 cfModel = this.getDrawingSelection();
        if (cfModel != null) {
            try {
                return (DataPointFormat)cfModel.getSelectionFormat();
            }
            catch (LocalizedException e) {
                return null;
            }
        }
        return null;
    }
    
    // chart model of a single selected chart control, or null
    private Chart2 getDrawingSelection() {
        final ShapeSelection selection = this.getCellFormat();
        if (selection.getSelectionCount() == 1) {
            final ShapeImpl sel = selection.getSelection(0);
            if (sel.m_eType == 2) {
                final SheetObject yi = (SheetObject)sel;
                if (yi.m_eControl == 5) {
                    final ChartImpl cfModel = (ChartImpl)yi;
                    return cfModel.getChartModel();
                }
            }
        }
        return null;
    }
}
