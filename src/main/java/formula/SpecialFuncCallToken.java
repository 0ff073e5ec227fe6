package formula;

import sheet.CopyOptions;

/**
 * A call of a special function (see AddinFunction.special) with a variable number of arguments.
 */
public class SpecialFuncCallToken extends FuncCallToken
{
    public SpecialFuncCallToken( AddinFunction func, int nArgs, short token, int attributes )
        { super( func, nArgs, token, attributes ); }

    @Override
    public FormulaToken clone( CopyOptions options )
        { return new SpecialFuncCallToken( m_func, m_nArgs, getToken(), getAttributes() ); }
}
