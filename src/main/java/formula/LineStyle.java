package formula;

import sheet.CopyOptions;

/**
 * Marks the reference that follows as an argument that a function takes as a whole. It has no
 * effect on the stack; it is written with a word that readers skip, and the builder sets it anew.
 */
public class LineStyle extends FormulaToken
{
    public LineStyle( int attributes )
        { super( (short) 2688, attributes ); }

    @Override
    public FormulaToken clone( CopyOptions options )
        { return new LineStyle( getAttributes() ); }

    @Override
    public void evaluate( FormulaEvaluator eval )
        { eval.m_calcToken = m_next; }

    @Override
    public void unparse( CalcContext2 cp ) { }

    @Override
    public void write( FormulaWriterBase writer )
        {
        writer.putToken( getToken() );
        writer.putWord( 0 );
        }
}
