package sheet;

import app.binary.CellValue;
import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.paint.FontRunList;

/**
 * Stores entry data
 */
public class CellData2 extends ChartData {
    // Cell value
    public CellValue     m_value;
    // Contains font run list if any (for multirun text)
    public FontRunList   m_runs;
    // Formula if any
    public Formula       m_formula;
    // Index of the value format
    public short[]       m_valueFormatIndex = {-1};
    // Whether 123-style prefixed numeric
    public boolean       m_b123Prefix;
    // Whether or not word wrap is on
    public boolean       m_bWordWrap;

    /**
     * The value object has to exist before clear() runs, because clear() resets it in place rather
     * than replacing it.
     */
    public CellData2() {
        m_value = new CellValue();
        clear();
     }

    protected CellData2(CellData2 src, CopyInfo copyInfo) {
        super(src, copyInfo);
        // Only a fresh value is created here; the other fields are left for copy() to fill in.
        m_value = new CellValue();
    }

    public void clear() {
        if (m_value == null)
            m_value = new CellValue();

        m_value.clear();
        m_runs = null;
        m_formula = null;

        // The one-element array is written in place, so anyone holding the array sees the reset to
        // -1.
        m_valueFormatIndex[0] = -1;
        m_bWordWrap = false;
        m_b123Prefix = false;
        }

    // Implementation of CopyableContainer
    public CopyableContainer newInstance(CopyInfo copyInfo) {
        return new CellData2();
    }

    public void copy(CopySource src, CopyInfo copyInfo) {
        CellData2 srcEntry = (CellData2)src;
        CopyOptions opt = CopyOptions.getCopyInfo(copyInfo, null);

        m_value.copy(srcEntry.m_value, opt);
        m_runs = (FontRunList)SheetRefs.clone(srcEntry.m_runs, copyInfo);
        // The formula is cloned only when the source has one, so the copy never shares the
        // source's Formula.
        m_formula = srcEntry.isFormula() ? srcEntry.m_formula.clone(opt) : (Formula)null;

        m_valueFormatIndex[0] = srcEntry.m_valueFormatIndex[0];
        m_b123Prefix = srcEntry.m_b123Prefix;
        m_bWordWrap = srcEntry.m_bWordWrap;
    }

    public void moveValue(FormattedCell dst) {
        dst.setEntry(this);
        // dst takes the value's text buffer itself, so a fresh value replaces it here: clearing
        // the old one would let the next entry overwrite the cell's text.
        m_value = new CellValue();
    }

    public CellValue getValue() {
        return m_value;
    }

    public short getValueFormatIndex() {
        return m_valueFormatIndex[0];
    }

    public Formula getFormula() {
        return m_formula;
    }

    public void setFormula(Formula formula) {
        // Passing the current formula again changes nothing. Any other formula, including null,
        // first wipes the value, runs, format index and flags.
        if (formula != m_formula) {
            clear();
            m_formula = formula;
        }
    }

    public boolean isFormula() {
        return m_formula != null;
    }

    public boolean is123Prefix() {
        return m_b123Prefix;
    }

    public boolean isWordWrap() {
        return m_bWordWrap;
    }
}
