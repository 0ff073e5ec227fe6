package formula;

import app.binary.CharBuffer;
import sheet.Book;
import sheet.CopyOptions;
import sheet.Worksheet;

/**
 * Base of the tokens that refer to other sheets or books, or to names, through an ExternSheet:
 * the book and the sheets of the reference.
 */
public abstract class ExternRefBase extends FormulaToken
{
    public ExternSheet m_externSheet;

    protected ExternRefBase( ExternSheet externSheet, short token, int attributes )
        {
        super( token, attributes );
        m_externSheet = externSheet;
        }

    @Override
    public int getFormulaFlags() { return 0; }

    @Override
    public boolean equals( FormulaToken token )
        { return super.equals( token ) && ((ExternRefBase) token).m_externSheet == m_externSheet; }

    @Override
    public void hashCode( CompiledFormula formula )
        {
        super.hashCode( formula );
        formula.addHash( m_externSheet.firstSheet );
        formula.addHash( m_externSheet.lastSheet );
        }

    @Override
    public boolean needsCopyWithinGroup( CopyOptions options )
        {
        return options.isCopyBetweenBooks() && (m_externSheet.supBook.book == options.getSrcBook()
            || m_externSheet.supBook.book == options.getDstBook());
        }

    @Override
    public void setUsed()
        {
        m_externSheet.setUsedIndexFlag();
        m_externSheet.supBook.setUsedIndexFlag();
        }

    /**
     * Returns the extern sheet of the copy: a reference to a sheet that is copied goes to its copy
     * (every sheet of a book copied whole keeps its place), a reference to another sheet of the book
     * that is copied from names that book, or is #REF! where the book has no name, and the engine
     * of the book that is copied to keeps the extern sheet.
     */
    protected ExternSheet copyExternSheet( CopyOptions options )
        {
        Book dst = options.getDstBook();
        if (dst == null)
            return m_externSheet;
        SupBook supBook = m_externSheet.supBook;
        Book book = supBook.book;
        int first = m_externSheet.firstSheet, last = m_externSheet.lastSheet;
        FormulaBuilder builder = (FormulaBuilder) dst.getCalcEngine();
        if (book == options.getSrcBook() && book != dst && first >= 0)
            {
            int dst1 = copiedSheet( first, options ), dst2 = copiedSheet( last, options );
            if (dst1 >= 0 && dst2 >= 0)
                {
                book = dst;
                first = dst1;
                last = dst2;
                }
            else if (book.getName() == null)
                return builder.addExternSheet( builder.supBookOf( dst ), -1, -1 );
            }
        if (builder == supBook.builder && book == supBook.book)
            return m_externSheet;
        SupBook newBook = builder.addSupBook( book, supBook.addIn, supBook.getName(), dst );
        return builder.addExternSheet( newBook, first, last );
        }

    /** The place of the copy of the sheet in the book copied to, or -1 for a sheet not copied. */
    private static int copiedSheet( int sheet, CopyOptions options )
        {
        if (options.isCopyEntireBook())
            return sheet;
        Worksheet src = options.getSrcSheet();
        return src != null && src.getSheetNumber() == sheet ? options.getDstSheet().getSheetNumber() : -1;
        }

    /**
     * Appends the sheet names of the reference and the "!" into the next buffer; a deleted sheet
     * (-1) shows as #REF!.
     */
    @Override
    public void unparse( CalcContext2 cp )
        {
        SupBook supBook = m_externSheet.supBook;
        Book book = supBook.book;
        if (m_externSheet.firstSheet == -1 || m_externSheet.lastSheet == -1)
            {
            cp.m_bufs[++cp.m_iBuf].clear();
            cp.m_bufs[cp.m_iBuf].append( "#REF!" );
            return;
            }
        String sheet1 = sheetName( m_externSheet.firstSheet ), sheet2 = null;
        if (m_externSheet.lastSheet != m_externSheet.firstSheet)
            sheet2 = sheetName( m_externSheet.lastSheet );
        unparseExternPrefix( cp, book == cp.book ? null : supBook.getName(), sheet1, sheet2 );
        }

    private String sheetName( int sheet )
        {
        SupBook supBook = m_externSheet.supBook;
        if (sheet < 0)
            return null;
        if (supBook.book != null && sheet < supBook.book.getSheetCount())
            return supBook.book.getSheetImpl( sheet ).getName();
        return sheet < supBook.getSheetNameCount() ? supBook.getSheetName( sheet ).text : null;
        }

    /**
     * Starts the next buffer with [book]sheet1:sheet2! and quotes the names where the parser needs
     * the quotes.
     */
    protected void unparseExternPrefix( CalcContext2 cp, String book, String sheet1, String sheet2 )
        {
        CharBuffer buf = cp.m_bufs[++cp.m_iBuf];
        buf.clear();
        if (book == null && sheet1 == null)
            return;
        StringBuilder text = new StringBuilder();
        if (sheet1 != null)
            text.append( sheet1 );
        if (sheet2 != null)
            text.append( ':' ).append( sheet2 );
        // the brackets of the book need no quotes; its name and the sheets may
        boolean quote = FormulaTextParser.needsQuotes( text.toString() ) || book != null && FormulaTextParser.needsQuotes( book );
        if (book != null)
            text.insert( 0, '[' + book + ']' );
        String prefix = text.toString();
        if (quote)
            prefix = "'" + prefix.replace( "'", "''" ) + "'";
        buf.append( prefix );
        buf.append( '!' );
        }

    /**
     * Writes the token and the index of the extern sheet; older files give the index negated,
     * eight unused bytes and the sheets.
     */
    @Override
    public void write( FormulaWriterBase writer )
        {
        writer.putOperandToken( getToken() );
        if (writer.legacyFormat)
            writer.putWord( writer.getExternSheetIndex( m_externSheet ) );
        else
            {
            writer.putWord( -(writer.getExternSheetIndex( m_externSheet ) + 1) );
            writer.padBytes( 8 );
            writer.putWord( m_externSheet.firstSheet );
            writer.putWord( m_externSheet.lastSheet );
            }
        }
}
