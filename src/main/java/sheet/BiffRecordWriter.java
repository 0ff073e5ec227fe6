/*
 * Serializes workbook records into a record buffer and writes them to an output stream, splitting
 * records that outgrow the buffer into continuation records of type 60. A caller begins a record
 * with start, appends bytes with the put and write helpers, and finishes with write. write patches
 * the length fields and may rewrite the header into a compact old-record form. It then encrypts or
 * deflates as configured and sends the bytes out. Strings go through prepareString then
 * writeString, and formulas through prepareFormula then writeFormula, because each pair shares
 * pending state. Values that do not fit the target format are clamped and reported through
 * setLostData.
 */
package sheet;

import resource.RecordOutput;

import resource.SeekableBuffer;

import resource.WritableOutput;

import app.binary.ChartData;

import app.binary.CharBuffer;

import app.binary.WriterState;

import app.paint.ByteBuilder;

import app.paint.FontRunList;

import util.MathUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;

public class BiffRecordWriter
  extends RecordWriterBase
  implements RecordOutput
{
  /**
   * Stream offset where the current record began; set by start on seekable output and by
   * forceContinue.
   */
  int recordStartPos;
  /**
   * Limit prepareString applies when the caller gives none.
   */
  int maxStringLen = Short.MAX_VALUE;
  short[] shortBuffer = new short[14];
  /**
   * True only while writeString emits characters, so startContinueRecord knows to repeat the flag
   * byte.
   */
  boolean writingString;
  /**
   * Flag byte of the string being written: 1 for two-byte characters, 0 for one-byte.
   */
  int unicodeFlag;
  /**
   * Buffer position past which write relabels the record as a type 60 continuation; start sets it
   * to the header size plus maxLength.
   */
  int continueLimit;
  /**
   * Nonzero when start put an extra 8-byte wrapper before the header; write then patches its
   * length and pads the body.
   */
  int frtWrapper;
  Deflater deflater;
  byte[] deflateBuffer;
  String openPassword;
  String modifyPassword;
  short encryptionType;
  private final WorkbookSettings settings;
  private final BookViewOptions viewOptions;
  WriterState writerState = new WriterState();
  CharBuffer pendingString;
  /**
   * Length computed by prepareString: characters for Unicode strings, encoded bytes otherwise.
   */
  int stringLength;
  byte[] formulaBytes;
  /**
   * Number of prepared formula bytes writeFormula copies; 0 means nothing is written.
   */
  public int m_nTotalLen;
  int formulaSize;
  FormulaEngine calcEngine;
  FormulaRecordWriter calcWriter;
  /**
   * Set once by setLostData and never cleared by this class.
   */
  private boolean dataLost;
  WritableOutput out;
  
  public BiffRecordWriter(Book book, WritableOutput output, boolean hasOldRecords, DocumentFormat documentFormat, boolean needsSeek, WorkbookSettings workbookSettings, BookViewOptions viewOptions)
    throws Exception
  {
    super(book, hasOldRecords, documentFormat, true);
    this.openPassword = workbookSettings.getDesignProtection().getOpenPassword();
    // If no open password is set but the book is password-protected, a fixed password is used
    // instead.
    if (((this.openPassword == null) || (this.openPassword.length() == 0)) && (book.isPasswordProtected())) {
      this.openPassword = "VelvetSweatshop";
    }
    this.modifyPassword = workbookSettings.getDesignProtection().getModifyPassword();
    this.encryptionType = workbookSettings.getDesignProtection().getDocumentEncryption().getCode();
    // Code 0 selects a default: 1 below BIFF version 8, 2 from version 8 on.
    if (this.encryptionType == 0) {
      this.encryptionType = (getBiffVersion() < 8 ? (short)1 : (short)2);
    }
    // Passwords longer than 15 characters are rejected; null or empty ones pass.
    if (((this.openPassword != null) && (this.openPassword.length() > 15)) || ((this.modifyPassword != null) && (this.modifyPassword.length() > 15))) {
      throwInvalidPassword();
    }
    this.settings = workbookSettings;
    this.viewOptions = viewOptions;
    this.out = output;
    // The reference taken here is given back by releaseStream, or by the failure path below.
    if (output != null) {
      this.out.addRef();
    }
    try
    {
      // When seeking is needed on a stream that cannot seek, writes go through a SeekableBuffer
      // over the output, and the writer drops its own reference to the original.
      if ((!hasOldRecords) && (needsSeek) && (!output.isSeekable()))
      {
        SeekableBuffer seekableBuffer = new SeekableBuffer(output);
        this.out.release();
        this.out = seekableBuffer;
      }
    }
    catch (Exception e)
    {
      // Releases the reference taken above before the exception propagates.
      if (this.out != null) {
        this.out.release();
      }
      throw e;
    }
  }
  
  public BiffRecordWriter(BiffRecordWriter source, WritableOutput output, boolean needsSeek)
    throws Exception
  {
    this(source.getBook(), output, source.hasOldRecords, source.getDocumentFormat(), needsSeek, source.getDocumentSaveOptions(), source.getDocumentSaveCallback());
    // An encrypting source's cipher is cloned and reset, so the new writer starts from a fresh
    // cipher state without advancing the source's.
    if (source.encrypting)
    {
      this.cipher = ((BiffCipher)source.cipher.clone());
      this.cipher.reset();
      this.encrypting = true;
    }
  }
  
  public int getPosition()
    throws IOException
  {
    return (int)this.out.getPosition();
  }
  
  public void seek(int offset)
    throws IOException
  {
    this.out.seek(offset);
    position(0);
  }
  
  public void dumpToStream()
    throws IOException
  {
    // Writes the raw buffer up to the current position with no header patching, then flushes the
    // stream.
    this.out.write(this.recordBuffer, 0, position());
    this.out.flush();
  }
  
  public void writeRow(int row)
    throws Exception
  {
    // From F1 version 1793 on, rows are 4-byte ints. Before that they are shorts clamped to
    // maxRow, and only values other than 1073741823 count as lost data.
    if (getF1Version() >= 1793)
    {
      putInt(row);
    }
    else
    {
      if (row > maxRow)
      {
        if (row != 1073741823) {
          setLostData();
        }
        row = maxRow;
      }
      putShort((short)row);
    }
  }
  
  public void writeCol(int col, boolean isEnd)
    throws Exception
  {
    // Follows the same version split as writeRow, but new-format columns are still shorts, cut by
    // the cast without clamping.
    if (getF1Version() >= 1793)
    {
      putShort((short)col);
    }
    else
    {
      if (col > maxColumn)
      {
        if (col != Short.MAX_VALUE) {
          setLostData();
        }
        col = maxColumn;
      }
      // With the flag set, a column at maxColumn, including one just clamped there, is written as
      // maxColumn + 1.
      if ((col == maxColumn) && (isEnd)) {
        col++;
      }
      putShort((short)col);
    }
  }
  
  public void writeCol(int col)
    throws Exception
  {
    writeCol(col, false);
  }
  
  public void writeExcelShortOrF1IntWithMinMaxValues(int value)
    throws Exception
  {
    if (isExcelFile())
    {
      // Excel files get a short, with Integer.MAX_VALUE and MIN_VALUE mapped to the short
      // extremes; other values are cut by the cast, so 70000 becomes 4464.
      putShort(value == Integer.MAX_VALUE ? Short.MAX_VALUE : value == Integer.MIN_VALUE ? Short.MIN_VALUE : (short)value);
    }
    else
    {
      putInt(value);
    }
  }
  
  public void writeExcelShortOrF1Int(int value)
    throws Exception
  {
    if (isExcelFile()) {
      // Excel files get the low 16 bits, other formats all 32.
      putShort((short)value);
    } else {
      putInt(value);
    }
  }
  
  public void writeExcelByteOrF1Int(int value)
    throws Exception
  {
    if (isExcelFile()) {
      // Excel files get the low 8 bits, other formats all 32.
      putByte((byte)value);
    } else {
      putInt(value);
    }
  }
  
  public void writeOldCol(int col)
    throws Exception
  {
    if (getF1Version() >= 1793)
    {
      putShort((short)col);
    }
    else
    {
      // The old format stores a single byte, so the value is clamped to maxColumn and then cut to
      // its low 8 bits.
      if (col > maxColumn)
      {
        if (col != Short.MAX_VALUE) {
          setLostData();
        }
        col = maxColumn;
      }
      put((byte)col);
    }
  }
  
  public void startContinueRecord()
    throws Exception
  {
    // The current record is flushed before the continuation is started, so put can keep writing
    // once the buffer reaches recordEnd.
    write();
    start(60);
    // A string split across records repeats its character-width flag in the CONTINUE record
    if ((getBiffVersion() >= 8) && (this.writingString)) {
      this.recordBuffer[(this.position++)] = ((byte)this.unicodeFlag);
    }
  }
  
  public void forceContinue()
    throws Exception
  {
    // Only Excel version 8 or later splits early; otherwise nothing happens and put splits later,
    // when recordEnd is actually reached.
    if (getExcelVersion() >= 8)
    {
      startContinueRecord();
      // start does not set recordStartPos for type 60, so it is set here, at the stream offset
      // where the continuation begins.
      this.recordStartPos = getPosition();
    }
  }
  
  public void start(int type)
    throws Exception
  {
    // The large maxLength puts continueLimit out of reach, so write never relabels the record
    // because of its length.
    start(type, 0, 1073741823);
  }
  
  public void start(int type, int frtWrapper)
    throws Exception
  {
    start(type, frtWrapper, 1073741823);
  }
  
  public void start(int type, int frtWrapper, int maxLength)
    throws Exception
  {
    // Continuation records leave recordStartPos at the record they extend.
    if ((this.out.isSeekable()) && (type != 60)) {
      this.recordStartPos = getPosition();
    }
    this.frtWrapper = frtWrapper;
    this.position = 0;
    if (frtWrapper > 0)
    {
      // The wrapper is two 4-byte headers of type 2129 with zero lengths; write reads this layout
      // back to size the header and patch the lengths.
      writeShortAt((short)2129, this.position);
      writeShortAt((short)0, this.position + 2);
      writeShortAt((short)2129, this.position + 4);
      writeShortAt((short)0, this.position + 6);
      this.position += 8;
    }
    writeShortAt((short)type, this.position);
    // The length stays 0 until write patches it once the body is complete.
    writeShortAt((short)0, this.position + 2);
    this.position += 4;
    // Types with bit 0x800, except 2057, repeat the type right after the header.
    if (((type & 0x800) != 0) && (type != 2057))
    {
      writeShortAt((short)type, this.position);
      this.position += 2;
    }
    // continueLimit counts maxLength from the end of the header.
    this.continueLimit = (this.position + maxLength);
  }
  
  public void clearPrepareString()
  {
    this.pendingString = null;
  }
  
  /**
   * Works out how many characters or bytes the string will take, and keeps the string until
   * writeString(). Longer strings are cut to maxLength and marked as data lost.
   */
  public int prepareString(CharBuffer text, int maxLength)
    throws Exception
  {
    this.pendingString = text;
    if (this.unicodeStrings)
    {
      // Unicode strings are measured in characters, not bytes.
      this.stringLength = text.m_nLength;
      if (this.recordEnd - this.position < 7) {
        forceContinue();
      }
    }
    else
    {
      this.stringLength = this.textConverter.fromUnicode(this.tempBuffer, text, 0, text.m_nLength);
      // A negative result means tempBuffer is too small. A call with null gives the size needed,
      // the buffer is grown, and the string is encoded again.
      if (this.stringLength < 0)
      {
        ensureTempBuffer(this.textConverter.fromUnicode(null, text, 0, text.m_nLength));
        this.stringLength = this.textConverter.fromUnicode(this.tempBuffer, text, 0, text.m_nLength);
      }
    }
    // Truncation applies to either count, so a 40000-character string under the default limit
    // keeps 32767.
    if (this.stringLength > maxLength)
    {
      this.stringLength = maxLength;
      setLostData();
    }
    return this.stringLength;
  }
  
  public int prepareString(CharBuffer text)
    throws Exception
  {
    return prepareString(text, this.maxStringLen);
  }
  
  public int prepareString(String text, int maxLength)
    throws Exception
  {
    this.m_cb.init(text);
    return prepareString(this.m_cb, maxLength);
  }
  
  public int prepareString(String text)
    throws Exception
  {
    this.m_cb.init(text);
    return prepareString(this.m_cb);
  }
  
  public void writeString()
    throws Exception
  {
    // Must follow prepareString, which sets pendingString and stringLength; a null pendingString
    // throws NullPointerException here.
    if (this.unicodeStrings)
    {
      if (this.recordEnd - this.position < 5) {
        forceContinue();
      }
      boolean wideChars = this.pendingString.usesHiByte();
      FontRunList fontRuns = ByteBuilder.getTextRuns(this.pendingString);
      this.unicodeFlag = (wideChars ? 1 : 0);
      // Flag byte: bit 0 for two-byte characters, bit 3 when font runs follow; with runs, their
      // count follows as a short.
      put((byte)(this.unicodeFlag | (fontRuns != null ? 8 : 0)));
      int i = 0;
      if (fontRuns != null) {
        putShort((short)(i = fontRuns.getNumFonts()));
      }
      // The flag is on only while characters are written, so a split inside the characters repeats
      // the flag byte and a split in the run list does not.
      this.writingString = true;
      if (wideChars)
      {
        for (int j = 0; j < this.stringLength; j++)
        {
          // A continuation is forced before any two-byte character that would not fit whole.
          if (this.recordEnd - this.position < 2) {
            forceContinue();
          }
          putShort((short)this.pendingString.m_chars[j]);
        }
      }
      else
      {
        for (int j = 0; j < this.stringLength; j++) {
          // One-byte characters keep only their low byte, and put handles any split.
          put((byte)this.pendingString.m_chars[j]);
        }
      }
      this.writingString = false;
      if (fontRuns != null) {
        for (int j = 0; j < i; j++)
        {
          // Each run takes 4 bytes: its start position and its font index.
          if (this.recordEnd - this.position < 4) {
            forceContinue();
          }
          putShort((short)fontRuns.getFontPos(j));
          putShort((short)fontRuns.getFont(j).getLegacyNewIndex());
        }
      }
    }
    else
    {
      // Writes the bytes prepareString encoded into tempBuffer.
      put(this.tempBuffer, 0, this.stringLength);
    }
    // Clearing pendingString means each prepared string can be written only once.
    this.pendingString = null;
    return;
  }
  
  public void writeString(CharBuffer text)
    throws Exception
  {
    int i = prepareString(text);
    // The length prefix is a short for Unicode strings and a byte otherwise, and the byte form
    // keeps only the low 8 bits of the length.
    if (this.unicodeStrings) {
      putShort((short)i);
    } else {
      put((byte)i);
    }
    writeString();
  }
  
  public void writeString(String text)
    throws Exception
  {
    this.m_cb.init(text);
    writeString(this.m_cb);
  }
  
  public void writeByteBuffer(ByteBuffer buffer, int length)
    throws Exception
  {
    // Copies in chunks that fit before recordEnd and starts a continuation between chunks; a
    // length of 0 copies an empty chunk and returns.
    int i = 0;
    for (;;)
    {
      int j = length - i;
      if (j > this.recordEnd - this.position) {
        j = this.recordEnd - this.position;
      }
      buffer.get(this.recordBuffer, this.position, j);
      this.position += j;
      if ((i += j) == length) {
        return;
      }
      startContinueRecord();
    }
  }
  
  public void put(byte b)
    throws Exception
  {
    // Single values go through scratch so they share the splitting logic of put(byte[], int, int).
    this.scratch[0] = b;
    put(this.scratch, 0, 1);
  }
  
  public void putByte(byte b)
    throws Exception
  {
    put(b);
  }
  
  public void putShort(short value)
    throws Exception
  {
    // Little-endian, low byte first: 0x1234 is written as 0x34 then 0x12.
    this.scratch[0] = ((byte)value);
    this.scratch[1] = ((byte)(value >> 8));
    put(this.scratch, 0, 2);
  }
  
  public void putInt(int value)
    throws Exception
  {
    this.scratch[0] = ((byte)value);
    this.scratch[1] = ((byte)(value >> 8));
    this.scratch[2] = ((byte)(value >> 16));
    this.scratch[3] = ((byte)(value >> 24));
    put(this.scratch, 0, 4);
  }
  
  public void putLong(long value)
    throws Exception
  {
    this.scratch[0] = ((byte)(int)value);
    this.scratch[1] = ((byte)(int)(value >> 8));
    this.scratch[2] = ((byte)(int)(value >> 16));
    this.scratch[3] = ((byte)(int)(value >> 24));
    this.scratch[4] = ((byte)(int)(value >> 32));
    this.scratch[5] = ((byte)(int)(value >> 40));
    this.scratch[6] = ((byte)(int)(value >> 48));
    this.scratch[7] = ((byte)(int)(value >> 56));
    put(this.scratch, 0, 8);
  }
  
  public void putFloat(float value)
    throws Exception
  {
    // Floats are widened and stored as 8-byte doubles.
    putDouble(value);
  }
  
  public void putDouble(double value)
    throws Exception
  {
    MathUtil.doubleToBytes(value, this.scratch, 0);
    put(this.scratch, 0, 8);
  }
  
  public void putString(String text)
    throws Exception
  {
    writeString(text);
  }
  
  public final void write()
    throws Exception
  {
    write(false);
  }
  
  /**
   * Patches the length fields and writes the buffered record. fullHeader keeps the full header
   * even in the old format.
   */
  public void write(boolean fullHeader)
    throws Exception
  {
    if (this.position > 0)
    {
      // i is the buffer offset where output starts, k the record type, m the length stored at
      // offset 2, and j the header size.
      int i = 0;
      int k = getShort(0) & 0xFFFF;
      int m = this.position - 4;
      int j = 4;
      // Record types with bit 0x800 carry an extended header
      if ((k & 0x800) != 0)
      {
        // Type 2048 gets a 6-byte header, and other flagged types except 2057 an 8-byte one, with
        // k read again from offset 4.
        if (k == 2048) {
          j = 6;
        } else if (k != 2057) {
          k = getInt(4);
          j = 8;
        }
      }
      int n = this.position - j;
      // Wrapped records get their inner length patched and are zero-padded to a body of at least 8
      // bytes, so a 5-byte body gains 3 zeros and m grows by 3.
      if (this.frtWrapper > 0)
      {
        writeShortAt((short)(n - 4), j + 2);
        while (n < 8)
        {
          this.recordBuffer[(this.position++)] = 0;
          n++;
          m++;
        }
      }
      writeShortAt((short)m, 2);
      // Past continueLimit the header at offset i becomes a type 60 header with length n, and
      // output starts at i, so the bytes before i are not written.
      if (this.position > this.continueLimit)
      {
        i = j - 4;
        writeShortAt((short)60, i);
        writeShortAt((short)n, i + 2);
      }
      if ((this.hasOldRecords) && (!fullHeader))
      {
        // Wrapped records, and types not found in m_oldRecords, return here without being written.
        if (this.frtWrapper > 0) {
          return;
        }
        // The old format replaces the header by the record's index in m_oldRecords
        int i1;
        for (i1 = 0; (i1 < this.m_oldRecords.length) && (this.m_oldRecords[i1] != k); i1++) {}
        if (i1 >= this.m_oldRecords.length) {
          return;
        }
        // A fixed length in m_oldLengths needs only the index byte. Bodies under 255 bytes add a
        // length byte, and longer ones, such as 300 bytes, add an 0xFF marker and a short length.
        if (this.m_oldLengths[i1] >= 0)
        {
          i = j - 1;
          this.recordBuffer[i] = ((byte)i1);
        }
        else if (n < 255)
        {
          i = j - 2;
          this.recordBuffer[i] = ((byte)i1);
          this.recordBuffer[(i + 1)] = ((byte)n);
        }
        else
        {
          i = j - 4;
          this.recordBuffer[i] = ((byte)i1);
          this.recordBuffer[(i + 1)] = -1;
          writeShortAt((short)n, i + 2);
        }
      }
      else if (this.encrypting)
      {
        // Encryption covers the bytes after the 4-byte header at i. Types 47, 225 and 2057 only
        // advance the cipher by their length and are written unencrypted.
        this.cipher.nextRecord(getPosition(), this.position - i - 4);
        switch (k)
        {
        case 47: 
        case 225: 
        case 2057: 
          this.cipher.cycle(this.position - i - 4);
          break;
        default: 
          this.cipher.encrypt(this.recordBuffer, i + 4, this.position);
        }
      }
      if (this.deflater != null)
      {
        // Output is compressed through deflateBuffer in pieces until the deflater needs more
        // input.
        this.deflater.setInput(this.recordBuffer, i, this.position - i);
        while (!this.deflater.needsInput())
        {
          int deflated = this.deflater.deflate(this.deflateBuffer);
          if (deflated > 0) {
            this.out.write(this.deflateBuffer, 0, deflated);
          }
        }
      }
      else
      {
        this.out.write(this.recordBuffer, i, this.position - i);
      }
      // Resetting position empties the buffer for the next start.
      this.position = 0;
      return;
    }
  }
  
  public void put(byte[] bytes)
    throws Exception
  {
    put(bytes, 0, bytes.length);
  }
  
  public void putShorts(short[] values, int offset, int count)
    throws Exception
  {
    for (int i = 0; i < count; i++) {
      putShort(values[offset + i]);
    }
  }
  
  public void put(byte[] bytes, int offset, int length)
    throws Exception
  {
    int j = 0;
    for (;;)
    {
      // Copies up to recordEnd, starts a continuation and carries on: 10 bytes with 4 left copies
      // 4, continues, then copies 6.
      int i = length - j;
      if (i > this.recordEnd - this.position) {
        i = this.recordEnd - this.position;
      }
      System.arraycopy(bytes, offset, this.recordBuffer, this.position, i);
      offset += i;
      this.position += i;
      if ((j += i) == length) {
        return;
      }
      startContinueRecord();
    }
  }
  
  public void putZeros(int count)
    throws Exception
  {
    // Zeros are written in 8-byte chunks from scratch; a count of 0 or less writes nothing.
    ChartData.memzero(this.scratch, 0, 8);
    while (count > 8)
    {
      put(this.scratch, 0, 8);
      count -= 8;
    }
    if (count > 0) {
      put(this.scratch, 0, count);
    }
  }
  
  public void writeFormula()
    throws Exception
  {
    if (this.m_nTotalLen > 0) {
      put(this.formulaBytes, 0, this.m_nTotalLen);
    }
  }
  
  public int prepareFormula(Formula formula, int row, int col, int flags)
    throws Exception
  {
    // Both sizes are reset, so a null formula leaves writeFormula with nothing to write.
    this.m_nTotalLen = 0;
    this.formulaSize = 0;
    if (formula != null)
    {
      FormulaRecordWriter formulaWriter = getCalcWriter();
      // The format is passed as a one-bit mask shifted by its code, so code 3 gives 8; a result of
      // 2 marks lost data.
      if (formulaWriter.prepareFormula(formula, row, col, flags, 1 << getDocumentFormat().getCode()) == 2) {
        setLostData();
      }
      this.formulaBytes = formulaWriter.getPostfix();
      this.formulaSize = formulaWriter.getPostfixSize();
      this.m_nTotalLen = formulaWriter.getTotalSize();
    }
    // Returns the postfix size, while writeFormula copies m_nTotalLen bytes.
    return this.formulaSize;
  }
  
  final FormulaEngine getCalcEngine()
  {
    // Falls back to the engine in the workbook cache when none is set, without storing it.
    return this.calcEngine == null ? this.workbook.m_cache.getCalcEngine() : this.calcEngine;
  }
  
  public final FormulaRecordWriter getCalcWriter()
  {
    // The writer is created on first use and then cached in calcWriter.
    return this.calcWriter == null ? (this.calcWriter = getCalcEngine().getWriter(this.workbook, getCalcEngineFileType(), getDocumentRole() == ViewMode.VIEW)) : this.calcWriter;
  }
  
  /**
   * Writes a little-endian short at a fixed offset without moving position or checking recordEnd.
   */
  void writeShortAt(short value, int offset)
  {
    this.recordBuffer[offset] = ((byte)value);
    this.recordBuffer[(offset + 1)] = ((byte)(value >>> 8));
  }
  
  public final void setLostData()
    throws Exception
  {
    // Only the first call initializes the view options; later calls do nothing.
    if (!this.dataLost)
    {
      this.dataLost = true;
      if (this.viewOptions != null) {
        this.viewOptions.initialize();
      }
    }
  }
  
  public final boolean lostData()
  {
    return this.dataLost;
  }
  
  public void releaseStream()
    throws Exception
  {
    // A second call does nothing, because out is already null.
    if (this.out == null) {
      return;
    }
    this.out.release();
    this.out = null;
  }
  
  public WorkbookSettings getDocumentSaveOptions()
  {
    return this.settings;
  }
  
  public BookViewOptions getDocumentSaveCallback()
  {
    return this.viewOptions;
  }
}
