package formula;

import app.binary.CharBuffer;

/**
 * Describes one operator of the formula language: its token code, text, number of operands and
 * precedence. The operators are kept in a list from first, which the readers and the parser search
 * by code or text.
 */
public class OperatorToken
{
    /** the first operator of the list */
    public static OperatorToken first;
    /** the next operator of the list */
    public OperatorToken next;
    /** the token code of the operator */
    public final short m_eOpToken;
    /** the text of the operator */
    final String m_text;
    /** 1 for prefix and postfix operators, else 2 */
    private final int m_nOperands;
    /** binds the higher the greater it is */
    final int m_nPrecedence;
    /** a postfix operator such as the percent sign */
    final boolean m_bPostfix;
    /** range, union and intersection take references and give references */
    public final boolean arrayOperator;

    static
        {
        // from the lowest precedence up; unary minus binds tighter than the power, as in -2^2
        add( 14, "<>", 2, 1 ); add( 12, ">=", 2, 1 ); add( 10, "<=", 2, 1 );
        add( 9, "<", 2, 1 ); add( 11, "=", 2, 1 ); add( 13, ">", 2, 1 );
        add( 8, "&", 2, 2 );
        add( 3, "+", 2, 3 ); add( 4, "-", 2, 3 );
        add( 5, "*", 2, 4 ); add( 6, "/", 2, 4 );
        add( 7, "^", 2, 5 );
        add( 20, "%", 1, 6 );
        add( 18, "+", 1, 7 ); add( 19, "-", 1, 7 );
        add( 16, ",", 2, 8 ); add( 15, " ", 2, 9 ); add( 17, ":", 2, 10 );
        }

    private OperatorToken( int token, String text, int operands, int precedence )
        {
        m_eOpToken = (short) token;
        m_text = text;
        m_nOperands = operands;
        m_nPrecedence = precedence;
        m_bPostfix = token == 20;
        arrayOperator = token >= 15 && token <= 17;
        }

    private static void add( int token, String text, int operands, int precedence )
        {
        OperatorToken op = new OperatorToken( token, text, operands, precedence );
        op.next = first;
        first = op;
        }

    public final int getOperandCount() { return m_nOperands; }

    /** Returns the operator of the token code, or null. */
    static OperatorToken find( short token )
        {
        OperatorToken op = first;
        while (op != null && op.m_eOpToken != token)
            op = op.next;
        return op;
        }

    /**
     * Joins the text of the operands on top of the buffers of the context with the text of the
     * operator, leaving the result on top.
     */
    public static void unparse( short token, CalcContext2 cp )
        {
        OperatorToken op = find( token );
        CharBuffer top = cp.m_bufs[cp.m_iBuf];
        if (op == null)
            return;
        if (op.m_nOperands == 2)
            {
            CharBuffer left = cp.m_bufs[--cp.m_iBuf];
            // the union is written with the list separator of the language of the text
            if (token == 16 && cp.m_bli != null)
                left.append( cp.m_bli.m_ctListSeparator );
            else left.append( op.m_text );
            left.append( top );
            top.clear();
            }
        else if (op.m_bPostfix)
            top.append( op.m_text );
        else top.insert( op.m_text.charAt( 0 ), 0 );
        }
}
