package formula;

import sheet.Book;
import sheet.CellRange2;
import sheet.CopyOptions;
import sheet.Formula;
import sheet.FormulaEngine;
import sheet.Worksheet;

/**
 * A formula as the engine keeps it: a chain of tokens in postfix order. Equal formulas are shared
 * through the formula table of the engine (see HashTable), so relative references hold offsets from
 * the cell that holds the formula. An array formula starts with an AreaRef token that gives its
 * range.
 */
public class CompiledFormula extends Formula
{
    /** flags that analyze collects from the tokens; see FormulaToken.getFormulaFlags */
    static final int ALWAYS_CALC = 0x1, HYPERLINK = 0x2, SUBTOTAL = 0x4, ARRAY = 0x8,
        EXTERN_REFS = 0xc0, NAMES = 0x100, NO_SHARED = 0x200, VIRTUAL_REFS = 0x10000,
        HIT = 0x40000000, RESOLVED = 0x80000000;

    public FormulaToken m_firstToken;
    public int m_iFlags;
    public int m_iHash;
    /** the next formula in the same bucket of the formula table */
    public CompiledFormula m_next;
    /** -1 unused, -2 used, -3 not indexed, from 0 the index for writing */
    private int m_iIndex = -3;

    public CompiledFormula() { }

    /** Collects the flags and the hash of the tokens. */
    public void analyze()
        {
        int flags = m_iFlags & (RESOLVED | HIT);
        m_iHash = 0;
        for (FormulaToken token = m_firstToken; token != null; token = token.m_next)
            {
            flags |= token.getFormulaFlags();
            token.hashCode( this );
            }
        m_iFlags = flags;
        }

    /** Recomputes flags and hash after the tokens were replaced. */
    public void invalidate() { analyze(); }

    public void addHash( int value ) { m_iHash = m_iHash * 31 + value; }

    @Override
    public int hashCode() { return m_iHash; }

    @Override
    public boolean equals( Object other )
        { return other == this || other instanceof CompiledFormula && matches( (CompiledFormula) other ); }

    /** Two formulas match when their tokens are equal one by one. */
    public boolean matches( CompiledFormula other )
        {
        if (other.m_iHash != m_iHash)
            return false;
        FormulaToken a = m_firstToken, b = other.m_firstToken;
        for (; a != null && b != null; a = a.m_next, b = b.m_next)
            if (!a.equals( b ))
                return false;
        return a == b;
        }

    /** Copies the tokens; jumps inside the formula point into the copy. */
    public CompiledFormula copyFormula( CopyOptions options )
        {
        CompiledFormula copy = new CompiledFormula();
        FormulaToken last = null;
        int n = 0;
        for (FormulaToken token = m_firstToken; token != null; token = token.m_next)
            n++;
        FormulaToken[] from = new FormulaToken[n], to = new FormulaToken[n];
        n = 0;
        for (FormulaToken token = m_firstToken; token != null; token = token.m_next, n++)
            {
            FormulaToken c = token.clone( options );
            c.m_nTokenType = token.m_nTokenType;
            c.m_nParens = token.m_nParens;
            from[n] = token;
            to[n] = c;
            if (last == null)
                copy.m_firstToken = c;
            else last.m_next = c;
            last = c;
            }
        // jumps of the copy still lead into this formula
        for (FormulaToken token = copy.m_firstToken; token != null; token = token.m_next)
            for (int i = 0; i < n; i++)
                token.replaceToken( from[i], to[i] );
        copy.m_iFlags = m_iFlags & RESOLVED;
        copy.analyze();
        return copy;
        }

    @Override
    public Formula clone( CopyOptions options )
        {
        Book dst = options != null ? options.getDstBook() : null;
        // the copy of an array formula is its own, as its holder gives it a range of its own
        boolean copy = dst != null && options.isCopyBetweenCalcEngines() || isArrayFormula();
        for (FormulaToken token = m_firstToken; !copy && token != null; token = token.m_next)
            copy = token.needsCopyWithinGroup( options );
        if (!copy)
            return this;
        CompiledFormula f = copyFormula( options );
        return dst != null && !isArrayFormula() ? ((FormulaBuilder) dst.getCalcEngine()).shareFormula( f ) : f;
        }

    @Override
    public boolean isArrayFormula() { return m_firstToken instanceof AreaRef; }

    @Override
    public int getArrayRow1() { return ((AreaRef) m_firstToken).m_iRow1; }
    @Override
    public int getArrayCol1() { return ((AreaRef) m_firstToken).m_iCol1; }
    @Override
    public int getArrayRow2() { return ((AreaRef) m_firstToken).m_iRow2; }
    @Override
    public int getArrayCol2() { return ((AreaRef) m_firstToken).m_iCol2; }

    /** The range is part of the tokens, so the formula is shared anew under its new hash. */
    @Override
    public void setArrayRange( FormulaEngine engine, int row1, int col1, int row2, int col2 )
        {
        HashTable table = ((FormulaBuilder) engine).formulaTable;
        boolean shared = table.remove( this );
        AreaRef area;
        if (m_firstToken instanceof AreaRef)
            area = (AreaRef) m_firstToken;
        else
            {
            area = new AreaRef();
            area.m_next = m_firstToken;
            m_firstToken = area;
            }
        area.setRow1( row1 );
        area.setCol1( col1 );
        area.setRow2( row2 );
        area.setCol2( col2 );
        analyze();
        if (shared)
            table.intern( this );
        }

    public boolean isAlwaysCalc() { return (m_iFlags & ALWAYS_CALC) != 0; }

    public boolean hasSubtotal() { return (m_iFlags & SUBTOTAL) != 0; }

    @Override
    public boolean isHyperlink() { return (m_iFlags & HYPERLINK) != 0; }

    @Override
    public boolean isNoSharedFormulas() { return (m_iFlags & (NO_SHARED | ARRAY | NAMES)) != 0; }

    /** Marks the formula as hit by a sheet edit when it refers to other sheets or names. */
    public void checkHit()
        {
        if ((m_iFlags & (EXTERN_REFS | NAMES)) != 0)
            m_iFlags |= HIT;
        else m_iFlags &= ~HIT;
        }

    @Override
    public boolean isHit() { return (m_iFlags & HIT) != 0; }

    @Override
    public void setUsed()
        {
        if (m_iIndex == -2)
            return;
        m_iIndex = -2;
        for (FormulaToken token = m_firstToken; token != null; token = token.m_next)
            token.setUsed();
        }

    public final boolean isUnusedIndexFlag() { return m_iIndex == -1; }

    public final void setUnusedIndexFlag() { m_iIndex = -1; }

    public final boolean isLegacyNewIndexDefined() { return m_iIndex >= 0; }

    public final int getLegacyNewIndex() { return m_iIndex; }

    public final void setLegacyNewIndex( int index ) { m_iIndex = index; }

    /** The one token of a formula that is a single reference to a range, or null. */
    private FormulaToken getSingleRef()
        {
        FormulaToken token = m_firstToken;
        return token != null && token.m_next == null && token.isReference() ? token : null;
        }

    @Override
    public boolean getRange( CellRange2 range )
        {
        FormulaToken token = getSingleRef();
        if (token instanceof AreaToken)
            {
            AreaToken area = (AreaToken) token;
            range.set( area.m_iRow1, area.m_iCol1, area.m_iRow2, area.m_iCol2 );
            return true;
            }
        if (token instanceof RefToken)
            {
            RefToken ref = (RefToken) token;
            range.set( ref.m_iRow, ref.m_iCol, ref.m_iRow, ref.m_iCol );
            return true;
            }
        if (token instanceof ExternAreaToken)
            {
            ExternAreaToken area = (ExternAreaToken) token;
            range.set( area.m_iRow1, area.m_iCol1, area.m_iRow2, area.m_iCol2 );
            return true;
            }
        if (token instanceof ExternRefToken)
            {
            ExternRefToken ref = (ExternRefToken) token;
            range.set( ref.m_iRow, ref.m_iCol, ref.m_iRow, ref.m_iCol );
            return true;
            }
        return false;
        }

    @Override
    public Worksheet get3dSheet()
        {
        FormulaToken token = getSingleRef();
        if (!(token instanceof ExternRefBase))
            return null;
        ExternSheet es = ((ExternRefBase) token).m_externSheet;
        Book book = es.supBook.book;
        return book != null && es.firstSheet >= 0 ? book.getSheetImpl( es.firstSheet ) : null;
        }
}
