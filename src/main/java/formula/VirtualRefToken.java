/*
 * A formula token for a shared virtual reference held by a NamedRef. Evaluating it yields an error
 * value and moves on to the next token. Unparsing pushes the reference's virtual name, and writing
 * emits the token followed by the reference's new index. Cloning clones the shared reference with
 * the same copy options.
 */
package formula;

import app.binary.CollationKey;
import sheet.CopyOptions;

/**
 * A reference to a shared virtual reference (a data extension) that is not resolved to cells
 * yet; NamedRef.resolve replaces it.
 */
public class VirtualRefToken extends FormulaToken
{
    public NamedRef m_vref;

    public VirtualRefToken( NamedRef vref, short token, int attributes )
        {
        super( token, attributes );
        m_vref = vref;
        }

    @Override
    public FormulaToken clone( CopyOptions options )
        { return new VirtualRefToken( m_vref.cloneSharedVRef( options ), getToken(), getAttributes() ); }

    @Override
    public boolean equals( FormulaToken token )
        { return super.equals( token ) && ((VirtualRefToken) token).m_vref == m_vref; }

    @Override
    public int getFormulaFlags() { return CompiledFormula.VIRTUAL_REFS; }

    @Override
    public void setUsed() { m_vref.setUsed(); }

    /** An unresolved reference has no cells. */
    @Override
    public void evaluate( FormulaEvaluator eval )
        {
        // The next token is set first, so evaluation continues past this one.
        eval.m_calcToken = m_next;
        eval.getPreIncVal().setError( (short) 4 );
        }

    @Override
    public void unparse( CalcContext2 cp )
        {
        CollationKey name = m_vref.getVirtualName( null );
        // A null name pushes an empty string, so the buffer stack still grows by one.
        cp.m_bufs[++cp.m_iBuf].append( name != null ? name.toString() : "" );
        }

    @Override
    public void write( FormulaWriterBase writer )
        {
        writer.putToken( getToken() );
        writer.putWord( m_vref.getLegacyNewIndex() );
        }
}
