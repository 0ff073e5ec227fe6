/*
 * Keeps one column-indexed row of FormattedCell objects tied to a Worksheet, plus a nested Array
 * that holds such rows. copyInternal copies cells between rows in one of three ways: a full copy,
 * a copy limited to an undo region, or an undo rollback. Each way reads the CopyOptions passed in.
 * A copy whose info is an undo save keeps a snapshot of the source's cell references in
 * savedCells. A later rollback copy whose source is that object reads the snapshot back. setArray
 * keeps the typed m_cells field in step with the base array and reports the new capacity to the
 * worksheet.
 */
package sheet;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.SparseArray;

/**
 * Sparse array of FormattedCell cells indexed by column and tied to one worksheet.
 */
public class CellColumn extends SparseArray
{
    /**
     * Container of CellColumn instances. get() reads the cached array directly with no bounds check.
     */
    public static class Array extends SparseArray
    {

        public CopyableContainer newInstance(CopyInfo copyinfo)
        {
            return new Array();
        }

        /**
         * A copy is full for any CopyInfo that is not a CopyOptions, and for a CopyOptions without
         * an undo region. Only copies limited to an undo region are partial.
         */
        protected boolean isFullCopy(CopyInfo copyinfo)
        {
            return !(copyinfo instanceof CopyOptions) || !((CopyOptions)copyinfo).isUndoRegion();
        }

        protected void setArray(Object items[])
        {
            super.setArray(items);
            // The cast needs items to be a CellColumn array. The element class given to the
            // constructor names CellColumn.
            cells = (CellColumn[])items;
        }

        public CellColumn get(int i)
        {
            return cells[i];
        }

        /**
         * Trims the trailing empty cells of row i; a row left with no cells is dropped.
         */
        public void shrink(int i)
        {
            CellColumn row = (CellColumn)getObject(i);
            if(row != null)
            {
                row.shrink();
                if(row.isEmpty())
                    setObject(i, null);
            }
        }

        /**
         * Trims every row, then the trailing empty rows.
         */
        public void shrinkArrayOfArrays()
        {
            // Every row is trimmed first, so rows emptied here become trailing nulls that the
            // final shrink() can drop.
            for(int i = getSize(); --i >= 0;)
                shrink(i);
            shrink();
        }

        public Array()
        {
            // The Class object is looked up once and cached in the static field. Later
            // constructions reuse it.
            super(columnClass != null ? columnClass : (columnClass = classForName("sheet.CellColumn")));
        }
        private CellColumn cells[];
    }


    public CellColumn(Worksheet worksheet)
    {
        super(cellClass != null ? cellClass : (cellClass = classForName("sheet.FormattedCell")));
        // Until this assignment sheet is null, so a setArray call made while the super constructor
        // runs sends no notice to the worksheet.
        sheet = worksheet;
    }

    public CopyableContainer newInstance(CopyInfo copyinfo)
    {
        // The copy is bound to the destination worksheet that the source's sheet reports for this
        // copy. SheetCopyInfo.setSheets registers that mapping through setDstCopy when the two
        // sheets differ.
        return new CellColumn((Worksheet)sheet.getDstCopy(copyinfo));
    }

    protected boolean isFullCopy(CopyInfo copyinfo)
    {
        return !(copyinfo instanceof CopyOptions) || !((CopyOptions)copyinfo).isUndoRegion();
    }

    protected void copyInternal(CopySource copysource, CopyInfo copyinfo, boolean copyCells)
    {
        CellColumn source = (CellColumn)copysource;
        if(!copyCells)
        {
            super.copyInternal(copysource, copyinfo, copyCells);
            return;
        }
        // When copyCells is true, copyinfo must be a CopyOptions, or this cast throws
        // ClassCastException.
        CopyOptions options = (CopyOptions)copyinfo;
        int size = source.getSize();
        FormattedCell srcCells[] = source.m_cells;
        setSize(size, true);
        // m_cells is read only after setSize, because resizing may install a new array through
        // setArray.
        FormattedCell dstCells[] = m_cells;
        if(options.isUndoRegion())
        {
            if(options.isUndoRollback())
            {
                // Restore the saved cells, then copy back only the cells inside the undo region.
                if(size > 0)
                {
                    // This needs source.savedCells to hold at least size entries, so it must come
                    // from an earlier undo-save copy. An undo-save copy sizes the snapshot to the
                    // full array length. For example, an area spanning columns 2 to 5 with size 4
                    // visits only columns 2 and 3.
                    System.arraycopy(source.savedCells, 0, dstCells, 0, getSize());
                    RangeCopy region = options.getUndoRegion();
                    for(int k = 0; k < region.getAreaCount(); k++)
                    {
                        CellRange3 area = region.getAreaConst(k);
                        for(int col = area.getCol1(); col <= area.getCol2() && col < size; col++)
                        {
                            FormattedCell srcCell = srcCells[col];
                            FormattedCell dstCell = dstCells[col];
                            if(srcCell != null && dstCell != null)
                            {
                                dstCell.copy(srcCell, copyinfo);
                                // Once its data is copied into the restored cell, the source slot
                                // is cleared, so the source no longer references that cell.
                                srcCells[col] = null;
                            }
                        }

                    }

                }
            } else
            {
                // An undo save limited to a region only fills empty destination slots inside the
                // region with clones. Cells that already exist are left as they are.
                RangeCopy region = options.getUndoRegion();
                for(int j = 0; j < region.getAreaCount(); j++)
                {
                    CellRange3 area = region.getAreaConst(j);
                    for(int col = area.getCol1(); col <= area.getCol2() && col < size; col++)
                    {
                        FormattedCell srcCell = srcCells[col];
                        if(srcCell != null && dstCells[col] == null)
                            dstCells[col] = (FormattedCell)srcCell.clone(copyinfo);
                    }

                }

            }
        } else
        {
            // The full copy walks every column. A null source clears the destination. A rollback
            // reuses the saved cell object and copies into it. Otherwise the cell is cloned when
            // the destination is missing or differs in its formula or matrix kind, and copied in
            // place when it matches.
            for(int l = 0; l < size; l++)
            {
                FormattedCell srcCell = srcCells[l];
                FormattedCell dstCell = dstCells[l];
                if(srcCell != null)
                {
                    if(copyinfo.isUndoRollback())
                    {
                        FormattedCell saved;
                        // The saved object is put back into the slot even when it is null. In that
                        // case the slot ends up empty and no copy is made.
                        saved = dstCells[l] = (FormattedCell)source.savedCells[l];
                        if(saved != null)
                            saved.copy(srcCell, copyinfo);
                    } else
                    if(dstCell == null || srcCell.isFormula() != dstCell.isFormula() || srcCell.isMatrix() != dstCell.isMatrix())
                        dstCells[l] = (FormattedCell)srcCell.clone(copyinfo);
                    else
                        dstCell.copy(srcCell, copyinfo);
                } else
                {
                    dstCells[l] = null;
                }
            }

        }
        // Only references are stored, not clones. A rollback therefore restores the same cell
        // objects, and the snapshot lives on this copy rather than on the source.
        if(copyinfo.isUndoSave() && getSize() > 0)
        {
            savedCells = new CopyableContainer[m_cells.length];
            System.arraycopy(srcCells, 0, savedCells, 0, getSize());
        }
    }

    public final FormattedCell getCell(int i)
    {
        // Returns null past the last slot. A negative index is not guarded and throws.
        return i < getSize() ? m_cells[i] : null;
    }

    public final int getCell1()
    {
        return getFirst();
    }

    public final int getCell2()
    {
        // Returns -1 for an empty row.
        return getSize() - 1;
    }

    public final int getColCount()
    {
        return getSize();
    }

    /**
     * Grows the row so that index i is valid and never shrinks it. For example, size 3 and i = 5
     * give size 6.
     */
    public void growCells(int i, boolean flag)
    {
        if(i >= getSize())
            setSize(i + 1, flag);
    }

    public void growCells(int i)
    {
        if(i >= getSize())
            setSize(i + 1, false);
    }

    protected void setArray(Object items[])
    {
        super.setArray(items);
        m_cells = (FormattedCell[])items;
        // The reported level is the array's length, which may exceed getSize(), and 0 when the
        // array is null.
        if(sheet != null)
            sheet.raiseAnchorLevel(items != null ? items.length : 0);
    }

    void ensureSize(int i)
    {
        if(i >= getSize())
            setSize(i + 1, false);
    }


    /**
     * No bounds check is made here. Call ensureSize or growCells first, or an index past the array
     * throws.
     */
    void setCell(int i, FormattedCell cell)
    {
        m_cells[i] = cell;
    }

    boolean isIndexInRange(int i, int j)
    {
        // Only the upper bound is tested and j plays no part, so any negative i counts as in
        // range.
        return i < getSize();
    }

    public FormattedCell m_cells[];
    private final Worksheet sheet;
    int findLastValueIndex()
    {
        // Scans from the last slot down and returns the first value cell found, or -1 if none
        // holds a value.
        for(int i = getSize(); --i >= 0;)
        {
            FormattedCell cell = m_cells[i];
            if(cell != null && cell.isValue())
                return i;
        }

        return -1;
    }

    int findFirstValueIndex()
    {
        // Scans upward from 0. Like findLastValueIndex, it returns -1 when no value cell exists.
        for(int i = -1; ++i < getSize();)
        {
            FormattedCell cell = m_cells[i];
            if(cell != null && cell.isValue())
                return i;
        }

        return -1;
    }

    /**
     * Snapshot of cell references taken during an undo-save copy. It is null until such a copy
     * runs with a non-empty row.
     */
    private Object savedCells[];
    static Class columnClass;
    static Class cellClass;

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError with the cause attached. The lazy field
     * initializers can call it without handling a checked exception.
     */
    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException e)
        {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }

}
