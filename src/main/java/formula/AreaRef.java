package formula;

import sheet.CopyOptions;

// ****************************************************************************
/**
 * An area reference token, given by its first and second row and column.
 */
public class AreaRef extends FormulaToken
    {
    /** the first row of the area */
    public int m_iRow1;
    /** the first column of the area */
    public short m_iCol1;
    /** the second row of the area */
    public int m_iRow2;
    /** the second column of the area */
    public short m_iCol2;

    /** Creates a new instance */
    public AreaRef()
        { super((short)1,0); }

    /**
     * The copy takes the four coordinates only. It starts from the constructor's token type and
     * attributes, and the copy options are not used.
     */
    public FormulaToken clone( CopyOptions wb )
        {
        AreaRef cb = new AreaRef();
        cb.m_iRow1 = m_iRow1; cb.m_iCol1 = m_iCol1;
        cb.m_iRow2 = m_iRow2; cb.m_iCol2 = m_iCol2;
        return cb;
        }

    /** Compares this token with a second one */
    public boolean equals( FormulaToken vc )
        {
        // In identity mode two tokens are equal only when they are the same instance, whatever
        // their coordinates.
        if (FormulaBuilder.isIdentityCompare()) return this==vc;
        else if (!super.equals(vc)) return false;
        AreaRef cb = ((AreaRef)vc);
        return (m_iRow1==cb.m_iRow1) && (m_iCol1==cb.m_iCol1) &&
            (m_iRow2==cb.m_iRow2) && (m_iCol2==cb.m_iCol2);
        }

    /** Adds the token to a calculation (used to add an operands) */
    public void evaluate( FormulaEvaluator fi )
        {
        // just take this as the current calculation token, no stack effects...

        fi.m_calcToken = m_next;

        // pass the first cell of the area as the relative offset

        fi.m_iRelativeRowOffset = m_iRow1;
        // Only the first corner becomes the relative offset; the second corner plays no part in
        // evaluation.
        fi.m_iRelativeColOffset = m_iCol1;
        }

    @Override
	public void fixup( FormulaBuilder builder ) { builder.fixupArea( this ); }

    /** Always needs to be copied within a group */
    public boolean needsCopyWithinGroup( CopyOptions wb ) { return true; }

    /** Returns the formula flags of this token */
    @Override
	public int getFormulaFlags() { return 8; }

    /**
     * Mirrors evaluate, but advances the look token instead of the calculation token.
     */
    public void look( FormulaEvaluator fi )
        {
        // just take this as the current look token, no stack effects...

        fi.m_lookToken = m_next;

        fi.m_iRelativeRowOffset = m_iRow1;
        fi.m_iRelativeColOffset = m_iCol1;
        }

    public void unparse( CalcContext2 wb )
        {
        wb.refRow = m_iRow1;
        wb.refCol = m_iCol1;
        }

    @Override
	public void write( FormulaWriterBase tz )
        {
        // Nothing is written unless the writer has area references enabled.
        if (tz.writeAreaRefs)
            {
            tz.writeTokenType( (short) 1 );
            tz.writeArea(m_iRow1, m_iCol1, m_iRow2, m_iCol2, true, true, true, true, 0, (short) 0 );
            }
        }

    public int getCol1() { return m_iCol1; }
    public int getCol2() { return m_iCol2; }
    public int getRow1() { return m_iRow1;  }
    public int getRow2() { return m_iRow2; }

    /**
     * Columns are narrowed to short, so out-of-range values wrap; for example, 40000 is stored as
     * -25536.
     */
    void setCol1( int col1 ) { m_iCol1 = (short) col1; }
    void setCol2( int col2 ) { m_iCol2 = (short) col2; }
    void setRow1( int row1 )  { m_iRow1 = row1; }
    void setRow2( int row2 ) { m_iRow2 = row2; }

    }
