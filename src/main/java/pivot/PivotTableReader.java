/*
 * Reads the pivot-table records of a BIFF workbook stream from version 8 onward and builds
 * PivotTable2 objects from them. read dispatches each record code to a handler and returns false
 * for codes it leaves to other readers. A short state code checked by every handler except
 * readCalcFlags and readPivotView enforces record order: cache header (1), cache fields (2), cache
 * source (3), view (4), field items (5), axis lists (6), item grid (7), then range info and
 * trailing records (14). State -1 marks a table whose cache was dropped or not found, so its later
 * records are read as no-ops. Tables are collected as they are read and finished in onBookFinished
 * once the whole book has been read.
 */
package pivot;

import sheet.BiffBookReader;
import sheet.BiffRecordReader;
import sheet.Book;
import sheet.ComboBoxControl;
import sheet.Refreshable;
import sheet.Worksheet;

import app.binary.CharBuffer;
import app.binary.InvalidFileException;
import app.binary.LocalizedException;
import app.binary.SparseArray;
import app.binary.ValueIterator;

import resource.Marker;

import java.io.IOException;
import java.util.Iterator;

/**
 * Sub-reader that keeps per-table parsing state between records. Fields such as currentField and
 * the axis counts are set by one record and consumed by later ones, so records must arrive in the
 * order the state checks allow.
 */
public class PivotTableReader extends BaseRecordReader implements BiffRecordReader.SubReader, Marker{
   private final Book table;
   private final int version;
   /**
    * Every PivotTable2 created by readPivotView, kept so onBookFinished can call finishRead on
    * each one.
    */
   private final SparseArray tables;

   /**
    * Field added by the latest field-item record; the following item and flag records modify this
    * field.
    */
   private PivotFieldImpl currentField;
   /**
    * Position of the next field, reset to -1 per view so the first field-item record gets index 0.
    */
   private int rangeIndex;
   private int rowCount;
   private int colCount;
   private int pageCount;
   private int dataCount;
   /**
    * Line counts for the item grid: extraCount is used for the row axis and altCount for the
    * column axis.
    */
   private int extraCount;
   private int altCount;
   /**
    * Number of area formats announced by the range-info record; readAreaFormat rejects any format
    * past this count.
    */
   private int itemLimit;
   private PivotAreaFormat format;

   /**
    * Starts in state 0 with no cache, which is the state readTableHeader requires for the first
    * cache header.
    */
   public PivotTableReader(Book t, BiffBookReader sr, int version) {
      super(sr);
      setState((short)0);
      this.table = t;
      this.version = version;
      tables = new SparseArray(PivotTable2.class);
      setCache(null);
   }
   protected BiffBookReader getSheetReader() {
      return (BiffBookReader)getStream();
   }
   protected Book getTable() {
      return table;
   }
   /**
    * Returns true only when the record was consumed here. For streams older than version 8,
    * nothing is handled. Codes 0x51, 0x52, 0xe3 and 0x1b5 are read inside readTableHeader through
    * expectRecord, so a stray one at this level is reported as unhandled.
    */
   public boolean read(int record, Worksheet sheet) throws Exception {
      if (version < 8)
         return false;
      switch (record) {
      case 0xb0:
         readPivotView(sheet);
         break;
      case 0xb2:
         readField();
         break;
      case 0xb4:
         readRowItems();
         break;
      case 0xb5:
         readItemGrid();
         break;
      case 0xb6:
         readColItems(sheet);
         break;
      case 0xc5:
         readDataField();
         break;
      case 0xd5:
         readTableHeader();
         break;
      case 0xf0:
         readFormula();
         break;
      case 0xf1:
         readRangeInfo(sheet);
         break;
      case 0xf7:
         skipWords();
         break;
      case 0xfb:
         readAreaFormat();
         break;

      case 0x100:
         readFieldFlags();
         break;
      case 0x810:
         readCaption();
         break;

      case 0x51:
      case 0x52:
      case 0xe3:
      case 0x1b5:
         return false;

      case 0xb1:
         readFieldItem();
         break;

      case 0x864:
         readCalcFlags();
         break;
      default:
         return false;
      }
      return true;
   }
   /**
    * Runs only when the book has a pivot group. Caches are compacted and updated before each
    * table's finishRead, so every table finishes against its final cache.
    */
   public void onBookFinished() throws LocalizedException {
      if (table.hasPivotGroup()) {
         table.getPivotGroupImpl().compact();
         table.getPivotGroupImpl().updateCaches();
         for (Iterator it = tables.iterator(); it.hasNext();) {
            PivotTable2 pt = (PivotTable2)it.next();
            pt.finishRead();
         }
      }
   }
   /**
    * A cache header is accepted at the start, after a complete source (3), or after a skipped
    * table (-1), so several caches can follow each other. The cache is registered with the group
    * before the SheetRecordReader fills it.
    */
   private void readTableHeader() throws Exception {
      if (getState() != 0 && getState() != 3 && getState() != -1)
         BiffRecordReader.throwCorruptFile();
      setState((short)1);

      //Read the cache definition
      setCache(new DataCache(table));
      short code = getStream().getShort();
      table.getPivotGroupImpl().addCache(getCache());
      SheetRecordReader sheetReader = new SheetRecordReader(this, code);
      sheetReader.setCache(getCache());
      sheetReader.read();

      // Record 227 must follow directly, and readCacheFields moves the state from 1 to 2.
      expectRecord(227);
      readCacheFields();
      switch (getStream().peekRecord()) {
      case 0x51:
         expectRecord(81);
         readCacheSource(0);
         break;
      case 0x52:
         expectRecord(82);
         readCacheSource(0);
         break;
      // Only this source record stores names, so it asks readCacheSource for type 3. The other
      // accepted sources ask for type 0.
      case 0xf7d8:
         expectRecord(63448);
         readCacheSource(3);
         break;
      case 0x1b5:
         expectRecord(437);
         readCacheSource(0);
         break;
      // The records that follow here are consumed with no source read. The cache is dropped and
      // state -1 makes this table's later records no-ops.
      case 0xd0:
         expectRecord(208);
         while (getStream().peekRecord() == 0x51) {
            expectRecord(81);
         }
         setCache(null);
         setState((short)-1);
         break;
      // Unlike the case above, the cache is also removed from the pivot group before it is
      // dropped.
      case 0xdc:
         expectRecord(220);
         while (getStream().peekRecord() == 0xcd) {
            expectRecord(205);
         }
         table.getPivotGroupImpl().clearCache(getCache());
         setCache(null);
         setState((short)-1);
         break;
      default:
         BiffRecordReader.throwCorruptFile();
      }
   }
   /**
    * The source is read only when the cache's data type matches. Otherwise it returns false and
    * the state stays 2.
    */
   private boolean readCacheSource(int type) throws Exception {
      if (getCache().getDataType() == type) {
         setState((short)3);

         Refreshable range;
         if (type == 3) {
            //Type 3 stores a sheet name and a range name
            String shtName = getStream().getString();
            String rngName = getStream().getString();
            range = ExternalDataSource.create(getTable(), getCache(), shtName, rngName);
         }
         else {
            // Non-type-3 sources are read as a consolidation range by the calc reader.
            range = getSheetReader().getCalcReader().readConsolidationRange(getSheetReader(), true);
         }
         getCache().setOwner(range);

         return true;
      }
      return false;
   }
   private void readCacheFields() throws InvalidFileException, IOException {
      if (getState() != 1)
         BiffRecordReader.throwCorruptFile();
      setState((short)2);
      getStream().getShort();
   }
   /**
    * Row numbers are read first, so bbr is known before the data rows are tested for wrap-around.
    */
   private void readPivotView(Worksheet sheet) throws InvalidFileException, IOException {
      //Cell range for layout area
      int bbr = getStream().readRow();
      int ber = getStream().readRow();
      int bbc = getStream().readCol();
      int bec = getStream().readCol();

      //Data area rows may have wrapped below the first table row
      int dbr = getStream().readRow();
      // Example: with bbr 65530 and a stored dbr of 5, dbr becomes 65541, which keeps it below the
      // layout's first row.
      if (dbr < bbr)
         dbr += 0x10000;
      int der = getStream().readRow();
      if (der < bbr)
         der += 0x10000;
      int dbc = getStream().readCol();

      int cacheIndex = getStream().getWord();
      // Cache indexes refer to caches added by earlier readTableHeader calls. An unknown index
      // gives null and skips the whole table through state -1.
      setCache(table.getPivotGroupImpl().getCacheImpl(cacheIndex));

      if (getCache() == null) {
         setState((short)-1);
         setPivotTable((PivotTable2)null);
      }
      else { //Set up pivot table
         setState((short)4);
         setPivotTable(new PivotTable2(table, sheet, getCache()));
         tables.add(getPivotTable());

         //Set up basic properties
         getPivotTable().setBounds(bbr, bbc, ber, bec);
         getPivotTable().setFirstDataRow(dbr);
         getPivotTable().setLastDataRow(der);
         getPivotTable().setFirstDataColumn(dbc);
         getStream().skip(2);
         // A stored word of 1 selects data axis 1, and any other value selects axis 2.
         getPivotTable().setDataAxis((getStream().getWord() != 1) ?
            (short)2 : (short)1);
         getPivotTable().setDataPosition(getStream().getShort());
         getStream().getWord();
         rowCount = getStream().getWord();
         colCount = getStream().getWord();
         pageCount = getStream().getWord();
         dataCount = getStream().getWord();
         // Each area reserves room for the counts just read. The counts are kept in fields because
         // readRowItems, readColItems and readItemGrid use them later.
         getPivotTable().getRowArea().reserveFields(rowCount);
         getPivotTable().getColumnArea().reserveFields(colCount);
         getPivotTable().getPageArea().reserveFields(pageCount);
         getPivotTable().getDataArea().reserveFields(dataCount);
         extraCount = getStream().readExcelWordOrF1Int();
         altCount = getStream().getWord();

         //Read the flags that determine the appearance of the pivot table
         int flags = getStream().readExcelWordOrF1Int();
         getPivotTable().setWantRowGrandTotal((flags & 0x0001) != 0);
         getPivotTable().setWantColumnGrandTotal((flags & 0x0002) != 0);
         getPivotTable().setUseAutoFormat((flags & 0x0008) != 0);
         getPivotTable().setApplyNumberFormat((flags & 0x0010) != 0);
         getPivotTable().setApplyFont((flags & 0x0020) != 0);
         getPivotTable().setApplyAlignment((flags & 0x0040) != 0);
         getPivotTable().setApplyBorder((flags & 0x0080) != 0);
         getPivotTable().setApplyPattern((flags & 0x0100) != 0);
         getPivotTable().setApplyWidthHeight((flags & 0x0200) != 0);
         getStream().skip(2);

         //Read the table name and the data caption
         short sLen= getStream().getShort();
         short ptLen= getStream().getShort();
         // A length of 0 or less leaves the name or caption unset.
         if (sLen > 0) {
            getPivotTable().setName(new CharBuffer(getStream().readString(sLen)));
         }
         if (ptLen > 0) {
            getPivotTable().getDataArea().getValuesField().setName(
               new CharBuffer(getStream().readString(ptLen)));
         }
         rangeIndex = -1;
      }
   }
   /**
    * Field-item records may repeat, with state 5 allowing the next one. Each record adds the field
    * at the next rangeIndex.
    */
   private void readFieldItem() throws LocalizedException, IOException {
      if (getState() != 4 && getState() != 5 && getState() != -1)
         BiffRecordReader.throwCorruptFile();

      if (getState() == -1)
         return;
      setState((short)5);
      ++rangeIndex;

      int ifmt = getStream().readExcelWordOrF1Int();
      short ifnt = getStream().getShort();
      int uisn = getStream().getWord();
      int ist = getStream().readExcelWordOrF1Int();

      short cchName= getStream().getShort();
      // A name length of -1 means no custom name, and null is passed to addField.
      CharBuffer custom = (cchName == -1) ? null :
         new CharBuffer(getStream().readString(cchName));

      currentField = getPivotTable().addField(rangeIndex, ist, custom);
      currentField.setSubtotalCount(ifnt);
      
      if (uisn != 0) {
         // Bit 1 of uisn means automatic subtotals, and the remaining bits are then not examined.
         if ((uisn & 1) != 0) {
            currentField.setSubtotalType(PivotField2.ESubtotalType.eAutomatic);
            PivotViewBase base = null;
            // Area bits are tested in the order row, column, page, so the first set bit wins. With
            // none set, the area is null.
            if ((ifmt & 0x0001) != 0)
               base = getPivotTable().getRowArea();
            else if ((ifmt & 0x0002) != 0)
               base = getPivotTable().getColumnArea();
            else if ((ifmt & 0x0004) != 0)
               base = getPivotTable().getPageArea();
            currentField.setArea(base);
            currentField.setDeleteNoCheck((ifmt & 0x0008) != 0);
         }
         else { //Each further set bit selects one subtotal function
            currentField.setSubtotalType(PivotField2.ESubtotalType.eCustom);
            ValueIterator it = new ValueIterator(uisn);
            while (it.hasNext()) {
               // Shift binds after subtraction, so this computes 1 << (value - 1). Results 0x0002
               // through 0x0800 map to subtotal slots 0 through 10, and any other result is
               // ignored. Example: a value of 4 gives 0x0008, which sets slot 2.
               switch (1 << it.next() - 1) {
               case 0x0002: currentField.setSubtotal(0, true); break;
               case 0x0004: currentField.setSubtotal(1, true); break;
               case 0x0008: currentField.setSubtotal(2, true); break;
               case 0x0010: currentField.setSubtotal(3, true); break;
               case 0x0020: currentField.setSubtotal(4, true); break;
               case 0x0040: currentField.setSubtotal(5, true); break;
               case 0x0080: currentField.setSubtotal(6, true); break;
               case 0x0100: currentField.setSubtotal(7, true); break;
               case 0x0200: currentField.setSubtotal(8, true); break;
               case 0x0400: currentField.setSubtotal(9, true); break;
               case 0x0800: currentField.setSubtotal(10, true); break;
               }
            }
            PivotViewBase base = null;
            if ((ifmt & 0x0001) != 0)
               base = getPivotTable().getRowArea();
            else if ((ifmt & 0x0002) != 0)
               base = getPivotTable().getColumnArea();
            else if ((ifmt & 0x0004) != 0)
               base = getPivotTable().getPageArea();
            currentField.setArea(base);
            currentField.setDeleteNoCheck((ifmt & 0x0008) != 0);
         }
      }
      else { //If 0, subtotals are none
         currentField.setSubtotalType(PivotField2.ESubtotalType.eNone);
         PivotViewBase base = null;
         if ((ifmt & 0x0001) != 0)
            base = getPivotTable().getRowArea();
         else if ((ifmt & 0x0002) != 0)
            base = getPivotTable().getColumnArea();
         else if ((ifmt & 0x0004) != 0)
            base = getPivotTable().getPageArea();
         currentField.setArea(base);
         currentField.setDeleteNoCheck((ifmt & 0x0008) != 0);
      }
   }
   /**
    * Adds one item to currentField, so it is only valid after a field-item record (state 5).
    */
   private void readField() throws InvalidFileException, IOException {
      if (getState() != 5 && getState() != -1)
         BiffRecordReader.throwCorruptFile();
      if (getState() == -1)
         return;

      short atr = getStream().getShort();
      int aggFlag = getStream().readExcelWordOrF1Int();
      int isx= getStream().readExcelShortOrF1Int();
      short strLen= getStream().getShort();
      CharBuffer customName = (strLen == -1)
          ? null : new CharBuffer(getStream().readString(strLen));

      // Marks the cache item as calculated the first time a calculated item refers to it. The cast
      // assumes that item is a StringItem.
      if ((aggFlag & 0x0008) != 0 && !(currentField.getCacheField().getItem(isx).isCalculated())) {
         ((StringItem)currentField.getCacheField().getItem(isx)).setCalculated(true);
      }
      PivotFieldItem fieldItem = currentField.addItem(atr, isx, customName);
      fieldItem.setHiddenFlag((aggFlag & 0x0001) != 0);
      fieldItem.setCollapsedFlag((aggFlag & 0x0002) != 0);
      fieldItem.setCalcFlag((aggFlag & 0x0008) != 0);
      fieldItem.setDetailFlag((aggFlag & 0x0010) != 0);
      
      // hasHiddenDetail is set when an item is collapsed without the detail flag. Once set, later
      // items do not clear it.
      if (fieldItem.isCollapsedFlag() && !fieldItem.isDetailFlag() && !currentField.hasHiddenDetail()) {
         currentField.setHasHiddenDetail(true);
      }
      if (fieldItem.isHiddenFlag() && !currentField.hasHiddenItems()) {
         currentField.setHasHiddenItems(true);
      }
   }
   private void readFieldFlags() throws InvalidFileException, IOException {
      if (getState() != 5 && getState() != -1)
         BiffRecordReader.throwCorruptFile();
      if (getState() == -1)
         return;

      int flags = getStream().readExcelWordOrF1Int();
      currentField.setShowAllItems((flags & 0x0001) != 0);
      currentField.setDragToRow((flags & 0x0002) != 0);
      currentField.setDragToColumn((flags & 0x0004) != 0);
      currentField.setDragToPage((flags & 0x0008) != 0);
      currentField.setDragToHide((flags & 0x0010) != 0);
      currentField.setAutoSort((flags & 0x0200) != 0);
      currentField.setAscendingSort((flags & 0x0400) != 0);
      currentField.setAutoShow((flags & 0x0800) != 0);
      currentField.setTopAutoShow((flags & 0x1000) != 0);
      currentField.setCalculatedField((flags & 0x2000) != 0);
      currentField.setPageBreaks((flags & 0x4000) != 0);

      // Only bits 0x20, 0x40 and 0x80 of this byte are used.
      int bvl = getStream().get();
      currentField.setHideNewItems((bvl & 0x20) != 0);
      currentField.setOutlineForm((bvl & 0x40) != 0);
      currentField.setInsertBlankRow((bvl & 0x80) != 0);

      int grbit = getStream().readExcelUnsignedByteOrF1Int();
      //65535 marks an unset index
      int iLvlHidden = getStream().getWord();
      // Example: a stored 65535 becomes -1, which marks no index.
      if (iLvlHidden == 65535) iLvlHidden = -1;
      int iLvlDblClick = getStream().getWord();
      if (iLvlDblClick == 65535) iLvlDblClick = -1;
      currentField.setAutoShowCount(grbit);
      currentField.setAutoShowDataIndex(iLvlDblClick);
      currentField.setAutoSortDataIndex(iLvlHidden);

      int ivl = getStream().getWord();
      currentField.setNumberFormat(ivl);

      // The trailing subtotal name is read only when the record is longer than 14 bytes. The
      // double before it is read and discarded, and a length of -1 gives a null name.
      if (getStream().limit() > 14) {
         short cchString = getStream().getShort();
         getStream().getDouble();
         String rgX = cchString==-1 ? null : getStream().readString(cchString);
         currentField.setSubtotalName(rgX);
      }
   }
   /**
    * The first call reads the row axis when rowCount is positive; a call in state 6 reads the
    * column axis. Example: with rowCount 0, the first call already fills the column axis with
    * colCount entries.
    */
   private void readRowItems() throws LocalizedException, IOException {
      if (getState() != 5 && getState() != 6 && getState() != -1)
         BiffRecordReader.throwCorruptFile();
      if (getState() == -1)
         return;

      boolean row = getState() != 6 && rowCount > 0;
      setState((short)6);
      int count = row ? rowCount : colCount;
      PivotArea base = getPivotTable().getAxis(row);
      for (int i=0; i<count; ++i) {
         int iitm = getStream().getWord();
         PivotFieldImpl field;

         //65534 stands for the data values field
         if (iitm == 65534) {
            field = getPivotTable().getDataArea().getValuesField();
         }
         else {
            field = getFieldAt(iitm);
         }
         base.addField(field);
      }
   }
   /**
    * Reads pageCount entries of field index, selected page item and shape index. The shape is cast
    * to ComboBoxControl.
    */
   private void readColItems(Worksheet sht) throws LocalizedException, IOException {
      if (getState() != 5 && getState() != 6 && getState() != -1)
         BiffRecordReader.throwCorruptFile();
      if (getState() == -1)
         return;

      setState((short)6);
      PageAreaLayout paa = getPivotTable().getPageArea();
      for (int i=0; i<pageCount; ++i) {
         PivotFieldImpl field = getFieldAt(getStream().getShort());
         paa.addField2(field);
         field.setSelectedPageItem(getStream().getShort());
         field.setShape((ComboBoxControl)
            sht.getShape(getStream().getWord()));
      }
   }
   /**
    * One data-field record adds one Summary to the data area. The base field is set only for axis
    * codes 1 to 4.
    */
   private void readDataField() throws LocalizedException, IOException {
      if (getState() != 5 && getState() != 6 && getState() != -1)
         BiffRecordReader.throwCorruptFile();
      if (getState() == -1)
         return;

      setState((short)6);
      PivotFieldImpl field = getFieldAt(getStream().getShort());
      short usSubtotal = getStream().getShort();
      int sxaAxis = getStream().getWord();
      int pt = getStream().getWord();
      int isxSort = getStream().readExcelShortOrF1Int();
      int ifmt = getStream().getWord();
      short strLen= getStream().getShort();
      CharBuffer customName = (strLen != -1) ?
           new CharBuffer(getStream().readString(strLen)) : null;
      Summary summary = getPivotTable().getDataArea().addDataField(field, usSubtotal, sxaAxis, customName);
      if (sxaAxis == 1 || sxaAxis == 2 || sxaAxis == 3 || sxaAxis == 4)
         summary.setBaseField(getFieldAt(pt));

      // The raw value is stored first. For axis codes 1 to 3 it is then replaced below, so for
      // code 4 it stays as read.
      summary.setBaseItemOption(isxSort);
      if (sxaAxis == 1 || sxaAxis == 2 || sxaAxis == 3) {
         //Previous and next items are stored as special indexes
         if (getStream().isExcelFile() && isxSort == 0x7ffb || !getStream().isExcelFile() && isxSort == -1) {
            summary.setBaseItemOption(-1);
         }
         else if (getStream().isExcelFile() && isxSort == 0x7ffc || !getStream().isExcelFile() && isxSort == -2) {
            summary.setBaseItemOption(-2);
         }
         else {
            summary.setBaseItemOption(0);
            summary.setBaseItem(summary.getBaseField().getItem(isxSort));
         }
      }
      summary.setValueFormatIndex(ifmt);
   }
   /**
    * The first call (state 5 or 6) fills the row axis, and the call in state 7 fills the column
    * axis. The line count comes from extraCount or altCount.
    */
   private void readItemGrid() throws InvalidFileException, IOException {
      if (getState() != 5 && getState() != 6 && getState() != 7 && getState() != -1)
         BiffRecordReader.throwCorruptFile();
      if (getState() == -1)
         return;

      boolean row = getState() != 7;
      setState((short)7);
      PivotArea base = getPivotTable().getAxis(row);
      int count = row ? rowCount : colCount;
      int limit = row ? extraCount : altCount;
      if (limit < 0)
         BiffRecordReader.throwCorruptFile();
      base.setLineCount(limit);

      for (int r=0; r<limit; ++r) {
         short isp  = getStream().getShort();
         short ipf = getStream().getShort();

         int grItem = getStream().getWord();
         int rw = getStream().readExcelWordOrF1Int();

         FormulaCell def = base.addLine(isp, ipf, grItem);
         def.setOptions(rw);
         // In Excel streams the format is bits 1 to 8 of rw. Example: rw 0x0006 gives (0x0006 &
         // 0x1fe) >> 1 = 3. Other streams store it as a separate short.
         def.setFormat(getStream().isExcelFile() ? (rw & 0x1fe) >> 1 : (int) getStream().getShort());
         def.setLeading(def.hasFlag(1) && grItem < count);

         for (int cnm=0; cnm<count; ++cnm) {
            int ib = getStream().readExcelShortOrF1IntWithMinMaxValues();
            PivotField field = base.getFieldAt(cnm);
            // Positions at or past grItem take the null item unless the field is a data field. A
            // data field on a line flagged 4096 takes a value item offset from its base index.
            // Example: r 0, limit 3, base index 5 gives item 2.
            if (cnm >= grItem && !field.isDataField2()) {
               def.addToken(field.getNullItem());
            }
            else if (def.hasFlag4096() && field.isDataField2()) {
               PivotData.DataField df = (PivotData.DataField)field;
               def.addToken(df.getValueItem(r-limit+df.getBaseIndex()));
            }
            else if (ib < 0) {
               def.addToken(field.getNullItem());
            }
            else {
               def.addToken(field.getAbstractItem(ib));
            }
         }
      }
   }
   /**
    * Closes the table's layout section. After this record only state-14 records (format, caption,
    * calc flags, skipped words) are accepted.
    */
   private void readRangeInfo(Worksheet sheet) throws LocalizedException, IOException {
      if (getState() != 5 && getState() != 6 && getState() != 7 && getState() != -1)
         BiffRecordReader.throwCorruptFile();
      if (getState() == -1)
         return;
      setState((short)14);

      itemLimit = getStream().getWord();
      short cchName = getStream().getShort();
      short cchSrc = getStream().getShort();
      short cchField = getStream().getShort();
      getStream().getWord();

      // Both arguments are read in Java's left-to-right order, so the first word is passed first.
      getPivotTable().setPageFieldLayout(getStream().getWord(), getStream().getWord());

      int ipos4Rw = getStream().readExcelWordOrF1Int();
      getPivotTable().setUseAcrossPageLayout((ipos4Rw & 0x0001) != 0);
      getPivotTable().setWizardEnabled((ipos4Rw & 0x0200) != 0);
      getPivotTable().setDrillDownEnabled((ipos4Rw & 0x0400) != 0);
      // Bits 1 to 8 hold the wrap count. Example: 0x0006 gives 3.
      getPivotTable().setPageWrapCount((ipos4Rw & 0x01fe) >> 1);

      int flags = getStream().getWord();
      getPivotTable().setFieldDialogEnabled((flags & 0x0001) != 0);
      getPivotTable().setPreserveFormatting((flags & 0x0002) != 0);
      getPivotTable().setWantMergedLabels((flags & 0x0004) != 0);
      getPivotTable().setDisplayErrorString((flags & 0x0008) != 0);
      getPivotTable().setDisplayNullString((flags & 0x0010) != 0);
      getPivotTable().setSubtotalHiddenPageItems((flags & 0x0020) != 0);
      getPivotTable().setShowEmptyRows((flags & 0x0040) != 0);
      getPivotTable().setShowEmptyColumns((flags & 0x0080) != 0);

      short cchBlankCaption = getStream().getShort();
      short cchItemMissing = getStream().getShort();
      short cchItemDelete = getStream().getShort();

      // The strings follow all the counts, in the same order as the lengths were read. Each length
      // of -1 gives null.
      getPivotTable().setErrorString(cchName != -1 ? new CharBuffer(
         getStream().readString(cchName)) : null);
      getPivotTable().setNullString(cchSrc != -1 ? new CharBuffer(
         getStream().readString(cchSrc)) : null);
      getPivotTable().setTag(cchField != -1 ? new CharBuffer(
         getStream().readString(cchField)) : null);
      getPivotTable().setPageFieldStyle(cchBlankCaption != -1 ? new CharBuffer(
         getStream().readString(cchBlankCaption)) : null);
      getPivotTable().setTableStyle(cchItemMissing != -1 ? new CharBuffer(
         getStream().readString(cchItemMissing)) : null);
      getPivotTable().setVacatedStyle(cchItemDelete != -1 ? new CharBuffer(
         getStream().readString(cchItemDelete)) : null);

      // resolveItemRefs runs before buildLayout, so sort and show links are in place when the
      // layout is built. The cache's cell indexes are reset just before the build.
      sheet.addPivotRange(getPivotTable());
      resolveItemRefs();
      getPivotTable().setStatus(1);
      getCache().resetCellIndexes();
      getPivotTable().buildLayout();
      for (int i=0; i<getPivotTable().getFieldCount(); ++i) {
         getPivotTable().getField(i).validate();
      }
   }
   /**
    * Reads and discards 13 words in state 14.
    */
   private void skipWords() throws InvalidFileException, IOException {
      if (getState() != 14 && getState() != -1)
         BiffRecordReader.throwCorruptFile();
      if (getState() == -1)
         return;

      getStream().getWord();
      getStream().getWord();
      getStream().getWord();
      getStream().getWord();
      getStream().getWord();
      getStream().getWord();
      getStream().getWord();
      getStream().getWord();
      getStream().getWord();
      getStream().getWord();
      getStream().getWord();
      getStream().getWord();
      getStream().getWord();
   }
   /**
    * Reads one area format as a 240 formula record, plus a custom format when the visible bit is
    * set. The format and its formula item are linked to each other before the item is added to the
    * table.
    */
   private void readAreaFormat() throws PivotError, InvalidFileException, IOException {
      if (getState() != 14 && getState() != -1)
         BiffRecordReader.throwCorruptFile();
      if (getState() == -1)
         return;

      //More formats than announced in the range info
      if (getPivotTable().getFormatCount() >= itemLimit) {
         BiffRecordReader.throwCorruptFile();
      }

      int flags = getStream().getWord();
      // Only Excel streams carry this extra word, which is discarded.
      if (getStream().isExcelFile())
         getStream().getWord();

      format = new PivotAreaFormat(getPivotTable());
      format.setVisible((flags & 1) != 0);
      expectRecord(240);
      DataItem calc = readFormula();
      format.setFormatData(calc);
      calc.setData(format);
      if (format.isVisible()) {
         expectRecord(244);
         ((BiffBookReader)getStream()).readCustomFormat(format);
      }

      getPivotTable().addFormat(calc);
   }
   private void readCaption() throws LocalizedException, IOException {
      if (getState() != 14 && getState() != -1)
         BiffRecordReader.throwCorruptFile();
      if (getState() == -1)
         return;

      getStream().getWord();
      getStream().skip(2);
      getStream().skip(2);
      int polar = getStream().readExcelWordOrF1Int();
      getStream().skip(2);
      int ibitType = getStream().getWord();
      short cchText = getStream().getShort();
      // A length of 0 gives null text, unlike the -1 test used elsewhere.
      String text = (cchText != 0) ?
            getStream().readString(cchText) : null;

      // With bit 0x1000 clear, the copy source is reset. Otherwise its kind comes from the low
      // byte. Example: 0x1015 has all of 0x15 set, giving kind 0x15, while 0x1003 gives 3 + 1 = 4.
      boolean pivot = (ibitType & 0x1000) == 0;

      PivotCopySource comp = getPivotTable().getCopySource();
      if (pivot) {
         comp.reset();
      }
      else {
         if ((ibitType & 0x15) == 21) {
            comp.setKind((short)0x15);
         }
         else {
            comp.setKind((short)((ibitType & 0xff) + 1));
         }
      }

      comp.setText(text);
      comp.setDataOnly((polar & 2) != 0);
      comp.setLabelOnly((polar & 0x20) != 0);

      getPivotTable().setStatus(1);
   }
   /**
    * The state check comes after the parent type, so records whose type has either low bit set
    * return in any state.
    */
   private void readCalcFlags() throws InvalidFileException, IOException {
      getStream().skip(2);
      int iParentTy = getStream().getWord();
      if ((iParentTy & 3) != 0)
         return;

      if (getState() != 14 && getState() != -1)
         BiffRecordReader.throwCorruptFile();
      if (getState() == -1)
         return;

      short cchLen = 0;
      // Only type 0 leaves a nonzero length, so only that case reads the trailing string. That
      // string is read and discarded.
      switch (iParentTy) {
      case 0:
         cchLen = getStream().getShort();
         break;
      case 512:
         int grbit = getStream().getShort();
         getPivotTable().setFieldGrandTotals((grbit & 0x100) != 0);
         break;
      case 65280:
         getStream().skip(2);
         break;
      }

      getStream().skip(2);
      getStream().skip(2);
      if (cchLen > 0) {
         cchLen = getStream().getShort();
         getStream().readString(cchLen);
      }
   }
   /**
    * Any out-of-range index aborts the read as a corrupt file instead of returning null.
    */
   private PivotFieldImpl getFieldAt(int index) throws InvalidFileException, IOException {
      if (index < 0 || index >= getPivotTable().getFieldCount())
         BiffRecordReader.throwCorruptFile();
      return getPivotTable().getField(index);
   }
   /**
    * Converts each field's stored sort and show indexes into data fields, where -1 means no link.
    */
   private void resolveItemRefs() {
      //Links numeric references to data fields
      PivotData data = getPivotTable().getDataArea();
      for (int i=getPivotTable().getFieldCount(); --i >= 0;) {
         PivotFieldImpl field = getPivotTable().getField(i);

         int row = field.getSortFieldIndex(false);
         int col = field.getShowFieldIndex(false);
         field.setSortField((row != -1) ? data.getDataField(row) : null);
         field.setShowField((col != -1) ? data.getDataField(col) : null);
      }
   }
}
