package pivot;

import sheet.BiffRecordReader;

import app.binary.InvalidFileException;

import java.io.IOException;

/**
 * Base of the readers of the pivot records: the record stream, the reading state, the cache and
 * table being read, and the rule records that caches and tables share (the reading side of
 * PivotFieldRecord).
 */
abstract class BaseRecordReader
{
    private BiffRecordReader stream;
    private short state;
    private DataCache cache;
    private PivotTable2 pivotTable;

    BaseRecordReader()
    {
    }

    BaseRecordReader(BiffRecordReader stream)
    {
        this.stream = stream;
    }

    protected final BiffRecordReader getStream() { return stream; }
    protected final void setStream(BiffRecordReader stream) { this.stream = stream; }
    protected final short getState() { return state; }
    protected final void setState(short state) { this.state = state; }
    protected final DataCache getCache() { return cache; }
    protected final void setCache(DataCache cache) { this.cache = cache; }
    protected final PivotTable2 getPivotTable() { return pivotTable; }
    protected final void setPivotTable(PivotTable2 pivotTable) { this.pivotTable = pivotTable; }

    /** Reads the next record, which must be of the given type. */
    protected final void expectRecord(int type) throws InvalidFileException, IOException
    {
        stream.readRecord();
        if (stream.getRecordType() != type)
            BiffRecordReader.throwCorruptFile();
    }

    /**
     * Reads the rule of the current record and the filter records that follow it. A cache-based
     * rule belongs to the cache being read, any other to the table.
     */
    protected DataItem readFormula() throws InvalidFileException, IOException
    {
        BiffRecordReader in = getStream();
        in.get();
        int fieldIndex = in.get() & 255;
        int flags = in.getWord();
        int flags1 = in.getWord();
        int filterCount = in.getWord();
        boolean cacheBased = (flags & 0x4000) != 0;
        DataItem rule = new DataItem(cacheBased ? (FieldIndexLookup)getCache() : getPivotTable(), flags >> 4 & 15, flags & 0xFF00);
        rule.setFlags1(flags1);
        if ((flags & 0x100) != 0)
            rule.setPartial(in.get() & 255, in.get() & 255, in.get() & 255, in.get() & 255);
        if (rule.getType() == 5 && !cacheBased)
            rule.setField(fieldIndex == 254 ? (PivotField)getPivotTable().getDataArea().getValuesField() : getPivotTable().getField(fieldIndex));

        for (int i = 0; i < filterCount; i++)
        {
            expectRecord(242);
            in.getWord();
            int index = in.getShort();
            int operator = in.getWord();
            int itemCount = in.getWord();
            boolean append = (index & 0x400) != 0 && index != -2;
            if (append)
                index &= ~0x400;
            PivotField field = cacheBased ? null : index == -2 ? (PivotField)getPivotTable().getDataArea().getValuesField() : getPivotTable().getField(index);
            ItemCriteria criteria = new ItemCriteria(rule, field, append);
            criteria.setFlags(operator);
            if (itemCount > 0)
            {
                expectRecord(245);
                if (cacheBased)
                {
                    criteria.setFieldIndex(index);
                    criteria.preallocateItemIndexes(itemCount);
                }
                else
                    criteria.preallocateItems(itemCount);
                for (int j = 0; j < itemCount; j++)
                {
                    int item = in.readExcelShortOrF1IntWithMinMaxValues();
                    if (cacheBased)
                        criteria.addItemIndex(item);
                    else
                        criteria.addItem(field.getAbstractItem(item));
                }
            }
            else if (cacheBased)
                criteria.setFieldIndex(index);
            rule.addFilter(criteria);
        }
        // a cache's rule names its fields, which the cache reads after it: the cache finishes it
        if (cacheBased)
            expectRecord(259);
        else
            rule.finishRead();
        return rule;
    }
}
