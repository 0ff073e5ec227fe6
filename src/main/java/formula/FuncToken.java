package formula;

import sheet.CopyOptions;

// ****************************************************************************
/**
 * A single function call in a formula. Maps directly to an implemented class
 * {@link AddinFunction}.
 */
public class FuncToken extends FormulaToken
    {
    /** the actual used addin for a function token, also for operators */
    public AddinFunction m_func;

    /**
     * The copy shares the same addin object, and the copy options are not used.
     */
    @Override
	public FormulaToken clone( CopyOptions wb )
        { return new FuncToken( m_func , getToken() , getAttributes() ); }

    @Override
	public boolean equals( FormulaToken vc )
        {
        if (!super.equals(vc)) return false;
        FuncToken db = (FuncToken) vc;
        // Tokens match only when they refer to the very same addin instance.
        return this.m_func == db.m_func;
        }

    @Override
	public void evaluate( FormulaEvaluator fi )
        {
        // just take this as the current one and start the function call

        fi.m_calcToken = m_next;
        // The calculation token advances before the call, so the function starts from the token
        // after this one.
        m_func.evaluate( fi );
        }

    int getMinArgs( ) { return m_func.m_nMinArgs; }

    @Override
	public void hashCode( CompiledFormula hi )
        {
        super.hashCode( hi );
        // Adds the function number to the base hash; equal tokens share the addin and therefore
        // the number.
        hi.addHash( m_func.getFuncNum() );
        }

    /**
     * Returns the formula flags of the function.
     *
     * @return
     *  the formula flags
     */
    @Override
	public int getFormulaFlags() { return m_func.getFormulaFlags(); }

    /**
     * Returns the write flags of the function.
     *
     * @return
     *  the write flags
     */
    @Override
	public int getWriteFlags() { return m_func.getWriteFlags(); }

    /**
     * Returns the write delete flags of the function.
     *
     * @return
     *  the write delete flags
     */
    @Override
	public int getWriteDeleteFlags() { return m_func.getWriteDeleteFlags(); }

    /**
     * Creates and initalizes a new function token instance.
     *
     * @param addin
     *  the addin object associated to this token.
     *
     * @param token
     *  the token identifier.
     *
     * @param attributes
     *  the attribute bit mask for this token.
     */
    public FuncToken( AddinFunction addin, short token, int attributes )
        { super( token, attributes ); m_func = addin; }

    /** Unparse the function with all parameters */
    @Override
	public void unparse( CalcContext2 wb )
        { wb.m_iBuf = m_func.unparse( wb , m_func.m_nMinArgs , wb.m_iBuf ); }

    /** write a function call ... */
    @Override
	public void write( FormulaWriterBase tz )
        {
        // Writes the token type first, then the function number as a word.
        tz.putOperandToken( getToken() );
        tz.putWord( m_func.getFuncNum() );
        }

    /**
     * Delegates to the base class unchanged.
     */
    @Override
	public String toString() { return super.toString(); }
    }
