/*
 * Models one drawing shape: it holds the shape's type, flip flags, anchors, optional textbox and
 * parent group, and reads or writes further settings as numbered properties inherited from
 * PropertyBag. Edits go through the owning ShapeSheet's client for permission checks and placement
 * notices. They then invalidate the shape and its views so the layout is redone. Views are tracked
 * by weak references in a linked list, which is pruned from a reference queue shared by every
 * shape in the same LockGroup. Copying takes two steps, the copy constructor and then sharedCopy,
 * and the inner API class exposes the shape to callers, taking the sheet's lock around each call.
 */
package app.drawing;

import app.binary.CopyUtil;
import app.binary.ContextLocal;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.CharBuffer;
import app.binary.EncryptionException;
import app.binary.FileRecoverable;
import app.binary.LocalizedException;
import app.binary.LockGroup;
import app.paint.LongSize;
import app.paint.ObjectBounds;
import app.paint.LongRect;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class ShapeImpl extends PropertyBag implements DrawingTag
{
	/**
	 * Hands out one ReferenceQueue per LockGroup, made on first request by initialValue, so every
	 * shape in a group enqueues its cleared view references in the same queue.
	 */
	private static final ReferenceQueueFactory referenceQueueFactory = new ReferenceQueueFactory();
	/**
	 * Set by markAddShape; while it is set, markRemoved clears it instead of marking the shape
	 * deleted.
	 */
	boolean addShape = false;
	private API api;
	/**
	 * Head of a doubly linked list of weak view references; new entries go in at the head and
	 * purgeViewRefs drops cleared ones.
	 */
	private WeakShapeViewRef viewRefs = null;
	LongRect shapeBounds;
	public Legend m_ct;
	public ShapeOptions m_cd;
	public short m_eShape = -1;
	public short m_eType;
	boolean deleted = false;
	/**
	 * Cleared when the shape is put into a group.
	 */
	boolean m_bDetached;
	/**
	 * Set only by the copy constructor; markAddShape puts its flag on this shape when it is
	 * present.
	 */
	private ShapeImpl original;
	/**
	 * Fixed at construction and carried to copies; isTransient reports it.
	 */
	final boolean bringToFront;
	/**
	 * Supplies getID through its composite id; copies map it to the destination's counterpart.
	 */
	final IndexedShapeProperty handle;
	public final ShapeSheet m_dg;
	public boolean m_bFlipH = false;
	public boolean m_bFlipV = false;
	ObjectBounds frame = new ObjectBounds(0, 0, 21600, 21600);
	private ClientAnchor clientAnchor;
	private ObjectBounds childAnchor;
	/**
	 * Null marks the patriarch group itself, which isPatriarchGroup and isTopLevel test for; the
	 * z-order moves delegate to this parent, so they need it non-null.
	 */
	private GroupShapeImpl parentGroupShape;

	private static class ReferenceQueueFactory extends ContextLocal
	{
		protected Object initialValue(LockGroup group)
		{
			return new ReferenceQueue();
		}
	}

	/**
	 * First half of a copy: the sheet, handle and parent group are mapped to their counterparts in
	 * the destination through getDstCopy, options and legend get fresh instances, and the source
	 * is kept as original. Anchors, flips and property values are filled in later by sharedCopy.
	 */
	protected ShapeImpl(ShapeImpl shapeImpl, CopyInfo copyInfo)
	{
		super(shapeImpl, copyInfo);

		bringToFront = shapeImpl.bringToFront;
		m_dg = (ShapeSheet) CopyUtil.getDstCopy(shapeImpl.m_dg, copyInfo);
		m_cd = (ShapeOptions) CopyUtil.newInstance(shapeImpl.m_cd, copyInfo);
		m_ct = (Legend) CopyUtil.newInstance(shapeImpl.m_ct, copyInfo);
		handle = (IndexedShapeProperty) CopyUtil.getDstCopy(shapeImpl.handle, copyInfo);
		parentGroupShape = (GroupShapeImpl) CopyUtil.getDstCopy(shapeImpl.parentGroupShape, copyInfo);
		original = shapeImpl;
	}

	/**
	 * The shape this one was copied from; null for a shape that is not a copy.
	 */
	Object getOriginal()
	{
		return original;
	}

	/**
	 * A shape keeps its properties current as they are set, so nothing is left to bring up to
	 * date before it is written.
	 */
	void validate()
	{
	}

	ShapeImpl(ShapeSheet dg, short name)
	{
		this(dg, name, false);
	}

	ShapeImpl(ShapeSheet dg, short name, boolean bringToFront)
	{
		this(dg, dg.getPatriarchGroupShape(), name, bringToFront);
	}

	ShapeImpl(ShapeSheet dg, ClientAnchor clientAnchor, short name)
	{
		this(dg, clientAnchor, name, false);
	}

	/**
	 * Goes through the constructor that uses the patriarch as parent, then stores the result of
	 * clone(null) on the given anchor rather than the caller's object; the anchor argument must
	 * not be null.
	 */
	ShapeImpl(ShapeSheet dg, ClientAnchor clientAnchor, short name, boolean bringToFront)
	{
		this(dg, name, bringToFront);
		ClientAnchor anchor = (ClientAnchor) clientAnchor.clone(null);
		initClientAnchor(anchor);
	}

	ShapeImpl(ShapeSheet dg, GroupShapeImpl parentGroup, short name)
	{
		this(dg, parentGroup, name, false);
	}

	ShapeImpl(ShapeSheet dg, IndexedShapeProperty handle, GroupShapeImpl parentGroup, short name)
	{
		this(dg, handle, parentGroup, name, false);
	}

	/**
	 * Asks the sheet to allocate a shape id from the given id, which can throw, instead of
	 * resolving a handle from the factory.
	 */
	ShapeImpl(ShapeSheet dg, int id, GroupShapeImpl parentGroup, short name, FileRecoverable recoverable) throws Exception
	{
		this(dg, dg.allocateShapeId(id, recoverable), parentGroup, name, false);
	}

	ShapeImpl(ShapeSheet dg, GroupShapeImpl parentGroup, short name, boolean bringToFront)
	{
		this(dg, dg.getHandleFactory().resolveHandle(), parentGroup, name, bringToFront);
	}

	/**
	 * Every other non-copy constructor ends here; both anchors stay null until initClientAnchor,
	 * initChildAnchor or a setter supplies one.
	 */
	ShapeImpl(ShapeSheet dg, IndexedShapeProperty handle, GroupShapeImpl parentGroup, short name, boolean bringToFront)
	{
		this.bringToFront = bringToFront;
		this.m_dg = dg;
		this.handle = handle;
		this.m_eType = name;
		this.parentGroupShape = parentGroup;
	}

	protected CopyableContainer sharedNewInstance(CopyInfo copyInfo)
	{
		return new ShapeImpl(this, copyInfo);
	}

	/**
	 * Second half of a copy: options, legend and both anchors are cloned from the source, and the
	 * frame is copied into this shape's own frame object. The parent group is mapped again through
	 * getDstCopy after super.sharedCopy has run.
	 */
	protected void sharedCopy(CopySource source, CopyInfo copyInfo)
	{
		ShapeImpl shapeImpl = (ShapeImpl) source;

		m_cd = (ShapeOptions) CopyUtil.clone(shapeImpl.m_cd, copyInfo);
		m_ct = (Legend) CopyUtil.clone(shapeImpl.m_ct, copyInfo);
		m_eType = shapeImpl.m_eType;
		m_eShape = shapeImpl.m_eShape;
		m_bFlipH = shapeImpl.m_bFlipH;
		m_bFlipV = shapeImpl.m_bFlipV;
		frame.copy(shapeImpl.frame);
		this.clientAnchor = (ClientAnchor) CopyUtil.clone(shapeImpl.clientAnchor, copyInfo);
		this.childAnchor = (ObjectBounds) CopyUtil.clone(shapeImpl.childAnchor, copyInfo);
		super.sharedCopy(source, copyInfo);
		this.parentGroupShape = (GroupShapeImpl) CopyUtil.getDstCopy(shapeImpl.parentGroupShape, copyInfo);
	}

	/**
	 * A copy records the flag on its original, so the state sits on the shape it was copied from.
	 */
	void markAddShape()
	{
		if (getOriginal() == null)
			this.addShape = true;
		else
			((ShapeImpl) getOriginal()).addShape = true;
	}

	void undeleteShape()
	{
		if (this.addShape)
		{
			this.addShape = true;
			this.deleted = false;
		}
	}

	/**
	 * A shape flagged as added just loses the flag, so an add followed by a remove leaves no
	 * deletion behind; any other shape is invalidated and marked deleted.
	 */
	void markRemoved()
	{
		if (this.addShape)
			this.addShape = false;
		else
		{
			this.invalidate();
			this.deleted = true;
		}
	}

	public void bringForward() throws EncryptionException, LocalizedException
	{
		this.parentGroupShape.bringForward(this);
	}

	public void bringToFront() throws EncryptionException, LocalizedException
	{
		this.parentGroupShape.bringToFront(this);
	}

	protected API createApi()
	{
		return new API();
	}

	/**
	 * Runs the client's change check first, which throws to refuse; deleteNoCheck skips that
	 * check.
	 */
	public void delete() throws EncryptionException, LocalizedException
	{
		this.m_dg.getClient().checkAllowChanges(this);
		this.m_dg.deleteShape(this);
	}

	public void deleteNoCheck() throws LocalizedException
	{
		this.m_dg.deleteShape(this);
	}

	/**
	 * checkAllowChanges throws before anything changes when edits are refused; views are
	 * invalidated before the toggle and the layout after it.
	 */
	public void flipHorizontal() throws EncryptionException
	{
		this.m_dg.getClient().checkAllowChanges(this);
		this.invalidate();
		this.m_bFlipH = !this.m_bFlipH;
		this.invalidateObjLayout();
	}

	public void flipVertical() throws EncryptionException
	{
		this.m_dg.getClient().checkAllowChanges(this);
		this.invalidate();
		this.m_bFlipV = !this.m_bFlipV;
		this.invalidateObjLayout();
	}

	/**
	 * The argument must be a API; any other ShapeObject fails the cast with
	 * ClassCastException.
	 */
	public static ShapeImpl fromShape(ShapeObject shapeObject)
	{
		API shapeApi = (API) shapeObject;
		return shapeApi.getShapeImpl();
	}

	/**
	 * Built lazily through createApi, which subclasses can override, and the same object is
	 * returned from then on.
	 */
	public ShapeObject getAPI()
	{
		if (this.api == null)
			this.api = this.createApi();
		return this.api;
	}

	public short getAutoShapeType()
	{
		return this.m_eShape;
	}

	public ObjectBounds getChildAnchorReadOnly()
	{
		return this.childAnchor;
	}

	public ClientAnchor getClientAnchor()
	{
		return this.getClientAnchor(true);
	}

	/**
	 * With notify set, the client gets onPlacingShape; releaseClientAnchor(true) sends the
	 * matching onPlacedShape.
	 */
	public ClientAnchor getClientAnchor(boolean notify)
	{
		if (notify)
			this.m_dg.getClient().onPlacingShape(this);
		return this.clientAnchor;
	}

	public ClientAnchor getClientAnchorReadOnly()
	{
		return this.clientAnchor;
	}

	public ShapeOptions getClientData()
	{
		return this.m_cd;
	}

	public int getID()
	{
		return this.handle.getCompositeId();
	}

	/**
	 * Reads the name from string property 896 into sz. When that is empty, the default name is
	 * appended, which is empty in this class, so only subclasses overriding getDefaultName give a
	 * fallback.
	 */
	public CharBuffer getName(CharBuffer sz)
	{
		sz = this.getString((short) 896, sz);
		if (sz.getLength() == 0)
			sz.append(this.getDefaultName());
		return sz;
	}

	protected String getDefaultName()
	{
		return "";
	}

	protected int getShapeIndex()
	{
		return this.m_dg.m_dgg.indexOf(this);
	}

	protected LockGroup getGroup()
	{
		return this.getDrawingGroup().getGroup();
	}

	protected DrawingGroup getDrawingGroup()
	{
		return this.m_dg.m_dgg;
	}

	public void setName(String sz)
	{
		this.putString((short) 896, sz);
	}

	public void getOriginalSizeEMUs(LongSize size)
	{
		this.m_dg.getClient().getSizeEMUs(this.clientAnchor, size);
	}

	public GroupShapeImpl getParentGroupShape()
	{
		return this.parentGroupShape;
	}

	public short getType()
	{
		return this.m_eType;
	}

	public int getZOrderPosition() throws LocalizedException
	{
		return this.m_dg.getZOrderPosition(this);
	}

	public void initClientAnchor(ClientAnchor clientAnchor)
	{
		this.clientAnchor = clientAnchor;
	}

	public void initChildAnchor(ObjectBounds childAnchor)
	{
		this.childAnchor = childAnchor;
	}

	/**
	 * Besides the inherited invalidation, each live view is invalidated. getViewRefs purges first,
	 * and the null check covers a view that was collected but not yet queued.
	 */
	public void invalidate()
	{
		super.invalidate();
		for (WeakShapeViewRef viewRef = this.getViewRefs(); viewRef != null; viewRef = viewRef.getNext())
		{
			ShapeView view = viewRef.getView();
			if (view != null)
				view.invalidate();
		}
	}

	/**
	 * Each live view gets invalidateView, then the sheet invalidates its own object layout.
	 */
	public void invalidateObjLayout()
	{
		for (WeakShapeViewRef viewRef = this.getViewRefs(); viewRef != null; viewRef = viewRef.getNext())
		{
			ShapeView view = viewRef.getView();
			if (view != null)
				view.invalidateView();
		}
		this.m_dg.invalidateObjLayout();
	}

	/**
	 * Turns the client's throwing check into a boolean: any Throwable from it yields false.
	 */
	public boolean isAllowChanges()
	{
		try
		{
			this.m_dg.getClient().checkAllowChanges(this);
			return true;
		}
		catch (Throwable t)
		{
		}
		return false;
	}

	/**
	 * True only when m_eType is 1 and m_eShape is 0, 1 or 3; for example, type 1 with shape 2
	 * gives false.
	 */
	public boolean isAllowChangeType()
	{
		if (this.m_eType == 1)
		{
			switch (this.m_eShape)
			{
			case 0:
			case 1:
			case 3:
				return true;
			}
		}
		return false;
	}

	public boolean isAllowSelection()
	{
		try
		{
			this.m_dg.getClient().checkAllowSelection(this, (short) 0);
			return true;
		}
		catch (Throwable t)
		{
		}
		return false;
	}

	public boolean isAllowTransform()
	{
		// Transform is allowed unless boolean property 119 is set; the API's flip and rotation
		// calls check this first.
		return !this.getBool((short) 119);
	}

	public boolean isAllowText()
	{
		return false;
	}

	public boolean isGroup()
	{
		return this.m_eType == 4;
	}

	public boolean isPatriarchGroup()
	{
		return this.getParentGroupShape() == null;
	}

	/**
	 * True for the patriarch and for its direct children; for a shape two groups deep it is false.
	 * API.delete refuses shapes for which it is false.
	 */
	public boolean isTopLevel()
	{
		return this.isPatriarchGroup() || this.parentGroupShape.isPatriarchGroup();
	}

	public boolean hasAnchor()
	{
		return this.clientAnchor != null || this.childAnchor != null;
	}

	public boolean hasClientTextbox()
	{
		return this.m_ct != null;
	}

	public String getText()
	{
		return this.hasClientTextbox() ? this.m_ct.getText() : null;
	}

	public void setParentGroupShape(GroupShapeImpl parentGroupShape)
	{
		this.parentGroupShape = parentGroupShape;
	}

	/**
	 * Does nothing in this class because isAllowText returns false. In a subclass that allows
	 * text, a textbox is created on demand, the text is set and the layout is redone.
	 */
	public void setText(String text)
	{
		if (this.isAllowText())
		{
			this.ensureTextbox();
			this.m_ct.setText(text);
			this.invalidateObjLayout();
		}
	}

	/**
	 * Creates the textbox through the sheet's client and sets int property 139 to 2 along with it;
	 * an existing textbox is kept.
	 */
	void ensureTextbox()
	{
		if (!this.hasClientTextbox())
		{
			this.m_ct = this.m_dg.getClient().createClientTextbox();
			this.putInt((short) 139, 2);
		}
	}

	public boolean isDeleted()
	{
		return deleted;
	}

	public boolean isHorizontalFlip()
	{
		return this.m_bFlipH;
	}

	public boolean isVerticalFlip()
	{
		return this.m_bFlipV;
	}

	public boolean isTransient()
	{
		return this.bringToFront;
	}

	/**
	 * True when there is a textbox or when either boolean property 443 or 447 is set.
	 */
	public boolean isHitTestAsFilled()
	{
		return this.hasClientTextbox() || this.getBool((short) 443) || this.getBool((short) 447);
	}

	/**
	 * A second type of 0 takes the first type when that is 1; otherwise the second type is
	 * returned unchanged. For example, (1, 0) gives 1, (2, 0) gives 0 and (1, 5) gives 5;
	 * lockAspectRatio is not read.
	 */
	public short pickSelectionType(short shape1Type, short shape2Type, boolean lockAspectRatio)
	{
		if (shape2Type == 0)
		{
			if (shape1Type == 1)
				shape2Type = shape1Type;
		}
		return shape2Type;
	}

	public void releaseClientAnchor()
	{
		this.releaseClientAnchor(true);
	}

	/**
	 * Sends onPlacedShape when notify is set; the anchor itself stays in place.
	 */
	public void releaseClientAnchor(boolean notify)
	{
		if (notify)
			this.m_dg.getClient().onPlacedShape(this);
	}

	/**
	 * Rebuilds a group from the regroup item found under this shape's regroup ID, property 904.
	 * Every top-level shape whose regroup ID equals the item's m_fridNew moves out of the
	 * patriarch into a new group, which is inserted where the last match stood. The item is then
	 * removed, and its m_fridOld, when positive, becomes the group's regroup ID. Throws
	 * RegroupError when nothing matches.
	 */
	public GroupShapeImpl regroupShapes(ChildAnchorListener listener) throws EncryptionException, RegroupError, LocalizedException
	{
		int regroupID = this.getRegroupID();
		FrameChange regroupItem = this.m_dg.getRegroupItem(regroupID);
		GroupShapeImpl group = new GroupShapeImpl(this.m_dg);
		int i = 0;
		int dgShapeCount = this.m_dg.getShapeCount();
		// Re-reads the count each pass and steps i back after a removal, so the shape that slides
		// into slot i is looked at next. Example: shapes A, B, C, D with regroup IDs 5, 7, 5, 9
		// and m_fridNew 5. A goes at index 0, then C at index 1 of B, C, D, so dgShapeCount is 1
		// and the group lands between B and D.
		for (i = 0; i < this.m_dg.getShapeCount();)
		{
			ShapeImpl pShape = this.m_dg.getShapeImpl(i);
			if (regroupItem.m_fridNew == pShape.getRegroupID())
			{
				dgShapeCount = i;
				this.m_dg.getPatriarchGroupShape().m_shapes.delete(i--, 1);
				group.addShape(pShape, listener);
			}
			i++;
		}

		if (group.getShapeCount() == 0)
			throw new RegroupError(RegroupError.eRegroupUnavailable);
		this.m_dg.addShape(group, dgShapeCount);
		this.m_dg.removeRegroupItem(regroupItem);
		if (regroupItem.m_fridOld > 0)
			group.setRegroupID(regroupItem.m_fridOld);
		// When this shape's regroup ID is positive and differs from the item's new ID, the method
		// runs again and the group from that pass is returned.
		if (regroupID > 0 && regroupID != regroupItem.m_fridNew)
			group = this.regroupShapes(listener);
		return group;
	}

	public void sendBackward() throws EncryptionException, LocalizedException
	{
		this.parentGroupShape.sendBackward(this);
	}

	public void sendToBack() throws EncryptionException, LocalizedException
	{
		this.parentGroupShape.sendToBack(this);

	}

	public void setAutoShapeType(short s)
	{
		this.m_eShape = s;
		this.invalidateObjLayout();
	}

	/**
	 * Child anchor and client anchor are kept exclusive: setting either one clears the other.
	 */
	public void setChildAnchor(ObjectBounds frame)
	{
		this.childAnchor = frame;
		this.clientAnchor = null;
	}

	/**
	 * Reuses the existing child anchor object when there is one.
	 */
	public void setChildAnchor(int left, int top, int right, int bottom)
	{
		if (this.childAnchor == null)
			this.childAnchor = new ObjectBounds();
		this.childAnchor.set(left, top, right, bottom);
		this.clientAnchor = null;
	}

	/**
	 * Needs a non-null argument. Its values are cloned into a new anchor when none exists, and
	 * otherwise copied into the current one, between the client's onPlacingShape and onPlacedShape
	 * notices.
	 */
	public void setClientAnchor(ClientAnchor clientAnchor) throws EncryptionException
	{
		this.m_dg.getClient().checkAllowChanges(this);
		this.invalidate();
		this.m_dg.getClient().onPlacingShape(this);
		if (this.clientAnchor == null)
			this.clientAnchor = (ClientAnchor) clientAnchor.clone(this.m_dg.m_dgg.getNullCopyInfo());
		else
			this.clientAnchor.copy(clientAnchor, this.m_dg.m_dgg.getNullCopyInfo());
		this.m_dg.getClient().onPlacedShape(this);
		this.childAnchor = null;
		this.invalidateObjLayout();
	}

	/**
	 * Unlike setClientAnchor, this stores the given object itself, so later changes to that object
	 * reach this shape.
	 */
	public void setClientAnchorDirect(ClientAnchor clientAnchor) throws EncryptionException
	{
		this.m_dg.getClient().checkAllowChanges(this);
		this.invalidate();
		this.m_dg.getClient().onPlacingShape(this);
		this.clientAnchor = clientAnchor;
		this.m_dg.getClient().onPlacedShape(this);
		this.childAnchor = null;
		this.invalidateObjLayout();
	}

	/**
	 * Property 4 holds degrees while callers work in radians: a stored 90 returns 90 × 2π / 360 ≈
	 * 1.5708.
	 */
	public double getRotation()
	{
		return this.getDouble((short) 4) * Math.PI * 2.0 / 360.0;
	}

	/**
	 * Inverse of getRotation: π/2 is stored as 90. No permission or transform check is made here;
	 * API.setRotation does both.
	 */
	public void setRotation(double rotation)
	{
		this.invalidate();
		this.putDouble((short) 4, rotation * 360.0 / Math.PI / 2.0);
		this.invalidateObjLayout();
	}

	public int getRegroupID()
	{
		return this.getInt((short) 904);
	}

	public void setRegroupID(int regroupId)
	{
		this.putInt((short) 904, regroupId);
	}

	/**
	 * 0 brings the shape forward, 1 to the front, 2 backward and 3 to the back; any other value
	 * moves nothing. The resulting position is returned cast to short.
	 */
	public short setZOrder(short shapeValue) throws EncryptionException, LocalizedException
	{
		switch (shapeValue)
		{
		case 0:
			this.bringForward();
			break;
		case 1:
			this.bringToFront();
			break;
		case 2:
			this.sendBackward();
			break;
		case 3:
			this.sendToBack();
			break;
		}
		return (short) this.getZOrderPosition();
	}

	public void ungroupShapes(ChildAnchorListener listener) throws EncryptionException, LocalizedException
	{

	}

	public boolean usesArrowFormat()
	{
		return this.getBool((short) 507);
	}

	public boolean usesFillFormat()
	{
		return this.getBool((short) 383);
	}

	public boolean usesLineFormat()
	{
		return this.getBool((short) 380);
	}

	boolean isFillOverridden()
	{
		return false;
	}

	boolean isVisibleByDefault()
	{
		return true;
	}

	/**
	 * The WeakShapeViewRef constructor links the new reference at the head of this shape's list,
	 * so the result needs no storing; cleared references are purged first.
	 */
	public void addShapeView(ShapeView shapeView)
	{
		this.purgeViewRefs();
		new WeakShapeViewRef(shapeView);
	}

	/**
	 * Finds the reference holding this exact view by identity and unlinks it.
	 */
	public void removeShapeView(ShapeView shapeView)
	{
		this.purgeViewRefs();
		WeakShapeViewRef weakShapeViewRef = this.findViewRef(shapeView);
		weakShapeViewRef.unlink();
	}

	WeakShapeViewRef getViewRefs()
	{
		this.purgeViewRefs();
		return this.viewRefs;
	}

	public void setFontsAsUsed()
	{
		if (this.hasClientTextbox())
			this.m_ct.setFontsAsUsed();
	}

	private WeakShapeViewRef findViewRef(ShapeView shapeView)
	{
		for (WeakShapeViewRef next = this.viewRefs; next != null; next = next.getNext())
			if (shapeView == next.get())
				return next;
		return null;
	}

	/**
	 * Polls the group-wide queue until it is empty. A polled reference may belong to another shape
	 * in the same LockGroup, and unlink removes it from that shape's list through its shape field.
	 */
	private void purgeViewRefs()
	{
		ReferenceQueue referenceQueue = this.referenceQueue();
		WeakShapeViewRef weakShapeViewRef;
		while ((weakShapeViewRef = (WeakShapeViewRef) referenceQueue.poll()) != null)
			weakShapeViewRef.unlink();
	}

	private ReferenceQueue referenceQueue()
	{
		return (ReferenceQueue) referenceQueueFactory.get(this.getGroup());
	}

	/**
	 * Weak reference to a view, doubly linked with its siblings. It registers with the group's
	 * queue so that a collected view can be unlinked by the next purge.
	 */
	class WeakShapeViewRef extends WeakReference
	{
		private final ShapeImpl shape;
		private WeakShapeViewRef previous;
		private WeakShapeViewRef next;

		/**
		 * The view that edits the shape's text.
		 */
		ShapeView getTextboxEditor()
		{
			return this.getView();
		}

		ShapeView getView()
		{
			return (ShapeView) this.get();
		}

		WeakShapeViewRef getNext()
		{
			return this.next;
		}

		/**
		 * Moves the list head on when this is the head, joins the neighbours, and clears its own
		 * links, so a second unlink leaves the list unchanged.
		 */
		void unlink()
		{
			if (this.shape.viewRefs == this)
				this.shape.viewRefs = this.next;
			if (this.previous != null)
				this.previous.next = this.next;
			if (this.next != null)
				this.next.previous = this.previous;
			this.next = null;
			this.previous = null;
		}

		WeakShapeViewRef(ShapeView shapeView)
		{
			super(shapeView, ShapeImpl.this.referenceQueue());
			this.shape = ShapeImpl.this;
			if ((this.next = this.shape.viewRefs) != null)
				this.next.previous = this;
			this.shape.viewRefs = this;
		}
	}

	/**
	 * Wrapper handed out by getAPI: each call takes the sheet's lock, delegates to the shape and
	 * releases the lock. Some calls add checks the shape methods lack, such as the top-level test
	 * for delete and isAllowTransform for flips and rotation.
	 */
	public class API implements ShapeObject
	{
		private final ShapeImpl shape;

		public void bringForward() throws EncryptionException, LocalizedException
		{
			this.getLock();
			this.shape.bringForward();
			this.releaseLock();
		}

		public void bringToFront() throws EncryptionException, LocalizedException
		{
			this.getLock();
			this.shape.bringToFront();
			this.releaseLock();
		}

		public boolean canChangeType()
		{
			this.getLock();
			boolean res = this.getShapeImpl().isAllowChangeType();
			this.releaseLock();
			return res;
		}

		public boolean canFlip()
		{
			this.getLock();
			boolean res = this.getShapeImpl().isAllowTransform();
			this.releaseLock();
			return res;
		}

		public boolean canRegroup()
		{
			this.getLock();
			boolean res = this.shape.m_dg.hasRegroupItems();
			this.releaseLock();
			return res;
		}

		/**
		 * True only when the shape's type maps to ShapeType2.eGroup; a LocalizedException from the
		 * mapping gives false.
		 */
		public boolean canUngroup()
		{
			this.getLock();
			try
			{
				boolean res = (this.getType() == ShapeType2.eGroup);
				this.releaseLock();
				return res;
			}
			catch (LocalizedException e)
			{
				this.releaseLock();
			}
			return false;
		}

		/**
		 * Shapes below the top level are refused with eNotSupportedByGroupedShape before the
		 * shape's own change check runs.
		 */
		public void delete() throws EncryptionException, DrawingError, LocalizedException
		{
			this.getLock();
			try
			{
				if (!this.shape.isTopLevel())
					throw new DrawingError(DrawingError.eNotSupportedByGroupedShape);
				this.shape.delete();
			}
			finally
			{
				this.releaseLock();
			}
		}

		public void flipHorizontal() throws EncryptionException, DrawingError
		{
			this.getLock();
			try
			{
				if (!this.shape.isAllowTransform())
					throw new DrawingError(DrawingError.eNotSupportedByObject);
				this.shape.flipHorizontal();
			}
			finally
			{
				this.releaseLock();
			}
		}

		public void flipVertical() throws EncryptionException, DrawingError
		{
			this.getLock();
			try
			{
				if (!this.shape.isAllowTransform())
					throw new DrawingError(DrawingError.eNotSupportedByObject);
				this.shape.flipVertical();
			}
			finally
			{
				this.releaseLock();
			}
		}

		public ShapeType getAutoShapeType() throws LocalizedException
		{
			this.getLock();
			ShapeType res = ShapeUtils.getEAutoShape(this.shape.getAutoShapeType());
			this.releaseLock();
			return res;
		}

		/**
		 * Builds a format object through the client, loads this shape's values into it with put,
		 * and returns it; a LocalizedException leads to null.
		 */
		public ShapeFormat getFormat()
		{
			this.getLock();
			ShapeTreeWalker res = null;
			try
			{
				res = this.shape.m_dg.getClient().createShapeFormat(this.shape.m_dg.m_dgg);
				res.put(this.shape);
				this.releaseLock();
				return (ShapeFormat) res;
			}
			catch (LocalizedException e)
			{
				e.printStackTrace();
			}
			this.releaseLock();
			return null;
		}

		public int getID()
		{
			this.getLock();
			int res = this.shape.getID();
			this.releaseLock();
			return res;
		}

		public void getLock()
		{
			this.shape.m_dg.getLock();
		}

		public String getName()
		{
			this.getLock();
			String res = this.shape.getName(null).toString();
			this.releaseLock();
			return res;
		}

		public ShapeTag getShapeAnchor()
		{
			this.getLock();
			ShapeTag res = this.shape.m_dg.getClient().getShapeAnchor(this.shape.clientAnchor);
			this.releaseLock();
			return res;
		}

		public ShapeImpl getShapeImpl()
		{
			return this.shape;
		}

		public String getText()
		{
			this.getLock();
			String res = this.shape.getText();
			this.releaseLock();
			return res;
		}

		public DrawingModeType getType() throws LocalizedException
		{
			this.getLock();
			try
			{
				return ShapeUtils.getEShape(this.shape.getType());
			}
			finally
			{
				this.releaseLock();
			}
		}

		public int getZOrderPosition() throws LocalizedException
		{
			this.getLock();
			int res = this.shape.getZOrderPosition();
			this.releaseLock();
			return res;
		}

		public boolean hasText()
		{
			this.getLock();
			boolean res = this.shape.hasClientTextbox();
			this.releaseLock();
			return res;
		}

		public boolean isAllowChanges()
		{
			this.getLock();
			boolean res = this.shape.isAllowChanges();
			this.releaseLock();
			return res;
		}

		public boolean isAllowSelection()
		{
			this.getLock();
			boolean res = this.shape.isAllowSelection();
			this.releaseLock();
			return res;
		}

		public boolean isAllowText()
		{
			this.getLock();
			boolean res = this.shape.isAllowText();
			this.releaseLock();
			return res;
		}

		public boolean isHorizontalFlip()
		{
			this.getLock();
			boolean res = this.shape.isHorizontalFlip();
			this.releaseLock();
			return res;
		}

		public boolean isVerticalFlip()
		{
			this.getLock();
			boolean res = this.shape.isVerticalFlip();
			this.releaseLock();
			return res;
		}

		public void releaseLock()
		{
			this.shape.m_dg.releaseLock();
		}

		public void sendBackward() throws EncryptionException, LocalizedException
		{
			this.getLock();
			this.shape.sendBackward();
			this.releaseLock();
		}

		public void sendToBack() throws EncryptionException, LocalizedException
		{
			this.getLock();
			this.shape.sendToBack();
			this.releaseLock();
		}

		public void setAutoShapeType(ShapeType shapeType)
		{
			this.getLock();
			this.shape.setAutoShapeType(shapeType.getValue());
			this.releaseLock();
		}

		/**
		 * Applies the format to the shape through get and marks the sheet modified; the argument
		 * must be a ShapeTreeWalker.
		 */
		public void setFormat(ShapeFormat format)
		{
			this.getLock();
			((ShapeTreeWalker) format).get(this.shape);
			this.shape.m_dg.setModified();
			this.releaseLock();
		}

		public void setName(String text)
		{
			this.getLock();
			this.shape.setName(text);
			this.releaseLock();
		}

		/**
		 * Checks permission and transform before setting the rotation, which ShapeImpl.setRotation
		 * does not do itself.
		 */
		public void setRotation(double rotation) throws EncryptionException, DrawingError
		{
			this.getLock();
			try
			{
				this.shape.m_dg.getClient().checkAllowChanges(this.shape);
				if (!this.shape.isAllowTransform())
					throw new DrawingError(DrawingError.eNotSupportedByObject);
				this.shape.setRotation(rotation);
			}
			finally
			{
				this.releaseLock();
			}
		}

		/**
		 * The client builds an anchor from the tag and the current anchor, and
		 * setClientAnchorDirect stores that object as it is, with its own change check and
		 * placement notices.
		 */
		public void setShapeAnchor(ShapeTag shapeTag) throws EncryptionException, DrawingErrors
		{
			this.getLock();
			ClientAnchor anchor = this.shape.m_dg.getClient().getClientAnchor(this.shape.clientAnchor, shapeTag);
			this.shape.setClientAnchorDirect(anchor);
			this.releaseLock();
		}

		public void setText(String text)
		{
			this.getLock();
			this.shape.setText(text);
			this.releaseLock();
		}

		/**
		 * Passes the order's value to setZOrder, so values other than 0 to 3 leave the position
		 * unchanged and just report it.
		 */
		public short setZOrder(ShapeValue order) throws EncryptionException, LocalizedException
		{
			this.getLock();
			short res = this.shape.setZOrder(order.getValue());
			this.releaseLock();
			return res;
		}

		public API()
		{
			this.shape = ShapeImpl.this;
		}
	}
}
