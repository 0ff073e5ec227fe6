/*
 * Defines the contract for a pivot item (name, formula, position, visibility, detail and hit
 * state) and two helpers. API exposes an item to outside callers. Each getter takes the pivot
 * table's lock, reads from getItem() and unlocks. Each setter rejects an empty cache, wraps the
 * change in an undo guard that is validated and finished afterwards, and releases the lock in a
 * finally block. Array is an item array that accepts duplicates and keeps a typed view of its
 * storage.
 */
package pivot;

import app.binary.CalcContext;
import app.binary.CharBuffer;
import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.IndexedItem;
import app.binary.EncryptionException;
import app.binary.ItemArray;
import app.binary.LocalizedException;
import app.binary.LockGroup;

public interface PivotItem2
  extends IndexedItem
{

  /**
   * API.setName calls this before setName, so a rejected name leaves the item unchanged.
   */
  public abstract void checkName(CharBuffer charbuffer)
    throws PivotResources;

  public abstract CharBuffer getName();

  public abstract boolean isCalculated();

  public abstract boolean isHit();

  public abstract boolean isNullItem();

  public abstract boolean isShowingDetail();

  public abstract boolean isSummary();

  public abstract boolean isVisible();

  public abstract String getFormula(CalcContext calccontext);

  public abstract LockGroup getGroup();

  public abstract int getPosition();

  public abstract CharBuffer getSourceName();

  public abstract void setFormula(String s, CalcContext calccontext)
    throws PivotErrors, PivotResources, LocalizedException;

  public abstract void setName(CharBuffer charbuffer)
    throws LocalizedException;

  public abstract void setHit();

  public abstract void clearHit();

  public abstract void setPosition(int i)
    throws EncryptionException, PivotErrors, PivotError, LocalizedException;

  public abstract void setShowDetail(boolean flag);

  public abstract void setVisibility(boolean flag);

  public abstract PivotDataField getItemAPI();

  /**
   * Subclasses supply the item, its lock group and the owning table; every public method goes
   * through that table's lock and unlock.
   */
  public static abstract class API extends ChartData implements PivotDataField
  {

    private String formulaFor(CalcContext cc)
    {
      return getItem().getFormula(cc);
    }

    public String getFormula()
    {
      getLock();
      // getFormula and getFormulaLocal differ only in locale info: this one passes a fixed flag to
      // getBasicLocaleInfo, and the local form uses its no-argument call.
      String s = formulaFor(getGroup().getBasicLocaleInfo(536870912));
      releaseLock();
      return s;
    }

    public String getFormulaLocal()
    {
      getLock();
      String s = formulaFor(getGroup().getBasicLocaleInfo());
      releaseLock();
      return s;
    }

    public void getLock()
    {
      // Items that return the same table share that table's lock.
      getPivotRange().lock();
    }

    public String getName()
    {
      getLock();
      String s = getItem().getName().toString();
      releaseLock();
      return s;
    }

    public String getSourceName()
    {
      getLock();
      String s = getItem().getSourceName().toString();
      releaseLock();
      return s;
    }

    public int getPosition()
    {
      getLock();
      int i = getItem().getPosition();
      releaseLock();
      return i;
    }

    public boolean isCalculated()
    {
      getLock();
      boolean b = getItem().isCalculated();
      releaseLock();
      return b;
    }

    public boolean isShowingDetail()
    {
      getLock();
      boolean b = getItem().isShowingDetail();
      releaseLock();
      return b;
    }

    public boolean isSummary()
    {
      getLock();
      boolean b = getItem().isSummary();
      releaseLock();
      return b;
    }

    public boolean isVisible()
    {
      getLock();
      boolean b = getItem().isVisible();
      releaseLock();
      return b;
    }

    public void releaseLock()
    {
      getPivotRange().unlock();
    }

    protected abstract PivotItem2 getItem();

    protected abstract LockGroup getGroup();

    /**
     * The caller must hold the lock. An empty cache is rejected before any guard exists; otherwise
     * the guard is created before the item changes and is validated and finished afterwards, so
     * the change falls between creation and finish.
     */
    private void applyFormula(String name, CalcContext locale)
      throws PivotErrors, PivotResources, PivotRangeException, LocalizedException
    {
      if(getPivotRange().isCacheEmpty())
        throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
      PivotUndoGuard ca = PivotUndoGuard.create(getPivotRange(), getPivotRange().getBook());
      getItem().setFormula(name, locale);
      ca.validateDefault();
      ca.finish();
    }

    public void setFormula(String name)
      throws PivotErrors, PivotResources, PivotRangeException, LocalizedException
    {
      getLock();
      try
      {
        applyFormula(name, getGroup().getBasicLocaleInfo(536870912));
      }
      finally
      {
        // The finally block releases the lock even when the formula is rejected.
        releaseLock();
      }
    }

    public void setFormulaLocal(String name)
      throws PivotErrors, PivotResources, PivotRangeException, LocalizedException
    {
      getLock();
      try
      {
        applyFormula(name, getGroup().getBasicLocaleInfo());
      }
      finally
      {
        releaseLock();
      }
    }

    public void setName(String name)
      throws PivotRangeException, PivotResources, PivotNameException, LocalizedException
    {
      getLock();
      try
      {
        // Checks run in order: empty cache, null name, then checkName. Only a name that passes all
        // three reaches setName, and the string is copied into a new CharBuffer first.
        if(getPivotRange().isCacheEmpty())
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
        if(name == null)
          throw new PivotNameException(PivotNameException.eInvalidItemName);
        CharBuffer cb = new CharBuffer(name);
        getItem().checkName(cb);
        getItem().setName(cb);
      }
      finally
      {
        releaseLock();
      }
    }

    public void setPosition(int position)
      throws EncryptionException, PivotRangeException, PivotErrors, PivotError, LocalizedException
    {
      getLock();
      try
      {
        if(getPivotRange().isCacheEmpty())
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
        // An unchanged position returns before any undo guard is made, and the finally block still
        // releases the lock. getPosition here is the API's own method, which takes the lock again
        // while it is already held.
        if(getPosition() == position)
        {
          return;
        }
        PivotUndoGuard ca = PivotUndoGuard.create(getPivotRange(), getPivotRange().getBook());
        getItem().setPosition(position);
        ca.validateDefault();
        ca.finish();
      }
      finally
      {
        releaseLock();
      }
    }

    public void setShowDetail(boolean showDetail)
      throws PivotRangeException, LocalizedException
    {
      getLock();
      try
      {
        if(getPivotRange().isCacheEmpty())
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
        // Same guard pattern as applyFormula; unlike setPosition, no check is made for an
        // unchanged value.
        PivotUndoGuard ca = PivotUndoGuard.create(getPivotRange(), getPivotRange().getBook());
        getItem().setShowDetail(showDetail);
        ca.validateDefault();
        ca.finish();
      }
      finally
      {
        releaseLock();
      }
    }

    public void setVisibility(boolean visible)
      throws PivotRangeException, LocalizedException
    {
      getLock();
      try
      {
        if(getPivotRange().isCacheEmpty())
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
        // Same guard pattern; setting the visibility an item already has still creates and
        // finishes a guard.
        PivotUndoGuard ca = PivotUndoGuard.create(getPivotRange(), getPivotRange().getBook());
        getItem().setVisibility(visible);
        ca.validateDefault();
        ca.finish();
      }
      finally
      {
        releaseLock();
      }
    }

    protected abstract PivotTable2 getPivotRange();

    final CharBuffer nameBuffer = new CharBuffer();

  }

  /**
   * An item array that accepts duplicate items; a copy starts as a plain empty Array.
   */
  public static class Array
    extends ItemArray
  {

    protected CopyableContainer sharedNewInstance(CopyInfo info)
    {
      return new Array();
    }

    protected void setItems(Object[] values)
    {
      super.setItems(values);
      // The values array must really be a PivotItem2[] at run time, or this cast throws
      // ClassCastException; the typed field lets getItem2 index without a cast.
      items = (PivotItem2[])values;
    }

    public boolean allowDups()
    {
      return true;
    }

    protected PivotItem2 getItem2(int index)
    {
      // An index outside items throws ArrayIndexOutOfBoundsException.
      return items[index];
    }

    public Array()
    {
      // The element class is resolved once through PivotItem2ClassCache and shared by all Arrays.
      super(PivotItem2ClassCache.abstractItemClass == null ? (PivotItem2ClassCache.abstractItemClass = PivotItem2ClassCache.loadClass("pivot.PivotItem2")) : PivotItem2ClassCache.abstractItemClass);
    }

    private PivotItem2[] items;
  }

}
