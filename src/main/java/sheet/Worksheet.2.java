package sheet;

import app.binary.CalcContext;
import app.binary.CellMatrix;
import app.binary.CellValue;
import app.binary.CharBuffer;
import binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyStrategy;
import app.binary.CopyableContainer;
import app.binary.CopyableObject2;
import app.binary.EncryptionException;
import app.binary.LazyObjectHolder;
import app.binary.LocalizedException;
import app.binary.SparseArray;
import app.drawing.DrawingGroup;
import paint.RangeIndex;

public class Worksheet extends CopyableObject2 implements Worksheet2, ObjectMarker
{
	private _Clear COPY_SUBSET;
	private _CopyRange copyRange;
	CellStyle[] formats;
	CellStyle[] tmpFormats;
	CellStyle[] abs;
	CellRange searchRange;
	boolean add;
	int[] addAutoShape;
	int addHyperlink;
	private CellRange arraycopy = new CellRange();
	private CellRange assign = new CellRange();
	private _Move beginIteration;
	Worksheet borrowed;
	int borrowedFinal;
	int calcRCFromLPosPixels;
	int sheetState;
	public final Book m_book;
	int colCount;
	int flags;
	CellData2 cancel;
	int sheetIndex;
	public boolean m_bLotusEvaluation;
	boolean copyInProgress;
	int printOrder;
	boolean dirtyFlag;
	short protectLevel;
	private int checkAnchors = 255;
	short hiddenState;
	public short m_eSheetType;
	String checkCodeName;
	StringTable rowTexts = new StringTable();
	StringTable colGroups = new StringTable();
	String sheetName;
	String codeName;
	public RowColumnList m_rowInfo;
	public RowColumnList m_colInfo;
	public CellColumn.Array m_rows = new CellColumn.Array();
	int cursorRow;
	public final ConditionalFormatInfo.Array m_conditionalFormatInfos = new ConditionalFormatInfo.Array();
	private LazyObjectHolder checkEditCut;
	private SparseArray checkForInterrupt;
	private SparseArray checkInvalidSheetName;
	private SparseArray checkLocked;
	PrintSetup layout;
	private LazyObjectHolder checkMultiSheetCellEdit;
	private boolean checkNewArrayFormula;
	private final SheetViewInfoCollection checkPartialChange;
	CellStyle defaultCellFormat;
	CellStyle defaultRowFormat;
	CellStyle colHeaderStyle;
	CellFormat checkRecalc;
	public final SparseArray m_shapes;
	public final HitUtil m_anchors;
	public final HitUtil m_anchorsEx;

	public void setRowOutlineCollapsed(int row, boolean a_collapsed)
			throws LocalizedException
	{
		// A call that matches the current collapsed state leaves the outline untouched.
		if (getRowInfo(row).isCollapsed() != a_collapsed)
			m_rowInfo.toggleOutline(row, a_collapsed);
	}

	public void setRowText(int row, String rowText) throws LocalizedException
	{
		rowTexts.setString(row, rowText);
		// A null text clears the row's entry, and the table is then allowed to shrink.
		if (rowText == null)
			rowTexts.shrink();
		calcRCFromLPosPixels(row, true, false);
	}

	public static void checkInvalidSheetName(String name)
			throws SheetErrorTypes
	{
		// A null name passes unchecked. A valid name has 1 to 31 characters, contains none of : \
		// / ? * [ ], and has no apostrophe at either end.
		if ((name != null)
				&& (
				(name.length() < 1)
						|| (name.length() > 31)
						|| (name.indexOf(':') >= 0)
						|| (name.indexOf('\\') >= 0)
						|| (name.indexOf('/') >= 0)
						|| (name.indexOf('?') >= 0)
						|| (name.indexOf('*') >= 0)
						|| (name.indexOf('[') >= 0)
						|| (name.indexOf(']') >= 0)
						|| (name.startsWith("'"))
						|| (name.endsWith("'"))
		))
			throw new SheetErrorTypes(SheetErrorTypes.eInvalidSheetName);
	}

	private void COPY_SUBSET(String name) throws DuplicateSheetException
	{
		// Scans every sheet of the book, skipping this sheet and any sheet without a name. Any
		// match for name throws eDuplicateSheetName.
		int cnt = m_book.getSheetCount();
		while (cnt-- > 0)
		{
			Worksheet data = m_book.getSheetImpl(cnt);
			if ((data != this) && (data.getName() != null)
					&& (data.isCodeNameEqual(name)))
				throw new DuplicateSheetException(DuplicateSheetException.eDuplicateSheetName);
		}
	}

	private void validateSheetName(String name)
			throws SheetErrorTypes, DuplicateSheetException
	{
		// The format is checked before uniqueness, so a name that is invalid and also clashes
		// reports eInvalidSheetName.
		checkInvalidSheetName(name);
		COPY_SUBSET(name);
	}

	public void setName(String name) throws LocalizedException
	{
		validateSheetName(name);
		setCodeName2(name, true, true);
	}

	public void setCodeName(String name) throws LocalizedException
	{
		m_book.checkCodeName(name, this);
		codeName = name;
	}

	public void setSheetType(short type)
	{
		m_eSheetType = type;
	}

	public void setText(int row, int col, String text)
			throws EncryptionException, ErrorTypes, LocalizedException
	{
		// Mask 8 requests only the extended anchors' lock check. The plain cell lock check and the
		// array check are not requested here.
		checkLocked(row, col, row, col, (short) 8);
		// Texts longer than 32767 characters are rejected before any cell is touched.
		if ((text != null) && (text.length() > 32767))
			throw new LocalizedException((short) 25);
		// The borrowed scratch cell is tried first. When add returns false, a new cell is created
		// and used instead.
		if (isBorrowable())
		{
			CellData2 data = borrowed();
			data.m_value.setText(text);
			if (add(row, col, data, true))
				return;
		}

		newCell(row, col, false, true, true).setText(text);
	}

	public void setTopLeftText(String topLeft)
	{
		checkCodeName = topLeft;
		invalidateAll(false, false);
	}

	public void setHeadlessSheetViewInfo(SheetView2 sv)
	{
		getHeadlessSheetViewInfo().copyFrom(sv);
		m_book.modified(false);
	}

	public void sort(int row1, int col1, int row2, int col2, boolean byColumns,
									 int[] addAutoShape) throws LocalizedException
	{
		// Every entry of addAutoShape is used as a sort key.
		sort(row1, col1, row2, col2, 
			 byColumns, addAutoShape, addAutoShape.length);
	}

	public boolean isCellLocked(int row, int col)
	{
		FormattedCell cell = getCell(row, col);
		CellStyle xf;
		if (cell == null)
		{
			xf = getRowInfo(row).getFormat();

			if (!xf.isUseLockedAndHidden())
				xf = getColInfo(col).getFormat();
		}
		else
		{
			xf = cell.getFormat();
		}
		return xf.isLocked();
	}

	// errors bits: 1 locked cells, 2 partial array formulas, 4 anchors, 0x8/0x10/0x20 extended anchor checks
	public void checkLocked(int row1, int col1, int row2, int col2, short errors)
			throws ProtectionErrors, ErrorTypes
	{
		// Cell lock checks run only when bit 1 is set and permission 268435456 is not granted.
		boolean checkLocked = ((errors & 1) != 0) && (!isAllowed(268435456));

		boolean checkArr = ((errors & 2) != 0) && (m_book.isArrayCheckEnabled());

		// Bit 0x4000 is not tested here; it is only passed on to the extended anchors'
		// checkLocked.
		boolean checkEditHit = (errors & 0x4000) != 0;

		if ((checkLocked) || (checkArr))
		{
			// When permission 536870912 is not granted either, any requested lock check fails at
			// once, before any cell is examined.
			if ((checkLocked) && (!isAllowed(536870912)))
				throw new ProtectionErrors(ProtectionErrors.eLockedCells);

			int nRestoreCol = col2;
			int row = row1;
			int nLastRow = row2;
			// Only stored rows are walked here. Rows past getRow2() have no cells and are handled
			// by the row-format loop below, which resumes at the row where this loop stops.
			if (nLastRow > getRow2())
				nLastRow = getRow2();

			for (; row <= nLastRow; row++)
			{
				int nRestoreCol2 = col1;
				int nLastCol = col2;
				CellColumn rowObj = m_rows.get(row);
				if (rowObj != null)
				{
					// The column range is clamped to the last stored cell. Afterwards nRestoreCol2
					// sits on the first column not yet examined, or on col1 when the row is not
					// stored.
					if (nLastCol > rowObj.getCell2())
						nLastCol = rowObj.getCell2();

					while (nRestoreCol2 <= nLastCol)
					{
						// m_cells is indexed by column and may hold null where a column has no
						// cell.
						FormattedCell cell = rowObj.m_cells[nRestoreCol2];
						if (checkLocked)
						{
							CellStyle xf;
							if (cell == null)
							{
								// Lock state comes from the cell's own format. Without a cell it
								// comes from the row format when that carries locked/hidden, and
								// otherwise from the column format. isCellLocked resolves it in
								// the same order.
								xf = getRowInfo(row).getFormat();

								if (!xf.isUseLockedAndHidden())
									xf = getColInfo(nRestoreCol2).getFormat();
							}
							else
							{
								xf = cell.getFormat();
							}
							if (xf.isLocked())
								throw new ProtectionErrors(ProtectionErrors.eLockedCells);
						}

						if ((cell != null) && (checkArr) && (cell.isArrayFormula()))
						{
							Formula f = cell.getFormula();
							// An array formula must lie wholly inside the range; a range that
							// covers only part of it fails.
							if ((f.getArrayRow1() < row1)
									|| (f.getArrayRow2() > row2)
									|| (f.getArrayCol1() < col1)
									|| (f.getArrayCol2() > col2))
								throw new ErrorTypes(
										ErrorTypes.ePartialArrayFormula);
						}

						nRestoreCol2++;
					}

				}

				// columns past the last stored cell: row format, else column formats
				if ((checkLocked) && (nRestoreCol2 <= col2))
				{
					CellStyle xf = getRowInfo(row).getFormat();

					if (xf.isUseLockedAndHidden())
					{
						if (xf.isLocked())
							throw new ProtectionErrors(ProtectionErrors.eLockedCells);
					} else if (nRestoreCol2 <= nRestoreCol)
					{
						int nRestorCol2Backup = nRestoreCol;
						nRestoreCol = nRestoreCol2 - 1;
						do
						{
							LineInfo info = getColInfo(nRestoreCol2);
							if (info.getFormat().isLocked())
								throw new ProtectionErrors(
										ProtectionErrors.eLockedCells);
							// Column infos cover runs of columns that share one format, so each
							// step jumps past the whole run. A run of 3..7 is checked once, and
							// the next probe is column 8.
							nRestoreCol2 = info.getLastRC() + 1;
						}
						while (nRestoreCol2 <= nRestorCol2Backup);
					}

				}
			}

			// rows beyond the last stored row
			if (checkLocked)
			{
				LineInfo info;
				// Row infos cover runs of rows, so this loop advances one run at a time until it
				// passes row2.
				for (; row <= row2; row = info.getLastRC() + 1)
				{
					info = getRowInfo(row);
					if (info.getFormat().isUseLockedAndHidden())
					{
						if (info.getFormat().isLocked())
							throw new ProtectionErrors(
									ProtectionErrors.eLockedCells);
					} else if (col1 <= nRestoreCol)
					{
						LineInfo colInfo;
						for (int col = col1; col <= nRestoreCol; col = colInfo.getLastRC() + 1)
						{
							colInfo = getColInfo(col);
							if (colInfo.getFormat().isLocked())
								throw new ProtectionErrors(
										ProtectionErrors.eLockedCells);
						}
						nRestoreCol = col1;
					}
				}
			}

		}

		// Anchors that intersect the range but do not lie wholly inside it are checked for a
		// partial change. Anchors fully inside are skipped.
		if ((errors & 0x4) != 0)
		{
			CellAnchor.Params params = CellAnchor.Params.getCheckLockedParams(this, row1, col1, row2, col2);
			RangeIndex.Iterator iterator = m_anchors.getIterator(null, row1, col1, row2, col2);
			while (iterator.next())
			{
				CellAnchor anchor = (CellAnchor) iterator.get();
				if (!anchor.isContainedBy(row1, col1, row2, col2))
					anchor.checkPartialChange(params);
			}

			iterator.release();
		}

		// 0x38 covers bits 0x8, 0x10 and 0x20. Each of these bits selects one check, run for every
		// extended anchor in the range.
		if ((errors & 0x38) != 0)
		{
			boolean checkLocked2 = (errors & 0x8) != 0;
			boolean checkNewArrayFormula = (errors & 0x10) != 0;
			boolean checkMultiSheetEdit = (errors & 0x20) != 0;

            RangeIndex.Iterator it = m_anchorsEx.getIterator(null, row1, col1, row2, col2);
            while (it.next())
            {
                AnchorChecker handler = (AnchorChecker) it.get();
                if (checkLocked2)
                    handler.checkLocked(row1, col1, row2, col2, checkEditHit);
                if (checkNewArrayFormula)
                    handler.checkNewArrayFormula(row1, col1, row2, col2);
                if (checkMultiSheetEdit)
                    handler.checkMultiSheetCellEdit(row1, col1, row2, col2);
            }
            it.release();
        }
    }

    public void checkAllowed(int functionFlag) throws ProtectionErrors
    {
        if (!isAllowed(functionFlag))
            throw new ProtectionErrors(ProtectionErrors.eSheetIsProtected);
    }

    public void clear(int row1, int col1, int row2, int col2, boolean clearHeaders, short flags1,
        short flags2, boolean checkProtection) throws ProtectionErrors, ErrorTypes, LocalizedException
    {
        abs(row1, col1, row2, col2, clearHeaders, flags1, flags2, checkProtection, true, false, false);
    }

    public void prepareForClear(int row1, int col1, int row2, int col2, boolean clearHeaders, short flags1,
        short flags2, boolean checkProtection) throws ProtectionErrors, ErrorTypes
    {
        beginClear(row1, col1, row2, col2, clearHeaders, flags1, flags2, checkProtection, true, false, false);
    }

    private void beginClear(int row1, int col1, int row2, int col2, boolean clearHeaders, short flags1,
        short flags2, boolean checkProtection, boolean updateView, boolean undoRolledBack,
        boolean recalculating) throws ProtectionErrors, ErrorTypes
    {
        COPY_SUBSET = new _Clear(row1, col1, row2, col2, clearHeaders, flags1, flags2, checkProtection, updateView,
            undoRolledBack, recalculating);
    }

    /**
     * May be called when no clear is pending.
     */
    public void cleanupClear()
    {
        if (COPY_SUBSET != null)
        {
            COPY_SUBSET.finish();
            COPY_SUBSET = null;
        }
    }

    private void abs(int row1, int col1, int row2, int col2, boolean clearHeaders,
        short flags1, short flags2, boolean checkProtection, boolean updateView,
        boolean undoRolledBack, boolean recalculating) throws ProtectionErrors, ErrorTypes
    {
        beginClear(row1, col1, row2, col2, clearHeaders, flags1, flags2, checkProtection, updateView,
            undoRolledBack, recalculating);
        finishClear();
    }

    /**
     * Requires a pending clear from prepareForClear; COPY_SUBSET is null otherwise.
     */
    public void finishClear()
    {
        COPY_SUBSET.execute();
        cleanupClear();
    }

    public void prepareForCopyRange(CellRange3 from, Worksheet2 fromSheet,
        CellRange3 to, Worksheet2 toSheet, short copyFlags, boolean clearFromTo, short cmdFlags,
        boolean checkHits, boolean rollBack, boolean bUpdateBoolean1) throws ProtectionErrors, ErrorTypes,
        CopyException
    {
        copyRange = new _CopyRange(from, fromSheet, to, toSheet, copyFlags, clearFromTo, cmdFlags, checkHits, rollBack,
            bUpdateBoolean1);
    }

    public void cleanupCopyRange()
    {
        if (copyRange != null)
        {
            copyRange.releaseHits();
            copyRange = null;
        }
    }

    public void copyRange(CellRange3 from, Worksheet2 fromSheet, CellRange3 to, Worksheet2 toSheet,
        short moveOrCopy, boolean checkHits, short copyFlags, boolean clearFromCells)
        throws ProtectionErrors, ErrorTypes, SheetErrors, LocalizedException
    {
        copyRange(from, fromSheet, to, toSheet, moveOrCopy, checkHits, copyFlags, clearFromCells, false);
    }

    public void copyRange(CellRange3 from, Worksheet2 fromSheet, CellRange3 to, Worksheet2 toSheet,
        short moveOrCopy, boolean keepOldContent, short copyFlags, boolean
        checkProtection, boolean bUpdateBoolean1) throws ProtectionErrors, ErrorTypes, SheetErrors,
        CopyException
    {
        prepareForCopyRange(from, fromSheet, to, toSheet, moveOrCopy, keepOldContent, copyFlags, checkProtection,
            bUpdateBoolean1, false);
        finishCopyRange();
    }

    public void copyRange(CellRange3 from, Worksheet2 fromSheet, CellRange3 to, Worksheet2 toSheet,
        short moveOrCopy, boolean keepOldContent, short copyFlags, boolean
        checkProtection, boolean bUpdateBoolean1, boolean checkEquality) throws ProtectionErrors, ErrorTypes,
        SheetErrors, LocalizedException
    {
        prepareForCopyRange(from, fromSheet, to, toSheet, moveOrCopy, keepOldContent, copyFlags, checkProtection,
            bUpdateBoolean1, checkEquality);
        finishCopyRange();
    }

    /**
     * Requires a prior prepareForCopyRange. The pending copy is dropped after it runs.
     */
    public void finishCopyRange() throws ProtectionErrors, ErrorTypes, SheetErrors, CopyException
    {
        _CopyRange.execute(copyRange);
        cleanupCopyRange();
    }

    public LineInfo getColInfo(int col)
    {
        return m_colInfo.getInfo(col);
    }

    public LineInfo getRowInfo(int row)
    {
        return m_rowInfo.getInfo(row);
    }

    public CellStyle getTmpFormat(FormattedCell cell, int row, int col, int flags)
    {
        // A stored cell's own format wins. Otherwise the format is derived from the row, the
        // column and the flags.
        return (cell == null) ? getTmpFormat(row, col, flags) : cell.m_format;
    }

    public void clear()
    {
        arraycopy(false);
    }

    protected CopyableContainer allocateInstance(CopyInfo cinfo)
    {
        return new Worksheet(this, cinfo);
    }

    /**
     * Compare two rows (or columns) by the current sort keys.
     * Blank cells always sort after non-blank ones; ties fall back to index order.
     *
     * @param left  left index
     * @param right right index
     */
    public int compare(int left, int right)
    {
        int result = 0;

        int row1 = left;
        int row2 = right;

        // A single key needs only one plain comparison. With several keys, each pass runs all keys
        // in order before the next pass starts, and the pass number is given to multiPassCompare.
        int sortPasses = (addHyperlink <= 1) ? 1 : 3;

        for (int pass = 0; pass < sortPasses; pass++)
        {
            for (int key = 0; key < addHyperlink; key++)
            {
                // Keys are 1-based offsets into searchRange, and a negative key sorts that offset
                // descending. Example: with searchRange starting at column 3, key -2 compares
                // column 4 descending.
                int sortIndex = addAutoShape[key];

                if (sortIndex < 0)
                    sortIndex = -sortIndex;

                FormattedCell cell1;
                FormattedCell cell2;

                // With add set, left and right are rows and the key selects a column. Otherwise
                // they are columns and the key selects a row.
                if (add)
                {
                    int col = searchRange.getCol1() + sortIndex - 1;
                    cell1 = getCell(row1, col);
                    cell2 = getCell(row2, col);

                } else
                {
                    int row = searchRange.getRow1() + sortIndex - 1;
                    cell1 = getCell(row, row1);
                    cell2 = getCell(row, row2);
                }

                if ((cell1 != null) && (!cell1.isEmpty()))
                {
                    // These early returns skip the descending negation below, so blanks stay last
                    // for descending keys too.
                    if ((cell2 == null) || (cell2.isEmpty()))
                        return -1;
                    result = (sortPasses <= 1) ? cell1.compare(m_book.getGroup(), cell2, true, true) : cell1.multiPassCompare(pass, m_book.getGroup(), cell2, true, true);
                } else
                {
                    if ((cell2 != null) && (!cell2.isEmpty()))
                        return 1;
                    result = 0;
                }

                if (result != 0)
                {
                    if (addAutoShape[key] < 0)
                        result = -result;
                    break;
                }
            }

            if (result != 0)
                break;
        }

        if (result == 0)
            result = row1 - row2;

        return result;

    }

    void applyViewInfo(SheetView2 target, CopyOptions cinfo)
    {
        Worksheet vsource = target.getSheet3();
        // When the view belongs to another sheet, the copy options are pointed at both sheets.
        if (vsource != this)
            cinfo.setSheets(this, vsource);

        int i = checkPartialChange.size();
        while (i-- > 0)
        {
            SheetView2 sourceInfo = checkPartialChange.get2(i);

            // The target itself is skipped. Each other view is copied with the target inside its
            // own beginIteration/endIteration pair.
            if (sourceInfo != target)
            {
                cinfo.beginIteration();
                sourceInfo.copy(target, cinfo);
                cinfo.endIteration();
            }
        }
    }

    protected void applyStrategy(CopySource source, CopyInfo cinfo, CopyStrategy copyStrategy)
    {
        Worksheet other = (Worksheet) source;

        // A plain CopyInfo is wrapped so that the sheet-aware options are available.
        CopyOptions vci = (cinfo instanceof CopyOptions) ? (CopyOptions) cinfo : new CopyOptions(cinfo);

        vci.setSheets(this, other);
        boolean copyNonCell = ! vci.isUndoNonCell();
        boolean copyCell = vci.isUndoRegion();
        // A null subset means a full copy. The drawing subset copies only the parts guarded by
        // updateRegion, plus the fields copied for every subset.
        boolean updateAll = (cinfo.getSubset() == null);
        boolean updateRegion = updateAll || (cinfo.getSubset() == DrawingGroup.COPY_SUBSET);

        CopyStrategy.CopyMethod borrowed = copyStrategy.borrowedFinal();
        if (updateAll)
        {
            borrowed.copy(other.m_book, m_book, cinfo);
        }

        CopyStrategy.CopyMethod identity = copyStrategy.peculiar();
        if (updateAll)
        {
            this.colCount = identity.assign(other.colCount, this.colCount, cinfo);
            this.flags = identity.assign(other.flags, this.flags, cinfo);
            this.cancel = (CellData2) identity.clone(other.cancel, this.cancel, cinfo);
        }
        // sheetIndex is copied for every subset, unlike the fields guarded by updateAll.
        this.sheetIndex = copyStrategy.identity(cinfo).assign(other.sheetIndex, this.sheetIndex, cinfo);

        CopyStrategy.CopyMethod full = copyStrategy.full();
        if (updateAll)
        {
            this.m_bLotusEvaluation = full.assign(other.m_bLotusEvaluation, this.m_bLotusEvaluation, cinfo);
            this.copyInProgress = full.assign(other.copyInProgress, this.copyInProgress, cinfo);
            this.printOrder = full.assign(other.printOrder, this.printOrder, cinfo);
            this.dirtyFlag = full.assign(other.dirtyFlag, this.dirtyFlag, cinfo);
            this.protectLevel = full.assign(other.protectLevel, this.protectLevel, cinfo);
            this.checkAnchors = full.assign(other.checkAnchors, this.checkAnchors, cinfo);
            this.hiddenState = full.assign(other.hiddenState, this.hiddenState, cinfo);
            this.m_eSheetType = full.assign(other.m_eSheetType, this.m_eSheetType, cinfo);
            this.checkCodeName = (String) full.assign(other.checkCodeName, this.checkCodeName, cinfo);
            this.rowTexts = (StringTable) full.clone(other.rowTexts, this.rowTexts, cinfo);
            this.colGroups = (StringTable) full.clone(other.colGroups, this.colGroups, cinfo);
            this.sheetName = (String) full.assign(other.sheetName, this.sheetName, cinfo);
            this.codeName = (String) full.assign(other.codeName, this.codeName, cinfo);

            if (copyNonCell)
            {
                this.m_rowInfo = (RowColumnList) full.clone(other.m_rowInfo, this.m_rowInfo, cinfo);
                this.m_colInfo = (RowColumnList) full.clone(other.m_colInfo, this.m_colInfo, cinfo);
            }

            if ((copyCell) && (copyStrategy.isCopy()))
            {
                int rowCount = other.getRowCount();
                // Target rows are sized to the source row count first, and rows at or past that
                // count are skipped below.
                m_rows.setSize(rowCount, true);

                CellColumn.Array source2 = other.m_rows;
                CellColumn.Array target2 = m_rows;

                // On rollback, every row of the undo region is restored from the source, and rows
                // absent there are cleared in the target. Otherwise only rows missing in the
                // target are filled.
                if (vci.isUndoRollback())
                {
                    RangeCopy region = vci.getUndoRegion();
                    for (int i = 0; i < region.getAreaCount(); i++)
                    {
                        CellRange3 area = region.getAreaConst(i);
                        for (int row = area.getRow1(); (row <= area.getRow2()) && (row < rowCount); row++)
                        {
                            CellColumn sourceRow = source2.get(row);
                            if (sourceRow != null)
                            {
                                CellColumn targetRow2 = initRow(row);
                                targetRow2.copy(sourceRow, cinfo);
                            } else
                            {
                                target2.setObject(row, null);
                            }
                        }
                    }
                } else
                {
                    RangeCopy region = vci.getUndoRegion();
                    for (int i = 0; i < region.getAreaCount(); i++)
                    {
                        CellRange3 area = region.getAreaConst(i);
                        for (int row = area.getRow1(); (row <= area.getRow2()) && (row < rowCount); row++)
                        {
                            CellColumn sourceRow = source2.get(row);
                            if ((sourceRow != null) && (target2.get(row) == null))
                            {
                                initRow(row).copy(sourceRow, cinfo);
                            }
                        }

                    }

                }

            } else if (copyNonCell)
            {
                full.copy(other.m_rows, this.m_rows, cinfo);
            }

            this.cursorRow = full.assign(other.cursorRow, this.cursorRow, cinfo);
        }

        // Conditional formats, checkForInterrupt and checkPartialChange are copied for every
        // subset.
        full.copy(other.m_conditionalFormatInfos, this.m_conditionalFormatInfos, cinfo);

        if (updateRegion)
            full.copy(other.checkEditCut, this.checkEditCut, cinfo);

        if (updateAll)
        {
            full.copy(other.checkInvalidSheetName, this.checkInvalidSheetName, cinfo);
            full.copy(other.checkLocked, this.checkLocked, cinfo);
            this.layout = (PrintSetup) full.clone(other.layout, this.layout, cinfo);
            full.copy(other.checkMultiSheetCellEdit, this.checkMultiSheetCellEdit, cinfo);
            this.checkNewArrayFormula = full.assign(other.checkNewArrayFormula, this.checkNewArrayFormula, cinfo);
        }

        full.copy(other.checkForInterrupt, this.checkForInterrupt, cinfo);
        full.copy(other.checkPartialChange, this.checkPartialChange, cinfo);

        super.applyStrategy(source, cinfo, copyStrategy);

        CopyStrategy.CopyMethod copyAlloc = copyStrategy.borrowed();
        if (updateAll)
        {
            this.defaultCellFormat = (CellStyle) copyAlloc.clone(other.defaultCellFormat, this.defaultCellFormat, cinfo);
            this.defaultRowFormat = (CellStyle) copyAlloc.clone(other.defaultRowFormat, this.defaultRowFormat, cinfo);
            this.colHeaderStyle = (CellStyle) copyAlloc.clone(other.colHeaderStyle, this.colHeaderStyle, cinfo);
            this.checkRecalc = (CellFormat) copyAlloc.clone(other.checkRecalc, this.checkRecalc, cinfo);
        }

        if (updateRegion)
        {
            copyAlloc.copy(other.m_shapes, this.m_shapes, cinfo);
            copyAlloc.copy(other.m_anchors, this.m_anchors, cinfo);
            copyAlloc.copy(other.m_anchorsEx, this.m_anchorsEx, cinfo);
        }
    }

	public void copyToArray(int row1, int col1, int row2, int col2, CellMatrix array)
	{
		// The result is a rows × columns matrix. For example, row1=2, row2=4, col1=1, col2=3 gives
		// 3 × 3.
		int nc2 = row2 - row1 + 1;
		int nCols1 = col2 - col1 + 1;

		array.setSize(nc2, nCols1);

		for (int nRowOffset = 0; nRowOffset < nc2; nRowOffset++)
		{
			int nRow = row1 + nRowOffset;
			CellColumn r = getRow(nRow);
			CellValue[] a = array.getRow(nRowOffset);
			for (int nColOffset = 0; nColOffset < nCols1; nColOffset++)
			{
				int nCol = col1 + nColOffset;
				// Missing rows and cells become empty values, so every slot of the matrix is
				// written.
				FormattedCell c = r == null ? null : r.getCell(nCol);

				if (c != null)
				{
					a[nColOffset].copy(c);
				} else
				{
					a[nColOffset].setEmpty();
				}
			}
		}
	}

	public CellData2 parseEntry(String text, int row, int col, int options, CellData2 cell2, CalcContext c)
			throws LocalizedException
	{
		return parseEntry_F1Exception(new CharBuffer(text), row, col, options, cell2, c);
	}

    public CellData2 parseEntry_F1Exception(CharBuffer source, int row, int col, int options,
        CellData2 cell2, CalcContext c) throws LocalizedException
    {
        try
        {
            return parseEntry(source, row, col, options, cell2, c);
        } catch (RuntimeException e)
        {
            // Runtime failures during parsing surface as LocalizedException, so callers handle
            // only that type.
            throw new LocalizedException(e);
        }
    }
}
