package formula;

import sheet.CopyOptions;

/**
 * A call of a special function (see AddinFunction.special) with a fixed number of arguments.
 */
public class ExtFuncToken extends FuncToken
{
    public ExtFuncToken( AddinFunction func, short token, int attributes )
        { super( func, token, attributes ); }

    @Override
    public FormulaToken clone( CopyOptions options )
        { return new ExtFuncToken( m_func, getToken(), getAttributes() ); }
}
