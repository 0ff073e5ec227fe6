/*
 * Describes where a pivot cache takes its source: an area given by its corners, or a name, tied to
 * a book and a sheet. Reading goes in a fixed order: a constructor, then finishRead with the book
 * name, sheet path and sheet, then resolve once the books are loaded, which binds book and sheet
 * and, for a name, copies the name's range into the corners. fixup moves an area when cells of its
 * sheet shift, refresh streams the cells to a ValueSink row by row, and write puts the range back
 * out as a record. Copies are built by sharedNewInstance and matched by isCopyOfSame.
 */
package formula;

import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyUtil;
import app.binary.CopyableContainer;
import app.binary.CopyableIndexedObject;
import app.binary.FormatFlag;
import sheet.BiffBookWriter;
import sheet.Book;
import sheet.CellColumn;
import sheet.CellRange2;
import sheet.CopyOptions;
import sheet.DefinedName;
import sheet.FormattedCell;
import sheet.Formula;
import sheet.SharedFormula;
import sheet.ValueSink;
import sheet.Worksheet;

/**
 * The source range of a pivot cache: an area of a sheet, or a name, of this book or of another
 * (the DCONREF and DCONNAME records).
 */
public class ConsolidationRange extends CopyableIndexedObject implements SharedFormula
{
    /**
     * The engine that builds the formulas of getFormula and fixup; a copy into another book gets
     * that book's engine instead.
     */
    private final FormulaBuilder builder;
    /** 0 an area, 1 a name, 2 a built-in name */
    private final short type;
    /**
     * Corners of the area: set by the first constructor for an area, filled in by resolve from the
     * name's range for a name, and moved by fixup.
     */
    private int row0, col0, row1, col1;
    /**
     * The name for types 1 and 2; null for an area, which isCopyOfSame allows for through
     * Objects.equals.
     */
    private String expr;
    private final boolean matchOnly;
    /**
     * Book name and sheet path as read from the file; resolve looks them up, a null book name
     * meaning the book being read.
     */
    private String bookName, path;
    private Book book;
    /**
     * The sheet the range lies on; while it is null, refresh hands on no rows and getFormula
     * builds a formula of the area alone.
     */
    private Worksheet sheet;

    ConsolidationRange( FormulaBuilder builder, int row0, int col0, int row1, int col1, boolean matchOnly )
        {
        this.builder = builder;
        type = 0;
        this.row0 = row0; this.col0 = col0; this.row1 = row1; this.col1 = col1;
        this.matchOnly = matchOnly;
        }

    ConsolidationRange( FormulaBuilder builder, short type, String expr, boolean matchOnly )
        {
        this.builder = builder;
        this.type = type;
        this.expr = expr;
        this.matchOnly = matchOnly;
        }

    /** The copy names the copies of the book and sheet, in the engine of the book copied to. */
    @Override
    protected CopyableContainer sharedNewInstance( CopyInfo ci )
        {
        // Without a destination book, as in a copy inside the same engine, the copy keeps this
        // range's builder.
        Book dst = ci instanceof CopyOptions ? ((CopyOptions) ci).getDstBook() : null;
        FormulaBuilder engine = dst != null ? (FormulaBuilder) dst.getCalcEngine() : builder;
        ConsolidationRange cr = type == 0 ? new ConsolidationRange( engine, row0, col0, row1, col1, matchOnly )
            : new ConsolidationRange( engine, type, expr, matchOnly );
        cr.bookName = bookName;
        cr.path = path;
        // Book and sheet go through CopyUtil.getDstCopy with the copy info, so the copy points at
        // their counterparts in the target.
        cr.book = (Book) CopyUtil.getDstCopy( book, ci );
        cr.sheet = (Worksheet) CopyUtil.getDstCopy( sheet, ci );
        // The new range passes through the consolidation table of the target engine, and the
        // instance that the table gives back is the result.
        return (CopyableContainer) engine.consolidationTable.makeNew( cr );
        }

    /** 0 when both name the same source. */
    public int compare( CopySource src )
        { return isCopyOfSame( (SharedFormula) src ) ? 0 : 1; }

    @Override
    public boolean isCopyOfSame( SharedFormula other )
        {
        if (!(other instanceof ConsolidationRange))
            return false;
        ConsolidationRange cr = (ConsolidationRange) other;
        // Book and sheet are compared by identity; bookName, path and matchOnly take no part, so
        // ranges that differ only in those count as the same.
        return cr.type == type && cr.sheet == sheet && cr.book == book && java.util.Objects.equals( cr.expr, expr )
            && cr.row0 == row0 && cr.col0 == col0 && cr.row1 == row1 && cr.col1 == col1;
        }

    @Override
    public void setUsed() { setUsedIndexFlag(); }

    /** Takes the book and sheet that the file gives the range. */
    void finishRead( FormulaBuilder builder, Book workbook, Worksheet sheet, String bookName, String path )
        {
        // Only the names and the sheet are stored here; the book itself is looked up later by
        // resolve, once the books are loaded.
        this.bookName = bookName;
        this.path = path;
        this.sheet = sheet;
        }

    @Override
    public void finishRead() { }

    /** Binds the range to its book and sheet, once both are loaded. */
    void resolve( FormulaBuilder builder, Book workbook, Worksheet current )
        {
        // With no book name the range belongs to the workbook being read; otherwise the builder
        // looks the name up, and when no book is found the range stays unbound.
        book = bookName == null ? workbook : builder.findBook( bookName );
        if (book == null)
            return;
        // A path picks the sheet by its name; without one, a sheet set by finishRead is kept, and
        // the current sheet is the fallback.
        if (path != null)
            sheet = book.findSheet( path );
        else if (sheet == null)
            sheet = current;
        // For a name, the corners come from the name's formula, but only when getRange finds a
        // single area or cell reference in it; otherwise they stay as they were.
        if (type != 0 && sheet != null && expr != null)
            {
            DefinedName dn = book.findDefinedName( expr, sheet );
            if (dn != null && dn.getFormula() != null)
                {
                CellRange2 range = new CellRange2();
                if (dn.getFormula().getRange( range ))
                    {
                    row0 = range.getRow1(); col0 = range.getCol1(); row1 = range.getRow2(); col1 = range.getCol2();
                    // A name that refers to another sheet moves the range onto that sheet.
                    if (dn.getFormula().get3dSheet() != null)
                        sheet = dn.getFormula().get3dSheet();
                    }
                }
            }
        }

    /** An area follows its cells as a reference to them does, when cells of its sheet move. */
    void fixup( FormulaBuilder builder )
        {
        CellRange2 range = new CellRange2();
        // Only areas move: the corners are wrapped in a formula, fixupFormula shifts it as it
        // would any reference on the sheet, and the range read back replaces the corners; if the
        // result is no longer a single reference they stay.
        if (type == 0 && sheet != null
            && builder.fixupFormula( (CompiledFormula) builder.areaToFormula( new CellRange2( row0, col0, row1, col1 ) ), sheet, 0, 0 ).getRange( range ))
            {
            row0 = range.getRow1(); col0 = range.getCol1(); row1 = range.getRow2(); col1 = range.getCol2();
            }
        }

    @Override
    public Formula getFormula( Book dst )
        {
        CellRange2 range = new CellRange2();
        range.set( row0, col0, row1, col1 );
        return sheet != null ? builder.areaToFormula( sheet, dst, range ) : builder.areaToFormula( range );
        }

    /** Hands the values of the range to the sink, row by row. */
    @Override
    public void refresh( ValueSink target )
        {
        if (sheet == null)
            {
            // With no sheet the sink gets done(true) and neither a start nor any rows.
            target.done( true );
            return;
            }
        // Rows past the sheet's last row are not read: an area of rows 0 to 99 on a sheet whose
        // last row is 9 hands on rows 0 to 9.
        int last = Math.min( row1, sheet.getRow2() ), first = row0;
        if (target.wantsColLabels())
            {
            // the first row gives the labels, the first row of values the formats
            CharBuffer[] labels = new CharBuffer[col1 - col0 + 1];
            FormatFlag[] formats = target.wantsValueFormats() ? new FormatFlag[labels.length] : null;
            // Formats come from the row below the labels, the first row of values; when that row
            // is missing, the formats stay null.
            CellColumn values = sheet.getRow( row0 + 1 );
            for (int c = col0; c <= col1; c++)
                {
                sheet.getText( row0, c, false, labels[c - col0] = new CharBuffer() );
                FormattedCell cell = values != null ? values.getCell( c ) : null;
                if (formats != null && cell != null)
                    formats[c - col0] = cell.getValueFormat();
                }
            target.start( labels, formats );
            // The label row is left out of the loop of values, which then starts at row0 + 1.
            first++;
            }
        else
            target.start( last - row0 + 1 );
        for (int r = first; r <= last; r++)
            {
            target.startRow();
            CellColumn row = sheet.getRow( r );
            for (int c = col0; c <= col1; c++)
                {
                // A missing row reads as empty cells, so the sink still gets one put for each
                // column.
                FormattedCell cell = row != null ? row.getCell( c ) : null;
                int i = c - col0;
                // Dates are tested before plain numbers, so a number whose value format is a date
                // or time goes out through putDateTime.
                if (cell == null || cell.isEmpty())
                    target.putEmpty( i );
                else if (cell.isNumber() && cell.getValueFormat() != null && cell.getValueFormat().isDateOrTime())
                    target.putDateTime( i, cell.m_nNumber );
                else if (cell.isNumber())
                    target.putDouble( i, cell.m_nNumber );
                else if (cell.isText())
                    target.putText( i, cell.m_text );
                else if (cell.isLogical())
                    target.putBoolean( i, cell.m_nNumber != 0 );
                else target.putError( i, CellValue.cvtToExcelError( cell.getError() ) );
                }
            }
        target.done( false );
        }

    /** Writes the DCONREF record of an area, or the DCONNAME record of a name. */
    void write( BiffBookWriter writer, SharedFormula cr ) throws Exception
        {
        CharBuffer name = new CharBuffer();
        // The name string holds the sheet name after a leading character 2; without a sheet it
        // stays empty.
        if (sheet != null)
            {
            name.append( '\002' );
            name.append( sheet.getName() );
            }
        if (type == 0)
            {
            // Record 81, the DCONREF record of an area, holds the rows as shorts and the columns
            // as single bytes.
            writer.start( 81 );
            writer.putShort( (short) row0 );
            writer.putShort( (short) row1 );
            writer.put( (byte) col0 );
            writer.put( (byte) col1 );
            }
        else
            {
            // Record 82, the DCONNAME record, holds the name where the area would be.
            writer.start( 82 );
            writer.putShort( (short) writer.prepareString( expr, 255 ) );
            writer.writeString();
            }
        // Both records end with the sheet string, written after the short that prepareString
        // returns for it with a limit of 255.
        writer.putShort( (short) writer.prepareString( name, 255 ) );
        writer.writeString();
        writer.write();
        }
}
