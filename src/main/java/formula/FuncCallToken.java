/*
 * The token of a function call that carries its own argument count: cloning, equality and hashing
 * include the count, evaluation hands the function and count to the evaluator's variable call, and
 * writing puts the token code, a count byte and the function number, two bytes in Excel 97 and
 * native files and one otherwise.
 */
package formula;

import sheet.CopyOptions;

/**
 * A call of a function with a variable number of arguments; the number of the arguments is
 * written with the call.
 */
public class FuncCallToken extends FuncToken
{
    public final int m_nArgs;

    public FuncCallToken( AddinFunction func, int nArgs, short token, int attributes )
        {
        super( func, token, attributes );
        m_nArgs = nArgs;
        }

    @Override
    public FormulaToken clone( CopyOptions options )
        { return new FuncCallToken( m_func, m_nArgs, getToken(), getAttributes() ); }

    /**
     * The cast holds because super.equals has already required both tokens to be of the same
     * class.
     */
    @Override
    public boolean equals( FormulaToken token )
        { return super.equals( token ) && ((FuncCallToken) token).m_nArgs == m_nArgs; }

    @Override
    public void hashCode( CompiledFormula formula )
        {
        super.hashCode( formula );
        formula.addHash( m_nArgs );
        }

    @Override
    public void evaluate( FormulaEvaluator eval )
        {
        // As in FormulaToken.evaluate, the evaluator's next token is set before the function is
        // called.
        eval.m_calcToken = m_next;
        eval.callVariable( m_func, m_nArgs );
        }

    @Override
    public void unparse( CalcContext2 cp )
        { cp.m_iBuf = m_func.unparse( cp, m_nArgs, cp.m_iBuf ); }

    @Override
    public void write( FormulaWriterBase writer )
        {
        writer.putOperandToken( getToken() );
        writer.putByte( m_nArgs );
        if (writer.extendedRefs || writer.nativeFormat)
            writer.putWord( m_func.getFuncNum() );
        else writer.putByte( m_func.getFuncNum() );
        }
}
