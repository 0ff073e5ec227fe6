package formula;

import app.binary.SparseArray;

/**
 * A formula with references to virtual references that are not resolved yet: each such reference
 * keeps the formula in its pending list until NamedRef.resolve replaces the tokens.
 */
class CopyIndexTable extends CompiledFormula
{
    CopyIndexTable( FormulaBuilder builder, CompiledFormula formula )
        {
        m_firstToken = formula.m_firstToken;
        m_iFlags = formula.m_iFlags;
        m_iHash = formula.m_iHash;
        for (FormulaToken token = m_firstToken; token != null; token = token.m_next)
            if (token instanceof VirtualRefToken)
                {
                NamedRef vref = ((VirtualRefToken) token).m_vref;
                if (vref.pendingCells == null)
                    vref.pendingCells = new SparseArray( CompiledFormula.class );
                vref.pendingCells.add( this );
                }
        }
}
