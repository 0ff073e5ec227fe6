/*
 * Abstract base for cursors that walk a pivot layout: a subclass is positioned with start,
 * advanced with next, and then queried for the current area, field, item and line item. The base
 * only stores the iteration spec passed to setCache and the PivotTable2 that spec reports, so
 * subclasses can reach both without keeping their own copies.
 */
package pivot;

import app.binary.LockGroup;

public abstract class PivotCursor
{

    PivotCursor(LockGroup lockGroup)
    {
        m_lockGroup = lockGroup;
    }

    /**
     * Reads the pivot range from the new spec at once, so getPivotRange returns null until this is
     * first called, and a null spec fails with a NullPointerException.
     */
    void setCache(IterationSpec cache)
    {
        m_pCache = cache;
        m_pPivotInfo =  m_pCache.getPivotRange();
    }
    final IterationSpec getCache()
    {
        return m_pCache;
    }
    final PivotTable2 getPivotRange()
    {
        return m_pPivotInfo;
    }
    
    abstract void start();
    abstract boolean next();
    abstract int getFieldIndex(PivotField field);
    abstract PivotViewBase getPivotArea();
    abstract boolean isFieldTitles();
    abstract FormulaCell getLineItem();
    abstract int getLineItemIndex();
    abstract int getFieldCount();
    abstract int getDataFieldIndex();
    abstract PivotItem2 getItem(int index);
    abstract PivotField getField(int index);
    abstract short getItemType();
    abstract int getFirstSelectedFieldIndex();
    abstract int getLastSelectedFieldIndex();
    abstract int getMaxViewIndex();

    private IterationSpec m_pCache;
    private PivotTable2 m_pPivotInfo;
    private LockGroup m_lockGroup;
}
