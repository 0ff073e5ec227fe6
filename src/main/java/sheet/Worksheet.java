package sheet;

import app.binary.BorrowingCopyable;
import app.binary.CalcContext;
import app.binary.CellMatrix;
import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.ChartData;
import app.binary.CodecBase;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyStrategies;
import app.binary.CopyStrategy;
import app.binary.CopyTarget;
import app.binary.CopyUtil;
import app.binary.CopyableContainer;
import app.binary.CopyableObject2;
import app.binary.DateTimeUtil;
import app.binary.ElementBase;
import app.binary.FileRecoverable;
import app.binary.EncryptionException;
import app.binary.FormatFlag;
import app.binary.FormatGroup;
import app.binary.FormattedNumberBuffer;
import app.binary.LazyObjectHolder;
import app.binary.LocaleUtil;
import app.binary.LocalizedException;
import app.binary.LockGroup;
import app.binary.ObjectArray;
import app.binary.ResourceBase;
import app.binary.SharedCopyable;
import app.binary.SheetDeleteException;
import app.binary.SparseArray;
import app.binary.StartupTask;
import app.drawing.ClientAnchor;
import app.drawing.DrawingClient3;
import app.drawing.DrawingGroup;
import app.drawing.ShapeContainer2;
import app.drawing.ShapeImpl;
import app.drawing.ShapeSheet;
import app.drawing.ShapeTag;
import app.drawing.Legend;
import app.drawing.ShapeTreeWalker;
import app.drawing.ShapeUtils;
import app.filter.AutoFilter;
import app.filter.AutoFilterRange;
import app.paint.ByteBuilder;
import app.paint.Font;
import app.paint.FontRunList;
import app.paint.LongPoint;
import app.paint.Palette;
import app.paint.LongRect;
import app.paint.LongSize;
import app.paint.SpatialIndex;
import R.Hyperlink;
import R.HyperlinkList;
import pivot.PivotResourceBundle;
import pivot.PivotTable;
import pivot.PivotTable2;
import resource.CharSource;
import resource.IterationUtils;
import resource.StringCharSource;
import resource.WritableOutput;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Iterator;

/**
 * The sheet implements its own API interface, so the API object and the implementation are one
 * instance; fromAPI and getSheetAPI only change the static type.
 */
public class Worksheet extends CopyableObject2 implements Worksheet2, ObjectMarker
{
	/**
	 * The clear built by prepareForClear (or beginClear inside clearRange). finishClear executes
	 * it, and cleanupClear releases its anchor hit chain and sets the field back to null.
	 */
	private _Clear clearOperation;
	/**
	 * The copy built by prepareForCopyRange. finishCopyRange applies it, and cleanupCopyRange
	 * releases its three hit chains and sets the field back to null.
	 */
	private _CopyRange copyRangeOperation;
	/**
	 * Scratch range reused by getActiveRange(), getLastRow, getLastCol, areaOf and editPaste. Each
	 * of these calls overwrites it, so its contents hold only until the next one runs.
	 */
	public CellRange2 m_tmpArea = new CellRange2();
	/**
	 * Scratch text buffer for getEntry, getFormattedText, getText and setEntry. Each use clears or
	 * re-initialises it first, and the result is turned into a String before the next call can
	 * reuse it.
	 */
	public FormattedNumberBuffer m_tmpBuffer = new FormattedNumberBuffer();
	/**
	 * Parser created in initFormats and re-initialised with init by the String versions of
	 * setFormula and setArrayFormula. It is kept for the sheet's life rather than taken from the
	 * group's pool.
	 */
	public FormatGroup m_tmpStringParser;
	public LongRect m_tmpLRect = new LongRect();
	public LongPoint m_tmpLPoint = new LongPoint();
	/**
	 * Three scratch styles, indexed by the iIdx argument of getTmpFormat. Each holds a column
	 * style with a row style merged into it, for empty cells whose row and column both carry
	 * styles.
	 */
	CellStyle[] formats;
	/**
	 * The row style that the matching formats slot was last merged from. Together with
	 * cachedFormats it decides whether getTmpFormat must rebuild the slot or can return it as is.
	 */
	CellStyle[] cacheSourceFormats;
	/**
	 * The column style that the matching formats slot was last copied from; a different column
	 * style forces the slot to be rebuilt.
	 */
	CellStyle[] cachedFormats;
	/**
	 * Range being sorted, set by sort and read by compare. sort's finally block sets it back to
	 * null.
	 */
	CellRange2 sortRange;
	/**
	 * When true, compare treats its arguments as row indexes and reads key cells from columns of
	 * sortRange. When false, the arguments are column indexes and the keys are rows.
	 */
	boolean sortHorizontal;
	/**
	 * Key positions, 1-based inside sortRange; a negative entry sorts that key in descending
	 * order. Only the first sortKeyCount entries are read.
	 */
	int[] sortKeys;
	/**
	 * Line indexes in sorted order, filled by the merge sort in sort and cleared in its finally
	 * block.
	 */
	int[] sortOrder;
	int sortKeyCount;
	/**
	 * The cell newCell set aside because replaceCell was set and the cell had a validation rule.
	 * enter takes it from here and puts it back when the new value fails the rule.
	 */
	private FormattedCell replacedCell;
	/**
	 * One-slot out parameter through which the calc engine's parse reports the value format index
	 * it chose; setFormula resets it to -1 before each parse.
	 */
	short[] parseFormatIndex = new short[1];
	/**
	 * Destination of the copy in progress. applyCopy sets it, and formulaForCopy clips the
	 * destination range of copied array formulas against it.
	 */
	private CellRange2 copyDestRange = new CellRange2();
	/**
	 * Source of the copy in progress. formulaForCopy clips an array formula's own range against it
	 * to find the part being copied.
	 */
	private CellRange2 copySourceRange = new CellRange2();
	/**
	 * The move built by prepareForMove. finishMove applies it, and cleanupMove releases its anchor
	 * chains and sets the field back to null.
	 */
	private _Move pendingMove;
	/**
	 * Sheet holding the cell that a reference string resolved to in borrowFromFormula, with
	 * borrowedRow and borrowedCol. getEntry and setEntry redirect to it, and clearBorrowed drops
	 * the sheet afterwards.
	 */
	Worksheet borrowedSheet;
	int borrowedRow;
	int borrowedCol;
	/**
	 * Nesting depth of prepareFixups and fixupAnchors pairs. Only the outermost pair scans the
	 * anchors, so nested size changes fix anchors once.
	 */
	private int fixupDepth;
	int sheetIndex2;
	// the stream position of the sheet's BOF record as read from its BOUNDSHEET record, and as
	// written by the writer
	int capacity;
	int compatPos;
	/**
	 * Owning book. A sheet made by the copy constructor points at the destination copy of the
	 * source sheet's book.
	 */
	public final Book m_book;
	// rows whose heights are fitted on the next paint, empty while first is above last
	int autofitFirstRow;
	int autofitLastRow;
	/**
	 * Reused parse result. enter stores parseEntry's result here, and obtainCellData clears and
	 * returns the same object, so each use overwrites the data of the previous one.
	 */
	CellData2 scratchCellData;
	/**
	 * Set together with defaultSize and dpiY by setSizingInfo; defaultSize and dpiY start at 96.
	 */
	int sizingMode = 7;
	int defaultSize = 96;
	int dpiY = 96;
	private final DrawingClientImpl drawingClient = new DrawingClientImpl();
	/**
	 * Position of the sheet in its book; -1 for a sheet built by createCacheSheet. updateRows,
	 * invalidateWithNotify and setCodeName2 only send notifyModified when it is 0 or more.
	 */
	int sheetIndex;
	public boolean m_bLotusEvaluation;
	/**
	 * Whether the sheet is protected. isProtected returns it, setProtection and
	 * setEnableProtection set it, and isAllowed only narrows permissions while it is true.
	 */
	boolean copyInProgress;
	/**
	 * Protection flags, returned by getProtectionFlags. isAllowed masks permissions with them
	 * while the sheet is protected; initialize and setEnableProtection store 17408.
	 */
	int printOrder;
	/**
	 * Set to true whenever protection is switched on, and reset to false by initialize.
	 */
	boolean dirtyFlag;
	/**
	 * Password hash from PasswordEncryption, or 0 without a password. While it is non-zero on a
	 * protected sheet, protection can only be changed by giving the same password.
	 */
	short protectLevel;
	/**
	 * Only raised by raiseAnchorLevel, never lowered; starts at 255.
	 */
	private int anchorLevel = 255;
	/**
	 * 0 means visible; setHiddenState also accepts 1 and 2 and throws for any other value.
	 */
	short hiddenState;
	/**
	 * 1 marks a chart sheet (isChartSheet); createCacheSheet sets 3.
	 */
	public short m_eSheetType;
	/**
	 * Text returned by getTopLeftText. Setting it repaints the whole sheet, and a copy of whole
	 * rows and whole columns together copies it from the source.
	 */
	String topLeftText;
	/**
	 * Text per row index. Whole-row moves shift the entries and whole-row copies with values copy
	 * them.
	 */
	StringTable rowTexts = new StringTable();
	/**
	 * Text per column index, handled like rowTexts for whole columns.
	 */
	StringTable colGroups = new StringTable();
	/**
	 * Compared without case by isSheetNameEqual, and changed through setCodeName2, which can
	 * notify the book and schedule a recalc.
	 */
	String sheetName;
	String codeName;
	/**
	 * Row heights, styles, hidden states and outline levels, kept as spans of rows sharing one
	 * LineInfo.
	 */
	public OutlineInfo m_rowInfo;
	/**
	 * Column widths, styles, hidden states and outline levels, kept as spans of columns like
	 * m_rowInfo.
	 */
	public OutlineInfo m_colInfo;
	/**
	 * Rows by index. A slot is null for a row with no CellColumn, and getRow2 is the array size
	 * minus one, so trailing rows must be shrunk away to keep that bound tight.
	 */
	public CellColumn.Array m_rows = new CellColumn.Array();
	/**
	 * Default factory for newCell; formula cells use the calc engine's factory through newCalcCell
	 * instead.
	 */
	private final FormattedCell.Factory cellFactory = new FormattedCell.Factory();
	// highest shape id handed out on this sheet
	int lastRow;
	/**
	 * Conditional format sets, each with its rules and the areas it covers. Lookups walk it from
	 * last to first.
	 */
	public final ConditionalFormatInfo.Array m_conditionalFormatInfos = new ConditionalFormatInfo.Array();
	/**
	 * Creates the FormSheet drawing on the first getObject. hasDrawing asks whether it exists
	 * without creating it, which callers use to avoid making empty drawings.
	 */
	private LazyObjectHolder drawingHolder;
	/**
	 * Hyperlinks stored on the sheet. Hyperlink formulas live in cells and are not in this list.
	 */
	private SparseArray hyperlinks;
	private SparseArray dataRanges;
	/**
	 * Pivot ranges; lookups by name or by range walk the list from last to first.
	 */
	private SparseArray pivotRanges;
	/**
	 * Print setup holding the row and column page breaks.
	 */
	PrintSetup layout;
	/**
	 * Creates the sheet's AutoFilterRange on first use; hasDataFilter asks without creating it.
	 */
	private LazyObjectHolder dataFilterHolder;
	/**
	 * Read and written by isMatrixScriptInstance and setIsMatrixScriptInstance.
	 */
	private boolean arrayFormulaFlag;
	/**
	 * Per-view settings indexed by BookView generation. Slot 0 is the headless view made in the
	 * collection's constructor.
	 */
	private final SheetViewInfoCollection sheetViews;
	/**
	 * The three header styles are returned by getTopLeftHeaderFormat, getRowHeaderFormat and
	 * getColHeaderFormat. They stay null until ensureDefaultFormats sets all three to one style.
	 */
	CellStyle defaultCellFormat;
	CellStyle defaultRowFormat;
	CellStyle colHeaderStyle;
	/**
	 * Underlined hyperlink format, built on first use by applyHyperlinkFormat and then reused.
	 */
	CellFormat cellFormat;
	/**
	 * Shapes indexed by their shape id. A deleted shape leaves a null slot, so the size is one
	 * more than the highest id seen.
	 */
	public final SparseArray m_shapes;
	/**
	 * Spatial index of cell anchors, searched by cell range. Merged ranges, pivot ranges,
	 * hyperlink and shape anchors are among the types the code looks for in it.
	 */
	public final AnchorSet m_anchors;
	/**
	 * Anchors that implement AnchorChecker. While it is non-empty, cell entries are first offered
	 * to them through dispatchAnchorEntry, and checkLocked asks them about edits for mask bits
	 * 0x8, 0x10 and 0x20.
	 */
	public final AnchorSet m_anchorsEx;
	/**
	 * When true, recalc2, invalidateRecalcIfAllowed and invalidateSupBooksIfAllowed do nothing. It
	 * comes from the forRecalc constructor argument or, for copies, from the book's
	 * m_bNeverRecalc.
	 */
	boolean updatesSuppressed;
	// Class objects cached after being resolved by name
	static Class pivotRangeClass;
	static Class shapeClass;
	static Class sheetViewInfoClass;
	static Class sheetImplClass;



	/**
	 * The interface and the implementation are one object, so the cast only restores the type;
	 * null passes through as null.
	 */
	public static Worksheet fromAPI(Worksheet2 sheet)
	{
		return sheet != null ? (Worksheet)sheet : null;
	}

	public Worksheet2 getSheetAPI()
	{
		return this;
	}

	public final DrawingClient3 getDrawingClient()
	{
		return drawingClient;
	}

	/**
	 * Only valid for a client made by a Worksheet; the cast fails for any other DrawingClient3.
	 */
	public static Worksheet fromDrawingClient(DrawingClient3 client)
	{
		return ((DrawingClientImpl)client).getSheet();
	}

	public static byte getFilterColor()
	{
		return 64;
	}

	/**
	 * Adds the column to the print setup's column break list.
	 */
	public void addColPageBreak(int col)
	{
		layout.getColBreaks().add(col);
	}

	/**
	 * Maps the object type to a drawing call: 0, 1, 2 and 5 become auto shapes 2, 0, 1 and 3, type
	 * 4 a form control and type 7 a picture. Any other type that passes isValidObjectType reaches
	 * the default branch and throws. getDrawingImpl creates the drawing if the sheet has none yet.
	 */
	public ShapeObject addGRObject(short type, double x1, double y1, double x2, double y2)
		throws LocalizedException
	{
		if (!ShapeObject.isValidObjectType(type)) {
			throw new LocalizedException((short)37);
		}

		ObjectAnchor anchor = new ObjectAnchor();
		anchor.setBounds(x1, y1, x2, y2);

		ShapeImpl shape = null;
		switch (type) {
		case 0:
			shape = getDrawingImpl().addAutoShape((short)2, anchor);
			break;
		case 1:
			shape = getDrawingImpl().addAutoShape((short)0, anchor);
			break;
		case 2:
			shape = getDrawingImpl().addAutoShape((short)1, anchor);
			break;
		case 4:
			shape = getDrawingImpl().addFormControl((short)5, anchor);
			break;
		case 5:
			shape = getDrawingImpl().addAutoShape((short)3, anchor);
			break;
		case 7:
			shape = getDrawingImpl().addOldPicture(anchor);
			break;
		default:
			throw new app.binary.ProcessingException();
		}

		// The shape's client data is cast to ShapeAnchor to reach the ShapeObject handed back to
		// the caller.
		return ((ShapeAnchor)shape.m_cd).getEvaluator();
	}

	public void addRowPageBreak(int row)
	{
		layout.getRowBreaks().add(row);
	}

	/**
	 * The book's auto filler does the work; the source is rows srcRow1..srcRow2 and columns
	 * srcCol1..srcCol2, and the fill runs to dstRow2, dstCol2.
	 */
	public void autoFill(int srcRow1, int srcCol1, int srcRow2, int srcCol2, int dstRow2, int dstCol2, int fillType)
		throws LocalizedException
	{
		m_book.getAutoFiller().fill(this, srcRow1, srcCol1, srcRow2, srcCol2, dstRow2, dstCol2, fillType);
	}

	/**
	 * Runs clear with clearHeaders false, flags1 0 and protection checked. clearType becomes the
	 * clear's selection of what is removed: bit 1 formats, any value without bit 1 clears values,
	 * and 3 removes whole cells.
	 */
	public void clearRange(int row1, int col1, int row2, int col2, short clearType)
		throws ProtectionErrors, ErrorTypes, LocalizedException
	{
		clear(row1, col1, row2, col2, false, (short)0, clearType, true);
	}

	public void copyDataFromArray(int row1, int col1, int row2, int col2, double[][] data)
		throws LocalizedException
	{
		// Rows are sized once up front and each row's cells are grown to col2, so setNumber does not
		// grow them one cell at a time.
		ensureRowSize(row2);

		for (int r = row1; r <= row2; ++r) {
			CellColumn c = initRow(r);
			c.growCells(col2);
			for (int s = col1; s <= col2; ++s) {
				// data is indexed from the top-left corner, so data[0][0] goes to (row1, col1).
				// setNumber still checks locking and extended anchors for every cell.
				setNumber(r, s, data[r - row1][s - col1]);
			}
		}
	}

	/**
	 * Reads evaluated numbers: a missing cell gives 0.0, and a formula cell triggers checkRecalc
	 * before its value is read. data must be at least as large as the range.
	 */
	public void copyDataToArray(int row1, int col1, int row2, int col2, double[][] data)
		throws LocalizedException
	{
		for (int r = row1; r <= row2; ++r) {
			for (int s = col1; s <= col2; ++s) {
				data[r - row1][s - col1] = getNumber(r, s, true);
			}
		}
	}

	/**
	 * The first four ints are the destination corners, p4 the source sheet and p5..p8 the source
	 * corners. The copy runs with checkLocked mask 0 and p9 as the selection of what is copied,
	 * and runtime failures become LocalizedException.
	 */
	public void copyRange(int p0, int p1, int p2, int p3, Worksheet2 p4, int p5, int p6, int p7, int p8, short p9)
		throws LocalizedException
	{
		try {
			copySourceRange.set(p5, p6, p7, p8);
			copyDestRange.set(p0, p1, p2, p3);
			// Through the chain of overloads, the first range argument ends up as the destination
			// and the third as the source.
			copyRange(copyDestRange, p4, copySourceRange, null, (short)0, false, p9, false);
		}
		catch (RuntimeException ex) {
			throw new LocalizedException(ex);
		}
	}

	/**
	 * Same corner order as the version above. The destination is checked with lock mask 7. p9 lets
	 * a one-cell destination grow to the source size, p10 selects formulas (1), values (2) and
	 * formats (4), p11 limits anchors from another sheet to those that move with cells, and p12
	 * interns copied formats on a protected sheet.
	 */
	public void copyRange(int p0, int p1, int p2, int p3, Worksheet2 p4, int p5, int p6, int p7, int p8, boolean p9, short p10, boolean p11, boolean p12)
		throws ProtectionErrors, ErrorTypes, InvalidArgException, LocalizedException
	{
		copySourceRange.set(p5, p6, p7, p8);
		copyDestRange.set(p0, p1, p2, p3);
		copyRange(copyDestRange, p4, copySourceRange, (Worksheet2)null, (short)7, p9, p10, p11, false, p12);
	}

	/**
	 * Builds a new CellRange from the shared m_tmpArea. On an empty sheet all four bounds are -1.
	 */
	public CellRange getActiveRange()
	{
		getActiveRange(m_tmpArea);
		return new CellRange(m_tmpArea, this);
	}

	/**
	 * Returns null for a missing cell or a cell without an array formula. Otherwise it returns the
	 * full range of the array, which may reach beyond (row, col).
	 */
	public CellRange getArrayFormulaRange(int row, int col)
	{
		CellRange cr = null;
		FormattedCell cell = getCell(row, col);
		if (cell != null){
			Formula formula = cell.getFormula();
			if (formula != null && formula.isArrayFormula()){
				cr = new CellRange(formula.getArrayRow1(), formula.getArrayCol1(), formula.getArrayRow2(), formula.getArrayCol2(), this);
			}
		}
		return cr;
	}

	public Book getBook()
	{
		return m_book;
	}

	public int getColOutlineLevel(int col)
	{
		return m_colInfo.outlineLevelAt(col);
	}

	public short getColOutlineType(int col)
	{
		return m_colInfo.outlineBorderState(col);
	}

	public String getColText(int col)
	{
		return colGroups.getString(col);
	}

	public int getColWidth(int col)
	{
		return m_colInfo.sizeAt(col);
	}

	/**
	 * Wraps the cell in a one-cell range and uses the range version.
	 */
	public ConditionalFormat[] getConditionalFormats(int row, int col)
	{
		return getConditionalFormats(new CellRange2[]{new CellRange2(row, col)});
	}

	public ConditionalFormat[] getConditionalFormats(CellRange3[] ranges)
	{
		// Check all specified ranges
		int formatIndex = -1;
		for (int i = 0; i < ranges.length; i++) {
			CellRange3 range = ranges[i];
			int rangeFormatIndex = getConditionalFormat(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
			// Stops with -2 as soon as one range is mixed, or when this range and the result so
			// far are two different real indexes. Otherwise this range's result replaces the
			// result so far. So a range with no format after one with format 3 leaves -1, while
			// the reverse order leaves 3.
			if (rangeFormatIndex == -2 || rangeFormatIndex != -1 && formatIndex != -1 && rangeFormatIndex != formatIndex) {
				formatIndex = -2; // Different format
				break;
			}
			formatIndex = rangeFormatIndex;
		}
		// One common format: copies of its rules are returned. No format: an empty array. Mixed:
		// one placeholder format of type 0 and operator 0 stands for the mixed state.
		if (formatIndex >= 0) {
			return getConditionalFormatInfo(formatIndex).createFormats(getBook().getNullCopyInfo());
		}
		else if (formatIndex == -1) {
			return new ConditionalFormat[0];
		}
		else {
			ConditionalFormat newFormat = new ConditionalFormat(this);
			newFormat.setType((short)0);
			newFormat.setOperator((short)0);
			return new ConditionalFormat[]{newFormat};
		}
	}

	// Returns the index of the single conditional format covering the range, -1 for none, -2 for mixed
	public int getConditionalFormat(int row1, int col1, int row2, int col2)
	{
		int formatIndex = -1;
		// Walks the formats from last to first. An area that meets the range without holding both
		// of its corners gives -2, and so does a meeting area of another format once one was
		// found. Example: format 2 with an area of rows 0-4, columns 0-1 and a range of rows 0-2,
		// column 0 gives 2; a range of rows 0-8 gives -2.
		for (int i = getConditionalFormatInfoCount(); i-- > 0;) {
			ConditionalFormatInfo confmt = getConditionalFormatInfo(i);
			if (confmt.intersects(row1, col1, row2, col2)) {
				for (int j = confmt.getAreaCount(); j-- > 0;) {
					CellRange2 conrange = confmt.getArea(j);
					if (conrange.intersects(row1, col1, row2, col2)) {
						if (formatIndex == -1 && conrange.contains(row1, col1) && conrange.contains(row2, col2)) { // Range fully contained?
							formatIndex = i;
							break;
						}
						else {
							return -2; // Requested range consists of at least two different conditional format ranges
						}
					}
				}
			}
		}
		return formatIndex;
	}

	/**
	 * Replaces rather than adds: every format touching the ranges is cut back first, then the new
	 * rules go over them, reusing an equal existing set if there is one.
	 */
	public void setConditionalFormats(ConditionalFormat[] formats, CellRange3[] ranges)
	{
		removeConditionalFormats(ranges);
		addConditionalFormats(formats, ranges);
	}

	public void setConditionalFormats(ConditionalFormat[] formats, int row, int col)
	{
		setConditionalFormats(formats, new CellRange2[]{new CellRange2(row, col)});
	}

	public void removeConditionalFormat(ConditionalFormatInfo formatInfo)
	{
		m_conditionalFormatInfos.remove(formatInfo);
	}

	public void removeConditionalFormats(CellRange3[] ranges)
	{
		for (int i = 0; i < ranges.length; i++) {
			removeConditionalFormats(ranges[i]);
		}
	}

	public void removeConditionalFormats(CellRange3 range)
	{
		removeConditionalFormats(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
	}

	public void removeConditionalFormats(int row1, int col1, int row2, int col2)
	{
		// Rows are marked for repainting first. Each format that meets the range then has the
		// range subtracted from its areas.
		updateRows(row1, row2, false, true);
		for (int i = getConditionalFormatInfoCount(); i-- > 0;) {
			ConditionalFormatInfo confmt = getConditionalFormatInfo(i);
			if (confmt.intersects(row1, col1, row2, col2)) {
				confmt.remove(row1, col1, row2, col2);
				// a set with no areas left is dropped
				if (confmt.getAreaCount() == 0) {
					removeConditionalFormat(confmt);
				}
			}
		}
	}

	/**
	 * Listeners are asked in order until one reports it handled the request. With no listener, or
	 * none that handles it, nothing changes.
	 */
	public void setColWidthAuto(int row1, int col1, int row2, int col2, boolean setDefaults)
		throws LocalizedException
	{
		int cnt = m_book.getBookListenerCount();
		for (int i = 0; i < cnt; ++i) {
			if (m_book.getBookListener(i).setColumnWidthAuto(this, row1, col1, row2, col2, setDefaults)) {
				break;
			}
		}
	}

	/**
	 * Same listener walk as setColWidthAuto, for row heights.
	 */
	public void setRowHeightAuto(int row1, int col1, int row2, int col2, boolean setDefaults)
		throws LocalizedException
	{
		int cnt = m_book.getBookListenerCount();
		for (int i = 0; i < cnt; ++i) {
			if (m_book.getBookListener(i).setRowHeightAuto(this, row1, col1, row2, col2, setDefaults)) {
				break;
			}
		}
	}

	public int getDefaultColWidth()
	{
		return m_colInfo.getDefaultSize();
	}

	public int getDefaultRowHeight()
	{
		return m_rowInfo.getDefaultSize();
	}

	/**
	 * getDrawingImpl creates the drawing when the sheet has none yet.
	 */
	public ShapeContainer2 getDrawing()
	{
		return getDrawingImpl().getAPI();
	}

	public final FormSheet getDrawingImpl()
	{
		// The holder creates the FormSheet on the first call, registers it with the book's drawing
		// group and marks it transient on chart sheets.
		return (FormSheet)drawingHolder.getObject();
	}

	public boolean hasDrawing()
	{
		return drawingHolder.hasObject();
	}

	/**
	 * Replaces the holder's drawing with the given one.
	 */
	public void setDrawing(FormSheet drawing, FileRecoverable recoverable)
	{
		drawingHolder.setObject(drawing);
	}

	public final void deleteDrawing()
	{
		// Drops the drawing held, so the next getDrawingImpl creates a fresh one.
		drawingHolder.deepClear();
	}

	/**
	 * Gives the text as it would be typed: formulas start with '=' and array formulas are wrapped
	 * in braces (see getCellText). Uses the shared m_tmpBuffer.
	 */
	public String getEntry(int row, int col)
	{
		getCellText(row, col, true, m_tmpBuffer);
		return m_tmpBuffer.toString();
	}

	/**
	 * cellRef may name a cell on another sheet. borrowFromFormula resolves it, the call is
	 * redirected to that sheet and the borrowed sheet is cleared afterwards.
	 */
	public String getEntry(String cellRef)
		throws LocalizedException
	{
		borrowFromFormula(cellRef);
		String res = borrowedSheet.getEntry(borrowedRow, borrowedCol);
		clearBorrowed();
		return res;
	}

	/**
	 * m_shapes is indexed by shape id, so this returns the live shape with the lowest id, skipping
	 * deleted shapes and empty slots.
	 */
	public ShapeObject getFirstGRObject()
	{
		for (int i = 0; i < m_shapes.getSize(); ++i) {
			ShapeImpl shape = getShape(i);
			if (shape != null && !shape.isDeleted()) {
				return ((ShapeAnchor)shape.m_cd).getEvaluator();
			}
		}

		return null;
	}

	ShapeObject nextGRObject(int index)
	{
		// Search begins after index and skips deleted shapes.
		for (int i = index; ++i < m_shapes.getSize();) {
			ShapeImpl shape = getShape(i);
			if (shape != null && !shape.isDeleted()) {
				return ((ShapeAnchor)shape.m_cd).getEvaluator();
			}
		}

		return null;
	}

	public String getFormattedText(int row, int col)
		throws LocalizedException
	{
		getFormattedText(row, col, true, m_tmpBuffer);
		return m_tmpBuffer.toString();
	}

	public String getFormula(int row, int col)
		throws LocalizedException
	{
		return getFormula(row, col, m_book.getGroup().getBasicLocaleInfo(536870912));
	}

	/**
	 * Out-of-range indexes and empty slots give null. A deleted shape is still returned here,
	 * unlike getFirstGRObject.
	 */
	public ShapeObject getGRObject(int index)
	{
		if (index < m_shapes.getSize()) {
			ShapeImpl shape = getShape(index);
			if (shape != null) {
				return ((ShapeAnchor)shape.m_cd).getEvaluator();
			}
		}

		return null;
	}

	public ShapeObject getGRObject(String name)
	{
		// Returns the first shape in id order whose name matches exactly.
		for (int i = 0; i < m_shapes.getSize(); ++i) {
			ShapeImpl shape = getShape(i);
			// Shape names are compared against name, so name must not be null.
			if (shape != null && name.equals(shape.getName(null).toString())) {
				return ((ShapeAnchor)shape.m_cd).getEvaluator();
			}
		}

		return null;
	}

	public short getHiddenState()
	{
		return hiddenState;
	}

	/**
	 * Last column of the active range, which counts cell-occupying anchors as well as stored
	 * cells; -1 on an empty sheet.
	 */
	public int getLastCol()
	{
		getActiveRange(m_tmpArea);
		return m_tmpArea.getCol2();
	}

	/**
	 * getCell2 of the row object, or -1 when the row does not exist.
	 */
	public int getLastColForRow(int row)
	{
		CellColumn rowObj = getRow(row);
		return rowObj != null ? rowObj.getCell2() : -1;
	}

	public int getLastRow()
	{
		getActiveRange(m_tmpArea);
		return m_tmpArea.getRow2();
	}

	/**
	 * Like getLastCol, but counts only cells holding values and ignores anchors' span of stored
	 * cells; -1 when there is none.
	 */
	public int getLastDataCol()
	{
		computeActiveRange(m_tmpArea, true);
		return m_tmpArea.getCol2();
	}

	/**
	 * Index of the last value in the row from findLastValueIndex, or -1 for a missing row.
	 */
	public int getLastDataColForRow(int row)
	{
		CellColumn rowObj = getRow(row);
		return rowObj != null ? rowObj.findLastValueIndex() : -1;
	}

	public int getLastDataRow()
	{
		computeActiveRange(m_tmpArea, true);
		return m_tmpArea.getRow2();
	}

	public boolean getLogical(int row, int col)
		throws LocalizedException
	{
		return getLogical(row, col, true);
	}

	public String getName()
	{
		return sheetName;
	}

	public String getCodeName()
	{
		return codeName;
	}

	/**
	 * Builds candidate names from the mask Sheet%1 with ResourceBase.formatString. p0 starts the
	 * count at 1, otherwise at sheetIndex + 1; p1 tests code names instead of sheet names. The
	 * counter wraps from 32768 back to 1 and the first free name is returned.
	 */
	public String getNextAvailableSheetName(boolean p0, boolean p1)
	{
		int sheetNr = p0 ? 1 : sheetIndex + 1;
		String mask = "Sheet%1";
		while (true) {
			String name = ResourceBase.formatString(mask, Integer.toString(sheetNr));
			if (p1 ? m_book.findSheetByCodeName(name) == null : m_book.findSheet(name) == null) {
				return name;
			}

			if (++sheetNr > 32768) {
				sheetNr = 1;
			}
		}
	}

	public double getNumber(int row, int col)
	{
		return getNumber(row, col, true);
	}

	/**
	 * The protection flags are kept in printOrder.
	 */
	public int getProtectionFlags()
	{
		return printOrder;
	}

	public int getRowHeight(int row)
	{
		return m_rowInfo.sizeAt(row);
	}

	public int getRowOutlineLevel(int row)
	{
		return m_rowInfo.outlineLevelAt(row);
	}

	public short getRowOutlineType(int row)
	{
		return m_rowInfo.outlineBorderState(row);
	}

	public String getRowText(int row)
	{
		return rowTexts.getString(row);
	}

	public int getSheetNumber()
	{
		return sheetIndex;
	}

	public short getSheetType()
	{
		return m_eSheetType;
	}

	public void setHiddenState(short state)
		throws LocalizedException
	{
		// A protected book forbids any change of visibility.
		if (m_book.isProtected()) {
			throw new ProtectionErrors(ProtectionErrors.eBookIsProtected);
		}
		else if (hiddenState != state) {
			// Hiding (1 or 2) needs another visible sheet; showing a sheet needs no check.
			if (state != 0) {
				switch (state) {
				case 1:
				case 2:
					break;
				default:
					throw new LocalizedException((short)2);
				}

				// At least one other sheet has to stay visible
				boolean ok = false;
				// Counts j down from the sheet count. Example: three sheets where both others are
				// hidden reach j == 0 without a visible one, and error 56 is thrown before
				// anything changes.
				for (int j = m_book.getSheetCount(); !ok;) {
					if (j-- == 0) {
						throw new LocalizedException((short)56);
					}

					Worksheet sheet = m_book.getSheetImpl(j);
					if (sheet != this && sheet.getHiddenState() == 0) {
						ok = true;
					}
				}
			}

			// After the change the book's visible-sheet list is updated and the sheet repainted.
			hiddenState = state;
			m_book.updateVisibleSheets();
			invalidateAll(false, false);
		}
	}

	public String getText(int row, int col)
	{
		getText(row, col, true, m_tmpBuffer);
		return m_tmpBuffer.toString();
	}

	public String getTopLeftText()
	{
		return topLeftText;
	}

	/**
	 * Codes: 1 number, 2 text, 3 logical, 4 error, 0 for a missing cell or none of these. An
	 * extended cell returns the negated code, so an extended number gives -1. A formula triggers
	 * checkRecalc first so the type reflects its current value.
	 */
	public short getType(int row, int col)
	{
		FormattedCell f = getCell(row, col);
		short type = 0;
		if (f != null) {
			if (f.isFormula()) {
				m_book.checkRecalc(true);
			}

			if (f.isNumber()) {
				type = 1;
			}
			else if (f.isText()) {
				type = 2;
			}
			else if (f.isLogical()) {
				type = 3;
			}
			else if (f.isError()) {
				type = 4;
			}

			if (f.isExtendedCell()) {
				type = (short)(-type);
			}
		}

		return type;
	}

	/**
	 * An unprotected sheet allows everything. While protected, permission keeps only the bits that
	 * are in the protection flags or in 536870912, 134217728 and 67108864, and is allowed only if
	 * no bit was lost. Example: flags 17408 and permission 1 leave 0, so 1 is refused; permission
	 * 1024 is kept and allowed.
	 */
	public boolean isAllowed(int permission)
	{
		int perm = permission;
		if (copyInProgress) {
			perm &= getProtectionFlags() | 536870912 | 134217728 | 67108864;
		}

		return perm == permission;
	}

	public boolean isArrayFormula(int row, int col)
	{
		FormattedCell f = getCell(row, col);
		return f == null ? false : f.isArrayFormula();
	}

	/**
	 * Scans every position of the range; checkOverlap uses it to refuse overlapping copies whose
	 * source holds any array formula cell.
	 */
	private boolean hasArrayFormulaInArea(int row1, int col1, int row2, int col2)
	{
		for (int i = row1; i <= row2; ++i) {
			for (int j = col1; j <= col2; ++j) {
				FormattedCell f = getCell(i, j);
				if ((f != null) && f.isArrayFormula()) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isChartSheet()
	{
		return m_eSheetType == 1;
	}

	public boolean isEnableProtection()
	{
		return isProtected();
	}

	public boolean isProtected()
	{
		// Protection is kept in copyInProgress.
		return copyInProgress;
	}

	public boolean isPasswordProtected()
	{
		// A protected sheet with a non-zero password hash.
		return copyInProgress && protectLevel != 0;
	}

	public boolean isLotusEvaluation()
	{
		return m_bLotusEvaluation;
	}

	public void removeGRObject(ShapeObject object)
		throws LocalizedException
	{
		// On a chart sheet, objects of type 4 cannot be removed.
		if (isChartSheet() && object.getType() == 4) {
			throwF1General();
		}

		// The drawing deletes the shape, and DrawingClientImpl.onDeleteShape then clears its slot
		// in m_shapes and removes its anchor.
		getDrawingImpl().deleteShape(object.getShapeImpl());
	}

	public void setArrayFormula(int row1, int col1, int row2, int col2, String formula)
		throws LocalizedException
	{
		try {
			// Uses the shared parser; runtime failures become LocalizedException.
			m_tmpStringParser.init(formula);
			setArrayFormula(row1, col1, row2, col2, m_tmpStringParser, m_book.getGroup().getBasicLocaleInfo(536870912));
		}
		catch (RuntimeException ex) {
			throw new LocalizedException(ex);
		}
	}

	public void setColSummaryBeforeDetail(boolean p0)
	{
		// Stored as summaryBelow of the column info; the repaint also marks every row for
		// refitting.
		m_colInfo.setSummaryBelow(p0);
		invalidateAll(false, true);
	}

	public void setColOutlineLevel(int col1, int col2, int level, boolean relative)
		throws LocalizedException
	{
		// prepareFixups and fixupAnchors bracket the change, so anchors floating over cells from
		// column col1 rightwards that do not size with columns keep their place while widths
		// change.
		prepareFixups(false, true, 0, col1);
		m_colInfo.adjustOutlineLevel(col1, col2, level, relative);
		invalidateAll(false, true);
		fixupAnchors(false, true, 0, col1);
	}

	public void setColOutlineCollapsed(int col, boolean collapsed)
		throws LocalizedException
	{
		// Only toggles when the state differs, so a repeated call changes nothing.
		if (getColInfo(col).isCollapsed() != collapsed) {
			m_colInfo.toggleOutline(col, collapsed);
		}
	}

	public void setColText(int col, String text)
		throws LocalizedException
	{
		colGroups.setString(col, text);
		// A null text removes the entry and shrinks the table.
		if (text == null) {
			colGroups.shrink();
		}

		invalidateAll(false, false);
	}

	public void setEnableProtection(boolean enable)
	{
		// No password check here: switching is allowed unless the sheet is protected with a
		// password. Turning protection on resets the flags to 17408, and either way the password
		// hash is cleared.
		if (!copyInProgress || protectLevel == 0) {
			copyInProgress = enable;
			if (copyInProgress) {
				printOrder = 17408;
				dirtyFlag = true;
			}

			protectLevel = 0;
			m_book.modified(true);
			m_book.invalidate(131072);
		}
		else {
			// The method declares no checked exception, so the password error travels wrapped in
			// UndeclaredThrowableException.
			throw new UndeclaredThrowableException(new ProtectionErrors(EncryptionException.eInvalidPassword));
		}
	}

	public void setEnableProtection(boolean enable, String password)
		throws LocalizedException
	{
		try {
			setProtection(enable, password, 17408);
		}
		catch (RuntimeException ex) {
			throw new LocalizedException(ex);
		}
	}

	public void setProtection(boolean protect, String password, int flags)
		throws ProtectionErrors, InvalidArgException, GenericRecord
	{
		short newLevel = 0;
		// A null or empty password leaves newLevel 0. Otherwise the text is converted to the
		// book's encoding into a buffer of two bytes per character and hashed.
		if (password != null && password.length() > 0) {
			app.binary.CodecBase format = app.binary.LocaleUtil.getTextConverter(m_book.getGroup());
			CharBuffer wtmp = new CharBuffer(password);
			byte[] tmp = new byte[password.length() * 2];
			int len = format.fromUnicode(tmp, wtmp, 0, wtmp.m_nLength);
			newLevel = PasswordEncryption.encryptPassword(tmp, len, false);
		}

		// Allowed when the sheet is unprotected, has no password, or the given password hashes to
		// the stored one; otherwise eInvalidPassword is thrown and nothing changes.
		if (!copyInProgress || protectLevel == 0 || protectLevel == newLevel) {
			// Flags must fit in the low 15 bits. Bit 1024 without bit 16384 (17408 = 16384 +
			// 1024) is rejected, before the sheet changes.
			if (protect && ((flags & ~32767) != 0 || (flags & 17408) == 1024)) {
				throw new InvalidArgException(InvalidArgException.eGeneric);
			}
			copyInProgress = protect;
			if (copyInProgress) {
				printOrder = flags;
				dirtyFlag = true;
			}

			// Unprotecting clears the hash but keeps the flags as they were, since printOrder is
			// only written when protecting.
			protectLevel = copyInProgress ? newLevel : 0;
			m_book.modified(true);
			m_book.invalidate(131072);
		}
		else {
			throw new ProtectionErrors(EncryptionException.eInvalidPassword);
		}
	}

	public void setEntry(int row, int col, String entry)
		throws LocalizedException
	{
		// Goes through enter, so the text is parsed like typed input (a formula with '=', a
		// number, or text) and validation rules apply, with no listener to show messages.
		m_tmpBuffer.init(entry);
		enter(null, getBook().getGroup().getBasicLocaleInfo(), row, col, m_tmpBuffer);
	}

	public void setEntry(String cellRef, String entry)
		throws LocalizedException
	{
		// The reference is resolved like getEntry's and the entry is made on the cell found.
		borrowFromFormula(cellRef);
		borrowedSheet.setEntry(borrowedRow, borrowedCol, entry);
		clearBorrowed();
	}

	public void setFormula(int row, int col, String formula)
		throws LocalizedException
	{
		// Not an array formula, and the parser's value format index is not applied.
		m_tmpStringParser.init(formula);
		setFormula(row, col, false, m_tmpStringParser, false, m_book.getGroup().getBasicLocaleInfo(536870912));
	}

	public void setLogical(int row, int col, boolean value)
		throws LocalizedException
	{
		// Mask 8 lets extended anchors check the edit; without them only the lock checks of other
		// bits would apply.
		checkLocked(row, col, row, col, (short)8);
		// With extended anchors, the value first goes through the shared cell buffer. A cell is created
		// directly only when no anchor takes it.
		if (hasAnchorsEx()) {
			CellData2 cb = obtainCellData();
			cb.m_value.setValue(value);
			if (dispatchAnchorEntry(row, col, cb, true)) {
				return;
			}
		}

		FormattedCell f = newCell(row, col, false, true, true);
		f.setValue(value);
	}

	public void setLotusEvaluation(boolean lotusEvaluation)
	{
		if (m_bLotusEvaluation != lotusEvaluation) {
			m_bLotusEvaluation = lotusEvaluation;
			m_book.modified(true);
			// The recalc is only requested when updates are not suppressed.
			invalidateRecalcIfAllowed();
		}
	}

	public void setNumberDirect(int row, int col, double number)
	{
		// Skips the lock and anchor checks of setNumber. With precision as displayed, the value is
		// rounded by the cell's value format after it is stored.
		FormattedCell f = newCell(row, col, false, true, true);
		f.setValue(number);
		if (m_book.isPrecisionAsDisplayed()) {
			f.m_format.m_valueFormat.setPrecisionAsDisplayed(getGroup(), f);
		}
	}

	public void setNumber(int row, int col, double number)
		throws EncryptionException, ErrorTypes, LocalizedException
	{
		// Same order as setLogical: lock check, offer to extended anchors, then a direct store.
		checkLocked(row, col, row, col, (short)8);
		if (hasAnchorsEx()) {
			CellData2 cb = obtainCellData();
			cb.m_value.setValue(number);
			if (dispatchAnchorEntry(row, col, cb, true)) {
				return;
			}
		}

		setNumberDirect(row, col, number);
	}

	public void setRowSummaryBeforeDetail(boolean p0)
	{
		// Stored as summaryBelow of the row info and the sheet repainted with all rows marked for
		// refitting.
		m_rowInfo.setSummaryBelow(p0);
		invalidateAll(false, true);
	}

	public void setRowOutlineLevel(int row1, int row2, int level, boolean relative)
		throws LocalizedException
	{
		// Runs under the book lock, which the finally block releases even if a fixup throws.
		m_book.getLock();
		try {
			prepareFixups(true, false, row1, 0);
			m_rowInfo.adjustOutlineLevel(row1, row2, level, relative);
			invalidateAll(false, true);
			fixupAnchors(true, false, row1, 0);
		}
		finally {
			m_book.releaseLock();
		}
	}


	public void setRowOutlineCollapsed(int row, boolean a_collapsed)
			throws LocalizedException
	{
		// Toggles only when the state differs.
		if (getRowInfo(row).isCollapsed() != a_collapsed)
			m_rowInfo.toggleOutline(row, a_collapsed);
	}

	public void setRowText(int row, String rowText) throws LocalizedException
	{
		// Null removes the text and shrinks the table; only this row is repainted.
		rowTexts.setString(row, rowText);
		if (rowText == null)
			rowTexts.shrink();
		updateRow(row, true, false);
	}

	public static void checkInvalidSheetName(String name)
			throws SheetErrorTypes
	{
		// Null passes. Otherwise a name must be 1 to 31 characters, contain none of : \ / ? * [ ],
		// and neither start nor end with an apostrophe.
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

	private void checkDuplicateSheetName(String name) throws DuplicateSheetException
	{
		// Compared without case against every other sheet that has a name.
		int cnt = m_book.getSheetCount();
		while (cnt-- > 0)
		{
			Worksheet data = m_book.getSheetImpl(cnt);
			if ((data != this) && (data.getName() != null)
					&& (data.isSheetNameEqual(name)))
				throw new DuplicateSheetException(DuplicateSheetException.eDuplicateSheetName);
		}
	}

	private void validateSheetName(String name)
			throws SheetErrorTypes, DuplicateSheetException
	{
		checkInvalidSheetName(name);
		checkDuplicateSheetName(name);
	}

	public void setName(String name) throws LocalizedException
	{
		// Validates first, then stores the name through setCodeName2 with notification and
		// recalculation.
		validateSheetName(name);
		setCodeName2(name, true, true);
	}

	public void setCodeName(String name) throws LocalizedException
	{
		// The book checks the code name against this sheet before it is stored.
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
		checkLocked(row, col, row, col, (short) 8);
		// Text over 32767 characters throws 25 before anything changes.
		if ((text != null) && (text.length() > 32767))
			throw new LocalizedException((short) 25);
		// The borrowed scratch cell is tried first. When no anchor takes it, a new cell is created
		// and used instead.
		if (hasAnchorsEx())
		{
			CellData2 data = obtainCellData();
			data.m_value.setText(text);
			if (dispatchAnchorEntry(row, col, data, true))
				return;
		}

		newCell(row, col, false, true, true).setText(text);
	}

	public void setTopLeftText(String topLeft)
	{
		topLeftText = topLeft;
		invalidateAll(false, false);
	}

	public void setHeadlessSheetViewInfo(SheetView2 viewInfo)
	{
		// Copies the settings into the headless view and marks the book modified.
		getHeadlessSheetViewInfo().copyFrom(viewInfo);
		m_book.modified(false);
	}

	public void sort(int row1, int col1, int row2, int col2, boolean byColumns,
									 int[] sortKeys) throws LocalizedException
	{
		// Sorts by every key in the array.
		sort(row1, col1, row2, col2, 
			 byColumns, sortKeys, sortKeys.length);
	}

	public boolean isCellLocked(int row, int col)
	{
		// A missing cell takes the row style when that style carries its own locked and hidden
		// settings, otherwise the column style.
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
		// Locked cells are only checked if the sheet refuses permission 268435456.
		boolean checkLocked = ((errors & 1) != 0) && (!isAllowed(268435456));

		boolean checkArr = ((errors & 2) != 0) && (m_book.isArrayCheckEnabled());

		// 0x4000 is passed on as the edit-hit flag of the extended anchors' checkLocked.
		boolean checkEditHit = (errors & 0x4000) != 0;

		if ((checkLocked) || (checkArr))
		{
			if ((checkLocked) && (!isAllowed(536870912)))
				throw new ProtectionErrors(ProtectionErrors.eLockedCells);

			// nRestoreCol starts as col2 and is lowered once the column styles of a span are
			// checked. Column styles are the same on every row, so later rows without a row style
			// skip columns already found unlocked.
			int nRestoreCol = col2;
			int row = row1;
			int nLastRow = row2;
			// Stored rows end at getRow2; the rows beyond are handled by the loop after this one.
			if (nLastRow > getRow2())
				nLastRow = getRow2();

			for (; row <= nLastRow; row++)
			{
				int nRestoreCol2 = col1;
				int nLastCol = col2;
				CellColumn rowObj = m_rows.get(row);
				if (rowObj != null)
				{
					// Columns past the row's last stored cell are left to the block after the
					// inner loop.
					if (nLastCol > rowObj.getCell2())
						nLastCol = rowObj.getCell2();

					while (nRestoreCol2 <= nLastCol)
					{
						FormattedCell cell = rowObj.m_cells[nRestoreCol2];
						if (checkLocked)
						{
							CellStyle xf;
							if (cell == null)
							{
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

						// An array formula must lie wholly inside the range; one reaching outside
						// throws ePartialArrayFormula.
						if ((cell != null) && (checkArr) && (cell.isArrayFormula()))
						{
							Formula f = cell.getFormula();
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
							// Column infos cover spans of columns, so getLastRC + 1 jumps to the
							// next span instead of visiting every column.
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
				// Rows beyond the stored ones are walked a span at a time with getLastRC, using
				// the row style if it carries lock settings, else the column styles.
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

		// Bit 4: anchors only partly inside the range must accept a partial change.
		if ((errors & 0x4) != 0)
		{
			CellAnchor.Params params = CellAnchor.Params.getCheckLockedParams(this, row1, col1, row2, col2);
			SpatialIndex.Iterator iterator = m_anchors.getIterator(null, row1, col1, row2, col2);
			while (iterator.next())
			{
				CellAnchor anchor = (CellAnchor) iterator.get();
				if (!anchor.isContainedBy(row1, col1, row2, col2))
					anchor.checkPartialChange(params);
			}

			iterator.release();
		}

		if ((errors & 0x38) != 0)
		{
			boolean checkLocked2 = (errors & 0x8) != 0;
			boolean checkNewArrayFormula = (errors & 0x10) != 0;
			boolean checkMultiSheetEdit = (errors & 0x20) != 0;

            SpatialIndex.Iterator it = m_anchorsEx.getIterator(null, row1, col1, row2, col2);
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
        // Throws eSheetIsProtected when isAllowed refuses the flag; unprotected sheets always
        // pass.
        if (!isAllowed(functionFlag))
            throw new ProtectionErrors(ProtectionErrors.eSheetIsProtected);
    }

    public void clear(int row1, int col1, int row2, int col2, boolean clearHeaders, short flags1,
        short flags2, boolean checkProtection) throws ProtectionErrors, ErrorTypes, LocalizedException
    {
        // Builds and runs the clear at once, with the view updated and neither the undo-rollback
        // nor the recalculating flag set.
        clearRange(row1, col1, row2, col2, clearHeaders, flags1, flags2, checkProtection, true, false, false);
    }

    public void prepareForClear(int row1, int col1, int row2, int col2, boolean clearHeaders, short flags1,
        short flags2, boolean checkProtection) throws ProtectionErrors, ErrorTypes
    {
        // First half of a two-phase clear: builds the clear and checks it without changing cells.
        // finishClear must follow, or cleanupClear to drop it.
        beginClear(row1, col1, row2, col2, clearHeaders, flags1, flags2, checkProtection, true, false, false);
    }

    private void beginClear(int row1, int col1, int row2, int col2, boolean clearHeaders, short flags1,
        short flags2, boolean checkProtection, boolean updateView, boolean undoRolledBack,
        boolean recalculating) throws ProtectionErrors, ErrorTypes
    {
        // Argument order maps to _Clear as: clearHeaders empties whole rows, flags1 is the lock
        // mask, flags2 selects what is cleared, checkProtection asks for value cells on styled
        // spans, and updateView, undoRolledBack and recalculating are the anchor flags described
        // at _Clear.
        clearOperation = new _Clear(row1, col1, row2, col2, clearHeaders, flags1, flags2, checkProtection, updateView,
            undoRolledBack, recalculating);
    }

    public void cleanupClear()
    {
        if (clearOperation != null)
        {
            // Releases the anchors collected by the clear so they are free for the next operation.
            clearOperation.finish();
            clearOperation = null;
        }
    }

    private void clearRange(int row1, int col1, int row2, int col2, boolean clearHeaders,
        short flags1, short flags2, boolean checkProtection, boolean updateView,
        boolean undoRolledBack, boolean recalculating) throws ProtectionErrors, ErrorTypes
    {
        beginClear(row1, col1, row2, col2, clearHeaders, flags1, flags2, checkProtection, updateView,
            undoRolledBack, recalculating);
        // The prepare and finish halves run back to back.
        finishClear();
    }

    public void finishClear()
    {
        // Needs a clear prepared by prepareForClear; afterwards the clear is cleaned up and
        // forgotten.
        clearOperation.execute();
        cleanupClear();
    }

    public void prepareForCopyRange(CellRange3 from, Worksheet2 fromSheet,
        CellRange3 to, Worksheet2 toSheet, short copyFlags, boolean clearFromTo, short cmdFlags,
        boolean checkHits, boolean rollBack, boolean bUpdateBoolean1) throws ProtectionErrors, ErrorTypes,
        CopyException
    {
        // The first range is where cells go and the third where they come from; copyFlags becomes
        // the lock mask, clearFromTo lets a one-cell target grow, cmdFlags selects formulas,
        // values and formats, checkHits and rollBack become the anchor flags and bUpdateBoolean1
        // the format interning flag.
        copyRangeOperation = new _CopyRange(from, fromSheet, to, toSheet, copyFlags, clearFromTo, cmdFlags, checkHits, rollBack,
            bUpdateBoolean1);
    }

    public void cleanupCopyRange()
    {
        if (copyRangeOperation != null)
        {
            // Releases the hit chains collected by the copy.
            copyRangeOperation.releaseHits();
            copyRangeOperation = null;
        }
    }

    public void copyRange(CellRange3 from, Worksheet2 fromSheet, CellRange3 to, Worksheet2 toSheet,
        short moveOrCopy, boolean checkHits, short copyFlags, boolean clearFromCells)
        throws ProtectionErrors, ErrorTypes, SheetErrors, LocalizedException
    {
        // Runs without format interning; see the next overload for the argument mapping.
        copyRange(from, fromSheet, to, toSheet, moveOrCopy, checkHits, copyFlags, clearFromCells, false);
    }

    public void copyRange(CellRange3 from, Worksheet2 fromSheet, CellRange3 to, Worksheet2 toSheet,
        short moveOrCopy, boolean keepOldContent, short copyFlags, boolean
        checkProtection, boolean bUpdateBoolean1) throws ProtectionErrors, ErrorTypes, SheetErrors,
        CopyException
    {
        // The prepare and finish halves run back to back.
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

    public void finishCopyRange() throws ProtectionErrors, ErrorTypes, SheetErrors, CopyException
    {
        // Needs a copy prepared by prepareForCopyRange; afterwards it is cleaned up and forgotten.
        copyRangeOperation.applyCopy();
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
        // A stored cell's own style, otherwise the merged row and column style of an empty cell.
        return (cell == null) ? getTmpFormat(row, col, flags) : cell.m_format;
    }

    public void clear()
    {
        // Calls clearSheet without content, so only the base class clear runs and the fields reset
        // by clearSheet(true) stay as they are.
        clearSheet(false);
    }

    protected CopyableContainer allocateInstance(CopyInfo cinfo)
    {
        // Copies are built by the copy constructor and then filled by applyStrategy.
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

        // With one key a single comparison pass runs. With more, up to three passes call
        // multiPassCompare with the pass number, and a later pass only runs if every key tied in
        // the earlier one.
        int sortPasses = (sortKeyCount <= 1) ? 1 : 3;

        for (int pass = 0; pass < sortPasses; pass++)
        {
            for (int key = 0; key < sortKeyCount; key++)
            {
                int sortIndex = sortKeys[key];

                // The sign only marks descending order; the magnitude is the 1-based position
                // inside sortRange.
                if (sortIndex < 0)
                    sortIndex = -sortIndex;

                FormattedCell cell1;
                FormattedCell cell2;

                if (sortHorizontal)
                {
                    // Key 1 is the range's first column: col = col1 + key - 1, so key 3 on a range
                    // starting at column 2 reads column 4.
                    int col = sortRange.getCol1() + sortIndex - 1;
                    cell1 = getCell(left, col);
                    cell2 = getCell(right, col);

                } else
                {
                    int row = sortRange.getRow1() + sortIndex - 1;
                    cell1 = getCell(row, left);
                    cell2 = getCell(row, right);
                }

                if ((cell1 != null) && (!cell1.isEmpty()))
                {
                    // Returned before the descending sign is applied, so blank cells stay last in
                    // either order.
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
                    if (sortKeys[key] < 0)
                        result = -result;
                    break;
                }
            }

            if (result != 0)
                break;
        }

        // left - right keeps tied lines in their original order: rows 7 and 4 tying give 3, and
        // row 4 stays first.
        if (result == 0)
            result = left - right;

        return result;

    }

    void applyViewInfo(SheetView2 target, CopyOptions cinfo)
    {
        Worksheet vsource = target.getSheet();
        // A view of another sheet is copied with this sheet mapped to that one.
        if (vsource != this)
            cinfo.setSheets(this, vsource);

        int i = sheetViews.size();
        while (i-- > 0)
        {
            // Every view of this sheet other than target has copy called with target, inside its
            // own copy iteration.
            SheetView2 sourceInfo = sheetViews.get2(i);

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

        // A plain CopyInfo is wrapped so the sheet mapping and undo queries are available.
        CopyOptions vci = (cinfo instanceof CopyOptions) ? (CopyOptions) cinfo : new CopyOptions(cinfo);

        vci.setSheets(this, other);
        // copyNonCell: not an undo limited to cells. copyCell: undo covering a cell region.
        // updateAll: a whole-object copy with no subset. updateRegion also holds for the
        // drawing-group subset, which copies only shapes, anchors and the drawing.
        boolean copyNonCell = ! vci.isUndoNonCell();
        boolean copyCell = vci.isUndoRegion();
        boolean updateAll = (cinfo.getSubset() == null);
        boolean updateRegion = updateAll || (cinfo.getSubset() == DrawingGroup.COPY_SUBSET);

        CopyStrategy.CopyMethod borrowed = copyStrategy.borrowedFinal();
        if (updateAll)
        {
            // The book-level part of the copy runs only for whole-object copies.
            borrowed.copy(other.m_book, m_book, cinfo);
        }

        CopyStrategy.CopyMethod identity = copyStrategy.peculiar();
        if (updateAll)
        {
            this.autofitFirstRow = identity.assign(other.autofitFirstRow, this.autofitFirstRow, cinfo);
            this.autofitLastRow = identity.assign(other.autofitLastRow, this.autofitLastRow, cinfo);
            this.scratchCellData = (CellData2) identity.clone(other.scratchCellData, this.scratchCellData, cinfo);
        }
        // sheetIndex is copied for every subset.
        this.sheetIndex = copyStrategy.identity(cinfo).assign(other.sheetIndex, this.sheetIndex, cinfo);

        CopyStrategy.CopyMethod full = copyStrategy.full();
        if (updateAll)
        {
            this.m_bLotusEvaluation = full.assign(other.m_bLotusEvaluation, this.m_bLotusEvaluation, cinfo);
            this.copyInProgress = full.assign(other.copyInProgress, this.copyInProgress, cinfo);
            this.printOrder = full.assign(other.printOrder, this.printOrder, cinfo);
            this.dirtyFlag = full.assign(other.dirtyFlag, this.dirtyFlag, cinfo);
            this.protectLevel = full.assign(other.protectLevel, this.protectLevel, cinfo);
            this.anchorLevel = full.assign(other.anchorLevel, this.anchorLevel, cinfo);
            this.hiddenState = full.assign(other.hiddenState, this.hiddenState, cinfo);
            this.m_eSheetType = full.assign(other.m_eSheetType, this.m_eSheetType, cinfo);
            this.topLeftText = (String) full.assign(other.topLeftText, this.topLeftText, cinfo);
            this.rowTexts = (StringTable) full.clone(other.rowTexts, this.rowTexts, cinfo);
            this.colGroups = (StringTable) full.clone(other.colGroups, this.colGroups, cinfo);
            this.sheetName = (String) full.assign(other.sheetName, this.sheetName, cinfo);
            this.codeName = (String) full.assign(other.codeName, this.codeName, cinfo);

            if (copyNonCell)
            {
                // Row and column infos are skipped by undo copies that cover only cells.
                this.m_rowInfo = (OutlineInfo) full.clone(other.m_rowInfo, this.m_rowInfo, cinfo);
                this.m_colInfo = (OutlineInfo) full.clone(other.m_colInfo, this.m_colInfo, cinfo);
            }

            if ((copyCell) && (copyStrategy.isCopy()))
            {
                // Undo of a cell region: rows are copied only within the region's areas and below
                // the source's row count.
                int rowCount = other.getRowCount();
                m_rows.setSize(rowCount, true);

                CellColumn.Array sourceRows = other.m_rows;
                CellColumn.Array targetRows = m_rows;

                // On rollback each row is replaced by, or set to null like, the source row.
                // Otherwise only rows missing from this sheet are filled in, and existing rows are
                // left alone.
                if (vci.isUndoRollback())
                {
                    RangeCopy region = vci.getUndoRegion();
                    for (int i = 0; i < region.getAreaCount(); i++)
                    {
                        CellRange3 area = region.getAreaConst(i);
                        for (int row = area.getRow1(); (row <= area.getRow2()) && (row < rowCount); row++)
                        {
                            CellColumn sourceRow = sourceRows.get(row);
                            if (sourceRow != null)
                            {
                                CellColumn targetRow2 = initRow(row);
                                targetRow2.copy(sourceRow, cinfo);
                            } else
                            {
                                targetRows.setObject(row, null);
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
                            CellColumn sourceRow = sourceRows.get(row);
                            if ((sourceRow != null) && (targetRows.get(row) == null))
                            {
                                initRow(row).copy(sourceRow, cinfo);
                            }
                        }

                    }

                }

            } else if (copyNonCell)
            {
                // Without a cell region the whole row array is copied.
                full.copy(other.m_rows, this.m_rows, cinfo);
            }

            // lastRow is the shape id counter, copied with the rest of the sheet state.
            this.lastRow = full.assign(other.lastRow, this.lastRow, cinfo);
        }

        if (updateRegion)
            full.copy(other.drawingHolder, this.drawingHolder, cinfo);
        // A sheet only mapped to this one (a range copy) has its shapes copied into this sheet's
        // drawing; a sheet copied makes its drawing's copy when the holder is copied.
        if (updateRegion && copyStrategy.isSetDstCopy() && other.hasDrawing())
            other.getDrawingImpl().setDstCopy(getDrawingImpl(), cinfo);

        if (updateAll)
        {
            full.copy(other.dataRanges, this.dataRanges, cinfo);
            full.copy(other.pivotRanges, this.pivotRanges, cinfo);
            this.layout = (PrintSetup) full.clone(other.layout, this.layout, cinfo);
            full.copy(other.dataFilterHolder, this.dataFilterHolder, cinfo);
            this.arrayFormulaFlag = full.assign(other.arrayFormulaFlag, this.arrayFormulaFlag, cinfo);
        }

        // Hyperlinks and views are copied for every subset.
        full.copy(other.hyperlinks, this.hyperlinks, cinfo);
        full.copy(other.sheetViews, this.sheetViews, cinfo);

        // The base class copy runs after the sheet's own containers and before formats, shapes and
        // anchors.
        super.applyStrategy(source, cinfo, copyStrategy);

        CopyStrategy.CopyMethod copyAlloc = copyStrategy.borrowed();
        if (updateAll)
        {
            this.defaultCellFormat = (CellStyle) copyAlloc.clone(other.defaultCellFormat, this.defaultCellFormat, cinfo);
            this.defaultRowFormat = (CellStyle) copyAlloc.clone(other.defaultRowFormat, this.defaultRowFormat, cinfo);
            this.colHeaderStyle = (CellStyle) copyAlloc.clone(other.colHeaderStyle, this.colHeaderStyle, cinfo);
            this.cellFormat = (CellFormat) copyAlloc.clone(other.cellFormat, this.cellFormat, cinfo);
        }

        if (updateRegion)
        {
            copyAlloc.copy(other.m_shapes, this.m_shapes, cinfo);
            // The anchors are those of their owners' copies (shapes, links, tables, the filter);
            // a merge is the sheet's own and is cloned.
            if (copyStrategy.isCopy())
            {
                m_anchors.clear();
                m_anchors.directCopy(other.m_anchors, cinfo);
                m_anchorsEx.clear();
                m_anchorsEx.directCopy(other.m_anchorsEx, cinfo);
            }
        }

        // Conditional formats, checkForInterrupt and checkPartialChange are copied for every
        // subset, after the anchors, as the formats put their areas on the sheet themselves.
        full.copy(other.m_conditionalFormatInfos, this.m_conditionalFormatInfos, cinfo);
    }

	public void copyToArray(int row1, int col1, int row2, int col2, CellMatrix array)
	{
		// array is resized to the range. Missing rows and cells become empty values, so every slot
		// is written.
		int nRows = row2 - row1 + 1;
		int nCols = col2 - col1 + 1;

		array.setSize(nRows, nCols);

		for (int nRowOffset = 0; nRowOffset < nRows; nRowOffset++)
		{
			int nRow = row1 + nRowOffset;
			CellColumn r = getRow(nRow);
			CellValue[] a = array.getRow(nRowOffset);
			for (int nColOffset = 0; nColOffset < nCols; nColOffset++)
			{
				int nCol = col1 + nColOffset;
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
		// The text is wrapped in a CharBuffer and runtime failures become LocalizedException.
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
            throw new LocalizedException(e);
        }
    }




/////////////     A  N  A  L  Y  S  I  S     ///////////////////////
    public CellData2 parseEntry(CharBuffer str, int nRow, int nCol, int nFlags, CellData2 result, CalcContext calcContext)
            throws SheetErrors {
        // The parser comes from the group's pool and is released before the method returns.
        FormatGroup group = getGroup().getStringParser(str);
        if(result==null)
            result = new CellData2();
        else
            result.clear();

        Book book = m_book;
        // Flag bits: any of the low five asks for evaluation, 0x80000000 requires a leading '=', 8
        // lets text through when evaluation finds no formula, 0x10 tries the entry as an array
        // constant in braces, 0x10000000 forces text and 0x20000000 turns a plain value into a
        // formula. 0x40000000 without 0x10000000 selects the direct formula parse.
        boolean bEval      = (nFlags & 0x1f) != 0;
        boolean bRequireEq = (nFlags & 0x80000000) != 0;
        boolean bAllowText = (nFlags & 8) != 0;
        boolean bTab       = (nFlags & 0x10) != 0;
        boolean bForceText = (nFlags & 0x10000000) != 0;
        boolean bForce     = (nFlags & 0x50000000) == 0x40000000;
        boolean bCondEval  = (nFlags & 0x20000000) != 0;

        // Example: enter passes 0xc0003000, so an entry is parsed as a formula only when it starts
        // with '='. With the force-text bit added for a cell whose format has type 8, this branch
        // is skipped and the entry is stored as text.
        if (bForce && !bForceText && (group.clipChar((short)'=') || !bRequireEq)) {
            /*default parse*/
            result.setFormula(m_book.getCalcEngine().parse(group, book, this, nRow, nCol, nFlags, result.m_valueFormatIndex, calcContext));
        }
        else
        {   if (bEval && bTab)
            {   try
                {   CharBuffer buf = new CharBuffer();
                    // The entry wrapped in braces is parsed; a failure drops the formula and the
                    // parser is reset to the plain text.
                    buf.append((char) '{');
                    buf.append(str);
                    buf.append((char) '}');
                    group.init(buf);
                    result.setFormula(m_book.getCalcEngine().parse(group, book, this, nRow, nCol, nFlags, result.m_valueFormatIndex, calcContext));/*array formulas*/
                }
                catch (RuntimeException e)
                {   result.setFormula(null);

                }
                if (result.m_formula == null) group.init(str);
            }
            if (result.m_formula == null)
            {   if (bEval && !bAllowText)
                    throw new SheetErrors(SheetErrors.eBadFormula);
                // a leading apostrophe forces the entry to be text

                result.m_b123Prefix = group.clipChar((short)'\'' );

                // Counted after an apostrophe was removed, so up to 32767 characters of text are
                // accepted.
                if (group.getNrCharsLeft() > 32767)
                    throw new SheetErrors(SheetErrors.eStringTooLong);
                // Text wins when the apostrophe was there, text is forced, or no number can be
                // read. Text keeps its font runs, wraps if it holds a newline and carries no value
                // format index.
                if (result.m_b123Prefix || bForceText ||
                    !result.m_value.stringToNumber(m_book.m_group, group, result.m_valueFormatIndex))
                {   result.m_value.setValue(group);
                    result.m_runs = ByteBuilder.getTextRuns(str);
                    group.restart();
                    result.m_bWordWrap = group.findChar((short) '\n') >= 0;
                    result.m_valueFormatIndex[0] = -1;
                }
            }
            if(bCondEval)
            {   if (result.m_formula == null && !result.m_value.isEmpty())
                    result.setFormula(m_book.getCalcEngine().valueToFormula(result.m_value));
            }
        }
        m_book.m_group.release(group);
        return result;
    }

    boolean hasAnchorsEx() {
        return m_anchorsEx.getItemCount() != 0;
    }

    /* lets the anchors at the cell handle the entry; true if one of them took it */
    boolean dispatchAnchorEntry(int nRow, int nCol, CellData2 updateInfo, boolean bInRange)
            throws EncryptionException, ErrorTypes, LocalizedException
    {   SpatialIndex.Iterator iter = m_anchorsEx.getIterator(null,nRow, nCol, nRow, nCol);
        // Anchors at the cell are asked in the index's order and the first that takes the entry
        // ends the search; the iterator is released on both paths.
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

        // Returns flag bits: 0x40 when a value or formula was stored, 0x20 when the cell's format
        // changed, 0x10 for a hyperlink formula; 0 when an extended anchor took the entry.
        int nEnter = 0;

        // Mask 8 lets extended anchors check the edit.
        checkLocked(nRow, nCol, nRow, nCol, (short) 8);

        Book book = m_book;
        // A value format of type 8 adds the force-text bit, so the entry is never parsed as a
        // formula or number.
        boolean bTabFmt = getValueFormatType(nRow, nCol) == 8;
        scratchCellData = parseEntry(
                buf, nRow, nCol,
                0xc0003000 | (bTabFmt ? 0x10000000 : 0),
                scratchCellData, calcContext);
        CellData2 updateInfo = scratchCellData;

        // An anchor that takes the entry ends the call without touching the cell.
        if (dispatchAnchorEntry(nRow, nCol, updateInfo, false)) {
            return nEnter;

        }

        if (nEnter == 0) {
            FormulaValue rule = getTmpFormat(getCell(nRow, nCol), nRow, nCol, 0).validationRule;
            // A formula cannot go into a cell with a validation formula; the error chosen depends
            // on whether the rule has message text.
            if (updateInfo.isFormula()) {
                if (rule.m_formula != null) {
                    if (rule.text == null || rule.text.length() == 0)
                        throw new ValidationError(ValidationError.eNoFormulaWithRule);
                    else
                        throw new ValidationError(ValidationError.eBadValidationRule);
                }
                // storeFormula creates the cell if needed, so the row exists when the text runs
                // are dropped.
                int nResult = nEnter | storeFormula(nRow, nCol, updateInfo.getFormula(), updateInfo.getValueFormatIndex());
                m_rows.get(nRow).m_cells[nCol].setTextRuns(null);
                return nResult;
            } else {
                /* check the value against the validation rule */
                boolean bInvert = false;
                FormattedCell cell;
                validation:
                while (true) {
                    nEnter |= 0x40;
                    // replaceCell is true: a cell with a validation rule is set aside in
                    // replacedCell instead of being cleared, so the loop can put it back.
                    cell = newCell(nRow, nCol, true, true, true);
                    FormattedCell previousCell = replacedCell;
                    replacedCell = null;


                    FormatFlag old = cell.m_format.m_valueFormat;
                    updateInfo.moveValue(cell);

                    short iFmt = -1;
                    // A value with a newline gets a copy of the style with wrapping on. Otherwise
                    // a parsed value format index changes the cell's value format, but only if the
                    // type differs and the old type is not 1.
                    if (updateInfo.isWordWrap()) {

                        CellStyle oldFmt = (CellStyle) cell.m_format.clone(m_book.getNullCopyInfo());
                        oldFmt.m_bWrap = true;
                        cell.m_format = book.newFormat(oldFmt);
                        nEnter |= 0x20;
                    } else if ((iFmt = updateInfo.getValueFormatIndex()) >= 0) {
                        FormatFlag newFormat = book.getValueFormat(iFmt);
                        if (newFormat != old &&
                                newFormat.getType() != old.getType() &&
                                old.getType() != 1)
                        {   setValFormat(new CellRange2(nRow,nCol,nRow,nCol),newFormat);
                            nEnter |= 0x20;
                        }

                    }
                    nEnter|=cell.set123Prefix(updateInfo.is123Prefix());
                    // bInvert is set by action 2, so the next pass keeps the value without testing
                    // the rule.
                    if (bInvert || rule.m_formula == null) break;
                    CharBuffer val= new CharBuffer(rule.text);
                    sheet.CellValue cv = m_book.getCalcEngine().evaluate(rule.m_formula, this, nRow, nCol, true);
                    boolean bIsTrue=false;
                    // A text result becomes the error message; only a true non-text result passes
                    // the rule.
                    if(cv.isText())
                        cv.getText(val);
                    else
                        bIsTrue=cv.isTrue();

                    if (bIsTrue)
                        break;
                    // the rule failed: restore the previous cell
                    CellColumn row = getRow(nRow);
                    row.clear(nCol);
                    row.setCell(nCol, previousCell);
                    // dataBuilder copies the entry before the handler runs. If buf no longer
                    // equals that copy, the copy is parsed again with 0x80000000 and the text bit,
                    // flags that leave out the formula parse.
                    ByteBuilder dataBuilder= new ByteBuilder(buf,ByteBuilder.getTextRuns(buf));
                    short nAction=book.handleValidationError(this,nRow,nCol,(short) 1,buf,val);
                    if(!dataBuilder.equals(buf))
                    {   buf=dataBuilder;
                        scratchCellData= parseEntry(
                                dataBuilder, nRow, nCol, 0x80000000 | (bTabFmt ? 0x10000000 : 0),
                                scratchCellData, calcContext);
                        updateInfo = scratchCellData;
                    }

                    // Actions 0 and 1 end in a ValidationError after the switch, 1 first showing a
                    // message through the listener; 3 retries the entry; 2 retries and keeps it;
                    // any other value leaves the loop with the old cell restored.
                    switch(nAction)
                    {case 0:
                        break;
                    case 3:
                        continue ;
                    case 2:
                        bInvert=true;
                        continue ;
                    case 1:
                        // Without rule text, the message is built from a resource string filled
                        // with the unparsed rule formula.
                        if (val.getLength() == 0) {
                            val.init(SheetResources.getResources(
                                    getBook().getGroup(), calcContext.m_lcidUI)
                                    .formatString(1073741857,
                                            rule.unparseFormula(book, nRow, nCol, book.getGroup().getBasicLocaleInfo())));
                        }
                        if (listener != null)
                            listener.showError(val.toString());
                        break;
                    default:
                        break validation;

                    }

                    if (rule.text == null || rule.text.length() == 0)
                        throw new ValidationError();
                    else
                        throw new ValidationError(ValidationError.eBadValidationRule);

                }

                // With precision as displayed, the stored value is rounded by its format and the
                // format bit is set.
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

        // Only text starting with '=' is entered; any other text leaves the sheet unchanged.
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
        // Starts as an inverted range, with row1 and col1 above any real index and row2 and col2
        // at -1, so the first row or anchor found sets real bounds.
        range.set(0x40000000, 0x8000, -1, -1);
        {   SpatialIndex.Iterator iter =m_anchors.getIterator();
            while(iter.next())
            {   CellAnchor anchor=(CellAnchor)iter.get();
                // Anchors that occupy cells count even where no cell is stored.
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
                // Without bGotoData the row's stored cell span counts; with it only cells holding
                // values.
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
        // Columns still inverted mean nothing was found, and all four bounds become -1.
        if (range.getCol1() > range.getCol2())//Empty
            range.set(-1,-1,-1,-1);
    }

    public FormattedCell getCell(int nRow, int nCol) {
        // Out-of-range rows, missing rows and columns past the row's size give null.
        if (nRow < m_rows.getSize()) {
            CellColumn row = m_rows.get(nRow);
            if (row != null && nCol < row.getSize()) {
                return row.m_cells[nCol];
            }
        }
        return null;
    }

    public void getCellText(int nRow, int nCol, boolean bFormulaSyntax, CharBuffer buf) {
        // Lotus evaluation is switched off while the text is built and restored at the end.
        boolean bLotus = m_bLotusEvaluation;
        m_bLotusEvaluation = false;
        FormattedCell cell = getCell(nRow, nCol);
        buf.clear();
        if (cell != null) {
            CellStyle pFmt = cell.m_format;
            // A hidden cell on a protected sheet gives an empty buffer.
            if (!pFmt.m_bHidden || !isProtected()) {
                if (cell.isFormula()) {
                    buf.append((char) '=');
                    buf.append(unparse(cell, nRow, nCol, m_book.getGroup().getBasicLocaleInfo()));
                    // bFormulaSyntax adds the braces that mark an array formula.
                    if (bFormulaSyntax && cell.isArrayFormula()) {
                        buf.insert((char) '{', 0);
                        buf.append((char) '}');
                    }
                }
                else if (cell.isText()) {
                    // A style with isCopyFlag set gets a leading apostrophe, so the text reads
                    // back as text when entered again.
                    if (pFmt.isCopyFlag())
                        buf.append((char) '\'');
                    buf.append(cell.m_text);
                }
                else {
                    if (cell.isNumber()) {
                        FormatFlag fmt = pFmt.m_valueFormat;
                        // Dates print with value format 14 and times with the locale's preferred
                        // time format; a value with both parts gets both, separated by a space.
                        // Years are written with four digits.
                        if (fmt.isDateOrTime())
                        {   FormattedNumberBuffer str=new FormattedNumberBuffer();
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
                            getGroup().append(cell.m_nNumber * 100.0,buf,getGroup().getBasicLocaleInfo().m_ctDecimalSeparator);
                            buf.append((char)'%' );
                        }

                    }
                    // Other numbers, logicals and errors fall back to the cell's own text.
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
        // Builds the tab-separated text into a buffer, bComma choosing formula text over formatted
        // values. An exception leaves whatever was built so far.
        try
        {   writeTabbedText(startRow, startCol, endRow, endCol, bComma, null, buffer, (short)1200);
        } catch (Exception e) {

        }
        // A single-row result has its final newline removed.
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
        // A formula cell triggers checkRecalc first when bEvaluate is set, so the formatted text
        // shows its current value.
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
        // Returns "" for a missing cell or a non-formula cell.
        FormattedCell cell = getCell(nRow, nCol);
        if (cell != null && cell.isFormula())
            return unparse(cell, nRow, nCol,calcContext).toString();

        return "";
    }


    /* Gets the size of the space reserved for the row headers.
     */
    public int getHeaderHeight() {
        return m_rowInfo.getDefaultFormat();
    }
    public int getHeaderWidth() {
        return m_colInfo.getDefaultFormat();

    }

    /* returns the link text of the hyperlink of a cell
     */
    public String getHyperlinkText(int nRow, int nCol) throws LocalizedException {
        // A HYPERLINK formula gives its evaluated text. Otherwise exactly one stored hyperlink
        // must cover the cell, or throwF1BadArgument is called.
        FormattedCell cell = getCell(nRow, nCol);
        if (cell != null && cell.isFormula()) {
            Formula formula = cell.getFormula();
            if (formula != null && formula.isHyperlink()) {
                sheet.CellValue cv = m_book.getCalcEngine().evaluate(
                        formula, this, nRow, nCol, false, true);
                CharBuffer buffer = new CharBuffer();
                cv.getText(buffer);
                return buffer.toString();
            }
        }
        HyperlinkList hyperlinks = getHyperlinks(nRow, nCol, nRow, nCol);

        if (hyperlinks != null && hyperlinks.getHyperlinkCount() == 1)
            return hyperlinks.getHyperlink(0).getQualifiedLink();
        else
            throwF1BadArgument();
        return null;
    }

    /* returns the tooltip text associated with the hyperlink of a cell
     */
    public String getHyperlinkToolTipText(int nRow, int nCol) throws LocalizedException {
        // Same lookup as getHyperlinkText: a HYPERLINK formula gives its evaluated text, otherwise
        // the single stored link gives its tooltip.
        FormattedCell cell = getCell(nRow, nCol);
        if (cell != null && cell.isFormula()) {
            Formula formula = cell.getFormula();
            if (formula != null && formula.isHyperlink()) {
                sheet.CellValue cv = m_book.getCalcEngine().evaluate(formula, this, nRow, nCol, false, true);
                CharBuffer buffer = new CharBuffer();
                cv.getText(buffer);
                return buffer.toString();
            }
        }
        HyperlinkList hyperlinks = getHyperlinks(nRow, nCol, nRow, nCol);
        if (hyperlinks != null && hyperlinks.getHyperlinkCount() == 1)
            return hyperlinks.getHyperlink(0).getToolTipText();

        else
            throwF1BadArgument();
        return null;
    }

    /* returns the type of the hyperlink of a cell, -1 for a hyperlink formula
     */
    public int getHyperlinkType(int nRow, int nCol) throws LocalizedException {
        // A HYPERLINK formula gives -1; otherwise the single stored link gives its qualified type.
        FormattedCell cell = getCell(nRow, nCol);

        if (cell != null && cell.isFormula()) {
            Formula formula = cell.getFormula();
            if (formula != null && formula.isHyperlink())
                return -1;
        }
        HyperlinkList hyperlinks = getHyperlinks(nRow, nCol, nRow, nCol);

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
        // false for a missing cell; a formula cell triggers checkRecalc first when bEvaluate is
        // set.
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
        // 0.0 for a missing cell; a formula cell triggers checkRecalc first when bEvaluate is set.
        FormattedCell cell = getCell(nRow, nCol);
        if (cell != null) {
            if (bEvaluate && cell.isFormula())
                m_book.checkRecalc(true);
            return cell.getNumber(getGroup());

        }
        return 0.0;
    }


    /* defines the built-in name with the given number for this sheet
     */
    public void setDefinedNameForFilter(int cName, Formula formula)
        throws LocalizedException {

        // cName selects the built-in name; the last argument is true only for name 13.
        m_book.setDefinedName(this,formula, DefinedName.getBuiltinName(cName),false,cName == 13);

    }

    public void setDefinedNameForFilter(int cName, String formula)
        throws LocalizedException {

        // The formula text is parsed at cell (0,0) with parse flags 1085440.
        Formula f = m_book.getCalcEngine().parse(
                formula, m_book, this, 0, 0, 1085440, null, getGroup().getBasicLocaleInfo(536870912));
        setDefinedNameForFilter(cName, f);
    }


    private void computeBuiltinRegion(RegionList regions, int nSet) {
        // Uses the best definition of the built-in name for this sheet; with none, regions is
        // cleared.
        DefinedName def = m_book.findBestDefinedName(DefinedName.getBuiltinName(nSet),this);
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

        if(regions.getAreaCount()==0) {//default
            CellRange2 acitveRange = new CellRange2();
            getActiveRange(acitveRange);
            CellRange2 drawingRange = new CellRange2();
            // empty (invalid) until a shape ends somewhere
            drawingRange.set(0, 0, -1, -1);
            if(hasDrawing()) {
                ShapeSheet drawingSheet=getDrawingImpl();
                for (int i=0;i<drawingSheet.getShapeCount();i++) {
                    ObjectAnchor anchor=(ObjectAnchor)drawingSheet.getShapeImpl(i).
                            getClientAnchorReadOnly();
                    if (anchor.getRow2() > drawingRange.getRow2())
                        drawingRange.setRow2(anchor.getRow2());
                    if (anchor.getCol2() > drawingRange.getCol2())
                        drawingRange.setCol2(anchor.getCol2());
                }
            }
            // Example: an active range ending at row 10, column 5 and a shape ending at row 12,
            // column 4 give rows 0-12, columns 0-5.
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
            // The region always starts at row 0, column 0, so leading empty rows and columns print
            // too.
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
        // null beyond the last row.
        return nRow >= m_rows.getSize() ? null : m_rows.get(nRow);

    }
    public final int getRow1() {
        // First row as reported by the row array's getFirst.
        return m_rows.getFirst();
    }
    public final int getRow2() {
        return m_rows.getSize() - 1;
    }

    public SheetView2 getHeadlessSheetViewInfo()
    {   return sheetViews.first();}

    public void getText(int nRow, int nCol, boolean bEvaluate, CharBuffer buf) {
        // The buffer is cleared first, so a missing cell gives empty text.
        buf.clear();
        FormattedCell cell = getCell(nRow, nCol);
        if (cell != null) {
            if (bEvaluate && cell.isFormula())
                m_book.checkRecalc(true);
            cell.getText(buf, getGroup());
        }
    }

    public CellStyle getTmpFormat(int nRow, int nCol, int iIdx) {
        // Style of an empty cell: the column style unless it is the book default, else the row
        // style. When both differ from the default and from each other, a merged copy is cached in
        // slot iIdx (0 to 2) and rebuilt only when either source changes.
        CellStyle rowFmt = m_rowInfo.getInfo(nRow).getFormat();
        CellStyle colFmt = m_colInfo.getInfo(nCol).getFormat();
        CellStyle pFmt;

        if (colFmt != m_book.getDefaultFormat()) {
            pFmt = colFmt;
            if (rowFmt != m_book.getDefaultFormat() && rowFmt != colFmt) {
                /*
                 * Cache the merged column and row style, reused while both
                 * source styles stay the same.
                 */
                CellStyle tmpFmt = formats[iIdx];
                if (cachedFormats[iIdx] != pFmt || cacheSourceFormats[iIdx] != rowFmt) {
                    cachedFormats[iIdx] = pFmt;
                    tmpFmt.copy(pFmt, m_book.getNullCopyInfo());
                    cacheSourceFormats[iIdx] = rowFmt;
                    tmpFmt.mergeFrom(rowFmt);
                    tmpFmt.usedFlag = false;
                    tmpFmt.indexFlag = false;
                }
                // The cached style is shared, so it holds only until the next call with the same
                // slot and different sources.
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

        // Formats are checked from last to first; the first whose areas hold the cell and one of
        // whose rules is true is applied to a clone of pStyle.
        for (; nFormats-- > 0; ) {
            ConditionalFormatInfo iter = m_conditionalFormatInfos.get(nFormats);

            if (!iter.mayContain(nRow, nCol))
                continue;
            int cAreas = iter.getAreaCount();
            for (; cAreas-- > 0; ) {
                if (iter.getArea(cAreas).contains(nRow, nCol))
                    break;
            }
            // cAreas reaches -1 only when no area holds the cell.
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
        return result;
    }


    public final CellColumn getUncheckedRow(int nRow) {
        // No bounds check: the caller must know the row index is within m_rows.
        return m_rows.get(nRow);
    }

    /* copies the value of the cell into v, or empties v if there is no cell
     */
    public void getValue(int nRow, int nCol, CellValue v) {
        // Fills v with the cell's value, or empties it when the row or cell is missing.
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
        v.setEmpty();
    }


    /* gets the value format type for a cell
     */
    public short getValueFormatType(int nRow, int nCol)
    {
        // Falls back like getTmpFormat, but the column style is used only if it is non-default and
        // its m_bUseFormat is set; otherwise the row style.
        CellStyle pFmt;

        FormattedCell cell = getCell(nRow, nCol);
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


    public final CellColumn initRow(int rowIndex) {
        // Grows m_rows to hold rowIndex and creates the row if absent, so the result is never
        // null.
        if (m_rows.getSize() <= rowIndex) {
            m_rows.setSize(rowIndex + 1, true);
        }

        CellColumn row = m_rows.get(rowIndex);
        if (row == null) {
            row = new CellColumn(this);
            m_rows.setObject(rowIndex, row);
        }

        return row;
    }

    public boolean isColHidden(int col) {
        return m_colInfo.getInfo(col).isHidden();
    }

    public boolean isDefaultRowHeightAutomatic() {
        return m_rowInfo.hiddenByDefault;
    }

    public boolean isFormulaHyperlink(int row, int col) {
        FormattedCell cell = getCell(row, col);
        if (cell != null && cell.isFormula()) {
            Formula formula = cell.getFormula();
            if (formula != null)
                return (formula.isHyperlink());
        }

        return false;
    }

    public boolean isBasicHyperlink(int row, int col) {
        // True only when exactly one stored link covers the cell; two overlapping links give
        // false.
        HyperlinkList hyperlinkGroup = getHyperlinks(row, col, row, col);
        return hyperlinkGroup != null && hyperlinkGroup.getHyperlinkCount() == 1;
    }

    public boolean isHyperlink(int row, int col) {
        return isBasicHyperlink(row, col) || isFormulaHyperlink(row, col);
    }

    public boolean isRowHeightAutomatic(int row) {
        return m_rowInfo.getInfo(row).hiddenByDefault;
    }

    public boolean isRowHidden(int row) {
        return m_rowInfo.getInfo(row).isHidden();
    }

    public boolean quickGetNumber(int row, int col, CellValue value) {
        // Reads without recalculation: a number is copied as is, and missing or empty cells give
        // zero. false only for a stored non-empty cell that is not a number, which leaves value
        // untouched.
        if (row < m_rows.getSize()) {
            CellColumn rowObj = m_rows.get(row);
            if (rowObj != null) {
                FormattedCell cell = rowObj.getCell(col);
                if (cell != null) {
                    if (cell.isNumber()) {
                        value.setValue(cell.m_nNumber);
                        return true;
                    }
                    if (cell.isEmpty()) {
                        value.setZero();
                        return true;
                    }
                    return false;
                }
            }
        }

        value.setZero();
        return true;
    }

    public void releaseLock() {
        m_book.releaseLock();
    }

    public void setArrayFormula(int topRow, int leftCol, int bottomRow, int rightCol, FormatGroup parser, CalcContext context)
            throws LocalizedException {
        // Mask 0x10 lets extended anchors check the new array formula.
        checkLocked(topRow, leftCol, bottomRow, rightCol, (short) 0x10);

        // The formula is stored in the top-left cell first.
        setFormula(topRow, leftCol, true, parser, false, context);

        FormattedCell cell = getCell(topRow, leftCol);
        // The array range is set on the formula of that cell, so it must have been created by the
        // call above.
        cell.setRC(topRow, leftCol);
        cell.getFormula().setArrayRange(m_book.getCalcEngine(), topRow, leftCol, bottomRow, rightCol);

        CellRange2 htmlRange = new CellRange2(topRow, leftCol);
        CellRange2 htmlRange2 = new CellRange2();

        // The top-left cell is then tiled over the rest of the first row and over the rows below
        // by copies with formulas only; formulaForCopy keeps the shared array formula for cells
        // inside its range. Example: rows 2-4, columns 1-3 copy (2,1) to (2,2..3), then to rows
        // 3-4.
        if (rightCol > leftCol) {
            htmlRange2.set(topRow, leftCol + 1, topRow, rightCol);
            copyRange(htmlRange2, this, htmlRange, null, (short) 0, false, (short) 1, false);
        }

        if (bottomRow > topRow) {
            htmlRange2.set(topRow + 1, leftCol, bottomRow, rightCol);
            copyRange(htmlRange2, this, htmlRange, null, (short) 0, false, (short) 1, false);
        }
    }

    public void setClipText(String text, CellRange importDirection, boolean allowExpand, boolean treatAsShortData) {
        StringCharSource stringCharSource = new StringCharSource(text);
        // Loads text into the range given by importDirection; exceptions are dropped.
        try {
            loadText(importDirection, stringCharSource, allowExpand, treatAsShortData);
            stringCharSource.release();
        } catch (Exception e) {
        }
    }

    public void setFormula(int row, int col, String str, CalcContext context) throws LocalizedException {
        setFormula(row, col, false, str, context);
    }

    public void setFormula(int row, int col, boolean isArrayFormula, String str, CalcContext context)
            throws LocalizedException {
        LockGroup group = m_book.getGroup();
        // The parser is taken from the group's pool and handed back after the formula is stored.
        FormatGroup stringParser = group.getStringParser(str);
        setFormula(row, col, isArrayFormula, stringParser, false, context);
        group.release(stringParser);
    }

    private int storeFormula(int row, int col, Formula formula, int idx) throws ProtectionException, ErrorTypes,
            InvalidArgException, LocalizedException {
        // Returns flags: 0x40 always, 0x20 when the value format changed, 0x10 for a hyperlink
        // formula.
        int iResult = 0x40;
        FormattedCell formulaCell = getCell(row, col);
        // An existing formula cell is reused with a new change count and the book is told a
        // formula changed; otherwise a calc engine cell is made.
        if (formulaCell != null && formulaCell.isFormula()) {
            formulaCell.setLastChangeCount(m_book.m_relatedBooks.getNewChangeCount());
            m_book.formulaChanged();
        } else {
            formulaCell = newCalcCell(row, col, false, true, false);
        }

        FormatFlag formulaValFlag = formulaCell.getValueFormat();
        // A format index changes the value format only if the type differs and the old type is not
        // 1.
        if (idx >= 0) {
            FormatFlag newValFlag = m_book.getValueFormat(idx);
            if (newValFlag != formulaValFlag && newValFlag.getType() != formulaValFlag.getType() &&
                    formulaValFlag.getType() != 1) {
                setValFormat(new CellRange2(row, col, row, col), newValFlag);
                iResult |= 0x20;
            }
        }

        // Hyperlink formulas give their cell the underlined hyperlink style.
        if (formula.isHyperlink()) {
            applyHyperlinkFormat(row, col, row, col);
            iResult |= 0x10;
        }

        formulaCell.setFormula(formula);
        m_book.modified(false);

        // A recalc is scheduled; while the book is loading, the cell itself is not recalculated.
        recalc2();
        if (!m_book.loading) {
            recalcRange(row, col);
        }

        return iResult;
    }

    public int setFormula(int row, int col, boolean isArrayFormula, FormatGroup parser, boolean allowHyperlink,
                          CalcContext context) throws LocalizedException {
        checkLocked(row, col, row, col, (short) 8);
        parseFormatIndex[0] = -1;
        // Parse flags 0x3000, plus 0x4000 for an array formula.
        Formula formula = m_book.getCalcEngine().parse(parser, m_book, this, row, col,
                0x3000 | (isArrayFormula ? 0x4000 : 0),
                parseFormatIndex, context);
        // With extended anchors the formula is first offered as cell data; if accepted, nothing more is done here.
        if (!isArrayFormula && hasAnchorsEx()) {
            CellData2 itemToCopy = obtainCellData();
            itemToCopy.setFormula(formula);
            if (dispatchAnchorEntry(row, col, itemToCopy, true)) {
                return 0;
            }
        }

        // allowHyperlink decides whether the value format index chosen by the parser is applied.
        return storeFormula(row, col, formula, allowHyperlink ? parseFormatIndex[0] : -1);
    }

    public final void setText(int row, int col, CharBuffer value) throws LocalizedException {
        if (value.getLength() > 32767) {
            // Text over 32767 characters is refused before the cell is touched.
            throwF1Exception((short) 25);
        }

        setTextWithoutException(row, col, value);
    }

    public void setTextWithoutException(int row, int col, CharBuffer value) {
        // No lock, length or anchor checks.
        FormattedCell cell = this.newCell(row, col, false, true, true);
        cell.setValue(value);
    }

    public void setTextAndFormat(int row, int col, CharBuffer value, CellStyle format, boolean immutableCell) {
        // For filling cells directly: inheritFormat is off, the given style replaces the cell's,
        // and immutableCell is passed as newCell's update flag, which repaints the cell's rows.
        FormattedCell cell = this.newCell(row, col, false, false, immutableCell);
        if (value != null) {
            cell.setValue(value);
        }
        cell.setFormat(format);
    }

    public void setNumberAndFormat(int row, int col, double value, CellStyle format, boolean immutableCell) {
        // Same as setTextAndFormat for a number.
        FormattedCell cell = this.newCell(row, col, false, false, immutableCell);
        cell.setValue(value);
        cell.setFormat(format);
    }

    public void setErrorAndFormat(int row, int col, short errorCode, CellStyle format, boolean immutableCell) {
        // Same as setTextAndFormat for an error code.
        FormattedCell cell = this.newCell(row, col, false, false, immutableCell);
        cell.setError(errorCode);
        cell.setFormat(format);
    }

    public void setValFormat(CellRange2 range, FormatFlag format) {
        // FormatActions applies the value format over the range.
        FormatActions fmtActions = new FormatActions(this, range, format);
        fmtActions.apply(false);
    }

    public void shrink() {
        super.shrink();
        // Rows, row texts and column texts are shrunk after the base class.
        m_rows.shrinkArrayOfArrays();
        rowTexts.shrink();
        colGroups.shrink();
    }

    public void sort(int row, int col, int lastRow, int lastCol, boolean isHorizontal, int[] krit,
                     int laenge) throws LocalizedException {
        try {
            // A key count of 0 or less returns before anything is checked.
            sortKeyCount = laenge;
            if (sortKeyCount <= 0) {
                return;
            }
            // Anchors only partly in the range must accept a partial change.
            checkAnchors(row, col, lastRow, lastCol);
            sortKeys = krit;
            CellRange2 range = new CellRange2(row, col, lastRow, lastCol);
            sortRange = range;
            sortHorizontal = isHorizontal;
            boolean whole = range.isWholeRows();
            // lineLength is the length of one line along which keys are counted: columns when rows are
            // reordered (isHorizontal), rows otherwise.
            int lineLength = isHorizontal ? range.getNrCols() : range.getNrRows();
            int maxKey = 1;
            // Keys are 1-based positions with the sign ignored, and maxKey ends as the largest
            // magnitude. Keys {-3, 2} give maxKey = 3; a key of 0 or one above lineLength throws.
            for (int q = 0; q < laenge; q++) {
                int key = krit[q];
                if (key < 0) {
                    key = -key;
                }
                if (key > maxKey) {
                    maxKey = key;
                }
                if (key < 1 || key > lineLength) {
                    throwF1BadArgument();
                }
            }
            // Whole rows are clipped to the active range's last column, but widened so the largest
            // key (maxKey - 1, zero-based) stays inside when sorting horizontally.
            if (whole) {
                CellRange2 activeRange = new CellRange2();
                getActiveRange(activeRange);
                int maxCol = activeRange.getCol2();
                if (isHorizontal && maxKey - 1 > maxCol) {
                    maxCol = maxKey - 1;
                }
                range.setCol2(maxCol);
            }
            // Whole columns are clipped to the last stored row, but widened so the largest key
            // still fits when sorting by columns.
            if (range.isWholeCols()) {
                int maxRow = getRow2();
                if (!isHorizontal && (maxKey - 1) > maxRow) {
                    maxRow = maxKey - 1;
                }
                range.setRow2(maxRow);
            }
            boolean needsRecalc = false;
            RangeIterator iter = new RangeIterator(this, range);
            // Merged cells and array formulas anywhere in the range refuse the sort with 62 and
            // 63.
            if (iter.getFirst()) {
                do {
                    if (iter.m_cell.m_format.m_bMergeCells) {
                        throw new LocalizedException((short) 62);
                    }
                    if (iter.m_cell.isFormula()) {
                        if (iter.m_cell.isArrayFormula()) {
                            throw new LocalizedException((short) 63);
                        }
                        if (!needsRecalc) {
                            // A formula inside a key column/row requires the book to be recalculated first.
                            int keyPos = (isHorizontal ? iter.m_nCol - col : iter.m_nRow - row) + 1;
                            for (int ttt5 = 0; ttt5 < laenge; ttt5++) {
                                if (Math.abs(krit[ttt5]) == keyPos) {
                                    needsRecalc = true;
                                    break;
                                }
                            }
                        }
                    }
                } while (iter.getNext());
            }
            // At most one recalc runs, and only when a formula sits in a key line.
            if (needsRecalc) {
                m_book.checkRecalc(true);
            }
            int nrRows, nrCols;
            nrRows = range.getNrRows();
            nrCols = range.getNrCols();
            // nrRows becomes the number of lines being reordered: rows when horizontal, columns
            // otherwise.
            if (!isHorizontal) {
                nrRows = nrCols;
            }
            int p16;
            try {
                sortOrder = new int[nrRows];
                FormattedCell[] cells = new FormattedCell[nrRows];
                // Every row of the range is made to exist and grown to col2, so cells can be
                // written back by index.
                ensureRowSize(range.getRow2());
                for (p16 = range.getRow1(); p16 <= range.getRow2(); p16++) {
                    CellColumn aRow = initRow(p16);
                    aRow.growCells(range.getCol2());
                }
                int firstLine = isHorizontal ? range.getRow1() : range.getCol1();
                for (int q = 0; q < nrRows; q++) {
                    sortOrder[q] = firstLine + q;
                }
                if (nrRows > 1) {
                    // Puts the row/column indexes into sorted order.
                    mergeSort(sortOrder.clone(), sortOrder, 0, nrRows);
                }
                RecalcState recalcState = m_book.m_relatedBooks;
                HyperlinkList hyperlinkInRange = HyperlinkList.getSingleCellLinks(this, range);
                int changeCount = recalcState.getNewChangeCount();
                boolean needsRecalC6 = false;
                boolean needsRecalC8 = false;
                boolean notNeedRecalcC2 = recalcState.m_iCellsClearedChangeCount <= 1;
                // Horizontal: for each column the cells are read in sorted row order into cells[]
                // first and written back after, so no cell is overwritten before it is read. Only
                // lines whose position changed are touched.
                if (isHorizontal) {
                    for (int p10 = range.getCol1(); p10 <= range.getCol2(); p10++) {
                        for (int q = 0; q < nrRows; q++) {
                            cells[q] = getCell(sortOrder[q], p10);
                        }
                        if (p10 < range.getCol2()) {
                            for (int q = 0; q < nrRows; q++) {
                                if (firstLine + q != sortOrder[q]) {
                                    FormattedCell cell = cells[q];
                                    if (cell != null) {
                                        // A moved cell with change count 1 or less, or a moved gap
                                        // while the cleared count is 1 or less, makes the recalc
                                        // state look at stable cells; a moved gap also counts as
                                        // cleared cells.
                                        if (cell.getLastChangeCount() <= 1) {
                                            needsRecalC6 = true;
                                        }
                                        placeCell(cells[q], firstLine + q, p10);
                                        cells[q].setLastChangeCount(changeCount);
                                    } else {
                                        needsRecalC8 = true;
                                        needsRecalC6 |= notNeedRecalcC2;
                                    }
                                    setCell(firstLine + q, p10, cell);
                                    if (hyperlinkInRange != null) {
                                        hyperlinkInRange.moveLinkWithCell(cell, firstLine + q, p10);
                                    }
                                }
                            }
                        } else {
                            // The last column also shrinks rows that received a gap, after every
                            // other column has moved.
                            for (int q = 0; q < nrRows; q++) {
                                if (firstLine + q != sortOrder[q]) {
                                    FormattedCell cell = cells[q];
                                    if (cell != null) {
                                        if (cell.getLastChangeCount() <= 1) {
                                            needsRecalC6 = true;
                                        }
                                        placeCell(cells[q], firstLine + q, p10);
                                        cells[q].setLastChangeCount(changeCount);
                                    } else {
                                        needsRecalC8 = true;
                                        needsRecalC6 |= notNeedRecalcC2;
                                    }
                                    setCell(firstLine + q, p10, cell);
                                    if (cell == null) {
                                        getRow(firstLine + q).shrink();
                                    }
                                    if (hyperlinkInRange != null) {
                                        hyperlinkInRange.moveLinkWithCell(cell, firstLine + q, p10);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // By columns: within each row the cells are reordered along the row, read
                    // first into cells[] and written back, then the row is shrunk.
                    for (int p12 = range.getRow1(); p12 <= range.getRow2(); p12++) {
                        CellColumn rowObj = getRow(p12);
                        for (int q = 0; q < nrRows; q++) {
                            cells[q] = rowObj.getCell(sortOrder[q]);
                        }
                        for (int q = 0; q < nrRows; q++) {
                            if (firstLine + q != sortOrder[q]) {
                                FormattedCell cell = cells[q];
                                if (cell != null) {
                                    if (cell.getLastChangeCount() <= 1) {
                                        needsRecalC6 = true;
                                    }

                                    placeCell(cells[q], p12, firstLine + q);
                                    cells[q].setLastChangeCount(changeCount);
                                } else {
                                    needsRecalC8 = true;
                                    needsRecalC6 |= notNeedRecalcC2;
                                }
                                rowObj.setCell(firstLine + q, cell);
                                if (hyperlinkInRange != null) {
                                    hyperlinkInRange.moveLinkWithCell(cell, p12, firstLine + q);
                                }
                            }
                        }

                        rowObj.shrink();
                    }
                }
                // After every line moved, rows are repainted and the recalc state is told about
                // stable or cleared cells.
                super.shrink();
                updateRows(range.getRow1(), range.getRow2(), false, true);
                if (needsRecalC6) {
                    recalcState.setLookAtStableCells();
                }
                if (needsRecalC8) {
                    recalcState.clearedCells();
                }
            } catch (OutOfMemoryError error) {
                // Out of memory frees the book's memory before the error goes on; the finally
                // block resets the sort fields in any case.
                m_book.freeMemory();
                throw error;
            } finally {
                sortRange = null;
                sortKeys = null;
                sortOrder = null;
            }
        } catch (Throwable undeclared) {
            // Everything else is rethrown through rethrow, keeping LocalizedException and Error
            // types.
            throw rethrow(undeclared);
        }
    }

    /** A sort puts the cell on row, col, where a relative reference of its formula may leave the sheet. */
    private void placeCell(FormattedCell cell, int row, int col) {
        // The cell's position is updated before its formula is placed there.
        cell.setRC(row, col);
        if (cell.isFormula())
            cell.setFormula(m_book.getCalcEngine().placeFormula(cell.getFormula(), this, row, col));
    }

    // Throws t again when it is a LocalizedException or an Error; other checked throwables come
    // back wrapped in UndeclaredThrowableException, unchecked ones as they are.
    private static RuntimeException rethrow(Throwable t) throws LocalizedException {
        if (t instanceof LocalizedException) {
            throw (LocalizedException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return t instanceof RuntimeException ? (RuntimeException) t : new UndeclaredThrowableException(t);
    }

    public CharBuffer unparse(FormattedCell cell, int row, int col, CalcContext context) {
        Formula formula = cell.getFormula();
        // The calc engine turns the cell's formula back into text for the given context.
        return m_book.getCalcEngine().unparse(formula, m_book, this, row, col, context);
    }

    public void updateRows(int row1, int row2, boolean redraw, boolean docChange) {
        // Marks the rows for refitting by default.
        updateRows(row1, row2, redraw, docChange, true);
    }

    public void updateRows(int row1, int row2, int tag, int attribute, boolean redraw, boolean docChange) {
        updateRows(row1, row2, tag, attribute, redraw, docChange, true);
    }

    public void updateRows(int row1, int row2, boolean redraw, boolean docChange, boolean wrapRows) {
        // Default tag 32 and attribute 3.
        updateRows(row1, row2, 32, 3, redraw, docChange, wrapRows);
    }

    public void updateRows(int row1, int row2, int tag, int attribute, boolean redraw, boolean docChange, boolean wrapRows) {
        // wrapRows extends the autofit span, docChange marks the book modified and redraw adds
        // 0x10 to the attribute. The notification covers columns 0 to 32767 of the rows.
        if (wrapRows) {
            extendDirtyRange(row1, row2);
        }

        if (docChange) {
            m_book.modified(false);
        }

        if (sheetIndex >= 0) {
            if (redraw) {
                attribute |= 0x10;
            }
            m_book.notifyModified(tag, attribute, sheetIndex, row1, 0, sheetIndex, row2, 32767);
        }
    }

    public void writeTabbedText(int row, int col, int lastRow, int lastCol, boolean formulas, WritableOutput os,
                                CharBuffer text, short charSetId) throws Exception {
        // Output goes to the text buffer if one is given, else encoded to the stream.
        CodecBase codec = null;
        if (text == null) {
            codec = LocaleUtil.getTextConverter(charSetId);
        }
        CellRange2 cellRange = new CellRange2(row, col, lastRow, lastCol);
        FormattedNumberBuffer fnbuffer = new FormattedNumberBuffer();
        byte[] bytes = new byte[48];
        boolean allRows = cellRange.isWholeRows();
        boolean allCols = cellRange.isWholeCols();
        CellColumn rowobj = null;
        int actrow2 = m_rows.getSize() - 1;
        if (actrow2 > cellRange.getRow2()) {
            actrow2 = cellRange.getRow2();
        }

        // Whole rows and whole columns together become the active range. Whole rows only: columns
        // 0 up to the widest stored row. Whole columns only: trailing rows without a cell in the
        // columns are trimmed.
        if (allRows) {
            if (allCols) {
                getActiveRange(cellRange);
            } else {
                cellRange.setCols(0, -1);
                int ttt1 = cellRange.getRow1();
                while (ttt1 <= actrow2) {
                    rowobj = getRow(ttt1);
                    if (rowobj != null) {
                        int cell2 = rowobj.getCell2();
                        if (cell2 > cellRange.getCol2()) {
                            cellRange.setCol2(cell2);
                        }
                    }
                    ++ttt1;
                }
            }
        } else if (allCols) {
            // Trim trailing rows that have no cells in the column range.
            for (; actrow2 > cellRange.getRow1(); --actrow2) {
                rowobj = getRow(actrow2);
                if (rowobj != null) {
                    FormattedCell cell = null;
                    for (int ttt2 = cellRange.getCol1(); ttt2 <= cellRange.getCol2(); ++ttt2) {
                        cell = rowobj.getCell(ttt2);
                        if (cell != null) {
                            break;
                        }
                    }
                    if (cell != null) {
                        break;
                    }
                }
            }
            cellRange.setRow2(actrow2);
        }
        // An invalid range becomes an empty one, so no line is written.
        if (cellRange.isInvalid()) {
            cellRange.set(0, 0, -1, -1);
        }
        int prefixLen = 0;
        // With a stream, the codec converts an empty buffer first and whatever prefix it produces
        // is written. A negative length asks for a bigger byte array, sized by a call with null.
        if (codec != null) {
            prefixLen = codec.fromUnicode(bytes, fnbuffer, 0, 0);
        }
        if (prefixLen < 0) {
            bytes = new byte[codec.fromUnicode(null, fnbuffer, 0, 0)];
            prefixLen = codec.fromUnicode(bytes, fnbuffer, 0, 0);
        }
        if (prefixLen > 0) {
            os.write(bytes, 0, prefixLen);
        }
        int ttt1 = 0;
        for (ttt1 = cellRange.getRow1(); ttt1 <= cellRange.getRow2(); ++ttt1) {
            rowobj = getRow(ttt1);
            int tttx1 = cellRange.getCol1();
            while (tttx1 <= cellRange.getCol2()) {
                if (rowobj != null) {
                    FormattedCell cell1 = rowobj.getCell(tttx1);
                    if (cell1 != null) {
                        int textLen = 0;
                        // formulas selects the cell's text; otherwise the value format's formatted
                        // text.
                        if (formulas) {
                            cell1.getText(fnbuffer, getGroup());
                        } else {
                            cell1.m_format.m_valueFormat.format(getGroup(), cell1, fnbuffer);
                        }
                        if (text != null) {
                            text.fastGrowSize(fnbuffer.m_nLength);
                            text.append(fnbuffer);
                        } else {
                            textLen = fnbuffer.getLength();
                            int cellLen = codec.continueFromUnicode(bytes, fnbuffer, 0, textLen);
                            // A negative length means the bytes did not fit; a call with null
                            // gives the needed size and the conversion is repeated.
                            if (cellLen < 0) {
                                bytes = new byte[codec.continueFromUnicode(null, fnbuffer, 0, textLen)];
                                cellLen = codec.continueFromUnicode(bytes, fnbuffer, 0, textLen);
                            }
                            os.write(bytes, 0, cellLen);
                        }
                    }
                }

                // Cells are separated by tabs, and rows end with '\n' in a buffer or CRLF in a
                // stream. Missing cells still get their separators, so every row has the same
                // number of fields.
                if (tttx1 != cellRange.getCol2()) {
                    ++tttx1;
                    if (text != null) {
                        text.append('\t');
                    } else {
                        fnbuffer.clear();
                        fnbuffer.append('\t');
                        int sepLen = codec.continueFromUnicode(bytes, fnbuffer, 0, 1);
                        os.write(bytes, 0, sepLen);
                    }
                } else {
                    if (text != null) {
                        text.append('\n');
                    } else {
                        fnbuffer.clear();
                        fnbuffer.append('\r');
                        fnbuffer.append('\n');
                        int sepLen = codec.continueFromUnicode(bytes, fnbuffer, 0, 2);
                        os.write(bytes, 0, sepLen);
                    }
                    break;
                }
            }
        }
    }

    private void initFormats() {
        // The parser and the three getTmpFormat slots; the cache arrays start empty, so the first
        // use of each slot builds it.
        m_tmpStringParser = new FormatGroup(m_book.getGroup());
        formats = new CellStyle[3];
        cacheSourceFormats = new CellStyle[3];
        cachedFormats = new CellStyle[3];
        for (int q = 0; q < 3; q++) {
            formats[q] = new CellStyle();
        }
    }

    protected Worksheet(Book book, int sheetIndex, boolean forRecalc) {
        // The drawing is created on first use, registered with the book's drawing group and marked
        // transient on chart sheets.
        drawingHolder = new LazyObjectHolder() {
            protected BorrowingCopyable createObject() {
                DrawingGroup drawingGroupImpl = Worksheet.this.m_book.getDrawingGroupImpl();
                FormSheet drawing = new FormSheet(Worksheet.this.getDrawingClient(), drawingGroupImpl);
                if (Worksheet.this.isChartSheet()) {
                    drawing.setTransient(true);
                }
                drawingGroupImpl.addDrawing(drawing);
                return drawing;
            }

            protected CopyTarget getCurrentClient() {
                return Worksheet.this.getDrawingClient();
            }
        };
        hyperlinks = new Hyperlink.Array();
        // The element class is loaded by name once and cached in the static field.
        pivotRanges = new SparseArray(pivotRangeClass == null ? (pivotRangeClass = loadClass("pivot.PivotTable2")) : pivotRangeClass);
        dataFilterHolder = new LazyObjectHolder() {
            protected BorrowingCopyable createObject() {
                return new AutoFilterRange(Worksheet.this);
            }
        };
        m_shapes = new SparseArray(shapeClass == null ? (shapeClass = loadClass("app.drawing.ShapeImpl")) : shapeClass);
        m_anchors = new AnchorSet();
        m_anchorsEx = new AnchorSet();
        this.m_book = book;
        this.sheetViews = new SheetViewInfoCollection();
        // m_book must be set before initFormats, which takes the book's group.
        this.initFormats();
        this.updatesSuppressed = forRecalc;
        this.sheetIndex = sheetIndex;
        this.codeName = "";
        this.sheetName = "";
        this.m_rowInfo = new OutlineInfo(this, false);
        this.m_colInfo = new OutlineInfo(this, true);
        // The autofit span starts empty.
        this.clearAutofit();
        this.layout = new PrintSetup(this);
        this.invalidateSupBooksIfAllowed();
        // A new sheet asks for a recalc unless forRecalc suppressed updates.
        this.recalc2();
    }

    protected Worksheet(Worksheet src, CopyInfo copyInfo) {
        // Used by allocateInstance for copies; most fields are filled later by applyStrategy.
        super(src, copyInfo);
        drawingHolder = new LazyObjectHolder() {
            protected BorrowingCopyable createObject() {
                DrawingGroup drawingGroupImpl = Worksheet.this.m_book.getDrawingGroupImpl();
                FormSheet drawing = new FormSheet(Worksheet.this.getDrawingClient(), drawingGroupImpl);
                if (Worksheet.this.isChartSheet()) {
                    drawing.setTransient(true);
                }
                drawingGroupImpl.addDrawing(drawing);
                return drawing;
            }

            protected CopyTarget getCurrentClient() {
                return Worksheet.this.getDrawingClient();
            }
        };
        hyperlinks = new Hyperlink.Array();
        pivotRanges = new SparseArray(pivotRangeClass == null ? (pivotRangeClass = loadClass("pivot.PivotTable2")) : pivotRangeClass);
        dataFilterHolder = new LazyObjectHolder() {
            protected BorrowingCopyable createObject() {
                return new AutoFilterRange(Worksheet.this);
            }
        };
        m_shapes = new SparseArray(shapeClass == null ? (shapeClass = loadClass("app.drawing.ShapeImpl")) : shapeClass);
        m_anchors = new AnchorSet();
        m_anchorsEx = new AnchorSet();

        // The copy belongs to the book's destination copy, which must already exist in copyInfo.
        this.m_book = (Book) src.m_book.getDstCopy(copyInfo);
        this.sheetViews = new SheetViewInfoCollection();
        this.initFormats();
        // For an undo copy, names and update suppression are not set here.
        if (!copyInfo.isUndo()) {
            this.updatesSuppressed = m_book.m_bNeverRecalc;
            this.sheetName = src.sheetName;
            this.codeName = src.codeName;
        }
    }


  void recalculate(final boolean recalcAll, final boolean forceRecalc,
                   final boolean forceNotify, final short dirtyFlag)
          throws InterruptedException {
    final LockGroup group = m_book.getGroup();
    // Without a group nothing is recalculated.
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
        // With forceNotify, the group can interrupt the walk before each non-empty row.
        group.checkForInterrupt();
      }

      final int colCount = row.getColCount();
      final FormattedCell[] cells = row.m_cells;
      for (int colIndex = 0; colIndex < colCount; ++colIndex) {
        final FormattedCell cell = cells[colIndex];
        if (cell == null || !cell.isFormula()) {
          continue;
        }

        // Each formula cell is visited in row, then column order.
        cell.visitFormula(recalcAll, forceRecalc);
      }
    }
    // recalcAll also marks shape formulas with dirtyFlag and recalculates every conditional
    // format, from last to first.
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
      while (cfCount-- > 0) {
        getConditionalFormatInfo(cfCount).recalculate();
      }
    }
  }


  public void setUsed() {
    // Marks every style the sheet refers to as used: cells, shape fonts, every row and column
    // span, the three header styles and the pivot ranges. The header styles are dereferenced, so
    // ensureDefaultFormats must have run.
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
    // The cursor walks the span list from its start; do-while visits the first span even when it
    // is the only one.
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
    // Rows go up to 1073741823 and columns up to 32767; the other arguments are OutlineInfo
    // defaults. The whole sheet is then marked for refitting.
    m_rowInfo.initDefaults(1073741823, 255, 255, true);
    m_colInfo.initDefaults(32767, 2342, 1600, false);
    extendDirtyRange(0, 1073741823);
  }

  void initialize(final boolean addDefaultFormats) {
    final SheetView2 view = getHeadlessSheetViewInfo();
    initRowColDefaults();
    lastRow = 0;
    hiddenState = 0;
    copyInProgress = false;
    printOrder = 17408;
    dirtyFlag = false;
    arrayFormulaFlag = false;
    protectLevel = 0;
    // The defaults stay null unless addDefaultFormats requests ensureDefaultFormats below.
    colHeaderStyle = (defaultRowFormat = (defaultCellFormat = null));
    view.init();
    layout.init(LocaleUtil.getBasicLocaleInfo(m_book.getGroup()));
    // The code name is chosen among code names and the sheet name among sheet names, each from
    // sheetIndex + 1 upward.
    codeName = getNextAvailableSheetName(false, true);
    setCodeName2(getNextAvailableSheetName(false, false), true, false);
    // Each of the four selections of the headless view gets cell (0,0) when it is empty.
    for (int i = 0; i < 4; ++i) {
      if (view.getSelection(i).getAreaCount() == 0) {
        view.getSelection(i).setSelection(0, 0);
      }
    }

    // Add default formats if required.
    if (addDefaultFormats) {
      ensureDefaultFormats();
    }
  }

  public void initChartSheet() {
    // Sheet type 1, and the headless view is reset.
    setSheetType((short) 1);
    getHeadlessSheetViewInfo().resetView();
  }

  private void clearSheet(final boolean includeContent) {
    super.clear();
    // With content: texts, row and column info, the headless view, layout, names and hyperlinks
    // are reset, and row and column defaults are set up again.
    if (includeContent) {
      topLeftText = null;
      m_rowInfo.clear();
      m_colInfo.clear();
      initRowColDefaults();
      getHeadlessSheetViewInfo().clear();
      rowTexts.clear();
      colGroups.clear();
      layout.clear();
      codeName = "";
      sheetName = "";
      hyperlinks.clear();
    }
  }

  void setRow(final int rowIndex, final CellColumn cellColumn) {
    m_rows.setObject(rowIndex, cellColumn);
  }

  void setCell(final int row, final int col, final FormattedCell formattedCell) {
    // The row must already exist and hold at least col + 1 slots.
    m_rows.get(row).m_cells[col] = formattedCell;
  }

  void clearRows() {
    // Nulls every cell slot and drops each row's cell array before the row list is cleared.
    int size = m_rows.getSize();
    for (int row = 0; row < size; ++row) {
      CellColumn cellColumn = m_rows.get(row);
      if (cellColumn != null && cellColumn.m_cells != null) {
        for (int col = 0; col < cellColumn.m_cells.length; col++) {
          cellColumn.m_cells[col] = null;
        }
        cellColumn.m_cells = null;
      }
    }
    m_rows.clear();
  }

  void ensureRowSize(final int row) {
    // Grows the row array so row is a valid index; existing rows stay.
    if (row >= m_rows.getSize()) {
      m_rows.setSize(row + 1, true);
    }
  }

  void ensureRowSizeFlagged(final int row, final boolean flag) {
    // Like ensureRowSize, but passes flag on to setSize.
    if (row >= m_rows.getSize()) {
      m_rows.setSize(row + 1, flag);
    }
  }

  void raiseAnchorLevel(final int level) {
    if (level > anchorLevel) {
      anchorLevel = level;
    }
  }

  boolean isSheetNameEqual(final String name) {
    // The group's case-insensitive comparison decides.
    return getBook().getGroup().equalsIgnoreCase(sheetName, name);
  }

  boolean isCodeNameEqual(final String name) {
    return getBook().getGroup().equalsIgnoreCase(codeName, name);
  }

  void setCodeName2(final String sheetName, final boolean notify, final boolean recalc) {
    // Nothing happens when the name is unchanged, null included. With notify the book is marked
    // modified and told about the whole sheet; recalc also invalidates supporting books and
    // schedules a recalc.
    if ((this.sheetName == null) != (sheetName == null) || (sheetName != null && !sheetName.equals(this.sheetName))) {
      this.sheetName = sheetName;
      if (notify) {
        m_book.modified(false);
        if (sheetIndex >= 0) {
          m_book.notifyModified(4, 32, sheetIndex, 1073741823, 32767, sheetIndex, -2, -2);
        }
        if (recalc) {
          invalidateSupBooksIfAllowed();
          recalc2();
        }
      }
    }
  }

  void ensureDefaultFormats() {
    // Builds one style from font 0 and the book's default value format and validation rule,
    // registers it in the book's format list and uses it for all three header styles. Later calls
    // find defaultCellFormat set and do nothing.
    if (defaultCellFormat == null) {
      final CellStyle cellStyle = new CellStyle();
      cellStyle.setProperties(m_book.getFont(0), m_book.getDefaultValueFormat(), m_book.getDefaultValidationRule(), false, false, false, false, 4095, null, (short) 2, 0, false, (short) 1, (short) 0, false, (short) 0, false, true, false, false, true, false, 0, 14, 0, false);
      final CellStyle format = m_book.getFormat(m_book.m_formats.makeNewIndex(cellStyle));
      colHeaderStyle = (defaultRowFormat = (defaultCellFormat = format));
    }
  }

  CellStyle mergeFormats(final CellStyle cellStyle, final CellStyle cellStyle2) {
    // A default column style gives the row style. A default row style, or the same style twice,
    // gives the column style. Otherwise a clone of the column style with the row style merged in
    // is registered as a new book format.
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
    // Row style and column style of an empty position, merged as mergeFormats describes.
    return mergeFormats(m_rowInfo.getInfo(row).getFormat(), m_colInfo.getInfo(col).getFormat());
  }

  public FormattedCell newCell(final int row, final int col, final boolean replaceCell, final boolean inheritFormat,
                               final boolean update) {
    return newCell(row, col, replaceCell, inheritFormat, update, cellFactory);
  }

  public FormattedCell newCalcCell(final int row, final int col, final boolean replaceCell, final boolean inheritFormat, final boolean update) {
    // Same as newCell, but the calc engine's factory makes the cell.
    return newCell(row, col, replaceCell, inheritFormat, update, m_book.getCalcEngine().getCellFactory());
  }

  public FormattedCell newCell(final int row, final int col, final boolean replaceCell, final boolean inheritFormat,
                               final boolean update, final FormattedCell.Factory cellFactory) {
    final CellColumn rowObj = initRow(row);

    // The existing cell, or null if there is none at this position.
    FormattedCell cell = rowObj.getCell(col);
    final FormattedCell oldCell = cell;

    this.replacedCell = null;
    final RecalcState relatedBooks = m_book.m_relatedBooks;
    // The old cell's change count, or the book's cleared count for a new position; 1 or less makes
    // the recalc state look at stable cells.
    final int change = (cell == null) ? relatedBooks.m_iCellsClearedChangeCount : cell.getLastChangeCount();
    if (change <= 1) {
      relatedBooks.setLookAtStableCells();
    }
    if (cell != null && replaceCell && cell.hasValidationRule()) {
      this.replacedCell = cell;
      cell = null;
    }
    // A new cell is made when none exists, the old one was set aside, or the factory cannot use
    // the old cell's class. Its style comes from the old cell, else the merged row and column
    // style when inheritFormat is set, else the book default.
    if (cell == null || !cellFactory.isSupported(cell)) {
      final CellStyle cellStyle = (oldCell == null) ? (inheritFormat ? resolveCellFormat(row, col) : m_book.getDefaultFormat()) : oldCell.getFormat();
      cell = cellFactory.createCell(this, cellStyle, row, col);
      // A set-aside cell is only unlinked, so enter can put it back; otherwise the slot is
      // cleared. Replacing an existing cell schedules a recalc.
      if (oldCell != null) {
        if (this.replacedCell != null) {
          rowObj.setCell(col, null);
        } else {
          rowObj.clear(col);
        }
        recalc2();
      } else {
        rowObj.ensureSize(col);
      }
      rowObj.setCell(col, cell);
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

    // Each new or reused cell invalidates the book's recalc state unless updates are suppressed.
    invalidateRecalcIfAllowed();
    return cell;
  }

  private void updateCellRows(final int row, final int col, final FormattedCell formattedCell) {
    int row2 = row;
    // A merged cell repaints down to its merged range's last row.
    if (formattedCell.m_format.m_bMergeCells) {
      row2 = getMergedCell(row, col).getRow2();
    }
    updateRows(row, row2, false, true);
  }

  CellData2 obtainCellData() {
    // One CellData2 per sheet is created on first use and cleared before each return.
    if (scratchCellData == null) {
      scratchCellData = new CellData2();
    }
    scratchCellData.clear();
    return scratchCellData;
  }

  void setRowHeaderWidth(final int col, final boolean notify) {
    m_colInfo.setDefaultFormat(col);
    if (notify) {
      invalidateAll(false, false);
    }
  }

  void setColHeaderHeight(final int row, final boolean notify) {
    m_rowInfo.setDefaultFormat(row);
    if (notify) {
      invalidateAll(false, false);
    }
  }


  public void setModified() {
    m_book.modified(false);
  }

  public void invalidateAll(final boolean b, final boolean wrapRows) {
    // Also marks the book modified.
    invalidateWithNotify(b, wrapRows, true);
  }

  void invalidateWithNotify(final boolean b, final boolean wrapRows, final boolean markModified) {
    // wrapRows marks every row for refitting; b adds 0x8 to the state change and 0x80 to the other
    // flags.
    if (wrapRows) {
      extendDirtyRange(0, 1073741823);
    }
    if (markModified) {
      m_book.modified(false);
    }
    int stateChange = 4;
    int other = 0;
    if (b) {
      stateChange |= 0x8;
      other |= 0x80;
    }
    if (sheetIndex >= 0) {
      m_book.notifyModified(stateChange, other, sheetIndex, 1073741823, 32767, sheetIndex, -2, -2);
    }
  }

  /**
   * The parameters are the two ends of the dirty span of rows whose heights are fitted on the
   * next paint, given in any order. The stored span only grows: after clearAutofit,
   * extendDirtyRange(5, 2) gives autofitFirstRow 2 and autofitLastRow 5.
   */
  void extendDirtyRange(int low, int high) {
    if (low > high) {
      final int tmp = low;
      low = high;
      high = tmp;
    }
    if (low < this.autofitFirstRow) {
      this.autofitFirstRow = low;
    }
    if (high > this.autofitLastRow) {
      this.autofitLastRow = high;
    }
  }

  void clearAutofit() {
    // The empty span has first above last, so extendDirtyRange on it gives exactly the span
    // passed.
    autofitFirstRow = 1073741823;
    autofitLastRow = 0;
  }

  void recalcRange(final int row, final int col) {
    // The calc engine recalculates starting from the cell.
    m_book.getCalcEngine().recalc(this, row, col);
  }

  void setColFormat(final int lowColIndex, final int highColIndex, final boolean outlineLevel, final int width,
                    final CellStyle cellStyle, final int align, final boolean selected, final boolean collapsed) throws LocalizedException {
    // Marks the book modified and sets width, style and the other properties over the column
    // range.
    m_book.modified(false);
    m_colInfo.setRangeProperties(lowColIndex, highColIndex, outlineLevel, false, width, cellStyle, align, selected, collapsed);
  }

  public void setColWidth(final int lowColIndex, final int highColIndex, final int width, final boolean update) throws LocalizedException {
    // Updates are suspended around the change, and the fixup bracket keeps floating anchors from
    // column lowColIndex rightwards in place.
    m_book.suspendUpdates();
    prepareFixups(false, true, 0, lowColIndex);
    m_colInfo.setRangeHidden(lowColIndex, highColIndex, width, update, false);
    invalidateAll(false, true);
    fixupAnchors(false, true, 0, lowColIndex);
    m_book.resumeUpdates();
  }

  public void setDefaultColWidth(final int width) throws ErrorTypes {
    // All columns may move, so the bracket starts at column 0.
    prepareFixups(false, true, 0, 0);
    m_colInfo.setDefaultHidden(width, false);
    invalidateAll(false, true);
    fixupAnchors(false, true, 0, 0);
  }

  public void setColHidden(final int lowColIndex, final int highColIndex, final boolean hidden) throws LocalizedException {
    // The bracket starts at lowColIndex, the first column whose position can change.
    prepareFixups(false, true, 0, lowColIndex);
    m_colInfo.setRangeVisibility(lowColIndex, highColIndex, hidden);
    invalidateAll(false, true);
    fixupAnchors(false, true, 0, lowColIndex);
  }

  void setRowFormat(final int lowRowIndex, final int highRowIndex, final boolean outlineLevel, final boolean collapsed, final int height, final CellStyle cellStyle, final int level, final boolean selected, final boolean hidden) throws LocalizedException {
    // Marks the book modified and sets height, style and the other properties over the row range.
    m_book.modified(false);
    m_rowInfo.setRangeProperties(lowRowIndex, highRowIndex, outlineLevel, collapsed, height, cellStyle, level, selected, hidden);
  }

  public void setRowHeight(final int lowRowIndex, final int highRowIndex, final int height, final boolean collapsed, final boolean update) throws LocalizedException {
    // Same bracket as setColWidth, for rows from lowRowIndex down; update also decides whether
    // rows are marked for refitting.
    m_book.suspendUpdates();
    prepareFixups(true, false, lowRowIndex, 0);
    m_rowInfo.setRangeHidden(lowRowIndex, highRowIndex, height, collapsed, update);
    invalidateAll(false, update);
    fixupAnchors(true, false, lowRowIndex, 0);
    m_book.resumeUpdates();
  }

  void adjustRowHeight(final int height, final boolean collapsed) throws ErrorTypes {
    // The default height affects every row, so the bracket starts at row 0.
    prepareFixups(true, false, 0, 0);
    m_rowInfo.setDefaultHidden(height, collapsed);
    invalidateAll(false, collapsed);
    fixupAnchors(true, false, 0, 0);
  }

  public void setRowHidden(final int lowRowIndex, final int highRowIndex, final boolean hidden) throws LocalizedException {
    // While a data filter hides data, requests to show rows are ignored; setRowHiddenDirect does
    // not check.
    if (!hidden && this.hasDataFilter() && getDataFilter().isHidingData()) {
      return;
    }
    setRowHiddenDirect(lowRowIndex, highRowIndex, hidden);
  }

  public void setRowHiddenDirect(final int lowRowIndex, final int highRowIndex, final boolean hidden) throws LocalizedException {
    // Showing rows also marks every row for refitting; hiding does not.
    prepareFixups(true, false, lowRowIndex, 0);
    m_rowInfo.setRangeVisibility(lowRowIndex, highRowIndex, hidden);
    invalidateAll(false, !hidden);
    fixupAnchors(true, false, lowRowIndex, 0);
  }

  void updateRow(final int row, final boolean redraw, final boolean docChange) {
    updateRows(row, row, redraw, docChange);
  }

  private Formula formulaForCopy(final int row, final int col, final FormattedCell formattedCell, final CopyOptions copyOptions) {
    final Formula formulaObject = formattedCell.getFormula();
    // A formula that is not an array formula is cloned and placed on the cell.
    if (!formulaObject.isArrayFormula()) {
      return m_book.getCalcEngine().placeFormula(formulaObject.clone(copyOptions), this, row, col);
    }
    final int arrayRow1 = formulaObject.getArrayRow1();
    final int arrayCol1 = formulaObject.getArrayCol1();
    final int arrayRow2 = formulaObject.getArrayRow2();
    final int arrayCol2 = formulaObject.getArrayCol2();
    // A cell inside its own array on this sheet keeps the shared formula object, as
    // setArrayFormula relies on.
    if (row >= arrayRow1 && row <= arrayRow2 && col >= arrayCol1 && col <= arrayCol2) {
      if (formattedCell.m_sheet == this) {
        return formulaObject;
      }
    }
    // The array's own range is clipped to the copy source. For example, array rows 2..5 with
    // source rows 3..10 give srcRow1 = 3 and srcRow2 = 5.
    final int srcRow1 = (arrayRow1 < copySourceRange.getRow1()) ? copySourceRange.getRow1() : arrayRow1;
    final int srcRow2 = (arrayRow2 > copySourceRange.getRow2()) ? copySourceRange.getRow2() : arrayRow2;
    final int srcCol1 = (arrayCol1 < copySourceRange.getCol1()) ? copySourceRange.getCol1() : arrayCol1;
    final int srcCol2 = (arrayCol2 > copySourceRange.getCol2()) ? copySourceRange.getCol2() : arrayCol2;
    final int row2 = formattedCell.getRow();
    final int col2 = formattedCell.getCol();
    // The cell at the clipped array's top-left corner makes the destination array: its size is the
    // clipped source size, clipped again to the destination, and the clone is placed at that
    // corner. Example: clipped source rows 3-5 copied to row 10 give rows 10-12.
    if (row2 == srcRow1 && col2 == srcCol1) {
      final Formula clone = formulaObject.clone(copyOptions);
      int dstRow1 = row;
      int dstCol1 = col;
      int dstRow2 = row + (srcRow2 - srcRow1);
      int dstCol2 = col + (srcCol2 - srcCol1);
      if (dstRow1 < copyDestRange.getRow1()) {
        dstRow1 = copyDestRange.getRow1();
      }
      if (dstRow2 > copyDestRange.getRow2()) {
        dstRow2 = copyDestRange.getRow2();
      }
      if (dstCol1 < copyDestRange.getCol1()) {
        dstCol1 = copyDestRange.getCol1();
      }
      if (dstCol2 > copyDestRange.getCol2()) {
        dstCol2 = copyDestRange.getCol2();
      }
      clone.setArrayRange(m_book.getCalcEngine(), dstRow1, dstCol1, dstRow2, dstCol2);
      return m_book.getCalcEngine().placeFormula(clone, this, dstRow1, dstCol1);
    }
    // Any other array cell takes the formula of the destination cell at the array's clipped
    // corner, which must already have been copied; applyCopy's walk order brings that corner
    // first.
    final FormattedCell cell = getCell(row - (row2 - srcRow1), col - (col2 - srcCol1));
    return cell.getFormula();
  }

  public void createNewValueCells(final int row1, final int col1, final int row2, final int col2, final CellStyle cellStyle) {
    final int newChangeCount = m_book.m_relatedBooks.getNewChangeCount();
    ensureRowSize(row2);
    // Rows row1..row2 and columns col1..col2 are inclusive. Only empty slots get a new cell, and all new
    // cells share one change count.
    for (int i = row1; i <= row2; ++i) {
      final CellColumn rowObj = initRow(i);
      rowObj.growCells(col2);
      final FormattedCell[] cells = rowObj.m_cells;
      for (int j = col1; j <= col2; ++j) {
        if (cells[j] == null) {
          (cells[j] = new FormattedCell(this, cellStyle)).setLastChangeCount(newChangeCount);
        }
      }
    }
  }

  void clearRow(final int row) {
    // Rows past the end or already missing are left alone.
    if (row > getRow2()) {
      return;
    }
    if (getRow(row) == null) {
      return;
    }
    setRow(row, null);
  }

  boolean isCellStyleUsed(final CellStyle cellStyle) {
    LineInfo head = m_colInfo.getHead();
    do {
      if (cellStyle != head.getFormat()) {
        return true;
      }
    } while ((head = head.next) != null);
    return false;
  }

  public void prepareForMove(final int row1, final int col1, final int row2, final int col2, final int rowOffset, final int colOffset, final boolean b, final boolean b2, final boolean b3, final boolean b4, final int flags) throws ErrorTypes {
    // Rows move by rowOffset and columns by colOffset; _Move describes the flags.
    pendingMove = new _Move(row1, col1, row2, col2, rowOffset, colOffset, b, b2, b3, b4, flags);
  }

  public void cleanupMove() {
    if (pendingMove != null) {
      pendingMove.releaseHits();
      pendingMove = null;
    }
  }

  public void move(final int row1, final int col1, final int row2, final int col2, final int rowOffset, final int colOffset, final boolean b, final boolean b2, final boolean b3, final boolean b4, final int flags) throws ProtectionErrors, ErrorTypes, SheetErrors {
    // The prepare and finish halves run back to back.
    prepareForMove(row1, col1, row2, col2, rowOffset, colOffset, b, b2, b3, b4, flags);
    finishMove();
  }

  public void finishMove() throws ProtectionErrors, ErrorTypes, SheetErrors {
    // Needs a move prepared by prepareForMove; afterwards it is cleaned up.
    pendingMove.applyMove();
    cleanupMove();
  }

  void addConditionalFormats(final ConditionalFormat[] formats, final CellRange3[] ranges) {
    // Null or empty formats and null ranges do nothing.
    if (formats == null || formats.length == 0 || ranges == null) {
      return;
    }
    ConditionalFormatInfo conditionalFormatInfo = null;
    final int conditionalFormatInfoCount = getConditionalFormatInfoCount();
    // An existing set equal to formats is reused, so the same rules on several ranges share one
    // set.
    for (int i = 0; i < conditionalFormatInfoCount; ++i) {
      final ConditionalFormatInfo conditionalFormatInfo2 = getConditionalFormatInfo(i);
      if (conditionalFormatInfo2.equals(formats)) {
        conditionalFormatInfo = conditionalFormatInfo2;
        break;
      }
    }
    if (conditionalFormatInfo == null) {
      conditionalFormatInfo = ConditionalFormatInfo.create(this);
      for (int j = 0; j < formats.length; ++j) {
        conditionalFormatInfo.add(formats[j]);
      }
      m_conditionalFormatInfos.add(conditionalFormatInfo);
    }
    final RegionList list = new RegionList();
    for (int k = 0; k < ranges.length; ++k) {
      list.add(ranges[k]);
    }
    conditionalFormatInfo.addRegions(list);
  }


  void loadText(final CellRange range, final CharSource charSource, final boolean allowExpand, final boolean treatAsShortData) throws Exception {
    // First pass: count the lines and the largest number of tab-separated fields.
    charSource.restart();
    // First pass. lineCount counts lines and maxFields the most tab-separated fields on any line. For "a\tb\r\nc"
    // that is lineCount = 2 and maxFields = 2. A CRLF pair counts as one break, a blank line still counts as a
    // row, and a final newline before '\0' adds no row.
    int lineCount = 0;
    int maxFields = 1;
    char ch = charSource.getNextChar();
    while (true) {
      if (ch != '\0') {
        ++lineCount;
        int fields = 1;
        while (ch != '\r' && ch != '\n') {
          if (ch == '\t') {
            ++fields;
          }
          if ((ch = charSource.getNextChar()) == '\0') {
            break;
          }
        }
        if (fields > maxFields) {
          maxFields = fields;
        }
        if (ch == '\r' || ch == '\n') {
          final char breakChar = ch;
          ch = charSource.getNextChar();
          if (breakChar == '\r' && ch == '\n') {
            ch = charSource.getNextChar();
          }
          continue;
        }
      }
      break;
    }
    // With no lines, lineCount is 0 and row2 becomes row1 - 1, so the caller gets back an empty range
    // before the early return.
    range.setRow2(range.getRow1() + lineCount - 1);
    range.setCol2(range.getCol1() + maxFields - 1);
    if (lineCount == 0) {
      return;
    }
    // Too many rows or columns throws 28 before the target is cleared.
    if (range.getRow2() > 1073741823 || range.getCol2() > 32767) {
      throwF1Exception((short) 28);
    }
    final char[] fieldChars = new char[32768];
    final short[] valueFormatIndex = new short[1];
    // The target is cleared first, formats too (flags 7) when treatAsShortData is set, otherwise
    // flags 6; allowExpand is passed as the clear's checkProtection flag.
    clear(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), false, (short) 7, treatAsShortData ? (short) 7 : (short) 6, allowExpand);
    boolean completed = false;
    final FormatGroup stringParser = getGroup().getStringParser();
    // Cells built directly under treatAsShortData share this one change count.
    final int newChangeCount = m_book.m_relatedBooks.getNewChangeCount();
    try {
      charSource.restart();
      ensureRowSize(range.getRow2());
      int row = range.getRow1();
      char nextChar = charSource.getNextChar();
      while (nextChar != '\0') {
        final CellColumn rowObj = initRow(row);
        int i = range.getCol1();
        while (nextChar != '\0' && nextChar != '\r' && nextChar != '\n') {
          int len = 0;
          while (nextChar != '\r' && nextChar != '\n' && nextChar != '\t') {
            // Once len reaches 32767 the field is refused, so a field holds at most 32767
            // characters and always fits the 32768-char buffer.
            if (len == 32767) {
              this.throwF1Exception((short) 25);
            }
            fieldChars[len++] = nextChar;
            if ((nextChar = charSource.getNextChar()) == '\0') {
              break;
            }
          }
          // An empty field leaves its cell untouched, but a tab still advances the column.
          if (len != 0) {
            stringParser.init(fieldChars, 0, len);
            // -1 means no value format was chosen. stringToNumber fills this slot only when allowExpand is
            // false.
            valueFormatIndex[0] = -1;
            FormattedCell formattedCell;
            // When treatAsShortData is set, cells are built directly from the merged row and column format,
            // bypassing newCell and its replace and anchor handling.
            if (treatAsShortData) {
              rowObj.ensureSize(range.getCol2());
              formattedCell = new FormattedCell(this, resolveCellFormat(row, i));
              formattedCell.setLastChangeCount(newChangeCount);
              // A value format of type 8 keeps the field as text; otherwise a number is tried
              // first.
              if (formattedCell.m_format.m_valueFormat.getType() == 8 || !formattedCell.stringToNumber(m_book.parserPool, stringParser, allowExpand ? null : valueFormatIndex)) {
                formattedCell.setValue(stringParser);
              }
              rowObj.setCell(i, formattedCell);
            } else {
              formattedCell = newCell(row, i, false, true, false);
              if (formattedCell.m_format.m_valueFormat.getType() == 8 || !formattedCell.stringToNumber(m_book.parserPool, stringParser, allowExpand ? null : valueFormatIndex)) {
                formattedCell.setValue(stringParser);
              }
            }
            // A value format picked while reading a number is applied to the cell when it differs.
            if (!allowExpand && valueFormatIndex[0] >= 0) {
              final FormatFlag valueFormat = m_book.getValueFormat(valueFormatIndex[0]);
              if (valueFormat != formattedCell.m_format.m_valueFormat) {
                setValFormat(new CellRange2(row, i), valueFormat);
              }
            }
          }
          if (nextChar == '\t') {
            ++i;
            nextChar = charSource.getNextChar();
          }
        }
        // Each row is shrunk right after it is filled.
        m_rows.shrink(row);
        if (nextChar != '\r' && nextChar != '\n') {
          break;
        }
        final char breakChar = nextChar;
        nextChar = charSource.getNextChar();
        if (breakChar == '\r' && nextChar == '\n') {
          nextChar = charSource.getNextChar();
        }
        ++row;
      }
      completed = true;
    } finally {
      // The parser goes back to the pool in any case; an exception leaves completed false and the
      // book's pending changes are discarded.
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

  void shrinkRows(int row1, int row2) {
    // Rows past the last stored row are skipped.
    if (row2 > getRow2()) {
      row2 = getRow2();
    }
    while (row1 <= row2) {
      m_rows.shrink(row1++);
    }
    super.shrink();
  }


    // Merge sort of the range [low, high); src and dest swap roles on each level, short runs use insertion sort.
    private void mergeSort(int[] src, int[] dest, int low, int high) {
        int len = high - low;
        // Runs shorter than 7 are insertion-sorted in place in dest.
        if (len < 7) {
            for (int p = low; p < high; ++p) {
                for (int q = p; q > low && compare(dest[q - 1], dest[q]) > 0; --q) {
                    int tmp = dest[q];
                    dest[q] = dest[q - 1];
                    dest[q - 1] = tmp;
                }
            }

        } else {
            int mid = (low + high) / 2;
            // The halves are sorted into src, as the roles swap on each level, so src must start
            // as a copy of dest; sort passes sortOrder.clone().
            mergeSort(dest, src, low, mid);
            mergeSort(dest, src, mid, high);
            // Halves already in order need a single copy instead of a merge.
            if (compare(src[mid - 1], src[mid]) <= 0) {
                System.arraycopy(src, low, dest, low, len);
            } else {
                int i = low;
                int j = mid;

                for (int k = low; k < high; ++k) {
                    // Ties take the left element, which keeps the sort stable.
                    if (j < high && (i >= mid || compare(src[i], src[j]) > 0)) {
                        dest[k] = src[j++];
                    } else {
                        dest[k] = src[i++];
                    }
                }

            }
        }
    }

    void invalidateRecalcIfAllowed() {
        // Skipped while updates are suppressed.
        if (!updatesSuppressed) {
            m_book.invalidateRecalc();
        }

    }

    void recalc2() {
        // Skipped while updates are suppressed, as in recalculation sheets.
        if (!updatesSuppressed) {
            m_book.scheduleRecalc();
        }

    }

    void invalidateDrawing() {
        // Invalidates the book's drawing with flag 32768.
        m_book.invalidate(32768);
    }

    void invalidateSupBooksIfAllowed() {
        if (!updatesSuppressed) {
            m_book.invalidateSupBooks();
        }

    }

    void borrowFromFormula(String cellRef) throws LocalizedException {
        // Evaluates cellRef as a formula at (0,0). The result must be one cell or a 1x1 area with
        // a sheet, else throwF1BadArgument is called.
        sheet.CellValue result = m_book.getCalcEngine().evaluate(cellRef, this, 0, 0, false, m_book.getGroup().getBasicLocaleInfo());
        if (!result.isCell() && (!result.isArea() || result.getRowCount() != 1 || result.getColCount() != 1) || result.getSheet() == null) {
            throwF1BadArgument();
        } else {
            this.borrowedSheet = result.getSheet();
            this.borrowedRow = result.getRow1();
            this.borrowedCol = result.getCol1();
        }
    }

    void clearBorrowed() {
        this.borrowedSheet = null;
    }

    public CellStyle getTopLeftHeaderFormat() {
        return defaultCellFormat;
    }

    public CellStyle getRowHeaderFormat() {
        return defaultRowFormat;
    }

    public CellStyle getColHeaderFormat() {
        return colHeaderStyle;
    }

    public CellRange2 getMergedCell(int row, int col) {
        // The merged range holding the cell, or null when findItem finds none.
        return (CellRange2)m_anchors.findItem(row, col, CellAnchor.eMergedCell);
    }

    public void mergeCellsDirect(int row1, int col1, int row2, int col2, boolean repaintRows) {
        // Creates missing cells, gives every cell the merged version of its style and inserts a
        // MergedCellRange anchor. No protection or overlap check is made here.
        int i;
        int j;
        for(i = row1; i <= row2; ++i) {
            for(j = col1; j <= col2; ++j) {
                FormattedCell mc = getCell(i, j);
                if (mc == null) {
                    mc = newCell(i, j, false, true, false);
                }

                mc.m_format = m_book.m_formats.getMergedFormat(mc.m_format, true);
            }
        }

        (new MergedCellRange(this, row1, col1, row2, col2)).insertAnchor(this, false);
        if (repaintRows) {
            updateRows(row1, row2, false, false);
        }

    }

    public boolean hasMergedCells() {
        // Searches the whole sheet.
        return hasMergedCells(0, 0, 1073741823, 32767);
    }

    public boolean hasMergedCells(int row1, int col1, int row2, int col2) {
        return m_anchors.findItem(row1, col1, row2, col2, CellAnchor.eMergedCell) != null;
    }

    public SpatialIndex.Iterator getMergedCellsIterator() {
        return m_anchors.getIterator(CellAnchor.eMergedCell);
    }

    public SpatialIndex.Iterator getMergedCellsIterator(int row1, int col1, int row2, int col2) {
        return m_anchors.getIterator(CellAnchor.eMergedCell, row1, col1, row2, col2);
    }

    public void addConditionalFormatInfo(ConditionalFormatInfo tcfi) {
        m_conditionalFormatInfos.add(tcfi);
    }

    public ConditionalFormatInfo getConditionalFormatInfo(int i) {
        return m_conditionalFormatInfos.get(i);
    }

    public ConditionalFormatInfo getConditionalFormatInfo(CellRange3 ra) {
        // The first set, in list order, that applies to the range, or null.
        int cfc = getConditionalFormatInfoCount();

        for(int i = 0; i < cfc; ++i) {
            ConditionalFormatInfo cfi = getConditionalFormatInfo(i);
            if (cfi.appliesTo(ra)) {
                return cfi;
            }
        }

        return null;
    }

    public int getConditionalFormatInfoCount() {
        return m_conditionalFormatInfos.getSize();
    }

    void updateConditionalAreas(ConditionalFormatInfo cf, boolean affectFP) {
        // Repaints the rows of every area of the set.
        for(int i = cf.getAreaCount(); i-- > 0; ) {
            CellRange3 ra = cf.getAreaConst(i);
            updateRows(ra.getRow1(), ra.getRow2(), false, false, affectFP);
        }
    }

    public Hyperlink addHyperlink(int row1, int col1, int row2, int col2, String link, int style, String tip, boolean rescan, boolean autoCoalesce) throws ProtectionErrors, ErrorTypes, SheetErrors, LocalizedException {
        // Rows and columns are checked first. Styles -1 to 5 are accepted, 3 and 4 need a link
        // with a file name, and a null or empty link throws IllegalArgumentException. rescan gives
        // the range the underlined hyperlink style; autoCoalesce merges with equal links.
        SheetRefs.checkRowsAndCols(row1, col1, row2, col2);
        if (link != null && link.length() >= 1 && style >= -1 && style <= 5) {
            if ((style == 3 || style == 4) && Hyperlink.getFileName(link) == null) {
                throw new SheetErrors(SheetErrors.eGeneric);
            } else {
                Hyperlink h = new Hyperlink(this, row1, col1, row2, col2, style, link, tip);
                insertHyperlink(h, autoCoalesce);
                if (rescan) {
                    applyHyperlinkFormat(row1, col1, row2, col2);
                }

                return h;
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    public Hyperlink addHyperlink(int row1, int col1, int row2, int col2, String link, int style, String tip) throws ProtectionErrors, ErrorTypes, SheetErrors, LocalizedException {
        return this.addHyperlink(row1, col1, row2, col2, link, style, tip, true, false);
    }

    public int getHyperlinkCount() {
        return hyperlinks.getSize();
    }

    public Hyperlink getHyperlink(int i) {
        return (Hyperlink)hyperlinks.getObject(i);
    }

    public HyperlinkTarget[] getHyperlinks() {
        // Returns null, not an empty array, when there are no links.
        HyperlinkTarget[] aHyperlinkTargets = null;
        int cHyperlinks = getHyperlinkCount();
        if (cHyperlinks > 0) {
            aHyperlinkTargets = new HyperlinkTarget[cHyperlinks];

            for(int i = 0; i < cHyperlinks; ++i) {
                aHyperlinkTargets[i] = getHyperlink(i).getAPI();
            }
        }

        return aHyperlinkTargets;
    }

    public HyperlinkList getHyperlinks(int row1, int col1, int row2, int col2) {
        // HyperlinkList collects the stored links that meet the range.
        return HyperlinkList.getHyperlinks(this, row1, col1, row2, col2);
    }

    public HyperlinkList getHyperlinks(CellRange3 ra) {
        return this.getHyperlinks(ra.getRow1(), ra.getCol1(), ra.getRow2(), ra.getCol2());
    }

    private void removeHyperlinksInArea(boolean keep, final int row1, final int col1, final int row2, final int col2) {
        Iterator workIt = IterationUtils.select(this.hyperlinks.iterator(), new IterationUtils.Selector() {
            public boolean select(Object obj) {
                return ((Hyperlink)obj).getBounds().intersects(row1, col1, row2, col2);
            }
        });
        CellRange2 ra = new CellRange2(row1, col1, row2, col2);

        // keep: each overlapping link is removed and its parts outside the area are added back as
        // new links. Otherwise the link's anchor is deleted too.
        while(workIt.hasNext()) {
            Hyperlink h = (Hyperlink)workIt.next();
            this.removeHyperlink(h);
            if (keep) {
                // re-add the parts of the hyperlink that lie outside the removed area
                RegionList rl = new RegionList(h.getBounds());
                rl.subtract(ra);
                int cAreas = rl.getAreaCount();

                for(int i = 0; i < cAreas; ++i) {
                    CellRange2 ra2 = rl.getArea(i);

                    try {
                        this.addHyperlink(ra2.getRow1(), ra2.getCol1(), ra2.getRow2(), ra2.getCol2(), h.getLinkString(), h.getType(), h.getToolTipString());
                    } catch (LocalizedException e) {
                        //don't do anything else
                    }
                }
            } else {
                h.getAnchor().deleteAnchor(this, false);
            }
        }

    }

    public void removeHyperlinks(boolean keep, CellRange3 ra) {
        this.removeHyperlinksInArea(keep, ra.getRow1(), ra.getCol1(), ra.getRow2(), ra.getCol2());
    }

    public void removeHyperlink(Hyperlink h) {
        // Only a link found in the list is removed.
        if (this.hyperlinks.find(h) >= 0) {
            this.hyperlinks.remove(h);
        }

    }

    private void insertHyperlink(Hyperlink hyperlink, boolean autoCoalesce) {
        if (autoCoalesce) {
            // merge the new hyperlink with equal ones when their areas coalesce
            final Hyperlink original = hyperlink;
            Iterator workIt = IterationUtils.select(this.hyperlinks.iterator(), new IterationUtils.Selector() {
                public boolean select(Object obj) {
                    return original.equals((Hyperlink)obj);
                }
            });
            // rl holds the new link's bounds followed by the bounds of every equal link;
            // coalescing a clone shows whether any of them join.
            RegionList rl = new RegionList(original.getBounds());

            while(workIt.hasNext()) {
                rl.add(((Hyperlink)workIt.next()).getBounds());
            }

            int cAreas1 = rl.getAreaCount();
            RegionList rl2 = (RegionList)rl.clone(new CopyOptions());
            rl2.coalesce();
            int cAreas2 = rl2.getAreaCount();
            // Equal counts mean no two areas merged, so nothing is rewritten and hyperlink is inserted as
            // given. Otherwise hyperlink is cleared and only the merged pieces are added.
            if (cAreas1 != cAreas2) {
                hyperlink = null;

                for(int i = 0; i < cAreas1; ++i) {
                    CellRange2 ra = rl.getArea(i);
                    // Areas that survived coalescing unchanged are taken out of rl2 and keep their
                    // links; links whose area was absorbed are removed.
                    if (rl2.containsExact((CellRange3)ra)) {
                        rl2.subtractArea(ra, true);
                    } else {
                        this.removeHyperlinks(false, ra);
                    }
                }

                cAreas2 = rl2.getAreaCount();

                // The merged areas are added as new links through addHyperlink without coalescing.
                for(int i = 0; i < cAreas2; ++i) {
                    CellRange2 ra2 = rl2.getArea(i);

                    try {
                        this.addHyperlink(ra2.getRow1(), ra2.getCol1(), ra2.getRow2(), ra2.getCol2(), original.getLinkString(), original.getType(), original.getToolTipString());
                    } catch (LocalizedException e) {
                        //don't do anything else
                    }
                }
            }
        }

        // Every link that overlaps hyperlink is removed whole, not trimmed, so hyperlink replaces all links it
        // touches.
        if (hyperlink != null) {
            this.removeHyperlinks(false, hyperlink.getBounds());
            this.hyperlinks.add(hyperlink);
        }

    }

    public void addHyperlink(Hyperlink hyperlink) {
        this.insertHyperlink(hyperlink, false);
    }

    // Gives the cells the underlined hyperlink font.
    private void applyHyperlinkFormat(int row1, int col1, int row2, int col2) throws ProtectionErrors, ErrorTypes, SheetErrors, LocalizedException {
        // The hyperlink format is built once per sheet: the default font, underlined, in the
        // palette colour nearest palette entry 64.
        if (this.cellFormat == null) {
            Font f = new Font(m_book.getGroup());
            f.copy(m_book.getDefaultFont());
            Palette p = m_book.getPalette();
            f.m_nPalIndex = p.getNearestPaletteIndex(p.getRGB(64), 8);
            f.m_bUnderline = true;
            this.cellFormat = new CellFormat(m_book);
            this.cellFormat.setAllUsed(false);
            this.cellFormat.setFont(f);
        }

        this.cellFormat.setCellFormats(this, row1, col1, row2, col2);
    }

    public void setSizingInfo(int sizeMode, int defaultSize, int dpi) {
        // Stored as given; no checks.
        this.sizingMode = sizeMode;
        this.defaultSize = defaultSize;
        this.dpiY = dpi;
    }

    void prepareFixups(boolean ref, boolean delete, int index, int count) throws ErrorTypes {
        // ref selects anchors that do not size with rows, delete those that do not size with
        // columns. Only anchors floating over cells at or after (index, count) are prepared, and
        // nested calls only count depth.
        if (this.fixupDepth == 0) {
            SpatialIndex.Iterator it = m_anchors.getIterator(null, index, count, 1073741824, 32768);

            while(it.next()) {
                CellAnchor ca = (CellAnchor)it.get();
                if (ca.floatsOverCells() && (ref && !ca.sizesWithCells(false) || delete && !ca.sizesWithCells(true))) {
                    ca.prepareForFixup(ref, delete, index, count);
                }
            }

            it.release();
        }

        ++this.fixupDepth;
    }

    void fixupAnchors(boolean ref, boolean delete, int index, int count) {
        // At depth 1 each selected anchor is taken out of the index, fixed up and put back, as its
        // position changes. Every call lowers the depth, so each prepareFixups needs one
        // fixupAnchors.
        if (this.fixupDepth == 1) {
            SpatialIndex.VolatileIterator it = this.m_anchors.getVolatileIterator(null, count, index, 32767L, 1073741823L);
            CellAnchor ca = null;

            while(it.next()) {
                ca = (CellAnchor)it.get();
                if (ca.floatsOverCells() && (ref && !ca.sizesWithCells(false) || delete && !ca.sizesWithCells(true))) {
                    m_anchors.delete(ca);
                    ca.fixup(ref, delete, index, count);
                    this.m_anchors.insert(ca);
                }
            }
        }

        --this.fixupDepth;
    }

    public void pixelsToRange(FineRange fra, long x1, long y1, long x2, long y2) {
        // Each coordinate becomes a row or column plus an offset inside it, stored as shorts; the
        // info objects' result fields carry the answer between calls.
        this.m_rowInfo.calcRCFromLPosPixels(y1);
        fra.setRow1(this.m_rowInfo.resultRow);
        fra.m_nR1 = (short)this.m_rowInfo.resultOffset;
        this.m_rowInfo.calcRCFromLPosPixels(y2);
        fra.setRow2(this.m_rowInfo.resultRow);
        fra.m_nR2 = (short)this.m_rowInfo.resultOffset;
        this.m_colInfo.calcRCFromLPosPixels(x1);
        fra.setCol1(this.m_colInfo.resultRow);
        fra.m_nC1 = (short)this.m_colInfo.resultOffset;
        this.m_colInfo.calcRCFromLPosPixels(x2);
        fra.setCol2(this.m_colInfo.resultRow);
        fra.m_nC2 = (short)this.m_colInfo.resultOffset;
    }

    public void emusToRange(FineRange ra, long x1, long y1, long x2, long y2) {
        // 635 EMUs make one twip
        x1 = (long)(x1 / 635.0 + 0.5);
        x2 = (long)(x2 / 635.0 + 0.5);
        y1 = (long)(y1 / 635.0 + 0.5);
        y2 = (long)(y2 / 635.0 + 0.5);
        this.m_rowInfo.calcRCFromLPosTwips(y1);
        ra.setRow1(this.m_rowInfo.resultRow);
        ra.m_nR1 = (short)this.m_rowInfo.resultOffset;
        this.m_rowInfo.calcRCFromLPosTwips(y2);
        ra.setRow2(this.m_rowInfo.resultRow);
        ra.m_nR2 = (short)this.m_rowInfo.resultOffset;
        this.m_colInfo.calcRCFromLPosTwips(x1);
        ra.setCol1(this.m_colInfo.resultRow);
        ra.m_nC1 = (short)this.m_colInfo.resultOffset;
        this.m_colInfo.calcRCFromLPosTwips(x2);
        ra.setCol2(this.m_colInfo.resultRow);
        ra.m_nC2 = (short)this.m_colInfo.resultOffset;
    }

    public ShapeImpl getShape(int nIndex) {
        return (ShapeImpl)this.m_shapes.getObject(nIndex);
    }

    public void rcVisibilityChanged() {
        // Only shapes that are SheetObject have their state cleared.
        if (this.hasDrawing()) {
            ShapeSheet dwg = this.getDrawingImpl();

            for(int i = 0; i < dwg.getShapeCount(); ++i) {
                ShapeImpl shape = dwg.getShapeImpl(i);
                if (shape instanceof SheetObject) {
                    SheetObject so = (SheetObject)shape;
                    so.clearState();
                }
            }
        }

    }

    public CellFormat getCellFormat(int row1, int col1, int row2, int col2) throws LocalizedException {
        // The book gives the format of the range on this sheet.
        return this.getCellFormat(new CellRange2(row1, col1, row2, col2));
    }

    public CellFormat getCellFormat(CellRange3 ra) throws LocalizedException {
        return m_book.getCellFormat(sheetIndex, ra.getRow1(), ra.getCol1(), sheetIndex, ra.getRow2(), ra.getCol2());
    }

    public ChartImpl getChartSheetFcChartImpl() {
        // The chart is the drawing's first shape; a failing lookup or cast gives null.
        if (this.isChartSheet() && this.hasDrawing()) {
            try {
                return (ChartImpl)this.getDrawingImpl().getShapeImpl(0);
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public int getDataRangeCount() {
        // Number of slots in the data range list.
        return this.dataRanges.getSize();
    }

    public void addPivotRange(PivotTable2 pr) {
        this.pivotRanges.add(pr);
    }

    public void removePivotRange(PivotTable2 pr) {
        this.pivotRanges.remove(pr);
    }

    public PivotTable2 getPivotRangeImpl(int i) {
        return (PivotTable2)this.pivotRanges.getObject(i);
    }

    public PivotTable2 getPivotRangeImpl(CharBuffer targetName) {
        if (targetName == null) {
            return null;
        } else {
            // Names match without regard to case, searching from the last range. A null name finds
            // nothing, and a range not yet made while the sheet is copied has none.
            for(int i = this.pivotRanges.getSize(); --i >= 0; ) {
                PivotTable2 pr = (PivotTable2)this.pivotRanges.getObject(i);
                if (pr != null && pr.getName().equalsIgnoreCase(targetName)) {
                    return pr;
                }
            }

            return null;
        }
    }

    public PivotTable getPivotRange(int i) {
        return this.getPivotRangeImpl(i).getAPI();
    }

    public int getPivotRangeCount() {
        return this.pivotRanges.getSize();
    }

    public PivotTable2 getPivotRange(CellRange3 ra) {
        // A pivot anchor at the range wins; otherwise the last pivot range whose page area holds
        // it.
        PivotTable2 pr = PivotTable2.fromAnchor((CellAnchor)m_anchors.findItem(ra, CellAnchor.ePivotRange));
        if (pr != null) {
            return pr;
        } else {
            for(int i = this.pivotRanges.getSize(); --i >= 0; ) {
                pr = (PivotTable2)this.pivotRanges.getObject(i);
                if (pr.pageAreaContains(ra)) {
                    return pr;
                }
            }

            return null;
        }
    }

    public PivotTable2 getPivotRange(Refreshable src) {
        // The last pivot range using src, or null.
        for(int i = this.pivotRanges.getSize(); --i >= 0; ) {
            PivotTable2 pr = (PivotTable2)this.pivotRanges.getObject(i);
            if (pr.isUsing(src)) {
                return pr;
            }
        }

        return null;
    }

    public void getPivotRanges(SparseArray target) {
        // Adds from last to first.
        for(int i = this.pivotRanges.getSize(); --i >= 0; ) {
            target.add((PivotTable2)this.pivotRanges.getObject(i));
        }

    }

    public CharBuffer getPivotRangeDefaultName(CharBuffer src) {
        // src is kept when no pivot range has that name. Otherwise the resource base name is
        // followed by 1, 2, and so on until a name is free.
        if (src != null && this.getPivotRangeImpl(src) == null) {
            return src;
        } else {
            PivotResourceBundle pivotResources = PivotResourceBundle.getResources(this.getBook().getGroup());
            CharBuffer base = new CharBuffer(pivotResources.getString(1073741825));
            CharBuffer tmp = new CharBuffer(base);
            int i = 1;

            do {
                tmp.copy(base);
                tmp.append(i++);
            } while(this.getPivotRangeImpl(tmp) != null);

            return tmp;
        }
    }

    public void editCopy(int row1, int col1, int row2, int col2) throws ErrorTypes {
        // Anchors wholly inside that copy with cells are checked for copying, and anchors only
        // partly inside must accept a partial change; then the clipboard records the range.
        // beginEdit and endEdit bracket the work.
        SpatialIndex.Iterator it = m_anchors.getIterator(null, row1, col1, row2, col2);
        m_book.beginEdit();
        CellAnchor.Params editCopyParams = CellAnchor.Params.getEditCopyParams(this, row1, col1, row2, col2);

        while(it.next()) {
            CellAnchor ca = (CellAnchor)it.get();
            if (ca.isContainedBy(row1, col1, row2, col2)) {
                if (ca.copiesWithCells((short)7)) {
                    ca.checkEditCopy(editCopyParams);
                }
            } else {
                ca.checkPartialChange(editCopyParams);
            }
        }

        m_book.m_cache.clipboard.copy(this, row1, col1, row2, col2);
        m_book.endEdit();
        it.release();
    }

    public void editCut(int row1, int col1, int row2, int col2) throws ErrorTypes, LocalizedException {
        // Lock mask 15 checks locked cells, partial arrays, anchors and extended anchors before
        // anything is cut.
        this.checkLocked(row1, col1, row2, col2, (short)15);
        SpatialIndex.Iterator it = m_anchors.getIterator(null, row1, col1, row2, col2);
        m_book.beginEdit();
        CellAnchor.Params editCutParams = CellAnchor.Params.getEditCutParams(this, row1, col1, row2, col2);

        while(it.next()) {
            CellAnchor ca = (CellAnchor)it.get();
            if (ca.isContainedBy(row1, col1, row2, col2)) {
                if (ca.movesWithCells()) {
                    ca.checkEditCut(editCutParams);
                }
            } else {
                ca.checkPartialChange(editCutParams);
            }
        }

        m_book.m_cache.clipboard.cut(this, row1, col1, row2, col2);
        m_book.endEdit();
        it.release();
    }

    public void editPaste(int row1, int col1, int row2, int col2, boolean abort) throws ProtectionErrors, ErrorTypes, SheetErrors, LocalizedException {
        // Extended anchors over the clipboard's source range may take the paste first, which skips
        // the cell work.
        m_book.beginEdit();
        SheetCache.Clipboard c = m_book.m_cache.clipboard;
        boolean skip = false;
        SpatialIndex.Iterator it = m_anchorsEx.getIterator(null, c.getRow1(), c.getCol1(), c.getRow2(), c.getCol2());

        while(!skip && it.next()) {
            AnchorChecker obj = (AnchorChecker)it.get();
            skip = obj.onEditPaste(row1, col1, row2, col2, abort);
        }

        it.release();
        switch(c.getMode()) {
            // Copy mode pastes formulas, values and formats. On the same sheet, a different target
            // that overlaps the source sets abort, which cancels the clipboard after the paste.
            case 1:
                if (!skip) {
                    if (!abort && c.getSheet() == this) {
                        m_tmpArea.set(row1, col1, row2, col2);
                        if (!m_tmpArea.equals(c.getRow1(), c.getCol1(), c.getRow2(), c.getCol2())) {
                            abort = m_tmpArea.intersects(c.getRow1(), c.getCol1(), c.getRow2(), c.getCol2());
                        }
                    }

                    this.copyRange(row1, col1, row2, col2, c.getSheet(), c.getRow1(), c.getCol1(), c.getRow2(), c.getCol2(), true, (short)7, false, true);
                }

                if (abort) {
                    c.cancel();
                }
                break;
            // Cut mode moves within the sheet, or copies from another sheet and clears the source;
            // either way the clipboard is cancelled.
            case 2:
                if (!skip) {
                    if (c.getSheet() == this) {
                        // The landing area, the size of the clipboard, is checked before moving.
                        this.checkLocked(row1, col1, row1 + c.getNrRows() - 1, col1 + c.getNrCols() - 1, (short)15);
                        this.move(c.getRow1(), c.getCol1(), c.getRow2(), c.getCol2(), row1 - c.getRow1(), col1 - c.getCol1(), false, false, true, true, 0);
                    } else {
                        // Example: cut rows 2-4 pasted at row 10 end at row 12; ends past the
                        // sheet's last row or column throw ePasteOverflowsSheet.
                        int newRow2 = c.getRow2() - c.getRow1() + row1;
                        int newCol2 = c.getCol2() - c.getCol1() + col1;
                        if (newRow2 <= 1073741823 && newCol2 <= 32767) {
                            this.copyRange(row1, col1, newRow2, newCol2, c.getSheet(), c.getRow1(), c.getCol1(), c.getRow2(), c.getCol2(), false, (short)7, true, true);
                            c.getSheet().clearRange(c.getRow1(), c.getCol1(), c.getRow2(), c.getCol2(), false, (short)0, (short)7, false, true, true, true);
                        } else {
                            throw new ErrorTypes(ErrorTypes.ePasteOverflowsSheet);
                        }
                    }
                }

                c.cancel();
                break;
            default:
                throw new ElementBase();
        }

        m_book.endEdit();
    }


    public static class CheckAnchorVisitor {
        /**
         * Default visitor: anchors only partly inside must accept the change, and returning true
         * continues the walk.
         */
        protected boolean checkAnchor(CellAnchor anchor, CellAnchor.Params params) throws ErrorTypes {
            if (!anchor.isContainedBy(params.getRow1(), params.getCol1(), params.getRow2(), params.getCol2())) {
                anchor.checkPartialChange(params);
            }
            return true;
        }
    }

    public void editPasteSpecial(int row1, int col1, int row2, int col2, short pasteType) throws ProtectionErrors, ErrorTypes, InvalidArgException, LocalizedException {
        // Only the low three bits of pasteType may be set, so values 0..7 are accepted.
        if ((pasteType & -8) != 0) {
            throw new InvalidArgException(InvalidArgException.eGeneric);
        }
        m_book.beginEdit();
        SheetCache.Clipboard clipboard = m_book.m_cache.clipboard;
        boolean handled = false;
        SpatialIndex.Iterator iterator = m_anchorsEx.getIterator(null, clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2());
        // The first extended anchor that handles the paste ends the loop.
        for (; !handled && iterator.next(); handled = ((AnchorChecker) iterator.get()).onEditPasteSpecial(row1, col1, row2, col2, pasteType)) {
        }
        iterator.release();
        // Only a copied clipboard allows paste special; other modes throw.
        switch (clipboard.getMode()) {
            case 1:
                if (!handled) {
                    copyRange(row1, col1, row2, col2, clipboard.getSheet(), clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2(), true, pasteType, false, true);
                }
                m_book.endEdit();
                return;
            default:
                throw new ElementBase();
        }
    }

    public boolean adjustPasteRange(CellRange2 range) throws ErrorTypes {
        SheetCache.Clipboard clipboard = m_book.m_cache.clipboard;
        // Example: two copied rows onto a five-row target give 4 rows (5 - 5 % 2). For a cut, or a
        // target smaller than the source, the source size is used.
        if (clipboard.getMode() != 0) {
            int srcRows = (clipboard.getRow2() - clipboard.getRow1()) + 1;
            int srcCols = (clipboard.getCol2() - clipboard.getCol1()) + 1;
            if (range.getNrRows() != srcRows || range.getNrCols() != srcCols) {
                int nRows = srcRows;
                int nCols = srcCols;
                if (clipboard.getMode() == 1 && srcRows < range.getNrRows()) {
                    nRows = range.getNrRows() - (range.getNrRows() % srcRows);
                }
                if (clipboard.getMode() == 1 && srcCols < range.getNrCols()) {
                    nCols = range.getNrCols() - (range.getNrCols() % srcCols);
                }
                // The adjusted end must stay inside the sheet, or ePasteOverflowsSheet is thrown.
                if (range.getRow1() + nRows <= 1073741824 && range.getCol1() + nCols <= 32768) {
                    range.setRow2((range.getRow1() + nRows) - 1);
                    range.setCol2((range.getCol1() + nCols) - 1);
                    return true;
                }
                throw new ErrorTypes(ErrorTypes.ePasteOverflowsSheet);
            }
        }
        // False when the clipboard is empty or the target already matches the source size; range is
        // then unchanged.
        return false;
    }

    public boolean canEditPaste() {
        // Any clipboard content can be pasted.
        return m_book.m_cache.clipboard.getMode() != 0;
    }

    public boolean canEditPasteSpecial() {
        // Paste special needs copied content, mode 1.
        return m_book.m_cache.clipboard.getMode() == 1;
    }

    public void cancelClipboard() {
        m_book.m_cache.clipboard.cancel();
    }

    // True when every cell of the range, except the given position (if any), is empty.
    private boolean checkMultiSheetCellEdit(CellRange3 range, CellPosition pos) {
        int row2 = range.getRow2();
        int col1 = range.getCol1();
        int col2 = range.getCol2();
        for (int row1 = range.getRow1(); row1 <= row2; row1++) {
            for (int i = col1; i <= col2; i++) {
                if (pos == null || row1 != pos.row || i != pos.col) {
                    FormattedCell cell = getCell(row1, i);
                    if (cell != null && !cell.isEmpty()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public boolean allCellsInRangeAreEmpty(CellRange3 range) {
        // With no excluded position every cell is tested.
        return checkMultiSheetCellEdit(range, null);
    }

    public boolean isLoneSingleCell(CellPosition pos) {
        // The ring is clamped at the sheet edges: pos (0,0) checks rows 0-1 and columns 0-1,
        // except (0,0) itself.
        int row1 = pos.row == 0 ? pos.row : pos.row - 1;
        int col1 = pos.col == 0 ? pos.col : pos.col - 1;
        int row2 = pos.row == 1073741823 ? pos.row : pos.row + 1;
        int col2 = pos.col == 32767 ? pos.col : pos.col + 1;
        return checkMultiSheetCellEdit(new CellRange2(row1, col1, row2, col2), pos);
    }

    public void growRange(CellRange2 range, int minRow) {
        int lastRow = getLastRow();
        int lastCol = getLastCol();
        int row1 = range.getRow1();
        int col1 = range.getCol1();
        // The start is first clipped to the sheet's last row and column, unless the last one lies
        // before the range's start.
        int row2 = (range.getRow2() <= lastRow || lastRow < row1) ? range.getRow2() : lastRow;
        int col2 = (range.getCol2() <= lastCol || lastCol < col1) ? range.getCol2() : lastCol;
        int grown;
        do {
            grown = 0;
            int passRow1 = row1;
            int passCol1 = col1;
            int passRow2 = row2;
            int passCol2 = col2;
            // Each pass scans a one-cell ring around the current range, clamped at the sheet
            // edges, corners included. A non-empty cell in the ring widens the range, and passes
            // repeat until one adds nothing. Rows with index below minRow are never scanned, so the
            // range does not grow upward past row minRow.
            for (int i8 = passRow1 <= minRow ? minRow : passRow1 - 1; i8 <= (passRow2 >= 1073741823 ? passRow2 : passRow2 + 1); i8++) {
                int i9 = passCol1 <= 0 ? 0 : passCol1 - 1;
                while (true) {
                    if (i9 > (passCol2 >= 32767 ? passCol2 : passCol2 + 1)) {
                        break;
                    }
                    if (i8 < row1 || i8 > row2 || i9 < col1 || i9 > col2) {
                        FormattedCell cell = getCell(i8, i9);
                        if (cell != null && !cell.isEmpty()) {
                            if (i8 < row1) {
                                row1 = i8;
                                grown = 1;
                            } else if (i8 > row2) {
                                row2 = i8;
                                grown = 1;
                            }
                            if (i9 < col1) {
                                col1 = i9;
                                grown = 1;
                            } else if (i9 > col2) {
                                col2 = i9;
                                grown = 1;
                            }
                        }
                    }
                    i9++;
                }
            }
        } while (grown != 0);
        range.setRow1(row1);
        range.setCol1(col1);
        range.setRow2(row2);
        range.setCol2(col2);
    }

    RangeCopy areaOf(int row1, int col1, int row2, int col2) {
        // Builds the RangeCopy from the shared scratch range.
        m_tmpArea.set(row1, col1, row2, col2);
        return new RangeCopy(this, m_tmpArea);
    }

    public CellArea getRange(int row1, int col1, int row2, int col2) {
        return areaOf(row1, col1, row2, col2).getRangeAPI();
    }

    public AutoFilter getAutoFilter() {
        // null when no filter object exists or it has no filters.
        if (hasDataFilter()) {
            AutoFilter api = getDataFilter().getAPI();
            if (api.getNumFilters() != 0) {
                return api;
            }
            return null;
        }
        return null;
    }

    public boolean hasAutoFilter() {
        return getAutoFilter() != null;
    }

    public boolean isFiltering() {
        // A filter exists and is hiding rows.
        return hasDataFilter() && getDataFilter().isHidingData();
    }

    public void showAllData() throws LocalizedException {
        if (hasDataFilter()) {
            // Shows every row hidden by the filter.
            getDataFilter().showAll(true);
        }
    }

    public CellDecoration getCellDecoration(int row, int col) {
        // The first decoration, in index order, that reports a hit at the cell.
        SpatialIndex.Iterator iterator = m_anchors.getIterator(null, row, col, row, col);
        while (iterator.next()) {
            CellDecoration cellDecoration = ((CellAnchor) iterator.get()).getCellDecoration();
            if (cellDecoration != null && cellDecoration.hit(row, col)) {
                iterator.release();
                return cellDecoration;
            }
        }
        iterator.release();
        return null;
    }

    public void setAttentionFlag(RangeCopy range, boolean needsAttention) {
        // Areas are walked from last to first, and only stored cells are flagged, clipped to the
        // last row and each row's last cell.
        int areaCount = range.getAreaCount();
        while (true) {
            int i = areaCount;
            areaCount = i - 1;
            if (i > 0) {
                CellRange3 area = range.getAreaConst(areaCount);
                int row2 = Math.min(getLastRow(), area.getRow2());
                int col1 = area.getCol1();
                for (int row1 = area.getRow1(); row1 <= row2; row1++) {
                    int col2 = Math.min(getLastColForRow(row1), area.getCol2());
                    for (int i2 = col1; i2 <= col2; i2++) {
                        FormattedCell cell = getCell(row1, i2);
                        if (cell != null) {
                            cell.setNeedsAttention(needsAttention);
                        }
                    }
                }
            } else {
                return;
            }
        }
    }

    public void checkAnchors(int row1, int col1, int row2, int col2) throws ErrorTypes {
        // The default visitor with clear params for flags 6.
        checkAnchors(new CheckAnchorVisitor(), row1, col1, row2, col2);
    }

    public void checkAnchors(CheckAnchorVisitor checkAnchorVisitor, int row1, int col1, int row2, int col2) throws ErrorTypes {
        checkAnchors(checkAnchorVisitor, CellAnchor.Params.getClearParams((short) 6, this, row1, col1, row2, col2));
    }

    public void checkAnchors(CheckAnchorVisitor checkAnchorVisitor, CellAnchor.Params params) throws ErrorTypes {
        SpatialIndex.Iterator iterator = m_anchors.getIterator(null, params.getRow1(), params.getCol1(), params.getRow2(), params.getCol2());
        while (iterator.next() && checkAnchorVisitor.checkAnchor((CellAnchor) iterator.get(), params)) {
        }
        iterator.release();
    }

    public static CacheSheet createCacheSheet(Book book) {
        // Sheet index -1 and forRecalc true: updateRows and invalidateAll skip notifyModified and
        // no recalc is scheduled. It gets default formats and sheet type 3.
        CacheSheet cacheSheet = (new Worksheet(book, -1, true)).new CacheSheet();
        cacheSheet.getSheet().initialize(true);
        cacheSheet.getSheet().setSheetType((short) 3);
        return cacheSheet;
    }

    void copyFrom(Worksheet src, boolean fixupRefs) {
        CopyOptions copyOptions = new CopyOptions();
        // The book's copy helper is told about the copy first.
        this.m_book.m_copyHelper.onCopy(src, this, null);
        String savedName = this.sheetName;
        int index = this.sheetIndex;
        // The name and index are saved and restored so copying does not take the source sheet's.
        copy(src, copyOptions);
        this.sheetName = savedName;
        this.sheetIndex = index;
        this.m_book.refreshAll();
        // fixupRefs remaps formula references: the source book's sheet at src's index maps to this
        // sheet and the other slots stay null.
        if (fixupRefs) {
            this.m_book.getCalcEngine().checkSupBooks();
            Book book = src.m_book;
            Worksheet[] sheetMap = new Worksheet[book.getSheetCount()];
            sheetMap[src.getSheetNumber()] = this;
            this.m_book.getCalcEngine().fixupCopySheets(book, this.m_book, sheetMap);
        }
    }

    public boolean isMatrixScriptInstance() {
        return this.arrayFormulaFlag;
    }

    public void setIsMatrixScriptInstance(boolean arrayFormulaFlag) {
        this.arrayFormulaFlag = arrayFormulaFlag;
    }

    public boolean isRowOutlineSummaryBeforeDetail() {
        return this.m_rowInfo.summaryBelow;
    }

    public boolean isColOutlineSummaryBeforeDetail() {
        return this.m_colInfo.summaryBelow;
    }

    SheetView2 createViewInfo(BookView bookView) {
        SheetView2 viewInfo = new SheetView2(this, bookView);
        // A new view starts from the headless view's settings. Views are keyed by the BookView
        // generation.
        viewInfo.copyFrom(getHeadlessSheetViewInfo());
        return this.sheetViews.add2(viewInfo);
    }

    void removeViewInfo(BookView bookView) {
        // The view kept for that book view's generation is removed.
        this.sheetViews.remove(this.sheetViews.get2(bookView.getGeneration()));
    }

    SheetView2 findViewInfo(BookView bookView) {
        return this.sheetViews.get2(bookView.getGeneration());
    }

    SheetView2 findViewInfoOrDefault(BookView bookView) {
        SheetView2 viewInfo = this.sheetViews.get2(bookView.getGeneration());
        // Falls back to the headless view when none exists for the book view.
        return viewInfo != null ? viewInfo : getHeadlessSheetViewInfo();
    }

    SheetView2 getViewInfo(BookView bookView) {
        return findViewInfoOrDefault(bookView);
    }

    void restoreViewOption(boolean z, FileRecoverable header) {
        // header is not used.
        this.copyInProgress = z;
    }

    void copyInfoFrom(Worksheet src, CopyInfo copyInfo) {
        // Registers this sheet as src's copy and links their drawings, creating them if needed,
        // before copying row and column info.
        src.setDstCopy(this, copyInfo);
        ShapeUtils.initCopyInfo(copyInfo, src.getDrawingImpl(), getDrawingImpl());
        this.m_rowInfo.copyFrom(src.m_rowInfo);
        this.m_colInfo.copyFrom(src.m_colInfo);
    }

    private class Fragmenter extends CellAnchor.Fragmenter {
        /**
         * Finishing fragments that split any anchor drops every conditional format of the sheet.
         */
        protected void finishFragments() {
            boolean fragmented = getNumFragmented() > 0;
            super.finishFragments();
            if (fragmented) {
                Worksheet.this.m_conditionalFormatInfos.clear();
            }
        }

    }

    /**
     * One clear, built in two steps: the constructor checks and collects anchors, execute changes
     * cells and anchors, and finish releases the hit chain.
     */
    private class _Clear {
        int row1;
        int col1;
        int row2;
        int col2;
        /**
         * Whole rows are dropped instead of cell by cell.
         */
        boolean clear;
        /**
         * Lock mask used when anchors are not collected; 16384 is added when clearHits is 1.
         */
        short clearAnchorHits;
        /**
         * What is cleared: bit 1 formats, any value without bit 1 clears values, and 3 removes
         * whole cells.
         */
        short clearHits;
        /**
         * Whether cells are made afterwards for row or column spans whose style differs from the
         * default.
         */
        boolean clearValue;
        /**
         * Whether anchors were collected and checked in the constructor.
         */
        boolean clearedCells;
        /**
         * Skips autofilter anchors, and on a protected sheet uses the interned default style.
         */
        boolean createNewValueCells;
        private final CellAnchor.Fragmenter deleteAnchor;
        /**
         * Chain, linked through setNextHit, of anchors wholly inside that die with the cells, or
         * move with them when z5 was set.
         */
        CellAnchor diesWithCells;
        /**
         * Params the anchors are checked with.
         */
        CellAnchor.Params eAutoFilter;

        private void processAnchor(CellAnchor anchor) throws ErrorTypes {
            anchor.checkPartialChange(this.eAutoFilter);
            if (this.clearedCells && anchor.fragmentOnPartialChange()) {
                this.deleteAnchor.addAnchor(anchor);
            }
        }

        void execute() {
            int lastRow = this.row2;
            if (lastRow > Worksheet.this.getRow2()) {
                lastRow = Worksheet.this.getRow2();
            }
            int rowsNeedFormat = 0;
            int colsNeedFormat = 0;
            // Clearing formats over all rows resets the column styles; over part of the rows,
            // cells are made later instead. Rows work the same way for the column range.
            int clearsFormats = (this.clearHits & 1) != 0 ? 1 : 0;
            CellStyle defaultFormat = this.createNewValueCells && Worksheet.this.copyInProgress ? Worksheet.this.m_book.m_formats.getOrAdd(Worksheet.this.m_book.getDefaultFormat()) : Worksheet.this.m_book.getDefaultFormat();
            if (clearsFormats != 0) {
                if (this.row1 != 0 || this.row2 != 1073741823) {
                    colsNeedFormat = 1;
                } else {
                    Worksheet.this.m_colInfo.setRangeStyle(this.col1, this.col2, defaultFormat);
                }
                if (this.col1 != 0 || this.col2 != 32767) {
                    rowsNeedFormat = 1;
                } else {
                    Worksheet.this.m_rowInfo.setRangeStyle(this.row1, this.row2, defaultFormat);
                }
            }
            int newChangeCount = Worksheet.this.m_book.m_relatedBooks.getNewChangeCount();
            for (int i3 = this.row1; i3 <= lastRow; i3++) {
                if (this.clear) {
                    Worksheet.this.clearRow(i3);
                } else {
                    CellColumn rowObj = Worksheet.this.m_rows.get(i3);
                    if (rowObj != null) {
                        // Formats and values both cleared, with the plain default style or without
                        // new cells: the whole span is removed at once.
                        if ((this.clearHits & 3) == 3 && (defaultFormat == Worksheet.this.m_book.getDefaultFormat() || !this.clearValue)) {
                            rowObj.clear(this.col1, (this.col2 - this.col1) + 1);
                        } else {
                            int cell2 = rowObj.getCell2();
                            if (cell2 > this.col2) {
                                cell2 = this.col2;
                            }
                            for (int i5 = this.col1; i5 <= cell2; i5++) {
                                FormattedCell cell = rowObj.m_cells[i5];
                                if (cell != null) {
                                    cell.setLastChangeCount(newChangeCount);
                                    if ((this.clearHits & 1) != 0) {
                                        cell.setFormat(defaultFormat);
                                    } else {
                                        CellStyle format = cell.getFormat();
                                        // A cell already in the default style is removed, an
                                        // extended cell is replaced by a plain one with its style,
                                        // and others only lose their value.
                                        if (format == defaultFormat) {
                                            rowObj.clear(i5);
                                        } else if (cell.isExtendedCell()) {
                                            rowObj.clear(i5);
                                            rowObj.setCell(i5, cell = new FormattedCell(Worksheet.this, format));
                                        } else {
                                            cell.clearValue();
                                        }
                                    }
                                    // Runs on the replacement cell too, since cell was reassigned.
                                    cell.setHyperlinkFollowed(false);
                                }
                            }
                        }
                        Worksheet.this.m_rows.shrink(i3);
                    }
                }
            }
            // Spans whose style differs from the default get value cells in the default style, so
            // the cleared area looks cleared.
            if (this.clearValue) {
                if (rowsNeedFormat != 0) {
                    LineInfo rowInfo;
                    for (int i7 = this.row1; i7 <= this.row2; i7 = rowInfo.getLastRC() + 1) {
                        rowInfo = Worksheet.this.getRowInfo(i7);
                        if (rowInfo.getFormat() != defaultFormat) {
                            int lastRC = rowInfo.getLastRC();
                            if (lastRC > this.row2) {
                                lastRC = this.row2;
                            }
                            Worksheet.this.createNewValueCells(i7, this.col1, lastRC, this.col2, defaultFormat);
                        }
                    }
                }
                if (colsNeedFormat != 0) {
                    LineInfo colInfo;
                    for (int i8 = this.col1; i8 <= this.col2; i8 = colInfo.getLastRC() + 1) {
                        colInfo = Worksheet.this.getColInfo(i8);
                        if (colInfo.getFormat() != defaultFormat) {
                            int lastRC2 = colInfo.getLastRC();
                            if (lastRC2 > this.col2) {
                                lastRC2 = this.col2;
                            }
                            Worksheet.this.createNewValueCells(this.row1, i8, this.row2, lastRC2, defaultFormat);
                        }
                    }
                }
            }
            // Anchors collected in the constructor are deleted.
            for (CellAnchor cellAnchor = this.diesWithCells; cellAnchor != null; cellAnchor = cellAnchor.getNextHit()) {
                cellAnchor.deleteAnchor(Worksheet.this, false);
            }
            // the areas of conditional formats that the clear of formats covers in part lose the
            // cleared cells
            if (this.clearedCells && (this.clearHits & 1) != 0) {
                Worksheet.this.removeConditionalFormats(this.row1, this.col1, this.row2, this.col2);
            }
            // Fragments are finished before the sheet shrinks, the recalc is scheduled and the
            // rows repaint.
            this.deleteAnchor.finishFragments();
            Worksheet.this.shrink();
            Worksheet.this.m_book.m_relatedBooks.clearedCells();
            Worksheet.this.recalc2();
            Worksheet.this.m_book.notifyChanged();
            Worksheet.this.updateRows(this.row1, this.row2, false, true);
        }

        void finish() {
            // Releases the chain and the params; execute has either run or been dropped.
            AnchorSet.clearAnchorHits(this.diesWithCells);
            this.eAutoFilter = null;
        }

        /**
         * Builds the clear for rows row1..row2 and columns col1..col2. When z3 is set, anchors in the range
         * are collected and checked first. Otherwise only checkLocked runs.
         */
        _Clear(int row1, int col1, int row2, int col2, boolean z, short s, short s2, boolean z2, boolean z3, boolean z4, boolean z5) throws ProtectionErrors, ErrorTypes {
            this.deleteAnchor = new Fragmenter();
            this.row1 = row1;
            this.col1 = col1;
            this.row2 = row2;
            this.col2 = col2;
            this.clear = z;
            this.clearAnchorHits = s;
            this.clearHits = s2;
            this.clearValue = z2;
            this.clearedCells = z3;
            this.createNewValueCells = z4;
            // A clear of formats only adds 16384 to the lock mask.
            if (this.clearHits == 1) {
                this.clearAnchorHits = (short) (this.clearAnchorHits | 16384);
            }
            if (z3) {
                this.eAutoFilter = CellAnchor.Params.getClearParams(s2, Worksheet.this, row1, col1, row2, col2);
                // Collects anchors again while startFragments reports splits, dropping the
                // previous chain each time. Anchors wholly inside join the chain if they die with
                // the cells, or move with them when z5 is set; others must accept a partial change
                // and may be queued for fragmenting.
                do {
                    if (this.diesWithCells != null) {
                        this.diesWithCells.clearHits();
                        this.diesWithCells = null;
                    }
                    SpatialIndex.Iterator iterator = Worksheet.this.m_anchors.getIterator(null, row1, col1, row2, col2);
                    while (iterator.next()) {
                        CellAnchor anchor = (CellAnchor) iterator.get();
                        if (!this.createNewValueCells || anchor.getType() != CellAnchor.eAutoFilter) {
                            if (anchor.isContainedBy(row1, col1, row2, col2)) {
                                if (z5 ? anchor.movesWithCells() : anchor.diesWithCells(s2)) {
                                    if (!z5) {
                                        anchor.checkDie(this.eAutoFilter);
                                    }
                                    anchor.setNextHit(this.diesWithCells);
                                    this.diesWithCells = anchor;
                                }
                            } else {
                                processAnchor(anchor);
                            }
                        }
                    }
                    iterator.release();
                } while (this.deleteAnchor.startFragments(row1, col1, row2, col2));
            } else {
                Worksheet.this.checkLocked(row1, col1, row2, col2, s);
            }
            // The chain stays linked for execute; cleanupClear releases it.
        }
    }



   /**
    * One copy from srcRange on srcSheet to destRange on this sheet: the constructor checks anchors
    * and sorts them into hit lists, applyCopy copies cells and anchors, and releaseHits frees the
    * lists.
    */
   private class _CopyRange {

      CellRange2 destRange;
      Worksheet2 srcSheet;
      CellRange3 srcRange;
      Worksheet2 dstSheet;
      short copyFlags;
      /**
       * Lets a one-cell destination grow to the source's size.
       */
      boolean beginIteration;
      /**
       * What is copied: 1 formulas, which implies 2, 2 values and 4 formats.
       */
      short checkCopy;
      /**
       * Anchors from another sheet are copied only if they move with cells.
       */
      boolean checkDie;
      boolean checkEverything;
      /**
       * When set, no anchors are collected and copied formats pass through withLocked.
       */
      private final boolean checkLocked;
      /**
       * Interns copied formats on a protected sheet.
       */
      private final boolean checkMove;
      private final CellAnchor.Fragmenter checkPartialChange = new Fragmenter();
      /**
       * Anchors wholly in the destination that die with the pasted cells.
       */
      CellAnchor clearAnchorHits;
      /**
       * Anchors copied to each repeat of the source.
       */
      CellAnchor clearHits;
      /**
       * Same-sheet anchors that both copy and die: copied once and deleted from the source.
       */
      CellAnchor clearValue;
      CellAnchor.Params clearedCells;

      private void clearHitLists() {
         // Each chain is released before a rebuild pass starts.
         if (this.clearAnchorHits != null) {
            this.clearAnchorHits.clearHits();
            this.clearAnchorHits = null;
         }

         if (this.clearHits != null) {
            this.clearHits.clearHits();
            this.clearHits = null;
         }

         if (this.clearValue != null) {
            this.clearValue.clearHits();
            this.clearValue = null;
         }

      }

      private void notePartialChange(CellAnchor anchor) throws ErrorTypes {
         // A partly covered anchor must accept the change, and may be queued for fragmenting.
         anchor.checkPartialChange(this.clearedCells);
         if (anchor.fragmentOnPartialChange()) {
            this.checkPartialChange.addAnchor(anchor);
         }
      }

      // Rejects pasting onto an overlapping part of the source that does not line up with it.
      private void checkOverlap() throws ErrorTypes, CopyException {
         if (this.srcSheet == Worksheet.this && this.srcRange.intersects(this.destRange)) {
            // Example: source rows 0-1 pasted onto rows 1-4 of the same columns fails, as 1 - 0 is
            // not a multiple of 2; rows 0-3 pass, tiling from the source's own corner.
            if ((this.srcRange.getNrCols() != this.destRange.getNrCols() || this.srcRange.getNrRows() != this.destRange.getNrRows())
                  && ((this.destRange.getRow1() - this.srcRange.getRow1()) % this.srcRange.getNrRows() != 0 || (this.destRange.getCol1() - this.srcRange.getCol1()) % this.srcRange.getNrCols() != 0)) {
               throw new CopyException(CopyException.eCopyPasteOverlap);
            }

            if (Worksheet.this.hasArrayFormulaInArea(this.srcRange.getRow1(), this.srcRange.getCol1(), this.srcRange.getRow2(), this.srcRange.getCol2())) {
               throw new ErrorTypes(ErrorTypes.ePartialArrayFormula);
            }
         }
      }

      private void applyCopy() throws ProtectionErrors, ErrorTypes, SheetErrors {
         Worksheet srcWs = (Worksheet) this.srcSheet;
         boolean pastedAFRange = false;
         // Copying formulas implies copying values.
         boolean copyFormulas = (this.checkCopy & 1) != 0;
         if (copyFormulas) {
            this.checkCopy |= 2;
         }

         boolean copyValues = (this.checkCopy & 2) != 0;
         boolean copyFormats = (this.checkCopy & 4) != 0;
         CopyOptions copyOptions = new CopyOptions(Worksheet.this, srcWs);
         int newChangeCount = Worksheet.this.m_book.m_relatedBooks.getNewChangeCount();
         // Between calc engines the source engine is checked first.
         if (copyFormulas && copyOptions.isCopyBetweenCalcEngines()) {
            srcWs.m_book.getCalcEngine().checkEverything();
         }

         // Example: a one-cell destination at row 10 for a 3-row source becomes rows 10-12, capped
         // at the sheet's last row.
         if (this.destRange.getNrRows() == 1 && this.destRange.getNrCols() == 1 && this.beginIteration) {
            int rows = this.destRange.getRow1() + this.srcRange.getNrRows() - 1;
            if (rows > 1073741823) {
               rows = 1073741823;
            }

            this.destRange.setRow2(rows);
            int cols = this.destRange.getCol1() + this.srcRange.getNrCols() - 1;
            if (cols > 32767) {
               cols = 32767;
            }

            this.destRange.setCol2(cols);
         }

         int destNrRows = this.destRange.getNrRows();
         int destNrCols = this.destRange.getNrCols();
         int srcNrRows = this.srcRange.getNrRows();
         int srcNrCols = this.srcRange.getNrCols();
         Worksheet.this.copySourceRange.copy(this.srcRange);
         Worksheet.this.copyDestRange.copy(this.destRange);

         // Each tile of the destination gets its own clone of every anchor in clearHits, offset
         // from the source corner.
         for (int r = this.destRange.getRow1(); r <= this.destRange.getRow2(); r += this.srcRange.getNrRows()) {
            for (int c = this.destRange.getCol1(); c <= this.destRange.getCol2(); c += this.srcRange.getNrCols()) {
               copyOptions.beginIteration();

               for (CellAnchor h = this.clearHits; h != null; h = h.getNextHit()) {
                  h.cloneAtOffset(copyOptions, r - this.srcRange.getRow1(), c - this.srcRange.getCol1()).insertAnchor(Worksheet.this, false);
               }

               copyOptions.endIteration();
            }
         }

         for (CellAnchor h = this.clearValue; h != null; h = h.getNextHit()) {
            h.cloneAtOffset(copyOptions, this.destRange.getRow1() - this.srcRange.getRow1(), this.destRange.getCol1() - this.srcRange.getCol1()).insertAnchor(Worksheet.this, false);
            h.deleteAnchor(srcWs, false);
         }

         for (CellAnchor h = this.clearAnchorHits; h != null; h = h.getNextHit()) {
            h.deleteAnchor(Worksheet.this, false);
         }

         Worksheet.this.invalidateDrawing();
         Worksheet.this.recalc2();
         Worksheet.this.updateRows(this.destRange.getRow1(), this.destRange.getRow2(), false, true);
         // When heights match, rows past both sheets' last stored rows are empty on both sides and
         // are not walked. Example: source rows 0-9 ending at row 4 onto rows 20-29 ending at row
         // 22 gives min(5, 7) = 5 rows to walk.
         int prevRowsFill = destNrRows;
         int prevColsFill;
         if (destNrRows == srcNrRows) {
            prevColsFill = Math.min(this.srcRange.getRow2() - srcWs.getRow2(), this.destRange.getRow2() - Worksheet.this.getRow2());
            if (prevColsFill > destNrRows) {
               prevRowsFill = 0;
            } else if (prevColsFill > 0) {
               prevRowsFill = destNrRows - prevColsFill;
            }
         }

         if (prevRowsFill > 0) {
            Worksheet.this.ensureRowSizeFlagged(this.destRange.getRow1() + prevRowsFill - 1, true);
         }

         FormulaEngine calcEngine = Worksheet.this.m_book.getCalcEngine();
         // Walk backwards when the destination overlaps the end of the source on the same sheet;
         // ranges side by side are walked forwards, so that an array's first cell comes first.
         boolean overlap = this.srcSheet == Worksheet.this && this.srcRange.intersects(this.destRange);
         // Example: source rows 0-4 pasted at rows 2-6 are walked from last to first, so rows 2-4
         // are read before they are overwritten.
         boolean reverseRows = overlap && this.destRange.getRow1() <= this.srcRange.getRow2() && this.destRange.getRow2() >= this.srcRange.getRow2();
         int startRow = reverseRows ? prevRowsFill - 1 : 0;
         int endRow = reverseRows ? -1 : prevRowsFill;
         byte incrRow = (byte) (reverseRows ? -1 : 1);

         for (int ri = startRow; ri != endRow; ri += incrRow) {
            // ri % srcNrRows repeats the source over a taller destination.
            CellColumn srcRow = srcWs.getRow(this.srcRange.getRow1() + (ri % srcNrRows));
            int dstRowIdx = this.destRange.getRow1() + ri;
            CellColumn dstRow = Worksheet.this.initRow(dstRowIdx);
            int prevColsFill1 = destNrCols;
            int prevRowsFill1;
            if (destNrCols == srcNrCols) {
               // The same trimming as for rows, per row: trailing columns empty on both sides are
               // not walked.
               prevRowsFill1 = Math.min(this.srcRange.getCol2() - ((srcRow == null ? 0 : srcRow.getColCount()) - 1), this.destRange.getCol2() - (dstRow.getColCount() - 1));
               if (prevRowsFill1 > destNrCols) {
                  prevColsFill1 = 0;
               } else if (prevRowsFill1 > 0) {
                  prevColsFill1 = destNrCols - prevRowsFill1;
               }
            }

            if (prevColsFill1 > 0) {
               dstRow.growCells(this.destRange.getCol1() + prevColsFill1 - 1, true);
            }

            boolean reverseCols = overlap && this.destRange.getCol1() <= this.srcRange.getCol2() && this.destRange.getCol2() >= this.srcRange.getCol2();
            int startCol = reverseCols ? prevColsFill1 - 1 : 0;
            int endCol = reverseCols ? -1 : prevColsFill1;
            byte incrCol = (byte) (reverseCols ? -1 : 1);

            for (int ci = startCol; ci != endCol; ci += incrCol) {
               prevRowsFill1 = this.srcRange.getCol1() + (ci % srcNrCols);
               FormattedCell srcCell = srcRow == null ? null : srcRow.getCell(prevRowsFill1);
               int dstColIdx = this.destRange.getCol1() + ci;
               Object dstCell = dstRow.m_cells[dstColIdx];
               CellStyle oldDstFormat = dstCell == null ? Worksheet.this.m_book.getDefaultFormat() : ((FormattedCell) dstCell).getFormat();
               CellStyle newDstFormat = oldDstFormat;
               FontRunList destRunList = null;
               boolean checkLock = this.checkLocked;
               // The new format is the source cell's style, or the source book's default for a
               // missing source cell; text runs come along when values are copied.
               if (copyFormats) {
                  newDstFormat = srcWs.m_book.getDefaultFormat();
                  if (srcCell != null) {
                     newDstFormat = srcCell.getFormat();
                     if (copyValues) {
                        destRunList = srcCell.getTextRuns();
                     }
                  }

                  // A format from another book becomes this book's equal format, once for each
                  // format of the source.
                  if (copyOptions.isCopyBetweenBooks()) {
                     // A format from another book becomes this book's equal format, made once for
                     // each source format.
                     CellStyle dstFormat = (CellStyle) newDstFormat.getDstCopy(copyOptions);
                     if (dstFormat == newDstFormat) {
                        newDstFormat.setDstCopy(dstFormat = CellStyle.copyTo(Worksheet.this.m_book, srcWs.m_book, newDstFormat), copyOptions);
                     }
                     newDstFormat = dstFormat;
                  }

                  if (checkLock) {
                     newDstFormat = Worksheet.this.m_book.m_formats.withLocked(newDstFormat, false);
                  }

                  if (Worksheet.this.copyInProgress && this.checkMove) {
                     newDstFormat = Worksheet.this.m_book.m_formats.intern(newDstFormat);
                  }
               }

               boolean srcFormula = srcCell != null && srcCell.isFormula();
               boolean dstFormula = dstCell != null && ((FormattedCell) dstCell).isFormula();
               boolean srcMatrix = srcCell != null && srcCell.isMatrix();
               boolean dstMatrix = dstCell != null && ((FormattedCell) dstCell).isMatrix();
               pastedAFRange |= dstFormula & copyFormulas;
               // needFormula and needMatrix say what the destination cell must be after the copy:
               // copying formulas takes the source's kind, copying values gives a plain value,
               // otherwise the destination keeps its kind.
               boolean needFormula = copyFormulas ? srcFormula : (copyValues ? false : dstFormula);
               boolean needMatrix = copyFormulas ? false : (copyValues ? false : dstMatrix);
               // Work is done only if something changes: a source formula or matrix, a change of
               // kind, a new style, or a source value.
               if (copyFormulas && srcFormula || copyFormulas && srcMatrix || dstFormula != needFormula || dstMatrix != needMatrix || copyFormats && oldDstFormat != newDstFormat || copyValues && srcCell != null && srcCell.isValue()) {
                  // Same kind: updated in place. Otherwise a new cell of the right kind replaces
                  // it, taking the old destination value when values are not copied.
                  if (dstCell != null && dstFormula == needFormula && dstMatrix == needMatrix) {
                     if (copyFormulas && srcFormula) {
                        ((FormattedCell) dstCell).setFormula(Worksheet.this.formulaForCopy(dstRowIdx, dstColIdx, srcCell, copyOptions));
                     }

                     if (copyFormats) {
                        ((FormattedCell) dstCell).setFormat(newDstFormat);
                     }

                     if (copyValues) {
                        if (srcCell != null) {
                           ((FormattedCell) dstCell).copyValue(srcCell);
                           if (destRunList != null) {
                              ((FormattedCell) dstCell).copyTextRuns(destRunList, copyOptions);
                           }
                        } else {
                           ((FormattedCell) dstCell).clearValue();
                        }
                     }
                  } else {
                     FormattedCell formulaCell;
                     if (needFormula) {
                        formulaCell = calcEngine.getFormulaCell(Worksheet.this, copyFormats ? newDstFormat : oldDstFormat, dstRowIdx, dstColIdx, Worksheet.this.formulaForCopy(dstRowIdx, dstColIdx, srcCell, copyOptions));
                     } else {
                        formulaCell = new FormattedCell(Worksheet.this, copyFormats ? newDstFormat : oldDstFormat);
                     }

                     if (copyValues) {
                        if (srcCell != null) {
                           formulaCell.copyValue(srcCell);
                           if (destRunList != null) {
                              formulaCell.copyTextRuns(destRunList, copyOptions);
                           }
                        }
                     } else if (dstCell != null) {
                        formulaCell.copyValue((CellValue) dstCell);
                     }

                     dstCell = formulaCell;
                     dstRow.m_cells[dstColIdx] = formulaCell;
                  }

                  if (dstCell != null) {
                     ((FormattedCell) dstCell).setLastChangeCount(newChangeCount);
                     // A cell left with no value, not extended and in the default style is
                     // removed.
                     if (!((FormattedCell) dstCell).isValue() && !((FormattedCell) dstCell).isExtendedCell() && ((CellStyle) ((FormattedCell) dstCell).getFormat()) == Worksheet.this.m_book.getDefaultFormat()) {
                        dstRow.m_cells[dstColIdx] = null;
                        Worksheet.this.m_book.m_relatedBooks.clearedCells();
                     }
                  }
               } else if (dstCell != null) {
                  if (srcCell == null) {
                     if (this.checkCopy == 7) {
                        dstRow.m_cells[dstColIdx] = null;
                        Worksheet.this.m_book.m_relatedBooks.clearedCells();
                        continue;
                     }

                     if (copyFormats) {
                        ((FormattedCell) dstCell).setFormat(Worksheet.this.m_book.getDefaultFormat());
                     }
                  }

                  if (copyValues && ((FormattedCell) dstCell).isValue()) {
                     ((FormattedCell) dstCell).clearValue();
                     ((FormattedCell) dstCell).setLastChangeCount(newChangeCount);
                  }

                  boolean newDstCell = !((FormattedCell) dstCell).isValue() && ((CellStyle) ((FormattedCell) dstCell).getFormat()) == Worksheet.this.m_book.getDefaultFormat();
                  if (((FormattedCell) dstCell).isFormula()) {
                     if (copyFormulas) {
                        if (newDstCell) {
                           dstRow.m_cells[dstColIdx] = null;
                           Worksheet.this.m_book.m_relatedBooks.clearedCells();
                           continue;
                        }

                        FormattedCell valueCell = new FormattedCell(Worksheet.this, ((FormattedCell) dstCell).getFormat());
                        valueCell.copyValue((CellValue) dstCell);
                        dstRow.m_cells[dstColIdx] = valueCell;
                        valueCell.setLastChangeCount(newChangeCount);
                     } else {
                        ((FormattedCell) dstCell).setLastChangeCount(newChangeCount);
                     }
                  } else if (((FormattedCell) dstCell).isMatrix()) {
                     if (copyFormulas) {
                        if (newDstCell) {
                           dstRow.m_cells[dstColIdx] = null;
                           Worksheet.this.m_book.m_relatedBooks.clearedCells();
                           continue;
                        }

                        FormattedCell valueCell = new FormattedCell(Worksheet.this, ((FormattedCell) dstCell).getFormat());
                        valueCell.copyValue((CellValue) dstCell);
                        dstRow.m_cells[dstColIdx] = valueCell;
                        valueCell.setLastChangeCount(newChangeCount);
                     } else {
                        ((FormattedCell) dstCell).setLastChangeCount(newChangeCount);
                     }
                  } else if (newDstCell) {
                     dstRow.m_cells[dstColIdx] = null;
                     Worksheet.this.m_book.m_relatedBooks.clearedCells();
                  }
               }

               // The followed state of a hyperlink cell comes along only on a full copy.
               if (copyFormulas && copyValues && copyFormats && srcCell != null && srcCell.isHyperlinkFollowed() && dstCell != null) {
                  ((FormattedCell) dstCell).setHyperlinkFollowed(true);
               }
            }

            Worksheet.this.m_rows.shrink(dstRowIdx);
         }

         Worksheet.this.shrink();
         int copyRowCol = 0;
         // Whole rows copied onto whole rows also copy row styles (with formats) and row texts
         // (with values); columns likewise. Both together also copy the top-left text.
         if (this.srcRange.isWholeRows() && this.destRange.isWholeRows()) {
            if (copyFormats) {
               Worksheet.this.m_rowInfo.copyRange(this.destRange.getRow1(), this.destRange.getNrRows(), this.srcRange.getRow1(), this.srcRange.getNrRows(), srcWs.m_rowInfo, this.checkLocked, copyOptions);
            }

            if (copyValues) {
               Worksheet.this.rowTexts.copyRange(this.destRange.getRow1(), this.destRange.getRow2(), srcWs.rowTexts, this.srcRange.getRow1(), this.srcRange.getNrRows());
            }

            ++copyRowCol;
         }

         if (this.srcRange.isWholeCols() && this.destRange.isWholeCols()) {
            if (copyFormats) {
               Worksheet.this.m_colInfo.copyRange(this.destRange.getCol1(), this.destRange.getNrCols(), this.srcRange.getCol1(), this.srcRange.getNrCols(), srcWs.m_colInfo, this.checkLocked, copyOptions);
            }

            if (copyValues) {
               Worksheet.this.colGroups.copyRange(this.destRange.getCol1(), this.destRange.getCol2(), srcWs.colGroups, this.srcRange.getCol1(), this.srcRange.getNrCols());
            }

            ++copyRowCol;
         }

         if (copyRowCol != 0) {
            Worksheet.this.invalidateAll(false, true);
            if (copyValues && copyRowCol == 2) {
               Worksheet.this.setTopLeftText(srcWs.getTopLeftText());
            }
         }

         boolean bNotified = true;
         // Anchors queued for fragmenting are split once cells are in place.
         this.checkPartialChange.finishFragments();
         if (!bNotified) {
            Worksheet.this.m_book.notifyCopyDone();
         }

         Worksheet.this.recalc2();
         // Formulas were pasted over formula cells, so the book is told formulas were replaced.
         if (pastedAFRange) {
            Worksheet.this.m_book.notifyFormulasReplaced();
         }
      }

      void releaseHits() {
         // Releases the three chains and drops the params.
         AnchorSet.clearAnchorHits(this.clearAnchorHits);
         AnchorSet.clearAnchorHits(this.clearHits);
         AnchorSet.clearAnchorHits(this.clearValue);
         this.clearedCells = null;
      }

      _CopyRange(CellRange3 destRange, Worksheet2 srcSheet, CellRange3 srcRange, Worksheet2 dstSheet, short idx, boolean bCheckAll, short checkCopy, boolean checkDie, boolean checkLocked, boolean checkMove) throws ProtectionErrors, ErrorTypes, CopyException {
         this.destRange = new CellRange2(destRange);
         this.srcSheet = srcSheet;
         this.srcRange = srcRange;
         this.dstSheet = dstSheet;
         this.copyFlags = idx;
         this.beginIteration = bCheckAll;
         this.checkCopy = checkCopy;
         this.checkDie = checkDie;
         this.checkLocked = checkLocked;
         this.checkMove = checkMove;
         // A formats-only copy adds 16384 to the lock mask.
         if (this.checkCopy == 4) {
            this.copyFlags |= 16384;
         }

         this.checkOverlap();
         // The destination is checked with idx as the lock mask.
         Worksheet.this.checkLocked(destRange.getRow1(), destRange.getCol1(), destRange.getRow2(), destRange.getCol2(), idx);
         Worksheet srcWs = (Worksheet) srcSheet;
         short dieWith = 0;
         // dieWith gathers what the destination loses: 1 for formats, and 2 and 4 for formulas or
         // values.
         if ((this.checkCopy & 4) != 0) {
            dieWith = (short) (dieWith | 1);
            if (srcRange.isSingleCell()) {
               FormattedCell desctl = Worksheet.this.getCell(destRange.getRow1(), destRange.getCol1());
               FormattedCell destbr = Worksheet.this.getCell(destRange.getRow2(), destRange.getCol2());
               if (desctl != null && destbr != null && desctl.m_format.m_bMergeCells && destbr.m_format.m_bMergeCells) {
                  SpatialIndex.Iterator iter = Worksheet.this.getMergedCellsIterator(destRange.getRow1(), destRange.getCol1(), destRange.getRow2(), destRange.getCol2());
                  RangeAnchor anchor = iter.next() ? (RangeAnchor) iter.get() : null;
                  // A single cell pasted onto exactly one merged area keeps the destination formats.
                  if (anchor != null && anchor.equals(destRange)) {
                     this.checkCopy = (short) (this.checkCopy & -5);
                     dieWith = (short) (dieWith & -2);
                  }

                  iter.release();
               }
            }
         }

         if ((this.checkCopy & 3) != 0) {
            dieWith = (short) (dieWith | 2 | 4);
         }

         // With checkLocked set no anchors are gathered.
         if (!this.checkLocked) {
            this.clearedCells = CellAnchor.Params.getCopyParams(this.checkCopy, srcWs, srcRange.getRow1(), srcRange.getCol1(), srcRange.getRow2(), srcRange.getCol2(), Worksheet.this, destRange.getRow1(), destRange.getCol1(), this.checkDie);

            // The hit lists are rebuilt from scratch on each pass. Passes repeat while
            // startFragments reports that anchors were split.
            do {
               this.clearHitLists();
               SpatialIndex.Iterator prop = Worksheet.this.m_anchors.getIterator(null, srcRange, destRange);
               // Same sheet: each anchor touching either range is sorted. One wholly in the source
               // that copies with cells goes to clearHits, or to clearValue if it also dies wholly
               // inside the destination; one only dying there goes to clearAnchorHits. Protected
               // anchors are only checked for partial change.
               if (srcWs == Worksheet.this) {
                  while (prop.next()) {
                     CellAnchor panchor = (CellAnchor) prop.get();
                     boolean pastePartial = false;
                     boolean hitSrc = panchor.isContainedBy(srcRange.getRow1(), srcRange.getCol1(), srcRange.getRow2(), srcRange.getCol2());
                     boolean hitDst = panchor.isContainedBy(destRange.getRow1(), destRange.getCol1(), destRange.getRow2(), destRange.getCol2());
                     if (!hitSrc && panchor.intersects(srcRange.getRow1(), srcRange.getCol1(), srcRange.getRow2(), srcRange.getCol2()) || !hitDst && panchor.intersects(destRange.getRow1(), destRange.getCol1(), destRange.getRow2(), destRange.getCol2())) {
                        pastePartial = true;
                     }
                     if (pastePartial) {
                        this.notePartialChange(panchor);
                     }
                     if (!panchor.isProtected()) {
                        boolean bResult = hitSrc && panchor.copiesWithCells(this.checkCopy);
                        boolean bDestResult = panchor.diesWithCells(dieWith) && hitDst;
                        if (bResult) {
                           panchor.checkCopy(this.clearedCells);
                           if (bDestResult) {
                              panchor.checkDie(this.clearedCells);
                              panchor.setNextHit(this.clearValue);
                              this.clearValue = panchor;
                           } else {
                              panchor.setNextHit(this.clearHits);
                              this.clearHits = panchor;
                           }
                        } else if (bDestResult) {
                           panchor.checkDie(this.clearedCells);
                           panchor.setNextHit(this.clearAnchorHits);
                           this.clearAnchorHits = panchor;
                        }
                     }
                  }
                  prop.release();
               }

               // From another sheet: the same-sheet pass above has listed the anchors of both ranges.
               prop = srcWs.m_anchors.getIterator(null, srcRange);

               // Another sheet: source anchors wholly inside are copied if they copy with cells,
               // and partly inside ones must accept a partial change.
               while (srcWs != Worksheet.this && prop.next()) {
                  CellAnchor panchor = (CellAnchor) prop.get();
                  if (panchor.isContainedBy(srcRange.getRow1(), srcRange.getCol1(), srcRange.getRow2(), srcRange.getCol2())) {
                     if (!panchor.isProtected() && panchor.copiesWithCells(this.checkCopy) && (!this.checkDie || panchor.movesWithCells())) {
                        panchor.checkCopy(this.clearedCells);
                        if (this.checkDie) {
                           panchor.checkMove(this.clearedCells);
                        }

                        panchor.setNextHit(this.clearHits);
                        this.clearHits = panchor;
                     }
                     continue;
                  }

                  this.notePartialChange(panchor);
               }

               prop.release();
               prop = Worksheet.this.m_anchors.getIterator(null, destRange);

               // Destination anchors wholly inside that die with the cells are removed later; the
               // others must accept a partial change.
               while (srcWs != Worksheet.this && prop.next()) {
                  CellAnchor panchor = (CellAnchor) prop.get();
                  if (!panchor.isProtected() && panchor.isContainedBy(destRange.getRow1(), destRange.getCol1(), destRange.getRow2(), destRange.getCol2())) {
                     if (panchor.diesWithCells(dieWith)) {
                        panchor.checkDie(this.clearedCells);
                        panchor.setNextHit(this.clearAnchorHits);
                        this.clearAnchorHits = panchor;
                     }
                  } else if (!this.checkEverything) {
                     this.notePartialChange(panchor);
                  }
               }

               prop.release();
            } while (this.checkPartialChange.startFragments(srcRange, destRange));
            // Each anchor went to the head of its list: the copies are made in the walk's order,
            // the order in which the shapes were drawn or read (back to front).
            this.clearHits = inWalkOrder(this.clearHits, srcWs);
            this.clearValue = inWalkOrder(this.clearValue, srcWs);
         }
         // The hit lists stay linked for applyCopy; cleanupCopyRange releases them.
      }

      private CellAnchor inWalkOrder(CellAnchor hits, Worksheet sheet) {
         CellAnchor walked = null;
         // The chain is reversed first, as each anchor was pushed at its head.
         while (hits != null) {
            CellAnchor next = hits.getNextHit();
            hits.setNextHit(walked);
            walked = hits;
            hits = next;
         }
         // The index keeps the order in which anchors were put in it, and a move puts its anchors
         // back in reverse: the shapes go ahead of the others in the walk's order, the last first.
         for (int i = sheet.m_shapes.getSize(); --i >= 0;) {
            ShapeImpl shape = sheet.getShape(i);
            for (CellAnchor h = walked, prev = null; shape != null && h != null; prev = h, h = h.getNextHit()) {
               if (h == ((ShapeAnchor) shape.m_cd).getAnchor() && prev != null) {
                  prev.setNextHit(h.getNextHit());
                  h.setNextHit(walked);
                  walked = h;
                  break;
               }
            }
         }
         return walked;
      }

   }



    /**
     * One shift of a block by addSize rows or appendsByDefault columns: the constructor sorts the
     * anchors around the block into chains, applyMove moves cells, fixes formula references and
     * applies each chain's treatment, and releaseHits frees the chains.
     */
    private class _Move
    {
        /**
         * Rows to shift by.
         */
        private int addSize;
        private boolean checkMove;
        private boolean checkDie;
        private boolean checkReplicate;
        private int fromRow;
        private int toRow;
        private int fromCol;
        private int toCol;
        /**
         * Columns to shift by.
         */
        private int appendsByDefault;
        /**
         * True when both offsets are 0; nothing is done then.
         */
        private boolean finished;
        private boolean checkPartialChange;
        /**
         * Flags; bits 0x10 and 0x20 become the rows and cols switches for anchors at the block's
         * edge.
         */
        private int checkShear;

        /**
         * Anchors that size with cells: cropped at the new start and grown on the moved axis.
         */
        private CellAnchor constrain;
        /**
         * Anchors floating over cells, fixed up by position.
         */
        private CellAnchor cropLeft;
        /**
         * Params every anchor check in the constructor receives.
         */
        private CellAnchor.Params cropRight;
        private final CellAnchor.Fragmenter cropTop;
        /**
         * Anchors offset with the block and cropped at the new start.
         */
        private CellAnchor cropBottom;
        /**
         * Anchors moved by the offset.
         */
        private CellAnchor checkSize;
        /**
         * Moving anchors cropped at the new start and fixed up if floating.
         */
        private CellAnchor copyRange;
        /**
         * Anchors that grow with the shift or are cropped before the new start.
         */
        private CellAnchor clear;
        /**
         * One-line anchors before the block, replicated into each new line.
         */
        private CellAnchor clearAnchorHits;
        /**
         * One-line anchors at the block's start: moved, with copies filling the new lines behind
         * them.
         */
        private CellAnchor clearHits;
        /**
         * Anchors deleted by the move.
         */
        private CellAnchor clearedCells;

        _Move(int r1, int c1, int r2, int c2, int addSize, int appendsByDefault, boolean checkDie, boolean checkMove, boolean checkPartialChange, boolean checkReplicate, int checkShear) throws ErrorTypes
        {
            this.cropTop = new Fragmenter();

            // Zero offsets finish at once and applyMove returns early.
            finished = ((addSize == 0) && (appendsByDefault == 0));

            if (finished) return;

            fromRow = r1;
            fromCol = c1;
            toRow = r2;
            toCol = c2;
            this.addSize = addSize;
            this.appendsByDefault = appendsByDefault;
            this.checkDie = checkDie;
            this.checkMove = checkMove;
            this.checkPartialChange = checkPartialChange;
            this.checkReplicate = checkReplicate;
            this.checkShear = checkShear;
            boolean handled = false;
            // rows and cols are the checkShear bits. insert is true when columns shift, and the
            // tests below switch between column and row coordinates on it.
            boolean rows = (0 != (checkShear & 0x10));
            boolean cols = (0 != (checkShear & 0x20));
            boolean insert = appendsByDefault != 0;

            // clamp to the sheet's limits
            if (r1 < 0)				r1 = 0;
            if (r2 > 1073741823)	r2 = 1073741823;
            if (c1 < 0)				c1 = 0;
            if (c2 > 32767)			c2 = 32767;

            // If clamping leaves an empty range, no anchor is scanned and the hits are released
            // at once.
            if (r1 <= r2 && c1 <= c2)
            {
                // range1 is the block and range2 where it lands.
                int fromRow2 = r1 + addSize;
                int toRow2 = r2 + addSize;
                int fromCol2 = c1 + appendsByDefault;
                int toCol2 = c2 + appendsByDefault;

                CellRange2 range1 = new CellRange2(r1, c1, r2, c2);
                CellRange2 range2 = new CellRange2(fromRow2, fromCol2, toRow2, toCol2);

                cropRight = CellAnchor.Params.getMoveParams(Worksheet.this, r1, c1, r2, c2, Worksheet.this, fromRow2, fromCol2, checkDie, checkMove);

                // runs again while the fragmenter splits anchors
                do
                {
                    clearAllHits();

                    SpatialIndex.Iterator it = Worksheet.this.m_anchors.getIterator(null, range1, range2);
                    while (it.next())
                    {
                        CellAnchor anchor = (CellAnchor)it.get();

                        boolean ok1 = anchor.isContainedBy(r1, c1, r2, c2);
                        boolean ok2 = anchor.isContainedBy(fromRow2, fromCol2, toRow2, toCol2);

                        // checkDie path: anchors outside both ranges that start at or after the
                        // block's start get a shear check; ones beside the block within its span
                        // are sized, fragmented or detached; anchors inside the area from the
                        // block's start to the sheet's end are replicated, sized, moved or left
                        // floating.
                        if (checkDie)
                        {
                            if (!ok1 && !ok2)	// outside range
                            {
                                if (insert ? (anchor.getCol1() >= c1) : (anchor.getRow1() >= r1))
                                {
                                    applyShearCheck(anchor);
                                }
                                else
                                {
                                    if (insert ? (anchor.getCol1() < c1 && anchor.getRow1() >= r1 && anchor.getRow2() <= r2) : (anchor.getRow1() < r1 && anchor.getCol1() >= c1 && anchor.getCol2() <= c2))
                                    {
                                        if (anchor.sizesWithCells(insert))
                                        {
                                            if (anchor.fragmentOnPartialChange()) // fragment
                                            {
                                                cropTop.addAnchor(anchor);
                                            }
                                            else
                                            {
                                                anchor.checkSize(cropRight);
                                                anchor.setNextHit(clear);
                                                clear = anchor;
                                            }
                                        }
                                        else // detach
                                        {
                                            applyPartialChangeCheck(anchor);
                                            if (anchor.floatsOverCells())
                                            {
                                                anchor.setNextHit(cropLeft);
                                                cropLeft = anchor;
                                            }
                                        }
                                    }
                                    else applyPartialChangeCheck(anchor);
                                }
                            }
                            else if (anchor.isContainedBy(r1, c1, insert ? toRow2 : 1073741823, insert ? 32767 : toCol2))
                            {
                                boolean fixAppend = !cols && anchor.prependsByDefault(insert);
                                boolean sheared = (rows || fixAppend);

                                if ((insert ? (anchor.getCol1() == c1) : (anchor.getRow1() == r1)) && sheared && anchor.replicatesWithCells(columnAxis())) // duplicate
                                {
                                    anchor.checkReplicate(cropRight);
                                    anchor.setNextHit(clearHits);
                                    clearHits = anchor;
                                }
                                else if ((insert ? (anchor.getCol1() == c1) : (anchor.getRow1() == r1)) && sheared && anchor.sizesWithPrepend(insert)) // size
                                {
                                    anchor.checkSize(cropRight);
                                    anchor.setNextHit(clear);
                                    clear = anchor;
                                }
                                else if (anchor.movesWithCells()) // move
                                {
                                    anchor.checkMove(cropRight);
                                    anchor.setNextHit(checkSize);
                                    checkSize = anchor;
                                }
                                else if (anchor.floatsOverCells()) // floats
                                {
                                    anchor.setNextHit(cropLeft);
                                    cropLeft = anchor;
                                }
                            }

                            // a moved or sized shape must not be pushed off the sheet
                            if ((checkSize == anchor) || (clear == anchor))
                            {
                                // Example: shifting rows by 3 throws for a moved or sized anchor
                                // ending after row 1073741820.
                                if (insert ? ((32767 - appendsByDefault) < anchor.getCol2()) : ((1073741823 - addSize) < anchor.getRow2()))
                                {
                                    throw new ErrorTypes(ErrorTypes.eInsertShiftOffWorkbook);
                                }
                            }
                        }
                        else if (checkMove)
                        {
                            // checkMove path: anchors wholly in the block move; anchors reaching
                            // into the landing area are constrained, moved or left floating;
                            // anchors on lost cells are replicated, deleted, resized or moved.
                            if (!ok1 && !ok2) // outside range
                            {
                                if (insert ? (anchor.getCol1() >= fromCol2) : (anchor.getRow1() >= fromRow2))
                                {
                                    applyShearCheck(anchor);
                                }
                                else
                                {
                                    if (insert ? (anchor.getCol1() < fromCol2 && anchor.getRow1() >= fromRow2 && anchor.getRow2() <= toRow2) : (anchor.getRow1() < fromRow2 && anchor.getCol1() >= fromCol2 && anchor.getCol2() <= toCol2))
                                    {
                                        if (anchor.sizesWithCells(insert))
                                        {
                                            anchor.checkSize(cropRight);
                                            anchor.setNextHit(clear);
                                            clear = anchor;
                                        }
                                        else // detach
                                        {
                                            applyPartialChangeCheck(anchor);

                                            if (anchor.floatsOverCells())
                                            {
                                                anchor.setNextHit(cropLeft);
                                                cropLeft = anchor;
                                            }
                                        }
                                    }
                                    else applyPartialChangeCheck(anchor);
                                }
                            }
                            else if (ok1)
                            {
                                if (anchor.movesWithCells()) // move
                                {
                                    anchor.checkMove(cropRight);
                                    anchor.setNextHit(checkSize);
                                    checkSize = anchor;
                                }
                                else if (anchor.floatsOverCells()) // floats
                                {
                                    anchor.setNextHit(cropLeft);
                                    cropLeft = anchor;
                                }
                            }
                            else if (insert ? (anchor.getCol2() >= c1) : (anchor.getRow2() >= r1))
                            {
                                if (anchor.sizesWithCells(insert))
                                {
                                    anchor.checkSize(cropRight);
                                    anchor.checkMove(cropRight);
                                    anchor.setNextHit(constrain);
                                    constrain = anchor;
                                }
                                else if (!anchor.floatsOverCells())
                                {
                                    applyPartialChangeCheck(anchor);
                                }
                                else if (anchor.movesWithCells())
                                {
                                    anchor.checkMove(cropRight);
                                    anchor.setNextHit(copyRange);
                                    copyRange = anchor;
                                }
                                else
                                {
                                    anchor.setNextHit(cropLeft);
                                    cropLeft = anchor;
                                }
                            }
                            // on lost cells.
                            else
                            {
                                if (anchor.replicatesWithCells(columnAxis()))
                                {
                                    anchor.checkDie(cropRight);
                                    anchor.setNextHit(clearedCells);
                                    clearedCells = anchor;
                                }
                                else if (anchor.diesWithCells((short)7))
                                {
                                    anchor.checkDie(cropRight);
                                    anchor.setNextHit(clearedCells);
                                    clearedCells = anchor;
                                }
                                else
                                {
                                    if (anchor.sizesWithCells(insert))
                                    {
                                        anchor.checkMove(cropRight);
                                        anchor.checkSize(cropRight);
                                        anchor.setNextHit(cropBottom);
                                        cropBottom = anchor;
                                    }
                                    else if (anchor.movesWithCells())
                                    {
                                        anchor.checkMove(cropRight);
                                        anchor.setNextHit(copyRange);
                                        copyRange = anchor;
                                    }
                                    else if (anchor.floatsOverCells())
                                    {
                                        anchor.setNextHit(cropLeft);
                                        cropLeft = anchor;
                                    }
                                }
                            }
                        }
                        else if (ok1)
                        {
                            // Neither flag: only anchors wholly in the block move and those wholly
                            // in the landing area die; protected ones are skipped.
                            if (!anchor.isProtected() && anchor.movesWithCells())
                            {
                                anchor.checkMove(cropRight);
                                anchor.setNextHit(checkSize);
                                checkSize = anchor;
                            }
                        }
                        else if (ok2)
                        {
                            if (!anchor.isProtected() && anchor.diesWithCells((short)7))
                            {
                                anchor.checkDie(cropRight);
                                anchor.setNextHit(clearedCells);
                                clearedCells = anchor;
                            }
                        }
                        else applyPartialChangeCheck(anchor);
                    }
                    it.release();

                    if (checkDie)
                    {
                        // anchors ending just before the insertion point
                        SpatialIndex.Iterator edgeIt = insert ? Worksheet.this.m_anchors.getIterator(null, r1, c1 - 1, r2, c1 - 1)
                                : Worksheet.this.m_anchors.getIterator(null, r1 - 1, c1, r1 - 1, c2);
                        while (edgeIt.next())
                        {
                            CellAnchor anchor = (CellAnchor)edgeIt.get();
                            // Only anchors wholly before the block on its lines count; they are
                            // replicated into the new lines or sized to append, depending on cols
                            // and the anchor's appendsByDefault.
                            if (insert ? anchor.isContainedBy(r1, 0, r2, c1 - 1) : anchor.isContainedBy(0, c1, r1 - 1, c2))
                            {
                                boolean appends = !rows && anchor.appendsByDefault(insert);
                                if (!cols && !appends)
                                {
                                    continue;
                                }
                                if (anchor.replicatesWithCells(columnAxis()))
                                {
                                    anchor.checkReplicate(cropRight);
                                    anchor.setNextHit(clearAnchorHits);
                                    clearAnchorHits = anchor;
                                    continue;
                                }
                                if (anchor.sizesWithAppend(insert))
                                {
                                    anchor.checkSize(cropRight);
                                    anchor.setNextHit(clear);
                                    clear = anchor;
                                }
                            }
                        }
                        edgeIt.release();
                    }
                }
                while (this.cropTop.startFragments(range1, range2));

                handled = true;
            }

            // A range emptied by clamping releases the hits at once.
            if (!handled)
            {
                releaseHits();
            }
        }

        // Rows move when addSize is set and columns when appendsByDefault is set; exactly one of
        // them may be nonzero, and only inserts and moves have an axis.
        private RowColAxis columnAxis()
        {
            if (!checkDie && !checkMove)
            {
                throw new AssertionError();
            }
            else if ((addSize != 0) == (appendsByDefault != 0))
            {
                throw new AssertionError();
            }
            return addSize == 0 ? RowColAxis.COLUMNS : RowColAxis.ROWS;
        }

        void releaseHits()
        {
            AnchorSet.clearAnchorHits(checkSize);
            AnchorSet.clearAnchorHits(clear);
            AnchorSet.clearAnchorHits(clearAnchorHits);
            AnchorSet.clearAnchorHits(clearHits);
            AnchorSet.clearAnchorHits(clearedCells);
            AnchorSet.clearAnchorHits(constrain);
            AnchorSet.clearAnchorHits(copyRange);
            AnchorSet.clearAnchorHits(cropBottom);
            AnchorSet.clearAnchorHits(cropLeft);
            cropRight = null;
        }

        private void applyShearCheck(CellAnchor anchor) throws ErrorTypes
        {
            // A shear check may also queue the anchor for fragmenting.
            anchor.checkShear(cropRight);
            if (anchor.fragmentOnPartialChange())
            {
                cropTop.addAnchor(anchor);
            }
        }

        private void applyPartialChangeCheck(CellAnchor anchor) throws ErrorTypes
        {
            anchor.checkPartialChange(cropRight);
            if (anchor.fragmentOnPartialChange())
            {
                cropTop.addAnchor(anchor);
            }
        }

        private void clearAllHits()
        {
            if (checkSize != null)
            {
                checkSize.clearHits();
                checkSize = null;
            }
            if (clear != null)
            {
                clear.clearHits();
                clear = null;
            }
            if (clearAnchorHits != null)
            {
                clearAnchorHits.clearHits();
                clearAnchorHits = null;
            }
            if (clearHits != null)
            {
                clearHits.clearHits();
                clearHits = null;
            }
            if (clearedCells != null)
            {
                clearedCells.clearHits();
                clearedCells = null;
            }
            if (constrain != null)
            {
                constrain.clearHits();
                constrain = null;
            }
            if (copyRange != null)
            {
                copyRange.clearHits();
                copyRange = null;
            }
            if (cropBottom != null)
            {
                cropBottom.clearHits();
                cropBottom = null;
            }
            if (cropLeft != null)
            {
                cropLeft.clearHits();
                cropLeft = null;
            }
        }

        void applyMove()
            throws ProtectionErrors, ErrorTypes, SheetErrors
        {
            // Zero offsets and empty blocks do nothing, not even release the hits.
            if (finished)
            {
                return;
            }
            if (fromRow > toRow || fromCol > toCol)
            {
                return;
            }
            boolean rowsMoved = (addSize != 0);
            boolean colsMoved = (appendsByDefault != 0);

            int newFromRow = fromRow + addSize;
            int newToRow = toRow + addSize;
            int newFromCol = fromCol + appendsByDefault;
            int newToCol = toCol + appendsByDefault;

            // Clamps to rows 0..1073741823 and columns 0..32767. fromCol is never negative after
            // this, which the lastCol = -1 test below relies on.
            if (fromRow < 0) fromRow = 0;
            if (toRow > 1073741823) toRow = 1073741823;

            if (fromCol < 0) fromCol = 0;
            if (toCol > 32767) toCol = 32767;

            CellRange2 sourceRange = null;
            CellRange2 shifted = null;
            int rowCount;
            boolean shiftWholeColumns;
            boolean shiftWholeRows;
            int rowStep;
            int colStep;

            rowStep = 1;
            colStep = 1;

            sourceRange = new CellRange2(fromRow, fromCol, toRow, toCol);
            shifted = new CellRange2(newFromRow, newFromCol, newToRow, newToCol);

            rowCount = Worksheet.this.getRowCount();
            // Whole columns shift when all rows are in the block and columns move; whole rows
            // likewise.
            shiftWholeColumns = (fromRow == 0 && toRow == 1073741823 && appendsByDefault != 0);
            shiftWholeRows = (fromCol == 0 && toCol == 32767 && addSize != 0);
            try
            {
                // Anchors are prepared for fixup before any cell moves, at the line where the
                // change starts.
                for (CellAnchor anchor = cropLeft; anchor != null; anchor = anchor.getNextHit())
                {
                    anchor.prepareForFixup(rowsMoved, colsMoved, addSize >= 0
                        ? fromRow
                        : fromRow + addSize, appendsByDefault >= 0
                        ? fromCol
                        : fromCol + appendsByDefault);
                }
                for (CellAnchor anchor = copyRange; anchor != null; anchor = anchor.getNextHit())
                {
                    if (anchor.floatsOverCells())
                    {
                        anchor.prepareForFixup(rowsMoved, colsMoved, fromRow
                            + addSize, fromCol + appendsByDefault);
                    }
                }
                for (CellAnchor anchor = checkSize; anchor != null; anchor = anchor.getNextHit())
                {
                    if (anchor.floatsOverCells())
                    {
                        if ((rowsMoved && !anchor.sizesWithCells(false))
                            || (colsMoved && !anchor.sizesWithCells(true)))
                        {
                            anchor.prepareForFixup(rowsMoved, colsMoved, fromRow, fromCol);
                        }
                    }
                }
                // clear the cells the moved block lands on outside its old area
                CellRange2[] parts = shifted.subtract(sourceRange);
                for (int i = 0; i < parts.length; i++)
                {
                    CellRange2 r = parts[i];
                    Worksheet.this.clearRange(r.getRow1(), r.getCol1(), r.getRow2(), r
                        .getCol2(), r.isWholeRows(), (short)6,
                        (short)7, false, false, true, false);
                }
                // the references of the book's formulas follow the cells before they move
                Worksheet.this.m_book.getCalcEngine().fixup(Worksheet.this.m_book, sheetIndex, fromRow, fromCol, toRow, toCol, 0,
                    Worksheet.this.m_book, sheetIndex, newFromRow, newFromCol, newToRow, newToCol, appendsByDefault, addSize);

                // Rows past the sheet's last row hold no cells and are not walked.
                if (sourceRange.getRow2() >= rowCount)
                {
                    sourceRange.setRow2(rowCount - 1);
                }
                if (sourceRange.getRow2() >= sourceRange.getRow1())
                {
                    Worksheet.this.ensureRowSize(sourceRange.getRow2() + addSize);

                    // walk backwards when moving forward so no cell is overwritten before it is moved
                    if (appendsByDefault > 0)
                    {
                        sourceRange.swapCols();
                        colStep = -1;
                    }
                    if (addSize > 0)
                    {
                        sourceRange.swapRows();
                        rowStep = -1;
                    }
                    CellColumn row;
                    int w;
                    // Ends only when size equals sourceRange.getRow2(). The step of +1 or -1 matches the
                    // swap, so that row is always reached.
                    for (int size = sourceRange.getRow1();; size += rowStep)
                    {
                        CellColumn current = Worksheet.this.getRow(size);
                        // Whole rows move their CellColumn objects instead of single cells.
                        if (shiftWholeRows)
                        {
                            Worksheet.this.setRow(size, null);
                            Worksheet.this.setRow(size + addSize, current);
                        }
                        else
                        {
                            // Column-only shift: each row moves its cells within itself.
                            if (addSize == 0)
                            {
                                if (current != null)
                                {
                                    current.move(fromCol, fromCol + appendsByDefault, toCol
                                        - fromCol + 1);
                                    current.shrink();
                                }
                            }
                            else
                            {
                                // lastCol is the last column to move, capped at the row's last cell. It
                                // stays -1 for a missing row, which sends that row to the clearing
                                // branch.
                                int lastCol = -1;
                                if (current != null)
                                {
                                    if ((lastCol = toCol) > current.getCell2())
                                    {
                                        lastCol = current.getCell2();
                                    }
                                }
                                if (lastCol >= fromCol)
                                {
                                    CellColumn target = Worksheet.this.initRow(size + addSize);
                                    target.growCells(lastCol + appendsByDefault);
                                    int from = sourceRange.getCol1(), to = sourceRange.getCol2();
                                    for (;; from += colStep)
                                    {
                                        w = from;
                                        FormattedCell cell = current.getCell(w);
                                        if (cell != null)
                                        {
                                            current.setCell(w, null);
                                            target.setCell(w + appendsByDefault, cell);
                                        }
                                        else
                                        {
                                            target.clear(w + appendsByDefault);
                                        }
                                        if (w == to)
                                        {
                                            break;
                                        }
                                    }
                                }
                                else
                                {
                                    row = Worksheet.this.getRow(size + addSize);
                                    if (row != null)
                                    {
                                        row.clear(fromCol + appendsByDefault, toCol
                                            - fromCol + 1);
                                    }
                                }
                                Worksheet.this.m_rows.shrink(size);
                                Worksheet.this.m_rows.shrink(size + addSize);
                            }
                        }
                        if (size == sourceRange.getRow2())
                        {
                            break;
                        }
                    }
                    Worksheet.this.shrink();
                }
                // Row texts and sizes follow whole rows; column texts and sizes follow whole
                // columns.
                if (shiftWholeRows)
                {
                    Worksheet.this.rowTexts.move(fromRow, fromRow + addSize, toRow
                        - fromRow + 1);
                    Worksheet.this.rowTexts.shrink();
                    Worksheet.this.m_rowInfo.setRangeSize(fromRow + addSize, fromRow,
                        toRow - fromRow + 1);
                }
                if (shiftWholeColumns)
                {
                    Worksheet.this.colGroups.move(fromCol, fromCol + appendsByDefault,
                        toCol - fromCol + 1);
                    Worksheet.this.colGroups.shrink();
                    Worksheet.this.m_colInfo.setRangeSize(fromCol
                        + appendsByDefault, fromCol, toCol - fromCol + 1);
                }
                sourceRange.set(fromRow, fromCol, toRow, toCol);
                if (!checkDie)
                {
                    if (!checkMove && Worksheet.this.copyInProgress && checkReplicate)
                    {
                        CellRange2[] vacated = sourceRange.subtract(shifted);
                        for (int i = 0; i < vacated.length; i++)
                        {
                            CellRange2 r = vacated[i];
                            Worksheet.this.clearRange(r.getRow1(), r.getCol1(), r
                                .getRow2(), r.getCol2(), r.isWholeRows(), (short)0,
                                (short)7, true, false, true,
                                false);
                        }
                    }
                }
                else
                {
                    // copy the formats of the row or column before the insertion into the new cells
                    boolean need = false;
                    CellRange2 insertedRange = new CellRange2(fromRow, fromCol, toRow, toCol);
                    CellRange2 edgeRange = new CellRange2(insertedRange);
                    // Example: inserting 2 rows at row 5 copies the formats of row 4 into rows
                    // 5-6; an insert at row 0 copies nothing. The copy runs with checkLocked set,
                    // so no anchors are copied.
                    if (addSize != 0)
                    {
                        if (fromRow != 0)
                        {
                            edgeRange.setRows(fromRow - 1, fromRow - 1);
                            insertedRange.setRow2(fromRow + addSize - 1);
                            need = true;
                        }
                    }
                    else if (fromCol != 0)
                    {
                        edgeRange.setCols(fromCol - 1, fromCol - 1);
                        insertedRange.setCol2(fromCol + appendsByDefault - 1);
                        need = true;
                    }
                    if (need)
                    {
                        try
                        {
                            Worksheet.this.copyRange(insertedRange, Worksheet.this, edgeRange, null,
                                (short)0, false, (short)4, false, true);
                        }
                        catch (CopyException ce)
                        {
                            // A copy failure is reported as a SheetDeleteException.
                            throw new SheetDeleteException(ce);
                        }
                        new BorderFormatter(Worksheet.this, insertedRange, addSize != 0)
                            .apply(false);
                    }
                }
                // Each chain then gets its treatment; an anchor is taken out of the index while
                // its position changes.
                for (CellAnchor anchor = checkSize; anchor != null; anchor = anchor.getNextHit())
                {
                    anchor.deleteAnchor(Worksheet.this, true);
                    anchor.offset(addSize, appendsByDefault);
                    if (anchor.floatsOverCells())
                    {
                        if ((rowsMoved && !anchor.sizesWithCells(false))
                            || (colsMoved && !anchor.sizesWithCells(true)))
                        {
                            anchor.fixup(rowsMoved, colsMoved, newFromRow, newFromCol);
                        }
                    }
                    anchor.insertAnchor(Worksheet.this, true);
                }
                for (CellAnchor anchor = clear; anchor != null; anchor = anchor.getNextHit())
                {
                    if (anchor.replicatesWithCells(columnAxis()))
                    {
                        throw new AssertionError();
                    }
                    anchor.deleteAnchor(Worksheet.this, true);
                    if ((checkMove && colsMoved)
                        ? anchor.getCol2() >= fromCol
                        : anchor.getRow2() >= fromRow)
                    {
                        anchor.addSize(addSize, appendsByDefault);
                    }
                    else
                    {
                        if (colsMoved)
                        {
                            anchor.cropRight(newFromCol - 1);
                        }
                        else
                        {
                            anchor.cropBottom(newFromRow - 1);
                        }
                    }
                    anchor.insertAnchor(Worksheet.this, true);
                }
                if (clearAnchorHits != null && !checkDie)
                {
                    throw new AssertionError();
                }
                for (CellAnchor anchor = clearAnchorHits; anchor != null; anchor = anchor.getNextHit())
                {
                    if (colsMoved ? anchor.getCol2() != anchor.getCol1() : anchor.getRow2() != anchor
                        .getRow1())
                    {
                        throw new AssertionError();
                    }
                    // Example: shifting columns by 3 makes copies at offsets 3, 2 and 1.
                    int c = colsMoved ? appendsByDefault : addSize;
                    while (c > 0)
                    {
                        CellAnchor copy = anchor.replicate(columnAxis(), false);
                        copy.offset(colsMoved ? 0 : c, colsMoved ? c : 0);
                        copy.insertAnchor(Worksheet.this, false);
                        c--;
                    }
                }
                if (clearHits != null && !checkDie)
                {
                    throw new AssertionError();
                }
                for (CellAnchor anchor = clearHits; anchor != null; anchor = anchor.getNextHit())
                {
                    if (colsMoved ? anchor.getCol2() != anchor.getCol1() : anchor.getRow2() != anchor
                        .getRow1())
                    {
                        throw new AssertionError();
                    }
                    if (anchor.floatsOverCells())
                    {
                        throw new AssertionError();
                    }
                    anchor.offset(addSize, appendsByDefault);
                    // The anchor itself moves with the block, and copies fill the new lines behind
                    // it at -1 down to -n.
                    int c = colsMoved ? -appendsByDefault : -addSize;
                    while (c < 0)
                    {
                        CellAnchor copy = anchor.replicate(columnAxis(), true);
                        copy.offset(colsMoved ? 0 : c, colsMoved ? c : 0);
                        copy.insertAnchor(Worksheet.this, false);
                        c++;
                    }
                }
                // Constrained anchors lose the part on lost cells and their end moves with the
                // cells.
                for (CellAnchor anchor = constrain; anchor != null; anchor = anchor.getNextHit())
                {
                    anchor.deleteAnchor(Worksheet.this, true);
                    if (colsMoved)
                    {
                        // The part on the lost cells goes: the start is cropped to the new start
                        // edge and the end moves with the cells, on the moved axis only.
                        anchor.cropLeft(newFromCol);
                        anchor.addSize(0, appendsByDefault);
                    }
                    else
                    {
                        anchor.cropTop(newFromRow);
                        anchor.addSize(addSize, 0);
                    }
                    anchor.insertAnchor(Worksheet.this, true);
                }
                for (CellAnchor anchor = copyRange; anchor != null; anchor = anchor.getNextHit())
                {
                    anchor.deleteAnchor(Worksheet.this, true);
                    if (colsMoved)
                    {
                        anchor.cropLeft(newFromCol);
                    }
                    else
                    {
                        anchor.cropTop(newFromRow);
                    }
                    if (anchor.floatsOverCells())
                    {
                        anchor
                            .fixup(rowsMoved, colsMoved, newFromRow, newFromCol
                                );
                    }
                    anchor.insertAnchor(Worksheet.this, true);
                }
                for (CellAnchor anchor = cropBottom; anchor != null; anchor = anchor.getNextHit())
                {
                    anchor.deleteAnchor(Worksheet.this, true);
                    anchor.offset(addSize, appendsByDefault);
                    if (colsMoved)
                    {
                        anchor.cropLeft(newFromCol);
                    }
                    else
                    {
                        anchor.cropTop(newFromRow);
                    }
                    anchor.insertAnchor(Worksheet.this, true);
                }
                for (CellAnchor anchor = cropLeft; anchor != null; anchor = anchor.getNextHit())
                {
                    anchor.deleteAnchor(Worksheet.this, true);
                    anchor.fixup(rowsMoved, colsMoved, newFromRow, newFromCol);
                    anchor.insertAnchor(Worksheet.this, true);
                }
                for (CellAnchor anchor = clearedCells; anchor != null; anchor = anchor.getNextHit())
                {
                    anchor.deleteAnchor(Worksheet.this, false);
                }
            }
            finally
            {
                // Fragments are finished, hits released and the book's changes ended even when a
                // step throws.
                cropTop.finishFragments();

                releaseHits();
                Worksheet.this.m_book.endChanges();
            }
            // Whole-row or whole-column shifts repaint everything; otherwise the old and the new
            // row spans are repainted.
            if (shiftWholeRows | shiftWholeColumns)
            {
                Worksheet.this.invalidateAll(false, true);
            }
            else
            {
                Worksheet.this.updateRows(sourceRange.getRow1(), sourceRange.getRow2(), false, true);
                sourceRange.add(addSize, appendsByDefault);
                sourceRange.constrain();
                Worksheet.this.updateRows(sourceRange.getRow1(), sourceRange.getRow2(), false, true);
            }
            Worksheet.this.recalc2();

            Worksheet.this.m_book.m_relatedBooks.clearedCells();

            Worksheet.this.m_book.fireChanged();
        }
    }




	public class CalcDataExtensionFixup
	{
	}


	/**
	 * Connects the drawing layer to this sheet: shape ids, anchors in m_anchors, protection checks
	 * and conversion between cell positions and pixels or EMUs.
	 */
	private class DrawingClientImpl extends ChartData implements DrawingClient3
	{
		Worksheet getSheet()
		{
			return Worksheet.this;
		}

		public boolean hasDstCopy(CopyInfo info)
		{
			return Worksheet.this.hasDstCopy(info);
		}

		public CopyTarget getDstCopy(CopyInfo info)
		{
			// The copy of this client is the client of the sheet's copy when one exists; otherwise
			// a clone.
			return Worksheet.this.hasDstCopy(info) ? ((Worksheet) Worksheet.this.getDstCopy(info)).getDrawingClient()
					: (DrawingClientImpl) clone(info);
		}

		public void setDstCopy(CopyTarget copy, CopyInfo info)
		{
			Worksheet.this.setDstCopy(((DrawingClientImpl) copy).getSheet(), info);
		}

		public CopyableContainer newInstance(CopyInfo info)
		{
			// A new client comes from a new sheet instance, with copy info tied to the drawing if
			// it exists.
			return (CopyableContainer)((Worksheet) Worksheet.this.newInstance(CopyOptions.getCopyInfo(info, (FormSheet) Worksheet.this.drawingHolder.getObjectIfThere())))
					.getDrawingClient();
		}

		public void copy(CopySource source, CopyInfo info)
		{
			// Also copies the anchor sets, the shape array (shallow) and the shape id counter.
			super.copy(source, info);
			Worksheet sheet = ((DrawingClientImpl) source).getSheet();
			Worksheet.this.m_anchors.directCopy(sheet.m_anchors, info);
			Worksheet.this.m_anchorsEx.directCopy(sheet.m_anchorsEx, info);
			Worksheet.this.m_shapes.shallowCopy(sheet.m_shapes, info);
			Worksheet.this.lastRow = sheet.lastRow;
		}

		public void checkAllowNewShapes() throws EditException
		{
			// New shapes need permission 1 on a protected sheet.
			if (!Worksheet.this.isAllowed(1))
			{
				throw new EditException(EditException.eSheetIsProtected);
			}
		}

		public void checkAllowSelection(ShapeImpl shape, short type) throws EditException
		{
			// Type 0: allowed unless selection is disabled, or the shape is locked on a sheet
			// refusing permission 1. Type 5 applies the same test to the textbox's lockText. Every
			// other type is refused.
			boolean allowed = false;
			switch (type)
			{
				case 0:
				{
					ShapeAnchor data = (ShapeAnchor) shape.m_cd;
					if (!data.selectionDisabled)
					{
						allowed = !(!Worksheet.this.isAllowed(1) && data.locked);
					}
					break;
				}
				case 5:
					if (shape.hasClientTextbox())
					{
						SheetTextbox textbox = (SheetTextbox) shape.m_ct;
						allowed = !(!Worksheet.this.isAllowed(1) && textbox.lockText);
					}
					break;
				default:
					break;
			}
			if (!allowed)
			{
				throw new EditException(EditException.eSheetIsProtected);
			}
		}

		public void checkAllowChanges(ShapeImpl shape) throws EditException
		{
			// Locked shapes cannot change while permission 1 is refused.
			if (!Worksheet.this.isAllowed(1) && ((ShapeAnchor) shape.m_cd).locked)
			{
				throw new EditException(EditException.eSheetIsProtected);
			}
		}

		public ShapeSheet createDrawing(DrawingGroup group)
		{
			return new FormSheet(this, group);
		}

		public ShapeSheet createDrawing(DrawingGroup group, int index, FileRecoverable source)
		{
			return new FormSheet(this, group, index, source);
		}

		public ClientAnchor getClientAnchor(long left, long top, long right, long bottom)
		{
			// EMU bounds are turned into cell positions with offsets.
			ObjectAnchor clientAnchor = new ObjectAnchor();
			Worksheet.this.emusToRange(clientAnchor, left, top, right, bottom);
			return clientAnchor;
		}

		public ClientAnchor getClientAnchor(ClientAnchor anchor, ShapeTag shapeAnchor)
		{
			if (anchor == null)
			{
				// Without an anchor to reuse a new one is made; otherwise the given anchor is
				// filled and returned.
				return new ObjectAnchor((DrawingAnchor) shapeAnchor, Worksheet.this);
			}
			((ObjectAnchor) anchor).copy((DrawingAnchor) shapeAnchor, Worksheet.this);
			return anchor;
		}

		public ShapeTag getShapeAnchor(ClientAnchor anchor)
		{
			return new DrawingAnchor((ObjectAnchor) anchor, Worksheet.this);
		}

		public void getRectPixels(ClientAnchor anchor, LongRect rect)
		{
			ObjectAnchor clientAnchor = (ObjectAnchor) anchor;
			// Each edge is a cell position plus offset turned into a pixel position by the row or
			// column info.
			rect.top = Worksheet.this.m_rowInfo.getLPosPixels(clientAnchor.getRow1(), clientAnchor.m_nR1);
			rect.bottom = Worksheet.this.m_rowInfo.getLPosPixels(clientAnchor.getRow2(), clientAnchor.m_nR2);
			rect.left = Worksheet.this.m_colInfo.getLPosPixels(clientAnchor.getCol1(), clientAnchor.m_nC1);
			rect.right = Worksheet.this.m_colInfo.getLPosPixels(clientAnchor.getCol2(), clientAnchor.m_nC2);
		}

		public void getRectEMUs(ClientAnchor anchor, LongRect rect)
		{
			ObjectAnchor clientAnchor = (ObjectAnchor) anchor;
			// 635 EMUs per twip
			rect.top = Worksheet.this.m_rowInfo.getLPosTwips(clientAnchor.getRow1(), clientAnchor.m_nR1) * 635L;
			rect.bottom = Worksheet.this.m_rowInfo.getLPosTwips(clientAnchor.getRow2(), clientAnchor.m_nR2) * 635L;
			rect.left = Worksheet.this.m_colInfo.getLPosTwips(clientAnchor.getCol1(), clientAnchor.m_nC1) * 635L;
			rect.right = Worksheet.this.m_colInfo.getLPosTwips(clientAnchor.getCol2(), clientAnchor.m_nC2) * 635L;
		}

		public void getSizePixels(ClientAnchor anchor, LongSize size)
		{
			// Uses the shared m_tmpLRect.
			getRectPixels(anchor, Worksheet.this.m_tmpLRect);
			size.cx = Worksheet.this.m_tmpLRect.getWidth();
			size.cy = Worksheet.this.m_tmpLRect.getHeight();
		}

		public void getSizeEMUs(ClientAnchor anchor, LongSize size)
		{
			getRectEMUs(anchor, Worksheet.this.m_tmpLRect);
			size.cx = Worksheet.this.m_tmpLRect.getWidth();
			size.cy = Worksheet.this.m_tmpLRect.getHeight();
		}

		public void setRectPixels(ClientAnchor anchor, LongRect rect)
		{
			ObjectAnchor clientAnchor = (ObjectAnchor) anchor;
			Worksheet.this.pixelsToRange(clientAnchor, rect.left, rect.top, rect.right, rect.bottom);
		}

		public void setRectEMUs(ClientAnchor anchor, LongRect rect)
		{
			ObjectAnchor clientAnchor = (ObjectAnchor) anchor;
			Worksheet.this.emusToRange(clientAnchor, rect.left, rect.top, rect.right, rect.bottom);
		}

		public void setSizePixels(ClientAnchor anchor, long width, long height)
		{
			// Keeps the top-left corner and moves the bottom-right by the new size.
			getRectPixels(anchor, Worksheet.this.m_tmpLRect);
			Worksheet.this.m_tmpLRect.right = Worksheet.this.m_tmpLRect.left + width;
			Worksheet.this.m_tmpLRect.bottom = Worksheet.this.m_tmpLRect.top + height;
			setRectPixels(anchor, Worksheet.this.m_tmpLRect);
		}

		public void setSizeEMUs(ClientAnchor anchor, long width, long height)
		{
			// Same as setSizePixels in EMUs.
			getRectEMUs(anchor, Worksheet.this.m_tmpLRect);
			Worksheet.this.m_tmpLRect.right = Worksheet.this.m_tmpLRect.left + width;
			Worksheet.this.m_tmpLRect.bottom = Worksheet.this.m_tmpLRect.top + height;
			setRectEMUs(anchor, Worksheet.this.m_tmpLRect);
		}

		public void initNewShape(ShapeImpl shape)
		{
			ShapeAnchor data = (ShapeAnchor) shape.m_cd;
			if (data == null)
			{
				shape.m_cd = data = new ShapeAnchor(shape);
			}
			// The counter is incremented before use, so with lastRow at 0 the first shape gets
			// id 1.
			data.shapeId = ++Worksheet.this.lastRow;
		}

		public void onAddShape(ShapeImpl shape)
		{
			// Only shapes of this sheet's drawing: the shape goes into m_shapes at its id, the
			// counter rises past a larger id, and a top-level shape puts its anchor in m_anchors.
			if (shape.m_dg == Worksheet.this.drawingHolder.getObjectIfThere())
			{
				ShapeAnchor data = (ShapeAnchor) shape.m_cd;
				Worksheet.this.m_shapes.growSize(data.shapeId + 1);
				Worksheet.this.m_shapes.setObject(data.shapeId, shape);
				if (data.shapeId > Worksheet.this.lastRow)
				{
					Worksheet.this.lastRow = data.shapeId;
				}
				if (shape.isTopLevel())
				{
					Worksheet.this.m_anchors.insert(data.getAnchor());
				}
			}
		}

		public void onDeleteShape(ShapeImpl shape)
		{
			// Only shapes of this sheet's drawing, so shapes of other drawings leave the index
			// alone.
			if (shape.m_dg == Worksheet.this.drawingHolder.getObjectIfThere())
			{
				ShapeAnchor data = (ShapeAnchor) shape.m_cd;
				// The slot is cleared but the array is not shrunk, and lastRow is unchanged,
				// so the id is not handed out again.
				Worksheet.this.m_shapes.setObject(data.shapeId, null);
				if (shape.isTopLevel())
				{
					Worksheet.this.m_anchors.delete(data.getAnchor());
				}
			}
		}

		public void onGroupShape(ShapeImpl shape)
		{
			// A shape joining a group leaves m_anchors; onUngroupShape puts it back.
			if (shape.m_dg == Worksheet.this.drawingHolder.getObjectIfThere())
			{
				ShapeAnchor data = (ShapeAnchor) shape.m_cd;
				Worksheet.this.m_anchors.delete(data.getAnchor());
			}
		}

		public void onPlacingShape(ShapeImpl shape)
		{
			// The anchor leaves the index before the shape is placed and onPlacedShape puts it
			// back, so the spatial index matches its new position.
			if (shape.isTopLevel() && shape.m_dg == Worksheet.this.drawingHolder.getObjectIfThere())
			{
				ShapeAnchor data = (ShapeAnchor) shape.m_cd;
				if (data != null)
				{
					Worksheet.this.m_anchors.delete(data.getAnchor());
				}
			}
		}

		public void onPlacedShape(ShapeImpl shape)
		{
			if (shape.isTopLevel() && shape.m_dg == Worksheet.this.drawingHolder.getObjectIfThere())
			{
				ShapeAnchor data = (ShapeAnchor) shape.m_cd;
				if (data != null)
				{
					Worksheet.this.m_anchors.insert(data.getAnchor());
				}
			}
		}

		public void onUngroupShape(ShapeImpl shape)
		{
			if (shape.m_dg == Worksheet.this.drawingHolder.getObjectIfThere())
			{
				ShapeAnchor data = (ShapeAnchor) shape.m_cd;
				Worksheet.this.m_anchors.insert(data.getAnchor());
			}
		}

		public void setModified()
		{
			Worksheet.this.setModified();
		}

		public Legend createClientTextbox()
		{
			SheetTextbox textbox = new SheetTextbox();
			textbox.setBook(Worksheet.this.m_book);
			return textbox;
		}

		public ShapeTreeWalker createShapeFormat(DrawingGroup group)
		{
			return new TextboxShape(Worksheet.this, group);
		}

		private DrawingClientImpl()
		{
		}
	}

	/**
	 * Shares the sheet between copies through SharedCopyable; sharedCopy copies the whole sheet
	 * with options naming both sheets.
	 */
	public class CacheSheet extends SharedCopyable
	{
		public final Worksheet getSheet()
		{
			return Worksheet.this;
		}

		public CopyableContainer sharedNewInstance(CopyInfo info)
		{
			// The instance of the sheet's copy gets its own CacheSheet.
			return ((Worksheet) getSheet().newInstance(info)).new CacheSheet(this, info);
		}

		public void sharedCopy(CopySource source, CopyInfo info)
		{
			CopyOptions copyInfo = (CopyOptions) info;
			CacheSheet sheet = (CacheSheet) source;
			CopyOptions sheetCopyInfo = new CopyOptions(getSheet(), sheet.getSheet());
			// A whole-book copy is passed on to the sheet copy.
			if (copyInfo.isCopyEntireBook())
			{
				sheetCopyInfo.setCopyEntireBook();
			}
			getSheet().copy(((CacheSheet) source).getSheet(), sheetCopyInfo);
		}

		public int compare(CopySource other)
		{
			// 0 only for the same object.
			return other != this ? 1 : 0;
		}

		CacheSheet()
		{
		}

		protected CacheSheet(CacheSheet sheet, CopyInfo info)
		{
			super(sheet, info);
		}
	}

    
    public  static class Array extends SparseArray{  
        public static class CustomStrategy extends CopyStrategies.ArrayStrategy {        
            /**
             * Undo copies make a new instance for every slot. Otherwise a slot that already holds
             * another sheet of the same class is copied into in place, a missing or different one
             * gets a new instance, and each copied sheet takes its slot as sheetIndex.
             */
            public void deepNewInstance(Object[] src, Object[] dst, int count, ObjectArray srcParent, int srcStart, CopyInfo info){                   
                Worksheet[] srcSheets = (Worksheet[])src;
                Worksheet[] dstSheets = (Worksheet[])dst;   
                if (info != null && info.isUndo()){
                    for (int i = 0; i < count; i++)
                        dst[i] = CopyUtil.newInstance(srcSheets[i], info);                    
                }else{
                    for (int i = 0; i < count; i++){ 
                        if (srcSheets[i] == null)
                            dstSheets[i] = null;
                        else{
                            Worksheet srcSheet = srcSheets[i];
                            Worksheet dstSheet = dstSheets[i];
                            if (dstSheet != srcSheet.getDstCopy(info)){
                                if (dstSheet == null || dstSheet.getClass() != srcSheet.getClass()){
                                    dstSheet = dstSheets[i] = (Worksheet)srcSheet.newInstance(info);                        
                                }else{
                                    copyStateIn(srcSheet, dstSheet, info, false);                        
                                    copyStateOut(dstSheet, srcSheet, info);
                                }
                                dstSheet.sheetIndex  = i;
                            }
                        }
                    }
                }
            }
        }     
        private Worksheet[] objects;
        public Array(){
            // The sheet class is loaded by name once and cached.
            super((sheetImplClass != null ? sheetImplClass : 
                    (sheetImplClass = loadClass("sheet.Worksheet"))) != null ?        
                    (sheetImplClass != null ? sheetImplClass : 
                        (sheetImplClass = loadClass("sheet.Worksheet"))) :
                    loadClass("sheet.Worksheet"), new CustomStrategy());
        } 
        public Worksheet get(int i){ 
            return objects[i];
        }   
        protected void setObjects(Object[] objects){
            super.setObjects(objects);
            this.objects = (Worksheet[])objects;
        }  
        public CopyableContainer newInstance(CopyInfo info){ return new Array(); }
        
        // Moves each sheet to the position given for it; the high bit of a target index is ignored
        void remap(int[] proposed){
            // The checks run through StartupTask: the mapping must cover every slot once and move
            // at least one sheet.
            if (!new StartupTask(){
                protected void run(){
                    if (proposed.length != Array.this.getSize())
                        throw new AssertionError();
                    boolean seen[] = new boolean[proposed.length];
                    boolean moved = false;
                    for (int i = 0; i < proposed.length; i++){
                        int j = proposed[i] & 0x7fffffff;
                        if (j != i)
                            moved = true;
                        if (seen[j])
                            throw new AssertionError();
                        seen[j] = true;
                    }
                    if (!moved)
                        throw new AssertionError();
                }
            }.result()){throw new AssertionError();}
            // The sheet at i goes to slot proposed[i]: {1, 0, 2} swaps the first two sheets.
            Worksheet[] remapped = new Worksheet[objects.length];
            for (int i = 0; i < proposed.length; i++){
                remapped[proposed[i] & 0x7fffffff] = objects[i];
            }
            
            System.arraycopy(remapped, 0, objects, 0, objects.length);            
        }
    }  
     
    /**
     * View infos by BookView generation; slot 0 holds the headless view made with the book's
     * defaultView.
     */
    private final class SheetViewInfoCollection extends ChartData { 
        SheetView2 first(){
            return get2(0);
        }
        SheetView2 get2(int i){ 
            return (SheetView2)items.getObject(i);
        }    
        private Worksheet getOwner(){
            return Worksheet.this;
        }
        public CopyableContainer newInstance(CopyInfo info){
            return ((Worksheet)Worksheet.this.getDstCopy(info)).new SheetViewInfoCollection();
        } 
        SheetView2 add2(SheetView2 viewInfo){
            // The view's book generation is its slot.
            int idx = viewInfo.getBook2().getGeneration();
            items.growAndSetObject(idx, viewInfo);
            return viewInfo;
        }
        
        public void copy(CopySource src, CopyInfo info){                 
            SheetViewInfoCollection source = (SheetViewInfoCollection)src;
                // Undo copies the array as is. Same book: the headless view is copied into, the
                // other views cloned, and extra slots cleared. Different book: the headless view
                // is copied, then a fresh view is made for each view of this book.
                if (info.isUndo()){
                    items.copy(source.items, info);
                }else{ 
                    get2(0).copy(source.get2(0), info);
                    if (source.getOwner().m_book == Worksheet.this.m_book){                                         
                        for (int i = 1; i < source.size(); i++){
                            SheetView2 viewInfo = source.get2(i); 
                            if (viewInfo != null)
                                viewInfo = (SheetView2)viewInfo.clone(info);                    
                            items.growAndSetObject(i, viewInfo);
                        }
                        for (int i = source.size(); i < size(); i++){
                            items.setObject(i, null);                    
                        }
                    }else{
                        // Different book: rebuild one entry per view of this sheet's book
                        for (int i = 1; i < Worksheet.this.m_book.getViewCount(); i++){
                            BookView bookView = Worksheet.this.m_book.getView(i);
                            if (bookView == null)
                                items.growAndSetObject(i, null);
                            else
                                Worksheet.this.createViewInfo(bookView);                     
                        }
                        
                    }
                }
        }
        void remove(SheetView2 viewInfo){
            items.setObject(viewInfo.getBook2().getGeneration(), null);
        }
        int size(){
            return items.getSize();                    
        }
        private final SparseArray items;
        SheetViewInfoCollection(){
            super();
            // The class is loaded once and cached; the headless view is added in slot 0 at
            // construction.
            items = new SparseArray(sheetViewInfoClass != null ? sheetViewInfoClass :
            (sheetViewInfoClass = loadClass("sheet.SheetView2")));            
            add2(new SheetView2(Worksheet.this, m_book.defaultView));   
        }      
    }}
