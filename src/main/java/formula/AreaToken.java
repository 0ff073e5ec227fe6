/*
 * Holds the two corners of the rectangle, with a relative flag for each row and column. Each use
 * turns the relative parts into sheet coordinates through row and col of the evaluator or of the
 * unparse context, which add the position of the formula's cell. evaluate pushes the area and look
 * checks it; both first move their token pointer to m_next so that the walk goes on with the
 * following token. write puts the operand token and then the corners through the writer.
 */
package formula;

import sheet.CopyOptions;
import sheet.SheetRefs;

/**
 * A reference to a rectangle of the sheet of the formula. A relative row or column holds the
 * offset from the cell of the formula.
 */
public class AreaToken extends FormulaToken
{
    public int m_iRow1, m_iRow2;
    public short m_iCol1, m_iCol2;
    public boolean m_bRow1Relative, m_bCol1Relative, m_bRow2Relative, m_bCol2Relative;

    public AreaToken( int row1, int col1, int row2, int col2,
                      boolean row1Relative, boolean col1Relative, boolean row2Relative, boolean col2Relative,
                      short token, int attributes )
        {
        super( token, attributes );
        // Columns are kept as shorts by a cast, so only their low 16 bits are stored.
        m_iRow1 = row1; m_iCol1 = (short) col1;
        m_iRow2 = row2; m_iCol2 = (short) col2;
        m_bRow1Relative = row1Relative; m_bCol1Relative = col1Relative;
        m_bRow2Relative = row2Relative; m_bCol2Relative = col2Relative;
        }

    /** Flags as RefToken gives them, for the relativity of both corners. */
    @Override
    public int getFormulaFlags()
        {
        boolean all = m_bRow1Relative & m_bCol1Relative & m_bRow2Relative & m_bCol2Relative;
        boolean any = m_bRow1Relative | m_bCol1Relative | m_bRow2Relative | m_bCol2Relative;
        // With all four parts relative the result is 32, with some relative 48, with none 16. For
        // a range whose first corner is fully relative and whose second is fully absolute, any is
        // true and all is false, so the result is 48.
        return all ? 32 : any ? 48 : 16;
        }

    @Override
    public boolean isReference() { return true; }

    @Override
    public void fixup( FormulaBuilder builder ) { builder.visitRef( this ); }

    @Override
    public FormulaToken clone( CopyOptions options )
        {
        // The clone is a new token with the same corners, flags, token and attributes; the options
        // are not used.
        return new AreaToken( m_iRow1, m_iCol1, m_iRow2, m_iCol2, m_bRow1Relative, m_bCol1Relative,
            m_bRow2Relative, m_bCol2Relative, getToken(), getAttributes() );
        }

    @Override
    public boolean equals( FormulaToken token )
        {
        if (!super.equals( token )) return false;
        AreaToken other = (AreaToken) token;
        return m_iRow1 == other.m_iRow1 && m_iCol1 == other.m_iCol1 && m_iRow2 == other.m_iRow2
            && m_iCol2 == other.m_iCol2 && m_bRow1Relative == other.m_bRow1Relative
            && m_bCol1Relative == other.m_bCol1Relative && m_bRow2Relative == other.m_bRow2Relative
            && m_bCol2Relative == other.m_bCol2Relative;
        }

    @Override
    public void hashCode( CompiledFormula formula )
        {
        super.hashCode( formula );
        // Only the coordinates enter the hash, not the relative flags, so tokens that differ only
        // in those flags hash alike and equals tells them apart.
        formula.addHash( m_iRow1 ); formula.addHash( m_iCol1 );
        formula.addHash( m_iRow2 ); formula.addHash( m_iCol2 );
        }

    @Override
    public void evaluate( FormulaEvaluator eval ) throws InterruptedException
        {
        eval.m_calcToken = m_next;
        // The last argument tells the evaluator whether this token is used as a value operand
        // rather than as a reference.
        eval.pushArea( eval.m_sheet, eval.row( m_iRow1, m_bRow1Relative ), eval.col( m_iCol1, m_bCol1Relative ),
            eval.row( m_iRow2, m_bRow2Relative ), eval.col( m_iCol2, m_bCol2Relative ), isValueOperand() );
        }

    @Override
    public void look( FormulaEvaluator eval ) throws InterruptedException
        {
        eval.m_lookToken = m_next;
        eval.checkArea( eval.m_sheet, eval.row( m_iRow1, m_bRow1Relative ), eval.col( m_iCol1, m_bCol1Relative ),
            eval.row( m_iRow2, m_bRow2Relative ), eval.col( m_iCol2, m_bCol2Relative ) );
        }

    @Override
    public void unparse( CalcContext2 cp )
        {
        // The formatter gets each part's absolute flag as the negation of its relative flag, and
        // it writes into the next buffer, which the pre-increment of m_iBuf pushes.
        SheetRefs.formatArea( cp.row( m_iRow1, m_bRow1Relative ), cp.col( m_iCol1, m_bCol1Relative ),
            cp.row( m_iRow2, m_bRow2Relative ), cp.col( m_iCol2, m_bCol2Relative ),
            !m_bRow1Relative, !m_bCol1Relative, !m_bRow2Relative, !m_bCol2Relative, false,
            cp.m_bufs[++cp.m_iBuf] );
        }

    /** Written as RefToken writes itself: with cell coordinates, or as offsets (token + 8). */
    @Override
    public void write( FormulaWriterBase writer )
        {
        short token = getToken();
        writer.putOperandToken( (writer.flags & 0x2000) != 0 ? token : token + 8 );
        writer.writeArea( m_iRow1, m_iCol1, m_iRow2, m_iCol2, m_bRow1Relative, m_bCol1Relative,
            m_bRow2Relative, m_bCol2Relative, -1, (short) 43 );
        }
}
