/*
 * Writes DataItem entries as binary records through a BiffRecordWriter. writeField emits one
 * record of id 240 with the entry's position, type and flags, then one record per filter through
 * writeFilter, and, for cache-based entries, a trailing record of id 259. Each record is built by
 * start, a series of put calls, and write, so the order of the puts is the byte layout. The stream
 * comes from the constructor or from setStream and has to be set before anything is written.
 */
package pivot;

import app.binary.RecordBase;
import sheet.BiffBookWriter;
import sheet.BiffRecordWriter;

public class PivotFieldRecord extends RecordBase
{
    public PivotFieldRecord()
    {
    }

    /**
     * The BiffBookWriter is stored in the record-writer field, so it is itself a BiffRecordWriter.
     */
    public PivotFieldRecord(BiffBookWriter stream_)
    {
        stream = stream_;
    }

    protected BiffRecordWriter getStream()
    {
        return stream;
    }


    protected final void setStream(BiffRecordWriter stream_)
    {
        stream = stream_;
    }

    /**
     * Entries of type 5 carry a PivotField and are written with their area's position. Any other
     * type writes 0 and 255 in place of the two position bytes.
     */
    protected void writeField(DataItem pField) throws Exception
    {
        getStream().start(240);
        boolean isPrcField = pField.getType() == 5;
        short axis = 0;
        if (isPrcField)
        {
            PivotField pPrcField = (PivotField)pField.getField();
            PivotViewBase pPivotArea = pPrcField.getArea();
            axis = pPivotArea.getAreaType();
            // Writes the field's position within its area, then its index in the container; data
            // fields are written as 254 instead of being looked up.
            getStream().put((byte)pPivotArea.indexOfField(pPrcField));
            int fieldIndex = pPrcField.isDataField2() ? 254 : pField.getFieldContainer().findFieldIndex(pPrcField);
            getStream().put((byte)fieldIndex);
        } else
        {
            getStream().put((byte)0);
            getStream().put((byte)255);
        }
        // The type occupies bits 4 and up, the option flags bits 8 and up, and for type 5 one low
        // bit picks the axis. For example, type 5, partial, axis 2 gives 0x50 | 0x100 | 0x2 =
        // 0x152.
        int flags = pField.getType() << 4;
        if (pField.isPartial())
            flags |= 0x100;
        if (pField.isNoHeader())
            flags |= 0x200;
        if (pField.isNoData())
            flags |= 0x400;
        if (pField.isRowGrandTotal())
            flags |= 0x800;
        if (pField.isColumnGrandTotal())
            flags |= 0x1000;
        if (pField.isCacheBased())
            flags |= 0x4000;
        // Shift binds looser than minus, so this is 1 << (axis - 1): axis 1 sets bit 0 and axis 3
        // sets bit 2.
        if (isPrcField)
            flags |= 1 << axis - 1;
        getStream().putShort((short)flags);
        int flags1 = 0;
        if (pField.isIndentedHeading())
            flags1 |= 2;
        getStream().putShort((short)flags1);
        // The count written here matches the number of filter records emitted after this record's
        // write.
        int filterCount = pField.getFilterCount();
        getStream().putShort((short)filterCount);
        // The four bytes of partial bounds appear only when the partial flag was set in the flags
        // above.
        if (pField.isPartial())
        {
            getStream().put((byte)pField.getPartialRow1());
            getStream().put((byte)pField.getPartialRow2());
            getStream().put((byte)pField.getPartialCol1());
            getStream().put((byte)pField.getPartialCol2());
        }
        getStream().write();
        for (int i = 0; i < filterCount; i++)
            writeFilter(pField, (ItemCriteria)pField.getFilter(i));

        // Cache-based entries end with an extra record holding 0 and -1.
        if (pField.isCacheBased())
        {
            getStream().start(259);
            getStream().putShort((short)0);
            getStream().putShort((short)-1);
            getStream().write();
        }
    }

    /**
     * Writes one record of id 242 for the filter and, when the filter has items, a second record
     * of id 245 listing each item's index.
     */
    private void writeFilter(DataItem pField, ItemCriteria pDataFilter) throws Exception
    {
        getStream().start(242);
        PivotFieldBase pDataField = pDataFilter.getAbstractField();
        // For cache-based entries the field is not treated as a PivotField, so flags stay 0 and
        // the index comes only from the container lookup.
        PivotField pPrcField = pField.isCacheBased() ? null : (PivotField)pDataField;
        short axis = 0;
        int flags = 0;
        if (pPrcField != null)
        {
            PivotViewBase pPivotArea = pPrcField.getArea();
            if (pPivotArea != null)
            {
                // The field's position goes in bits 6 and up and the area type in a one-hot low
                // bit. For example, position 3 in area type 2 gives (3 << 6) | 2 = 0xC2; type 0 or
                // an unlisted type sets no low bit.
                flags |= pPivotArea.indexOfField(pPrcField) << 6;
                switch(pPivotArea.getAreaType())
                {
                case 0:
                default:
                    break;

                case 1:
                    flags |= 1;
                    break;

                case 2:
                    flags |= 2;
                    break;

                case 3:
                    flags |= 4;
                    break;

                case 4:
                    flags |= 8;
                    break;
                }
            }
        }
        getStream().putShort((short)flags);
        // Data fields get -2 and other fields are looked up in the container. Bit 10 is added when
        // the filter's isBit31 is set, so index 5 becomes 0x405.
        int fieldIndex = pPrcField != null && pPrcField.isDataField2() ? -2 : pField.getFieldContainer().findFieldIndex(pDataField);
        if (pDataFilter.isBit31())
            fieldIndex |= 0x400;
        getStream().putShort((short)fieldIndex);
        int operator = pDataFilter.getFlags();
        getStream().putShort((short)operator);
        int numItems = pDataFilter.getItemCount();
        getStream().putShort((short)numItems);
        getStream().write();
        // No item record is written for a filter without items.
        if (numItems > 0)
        {
            getStream().start(245);
            for (int i = 0; i < numItems; i++)
            {
                PivotItem2 pDataItem = pDataFilter.getItem(i);
                int itemIndex = pDataItem.getLegacyNewIndex();
                getStream().writeExcelShortOrF1IntWithMinMaxValues(itemIndex);
            }

            getStream().write();
        }
    }

    private BiffRecordWriter stream;
}
