/*
 * Backs a list form control whose item texts come from the values of itemRange, a data point
 * driven by an input-range formula, while an optional link data point, clearCells, supplies the
 * selection when its first cell holds a number and receives it whenever the selection is set.
 * countFormulas, getFormulaAt and getFormulaControlAt number formulas in one order, itemRange
 * before clearCells, skipping data points without a formula.
 */
package sheet;

import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.FormattedNumberBuffer;
import app.binary.LocalizedException;
import view.GroupMember;

/**
 * Provides the implementation of the list control
 */
public class ListControl2 extends GroupMember {
    // Object that initialized this class
    private final transient SheetObject formControl;
    private final ChartDataPoint itemRange;

    /**
     * Link cells; null until setLinkedCell runs, and dropped again when writing the selection into
     * them fails.
     */
    private ChartDataPoint clearCells;
    private ChartDataPoint copyCells;

    private int itemCount = 0;
    private int selection = 0;

    /**
     * Shared buffer returned by getItemText; every call clears and refills it, so a returned text
     * is only valid until the next call.
     */
    private CharBuffer formattedText = new CharBuffer();

    /**
     * @param formControl form control
     */
    ListControl2(SheetObject formControl) {
        this.formControl = formControl;

        itemRange = new ChartDataPoint(formControl);
    }

    protected ListControl2(ListControl2 src, CopyInfo copyInfo) {
        super(src, copyInfo);

        // itemRange gets only a new instance here; its contents are filled in by sharedCopy.
        formControl = (SheetObject)SheetRefs.getDstCopy(src.formControl, copyInfo);

        itemRange = (ChartDataPoint)SheetRefs.newInstance(src.itemRange, copyInfo);
    }

    protected CopyableContainer sharedNewInstance(CopyInfo copyInfo){
        return new ListControl2(this, copyInfo);
    }

    protected void sharedCopy(CopySource src, CopyInfo copyInfo) {
        super.sharedCopy(src, copyInfo);

        ListControl2 srcLC = (ListControl2)src;

        itemRange.copy(srcLC.itemRange, copyInfo);

        // undo/redo bookkeeping of the link cells
        if (copyInfo.isUndoSave()) {
            copyCells = srcLC.clearCells;
        }
        else if (copyInfo.isUndoRollback()) {
            clearCells = srcLC.copyCells;
        }

        // The link cells are rebuilt as a new data point bound to this control's formControl and
        // filled from the source's, or left null when the source has none.
        if (srcLC.clearCells != null) {
            clearCells = new ChartDataPoint(formControl);
            clearCells.copy(srcLC.clearCells, copyInfo);
        }
        else
            clearCells = null;

        itemCount = srcLC.itemCount;
        selection = srcLC.selection;
        formattedText.copy(srcLC.formattedText);
    }

    protected CharBuffer getItemText(int index, boolean bRemoveCRLF) {
        formattedText.clear();

        // Indexes run from 1 to getNumItems() and item n reads value n-1; anything else, or a
        // missing value, returns the cleared buffer, e.g. index 0 gives empty text.
        if (index > 0 && index <= getNumItems()) {
            CellValue value = itemRange.getValueAt(index - 1);
            
            if (value != null) {
                FormattedNumberBuffer text = new FormattedNumberBuffer();

                value.getFormattedText(text, getGroup());

                if (bRemoveCRLF)
                    text.removeCRLFs();    // remove CR and LF characters

                formattedText.append(text);
            }
        }

        return formattedText;
    }

    protected Formula getClearFormula() {
        return clearCells != null ? clearCells.getFormula() : null;
    }

    public SheetObject getFormControl() {
        return formControl;
    }

    protected int getNumItems() {
        return itemCount;
    }

    protected Formula getAppendFormula() {
        Formula formula = null;

        if (itemRange != null)
            formula = itemRange.getFormula();

        return formula;
    }

    protected int getSelection() {
        // get selected item from link range if defined
        if (clearCells != null) {
            // When the first link cell has type 1 its number, truncated to an int, replaces the
            // stored selection, e.g. 3.7 becomes 3.
            if (getSheet().getType(clearCells.getRow1(), clearCells.getCol1()) == 1)
                selection = (int)getSheet().getNumber(clearCells.getRow1(), clearCells.getCol1());
        }

        // clamp to the item count
        int numItems = getNumItems();
        
        // Only the upper bound is enforced here, e.g. selection 8 with 5 items returns 5.
        if (selection > numItems)
            selection = numItems;
            
        return selection;
    }

    private Worksheet2 getSheet() {
        return formControl.getSheet();
    }

    protected boolean is3DShading() {
        return formControl.m_b3DShading;
    }

    protected void recalc() {
        itemRange.invalidate();

        if (clearCells != null)
            clearCells.invalidate();
    }

    protected void setLinkedCell(Formula formula, boolean fMove) throws LocalizedException {
        // create the link cells if needed
        if (clearCells == null)
            clearCells = new ChartDataPoint(formControl);

        // The formula is recalculated at once, and with fMove the current selection is written
        // into the new link cells; failures propagate to the caller, with clearCells already
        // created.
        clearCells.setFormula(formula);
        clearCells.recalculate();

        if (fMove)
            clearCells.putDataPoint(selection);
    }

    protected void setLineCount(int count) {
        itemCount = count;
    }

    protected void setInputRange(Formula formula, boolean bAppendItems) throws LocalizedException {
        itemRange.setFormula(formula);
        itemRange.recalculate();

        if (bAppendItems)
            setLineCount(itemRange.getDataPointCountInRows());
    }

    protected void setSelection(int index, boolean bValidate) {
        // update selection
        if (bValidate) {
            // Validation clamps into 0..getNumItems(), e.g. -2 becomes 0 and 9 with 5 items
            // becomes 5; without it the index is stored as given.
            if (index > getNumItems())
                index = getNumItems();
            else if (index < 0)
                index = 0;
        }

        selection = index;

        // update clearCells if defined
        if (clearCells != null) {
            try {
                // A write failure drops the link cells, so later calls stop writing to them, while
                // the new selection stays stored.
                clearCells.putDataPoint(selection);
            }
            catch (LocalizedException e) {
                // if invalid clearCells then dismiss it
                clearCells = null;
            }
        }
    }

    public void setUse3dShading(boolean val) {
        formControl.m_b3DShading = val;
    }

    protected Formula getFormulaAt(int formula) {
        int i = 0;

        // i counts only data points that have a formula, so with itemRange formula-less and
        // clearCells holding one, index 0 returns the clearCells formula; indexes past the count
        // give null.
        if (itemRange != null && itemRange.isFormula() && i++ == formula)
            return itemRange.getFormula();

        if (clearCells != null && clearCells.isFormula() && i++ == formula)
            return clearCells.getFormula();

        return null;
    }

    protected FormulaHolder getFormulaControlAt(int formula) {
        int i = 0;

        if (itemRange != null && itemRange.isFormula() && i++ == formula)
            return itemRange;

        if (clearCells != null && clearCells.isFormula() && i++ == formula)
            return clearCells;

        return null;
    }

    protected int countFormulas() {
        int count = 0;

        if (itemRange != null && itemRange.isFormula())
            count++;

        if (clearCells != null && clearCells.isFormula())
            count++;

        return count;
    }
}
