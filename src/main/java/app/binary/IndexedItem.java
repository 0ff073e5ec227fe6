/*
 * Declares items that carry several kinds of index (copy, application, legacy) and used, unused or
 * uninitialized flags. The nested ArrayStrategy copies arrays of such items. During an undo save
 * it records the source items so that a later rollback can put those same objects back, instead of
 * allocating new ones.
 */
package app.binary;

import java.util.Arrays;

public interface IndexedItem extends CopyableContainer
{
  /**
   * One strategy instance is shared through the interface.
   */
  public static final ArrayStrategy s_arrayStrategy = new ArrayStrategy();
  
  public abstract int getAnyIndex();
  
  public abstract boolean isUsedIndexFlag();
  
  public abstract void setUsedIndexFlag();
  
  public abstract boolean isUnusedIndexFlag();
  
  public abstract void setUnusedIndexFlag();
  
  public abstract boolean isUninitializedIndexFlag();
  
  public abstract void setUninitializedIndexFlag();
  
  public abstract boolean isCopyIndex();
  
  public abstract int getCopyIndex();
  
  public abstract void setCopyIndex(final int p0, final CopyInfo p1);
  
  public abstract void setCopyIndex(final int p0, final CopySource p1, final CopyInfo p2);
  
  public abstract void prepareForCopy(final ItemArray p0, final CopyInfo p1);
  
  public abstract void prepareForCopy(final ItemArray p0, final int p1, final CopyInfo p2);
  
  public abstract boolean isApplicationIndex();
  
  public abstract int getApplicationIndex();
  
  public abstract void setApplicationIndex(final int p0);
  
  public abstract boolean isLegacyNewIndexCompatible();
  
  public abstract boolean isLegacyNewIndexDefined();
  
  public abstract int getLegacyNewIndex();
  
  public abstract void setLegacyNewIndex(final int p0);
  
  public static class ArrayStrategy
    extends SparseArray.StrategyImpl
    implements ItemArray.Strategy
  {
    // Source items captured during an undo-save copy, reused on rollback
    protected IndexedItem[] savedItems;
    
    public ArrayStrategy() {}
    
    public ObjectArray.Strategy getInstanceCopy()
    {
      return new ArrayStrategy();
    }
    
    /**
     * Returning true means clearTargets never runs in this class; a subclass that returns false
     * has its destination cleared before a normal copy.
     */
    protected boolean keepsExistingItems()
    {
      return true;
    }
    
    /**
     * Creates destination items without copying their contents, in one of three modes. On
     * rollback, each slot gets back the object saved in the destination strategy. On undo save, an
     * existing item of the same class is kept and prepareForCopy is skipped. Otherwise
     * prepareForCopy runs, then newInstance fills any slot that is empty or holds another class. A
     * null source always nulls its slot.
     */
    public void deepNewInstance(final Object[] srcItems, final Object[] dstItems, final int nCount, final ObjectArray dstArray, final int nOffset, final CopyInfo copyInfo)
    {
      final IndexedItem[] myDstItems = (IndexedItem[])dstItems;
      final IndexedItem[] mySrcItems = (IndexedItem[])srcItems;
      final IndexedItem.ArrayStrategy myDstStrategy = (IndexedItem.ArrayStrategy)((ItemArray)dstArray).getStrategy();
      final int keepExisting = (copyInfo != null) && (copyInfo.isUndoRollback()) ? 1 : 0;
      final boolean isUndoSave = (copyInfo != null) && (copyInfo.isUndoSave());
      final boolean clearTargets = !keepsExistingItems();
      if ((clearTargets) && (keepExisting == 0) && (!isUndoSave)) {
        clearTargets(mySrcItems, myDstItems, nCount, copyInfo);
      }
      for (int i = 0; i < nCount; i++) {
        IndexedItem myItem = mySrcItems[i];
        if (myItem != null)
        {
          if (keepExisting != 0)
          {
            // Rollback relies on an earlier undo save having filled the destination strategy's
            // savedItems with at least nCount entries.
            myDstItems[i] = myDstStrategy.savedItems[i];
          }
          else
          {
            IndexedItem myDstItem = myDstItems[i];
            if (!isUndoSave) {
              myItem.prepareForCopy((ItemArray)dstArray, i, copyInfo);
            }
            // A destination of the same class is reused; deepCopy then overwrites its contents.
            if ((myDstItem == null) || (!myDstItem.getClass().equals(myItem.getClass()))) {
              myDstItems[i] = ((IndexedItem)myItem.newInstance(copyInfo));
            }
          }
        }
        else {
          myDstItems[i] = null;
        }
      }
      saveUndoSnapshot(srcItems, dstItems, nCount, dstArray, copyInfo);
    }
    
    protected void clearTargets(final IndexedItem[] mySrcItems, final IndexedItem[] myDstItems, final int nCount, final CopyInfo copyInfo)
    {
      Arrays.fill(myDstItems, null);
    }
    
    public void deepCopy(final Object[] srcItems, final Object[] dstItems, final int nCount, final ObjectArray dstArray, final int nOffset, final CopyInfo copyInfo)
    {
      final IndexedItem[] myDstItems = (IndexedItem[])dstItems;
      final IndexedItem[] mySrcItems = (IndexedItem[])srcItems;
      final boolean isUndoSave = (copyInfo != null) && (copyInfo.isUndoSave());
      // Creating destinations first guarantees that every non-null source has a target for copy
      // below.
      deepNewInstance(srcItems, dstItems, nCount, dstArray, nOffset, copyInfo);
      for (int i = 0; i < nCount; i++)
      {
        final IndexedItem mySrcItem = mySrcItems[i];
        if (mySrcItem != null) {
          myDstItems[i].copy(mySrcItem, copyInfo);
        }
      }
      // Called again after deepNewInstance has already called it, but only the first call with an
      // undo-save copy records anything.
      saveUndoSnapshot(srcItems, dstItems, nCount, dstArray, copyInfo);
    }
    
    protected void saveUndoSnapshot(final Object[] srcItems, final Object[] dstItems, final int nCount, final ObjectArray dstArray, final CopyInfo copyInfo)
    {
      // Only the first undo-save copy is recorded. The snapshot is sized to the destination array
      // and holds the source references for the first nCount slots, not new copies.
      if ((copyInfo != null) && (copyInfo.isUndoSave()) && (this.savedItems == null))
      {
        this.savedItems = new IndexedItem[dstItems.length];
        System.arraycopy(srcItems, 0, this.savedItems, 0, nCount);
      }
    }
    
    public boolean isUndoCopy()
    {
      return this.savedItems != null;
    }
    
    public boolean isDisposable(final CopySource srcItem, final int nIndex)
    {
      if (nIndex >= 0) {
        // An item is kept, not disposable, only when it is the very object saved at that index;
        // with 4 saved items, index 5 is always disposable. A negative index throws
        // AssertionError.
        return (this.savedItems == null) || (nIndex >= this.savedItems.length) || (srcItem != this.savedItems[nIndex]);
      }
      throw new AssertionError();
    }
  }
}
