/*
 * Represents a formula operand that refers to one cell through an ExternSheet, which names a
 * supporting book and a first and last sheet index. evaluate and look resolve the book and the
 * sheets, and shift relative coordinates by the evaluator's offsets. When both sheet indexes
 * match, they push or check a single-sheet reference; otherwise they use a range across the sheets
 * that has the same cell at both corners. unparse and write add the cell part after the base class
 * has done its part. m_bValue tracks the operand type through the constructor and setOperandType,
 * and it picks pushRefV over pushRef.
 */
package formula;

import sheet.Book;
import sheet.CopyOptions;
import sheet.SheetRefs;
import sheet.Worksheet;

public class ExternRefToken extends ExternRefBase
{
public short m_iCol;
public int m_iRow;
public boolean m_bValue, m_bRowRelative, m_bColRelative;

/**
 * Both axes relative gives 128, exactly one relative gives 192, and neither gives 64, ORed onto
 * the base flags; these are RefToken's 32, 48 and 16 times four.
 */
public int getFormulaFlags() {
    return super.getFormulaFlags() |
	  ((m_bRowRelative & m_bColRelative) ? 128 :
	    (m_bRowRelative | m_bColRelative) ? 192 : 64);
    }

public ExternRefToken(ExternSheet externSheet,
                      int iRow, int iCol,
                      boolean bRowRelative, boolean bColRelative,
                      short baseToken, int operandType)
    {
    super(externSheet, baseToken, operandType);
    m_iRow = iRow;
    m_iCol = (short) iCol;
    m_bRowRelative = bRowRelative;
    m_bColRelative = bColRelative;
    m_bValue = isValueOperand();
    }

public boolean isRefToken()
    { return true; }

ExternSheet getExternSheet()
    { return m_externSheet; }

void setRow1(int iRow)
    { m_iRow = iRow; }
public int getRow1()
    { return m_iRow; }

void setCol1(int iCol)
    { m_iCol = (short) iCol; }
public int getCol1()
    { return m_iCol; }

void setExternSheet(ExternSheet externSheet)
    { m_externSheet = externSheet; }

public boolean isRow1Relative()
    { return m_bRowRelative; }

public boolean isCol1Relative()
    { return m_bColRelative; }

public void setOperandType(short operandType)
    { super.setOperandType(operandType); m_bValue = isValueOperand(); }

public boolean isReference()
    { return true; }

public FormulaToken clone(CopyOptions options)
    {
    ExternSheet externSheet = copyExternSheet(options);
    return new ExternRefToken(externSheet, m_iRow, m_iCol, m_bRowRelative, m_bColRelative, getToken(), getAttributes());
    }

public boolean equals(FormulaToken token)
    {
    if (!super.equals(token)) return false;
    // The cast assumes super.equals returns true only when token is also an ExternRefToken.
    ExternRefToken other = (ExternRefToken) token;
    return (m_iRow == other.m_iRow && m_iCol == other.m_iCol &&
	    m_bRowRelative == other.m_bRowRelative && m_bColRelative == other.m_bColRelative);
    }

public void evaluate(FormulaEvaluator ctx) throws InterruptedException
    {
    // The next token is recorded before any push, so the evaluator moves on even when this
    // reference resolves to an error.
    ctx.m_calcToken = m_next;
    Book book = m_externSheet.supBook.book;
    if (book == null) ctx.getPreIncVal().setError((short) 4);
    else
	{
	// A relative row adds the context offset and keeps the low 30 bits, and a column keeps the low
	// 15; row 5 with offset -7 gives -2 & 0x3fffffff = 0x3ffffffe instead of a negative index.
	int iRow = m_bRowRelative ? ((m_iRow + ctx.m_iRelativeRowOffset) & 0x3fffffff) : m_iRow;
	int iCol = m_bColRelative ? ((m_iCol + ctx.m_iRelativeColOffset) & 0x7fff) : m_iCol;
	short iSheet1 = m_externSheet.firstSheet, iSheet2 = m_externSheet.lastSheet;
	// A missing book or a negative sheet index gives error code 4; otherwise first == last selects
	// one worksheet, and differing indexes give a range across the sheets.
	if (iSheet1 < 0 || iSheet2 < 0)
	    ctx.getPreIncVal().setError((short) 4);
	else if (iSheet1 == iSheet2)
	    {
	    Worksheet sheet = book.getSheetImpl(iSheet1);
	    if (m_bValue) ctx.pushRefV(sheet, iRow, iCol);
	    else ctx.pushRef(sheet, iRow, iCol);
	    }
	else ctx.pushExternRange(book, iSheet1, iRow, iCol, iSheet2, iRow, iCol);
	}
    }

public void fixup(FormulaBuilder builder)
    {
    builder.visitRef(this);
    }

/**
 * Only the column and row are hashed, so tokens that differ only in their relative flags collide,
 * and equals tells them apart.
 */
public void hashCode(CompiledFormula formula)
    {
    super.hashCode(formula);
    formula.addHash(m_iCol);
    formula.addHash(m_iRow);
    }

public void look(FormulaEvaluator ctx) throws InterruptedException
    {
    ctx.m_lookToken = m_next;
    // This mirrors evaluate's resolution but only checks; a missing book or a negative sheet index
    // is skipped silently instead of producing an error.
    Book book = m_externSheet.supBook.book;
    if (book != null)
	{
	int iRow = m_bRowRelative ? ((m_iRow + ctx.m_iRelativeRowOffset) & 0x3fffffff) : m_iRow;
	int iCol = m_bColRelative ? ((m_iCol + ctx.m_iRelativeColOffset) & 0x7fff) : m_iCol;
	short iSheet1 = m_externSheet.firstSheet, iSheet2 = m_externSheet.lastSheet;
	if (iSheet1 < 0 || iSheet2 < 0) return;
	else if (iSheet1 == iSheet2)
	    ctx.checkRef(book.getSheetImpl(iSheet1), iRow, iCol);
	else ctx.checkExternRange(book, iSheet1, iRow, iCol, iSheet2, iRow, iCol);
	}
    }

public void unparse(CalcContext2 ctx)
    {
    super.unparse(ctx);
    // This writes into the current buffer without advancing m_iBuf, unlike RefToken.unparse. The
    // negated flags tell formatRCNr which axes are absolute.
    SheetRefs.formatRCNr(m_bRowRelative ? ((m_iRow + ctx.rowOffset()) & 0x3fffffff) : m_iRow,
               m_bColRelative ? ((m_iCol + ctx.colOffset()) & 0x7fff) : m_iCol,
               !m_bRowRelative, !m_bColRelative, ctx.m_bufs[ctx.m_iBuf]);
    }

public void write(FormulaWriterBase writer)
    {
    super.write(writer);
    writer.writeRef(m_iRow, m_iCol, m_bRowRelative, m_bColRelative, writer.legacyFormat ? -3 : -15, (short) 60);
    }
}
