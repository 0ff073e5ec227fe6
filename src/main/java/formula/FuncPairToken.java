package formula;

import sheet.CopyOptions;

/**
 * The sum of one argument, as the file format writes it: an attribute token instead of a call of
 * the sum function.
 */
public class FuncPairToken extends FuncCallToken
{
    public FuncPairToken( int nArgs, int attributes )
        { super( AddinFunction.getFunc( 4 ), nArgs, (short) 34, attributes ); }

    @Override
    public FormulaToken clone( CopyOptions options )
        { return new FuncPairToken( m_nArgs, getAttributes() ); }

    @Override
    public void write( FormulaWriterBase writer )
        {
        if (m_nArgs != 1)
            {
            super.write( writer );
            return;
            }
        writer.putToken( 25 );
        writer.putByte( 0x10 );
        writer.putWord( 0 );
        }
}
