/*
 * Holds an ordered set of shapes from one drawing, often loaded from a selection, and applies
 * grouping and other range-wide operations to them. The sparse-array base stores elements typed as
 * ShapeImpl, and setArray mirrors its backing array into shapes so the methods can index it
 * directly. The inner API class is the ShapeContainer that callers use. Most of its methods
 * bracket their work with the drawing's lock and forward either to every shape, to the single
 * shape when the range holds exactly one, or to the last shape, which after loadSelection is the
 * focused shape.
 */
package app.drawing;

import drawing.resources.DrawingResources;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.EncryptionException;
import app.binary.LocalizedException;
import app.binary.ReferenceException;
import app.binary.SparseArray;

public class ShapeRange extends SparseArray
{
  /**
   * Alias of the base's backing array; it can be longer than getSize, which is why the loops over
   * shapes.length skip null slots.
   */
  ShapeImpl[] shapes;
  /**
   * The drawing whose lock, client and shape list every operation uses.
   */
  ShapeSheet drawing;
  private API api;
  static Class shapeImplClass;

  public ShapeRange(ShapeSheet drawing)
  {
    // The base is told its element type, ShapeImpl, which is loaded lazily and cached in
    // shapeImplClass.
    super(shapeImplClass == null ? (shapeImplClass = loadClass("app.drawing.ShapeImpl")) : shapeImplClass);

    this.drawing = drawing;
    createAPI();
  }

  public ShapeRange(ShapeSelection selection) {
    super(shapeImplClass == null ? (shapeImplClass = loadClass("app.drawing.ShapeImpl")) : shapeImplClass);

    this.drawing = selection.drawing;
    createAPI();
    loadSelection(selection);
  }

  public CopyableContainer newInstance(CopyInfo copyInfo)
  {
    // Makes an empty range over the drawing that copyInfo maps this drawing to.
    return new ShapeRange((ShapeSheet)this.drawing.getDstCopy(copyInfo));
  }

  void loadSelection(ShapeSelection selection) {
    // Adds shapes in selection order but moves the focus to the end; for example, selection
    // [A,B,C] with focus B becomes [A,C,B], so lastShape returns B.
    clear();

    ShapeImpl focus = selection.getFocus();

    // the focused shape is added last
    for (int i = 0; i < selection.getSelectionCount(); i++) {
      ShapeImpl selected = selection.getSelection(i);
      if (selected != focus) {
        add(selected);
      }
    }
    if (focus != null)
      add(focus);
  }

  public void createAPI()
  {
    this.api = new API();
  }

  /**
   * The container must be an API instance, or the cast throws ClassCastException.
   */
  public static ShapeRange fromShapeRange(ShapeContainer container) {
    return ((API)container).getShapeRangeImpl();
  }

  public ShapeContainer getAPI() {
    return this.api;
  }

  public ClientAnchor getClientAnchor() {
    // Needs at least one shape: it clones the first anchor with the null copy info and unions the
    // others into it, giving an anchor that covers the whole range.
    ClientAnchor anchor = (ClientAnchor)this.shapes[0].getClientAnchorReadOnly().clone(this.drawing.m_dgg.getNullCopyInfo());
    for (int i = 1; i < getSize(); i++) {
      anchor.union(this.shapes[i].getClientAnchorReadOnly());
    }

    return anchor;
  }

  public ShapeImpl groupShapes(ChildAnchorListener listener)
          throws EncryptionException, LocalizedException
  {
    // Permission to add shapes is checked before the drawing is changed.
    this.drawing.getClient().checkAllowNewShapes();

    // If no top-level shape matches, the group goes at the end.
    int insertIndex = this.drawing.getShapeCount();
    GroupShapeImpl group = new GroupShapeImpl(this.drawing);

    for (int j = 0; j < this.drawing.getShapeCount(); j++) {
      ShapeImpl shape = this.drawing.getShapeImpl(j);
      if ((shape != null) && (contains(shape))) {
        // the shape leaves the top level, so the same index is visited again
        insertIndex = j--;

        // Uses j + 1, the shape's index before the decrement, and removes it straight from the
        // patriarch group's list.
        this.drawing.getPatriarchGroupShape().m_shapes.delete(j + 1, 1);

        group.addShape(shape, listener);
      }
    }

    // Layout is invalidated only after the group is in place.
    this.drawing.addShape(group, insertIndex);
    this.drawing.invalidateObjLayout();

    return group;
  }

  public ShapeImpl regroupShapes(ChildAnchorListener listener) throws EncryptionException, LocalizedException
  {
    // Scanning from the end, the last non-null shape becomes the target, and an earlier shape
    // replaces it only if its regroup ID is positive and below the target's. For example, IDs [3,
    // 0, 5] read from the end as 5, 0, 3, which gives the shape with ID 3.
    ShapeImpl target = null;

    int i = this.shapes.length;
    while (i-- > 0) {
      ShapeImpl shape = this.shapes[i];
      if (shape != null) {
        if (target == null)
          target = shape;
        else {
          int regroupId = shape.getRegroupID();

          if (regroupId > 0) {
            if (regroupId < target.getRegroupID())
              target = shape;
          }
        }
      }
    }
    return target.regroupShapes(listener);
  }

  public void ungroupShapes(ChildAnchorListener listener) throws EncryptionException, LocalizedException
  {
    // Each non-null shape ungroups itself, from the last to the first.
    int i = this.shapes.length;
    while (i-- > 0) {
      ShapeImpl shape = this.shapes[i];
      if (shape != null)
        shape.ungroupShapes(listener);
    }
  }

  protected void setArray(Object[] array)
  {
    // Whenever the base installs a new array, shapes is pointed at it so that both see the same
    // elements.
    super.setArray(array);
    this.shapes = ((ShapeImpl[])array);
  }

  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  public class API
          implements ShapeContainer
  {
    /**
     * Back-reference to the enclosing range, set in the constructor.
     */
    private final ShapeRange shapeRange;

    public void bringForward()
            throws EncryptionException, LocalizedException
    {
      // getShape takes the lock again while it is already held, so the lock is entered nested
      // here.
      getLock();
      // Walks from first to last, whereas sendBackward and sendToBack walk from last to first.
      for (int i = 0; i < this.shapeRange.getSize(); i++) {
        getShape(i).bringForward();
      }
      releaseLock();
    }

    public void bringToFront()
            throws EncryptionException, LocalizedException
    {
      getLock();
      for (int i = 0; i < this.shapeRange.getSize(); i++) {
        getShape(i).bringToFront();
      }
      releaseLock();
    }

    public boolean canChangeType()
    {
      // True as soon as any shape can change type; a ReferenceException gives false, and so does
      // an empty range.
      getLock();
      for (int i = 0; i < this.shapeRange.getSize(); i++) {
        try {
          if (getShape(i).canChangeType()) {
            boolean result = true;
            releaseLock();

            return result;
          }
        } catch (ReferenceException e) {
          releaseLock();

          return false;
        }
      }
      releaseLock();

      return false;
    }

    public boolean canFlip() {
      getLock();
      for (int i = 0; i < this.shapeRange.getSize(); i++) {
        try {
          if (getShape(i).canFlip()) {
            boolean result = true;
            releaseLock();

            return result;
          }
        } catch (ReferenceException e) {
          releaseLock();

          return false;
        }
      }
      releaseLock();

      return false;
    }

    public boolean canRegroup() {
      getLock();

      // Depends on the whole drawing having regroup items, not on the shapes in this range.
      boolean result = this.shapeRange.drawing.hasRegroupItems();
      releaseLock();

      return result;
    }

    public boolean canUngroup() {
      getLock();
      for (int i = 0; i < this.shapeRange.getSize(); i++) {
        try {
          if (getShape(i).canUngroup()) {
            boolean result = true;
            releaseLock();

            return result;
          }
        } catch (ReferenceException e) {
          releaseLock();

          return false;
        }
      }
      releaseLock();

      return false;
    }

    public void delete() throws EncryptionException, DrawingError, LocalizedException
    {
      getLock();

      // Every shape is checked before any is deleted, so a grouped member aborts the call with
      // nothing removed.
      for (int i = 0; i < this.shapeRange.getSize(); i++) {
        if (!this.shapeRange.shapes[i].isTopLevel()) {
          releaseLock();
          throw new DrawingError(DrawingError.eNotSupportedByGroupedShape);
        }
      }
      for (int i = 0; i < this.shapeRange.getSize(); i++) {
        this.shapeRange.shapes[i].delete();
      }
      releaseLock();
    }

    public void flipHorizontal() throws EncryptionException, DrawingError {
      getLock();
      // The finally block releases the lock even if a flip fails partway.
      try {
        for (int i = 0; i < this.shapeRange.getSize(); i++) {
          this.shapeRange.shapes[i].flipHorizontal();
        }
      } finally {
        releaseLock();
      }
    }

    public void flipVertical() throws EncryptionException, DrawingError {
      getLock();
      try {
        for (int i = 0; i < this.shapeRange.getSize(); i++) {
          this.shapeRange.shapes[i].flipVertical();
        }
      } finally {
        releaseLock();
      }
    }

    public ShapeType getAutoShapeType() throws LocalizedException {
      getLock();

      // The answer comes from the last shape, which is the focus when the range was loaded from a
      // selection.
      ShapeType shapeType = lastShape().getAPI().getAutoShapeType();
      releaseLock();

      return shapeType;
    }

    public ShapeFormat getFormat()
    {
      getLock();
      try
      {
        // The client creates a format object for the drawing group, and it is filled from all
        // shapes in the range; a LocalizedException gives null.
        ShapeTreeWalker format = this.shapeRange.drawing.getClient().createShapeFormat(this.shapeRange.drawing.m_dgg);

        format.putAllShapes(this.shapeRange);
        ShapeTreeWalker result = format;
        releaseLock();

        return (ShapeFormat)result;
      }
      catch (LocalizedException e) {
        Object result = null;
        releaseLock();

        return (ShapeFormat)result;
      }
    }

    public int getID()
            throws DrawingError
    {
      getLock();

      // Name, ID, text and the text checks apply only to a range of exactly one shape; any other
      // size throws eNotSupportedByShapeRange.
      if (this.shapeRange.getSize() != 1) {
        releaseLock();
        throw new DrawingError(DrawingError.eNotSupportedByShapeRange);
      }

      int id = this.shapeRange.shapes[0].getID();
      releaseLock();

      return id;
    }

    public void getLock() {
      this.shapeRange.drawing.getLock();
    }

    public String getName() throws DrawingError, LocalizedException {
      getLock();

      if (this.shapeRange.getSize() != 1) {
        releaseLock();
        throw new DrawingError(DrawingError.eNotSupportedByShapeRange);
      }

      String name = this.shapeRange.shapes[0].getAPI().getName();
      releaseLock();

      return name;
    }

    public ShapeObject getShape(int index) throws ReferenceException {
      getLock();
      // Valid indexes run from 0 to getSize() - 1; anything else throws ReferenceException.
      if ((index < 0) || (index >= this.shapeRange.getSize())) {
        releaseLock();
        throw new ReferenceException();
      }

      ShapeObject shape = this.shapeRange.shapes[index].getAPI();
      releaseLock();

      return shape;
    }

    public ShapeTag getShapeAnchor() {
      getLock();
      // The union of all anchors is converted by the client into a ShapeTag.
      ClientAnchor clientAnchor = this.shapeRange.getClientAnchor();
      ShapeTag shapeAnchor = this.shapeRange.drawing.getClient().getShapeAnchor(clientAnchor);

      releaseLock();

      return shapeAnchor;
    }

    public int getShapeCount() {
      getLock();

      int size = this.shapeRange.getSize();
      releaseLock();

      return size;
    }

    public String getText() throws DrawingError, LocalizedException {
      getLock();

      if (this.shapeRange.getSize() != 1) {
        releaseLock();
        throw new DrawingError(DrawingError.eNotSupportedByShapeRange);
      }

      String text = this.shapeRange.shapes[0].getAPI().getText();
      releaseLock();

      return text;
    }

    public DrawingModeType getType() throws LocalizedException {
      getLock();

      DrawingModeType type = lastShape().getAPI().getType();
      releaseLock();

      return type;
    }

    public int getZOrderPosition() throws LocalizedException {
      getLock();

      int position = lastShape().getZOrderPosition();
      releaseLock();

      return position;
    }

    public boolean hasText()
            throws DrawingError, LocalizedException
    {
      getLock();

      if (this.shapeRange.getSize() != 1) {
        releaseLock();
        throw new DrawingError(DrawingError.eNotSupportedByShapeRange);
      }

      boolean result = this.shapeRange.shapes[0].getAPI().hasText();
      releaseLock();

      return result;
    }

    public boolean isAllowChanges() {
      getLock();
      try {
        for (int i = 0; i < this.shapeRange.getSize(); i++) {
          // checkAllowChanges throws for a disallowed shape, so the first refusal gives false; an
          // empty range gives true.
          this.shapeRange.drawing.getClient().checkAllowChanges(this.shapeRange.shapes[i]);
        }
        boolean allowed = true;
        releaseLock();

        return allowed;
      }
      catch (EncryptionException e) {
        boolean allowed = false;
        releaseLock();

        return allowed;
      }
    }

    public boolean isAllowSelection() {
      getLock();
      try {
        for (int i = 0; i < this.shapeRange.getSize(); i++) {
          // Same scheme as isAllowChanges, using checkAllowSelection with mode 0.
          this.shapeRange.drawing.getClient().checkAllowSelection(this.shapeRange.shapes[i], (short)0);
        }
        boolean allowed = true;
        releaseLock();

        return allowed;
      }
      catch (EncryptionException e) {
        boolean allowed = false;
        releaseLock();

        return allowed;
      }
    }

    public boolean isAllowText() throws DrawingError, LocalizedException {
      getLock();

      if (this.shapeRange.getSize() != 1) {
        releaseLock();
        throw new DrawingError(DrawingError.eNotSupportedByShapeRange);
      }

      boolean result = this.shapeRange.shapes[0].getAPI().isAllowText();
      releaseLock();

      return result;
    }

    public boolean isHorizontalFlip() {
      getLock();

      boolean result = lastShape().isHorizontalFlip();
      releaseLock();

      return result;
    }

    public boolean isVerticalFlip() {
      getLock();

      boolean result = lastShape().isVerticalFlip();
      releaseLock();

      return result;
    }

    public void releaseLock() {
      this.shapeRange.drawing.releaseLock();
    }

    public void sendBackward() throws EncryptionException, LocalizedException {
      getLock();
      // Walks from last to first, the reverse of bringForward.
      for (int i = this.shapeRange.getSize(); i-- > 0; ) {
        getShape(i).sendBackward();
      }
      releaseLock();
    }

    public void sendToBack() throws EncryptionException, LocalizedException {
      getLock();
      for (int i = this.shapeRange.getSize(); i-- > 0; ) {
        getShape(i).sendToBack();
      }
      releaseLock();
    }

    public void setAutoShapeType(ShapeType shapeType)
    {
      getLock();
      for (int i = 0; i < this.shapeRange.getSize(); i++) {
        this.shapeRange.shapes[i].getAPI().setAutoShapeType(shapeType);
      }
      releaseLock();
    }

    public void setFormat(ShapeFormat format) {
      getLock();
      ((ShapeTreeWalker)format).getAllShapes(this.shapeRange);

      this.shapeRange.drawing.setModified();
      releaseLock();
    }

    public void setName(String name)
            throws DrawingError, LocalizedException
    {
      getLock();
      if (this.shapeRange.getSize() != 1) {
        releaseLock();
        throw new DrawingError(DrawingError.eNotSupportedByShapeRange);
      }

      this.shapeRange.shapes[0].getAPI().setName(name);
      releaseLock();
    }

    public void setRotation(double rotation)
            throws EncryptionException
    {
      getLock();
      for (int i = 0; i < this.shapeRange.getSize(); i++) {
        this.shapeRange.shapes[i].setRotation(rotation);
      }
      releaseLock();
    }

    public void setShapeAnchor(ShapeTag shapeAnchor) throws EncryptionException, DrawingErrors, DrawingError
    {
      getLock();
      // More than one shape throws; an empty range does nothing; a single shape gets the anchor
      // the client derives from its current anchor and the tag.
      if (this.shapeRange.getSize() > 1) {
        releaseLock();
        throw new DrawingError(DrawingError.eNotSupportedByShapeRange);
      }
      if (this.shapeRange.getSize() == 1) {
        this.shapeRange.shapes[0].setClientAnchorDirect(this.shapeRange.drawing.getClient().getClientAnchor(this.shapeRange.shapes[0].getClientAnchorReadOnly(), shapeAnchor));
      }

      releaseLock();
    }

    public void setText(String text) throws DrawingError, LocalizedException
    {
      getLock();
      if (this.shapeRange.getSize() != 1) {
        releaseLock();
        throw new DrawingError(DrawingError.eNotSupportedByShapeRange);
      }

      this.shapeRange.shapes[0].getAPI().setText(text);
      releaseLock();
    }

    public short setZOrder(ShapeValue order) throws EncryptionException, LocalizedException {
      getLock();

      short result = lastShape().getAPI().setZOrder(order);
      releaseLock();

      return result;
    }

    public boolean isTypeInRange(DrawingModeType type)
    {
      try
      {
        // Takes no lock of its own, only the one taken inside getShape; an empty range or a
        // LocalizedException gives false.
        for (int i = this.shapeRange.getSize(); i-- > 0; ) {
          if (getShape(i).getType() == type)
            return true;
        }
      } catch (LocalizedException e) {
        // treated as not found
      }
      return false;
    }

    public boolean isRangeAllType(DrawingModeType type) {
      try {
        for (int i = this.shapeRange.getSize(); i-- > 0; ) {
          if (getShape(i).getType() != type)
            return false;
        }
      }
      catch (LocalizedException e) {
        return false;
      }
      // An empty range returns false here rather than true.
      return this.shapeRange.getSize() > 0;
    }

    public boolean isRangeAllAutoShapeType(ShapeType shapeType) {
      try {
        for (int i = this.shapeRange.getSize(); i-- > 0; ) {
          if (getShape(i).getAutoShapeType() != shapeType)
            return false;
        }
      }
      catch (LocalizedException e) {
        return false;
      }
      return this.shapeRange.getSize() > 0;
    }

    public String getDescription() {
      getLock();

      String str = null;
      try {
        // This default resource ID is used unless all shapes are pictures, all are textbox
        // autoshapes, or all are autoshapes; the chosen ID is looked up in the drawing group's
        // DrawingResources.
        int resourceId = 1073741839;

        if (isRangeAllType(ShapeType2.ePicture)) {
          resourceId = 1073741840;
        } else if (isRangeAllType(ShapeType2.eAutoShape)) {
          if (isRangeAllAutoShapeType(ShapeTypes.eShapeTextBox)) {
            resourceId = 1073741842;
          }
          else {
            resourceId = 1073741841;
          }
        }
        str = DrawingResources.getResources(this.shapeRange.drawing.m_dgg.getGroup()).getString(resourceId);
      }
      catch (Throwable e)
      {
        // no description available
      }

      releaseLock();

      return str;
    }

    public ShapeRange getShapeRangeImpl() {
      return this.shapeRange;
    }

    private ShapeImpl lastShape() {
      // Needs a non-empty range.
      return this.shapeRange.shapes[(this.shapeRange.getSize() - 1)];
    }

    public API()
    {
      this.shapeRange = ShapeRange.this;
    }
  }
}
