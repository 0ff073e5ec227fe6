/*
 * Holds one constant operand of a formula in its own CellValue and serves it when formulas are
 * compared, hashed, evaluated, written and turned back into text. The constructor picks the token
 * code from the value's type. Equality and hashing both split text from the other kinds, so equal
 * tokens hash alike. Evaluation only copies the value out, and writing and unparsing render the
 * same value in binary and text form.
 */
package formula;

import app.binary.CellValue;
import app.binary.CharBuffer;
import sheet.CopyOptions;

/**
 * A constant of a formula: a number, text, logical value or error, or a missing argument when it
 * is empty. It is written as the constant token of its kind.
 */
public class EmptyToken extends FormulaToken
{
    public final CellValue m_value = new CellValue();

    public EmptyToken( CellValue value, int attributes )
        {
        super( tokenOf( value ), attributes );
        // The field is a CellValue created for this token, so the token fills its own instance
        // instead of keeping the caller's object.
        m_value.copy( value );
        }

    /**
     * Type 1 holds a number, 2 text, 3 a logical and 4 an error, as write shows. Any other type,
     * including empty, takes the default code, which write also emits.
     */
    private static short tokenOf( CellValue value )
        {
        switch (value.m_eType)
            {
            case 1: return 31;
            case 2: return 23;
            case 3: return 29;
            case 4: return 28;
            default: return 22;
            }
        }

    @Override
    public FormulaToken clone( CopyOptions options )
        { return new EmptyToken( m_value, getAttributes() ); }

    @Override
    public boolean equals( FormulaToken token )
        {
        if (!super.equals( token ))
            return false;
        CellValue other = ((EmptyToken) token).m_value;
        // Text compares by its characters, case included. The other kinds compare by the stored
        // number through Double.compare, so NaN equals NaN while 0.0 and -0.0 differ.
        if (m_value.isText())
            return m_value.m_text.toString().equals( other.m_text.toString() );
        return Double.compare( m_value.m_nNumber, other.m_nNumber ) == 0;
        }

    @Override
    public void hashCode( CompiledFormula formula )
        {
        super.hashCode( formula );
        formula.addHash( m_value.isText() ? m_value.m_text.toString().hashCode() : Double.hashCode( m_value.m_nNumber ) );
        }

    @Override
    public void evaluate( FormulaEvaluator eval )
        {
        // A constant takes no operands, so evaluation only moves on to m_next and copies the value
        // into the slot that getPreIncVal returns.
        eval.m_calcToken = m_next;
        eval.getPreIncVal().copy( m_value );
        }

    @Override
    public void write( FormulaWriterBase writer )
        {
        switch (m_value.m_eType)
            {
            case 1:
                {
                double d = m_value.m_nNumber;
                // Whole numbers from 0 to 65535 fit a word and take the short form. For example,
                // 12.0 is written as code 30 with the word 12, while 12.5, -1 or 70000 are written
                // as a full double.
                if (d == (int) d && d >= 0 && d <= 0xffff)
                    {
                    writer.putToken( 30 );
                    writer.putWord( (int) d );
                    }
                else
                    {
                    writer.putToken( 31 );
                    writer.putDouble( d );
                    }
                break;
                }
            case 2:
                writer.putToken( 23 );
                writer.putString( m_value.m_text.toString().toCharArray(), false );
                break;
            case 3:
                writer.putToken( 29 );
                // A logical keeps its truth in the number: any nonzero value is written as 1.
                writer.putByte( m_value.m_nNumber != 0 ? 1 : 0 );
                break;
            case 4:
                writer.putToken( 28 );
                writer.putByte( CellValue.cvtToExcelError( m_value.getError() ) );
                break;
            default:
                writer.putToken( 22 );
                break;
            }
        }

    @Override
    public void unparse( CalcContext2 cp )
        {
        // Pre-incrementing m_iBuf claims the next buffer, so each operand adds its text as a new
        // entry on the stack of buffers.
        CharBuffer buf = cp.m_bufs[++cp.m_iBuf];
        if (m_value.isText())
            {
            buf.append( '"' );
            String s = m_value.m_text.toString();
            for (int i = 0; i < s.length(); i++)
                {
                char c = s.charAt( i );
                // A quote inside the text is doubled, so a"b is written as "a""b".
                if (c == '"')
                    buf.append( '"' );
                buf.append( c );
                }
            buf.append( '"' );
            }
        else if (m_value.isNumber())
            cp.m_calcEngine.m_group.append( m_value.m_nNumber, buf,
                cp.m_bli != null ? cp.m_bli.m_ctDecimalSeparator : cp.m_calcEngine.m_group.m_ctDecimalSeparator );
        else if (m_value.isLogical())
            buf.append( m_value.m_nNumber != 0 ? "TRUE" : "FALSE" );
        else if (m_value.isError())
            buf.append( FormulaTextParser.errorText( m_value.getError() ) );
        }
}
