/*
 * Represents one field of a pivot table and keeps its name, its area, an optional combo-box shape,
 * a bit mask of hit flags and a shared null item. Positioning, movement checks and area permission
 * checks are implemented here from the field's area and the owning table's data area. Most
 * optional operations throw UnsupportedFeatureException or a page-area PivotErrors unless a
 * subclass overrides them. The inner API class exposes a field as PivotField4, and its methods
 * follow one pattern: take the table lock, check deletion, often check for an empty cache, wrap
 * edits in a PivotUndoGuard, then unlock. getFieldAPI and fromAPI map between a field and its
 * single API wrapper, and Array holds a typed list with a lookup by name.
 */
package pivot;

import app.binary.CalcContext;
import app.binary.CharBuffer;
import app.binary.FormatFlag;
import app.binary.LockGroup;
import app.binary.ObjectDeletedException;
import app.binary.ReferenceException;
import app.binary.UnsupportedFeatureException;
import sheet.Book;
import sheet.ComboBoxControl;
import sheet.CopyOptions;
import sheet.ObjectAnchor;
import sheet.Worksheet;

/**
 * Abstract base for pivot fields; subclasses supply the refresh, attach, area-permission and
 * item-index hooks, and override whichever optional operations they support.
 */
abstract public class PivotField extends app.binary.CopyableIndexedObject implements PivotFieldBase
{
	/**
	 * Set only by setDeleted and never cleared in this class; every API method except isDeleted
	 * checks it and throws ObjectDeletedException.
	 */
	private boolean deleted = false;

	/**
	 * Bit mask of hit flags: setHit(short n) sets bit n, setHit() sets the low 16 bits, and
	 * isHit() is true when any bit is set.
	 */
	private int hitFlags;
	/**
	 * One per field, handed out by getNullItem; it has no name, position -1, isNullItem() true,
	 * and keeps only its own hit flag.
	 */
	private final NullItem nullItem = new NullItem();

	// Note: when adding or removing members, you also need to update sharedCopy()
	private CharBuffer name;
	/**
	 * For a summary field this flag lets getPosition, setPosition and hide2 use the table's data
	 * area in place of its own area; getOrientation reports code 4 for it when the area is null.
	 */
	private boolean deleteNoCheck;
	/**
	 * Owning table, fixed at construction; it supplies the lock, the book, the data area, undo
	 * scope and markDirty.
	 */
	private final PivotTable2 pivotTable;
	/**
	 * Null when the field sits in no area; getPosition then returns 0 and getOrientation reports
	 * code 0.
	 */
	private PivotViewBase area;
	private sheet.ComboBoxControl shape;

	/**
	 * Reusable buffer filled by API.getItem(String) for each lookup while the table lock is held;
	 * its contents matter only for that one call.
	 */
	private final CharBuffer scratchName;

	@Override
	public void sharedCopy(app.binary.CopySource src, app.binary.CopyInfo copyInfo)
	{
		// Copies this field's state from src; the cast requires src to be a PivotField and
		// copyInfo to be a CopyOptions.
		PivotField cf = (PivotField) src;
		CopyOptions wb = (sheet.CopyOptions) copyInfo;
		// The name gets a new buffer built from the source buffer, so later init calls on one
		// field's name do not touch the other's.
		name = cf.name !=null ? new CharBuffer(cf.name) : null;
		deleteNoCheck = cf.deleteNoCheck;
		super.sharedCopy(src,copyInfo);
		final PivotViewBase otherArea = cf.getArea();
		// The area is not taken from the source; it is looked up by area type in this field's own
		// table, so the copy refers to an area of its own table.
		area = otherArea != null ? this.getPivotTable().getArea(otherArea.getAreaType()) : null;
		// The shape is mapped to its copy only for undo copies or whole-book copies; in any other
		// copy this field's shape reference is left as it was.
		if(copyInfo.isUndo() || wb.isCopyEntireBook())
			shape = (sheet.ComboBoxControl)app.binary.CopyUtil.getDstCopy(cf.shape,copyInfo);
	}
	
	public boolean isDeleted(){return deleted;}
	/**
	 * Marks the table dirty so a deleted field leads to a new layout.
	 */
	public void setDeleted()
	{
		deleted = true;
		pivotTable.markDirty();
	}
	protected abstract void refreshLayout();

	protected final PivotTable2 getPivotTable(){return pivotTable;}
	protected final Book getBook3(){return pivotTable.getBook();}
	/**
	 * Lock group of the owning table; API methods read locale info from it and Array.indexOfName
	 * passes it to name comparison.
	 */
	public final app.binary.LockGroup getGroup() { return getPivotTable().group();}

	/**
	 * Base fields have no layout; both layout getters return null unless overridden.
	 */
	protected FormatFlag getLayout(boolean thisLevel) { return null;}
	protected FormatFlag getDefaultLayout(){ return null;}

	/**
	 * Starts with no area, no name, no shape and an empty scratch buffer; hit flags start at 0.
	 */
	PivotField(PivotTable2 pivotTable)
	{
		this.pivotTable = pivotTable;
		area = null;
		deleteNoCheck = false;
		name = null;
		shape = null;
		scratchName = new CharBuffer();
	}

	PivotField(PivotTable2 pivotTable, CharBuffer name)
	{
		this(pivotTable);
		// Keeps the passed buffer object itself as the name, so a later setName that calls init on
		// it writes into this same object.
		this.name = name;
	}

	protected PivotItem2 getNullItem(){ return nullItem;}

	abstract void refreshValues();

	abstract void clearState();
	abstract boolean isValidArea();

	public final void setHit(int hitFlags)
	{
		this.hitFlags = hitFlags;
	}

	/**
	 * Bit n of the mask; for example index 3 ORs in 1 << 3 = 8 and leaves the other bits as they
	 * were.
	 */
	public final void setHit(short index)
	{
		hitFlags |= (1 << index);
	}

	public final void setHit()
	{
		// 65535 sets bits 0 to 15, marking every index that setHit(short) can set in that range.
		hitFlags = 65535;
	}

	public final void clearHit() { hitFlags = 0; }

	public final int getHit() { return hitFlags; }

	public final boolean isHit()
	{
		return hitFlags != 0;
	}

	/**
	 * Tests one bit; isHit((short)3) is true after setHit((short)3) or setHit().
	 */
	public final boolean isHit(short index) { return (hitFlags & (1 << index)) != 0; }

	/**
	 * Base fields mark no items as hit and report false.
	 */
	public boolean setHitItems(int operEngCat) { return false;}

	protected boolean allowsReorder()
	{
		return true;
	}

	protected boolean isDeleteNoCheck()
	{
		return deleteNoCheck;
	}

	protected void setDeleteNoCheck(boolean deleteNoCheck)
	{
		this.deleteNoCheck = deleteNoCheck;
	}

	protected PivotViewBase getArea(){ return area;}
	protected void setArea(PivotViewBase area){ this.area = area;}

	/**
	 * A summary field with deleteNoCheck set reports its index within the table's data area;
	 * otherwise the index in its own area, or 0 when it has no area, which matches the first
	 * position.
	 */
	public int getPosition()
	{
		if(this.isSummary() && this.isDeleteNoCheck())
		{
			PivotTable2 pt = getPivotTable();
			return pt.getDataArea().indexOfField(this);
		}
		return this.area != null ? this.area.indexOfField(this) : 0;
	}

	/**
	 * With no area nothing can move; for example with 3 fields, index 0 can go to the end or next
	 * but not back, and index 2 can go back but not forward.
	 */
	protected boolean canMove(PivotOperations.EMoveType type)
	{
		PivotViewBase pivotArea = this.getArea();
		if (pivotArea == null)
			return false;

		int fieldCount = pivotArea.getFieldCount2();
		int index = getPosition();

		if (type == PivotOperations.EMoveType.eToBeginning || type == PivotOperations.EMoveType.eToPrevious)
			return index > 0;

		if (type == PivotOperations.EMoveType.eToEnd || type == PivotOperations.EMoveType.eToNext)
			return index < (fieldCount - 1);

		// Move types other than the four named ones are never allowed.
		return false;
	}

	protected void createShape(final Worksheet worksheet, final int x0, final int y0, final int x1, final int y1, final boolean applyStyle)
		throws app.binary.EncryptionException, app.binary.LocalizedException
	{
		// The anchor spans x0,y0 to x1,y1 and is marked not to move with cells.
		ObjectAnchor anchor = new ObjectAnchor();
		anchor.set(x0, y0, x1, y1);
		anchor.m_bDontMove = true;

		sheet.ComboBoxControl comboBox = new sheet.ComboBoxControl(worksheet, anchor, applyStyle);
		ComboBoxControl.Model model = (ComboBoxControl.Model) comboBox.getModel();

		// Configures the combo box model and its handler with fixed type codes before it is added
		// to the drawing.
		model.setType(2);
		model.getHandler().setType((short)1);
		
		worksheet.getDrawingImpl().addShape(comboBox);
		
		// The new combo box becomes this field's shape through setShape, which stores it since it
		// is non-null.
		this.setShape(comboBox);
	}

	protected void removeShape() throws app.binary.EncryptionException, app.binary.LocalizedException
	{
		// Deletes the shape only if it still exists, then clears the reference in every case, so
		// calling this twice is harmless.
		if (shape != null && !shape.isDeleted())
			shape.deleteNoCheck();

		shape = null;
	}

	protected void setShape(final sheet.ComboBoxControl shape)
		throws app.binary.EncryptionException, app.binary.LocalizedException
	{
		// Passing null goes through removeShape, so it deletes the current shape as well as
		// clearing it.
		if (shape == null)
			removeShape();
		else
			this.shape = shape;
	}

	protected sheet.ComboBoxControl getShape()
	{
		return shape;
	}

	/**
	 * Role defaults: base fields are not summaries, data fields or calculated, and count as
	 * numeric.
	 */
	protected boolean isSummary()
	{
		return false;
	}

	protected boolean isDataField2()
	{
		return false;
	}

	protected boolean isCalculated()
	{
		return false;
	}

	protected boolean isNumeric2()
	{
		return true;
	}

	public CharBuffer getName()
	{
		return name;
	}

	/**
	 * The first call creates a buffer from the argument; later calls refill the existing buffer
	 * through init.
	 */
	public void setName(CharBuffer name)
	{
		if(this.name==null)
			this.name = new CharBuffer(name);
		else
			this.name.init(name);
	}

	/**
	 * Throws eDuplicateFieldName only when the table finds a different field under this name, so
	 * renaming a field to its own current name passes.
	 */
	public void checkName(CharBuffer name) throws PivotResources
	{
		final PivotField check = this.getPivotTable().fieldByName(name);
		if (check!=null && check!=this)
			throw new PivotResources(PivotResources.eDuplicateFieldName);
	}

	/**
	 * Hooks for subclasses; both do nothing in the base class.
	 */
	protected void onDeleted() throws app.binary.EncryptionException, app.binary.LocalizedException
	{
	}

	protected void onReset()
	{
	}

	protected abstract void attach(PivotTable2 pivotTable2);

	protected boolean isInnerItem()
	{
		return false;
	}

	protected abstract boolean isFilterAllowed();
	protected abstract boolean isColumnAllowed();
	protected abstract boolean isRowAllowed();
	protected abstract boolean isDataAllowed();

	/**
	 * A null area stands for the data area. Area codes 1, 2 and 3 are checked against the row,
	 * column and filter rules. Any other code is allowed.
	 */
	protected boolean isAllowedIn(PivotViewBase area)
	{
		if (area == null)
			return isDataAllowed();

		switch (area.getAreaType())
		{
		case 1:
			return isRowAllowed();
		case 2:
			return isColumnAllowed();
		case 3:
			return isFilterAllowed();
		default:
			return true;
		}
	}

	public void setPosition(int pos)
		throws app.binary.EncryptionException, PivotErrors, PivotError, app.binary.LocalizedException
	{
		// Worked example with 4 fields: moving from 1 to 2 bumps pos to 3; moving from 1 to 3
		// bumps pos to 4, which is out of range and becomes -1.
		int oldPos = getPosition();
		if (oldPos == pos)
			return;

		// The target is bumped by one only when moving toward the end; moves toward the start pass
		// pos unchanged.
		if (oldPos < pos)
			++pos;

		PivotViewBase area;
		// A summary field can be reordered only while deleteNoCheck is set, and then only within
		// the table's data area.
		if (isSummary())
		{
			if (!isDeleteNoCheck())
				throw new PivotError(PivotError.eCannotReorder);

			PivotTable2 pt = getPivotTable();
			area = pt.getDataArea();
		}
		else
		{
			area = getArea();
		}

		if (area == null)
			throw new PivotError(PivotError.eCannotReorder);

		int fieldCount = area.getFieldCount2();
		// Any target below 0 or at or past the field count becomes -1, which moveToLast also
		// passes in directly.
		if (pos < 0 || pos >= fieldCount)
			pos = -1;
		area.moveField(area, this, pos);
		// Marks the table dirty only after moveField has returned, so a move that throws does not
		// mark it.
		getPivotTable().markDirty();
	}

	protected void moveToFirst()
		throws app.binary.EncryptionException, PivotErrors, PivotError, app.binary.LocalizedException
	{
		setPosition(0);
	}

	protected void moveToLast()
		throws app.binary.EncryptionException, PivotErrors, PivotError, app.binary.LocalizedException
	{
		// -1 is not equal to the current position, is not bumped, and stays -1 after the range
		// check.
		setPosition(-1);
	}

	protected void moveNext()
		throws app.binary.EncryptionException, PivotErrors, PivotError, app.binary.LocalizedException
	{
		// Passes getPosition()+1, which setPosition bumps again; from index 1 moveField receives
		// 3.
		setPosition(getPosition() + 1);
	}

	protected void movePrevious()
		throws app.binary.EncryptionException, PivotErrors, PivotError, app.binary.LocalizedException
	{
		// Passes getPosition()-1 without any bump, since the target lies before the current index.
		setPosition(getPosition() - 1);
	}

	/**
	 * Optional operations: this one and the others down to getSourceName throw
	 * UnsupportedFeatureException in the base class unless a subclass overrides them;
	 * hasCalculatedItem2 and isGrouped2 return false instead.
	 */
	protected PivotFieldItems getDataSettings()
	{
		throw new UnsupportedFeatureException();
	}

	protected void setDataFieldSettings(PivotFieldItems pivotFieldItems)
		throws PivotErrors
	{
		throw new UnsupportedFeatureException();
	}

	protected Summary getSummaryAt(int index)
	{
		throw new UnsupportedFeatureException();
	}

	protected int getSummaryCount2()
	{
		throw new UnsupportedFeatureException();
	}

	protected DataFieldSettings getSummaryFieldSettings2()
	{
		throw new UnsupportedFeatureException();
	}

	protected void checkSummarySettings(DataFieldSettings dataFieldSettings)
		throws PivotErrors
	{
		throw new UnsupportedFeatureException();
	}

	protected void setSummarySettings(DataFieldSettings dataFieldSettings)
		throws app.binary.LocalizedException
	{
		throw new UnsupportedFeatureException();
	}

	protected PivotFieldItem addCalculatedItemImpl(String name, String formula, CalcContext info)
		throws PivotErrors, PivotResources, app.binary.LocalizedException
	{
		throw new UnsupportedFeatureException();
	}

	protected void applyFieldGroup(FieldGroupDef fieldGroupDef)
		throws PivotErrors, PivotError, app.binary.LocalizedException
	{
		throw new UnsupportedFeatureException();
	}

	protected void validateCalculatedItem()
		throws PivotErrors
	{
		throw new UnsupportedFeatureException();
	}

	protected FieldGroupDef createFieldGroupDef2()
	{
		throw new UnsupportedFeatureException();
	}

	protected FieldGroupDef getFieldGroupDef2()
	{
		throw new UnsupportedFeatureException();
	}

	protected void deleteCalculatedItem2(String calculatedItemName)
		throws app.binary.LocalizedException
	{
		throw new UnsupportedFeatureException();
	}

	protected int getCalculatedItemCount2()
		throws PivotErrors
	{
		throw new UnsupportedFeatureException();
	}

	protected PivotFieldItem getCalculatedItem2(int index)
		throws PivotErrors
	{
		throw new UnsupportedFeatureException();
	}

	protected String getFormula(CalcContext info)
	{
		throw new UnsupportedFeatureException();
	}

	/**
	 * Returns false in the base class, so fields without calculated items need no override here.
	 */
	protected boolean hasCalculatedItem2()
		throws PivotErrors
	{
		return false;
	}

	protected void setFormula(String formula, CalcContext info)
		throws app.binary.EncryptionException, PivotErrors, PivotResources, app.binary.LocalizedException
	{
		throw new UnsupportedFeatureException();
	}

	protected PivotField3 getFieldSettings2()
	{
		throw new UnsupportedFeatureException();
	}
	
	protected void setFieldSettings2(PivotField3 pivotFieldSettings)
		throws PivotErrors, app.binary.LocalizedException
	{
		throw new UnsupportedFeatureException();
	}

	public PivotItem2 getAbstractItem(int index)
	{
		throw new UnsupportedFeatureException();
	}

	protected PivotItem2 getAbstractItemByName(CharBuffer name)
	{
		throw new UnsupportedFeatureException();
	}

	protected abstract int indexOfItem(PivotItem2 item);

	protected int getItemCount2()
		throws PivotErrors
	{
		throw new UnsupportedFeatureException();
	}

	/**
	 * A summary field with no area but with deleteNoCheck set is removed from the data area; a
	 * field with no area at all is left alone and the table is not marked dirty.
	 */
	protected void hide2()
		throws app.binary.EncryptionException, PivotError, app.binary.LocalizedException
	{
		PivotTable2 pt = getPivotTable();
		PivotViewBase area = getArea();
		if (isSummary() && area == null && isDeleteNoCheck())
			area = pt.getDataArea();

		if (area != null)
		{
			area.removeField(this);
			pt.markDirty();
		}
	}

	protected boolean isGrouped2()
	{
		return false;
	}

	/**
	 * Page-area operations fail with eFieldNotInPageArea unless a subclass that lives in the page
	 * area overrides them.
	 */
	protected PivotItem2 getPageItem()
		throws PivotErrors
	{
		throw new PivotErrors(PivotErrors.eFieldNotInPageArea);
	}

	protected void setPageName(String name)
		throws PivotErrors
	{
		throw new PivotErrors(PivotErrors.eFieldNotInPageArea);
	}

	protected void setPageItem(PivotFieldItem pivotFieldItem)
		throws PivotErrors
	{
		throw new PivotErrors(PivotErrors.eFieldNotInPageArea);
	}

	protected PivotItem2.Array getPageItems2()
		throws PivotErrors
	{
		throw new PivotErrors(PivotErrors.eFieldNotInPageArea);
	}

	/**
	 * Only row (1) and column (2) areas count; the field is inner when its position equals the
	 * area's last index, so in 3 row fields only index 2 is inner.
	 */
	protected boolean isInnerPosition()
	{
		PivotViewBase area = this.getArea();
		if (area != null && (area.getAreaType() == 1 || area.getAreaType() == 2))
			return this.getPosition() == area.getLastIndex();

		return false;
	}

	protected CharBuffer getSourceName()
	{
		throw new UnsupportedFeatureException();
	}

	/**
	 * Public wrapper around the enclosing field; each method takes the table lock before reading
	 * or changing the field.
	 */
	protected class API implements PivotField4
	{
		private final PivotField pivotField;

		protected final PivotField getPivotField(){return pivotField;}

		public String getName()
		{
			getLock();
			if(this.getPivotField().isDeleted())
			{
				releaseLock();
				throw new ObjectDeletedException();
			}
			// The name is converted to a String while the lock is held, and the lock is released
			// before returning it.
			final String name = getPivotField().getName().toString();
			releaseLock();
			return name;
		}

		/**
		 * Uses try/finally, so the lock is released on every path out of this method.
		 */
		public void setName(String str)
			throws PivotRangeException, PivotResources, PivotNameException, app.binary.LocalizedException
		{
			getLock();
			try
			{
				if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
				// Checks run in order: deleted, empty cache, null name; checkName runs before
				// setName so a duplicate leaves the old name in place.
				if (pivotField.getPivotTable().isCacheEmpty())
					throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

				if (str == null)
					throw new PivotNameException(PivotNameException.eInvalidFieldName);

				final CharBuffer buf = new CharBuffer(str);
				pivotField.checkName(buf);
				getPivotField().setName(buf);
			}
			finally
			{
				releaseLock();
			}
		}

		public void hide()
			throws app.binary.EncryptionException, PivotRangeException, PivotError, app.binary.LocalizedException
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			final PivotTable2 pt2 = pivotField.getPivotTable();
			if (pt2.isCacheEmpty())
			{
				releaseLock();
				throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
			}

			// The undo guard here is scoped to the table; calculated item, grouping and formula
			// edits use pivotGroup() as the scope.
			final PivotUndoGuard undo = PivotUndoGuard.create(pivotField.getPivotTable(), pivotField.getPivotTable().getBook());

			getPivotField().hide2();

			// validateDefault runs after the change and finish closes the undo step.
			undo.validateDefault();
			undo.finish();
			releaseLock();
		}

		public boolean isDataField()
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			boolean ret = getPivotField().isDataField2();
			releaseLock();
			return ret;
		}

		public boolean isCalculated()
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			boolean ret = getPivotField().isCalculated();
			releaseLock();
			return ret;
		}

		/**
		 * Reads the flag without taking the lock and without throwing on a deleted field.
		 */
		public boolean isDeleted()
		{
			return getPivotField().isDeleted();
		}

		public boolean isGrouped()
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			boolean ret = getPivotField().isGrouped2();
			releaseLock();
			return ret;
		}

		public boolean isInner()
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			boolean ret = getPivotField().isInnerPosition();
			releaseLock();
			return ret;
		}

		public boolean isSummary()
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			boolean ret = getPivotField().isSummary();
			releaseLock();
			return ret;
		}

		public boolean isNumeric()
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			boolean ret = getPivotField().isNumeric2();
			releaseLock();
			return ret;
		}

		/**
		 * Binds the wrapper to the enclosing field instance.
		 */
		protected API() {
			pivotField = PivotField.this;
		}

		public int getSummaryCount()
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			int ret = getPivotField().getSummaryCount2();
			releaseLock();
			return ret;
		}

		/**
		 * Returns the API object of the summary at index; an index outside the checked range gives
		 * ReferenceException after unlocking.
		 */
		public PivotField4 getSummary(int index)
			throws PivotErrors, ReferenceException
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			if (index >= 0 && index < getItemCount())
			{
				PivotField4 ret = getPivotField().getSummaryAt(index).getFieldAPI();
				releaseLock();
				return ret;
			}
			releaseLock();
			throw new ReferenceException();
		}

		public DataFieldSettings getSummaryFieldSettings()
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			DataFieldSettings ret = getPivotField().getSummaryFieldSettings2();
			releaseLock();
			return ret;
		}

		/**
		 * Settings are checked before the undo guard is created, so rejected settings record no
		 * undo step.
		 */
		public void setSummaryFieldSettings(DataFieldSettings dataFieldSettings)
			throws PivotRangeException, app.binary.LocalizedException
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			if (pivotField.getPivotTable().isCacheEmpty())
			{
				releaseLock();
				throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
			}

			pivotField.checkSummarySettings(dataFieldSettings);

			final PivotUndoGuard undo = PivotUndoGuard.create(pivotField.getPivotTable(), pivotField.getPivotTable().getBook());
			getPivotField().setSummarySettings(dataFieldSettings);
			undo.validateDefault();
			undo.finish();
			releaseLock();
		}

		/**
		 * Callers hold the lock; this releases it itself only on the empty-cache path, and
		 * otherwise the caller unlocks.
		 */
		private PivotDataField addCalculated(String name, String formula, CalcContext info)
			throws PivotErrors, PivotResources, PivotRangeException, app.binary.LocalizedException
		{
			if (this.getPivotField().getPivotTable().isCacheEmpty())
			{
				releaseLock();
				throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
			}

			final PivotUndoGuard undo = PivotUndoGuard.create(this.getPivotField().getPivotTable().pivotGroup(), this.getPivotField().getPivotTable().getBook());
			final PivotFieldItem item = getPivotField().addCalculatedItemImpl(name, formula, info);
			// validateDefault runs before the item's API object is fetched, and finish runs after
			// it.
			undo.validateDefault();
			final PivotDataField ret = item.getItemAPI();
			undo.finish();

			return ret;
		}

		public PivotDataField addCalculatedItem(String name, String formula)
			throws PivotErrors, PivotResources, PivotRangeException, app.binary.LocalizedException
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			// Passes the constant argument to getBasicLocaleInfo, while addCalculatedItemLocal
			// uses the no-argument overload; the same pairing is used by getFormula and
			// setFormula.
			final PivotDataField ret = addCalculated(name, formula, pivotField.getGroup().getBasicLocaleInfo(536870912));
			releaseLock();
			return ret;
		}

		public PivotDataField addCalculatedItemLocal(String name, String formula)
			throws PivotErrors, PivotResources, PivotRangeException, app.binary.LocalizedException
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			final PivotDataField ret = addCalculated(name, formula, pivotField.getGroup().getBasicLocaleInfo());
			releaseLock();
			return ret;
		}

		public void applyFieldGroupDef(RangeSpinner def)
			throws PivotRangeException, PivotErrors, PivotError, app.binary.LocalizedException
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();

			if (pivotField.getPivotTable().isCacheEmpty())
			{
				releaseLock();
				throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
			}

			final PivotUndoGuard undo = PivotUndoGuard.create(pivotField.getPivotTable().pivotGroup(), pivotField.getPivotTable().getBook());
			getPivotField().applyFieldGroup((FieldGroupDef) def);
			undo.validateDefault();
			undo.finish();
			releaseLock();
		}

		/**
		 * The API area is converted with PivotViewBase.fromAPI, then isAllowedIn decides; a null
		 * area is judged by the data-area rule.
		 */
		public boolean canAddToArea(AnchorSet area)
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			boolean ret = getPivotField().isAllowedIn(PivotViewBase.fromAPI(area));
			releaseLock();
			return ret;
		}

		/**
		 * Runs the field's own calculated-item validation only after the deletion and empty-cache
		 * checks pass.
		 */
		public void checkCanAddCalculatedItem()
			throws PivotErrors, PivotRangeException
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			if (pivotField.getPivotTable().isCacheEmpty())
			{
				releaseLock();
				throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
			}

			getPivotField().validateCalculatedItem();
			releaseLock();
		}

		/**
		 * These dialog checks only test for deletion and an empty cache; passing means returning
		 * without an exception.
		 */
		public void checkCanShowDateGroupDialog()
			throws PivotRangeException
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			if (pivotField.getPivotTable().isCacheEmpty())
			{
				releaseLock();
				throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
			}
			releaseLock();
		}

		public void checkCanShowFieldSettings()
			throws PivotRangeException
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			if (pivotField.getPivotTable().isCacheEmpty())
			{
				releaseLock();
				throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
			}
			releaseLock();
		}

		public void checkCanShowItemFilterDlg()
			throws PivotRangeException
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			if (pivotField.getPivotTable().isCacheEmpty())
			{
				releaseLock();
				throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
			}
			releaseLock();
		}

		public void checkCanShowNumericGroupDialog()
			throws PivotRangeException
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			if (pivotField.getPivotTable().isCacheEmpty())
			{
				releaseLock();
				throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
			}
			releaseLock();
		}

		/**
		 * Creates a new group definition from the field, returned through its RangeSpinner
		 * interface type.
		 */
		public RangeSpinner createFieldGroupDef()
			throws PivotRangeException
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			if (pivotField.getPivotTable().isCacheEmpty())
			{
				releaseLock();
				throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
			}
			final FieldGroupDef fieldGroupDef = getPivotField().createFieldGroupDef2();
			releaseLock();
			return fieldGroupDef;
		}

		public void deleteCalculatedItem(String name)
			throws PivotRangeException, app.binary.LocalizedException
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			if (pivotField.getPivotTable().isCacheEmpty())
			{
				releaseLock();
				throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
			}

			final PivotUndoGuard undo = PivotUndoGuard.create(pivotField.getPivotTable().pivotGroup(), pivotField.getPivotTable().getBook());
			getPivotField().deleteCalculatedItem2(name);
			undo.validateDefault();
			undo.finish();
			releaseLock();
		}

		/**
		 * A PivotErrors from the field is turned into a count of 0 after unlocking.
		 */
		public int getCalculatedItemCount()
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			try
			{
				final int ret = getPivotField().getCalculatedItemCount2();
				releaseLock();
				return ret;
			}
			catch (PivotErrors ec)
			{
				releaseLock();
				return 0;
			}
		}

		/**
		 * A PivotErrors from the field is turned into a null result after unlocking.
		 */
		public PivotDataField getCalculatedItem(int index)
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			try
			{
				final PivotDataField ret = getPivotField().getCalculatedItem2(index).getItemAPI();
				releaseLock();
				return ret;
			}
			catch (PivotErrors ec)
			{
				releaseLock();
				return null;
			}
		}

		/**
		 * A PivotErrors from the field is turned into false after unlocking.
		 */
		public boolean hasCalculatedItem()
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			try
			{
				boolean ret = getPivotField().hasCalculatedItem2();
				releaseLock();
				return ret;
			}
			catch (PivotErrors ec)
			{
				releaseLock();
				return false;
			}
		}

		public PivotFieldItems getDataFieldSettings()
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			PivotFieldItems ret = getPivotField().getDataSettings();
			releaseLock();
			return ret;
		}

		public void setDataFieldSettings(PivotFieldItems pivotFieldItems)
			throws PivotErrors, PivotRangeException, app.binary.LocalizedException
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			if (pivotField.getPivotTable().isCacheEmpty())
			{
				releaseLock();
				throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
			}

			final PivotUndoGuard undo = PivotUndoGuard.create(pivotField.getPivotTable(), pivotField.getPivotTable().getBook());
			getPivotField().setDataFieldSettings(pivotFieldItems);
			undo.validateDefault();
			undo.finish();
			releaseLock();
		}

		/**
		 * Returns the field's current group definition; the base class throws
		 * UnsupportedFeatureException.
		 */
		public RangeSpinner getFieldGroupDef()
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			final FieldGroupDef ret = getPivotField().getFieldGroupDef2();
			releaseLock();
			return ret;
		}

		/**
		 * Shared by getFormula and getFormulaLocal, which differ only in the locale info passed.
		 */
		private String getFormulaImpl(CalcContext info)
		{
			return getPivotField().getFormula(info);
		}

		public String getFormula()
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			final String str = getFormulaImpl(pivotField.getGroup().getBasicLocaleInfo(536870912));
			releaseLock();
			return str;
		}

		public String getFormulaLocal()
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			final String str = getFormulaImpl(pivotField.getGroup().getBasicLocaleInfo());
			releaseLock();
			return str;
		}

		/**
		 * The field returns a PivotField3, handed out as its PivotField2 type; setFieldSettings
		 * casts back to PivotField3.
		 */
		public PivotField2 getFieldSettings()
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			final PivotField3 ret = getPivotField().getFieldSettings2();
			releaseLock();
			return ret;
		}

		public void setFieldSettings(PivotField2 pivotFieldSettings)
			throws PivotErrors, PivotRangeException, app.binary.LocalizedException
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			if (pivotField.getPivotTable().isCacheEmpty())
			{
				releaseLock();
				throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
			}

			final PivotUndoGuard undo = PivotUndoGuard.create(pivotField.getPivotTable(), pivotField.getPivotTable().getBook());
			getPivotField().setFieldSettings2((PivotField3) pivotFieldSettings);
			undo.validateDefault();
			undo.finish();
			releaseLock();
		}

		/**
		 * Like addCalculated, the caller holds the lock and unlocks after a normal return; this
		 * method unlocks only on the empty-cache path.
		 */
		private void setFormulaImpl(String formula, CalcContext info)
			throws app.binary.EncryptionException, PivotErrors, PivotResources, PivotRangeException, app.binary.LocalizedException
		{
			if (pivotField.getPivotTable().isCacheEmpty())
			{
				releaseLock();
				throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
			}

			final PivotUndoGuard undo = PivotUndoGuard.create(pivotField.getPivotTable().pivotGroup(), pivotField.getPivotTable().getBook());
			getPivotField().setFormula(formula, info);
			undo.validateDefault();
			undo.finish();
		}

		public void setFormula(String formula)
			throws app.binary.EncryptionException, PivotErrors, PivotResources, PivotRangeException, app.binary.LocalizedException
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			setFormulaImpl(formula, pivotField.getGroup().getBasicLocaleInfo(536870912));
			releaseLock();
		}

		public void setFormulaLocal(String formula)
			throws app.binary.EncryptionException, PivotErrors, PivotResources, PivotRangeException, app.binary.LocalizedException
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			setFormulaImpl(formula, pivotField.getGroup().getBasicLocaleInfo());
			releaseLock();
		}

		/**
		 * The index is checked against getItemCount(), which takes the same lock again while it is
		 * already held.
		 */
		public PivotDataField getItem(int index)
			throws ReferenceException
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			if (index >= 0 && index < getItemCount())
			{	
				final PivotDataField ret = getPivotField().getAbstractItem(index).getItemAPI();
				releaseLock();
				return ret;
			}
			releaseLock();
			throw new ReferenceException();
		}

		public PivotDataField getItem(String name)
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();

			// The name is copied into the shared scratch buffer so the lookup takes a CharBuffer;
			// no match gives null.
			pivotField.scratchName.init(name);
			final PivotItem2 item2 = getPivotField().getAbstractItemByName(pivotField.scratchName);
			final PivotDataField item = item2 != null ? item2.getItemAPI() : null;

			releaseLock();
			return item;
		}

		public PivotTable.EArea getOrientation()
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			// Starts from area code 0, uses the area's own type when placed, and code 4 for an
			// unplaced field with deleteNoCheck set.
			PivotTable.EArea orient = PivotTable.EArea.fromCode((short) 0);
			PivotViewBase area = pivotField.getArea();
			if (area != null)
				orient = PivotTable.EArea.fromCode(area.getAreaType());
			else if (pivotField.isDeleteNoCheck())
				orient = PivotTable.EArea.fromCode((short) 4);
			releaseLock();
			return orient;
		}

		/**
		 * A PivotErrors from the field gives 0 after unlocking.
		 */
		public int getItemCount()
		{
			getLock();
			try
			{

				if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
				final int ret2 = getPivotField().getItemCount2();
				releaseLock();
				return ret2;
			}
			catch (PivotErrors ec)
			{
				releaseLock();
				return 0;
			}
		}

		/**
		 * The lock belongs to the owning table, so API objects of all fields in one table share
		 * it.
		 */
		public void getLock()
		{
			pivotField.getPivotTable().lock();
		}

		public void releaseLock()
		{
			pivotField.getPivotTable().unlock();
		}

		public int getPosition()
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			final int ret2 = getPivotField().getPosition();
			releaseLock();
			return ret2;
		}

		public void setPosition(int position)
			throws app.binary.EncryptionException, PivotRangeException, PivotErrors, PivotError, app.binary.LocalizedException
		{
			getLock();
			try
			{
				if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
				if (pivotField.getPivotTable().isCacheEmpty())
					throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

				// The inner finally calls undo.finish even when setPosition throws, while
				// validateDefault runs only after a successful move; the outer finally then
				// unlocks.
				final PivotUndoGuard undo = PivotUndoGuard.create(pivotField.getPivotTable(), pivotField.getPivotTable().getBook());
				try
				{
					getPivotField().setPosition(position);
					undo.validateDefault();
				}
				finally
				{
					undo.finish();
				}
			}
			finally
			{
				releaseLock();
			}
		}

		public String getSourceName()
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			final String str = getPivotField().getSourceName().toString();
			releaseLock();
			return str;
		}

		public PivotDataField getPage()
			throws PivotErrors
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			// The base class throws PivotErrors here; a null page item yields a null result.
			final PivotItem2 pivotField = getPivotField().getPageItem();
			final PivotDataField item = pivotField != null ? pivotField.getItemAPI() : null;
			releaseLock();
			return item;
		}

		public void setPage(String itemName)
			throws PivotRangeException, PivotErrors, app.binary.LocalizedException
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			if (pivotField.getPivotTable().isCacheEmpty())
			{
				releaseLock();
				throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
			}

			final PivotUndoGuard undo = PivotUndoGuard.create(pivotField.getPivotTable(), pivotField.getPivotTable().getBook());
			// Sets the page by item name; the base class rejects it with eFieldNotInPageArea.
			getPivotField().setPageName(itemName);
			undo.validateDefault();
			undo.finish();
			releaseLock();
		}

		public void setPage(PivotDataField page)
			throws PivotRangeException, PivotErrors, app.binary.LocalizedException
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			if (pivotField.getPivotTable().isCacheEmpty())
			{
				releaseLock();
				throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
			}

			final PivotUndoGuard undo = PivotUndoGuard.create(pivotField.getPivotTable(), pivotField.getPivotTable().getBook());
			// Converts the API item back to a PivotFieldItem before setting it as the page.
			getPivotField().setPageItem(PivotFieldItem.fromAPI(page));
			undo.validateDefault();
			undo.finish();
			releaseLock();
			
		}

		public PivotDataField[] getPageItems()
			throws PivotErrors
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			final PivotItem2.Array items;
			try
			{
				// A PivotErrors from the field is rethrown after unlocking.
				items = getPivotField().getPageItems2();
			}
			catch (PivotErrors ec)
			{
				releaseLock();
				throw ec;
			}
			try
			{
				// Any exception while converting the items to API objects turns into a null result
				// after unlocking.
				final PivotDataField[] ret = PivotFieldItem.toAPIArray(items);
				releaseLock();
				return ret;
			}
			catch (Exception e)
			{
				releaseLock();
				return null;
			}
		}

		public void ungroup()
			throws app.binary.LocalizedException
		{
			getLock();
			if(this.getPivotField().isDeleted()) throw new ObjectDeletedException();
			// An ungrouped field returns at once, before the empty-cache check, so it is a no-op
			// even on an empty cache.
			if (!getPivotField().isGrouped2())
			{
				releaseLock();
				return;
			}

			if (pivotField.getPivotTable().isCacheEmpty())
			{
				releaseLock();
				throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
			}

			final PivotUndoGuard undo = PivotUndoGuard.create(pivotField.getPivotTable(), pivotField.getPivotTable().getBook());
			((PivotFieldImpl) getPivotField()).ungroupImpl();
			undo.validateDefault();
			undo.finish();
			releaseLock();
		}
	}

	/**
	 * Placeholder item: its setters ignore input, getters return null, false or -1, and only the
	 * hit flag holds state.
	 */
	private class NullItem extends app.binary.CopyableIndexedObject implements PivotItem2
	{				
		private boolean hit;

		/**
		 * Returns null, so no new instance is produced for the null item when copying.
		 */
		@Override
		public app.binary.CopyableContainer sharedNewInstance(app.binary.CopyInfo copyInfo) { return null;}
		
		@Override
		public LockGroup getGroup() {return null;}

		@Override
		public CharBuffer getName() { return null;}

		@Override
		public void setName(CharBuffer name){}

		@Override
		public void checkName(CharBuffer name){}

		@Override
		public int getPosition() { return -1;}

		@Override
		public void setPosition(int position){}

		@Override
		public CharBuffer getSourceName() { return null;}

		@Override
		public boolean isShowingDetail() { return false;}

		@Override
		public void setShowDetail(boolean show){}

		@Override
		public boolean isVisible() {return false;}

		@Override
		public void setVisibility(boolean show){}

		@Override
		public boolean isHit() { return hit;}

		@Override
		public void setHit() {hit = true;}

		@Override
		public void clearHit(){hit = false;}

		@Override
		public boolean isSummary() { return false;}

		@Override
		public boolean isCalculated() { return false;}

		@Override
		public boolean isNullItem() { return true;}

		@Override
		public String getFormula(CalcContext info) { return null;}

		@Override
		public void setFormula(String formula, CalcContext info){}

		@Override
		public PivotDataField getItemAPI() {	return null;}

		private NullItem()
		{
		}
	}

	/**
	 * Item array that keeps a PivotField-typed reference to the same array passed to setItems.
	 */
	public static class Array extends app.binary.ItemArray
	{
		private PivotField[] items;

		@Override
		protected app.binary.CopyableContainer sharedNewInstance(app.binary.CopyInfo copyInfo)
		{
			return new Array();
		}

		@Override
		protected void setItems(Object[] items)
		{
			super.setItems(items);
			// The cast requires the array passed in to be a PivotField[].
			this.items = (PivotField[]) items;
		}

		
		protected PivotField getItem2(int index)
		{
			return items[index];
		}

		/**
		 * Scans from the last index down, so with duplicate names the highest index wins; returns
		 * -1 when none matches.
		 */
		protected int indexOfName(CharBuffer name)
		{
			for (int i = this.getSize(); --i >= 0;)
			{
				PivotField f = this.getItem2(i);
				if (f.getName().compare(f.getGroup(), name, true) == 0)
					return i;
			}

			return -1;
		}
		
		public Array()
		{
			// The class object is looked up on first construction and cached in classCache for
			// later arrays.
			super(classCache!=null? classCache : (classCache=classForName("pivot.PivotField")));
		}
	}

	/**
	 * Creates the API wrapper on first use and returns the same one afterwards, so each field has
	 * at most one.
	 */
	public PivotField4 getFieldAPI()
	{
		if (fieldAPI == null)
			fieldAPI = new API();

		return fieldAPI;
	}

	/**
	 * Unwraps an API object back to its field; the cast requires obj to be an API instance from
	 * this class.
	 */
	public static PivotField fromAPI(PivotField4 obj)
	{
		return ((API) obj).getPivotField();
	}

	/**
	 * Transient, so it is left out of Java serialization; sharedCopy does not copy it, so a copy
	 * builds its own wrapper.
	 */
	private transient API fieldAPI;

	static Class classCache;
	/**
	 * Returns null after printing the stack trace when the class cannot be found.
	 */
	static Class classForName(String clsName)
	{
		try{ return Class.forName(clsName);}
		catch(ClassNotFoundException cnfe){cnfe.printStackTrace();}
		return null;
	}
}
