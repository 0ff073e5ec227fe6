/*
 * Keeps a rectangle of cells in step with its worksheet's anchor index (m_anchors), knowing
 * whether it is in that index through the rtOnAdd/rtOnRemove callbacks. Every method that reshapes
 * the bounds follows the same pattern: it saves onSheet, removes the anchor from the index,
 * changes the bounds and then reinserts it, so the index never holds stale bounds. Fragmenting
 * replaces the anchor with pieces from fragmentRange. startFragment marks it dead and inserts the
 * pieces, and finishFragment removes them and reinserts their parent anchors. The behavior flags
 * are bits of an immutable int, and hit results are chained through nextHit.
 */
package sheet;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.paint.SpatialIndex;

public class RangeAnchor extends CellRange2 implements CellAnchor
{
	private final Worksheet m_model;

	private final CellAnchor.EAnchorType      anchorType; // immutable
	private final int      behavior; // immutable

	/**
	 * Set only while deleteAnchor runs, so a nested call returns at once.
	 */
	private transient boolean       copying;
	/**
	 * True while the anchor sits in its worksheet's m_anchors index, kept by rtOnAdd and
	 * rtOnRemove.
	 */
	private transient boolean       onSheet;
	/**
	 * Next anchor in a hit chain whose head is this anchor.
	 */
	private transient CellAnchor    nextHit;
	/**
	 * Set by startFragment and by a full deleteAnchor, cleared by insertAnchor.
	 */
	private transient boolean       dead;
	/**
	 * Pieces made by startFragment, kept until finishFragment clears them.
	 */
	private transient Array         fragments;
	/**
	 * False while the bounds are being changed, true otherwise.
	 */
	private transient boolean       cloneEnabled;

	protected RangeAnchor(RangeAnchor f, CopyInfo ci) //Copy ctor
	{
		super(f, ci);
		// The worksheet is mapped to its copy destination through ci, and the transient state
		// starts at Java defaults (false or null).
		m_model = (Worksheet)SheetRefs.getDstCopy(f.m_model, ci);
		anchorType = f.anchorType;
		behavior = f.behavior;
	}

	public RangeAnchor(Worksheet sheet, int row1, int col1, int row2, int col2, CellAnchor.EAnchorType anchorType, int behavior)
	{
		super(row1, col1, row2, col2);
		m_model = sheet;
		this.anchorType = anchorType;
		this.behavior = behavior;
		this.cloneEnabled = true;
		this.onSheet = false;
		this.copying = false;
	}

	public void copy(CopySource src, CopyInfo ci)
	{
		super.copy(src, ci);

		RangeAnchor f = (RangeAnchor)src;

		// Only undo copies take the source's on-sheet state; on a rollback an anchor that was on
		// the sheet is revived.
		if (ci.isUndo())
		{
			onSheet = f.onSheet;

			if (ci.isUndoRollback())
				if (onSheet)
					dead = false;
		}
	}

	protected Worksheet getModel() { return m_model; }

	public SpatialIndex.Item.EType rtGetType() { return anchorType; }
	public EAnchorType getType() { return anchorType; }

	public void init(CellRange2 r)
	{
		cloneEnabled = false;
		// onSheet is saved first because deleteAnchor triggers rtOnRemove, which clears the field;
		// reinsertion must use the state from before the change.
		boolean onSheet = this.onSheet;

		if (onSheet)
			deleteAnchor(m_model, true);

		super.copy(r);

		if (onSheet)
			insertAnchor(m_model, true);

		cloneEnabled = true;
	}

	/**
	 * Copying a range is routed through init, so the index is updated as well.
	 */
	public void copy(CellRange2 r) { init(r); }

	public CopyableContainer newInstance(CopyInfo ci){ return new RangeAnchor(this, ci); }
	public CellAnchor getClonedAnchor(CopyInfo ci)
	{
		return (CellAnchor)clone(ci);
	}

	/**
	 * Only the clone is shifted; this anchor keeps its bounds.
	 */
	public CellAnchor cloneAtOffset(CopyInfo ci, int dr, int dc)
	{
		CellAnchor a = (CellAnchor)clone(ci);
		a.offset(dr, dc);
		return a;
	}

	public CellDecoration getCellDecoration() { return null; }

	public CellAnchor replicate(RowColAxis rc, boolean prepend)
	{
		assert false;
		return null;
	}

	protected void afterInsert() {}
	protected void beforeDelete() {}

	/**
	 * The base version produces no fragments.
	 */
	protected Array fragmentRange(int row1, int col1, int row2, int col2)
	{
		return null;
	}

	protected CellAnchor getParentAnchor() { return null; } // any secondary anchor affected by fragmenting this

	public boolean isOnSheet() { return onSheet; }
	public boolean isDead() { return dead; }

	public void rtOnAdd(SpatialIndex rtree)
	{
		super.rtOnAdd(rtree);
		// Only the worksheet's own anchor index counts as being on the sheet; adding to any other
		// spatial index leaves the flag alone.
		if (rtree == m_model.m_anchors)
			onSheet = true;
	}

	public void rtOnRemove(SpatialIndex rtree)
	{
		super.rtOnRemove(rtree);
		if (rtree == m_model.m_anchors)
			onSheet = false;
	}

	public void offset(int dr, int dc)
	{
		cloneEnabled = false;
		boolean onSheet = this.onSheet;

		if (onSheet)
			deleteAnchor(m_model, true);

		super.add(dr, dc);

		if (onSheet)
			insertAnchor(m_model, true);

		cloneEnabled = true;
	}

	/**
	 * Grows only the far corner; for example row2 4 with dr 2 becomes row2 6, while row1 stays as
	 * it was.
	 */
	public void addSize(int dr, int dc)
	{
		cloneEnabled = false;
		boolean onSheet = this.onSheet;

		if (onSheet)
			deleteAnchor(m_model, true);

		setRow2(getRow2() + dr);
		setCol2(getCol2() + dc);

		if (onSheet)
			insertAnchor(m_model, true);

		cloneEnabled = true;
	}

	public void cropTop(int row)
	{
		cloneEnabled = false;
		boolean onSheet = this.onSheet;

		if (onSheet)
			deleteAnchor(m_model, true);

		setRow1(row);

		if (onSheet)
			insertAnchor(m_model, true);

		cloneEnabled = true;
	}

	public void cropLeft(int col)
	{
		cloneEnabled = false;
		boolean onSheet = this.onSheet;

		if (onSheet)
			deleteAnchor(m_model, true);

		setCol1(col);

		if (onSheet)
			insertAnchor(m_model, true);

		cloneEnabled = true;
	}

	public void cropBottom(int row)
	{
		cloneEnabled = false;
		boolean onSheet = this.onSheet;

		if (onSheet)
			deleteAnchor(m_model, true);

		setRow2(row);

		if (onSheet)
			insertAnchor(m_model, true);

		cloneEnabled = true;
	}

	public void cropRight(int col)
	{
		cloneEnabled = false;
		boolean onSheet = this.onSheet;

		if (onSheet)
			deleteAnchor(m_model, true);

		setCol2(col);

		if (onSheet)
			insertAnchor(m_model, true);

		cloneEnabled = true;
	}

	public void set(int row1, int col1, int row2, int col2)
	{
		cloneEnabled = false;
		boolean onSheet = this.onSheet;

		if (onSheet)
			deleteAnchor(m_model, true);

		super.set(row1, col1, row2, col2);

		if (onSheet)
			insertAnchor(m_model, true);

		cloneEnabled = true;
	}

	/**
	 * Collapses the anchor to a single cell.
	 */
	public void set(int row, int col) { set(row, col, row, col); }

	public void union(CellRange3 x)
	{
		cloneEnabled = false;
		boolean onSheet = this.onSheet;

		if (onSheet)
			deleteAnchor(m_model, true);

		super.union(x);

		if (onSheet)
			insertAnchor(m_model, true);

		cloneEnabled = true;
	}

	// replaces this anchor on the sheet by its fragments
	public final void startFragment(int row1, int col1, int row2, int col2)
	{
		// Removes this anchor, marks it dead and, if it was on the sheet, inserts each fragment in
		// its place.
		boolean onSheet = this.onSheet;

		if (onSheet)
			deleteAnchor(m_model, true);

		// dead is set only after the removal, because deleteAnchor skips anchors that are already
		// dead.
		dead = true;
		fragments = fragmentRange(row1, col1, row2, col2);

		if (onSheet)
		{
			int j = fragments.getSize();

			while (j-- > 0)
				((CellAnchor)fragments.get(j)).insertAnchor(m_model, true);
		}
	}

	public void finishFragment()
	{
		// insert records whether any fragment was still on the sheet; only then are the parents
		// reinserted.
		boolean insert = false;
		for (int j = fragments.getSize(); j-- > 0;)
		{
			RangeAnchor a = (RangeAnchor)fragments.get(j);

			if (a.onSheet)
			{
				a.deleteAnchor(m_model, true);
				insert = true;
			}
		}

		final Array parents = new Array();

		// Collects each distinct parent of the fragments that are still alive; find == -1 prevents
		// duplicates.
		for (int j = fragments.getSize(); j-- > 0;)
		{
			RangeAnchor a = (RangeAnchor)fragments.get(j);

			if (a.dead)
				continue;

			CellAnchor parent = a.getParentAnchor();

			if (parent != null)
				if (parents.find(parent) == -1)
					parents.add(parent);
		}

		if (insert)
		{
			int nParents = parents.getSize();

			while (nParents-- > 0)
			{
				RangeAnchor parent = (RangeAnchor)parents.get(nParents);

				if (!parent.onSheet)
					parent.insertAnchor(m_model, true);
			}
		}

		// Must follow startFragment, which sets fragments.
		fragments = null;
	}

	public boolean prepareForFixup(boolean row, boolean add, int index, int count) { return false; }

	public void fixup(boolean row, boolean add, int index, int count)
	{
	}

	/**
	 * Each query tests one bit of behavior, and a set bit gives false; behavior 0x05 makes
	 * movesWithCells and sizesWithPrepend false but sizesWithCells true. The row and type
	 * arguments are not used.
	 */
	public boolean movesWithCells() { return (behavior & 0x01) == 0; }
	public boolean sizesWithCells(boolean row) { return (behavior & 0x02) == 0; }
	public boolean sizesWithPrepend(boolean row) { return (behavior & 0x04) == 0; }
	public boolean sizesWithAppend(boolean row) { return (behavior & 0x08) == 0; }
	public boolean prependsByDefault(boolean row) { return (behavior & 0x10) == 0; }
	public boolean appendsByDefault(boolean row) { return (behavior & 0x20) == 0; }

	public boolean copiesWithCells(short type) { return (behavior & 0x40) == 0; }
	public boolean floatsOverCells() { return false; }

	public boolean diesWithCells(short type) { return (behavior & 0x80) == 0; }
	/**
	 * Unlike the others, this flag is true only when its bit 0x100 is set, so behavior 0 gives
	 * false.
	 */
	public boolean fragmentOnPartialChange() { return (behavior & 0x100) != 0; }

	public boolean replicatesWithCells(RowColAxis rc) { return false; }

	public boolean isProtected() { return false; }

	public void checkMove(Params x) throws ErrorTypes { return; }
	public void checkSize(Params x) throws ErrorTypes { return; }
	public void checkCopy(Params x) throws ErrorTypes { return; }

	public void checkDie(Params x) throws ErrorTypes { return; }
	public void checkPartialChange(Params x) throws ErrorTypes { return; }

	public void checkShear(Params x) throws ErrorTypes { return; }

	public void checkEditCut(Params x) throws ErrorTypes { return; }
	public void checkEditCopy(Params x) throws ErrorTypes { return; }

	public void checkReplicate(Params x) throws ErrorTypes { return; }

	/**
	 * Walks the chain from this anchor, unlinking every member so none keeps a reference to the
	 * next.
	 */
	public final void clearHits()
	{
		CellAnchor a = nextHit;

		while (a != null)
		{
			CellAnchor b = a.getNextHit();
			a.setNextHit(null);
			a = b;
		}

		nextHit = null;
	}

	public void setNextHit(CellAnchor a) { nextHit = a; }
	public CellAnchor getNextHit() { return nextHit; }

	public void insertAnchor(Worksheet sheet, boolean rtOnly)
	{
		// Reinsertion revives an anchor that fragmenting or a full delete had marked dead.
		dead = false;

		insertAnchorDirect(sheet);
		if (rtOnly)
			afterInsert();
	}

	public void deleteAnchor(Worksheet sheet, boolean rtOnly)
	{
		// skip dead anchors and re-entrant deletion
		if (isDead() || copying)
			return;

		copying = true;

		// A full delete runs beforeDelete and marks the anchor dead; the index-only removals used
		// while reshaping leave it alive so it can be reinserted.
		if (!rtOnly)
		{
			beforeDelete();
			dead = true;
		}

		deleteAnchorDirect(sheet);
		copying = false;
	}

	public void insertAnchorDirect(Worksheet sheet)
	{
		sheet.m_anchors.insert(this);
	}

	public void deleteAnchorDirect(Worksheet sheet)
	{
		m_model.m_anchors.delete(this);
	}

}  // end class RangeAnchor
