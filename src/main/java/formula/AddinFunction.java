package formula;

import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.LockGroup;

/**
 * A function of the formula language: its number in the file format, its name and the number of
 * its arguments, and its evaluation. m_funcs holds the function of each number; add-in functions
 * (number 255) are known by name. A fixed-arity call finds its arguments from stack[index] on and
 * leaves the result there; a variable-arity call also gets the number of arguments.
 */
public class AddinFunction
{
    /** the function of each function number */
    public static final AddinFunction[] m_funcs = new AddinFunction[512];
    /** the add-in functions, known by their names */
    static AddinFunction s_addins;
    private AddinFunction m_nextAddin;

    static
        {
        FunctionTable.registerFunctions();
        }

    /** the function number; 255 for add-ins */
    public int m_eFuncNum = -1;
    public char[] nameChars;
    /** the resource of the name in the language of the user, or -1 */
    public int nameResourceId = -1;
    public int m_nMinArgs, maxArgs;
    /** written as a call with the number of arguments (else the number is implied) */
    public boolean variadic;
    /** the calls take the arguments as references and evaluate them as a whole */
    public boolean special;
    /** the token type of a call; see TokenBuilder.coerceArgs */
    public int aggregateType;
    /** bit i: argument i + 1 is taken as a reference or array */
    int m_iAggregateArgs;
    /** the arguments are arrays: of the array class, with the operands of their operators */
    boolean arrayArgs;
    /** the flags that the calls give their formulas; see CompiledFormula */
    int formulaFlags;
    /** the flags of the function in the files */
    public int flags, funcFlags;
    /** the file types (as bits of their index) that cannot hold the function */
    public int extraFlags;

    /** A function whose number and arguments the function table gives, or a helper. */
    AddinFunction() { }

    /** Registers this object as the function of the number, as the function table describes it. */
    AddinFunction( short functionId )
        {
        AddinFunction model = m_funcs[functionId];
        if (model != null)
            copyInfo( model );
        else m_eFuncNum = functionId;
        m_funcs[functionId] = this;
        }

    /**
     * A function that the table does not know: an add-in function (number 255) with its name, or
     * the function of a number that a file gives.
     */
    public AddinFunction( String name, int nameResourceId, boolean variadic, int funcNum,
                          int minArgs, int maxArgs, short resultType )
        {
        nameChars = name.toCharArray();
        this.nameResourceId = nameResourceId;
        this.variadic = variadic;
        m_eFuncNum = funcNum;
        m_nMinArgs = minArgs;
        this.maxArgs = maxArgs;
        if (funcNum == 255)
            {
            m_nextAddin = s_addins;
            s_addins = this;
            }
        else if (funcNum >= 0 && funcNum < m_funcs.length)
            m_funcs[funcNum] = this;
        }

    /** Takes over what the table gives for the number of model. */
    void copyInfo( AddinFunction model )
        {
        m_eFuncNum = model.m_eFuncNum;
        nameChars = model.nameChars;
        m_nMinArgs = model.m_nMinArgs;
        maxArgs = model.maxArgs;
        variadic = model.variadic;
        special = model.special;
        aggregateType = model.aggregateType;
        m_iAggregateArgs = model.m_iAggregateArgs;
        arrayArgs = model.arrayArgs;
        flags = model.flags;
        formulaFlags = model.formulaFlags;
        }

    public static AddinFunction getFunc( int funcNum )
        { return funcNum >= 0 && funcNum < m_funcs.length ? m_funcs[funcNum] : null; }

    /** Finds the add-in function of the name, as the table of the language names it. */
    public static AddinFunction findAddin( FunctionTable table, String name, LockGroup group )
        {
        for (AddinFunction f = s_addins; f != null; f = f.m_nextAddin)
            if (group.equalsIgnoreCase( table.getName( f ), name ))
                return f;
        return null;
        }

    public int getFuncNum() { return m_eFuncNum; }

    /** The flags the function gives the formulas that call it; see CompiledFormula. */
    public int getFormulaFlags() { return formulaFlags; }

    public int getWriteFlags() { return extraFlags; }

    public int getWriteDeleteFlags() { return extraFlags; }

    /** Is argument i (from 1) taken as a reference or array? */
    public boolean getAggregate( int i )
        { return i > 0 && i <= 31 && (m_iAggregateArgs & (1 << (i - 1))) != 0 || i > 31 && m_iAggregateArgs == -1; }

    public boolean isAnyAggregateArg() { return m_iAggregateArgs != 0; }

    /** Takes every argument as a reference. */
    public void setAllRefArgs() { m_iAggregateArgs = -1; }

    // ---------------------------------------------------------------- evaluation

    /** Called by the token of a fixed-arity call. */
    public void evaluate( FormulaEvaluator fi )
        { fi.callFixed( this ); }

    /** The fixed-arity form: the arguments from stack[index] on. */
    public void evaluate( FormulaEvaluator fi, ResultValue[] stack, int index )
        { evaluate( fi, stack, index, m_nMinArgs ); }

    /** The variable-arity form: nArgs arguments from stack[index] on. */
    public void evaluate( FormulaEvaluator fi, ResultValue[] stack, int index, int nArgs )
        {
        fi.setTop( index );
        evaluate( fi, nArgs );
        }

    /** The variable-arity form on the arguments from the top of the stack up. */
    public void evaluate( FormulaEvaluator fi, int nArgs )
        { fi.getCurVal().setError( (short) 3 ); }

    // ---------------------------------------------------------------- text

    /**
     * Joins the text of the nArgs arguments on top of the buffers into the call and returns the
     * buffer that holds it.
     */
    public int unparse( CalcContext2 cp, int nArgs, int iBuf )
        {
        int first = iBuf - nArgs + 1;
        CharBuffer call = new CharBuffer();
        // an add-in call shows the name that is its first argument
        int args = first;
        if (m_eFuncNum == 255 && nArgs > 0)
            {
            call.append( cp.m_bufs[first] );
            cp.m_bufs[first].clear();
            args++;
            }
        else call.append( cp.m_calcEngine.getFunctionTable().getName( this ) );
        call.append( '(' );
        for (int i = args; i <= iBuf; i++)
            {
            if (i > args)
                {
                if (cp.m_bli != null)
                    call.append( cp.m_bli.m_ctListSeparator );
                else call.append( ',' );
                }
            call.append( cp.m_bufs[i] );
            cp.m_bufs[i].clear();
            }
        call.append( ')' );
        cp.m_bufs[first].append( call );
        return first;
        }

    // ---------------------------------------------------------------- helpers of the functions

    /** Sorts the numbers of the first count values, the greatest first when descending. */
    public static void sortValues( CellValue[] values, int count, boolean descending )
        {
        double[] numbers = new double[count];
        for (int i = 0; i < count; i++)
            numbers[i] = values[i].m_nNumber;
        java.util.Arrays.sort( numbers );
        for (int i = 0; i < count; i++)
            values[i].m_nNumber = numbers[descending ? count - 1 - i : i];
        }

    public static void sort( CellValue[] values, int count, boolean descending )
        { sortValues( values, count, descending ); }
}
