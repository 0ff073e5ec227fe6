/*
 * Represents a formula operand that refers to one cell on the formula's own sheet, with row,
 * column and a relative flag for each axis. evaluate and look pass the stored coordinates and
 * flags to the evaluator for resolution. unparse resolves relative coordinates itself from the
 * context offsets. write picks the operand token by a writer flag and then writes the reference.
 */
package formula;

import sheet.CopyOptions;
import sheet.SheetRefs;

public class RefToken extends FormulaToken
{ 
public short m_iCol;
public int m_iRow;
public boolean m_bValue, m_bRowRelative, m_bColRelative;

public int getFormulaFlags() {
    // Both axes relative gives 32, exactly one relative gives 48, and neither gives 16.
    return ((m_bRowRelative & m_bColRelative) ? 32 :
	    (m_bRowRelative | m_bColRelative) ? 48 : 16);
}

public RefToken(short baseToken, int operandType)
    { super(baseToken, operandType); m_bValue = isValueOperand();}

public RefToken(int iRow, int iCol,
		boolean bRowRelative, boolean bColRelative,
		short baseToken, int operandType)
    {
    super(baseToken, operandType);
    m_iRow = iRow;
    m_iCol = (short) iCol;
    m_bRowRelative = bRowRelative;
    m_bColRelative = bColRelative;
    m_bValue = isValueOperand();
    }

void setRow1(int iRow)
    { m_iRow = iRow; }
public int getRow1()
    { return m_iRow; }

void setCol1(int iCol)
    { m_iCol = (short) iCol; }
public int getCol1()
    { return m_iCol; }

public boolean isRow1Relative()
    { return m_bRowRelative; }

public boolean isCol1Relative()
    { return m_bColRelative; }

public void set(int iRow, int iCol, boolean bRowRelative, boolean bColRelative)
    {m_iRow = iRow; m_iCol = (short) iCol; m_bRowRelative = bRowRelative; m_bColRelative = bColRelative; }

public boolean isRefToken()
    { return true; }

public void setOperandType(short operandType)
    { super.setOperandType(operandType); m_bValue = isValueOperand(); }

public boolean isReference()
    { return true; }

public FormulaToken clone(CopyOptions options)
    {
    // CopyOptions is ignored; position and flags are copied verbatim.
    return new RefToken(m_iRow, m_iCol, m_bRowRelative, m_bColRelative, getToken(), getAttributes());
    }

public boolean equals(FormulaToken token)
    {
    if (!super.equals(token)) return false;
    RefToken other = (RefToken) token;
    return (m_iRow == other.m_iRow && m_iCol == other.m_iCol &&
	    m_bRowRelative == other.m_bRowRelative && m_bColRelative == other.m_bColRelative);
    }

public void evaluate(FormulaEvaluator ctx) throws InterruptedException
    {
    ctx.m_calcToken = m_next;
    // Unlike ExternRefToken, relative coordinates are not shifted here; the raw values and flags
    // go to the evaluator.
    if (m_bValue) ctx.pushRefV(m_iRow, m_bRowRelative, m_iCol, m_bColRelative);
    else ctx.pushRef(m_iRow, m_bRowRelative, m_iCol, m_bColRelative);
    }

public void fixup(FormulaBuilder builder)
    {
    builder.visitRef(this);
    }

public void hashCode(CompiledFormula formula)
    {
    super.hashCode(formula);
    formula.addHash(m_iCol);
    formula.addHash(m_iRow);
    }

public void look(FormulaEvaluator ctx) throws InterruptedException
    {
    ctx.m_lookToken = m_next;
    ctx.checkRef(m_iRow, m_bRowRelative, m_iCol, m_bColRelative);
    }

public void unparse(CalcContext2 ctx)
    {
    // m_iBuf is advanced before formatting, so the cell text goes into a fresh buffer; relative
    // coordinates wrap to 30 and 15 bits as in ExternRefToken.
    SheetRefs.formatRCNr(m_bRowRelative ? ((m_iRow + ctx.rowOffset()) & 0x3fffffff) : m_iRow,
           m_bColRelative ? ((m_iCol + ctx.colOffset()) & 0x7fff) : m_iCol,
    	   !m_bRowRelative, !m_bColRelative, ctx.m_bufs[++ctx.m_iBuf]);
    }

public void write(FormulaWriterBase writer)
    {
    short baseToken = getToken();
    // Writer flag bit 0x2000 keeps the base token; otherwise the token is base + 8.
    if ((writer.flags & 0x2000) != 0)
	writer.putOperandToken(baseToken);
    else writer.putOperandToken(baseToken + 8);
    writer.writeRef(m_iRow, m_iCol, m_bRowRelative, m_bColRelative, -1, (short) 42);
    }
}
