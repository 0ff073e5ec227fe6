package formula;

import com.selnotia.ss.CalcFieldValue;
import sheet.CopyOptions;

/**
 * A name of a formula bound to the value it stands for, which the NameResolver the formula was
 * parsed with gave: a field or an item of a pivot table in the formulas of its calculated items.
 */
public class BoundValueToken extends FormulaToken
{
    public final CalcFieldValue m_value;

    public BoundValueToken( CalcFieldValue value, short token, int attributes )
        {
        super( token, attributes );
        m_value = value;
        }

    @Override
    public FormulaToken clone( CopyOptions options )
        { return new BoundValueToken( m_value, getToken(), getAttributes() ); }

    @Override
    public boolean equals( FormulaToken token )
        { return super.equals( token ) && ((BoundValueToken) token).m_value == m_value; }

    @Override
    public void evaluate( FormulaEvaluator eval )
        {
        eval.m_calcToken = m_next;
        eval.getPreIncVal().copy( m_value.getValue() );
        }

    /** A file refers to the name by its place among the formula's names, as a name token. */
    @Override
    public void write( FormulaWriterBase writer )
        {
        writer.putOperandToken( getToken() );
        writer.putWord( m_value.getIndex() + 1 );
        writer.padBytes( writer.extendedRefs ? 2 : 12 );
        }

    @Override
    public void unparse( CalcContext2 cp )
        { m_value.unparse( cp.m_bufs[++cp.m_iBuf] ); }
}
