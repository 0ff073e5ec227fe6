package sheet;

import app.drawing.ShapeSheet;

import app.paint.ByteBuilder;
import paint.RangeIndex;

import app.binary.CalcContext;
import app.binary.CharBuffer;
import app.binary.CopyableObject2;
import binary.DateTimeUtil;
import app.binary.EncryptionException;
import app.binary.FormatFlag;
import app.binary.FormatGroup;
import app.binary.FormattedNumberBuffer;
import app.binary.LazyObjectHolder;
import app.binary.LocalizedException;
import app.binary.SparseArray;
import binary.ValueHolder;

import app.filter.AutoFilterRange;

import links.HyperlinkSet;

import resources.StringResources;

/*
 * Parsing and entering of cell values, cell, row and area lookups, print regions,
 * cell style lookups and the value type query of a worksheet.
 */
public class Worksheet extends CopyableObject2 implements Worksheet2, ObjectMarker {

////////////     M  E  M  B  E  R     D  A  T  A      ////////////

    CellStyle[] formats;
    CellStyle[] cacheSourceFormats;
    CellStyle[] cachedFormats;
    boolean m_bFlag;
    int[] m_indexBuffer;
    int[] m_scratchBuffer;
    int m_nState;
    private FormattedCell oldPictureCell;
    public final Book m_book;
    UpdateInfo m_lastEntry;
    public boolean m_bLotusEvaluation;
    String m_label;
    public HeaderInfo m_rowInfo;
    public HeaderInfo m_colInfo;
    public CellColumn.Array m_rows = new CellColumn.Array();
    public final ChartHost.Array m_conditionalFormatInfos = new ChartHost.Array();
    private SparseArray m_sparseArray;
    PrintSetup layout;
    private LazyObjectHolder dataFilterHolder;
    private final SheetViewInfoCollection sheetViewInfos;
    public final AnchorCollection m_anchors;
    public final AnchorCollection m_anchorsEx;



/////////////     A  N  A  L  Y  S  I  S     ///////////////////////
    public UpdateInfo parseEntry(CharBuffer str, int nRow, int nCol, int nFlags, UpdateInfo result, CalcContext calcContext)
            throws SheetErrors {
        FormatGroup group = getGroup().getStringParser(str);
        if(result==null)
            result = new UpdateInfo();
        else
            result.clear();

        Book book = m_book;
        // Any of the low five bits asks for an evaluated entry.
        boolean bEval      = (nFlags & 0x1f) != 0;
        boolean bRequireEq = (nFlags & 0x80000000) != 0;
        boolean bAllowText = (nFlags & 8) != 0;
        boolean bTab       = (nFlags & 0x10) != 0;
        boolean bForceText = (nFlags & 0x10000000) != 0;
        // True only when bit 0x40000000 is set and bit 0x10000000 is clear, so forced-text input
        // never takes the formula path.
        boolean bForce     = (nFlags & 0x50000000) == 0x40000000;
        boolean bCondEval  = (nFlags & 0x20000000) != 0;

        // clipChar runs before the bRequireEq test, so a leading '=' is always stripped before the
        // formula parser sees the text. Without bRequireEq, any text is tried as a formula.
        if (bForce && !bForceText && (group.clipChar((short)'=') || !bRequireEq)) {
            /*default parse*/
            result.setFormula(m_book.getCalcEngine().parse(group, book, this, nRow, nCol, nFlags, result.m_valueFormatIndex, calcContext));
        }
        else
        {   if (bEval && bTab)
            {   try
                {   CharBuffer buf = new CharBuffer();
                    // Retried wrapped in braces as an array formula. A parse failure here only
                    // falls back to a plain value.
                    buf.append((char) '{');
                    buf.append(str);
                    buf.append((char) '}');
                    group.init(buf);
                    result.setFormula(m_book.getCalcEngine().parse(group, book, this, nRow, nCol, nFlags, result.m_valueFormatIndex, calcContext));/*array formulas*/
                }
                catch (RuntimeException e)
                {   result.setFormula(null);

                }
                // The parser was re-initialised on the braced copy, so the original text is put
                // back for the value parse.
                if (result.m_formula == null) group.init(str);
            }
            if (result.m_formula == null)
            {   if (bEval && !bAllowText)
                    throw new SheetErrors(SheetErrors.eBadFormula);
                // a leading apostrophe forces the entry to be text

                result.m_b123Prefix = group.clipChar((short)'\'' );

                // Entries longer than 32767 characters are refused.
                if (group.getNrCharsLeft() > 32767)
                    throw new SheetErrors(SheetErrors.eStringTooLong);
                // Text when the entry had the apostrophe prefix, text is forced, or the number
                // conversion fails.
                if (result.m_b123Prefix || bForceText ||
                    !result.m_value.stringToNumber(m_book.m_group, group, result.m_valueFormatIndex))
                {   result.m_value.setValue(group);
                    result.m_runs = ByteBuilder.getTextRuns(str);
                    group.restart();
                    // A line break in the text turns on word wrap for the cell.
                    result.m_bWordWrap = group.findChar((short) '\n') >= 0;
                    // -1 means a text entry brings no value format.
                    result.m_valueFormatIndex[0] = -1;
                }
            }
            // For conditional evaluation, a non-empty plain value is turned into a constant
            // formula.
            if(bCondEval)
            {   if (result.m_formula == null && !result.m_value.isEmpty())
                    result.setFormula(m_book.getCalcEngine().valueToFormula(result.m_value));
            }
        }
        // The parser from getStringParser is handed back on return.
        m_book.m_group.release(group);
        return result;
    }

    boolean hasAnchorsEx() {
        return m_anchorsEx.getItemCount() != 0;
    }

    /* lets the anchors at the cell handle the entry; true if one of them took it */
    boolean dispatchAnchorEntry(int nRow, int nCol, UpdateInfo updateInfo, boolean bInRange)
            throws EncryptionException, ErrorTypes, LocalizedException
    {   RangeIndex.Iterator iter = m_anchorsEx.getIterator(null,nRow, nCol, nRow, nCol);
        // The iterator is released on both returns.
        while(iter.next())
            if(((AnchorChecker)iter.get()).onEntry(nRow,nCol,updateInfo,bInRange))
            {   iter.release();
                return true;
            }
        iter.release();
        return false;
    }

    /* enters the text of a cell as formula or value, checks it against the
     * validation rule of the cell and returns the change flags
     */
    public int enter(BookListener listener, CalcContext calcContext, int nRow, int nCol, CharBuffer buf)
            throws EncryptionException, ErrorTypes, ValidationError, LocalizedException {

        int nEnter = 0;

        checkLocked(nRow, nCol, nRow, nCol, (short) 8);

        Book book = m_book;
        boolean bTabFmt = getValueFormatType(nRow, nCol) == 8;
        // These flags ask for a formula parse that needs a leading '='. For a cell with value
        // format type 8, the extra 0x10000000 bit turns off the formula path, so the entry is
        // stored as text. m_lastEntry is reused as the result object.
        m_lastEntry = parseEntry(
                buf, nRow, nCol,
                0xc0003000 | (bTabFmt ? 0x10000000 : 0),
                m_lastEntry, calcContext);
        UpdateInfo updateInfo = m_lastEntry;

        // An anchor that takes the entry ends it with no change flags and no validation.
        if (dispatchAnchorEntry(nRow, nCol, updateInfo, false)) {
            return nEnter;

        }

        if (nEnter == 0) {
            ValidationRule g = getTmpFormat(getCell(nRow, nCol), nRow, nCol, 0).validationRule;
            // A formula cannot go into a cell with a validation formula. Which error is thrown
            // depends on whether the rule has text.
            if (updateInfo.isFormula()) {
                if (g.m_formula != null) {
                    if (g.text == null || g.text.length() == 0)
                        throw new ValidationError(ValidationError.eNoFormulaWithRule);
                    else
                        throw new ValidationError(ValidationError.eBadValidationRule);
                }
                int nResult = nEnter | enterFormula(nRow, nCol, updateInfo.getFormula(), updateInfo.getValueFormatIndex());
                // Drops text runs left over from an earlier text value. This relies on
                // enterFormula having created the cell.
                m_rows.get(nRow).m_cells[nCol].setTextRuns(null);
                return nResult;
            } else {
                /* check the value against the validation rule */
                boolean bInvert = false;
                FormattedCell cell;
                validation:
                while (true) {
                    // 0x40 is set on every pass, whatever the outcome.
                    nEnter |= 0x40;
                    cell = newCell(nRow, nCol, true, true, true);
                    // newCell leaves the replaced cell in oldPictureCell. It is taken and cleared
                    // here so that a failed rule can put it back.
                    FormattedCell cell0 = oldPictureCell;
                    oldPictureCell = null;


                    // Read before moveValue so the parsed value format can be compared with the
                    // one the cell had.
                    FormatFlag old = cell.m_format.m_valueFormat;
                    updateInfo.moveValue(cell);

                    short iFmt = -1;
                    if (updateInfo.isWordWrap()) {

                        // The style is cloned and registered through newFormat rather than edited
                        // in place.
                        CellStyle oldFmt = (CellStyle) cell.m_format.clone(m_book.getNullCopyInfo());
                        oldFmt.m_bWrap = true;
                        cell.m_format = book.newFormat(oldFmt);
                        nEnter |= 0x20;
                    } else if ((iFmt = updateInfo.getValueFormatIndex()) >= 0) {
                        FormatFlag newFormat = book.getValueFormat(iFmt);
                        // The value format changes only when the type differs and the old type is
                        // not 1. A cell whose format type is 1 keeps its format whatever is
                        // entered.
                        if (newFormat != old &&
                                newFormat.getType() != old.getType() &&
                                old.getType() != 1)
                        {   setValFormat(new CellRange2(nRow,nCol,nRow,nCol),newFormat);
                            nEnter |= 0x20;
                        }

                    }
                    nEnter|=cell.set123Prefix(updateInfo.is123Prefix());
                    // With no rule formula there is nothing to check. bInvert, set by handler
                    // action 2, accepts the entry on the next pass without evaluating.
                    if (bInvert || g.m_formula == null) break;
                    CharBuffer val= new CharBuffer(g.text);
                    CellValue cv = m_book.getCalcEngine().evaluate(g.m_formula, this, nRow, nCol, true);
                    boolean bIsTrue=false;
                    // A text result from the rule becomes the message and counts as a failed
                    // check. Only a true non-text result accepts the entry.
                    if(cv.isText())
                        cv.getText(val);
                    else
                        bIsTrue=cv.isTrue();

                    if (bIsTrue)
                        break;
                    // the rule failed: restore the previous cell
                    CellColumn row = getRow(nRow);
                    row.clear(nCol);
                    row.setCell(nCol, cell0);
                    // Snapshot of the entry text and its runs, compared after the handler to see
                    // whether it edited buf.
                    ByteBuilder dataBuilder= new ByteBuilder(buf,ByteBuilder.getTextRuns(buf));
                    short nAction=book.handleValidationError(this,nRow,nCol,(short) 1,buf,val);
                    if(!dataBuilder.equals(buf))
                    {   buf=dataBuilder;
                        // The edited text is reparsed without bit 0x40000000, which turns off the
                        // formula path. It therefore comes back as a value, never as a formula.
                        m_lastEntry= parseEntry(
                                dataBuilder, nRow, nCol, 0x80000000 | (bTabFmt ? 0x10000000 : 0),
                                m_lastEntry, calcContext);
                        updateInfo = m_lastEntry;
                    }

                    // Handler result 0 rejects with an exception. 3 checks the (possibly edited)
                    // entry again. 2 stores it again without checking. 1 shows the rule message
                    // and rejects. Any other value leaves the loop with the previous cell restored
                    // and no exception.
                    switch(nAction)
                    {case 0:
                        break;
                    case 3:
                        continue ;
                    case 2:
                        bInvert=true;
                        continue ;
                    case 1:
                        // An empty message is replaced by a default one built from the rule
                        // formula.
                        if (val.getLength() == 0) {
                            val.init(StringResources.getResources(
                                    getBook().getGroup(), calcContext.m_lcidUI)
                                    .formatString(1073741857,
                                            g.unparseFormula(book, nRow, nCol, book.getGroup().getBasicLocaleInfo())));
                        }
                        if (listener != null)
                            listener.showError(val.toString());
                        break;
                    default:
                        break validation;

                    }

                    if (g.text == null || g.text.length() == 0)
                        throw new ValidationError();
                    else
                        throw new ValidationError(ValidationError.eBadValidationRule);

                }

                // Applies precision-as-displayed to the stored value, which counts as a format
                // change (0x20).
                if (book.isPrecisionAsDisplayed()) {
                    cell.m_format.m_valueFormat.setPrecisionAsDisplayed(m_book.m_group, cell);
                    nEnter |= 0x20;
                }
            }
        }
        return nEnter;

    }


    public void enterArrayFormula(BookListener listener, int nRow1, int nCol1, int nRow2, int nCol2, CharBuffer buf)
    throws LocalizedException {

        FormatGroup group=getGroup().getStringParser(buf);

        if (group.clipChar((short) '=')) {
            setArrayFormula(nRow1,nCol1,nRow2,nCol2,group,m_book.getGroup().getBasicLocaleInfo());
        }
        getGroup().release(group);
    }

    /* returns a range that is interesting for the user to look at (i.e. where all
     * the data is located)
     */
    public void getActiveRange(CellRange2 range)
    {   computeActiveRange(range, false);
    }

    private void computeActiveRange(CellRange2 range, boolean bGotoData) {
        // The start values lie outside any real cell, so the first occupant or row replaces them.
        range.set(0x40000000, 0x8000, -1, -1);
        {   RangeIndex.Iterator iter =m_anchors.getIterator();
            while(iter.next())
            {   CellAnchor anchor=(CellAnchor)iter.get();
                if(anchor.getType().isCellOccupant())
                    range.union(anchor.getRow1(),anchor.getCol1(),anchor.getRow2(),anchor.getCol2());
            }
            iter.release();
        }

        int r2=getRow2();
        if(r2>=0)
        {   for (int r=getRow1();r<=r2; r++) {
                CellColumn row= m_rows.get(r);

                if(row==null) continue;
                int c1,c2;
                // Uses the allocated cell span by default. With bGotoData, only the span of cells
                // holding values counts.
                if(!bGotoData) {
                    c2=row.getCell2();
                    if(c2==-1) continue;
                    c1=row.getCell1();
                }
                else {
                    c2=row.findLastValueIndex();
                    if(c2==-1) continue;
                    c1=row.findFirstValueIndex();
                }

                if (c1 < range.getCol1()) range.setCol1(c1);
                if (c2 > range.getCol2()) range.setCol2(c2);
                if (r < range.getRow1()) range.setRow1(r);
                if (r > range.getRow2()) range.setRow2(r);

            }
        }
        // With no occupying anchors and no cells, the result is all -1.
        if (range.getCol1() > range.getCol2())//Empty
            range.set(-1,-1,-1,-1);
    }

    /**
     * Returns null outside the stored rows and columns instead of throwing.
     */
    public FormattedCell getCell(int nRow, int nCol) {
        if (nRow < m_rows.getSize()) {
            CellColumn row = m_rows.get(nRow);
            if (row != null && nCol < row.getSize()) {
                return row.m_cells[nCol];
            }
        }
        return null;
    }

    public void getCellText(int nRow, int nCol, boolean bFormulaSyntax, CharBuffer buf) {
        // Lotus evaluation is turned off while the text is built and restored afterwards.
        boolean bLotus = m_bLotusEvaluation;
        m_bLotusEvaluation = false;
        FormattedCell cell = getCell(nRow, nCol);
        buf.clear();
        if (cell != null) {
            CellStyle pFmt = cell.m_format;
            // Hidden contents are shown only when the sheet is not protected.
            if (!pFmt.m_bHidden || !isProtected()) {
                if (cell.isFormula()) {
                    buf.append((char) '=');
                    buf.append(unparse(cell, nRow, nCol, m_book.getGroup().getBasicLocaleInfo()));
                    if (bFormulaSyntax && cell.isArrayFormula()) {
                        // An array formula comes back as {=...}, with the braces outside the '='.
                        buf.insert((char) '{', 0);
                        buf.append((char) '}');
                    }
                }
                else if (cell.isText()) {
                    if (pFmt.isCopyFlag())
                        buf.append((char) '\'');
                    buf.append(cell.m_text);
                }
                else {
                    if (cell.isNumber()) {
                        FormatFlag fmt = pFmt.m_valueFormat;
                        if (fmt.isDateOrTime())
                        {   FormattedNumberBuffer str=new FormattedNumberBuffer();
                            // Years use four digits. The date part uses format 14 and the time
                            // part uses the locale time format, joined by a space when both are
                            // present.
                            str.setAllYearsYYYY();
                            if (DateTimeUtil.hasDisplayableDateComponent(cell.m_nNumber)) {
                                FormatFlag format=m_book.getValueFormat(14);
                                format.format(getGroup(), cell, str);
                                buf.append(str);
                            }
                            if (fmt.isTime() || DateTimeUtil.hasValidTimeComponent(cell.m_nNumber)) {
                                FormatFlag format=m_book.getValueFormat(
                                        m_book.getGroup().getExtendedLocaleInfo().getPreferredTimeFormatIndex(true));
                                format.format(getGroup(), cell, str);
                                if(buf.getLength()!=0) buf.append(' ');
                                buf.append(str);
                            }
                        } else if (fmt.getType() == 5) {
                            // For example, 0.25 gives 25%.
                            getGroup().append(cell.m_nNumber * 100.0,buf,getGroup().getBasicLocaleInfo().m_ctDecimalSeparator);
                            buf.append((char)'%' );
                        }

                    }
                    // Numbers in other formats, and anything that produced no text above, fall
                    // back to the cell's own text.
                    if (buf.getLength() == 0)
                        cell.getText(buf, getGroup());
                }
            }
        }
        m_bLotusEvaluation = bLotus;
    }

    /* returns the text from a range of cells as tab delimited text ready to be placed on
     * clipboard
     */
    public String getClipText(int startRow, int startCol, int endRow, int endCol,
                              boolean bComma)
    {   CharBuffer buffer = new CharBuffer(256);
        // Errors while writing are ignored, and whatever was written is returned.
        try
        {   writeTabbedText(startRow, startCol, endRow, endCol, bComma, null, buffer, (short)1200);
        } catch (Exception e) {

        }
        // A single-row copy loses its trailing line break.
        if (startRow==endRow && buffer.length() > 0
                && buffer.charAt(buffer.length() - 1) == '\n')
            buffer.deleteLastChar();

        return buffer.toString();

    }

    public AutoFilterRange getDataFilter() {
        return (AutoFilterRange)dataFilterHolder.getObject(); }

    public boolean hasDataFilter() {
        return dataFilterHolder.hasObject(); }


    /* gets the formatted text of the cell content into a buffer (buf)
     */
    public void getFormattedText(int nRow, int nCol, boolean bEvaluate, FormattedNumberBuffer buf) {
        buf.clear();
        FormattedCell cell = getCell(nRow, nCol);
        if (cell != null) {
            if (bEvaluate && cell.isFormula())
                m_book.checkRecalc(true);

            cell.getFormattedText(buf, getGroup());

        }
    }

    /* returns formula associated with the cell ("" if not a formula)
     */
    public String getFormula(int nRow, int nCol, CalcContext calcContext)
    {
        FormattedCell cell = getCell(nRow, nCol);
        if (cell != null && cell.isFormula())
            return unparse(cell, nRow, nCol,calcContext).toString();

        return "";
    }


    /* Gets the size of the space reserved for the row headers.
     */
    public int getHeaderHeight() {
        return m_rowInfo.getHeaderSize();
    }
    public int getHeaderWidth() {
        return m_colInfo.getHeaderSize();

    }

    /* returns the link text of the hyperlink of a cell
     */
    public String getHyperlinkText(int nRow, int nCol) throws LocalizedException {
        FormattedCell cell = getCell(nRow, nCol);
        // A hyperlink formula is evaluated for its text. Otherwise exactly one hyperlink must
        // cover the cell, or throwF1BadArgument is called.
        if (cell != null && cell.isFormula()) {
            Formula formula = cell.getFormula();
            if (formula != null && formula.isHyperlink()) {
                CellValue cv = m_book.getCalcEngine().evaluate(
                        formula, this, nRow, nCol, false, true);
                CharBuffer buffer = new CharBuffer();
                cv.getText(buffer);
                return buffer.toString();
            }
        }
        HyperlinkSet hyperlinks = getHyperlinks(nRow, nCol, nRow, nCol);

        if (hyperlinks != null && hyperlinks.getHyperlinkCount() == 1)
            return hyperlinks.getHyperlink(0).getQualifiedLink();
        else
            throwF1BadArgument();
        return null;
    }

    /* returns the tooltip text associated with the hyperlink of a cell
     */
    public String getHyperlinkToolTipText(int nRow, int nCol) throws LocalizedException {
        FormattedCell cell = getCell(nRow, nCol);
        if (cell != null && cell.isFormula()) {
            Formula formula = cell.getFormula();
            if (formula != null && formula.isHyperlink()) {
                CellValue cv = m_book.getCalcEngine().evaluate(formula, this, nRow, nCol, false, true);
                CharBuffer buffer = new CharBuffer();
                cv.getText(buffer);
                return buffer.toString();
            }
        }
        HyperlinkSet hyperlinks = getHyperlinks(nRow, nCol, nRow, nCol);
        if (hyperlinks != null && hyperlinks.getHyperlinkCount() == 1)
            return hyperlinks.getHyperlink(0).getToolTipText();

        else
            throwF1BadArgument();
        return null;
    }

    /* returns the type of the hyperlink of a cell, -1 for a hyperlink formula
     */
    public int getHyperlinkType(int nRow, int nCol) throws LocalizedException {
        FormattedCell cell = getCell(nRow, nCol);

        if (cell != null && cell.isFormula()) {
            Formula formula = cell.getFormula();
            // -1 marks a hyperlink formula rather than a stored hyperlink.
            if (formula != null && formula.isHyperlink())
                return -1;
        }
        HyperlinkSet hyperlinks = getHyperlinks(nRow, nCol, nRow, nCol);

        if (hyperlinks != null && hyperlinks.getHyperlinkCount() == 1)
            return hyperlinks.getHyperlink(0).getQualifiedType();
        else
            throwF1BadArgument();
        return -1;
    }


    public void getLock() {
        m_book.getLock();

    }

    /* converts (if possible) the current cell content to a logical value
     */
    public boolean getLogical(int nRow, int nCol, boolean bEvaluate) {
        FormattedCell cell = getCell(nRow, nCol);
        boolean bRet = false;
        if (cell != null) {
            if (bEvaluate && cell.isFormula())
                m_book.checkRecalc(true);

            bRet = cell.getLogical(getGroup());
        }
        return bRet;
    }


    public final int getRowCount() {
        return m_rows.getSize();

    }

    /* converts (if possible) the current cell content to a number
     */
    public double getNumber(int nRow, int nCol, boolean bEvaluate) {
        FormattedCell cell = getCell(nRow, nCol);
        if (cell != null) {
            if (bEvaluate && cell.isFormula())
                m_book.checkRecalc(true);
            return cell.getNumber(getGroup());

        }
        // A missing cell reads as 0.0.
        return 0.0;
    }


    /* defines the built-in name with the given number for this sheet
     */
    public void setDefinedNameForFilter(int cName, Formula formula)
        throws LocalizedException {

        m_book.setDefinedName(this,formula, DefinedName.getBuiltinName(cName),false,cName == 13);

    }

    public void setDefinedNameForFilter(int cName, String formula)
        throws LocalizedException {

        // Parsed with row 0, column 0 as the origin cell.
        Formula f = m_book.getCalcEngine().parse(
                formula, m_book, this, 0, 0, 1085440, null, getGroup().getBasicLocaleInfo(536870912));
        setDefinedNameForFilter(cName, f);
    }


    private void computeBuiltinRegion(RegionList regions, int nSet) {
        DefinedName def = m_book.findBestDefinedName(DefinedName.getBuiltinName(nSet),this);
        // A missing name clears regions, so callers see zero areas.
        if(def!=null)
            def.computeRegion(this,regions);
        else
            regions.clear();
    }


    public void getCriteriaRegion(RegionList regions){
        computeBuiltinRegion(regions, 5);
    }


    public void getExtractRegion(RegionList regions)
    {   computeBuiltinRegion(regions, 3);

    }

    public void getDatabaseRegion(RegionList regions){
        computeBuiltinRegion(regions, 13);

    }

    public PrintSetup getPrintInfo() {
        return layout;

    }

    public void getPrintRegion(RegionList regions)
    {   getPrintRegionFromName(regions);

        // Without a print area name, the used range is printed from the top-left cell. For
        // example, data in rows 2..9, columns 1..3 and a shape ending at row 19, column 5 give
        // rows 0..19, columns 0..5.
        if(regions.getAreaCount()==0) {//default
            CellRange2 acitveRange = new CellRange2();
            getActiveRange(acitveRange);
            CellRange2 drawingRange = new CellRange2();
            if(hasDrawing()) {
                ShapeSheet drawingSheet=getDrawingImpl();
                for (int i=0;i<drawingSheet.getShapeCount();i++) {
                    ObjectAnchor anchor=(ObjectAnchor)drawingSheet.getShapeImpl(i).
                            getClientAnchorReadOnly();
                    // Only each shape's bottom-right corner matters, since the region is later
                    // started at 0,0.
                    if (anchor.getRow2() > drawingRange.getRow2())
                        drawingRange.setRow2(anchor.getRow2());
                    if (anchor.getCol2() > drawingRange.getCol2())
                        drawingRange.setCol2(anchor.getCol2());
                }
            }
            if(!drawingRange.isInvalid()) {
                if (acitveRange.isInvalid())
                   acitveRange.copy(drawingRange);
                else {
                    if (drawingRange.getRow2() > acitveRange.getRow2())
                        acitveRange.setRow2(drawingRange.getRow2());
                    if (drawingRange.getCol2() > acitveRange.getCol2())
                        acitveRange.setCol2(drawingRange.getCol2());
                }
            }
            if (!acitveRange.isInvalid())
            {   acitveRange.setCol1(0);
                acitveRange.setRow1(0);

                regions.add(acitveRange);
            }
        }

    }

    public void getPrintRegionFromName(RegionList regions)
    {   DefinedName def = m_book.findBestDefinedName(DefinedName.getBuiltinName(6),this);
        if(def!=null)
            def.computeRegion(this,regions);
        else
            regions.clear();

    }

    public void getPrintTitles(RegionList regions)
    {   DefinedName def = m_book.findBestDefinedName(DefinedName.getBuiltinName(7),this);

        if(def!=null)
            def.computeRegion(this,regions);
        else
            regions.clear();
    }


    public final CellColumn getRow(int nRow) {
        // null beyond the last stored row.
        return nRow >= m_rows.getSize() ? null : m_rows.get(nRow);

    }
    public final int getRow1() {
        return m_rows.getFirst();
    }
    public final int getRow2() {
        // -1 when the sheet has no rows.
        return m_rows.getSize() - 1;
    }

    public SheetViewInfo getHeadlessSheetViewInfo()
    {   return sheetViewInfos.first();}

    public void getText(int nRow, int nCol, boolean bEvaluate, CharBuffer buf) {
        buf.clear();
        FormattedCell cell = getCell(nRow, nCol);
        if (cell != null) {
            if (bEvaluate && cell.isFormula())
                m_book.checkRecalc(true);
            cell.getText(buf, getGroup());
        }
    }

    public CellStyle getTmpFormat(int nRow, int nCol, int iIdx) {
        CellStyle rowFmt = m_rowInfo.getInfo(nRow).getFormat();
        CellStyle colFmt = m_colInfo.getInfo(nCol).getFormat();
        CellStyle pFmt;

        // The column style wins when it is not the default. A distinct non-default row style is
        // merged on top of it in a cached copy.
        if (colFmt != m_book.getDefaultFormat()) {
            pFmt = colFmt;
            if (rowFmt != m_book.getDefaultFormat() && rowFmt != colFmt) {
                /*
                 * Cache the merged column and row style, reused while both
                 * source styles stay the same.
                 */
                CellStyle tmpFmt = formats[iIdx];
                // Slot iIdx is rebuilt only when either source style changes. The returned object
                // is shared scratch that the next call with the same iIdx and other styles
                // overwrites, so callers must not keep it.
                if (cachedFormats[iIdx] != pFmt || cacheSourceFormats[iIdx] != rowFmt) {
                    cachedFormats[iIdx] = pFmt;
                    tmpFmt.copy(pFmt, m_book.getNullCopyInfo());
                    cacheSourceFormats[iIdx] = rowFmt;
                    tmpFmt.mergeFrom(rowFmt);
                    // Cleared so the scratch copy does not carry these flags over from the column
                    // style.
                    tmpFmt.usedFlag = false;
                    tmpFmt.indexFlag = false;
                }
                pFmt = tmpFmt;
            }
        } else {
            pFmt = rowFmt;
        }

        return pFmt;
    }


    /* returns a copy of the style with the first matching conditional format
     * applied, or the given style if no conditional format matches
     */
    CellStyle applyConditionalFormats(
            FormattedCell cell, int nRow, int nCol, CellStyle pStyle) {
        CellStyle result = pStyle;
        int nFormats = getConditionalFormatInfoCount();

        // Walks the infos from last to first. Within one info, the first matching rule wins.
        for (; nFormats-- > 0; ) {
            ChartHost iter = m_conditionalFormatInfos.getItem(nFormats);

            if (!iter.mayContain(nRow, nCol))
                continue;
            int cAreas = iter.getAreaCount();
            for (; cAreas-- > 0; ) {
                if (iter.getArea(cAreas).contains(nRow, nCol))
                    break;
            }
            // cAreas is -1 only when no area of this info contains the cell.
            if (cAreas < 0) continue;//.....next
            int cRules = iter.getConditionalFormatCount();
            for (int nRange = 0, n = cRules; nRange < n; ++nRange) {
                ConditionalFormat rule = iter.getConditionalFormat(nRange);
                if (rule.evaluate(cell, nRow, nCol)) {
                    try {
                        result = (CellStyle) pStyle.clone(m_book.getNullCopyInfo());
                        rule.applyFormat(result);
                        return result;
                    } catch (Throwable e) {
                        break;
                    }
                }
            }
        }
        // With no match, the caller's own style is returned, not a copy.
        return result;
    }


    public final CellColumn getUncheckedRow(int nRow) {
        // No size check; the caller must pass a stored row.
        return m_rows.get(nRow);
    }

    /* copies the value of the cell into v, or empties v if there is no cell
     */
    public void getValue(int nRow, int nCol, ValueHolder v) {
        if (nRow < m_rows.getSize()) {//check if valid
            CellColumn rowInfo = m_rows.get(nRow);
            if (rowInfo != null) {//check if valid
                FormattedCell cell = rowInfo.getCell(nCol);
                if (cell != null) {//check if valid
                    v.copy(cell);
                    return;
                }
            }
        }
        // A missing row or cell leaves v empty.
        v.setEmpty();
    }


    /* gets the value format type for a cell
     */
    public short getValueFormatType(int nRow, int nCol)
    {
        CellStyle pFmt;

        FormattedCell cell = getCell(nRow, nCol);
        // An existing cell uses its own style. Otherwise the column style applies when it is
        // non-default and has m_bUseFormat set; in every other case the row style applies.
        if (cell != null) {
            pFmt = cell.m_format;
        } else {
            CellStyle colFmt = m_colInfo.getInfo(nCol).getFormat();

            if (colFmt != m_book.getDefaultFormat()) {
                pFmt = colFmt;
                if (!colFmt.m_bUseFormat)
                    pFmt = m_rowInfo.getInfo(nRow).getFormat();
            } else
                pFmt = m_rowInfo.getInfo(nRow).getFormat();
        }

        return pFmt.m_valueFormat.getType();

    }


}
