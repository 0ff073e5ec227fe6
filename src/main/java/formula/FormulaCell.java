/*
 * Holds a worksheet cell whose value comes from a CompiledFormula, with its own row and column and
 * m_next/m_prev links to neighbouring formula cells. newInstance and copy split copying into two
 * cases. Undo copies keep position and the same formula object. Other copies start as an empty
 * FormulaCell on the destination sheet, or as a plain formatted cell when data extensions are
 * being resolved and the formula is one specific single token. swapFormula installs a new formula
 * and stamps a fresh change count from the book's related books.
 */
package formula;

import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import sheet.CellStyle;
import sheet.CopyOptions;
import sheet.FormattedCell;
import sheet.Formula;
import sheet.FormulaHolder;
import sheet.Worksheet;

public
class FormulaCell extends FormattedCell implements FormulaHolder
{
static StringBuffer stringBuffer = new StringBuffer();
static CharBuffer charBuffer = new CharBuffer();
public int m_iRow;
public short m_iCol;
public CompiledFormula m_formula;
public FormulaCell m_next, m_prev;

protected
FormulaCell(FormulaCell source, CopyInfo info)
    { super(source, info); }

public
CopyableContainer newInstance(CopyInfo info)
    {
    // Undo copies duplicate this cell; every other info is treated as CopyOptions, and the
    // destination sheet comes from it.
    if (info != null && info.isUndo())
	return new FormulaCell(this, info);
    else {
	CopyOptions options = (CopyOptions)info;
	if (options.isResolvingDataExtensions() && hasSingleRefToken()) {
	    return super.newInstance(info);
	}
	else {
	   return new FormulaCell(options.getDstSheet(),
		(CellStyle) null);
	}
    }
   }

public
void copy(CopySource source, CopyInfo info)
    {
    if (info != null && info.isUndo()) {
	FormulaCell other = (FormulaCell) source;
	m_iRow = other.m_iRow;
	m_iCol = other.m_iCol;
	super.copy(source, info);
	// The formula reference is assigned after super.copy, so the undo copy shares the same
	// CompiledFormula instance rather than a clone.
	m_formula = other.m_formula;
    }
    else
	super.copy(source, info);
     }


/**
 * True only when the formula has exactly one token and that token's base token is 2688.
 */
private boolean hasSingleRefToken()
    {
    return ( (m_formula != null) &&
	(m_formula.m_firstToken != null) &&
	(m_formula.m_firstToken.m_next == null) &&
	(m_formula.m_firstToken.getBaseToken() == 2688) );
    }

FormulaCell(Worksheet sheet, CellStyle style)
    {
    super(sheet, style);
    // Sheets of type 2 get 12288, which is 8192 with bit 4096 also set; the change count starts at
    // 0xffff.
    m_nBits = (sheet.m_eSheetType != 2 ?
	       (short) 8192 : (short) 12288);
    setLastChangeCount(0xffff);
    }

FormulaCell(Worksheet sheet, CellStyle style, int iRow, int iCol)
    {
    super(sheet, style);
    m_nBits = (sheet.m_eSheetType != 2 ?
	       (short) 8192 : (short) 12288);
    setLastChangeCount(0xffff);
    m_iRow = iRow;
    m_iCol = (short) iCol;
    }

public final int getCol()
    { return m_iCol; }

public final Formula getFormula()
    { return m_formula; }

public final Worksheet getSheet()
    { return m_sheet; }

public final int getRow()
    { return m_iRow; }

public final boolean hasSubtotal()
    { return m_formula.hasSubtotal(); }

public boolean isAlwaysCalc()
    {
    return getFormulaCellList() >= 2;
    }

public final boolean isArrayFormula()
    { return m_formula.isArrayFormula(); }

void assignValue(CellValue rv)
    {
    // When both values are numbers, only the number moves; any other combination copies the whole
    // value.
    if (isNumber() && rv.isNumber())
	m_nNumber = rv.m_nNumber;
    else copy(rv);
    }

public final void setFormula(Formula formula)
    { m_formula = (CompiledFormula) formula; }

public final boolean hasChangeCount()
    { return true; }

public final Formula swapFormula(Formula formulaArg)
    {
    CompiledFormula old = m_formula;
    m_formula = (CompiledFormula) formulaArg;
    // The change count is renewed so that later checks see the cell as changed since the swap.
    setLastChangeCount(m_sheet.m_book.m_relatedBooks.getNewChangeCount());
    return old;
    }

public final void setRC(int iRow, int iCol)
    {
    m_iRow = iRow;
    m_iCol = (short) iCol;
    }

public void visitFormula(boolean bCopy, boolean bDeep)
    { // Set formula in use
    super.visitFormula(bCopy, bDeep);
    // The formula is marked used only on the copying pass.
    if (bCopy)
	m_formula.setUsed();
    }
}
