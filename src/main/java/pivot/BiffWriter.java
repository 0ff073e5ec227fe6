/*
 * Writes a data cache out as a sequence of binary records, either straight into the book's own
 * writer or into a separate storage stream named after the cache index. The constructor picks the
 * target stream, writeTable emits everything in a fixed order, and release closes whatever the
 * constructor opened. writeTable writes a header record and then the formula fields. Next comes
 * one column block per cache cell, with its grouping, item and mapping records, then per-row index
 * or value records, and finally a closing record. Every helper appends to the shared getStream()
 * by calling start(id), then puts, then write(), so one record must be finished before the next
 * one starts.
 */
package pivot;

import app.binary.CharBuffer;

import resource.SeekableStream;

import resource.StorageFile;

import util.MathUtil;

import sheet.BiffBookWriter;
import sheet.BiffRecordWriter;
import sheet.FormattedCell;
import sheet.ViewMode;

public class BiffWriter extends PivotFieldRecord {

   /**
    * Indexed by a range type and stepping by 4. writeRangeGroups ORs the entry with the
    * default-value bits 1 and 2, so range type 2 with both defaults gives 8|3 = 11. A range type
    * above 7 throws ArrayIndexOutOfBoundsException.
    */
   public static final int[]      conversionBits = {0, 4, 8, 12, 16, 20, 24, 28};

   /**
    * The caller's book writer. It is compared by identity with getStream() to tell whether records
    * go into the book itself or into a separate record writer.
    */
   private BiffBookWriter         sourceStream;

   /**
    * Created only for non-F1 books and null otherwise. release() closes it.
    */
   private SeekableStream         pivotStream;

   private final DataCache     recordStream;

   BiffWriter(StorageFile storage, BiffBookWriter book, DataCache recordStream) throws Exception {
      this.sourceStream = book;
      this.recordStream = recordStream;
      if (book.isF1File()) {
         setStream(book);
      }
      else {
         // The stream name is the cache's legacy index plus one, written as four hex digits. Index
         // 9 gives 10, padded to four hex places.
         CharBuffer buffer = new CharBuffer();
         buffer.appendHex(recordStream.getLegacyNewIndex()+1, 4);
         pivotStream = storage.createStream(buffer.toString(), 18);
         try {
            setStream(new BiffRecordWriter(book, pivotStream, false));
         }
         catch (Exception e) {
            // If the record writer cannot be built, the new storage stream is released and nulled
            // before rethrowing, so it is not left open.
            pivotStream.release();
            pivotStream = null;
            throw e;
         }
      }
   }

   /**
    * The record writer is released only when it is not the caller's book writer. The storage
    * stream is released afterwards.
    */
   protected void release() throws Exception {
      if (getStream() != sourceStream) {
         getStream().releaseStream();
      }
      if (pivotStream != null) {
         pivotStream.release();
      }
   }

   /**
    * Maps data type codes 0..3 to 1, 2, 4 and 32768. Any other code yields 0. writeTable later
    * downgrades 32768 to 1 for older versions and for the view role.
    */
   protected static int codeToValue(short code) {
      int value = 0;
      switch (code) {
      case 0: value = 1; break;
      case 1: value = 2; break;
      case 2: value = 4; break;
      case 3: value = 32768; break;
      }
      return value;
   }

   protected void writeTable() throws Exception {
      // Only cells below findCount can get per-row records. Cells at or past it are written only
      // as column blocks.
      int findCount = recordStream.getFindCount();
      int rowCount = recordStream.getRowIndex();
      int cellCount = recordStream.getCellCount();
      // indexes lists cells whose rows are written as compact index records, and findFlags records
      // for each one whether it is wide. sourceFlags lists the cells whose row values are written
      // as full item records instead.
      int[] indexes = new int[findCount];
      int indexCount = 0;
      int[] sourceFlags = new int[findCount];
      int sourceCount = 0;
      boolean[] findFlags = new boolean[findCount];
      int cellIndex;
      // When records go straight into the book, writeBOF must come first. A separate record writer
      // skips it.
      if (getStream() == sourceStream) {
         sourceStream.writeBOF((short)32767, sourceStream.isCompressed());
      }
      getStream().start(198);
      getStream().putInt(rowCount);
      getStream().putShort((short)(recordStream.getLegacyNewIndex()+1));
      // Six cache flags map to bits 1, 2, 4, 8, 16 and 32 in that order.
      int options = 0;
      if (recordStream.isBorrowable()) {
         options |= 1;
      }
      if (recordStream.isBorrowableFinal()) {
         options |= 2;
      }
      if (recordStream.isCharAtSupported()) {
         options |= 4;
      }
      if (recordStream.isClearOnRow()) {
         options |= 8;
      }
      if (recordStream.isCloneable()) {
         options |= 16;
      }
      if (recordStream.isCompacted()) {
         options |= 32;
      }
      getStream().writeExcelShortOrF1Int(options);
      // 8192/findCount is integer division before ceil, so findCount 3 gives 2730 and 2729 is
      // written. A findCount of 0 throws ArithmeticException.
      getStream().putShort((short)(int)(MathUtil.ceil(8192/findCount)-1.0));
      getStream().putShort((short)findCount);
      getStream().putShort((short)cellCount);
      getStream().putShort((short)0);
      int codeValue = codeToValue(recordStream.getDataType());
      if (getStream().getF1Version() < 2818 || sourceStream.getDocumentRole() == ViewMode.VIEW) {
         if (codeValue == 32768) {
            codeValue = 1;
         }
      }
      getStream().putShort((short)codeValue);
      // prepareString truncates to 255 characters and returns the length written here. writeString
      // then emits the prepared text.
      getStream().putShort((short)getStream().prepareString(recordStream.getCurrentUserName(), 255));
      getStream().writeString();
      getStream().write();
      // Record 290 holds the last update value and the formula count. writeField then follows once
      // per formula.
      getStream().start(290);
      getStream().putDouble(recordStream.getLastUpdate());
      getStream().putInt(recordStream.getFormulaCount());
      getStream().write();
      int i3;
      for (i3 = 0; i3 < recordStream.getFormulaCount(); i3++) {
         writeField(recordStream.getFormulaAt(i3));
      }
      // This column pass must run before the row pass. writeColumn sets each cell's indexed and
      // wide flags, and the arrays built here capture them.
      for (i3 = 0; i3 < cellCount; i3++) {
         PivotItem pivotItem = recordStream.getCell(i3);
         pivotItem.resetIndexToIdentity();
         writeColumn(pivotItem);
         if (i3 < findCount) {
            if (pivotItem.getCannotUseCustomSubtotals()) {
               indexes[indexCount] = i3;
               findFlags[indexCount++] = pivotItem.isWideIndex();
            }
            else {
               sourceFlags[sourceCount++] = i3;
            }
         }
      }
      int j4;
      // Each row gets one record 200 holding every indexed cell's item index for that row: 2 bytes
      // when wide, 1 byte otherwise. Two indexed cells, one of them wide, give 3 bytes per row.
      // Non-indexed cells then each write a full item record for the row.
      for (int j3 = 0; j3 < rowCount; j3++) {
         if (indexCount > 0) {
            getStream().start(200);
            for (int k2 = 0; k2 < indexCount; k2++) {
               cellIndex = indexes[k2];
               if (findFlags[k2]) {
                  getStream().putShort((short)recordStream.getCell(cellIndex).getBaseRecordAt(j3).getLegacyNewIndex());
               }
               else {
                  getStream().put((byte)recordStream.getCell(cellIndex).getBaseRecordAt(j3).getLegacyNewIndex());
               }
            }
            getStream().write();
         }
         for (j4 = 0; j4 < sourceCount; j4++) {
            writeItem(recordStream.getCell(sourceFlags[j4]).getBaseRecordAt(j3));
         }
      }
      // An empty record 10 closes the table.
      getStream().start(10);
      getStream().write();
   }

   private void writeColumn(PivotItem pivotItem) throws Exception {
      getStream().start(199);
      // Storage is chosen only for cells below the cache's find count. A cell is indexed when it
      // has a group or alternate storage is refused, and it becomes wide past 256 items: 257 items
      // need short indexes, while 256 still fit in a byte.
      if (pivotItem.getLegacyNewIndex() < pivotItem.getGroup3().getFindCount()) {
         if (pivotItem.hasDstCopy2() || !pivotItem.fireAlternateValueStorage()) {
            pivotItem.setCannotUseCustomSubtotals(true);
            pivotItem.setFieldUsedMultipleTimes(false);
            pivotItem.setWideIndex(pivotItem.getItemCount() > 256);
         }
         else {
            pivotItem.setCannotUseCustomSubtotals(false);
            pivotItem.setFieldUsedMultipleTimes(true);
         }
      }
      // Exactly one of bits 1 and 2 is set: 1 for indexed cells, 2 otherwise.
      int options = 0;
      if (pivotItem.getCannotUseCustomSubtotals()) {
         options |= 1;
      }
      else {
         options |= 2;
      }
      if (pivotItem.getGeneric()) {
         options |= 4;
      }
      if (pivotItem.getIncrementNotPositive()) {
         options |= 8;
      }
      if (pivotItem.getMustUngroup()) {
         options |= 16;
      }
      // Bits 32 to 2048 are written only when there is no group or the group's data range is null.
      if (!pivotItem.hasDstCopy2() || pivotItem.getDstCopy2().isDataRangeNull()) {
         if (pivotItem.getEquals()) {
            options |= 32;
         }
         if (pivotItem.getFind()) {
            options |= 64;
         }
         if (pivotItem.getFinishRead()) {
            options |= 128;
         }
         if (!pivotItem.getFormatString()) {
            options |= 256;
         }
         if (pivotItem.isWideIndex()) {
            options |= 512;
         }
         if (!pivotItem.getBaseItem()) {
            options |= 1024;
         }
         if (pivotItem.getBaseRecord()) {
            options |= 2048;
         }
      }
      if (pivotItem.getGetClass()) {
         options |= 4096;
      }
      if (pivotItem.isCalculated()) {
         options |= 32768;
      }
      getStream().writeExcelShortOrF1Int(options);
      // Calculated cells use a fixed layout: a zero, their own index, the cache row index and
      // three zeros. Other cells write the layout from writeGroupingInfo.
      if (pivotItem.isCalculated()) {
         getStream().putShort((short)0);
         getStream().putShort((short)pivotItem.getLegacyNewIndex());
         getStream().writeExcelShortOrF1Int(pivotItem.getGroup3().getRowIndex());
         getStream().writeExcelShortOrF1Int(0);
         getStream().writeExcelShortOrF1Int(0);
         getStream().writeExcelShortOrF1Int(0);
      }
      else {
         writeGroupingInfo(pivotItem.getDstCopy2(), pivotItem.getCannotUseCustomSubtotals(), pivotItem);
      }
      getStream().putShort((short)getStream().prepareString(pivotItem.getName(), 255));
      getStream().writeString();
      getStream().write();
      // Each column header is followed by record 443 holding a single zero short.
      getStream().start(443);
      getStream().putShort((short)0);
      getStream().write();
      // The order is range-group records, then the indexed items, then the discrete group mapping.
      writeGroupingRecords(pivotItem);
      if (pivotItem.getCannotUseCustomSubtotals()) {
         int derivedCount = pivotItem.getItemCount();
         for (int derivedIndex = 0; derivedIndex < derivedCount; derivedIndex++) {
            writeItem(pivotItem.getItem(derivedIndex));
         }
      }
      writeGroupMapping(pivotItem);
   }

   /**
    * Writes two index shorts and four counts. With no group, the first and fourth counts are the
    * item count when withItems is true and zero otherwise. Each group kind overrides them. A
    * PivotItemGroup with 3 derived and 10 base items gives counts 3, 3, 10, 0.
    */
   private void writeGroupingInfo(PivotField5 pivotField5, boolean withItems, PivotItem pivotItem) throws Exception {
      short firstIndex = 0;
      short secondIndex = 0;
      int firstCount = withItems ? pivotItem.getItemCount() : 0;
      int secondCount = 0;
      int thirdCount = 0;
      int fourthCount = withItems ? pivotItem.getItemCount() : 0;
      if (pivotField5 != null) {
         PivotItem sharedItem = pivotField5.getSharedCopy();
         if (pivotField5 instanceof PivotItemList) {
            firstIndex = (short)pivotField5.getTotalRange().getLegacyNewIndex();
            secondIndex = 0;
            firstCount = (sharedItem.getCannotUseCustomSubtotals() ? sharedItem.getItemCount() : 0);
            secondCount = 0;
            thirdCount = 0;
            fourthCount = (sharedItem.getCannotUseCustomSubtotals() ? sharedItem.getItemCount() : 0);
         }
         else if (pivotField5 instanceof IndexedRangeState) {
            // When the shared item has a base record, the total range index (or 0) is used and the
            // second index is 0. Otherwise only the data range index is written.
            firstIndex = (short)(sharedItem.getBaseRecord() ? (pivotField5.getTotalRange() != null ? pivotField5.getTotalRange().getLegacyNewIndex() : 0) : 0);
            secondIndex = (short)(sharedItem.getBaseRecord() ? 0 : pivotField5.getDataRange().getLegacyNewIndex());
            firstCount = pivotField5.getNumDerivedItems();
            secondCount = pivotField5.getNumDerivedItems();
            thirdCount = 0;
            fourthCount = (sharedItem.getBaseRecord() ? pivotField5.getNumBaseItems() : 0);
         }
         else if (pivotField5 instanceof NumericGrouping) {
            firstIndex = 0;
            secondIndex = 0;
            firstCount = pivotField5.getNumDerivedItems();
            secondCount = pivotField5.getNumDerivedItems();
            thirdCount = 0;
            fourthCount = pivotField5.getNumBaseItems();
         }
         else if (pivotField5 instanceof PivotItemGroup) {
            firstIndex = (short)(pivotField5.getTotalRange() != null ? pivotField5.getTotalRange().getLegacyNewIndex() : 0);
            secondIndex = (short)pivotField5.getDataRange().getLegacyNewIndex();
            firstCount = pivotField5.getNumDerivedItems();
            secondCount = pivotField5.getNumDerivedItems();
            thirdCount = pivotField5.getNumBaseItems();
            fourthCount = 0;
         }
      }
      getStream().putShort(firstIndex);
      getStream().putShort(secondIndex);
      getStream().writeExcelShortOrF1Int(firstCount);
      getStream().writeExcelShortOrF1Int(secondCount);
      getStream().writeExcelShortOrF1Int(thirdCount);
      getStream().writeExcelShortOrF1Int(fourthCount);
   }

   /**
    * For a calculated cell with no group, the cell must be a CellContainer, or the cast throws
    * ClassCastException.
    */
   private void writeGroupingRecords(PivotItem pivotItem) throws Exception {
      PivotField5 pivotField5 = pivotItem.getDstCopy2();
      if (pivotField5 != null) {
         writeRangeGroups(pivotField5);
      }
      else if (pivotItem.isCalculated()) {
         writeFormulaRecords(((CellContainer)pivotItem).getField());
      }
   }

   private void writeGroupMapping(PivotItem pivotItem) throws Exception {
      PivotField5 pivotField5 = pivotItem.getDstCopy2();
      if (pivotField5 != null) {
         writeDiscreteGroups(pivotField5);
      }
   }

   /**
    * Only a SeriesRange writes anything. Its derived items come first, then record 216 with the
    * default and range-type bits.
    */
   private void writeRangeGroups(PivotField5 pivotField5) throws Exception {
      if (pivotField5 instanceof SeriesRange) {
         SeriesRange seriesRange = (SeriesRange)pivotField5;
         int numDerivedItems = seriesRange.getNumDerivedItems();
         for (int i = 0; i < numDerivedItems; i++) {
            writeItem(seriesRange.getDerivedItem(i));
         }
         getStream().start(216);
         int defaultBits = (seriesRange.useDefaultInitialValue() ? 1 : 0) | (seriesRange.useDefaultFinalValue() ? 2 : 0);
         // Date ranges write two date-time records for the bounds and then record 204 with the
         // increment as a short. Numeric ranges write three 201 records instead. Either way, the
         // last record opened is closed by the shared write below.
         if (pivotField5 instanceof IndexedRangeState) {
            IndexedRangeState rangeState = (IndexedRangeState)seriesRange;
            long initialValueAsLong = rangeState.getInitialValueAsLong();
            long finalValueAsLong = rangeState.getFinalValueAsLong();
            int options = defaultBits | conversionBits[rangeState.getRangeType()];
            getStream().writeExcelShortOrF1Int(options);
            getStream().write();
            writeDateTime(initialValueAsLong);
            writeDateTime(finalValueAsLong);
            getStream().start(204);
            getStream().putShort((short)rangeState.getIncrement());
         }
         else if (pivotField5 instanceof NumericGrouping) {
            NumericGrouping grouping = (NumericGrouping)seriesRange;
            getStream().writeExcelShortOrF1Int(defaultBits);
            getStream().write();
            getStream().start(201);
            getStream().putDouble(grouping.getInitialValue());
            getStream().write();
            getStream().start(201);
            getStream().putDouble(grouping.getFinalValue());
            getStream().write();
            getStream().start(201);
            getStream().putDouble(grouping.getIncrement());
         }
         getStream().write();
      }
   }

   /**
    * Record 217 lists one index map entry per base item of the data range. The map must hold at
    * least that many values.
    */
   private void writeDiscreteGroups(PivotField5 pivotField5) throws Exception {
      if (pivotField5 instanceof PivotItemGroup) {
         PivotItemGroup arrayValue = (PivotItemGroup)pivotField5;
         getStream().start(217);
         int count = arrayValue.getDataRange().getBaseItemCount();
         int[] values = arrayValue.getIndexMap();
         for (int i = 0; i < count; i++) {
            getStream().writeExcelShortOrF1Int(values[i]);
         }
         getStream().write();
      }
   }

   /**
    * The record type follows the item's runtime class, and an unlisted class writes nothing. Error
    * codes are converted with cvtToExcelError before writing.
    */
   private void writeItem(PivotItem3 item) throws Exception {
      if (item instanceof BlankValueItem) {
         getStream().start(207);
         getStream().write();
      }
      else if (item instanceof BooleanValue) {
         BooleanValue booleanValue = (BooleanValue)item;
         getStream().start(202);
         getStream().putShort((short)(booleanValue.getBooleanValue() ? 1 : 0));
         getStream().write();
      }
      else if (item instanceof DateTimeValue) {
         writeDateTime(((DateTimeValue)item).getPackedValue());
      }
      else if (item instanceof NumericItem) {
         NumericItem numericItem = (NumericItem)item;
         getStream().start(201);
         getStream().putDouble(numericItem.getDefaultValue());
         getStream().write();
      }
      else if (item instanceof IntegerItem) {
         IntegerItem integerItem = (IntegerItem)item;
         getStream().start(203);
         getStream().putShort(FormattedCell.cvtToExcelError((short)integerItem.getErrorCode()));
         getStream().write();
      }
      else if (item instanceof StringItem) {
         StringItem stringItem = (StringItem)item;
         getStream().start(205);
         getStream().putShort((short)getStream().prepareString(stringItem.getText(), 255));
         getStream().writeString();
         getStream().write();
      }
   }

   /**
    * Splits the packed 64-bit value into two 16-bit fields (bits 63-48 and 47-32) and then four
    * single bytes from bit 31 down. 0x0001000203040506 writes shorts 1 and 2, then bytes 3, 4, 5,
    * 6.
    */
   private void writeDateTime(long packedValue) throws Exception {
      getStream().start(206);
      getStream().putShort((short)((packedValue >> 48) & 0xFFFF));
      getStream().putShort((short)((packedValue >> 32) & 0xFFFF));
      getStream().put((byte)((packedValue >> 24) & 255));
      getStream().put((byte)((packedValue >> 16) & 255));
      getStream().put((byte)((packedValue >> 8) & 255));
      getStream().put((byte)(packedValue & 255));
      getStream().write();
   }

   /**
    * The field's formula records are written before the superclass writes the field itself.
    */
   protected void writeField(DataItem dataItem) throws Exception {
      writeFormulaRecords((FormulaBase.Item)dataItem.getData());
      super.writeField(dataItem);
   }

   protected void writeFormulaRecords(FormulaBase formulas) throws Exception {
      // Names are renumbered first so that each index equals its position, as the records below
      // assume.
      for (int i = 0; i < formulas.getNameCount(); i++)
         formulas.getName(i).setIndex(i);
      getStream().start(249);
      // F1 files store the formula's index, or -1 when there is none. Other books compile the
      // formula with prepareFormula, write its length and the name count, then the tokens.
      if (getStream().isF1File()) {
         int formulaIndex = (formulas.getFormula() != null ? formulas.getFormula().getLegacyNewIndex() : -1);
         getStream().putInt(formulaIndex);
         getStream().putShort((short)formulas.getNameCount());
      }
      else {
         getStream().putShort((short)getStream().prepareFormula(formulas.getFormula(), 0, 0, 0));
         getStream().putShort((short)formulas.getNameCount());
         getStream().writeFormula();
      }
      getStream().write();
      for (int i = 0; i < formulas.getNameCount(); i++) {
         getStream().start(246);
         PivotNameRecord name = formulas.getName(i);
         // Error names write flag 2, -1 and 0. Field-level names write the field index, -1 and 0.
         if (name.isNameError()) {
            getStream().writeExcelShortOrF1Int(2);
            getStream().putInt(-1);
            getStream().putShort((short)0);
            getStream().write();
         }
         else if (formulas instanceof FormulaBase.Field) {
            getStream().writeExcelShortOrF1Int(0);
            getStream().putShort((short)name.getField().getLegacyNewIndex());
            getStream().putShort((short)-1);
            getStream().putShort((short)0);
            getStream().write();
         }
         else {
            // Item-level names write flag 0, -1 and 1, then record 248. That record holds the
            // field index, then either the relative position or the item index, then options with
            // bit 8 for relative and bit 16 for next.
            getStream().writeExcelShortOrF1Int(0);
            getStream().putInt(-1);
            getStream().putShort((short)1);
            getStream().write();
            getStream().start(248);
            getStream().putShort((short)name.getField().getLegacyNewIndex());
            getStream().writeExcelShortOrF1Int(name.isRelative() ? name.getRelativePosition() : name.getItem().getLegacyNewIndex());
            getStream().putShort((short)0);
            int nameOptions = 0;
            if (name.isRelative()) {
               nameOptions |= 8;
            }
            if (name.isNext()) {
               nameOptions |= 16;
            }
            getStream().writeExcelShortOrF1Int(nameOptions);
            getStream().write();
         }
      }
   }
}
