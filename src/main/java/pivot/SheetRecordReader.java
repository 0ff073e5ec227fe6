/*
 * Loads one pivot cache's records into the cache object returned by getCache(). The records come
 * from the workbook's own stream for F1 files, or for Excel files from a storage stream named
 * after the cache index. parseStream reads records in a loop and dispatches each one by type. Each
 * reader checks a numeric state set by the header and field records, and throws a corrupt-file
 * error when a record arrives out of order. The fields step, rootCount, index, count and f1Counter
 * track progress through each field's values. trackRecord runs before every dispatch and uses
 * these counters to decide when a field is complete and which cell the next value belongs to.
 */
package pivot;

import resource.SeekableStream;
import resource.StorageFile;

import resource.Marker;
import sheet.Formula;
import sheet.ExternReferenceReader;
import sheet.BiffRecordReader;
import sheet.BiffBookReader;
import app.binary.CharBuffer;
import app.binary.InvalidFileException;
import app.paint.ByteBuilder;

import java.io.IOException;

/**
 * Starts in state 22, which only the header and formula records accept. Field records then move
 * the state to 20, 23, 24 or 25, and the value readers accept only the states they list.
 */
class SheetRecordReader extends BaseRecordReader implements Marker
{
 
  private BiffBookReader      workbook;
  private ExternReferenceReader         calcReader;
  private PivotItem           currentItem;
  private PivotNameRecord.Array names;
  private FormulaBase.Field  linkedField;
  private int                 index;
  /**
   * Holds one entry per field below the find count: 1 means readArrayValues reads a byte for that
   * field, 2 means a short, and 0 means the field is skipped.
   */
  private int[]               f1Versions;
  /**
   * Only the first count entries are filled, with indexes of fields that lack the custom-subtotal
   * flag; trackRecord cycles through them by index once f1Counter reaches extraValue.
   */
  private int[]               formulaIndexes;
  private int                 count;
  /**
   * Counts values in states 20 and 21, marks the position among the three range values in state
   * 26, and counts formula records in readNameRecords.
   */
  private int                 step;
  private int                 rootCount;
  private int                 sheetIndex;
  private int                 sizeCount;
  private int                 wordValue;
  /**
   * Starts at -1 so isAtCurrentXf stays false until the header sets this, because f1Counter starts
   * at 0.
   */
  private int                 extraValue = -1;
  private int                 f1Counter;
  /**
   * rowLimit and columnLimit are -1 while no field is open, and step and rootCount never reach -1,
   * so the state-20 completion test in trackRecord cannot match.
   */
  private int                 rowLimit = -1;
  private int                 columnLimit = -1;
  /**
   * Reused for every string value; readString receives this buffer and its result is stored back
   * here.
   */
  private ByteBuilder         nameBuilder = new ByteBuilder();

  // Creates a PC record reader.
  SheetRecordReader(PivotTableReader tableReader, int n) throws Exception
  {
    workbook = tableReader.getSheetReader();
    sheetIndex = n;
    // The header record requires state 22, so it must come before any field record.
    setState((short) 22);
    // readFormulaValue increments this before using it, so the first field gets index 0.
    index = -1;
  }

  // Reads the cache records, from the book's own stream or from the cache's storage stream.
  void read() throws Exception
  {
    StorageFile ne = null;
    // F1 books keep the cache records in the workbook's own record stream.
    if (workbook.isF1File())
    {
      parseStream( workbook);
      return;
    }
    // Any book that is neither F1 nor Excel yields an empty cache.
    if (workbook.isExcelFile() == false)
      return;
    ne = workbook.getRootStorage().openStorage("_SX_DB_CUR", 16);
    CharBuffer sb = new CharBuffer();
    // The stream name is the cache index written as four hexadecimal digits.
    sb.appendHex(sheetIndex, 4);
    SeekableStream stream = null;
    try
    {
      stream = ne.openStream(sb.toString(), 16);
      parseStream(new BiffRecordReader(workbook, stream));
    }
    catch (Exception ex)
    {
      // Any failure while opening or parsing is rethrown as a corrupt-file error; the finally
      // block still releases the stream, then the storage.
      BiffRecordReader.throwCorruptFile(ex);
    }
    finally
    {
      if (stream != null)
        stream.release();
      ne.release();
    }
  }

  private boolean isAtCurrentXf()
  {
    // True once the number of completed fields equals the count stored from the header.
    return (f1Counter == extraValue);
  }

  private void resetIfExhausted()
  {
    // Wraps index so values rotate over the formulaIndexes cells: with count 2, records go to
    // cells [0], [1], then [0] again.
    if (isAtCurrentXf() && (index >= count))
      index = 0;
  }

  private void trackRecord()
  {
    // In that phase, every record selects the next cell from formulaIndexes as currentItem, or
    // null once index passes count. Otherwise the test below decides whether the open field has
    // just finished.
    if (isAtCurrentXf())
      currentItem = (index >= count)
        ? null
        : getCache().getCell(formulaIndexes[index++]);
    else
    {
      boolean b = false;
      switch (getState())
      {
        // A normal field ends when its value counts match the limits read in its field record.
        case 20:
          b = (rootCount == columnLimit) && (step == rowLimit);
          break;
        // An array field ends after its one formula record, whose reader increments step.
        case 23:
          b = (step == 1);
          break;
      }
      if (b)
      {
        rowLimit = -1;
        columnLimit = -1;
        f1Counter++;
        // Entering the rotating phase restarts at the first listed cell.
        if (isAtCurrentXf())
          index = 0;
      }
    }
  }

  // Parses the cache records from the specified stream.
  void parseStream(BiffRecordReader pv) throws Exception
  {
    setStream(pv);
    try
    {
      boolean cont = true;
      // An F1 stream must start with a record of type 2057 before the cache records.
      if (getStream().isF1File())
      {
        getStream().readRecord();
        if (getStream().getRecordType() != 2057)
          BiffRecordReader.throwCorruptFile();
      }
      while (cont)
      {
        getStream().readRecord();
        // Runs before the record is read so the counters reflect the previous records.
        trackRecord();
        switch (getStream().getRecordType())
        {
          case 198:
            readSheetHeader(sheetIndex);
            break;
          case 290:
            readIndexValue();
            break;
          case 199:
            readFormulaValue();
            break;
          case 443:
            skipRecord();
            break;
          case 206:
            readIntegerValues();
            break;
          case 202:
            readBooleanValue();
            break;
          case 203:
            readErrorValue();
            break;
          case 204:
            readOptionalValue();
            break;
          case 200:
            readArrayValues();
            break;
          case 201:
            readNumericValue();
            break;
          // This record ends the loop and stores the header's first value in the cache again.
          case 10:
            cont = false;
            getCache().setRowIndex(wordValue);
            break;
          case 207:
            readBlankValue();
            break;
          case 205:
            readStringValue();
            break;
          case 216:
            readValueType();
            break;
          case 217:
            readIndexArray();
            break;
          case 249:
            readNameRecords();
            break;
          // Any record type not listed here makes the stream invalid.
          default:
            BiffRecordReader.throwCorruptFile();
            break;
        }
      }
      getCache().releaseAllCells();
    }
    catch (Exception ex)
    {
      // Every failure, including corrupt-file errors, leaves as InvalidFileException, and a failed
      // parse skips the release below.
      throw new InvalidFileException(ex);
    }
    // Only Excel streams are released, because an F1 stream is the workbook itself.
    if (getStream().isExcelFile())
      getStream().releaseStream();
  }

  // Reads the cache header record.
  void readSheetHeader(int i) throws InvalidFileException, IOException
  {
    // The first int is kept in wordValue for the end record and for field preallocation.
    getCache().setRowIndex(wordValue = getStream().getInt());
    // The next short must equal the cache index this reader was built for.
    if ((i != getStream().getShort()) || (getState() != 22))
      BiffRecordReader.throwCorruptFile();
    // The low six bits set six independent cache flags.
    i = getStream().readExcelWordOrF1Int();
    getCache().setBorrowable((i & 0x0001) != 0);
    getCache().setBorrowableFinal((i & 0x0002) != 0);
    getCache().setCharAtSupported((i & 0x0004) != 0);
    getCache().setClearOnRow((i & 0x0008) != 0);
    getCache().setCloneable((i & 0x0010) != 0);
    getCache().setCompacted((i & 0x0020) != 0);
    getCache().setEqualsCount(getStream().getShort());
    short size = getStream().getShort();
    getCache().setFindCount(size);
    // The find count sizes the per-field arrays below and decides which fields get state 20.
    sizeCount = size;
    // Sets both the cells to preallocate and the field count at which trackRecord's rotating phase
    // begins.
    extraValue = getStream().getShort();
    getCache().preAllocateCells(extraValue);
    getStream().getShort();
    i = 0;
    // Maps a one-bit code to a type from 0 to 3; any other word leaves type 0.
    switch (getStream().getWord())
    {
      case 0x0001:
        i = 0;
        break;
      case 0x0002:
        i = 1;
        break;
      case 0x0004:
        i = 2;
        break;
      case 0x8000:
        i = 3;
        break;
    }
    getCache().setDataType((short)i);
    // The user name is read with a word length prefix.
    getCache().setUserName(new CharBuffer(getStream().readString(getStream().getWord())));
    f1Versions = new int[size];
    formulaIndexes = new int[size];
  }

  // Reads the extended header record.
  void readIndexValue() throws InvalidFileException, IOException
  {
    // Accepted only before the first field record; the trailing int is read and discarded.
    if (getState() != 22)
      BiffRecordReader.throwCorruptFile();
    getCache().setLastUpdate(getStream().getDouble());
    getStream().getInt();
  }

  // Reads a cache field definition.
  void readFormulaValue() throws InvalidFileException, IOException
  {
    if ((getState() != 22) && (getState() != 20)
      && (getState() != 23))
      BiffRecordReader.throwCorruptFile();
    index++;
    // Flags are read first; of the two values skipped below, each is read just to advance the
    // stream.
    int flags = getStream().readExcelWordOrF1Int();
    short nf = getStream().getShort();
    short pf = getStream().getShort();
    getStream().readExcelShortOrF1Int();
    columnLimit = getStream().readExcelShortOrF1Int();
    getStream().readExcelShortOrF1Int();
    rowLimit = getStream().readExcelShortOrF1Int();
    boolean array = (flags & 0x8000) != 0;
    currentItem = getCache().addCell(array);
    currentItem.setCannotUseCustomSubtotals((flags & 0x0001) != 0);
    currentItem.setFieldUsedMultipleTimes((flags & 0x0002) != 0);
    currentItem.setGeneric((flags & 0x0004) != 0);
    currentItem.setIncrementNotPositive((flags & 0x0008) != 0);
    currentItem.setMustUngroup((flags & 0x0010) != 0);
    currentItem.setEquals((flags & 0x0020) != 0);
    currentItem.setFind((flags & 0x0040) != 0);
    currentItem.setFinishRead((flags & 0x0080) != 0);
    // Bits 0x0100 and 0x0400 are inverted: the property is true when the bit is clear.
    currentItem.setFormatString((flags & 0x0100) == 0);
    currentItem.setWideIndex((flags & 0x0200) != 0);
    currentItem.setBaseItem((flags & 0x0400) == 0);
    currentItem.setBaseRecord((flags & 0x0800) != 0);
    currentItem.setGetClass((flags & 0x1000) != 0);
    currentItem.setName(new CharBuffer(getStream().readString( getStream().getWord())));
    // The array flag gives 23, then must-ungroup gives 25, then a field below the find count gives
    // 20 and any other gives 24. With find count 3, plain fields 0 to 2 get 20 and field 3 gets
    // 24.
    setState((short) (array ? 23 : 
    	currentItem.getMustUngroup() ? 25 :
    		index < getCache().getFindCount() ? 20 : 24));
    // Only fields below the find count get item storage, plus either an index width or a place in
    // formulaIndexes.
    if (index < getCache().getFindCount())
    {
      currentItem.preAllocateItems(rowLimit);
      if (currentItem.getCannotUseCustomSubtotals())
        f1Versions[index] = currentItem.isWideIndex() ? 2 : 1;
      else
        formulaIndexes[count++] = index;
      currentItem.preAllocateCopy(wordValue);
    }
    // A non-array field is linked to the cell at index pf, with nf and columnLimit.
    if (array == false)
    {
      PivotItem item = getCache().getCell(pf);
      currentItem.createDstCopy(nf, item, columnLimit);
    }
    // Resets the per-field counters that trackRecord compares with the new limits.
    step = 0;
    rootCount = 0;
  }

  void skipRecord() throws InvalidFileException, IOException
  {
    // The record's one short is consumed without being stored.
    getStream().getShort();
  }
  
  // Reads a numeric cache value.
  void readNumericValue() throws InvalidFileException, IOException
  {
    double v = getStream().getDouble();
    
    resetIfExhausted();
    // States 20 and 21 count values in step, and state 24 counts them in rootCount. In state 26
    // the double is the initial, final or increment range value in turn, and after the increment
    // the state returns to 20.
    switch (getState())
    {
      case 20:
      case 21:
        currentItem.addDoubleItem(v, isAtCurrentXf());
        step++;
        break;
      case 24:
        currentItem.addDoubleItem(v, isAtCurrentXf());
        rootCount++;
        break;
      case 26:
        switch (step++)
        {
          case 0:
            currentItem.setInitialValue2(v);
            break;
          case 1:
            currentItem.setFinalValue2(v);
            break;
          case 2:
            currentItem.setIncrement2(v);
            setState((short) 20);
            step = 0;
            break;
        }
        break;
      default:
        BiffRecordReader.throwCorruptFile();
        break;
    }
  }
  
  // Reads a date cache value.
  void readIntegerValues() throws InvalidFileException, IOException
  {
    // Fields are read in stream order, but addCompositeItem takes them as m, n, y while the range
    // setters take y, m, n.
    short y = getStream().getShort();
    short m = getStream().getShort();
    int n = getStream().get();
    int h = getStream().get();
    int i = getStream().get();
    int s = getStream().get();
    resetIfExhausted();
    switch (getState())
    {
      case 20:
      case 21:
        currentItem.addCompositeItem(m, n, y, h, i, s, isAtCurrentXf());
        step++;
        break;
      case 24:
        currentItem.addCompositeItem(m, n, y, h, i, s, isAtCurrentXf());
        rootCount++;
        break;
      case 26:
        switch (step++)
        {
          case 0:
            currentItem.setInitialRange(y, m, n, h, i, s);
            break;
          case 1:
            currentItem.setFinalRange(y, m, n, h, i, s);
            break;
          case 2:
            // A date cannot be the increment; that third value must come from a numeric or integer
            // record.
            BiffRecordReader.throwCorruptFile();
            break;
        }
        break;
      default:
        BiffRecordReader.throwCorruptFile();
        break;
    }
  }

  // Reads a string cache value.
  void readStringValue() throws InvalidFileException, IOException
  {
    nameBuilder = (ByteBuilder) getStream().readString(nameBuilder, getStream().getWord());
    
    resetIfExhausted();
    switch (getState())
    {
    	default:
    		BiffRecordReader.throwCorruptFile();
    		break;
      case 20:
      case 21:
        currentItem.addStringKeyedItem(nameBuilder, isAtCurrentXf());
        step++;
        break;
      // When the field has an owner that does not already hold this string, the value is added as
      // a multi item; otherwise, or without an owner, it is added as a string-keyed item.
      case 24:
      {
        PivotItem item = currentItem.getDstOwner();
        if ((item == null) || (item.findItem((Object) nameBuilder) != null))
          currentItem.addStringKeyedItem(nameBuilder, false);
        else
          currentItem.addMultiItem(nameBuilder, null, 0);
        rootCount++;
        break;
      }
      // Must-ungroup fields append the string with position -1.
      case 25:
      {
        currentItem.addStringItemAt(nameBuilder, -1, false);
        rootCount++;
        break;
      }
    }
  }

  // Reads an empty cache value.
  void readBlankValue() throws InvalidFileException, IOException
  {
    resetIfExhausted();
    switch (getState())
    {
      case 20:
      case 21:
        currentItem.addNullItem(isAtCurrentXf());
        step++;
        break;
      case 24:
        currentItem.addNullItem(isAtCurrentXf());
        rootCount++;
        break;
      default:
        BiffRecordReader.throwCorruptFile();
        break;
    }
  }

  // Reads a boolean cache value.
  void readBooleanValue() throws InvalidFileException, IOException
  {
    short value = getStream().getShort();
    
    resetIfExhausted();
    switch (getState())
    {
      case 20:
      case 21:
        currentItem.addBooleanItem(value != 0, isAtCurrentXf());
        step++;
        break;
      case 24:
        currentItem.addBooleanItem(value != 0, isAtCurrentXf());
        rootCount++;
        break;
      default:
        BiffRecordReader.throwCorruptFile();
        break;
    }
  }

  // Reads an error cache value.
  void readErrorValue() throws InvalidFileException, IOException
  {
    short value = getStream().getShort();
    
    resetIfExhausted();
    switch (getState())
    {
      case 20:
      case 21:
        // The error code is stored as an integer item with the second argument true.
        currentItem.addIntegerItem(value, true, isAtCurrentXf());
        step++;
        break;
      case 24:
        currentItem.addIntegerItem(value, true, isAtCurrentXf());
        rootCount++;
        break;
      default:
        BiffRecordReader.throwCorruptFile();
        break;
    }
  }
  
  // Reads an integer as the third range value.
  void readOptionalValue() throws InvalidFileException, IOException
  {
    // Valid only as the third range value; the short becomes the increment, and the state returns
    // to 20.
    if ((getState() != 26) || (step != 2))
      BiffRecordReader.throwCorruptFile();
    currentItem.setIncrement2((double)getStream().getShort());
    setState((short) 20);
    step = 0;
  }

  // Reads the item index of each indexed field.
  void readArrayValues() throws InvalidFileException, IOException
  {
    if ((getState() != 20) && (getState() != 21)
      && (getState() != 23))
      BiffRecordReader.throwCorruptFile();
    setState((short) 21);
    // Reads one index per sized field: with f1Versions {1, 0, 2} it reads a byte for field 0,
    // nothing for field 1, and a short for field 2.
    for (int i = 0, n; i < sizeCount; ++i)
      if (f1Versions[i] > 0)
      {
        n = (f1Versions[i] == 1) ? getStream().get() : getStream().getShort();
        getCache().getCell( i).addToInitialAt(n);
      }
    // Restarts the formulaIndexes rotation for the next row of values.
    index = 0;
  }

  // Reads the grouping range options.
  void readValueType() 
		  throws InvalidFileException, IOException
  {
    if (getState() != 25)
      BiffRecordReader.throwCorruptFile();
    setState((short) 26);
    step = 0;
    // Bits 0 and 1 set the default-initial and default-final flags; bits 2 to 4 give the range
    // type, so 0x0D yields 0x0C >> 2 = 3.
    int itemType = getStream().readExcelWordOrF1Int();
    PivotField5 src = currentItem.getDstCopy2();
    if ((src != null) && (src instanceof SeriesRange))
    {
      SeriesRange scr = (SeriesRange) src;
      scr.setUseDefaultInitialValue((itemType & 0x0001) != 0);
      scr.setUseDefaultFinalValue((itemType & 0x0002) != 0);
      if (scr instanceof IndexedRangeState)
      {
        itemType = (itemType & 0x001C) >> 2;
        ((IndexedRangeState)scr).setRangeType(itemType);
      }
    }
  }
  
  // Reads and saves a cache field group index array.
  void readIndexArray() 
		  throws InvalidFileException, IOException
  {
    if (getState() != 24)
      BiffRecordReader.throwCorruptFile();
    setState((short) 20);
    // Reads one index per base item of the linked group, then returns to state 20.
    int di = currentItem.getDstCopy2().getNumBaseItems();
    int[] items = new int[di];
    for (int i = 0; i < di; ++i)
      items[i] = getStream().readExcelShortOrF1Int();
    ((PivotItemGroup)currentItem.getDstCopy2()).setIndexMap( items);
  }

  // Reads a cache formula record and its names.
  void readNameRecords() 
		  throws Exception
  {
    Formula be = null;
    FormulaBase.Item cb = null;
    short ni = 0;
    PivotNameRecord[] values = null;
    if ((getState() != 22) && (getState() != 23))
      BiffRecordReader.throwCorruptFile();
    // From F1 version 0x700 the formula is taken by index from the calc reader. Earlier versions
    // hold it inline, with its length before the name count.
    if (getStream().getF1Version() >= 0x700)
    {
      be = openStream(0);
      ni = getStream().getShort();
    }
    else
    {
      int formulaLength = getStream().getShort();
      ni = getStream().getShort();
      // the names of the formula are the name records that follow it, in their order
      values = new PivotNameRecord[ni];
      for (int i = 0; i < ni; ++i)
        values[i] = new PivotNameRecord();
      be = readFormulaWithRange(getStream().position(),
        formulaLength, formulaLength, 0, values);
    }
    // In state 22 the formula becomes a cache-level item added after its 240 record. In state 23
    // it becomes a field registered at the end of the cache fields and attached to the current
    // cell.
    names = new PivotNameRecord.Array();
    if (getState() == 22)
      cb = new FormulaBase.Item(be, names);
    else
    {
      linkedField = new FormulaBase.Field((CellContainer)
        currentItem, be, names);
      getCache().putField( linkedField, getCache().getFieldCount());
      ((CellContainer)currentItem).setField( linkedField);
    }
    // Each name is a separate 246 record that must follow at once; inline formulas fill the same
    // PivotNameRecord objects they were parsed with.
    for (int i = 0; i < ni; ++i)
    {
      expectRecord(246);
      readNameList(values != null ? values[i] : new PivotNameRecord());
    }
    if (getState() == 22)
    {
      expectRecord(240);
      DataItem c = readFormula();
      c.setData(cb);
      getCache().addFormula( c);
    }
    // In state 23 this makes step 1, which trackRecord treats as the end of the array field.
    step++;
  }

  final Formula openStream(int n) throws Exception
  {
    // An index of -1 means no formula, and so does a missing calc reader.
    int b = getStream().getInt();
    if (b == -1)
      return null;
    ExternReferenceReader rd = getCalcReader();
    return (rd == null) ? (null) : rd.getFormulaFromIndex(b, n);
  }

  final Formula readFormulaWithRange(int off, int arg,
		  int len, int flags, PivotNameRecord[] names) throws Exception
  {
    if (len > 0)
    {
      // The length must be at least arg and must stay inside the record buffer.
      if ((len < arg) || (off + len > getStream().limit()))
        BiffRecordReader.throwCorruptFile();
      ExternReferenceReader rd = getCalcReader();
      if (rd != null)
      {
        // The names are bound only while this formula is parsed.
        rd.setBoundValues(names);
        Formula formula = rd.readFormula(getStream().recordBuffer,
                              off, arg, len,
                              null, 0, 0, flags);
        rd.setBoundValues(null);
        return formula;
      }
    }
    return null;
  }

  // Gets the calculator reader.
  public final ExternReferenceReader getCalcReader()
  {
    // Refreshes the cached field from the workbook on every call.
    return calcReader = workbook.getCalcReader();
  }

  // Reads a PC name.
  void readNameList(PivotNameRecord pn) 
		  throws Exception
  {
    if ((getState() != 22) && (getState() != 23))
      BiffRecordReader.throwCorruptFile();
    // Bit 0x02 of the flags marks a name error.
    pn.setNameError((getStream().readExcelWordOrF1Int() & 0x02) != 0);
    if (getState() == 23)
    {
      pn.setFieldIndex(getStream().getShort());
      pn.setPaired(false);
      names.add(pn);
    }
    else
    {
      // The name is added before its entries because readNameEntry fills the last added name; the
      // four bytes skipped are not used.
      names.add(pn);
      getStream().skip(4);
      int n = getStream().getWord();
      for (int i = 0; i < n; ++i)
      {
        expectRecord(248);
        readNameEntry();
      }
    }
  }

  // Reads a PC name entry.
  void readNameEntry() 
		  throws Exception
  {
    if (getState() != 22)
      BiffRecordReader.throwCorruptFile();
    // Fills the most recently added name and marks it paired with a field and item.
    PivotNameRecord pn = names.getItem( names.getSize()-1);
    pn.setPaired(true);
    pn.setFieldIndex(getStream().getShort());
    pn.setItemIndex(getStream().readExcelShortOrF1Int());
    getStream().skip(2);
    int flags = getStream().readExcelWordOrF1Int();
    pn.setRelative((flags & 0x0008) != 0);
    pn.setNext((flags & 0x0010) != 0);
  }

  // Releases the reader.
  void releaseReader() throws Exception
  {
    // The workbook's own stream is never released here.
    if (getStream() != workbook)
      getStream().releaseStream();
  }
}
