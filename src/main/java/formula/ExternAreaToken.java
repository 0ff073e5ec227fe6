/*
 * Keeps the two corners of a rectangle in a reference to another sheet, a range of sheets or
 * another book, with a relative flag for each row and column. Evaluation and look first resolve
 * the book and sheet indexes through the ExternSheet. They then turn each coordinate into a
 * position with eval.row and eval.col. Evaluation pushes an area when the first and last sheet are
 * the same, and a multi-sheet range otherwise, while look only checks that range. Cloning,
 * equality, unparsing and writing carry all four coordinates and all four flags.
 */
package formula;

import sheet.Book;
import sheet.CopyOptions;
import sheet.SheetRefs;

/**
 * A reference to a rectangle of another sheet, of a range of sheets or of another book. Relative
 * rows and columns hold offsets from the cell of the formula.
 */
public class ExternAreaToken extends ExternRefBase
{
    public int m_iRow1, m_iRow2;
    public short m_iCol1, m_iCol2;
    /**
     * A set flag means the matching coordinate is an offset from the formula's cell. Unparse shows
     * each unset flag as absolute.
     */
    public boolean m_bRow1Relative, m_bCol1Relative, m_bRow2Relative, m_bCol2Relative;

    public ExternAreaToken( ExternSheet externSheet, int row1, int col1, int row2, int col2,
                            boolean row1Relative, boolean col1Relative, boolean row2Relative, boolean col2Relative,
                            short token, int attributes )
        {
        super( externSheet, token, attributes );
        // Columns are kept as short, so the cast narrows the int arguments.
        m_iRow1 = row1; m_iCol1 = (short) col1;
        m_iRow2 = row2; m_iCol2 = (short) col2;
        m_bRow1Relative = row1Relative; m_bCol1Relative = col1Relative;
        m_bRow2Relative = row2Relative; m_bCol2Relative = col2Relative;
        }

    @Override
    public int getFormulaFlags()
        {
        // All four flags set adds 128, some but not all adds 192, and none adds 64. For example,
        // relative rows with absolute columns give 192, which is ORed into the flags of the base
        // class.
        boolean all = m_bRow1Relative & m_bCol1Relative & m_bRow2Relative & m_bCol2Relative;
        boolean any = m_bRow1Relative | m_bCol1Relative | m_bRow2Relative | m_bCol2Relative;
        return super.getFormulaFlags() | (all ? 128 : any ? 192 : 64);
        }

    @Override
    public boolean isReference() { return true; }

    @Override
    public void fixup( FormulaBuilder builder ) { builder.visitRef( this ); }

    @Override
    public FormulaToken clone( CopyOptions options )
        {
        return new ExternAreaToken( copyExternSheet( options ), m_iRow1, m_iCol1, m_iRow2, m_iCol2, m_bRow1Relative,
            m_bCol1Relative, m_bRow2Relative, m_bCol2Relative, getToken(), getAttributes() );
        }

    @Override
    public boolean equals( FormulaToken token )
        {
        if (!super.equals( token )) return false;
        ExternAreaToken other = (ExternAreaToken) token;
        return m_iRow1 == other.m_iRow1 && m_iCol1 == other.m_iCol1 && m_iRow2 == other.m_iRow2
            && m_iCol2 == other.m_iCol2 && m_bRow1Relative == other.m_bRow1Relative
            && m_bCol1Relative == other.m_bCol1Relative && m_bRow2Relative == other.m_bRow2Relative
            && m_bCol2Relative == other.m_bCol2Relative;
        }

    @Override
    public void hashCode( CompiledFormula formula )
        {
        super.hashCode( formula );
        // Only the corners are hashed. Tokens that differ only in relativity hash alike, and
        // equals still tells them apart through the flags.
        formula.addHash( m_iRow1 ); formula.addHash( m_iCol1 );
        formula.addHash( m_iRow2 ); formula.addHash( m_iCol2 );
        }

    @Override
    public void evaluate( FormulaEvaluator eval ) throws InterruptedException
        {
        eval.m_calcToken = m_next;
        Book book = m_externSheet.supBook.book;
        int s1 = m_externSheet.firstSheet, s2 = m_externSheet.lastSheet;
        // When the book is not loaded or either sheet index is negative, an error value is pushed
        // and no coordinates are resolved.
        if (book == null || s1 < 0 || s2 < 0)
            {
            eval.getPreIncVal().setError( (short) 4 );
            return;
            }
        int r1 = eval.row( m_iRow1, m_bRow1Relative ), c1 = eval.col( m_iCol1, m_bCol1Relative );
        int r2 = eval.row( m_iRow2, m_bRow2Relative ), c2 = eval.col( m_iCol2, m_bCol2Relative );
        // With one sheet the area goes to pushArea, which also receives isValueOperand. Across
        // sheets, pushExternRange takes the first and last sheet with the same corners.
        if (s1 == s2)
            eval.pushArea( book.getSheetImpl( s1 ), r1, c1, r2, c2, isValueOperand() );
        else eval.pushExternRange( book, s1, r1, c1, s2, r2, c2 );
        }

    @Override
    public void look( FormulaEvaluator eval ) throws InterruptedException
        {
        // Look follows the same resolution as evaluate, but when the book or sheets are unresolved
        // it pushes no error and simply moves on.
        eval.m_lookToken = m_next;
        Book book = m_externSheet.supBook.book;
        int s1 = m_externSheet.firstSheet, s2 = m_externSheet.lastSheet;
        if (book != null && s1 >= 0 && s2 >= 0)
            eval.checkExternRange( book, s1, eval.row( m_iRow1, m_bRow1Relative ), eval.col( m_iCol1, m_bCol1Relative ),
                s2, eval.row( m_iRow2, m_bRow2Relative ), eval.col( m_iCol2, m_bCol2Relative ) );
        }

    @Override
    public void unparse( CalcContext2 cp )
        {
        super.unparse( cp );
        SheetRefs.formatArea( cp.row( m_iRow1, m_bRow1Relative ), cp.col( m_iCol1, m_bCol1Relative ),
            cp.row( m_iRow2, m_bRow2Relative ), cp.col( m_iCol2, m_bCol2Relative ),
            !m_bRow1Relative, !m_bCol1Relative, !m_bRow2Relative, !m_bCol2Relative, false, cp.m_bufs[cp.m_iBuf] );
        }

    @Override
    public void write( FormulaWriterBase writer )
        {
        super.write( writer );
        // The base class writes the external sheet part first. The area then follows, and the
        // layout argument depends on writer.legacyFormat.
        writer.writeArea( m_iRow1, m_iCol1, m_iRow2, m_iCol2, m_bRow1Relative, m_bCol1Relative,
            m_bRow2Relative, m_bCol2Relative, writer.legacyFormat ? -3 : -15, (short) 61 );
        }
}
