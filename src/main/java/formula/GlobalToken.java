/*
 * Carries one integer operand beside the token code through copying, comparison, hashing,
 * evaluation, text output and writing. Evaluating pushes the number as a value and moves on to the
 * next token, unparsing puts its digits on a new buffer, and writing puts the token code and then
 * the number as a word.
 */
package formula;

import sheet.CopyOptions;

/**
 * A number that the formula keeps as an operand of its own token, such as the operand number
 * token 2176.
 */
public class GlobalToken extends FormulaToken
{
    public final int m_iNumber;

    public GlobalToken( short token, int number, int attributes )
        {
        super( token, attributes );
        m_iNumber = number;
        }

    /**
     * Takes the same values in another order and passes them on to the first constructor.
     */
    public GlobalToken( int number, short token, int attributes )
        { this( token, number, attributes ); }

    @Override
    public FormulaToken clone( CopyOptions options )
        { return new GlobalToken( getToken(), m_iNumber, getAttributes() ); }

    @Override
    public boolean equals( FormulaToken token )
        { return super.equals( token ) && ((GlobalToken) token).m_iNumber == m_iNumber; }

    @Override
    public void hashCode( CompiledFormula formula )
        {
        super.hashCode( formula );
        formula.addHash( m_iNumber );
        }

    @Override
    public void evaluate( FormulaEvaluator eval )
        {
        // The next token is set before the value is pushed, so evaluation goes on right after this
        // operand.
        eval.m_calcToken = m_next;
        eval.getPreIncVal().setValue( m_iNumber );
        }

    @Override
    public void unparse( CalcContext2 cp )
        { cp.m_bufs[++cp.m_iBuf].append( m_iNumber ); }

    @Override
    public void write( FormulaWriterBase writer )
        {
        writer.putToken( getToken() );
        writer.putWord( m_iNumber );
        }
}
