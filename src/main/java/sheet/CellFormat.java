/*
 * Reads the format of cell ranges into a set of parts and writes such a format back to cells.
 * Every getCellFormats overload ends in the Worksheet rectangle version. It seeds all properties
 * from the top-left cell's style, then narrows them cell by cell with loadFormat and loadBorders.
 * Further areas and sheets are read into fresh instances and merged in with combine. Every
 * setCellFormats overload ends in the rectangle version, which runs an Applier over the
 * rectangle's styles and may then merge the cells. Parts are created on first use and keep their
 * defined flags between calls, so one instance carries all results.
 */
package sheet;

import app.binary.CalcContext;
import app.binary.CellNumberFormat;
import app.binary.CharBuffer;
import app.binary.ErrorDefinitions;
import app.binary.FormatFlag;
import app.binary.FormatGroup;
import app.binary.LocalizedException;
import app.binary.LockGroup;
import app.binary.NumberFormat;
import app.paint.CellAlignment;
import app.paint.CellBorder;
import app.paint.CellFill;
import app.paint.CharacterFormat;
import app.paint.FillFormat;
import app.paint.Font;
import app.paint.FontRunList;
import app.paint.Palette;

/**
 * The format of a cell range as a set of parts, each property of which is defined or not: the
 * alignment, font, fill and number format of the base class, and the borders and protection of
 * cells. A format is read from the cells of a range, where a property that differs between the
 * cells is left undefined, and applied to a range, where only the defined properties change the
 * cells.
 */
public class CellFormat extends app.paint.CellFormat implements WorkbookHolder
{
    /**
     * Supplies the palette, the lock group, value formats and fonts. The no-argument constructor
     * leaves it null, and then getPalette and getGroup throw NullPointerException.
     */
    private final Book book;
    private Worksheet sheet;
    /**
     * The parts stay null until their accessor first runs. The accessor then creates the part with
     * this as its owner.
     */
    private AlignmentFormat align;
    private CharacterFormat font;
    private CellFill fill;
    private BorderFormat border;
    private CellProtectionProperty protection;
    /**
     * The defined flag is AND-ed with each comparison, so a single disagreeing style leaves the
     * value undefined for good.
     */
    private boolean pivotRangeButton;
    private boolean pivotRangeButtonDefined;

    public CellFormat()
    {
        this((Book)null);
    }

    public CellFormat(Book book)
    {
        this.book = book;
    }

    /**
     * The format of the selection the editor works on, over its selected sheets.
     */
    public CellFormat(MultiSheetEditor action) throws LocalizedException
    {
        // The book comes from the view's current sheet. getCellFormats then steps through every
        // sheet the editor selects.
        this(action.ssView.getSheet().m_book);
        getCellFormats(action);
    }

    /**
     * The format of the cells of the range.
     */
    public CellFormat(RangeCopy range) throws LocalizedException
    {
        // The book is taken from the range's first sheet, and every sheet and area of the range is
        // then read.
        this(range.getSheet(0).m_book);
        getCellFormats(range);
    }

    /**
     * The format of one cell of the range's first sheet.
     */
    public CellFormat(RangeCopy range, int row, int col) throws LocalizedException
    {
        // Reads a one-cell rectangle, with row1 equal to row2 and col1 equal to col2. loadBorders
        // therefore maps every edge to an outer side and never to an inside one.
        this(range.getSheet(0).m_book);
        getCellFormats(range.getSheet(0), row, col, row, col);
    }

    // <> The parts

    protected CellAlignment getAlignFormat()
    {
        // These base-class hooks return the same lazily made parts as the public accessors, so
        // both paths change one object.
        return align();
    }

    protected FillFormat getFillFormat()
    {
        return fill();
    }

    protected CharacterFormat getFontFormat()
    {
        return font();
    }

    /**
     * Repeated calls return the same instance, so the defined flags set while reading stay in
     * force until the format is applied.
     */
    public AlignmentFormat align()
    {
        if (align == null)
            align = new AlignmentFormat(this);
        return align;
    }

    public CharacterFormat font()
    {
        if (font == null)
            font = new CharacterFormat(this);
        return font;
    }

    public CellFill fill()
    {
        if (fill == null)
            fill = new CellFill(this);
        return fill;
    }

    /**
     * The number format is held by the base class; this accessor only casts it.
     */
    public CellNumberFormat number()
    {
        return (CellNumberFormat)getNumberFormat();
    }

    public BorderFormat getBorderFormat()
    {
        if (border == null)
            border = new BorderFormat(this);
        return border;
    }

    /**
     * The protection part holds the locked and hidden flags that the Applier writes.
     */
    public CellProtectionProperty protection()
    {
        if (protection == null)
            protection = new CellProtectionProperty(this, false);
        return protection;
    }

    // <> WorkbookHolder

    public Book getBook()
    {
        return book;
    }

    public Palette getPalette()
    {
        // Both this method and getGroup delegate to the book.
        return book.getPalette();
    }

    public LockGroup getGroup()
    {
        return book.getGroup();
    }

    public void setSheet(Worksheet sheet)
    {
        this.sheet = sheet;
    }

    // <> Properties of cells

    public boolean isMergeCells()
    {
        // Merging is stored in the alignment part. Whether it is defined therefore follows
        // AlignmentProperties.eMergeCells.
        return align().isMergeCells();
    }

    public void setMergeCells(boolean merge)
    {
        align().setMergeCells(merge);
    }

    public void setPivotRangeButton(boolean button)
    {
        // Setting the value also defines it, so the Applier will write it to every changed style.
        pivotRangeButton = button;
        pivotRangeButtonDefined = true;
    }

    /**
     * Sets the number format from a value format of the book.
     */
    public void setValueFormat(FormatFlag format)
    {
        // Unparses the value format into pattern text with the book's format mode, then stores it
        // as the custom number format.
        CharBuffer cb = new CharBuffer();
        format.unparse(book.formatMode, getGroup().getBasicLocaleInfo(536870912), cb);
        try
        {
            number().setCustomFormat(cb.toString());
        }
        catch (LocalizedException e)
        {
            // A format the book holds always unparses to a valid pattern.
        }
    }

    /**
     * Each side has style and color getters and setters that pass the side constant to
     * getBorderFormat. The first call creates the border part. Styles come back as the short codes
     * listed in BorderProperties.
     */
    public short getTopBorder()
    {
        return getBorderFormat().getStyle(BorderProperties.eBorderTop).getValue();
    }

    public void setTopBorder(short style) throws ErrorDefinitions
    {
        getBorderFormat().setStyle(BorderProperties.eBorderTop, style);
    }

    public int getTopBorderColor()
    {
        return getBorderFormat().getColor(BorderProperties.eBorderTop);
    }

    public void setTopBorderColor(int rgb) throws LocalizedException
    {
        getBorderFormat().setColor(BorderProperties.eBorderTop, rgb);
    }

    public short getBottomBorder()
    {
        return getBorderFormat().getStyle(BorderProperties.eBorderBottom).getValue();
    }

    public void setBottomBorder(short style) throws ErrorDefinitions
    {
        getBorderFormat().setStyle(BorderProperties.eBorderBottom, style);
    }

    public int getBottomBorderColor()
    {
        return getBorderFormat().getColor(BorderProperties.eBorderBottom);
    }

    public void setBottomBorderColor(int rgb) throws LocalizedException
    {
        getBorderFormat().setColor(BorderProperties.eBorderBottom, rgb);
    }

    public short getLeftBorder()
    {
        return getBorderFormat().getStyle(BorderProperties.eBorderLeft).getValue();
    }

    public void setLeftBorder(short style) throws ErrorDefinitions
    {
        getBorderFormat().setStyle(BorderProperties.eBorderLeft, style);
    }

    public int getLeftBorderColor()
    {
        return getBorderFormat().getColor(BorderProperties.eBorderLeft);
    }

    public void setLeftBorderColor(int rgb)
    {
        getBorderFormat().setColor(BorderProperties.eBorderLeft, rgb);
    }

    public short getRightBorder()
    {
        return getBorderFormat().getStyle(BorderProperties.eBorderRight).getValue();
    }

    public void setRightBorder(short style) throws ErrorDefinitions
    {
        getBorderFormat().setStyle(BorderProperties.eBorderRight, style);
    }

    public int getRightBorderColor()
    {
        return getBorderFormat().getColor(BorderProperties.eBorderRight);
    }

    public void setRightBorderColor(int rgb) throws LocalizedException
    {
        getBorderFormat().setColor(BorderProperties.eBorderRight, rgb);
    }

    /**
     * The inside horizontal side is written between rows. A cell's top edge takes it unless the
     * cell is on row1, and its bottom edge takes it unless the cell is on row2.
     */
    public short getHorizontalInsideBorder()
    {
        return getBorderFormat().getStyle(BorderProperties.eBorderInsideHoriz).getValue();
    }

    public void setHorizontalInsideBorder(short style) throws ErrorDefinitions
    {
        getBorderFormat().setStyle(BorderProperties.eBorderInsideHoriz, style);
    }

    public int getHorizontalInsideBorderColor()
    {
        return getBorderFormat().getColor(BorderProperties.eBorderInsideHoriz);
    }

    public void setHorizontalInsideBorderColor(int rgb)
    {
        getBorderFormat().setColor(BorderProperties.eBorderInsideHoriz, rgb);
    }

    /**
     * The inside vertical side is written between columns: on a cell's left edge unless it is in
     * col1, and on its right edge unless it is in col2.
     */
    public short getVerticalInsideBorder()
    {
        return getBorderFormat().getStyle(BorderProperties.eBorderInsideVert).getValue();
    }

    public void setVerticalInsideBorder(short style) throws ErrorDefinitions
    {
        getBorderFormat().setStyle(BorderProperties.eBorderInsideVert, style);
    }

    public int getVerticalInsideBorderColor()
    {
        return getBorderFormat().getColor(BorderProperties.eBorderInsideVert);
    }

    public void setVerticalInsideBorderColor(int rgb) throws LocalizedException
    {
        getBorderFormat().setColor(BorderProperties.eBorderInsideVert, rgb);
    }

    // <> Reading from cells

    /**
     * Takes the properties of a cell style. The first style of a range sets them; each further one
     * leaves undefined what it does not agree with.
     */
    public void loadFormat(CellStyle style, boolean first) throws LocalizedException
    {
        // The palette turns the style's foreground and background color indexes into the RGB
        // values that setPattern and addPattern take.
        Palette palette = getPalette();
        if (first)
        {
            // The first style first clears the defined flags of the base class, the borders and
            // the protection. Its values are then set from the style.
            setAllDefined(false);
            getBorderFormat().setAllDefined(false);
            protection().setAllDefined(false);
            setValueFormat(style.m_valueFormat);
            font().set(style.m_font);
            align().set(style.getHorizontalAlignment(), style.m_eVAlignment, style.m_eOrientation, style.m_bWrap, style.m_eReadingOrder);
            align().setIndent(style.getIndent());
            align().setMergeCells(style.m_bMergeCells);
            setPattern(style.m_nFillPattern, palette.getRGB(style.m_nFGColor), palette.getRGB(style.m_nBGColor));
            // Sets the four outer sides, and each diagonal only if its flag is on. The inside
            // sides are left untouched here.
            loadBorder(style.m_border);
            protection().setLocked(style.m_bLocked);
            protection().setHidden(style.m_bHidden);
            pivotRangeButton = style.m_isPivotRangeButton;
            pivotRangeButtonDefined = true;
            return;
        }
        // The same style is loaded as the first style of a throwaway format, so its values can be
        // compared with the ones gathered so far. For example, if locked is true so far and this
        // style is not locked, eLocked becomes undefined.
        CellFormat other = new CellFormat(book);
        other.loadFormat(style, true);
        font().add(style.m_font);
        addAlignment(style.getHorizontalAlignment(), style.m_eVAlignment, style.m_eOrientation, style.m_bWrap, style.m_eReadingOrder);
        align().combine(other.align());
        addPattern(style.m_nFillPattern, palette.getRGB(style.m_nFGColor), palette.getRGB(style.m_nBGColor));
        keepSameNumberFormat(other);
        // Of the borders, only the down diagonal is compared here. The per-cell comparison in
        // getCellFormats handles the other sides by position.
        BorderFormat b = getBorderFormat();
        if (b.getStyle(BorderProperties.eBorderDiagDown) != other.getBorderFormat().getStyle(BorderProperties.eBorderDiagDown)
                || b.getColorIndex(BorderProperties.eBorderDiagDown) != other.getBorderFormat().getColorIndex(BorderProperties.eBorderDiagDown))
            b.setDefineProp(BorderProperties.eBorderDiagDown, false);
        if (protection().isLocked() != other.protection().isLocked())
            protection().setDefineProp(CellProtection.eLocked, false);
        if (protection().isHidden() != other.protection().isHidden())
            protection().setDefineProp(CellProtection.eHidden, false);
        // Reading a further style never defines the pivot button again; it can only leave it
        // undefined.
        pivotRangeButtonDefined &= pivotRangeButton == other.pivotRangeButton;
    }

    /** Leaves the number format undefined unless other defines the same one. */
    private void keepSameNumberFormat(CellFormat other)
    {
        // Both eFormat and eType are undefined together when the other format defines no pattern
        // or its pattern text differs.
        if (!other.number().isDefineProp(NumberFormat.eFormat)
                || !number().getCustomFormat().equals(other.number().getCustomFormat()))
        {
            number().setDefineProp(NumberFormat.eFormat, false);
            number().setDefineProp(NumberFormat.eType, false);
        }
    }

    /**
     * Builds a new array on each call, holding the seven sides in slot order 0 to 6. eBorderDiagUp
     * is left out because its value is also 6, so a seen array of length 7 covers every getValue.
     */
    private static BorderProperties.EProperty[] sides()
    {
        return new BorderProperties.EProperty[] { BorderProperties.eBorderLeft, BorderProperties.eBorderRight,
            BorderProperties.eBorderTop, BorderProperties.eBorderBottom, BorderProperties.eBorderInsideHoriz,
            BorderProperties.eBorderInsideVert, BorderProperties.eBorderDiagDown };
    }

    /**
     * Takes the borders of the cell at row and col of a rectangle as the applier writes them: a
     * side on the rectangle's edge is its outer border, a side between two of its cells an inside
     * border. The first cell that shows a side sets it; a cell that differs leaves it undefined.
     */
    private void loadBorders(CellBorder cb, int row, int col, int row1, int col1, int row2, int col2, boolean[] seen)
            throws ErrorDefinitions
    {
        // Example: for a rectangle of rows 2 to 4, a cell on row 2 maps its top to the outer top
        // and its bottom to inside horizontal. A cell on row 3 maps both edges to inside
        // horizontal, so both lines are checked against one value.
        loadBorder(row == row1 ? BorderProperties.eBorderTop : BorderProperties.eBorderInsideHoriz, cb.m_nTopStyle, cb.m_nTopColor, seen);
        loadBorder(row == row2 ? BorderProperties.eBorderBottom : BorderProperties.eBorderInsideHoriz, cb.m_nBottomStyle, cb.m_nBottomColor, seen);
        loadBorder(col == col1 ? BorderProperties.eBorderLeft : BorderProperties.eBorderInsideVert, cb.m_nLeftStyle, cb.m_nLeftColor, seen);
        loadBorder(col == col2 ? BorderProperties.eBorderRight : BorderProperties.eBorderInsideVert, cb.m_nRightStyle, cb.m_nRightColor, seen);
    }

    private void loadBorder(BorderProperties.EProperty side, int style, int color, boolean[] seen) throws ErrorDefinitions
    {
        BorderFormat b = getBorderFormat();
        // The first cell that reaches a slot sets its style and color index. After that, any
        // mismatch undefines the side, and a later match never defines it again.
        if (!seen[side.getValue()])
            b.setStyleAndColorIndex(side, (short)style, color);
        else if (!b.isSameStyle(side, (short)style) || b.getColorIndex(side) != color)
            b.setDefineProp(side, false);
        seen[side.getValue()] = true;
    }

    private void loadBorder(CellBorder cb) throws ErrorDefinitions
    {
        // The two diagonals take the same style and color from the cell border; only the direction
        // flags pick which of them is set.
        BorderFormat b = getBorderFormat();
        b.setStyleAndColorIndex(BorderProperties.eBorderLeft, cb.m_nLeftStyle, cb.m_nLeftColor);
        b.setStyleAndColorIndex(BorderProperties.eBorderRight, cb.m_nRightStyle, cb.m_nRightColor);
        b.setStyleAndColorIndex(BorderProperties.eBorderTop, cb.m_nTopStyle, cb.m_nTopColor);
        b.setStyleAndColorIndex(BorderProperties.eBorderBottom, cb.m_nBottomStyle, cb.m_nBottomColor);
        if (cb.m_bDiagonalDown)
            b.setStyleAndColorIndex(BorderProperties.eBorderDiagDown, cb.m_nDiagonalStyle, cb.m_nDiagonalColor);
        if (cb.m_bDiagonalUp)
            b.setStyleAndColorIndex(BorderProperties.eBorderDiagUp, cb.m_nDiagonalStyle, cb.m_nDiagonalColor);
    }

    /**
     * Reads the format of a rectangle of a sheet: the cells that stand in it and the format of its
     * first cell.
     */
    public void getCellFormats(Worksheet ws, int row1, int col1, int row2, int col2) throws LocalizedException
    {
        setSheet(ws);
        // The style of the top-left cell, fetched from the sheet, seeds every property before the
        // rest of the rectangle narrows them.
        CellStyle first = ws.getTmpFormat(ws.getCell(row1, col1), row1, col1, 0);
        loadFormat(first, true);
        BorderProperties.EProperty[] sides = sides();
        // Clears the six sides other than the down diagonal. Those sides are then rebuilt from
        // cell positions by loadBorders, while loadFormat itself keeps comparing the down
        // diagonal.
        for (int i = 0; i < sides.length - 1; i++)
            getBorderFormat().setDefineProp(sides[i], false);
        // One flag per slot value records whether any cell has reached that side yet.
        boolean[] seen = new boolean[sides.length];
        loadBorders(first.m_border, row1, col1, row1, col1, row2, col2, seen);
        RangeIterator cells = new RangeIterator(ws, row1, col1, row2, col2);
        for (boolean more = cells.getFirst(); more; more = cells.getNext())
        {
            // Each visited cell narrows the properties in two steps. loadFormat handles the style,
            // including the down diagonal, and loadBorders handles the sides according to where
            // the cell stands.
            loadFormat(cells.m_cell.m_format, false);
            loadBorders(cells.m_cell.m_format.m_border, cells.m_nRow, cells.m_nCol, row1, col1, row2, col2, seen);
        }
    }

    public void getCellFormats(Workbook wb, int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws LocalizedException
    {
        // The first sheet is read into this format. Each later sheet is read into a fresh format
        // and merged with combine. Example: for sheets 1 to 3, this format reads sheet 1 and then
        // combines sheets 2 and 3, so only what all three agree on stays defined.
        getCellFormats((Worksheet)wb.getSheet(sheet1), row1, col1, row2, col2);
        for (int s = sheet1 + 1; s <= sheet2; s++)
        {
            CellFormat other = new CellFormat(book);
            other.getCellFormats((Worksheet)wb.getSheet(s), row1, col1, row2, col2);
            combine(other);
        }
    }

    public void getCellFormats(RangeCopy range) throws LocalizedException
    {
        // Sheets form the outer loop and areas the inner one, and the same areas are read on each
        // sheet. Only the first pair loads straight into this format; every later pair is read
        // apart and combined.
        boolean first = true;
        for (int s = 0; s < range.getSheetCount(); s++)
            for (int a = 0; a < range.getAreaCount(); a++)
            {
                CellRange3 area = range.getAreaConst(a);
                if (first)
                    getCellFormats(range.getSheet(s), area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
                else
                {
                    CellFormat other = new CellFormat(book);
                    other.getCellFormats(range.getSheet(s), area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
                    combine(other);
                }
                first = false;
            }
    }

    public void getCellFormats(MultiSheetEditor action) throws LocalizedException
    {
        boolean first = true;
        // start must come before getNext. Each getNext moves to the next selected sheet and
        // exposes action.sheet and action.selection, which are then read with the same
        // first-then-combine scheme.
        action.start();
        while (action.getNext())
            for (int a = 0; a < action.selection.getAreaCount(); a++)
            {
                CellRange3 area = action.selection.getAreaConst(a);
                if (first)
                    getCellFormats(action.sheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
                else
                {
                    CellFormat other = new CellFormat(book);
                    other.getCellFormats(action.sheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
                    combine(other);
                }
                first = false;
            }
    }

    /**
     * Leaves undefined what the other format does not agree with.
     */
    private void combine(CellFormat other) throws LocalizedException
    {
        // Sides are compared here by style only, across all seven slots; their colors are not
        // compared.
        font().combine(other.font());
        align().combine(other.align());
        fill().combine(other.fill());
        keepSameNumberFormat(other);
        BorderProperties.EProperty[] sides = sides();
        for (int i = 0; i < sides.length; i++)
            if (getBorderFormat().getStyle(sides[i]) != other.getBorderFormat().getStyle(sides[i]))
                getBorderFormat().setDefineProp(sides[i], false);
        if (protection().isLocked() != other.protection().isLocked())
            protection().setDefineProp(CellProtection.eLocked, false);
        if (protection().isHidden() != other.protection().isHidden())
            protection().setDefineProp(CellProtection.eHidden, false);
        pivotRangeButtonDefined &= pivotRangeButton == other.pivotRangeButton;
    }

    /**
     * The formats of the font runs of the active cell's text, one for each run.
     */
    public static CellFormat[] getTextFormats(MultiSheetEditor action, int length) throws LocalizedException
    {
        // Builds one format per font run of the active cell's text. Each is a full copy of the
        // cell's style with the run's font laid over it. With no cell there, the book's default
        // format is used instead.
        Worksheet ws = action.ssView.getSheet();
        FormattedCell cell = ws.getCell(action.ssView.getActiveRow(), action.ssView.getActiveCol());
        FontRunList runs = cell != null ? cell.getTextRuns() : null;
        int count = runs != null ? runs.getNumFonts() : 0;
        // There is always at least one entry. A cell with no runs, where count is 0, still gets
        // one format built from its style.
        CellFormat[] formats = new CellFormat[Math.max(1, count)];
        for (int i = 0; i < formats.length; i++)
        {
            formats[i] = new CellFormat(ws.m_book);
            formats[i].setSheet(ws);
            formats[i].loadFormat(cell != null ? cell.m_format : ws.m_book.getDefaultFormat(), true);
            if (i < count)
                formats[i].font().set(runs.getFont(i));
        }
        return formats;
    }

    /**
     * Where each run of getTextFormats starts in the text.
     */
    public static int[] getTextFormatPositions(MultiSheetEditor action, int length) throws LocalizedException
    {
        Worksheet ws = action.ssView.getSheet();
        FormattedCell cell = ws.getCell(action.ssView.getActiveRow(), action.ssView.getActiveCol());
        FontRunList runs = cell != null ? cell.getTextRuns() : null;
        int count = runs != null ? runs.getNumFonts() : 0;
        // Each run start is clamped to length. Example: a run starting at 12 with length 10 gives
        // 10. With no runs, the single position stays 0.
        int[] positions = new int[Math.max(1, count)];
        for (int i = 0; i < count; i++)
            positions[i] = Math.min(length, runs.getFontPos(i));
        return positions;
    }

    // <> Applying to cells

    public void setCellFormats(Worksheet ws, int row1, int col1, int row2, int col2) throws LocalizedException
    {
        setSheet(ws);
        // The Applier parses the number format once in its constructor. It then visits the
        // rectangle's styles and calls changeFormat for each style it changes.
        new Applier(row1, col1, row2, col2).applyRange(ws, row1, col1, row2, col2, true);
        // a merge makes the rectangle one merged cell, unless it is one cell or holds merges
        if (align().isDefined(AlignmentProperties.eMergeCells) && isMergeCells() && (row1 != row2 || col1 != col2)
                && !ws.hasMergedCells(row1, col1, row2, col2))
            ws.mergeCellsDirect(row1, col1, row2, col2, true);
        // Each rectangle written marks the book as modified.
        ws.m_book.modified(false);
    }

    public void setCellFormats(Workbook wb, int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws LocalizedException
    {
        // Both sheet bounds are inclusive, and every sheet gets the same rectangle.
        for (int s = sheet1; s <= sheet2; s++)
            setCellFormats((Worksheet)wb.getSheet(s), row1, col1, row2, col2);
    }

    public void setCellFormats(RangeCopy range) throws LocalizedException
    {
        // Each area on each sheet is applied on its own. Outer and inside borders are therefore
        // laid out per area, not over the whole range.
        for (int s = 0; s < range.getSheetCount(); s++)
            for (int a = 0; a < range.getAreaCount(); a++)
            {
                CellRange3 area = range.getAreaConst(a);
                setCellFormats(range.getSheet(s), area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
            }
    }

    public void setCellFormats(MultiSheetEditor action) throws LocalizedException
    {
        // Same stepping as the reading overload: start, then one getNext for each selected sheet.
        action.start();
        while (action.getNext())
            for (int a = 0; a < action.selection.getAreaCount(); a++)
            {
                CellRange3 area = action.selection.getAreaConst(a);
                setCellFormats(action.sheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
            }
    }

    /**
     * Writes the defined properties into the styles of a rectangle; the inside borders go
     * between its cells.
     */
    private class Applier extends RangeFormatter
    {
        /**
         * The rectangle's bounds decide, for each cell, which border slot each of its four edges
         * takes.
         */
        private final int row1, col1, row2, col2;
        /**
         * Parsed once and put into every changed style. It stays null when the number format is
         * undefined, and then styles keep their own format.
         */
        private FormatFlag valueFormat;
        private Font appliedFont;

        Applier(int row1, int col1, int row2, int col2) throws LocalizedException
        {
            this.row1 = row1;
            this.col1 = col1;
            this.row2 = row2;
            this.col2 = col2;
            // borders depend on where each cell stands, so no style is changed once for all
            m_bCheckEveryFormat = getBorderFormat().isDefined();
            // The string parser is borrowed from the group and released right after parse. It is
            // not held across styles.
            if (number().isDefined())
            {
                FormatFlag format = new FormatFlag(0, false);
                LockGroup group = getGroup();
                CalcContext ctx = group.getBasicLocaleInfo(536870912);
                FormatGroup parser = group.getStringParser(number().getCustomFormat());
                format.parse(group, parser, null, ctx);
                group.release(parser);
                // The parsed flags are turned into the book's own value format, so all changed
                // styles share one object.
                valueFormat = book.newValueFormat(format);
            }
        }

        public void dontChangeFormat(CellStyle style)
        {
        }

        /**
         * Only defined parts are written to the style. Each part that is written also sets its
         * matching m_bUse flag on the style.
         */
        public void changeFormat(CellStyle style)
        {
            Palette palette = getPalette();
            if (valueFormat != null)
            {
                style.m_valueFormat = valueFormat;
                style.m_bUseFormat = true;
            }
            if (font().isDefined())
            {
                // Starts from a copy of the cell's current font and lays the defined font
                // properties over it. Undefined font properties therefore keep each cell's own
                // values.
                Font f = new Font(getGroup());
                f.copy(style.m_font);
                font().get(f);
                style.m_font = book.newFont(f);
                style.m_bUseFont = true;
            }
            AlignmentFormat a = align();
            if (a.isDefined())
            {
                // Each alignment property is written only if it is defined itself, so a partly
                // defined alignment leaves the rest of the cell's values unchanged.
                if (a.isDefined(AlignmentProperties.eHorizontalAlignment))
                    style.setHorizontalAlignment(a.getHorizontalAlignment().getValue());
                if (a.isDefined(AlignmentProperties.eVerticalAlignment))
                    style.m_eVAlignment = a.getVerticalAlignment().getValue();
                if (a.isDefined(AlignmentProperties.eOrientation))
                    style.m_eOrientation = getOrientation();
                if (a.isDefined(AlignmentProperties.eWordWrap))
                    style.m_bWrap = a.isWordWrap();
                if (a.isDefined(AlignmentProperties.eReadingOrder))
                    style.m_eReadingOrder = a.getReadingOrder().getValue();
                if (a.isDefined(AlignmentProperties.eIndent))
                    style.setIndent(a.getIndent());
                if (a.isDefined(AlignmentProperties.eMergeCells))
                    style.m_bMergeCells = a.isMergeCells();
                style.m_bUseAlignmentAndWrap = true;
            }
            if (fill().isDefined())
            {
                // The pattern and its two color indexes are stored in the style as bytes.
                style.m_nFillPattern = (byte)getPattern();
                style.m_nFGColor = (byte)getPatternFGIndex();
                style.m_nBGColor = (byte)getPatternBGIndex();
                style.m_bUsePattern = true;
            }
            BorderFormat b = getBorderFormat();
            if (b.isDefined())
            {
                CellBorder cb = style.m_border;
                // currentRow and currentCol come from RangeFormatter and give the cell being
                // changed. Example: for columns 1 to 3, a cell in column 2 takes inside vertical
                // on both edges, while a cell in column 1 takes the outer left and inside
                // vertical.
                BorderProperties.EProperty top = currentRow == row1 ? BorderProperties.eBorderTop : BorderProperties.eBorderInsideHoriz;
                BorderProperties.EProperty bottom = currentRow == row2 ? BorderProperties.eBorderBottom : BorderProperties.eBorderInsideHoriz;
                BorderProperties.EProperty left = currentCol == col1 ? BorderProperties.eBorderLeft : BorderProperties.eBorderInsideVert;
                BorderProperties.EProperty right = currentCol == col2 ? BorderProperties.eBorderRight : BorderProperties.eBorderInsideVert;
                // An undefined side is skipped, so the cell keeps its existing line on that edge.
                if (b.isDefined(top))
                {
                    cb.m_nTopStyle = (byte)b.getStyle(top).getValue();
                    cb.m_nTopColor = (byte)b.getColorIndex(top);
                }
                if (b.isDefined(bottom))
                {
                    cb.m_nBottomStyle = (byte)b.getStyle(bottom).getValue();
                    cb.m_nBottomColor = (byte)b.getColorIndex(bottom);
                }
                if (b.isDefined(left))
                {
                    cb.m_nLeftStyle = (byte)b.getStyle(left).getValue();
                    cb.m_nLeftColor = (byte)b.getColorIndex(left);
                }
                if (b.isDefined(right))
                {
                    cb.m_nRightStyle = (byte)b.getStyle(right).getValue();
                    cb.m_nRightColor = (byte)b.getColorIndex(right);
                }
                // The cell border has one diagonal style and color, read here through
                // eBorderDiagDown. Each direction flag follows whether its own diagonal is
                // defined, so defining only eBorderDiagUp turns m_bDiagonalDown off.
                if (b.isDefined(BorderProperties.eBorderDiagDown) || b.isDefined(BorderProperties.eBorderDiagUp))
                {
                    cb.m_nDiagonalStyle = (byte)b.getStyle(BorderProperties.eBorderDiagDown).getValue();
                    cb.m_nDiagonalColor = (byte)b.getColorIndex(BorderProperties.eBorderDiagDown);
                    cb.m_bDiagonalDown = b.isDefined(BorderProperties.eBorderDiagDown);
                    cb.m_bDiagonalUp = b.isDefined(BorderProperties.eBorderDiagUp);
                }
                style.m_bUseBorder = true;
            }
            CellProtectionProperty p = protection();
            if (p.isDefined())
            {
                // Locked and hidden are written separately, and m_bUseLockedAndHidden is set if
                // either of them is defined.
                if (p.isDefined(CellProtection.eLocked))
                    style.m_bLocked = p.isLocked();
                if (p.isDefined(CellProtection.eHidden))
                    style.m_bHidden = p.isHidden();
                style.m_bUseLockedAndHidden = true;
            }
            // Only a defined pivot button is written, and no use flag goes with it.
            if (pivotRangeButtonDefined)
                style.m_isPivotRangeButton = pivotRangeButton;
        }
    }
}
