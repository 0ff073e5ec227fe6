/*
 * Holds one window's view of a Book: window bounds, edit bar layout, tab display options, and
 * which sheet is active and which sheets are selected. Per-sheet selection lives in view info
 * objects that the book keeps for each (view, sheet) pair, reached through getSheetViewInfo.
 * Setters store a field and call fireModified, which notifies a weakly held listener only when the
 * book is initialized and not loading. The load methods store raw values and null out activeSheet,
 * and repairActiveSheet later rebuilds view infos, resolves the active sheet and makes it
 * selected. An inner API object exposes part of this state to callers, holding the book lock
 * around each call.
 */
package sheet;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.FileRecoverable;
import app.binary.ReferenceException;
import app.binary.SheetDeleteException;
import app.paint.ObjectBounds;

import java.lang.ref.WeakReference;

public final class BookView extends SelectionBase
{
	/**
	 * Creates a view with no listener; the weak reference then holds null, so getListener returns
	 * null and isUsed reports false.
	 */
	BookView(Book book)
	{
		this(book,null);
	}

	/**
	 * serialNumber is taken from the book here and never changes afterwards.
	 */
	BookView(Book workbook, BookListener listener)
	{
		book = workbook;
		listenerRef = new WeakReference(listener);
		serialNumber = book.getSerial();
	}
	
	/**
	 * Only undo copies are accepted; a null CopyInfo or one that is not an undo save is rejected.
	 * The snapshot shares the template's Book, and its listenerRef is null rather than an empty
	 * reference.
	 */
	protected BookView(BookView templ, CopyInfo ai) // only undo copies are supported
	{
		super(templ,ai);
		if (ai==null || !ai.isUndoSave())
			throw new UnsupportedOperationException();
		listenerRef = null;
		book = templ.book;
		generation = templ.generation;
		serialNumber = templ.serialNumber;
	}

	public void clear()
	{
	}

	/**
	 * The constructor rejects anything but undo saves, so only undo copies can be created through
	 * this hook.
	 */
	protected CopyableContainer sharedNewInstance(CopyInfo ai)
	{
		return new BookView(this,ai);
	}

	/**
	 * Generation and serial number are not copied here; they come from the constructor.
	 */
	protected void sharedCopy(CopySource objSrcX, CopyInfo ai)
	{
		BookView objSrc = (BookView)objSrcX;
		
		// windowRect is final, so its values are copied into the existing bounds object.
		windowRect.copy(objSrc.windowRect,ai);
		hidden = objSrc.hidden;
		iconic = objSrc.iconic;
		scrollToLastRC = objSrc.scrollToLastRC;
		showTypeMarkers = objSrc.showTypeMarkers;
		showEditBar = objSrc.showEditBar;
		showEditBarCellRef = objSrc.showEditBarCellRef;
		allowDesigner = objSrc.allowDesigner;
		allowShortcutMenus = objSrc.allowShortcutMenus;
		border = objSrc.border;
		activeSheetIndex = objSrc.activeSheetIndex;
		firstShownSheetTab = objSrc.firstShownSheetTab;
		sheetTabRatio = objSrc.sheetTabRatio;
		showTabs = objSrc.showTabs;
		editBarMinimized = objSrc.editBarMinimized;
		editBarRows = objSrc.editBarRows;
		editBarPositionWidth = objSrc.editBarPositionWidth;
		editBarSplitXRatio = objSrc.editBarSplitXRatio;
		editBarSplitRow = objSrc.editBarSplitRow;

        super.sharedCopy(objSrc,ai);
        // With a CopyInfo, the source's active sheet is mapped to its copy through getDstCopy, so
        // the view points into the copied sheets; without one, the same Worksheet object is
        // shared.
        activeSheet = (ai==null || objSrc.activeSheet==null)
            ? objSrc.activeSheet
            : (Worksheet)objSrc.activeSheet.getDstCopy(ai);
	}

	public void copy(BookView objSrc)
	{
		copy(objSrc,null);
	}
	
	/**
	 * Returns null when no listener was given or it has been garbage collected.
	 */
	BookListener getListener()
	{
		return (BookListener)listenerRef.get();
	}

	void clearListener()
	{
		listenerRef.clear();
	}

	/**
	 * Copies only the active sheet and first shown tab; sheet selection flags and other view
	 * settings stay as they are.
	 */
	public void copyViewState(BookView templ, CopyOptions ai)
	{
		activeSheetIndex = templ.activeSheetIndex;
		activeSheet = (ai==null || templ.activeSheet==null) ? templ.activeSheet : (Worksheet)templ.activeSheet.getDstCopy(ai);
		firstShownSheetTab = templ.firstShownSheetTab;
	}

	public int getFirstShownSheetTab()
	{
		return firstShownSheetTab;
	}

	/**
	 * Counts by asking each sheet's view info for this view, so the result ranges from zero to the
	 * sheet count.
	 */
	public int getSelectedSheetCount()
	{
		int selCount = 0;
		for(int Sheet = book.getSheetCount(); Sheet-- > 0; )
			if (getSheetViewInfo(Sheet).isSelected())
				selCount++;
		return selCount;
	}

	/**
	 * Calls clearSelections on the view info of each currently selected sheet; unselected sheets
	 * are left alone.
	 */
	private void clearAllSelections()
	{
		for(int i=book.getSheetCount(); i-- > 0; )
			if (getSheetViewInfo(i).isSelected())
				getSheetViewInfo(i).clearSelections();
	}

	private final int serialNumber;
	int getSerialNumber()
	{
		return serialNumber;
	}

	private boolean border;

	private boolean allowDesigner;

	private boolean allowShortcutMenus;

	private double sheetTabRatio;

	public double getSheetTabRatio()
	{
		return sheetTabRatio;
	}

	private short showTabs;

	public short getShowTabs()
	{
		return showTabs;
	}

	/**
	 * Asks every sheet to create a view info for this view; the active sheet and selection are
	 * reconciled only once the book is initialized.
	 */
	void setGeneration(int generation)
	{
		this.generation = generation;
		for(int i=0; i<book.getSheetCount(); i++)
			book.getSheetImpl(i).createViewInfo(this);
		if (book.isInited())
			repairActiveSheet();
	}


	/**
	 * Jumps to the first sheet and selects it; if getSheet(0) yields null, nothing further
	 * happens.
	 */
	void resetSelection()
	{
		firstShownSheetTab = 0;
		activeSheetIndex = 0;
		activeSheet = (Worksheet)book.getSheet(0);
		if (activeSheet != null)
		{
			repairActiveSheet();
			setSheetSelected(0,true);
		}
	}

	/**
	 * Defaults give an edit bar of 4 rows split at row 1, which satisfies the rows > splitRow > 0
	 * rule that setEditBarSizes asserts.
	 */
	public void init()
	{
		clear();
		showTabs = 1;
		editBarMinimized = true;
		showEditBar = true;
		border = true;
		showEditBarCellRef = true;
		scrollToLastRC = true;
		allowShortcutMenus = true;
		allowDesigner = true;
		showTypeMarkers = false;
		iconic = false;
		hidden = false;
		sheetTabRatio = 0.6;
		editBarRows = 4;
		editBarPositionWidth = 96;
		editBarSplitXRatio = 0.5;
		editBarSplitRow = 1;
		windowRect.set(0,0,0xB40,0x5A0);

		firstShownSheetTab = 0;
		activeSheetIndex = 0;
		activeSheet = (Worksheet)book.getSheet(0);
		if (activeSheet != null)
		{
			repairActiveSheet();
			setSheetSelected(0,true);
		}
	}

	/**
	 * Reverses the createViewInfo loop in setGeneration by removing this view's info from every
	 * sheet.
	 */
	void detachViewInfos()
	{
		for(int i=0; i<book.getSheetCount(); i++)
			book.getSheetImpl(i).removeViewInfo(this);
	}

	public boolean isAllowDesigner()
	{
		return allowDesigner;
	}

	public boolean isAllowShortcutMenus()
	{
		return allowShortcutMenus;
	}

	public boolean isBorder()
	{
		return border;
	}

	public boolean isScrollToLastRC()
	{
		return scrollToLastRC;
	}

	public boolean isSheetSelected(int sheetNumber)
	{
		// Indexes at or past the sheet count report false instead of reaching getSheetViewInfo;
		// only that upper bound is checked.
		return sheetNumber<book.getSheetCount() && getSheetViewInfo(sheetNumber).isSelected();
	}

	private boolean showEditBar;

	public boolean isShowEditBar()
	{
		return showEditBar;
	}

	private boolean showEditBarCellRef;

	public boolean isShowEditBarCellRef()
	{
		return showEditBarCellRef;
	}

	private boolean showTypeMarkers;

	public boolean isShowTypeMarkers()
	{
		return showTypeMarkers;
	}

	/**
	 * These plain setters notify even when the value is unchanged, unlike setSheetTabRatio and
	 * setShowEditBar, which notify only on change.
	 */
	public void setAllowDesigner(boolean allowDesigner)
	{
		this.allowDesigner = allowDesigner;
		fireModified();
	}

	public void setAllowShortcutMenus(boolean allowShortcutMenus)
	{
		this.allowShortcutMenus = allowShortcutMenus;
		fireModified();
	}

	public void setBorder(boolean border)
	{
		this.border = border;
		fireModified();
	}

	/**
	 * If the new active sheet is already selected, the existing group stays; otherwise it becomes
	 * the only selected sheet.
	 */
	public void setActiveSheet(int sheetNumber)
	{
		activeSheetIndex = sheetNumber;
		activeSheet = (Worksheet)book.getSheet(sheetNumber);
		if (!isSheetSelected(sheetNumber))
            setOneSheetSelected(sheetNumber);
		fireModified();
	}

	/**
	 * Notifies only on a real change, and with its own flag value rather than the one fireModified
	 * sends.
	 */
	public void setFirstShownSheetTab(int sheetIndex)
	{
		if (sheetIndex != firstShownSheetTab)
		{
			firstShownSheetTab = sheetIndex;
			fireModifiedFlags(262144);
		}
	}

	/**
	 * Passes modify=false and repairGrouping=false for each sheet, so clearClearAllSelections is
	 * not triggered; fireModified runs once per sheet whose state changes. With sheets 1 and 2
	 * selected, selecting only 2 fires once, for sheet 1.
	 */
	public void setOneSheetSelected(int sheetNumber)
	{
		for(int i=book.getSheetCount(); i-- > 0; )
			setSheetSelected(i,i==sheetNumber, false, false);
	}

	public void setScrollToLastRC(boolean scrollToLastRC)
	{
		this.scrollToLastRC = scrollToLastRC;
		fireModified();
	}

	public void setSheetSelected(int sheetNumber, boolean selected)
	{
		setSheetSelected(sheetNumber,selected,true);
	}
	public void setSheetSelected(int sheetNumber, boolean selected, boolean modify)
	{
		setSheetSelected(sheetNumber,selected,modify,true);
	}
	/**
	 * Does nothing when the state already matches. With repairGrouping, once more than one sheet
	 * is selected, clearSelections runs on every selected sheet: with sheet 0 selected, selecting
	 * sheet 2 gives a count of 2, so sheets 0 and 2 are cleared.
	 */
	public void setSheetSelected(int sheetNumber, boolean selected, boolean modify, boolean repairGrouping)
	{
		if (selected != isSheetSelected(sheetNumber))
		{
			getSheetViewInfo(sheetNumber).setSelected(selected,modify);
			if (repairGrouping && getSelectedSheetCount()>1)
				clearAllSelections();
			fireModified();
		}
	}

	public void setSheetTabRatio(double sheetTabRatio)
	{
		// A NaN ratio never compares equal, so setting NaN notifies every time.
		if (sheetTabRatio != this.sheetTabRatio)
		{
			this.sheetTabRatio = sheetTabRatio;
			fireModified();
		}
	}

	public void setShowEditBar(boolean showEditBar)
	{
		if (this.showEditBar != showEditBar)
		{
			this.showEditBar = showEditBar;
			fireModified();
		}
	}
	
	public void setShowEditBarCellRef(boolean showEditBarCellRef)
	{
		this.showEditBarCellRef = showEditBarCellRef;
		fireModified();
	}

	public void setShowTabs(short showTabs)
	{
		this.showTabs = showTabs;
		fireModified();
	}

	public void setShowTypeMarkers(boolean showTypeMarkers)
	{
		this.showTypeMarkers = showTypeMarkers;
		fireModified();
	}

	/**
	 * Rebuilds missing view infos and deselects hidden sheets, finds the active sheet, makes it
	 * selected, then copies its selections to the other selected sheets.
	 */
	void repairActiveSheet()
	{
		for(int actSel = book.getSheetCount(); actSel-- > 0; )
		{
			Worksheet sheet = book.getSheetImpl(actSel);
			SheetView2 activeView = sheet.findViewInfo(this);
			// A view info that is missing or belongs to another book view is replaced by a fresh
			// one for this view.
			if (activeView==null || activeView.getBook2()!=this)
				activeView = sheet.createViewInfo(this);
			// hidden sheets never stay selected
			if (sheet.getHiddenState() != 0)
				activeView.setSelected(false,false);
		}
		// The known active sheet is looked up by identity, since inserts or deletes may have moved
		// its index; a sheet that is gone or hidden is dropped.
		if (activeSheet != null)
		{
			int index = -1;
			for(int actSel = book.getSheetCount(); index < 0 && actSel-- > 0; )
			{
				Worksheet sheet = book.getSheetImpl(actSel);
				if (sheet == activeSheet && sheet.getHiddenState() == 0)
					index = actSel;
			}
			if (index < 0)
			{
				activeSheet = null;
			}
			else
			{
				activeSheetIndex = index;
			}
		}
		if (activeSheet == null)
		{
			// prefer a selected sheet, then any visible one, searching forward and then back from the old index
			int index = -1;
			// Example: with five sheets, old index 2, only sheet 0 selected, the forward search
			// finds nothing and the backward one picks 0.
			for(int actSel = activeSheetIndex; index < 0 && actSel < book.getSheetCount(); actSel++)
				if (getSheetViewInfo(actSel).isSelected())
					index = actSel;
			// Math.min caps the start when the old index is past the end, so old index 5 with
			// three sheets starts the backward scan at sheet 2.
			for(int actSel = Math.min(activeSheetIndex,book.getSheetCount()); index < 0 && actSel-- > 0; )
				if (getSheetViewInfo(actSel).isSelected())
					index = actSel;
			for(int actSel = activeSheetIndex; index < 0 && actSel < book.getSheetCount(); actSel++)
				if (book.getSheetImpl(actSel).getHiddenState() == 0)
					index = actSel;
			for(int actSel = Math.min(activeSheetIndex,book.getSheetCount()); index < 0 && actSel-- > 0; )
				if (book.getSheetImpl(actSel).getHiddenState() == 0)
					index = actSel;
			// If every search fails, for example when all sheets are hidden, index 0 is used even
			// if that sheet is hidden.
			activeSheetIndex = Math.max(index, 0);
			activeSheet = book.getSheetImpl(activeSheetIndex);
		}
		if (!isSheetSelected(activeSheetIndex))
            setOneSheetSelected(activeSheetIndex);
		syncSelection();
		fireModified();
	}

	/**
	 * Sends a fixed flag value; nothing is sent while the book is uninitialized or loading, or
	 * once the listener is gone.
	 */
	void fireModified()
	{
		if (book.isInited() && !book.isLoading())
		{
			BookListener objBL = getListener();
			if (objBL != null)
				objBL.modified(262146,0);
		}
	}

	/**
	 * Same gating as fireModified, but the caller chooses the flags.
	 */
	void fireModifiedFlags(final int flags)
	{
		if (book.isInited() && !book.isLoading())
		{
			BookListener objBL = getListener();
			if (objBL != null)
				objBL.modified(flags, 0);
		}
	}

	public int getActiveSheetIndex()
	{
		return activeSheetIndex;
	}

	public Worksheet getActiveSheet()
	{
		return activeSheet;
	}

	public SheetView2 getActiveSheetViewInfo()
	{
		// Needs a non-null activeSheet.
		return activeSheet.findViewInfo(this);
	}

	public Book getBook()
	{
		return book;
	}

    SheetView2 getSheetViewInfo(int index)
    {
        // The book owns the mapping from this view and a sheet index to that sheet's view info.
        return book.getViewInfo(this,index);
    }

	public boolean[] getSheetsSelected()
	{
		// The array is a snapshot sized to the current sheet count; changing it does not change
		// the selection.
		boolean[] selected = new boolean[book.getSheetCount()];
		for(int i=book.getSheetCount(); i-- > 0; )
			selected[i] = getSheetViewInfo(i).isSelected();
		return selected;
	}

	/**
	 * Applies flags to the first min(length, sheet count) sheets without notifying, deselects
	 * sheets beyond the array, and ignores extra entries: with five sheets and three flags, sheets
	 * 3 and 4 are cleared. The repair that follows may still deselect hidden sheets and reselect
	 * the active one.
	 */
	public void setSheetsSelected(boolean[] selectedSheets)
	{
		for(int i=book.getSheetCount()>selectedSheets.length ? selectedSheets.length : book.getSheetCount(); i-- > 0; )
			getSheetViewInfo(i).setSelected(selectedSheets[i],false);
		for(int i=selectedSheets.length; i<book.getSheetCount(); i++)
			getSheetViewInfo(i).setSelected(false,false);
		repairActiveSheet();
	}

	/**
	 * Kept together with activeSheet; repairActiveSheet falls back on this index when activeSheet
	 * is null.
	 */
	private int activeSheetIndex;

	/**
	 * Null after loading until repairActiveSheet resolves it from activeSheetIndex.
	 */
	private Worksheet activeSheet;

	private int generation;

	private int editBarRows;

	private int editBarPositionWidth;
		
	private double editBarSplitXRatio;
		
	private int editBarSplitRow;
		
	private boolean editBarMinimized;
	
	/**
	 * getWindowRect returns a copy, so callers cannot change these bounds.
	 */
	private final ObjectBounds windowRect = new ObjectBounds();
	
	private int firstShownSheetTab;
		
	private boolean scrollToLastRC;
		
	private boolean hidden;
		
	private boolean iconic;
	
	/**
	 * transient, so Java serialization skips it.
	 */
	private final transient Book book;

	/**
	 * Weak, so this view does not keep the listener reachable.
	 */
	private final WeakReference listenerRef;
	
	/**
	 * Stores loaded edit bar layout directly, without notifying and without the range checks that
	 * setEditBarSizes asserts.
	 */
	void restoreWindowSettings(int rows, int positionWidth, double splitXRatio, int splitRow, FileRecoverable header)
	{
		this.editBarRows = rows;
		this.editBarPositionWidth = positionWidth;
		this.editBarSplitXRatio = splitXRatio;
		this.editBarSplitRow = splitRow;
	}

	/**
	 * Stores loaded option flags without notifying; allowShortcutMenus is not among them.
	 */
	void restoreOptions(boolean scrollToLastRC, short showTabs, boolean showEditBarCellRef, boolean allowDesigner, boolean border, boolean editBarMinimized, boolean showTypeMarkers, boolean showEditBar, FileRecoverable header)
	{
		this.scrollToLastRC = scrollToLastRC;
		this.showTabs = showTabs;
		this.showEditBarCellRef = showEditBarCellRef;
		this.allowDesigner = allowDesigner;
		this.border = border;
		this.editBarMinimized = editBarMinimized;
		this.showTypeMarkers = showTypeMarkers;
		this.showEditBar = showEditBar;
	}

	/**
	 * Stores only the index and clears the active sheet, so repairActiveSheet resolves it later
	 * from the index.
	 */
	void loadActiveSheet(int activeSheetIndex, FileRecoverable header)
	{
		this.activeSheetIndex = activeSheetIndex;
		this.activeSheet = null;
	}

	/**
	 * Stores loaded window and tab state without notifying; the active sheet is left for
	 * repairActiveSheet to resolve.
	 */
	void loadState(int left, int top, int width, int height, int activeSheetIndex, int firstShownSheetTab, int splitRow, double sheetTabRatio, boolean hidden, boolean iconic, short showTabs, FileRecoverable header) throws Exception
	{
		windowRect.set(left,top,width,height);
		this.activeSheetIndex = activeSheetIndex;
		this.activeSheet = null;
		this.firstShownSheetTab = firstShownSheetTab;
		this.sheetTabRatio = sheetTabRatio;
		this.hidden = hidden;
		this.iconic = iconic;
		this.showTabs = showTabs;
	}

	public ObjectBounds getWindowRect()
	{
		return new ObjectBounds(windowRect);
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public boolean isIconic()
	{
		return iconic;
	}

	/**
	 * Counts selected sheets the same way getSelectedSheetCount does.
	 */
	int countSelectedSheets()
	{
		int n = 0;
		for(int i=book.getSheetCount(); i-- > 0; )
			if (getSheetViewInfo(i).isSelected())
				n++;
		return n;
	}

	/**
	 * A view counts as used only while its listener is still reachable.
	 */
	public boolean isUsed()
	{
		return getListener() != null;
	}

	int getGeneration()
	{
		return generation;
	}
	
	/**
	 * Copies the active sheet's selections into every other selected sheet's view info, so grouped
	 * sheets share one selection; needs a non-null activeSheet.
	 */
	void syncSelection()
	{
		SheetView2 active = activeSheet.findViewInfo(this);
		for(int i=book.getSheetCount(); i-- > 0; )
		{
			SheetView2 other = getSheetViewInfo(i);
			if (other!=active && other.isSelected())
				other.copySelections(active);
		}
	}

	public boolean isEditBarMinimized()
	{
		return editBarMinimized;
	}

	/**
	 * Returns whether the value changed; notification happens only then.
	 */
	public boolean setEditBarMinimized(final boolean yesBoodschap)
	{
		if (editBarMinimized != yesBoodschap)
		{
			editBarMinimized = yesBoodschap;
			fireModified();
			return true;
		}
		return false;
	}

	public int getEditBarRows()
	{
		return editBarRows;
	}

	public int getEditBarPositionWidth()
	{
		return editBarPositionWidth;
	}

	/**
	 * Negative widths are caught only when assertions are enabled; returns true and notifies only
	 * on change.
	 */
	public boolean setEditBarPositionWidth(final int width)
	{
		assert width>=0;
		if (editBarPositionWidth != width)
		{
			this.editBarPositionWidth = width;
			fireModified();
			return true;
		}
		return false;
	}

	public double getEditBarSplitXRatio()
	{
		return editBarSplitXRatio;
	}

	public int getEditBarSplitRow()
	{
		return editBarSplitRow;
	}

	/**
	 * With assertions enabled, this requires rows > splitRow > 0, such as 4 and 1. Returns true
	 * and notifies once if any of the three values changed.
	 */
	public boolean setEditBarSizes(final int rows, final int splitRow, final boolean minimized)
	{
		assert rows>splitRow;
		assert splitRow>0;
		if (editBarRows!=rows ||
			editBarSplitRow!=splitRow ||
			editBarMinimized!=minimized)
		{
			editBarRows = rows;
			editBarSplitRow = splitRow;
			editBarMinimized = minimized;
			fireModified();
			return true;
		}
		return false;
	}

	/**
	 * Skips leading unselected sheets, then a run of selected ones, then unselected ones; the
	 * selection is contiguous if this reaches the end. U S S U gives true; S U S stops at index 2
	 * and gives false. Having no selected sheet, including having no sheets, throws
	 * SheetDeleteException.
	 */
	boolean isSelectionContiguous()
	{
		final int nSheets = book.getSheetCount();
		int i = 0;
		while(i<nSheets && !(getSheetViewInfo(i).isSelected()))
            i++;
		if (i == book.getSheetCount())
			throw new SheetDeleteException(null);
		while(i<nSheets && getSheetViewInfo(i).isSelected())
            i++;
		while(i<nSheets && !getSheetViewInfo(i).isSelected())
            i++;
		return i>=nSheets;
	}

	/**
	 * Selects every visible sheet with modify=true and skips hidden ones; there is no notification
	 * and no grouping check.
	 */
	void selectAllSheets2()
	{
		for(int sheetNumber = 0; sheetNumber<book.getSheetCount(); sheetNumber++)
		{
			if (book.getSheet(sheetNumber).getHiddenState() == 0)
				getSheetViewInfo(sheetNumber).setSelected(true,true);
		}
	}

	/**
	 * Deselects every sheet except the one at the active index, with modify=true.
	 */
	public void ungroupSheets()
	{
		for(int sheetNumber = 0; sheetNumber<book.getSheetCount(); sheetNumber++)
		{
			if (sheetNumber != getActiveSheetIndex())
				getSheetViewInfo(sheetNumber).setSelected(false,true);
		}
	}
	
	public SheetSelection getAPI()
	{
		return api;
	}

	public static BookView fromAPI(SheetSelection api)
	{
		// Casts to the inner API class, so any other SheetSelection implementation is rejected
		// with a ClassCastException.
		return api==null ? null : ((API)api).getOwner();
	}

    
    /**
     * Created once with the view and returned by every getAPI call.
     */
    private final API api = new API();

    /**
     * Each public method takes the book lock, delegates to the owning view, then releases the
     * lock.
     */
    private class API implements SheetSelection
    {
        public void getLock()
        {
            owner.book.getLock();
        }

        public void releaseLock()
        {
            owner.book.releaseLock();
        }

        public int getSelectedSheetCount()
        {
        	getLock();
        	int result = owner.getSelectedSheetCount();
        	releaseLock();
        	return result;
        }

        public Worksheet2 getActiveSheet()
        {
            getLock();
            Worksheet2 result = owner.getActiveSheet();
            releaseLock();
            return result;
        }

        public SheetView getActiveSheetView()
        {
        	getLock();
        	SheetView result = owner.getActiveSheetViewInfo().getAPI();
        	releaseLock();
        	return result;
        }

        public Workbook getBook()
        {
        	getLock();
        	Workbook result = owner.book;
            releaseLock();
            return result;
        }

        /**
         * A worksheet from another book is rejected with eGeneric, and the lock is released before
         * throwing.
         */
        public SheetView getSheetView(Worksheet2 worksheet)
                throws SheetErrors
        {
        	getLock();
        	if (worksheet.getBook() != owner.book)
        	{
        		releaseLock();
        		throw new SheetErrors(SheetErrors.eGeneric);
        	}
            SheetView result = owner.getSheetViewInfo(worksheet.getSheetNumber()).getAPI();
            releaseLock();
            return result;
        }

        /**
         * Unlike the internal accessors, this checks both bounds, releasing the lock before
         * throwing ReferenceException.
         */
        public SheetView getSheetView(int sheetNumber)
                throws ReferenceException
        {
        	getLock();
        	if (sheetNumber<0 || sheetNumber>=owner.book.getSheetCount())
        	{
        		releaseLock();
        		throw new ReferenceException();
        	}
            SheetView result = owner.getSheetViewInfo(sheetNumber).getAPI();
            releaseLock();
            return result;
        }

        public void selectAllSheets()
        {
            getLock();
            owner.selectAllSheets2();
            releaseLock();
        }

        public void ungroupSheets()
        {
            getLock();
            owner.ungroupSheets();
            releaseLock();
        }

    	private API()
    	{
    		owner = BookView.this;
    	}

        BookView getOwner()
		{
			return owner;
		}

		private final BookView owner;
    }

	/**
	 * When the class cannot be found, prints the stack trace and returns null.
	 */
	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
}
