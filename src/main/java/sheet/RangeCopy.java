/*
 * Keeps a set of cell areas over one or more worksheets and exposes it through several
 * AutoFilterRange implementations that route calls differently. API is the public face: each
 * public operation takes the owner's lock, checks arguments where needed, and forwards either to
 * Impl, which acts on the range directly, or, for cell content and format calls, to whatever
 * getActiveImpl picks after checkHooks. checkHooks asks the registered RangeFormulaHost hooks (or
 * uses the controlling hook when one is set) and points activeImpl at Impl, at
 * ExclusiveHookManager with one delegate, or at SharedHookManager with several. A counter-based
 * hook lock stops invalidate from resetting that routing while a change or copy is in progress.
 * setEntry wraps its edit in an undo edit that is fired on success and discarded on failure.
 */
package sheet;

import app.binary.CalcContext;
import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.ErrorDefinitions;
import app.binary.LocalizedException;
import app.binary.LockGroup;
import app.binary.ReferenceException;
import app.binary.SharedCopyable;
import app.binary.SparseArray;
import app.paint.ByteBuilder;
import app.paint.FontRunList;
import pivot.IterationSpec;
import pivot.PivotOperations;
import resource.RandomAccessFiles;
import resource.StreamOutput;
import resource.WritableOutput;
import view.UndoListeners;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;




public class RangeCopy extends AreaSelection implements ObjectMarker
{
	/**
	 * Scratch buffer reused by Impl.getEntry and Impl.setEntry(String), so the text it holds is
	 * only valid until the next such call on this range.
	 */
	private transient	final	CharBuffer	entryBuffer	= new CharBuffer();

		/**
		 * Cleared by ExclusiveHookManager before each call to its delegate; if nothing sets it
		 * back to true during that call, the manager runs the default Impl as well.
		 */
		private boolean delegateHandled;

		/**
		 * Both are created lazily by getDefaultImpl and getRangeAPI, so either may still be null;
		 * sharedCopy tests for that before copying them.
		 */
		private Impl defaultImpl;
		private API rangeAPI;

		private final	ExclusiveHookManager	exclusiveManager		= new ExclusiveHookManager();
		private final	SharedHookManager		sharedManager		= new SharedHookManager();
		/**
		 * Starts true so the first checkHooks call builds the routing; invalidate and
		 * detachControllingHook set it again to force a rebuild.
		 */
		private			boolean					needsHooked	= true;
		/**
		 * Set by setNeedsHooked; checkNeedsHooked consumes it by asking the controlling hook to
		 * update, but only while the hook lock is free.
		 */
		private			boolean					needsSSRangeUpdate;

		private BookView2		bookView;
		
		private UndoListeners	undoListeners;

		/**
		 * Nesting counter behind pushHookLock and popHookLock; any nonzero value counts as locked,
		 * so pushes and pops must stay balanced.
		 */
		private int	hookLockCount;

		/**
		 * Every registered hook, starting with the IterationSpec added by initHooks; checkHooks
		 * walks this list in index order.
		 */
		private final	SparseArray			hooks	= new SparseArray(RangeFormulaHost.class);

		/**
		 * The implementation chosen by the last checkHooks run; read only through getActiveImpl so
		 * it is rebuilt first when needed.
		 */
		private		AutoFilterRange	activeImpl;
		/**
		 * When non-null, checkHooks routes exclusively to this hook and clears every other hook,
		 * skipping the per-hook query.
		 */
		private RangeFormulaHost	controllingHook;	

		private IterationSpec pivotRange;
	





	/**
	 * initHooks must run here so pivotRange exists before any other method, including sharedCopy,
	 * touches it.
	 */
	public						RangeCopy(LockGroup gc)
	{
		super(gc);
		initHooks();
	}

	
	public						RangeCopy(Worksheet ms)
	{
		this(ms.m_book.lockGroup);


		// While the hook lock is held, invalidate does nothing, so if add triggers it during
		// construction the hook routing is not reset.
		pushHookLock();
		
		add(ms);
		
		popHookLock();
	}

	public						RangeCopy(Worksheet ms, CellRange2 wr)
	{
		this(ms);
		
		pushHookLock();
		add(wr);
		popHookLock();
	}

	
	/**
	 * Used through sharedNewInstance; initHooks gives the copy its own IterationSpec, which
	 * sharedCopy then fills from the source's pivotRange.
	 */
	protected					RangeCopy(RangeCopy arg, CopyInfo ci)
	{
		super(arg, ci);
		initHooks();
	}
	
	
	protected CopyableContainer sharedNewInstance(CopyInfo ci)
	{
		return new RangeCopy(this, ci);
	}
	
	
	/**
	 * The whole copy runs under the hook lock so invalidate cannot reset hooks halfway through.
	 * Owned parts (the two implementations, pivotRange and both managers) are copied before the
	 * superclass state; object references such as the view, undo listeners, hooks and the
	 * controlling hook are then mapped to their copies through getDstCopy.
	 */
	protected void				sharedCopy(CopySource arg, CopyInfo ci)
	{
		pushHookLock();
		RangeCopy other = (RangeCopy) arg;
		if (other.defaultImpl != null)
			other.defaultImpl.setDstCopy(getDefaultImpl(), ci);
		if (other.rangeAPI != null)
			other.rangeAPI.setDstCopy(getRangeAPI(), ci);
		pivotRange.copy(other.pivotRange, ci);
		exclusiveManager.copy(other.exclusiveManager, ci);
		sharedManager.copy(other.sharedManager, ci);
		needsHooked = other.needsHooked;
		needsSSRangeUpdate = other.needsSSRangeUpdate;
		
		super.sharedCopy(arg, ci);

		bookView = (BookView2)SheetRefs.getDstCopy(other.bookView, ci);
		undoListeners = (UndoListeners)SheetRefs.getDstCopy(other.undoListeners, ci);
		hooks.shallowCopy(other.hooks, ci);
		activeImpl = (AutoFilterRange)SheetRefs.getDstCopy(other.activeImpl, ci);
		controllingHook = (RangeFormulaHost)SheetRefs.getDstCopy(other.controllingHook, ci);
		popHookLock();
	}
	
	/**
	 * Does nothing while the hook lock is held; otherwise it detaches the controlling hook, which
	 * already rebuilds routing, and marks routing stale again.
	 */
	protected void				invalidate()
	{
		if (!isHookLocked())
		{
			clearControllingHook();
			needsHooked = true;
		}
	}


	/**
	 * True when any area holds the cell; with no areas the result is false.
	 */
	public boolean	 			contains(int r, int c)
	{
		for (int i = 0; i < getAreaCount(); i++)
			if (getAreaConst(i).contains(r, c))
				return true;
		return false;
	}

	public boolean				contains(Worksheet ms)
	{
		// Compares by identity, not equality, so only the very same Worksheet object matches.
		for (int i = getSheetCount(); i-- > 0;)
			if (getSheet(i) == ms)
				return true;
		return false;
	}

	public CellFormat			getCellFormat() throws LocalizedException
	{
		return new CellFormat(this);
	}
	
	public CellFormat			getCellFormat(int row, int col) throws LocalizedException
	{
		return new CellFormat(this, row, col);
	}

	
	/**
	 * Smallest first column over all areas. The search starts at 32767, so with areas starting at
	 * columns 5 and 2 it returns 2, and with no areas it returns 32767 itself.
	 */
	public int					getCol1()
	{
		int mc = 32767;
		for (int i = getAreaCount(); i-- > 0;)
		{
			CellRange3 r = getAreaConst(i);
			if (r.getCol1() < mc)
				mc = r.getCol1();			
		}
		return mc;
	}

	/**
	 * Largest last column over all areas; starts at 0, so an empty range returns 0, which can be
	 * less than getCol1.
	 */
	public int					getCol2()
	{
		int mc = 0;
		for (int i = getAreaCount(); i-- > 0;)
		{
			CellRange3 r = getAreaConst(i);
			if (r.getCol2() > mc)
				mc = r.getCol2();			
		}
		return mc;
	}

	/**
	 * Scans from the last area down, so when areas overlap the highest index that holds the cell
	 * wins; returns -1 when no area does.
	 */
	public int					getContainingArea(int r, int c)
	{
		for (int i = getAreaCount(); i-- > 0;)
			if (getAreaConst(i).contains(r, c))
				return i;
		return -1;
	}


	/**
	 * Reads the text of the top-left cell of area 0 on sheet 0 only; other areas and sheets are
	 * ignored. Needs at least one area and one sheet.
	 */
	public void					getEntry(CharBuffer cb)
	{
			CellRange3 r = getAreaConst(0);
			getSheet(0).getCellText(r.getRow1(), r.getCol1(), true, cb);
	}

	public int 					getRow1()
	{
		// Same pattern as getCol1: starts at 1073741823, so an empty range returns that value.
		int mr = 1073741823;
		for (int i = getAreaCount(); i-- > 0;)
		{
			CellRange3 r = getAreaConst(i);
			if (r.getRow1() < mr)
				mr = r.getRow1();			
		}
		return mr;
	}
	
	public int					getRow2()
	{
		int mr = 0;
		for (int i = getAreaCount(); i-- > 0;)
		{
			CellRange3 r = getAreaConst(i);
			if (r.getRow2() > mr)
				mr = r.getRow2();			
		}
		return mr;
	}
	
	boolean						hasProtectedSheet()
	{
		for (int i = 0; i < getSheetCount(); i++)
			if (getSheet(i).isProtected())
				return true;
		return false;
	}


	public void					setCellFormat(CellFormat nt) throws ProtectionErrors, ErrorTypes, CopyException, LocalizedException
	{
		nt.setCellFormats(this);
	}


	
	
	public int setEntry(CharBuffer text) throws CopyException, LocalizedException
	{
		return setEntry(text, null);
	}

	/**
	 * Writes the text into the top-left cell of area 0 on every sheet of the range and ORs the
	 * per-sheet results together. Only that one cell is checked for locking. Failures of either
	 * declared exception type discard the pending undo edit before rethrowing; on success the edit
	 * is fired only if undo is wanted.
	 */
	public int setEntry(CharBuffer text, FontRunList ni) throws CopyException, LocalizedException
	{
		// Null when no undo listener is attached, which is why every later use tests for null.
		BookEdit undo = getRegionEdit(1073741915);
		int result = 0;
		try
		{
			CalcContext ci = getGroup().getBasicLocaleInfo();

			{
				CellRange3 r = getAreaConst(0);
				int r1 = r.getRow1();
				int c1 = r.getCol1();
				// With a single sheet checkLocked clears bit 0x20 of the flags; 11 is 0xB, which
				// leaves it unchanged, so the check always reaches the sheets.
				checkLocked(r1, c1, r1, c1, (short) 11);

				if (ni != null)
				{
					for (int i = 0; i < ni.getNumFonts(); i++)
						ni.setFont(i, ((Book)getSheet(0).getBook()).newFont(ni.getFont(i)));
					text = new ByteBuilder(text, ni);
				}
				
				for (int i = 0; i < getSheetCount(); i++)
				{
					result |= getSheet(i).enter(getBookListener(), ci, r1, c1, text);
				}
			}
		}
		catch (CopyException ag)
		{
			if (undo != null)
			{
				undo.die();
				undo = null;
			}
			throw ag;
		}
		catch (LocalizedException lz)
		{
			if (undo != null)
			{
				undo.die();
				undo = null;
			}
			throw lz;
		}
		if (undo != null)
			fireUndoableEdit(undo);

		return result;
	}

	/**
	 * Needs exactly one sheet and one area. The area's bounding box is turned into a formula for
	 * the filter's list range and handed with the criteria and optional copy target to the sheet's
	 * data filter.
	 */
	public void					advancedFilter(Formula frmRange, boolean bCopy, boolean bUnique, Formula frmCopyRange) 
			throws CopyException, LocalizedException
	{
		if (getSheetCount() > 1)
			throw new CopyException(CopyException.eNoMultipleSheets);
		if (getAreaCount() > 1)
			throw new CopyException(CopyException.eOnlyOneArea);

		Worksheet sheet = getSheet(0);
		app.filter.AutoFilterRange range = sheet.getDataFilter();
		CellRange2 cr = new CellRange2();
		cr.set(getRow1(),getCol1(),getRow2(),getCol2());
		Book b = (Book)sheet.getBook();
		Formula area = b.getCalcEngine().areaToFormula(sheet, b, cr);
		range.extract(area, frmRange, frmCopyRange, bUnique, bCopy);
	}

	/**
	 * Needs exactly one sheet and one area. A single cell is grown on the sheet and refused if
	 * every cell in the result is empty; a larger area is intersected with the sheet's active
	 * range and refused if they do not overlap. Any running auto filter is stopped before the new
	 * one starts on the resulting range.
	 */
	public app.filter.AutoFilter			autoFilter() throws LocalizedException
	{
		if (getSheetCount() > 1)
			throw new CopyException(CopyException.eNoMultipleSheets);
		if (getAreaCount() > 1)
			throw new CopyException(CopyException.eOnlyOneArea);


		Worksheet sheet = getSheet(0);
		app.filter.AutoFilterRange range = sheet.getDataFilter();

		CellRange2 cr = new CellRange2();
		getArea(0, cr);
		if (cr.isSingleCell())
		{
			sheet.growRange(cr, 0);
			if (sheet.allCellsInRangeAreEmpty(cr))
				throw new CopyException();
		}
		else
		{
			CellRange2 cr2 = new CellRange2();
			sheet.getActiveRange(cr2);
			if (!cr.intersect(cr2))
				throw new CopyException();
		}

		// A range wider than 32767 columns is refused before any filter state changes.
		if (cr.getNrCols() > 32767)
			throw new CopyException();

		app.filter.AutoFilter f = sheet.getAutoFilter();
		if (f != null)
			f.stop();
		range.startAutoFilter(cr);
		return range.getAPI();
	}


	/**
	 * Always throws: the declared checked types, runtime exceptions and errors pass through
	 * unchanged and any other checked exception is wrapped in UndeclaredThrowableException. The
	 * return type lets a caller write throw rethrowAsNeeded(x).
	 */
	private UndeclaredThrowableException	rethrowAsNeeded(Throwable tx) throws LocalizedException, IOException
	{
		if (tx instanceof LocalizedException)
			throw (LocalizedException) tx;
		if (tx instanceof IOException)
			throw (IOException) tx;
		if (tx instanceof RuntimeException)
			throw (RuntimeException) tx;
		if (tx instanceof Error)
			throw (Error) tx;
		throw new UndeclaredThrowableException(tx);
	}


	/**
	 * Writes the bounding box of the range as tabbed text for each sheet in turn. Callers must
	 * pass a chart-capable type, which API.checkWritable tests first.
	 */
	void						writeText(WritableOutput out, DocumentFormat type)
										throws LocalizedException, IOException
	{
		assert type.isChartCapable();

		try
		{
			int codePage = getSheet(0).getBook().getDocument().getDocumentSaveOptions().getCodePage(); 
			// For formula-capable types an unset code page (0) becomes 1200; any value other than
			// 1200 or 1201 is refused with ErrorDefinitions before anything is written.
			if (type.isFormulaCapable())
			{
				if (codePage == 0)
					codePage = 1200;
				else if (codePage != 1200 && codePage != 1201)
					throw new ErrorDefinitions();
			}

			for (int i = 0; i < getSheetCount(); i++)
				 getSheet(i).writeTabbedText(getRow1(), getCol1(), getRow2(), getCol2(), 
														type.isRangeCapable(),
														out, null, (short)codePage);
		}
		catch (Exception ex)
		{
			rethrowAsNeeded(ex);
		}
	}
		
	/**
	 * Bit 0x20 of the flags is cleared when the range has just one sheet. If none of the low 12
	 * bits remain set, no sheet is checked; otherwise every sheet checks the given rectangle and
	 * may throw.
	 */
	public void					checkLocked(int r1, int c1, int r2, int c2, 
											short include) throws ProtectionErrors, ErrorTypes
	{
		if (getSheetCount() == 1)
			include &= 0xffdf;

		if ((include & 0xfff) != 0)
			for (int i = 0; i < getSheetCount(); i++)
				getSheet(i).checkLocked(r1, c1, r2, c2, include);
	}

	/**
	 * Runs the rectangle check once per area, so the first locked area found stops the loop with
	 * its exception.
	 */
	public void					checkLocked(short include) throws ProtectionErrors, ErrorTypes
	{
		for (int i = 0; i < getAreaCount(); i++)
		{
			CellRange3 r = getAreaConst(i);
			checkLocked(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2(), include);
		}
	}

	
		
	public void					clearInfo()
	{
		undoListeners = null;
		bookView = null;
	}

	/**
	 * The undo listener is kept only if it wants undoable edits; otherwise null is stored, which
	 * makes wantsUndoableEdit and getRegionEdit report no undo.
	 */
	public final void			setInfo(UndoListeners uu, BookView2 bv)
	{
		this.undoListeners = uu != null && uu.wantsUndoableEdit() ? uu : null;
		bookView = bv;
	}

	BookListener				getBookListener()
	{
		return bookView;
	}

	public final boolean		wantsUndoableEdit()
	{
		return undoListeners != null;
	}

	/**
	 * Returns null when undo is not wanted, so callers must handle a null edit.
	 */
	public final BookEdit		getRegionEdit(int key)
	{
		return wantsUndoableEdit() ? BookEdit.getRegionEdit(bookView, key) : null;
	}
	
	public final void			fireUndoableEdit(BookEdit ue)
	{
		if (ue != null)
			undoListeners.fireUndoableEdit(ue);
	}




	public void					addHook(RangeFormulaHost af)
	{
		hooks.add(af);
	}
	
	/**
	 * Creates the IterationSpec for this range, stores it as pivotRange and registers it as a
	 * hook, so it takes part in checkHooks like any other hook.
	 */
	private void				initHooks()
	{
		addHook(setCheckHooks(newCheckHooks()));
	}
	
	protected IterationSpec		newCheckHooks()
	{
		return new IterationSpec(this);
	}
	 
	protected IterationSpec		setCheckHooks(IterationSpec x)
	{
		return pivotRange = x;
	}
	

	/**
	 * Runs checkHooks first so hooks that depend on the routing are up to date before the spec is
	 * returned.
	 */
	public IterationSpec		getPivotRangeRange()   
	{
		checkHooks();
		return pivotRange; 
	}
	
	/**
	 * Rebuilds routing only when marked stale. Routing is first reset to the default Impl with no
	 * delegates. With a controlling hook, the exclusive manager delegates to it and every other
	 * hook is cleared.
	 */
	public final void			checkHooks()
	{
		if (needsHooked)
		{
			activeImpl = getDefaultImpl();
			getExclusiveManager().clearDelegate();
			getSharedManager().clearDelegates();
			if (controllingHook != null)
			{
				ExclusiveHookManager am = getExclusiveManager();
				am.setDelegate(controllingHook.getSSRangeAPI());
				activeImpl = am;
				for (int i = 0; i < hooks.getSize(); i++)
				{
					RangeFormulaHost rta = (RangeFormulaHost) hooks.getObject(i);
					if (rta != controllingHook)
						rta.clear();
				}
			}
			else
				for (int i = 0; i < hooks.getSize(); i++)
				{
					RangeFormulaHost rta = (RangeFormulaHost) hooks.getObject(i);
					// 2 asks for exclusive hooking, 0 for none, anything else for shared hooking
					short rsp = rta.checkSSRange();
					if (rsp == 2 && activeImpl == getDefaultImpl())
					{
						ExclusiveHookManager am = getExclusiveManager();
						am.setDelegate(rta.getSSRangeAPI());
						activeImpl = am;
					}
					else if (rsp != 0)
					{
						SharedHookManager am = getSharedManager();
						am.addDelegate(rta.getSSRangeAPI());
						activeImpl = am;
						getExclusiveManager().clearDelegate();
					}
					if (rsp == 0)
						rta.clear();
					else
						rta.invalidate();
				}
		}
		// Reached on every call, so a range that needed no rebuild stays marked as current.
		needsHooked = false;
	}

	protected final AutoFilterRange getActiveImpl()
	{
		checkHooks();
		return activeImpl;
	}

	
	/**
	 * Despite the name, this only asks for the controlling hook to update itself on the next
	 * checkNeedsHooked; it does not mark routing stale.
	 */
	public void					setNeedsHooked()
	{
		needsSSRangeUpdate = true;
	}

	
	public RangeFormulaHost			getControllingHook()
	{
		return controllingHook;
	}

	public void						checkLegalControllingHook()
	{
		if (controllingHook != null)
			controllingHook.checkLegal();
	}
		
	/**
	 * Holding the lock makes the checkNeedsHooked inside detachControllingHook a no-op, so a
	 * pending update is dropped rather than sent to the hook being removed.
	 */
	public final void clearControllingHook()
	{
		pushHookLock();		
		detachControllingHook();
		popHookLock();
	}
	
	/**
	 * The pending update, if any, is sent while controllingHook is still set. The field is nulled
	 * before unhook is called, then routing is rebuilt right away with needsHooked forced to true.
	 */
	void						detachControllingHook()
	{
		checkNeedsHooked();
		RangeFormulaHost toClear = controllingHook;
		controllingHook = null;
		if (toClear != null) 
			toClear.unhook();

		needsSSRangeUpdate = false;
		needsHooked = true;
		checkHooks();
	}

	protected void 				checkNeedsHooked()
	{
		// Assumes a controlling hook exists whenever the flag is set. The lock is held during
		// updateSSRange so anything it triggers cannot invalidate the hooks.
		if (needsSSRangeUpdate && !isHookLocked())
		{
			pushHookLock();
			controllingHook.updateSSRange();
			needsSSRangeUpdate = false;
			popHookLock();
		}
	}	
		
	void						pushHookLock()
	{
		++hookLockCount;
	}
	
	void						popHookLock()
	{
		--hookLockCount;
	}
	
	boolean						isHookLocked()
	{
		return hookLockCount != 0;
	}
	
	/**
	 * Pairs with endSheetRefresh; while a refresh is open, invalidate calls are ignored.
	 */
	public void					beginSheetRefresh()
	{
		pushHookLock();
	}

	/**
	 * When the outermost refresh ends the range is invalidated once, catching up on any change
	 * made while locked.
	 */
	public void					endSheetRefresh()
	{
		popHookLock();
		if (!isHookLocked())
			invalidate();
	}	

	
	protected final ExclusiveHookManager	getExclusiveManager()
	{
		return exclusiveManager;
	}
	
	protected final SharedHookManager		getSharedManager()
	{
		return sharedManager;
	}
	
	/**
	 * Base for implementations tied to one range instance; locking is delegated to the owning
	 * range so every implementation shares one lock.
	 */
	protected abstract class		LockableImpl extends SharedCopyable
	{
		private final RangeCopy owner = RangeCopy.this;
	
		public void					getLock()
		{
			owner.getLock();
		}
		
		public void					releaseLock()
		{
			owner.releaseLock();
		}
	}
	
	/**
	 * Created on first use; the same Impl is returned after that.
	 */
	public AutoFilterRange		getDefaultImpl()
	{
		if (defaultImpl == null)
			defaultImpl = new Impl();
		return defaultImpl;
	}

	public final void			checkAreaIndex(int i) throws ReferenceException
	{
		if (i >= 0 && i < getAreaCount())
			return;
		throw new ReferenceException();
	}

	public final void			checkSheetIndex(int i) throws ReferenceException
	{
		if (i >= 0 && i < getSheetCount())
			return;
		throw new ReferenceException();
	}

	/**
	 * Passes only for exactly one area of one row by one column; anything else, including no
	 * areas, raises eOnlyOneCell.
	 */
	public final void			checkOnlyOneCell() throws CopyException
	{
		if (getAreaCount() != 1)
			throw new CopyException(CopyException.eOnlyOneCell);
		CellRange3 r = getAreaConst(0);
		if (r.getNrRows() == 1 && r.getNrCols() == 1)
			return;
		throw new CopyException(CopyException.eOnlyOneCell);
	}

	public AutoFilterRange		getRangeAPI()
	{
		if (rangeAPI == null)
			rangeAPI = new API();
		return rangeAPI;
	}

	/**
	 * Base for the hook managers: every structural call, such as adding areas, sheets or querying
	 * bounds, goes straight to the owner's default Impl, so hooks can only change cell content and
	 * format calls, which the subclasses implement. Writing to a file or stream is not supported
	 * here and raises AssertionError.
	 */
	public abstract static class HookAPIImpl extends SharedCopyable implements AutoFilterRange
	{
		protected RangeCopy owner;

		public final void		getLock()										{owner.getDefaultImpl().getLock();}
		public final void		releaseLock()									{owner.getDefaultImpl().releaseLock();}

		public final int		addArea(int r1, int c1, int r2, int c2) throws LocalizedException
																				{return owner.getDefaultImpl().addArea(r1, c1, r2, c2);}
		public final void 		addSheet(Worksheet2 ms) throws LocalizedException	{ owner.getDefaultImpl().addSheet(ms);}
		public final void		advancedFilter(CellArea range, boolean bCopy, boolean bUnique, CellArea copyRange)
			 throws LocalizedException { owner.getDefaultImpl().advancedFilter(range, bCopy, bUnique, copyRange);}
		public final boolean	contains(int r, int c) throws LocalizedException		{return owner.getDefaultImpl().contains(r, c);}
		public final boolean	contains(Worksheet2 ms)									{return owner.getDefaultImpl().contains(ms);}
		public final CellArea	getArea(int i) throws ReferenceException, LocalizedException
																					{return owner.getDefaultImpl().getArea(i);}
		public final CellArea	getArea(CellArea ca, int i) throws ReferenceException, LocalizedException
																					{return owner.getDefaultImpl().getArea(ca, i);}
		
		public final int		getAreaCount()							{return owner.getDefaultImpl().getAreaCount();}

		public final PivotOperations	getPivotRangeRange()			{return owner.getDefaultImpl().getPivotRangeRange();}
		
		public final Worksheet2	getSheet(int i) throws ReferenceException, LocalizedException
																					{return owner.getDefaultImpl().getSheet(i);}
		public final int		getSheetCount()							{return owner.getDefaultImpl().getSheetCount();}
		public final int		getCol1()								{return owner.getDefaultImpl().getCol1();}
		public final int		getCol2()								{return owner.getDefaultImpl().getCol2();}
		public final int		getContainingArea(int r, int c) throws LocalizedException
																					{return owner.getDefaultImpl().getContainingArea(r, c);}
		public final int		getRow1()								{return owner.getDefaultImpl().getRow1();}
		public final int		getRow2()								{return owner.getDefaultImpl().getRow2();}
		public final boolean	isColHeaderSelected()					{return owner.getDefaultImpl().isColHeaderSelected();}

		public final boolean	isRowHeaderSelected()					{return owner.getDefaultImpl().isRowHeaderSelected();}
		
		public final boolean	isSheetProtected()						{return owner.getDefaultImpl().isSheetProtected();}
		
		public final boolean	isTopLeftHeaderSelected()				{return owner.getDefaultImpl().isTopLeftHeaderSelected();}
		
		public final void		removeArea(int i) throws ReferenceException, LocalizedException
																					{owner.getDefaultImpl().removeArea(i);}
		public final void		removeSheet(int i) throws CopyException, LocalizedException
																					{owner.getDefaultImpl().removeSheet(i);}
		
		public final int		setEntry(String cv) throws LocalizedException 
																					{return owner.getDefaultImpl().setEntry(cv);}
		
		public final void		setArea(int r1, int c1, int r2, int c2)	throws LocalizedException 
																					{owner.getDefaultImpl().setArea(r1, c1, r2, c2);}
		
		
		public void				setColHeaderSelected(boolean b)			{owner.getDefaultImpl().setColHeaderSelected(b);}
		
		public void				setRowHeaderSelected(boolean b)			{owner.getDefaultImpl().setRowHeaderSelected(b);}
		
		public final void		setSheet(Worksheet2 ms)					{owner.getDefaultImpl().setSheet(ms);}
		
		public void				setTopLeftHeaderSelected(boolean b)		{owner.getDefaultImpl().setTopLeftHeaderSelected(b);}
		
		public void write(java.io.File x, DocumentFormat type) throws LocalizedException, IOException
										{throw new AssertionError("Illegal call to range hook implementation of write(java.io.File, DocumentType)");}
		
		public void write(java.io.OutputStream x, DocumentFormat type) throws LocalizedException, IOException
										{throw new AssertionError("Illegal call to range hook implementation of write(java.io.OutputStream, DocumentType)");}

		protected HookAPIImpl(RangeCopy owner)
		{
			super();
			this.owner = owner;
		}
	}
	
	/**
	 * Contract for something that supplies its own AutoFilterRange and reports through checkRange
	 * how it wants to hook a given range.
	 */
	public static interface Hook
	{
		public AutoFilterRange getRangeAPI();
		public short checkRange(RangeCopy range);

	}
	
	/**
	 * Routes cell content and format calls to one delegate. Each call clears the owner's
	 * delegateHandled flag, calls the delegate, and runs the default Impl too if the flag is still
	 * false; setEntry ORs both results.
	 */
	class ExclusiveHookManager extends HookAPIImpl implements AutoFilterRange
	{
		private final RangeCopy owner = RangeCopy.this;

		AutoFilterRange delegate;

		ExclusiveHookManager()
		{
			super(RangeCopy.this);
		}

		void						clearDelegate()
		{
			delegate = null;
		}
		void					setDelegate(AutoFilterRange af)
		{
			delegate = af;
		}

		/**
		 * The new manager is made as an inner instance of the destination copy of the owning
		 * range, so it belongs to that copy.
		 */
		public CopyableContainer	sharedNewInstance(CopyInfo ci)
		{
			return ((RangeCopy)getDstCopy(ci)).new ExclusiveHookManager();
		}

		public void				sharedCopy(CopySource arg, CopyInfo ci)
		{
			ExclusiveHookManager rm = (ExclusiveHookManager) arg;
			// The delegate is mapped to its copy in the same copy operation; a null delegate stays
			// null.
			delegate = rm.delegate != null ? (AutoFilterRange)rm.delegate.getDstCopy(ci) : null;
		}
		
		public void advancedFilter(Formula frmRange, boolean bCopy, boolean bUnique, Formula frmCopyRange)
			throws CopyException, LocalizedException
		{   
			owner.delegateHandled = false;
			delegate.advancedFilter(frmRange, bCopy, bUnique, frmCopyRange);
			if (!owner.delegateHandled)
				owner.getDefaultImpl().advancedFilter(frmRange, bCopy, bUnique, frmCopyRange);
		} 
		
		public app.filter.AutoFilter autoFilter() throws LocalizedException
		{
			owner.delegateHandled = false;
			app.filter.AutoFilter ret = delegate.autoFilter();
			if (!owner.delegateHandled)
				ret = owner.getDefaultImpl().autoFilter();  
			return ret;
		}

		public CellFormat getCellFormat() throws LocalizedException
		{
			owner.delegateHandled = false;
			CellFormat ret = delegate.getCellFormat();  
			if (!owner.delegateHandled)
				ret = owner.getDefaultImpl().getCellFormat();
			return ret;
		}
		public CellFormat getCellFormat(int x, int y) throws LocalizedException
		{
			owner.delegateHandled = false;
			CellFormat ret = delegate.getCellFormat(x, y);  
			if (!owner.delegateHandled)
				ret = owner.getDefaultImpl().getCellFormat(x, y);
			return ret;
		}

		public String getEntry() throws CopyException, LocalizedException
		{
			owner.delegateHandled = false;
			String ret = delegate.getEntry();  
			if (!owner.delegateHandled)
				ret = owner.getDefaultImpl().getEntry();
			return ret;
		}

		public void setCellFormat(CellFormat nt) throws ErrorTypes, CopyException, LocalizedException
		{
			owner.delegateHandled = false;
			delegate.setCellFormat(nt);  
			if (!owner.delegateHandled)
				owner.getDefaultImpl().setCellFormat(nt);
		}

		public int setEntry(CharBuffer text) throws CopyException, LocalizedException
		{
			owner.delegateHandled = false;
			int ret = delegate.setEntry(text);  
			if (!owner.delegateHandled)
				ret |= owner.getDefaultImpl().setEntry(text);
			return ret;
		}
		
		public int setEntry(CharBuffer text,FontRunList ni) throws CopyException, LocalizedException
		{
			owner.delegateHandled = false;
			int ret = delegate.setEntry(text, ni);  
			if (!owner.delegateHandled)
				ret |= owner.getDefaultImpl().setEntry(text, ni);
			return ret;
		}

	
	}
	
	/**
	 * Routes to several delegates. Only setEntry fans out: every delegate gets the text, then the
	 * default Impl, and all results are ORed. Every other content or format call goes straight to
	 * the default Impl.
	 */
	class SharedHookManager extends HookAPIImpl implements AutoFilterRange
	{
		int count;
		AutoFilterRange[] delegates = new AutoFilterRange[4];
		private final RangeCopy owner = RangeCopy.this;

		SharedHookManager()
		{
			super(RangeCopy.this);
		}
			
		public CopyableContainer	sharedNewInstance(CopyInfo ci)
		{
			return ((RangeCopy)getDstCopy(ci)).new SharedHookManager();
		}

		/**
		 * Grows the array by doubling until it fits the source count; for example length 4 and
		 * count 9 gives 8, then 16. Entries past the count are nulled so no reference from an
		 * earlier state remains.
		 */
		public void				sharedCopy(CopySource arg, CopyInfo ci)
		{
			SharedHookManager rm = (SharedHookManager) arg;
			if (delegates.length < rm.count)
			{
				int len = delegates.length * 2;
				while (len < rm.count)
					len *= 2;
				delegates = new AutoFilterRange[len]; 
			}
			for (int i = 0; i < rm.count; i++)
			{
				AutoFilterRange delegate = rm.delegates[i];
				delegates[i] = delegate != null ? (AutoFilterRange)delegate.getDstCopy(ci) : null;
			}
			Arrays.fill(delegates, rm.count, delegates.length, null);
			count = rm.count;
		}
		
		void						clearDelegates()
		{
			count = 0;
			Arrays.fill(delegates, null);
		}
		
		/**
		 * Doubles the array when it is full, so with 4 delegates the fifth add grows it to 8.
		 */
		void						addDelegate(AutoFilterRange af)
		{
			if (count == delegates.length)
			{
				AutoFilterRange[] newHooks = new AutoFilterRange[delegates.length * 2];
				System.arraycopy(delegates, 0, newHooks, 0, delegates.length);
				delegates = newHooks;
			}
			delegates[count++] = af;
		}
	
		public void				advancedFilter(Formula frmRange, boolean bCopy, boolean bUnique, Formula frmCopyRange)
													throws CopyException, LocalizedException
		{
			owner.getDefaultImpl().advancedFilter(frmRange, bCopy, bUnique, frmCopyRange);
		}
		public app.filter.AutoFilter autoFilter() throws LocalizedException
		{
			return owner.getDefaultImpl().autoFilter();
		}

		public CellFormat		getCellFormat() throws LocalizedException
		{
			return owner.getDefaultImpl().getCellFormat();
		}
		public CellFormat		getCellFormat(int x, int y) throws LocalizedException
		{
			return owner.getDefaultImpl().getCellFormat(x, y);
		}
		
		public String	 		getEntry() throws CopyException, LocalizedException
		{
			return owner.getDefaultImpl().getEntry();
		}
				

		public void				setCellFormat(CellFormat nt) throws ErrorTypes, CopyException, LocalizedException
		{
			owner.getDefaultImpl().setCellFormat(nt);
		}
		
		
		public int				setEntry(CharBuffer text) throws CopyException, LocalizedException
		{
			int ret = 0;
			for (int i = 0; i < count; i++)
				ret |= delegates[i].setEntry(text);
			
			ret |= owner.getDefaultImpl().setEntry(text);
			return ret;
		}
		
		public int				setEntry(CharBuffer text,FontRunList ni) throws CopyException, LocalizedException
		{
			int ret = 0;
			for (int i = 0; i < count; i++)
				ret |= delegates[i].setEntry(text, ni);
			
			ret |= owner.getDefaultImpl().setEntry(text, ni);
			return ret;
		}
	
		
	}
		

	/**
	 * The default implementation: acts directly on the owning range with no locking or argument
	 * checks, which API adds around it.
	 */
	protected class Impl extends LockableImpl implements AutoFilterRange
	{
		
		protected final RangeCopy	owner = RangeCopy.this;
		protected Impl()
		{
			super();
		}



		protected CopyableContainer	sharedNewInstance(CopyInfo ci)
		{
			return ((RangeCopy)getDstCopy(ci)).new Impl();
		}
		
		protected void 				sharedCopy(CopySource arg, CopyInfo ci)
		{
			super.sharedCopy(arg, ci);
		}
			
		/**
		 * Returns getAreaCount() - 1, the index of the last area after the add.
		 */
		public int					addArea(int r1, int c1, int r2, int c2)
		{
			owner.add(r1, c1, r2, c2);

			return getAreaCount() - 1;
		}
			
		public void					addSheet(Worksheet2 ms)
		{
			owner.add(Worksheet.fromAPI(ms) );
		}
	
		/**
		 * Converts both areas to formulas with the book's calc engine; a null copy area gives a
		 * null copy formula. Both areas must be API objects, as fromAPI casts them.
		 */
		public void				advancedFilter(CellArea ca, boolean bCopy, boolean bUnique, CellArea fa)
			throws LocalizedException
		{
			Book b = (Book)owner.getSheet(0).getBook();
			FormulaEngine fe = b.getCalcEngine();
			advancedFilter(fe.rangeToFormula(b, RangeCopy.fromAPI(ca)), bCopy, bUnique,
							fa != null ? fe.rangeToFormula(b, RangeCopy.fromAPI(fa)) : null);
		}

		public 	void				advancedFilter(Formula frmRange, boolean bCopy, boolean bUnique, Formula frmCopyRange)
		throws CopyException, LocalizedException
		{
			owner.advancedFilter(frmRange, bCopy, bUnique, frmCopyRange);
		}

		public app.filter.AutoFilter		autoFilter() throws LocalizedException
		{
			return owner.autoFilter();
		}

		public boolean  			contains(int r, int c)
		{
			return owner.contains(r, c);
		}
	

		public boolean			contains(Worksheet2 ms)
		{
			return owner.contains(Worksheet.fromAPI(ms));
		}

		public CellArea			getArea(int i)
		{
			return getArea((CellArea) null, i);
		}

		public CellArea			getArea(CellArea ca, int i)
		{
			return owner.getArea(RangeCopy.fromAPI(ca), i).getRangeAPI();
		}

		public int				getAreaCount()			{return owner.getAreaCount();}
	

		public CellFormat			getCellFormat() throws LocalizedException
		{
			return owner.getCellFormat();
		}
		public CellFormat			getCellFormat(int x, int y) throws LocalizedException
		{
			return owner.getCellFormat(x, y);
		}




	
		/**
		 * Uses the owner's shared entry buffer, so the buffer is overwritten on each call.
		 */
		public String	 		getEntry()
		{
			owner.getEntry(owner.entryBuffer);
			return owner.entryBuffer.toString();
		}	

		public PivotOperations	getPivotRangeRange()
		{
			return owner.getPivotRangeRange().getAPI();
		}
		
		public Worksheet2			getSheet(int i)
														{
															return owner.getSheet(i).getSheetAPI();
														}
	
		public int				getSheetCount()			{return owner.getSheetCount();}
		public int				getCol1()				{return owner.getCol1();}
		public int				getCol2()				{return owner.getCol2();}
		public int				getContainingArea(int r, int c) {return owner.getContainingArea(r, c);}
		
		public int 				getRow1()	{return owner.getRow1();}
		
		public int				getRow2()				{return owner.getRow2();}
	
		public boolean			isColHeaderSelected()	{return owner.isColHeaderSelected();}
		public boolean			isRowHeaderSelected()	{return owner.isRowHeaderSelected();}
		
		public final boolean isSheetProtected()
		{
			return owner.hasProtectedSheet();
		}


		public boolean			isTopLeftHeaderSelected()
												{
													return owner.isTopLeftHeaderSelected();}
	
		public void setCellFormat(CellFormat nt) throws ProtectionErrors, ErrorTypes, CopyException, LocalizedException
		{
			owner.setCellFormat(nt);
		}


		public void					removeArea(int i)
		{
			owner.removeArea(i);
		}
				
		
		public void					removeSheet(int i)
		{
			owner.removeSheet(i);
		}

		public void					setArea(int r1, int c1, int r2, int c2)
		{
			owner.clearAreas();
			owner.add(r1, c1, r2, c2);
		}
	
		public void					setColHeaderSelected(boolean b)
										{
											owner.setColHeaderSelected(b);}
	
		/**
		 * Loads the string into the shared entry buffer and enters it through the owner's
		 * setEntry, which works on the top-left cell of the first area.
		 */
		public int					setEntry(String  cv) throws CopyException, LocalizedException
		{
											{
												entryBuffer.init(cv);
												return owner.setEntry(entryBuffer);
											}
		}

		public int					setEntry(CharBuffer text) throws CopyException, LocalizedException
		{
			return owner.setEntry(text);
		}

		public int					setEntry(CharBuffer text, FontRunList ni) throws CopyException, LocalizedException
		{
			return owner.setEntry(text, ni);
		}
	
		public void					setRowHeaderSelected(boolean b)
				{
					owner.setRowHeaderSelected(b);
				}
	
		/**
		 * Replaces all sheets with the given one. If the view belongs to another book than the new
		 * sheet, the view and undo listener are dropped so later edits are not reported to the old
		 * book.
		 */
		public void					setSheet(Worksheet2 ms)
		{
		
			owner.clearSheets();
			if (owner.bookView != null && owner.bookView.getBook()!= ms.getBook())
				owner.clearInfo();
			owner.add(Worksheet.fromAPI(ms) );
		}
	
		public void					setTopLeftHeaderSelected(boolean b)
										{
											owner.setTopLeftHeaderSelected( b);
										}
				

		/**
		 * The file is released in the finally block even when writing fails.
		 */
		public void write(java.io.File dest, DocumentFormat type) throws LocalizedException, IOException
		{
			RandomAccessFiles raf = RandomAccessFiles.create(dest, "rw");
			try
			{
				owner.writeText(raf, type);
			}
			finally
			{
				raf.release();
			}
		}
		
		public void write(java.io.OutputStream out, DocumentFormat type) throws LocalizedException, IOException
		{
			StreamOutput cout = new StreamOutput(out); 
			owner.writeText(cout, type);
			cout.release();
		}
	}

	/**
	 * Public wrapper: every public method takes the owner's lock, checks indexes or rows and
	 * columns where needed, then calls Impl or, for cell content, format, area and sheet changes,
	 * the active implementation chosen by checkHooks.
	 */
	protected class API extends LockableImpl implements AutoFilterRange
	{
		protected RangeCopy owner;

		protected API()
		{
			super();
		}



		protected CopyableContainer	sharedNewInstance(CopyInfo ci)
		{
			return ((RangeCopy)getDstCopy(ci)).new API();
		}
		
		protected void 				sharedCopy(CopySource arg, CopyInfo ci)
		{
			super.sharedCopy(arg, ci);
		}

		final RangeCopy	owner()		{return owner;}
		
		{
				owner = RangeCopy.this;
			}
		
		public int					addArea(int r1, int c1, int r2, int c2)
												throws SheetErrors, LocalizedException
		{
			getLock();
			SheetRefs.checkRowsAndCols(r1, c1, r2, c2);
			int ret = owner.getDefaultImpl().addArea(r1, c1, r2, c2);
			releaseLock();
			return ret;
		}
	
		/**
		 * Only sheets from the same book as this range's first sheet may be added; others raise
		 * eGeneric.
		 */
		public void					addSheet(Worksheet2 ms) throws SheetErrors, LocalizedException
		{
			getLock();
			try
			{
				if (ms.getBook() != owner.getSheet(0).getBook())
					throw new SheetErrors(ErrorDefinitions.eGeneric);
				owner.getDefaultImpl().addSheet(ms);
			}
			finally
			{
				releaseLock();
			}
		}
		
		/**
		 * The filter range must be one area on this range's first sheet; a copy range, when given,
		 * must meet the same rule. Otherwise eIllegalRange is thrown before any filtering.
		 */
		public void				advancedFilter(CellArea ca, boolean bCopy, boolean bUnique, CellArea fa)
			throws LocalizedException
		{
			getLock();
			try
			{
				Worksheet sheet = owner.getSheet(0);
				Book b = (Book)sheet.getBook();
				RangeCopy rr = RangeCopy.fromAPI(ca);
				if (rr.getAreaCount() == 1 && rr.getSheetCount() == 1 && rr.getSheet(0) == sheet) 
				{
					RangeCopy copyRange = RangeCopy.fromAPI(fa);
					
					if (copyRange != null && (copyRange.getAreaCount() != 1 || copyRange.getSheetCount() != 1 || copyRange.getSheet(0) != sheet))
						throw new SheetErrors(SheetErrors.eIllegalRange);
					
					FormulaEngine fe = b.getCalcEngine();
					advancedFilter(fe.rangeToFormula(b, rr), bCopy, bUnique,
									copyRange != null ? fe.rangeToFormula(b, copyRange) : null);
				}
				else
					throw new SheetErrors(SheetErrors.eIllegalRange);
			}
			finally
			{
				releaseLock();
			}
		}

		public void				advancedFilter(Formula frmRange, boolean bCopy, boolean bUnique, Formula frmCopyRange)
				throws CopyException, LocalizedException
		{
			getLock();
			owner.getDefaultImpl().advancedFilter(frmRange, bCopy, bUnique, frmCopyRange);
			releaseLock();
		}

		public app.filter.AutoFilter		autoFilter() throws LocalizedException
		{
			getLock();
			app.filter.AutoFilter af = owner.getDefaultImpl().autoFilter();
			releaseLock();
			return af;
		}
	
		

		public boolean			contains(int r, int c) 	throws SheetErrors, LocalizedException
		{
			getLock();
			SheetRefs.checkRowAndCol(r, c);
			boolean ret = owner.getDefaultImpl().contains(r, c);
			releaseLock();
			return ret;
		}
	
		public boolean			contains(Worksheet2 ms)
		{
			getLock();
			boolean ret = owner.getDefaultImpl().contains(ms);
			releaseLock();
			return ret;
		}
	
		public CellArea				getArea(int i)	throws ReferenceException, LocalizedException
		{
			getLock();
			owner.checkAreaIndex(i);
			CellArea ca = owner.getDefaultImpl().getArea(i);
			releaseLock();
			return ca;
		}
	
		public CellArea				getArea(CellArea ca, int i)	throws ReferenceException, LocalizedException
		{
			getLock();
			owner.checkAreaIndex(i);
			CellArea ret = owner.getDefaultImpl().getArea(ca, i);
			releaseLock();
			return ret;
		}
		
		public int					getAreaCount()
		{
			getLock();
			int ret = owner.getDefaultImpl().getAreaCount();
			releaseLock();
			return ret;
		}
		
		/**
		 * Routes through getActiveImpl, which can rebuild the hooks, so a hook may answer in place
		 * of the default Impl.
		 */
		public CellFormat			getCellFormat()throws LocalizedException
		{
			getLock();
			CellFormat ret = owner.getActiveImpl().getCellFormat();
			releaseLock();
			return ret;
		}
		public CellFormat			getCellFormat(int x, int y) throws LocalizedException
		{
			getLock();
			CellFormat ret = owner.getActiveImpl().getCellFormat(x, y);
			releaseLock();
			return ret;
		}


		/**
		 * Refuses anything but a single cell before asking the active implementation for the text.
		 */
		public String	 		getEntry() throws CopyException, LocalizedException
		{
			getLock();
			owner.checkOnlyOneCell();
			String ret = owner.getActiveImpl().getEntry();
			releaseLock();
			return ret;
		}	

		public PivotOperations	getPivotRangeRange()
		{
			getLock();
			PivotOperations ret = owner.getDefaultImpl().getPivotRangeRange();
			releaseLock();
			return ret;
		}
		
		public Worksheet2			getSheet(int i) throws ReferenceException, LocalizedException
										{
											getLock();
											owner.checkSheetIndex(i);
											Worksheet2 ret = owner.getDefaultImpl().getSheet(i);
											releaseLock();
											return ret;
										}
	
		public int				getSheetCount()		
							{
								getLock();
								int ret = owner.getDefaultImpl().getSheetCount();
								releaseLock();
								return ret;
							}
		public int				getCol1()
					{
						getLock();
						int ret = owner.getDefaultImpl().getCol1();
						releaseLock();
						return ret;
					}
		public int				getCol2()
					{
						getLock();
						int ret = owner.getDefaultImpl().getCol2();
						releaseLock();
						return ret;
					}
		public int				getContainingArea(int r, int c) throws SheetErrors, LocalizedException
											{
												getLock();
												SheetRefs.checkRowAndCol(r, c);
												int ret = owner.getDefaultImpl().getContainingArea(r, c);
												releaseLock();
												return ret;
											}
		
		public int 				getRow1 ()
						{
							getLock();
							int ret = owner.getDefaultImpl().getRow1();
							releaseLock();
							return ret;
						}					
		
		public int				getRow2()
			{
				getLock();
				int ret = owner.getDefaultImpl().getRow2();
				releaseLock();
				return ret;
			}
	
		public boolean			isColHeaderSelected()
				{
					getLock();
					boolean ret = owner.getDefaultImpl().isColHeaderSelected();
					releaseLock();
					return ret;
				}
		
		public boolean			isRowHeaderSelected()
					{
						getLock();
						boolean ret = owner.getDefaultImpl().isRowHeaderSelected();
						releaseLock();
						return ret;
					}
		public final boolean	isSheetProtected()
					{
						getLock();
						boolean ret = owner.getDefaultImpl().isSheetProtected();
						releaseLock();
						return ret;
					}
		public boolean			isTopLeftHeaderSelected()
							{
								
								getLock();
								boolean ret = owner.getDefaultImpl().isTopLeftHeaderSelected();
								releaseLock();
								return ret;
							}
		public void				removeArea(int i) throws ReferenceException, LocalizedException
									{
										getLock();
										owner.checkAreaIndex(i);
										owner.getDefaultImpl().removeArea(i);
										releaseLock();
									}
	
		/**
		 * Refuses to remove the only remaining sheet with eLastSheet after checking the index.
		 */
		public void					removeSheet(int i) throws CopyException, ReferenceException, LocalizedException
												{
													getLock();
													try
													{
														owner.checkSheetIndex(i);
														if (owner.getSheetCount() == 1)
															throw new CopyException(CopyException.eLastSheet);
														owner.getDefaultImpl().removeSheet(i);
													}
													finally
													{
														releaseLock();
													}
												}
	
		public void				setArea(int r1, int c1, int r2, int c2)	throws SheetErrors, LocalizedException
		{
			getLock();
			SheetRefs.checkRowsAndCols(r1, c1, r2, c2);
			owner.getActiveImpl().setArea(r1, c1, r2, c2);
			releaseLock();
		}
	
		public void				setCellFormat(CellFormat nt) throws ErrorTypes, CopyException, LocalizedException
		{
			getLock();   
			owner.getActiveImpl().setCellFormat(nt);
			releaseLock();
		}
	
		public 	void			setColHeaderSelected(boolean b)
		{
			getLock();
			owner.getDefaultImpl().setColHeaderSelected(b);
			releaseLock();
		}
	
		
		
		/**
		 * Wraps the string in a new buffer and goes through the CharBuffer overload, so the
		 * single-cell check and hook routing apply as well.
		 */
		public int				setEntry(String cv) throws LocalizedException
		{
			getLock();
			int ret = setEntry(new CharBuffer(cv));
			releaseLock();
			return ret;
		}
	
		public int				setEntry(CharBuffer ngNewText) throws CopyException, LocalizedException
		{
			getLock();
			owner.checkOnlyOneCell();
			int result = owner.getActiveImpl().setEntry(ngNewText);
			releaseLock();
			return result;
		}

		public int				setEntry(CharBuffer text,FontRunList ni)
									throws CopyException, LocalizedException
		{
			getLock();
			owner.checkOnlyOneCell();
			int result = owner.getActiveImpl().setEntry(text, ni);
			releaseLock();
			return result;
		}
	
		
		public void				setRowHeaderSelected(boolean b)
										{
											getLock();
											owner.getDefaultImpl().setRowHeaderSelected(b);
											releaseLock();
										}

		public void				setSheet(Worksheet2 ms)
		{
			getLock();
			owner.getActiveImpl().setSheet(ms);		
			releaseLock();
		}
	
		public void				setTopLeftHeaderSelected(boolean b)
										{
											getLock();
											owner.getDefaultImpl().setTopLeftHeaderSelected(b);
											releaseLock();
										}
	
		/**
		 * Writing needs exactly one area and a chart-capable document type; this matches the
		 * assertion in writeText.
		 */
		private void checkWritable(DocumentFormat type) throws LocalizedException
		{
			if (getAreaCount() != 1)
				throw new CopyException(CopyException.eOnlyOneArea);
			if (!type.isChartCapable())
				throw new ErrorDefinitions();
		}
		
		public void write(java.io.File dest, DocumentFormat type) throws LocalizedException, IOException
		{
			getLock();
			checkWritable(type);
			owner.getDefaultImpl().write(dest, type);
			releaseLock();
		}
		
		public void write(java.io.OutputStream out, DocumentFormat type) throws LocalizedException, IOException
		{
			getLock();
			checkWritable(type);
			owner.getDefaultImpl().write(out, type);
			releaseLock();
		}
	}




	
	

	/**
	 * Maps a public CellArea back to its range; null gives null, and any area that is not an API
	 * object fails the cast.
	 */
	public static RangeCopy fromAPI(CellArea ca)
	{
		return ca != null ? ((API)ca).owner() : null;
	}
}
