/*
 * Keeps a book's pivot data caches in an indexed array and relays pivot events to three listener
 * groups. Veto questions (page item rename, range too large, value overwrite) go to decision
 * listeners, and any listener answering false turns the notify result into false. Errors go to
 * error listeners with the error type stored beforehand. A changed table is auto-fitted, when it
 * has auto-fit enabled, before change listeners hear of it. Caches are copied, disposed and
 * compacted together with the collection, and pivot tables are found by asking each sheet of the
 * book.
 */
package pivot;

import sheet.Book;
import sheet.CellRange3;
import sheet.CopyOptions;
import sheet.Refreshable;
import sheet.Worksheet;

import app.binary.ChangeListener;
import app.binary.ChangeNotifier;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyTarget;
import app.binary.CopyUtil;
import app.binary.CopyableContainer;
import app.binary.ItemArray;
import app.binary.ListenerBroadcaster;
import app.binary.ListenerEventException;
import app.binary.ListenerList;
import app.binary.LocalizedException;
import app.binary.SharedCopyable;
import app.binary.SparseArray;

import java.util.EventListener;
import java.util.EventObject;

public class PivotCollection
  extends SharedCopyable
  implements PivotUndoGuard.Validator
{

  /**
   * The element classes of both arrays are resolved by name on first construction and kept in
   * static fields for later instances.
   */
  public PivotCollection(Book workbook)
  {
    book = workbook;
    caches = new ItemArray(cacheImplClass == null?(cacheImplClass = loadClass("pivot.DataCache")):cacheImplClass);
    pivotRangeList = new SparseArray(pivotRangeImplClass == null ? (pivotRangeImplClass = loadClass("pivot.PivotTable2")) : pivotRangeImplClass);
  }

  public CopyableContainer sharedNewInstance(CopyInfo info)
  {
    CopyOptions co = (CopyOptions)info;
    // Undo and cross-book copies take the destination book from the copy options; any other copy
    // stays bound to this collection's book.
    Book dstBook = !co.isUndo() && !co.isCopyBetweenBooks()?getBook():co.getDstBook();
    return new PivotCollection(dstBook);
  }

  public void sharedCopy(CopySource src, CopyInfo info)
  {
    // Caches are copied into this collection before the superclass copy runs.
    PivotCollection pc = (PivotCollection)src;
    caches.copy(pc.caches, info);
    super.sharedCopy(src, info);
  }

  public void clear()
  {
    // Empties the cache array without disposing it; sharedDispose2 disposes it instead.
    super.clear();
    caches.clear();
  }

  protected void sharedDispose2()
  {
    super.clear();
    caches.dispose();
  }

  protected void updateCaches()
  {
    // Empty cache slots are skipped; every other cache finishes all its cells.
    for(int i = 0; i < getCacheCount(); ++i)
      if(getCacheImpl(i) != null)
        getCacheImpl(i).finishAllCells();

  }

  protected Book getBook()
  {
    return book;
  }

  public int getCacheCount()
  {
    return caches.getSize();
  }

  public DataCache getCacheImpl(int index)
  {
    return (DataCache)caches.getObject(index);
  }

  public void addCache(DataCache cache)
  {
    caches.add(cache);
  }

  public void clearCache(DataCache cache)
  {
    caches.clear(caches.find(cache));
  }

  protected void onDstCopySet(CopyTarget other, CopyInfo info, boolean changeable)
  {
    // Links this cache array to the other collection's array so later cache copies resolve to it;
    // a null target passes null through.
    CopyUtil.setDstCopy(caches, other != null ? ((PivotCollection)other).caches : null, info);
  }

  /**
   * A cache already owned by this book is returned as it is. Otherwise srcCollection is pointed at this
   * collection first, so the cache copy lands in this book. The copy that the caller makes maps
   * the sheets of the cache's source as well.
   */
  public DataCache makeCopy(PivotCollection srcCollection, DataCache cache, CopyInfo info)
  {
    DataCache result;
    if(cache.getCalcEngine2() == getBook())
      result = cache;
    else
    {
      // The caller's options are reused when they are CopyOptions; otherwise new options are built
      // from this book and the cache's calc engine.
      CopyOptions cio = info instanceof CopyOptions ? (CopyOptions)info : new CopyOptions(getBook(), cache.getCalcEngine2());
      srcCollection.setDstCopy(this, cio);
      result = (DataCache)caches.makeCopy(cache, cio);
    }

    return result;
  }

  public void visitAllFormulas(boolean visitFormulaRefs, boolean includeFormulas, boolean processNames, boolean includeCells, short didRecurse)
    throws InterruptedException
  {
    // Walks the caches from the last slot down, skipping empty slots.
    for(int i = caches.getSize(); --i >= 0;)
    {
      DataCache dc = (DataCache)caches.getObject(i);
      if(dc != null)
        dc.visitAllFormulas(visitFormulaRefs, includeFormulas, processNames, includeCells, didRecurse);

    }

  }

  public void resetIndexes()
  {
    caches.setNewIndexToIdentity();
  }

  public void prepareForCompact()
  {
    caches.prepareNewIndex(0);
  }

  public void compact()
  {
    // Caches flagged unused are disposed before the array itself is compacted.
    for(int i = caches.getSize(); --i >= 0;)
    {
      DataCache dc = (DataCache)caches.getObject(i);
      if(dc != null && dc.isUnusedIndexFlag())
        dc.dispose();

    }

    caches.compact(0);
  }

  /**
   * Order matters: prepareForCompact starts a new index pass, caches that still have listeners are
   * marked used, compact then disposes caches left flagged unused, and resetIndexes maps the
   * indexes back to identity.
   */
  protected void rebuildIndexes()
  {
    prepareForCompact();
    for(int i = caches.getSize(); --i >= 0;)
    {
      DataCache dc = (DataCache)caches.getObject(i);
      if(dc != null && dc.hasListeners())
        dc.setUsedIndexFlag();

    }

    compact();
    resetIndexes();
  }

  public PivotTable2 getPivotRange(Refreshable pr)
  {
    // Sheets are searched from last to first, and the first table found for pr wins; the result is
    // null when no sheet has one.
    for(int i = book.getSheetCount(); --i >= 0;)
    {
      PivotTable2 pt = ((Worksheet)book.getSheet(i)).getPivotRange(pr);
      if(pt != null)
        return pt;
    }

    return null;
  }

  public void getPivotRanges(SparseArray arrayA)
  {
    // This method does not clear arrayA first, so a caller such as validate clears it itself.
    for(int i = book.getSheetCount(); --i >= 0;)
      ((Worksheet)book.getSheet(i)).getPivotRanges(arrayA);

  }

  public void addErrorListener(PointPainter listener)
  {
    errorListeners.addListener(listener);
  }

  public void addDecisionListener(PivotEventListener listener)
  {
    vetoListeners.addListener(listener);
  }

  public void addChangeListener(EventListener listener)
  {
    changeNotifier.addListener(listener);
  }

  public void validate()
    throws LocalizedException
  {
    // The scratch list is cleared and refilled on every call, so tables removed since the last
    // call are not validated; the first LocalizedException stops validation of the remaining
    // tables.
    pivotRangeList.clear();
    getPivotRanges(pivotRangeList);
    for(int i = pivotRangeList.getSize(); --i >= 0;)
      ((PivotTable2)pivotRangeList.getObject(i)).validate();

  }

  protected boolean notifyPageItemRename(String oldName, String newName)
  {
    PivotCollection.RenameEvent re = new PivotCollection.RenameEvent(this, oldName, newName);

    boolean result;
    try
    {
      // A listener that returns false makes the event's dispatch throw, and the exception surfaces
      // here as ListenerEventException, which yields false.
      vetoListeners.notifyAll(re);
      result = true;
    }
    catch(ListenerEventException e)
    {
      result = false;
    }

    return result;
  }

  protected boolean notifyPivotRangeTooLarge()
  {
    boolean result;
    try
    {
      vetoListeners.notifyAll(pivotRangeTooLargeEvent);
      result = true;
    }
    catch(ListenerEventException e)
    {
      result = false;
    }

    return result;
  }

  protected boolean notifyValueOverwrite()
  {
    boolean result;
    try
    {
      vetoListeners.notifyAll(valueOverwriteEvent);
      result = true;
    }
    catch(ListenerEventException e)
    {
      result = false;
    }

    return result;
  }

  public boolean onPageItemRename(String oldName, String newName)
  {
    return notifyPageItemRename(oldName, newName);
  }

  public boolean onPivotRangeTooLarge()
  {
    return notifyPivotRangeTooLarge();
  }

  public boolean onValueOverwrite()
  {
    return notifyValueOverwrite();
  }

  public void onError(PointPainter.EType e)
  {
    try
    {
      // The error type is stored on the list before broadcasting because errorEvent reads it from
      // there; a LocalizedException from any listener is ignored.
      errorListeners.notifyErrorListeners(errorEvent, e);
    }
    catch(LocalizedException le)
    {
    }

  }

  public void onChanged(PivotTable2 pt)
  {
    try
    {
      // Auto-fit runs before change listeners are told, so they see the resized table; a
      // LocalizedException from either step is swallowed.
      if(pt.isAutoFitEnabled())
        changed(pt);

      changeNotifier.changed(pt);
    }
    catch(LocalizedException le)
    {
    }

  }

  protected void changed(PivotTable2 pt)
  {
    // Auto-fits rows and columns from one column left of the table's start column to the last
    // column of its bounds, then reapplies the measured widths of the table's own columns in runs.
    CellRange3 cr1 = pt.getBounds();
    int startCol = pt.getStartCol() - 1;
    int endCol = cr1.getCol2();
    Worksheet ws = pt.getSheet();
    // The book lock is taken outside the try and released after the catch, so a LocalizedException
    // still reaches releaseLock.
    getBook().getLock();
    try
    {
      getBook().checkRecalc(true);
      ws.setRowHeightAuto(cr1.getRow1(), startCol, cr1.getRow2(), endCol, false);
      ws.setColWidthAuto(cr1.getRow1(), startCol, cr1.getRow2(), endCol, false);
      // A length of endCol - startCol equals endCol - firstCol + 1, which gives one slot per
      // column from firstCol to endCol.
      int[] iA = new int[endCol - startCol];
      int firstCol = pt.getStartCol();
      for(int i = firstCol; i <= endCol; ++i)
        iA[i - firstCol] = ws.getColWidth(i);

      pt.setSortOrder(iA);
      // For firstCol 3, endCol 6 and widths 10,10,12,12: at column 4 the next width differs, so
      // columns 3-4 get 10 and prevCol becomes 5; at column 6, the end, columns 5-6 get 12. The i
      // == endCol test comes first, so iA is never read past its end.
      int prevCol = firstCol;
      // set each run of columns with equal width in one call
      for(int i = firstCol; i <= endCol; ++i)
        if(i == endCol || iA[i - firstCol] != iA[i + 1 - firstCol])
        {
          if(prevCol == i)
            ws.setColWidth(i, i, iA[i - firstCol], false);
          else
            ws.setColWidth(prevCol, i, iA[i - firstCol], false);

          prevCol = i + 1;
        }

    }
    catch(LocalizedException le)
    {
    }

    getBook().releaseLock();
  }

  public PivotEventSource getAPI()
  {
    // Created on first use; the field initializers of changeNotifier and errorEvent call this
    // during construction, so api exists before the constructor body runs.
    if(api == null)
      api = new PivotCollection.API();

    return api;
  }

  /**
   * A missing class is rethrown as NoClassDefFoundError with the original exception as its cause.
   */
  static Class loadClass(String s)
  {
    Class r;
    try
    {
      r = Class.forName(s);
    }
    catch(ClassNotFoundException cnfe)
    {
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(cnfe);
    }

    return r;
  }

  private final PivotCollection.ErrorListenerList errorListeners = new PivotCollection.ErrorListenerList();
  private final VetoableListenerList vetoListeners = new VetoableListenerList();
  /**
   * Change events carry the API object as their source, not the collection.
   */
  private final ChangeNotifier changeNotifier = new ChangeNotifier(getAPI());
  private final ItemArray caches;
  private final Book book;
  /**
   * This single event is reused for every such notification; false from a listener becomes a
   * ListenerEventException wrapping a generic LocalizedException.
   */
  private final VetoableEvent pivotRangeTooLargeEvent = new PivotCollection.VetoableEvent(this)
    {

      protected void dispatch(PivotEventListener l)
        throws ListenerEventException
      {
        if(!l.onPivotRangeTooLarge())
          throw new ListenerEventException(new LocalizedException(LocalizedException.eGeneric));

      }

    };
  private final VetoableEvent valueOverwriteEvent = new PivotCollection.VetoableEvent(this)
    {

      protected void dispatch(PivotEventListener l)
        throws ListenerEventException
      {
        if(!l.onValueOverwrite())
          throw new ListenerEventException(new LocalizedException(LocalizedException.eGeneric));

      }

    };
  /**
   * Reads the error type that notifyErrorListeners stored just before broadcasting.
   */
  private final PivotCollection.ErrorEvent errorEvent = new PivotCollection.ErrorEvent(getAPI())
    {

      protected void notify(PointPainter l)
      {
        l.onError(errorListeners.errorType);
      }

    };
  /**
   * Having no initializer matters: getAPI assigns this during earlier field initialization, and an
   * explicit initializer here would run afterwards and reset it, leaving changeNotifier with a
   * different API instance from later getAPI calls.
   */
  private transient API api;
  /**
   * Scratch list that validate refills on each call.
   */
  private final SparseArray pivotRangeList;
  /**
   * Element classes, cached on first construction.
   */
  static Class cacheImplClass;
  static Class pivotRangeImplClass;

  /**
   * Carries the old and new page item names to each decision listener; a new instance is built per
   * rename, unlike the two shared vetoable events.
   */
  private static class RenameEvent
    extends PivotCollection.VetoableEvent
  {

    protected void dispatch(PivotEventListener l)
      throws ListenerEventException
    {
      if(!l.onPageItemRename(oldName, newName))
        throw new ListenerEventException(new LocalizedException(LocalizedException.eGeneric));

    }

    final String oldName;
    final String newName;

    RenameEvent(PivotCollection source, String oldName, String newName)
    {
      super(source);
      this.oldName = oldName;
      this.newName = newName;
    }
  }

  /**
   * errorType is shared state for one broadcast: notifyErrorListeners sets it, then each listener
   * receives it through the event's notify.
   */
  public static class ErrorListenerList
    extends ListenerBroadcaster
  {

    protected void notifyListener(EventListener l, EventObject e)
    {
      ((PivotCollection.ErrorEvent)e).notify((PointPainter)l);
    }

    private void notifyErrorListeners(EventObject e, PointPainter.EType type)
      throws LocalizedException
    {
      errorType = type;
      notifyAll(e);
    }

    private PointPainter.EType errorType;
  }

  /**
   * Facade handed out by getAPI; each add call holds the book's lock around the registration on
   * the owning collection.
   */
  protected class API
    implements PivotEventSource
  {

    protected final PivotCollection getOwner()
    {
      return PivotCollection.this;
    }

    public final void getLock()
    {
      PivotCollection.this.book.getLock();
    }

    public final void releaseLock()
    {
      PivotCollection.this.book.releaseLock();
    }

    public void addErrorListener(PointPainter listener)
    {
      getLock();
      getOwner().addErrorListener(listener);
      releaseLock();
    }

    public void addDecisionListener(PivotEventListener listener)
    {
      getLock();
      getOwner().addDecisionListener(listener);
      releaseLock();
    }

    public void addChangeListener(ChangeListener listener)
    {
      getLock();
      getOwner().addChangeListener(listener);
      releaseLock();
    }

    protected API()
    {
    }
  }

  /**
   * The base dispatch does nothing, so a subclass that does not override it never vetoes.
   */
  private static abstract class VetoableEvent
    extends EventObject
  {

    protected void dispatch(PivotEventListener l)
      throws ListenerEventException
    {
    }

    protected VetoableEvent(PivotCollection source)
    {
      super(source);
    }
  }

  private static class VetoableListenerList
    extends ListenerList
  {

    /**
     * Casts the event to VetoableEvent and lets it dispatch itself to the listener;
     * ListenerEventException propagates to the caller of notifyAll.
     */
    protected void notifyListener(EventListener l, EventObject e)
      throws ListenerEventException
    {
      ((PivotCollection.VetoableEvent)e).dispatch((PivotEventListener)l);
    }

    private VetoableListenerList()
    {
    }
  }

  /**
   * The source is the API object, and subclasses decide which PointPainter method to call.
   */
  protected abstract static class ErrorEvent
    extends EventObject
  {

    protected abstract void notify(PointPainter pointpainter);

    ErrorEvent(PivotEventSource source)
    {
      super(source);
    }
  }

}
