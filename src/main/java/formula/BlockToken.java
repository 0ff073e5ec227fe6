package formula;

import sheet.CopyOptions;

/**
 * The jump table of the choose function: the index on top of the stack selects the argument that
 * is evaluated; m_tokens holds the first token of each argument.
 */
public class BlockToken extends JumpToken
{
    public FormulaToken[] m_tokens;
    /** ROLE_END when the index is an array and every argument is evaluated */
    public short kind;

    public BlockToken() { }

    @Override
    public FormulaToken clone( CopyOptions options )
        {
        BlockToken token = new BlockToken();
        token.m_goto = m_goto;
        token.kind = kind;
        token.m_tokens = m_tokens != null ? m_tokens.clone() : null;
        return token;
        }

    @Override
    public void replaceToken( FormulaToken from, FormulaToken to )
        {
        super.replaceToken( from, to );
        if (m_tokens != null)
            for (int i = m_tokens.length; i-- > 0; )
                if (m_tokens[i] == from)
                    m_tokens[i] = to;
        }

    @Override
    public void evaluate( FormulaEvaluator eval ) throws InterruptedException
        {
        ResultValue index = eval.m_val;
        if (kind == GotoToken.ROLE_END || m_tokens == null)
            {
            eval.m_calcToken = m_next;
            return;
            }
        if (!index.checkInt( eval ) || index.m_nNumber < 1 || index.m_nNumber > m_tokens.length)
            {
            if (!index.isError())
                index.setError( (short) 3 );
            // the error is the result: go on after the call
            eval.m_calcToken = getExit().m_goto;
            return;
            }
        eval.getPostDecVal();
        eval.m_calcToken = m_tokens[(int) index.m_nNumber - 1];
        }

    /** The jump at the end of the first argument, which leads past the call. */
    private GotoToken getExit()
        {
        FormulaToken token = m_tokens[0];
        while (!(token.m_next == (m_tokens.length > 1 ? m_tokens[1] : null) && token instanceof GotoToken)
            && !(token instanceof GotoToken && token.m_next instanceof FuncCallToken))
            token = token.m_next;
        return (GotoToken) token;
        }

    /** Written as the choose attribute with its table of offsets. */
    @Override
    public void write( FormulaWriterBase writer )
        {
        int n = m_tokens != null ? m_tokens.length : 0;
        writer.putToken( getToken() );
        writer.putByte( 0x04 );
        writer.putWord( n );
        int start = writer.pos;
        // the offsets count from the start of the table; the last one leads to the call token
        for (int i = 0; i < n; i++)
            writer.putTokenOffset( m_tokens[i], writer.pos - start + 2 );
        FormulaToken call = m_tokens[n - 1];
        while (!(call instanceof GotoToken && call.m_next instanceof FuncCallToken))
            call = call.m_next;
        writer.putTokenOffset( call.m_next, writer.pos - start + 2 );
        }
}
