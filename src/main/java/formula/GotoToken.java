package formula;

import sheet.CopyOptions;

/**
 * A token that continues the evaluation at m_goto, or at the end of the formula when m_goto is
 * null. This class is the jump at the end of one argument of a short-circuit call (the if and
 * choose functions): the other arguments are skipped and the evaluation goes on after the call.
 * It is written as an attribute token with the byte offset of its target.
 */
public class GotoToken extends FormulaToken
{
    /**
     * roles of the jumps of a call whose condition is an array; a jump of choose takes the number
     * of the value that it ends
     */
    public static final short ROLE_DEFAULT = 0, ROLE_FIRST = -1, ROLE_JOIN = -2, ROLE_ARG = -3,
        ROLE_SKIP = -4, ROLE_END = -5;
    /** scalar evaluation: the condition is one value; else an array of values */
    public static final short scalarMode = 0, arrayMode = 1;

    public FormulaToken m_goto;
    /** the part of the call that the jump ends */
    public short role;
    public short mode = scalarMode;

    public GotoToken()
        { super( (short) 25, 0 ); }

    @Override
    public FormulaToken clone( CopyOptions options )
        {
        GotoToken token = new GotoToken();
        token.m_goto = m_goto;
        token.role = role;
        token.mode = mode;
        return token;
        }

    @Override
    public boolean equals( FormulaToken token )
        { return super.equals( token ) && ((GotoToken) token).role == role; }

    @Override
    public void replaceToken( FormulaToken from, FormulaToken to )
        {
        super.replaceToken( from, to );
        if (m_goto == from)
            m_goto = to;
        }

    /**
     * In the array mode the evaluation goes on to the call, which takes every argument and each
     * element of the condition or index; the false value of if is only evaluated when an element
     * of the condition is false, else a zero stands in its place.
     */
    @Override
    public void evaluate( FormulaEvaluator eval ) throws InterruptedException
        {
        eval.m_calcToken = mode == scalarMode ? m_goto : m_next;
        if (role != ROLE_JOIN || mode == scalarMode)
            return;
        eval.getPostDecVal();
        boolean anyFalse = eval.m_val.isAnyFalse();
        eval.incVal();
        if (!anyFalse)
            {
            eval.getPreIncVal().setZero();
            while (eval.m_calcToken.m_next != m_goto)
                eval.m_calcToken = eval.m_calcToken.m_next;
            }
        }

    /** Jumps leave no text. */
    @Override
    public void unparse( CalcContext2 cp ) { }

    /** The offset leads to the last byte of the call, as in the file format. */
    @Override
    public void write( FormulaWriterBase writer )
        {
        writer.putToken( getToken() );
        writer.putByte( 0x08 );
        writer.putTokenOffset( m_goto, -1 );
        }
}
