/*
 * Prints one worksheet page by page on the PrintJobBase machinery and draws the cells through a
 * lazily created SheetGridPainter. init gathers the print region and titles and attaches the
 * painter. getNumPages splits each print area into column and row bands and lowers the scale for
 * fit-to-page. print maps a page number back to one band pair, draws the header and footer, paints
 * the grid and frames it. Header and footer strings are parsed code by code into three text
 * sections, whose font runs record the formatting toggles.
 */
package sheet;

import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.DateTimeValue;
import app.binary.FilePrintException;
import app.binary.FormatFlag;
import app.binary.FormatGroup;
import app.binary.FormattedNumberBuffer;
import app.binary.LocalizedException;
import app.drawing.ClientPainterHolder;
import app.drawing.DrawingClient;
import app.paint.DrawContext;
import app.paint.Font;
import app.paint.FontRunList;
import app.paint.ObjectBounds;
import view.PrintJobBase;

public class SheetPrinter extends PrintJobBase implements ClientPainterHolder
{
    /**
     * Created on first use by getGrid; getPrintRect, getNumPages, print and setupPage read the
     * field directly, so init or getGrid has to run before them.
     */
    private transient SheetGridPainter grid;
    private transient         Book book;
    private transient Worksheet sheet;

    /**
     * Filled by init from the sheet; init throws when the region has no areas, so computeLayout
     * and selectSection can rely on at least one area.
     */
    private transient RegionList printRegion;
    private transient RegionList printTitles;
    /**
     * Total page count from the last computeLayout; zero when the printable area is empty or the
     * layout failed.
     */
    private transient int    numPages;
    /**
     * Paper minus margins in device units, clamped to the paper by setupPage; print uses its
     * top-left corner as the viewport origin.
     */
    private transient ObjectBounds printArea       = new ObjectBounds();
    private transient ObjectBounds paperRect       = new ObjectBounds();
    /**
     * Set by print to the painted sheet extent, with its left or top edge moved when headings are
     * shown; getPrintClipRect returns it.
     */
    private transient ObjectBounds clipRect = new ObjectBounds();
    private transient int    offsetX, offsetY;
    private transient int    paperWidth, paperHeight;

    /**
     * One entry per print area: first holds the column bands, cache holds the row bands and index
     * holds that area's page count.
     */
    private transient CacheEntry [] cacheEntries;
    /**
     * Three slots each, for the left, center and right sections of a header or footer, in that
     * order.
     */
    private transient CharBuffer [] textBuffers;
    private transient FontRunList [] fontRuns;

    BookView2 viewContext;
    /**
     * Formatting toggles collect in pendingFont until appendText applies it to the next text and
     * promotes it to currentFont.
     */
    private Font pendingFont = null;
    private Font currentFont = null;
    
    /**
     * Device width of 0.75 inch, set by setupPage; header and footer text is drawn this far inside
     * each paper edge.
     */
    private int inset;
    
    public SheetPrinter( BookView2 viewContext, boolean landscape, Object dead )
    {
        super  ( viewContext.getAdapter(), viewContext, viewContext.getSheet().layout, landscape, dead );
        this.viewContext = viewContext;
        book    = viewContext.getBook();
        sheet = viewContext.getSheet();
    }
    
    /**
     * init must run before super.filePrint so the print region, titles and grid attachment are
     * ready. The lock taken here is released once the base print returns or anything fails.
     */
    public void filePrint( boolean silent ) throws FilePrintException, LocalizedException
    {
        getLock();
        try
        {
            // The adapter is activated and the book's recalculation check is set before init reads
            // the print region.
            activateAdapter();
            setRecalcCheck();

            init();

            super.filePrint( silent, true );
        }
        finally
        {
            releaseLock();
        }
    }
    
    public void init() throws FilePrintException
    {
        // An empty print region ends the job with eNothingToPrint before the painter is attached.
        sheet.getPrintRegion( printRegion = new RegionList() );
        if( printRegion.getAreaCount() == 0 )
            throw new FilePrintException(FilePrintException.eNothingToPrint);
        sheet.getPrintTitles( printTitles = new RegionList() );
        SheetGridPainter g = getGrid();

        g.attach( sheet, viewContext.getBookViewInfo(), viewContext, viewContext.getAdapter(), true, true );

        // Monochrome rendering follows the layout's no-color setting.
        g.monochrome = sheet.layout.m_bNoColor;

        // With fit-to-page the painter is invalidated as a whole, because computeLayout may then
        // lower its scale.
        if( sheet.layout.m_bFitToPage )
            g.invalidateAll();
    }

    public DrawingClient getClientPainter()
    {
        return getGrid();
    }
    
    public ObjectBounds getPrintClipRect()
    {
        return clipRect;
    }

    public ObjectBounds getPrintRect()
    {
        return grid.rect;
    }
    
    public int getNumPages( DrawContext dc )
    {
        getLock();
        // Each count starts again from the layout's own scale, so a fit-to-page shrink from an
        // earlier count does not carry over.
        grid.scale = sheet.layout.m_sScale;

        // A layout failure gives zero pages; the lock is released on the normal path and on the
        // failure path.
        try { computeLayout( dc ); releaseLock(); }
        catch( LocalizedException e ) { numPages = 0; releaseLock(); }

        return numPages;
    }

    public void print( DrawContext dc, int nPage )
    {
        getLock();
        // Recomputes the page geometry for this device context, then narrows the column and row
        // lists to the band pair that makes up this page.
        setupPage( dc );
        selectSection( nPage );

        // draw the header
        int y = inch2DevY( dc, sheet.layout.getHeaderMargin() ) - offsetX;
        // The header line sits the header margin below the paper top and is clamped at zero so it
        // stays on the paper.
        if( y < 0 )
            y = 0;

        drawHeaderFooter( dc, paperRect, true, y, sheet.layout.header, nPage, numPages );

        // draw the footer
        y = paperHeight - inch2DevY( dc, sheet.layout.getFooterMargin() ) + offsetY;
        // The footer line sits the footer margin above the paper bottom and is clamped so it does
        // not pass the paper height.
        if( y > paperHeight )
            y = paperHeight;
        drawHeaderFooter( dc, paperRect, false, y, sheet.layout.footer, nPage, numPages );

        // setup
        grid.refreshAxes( 71 )
        ;

        // Extent of the laid-out sheet in device units: each list's last break position plus one
        // gives the width and height measured from the origin.
        ObjectBounds sheetBounds = new ObjectBounds(0, 0, grid.m_colList.lastBreakPos + 1, grid.m_rowList.lastBreakPos + 1); //bottom right +1 to get width

        int left = printArea.left;
        int top  = printArea.top;

        // Centering splits the unused space: with a grid width of 1000 and a sheet width of 600,
        // the origin moves right by 200.
        if( sheet.layout.m_bHCenter )
        {
            left += (grid.rect.right - sheetBounds.right) / 2;
        }

        if( sheet.layout.m_bVCenter )
        {
            top += (grid.rect.bottom - sheetBounds.bottom) / 2;
        }
        dc.setViewportOrg( left, top );

        clipRect.copy( sheetBounds );

        // When headings are shown, clipping starts one past each list's start break, so everything
        // up to and including that break falls outside the clip rectangle.
        if( sheet.layout.isShowRowHeading() )
            clipRect.left = (grid.m_colList.startBreak + 1);
        if( sheet.layout.isShowColHeading() )
            clipRect.top  = (grid.m_rowList.startBreak + 1);




        // paint
        grid.paintSheet( grid.rect.left
                , grid.rect.top
                , grid.rect.getWidth()
                , grid.rect.getHeight() );

        // The base print runs after the grid paint and before the borders are drawn.
        super.print( dc, nPage );

        // draw the borders
        if( sheet.layout.isShowGridLines() || sheet.layout.isShowRowHeading() || sheet.layout.isShowColHeading() )
        {
            // Four solid strips frame the sheet bounds. The top and left strips start half a user
            // border outside the near edges, the bottom and right strips start one half border
            // inside the far edges, and each strip is one user border thick.
            int userBorderX  = grid.borderWidthX;
            int userBorderY  = grid.borderWidthY;
            int printBorderX = grid.halfBorderX;
            int printBorderY = grid.halfBorderY;

            // top
            dc.blackness( sheetBounds.left - userBorderX / 2
                        , sheetBounds.top - userBorderY / 2
                        , sheetBounds.right - sheetBounds.left + (userBorderX - printBorderX)
                        , userBorderY );

            // bottom
            dc.blackness( sheetBounds.left - userBorderX / 2
                        , sheetBounds.bottom - printBorderY
                        , sheetBounds.right - sheetBounds.left + (userBorderX - printBorderX)
                        , userBorderY );

            // left
            dc.blackness( sheetBounds.left - userBorderX / 2
                        , sheetBounds.top - userBorderY / 2
                        , userBorderX
                        , sheetBounds.bottom - sheetBounds.top + (userBorderY - printBorderY) );

            // right
            dc.blackness( sheetBounds.right - printBorderX
                        , sheetBounds.top - userBorderY / 2
                        , userBorderX
                        , sheetBounds.bottom - sheetBounds.top + (userBorderY - printBorderY) );
        }

        // Graphics are detached before the lock is released, and the next page's setupPage
        // attaches them again.
        grid.detachGraphics();
        releaseLock();
    }

    SheetGridPainter getGrid()
    {
        // Creates the painter once; later calls return the same instance.
        if( null == grid )
            grid = new SheetGridPainter();
        return grid;
    }

    /**
     * Splits the index range begin..end of one list into bands that end at the layout's lastRow
     * after each rebuild. Each band is stored as the layout model's value plus lastRow, and
     * selectSection reads these back as pair.row and pair.col. The same code serves columns and
     * rows, because both lists share this row-named API. Hidden indices are skipped, so a band
     * never starts on one.
     */
    private void fillRange( SheetLayout layout, PageItemList pil, int begin, int end )
        throws LocalizedException
    {
        layout.setMaxRow( end );

        while( begin <= end )
        {
            if( !layout.isRowVisible( begin ) )
            {
                begin++;
                continue;
            }
            // Rebuilding from begin fixes lastRow for this band, and resuming at lastRow + 1 keeps
            // the bands adjacent without overlap: if a rebuild from 0 ends at 39, the next pass
            // starts at 40.
            layout.setDirtyFrom( begin );
            layout.rebuildLayout();

            pil.addItem( layout.model.getValue(), layout.lastRow );
            begin = layout.lastRow + 1;
        }
    }

    /**
     * Counts pages: each print area contributes its column bands times its row bands, and the sum
     * goes into numPages. Under fit-to-page the whole pass repeats one scale step lower while any
     * area needs more row bands than the fit height or more column bands than the fit width. A fit
     * limit below 1 is ignored, and the scale stops at 10 at the latest. For example, with a fit
     * width of 1 and two column bands at scale 100, the pass retries at 99, 98 and so on until one
     * band fits or the scale reaches 10.
     */
    private void computeLayout( DrawContext dc ) throws LocalizedException
    {
        setupPage( dc );
        // An empty or inverted printable area gives zero pages and leaves cacheEntries as they
        // were.
        if( !(printArea.left < printArea.right) || !(printArea.top < printArea.bottom) )
        {
            numPages = 0;
            return;
        }

        grid.rect.right = grid.m_colList.visibleEnd = printArea.right - printArea.left;
        grid.rect.bottom = grid.m_rowList.visibleEnd = printArea.bottom - printArea.top;
        int length;
        while( true )
        {
            length = 0;

            int nMaxRows = 0, nMaxCols = 0;

            // Entries are created fresh on every pass, so bands from a larger scale never mix with
            // those of a retry.
            cacheEntries = new CacheEntry[ printRegion.getAreaCount() ];

            // apply the title rows/columns
            for( int i = 0; i < printTitles.getAreaCount(); i++ )
            {
                // Only whole-row or whole-column titles freeze part of a list; other title areas
                // are ignored here.
                CellRange2 title = printTitles.getArea( i );
                if( title.isWholeRows() )
                {
                    grid.m_rowList.setFrozen( title.getRow1(),
                                                   title.getNrRows() );
                }
                else if( title.isWholeCols() )
                {
                    grid.m_colList.setFrozen( title.getCol1(),
                                                   title.getNrCols() );
                }
            }

            for( int i = 0; i < printRegion.getAreaCount(); i++ )
            {
                // get the ranges
                CacheEntry entry = cacheEntries[ i ];
                if( null == entry )
                {
                    entry = new CacheEntry();
                    cacheEntries[ i ] = entry;
                }
                CellRange2 range = printRegion.getArea( i );

                // column-wise
                fillRange( grid.m_colList
                         , entry.first
                         , range.getCol1()
                         , range.getCol2() );
                // row-wise
                fillRange( grid.m_rowList
                         , entry.cache
                         , range.getRow1()
                         , range.getRow2() );

                // The largest band counts across all areas drive the fit-to-page test below.
                if( entry.cache.getSize() > nMaxRows )
                    nMaxRows = entry.cache.getSize();

                if( entry.first.getSize() > nMaxCols )
                    nMaxCols = entry.first.getSize();

                // pages of this area: columns times rows
                entry.index = entry.first.getSize() * entry.cache.getSize();
                length += entry.index;
            }

            if( grid.scale > 10 && sheet.layout.m_bFitToPage && ((sheet.layout.m_iFitHeight >= 1
                    && nMaxRows > sheet.layout.m_iFitHeight)
                    || (sheet.layout.m_iFitWidth >= 1
                    && nMaxCols > sheet.layout.m_iFitWidth)) )
            {
                // The scale drops one step and the metrics are refreshed before the next pass lays
                // the areas out again.
                grid.scale--;
                grid.updateMetrics();
            }
            else
                break;
        }

        numPages = length;
    }

    /**
     * Maps a zero-based page number to one area and one column/row band pair. The loop subtracts
     * each area's page count in turn: with areas of 4 and 6 pages, page 5 lands in the second area
     * as local page 1. nPage must be below numPages, or the walk runs past the end of
     * cacheEntries.
     */
    private void selectSection( int nPage )
    {
        int idx = 0;

        while( nPage >= cacheEntries[ idx ].index )
        {
            nPage -= cacheEntries[ idx ].index;
            idx++;
        }

        CacheEntry ce = cacheEntries[ idx ];

        int lo, hi;

        // With m_bLeftToRight set, pages step through the column bands first; otherwise they step
        // through the row bands first. For 2 column bands and 3 row bands, local page 3 gives
        // column band 1 and row band 1 in the first mode, and column band 1 and row band 0 in the
        // second.
        if( sheet.layout.m_bLeftToRight )
        {
            lo = nPage % ce.first.getSize();
            hi = nPage / ce.first.getSize();
        }
        else
        {
            lo = nPage / ce.cache.getSize();
            hi = nPage % ce.cache.getSize();
        }

        // set the guy for column
        IndexPair pair = ce.first.getItem( lo );
        // The first stored value goes to setDirtyFrom and the second to setMaxRow, in the same way
        // for the column list and the row list.
        grid.m_colList.setDirtyFrom( pair.row );
        grid.m_colList.setMaxRow( pair.col );

        // set the guy for row
        pair = ce.cache.getItem( hi );
        grid.m_rowList.setDirtyFrom( pair.row );
        grid.m_rowList.setMaxRow( pair.col );
    }

    private void activateAdapter()
    {
        viewContext.getAdapter().childIsActive();
    }

    private void setRecalcCheck()
    {
        book.checkRecalc( true );
    }

    /**
     * Starts a pending font as a copy of the current font, or of the book default when no font has
     * been applied yet, so toggles build on the active formatting without altering it.
     */
    private Font getPendingFont()
    {
        if( null == pendingFont )
            if( null == currentFont )
                pendingFont = (Font) book.getDefaultFont().clone( (CopyOptions) null );
            else
                pendingFont = (Font) currentFont.clone( (CopyOptions) null );
        return pendingFont;
    }
    
    private void setBold( boolean fBold )
    {
        getPendingFont().m_bBold = fBold;
    }

    private void setItalic( boolean fItalic )
    {
        getPendingFont().m_bItalic = fItalic;
    }

    private void setUnderline( boolean fUnderline )
    {
        getPendingFont().m_bUnderline = fUnderline;
    }

    private void setStrikeout( boolean fStrikeout )
    {
        getPendingFont().m_bStrikeout = fStrikeout;
    }

    private void setFontName( String sFontName )
    {
        getPendingFont().setFontName( sFontName );
    }

    /**
     * Null text is ignored. A pending font covers exactly the text just appended: appending "3" to
     * a five-character buffer applies it from offset 5 for length 1. When no font is pending, no
     * run is set here.
     */
    private void appendText( int section, String sAppend )
    {
        if( null != sAppend )
        {
            textBuffers[ section ].append( sAppend );

            if( null != pendingFont )
            { // toggle(s) set

                // locate it
                int nEnd   = textBuffers[ section ].length();
                int nStart = nEnd - sAppend.length();

                // apply it
                fontRuns[ section ].setFont( pendingFont, nStart, nEnd - nStart, nEnd );

                // update the current font
                currentFont = pendingFont;

                // dispose the pending
                pendingFont = null;
            }
        }
    }

    /**
     * Parses a header or footer string one character at a time and draws it as up to three
     * sections. Plain characters go to the current section, which starts at the center. &-codes
     * switch the section (&L, &C, &R), insert fields (sheet name, book name, date, time, page,
     * total pages or a literal &) or queue font changes. Font changes apply only while fAddText is
     * true: most field insertions turn it off, and only a section switch turns it back on. A zero
     * character ends the string and triggers the drawing.
     */
    private void drawHeaderFooter( DrawContext dc, ObjectBounds rect, boolean fHeader, int y, String sHdrFtr, int nPage, int numPages )
    {
        // The displayed page is nPage plus 1 with automatic numbering, and otherwise nPage plus
        // the start page number: page index 0 with start number 5 shows 5.
        int nDisplayPage = nPage + (sheet.layout.isAutoPageNumbering() ? 1 : sheet.layout.getStartPageNumber());

        FormatGroup group = book.getGroup().getStringParser( sHdrFtr );

        // allocate space for the buffers and font run lists
        if( null == fontRuns )
        {
            // The arrays are allocated once and kept, but their contents are rebuilt below on
            // every call, so no text or font runs carry over from one header or footer to the
            // next.
            textBuffers = new CharBuffer[ 3 ];
            fontRuns    = new FontRunList[ 3 ];
        }

        // initialize text buffers and font run lists
        for( int i = 0; i < 3; i++ )
        {
            textBuffers[ i ] = new CharBuffer();

            fontRuns[ i ] = new FontRunList();
            fontRuns[ i ]
                    .setFont( (Font) book.getDefaultFont().clone( book.getNullCopyInfo() ) );
        }

        // set the style, add text, etc. state
        boolean fAddText  = true;
        // Index 1 is the center section; 0 is the left and 2 the right.
        int     section = 1;

        // initialize internal font
        pendingFont  = null;
        // Clearing both fonts makes the first toggle of each call start from the book default.
        currentFont  = null;

        for( ;; )
        {
            char c;

            switch( c = group.getNextChar() )
            {
                // End of string: each non-empty section is drawn in the paper rectangle shrunk by
                // inset on every side, with the header's top or the footer's bottom moved to y.
                // Section i contributes flag bit 1, 2 or 4, a header adds 0x10, a footer adds
                // 0x40, and 0x100 is added in every case.
                case 0:
                    for( int i = 0; i < 3; i++ )
                    {
                        if( 0 != textBuffers[ i ].getLength() )
                        {
                            ObjectBounds r = new ObjectBounds( rect.left + inset, rect.top + inset, rect.right - inset, rect.bottom - inset );

                            long section_flag = 0;
                            switch( i )
                            {
                                case 0:
                                    section_flag = 1L;
                                    break;
                                case 1:
                                    section_flag = 2L;
                                    break;
                                case 2:
                                    section_flag = 4L;
                                    break;
                            }

                            if( fHeader )
                            {
                                r.top = y;
                                section_flag |= 0x10L;
                            }
                            else
                            {
                                r.bottom = y;
                                section_flag |= 0x40L;
                            }

                            section_flag |= 0x100L;

                            grid.gc.drawText( textBuffers[ i ]
                                    , r
                                    , section_flag
                                    , fontRuns[ i ] );
                        }
                    }

                    // release the format group
                    book.getGroup().release( group );
                    return;

                case '&':
                    c = Character.toUpperCase( group.getNextChar() );
                    switch( c )
                    {
                        // A trailing & with nothing after it: backing up lets the outer loop read
                        // the terminator and finish.
                        case 0:
                            group.backup();
                            break;

                        // Font spec in quotes: the text before a comma sets the font name, and the
                        // text after it, or the whole text when there is no comma, is matched
                        // case-insensitively against Regular, Bold, Italic and Bold Italic. Any
                        // other style name changes nothing. &"Name,Bold" sets the font name, turns
                        // bold on and turns italic off.
                        case '"':
                        {
                            int n = group.m_nNext;
                            while( true )
                            {
                                c = group.getNextChar();

                                if( 0 == c )
                                    break;

                                if( c == '"' )
                                {
                                    if( fAddText )
                                    {
                                        // The substring runs from n up to just before the closing
                                        // quote.
                                        String s = group.getString( n, group.m_nNext - n - 1 );
                                        if( s.equalsIgnoreCase( "Regular" ) )
                                        {
                                            setBold( false );
                                            setItalic( false );
                                        }
                                        else if( s.equalsIgnoreCase( "Bold" ) )
                                        {
                                            setBold( true );
                                            setItalic( false );
                                        }
                                        else if( s.equalsIgnoreCase( "Italic" ) )
                                        {
                                            setBold( false );
                                            setItalic( true );
                                        }
                                        else if( s.equalsIgnoreCase( "Bold Italic" ) )
                                        {
                                            setBold( true );
                                            setItalic( true );
                                        }
                                    }
                                    break;
                                }
                                else if( c == ',' )
                                {
                                    if( fAddText )
                                        setFontName( group.getString( n, group.m_nNext - n - 1 ) );
                                    n = group.m_nNext;
                                }
                            }
                        }
                        break;

                        case '&':
                            // A doubled && emits one literal ampersand.
                            fAddText = false;
                            appendText( section, "&" );
                            break;

                        case 'A':
                            appendText( section, sheet.getName() );
                            fAddText = false;
                            break;

                        case 'B':
                            // Bold, italic, strikeout and underline flip relative to currentFont,
                            // the last font actually applied, and they switch on when no font has
                            // been applied yet.
                            if( fAddText )
                                setBold( (null != currentFont) ? (!currentFont.m_bBold) : true );
                            break;

                        case 'C':
                            fAddText = true;
                            section = 1;
                            break;

                        case 'D':
                        case 'T':
                        {
                            DateTimeValue datetime = new DateTimeValue();

                            FormatFlag format = null;

                            // The date uses a fixed book value format and the time uses the
                            // locale's preferred time format; both are rendered through the number
                            // formatter from a serial value.
                            if( 'D' == c )
                            {
                                datetime.getDate( book.getGroup() );
                                datetime.dateToNumber();

                                format = book.getValueFormat( 14 );
                            }
                            else
                            {
                                datetime.getTime( book.getGroup() );
                                datetime.timeToNumber( true );

                                int format_code = sheet.getBook().getGroup().getExtendedLocaleInfo().getPreferredTimeFormatIndex( false );
                                format = book.getValueFormat( format_code );
                            }

                            CellValue value = new CellValue();
                            value.setValue( datetime.m_nNumber );

                            // now format it
                            FormattedNumberBuffer fnb = new FormattedNumberBuffer();
                            format.format( book.getGroup(), value, fnb );

                            // put it to the text buffer
                            appendText( section, fnb.toString() );

                            fAddText = false;
                        }
                        break;


                        // These codes are consumed and insert nothing.
                        case 'E':
                        case 'H':
                        case 'O':
                        case 'X':
                        case 'Y':
                            break;

                        case 'F':
                            appendText( section, book.getName() );
                            fAddText = false;
                            break;

                        case 'I':
                            if( fAddText )
                                setItalic( (null != currentFont) ? !currentFont.m_bItalic : true );
                            break;

                        case 'L':
                            fAddText = true;
                            section = 0;
                            break;

                        case 'N':
                            // Inserts the total page count; unlike the other fields, it leaves
                            // fAddText unchanged.
                            appendText( section, Integer.toString( numPages ) );
                            break;

                        case 'P':
                        {
                            // pick up a single char and see if it's "+" or "-"
                            c = group.getNextCharWithoutAdvance();
                            // &P on its own inserts the display page. A following + or - with a
                            // number shifts it, so &P+2 on display page 3 inserts 5.
                            int adjust = nDisplayPage;
                            if( c == '-' || c == '+' )
                                if( group.clipInt() )
                                    adjust += group.m_nInt;
                            appendText( section, Integer.toString( adjust ) );
                            fAddText = false;
                        }
                        break;

                        case 'R':
                            fAddText = true;
                            section = 2;
                            break;

                        case 'S':
                            if( fAddText )
                                setStrikeout( (null != currentFont) ? !currentFont.m_bStrikeout : true );
                            break;

                        case 'U':
                            if( fAddText )
                                setUnderline( (null != currentFont) ? !currentFont.m_bUnderline : true );
                            break;

                        // Any other code is retried as a number, and a number sets the pending
                        // font height to that number times 20, so &12 gives 240.
                        default:
                            group.backup();
                            if( group.clipInt() )
                                if( fAddText )
                                    getPendingFont().m_nHeight = group.m_nInt * 20;
                            break;
                    }
                    break;

                default:
                    // Plain characters are appended one at a time and pick up any pending font.
                    appendText( section, Character.toString( c ) );
            }
        }
    }

    /**
     * Derives the device-unit geometry from the page setup. Paper size and margins are converted
     * from points, the print area is the paper minus the margins clamped to the paper, and the
     * painter's rectangle and visible extents are sized to that area. For paper 850 units wide
     * with 75-unit side margins, the area runs from 75 to 775 and the grid gets a width of 700.
     */
    private void setupPage( DrawContext dc )
    {
        inset = inch2DevX( dc, 0.75 );

        // compute paper area
        paperWidth  = pts2DevX( dc, getPaperWidth() );
        paperHeight = pts2DevY( dc, getPaperHeight() );

        // the offset into the page given 0,0 with margin offset
        offsetX = offsetY = 0;

        // the paper Rectangle
        paperRect.set( 0, 0, paperWidth, paperHeight );

        // now there is a Rectangle representation
        printArea.left = pts2DevX( dc, getLeftMargin() ) - offsetX;
        printArea.top = pts2DevY( dc, getTopMargin() ) - offsetY;
        printArea.right =
                paperWidth - pts2DevX( dc, getRightMargin() ) + offsetX;
        printArea.bottom =
                paperHeight - pts2DevY( dc, getBottomMargin() ) + offsetY;

        // check all have a bound
        if( printArea.left < 0 )
            printArea.left = 0;
        if( printArea.top < 0 )
            printArea.top = 0;
        if( printArea.right > paperWidth )
            printArea.right = paperWidth;
        if( printArea.bottom > paperHeight )
            printArea.bottom = paperHeight;

        // change dimension
        grid.attachGraphics( dc );

        // Width and height are measured from the area's top-left corner, which print later sets as
        // the viewport origin.
        grid.rect.right  = grid.m_colList.visibleEnd = printArea.right - printArea.left;
        grid.rect.bottom = grid.m_rowList.visibleEnd = printArea.bottom - printArea.top;
    }
}
