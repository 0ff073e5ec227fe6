/*
 * Group shape that keeps its child shapes in a sparse array, whose order is the z-order: index 0
 * is at the back and the last index is in front. Adding, reordering and ungrouping update that
 * array and then notify the drawing's client or mark the drawing modified. Marking a shape added,
 * undeleting it, marking it removed, setting reference counts and marking fonts used all pass down
 * to every child. The group also keeps a coordinate space that grows to cover each added child's
 * child anchor, while its client anchor grows by union with the children's anchors.
 */
package app.drawing;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.EncryptionException;
import app.binary.ErrorDefinitions;
import app.binary.FileRecoverable;
import app.binary.LocalizedException;
import app.binary.SparseArray;
import app.paint.ObjectBounds;
import drawing.resources.DrawingResources;

public class GroupShapeImpl extends ShapeImpl
{

  /**
   * Holds ShapeImpl entries. The class is loaded once through classOf and cached in
   * shapeImplClass.
   */
  public SparseArray m_shapes;
  private ObjectBounds coordinateSpace;
  static Class shapeImplClass;

  /**
   * Copy constructor used by sharedNewInstance. The children and the coordinate space start empty
   * and are filled later by sharedCopy.
   */
  protected GroupShapeImpl(GroupShapeImpl obj, CopyInfo copyinfo)
  {
    super(obj, copyinfo);
    m_shapes = new SparseArray(shapeImplClass != null ? shapeImplClass : (shapeImplClass = classOf("app.drawing.ShapeImpl")));
    coordinateSpace = new ObjectBounds();
  }

  /**
   * All constructors except the copy constructor pass shape kind 4 to the superclass.
   */
  GroupShapeImpl(ShapeSheet drawinggroup)
  {
    super(drawinggroup, (short)4);
    m_shapes = new SparseArray(shapeImplClass != null ? shapeImplClass : (shapeImplClass = classOf("app.drawing.ShapeImpl")));
    coordinateSpace = new ObjectBounds();
  }

  GroupShapeImpl(ShapeSheet drawinggroup, GroupShapeImpl groupshapeimpl)
  {
    super(drawinggroup, groupshapeimpl, (short)4);
    m_shapes = new SparseArray(shapeImplClass != null ? shapeImplClass : (shapeImplClass = classOf("app.drawing.ShapeImpl")));
    coordinateSpace = new ObjectBounds();
  }

  GroupShapeImpl(ShapeSheet drawinggroup, int i, GroupShapeImpl groupshapeimpl, FileRecoverable bytestream)
    throws Exception
  {
    super(drawinggroup, i, groupshapeimpl, (short)4, bytestream);
    m_shapes = new SparseArray(shapeImplClass != null ? shapeImplClass : (shapeImplClass = classOf("app.drawing.ShapeImpl")));
    coordinateSpace = new ObjectBounds();
  }

  protected CopyableContainer sharedNewInstance(CopyInfo copyinfo)
  {
    return new GroupShapeImpl(this, copyinfo);
  }

  /**
   * When the patriarch group is rolled back by undo, the source's shapes are marked added and this
   * group's current shapes are marked removed before the copy. After the children are copied, the
   * copied shapes are undeleted, so the removed and restored states come out right for both trees.
   */
  protected void sharedCopy(CopySource copysource, CopyInfo copyinfo)
  {
    super.sharedCopy(copysource, copyinfo);
    GroupShapeImpl groupshapeimpl = (GroupShapeImpl)copysource;
    if(isPatriarchGroup() && copyinfo.isUndoRollback())
    {
      groupshapeimpl.markAddShape();
      markRemoved();
    }
    m_shapes.copy(groupshapeimpl.m_shapes, copyinfo);
    coordinateSpace.copy(groupshapeimpl.coordinateSpace, copyinfo);
    if(isPatriarchGroup() && copyinfo.isUndoRollback())
      undeleteShape();
  }

  /**
   * Marks this shape, then each child from the last index down. Nested groups recurse through
   * their own override.
   */
  void markAddShape()
  {
    super.markAddShape();
    for(int i = m_shapes.getSize(); i-- > 0;)
      ((ShapeImpl)m_shapes.getObject(i)).markAddShape();

  }

  void undeleteShape()
  {
    super.undeleteShape();
    for(int i = m_shapes.getSize(); i-- > 0;)
      ((ShapeImpl)m_shapes.getObject(i)).undeleteShape();

  }

  void markRemoved()
  {
    super.markRemoved();
    for(int i = m_shapes.getSize(); i-- > 0;)
      ((ShapeImpl)m_shapes.getObject(i)).markRemoved();

  }

  public void addShape(ShapeImpl shapeimpl)
  {
    addShape(shapeimpl, getShapeCount());
  }

  /**
   * Sets the parent first and asks the client to initialise the shape as new, then marks the
   * drawing modified.
   */
  public void addShape(ShapeImpl shapeimpl, int i)
  {
    shapeimpl.setParentGroupShape(this);
    insertShape(shapeimpl, i, true);
    m_dg.setModified();
  }

  /**
   * The first child replaces the group's anchor and sets the coordinate space to its child anchor.
   * Each later child is unioned into both. For example, children spanning 0..10 and then 5..20
   * leave the coordinate space at 0..20. The emptiness test must run before addShape, because the
   * count rises by one there.
   */
  public void addShape(ShapeImpl shapeimpl, ChildAnchorListener clientanchorinit)
    throws EncryptionException
  {
    boolean flag = getShapeCount() == 0;
    addShape(shapeimpl);
    ClientAnchor clientanchor = shapeimpl.getClientAnchorReadOnly();
    m_dg.getClient().onGroupShape(shapeimpl);
    clientanchorinit.initChildAnchor(shapeimpl);
    if(flag)
    {
      setClientAnchorDirect(clientanchor);
      coordinateSpace.copy(shapeimpl.getChildAnchorReadOnly());
      releaseClientAnchor();
      return;
    } else
    {
      getClientAnchor().union(clientanchor);
      releaseClientAnchor();
      coordinateSpace.union(shapeimpl.getChildAnchorReadOnly());
      return;
    }
  }

  void appendShape(ShapeImpl shapeimpl, boolean flag)
  {
    insertShape(shapeimpl, m_shapes.getSize(), flag);
  }

  /**
   * Clears the detached flag before insertion. The client is told about the new shape only when
   * flag is set, but it always gets the add notification once the shape is in the array.
   */
  void insertShape(ShapeImpl shapeimpl, int i, boolean flag)
  {
    shapeimpl.m_bDetached = false;
    if(flag)
      m_dg.getClient().initNewShape(shapeimpl);
    m_shapes.insert(shapeimpl, i);
    m_dg.getClient().onAddShape(shapeimpl);
  }

  /**
   * Swaps the shape with its neighbour above. At the top index nothing changes and the drawing is
   * not marked modified.
   */
  public void bringForward(int i)
  {
    ShapeImpl shapeimpl = getShapeImpl(i);
    if(i < getShapeCount() - 1)
    {
      m_shapes.setObject(i, m_shapes.getObject(i + 1));
      m_shapes.setObject(i + 1, shapeimpl);
      invalidateObjLayout();
      shapeimpl.invalidate();
      m_dg.setModified();
    }
  }

  /**
   * The client may refuse the change. A shape that is not a child throws ErrorDefinitions before
   * anything moves.
   */
  public void bringForward(ShapeImpl shapeimpl)
    throws EncryptionException, ErrorDefinitions
  {
    m_dg.getClient().checkAllowChanges(shapeimpl);
    bringForward(findShapeIndexWithException(shapeimpl));
  }

  /**
   * Takes the shape at i and moves the entries above it, count minus i minus one of them, then
   * writes the shape into the last slot. With 5 shapes and i = 1, three entries move and the shape
   * ends at index 4.
   */
  public void bringToFront(int i)
  {
    ShapeImpl shapeimpl = getShapeImpl(i);
    m_shapes.move(i + 1, i, getShapeCount() - i - 1);
    m_shapes.setObject(getShapeCount() - 1, shapeimpl);
    invalidateObjLayout();
    shapeimpl.invalidate();
    m_dg.setModified();
  }

  public void bringToFront(ShapeImpl shapeimpl)
    throws EncryptionException, ErrorDefinitions
  {
    m_dg.getClient().checkAllowChanges(shapeimpl);
    bringToFront(findShapeIndexWithException(shapeimpl));
  }

  public ObjectBounds getCoordinateSpaceReadOnly()
  {
    return coordinateSpace;
  }

  protected String getDefaultName()
  {
    return DrawingResources.getResources(getGroup()).formatString(0x40000035, Integer.toString(getShapeIndex()));
  }

  public ShapeObject getShape(int i)
  {
    return ((ShapeImpl)m_shapes.getObject(i)).getAPI();
  }

  public int getShapeCount()
  {
    return m_shapes.getSize();
  }

  /**
   * One-based position: the backmost child returns 1.
   */
  public int getZOrderPosition(ShapeImpl shapeimpl)
    throws ErrorDefinitions
  {
    return findShapeIndexWithException(shapeimpl) + 1;
  }

  /**
   * Scans from the top of the z-order downward. When the shape is absent the post-decrement leaves
   * i at -1, so -1 means not found.
   */
  public int findShapeIndex(ShapeImpl shapeimpl)
  {
    int i;
    for(i = getShapeCount(); i-- > 0 && shapeimpl != m_shapes.getObject(i););
    return i;
  }

  /**
   * Same scan as findShapeIndex, but a miss throws ErrorDefinitions instead of returning -1.
   */
  public int findShapeIndexWithException(ShapeImpl shapeimpl)
    throws ErrorDefinitions
  {
    int i;
    for(i = getShapeCount(); i-- > 0 && shapeimpl != m_shapes.getObject(i););
    if(i < 0)
      throw new ErrorDefinitions();
    else
      return i;
  }

  public ShapeImpl getShapeImpl(int i)
  {
    return (ShapeImpl)m_shapes.getObject(i);
  }

  /**
   * Any child that forbids transforms makes the whole group forbid them. Only when every child
   * allows them does the group's own setting decide.
   */
  public boolean isAllowTransform()
  {
    for(int i = getShapeCount(); i-- > 0;)
      if(!getShapeImpl(i).isAllowTransform())
        return false;

    return super.isAllowTransform();
  }

  /**
   * Swaps the shape with the one below it. At index 0 this does nothing.
   */
  public void sendBackward(int i)
  {
    ShapeImpl shapeimpl = getShapeImpl(i);
    if(i > 0)
    {
      m_shapes.setObject(i, m_shapes.getObject(i - 1));
      m_shapes.setObject(i - 1, shapeimpl);
      invalidateObjLayout();
      shapeimpl.invalidate();
      m_dg.setModified();
    }
  }

  public void sendBackward(ShapeImpl shapeimpl)
    throws EncryptionException, ErrorDefinitions
  {
    m_dg.getClient().checkAllowChanges(shapeimpl);
    sendBackward(findShapeIndexWithException(shapeimpl));
  }

  /**
   * Moves the i entries below the shape up by one slot and puts the shape at index 0.
   */
  public void sendToBack(int i)
  {
    ShapeImpl shapeimpl = getShapeImpl(i);
    m_shapes.move(0, 1, i);
    m_shapes.setObject(0, shapeimpl);
    invalidateObjLayout();
    shapeimpl.invalidate();
    m_dg.setModified();
  }

  public void sendToBack(ShapeImpl shapeimpl)
    throws EncryptionException, ErrorDefinitions
  {
    m_dg.getClient().checkAllowChanges(shapeimpl);
    sendToBack(findShapeIndexWithException(shapeimpl));
  }

  public void setCoordinateSpace(ObjectBounds objectbounds)
  {
    coordinateSpace.copy(objectbounds);
  }

  /**
   * Children are counted before the group itself.
   */
  public void setRefCounts(DrawingGroup drawinggroup)
  {
    for(int i = getShapeCount(); i-- > 0; getShapeImpl(i).setRefCounts(drawinggroup));
    super.setRefCounts(drawinggroup);
  }

  /**
   * Moves each child, in order, into the patriarch group starting at this group's old index, so
   * the children take the group's place in the z-order. Each child has its anchor updated, takes
   * the group's flips as toggles, adds the group's rotation when that rotation is positive, is
   * reparented to this group's parent, and gets the new regroup id. The group itself then takes
   * the new id and is deleted.
   */
  public void ungroupShapes(ChildAnchorListener clientanchorinit)
    throws EncryptionException, LocalizedException
  {
    m_dg.getClient().checkAllowChanges(this);
    short word0 = (short)getRegroupID();
    short word1 = m_dg.addRegroupItem(word0);
    int i = m_dg.getPatriarchGroupShape().findShapeIndex(this);
    while(getShapeCount() > 0)
    {
      ShapeImpl shapeimpl = getShapeImpl(0);
      if(shapeimpl == null)
        continue;
      clientanchorinit.updateClientAnchor(shapeimpl);
      // Inserting at i pushes this group up one slot, so the next child goes just after the last
      // one.
      m_dg.getPatriarchGroupShape().m_shapes.insert(shapeimpl, i++);
      m_shapes.delete(0, 1);
      m_dg.getClient().onUngroupShape(shapeimpl);
      if(m_bFlipH)
        shapeimpl.m_bFlipH = !shapeimpl.m_bFlipH;
      if(m_bFlipV)
        shapeimpl.m_bFlipV = !shapeimpl.m_bFlipV;
      if(getRotation() > 0.0D)
        shapeimpl.setRotation(shapeimpl.getRotation() + getRotation());
      shapeimpl.setParentGroupShape(getParentGroupShape());
      shapeimpl.setRegroupID(word1);
    }

    setRegroupID(word1);
    delete();
    invalidateObjLayout();
  }

  public void setFontsAsUsed()
  {
    for(int i = 0; i < getShapeCount(); i++)
      getShapeImpl(i).setFontsAsUsed();

  }

  /**
   * Same lazy class lookup as in DrawingError: a missing class becomes NoClassDefFoundError with
   * the lookup failure as its cause.
   */
  static Class classOf(String s)
  {
    Class _L1;
    try
    {
      _L1 = Class.forName(s);
    }
    catch(ClassNotFoundException classnotfoundexception)
    {
      throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(classnotfoundexception);
    }
    return _L1;
  }
}
