package sheet;

import app.binary.CopyableObject2;
import app.binary.EntrySet;
import app.binary.FormatFlag;
import app.binary.FormatGroup;
import app.binary.LocaleUtil;
import app.binary.LocalizedException;
import app.binary.LockGroup;
import app.drawing.ShapeImpl;
import app.drawing.ShapeSheet;
import resource.CharSource;

public class Worksheet extends CopyableObject2 implements Worksheet2, ObjectMarker {

  CellStyle[] cellStyles;

  private FormattedCell replacedCell;

  short[] indexHolder = new short[1];

  private CellRange2 copyDestRange = new CellRange2();

  private CellRange2 copySourceRange = new CellRange2();

  private _Move pendingMove;

  Worksheet linkedSheet;

  int linkedIndex;

  int posPixels;

  private int posTwips;

  int rowMark;

  int colMark;

  public final Book m_book;

  int colCount;

  int flags;

  CellData2 scratchCellData;

  int sheetIndex;

  boolean copyInProgress;

  int printOrder;

  boolean dirtyFlag;

  short sheetIndex2;

  private int anchorLevel = 255;

  short protectLevel;

  String pendingCodeName;

  TextTable rowTexts = new TextTable();

  TextTable colGroups = new TextTable();

  String codeName;

  String sheetName;

  public RowColumnList m_rowInfo;

  public RowColumnList m_colInfo;

  public CellColumn.Array m_rows = new CellColumn.Array();

  private final FormattedCell.Factory defaultCellFactory = new FormattedCell.Factory();

  int cursorRow;

  public final ConditionalFormatInfo.Array m_conditionalFormatInfos = new ConditionalFormatInfo.Array();

  private EntrySet entries;

  SheetLayout layout;

  private boolean arrayFormulaFlag;

  CellStyle defaultCellFormat;

  CellStyle defaultRowFormat;

  CellStyle colHeaderStyle;

  void recalculate(final boolean recalcAll, final boolean forceRecalc,
                   final boolean forceNotify, final short dirtyFlag)
          throws InterruptedException {
    final LockGroup group = m_book.getGroup();
    if (group == null) {
      return;
    }
    final int rowCount = getRowCount();
    for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
      final CellColumn row = m_rows.get(rowIndex);
      if (row == null) {
        continue;
      }

      // Check for interrupt at the start of every non-empty row.
      if (forceNotify && group != null) {
        group.checkForInterrupt();
      }

      final int colCount = row.getColCount();
      final FormattedCell[] cells = row.m_cells;
      for (int colIndex = 0; colIndex < colCount; ++colIndex) {
        final FormattedCell cell = cells[colIndex];
        if (cell == null || !cell.isFormula()) {
          continue;
        }

        cell.visitFormula(recalcAll, forceRecalc);
      }
    }
    if (recalcAll) {
      if (hasDrawing()) {
        final ShapeSheet drawing = getDrawingImpl();
        for (int i = 0; i < drawing.getShapeCount(); ++i) {
          final ShapeImpl shape = drawing.getShapeImpl(i);
          if (shape.m_cd != null) {
            ((ShapeAnchor) shape.m_cd).markFormulasUsed(dirtyFlag);
          }
        }
      }
      int cfCount = getConditionalFormatInfoCount();
      // Conditional formats are recalculated from the last index down to 0.
      while (cfCount-- > 0) {
        getConditionalFormatInfo(cfCount).recalculate();
      }
    }
  }


  public void setUsed() {
    final RangeIterator iter = new RangeIterator(this);
    for (boolean inRange = iter.getFirst(); inRange; inRange = iter.getNext()) {
      iter.m_cell.setUsed();
    }
    if (hasDrawing()) {
      final ShapeSheet drawingImpl = getDrawingImpl();
      for (int i = 0; i < drawingImpl.getShapeCount(); ++i) {
        ((ShapeAnchor) drawingImpl.getShapeImpl(i).m_cd).markFontsUsed();
      }
    }
    m_rowInfo.resetCursor();
    // The do/while handles the cursor's current entry before advancing, so the first entry is
    // always marked.
    do {
      m_rowInfo.cursor.getFormat().setUsed();
    } while (m_rowInfo.advanceCursor());
    m_colInfo.resetCursor();
    do {
      m_colInfo.cursor.getFormat().setUsed();
    } while (m_colInfo.advanceCursor());
    defaultCellFormat.setUsed();
    defaultRowFormat.setUsed();
    colHeaderStyle.setUsed();

    // Pivot ranges
    for (int r = 0; r < getPivotRangeCount(); r++) {
      getPivotRangeImpl(r).setUsed();
    }
  }

  void initRowColDefaults() {
    m_rowInfo.initDefaults(1073741823, 255, 255, true);
    m_colInfo.initDefaults(32767, 2342, 1600, false);
    extendDirtyRange(0, 1073741823);
  }

  void initialize(final boolean b) {
    final SheetView2 view = getHeadlessSheetViewInfo();
    initRowColDefaults();
    cursorRow = 0;
    protectLevel = 0;
    copyInProgress = false;
    printOrder = 17408;
    dirtyFlag = false;
    arrayFormulaFlag = false;
    sheetIndex2 = 0;
    // The defaults stay null unless b requests ensureDefaultFormats below.
    colHeaderStyle = (defaultRowFormat = (defaultCellFormat = null));
    view.init();
    layout.init(LocaleUtil.getBasicLocaleInfo(m_book.getGroup()));
    sheetName = getNextAvailableSheetName(false, true);
    setCodeName2(getNextAvailableSheetName(false, false), true, false);
    for (int i = 0; i < 4; ++i) {
      // Each of the four selections that has no area starts at cell 0,0.
      if (view.getSelection(i).getAreaCount() == 0) {
        view.getSelection(i).setSelection(0, 0);
      }
    }

    // Add default formats if required.
    if (b) {
      ensureDefaultFormats();
    }
  }

  public void initChartSheet() {
    setSheetType((short) 1);
    getHeadlessSheetViewInfo().resetView();
  }

  private void clearSheet(final boolean includeContent) {
    super.clear();
    // Without includeContent, only the base state is cleared.
    if (includeContent) {
      pendingCodeName = null;
      m_rowInfo.clear();
      m_colInfo.clear();
      initRowColDefaults();
      getHeadlessSheetViewInfo().clear();
      rowTexts.clear();
      colGroups.clear();
      layout.clear();
      sheetName = "";
      codeName = "";
      entries.clear();
    }
  }

  void setRow(final int rowIndex, final CellColumn cellColumn) {
    m_rows.setObject(rowIndex, cellColumn);
  }

  void setCell(final int row, final int col, final FormattedCell formattedCell) {
    m_rows.get(row).m_cells[col] = formattedCell;
  }

  void clearRows() {
    int size = m_rows.getSize();
    for (int row = 0; row < size; ++row) {
      CellColumn cellColumn = m_rows.get(row);
      if (cellColumn != null && cellColumn.m_cells != null) {
        // Every slot is nulled before the array is dropped.
        for (int col = 0; col < cellColumn.m_cells.length; col++) {
          cellColumn.m_cells[col] = null;
        }
        cellColumn.m_cells = null;
      }
    }
    m_rows.clear();
  }

  void ensureRowSize(final int row) {
    // Grows the list to row + 1 entries and never shrinks it.
    if (row >= m_rows.getSize()) {
      m_rows.setSize(row + 1, true);
    }
  }

  void ensureRowSizeFlagged(final int row, final boolean flag) {
    if (row >= m_rows.getSize()) {
      m_rows.setSize(row + 1, flag);
    }
  }

  void raiseAnchorLevel(final int level) {
    // The level only ever rises from its start of 255.
    if (level > anchorLevel) {
      anchorLevel = level;
    }
  }

  boolean isCodeNameEqual(final String s) {
    return getBook().getGroup().equalsIgnoreCase(codeName, s);
  }

  boolean isSheetNameEqual(final String s) {
    return getBook().getGroup().equalsIgnoreCase(sheetName, s);
  }

  void setCodeName2(final String codeName, final boolean b, final boolean b2) {
    // Compares while allowing null on either side. An equal name changes nothing and sends no
    // notification.
    if ((this.codeName == null) != (codeName == null) || (codeName != null && !codeName.equals(this.codeName))) {
      this.codeName = codeName;
      if (b) {
        m_book.modified(false);
        if (sheetIndex >= 0) {
          // Notification is sent only when the sheet has a non-negative sheetIndex.
          m_book.notifyModified(4, 32, sheetIndex, 1073741823, 32767, sheetIndex, -2, -2);
        }
        if (b2) {
          checkCodeName();
          recalc2();
        }
      }
    }
  }

  void ensureDefaultFormats() {
    // The cell, row and column-header defaults all share one format registered in the book's
    // format table. It is created only once.
    if (defaultCellFormat == null) {
      final CellStyle cellStyle = new CellStyle();
      cellStyle.setProperties(m_book.getFont(0), m_book.getDefaultValueFormat(), m_book.getDefaultValidationRule(), false, false, false, false, 4095, null, (short) 2, 0, false, (short) 1, (short) 0, false, (short) 0, false, true, false, false, true, false, 0, 14, 0, false);
      final CellStyle format = m_book.getFormat(m_book.m_formats.makeNewIndex(cellStyle));
      colHeaderStyle = (defaultRowFormat = (defaultCellFormat = format));
    }
  }

  CellStyle mergeFormats(final CellStyle cellStyle, final CellStyle cellStyle2) {
    // Called as mergeFormats(rowFormat, colFormat). A default on either side, or the same style
    // twice, needs no new format. Otherwise a clone of the column format with the row format
    // merged in is registered in the book.
    if (cellStyle2 == m_book.getDefaultFormat()) {
      return cellStyle;
    }
    if (cellStyle == m_book.getDefaultFormat() || cellStyle == cellStyle2) {
      return cellStyle2;
    }
    final CellStyle clone = (CellStyle) cellStyle2.clone(m_book.getNullCopyInfo());
    clone.mergeFrom(cellStyle);
    return m_book.newFormat(clone);
  }

  CellStyle resolveCellFormat(final int row, final int col) {
    return mergeFormats(m_rowInfo.getInfo(row).getFormat(), m_colInfo.getInfo(col).getFormat());
  }

  public FormattedCell newCell(final int row, final int col, final boolean replaceCell, final boolean inheritFormat,
                               final boolean update) {
    return newCell(row, col, replaceCell, inheritFormat, update, defaultCellFactory);
  }

  public FormattedCell newCalcCell(final int n, final int n2, final boolean b, final boolean b2, final boolean b3) {
    return newCell(n, n2, b, b2, b3, m_book.getCalcEngine().getCellFactory());
  }

  public FormattedCell newCell(final int row, final int col, final boolean replaceCell, final boolean inheritFormat,
                               final boolean update, final FormattedCell.Factory cellFactory) {
    final CellColumn CellColumn = initRow(row);

    // The existing cell, or null if there is none at this position.
    FormattedCell cell = CellColumn.getCell(col);
    final FormattedCell oldCell = cell;

    // Reset on every call, so replacedCell only describes the most recent newCell.
    this.replacedCell = null;
    final RecalcState relatedBooks = m_book.m_relatedBooks;
    // With no cell present, the book's cleared-cells count stands in for the cell's own change
    // count.
    final int change = (cell == null) ? relatedBooks.m_iCellsClearedChangeCount : cell.getLastChangeCount();
    if (change <= 1) {
      relatedBooks.setLookAtStableCells();
    }
    // When replaceCell is set, a cell that has a validation rule is always replaced. It is
    // remembered in replacedCell and its slot is set to null rather than cleared.
    if (cell != null && replaceCell && cell.hasValidationRule()) {
      this.replacedCell = cell;
      cell = null;
    }
    // A cell is also replaced when the factory cannot handle its type.
    if (cell == null || !cellFactory.isSupported(cell)) {
      // A replacement keeps the old cell's format. A brand-new cell takes the merged row and
      // column format when inheritFormat is set, and the book default otherwise.
      final CellStyle cellStyle = (oldCell == null) ? (inheritFormat ? resolveCellFormat(row, col) : m_book.getDefaultFormat()) : oldCell.getFormat();
      cell = cellFactory.createCell(this, cellStyle, row, col);
      if (oldCell != null) {
        if (this.replacedCell != null) {
          CellColumn.setCell(col, null);
        } else {
          CellColumn.clear(col);
        }
        recalc2();
      } else {
        // The row must hold position col before setCell can store into it.
        CellColumn.ensureSize(col);
      }
      CellColumn.setCell(col, cell);
    }

    // Update the CellChangeCount on the RecalcState object.
    cell.setLastChangeCount(relatedBooks.getNewChangeCount());

    // If required, update the rows covered by the cell.
    if (update) {
      updateCellRows(row, col, cell);
    }

    // Carry the followed-hyperlink state over from the previous cell.
    if (oldCell != null && oldCell.isHyperlinkFollowed()) {
      cell.setHyperlinkFollowed(true);
    }

    checkAnchors();
    return cell;
  }

  private void updateCellRows(final int n, final int n2, final FormattedCell formattedCell) {
    final int n3 = n;
    int n4 = n;
    // A merged cell updates every row down to the last row of its merged range.
    if (formattedCell.m_format.m_bMergeCells) {
      n4 = getMergedCell(n, n2).getRow2();
    }
    updateRows(n3, n4, false, true);
  }

  CellData2 obtainCellData() {
    // One scratch object is shared and cleared on every call. A returned object is reused by the
    // next call, so callers must not keep it.
    if (scratchCellData == null) {
      scratchCellData = new CellData2();
    }
    scratchCellData.clear();
    return scratchCellData;
  }

  void invalidateColumn(final int col, final boolean notify) {
    m_colInfo.setDefaultFormat(col);
    if (notify) {
      invalidateAll(false, false);
    }
  }

  void invalidateRow(final int row, final boolean notify) {
    m_rowInfo.setDefaultFormat(row);
    if (notify) {
      invalidateAll(false, false);
    }
  }


  public void setModified() {
    m_book.modified(false);
  }

  public void invalidateAll(final boolean b, final boolean b2) {
    invalidateWithNotify(b, b2, true);
  }

  void invalidateWithNotify(final boolean b, final boolean b2, final boolean b3) {
    if (b2) {
      extendDirtyRange(0, 1073741823);
    }
    if (b3) {
      m_book.modified(false);
    }
    int stateChange = 4;
    int other = 0;
    if (b) {
      // Requesting b adds 0x8 to the state change and 0x80 to the other mask.
      stateChange |= 0x8;
      other |= 0x80;
    }
    if (sheetIndex >= 0) {
      m_book.notifyModified(stateChange, other, sheetIndex, 1073741823, 32767, sheetIndex, -2, -2);
    }
  }

  /**
   * The parameters are the two ends of the dirty span, given in any order. The stored span only
   * grows: after resetDirtyRange, extendDirtyRange(5, 2) gives colCount 2 and flags 5.
   */
  void extendDirtyRange(int colCount, int flags) {
    if (colCount > flags) {
      final int tmp = colCount;
      colCount = flags;
      flags = tmp;
    }
    if (colCount < this.colCount) {
      this.colCount = colCount;
    }
    if (flags > this.flags) {
      this.flags = flags;
    }
  }

  void resetDirtyRange() {
    // This leaves an empty span (low above high), so the next extendDirtyRange sets both ends.
    colCount = 1073741823;
    flags = 0;
  }

  void recalcRange(final int n, final int n2) {
    m_book.getCalcEngine().recalc(this, n, n2);
  }

  void setColFormat(final int lowColIndex, final int highColIndex, final boolean outlineLevel, final int width,
                    final CellStyle cellStyle, final int align, final boolean selected, final boolean collapsed) throws LocalizedException {
    m_book.modified(false);
    m_colInfo.setRangeProperties(lowColIndex, highColIndex, outlineLevel, false, width, cellStyle, align, selected, collapsed);
  }

  public void setColWidth(final int lowColIndex, final int highColIndex, final int width, final boolean update) throws LocalizedException {
    // prepareFixups must run before the change and fixupAnchors after it, with updates suspended
    // in between. The same bracket is used by the other width, height and visibility setters.
    m_book.suspendUpdates();
    prepareFixups(false, true, 0, lowColIndex);
    m_colInfo.setRangeHidden(lowColIndex, highColIndex, width, update, false);
    invalidateAll(false, true);
    fixupAnchors(false, true, 0, lowColIndex);
    m_book.resumeUpdates();
  }

  public void setDefaultColWidth(final int width) throws ErrorTypes {
    prepareFixups(false, true, 0, 0);
    m_colInfo.setDefaultHidden(width, false);
    invalidateAll(false, true);
    fixupAnchors(false, true, 0, 0);
  }

  public void setColHidden(final int lowColIndex, final int highColIndex, final boolean hidden) throws LocalizedException {
    prepareFixups(false, true, 0, lowColIndex);
    m_colInfo.setRangeVisibility(lowColIndex, highColIndex, hidden);
    invalidateAll(false, true);
    fixupAnchors(false, true, 0, lowColIndex);
  }

  void setRowFormat(final int lowRowIndex, final int highRowIndex, final boolean outlineLevel, final boolean collapsed, final int n, final CellStyle cellStyle, final int n2, final boolean selected, final boolean b) throws LocalizedException {
    m_book.modified(false);
    m_rowInfo.setRangeProperties(lowRowIndex, highRowIndex, outlineLevel, collapsed, n, cellStyle, n2, selected, b);
  }

  public void setRowHeight(final int lowRowIndex, final int highRowIndex, final int height, final boolean collapsed, final boolean update) throws LocalizedException {
    m_book.suspendUpdates();
    prepareFixups(true, false, lowRowIndex, 0);
    m_rowInfo.setRangeHidden(lowRowIndex, highRowIndex, height, collapsed, update);
    invalidateAll(false, update);
    fixupAnchors(true, false, lowRowIndex, 0);
    m_book.resumeUpdates();
  }

  void adjustRowHeight(final int height, final boolean collapsed) throws ErrorTypes {
    prepareFixups(true, false, 0, 0);
    m_rowInfo.setDefaultHidden(height, collapsed);
    invalidateAll(false, collapsed);
    fixupAnchors(true, false, 0, 0);
  }

  public void setRowHidden(final int n, final int n2, final boolean b) throws LocalizedException {
    // Rows cannot be unhidden while a data filter is hiding data. setRowHiddenDirect bypasses this
    // check.
    if (!b && this.hasDataFilter() && getDataFilter().isHidingData()) {
      return;
    }
    setRowHiddenDirect(n, n2, b);
  }

  public void setRowHiddenDirect(final int n, final int n2, final boolean b) throws LocalizedException {
    prepareFixups(true, false, n, 0);
    m_rowInfo.setRangeVisibility(n, n2, b);
    // Only unhiding marks the whole dirty span.
    invalidateAll(false, !b);
    fixupAnchors(true, false, n, 0);
  }

  void updateRow(final int row, final boolean b, final boolean b2) {
    updateRows(row, row, b, b2);
  }

  private Formula formulaForCopy(final int row, final int col, final FormattedCell formattedCell, final CopyOptions copyOptions) {
    final Formula formulaObject = formattedCell.getFormula();
    // A formula that is not an array formula is simply cloned.
    if (!formulaObject.isArrayFormula()) {
      return formulaObject.clone(copyOptions);
    }
    final int arrayRow1 = formulaObject.getArrayRow1();
    final int arrayCol1 = formulaObject.getArrayCol1();
    final int arrayRow2 = formulaObject.getArrayRow2();
    final int arrayCol2 = formulaObject.getArrayCol2();
    // A target inside the array's own range on the same sheet keeps the shared formula object
    // rather than a clone.
    if (row >= arrayRow1 && row <= arrayRow2 && col >= arrayCol1 && col <= arrayCol2) {
      if (formattedCell.m_sheet == this) {
        return formulaObject;
      }
    }
    // The array's own range is clipped to the copy source. For example, array rows 2..5 with
    // source rows 3..10 give n = 3 and n2 = 5.
    final int n = (arrayRow1 < copySourceRange.getRow1()) ? copySourceRange.getRow1() : arrayRow1;
    final int n2 = (arrayRow2 > copySourceRange.getRow2()) ? copySourceRange.getRow2() : arrayRow2;
    final int n3 = (arrayCol1 < copySourceRange.getCol1()) ? copySourceRange.getCol1() : arrayCol1;
    final int n4 = (arrayCol2 > copySourceRange.getCol2()) ? copySourceRange.getCol2() : arrayCol2;
    final int row2 = formattedCell.getRow();
    final int col2 = formattedCell.getCol();
    // Only the top-left cell of the clipped area gets a new array formula. Its range is moved to
    // the destination and clipped to copyDestRange: source row 3 copied to row 20 covers rows
    // 20..22.
    if (row2 == n && col2 == n3) {
      final Formula clone = formulaObject.clone(copyOptions);
      int row3 = row;
      int col3 = col;
      int n5 = row + (n2 - n);
      int n6 = col + (n4 - n3);
      if (row3 < copyDestRange.getRow1()) {
        row3 = copyDestRange.getRow1();
      }
      if (n5 > copyDestRange.getRow2()) {
        n5 = copyDestRange.getRow2();
      }
      if (col3 < copyDestRange.getCol1()) {
        col3 = copyDestRange.getCol1();
      }
      if (n6 > copyDestRange.getCol2()) {
        n6 = copyDestRange.getCol2();
      }
      clone.setArrayRange(m_book.getCalcEngine(), row3, col3, n5, n6);
      return clone;
    }
    // Other cells of a copied array reuse the formula of the destination cell that corresponds to
    // the clipped anchor. That anchor must already have been copied, or no cell exists at that
    // position.
    final FormattedCell cell = getCell(row - (row2 - n), col - (col2 - n3));
    return cell.getFormula();
  }

  public void createNewValueCells(final int n, final int n2, final int n3, final int n4, final CellStyle cellStyle) {
    final int newChangeCount = m_book.m_relatedBooks.getNewChangeCount();
    ensureRowSize(n3);
    // Rows n..n3 and columns n2..n4 are inclusive. Only empty slots get a new cell, and all new
    // cells share one change count.
    for (int i = n; i <= n3; ++i) {
      final CellColumn initRow = initRow(i);
      initRow.growCells(n4);
      final FormattedCell[] cells = initRow.m_cells;
      for (int j = n2; j <= n4; ++j) {
        if (cells[j] == null) {
          (cells[j] = new FormattedCell(this, cellStyle)).setLastChangeCount(newChangeCount);
        }
      }
    }
  }

  void clearRow(final int n) {
    if (n > getRow2()) {
      return;
    }
    if (getRow(n) == null) {
      return;
    }
    setRow(n, null);
  }

  boolean hasDifferentFormat(final CellStyle cellStyle) {
    LineInfo head = m_colInfo.getHead();
    // The do/while reads the head before checking for null, so the column list must have at least
    // one entry.
    do {
      if (cellStyle != head.getFormat()) {
        return true;
      }
    } while ((head = head.next) != null);
    return false;
  }

  public void prepareForMove(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b, final boolean b2, final boolean b3, final boolean b4, final int n7) throws ErrorTypes {
    pendingMove = new _Move(n, n2, n3, n4, n5, n6, b, b2, b3, b4, n7);
  }

  public void cleanupMove() {
    // Does nothing when no move is pending.
    if (pendingMove != null) {
      pendingMove.releaseHits();
      pendingMove = null;
    }
  }

  public void move(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b, final boolean b2, final boolean b3, final boolean b4, final int n7) throws ProtectionErrors, ErrorTypes, SheetErrors {
    prepareForMove(n, n2, n3, n4, n5, n6, b, b2, b3, b4, n7);
    finishMove();
  }

  public void finishMove() throws ProtectionErrors, ErrorTypes, SheetErrors {
    // prepareForMove must have run first. If applyMove throws, the move stays pending until
    // cleanupMove is called.
    pendingMove.applyMove();
    cleanupMove();
  }

  void addConditionalFormats(final ConditionalFormat[] array, final CellRange3[] array2) {
    if (array == null || array.length == 0 || array2 == null) {
      return;
    }
    ConditionalFormatInfo conditionalFormatInfo = null;
    final int conditionalFormatInfoCount = getConditionalFormatInfoCount();
    for (int i = 0; i < conditionalFormatInfoCount; ++i) {
      final ConditionalFormatInfo conditionalFormatInfo2 = getConditionalFormatInfo(i);
      // An existing entry with equal formats is reused; only otherwise is a new one created. The
      // regions are added in both cases.
      if (conditionalFormatInfo2.equals(array)) {
        conditionalFormatInfo = conditionalFormatInfo2;
        break;
      }
    }
    if (conditionalFormatInfo == null) {
      conditionalFormatInfo = ConditionalFormatInfo.create(this);
      for (int j = 0; j < array.length; ++j) {
        conditionalFormatInfo.add(array[j]);
      }
      m_conditionalFormatInfos.add(conditionalFormatInfo);
    }
    final RegionList list = new RegionList();
    for (int k = 0; k < array2.length; ++k) {
      list.add(array2[k]);
    }
    conditionalFormatInfo.addRegions(list);
  }


  void loadText(final CellRange range, final CharSource charSource, final boolean b, final boolean b2) throws Exception {
    // First pass: count the lines and the largest number of tab-separated fields.
    charSource.restart();
    // First pass. n counts lines and n2 the most tab-separated fields on any line. For "a\tb\r\nc"
    // that is n = 2 and n2 = 2. A CRLF pair counts as one break, a blank line still counts as a
    // row, and a final newline before '\0' adds no row.
    int n = 0;
    int n2 = 1;
    char n5 = charSource.getNextChar();
    while (true) {
      if (n5 != '\0') {
        ++n;
        int n4 = 1;
        while (n5 != '\r' && n5 != '\n') {
          if (n5 == '\t') {
            ++n4;
          }
          if ((n5 = charSource.getNextChar()) == '\0') {
            break;
          }
        }
        if (n4 > n2) {
          n2 = n4;
        }
        if (n5 == '\r' || n5 == '\n') {
          final char n6 = n5;
          n5 = charSource.getNextChar();
          if (n6 == '\r' && n5 == '\n') {
            n5 = charSource.getNextChar();
          }
          continue;
        }
      }
      break;
    }
    // With no lines, n is 0 and row2 becomes row1 - 1, so the caller gets back an empty range
    // before the early return.
    range.setRow2(range.getRow1() + n - 1);
    range.setCol2(range.getCol1() + n2 - 1);
    if (n == 0) {
      return;
    }
    // Checked against the same row and column limits used for whole-sheet ranges elsewhere in this
    // class; text that would run past them is rejected before anything is cleared.
    if (range.getRow2() > 1073741823 || range.getCol2() > 32767) {
      throwF1Exception((short) 28);
    }
    final char[] array = new char[32768];
    final short[] array2 = new short[1];
    // The whole target range is cleared first. Empty fields therefore leave blank cells, because
    // no cell is created for them at line 722.
    clear(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), false, (short) 7, b2 ? (short) 7 : (short) 6, b);
    boolean completed = false;
    final FormatGroup stringParser = getGroup().getStringParser();
    final Book m_book = this.m_book;
    final int newChangeCount = m_book.m_relatedBooks.getNewChangeCount();
    try {
      charSource.restart();
      ensureRowSize(range.getRow2());
      int n7 = range.getRow1();
      char nextChar = charSource.getNextChar();
      while (nextChar != '\0') {
        final CellColumn initRow = initRow(n7);
        int i = range.getCol1();
        while (nextChar != '\0' && nextChar != '\r' && nextChar != '\n') {
          int n8 = 0;
          while (nextChar != '\r' && nextChar != '\n' && nextChar != '\t') {
            // Once n8 reaches 32767 the field is refused, so a field holds at most 32767
            // characters and always fits the 32768-char buffer.
            if (n8 == 32767) {
              this.throwF1Exception((short) 25);
            }
            array[n8++] = nextChar;
            if ((nextChar = charSource.getNextChar()) == '\0') {
              break;
            }
          }
          if (n8 != 0) {
            stringParser.init(array, 0, n8);
            // -1 means no value format was chosen. stringToNumber fills this slot only when b is
            // false.
            array2[0] = -1;
            FormattedCell formattedCell;
            // When b2 is set, cells are built directly from the merged row and column format,
            // bypassing newCell and its replace and anchor handling.
            if (b2) {
              initRow.ensureSize(range.getCol2());
              formattedCell = new FormattedCell(this, resolveCellFormat(n7, i));
              formattedCell.setLastChangeCount(newChangeCount);
              // A value format of type 8 keeps the text as a string. Otherwise the text is stored
              // as a number when it parses, and as a string when it does not.
              if (formattedCell.m_format.m_valueFormat.getType() == 8 || !formattedCell.stringToNumber(m_book.parserPool, stringParser, b ? null : array2)) {
                formattedCell.setValue(stringParser);
              }
              initRow.setCell(i, formattedCell);
            } else {
              formattedCell = newCell(n7, i, false, true, false);
              if (formattedCell.m_format.m_valueFormat.getType() == 8 || !formattedCell.stringToNumber(m_book.parserPool, stringParser, b ? null : array2)) {
                formattedCell.setValue(stringParser);
              }
            }
            // A number parsed in a format other than the cell's own gets that format applied to
            // the cell.
            if (!b && array2[0] >= 0) {
              final FormatFlag valueFormat = m_book.getValueFormat(array2[0]);
              if (valueFormat != formattedCell.m_format.m_valueFormat) {
                setValFormat(new CellRange2(n7, i), valueFormat);
              }
            }
          }
          // A tab moves to the next column even after an empty field, so "\t\tx" puts x two
          // columns to the right of col1.
          if (nextChar == '\t') {
            ++i;
            nextChar = charSource.getNextChar();
          }
        }
        m_rows.shrink(n7);
        // Any character other than a line break here is '\0', which ends the input.
        if (nextChar != '\r' && nextChar != '\n') {
          break;
        }
        final char n9 = nextChar;
        nextChar = charSource.getNextChar();
        if (n9 == '\r' && nextChar == '\n') {
          nextChar = charSource.getNextChar();
        }
        ++n7;
      }
      completed = true;
    } finally {
      // The parser always goes back to the pool. Pending changes are discarded only when the fill
      // did not complete.
      m_book.parserPool.release(stringParser);
      if (!completed) {
        m_book.discardPending();
      }
    }
    super.shrink();
  }

  public final LockGroup getGroup() {
    return m_book.getGroup();
  }

  void shrinkRows(int n, int n2) {
    if (n2 > getRow2()) {
      n2 = getRow2();
    }
    while (n <= n2) {
      m_rows.shrink(n++);
    }
    super.shrink();
  }
}
