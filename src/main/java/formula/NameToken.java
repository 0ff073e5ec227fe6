/*
 * Ties a token to one DefinedName object and carries that link through copying, hashing,
 * evaluation and writing. A copy into another book switches to that book's name of the same text,
 * if it has one. Evaluation hands the name to the evaluator, unless the name has no formula or is
 * already being evaluated.
 */
package formula;

import sheet.Book;
import sheet.CopyOptions;
import sheet.DefinedName;
import sheet.Worksheet;

/**
 * A reference to a defined name of the book of the formula.
 */
public class NameToken extends FormulaToken
{
    public DefinedName m_definedName;

    public NameToken( DefinedName name, short token, int attributes )
        {
        super( token, attributes );
        m_definedName = name;
        }

    /** The name of the destination book of a copy that stands for the name. */
    static DefinedName copyDefinedName( DefinedName name, CopyOptions options )
        {
        Book dst = options.getDstBook();
        // With no destination book, or a copy within the same book, the token keeps its own name.
        if (dst == null || dst == name.getBook())
            return name;
        DefinedName other = dst.findDefinedName( name.getName() );
        // When the destination book has no name of that text, the copy still points to the source
        // book's name.
        return other != null ? other : name;
        }

    @Override
    public FormulaToken clone( CopyOptions options )
        { return new NameToken( copyDefinedName( m_definedName, options ), getToken(), getAttributes() ); }

    /**
     * Compares name objects by identity, so two distinct names with the same text make unequal
     * tokens.
     */
    @Override
    public boolean equals( FormulaToken token )
        { return super.equals( token ) && ((NameToken) token).m_definedName == m_definedName; }

    @Override
    public void hashCode( CompiledFormula formula )
        {
        super.hashCode( formula );
        formula.addHash( m_definedName.hashCode() );
        }

    @Override
    public boolean isNameToken() { return true; }

    @Override
    public int getFormulaFlags() { return CompiledFormula.NAMES; }

    /**
     * Only a copy between books may change the name (see copyDefinedName), so only that case asks
     * for its own copy.
     */
    @Override
    public boolean needsCopyWithinGroup( CopyOptions options )
        { return options.isCopyBetweenBooks(); }

    @Override
    public void setUsed() { m_definedName.setUsedIndexFlag(); }

    @Override
    public void fixup( FormulaBuilder builder ) { builder.visitName( this ); }

    @Override
    public void evaluate( FormulaEvaluator eval ) throws InterruptedException
        {
        // The next token is set first, so both branches below continue after this one.
        eval.m_calcToken = m_next;
        // A name that is already being evaluated would recurse into itself, so it is treated like
        // a name without a formula.
        if (m_definedName.getFormula() == null || eval.isEvaluatingName( m_definedName ))
            {
            eval.evaluate( (short) 5 );
            return;
            }
        // A name that belongs to a sheet is evaluated on that sheet, any other name on the sheet
        // being calculated.
        Worksheet sheet = m_definedName.m_sheet != null ? m_definedName.m_sheet : eval.m_sheet;
        eval.evaluateName( m_definedName, sheet, isValueOperand() );
        }

    @Override
    public void unparse( CalcContext2 cp )
        { cp.m_bufs[++cp.m_iBuf].append( m_definedName.getName() ); }

    /** The index of the name from 1, then two bytes (twelve in older files) unused. */
    @Override
    public void write( FormulaWriterBase writer )
        {
        writer.putOperandToken( getToken() );
        writer.putWord( m_definedName.getLegacyNewIndex() + 1 );
        writer.padBytes( writer.extendedRefs ? 2 : 12 );
        }
}
