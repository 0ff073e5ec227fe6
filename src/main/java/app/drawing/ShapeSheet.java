/*
 * Holds one drawing's top-level shapes in a patriarch GroupShapeImpl and ties them to a drawing
 * group and to a client. The drawing group supplies the lock, shape ids and layout invalidation.
 * The client approves new shapes and is told of deletions and modifications. Each add method
 * checks with the client, builds and initialises the shape, appends it and invalidates the layout.
 * Lookups scan from the last shape to the first. A list of regroup items records pairs of new and
 * old frame ids. The inner API class exposes the sheet to callers and wraps each call in the
 * drawing group's lock.
 */
package app.drawing;

import app.binary.CopyUtil;
import app.binary.CopyHintObject;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyTarget;
import app.binary.CopyableContainer;
import app.binary.Copyable;
import app.binary.EncryptionException;
import app.binary.ErrorDefinitions;
import app.binary.FileRecoverable;
import app.binary.LocalizedException;
import app.binary.SparseArray;

import java.io.InputStream;

public class ShapeSheet extends CopyHintObject implements DrawingHandleRef.Client
{
  public ShapeSheet(DrawingClient3 client, DrawingGroup dgg)
  {
    m_dgg = dgg;
    m_idGen = dgg.createHandleFactory(this);
    m_client = client;
    m_shapes = new GroupShapeImpl(this, (GroupShapeImpl)null);
  }

  /**
   * Leaves m_shapes null, so setPatriarchGroupShape must run before anything that reaches the
   * shapes, such as getShapeCount or addShape.
   */
  public ShapeSheet(DrawingClient3 client, DrawingGroup dgg, int drawingGroupNum, FileRecoverable recoverable)
  {
    m_dgg = dgg;
    m_idGen = dgg.createHandleFactory(this, drawingGroupNum, recoverable);
    m_client = client;
  }

  /**
   * m_client and m_shapes are not set here; sharedCopy assigns them from the source.
   */
  protected ShapeSheet(ShapeSheet old, CopyInfo copyInfo)
  {
    super(old, copyInfo);
    m_dgg = ((DrawingGroup)old.m_dgg.getDstCopy(copyInfo));
    m_idGen = ((DrawingHandleRef)old.m_idGen.makeDstCopyForClient(this, copyInfo));
  }

  void setPatriarchGroupShape(GroupShapeImpl shapes, FileRecoverable recoverable)
  {
    m_shapes = shapes;
  }

  protected CopyableContainer sharedNewInstance(CopyInfo copyInfo)
  {
    return new ShapeSheet(this, copyInfo);
  }

  public final CopyTarget getBorrowingClient()
  {
    return m_client;
  }

  protected Copyable makeDstCopy2(CopyInfo copyInfo)
  {
    // The clone is registered with the drawing group the copy constructor gave it, not with this
    // sheet's group.
    ShapeSheet copy = (ShapeSheet)clone(copyInfo);
    copy.m_dgg.addDrawing(copy);
    return copy;
  }

  protected void onDstCopySet(CopyTarget copy, CopyInfo copyInfo, boolean isDstCopy)
  {
    super.onDstCopySet(copy, copyInfo, isDstCopy);
    // Only a destination copy links this sheet's drawing group and id generator to their
    // counterparts in the copy.
    if (!isDstCopy)
      return;
    ShapeSheet copyShapeSheet = (ShapeSheet)copy;
    m_dgg.setDstCopy(copyShapeSheet.m_dgg, copyInfo);
    m_idGen.setDstCopy(copyShapeSheet.m_idGen, copyInfo);
  }

  protected void sharedCopy(CopySource source, CopyInfo copyInfo)
  {
    super.sharedCopy(source, copyInfo);
    ShapeSheet shapeSheet = (ShapeSheet)source;
    m_client = ((DrawingClient3)shapeSheet.m_client.getDstCopy(copyInfo));
    m_shapes = ((GroupShapeImpl)CopyUtil.clone(shapeSheet.m_shapes, copyInfo));
  }

  protected API createApi()
  {
    return new API();
  }

  public void addShape(ShapeImpl shape)
  {
    addShape(shape, getShapeCount());
  }

  public void addShape(ShapeImpl shape, int index)
  {
    m_shapes.addShape(shape, index);
  }

  public ShapeImpl addAutoShape(short clsid, ClientAnchor anchor)
    throws EncryptionException
  {
    // The client check runs before any shape is created. The finished shape is appended at the
    // current shape count, which is the end of the patriarch's list.
    getClient().checkAllowNewShapes();
    AutoShape shape = new AutoShape(this, anchor, clsid);
    shape.initProperties();
    addShape(shape);
    invalidateObjLayout();
    return shape;
  }

  public ShapeImpl addFormControl(FormControlFactory formControl, ClientAnchor anchor)
    throws EncryptionException
  {
    getClient().checkAllowNewShapes();
    ContainerShape shape = formControl.createFormControl(anchor);
    shape.initProperties();
    addShape(shape);
    invalidateObjLayout();
    return shape;
  }

  public ShapeImpl addOldPicture(ClientAnchor anchor)
    throws EncryptionException
  {
    getClient().checkAllowNewShapes();
    PictureShape shape = new PictureShape(this, anchor);
    // An old-style picture starts with an empty Picture built from null, not from loaded bytes.
    shape.setImage(new Picture(null, false));
    shape.initProperties();
    addShape(shape);
    invalidateObjLayout();
    return shape;
  }

  public ShapeImpl addPicture(byte[] jpeg, ClientAnchor anchor)
    throws EncryptionException, ErrorDefinitions
  {
    getClient().checkAllowNewShapes();
    PictureShape shape = new PictureShape(this, anchor);
    shape.loadImage(jpeg);
    shape.initProperties();
    addShape(shape);
    invalidateObjLayout();
    return shape;
  }

//assume caller closes stream
  public ShapeImpl addPicture(InputStream in, ClientAnchor anchor)
    throws EncryptionException, ErrorDefinitions
  {
    // The client check runs here and then again inside the byte-array overload.
    getClient().checkAllowNewShapes();
    return addPicture(readStreamBytes(in), anchor);
  }

  static byte[] readStreamBytes(InputStream in) {
//reads the stream to its end; null if reading fails
    byte[] data = null;
    try
    {
      data = in.readAllBytes();
    }
    catch (Exception ex)
    {
    }
    return data;
  }

  public boolean hasRegroupItems()
  {
    return m_regroupItems.getSize() > 0;
  }

  public void deleteShape(ShapeImpl shape)
    throws ErrorDefinitions
  {
    // The shape is marked deleted and announced to the client before its index is looked up. An
    // unknown shape then makes the lookup throw ErrorDefinitions.
    markShapeDeleted(shape, true);
    m_shapes.m_shapes.delete(findShapeIndexWithException(shape), 1);
    invalidateObjLayout();
    setModified();
  }

  public ShapeImpl findShape(IndexedShapeProperty shapeId)
  {
    // Matches the handle by reference, scanning from the last index down, so when entries repeat
    // the highest index wins.
    for (int i = getShapeCount(); i-- > 0;)
    {
      ShapeImpl shape = getShapeImpl(i);
      if (shapeId == shape.handle)
        return shape;
    }

    return null;
  }

  public ShapeImpl findShape(int cid)
  {
    for (int i = getShapeCount(); i-- > 0;)
    {
      ShapeImpl shape = getShapeImpl(i);
      if (cid == shape.handle.getCompositeId())
        return shape;
    }

    return null;
  }

  public ShapeImpl findShape(String name)
  {
    for (int i = getShapeCount(); i-- > 0;)
    {
      ShapeImpl shape = getShapeImpl(i);
      if (name.equals(shape.getName(null).toString()))
        return shape;
    }

    return null;
  }

  /**
   * The range gets whatever findShape returns for each id, which is null for an unknown id.
   */
  public ShapeRange findShapes(int[] ids)
  {
    ShapeRange shapes = new ShapeRange(this);
    for (int i = 0; i < ids.length; i++)
      shapes.add(findShape(ids[i]));
    return shapes;
  }

  public ShapeRange getAllShapes()
  {
    ShapeRange shapes = new ShapeRange(this);
    // Shapes are added from last to first, so the range holds them in reverse index order.
    for (int i = getShapeCount(); i-- > 0;)
      shapes.add(getShapeImpl(i));
    return shapes;
  }

  public final ShapeContainer2 getAPI()
  {
    if (m_api == null)
      m_api = createApi();
    return m_api;
  }

  public DrawingClient3 getClient()
  {
    return m_client;
  }

  public GroupShapeImpl getPatriarchGroupShape()
  {
    return m_shapes;
  }

  public ShapeObject getShape(int i)
  {
    return m_shapes.getShape(i);
  }

  public int getShapeCount()
  {
    return m_shapes.getShapeCount();
  }

  public int getZOrderPosition(ShapeImpl shape)
    throws LocalizedException
  {
    return m_shapes.getZOrderPosition(shape);
  }

  void markShapeDeleted(ShapeImpl shape, boolean fAnnounce)
  {
    shape.invalidate();
    // The shape is always invalidated and flagged as deleted; fAnnounce only decides whether the
    // client's onDeleteShape is called.
    shape.deleted = true;
    if (fAnnounce)
      getClient().onDeleteShape(shape);
  }

  protected void sharedDispose2()
  {
    // Removes the sheet from its drawing group only if the group still lists it, and marks the
    // client modified in either case.
    if (m_dgg.containsDrawing(this))
      m_dgg.removeDrawing(this);
    setModified();
  }

  public int findShapeIndexWithException(ShapeImpl shape)
    throws ErrorDefinitions
  {
    return m_shapes.findShapeIndexWithException(shape);
  }

  public void getLock()
  {
    m_dgg.getLock();
  }

  public ShapeImpl getShapeImpl(int i)
  {
    return m_shapes.getShapeImpl(i);
  }

  public void releaseLock()
  {
    m_dgg.releaseLock();
  }

  public void setModified()
  {
    getClient().setModified();
  }

  public short addRegroupItem(short oldfrid)
  {
    // The new frame id is one more than the last item's new id, or 1 when the list is empty: items
    // with new ids 1 and 2 give 3.
    short newfrid = 1;
    if (m_regroupItems.getSize() > 0)
    {
      FrameChange item = (FrameChange)m_regroupItems.getObject(m_regroupItems.getSize() - 1);
      newfrid = (short)(item.m_fridNew + 1);
    }
    m_regroupItems.add(new FrameChange(newfrid, oldfrid));
    return newfrid;
  }

  public FrameChange getRegroupItem(int oldfrid)
  {
    FrameChange fChange = null;
    if (oldfrid == 0)
    {
      fChange = (FrameChange)m_regroupItems.getObject(m_regroupItems.getSize() - 1);
      if (fChange == null)
        return null;
    }
    else
    {
      // The first pass looks for an item whose new id equals the argument. The second follows
      // old-to-new links in list order, and each match replaces the result and moves the search to
      // its new id. With items (new 2, old 5) and (new 3, old 2), asking for 5 ends at (new 3, old
      // 2).
      for (int i = 0; i < m_regroupItems.getSize(); i++)
      {
        FrameChange item = (FrameChange)m_regroupItems.getObject(i);
        if (item.m_fridNew == oldfrid)
        {
          fChange = item;
          break;
        }
      }
      for (int i = 0; i < m_regroupItems.getSize(); i++)
      {
        FrameChange item = (FrameChange)m_regroupItems.getObject(i);
        if (item.m_fridOld == oldfrid)
        {
          oldfrid = item.m_fridNew;
          fChange = item;
        }
      }
    }
    return fChange;
  }

  public SparseArray getRegroupItems()
  {
    return m_regroupItems;
  }

  public void removeRegroupItem(FrameChange item)
  {
    m_regroupItems.remove(item);
  }

  void restoreRegroupItem(FrameChange item, FileRecoverable recoverable)
  {
    m_regroupItems.add(item);
  }

  public void setRefCounts()
  {
    m_shapes.setRefCounts(m_dgg);
  }

  public void invalidateObjLayout()
  {
    m_dgg.invalidateObjLayout();
  }

  public void setTransient(boolean fTransient)
  {
    m_fTransient = fTransient;
  }

  public boolean isTransient()
  {
    // Returns true when the flag is set or every shape is transient, so a sheet with no shapes
    // counts as transient.
    if (m_fTransient)
      return true;
    for (int i = 0; i < getShapeCount(); i++)
      if (!getShapeImpl(i).isTransient())
        return false;
    return true;
  }

  IndexedShapeProperty allocateShapeId(int composite, FileRecoverable deferTo)
    throws Exception
  {
    // The drawing group hands out the id using this sheet's own generator.
    return m_dgg.allocateShapeId(m_idGen, composite, deferTo);
  }

  public DrawingHandleRef getHandleFactory()
  {
    return m_idGen;
  }

  /**
   * Holds FrameChange entries in the order added; addRegroupItem reads the last entry to number
   * the next one.
   */
  private final SparseArray m_regroupItems = new SparseArray(FrameChange.class);
  public final DrawingGroup m_dgg; //Drawing Group
  private final DrawingHandleRef m_idGen; //Drawing ID Generator
  private DrawingClient3 m_client;
  private GroupShapeImpl m_shapes;
   boolean m_fTransient = false;                  //True if drawing is transient
  private API m_api; //publically accessible version of self

  /**
   * Each method takes the sheet's lock before its work and releases it afterwards, in a finally
   * block except in getAllShapes and getShapeCount.
   */
  public class API implements ShapeContainer2
  {

    private final ShapeSheet m_sheet;

    public ShapeObject addShape(ShapeType type, ShapeTag anchor)
        throws EncryptionException
    {
      getLock();
      try
      {
        ShapeObject shape = 
            m_sheet.addAutoShape(type.getValue(), getClient().getClientAnchor(null, anchor)).getAPI();

        return shape;
      }
      finally
      {
        releaseLock();
      }
    }

    public ShapeObject addPicture(byte[] bytes, ShapeTag shape)
        throws EncryptionException, ErrorDefinitions
    {
      getLock();
      try
      {
        ShapeObject result = m_sheet.addPicture(bytes, getClient().getClientAnchor(null, shape)).getAPI();
        return result;
      }
      finally
      {
        releaseLock();
      }
    }

    public ShapeObject addPicture(InputStream in, ShapeTag shape)
      throws EncryptionException, ErrorDefinitions
    {
      getLock();
      try
      {
        ShapeObject result = m_sheet.addPicture(in, getClient().getClientAnchor(null, shape)).getAPI();
        return result;
      }
      finally
      {
        releaseLock();
      }
    }
    
    /**
     * An unknown id throws ErrorDefinitions instead of returning null.
     */
    public ShapeObject findShape(int id)
        throws ErrorDefinitions
    {
      getLock();
      try
      {
        ShapeObject result;
        ShapeImpl findShape = m_sheet.findShape(id);
        if(findShape != null)
        {
          result = findShape.getAPI();
        }
        else
        {
          throw new ErrorDefinitions();
        }
        return result;
      }
      finally
      {
        releaseLock();
      }
    }

    public ShapeObject findShape(String name)
        throws ErrorDefinitions
    {
      // getLock is called inside the try. Any exception, including the not-found case, is rethrown
      // as a new ErrorDefinitions.
      try
      {
        getLock();
        ShapeImpl findShape = m_sheet.findShape(name);
        if(findShape != null)
          return findShape.getAPI();
        else
          throw new ErrorDefinitions();
      }
      catch(Exception exception)
      {
        throw new ErrorDefinitions();
      }
      finally
      {
        releaseLock();
      }
    }
    public ShapeContainer findShapes(int indexes[])
        throws ErrorDefinitions
    {
      getLock();
      try
      {
        ShapeRange range = new ShapeRange(m_sheet);
        for(int i = 0; i < indexes.length; i++)
        {
          // Uses this API's findShape, so a single unknown id makes the whole call throw
          // ErrorDefinitions. Each lookup also takes and releases the lock again while this method
          // already holds it.
          range.add(ShapeImpl.fromShape(findShape(indexes[i])));
        }

        ShapeContainer result = range.getAPI();
        return result;
      }
      finally
      {
        releaseLock();
      }
    }

    public ShapeContainer getAllShapes()
    {
      getLock();
      ShapeContainer result = m_sheet.getAllShapes().getAPI();
      releaseLock();
      return result;
    }

    public void getLock()
    {
      m_sheet.getLock();
    }

    public ShapeObject getShape(int pos)
    {
      getLock();
      try
      {
        // The position is checked against the current count while the lock is held; anything
        // outside 0 to count minus 1 throws IndexOutOfBoundsException.
        if(pos < 0 || pos >= m_sheet.getShapeCount())
          throw new IndexOutOfBoundsException();
        ShapeObject result = m_sheet.getShape(pos);
        return result;
      }
      finally
      {
        releaseLock();
      }
    }

    public int getShapeCount()
    {
      getLock();
      int result = m_sheet.getShapeCount();
      releaseLock();
      return result;
    }

    public void releaseLock()
    {
      m_sheet.releaseLock();
    }
    
    
    public API()
    {
      // Binds to the enclosing sheet, so an API object always acts on the ShapeSheet that created
      // it.
      m_sheet = ShapeSheet.this;
    }
  }
}
