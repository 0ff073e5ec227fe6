/*
 * Keeps a chart data source as a cell entry and caches its computed result in a CellValue that is
 * refreshed only when needed. clear, copy and setFormula call invalidate, which sets the dirty
 * flag. Each value reader calls refreshIfDirty first, which re-evaluates the formula through the
 * owning book's calculation engine. The owner SheetObject supplies the sheet, the engine and the
 * visible-values-only plotting setting.
 */
package sheet;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.LocalizedException;

public class ChartDataPoint extends CellData2 implements FormulaHolder {

    short             state;
    boolean           dirty;
    private final CellValue       value;
    private final SheetObject      owner;

    protected ChartDataPoint( ChartDataPoint other, CopyInfo info ) {
        super(other, info);

        // The owner is mapped to its copy in the destination, so the copy evaluates against the
        // copied sheet.
        owner = (SheetObject) SheetRefs.getDstCopy(other.owner, info);
        // This must come after the owner is set, because getCalcEngine reaches the engine through
        // the owner; the source's cached value is not carried over here.
        value    = getCalcEngine().getValue();
    }

    ChartDataPoint( SheetObject owner ) {
        this.owner = owner;
        value    = getCalcEngine().getValue();
        clear();
    }

    public void clear() {
        super.clear();
        // may run from the superclass constructor before value is set
        if( value != null )
            value.setEmpty();

        state = 1;
        // The next read recomputes instead of trusting a result left from before the clear.
        invalidate();
    }

    public CopyableContainer newInstance( CopyInfo info ) {
        return new ChartDataPoint(this, info);
    }

    public void copy( CopySource cs, CopyInfo info ) {
        ChartDataPoint src = (ChartDataPoint) cs;

        this.state    = src.state;

        // The cached value is copied as well, but the invalidate below means the next read
        // re-evaluates it anyway.
        super.copy(src, info);
        value.copy(src.value);

        invalidate();
    }

    /**
     * The flag is cleared only after recalculate returns, so if it throws, the next read tries
     * again.
     */
    void refreshIfDirty() {
        if( dirty ) {
            recalculate();
            dirty = false;
        }
    }

    FormulaEngine getCalcEngine() {
        return owner.getSheet().m_book.getCalcEngine();
    }

    public int getCol1() {
        refreshIfDirty();
        return value.getCol1();
    }

    app.binary.CellValue getValueAt( int iPoint ) {
        return getValueAt(iPoint,
                        owner.getPlotVisibleValuesOnly());
    }

    /**
     * The last argument passed to getDataPoint is always true here and in getDataPointCountInRows.
     */
    app.binary.CellValue getValueAt( int iPoint, boolean bPlotVisibleOnly ) {
        refreshIfDirty();

        return value.getDataPoint(iPoint, bPlotVisibleOnly, true);
    }

    public int getDataPointCountInRows() {
        refreshIfDirty();

        return value.getDataPointCount(
            owner.getPlotVisibleValuesOnly(),
            true);
    }

    public void putDataPoint( double point ) throws LocalizedException {
        refreshIfDirty();

        value.putDataPoint(point);
    }

    public int getRow1() {
        refreshIfDirty();
        return value.getRow1();
    }

    public void invalidate() {
        dirty = true;
    }

    /**
     * A formula is evaluated at row 0, column 0 of this entry's sheet and the result is copied
     * into the cache; without a formula, a text value survives and anything else becomes empty.
     */
    void recalculate() {
        if( isFormula() )
            this.value.copy(getCalcEngine()
                .evaluate(m_formula,
                          this.getSheet(),
                          0, 0, false));
        else if( !value.isText() )  {
            // text values are kept, anything else is reset
            value.setEmpty();
        }
    }

    public void setFormula( Formula formula ) {
        super.setFormula(formula);

        // Emptying at once means no reader sees the old formula's result before the recalculation.
        value.setEmpty();
        invalidate();
    }

    public Formula getFormula() {
        return m_formula;
    }

    public Worksheet getSheet() {
        return owner.getSheet();
    }
    
    /**
     * This does not invalidate, so the cached value keeps the old formula's result until something
     * else marks the entry dirty.
     */
    public Formula swapFormula( Formula swapFormula ) {
        Formula formula = m_formula;
        m_formula = swapFormula;
        return formula;
    }    

    /**
     * No change count is kept, and setLastChangeCount ignores what it is given.
     */
    public final boolean hasChangeCount() {
        return false;
    }

    public void setLastChangeCount( int count ) {}
}
