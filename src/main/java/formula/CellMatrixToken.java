/*
 * Holds a CellMatrix of constant values, which the token shares with its clones. evaluate pushes
 * it as a read-only array, and unparse writes it as text in braces. write puts the token and its
 * padding into the token stream, then writes the dimensions and each value, row by row, into the
 * writer's extra section between beginExtra and endExtra.
 */
package formula;

import app.binary.CellMatrix;
import app.binary.CellValue;
import app.binary.CharBuffer;
import sheet.CopyOptions;

/**
 * An array constant, such as {1,2;3,4}. The values are written after the tokens of the formula.
 */
public class CellMatrixToken extends FormulaToken
{
    public final CellMatrix m_matrix;

    public CellMatrixToken( CellMatrix matrix, boolean named, short token, int attributes )
        {
        super( token, attributes );
        m_matrix = matrix;
        }

    @Override
    public FormulaToken clone( CopyOptions options )
        { return new CellMatrixToken( m_matrix, false, getToken(), getAttributes() ); }

    @Override
    public boolean equals( FormulaToken token )
        { return super.equals( token ) && ((CellMatrixToken) token).m_matrix.equals( m_matrix ); }

    @Override
    public void hashCode( CompiledFormula formula )
        {
        super.hashCode( formula );
        // Only the dimensions enter the hash; equals compares the contents.
        formula.addHash( m_matrix.getRowCount() );
        formula.addHash( m_matrix.getColCount() );
        }

    @Override
    public void evaluate( FormulaEvaluator eval )
        {
        eval.m_calcToken = m_next;
        eval.getPreIncVal().setROArray( m_matrix );
        }

    @Override
    public void unparse( CalcContext2 cp )
        {
        CharBuffer buf = cp.m_bufs[++cp.m_iBuf];
        // With a ';' list separator the columns are split by a backslash instead of a comma; rows
        // are split by ';' in either case.
        char col = cp.m_bli != null && cp.m_bli.m_ctListSeparator.toString().equals( ";" ) ? '\\' : ',';
        buf.append( '{' );
        for (int r = 0; r < m_matrix.getRowCount(); r++)
            {
            if (r > 0)
                buf.append( ';' );
            for (int c = 0; c < m_matrix.getColCount(); c++)
                {
                if (c > 0)
                    buf.append( col );
                CellValue v = m_matrix.getValue( r, c );
                if (v.isText())
                    {
                    buf.append( '"' );
                    // Quotes inside the text are doubled, so a"b shows as "a""b".
                    buf.append( v.m_text.toString().replace( "\"", "\"\"" ) );
                    buf.append( '"' );
                    }
                else if (v.isLogical())
                    buf.append( v.m_nNumber != 0 ? "TRUE" : "FALSE" );
                else if (v.isError())
                    buf.append( FormulaTextParser.errorText( v.getError() ) );
                else cp.m_calcEngine.m_group.append( v.m_nNumber, buf, cp.m_calcEngine.m_group.m_ctDecimalSeparator );
                }
            }
        buf.append( '}' );
        }

    /** The token and seven unused bytes; the size and the values go after the tokens. */
    @Override
    public void write( FormulaWriterBase writer )
        {
        writer.putOperandToken( getToken() );
        writer.padBytes( 7 );
        int rows = m_matrix.getRowCount(), cols = m_matrix.getColCount();
        FormulaWriterBase extra = writer;
        extra.beginExtra();
        // In the extended form each count is written less one: a 2-row, 3-column array writes 2
        // and then 1, and otherwise 3 and then 2.
        extra.putByte( writer.extendedRefs ? cols - 1 : cols );
        extra.putWord( writer.extendedRefs ? rows - 1 : rows );
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                {
                CellValue v = m_matrix.getValue( r, c );
                if (v.isText())
                    {
                    extra.putByte( 2 );
                    extra.putString( v.m_text.toString().toCharArray(), true );
                    }
                else if (v.isLogical() || v.isError())
                    {
                    // A logical or an error takes nine bytes, a type byte, a value byte and seven
                    // pad bytes, the same as the type byte and eight-byte double of a number.
                    extra.putByte( v.isLogical() ? 4 : 16 );
                    extra.putByte( v.isLogical() ? (int) v.m_nNumber : CellValue.cvtToExcelError( v.getError() ) );
                    extra.padBytes( 7 );
                    }
                else
                    {
                    extra.putByte( 1 );
                    extra.putDouble( v.m_nNumber );
                    }
                }
        extra.endExtra();
        }
}
