/*
 * Serializes pivot caches and pivot tables as binary records through the stream inherited from
 * PivotFieldRecord. writeCaches handles each data cache in turn: a stream-id record, the cache
 * table written by a BiffWriter, then an origin record and, for origin 0, the consolidation range.
 * write(PivotTable2) emits one table as a fixed sequence: the 0xB0 header, per-field records, area
 * layouts, data summaries, line items, the 0xF1 extension, format records and trailing records.
 * Within a record, string offsets come first and the strings are appended afterwards, in the same
 * order, before write() closes it.
 */
package pivot;

import resource.StorageFile;

import sheet.BiffBookWriter;
import sheet.Book;
import sheet.CellRange2;
import sheet.Formula;
import sheet.FormulaEngine;
import sheet.FormulaRecordWriter;
import sheet.Refreshable;
import sheet.SharedFormula;
import sheet.ShapeAnchor;
import sheet.ViewMode;
import sheet.Worksheet;

import app.binary.CharBuffer;

public class PivotCacheWriter extends PivotFieldRecord
{
    /**
     * Maps a custom subtotal index 0..10 to its mask bit, 1 << (index + 1). Index 0 gives 0x002
     * and index 10 gives 0x800, leaving bit 0x001 for the automatic subtotal in writeFieldItem.
     */
    public static final int[] convertFieldSubtotalIndexToBit =
    {
        0x002,
        0x004,
        0x008,
        0x010,
        0x020,
        0x040,
        0x080,
        0x100,
        0x200,
        0x400,
        0x800
    };

    public PivotCacheWriter(BiffBookWriter aWr)
    {
        super(aWr);
    }
    /**
     * Writes every cache of the book's pivot group. With zero caches it returns before any storage
     * is created.
     */
    public void writeCaches() throws Exception
    {
        PivotCollection pCaches = this.getStream().getBook().getPivotGroupImpl();
        int nNbCaches = pCaches.getCacheCount();
        if (nNbCaches <= 0)
            return;
        // Write the PivotCaches stream
        StorageFile pStorage = null;
        // The child storage exists only when isExcelFile() holds; otherwise each BiffWriter is
        // handed null.
        if (this.getStream().isExcelFile())
            pStorage = ((BiffBookWriter)this.getStream()).getRootStorage().createStorage("_SX_DB_CUR", 18);
        for (int nDataCache = 0; nDataCache < nNbCaches; nDataCache++)
            this.writeCache(pCaches.getCacheImpl(nDataCache), pStorage);
        // Released once, after the loop, so every cache's table goes into the same storage.
        if (pStorage != null)
            pStorage.release();
    }

    /**
     * Writes one cache: the 0x00D5 stream-id record, the cache table, then the 0x00E3 origin
     * record. Indexes are reset before any of them is written.
     */
    private void writeCache(DataCache pCache, StorageFile pStorage) throws Exception
    {
        pCache.resetIndexes();
        // SXStreamID (0x00D5)
        this.getStream().start(0x00D5);

        // Stream ID: cache index plus one
        this.getStream().putShort((short) (pCache.getLegacyNewIndex() + 1));

        // The stream-id record is closed before the cache table is written through its own
        // BiffWriter.
        this.getStream().write();

        // PivotCacheStream
        {
            // The BiffWriter is created, used for one table and released within this block, so
            // none outlives a single cache.
            BiffWriter aBiffWri = new BiffWriter(pStorage, (BiffBookWriter)this.getStream(), pCache);
            aBiffWri.writeTable();
            aBiffWri.release();
        }

        this.getStream().start(0x00E3);

        short oCacheDataOrigin = pCache.getDataType();

        // Older file versions and view documents fall back from a consolidation origin
        // to a worksheet origin built from the first sheet
        Refreshable pCacheOwner = pCache.getOwner();
        // Only origin code 3 is remapped. For example, origin 3 with version 2817 becomes origin
        // 0, and its owner becomes a range built on sheet 0 from a freshly constructed CellRange2,
        // so the switch below writes a consolidation range.
        if ((this.getStream().getF1Version() < 2818 || this.getStream().getDocumentRole() == ViewMode.VIEW) && oCacheDataOrigin == 3)
        {
            oCacheDataOrigin = 0;
            Book pBook = this.getStream().getBook();
            FormulaEngine pCalcCtrl = pBook.getCalcEngine();
            Worksheet pSheet = (Worksheet)pBook.getSheet(0);
            Formula aFormula = pCalcCtrl.areaToFormula(pSheet, pBook, new CellRange2());
            pCacheOwner = this.getStream().getBook().getCalcEngine().getConsolidationRange(pSheet, aFormula, false, true);
        }
        // Data origin
        this.getStream().putShort((short) BiffWriter.codeToValue(oCacheDataOrigin));
        this.getStream().write();

        // Only origin 0 gets a follow-up record, and only when a calc writer is present.
        switch (oCacheDataOrigin)
        {
            case 0:
                FormulaRecordWriter pFrlaWriter = this.getStream().getCalcWriter();
                if (pFrlaWriter != null)
                {
                    // For origin 0 the owner must be a SharedFormula, or this cast throws
                    // ClassCastException.
                    SharedFormula pConsParam = (SharedFormula)pCacheOwner;
                    pFrlaWriter.writeConsolidationRange((BiffBookWriter)this.getStream(), pConsParam);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Writes one pivot table. If its bounds exceed the sheet limits, nothing at all is written for
     * it.
     */
    public void write(PivotTable2 pPivot) throws Exception
    {
        // Check that the PivotTable does not overflow
        pPivot.validate();
        CellRange2 aSelectionRange = pPivot.getBounds();
        // For example, a table ending one row past getMaxRow() marks the stream as having lost
        // data and returns before the 0xB0 record starts.
        if (aSelectionRange.getRow2() > this.getStream().getMaxRow() || aSelectionRange.getCol2() > this.getStream().getMaxCol())
        {
            this.getStream().setLostData();
            return;
        }
        CellRange2 aRng = pPivot.getBounds();

        // Write bounds
        this.getStream().start(0xB0);
        this.getStream().writeRow(aRng.getRow1());
        this.getStream().writeRow(aRng.getRow2());
        this.getStream().writeCol(aRng.getCol1());
        this.getStream().writeCol(aRng.getCol2());
        this.getStream().writeRow(pPivot.getFirstDataRow());
        this.getStream().writeRow(pPivot.getLastDataRow());
        this.getStream().writeCol((short)pPivot.getFirstDataColumn());

        // cache
        this.getStream().putShort((short)pPivot.getCache().getLegacyNewIndex());
        this.getStream().putShort((short)0);
        // Writes 2 when the current area is anything other than the row area, else 1.
        this.getStream().putShort((short)((pPivot.currentArea() != pPivot.getRowArea()) ? 2 : 1));
        this.getStream().putShort((short)pPivot.getDataPosition());
        // Number of used fields (number of PivotField records)
        this.getStream().putShort((short)pPivot.getFieldCount());
        this.getStream().putShort((short)pPivot.getRowArea().getFieldCount2());
        this.getStream().putShort((short)pPivot.getColumnArea().getFieldCount2());
        this.getStream().putShort((short)pPivot.getPageArea().getFieldCount2());
        // Number of data fields
        this.getStream().putShort((short)pPivot.getDataArea().getFieldCount());
        // The row line count goes through writeExcelShortOrF1Int, but the column line count is
        // always a plain short.
        this.getStream().writeExcelShortOrF1Int(pPivot.getRowArea().getCount());
        this.getStream().putShort((short)pPivot.getColumnArea().getCount());

        // nFlags is reused later for the display flags. Bit 0x04 is never set here. Example:
        // compact plus outline gives 0x03.
        short nFlags = 0;
        // Worked value: both grand totals plus auto format give 0x0B. Every option set gives
        // 0x3FB.
        if (pPivot.isWantRowGrandTotal())
            nFlags |= 0x01;
        if (pPivot.isWantColumnGrandTotal())
            nFlags |= 0x02;
        if (pPivot.isUseAutoFormat())
            nFlags |= 0x08;
        if (pPivot.isApplyNumberFormat())
            nFlags |= 0x10;
        if (pPivot.isApplyFont())
            nFlags |= 0x20;
        if (pPivot.isApplyAlignment())
            nFlags |= 0x40;
        if (pPivot.isApplyBorder())
            nFlags |= 0x80;
        if (pPivot.isApplyPattern())
            nFlags |= 0x100;
        if (pPivot.isApplyWidthHeight())
            nFlags |= 0x200;
        this.getStream().writeExcelShortOrF1Int(nFlags);

        this.getStream().putShort((short)1);

        // String offsets
        this.getStream().putShort((short)this.getStream().prepareString(pPivot.getName()));            // nameIdx
        // Only the offset is wanted here. The prepared string is discarded and the same text is
        // prepared again and appended below.
        this.getStream().clearPrepareString();
        // The values field's name is the source name. Its offset follows the table name's.
        CharBuffer strSrcName = pPivot.getDataArea().getValuesField().getName();
        // A values field without a caption writes an empty one.
        if (strSrcName == null)
            strSrcName = new CharBuffer();
        this.getStream().putShort((short)this.getStream().prepareString(strSrcName)); // srcNameIdx
        this.getStream().clearPrepareString();

        // Long string fields
        this.getStream().prepareString(pPivot.getName());
        // The appended strings must follow the order of their offsets: table name first, then
        // source name.
        this.getStream().writeString();
        this.getStream().prepareString(strSrcName);
        this.getStream().writeString();
        // Closes the 0xB0 record.
        this.getStream().write();

        // Update header texts within stream
        pPivot.refreshHeaders();
        // PivotField records
        for (int i = 0; i < pPivot.getFieldCount(); i++)
        {
            // Fields are written in index order, each as an 0xB1 record, its 0xB2 item records and
            // an 0x100 record.
            PivotFieldImpl pfd = pPivot.getField(i);
            pfd.validate();
            this.writeFieldItem(pfd);
        }
        // Layout order: row and column field lists (0xB4), page fields (0xB6), one 0xC5 per data
        // summary, then row and column line items (0xB5).
        this.writeViewFields(pPivot.getRowArea());
        this.writeViewFields(pPivot.getColumnArea());
        this.writeAreaLayout(pPivot.getPageArea()); // pageFields
        // The values field is validated just before the data summaries that refer to it are
        // written.
        pPivot.getDataArea().getValuesField().validate();
        this.writeDataFields(pPivot.getDataArea());
        this.writeArea(pPivot.getRowArea());
        this.writeArea(pPivot.getColumnArea());
        // The 0xF1 record begins with the format count, which is also the number of format records
        // written after it.
        this.getStream().start(0xF1);
        this.getStream().putShort((short)pPivot.getFormatCount());

        // An absent text writes offset -1 and is skipped again in the long string section, so
        // offsets and appended strings stay aligned.
        if (pPivot.getErrorText() == null)
            this.getStream().putShort((short)-1);
        else
        {
            this.getStream().putShort((short)this.getStream().prepareString(pPivot.getErrorText()));
            this.getStream().clearPrepareString();
        }
        if (pPivot.getNullText() == null)
            this.getStream().putShort((short)-1);
        else
        {
            this.getStream().putShort((short)this.getStream().prepareString(pPivot.getNullText()));
            this.getStream().clearPrepareString();
        }
        if (pPivot.getTag() == null)
            this.getStream().putShort((short)-1);
        else
        {
            this.getStream().putShort((short)this.getStream().prepareString(pPivot.getTag()));
            this.getStream().clearPrepareString();
        }
        this.getStream().putShort((short)0);
        this.getStream().putShort((short)pPivot.getPageRowCount());
        this.getStream().putShort((short)pPivot.getPageColumnCount());
        int nExtFlags = 0;
        if (pPivot.isUseAcrossPageLayout())
            nExtFlags |= 0x01;
        if (pPivot.isWizardEnabled())
            nExtFlags |= 0x200;
        if (pPivot.isDrillDownEnabled())
            nExtFlags |= 0x400;
        // The page wrap count sits above bit 0. For example, wrap 3 with across-page layout gives
        // 0x06 | 0x01 = 0x07.
        nExtFlags |= (pPivot.getPageWrapCount() << 1);
        this.getStream().writeExcelShortOrF1Int(nExtFlags);
        // nFlags is reset to zero here, because the display flags share the variable with the
        // header flags written earlier.
        nFlags = 0;
        if (pPivot.isFieldDialogEnabled())
            nFlags |= 0x0001;
        if (pPivot.isPreserveFormatting())
            nFlags |= 0x0002;
        if (pPivot.isWantMergedLabels())
            nFlags |= 0x0004;
        if (pPivot.isDisplayErrorString())
            nFlags |= 0x0008;
        if (pPivot.isDisplayNullString())
            nFlags |= 0x0010;
        if (pPivot.isSubtotalHiddenPageItems())
            nFlags |= 0x0020;
        if (pPivot.isShowEmptyRows())
            nFlags |= 0x0040;
        if (pPivot.isShowEmptyColumns())
            nFlags |= 0x0080;
        // Unlike nExtFlags, this set is always a plain short.
        this.getStream().putShort(nFlags);

        // Caption string offsets
        if (pPivot.getPageFieldStyle() == null)
            this.getStream().putShort((short)-1);
        else
        {
            // The three style captions follow the same pattern: -1 when null, otherwise an offset
            // with the prepared string cleared.
            this.getStream().putShort((short)this.getStream().prepareString(pPivot.getPageFieldStyle()));
            this.getStream().clearPrepareString();
        }
        if (pPivot.getTableStyle() == null)
            this.getStream().putShort((short)-1);
        else
        {
            this.getStream().putShort((short)this.getStream().prepareString(pPivot.getTableStyle()));
            this.getStream().clearPrepareString();
        }
        if (pPivot.getVacatedStyle() == null)
            this.getStream().putShort((short)-1);
        else
        {
            this.getStream().putShort((short)this.getStream().prepareString(pPivot.getVacatedStyle()));
            this.getStream().clearPrepareString();
        }

        // Long strings
        if (pPivot.getErrorText() != null)
        {
            // Appended in offset order: error text, null text, tag, page field style, table style,
            // vacated style. Null entries are skipped in both places.
            this.getStream().prepareString(pPivot.getErrorText());
            this.getStream().writeString();
        }
        if (pPivot.getNullText() != null)
        {
            this.getStream().prepareString(pPivot.getNullText());
            this.getStream().writeString();
        }
        if (pPivot.getTag() != null)
        {
            this.getStream().prepareString(pPivot.getTag());
            this.getStream().writeString();
        }
        if (pPivot.getPageFieldStyle() != null)
        {
            this.getStream().prepareString(pPivot.getPageFieldStyle());
            this.getStream().writeString();
        }
        if (pPivot.getTableStyle() != null)
        {
            this.getStream().prepareString(pPivot.getTableStyle());
            this.getStream().writeString();
        }
        if (pPivot.getVacatedStyle() != null)
        {
            this.getStream().prepareString(pPivot.getVacatedStyle());
            this.getStream().writeString();
        }
        // Closes the 0xF1 record, including all of its appended strings.
        this.getStream().write();

        // Area formats of the data fields
        int nNbSums = pPivot.getFormatCount();
        for (int nIdx = 0; nIdx < nNbSums; nIdx++)
        {
            DataItem pSumItem = pPivot.getFormatAt(nIdx);
            // Every format item's data must be a PivotAreaFormat, or this cast throws.
            PivotAreaFormat pFmtData = (PivotAreaFormat)pSumItem.getData();

            this.writeFormatData(pFmtData);
        }
        // Trailing records in fixed order: auto record 0x0802, copy source 0x0810, then three
        // 0x0864 records (name, flags, defaults).
        this.writeAutoRecord(pPivot);
        this.writeCopySource(pPivot.getCopySource());
        this.writeNameRecord(pPivot);
        this.writeFlagsRecord(pPivot);
        this.writeDefaultRecord();
    }
    /**
     * Writes one field. The area bits are row 1, column 2, page 4, or none for any other area,
     * plus 8 for delete-no-check.
     */
    private void writeFieldItem(PivotFieldImpl pFieldItem) throws Exception
    {
        // SXVD (0x00B1)
        this.getStream().start(0xB1);
        PivotTable2 pPivotTbl = pFieldItem.getPivotTable();
        PivotViewBase aPFld = pFieldItem.getArea();
        short nFlags = 0;
        if (aPFld == pPivotTbl.getRowArea())
            nFlags |= 1;
        else if (aPFld == pPivotTbl.getColumnArea())
            nFlags |= 2;
        else if (aPFld == pPivotTbl.getPageArea())
            nFlags |= 4;
        if (pFieldItem.isDeleteNoCheck())
            nFlags |= 8;
        this.getStream().writeExcelShortOrF1Int(nFlags);

        // Subtotals
        int nNbSubs = pFieldItem.getSubtotalCount();
        // Subtotal count: 0 for none, 1 for automatic, otherwise getSubtotalCount().
        this.getStream().putShort((short)((pFieldItem.getSubtotalType() != PivotField2.ESubtotalType.eNone) ? ((pFieldItem.getSubtotalType() != PivotField2.ESubtotalType.eAutomatic) ? nNbSubs : 1) : 0));

        PivotField2.ESubtotalType eSubtotalType = pFieldItem.getSubtotalType();
        short nSubTotals = 0;

        // Automatic sets only bit 0x001. A custom type ORs the table bits of each enabled index;
        // indexes 0 and 2 give 0x002 | 0x008 = 0x00A.
        if (eSubtotalType == PivotField2.ESubtotalType.eNone)
            nSubTotals |= 0;
        else if (eSubtotalType == PivotField2.ESubtotalType.eAutomatic)
            nSubTotals |= 1;
        else
        {
            for (int i = 0; i < 11; i++)
                if (pFieldItem.isSubtotalEnabled(i))
                    nSubTotals |= convertFieldSubtotalIndexToBit[i];
        }
        this.getStream().putShort(nSubTotals);

        // Then ItemCount
        this.getStream().writeExcelShortOrF1Int(pFieldItem.getItemCount());

        CharBuffer strName = pFieldItem.getCaption();

        // A missing caption writes -1. Otherwise the caption is written inline through
        // writeString(strName), with no separate offset step.
        if (strName == null)
            this.getStream().putShort((short)-1);       /* String offset */
        else    // Otherwise, long string
            this.getStream().writeString(strName);

        // The 0xB1 record is closed before the items, because each item is its own 0xB2 record.
        this.getStream().write();

        for (int i = 0; i < pFieldItem.getItemCount(); i++)
            this.writeItem(pFieldItem.getItem(i));

        // SXVDEx (0x0100)
        this.getStream().start(0x100);
        // Bits 0x20 to 0x100 are not set here. For example, show all, auto sort and ascending give
        // 1 | 512 | 1024 = 1537.
        short nFlags2 = 0;
        if (pFieldItem.isShowAllItems())
            nFlags2 |= 1;
        if (pFieldItem.isRowAllowed())
            nFlags2 |= 2;
        if (pFieldItem.isColumnAllowed())
            nFlags2 |= 4;
        if (pFieldItem.isFilterAllowed())
            nFlags2 |= 8;
        if (pFieldItem.isDragToHide())
            nFlags2 |= 16;
        if (pFieldItem.isAutoSort())
            nFlags2 |= 512;
        if (pFieldItem.isAscendingSort())
            nFlags2 |= 1024;
        if (pFieldItem.isAutoShow())
            nFlags2 |= 2048;
        if (pFieldItem.isTopAutoShow())
            nFlags2 |= 4096;
        if (pFieldItem.isCalculatedField())
            nFlags2 |= 8192;
        if (pFieldItem.isPageBreaks())
            nFlags2 |= 16384;
        this.getStream().writeExcelShortOrF1Int(nFlags2);

        int nFlags3 = 0;
        if (pFieldItem.isHideNewItems())
            nFlags3 |= 0x20;
        if (pFieldItem.isOutlineForm())
            nFlags3 |= 0x40;
        if (pFieldItem.isInsertBlankRow())
            nFlags3 |= 0x80;
        // The third flag set is written as a single byte, so only its low eight bits are kept.
        this.getStream().put((byte)nFlags3);
        this.getStream().writeExcelByteOrF1Int((byte)pFieldItem.getAutoShowCount());
        this.getStream().putShort((short)pFieldItem.getSortFieldIndex(true));
        this.getStream().putShort((short)pFieldItem.getShowFieldIndex(true));
        this.getStream().putShort((short)pFieldItem.getNumberFormatIndex());
        // The prepared subtotal name is not cleared. It stays pending and is appended after the
        // double only when an offset was obtained, so a null name writes -1 and no string.
        int nIdxDataSourSort = ( pFieldItem.getSubtotalName() != null ) ? this.getStream().prepareString(pFieldItem.getSubtotalName()) : - 1;
        this.getStream().putShort((short)nIdxDataSourSort);
        this.getStream().putDouble(0.0);
        if ( nIdxDataSourSort >= 0 )
        {
            this.getStream().writeString();
        }

        this.getStream().write();
    }
    /**
     * Writes one 0xB4 record listing an area's fields, or nothing when the area is empty. The data
     * field is written as -2; for example, field 3 followed by the data field gives 3, -2.
     */
    private void writeViewFields(PivotViewBase pAreaView) throws Exception
    {
        int nNbFlds = pAreaView.getFieldCount2();
        if (nNbFlds > 0)
        {
            this.getStream().start(0xB4);
            for (int i = 0; i < nNbFlds; i++)
            {
                PivotField pPivotField = pAreaView.getFieldAt(i);
                if (pPivotField.isDataField2())
                    this.getStream().putShort((short)-2);
                else
                    this.getStream().putShort((short)pPivotField.getLegacyNewIndex());
            }
            this.getStream().write();
        }
    }
    /**
     * All line items of an area go into a single 0xB5 record. An empty area writes no record.
     */
    private void writeArea(PivotArea pArea) throws Exception
    {
        int nSize = pArea.getCount();
        if (nSize > 0)
        {
            this.getStream().start(0xB5);
            for (int i = 0; i < nSize; i++)
            {
                FormulaCell pCell = pArea.getFormulaCell(i);
                this.writeFormulaCell(pCell);
            }
            this.getStream().write();
        }
    }
    /**
     * Writes one 0xB6 record with three shorts per page field: legacy index, start index and the
     * ID of its shape's anchor. Fields must be PivotFieldImpl and m_cd a ShapeAnchor, or the casts
     * throw.
     */
    private void writeAreaLayout(PageAreaLayout pPGFld) throws Exception
    {
        int nLFldsCnt = pPGFld.getFieldCount2();
        if (nLFldsCnt > 0)
        {
            this.getStream().start(0xB6);
            for ( int i = 0; i < nLFldsCnt; i++)
            {
                PivotFieldImpl pFld = (PivotFieldImpl)pPGFld.getFieldAt(i);
                this.getStream().putShort((short)pFld.getLegacyNewIndex());
                this.getStream().putShort((short)pFld.getStartIndex());
                this.getStream().putShort((short)((ShapeAnchor)pFld.getShape().m_cd).getID());

            }
            this.getStream().write();
        }
    }
    /**
     * One 0xC5 record per summary. With zero data fields nothing is written.
     */
    private void writeDataFields(PivotData pDFld) throws Exception
    {
        final int nSize = pDFld.getFieldCount();

        for ( int i = 0 ; i < nSize ; i++ )
            this.writeSummary(pDFld.getSummary(i));
    }
    /**
     * Writes one line item inside the open 0xB5 record: row, type, count, flags, then one index
     * per token.
     */
    private void writeFormulaCell(FormulaCell pCell) throws Exception
    {
        this.getStream().putShort((short)pCell.getRow());
        this.getStream().putShort(pCell.getType());
        this.getStream().putShort((short)pCell.getCount());
        short nFlags = (short)pCell.getOptions();
        // When isExcelFile() holds, the format is folded into bits 1..8 of the flags, so only its
        // low eight bits survive. For example, options 1 with format 3 give 1 | 6 = 0x07;
        // otherwise the format follows as its own short.
        if (this.getStream().isExcelFile())
            nFlags |= (pCell.getFormat() << 1) & 0x1FE;
        this.getStream().writeExcelShortOrF1Int(nFlags);
        if (!this.getStream().isExcelFile())
            this.getStream().putShort((short)pCell.getFormat());

        int nTokens = pCell.getTokenCount();
        for (int j = 0; j < nTokens; j++)
        {
            PivotItem2 item = pCell.getToken(j);
            // Every token must resolve to an item. The assert checks this only when assertions are
            // enabled.
            assert(item != null);
            this.getStream().writeExcelShortOrF1IntWithMinMaxValues(item.getLegacyNewIndex());
        }
    }
    /**
     * Writes 0xFB, the area data, and the 0xF4 custom format. When isExcelFile() holds, it then
     * seeks back to patch the custom format's byte size into the earlier record.
     */
    private void writeFormatData(PivotAreaFormat pFmtData) throws Exception
    {
        // Position of the size field that is patched after the custom format was written
        int nSizePos = this.getStream().getPosition() + 6;
        // nSizePos is taken before start(), so it measures from where the 0xFB record begins, six
        // bytes in.
        this.getStream().start(0xFB);
        this.getStream().putShort((short)(pFmtData.isVisible() ? 0x0001 : 0x0000));
        if (this.getStream().isExcelFile())
            this.getStream().putShort((short)0x0000);
        this.getStream().write();

        this.writeField(pFmtData.getFormatData());

        this.getStream().start(0xF4); /* Custom Format */
        int nPrevPos = this.getStream().position();
        ((BiffBookWriter)this.getStream()).writeCustomFormat(pFmtData);
        // Size is the byte span written by writeCustomFormat. For example, positions 40 to 52 give
        // 12.
        int nTotalSize = this.getStream().position() - nPrevPos;
        this.getStream().write();
        if (this.getStream().isExcelFile())
        {
            int nEndPos = this.getStream().getPosition();
            // It seeks back, writes the size, flushes, and returns to the end so later records
            // follow the custom format.
            this.getStream().seek(nSizePos);
            this.getStream().putShort((short)nTotalSize);
            this.getStream().dumpToStream();
            this.getStream().seek(nEndPos);
        }
    }
    /**
     * Writes the 0x0810 copy-source record. External sets 0x0002 and locked sets 0x0020.
     */
    private void writeCopySource(PivotCopySource aSrc) throws Exception
    {
        this.getStream().start(0x0810);
        this.getStream().putShort((short)0);
        this.getStream().putShort((short)0);
        this.getStream().putShort((short)0);
        // Flags
        int nFlags = 0;
        if (aSrc.isExternal())
            nFlags |= 0x0002;
        if (aSrc.isLocked())
            nFlags |= 0x0020;
        this.getStream().writeExcelShortOrF1Int(nFlags);
        this.getStream().putShort((short)0);
        // The conditional binds loosest. Classic writes 1 with no 0x1000 bit; otherwise level 3,
        // not shared, gives (3 - 1) | 0x1000 = 0x1002.
        this.getStream().putShort((short)(aSrc.isClassic() ? 1 : aSrc.getLevel() - (aSrc.isShared() ? 0 : 1) | 0x1000));
        // A missing source name is written as an empty string.
        this.getStream().writeString(aSrc.getSourceName() != null ? aSrc.getSourceName() : "");
        this.getStream().write();
    }
    /**
     * Writes one 0xC5 summary. A missing base field writes 0.
     */
    private void writeSummary(Summary field) throws Exception
    {
        this.getStream().start(0xC5);
        this.getStream().putShort((short)field.getSum().getLegacyNewIndex());
        this.getStream().putShort(field.getFunction());
        short iSum = (short)field.getFormatIndex();
        this.getStream().putShort(iSum);
        this.getStream().putShort((short)((field.getBaseField() == null) ? 0 : field.getBaseField().getLegacyNewIndex()));
        // Only getFormatIndex() values 1, 2 and 3 carry a base item; every other value writes 0.
        if (iSum == 1 || iSum == 2 || iSum == 3)
        {
            // Base item option -1 becomes 0x7FFB and -2 becomes 0x7FFC when isExcelFile() holds;
            // otherwise the raw value is written as an int.
            if (field.getBaseItemOption() == -1)
            {
                if (this.getStream().isExcelFile())
                    this.getStream().putShort((short)0x7FFB);
                else
                    this.getStream().putInt(-1);
            }
            else if (field.getBaseItemOption() == -2)
            {
                if (this.getStream().isExcelFile())
                    this.getStream().putShort((short)0x7FFC);
                else
                    this.getStream().putInt(-2);
            }
            else
                this.getStream().writeExcelShortOrF1Int(field.getBaseItem().getLegacyNewIndex());
        }
        else
            this.getStream().writeExcelShortOrF1Int(0x0000);
        this.getStream().putShort((short)field.getValueFormatIndex());
        if (field.getName() == null)
            this.getStream().putShort((short)-1);       /* String offset */
        else    // Otherwise, long string
            this.getStream().writeString(field.getName());
        this.getStream().write();
    }
    /**
     * Writes one 0xB2 item. For example, hidden plus detail gives flags 0x0011, and a missing
     * source reference writes -1.
     */
    private void writeItem(PivotFieldItem aItem) throws Exception
    {
        this.getStream().start(0xB2);
        int nAtrFlags = 0;
        this.getStream().putShort((short)aItem.getItemIndex());
        if (aItem.isHiddenFlag())
            nAtrFlags |= 0x0001;
        if (aItem.isCollapsedFlag())
            nAtrFlags |= 0x0002;
        if (aItem.isCalcFlag())
            nAtrFlags |= 0x0008;
        if (aItem.isDetailFlag())
            nAtrFlags |= 0x0010;
        this.getStream().writeExcelShortOrF1Int(nAtrFlags);
        this.getStream().writeExcelShortOrF1Int((aItem.getSourceRef() != null) ? aItem.getSourceRef().getLegacyNewIndex() : -1);
        if (aItem.getNameValue() == null)
            this.getStream().putShort((short)-1);
        else
            this.getStream().writeString(aItem.getNameValue());
        this.getStream().write();
    }
    /**
     * The name's offset is prepared and not cleared, so writeString appends that same pending
     * string before the trailing zero short.
     */
    private void writeAutoRecord(PivotTable2 pPivot) throws Exception
    {
        this.getStream().start(0x0802);
        this.getStream().putShort((short)0);
        this.getStream().putShort((short)1);
        this.getStream().putShort((short)0);
        this.getStream().putShort((short)0);
        this.getStream().putShort((short)0);
        this.getStream().putShort((short)0);
        this.getStream().putShort((short)0x010);
        CharBuffer strName = pPivot.getName();
        this.getStream().putShort((short)this.getStream().prepareString(strName));
        this.getStream().writeString();
        this.getStream().putShort((short)0x0000);
        this.getStream().write();
    }
    /**
     * The name is prepared twice. The first offset is cleared, and the second stays pending and is
     * appended.
     */
    private void writeNameRecord(PivotTable2 pPivot)  throws Exception
    {
        this.getStream().start(0x0864);
        this.getStream().putShort((short)0);
        this.getStream().putShort((short)0);
        CharBuffer aName = pPivot.getName();
        this.getStream().putShort((short)this.getStream().prepareString(aName));
        this.getStream().clearPrepareString();
        this.getStream().putShort((short)0);
        this.getStream().putShort((short)0);
        this.getStream().putShort((short)this.getStream().prepareString(aName));
        this.getStream().writeString();
        this.getStream().write();
    }
    private void writeFlagsRecord(PivotTable2 pPivot) throws Exception
    {
        this.getStream().start(0x0864);
        this.getStream().putShort((short)0x0000);
        this.getStream().putShort((short)0x0200);
        // Bits 0x4001 are always set. Show-as-table adds 0x0100, giving 0x4101.
        int nFlags = 0x4001;
        if (pPivot.isShowAsTable())
            nFlags |= 0x0100;
        this.getStream().putShort((short)nFlags);
        this.getStream().putShort((short)0x0000);
        this.getStream().putShort((short)0x0000);
        this.getStream().write();
    }
    /**
     * Writes a fixed 0x0864 record with no values taken from the table.
     */
    private void writeDefaultRecord() throws Exception
    {
        this.getStream().start(0x0864);
        this.getStream().putShort((short)0x0000);
        this.getStream().putShort((short)0xFF00);
        this.getStream().putShort((short)0x0000);
        this.getStream().putShort((short)0x0000);
        this.getStream().putShort((short)0x0000);
        this.getStream().write();
    }
}
