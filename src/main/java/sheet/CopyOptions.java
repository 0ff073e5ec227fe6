package sheet;

import app.binary.CopyInfo;
import app.drawing.ShapeSheet;

/**
 * CopyInfo for spreadsheets.
 * @see CopyInfo
 */
public class CopyOptions extends SheetCopyInfo
	{
	private boolean localName;
	private boolean fromDrawingClient;
	private boolean copyEntireBook;
	private boolean clientEnabled = true;
	private RangeCopy undoRegion;

	public CopyOptions()
		{this((CopyInfo)null);}

	protected CopyOptions(CopyInfo copyInfo)
		{
		super(copyInfo);
		// Only this wrapping constructor marks the copy as coming from a drawing client.
		fromDrawingClient = true;
		}

	public CopyOptions(Book srcBook, Book dstBook)
		{super(srcBook, dstBook);}

	public CopyOptions(Worksheet srcSheet, Worksheet dstSheet)
		{super(srcSheet, dstSheet);}

	/**
	 * Is this a copy between books whose caches use different calculation engines?
	 */
	public boolean isCopyBetweenCalcEngines() 
		{return isCopyBetweenBooks() && getSrcBook().m_cache.getCalcEngine() != getDstBook().m_cache.getCalcEngine();}

	public void setCopyEntireBook() {copyEntireBook = true;}

	public boolean isCopyEntireBook() {return copyEntireBook;}

	/**
	 * Record the undo region.
	 */
	public void setUndoInfo(RangeCopy undoInfo)
		{undoRegion = undoInfo;}

	/**
	 * The low 14 bits hold the copy type. Bits 14 and 15 carry the rollback and undo-save flags
	 * set in getCopyInfo, so the mask ignores them.
	 */
	public boolean isUndoRegion() {return (getCopyType() & 0x3fff) == 2;}
	public boolean isUndoNonCell() {return (getCopyType() & 0x3fff) == 3;}

	public boolean isLocalName() {return localName;}
	/**
	 * Returns its argument so the call can sit inside an expression.
	 */
	public boolean setIsLocalName(boolean val) {localName = val; return val;}

	public RangeCopy getUndoRegion() {return undoRegion;}

	/**
	 * Returns the argument if it already is a CopyOptions, otherwise wraps it.
	 * The ShapeSheet argument may be null.
	 */
	public static CopyOptions getCopyInfo(CopyInfo arg, ShapeSheet sh)
		{
		// An existing CopyOptions is returned as is, not copied.
		if (arg instanceof CopyOptions) return (CopyOptions)arg;

		CopyOptions br = new CopyOptions(arg);

			// Copying to another drawing client: record destination and source sheets
		if (sh != null && sh.getClient() != ((ShapeSheet)sh.getDstCopy(arg)).getClient())
			br.setSheets(Worksheet.fromDrawingClient(((ShapeSheet)sh.getDstCopy(arg)).getClient()),
				Worksheet.fromDrawingClient(sh.getClient()));

		// Undo-save takes precedence over rollback: 0x8000 for save, 0x4000 for rollback,
		// otherwise type 0.
		br.setCopyType(arg.isUndoSave() ? (short)-32768 :
								(short)(arg.isUndoRollback() ? 16384 : 0));
		return br;
		}

	/**
	 * Returns the current data extension resolving as defined in the
	 * destination book calculation engine.
	 * @return true if the dst book allows data extensions, false otherwise
	 */
	public boolean isResolvingDataExtensions()
		{
		Book dstBook = getDstBook();
		// Returns false when there is no destination book or it has no calculation engine.
		if (dstBook != null)
			{
			FormulaEngine engine = dstBook.getCalcEngine();
			if (engine != null)
				return engine.isResolvingDataExtensions();
			}
		return false;
		}
	}
