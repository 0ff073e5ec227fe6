/*
 * Collects, for one cell of a pivot table's data area, the summary name plus the field names and
 * item values that identify that cell, read from its row and column header lines. init resets all
 * state and must run before the getters are read. names, itemValues, fieldItems and dateTimeFlags
 * are parallel lists sharing one index, and the final sort swaps all four together. Lines flagged
 * by hasFlag2048, and subtotal lines whose field has other than one subtotal or a custom subtotal
 * type, set badRef and collect no items.
 */
package pivot;

import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.ChartData;
import app.binary.SparseArray;
import java.util.Arrays;

public class PivotCellInfo extends ChartData implements PivotCellInfoSource
    {
        /**
         * Source of the data, row and column areas and first data row and column; set once by the
         * constructor.
         */
        private PivotTable2 pivotTable;

        private CharBuffer summaryName;

        /**
         * Field name for each collected item, at the same index as its value in itemValues.
         */
        private SparseArray names;

        /**
         * Field of each collected item; read only to order the parallel lists by
         * getLegacyNewIndex.
         */
        private PivotField.Array fieldItems;

        private SparseArray itemValues;

        /**
         * One flag per collected item value, at the same index.
         */
        private boolean[] dateTimeFlags;

        /**
         * True only when init stopped at a flagged or multi-function or custom subtotal line; the
         * lists then stay empty.
         */
        private boolean badRef;

        /**
         * The lists are created once here; init empties and reuses them instead of replacing them.
         */
        public PivotCellInfo(PivotTable2 pivotTableParam)
        {
            pivotTable = pivotTableParam;
            names = new SparseArray(CharBuffer.class);
            itemValues = new SparseArray(CellValue.class);
            fieldItems = new PivotField.Array();
        }

        /**
         * i is a sheet row and j a sheet column; a cell outside the data area, or a table with no
         * data fields, leaves every list empty and summaryName null.
         */
        public void init(int i, int j)
        {
            names.clear();
            itemValues.clear();
            fieldItems.clear();
            // Starts with room for 50 flags; the loop below grows it one slot at a time past that.
            dateTimeFlags = new boolean[50];
            summaryName = null;
            badRef = false;
            PivotData data = pivotTable.getDataArea();
            PivotArea rowArea = pivotTable.getRowArea();
            PivotArea columnArea = pivotTable.getColumnArea();
            if(i >= pivotTable.getFirstDataRow() && j >= pivotTable.getFirstDataColumn() && data.containsCell(i, j) && data.getDataFieldCount() > 0)
            {
                // Turns sheet coordinates into offsets inside the data area, e.g. first data row 5
                // and i = 7 give rowIndex 2, the third row header line.
                int rowIndex = i - pivotTable.getFirstDataRow();
                int columnIndex = j - pivotTable.getFirstDataColumn();
                FormulaCell rowCell = rowArea.getFormulaCell(rowIndex);
                FormulaCell columnCell = columnArea.getFormulaCell(columnIndex);
                // Returns before summaryName is set, so getSummaryName gives null while badRef
                // stays false.
                if(rowCell.hasFlag8192())
                    return;
                // the summary name comes from the area that holds the data fields, else the first data field
                if(rowArea.hasDataField())
                    summaryName = data.getDataField(rowCell.getFormat()).getName();
                else
                if(columnArea.hasDataField())
                    summaryName = data.getDataField(columnCell.getFormat()).getName();
                else
                summaryName = data.getDataField(0).getSum().getName();
                // The subtotal test uses the field at getEffectiveCount() - 1 on that line; a
                // subtotal line whose field shows two subtotal functions sets badRef.
                if(rowCell.hasFlag2048() || (rowCell.isSubtotal()) && (((PivotFieldImpl) rowArea.getFieldAt(rowCell.getEffectiveCount() - 1)).getSubtotalCount() != 1 || ((PivotFieldImpl) rowArea.getFieldAt(rowCell.getEffectiveCount() - 1)).getEffectiveSubtotalType() == PivotField2.ESubtotalType.eCustom) || columnCell.hasFlag2048() || (columnCell.isSubtotal()) && (((PivotFieldImpl) columnArea.getFieldAt(columnCell.getEffectiveCount() - 1)).getSubtotalCount() != 1 || ((PivotFieldImpl) columnArea.getFieldAt(columnCell.getEffectiveCount() - 1)).getEffectiveSubtotalType() == PivotField2.ESubtotalType.eCustom))
                {
                    badRef = true;
                    return;
                }
                // Pass 0 reads the row line against the row area, pass 1 the column line against
                // the column area; both are switched at the end of each pass.
                FormulaCell cell = rowCell;
                PivotArea area = rowArea;
                for(int pass = 0; pass < 2; pass++)
                {
                    // A hidden line adds no items, but the pass still moves on to the column line.
                    if(!area.isHiddenLine(cell))
                    {
                        for(int fieldIndex = 0; fieldIndex < cell.getEffectiveCount(); fieldIndex++)
                        {
                            PivotItem2 item = cell.getToken(fieldIndex);
                            // Null items are skipped, so they get neither a name nor a value
                            // entry.
                            if((item instanceof PivotFieldItem) && item.isNullItem())
                                continue;
                            if(item instanceof PivotFieldItem)
                            {
                                PivotFieldItem fieldItem = (PivotFieldItem) item;
                                PivotFieldImpl field = (PivotFieldImpl) area.getFieldAt(fieldIndex);
                                fieldItems.add(field);
                                names.add(field.getName());
                                CellValue cellvalue = new CellValue();
                                fieldItem.copyValueTo(cellvalue);
                                // Makes index itemValues.getSize() valid, e.g. 50 flags and 50
                                // values grow the array to 51.
                                if(itemValues.getSize() >= dateTimeFlags.length)
                                    dateTimeFlags = Arrays.copyOf(dateTimeFlags, itemValues.getSize() + 1);
                                // The flag is written at the index the value is about to take, so
                                // flag and value share an index.
                                if(fieldItem.getSourceRef() != null && fieldItem.getSourceRef() instanceof DateTimeValue)
                                    dateTimeFlags[itemValues.getSize()] = true;
                                itemValues.add(cellvalue);
                            }
                        }

                    }
                    cell = columnCell;
                    area = columnArea;
                }

                // Called before the sort below reads getLegacyNewIndex.
                pivotTable.updateFieldIndexes();
                // order the collected fields by index, keeping the parallel lists in step
                int count = fieldItems.getSize();
                // Bubble sort: passes repeat until one makes no swap, so equal indexes keep
                // collection order; indexes 3, 1 need one swap and then one pass with none.
                do
                {
                    boolean swapped = false;
                    for(int idx = 1; idx < count; idx++)
                        if(fieldItems.getItem2(idx).getLegacyNewIndex() < fieldItems.getItem2(idx - 1).getLegacyNewIndex())
                        {
                            Object tmp = fieldItems.getObject(idx);
                            fieldItems.setObject(idx, fieldItems.getObject(idx - 1));
                            fieldItems.setObject(idx - 1, tmp);
                            tmp = names.getObject(idx);
                            names.setObject(idx, names.getObject(idx - 1));
                            names.setObject(idx - 1, tmp);
                            tmp = itemValues.getObject(idx);
                            itemValues.setObject(idx, itemValues.getObject(idx - 1));
                            itemValues.setObject(idx - 1, tmp);
                            // Every index below count is inside dateTimeFlags, because the array
                            // was grown to cover each value index.
                            boolean tmpFlag = dateTimeFlags[idx];
                            dateTimeFlags[idx] = dateTimeFlags[idx - 1];
                            dateTimeFlags[idx - 1] = tmpFlag;
                            swapped = true;
                        }

                    if(!swapped)
                        break;
                } while(true);
            }
        }

        public CharBuffer getSummaryName()
        {
            return summaryName;
        }

        public int getNameCount()
        {
            return names.getSize();
        }

        /**
         * Index runs from 0 to getNameCount() - 1, and pairs with the same index in getItemValue
         * and isDateTime.
         */
        public CharBuffer getFieldName(int i)
        {
            return (CharBuffer) names.getObject(i);
        }

        public CellValue getItemValue(int i)
        {
            return (CellValue) itemValues.getObject(i);
        }

        /**
         * Out-of-range indexes give false; slots beyond the collected values are false because
         * init allocates a fresh array.
         */
        public boolean isDateTime(int i)
        {
            if(i < 0 || i >= dateTimeFlags.length)
                return false;
            else
                return dateTimeFlags[i];
        }

        public boolean isBadRef()
        {
            return badRef;
        }

    }
