/*
 * Converts formulas between the TokenBuilder's token form and a binary postfix byte form, and
 * reads and writes the link tables those formulas point into. While a file is read, record
 * callbacks (readSupBook, both readExternSheet forms, readExternName and the shared-name readers)
 * fill per-file arrays that map the file's own indexes to entries in the FormulaBuilder's shared
 * tables. readFormula then decodes each postfix stream through those arrays. For writing,
 * setIndexesForWriting marks the table entries that formulas use and gives them compact new
 * indexes; prepareFormula serializes tokens into the inherited byte buffer, and the write methods
 * emit records only for entries whose new index is defined. The file type given to the constructor
 * picks the function-name locale, the address limits and which reference layout is decoded.
 */
package formula;

import sheet.BiffBookReader;
import sheet.BiffBookWriter;
import sheet.Book;
import sheet.ExternalName;
import sheet.FormulaRecordWriter;
import sheet.SharedFormula;
import sheet.DefinedName;
import sheet.ExternReferenceReader;
import sheet.Formula;
import sheet.Worksheet;
import app.binary.CellMatrix;
import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.CollationKey;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.InvalidFileException;
import app.binary.ItemArray;
import app.binary.FormatGroup;
import app.paint.ByteBuilder;

import com.selnotia.ss.CalcFieldValue;

import java.io.File;
import java.io.IOException;

/**
 * The instance carries state from one call to the next (current SupBook, current extern context,
 * the byte buffer and its position), so reads must follow the file's record order and one formula
 * must finish before the next starts.
 */
class FormulaBookWriter
extends FormulaWriterBase
implements ExternReferenceReader, FormulaRecordWriter
{
  FormulaBookWriter(FormulaBuilder fbuilder, Book book, short i, boolean bIgnoreArchive)
  {
    formulaBuilder = fbuilder;
    TokenBuilder tbuilder = fbuilder._getFormulaBuilder();
    tokenBuilder = tbuilder;
    // The UI locale is the default for the function table; the switch below replaces it for file
    // types 1 to 3, so their function names are looked up the same whatever the UI locale is.
    int lcid = fbuilder.m_group.getUILocale();
    FunctionTable functions;
    switch(i)
    {
      case 1:
        lcid = 0x40000CE0;
        break;
      case 2:
        lcid = 0x40001940;
        break;
      case 3:
        lcid = 0x40001D40;
    }
    functions = FunctionTable.getFuncLists(fbuilder.m_group, lcid);
    functionTable = functions;
    workbook = book;
    fileType = i;
    int group = i;
    // The non-short-circuit | always runs the assignment inside the brackets, so type 3 sets both
    // nativeFormat and extendedRefs, types 2 and 5 set only extendedRefs, and types 1 and 4 set
    // neither.
    extendedRefs = group == 2 | group == 5 | (nativeFormat = group == 3);
    newFormat = legacyFormat = extendedRefs;
    writeAreaRefs = nativeFormat;
    ignoreArchive = bIgnoreArchive;
    scratchValue = new CellValue();
    // These widest limits stay in force for any type the switch below does not list.
    maxRow = 0x3fffffff;
    maxCol = 0x7fff;
    minRowOffset = 0;
    minColOffset = 0;
    switch(i)
    {
      case 1:
      case 4:
        // Example: type 1 caps rows at 16383 and columns at 255, with relative offsets reaching
        // down to -8192 rows and -128 columns.
        maxRow = 0x3fff;
        maxCol = 255;
        minRowOffset = -8192;
        minColOffset = -128;
        break;
      case 2:
      case 5:
        maxRow = 65535;
        maxCol = 255;
        minRowOffset = -32768;
        minColOffset = -128;
    }
    // errorValue is static, so every constructed writer resets the one shared error cell.
    // emptyToken wraps it, and prepareFormula writes it in place of a formula whose tokens match
    // the write-delete flags.
    FormulaBookWriter.errorValue = new CellValue();
    FormulaBookWriter.errorValue.setError((short)7);
    emptyToken = new EmptyToken(FormulaBookWriter.errorValue, 0);
  }

  public final int getAttributes()
  {
    return 0;
  }

  /**
   * Returns an entry that readFormulas filled, indexed in file order. Bit 32768 (0x8000) is the
   * same flag that makes readFormula wrap aggregates, so both paths produce the same wrapped form.
   */
  public Formula getFormulaFromIndex(int i, int attributes)
  {
    CompiledFormula f = m_formulas[i];
    if((attributes & 32768) != 0)
      f = tokenBuilder.wrapAggregatesIn(f);
    return f;
  }

  /**
   * When this is set, every name token decoded by readFormula becomes a BoundValueToken that takes
   * boundValues at the name's zero-based index, in place of a defined-name lookup.
   */
  private CalcFieldValue[] boundValues;
  public void setBoundValues(CalcFieldValue[] values)
  {
    boundValues = values;
  }

  /**
   * The buffer itself is returned. The postfix fills bytes 0 to getPostfixSize(), and any extra
   * token data follows it up to getTotalSize(). After readFormula, the buffer is the caller's
   * input array.
   */
  public byte[] getPostfix()
  {
    return buffer;
  }

  /**
   * Length of the postfix written by prepareFormula; during readFormula it holds the offset where
   * the postfix ends in the input.
   */
  int postfixEnd;
  public int getPostfixSize()
  {
    return postfixEnd;
  }

  int totalSize;
  public int getTotalSize()
  {
    return totalSize;
  }

  public boolean hadUnsupportedFeature()
  {
    return unsupportedFeature;
  }

  /**
   * Copying is not supported by this container; both copy entry points throw.
   */
  public CopyableContainer newInstance(CopyInfo info)
  {
    throw new UnsupportedOperationException();
  }

  public void copy(CopySource from, CopyInfo info)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Rewrites the buffer from offset 0 with the formula's tokens. The result is 0 if no token's
   * write flags intersect where, 1 if some do, and 2 if a token's write-delete flags also
   * intersect. In that last case everything written so far is discarded and emptyToken is written
   * instead. The loop then follows emptyToken's own chain, so the remaining original tokens are
   * not visited.
   */
  public int prepareFormula(Formula f, int row, int col, int nDefault, int where)
  {
    int ret = 0;
    baseRow = row;
    baseCol = col;
    flags = nDefault;
    // The buffer is created on first use and kept across calls. ensureCapacity below reserves 256
    // free bytes before each token writes.
    if(buffer == null)
      buffer = new byte[1024];
    if(extraBytes != null)
      extraBytes.size = 0;
    CompiledFormula formula = (CompiledFormula)f;
    pos = 0;
    if(formula.isAlwaysCalc())
      if(!nativeFormat)
      {
        // the volatile attribute token and its unused word
        putWord(281);
        putWord(0);
      }
    FormulaToken token = formula.m_firstToken;
    do
    {
      // A token's write flags are tested first; its delete flags matter only when the write flags
      // matched too.
      if((where & token.getWriteFlags()) != 0)
      {
        if((where & token.getWriteDeleteFlags()) != 0)
        {
          token = emptyToken;
          pos = 0;
          if(extraBytes != null)
            extraBytes.size = 0;
          ret = 2;
        } else
        {
          ret = 1;
        }
      }
      ensureCapacity(256);
      token.write(this);
      // The following token, which is null after the last one, is passed on before this token's
      // closing parentheses are written.
      prepareForToken(token.m_next);
      for(int parens = token.getParens(); parens > 0; parens--)
        putByte(21);
      token = token.m_next;
    } while(token != null);

    // Bytes that tokens gathered in extraBytes go after the postfix, so they count toward
    // totalSize but not postfixEnd. Readers find them at the postfix end; readArrayValues reads
    // array constants from there.
    totalSize = postfixEnd = pos;
    if(extraBytes != null && extraBytes.size > 0)
    {
      int len = extraBytes.size;
      ensureCapacity(len);
      putBytes(extraBytes.data, len);
      totalSize += len;
    }
    return ret;
  }

  /**
   * Builds the ExternName for the SupBook most recently set up by readSupBook or the old-format
   * readExternSheet. For an add-in book, the string is resolved to an AddinFunction; the function
   * table's canonical name is used when one is found, and the raw string otherwise.
   */
  public void readExternName(java.lang.String str, boolean builtIn, int index)
  {
    ExternName name = new ExternName(formulaBuilder);
    name.builtIn = builtIn;
    if(currentSupBook.addIn)
    {
      AddinFunction f = AddinFunction.findAddin(functionTable, str, formulaBuilder.m_group);
      name.function = f;
      name.name = f != null ? functionTable.getName(f) : str;
    } else
    {
      name.name = str;
    }
    name.nameIndex = index;
    // In the extended layout, the name joins the per-file SupBook's list, which case 57 of
    // readFormula indexes. Its legacy new index is its position in the shared SupBook that
    // readSupBook stored in lastSupBook.
    if(extendedRefs)
    {
      currentSupBook.externNames.add(name);
      name.setLegacyNewIndex(lastSupBook.externNames.makeNewIndex(name));
    } else
    {
      // In the old layout, the shared index goes into the slot that m_nExtNames counts last after
      // newExtName. Token 35 later reads it back at the name's zero-based position.
      currentExternalName.newExtName();
      currentExternalName.m_extNameIndex[currentExternalName.m_nExtNames - 1] = (short)currentSupBook.externNames.makeNewIndex(name);
    }
  }

  FormulaBuilder formulaBuilder;
  TokenBuilder tokenBuilder;
  FunctionTable functionTable;
  public CompiledFormula m_formulas[];
  CellValue scratchValue;
  /**
   * The per-file SupBook being filled; lastSupBook is the matching entry in the builder's
   * supBookTable.
   */
  SupBook currentSupBook;
  SupBook lastSupBook;
  /**
   * Per-file SupBooks in file order; readExternSheet looks them up by the file's SupBook index.
   */
  ItemArray supBooks;
  /**
   * Extended-layout sheet references, placed at the file's own reference index; each one carries
   * its index in the builder's externSheetTable.
   */
  ItemArray externSheets;
  /**
   * Old-layout extern entries of the current sheet. Formulas address them 1-based, and the list is
   * cleared when the sheet changes.
   */
  ItemArray externalNames;
  Worksheet sheet;
  ExternSheet currentExternSheet;
  ExternalName currentExternalName;
  /**
   * The four shared lists map per-file positions to entries of the builder's shared tables;
   * sharedRefs is what token 2464 indexes.
   */
  ItemArray sharedFields;
  ItemArray sharedGroupings;
  ItemArray sharedVNames;
  ItemArray sharedRefs;
  /**
   * Number of formulas renumbered for writing by setIndexesForWriting, and the count written by
   * writeFormulas.
   */
  int formulaIndexCount;
  /**
   * Running total of old-layout extern entries; writeExternSheets writes it as its count record.
   */
  int externSheetCount;
  /**
   * Offset just past the formula's data, the bound used by readArrayValues.
   */
  int dataEnd;
  byte formulaBuffer[];
  FormulaToken emptyToken;
  /**
   * Decodes one postfix stream into a CompiledFormula. pos walks the bytes from nPostfixStart to
   * postfixEnd, and array constants are taken from the data after the postfix, up to dataEnd.
   * Attribute bit 0x4000 marks an array formula, 0x8000 wraps aggregates, and a clear 0x2000 bit
   * sets the third readRef argument for 3-D references. Any token that cannot be resolved ends
   * decoding with a formula that holds just an error-8 constant.
   */
  public Formula readFormula(byte data[], int nPostfixStart, int nPostfixLength, int nDataLength, Worksheet sheetarg, int row, int col, int attributes)
  {
    FormulaBuilder builder = formulaBuilder;
    TokenBuilder tokenBuilder = this.tokenBuilder;
    buffer = data;
    pos = nPostfixStart;
    postfixEnd = nPostfixStart + nPostfixLength;
    dataEnd = nPostfixStart + nDataLength;
    baseRow = row;
    baseCol = col;
    flags = attributes;
    // dataStart moves forward past each array constant, so a second array in the same formula
    // reads the block that follows the first.
    int dataStart = postfixEnd;
    boolean array = (attributes & 0x4000) != 0;
    int arrayRow0 = 0;
    int arrayCol0 = 0;
    int arrayRow1 = 0;
    int arrayCol1 = 0;
    // A leading byte 1 introduces the array's range. The formula then counts as an array formula
    // even without attribute bit 0x4000.
    if(peekByte(0) == 1)
    {
      skipBytes(1);
      array = true;
      skipBytes(readRef(0, true, false));
      arrayRow0 = refRow1;
      arrayCol0 = refCol1;
      arrayRow1 = refRow2;
      arrayCol1 = refCol2;
    }
    tokenBuilder.startTokens(array);
    currentExternalName = null;
    // Tokens 26 and 27 set and clear this extern context; it applies to the name tokens that come
    // after them.
    currentExternSheet = null;
    main_loop:
    while(pos < postfixEnd)
    {
      short token;
      // type is the base token used by the switch; token keeps its operand-class bits and is what
      // gets passed to the builder.
      short type = baseToken(token = readToken());
      switch(type)
      {
      case 21: // '\025'
        tokenBuilder.incParens();
        continue;

      case 22: // '\026'
        tokenBuilder.appendRawToken((short)22, getAttributes(), 1);
        continue;

      case 23: // '\027'
        readText(scratchValue.makeEmptyText(16), false);
        tokenBuilder.putTokenValue(scratchValue, getAttributes());
        continue;

      case 25: // '\031'
        {
          // The attribute token is a flag byte and a data word. Flag 0x10 is checked first, so
          // 0x18 still gives a function pair.
          int attrFlags = readByte();
          int attrData = readWord();
          if((attrFlags & 0x10) != 0)
          {
            tokenBuilder.appendFuncPair(1, getAttributes());
            continue;
          }
          // A non-zero flag without bit 8 may end a block (2) or open one (4); other such flags
          // are ignored. A zero flag, or one with bit 8, pushes a marker.
          if(attrFlags != 0 && (attrFlags & 8) == 0)
          {
            if((attrFlags & 2) != 0)
            {
              tokenBuilder.pushEnd();
              continue;
            }
            if((attrFlags & 4) != 0)
            {
              tokenBuilder.pushBlock();
              // The skipped words are the block's jump table. Example: attrData 3 skips (3 + 1) *
              // 2 = 8 bytes.
              skipBytes((attrData + 1) * 2);
            }
            continue;
          }
          tokenBuilder.pushMarker();
          continue;
        }

      case 26: // '\032'
        {
          // The sheet id at offset 6 selects both the old extern entry and a sheet range that
          // begins and ends on that same entry; the token itself takes 10 bytes.
          int id = peekShort(6);
          currentExternalName = getOldExternSheet(id);
          currentExternSheet = getExternSheetRef(id, id, id);
          skipBytes(10);
          continue;
        }

      case 27: // '\033'
        currentExternalName = null;
        currentExternSheet = null;
        skipBytes(4);
        continue;

      case 28: // '\034'
        // scratchValue is reused for every constant token that is decoded.
        scratchValue.setExcelError(readByte());
        tokenBuilder.putTokenValue(scratchValue, getAttributes());
        continue;

      case 29: // '\035'
        scratchValue.setValue(readByte() != 0);
        tokenBuilder.putTokenValue(scratchValue, getAttributes());
        continue;

      case 30: // '\036'
        scratchValue.setValue(readWord());
        tokenBuilder.putTokenValue(scratchValue, getAttributes());
        continue;

      case 31: // '\037'
        scratchValue.setValue(readDouble());
        tokenBuilder.putTokenValue(scratchValue, getAttributes());
        continue;

      case 32: // ' '
        {
          // The 7 bytes are the token's own payload; the values come from the data area.
          skipBytes(7);
          CellMatrix matrix = new CellMatrix();
          dataStart = readArrayValues(dataStart, matrix);
          tokenBuilder.appendNameRef(matrix, false, token, getAttributes());
          continue;
        }

      case 33: // '!'
        tokenBuilder.appendFunc((int)readFuncIndex(), token, getAttributes());
        continue;

      case 34: // '"'
        {
          int count = readByte();
          int func = readWord();
          // For a function index that getFunc does not know, a placeholder AddinFunction named
          // "#FUNC!" is constructed before the call is appended.
          if(AddinFunction.getFunc(func) == null)
            new AddinFunction("#FUNC!", -1, true, func, 0, 30, (short)-1);
          tokenBuilder.appendFuncCall(func, count, token, getAttributes());
          continue;
        }

      case 35: // '#'
        {
          NameRefToken nameToken = null;
          // The stored name index is 1-based; id is zero-based.
          int id = peekWord(0) - 1;
          if(!extendedRefs)
          {
            skipBytes(14);
            if(currentExternSheet != null)
            {
              // An index outside the current entry's m_extNameIndex array restarts the token
              // builder and makes the whole formula an error-8 constant.
              if(!isExternNameIndex(currentExternalName, id))
              {
                tokenBuilder.startTokens(array);
                scratchValue.setError((short)8);
                tokenBuilder.putTokenValue(scratchValue, 0);
                break main_loop;
              }
              nameToken = new NameRefToken(currentExternSheet, null, currentExternSheet.supBook.getExternName(currentExternalName.m_extNameIndex[id]), (short)57, getAttributes());
              nameToken.setOperandType((short)(token & 0x60));
            }
          } else
          {
            skipBytes(4);
          }
          // The token is chosen in this order: bound values if they are set, then the extern name
          // resolved above, then the workbook's defined name at id.
          tokenBuilder.appendToken(boundValues != null ? new BoundValueToken(boundValues[id], token, getAttributes()) : nameToken != null ? nameToken : new NameToken(workbook.makeDefinedName(id), token, getAttributes()), 1);
          continue;
        }

      case 36: // '$'
        skipBytes(readRef(0, false, type == 44));
        tokenBuilder.appendLiteral(refRow1, refCol1, rowRelative1, colRelative1, token, getAttributes());
        continue;

      case 37: // '%'
        skipBytes(readRef(0, true, type == 45));
        tokenBuilder.appendArea(refRow1, refCol1, refRow2, refCol2, rowRelative1, colRelative1, rowRelative2, colRelative2, token, getAttributes());
        continue;

      case 38: // '&'
      case 39: // '\''
      case 40: // '('
      case 41: // ')'
        skipBytes(tokenSize(type));
        continue;

      case 42: // '*'
      case 43: // '+'
      case 60: // '<'
      case 61: // '='
        // In the old layout these error references have fixed sizes: type 42 takes 3 bytes, 43
        // takes 6, 60 takes 17 and 61 takes 20. Example: type 60 skips 17. Each one becomes an
        // error-4 constant.
        skipBytes(extendedRefs ? tokenSize(type) : type != 42 ? type != 43 ? type != 60 ? 20 : 17 : 6 : 3);
        scratchValue.setError((short)4);
        tokenBuilder.putTokenValue(scratchValue, getAttributes());
        continue;

      case 44: // ','
        {
          // Subtracting 8 turns these token codes into the plain reference codes while the class
          // bits are kept. Example: 0x4C becomes 0x44, the form case 36 hands to the builder.
          short relToken = (short)(token - 8);
          skipBytes(readRef(0, false, type == 44));
          tokenBuilder.appendLiteral(refRow1, refCol1, rowRelative1, colRelative1, relToken, getAttributes());
          continue;
        }

      case 45: // '-'
        {
          short relToken = (short)(token - 8);
          skipBytes(readRef(0, true, type == 45));
          tokenBuilder.appendArea(refRow1, refCol1, refRow2, refCol2, rowRelative1, colRelative1, rowRelative2, colRelative2, relToken, getAttributes());
          continue;
        }

      case 46: // '.'
      case 47: // '/'
        skipBytes(tokenSize(type));
        continue;

      case 57: // '9'
        {
          // The sheet id sits at offset 0 in both layouts; it is signed, and a value of 0 or less
          // means this workbook in the old layout.
          int sheetId = peekShort(0);
          int id;
          ExternSheet tab;
          if(!extendedRefs)
          {
            // Old layout: the 1-based name index is at offset 10 and the token takes 24 bytes. A
            // positive sheet id resolves the name through that extern entry's index array,
            // covering sheet range -2..-2 of its SupBook.
            id = peekWord(10) - 1;
            skipBytes(24);
            if(sheetId > 0)
            {
              ExternalName en = getOldExternSheet(sheetId);
              if(!isExternNameIndex(en, id))
              {
                tokenBuilder.startTokens(array);
                scratchValue.setError((short)8);
                tokenBuilder.putTokenValue(scratchValue, 0);
                break main_loop;
              }
              SupBook sb = builder.getSupBook(en.m_nSupBook);
              id = en.m_extNameIndex[id];
              tab = builder.addExternSheet(sb, -2, -2);
            } else
            {
              tab = getExternSheetRef(-1, -2, -2);
            }
          } else
          {
            // Extended layout: the 1-based name index is at offset 2 and the token takes 6 bytes.
            // For another book, the per-file name index is translated to the shared name's index
            // through the per-file SupBook.
            id = peekWord(2) - 1;
            skipBytes(6);
            ExternSheet found = (ExternSheet)externSheets.getObject(sheetId);
            if(found.supBook.book != workbook)
              id = found.supBook.getExternName(id).getLegacyNewIndex();
            tab = builder.getExternSheet(found.getLegacyNewIndex());
          }
          DefinedName definedName = null;
          ExternName externname = null;
          // Names in this workbook become defined-name references; names in other books become
          // extern-name references.
          if(tab.supBook.book == workbook)
            definedName = workbook.makeDefinedName(id);
          else
            externname = tab.supBook.getExternName(id);
          tokenBuilder.appendToken(new NameRefToken(tab, definedName, externname, token, getAttributes()), 1);
          continue;
        }

      case 58: // ':'
      case 59: // ';'
        {
          boolean bIsRange = type == 59;
          int sheetId = peekShort(0);
          int skipOffset = 2;
          int refOffset = 2;
          ExternSheet externSheet;
          if(!extendedRefs)
          {
            // Old layout: the first and last sheets are at offsets 10 and 12, and the reference
            // data starts at 14.
            externSheet = getExternSheetRef((short)sheetId, peekShort(10), peekShort(12));
            refOffset = 14;
            skipOffset = 14;
          } else
          {
            ExternSheet found;
            // If the file's reference index is unknown, the reference falls back to the first
            // sheet of this workbook's own SupBook.
            if(externSheets != null && (found = (ExternSheet)externSheets.getObject(sheetId)) != null)
              externSheet = builder.getExternSheet(found.getLegacyNewIndex());
            else
              externSheet = builder.addExternSheet(builder.addSupBook(workbook, false, null, workbook), 0, 0);
          }
          skipBytes(skipOffset + readRef(refOffset, bIsRange, (attributes & 0x2000) == 0));
          if(bIsRange)
            tokenBuilder.appendExternArea(externSheet, refRow1, refCol1, refRow2, refCol2, rowRelative1, colRelative1, rowRelative2, colRelative2, token, getAttributes());
          else
            tokenBuilder.appendExternRef(externSheet, refRow1, refCol1, rowRelative1, colRelative1, token, getAttributes());
          continue;
        }

      case 2176: 
        tokenBuilder.appendNumOperand(readOperand(), getAttributes());
        continue;

      case 2464: 
        {
          int func = readWord();
          NamedRef nameref = null;
          // An index outside sharedRefs gives a null reference, not an exception.
          if(func >= 0 && func < sharedRefs.getSize())
            nameref = (NamedRef)sharedRefs.getObject(func);
          tokenBuilder.appendOp(nameref, token, getAttributes());
          continue;
        }

      case 2688: 
        readWord();
        continue;

      default:
        {
          // Any other code must match a registered operator in the linked list of operator tokens;
          // an unknown code makes the formula an error-8 constant.
          OperatorToken op = OperatorToken.first;
          while(op != null && op.m_eOpToken != token)
            op = op.next;
          if(op == null)
          {
            tokenBuilder.startTokens(array);
            scratchValue.setError((short)8);
            tokenBuilder.putTokenValue(scratchValue, 0);
            break main_loop;
          }
          tokenBuilder.appendToken(op, getAttributes());
          continue;
        }
      }
    }
    if((attributes & 0x8000) != 0)
      tokenBuilder.wrapAggregates();
    CompiledFormula f = (CompiledFormula)tokenBuilder.finishTokens();
    if(array)
      f.setArrayRange(builder, arrayRow0, arrayCol0, arrayRow1, arrayCol1);
    // An always-calculated formula makes the builder invalidate the workbook's recalculation.
    if(f.isAlwaysCalc())
      builder.invalidateRecalc(workbook);
    return f;
  }

  // Reads an array constant from the data that follows the postfix and returns the position after it.
  int readArrayValues(int where, CellMatrix mx)
  {
    // pos is saved and restored, so postfix decoding picks up where it stopped while `where` moves
    // through the data area.
    int old = pos;
    pos = where;
    int numCols = readByte() + 1;
    int numRows = readWord() + 1;
    // The extended layout stores counts minus one. The old layout stores them raw, and a column
    // byte of 0 means 256. Example: extended byte 2 and word 1 give 3 columns and 2 rows.
    if(!extendedRefs)
    {
      numCols--;
      if(numCols == 0)
        numCols = 256;
      numRows--;
    }
    if(numRows <= 0 || numCols <= 0 || pos + numCols * numRows > dataEnd)
      throw new Error();
    mx.setSize(numRows, numCols);
    for(int row = 0; row < numRows; row++)
    {
      CellValue rw[] = mx.getRow(row);
      for(int col = 0; col < numCols; col++)
      {
        CellValue value = rw[col];
        // Each value starts with a type byte: 1 is a double, 2 is text, and 4 (boolean) and 16
        // (error) are a byte padded with 7 more. Any other type throws.
        switch((short)readByte())
        {
        case 2: // '\002'
          readText(value.makeEmptyText(0), true);
          break;

        case 4: // '\004'
          value.setValue(readByte() != 0);
          pos += 7;
          break;

        case 1: // '\001'
          value.setValue(readDouble());
          break;

        case 16: // '\020'
          value.setExcelError(readByte());
          pos += 7;
          break;

        default:
          throw new Error();
        }
      }

    }

    where = pos;
    if(where > dataEnd)
      throw new Error();
    pos = old;
    return where;
  }

  /**
   * Callers pass the 1-based index stored in formulas and records.
   */
  ExternalName getOldExternSheet(int i)
  {
    return (ExternalName)externalNames.getObject(i - 1);
  }

  private static boolean isExternNameIndex(ExternalName name, int id)
  {
    return name != null && name.m_extNameIndex != null && id >= 0 && id < name.m_extNameIndex.length;
  }

  /**
   * A negative i picks this workbook's SupBook with sheets j1..j2 as given. Otherwise the SupBook
   * and first sheet come from entry i, the last sheet comes from entry j2, and the j1 argument is
   * replaced. The pair is ordered before the lookup. Example: entries with sheets 5 and 2 give
   * range 2..5.
   */
  ExternSheet getExternSheetRef(int i, int j1, int j2)
  {
    SupBook b;
    if(i < 0)
    {
      b = formulaBuilder.addSupBook(workbook, false, null, workbook);
    } else
    {
      ExternalName name1 = getOldExternSheet(i);
      b = formulaBuilder.getSupBook(name1.m_nSupBook);
      j1 = name1.m_nSupSheet;
      ExternalName name2 = getOldExternSheet(j2);
      j2 = name2.m_nSupSheet;
    }
    if(j1 > j2)
    {
      int tmp = j1;
      j1 = j2;
      j2 = tmp;
    }
    return formulaBuilder.addExternSheet(b, j1, j2);
  }

  /**
   * The sheet is found by the name recorded in the old extern entry, not by position.
   */
  public Worksheet getSheetFromOldIndex(int eurrefIndex)
  {
    ExternalName name = getOldExternSheet(eurrefIndex);
    return workbook.findSheet(name.m_sheetName);
  }

  /**
   * The record holds a count, then for each formula its postfix length, total size and bytes, the
   * layout writeFormulas produces. Every formula is decoded with no sheet, base cell 0,0 and
   * attributes 0. The shared buffer only ever grows.
   */
  public void readFormulas(BiffBookReader oldReader)
    throws java.lang.Exception
  {
    int count = oldReader.getInt();
    if(count > 0)
    {
      formulaBuffer = new byte[0x180];
      m_formulas = new CompiledFormula[count];
      for(int i = 0; i < count; i++)
      {
        int nPostfix = oldReader.getWord();
        int nSize = oldReader.getWord();
        if(nSize > formulaBuffer.length)
          formulaBuffer = new byte[nSize];
        oldReader.get(formulaBuffer, 0, nSize);
        m_formulas[i] = (CompiledFormula)readFormula(formulaBuffer, 0, nPostfix, nSize, null, 0, 0, 0);
      }

    }
  }

  /**
   * count is the file's total number of references; the array is resized to it on each call and
   * this entry is stored at moderefIndex. Sheet indexes that are not negative are translated
   * through the per-file SupBook's sheet names into the shared book's numbering, but only when
   * that book lists sheet names.
   */
  public void readExternSheet(int count, int moderefIndex, int supBookIndex, int firstSheetIndex, int lastSheetIndex)
  {
    if(externSheets == null)
      externSheets = new ItemArray(externSheetClass != null ? externSheetClass : (externSheetClass = loadClass("formula.ExternSheet")));
    externSheets.setSize(count, true);
    SupBook supBook = (SupBook)supBooks.getObject(supBookIndex);
    if(supBook.sheetNames.getSize() > 0)
    {
      if(firstSheetIndex >= 0)
      {
        TextValue text = supBook.getSheetName(firstSheetIndex);
        firstSheetIndex = text.getLegacyNewIndex();
      }
      if(lastSheetIndex >= 0)
      {
        TextValue text = supBook.getSheetName(lastSheetIndex);
        lastSheetIndex = text.getLegacyNewIndex();
      }
    }
    ExternSheet sheet = new ExternSheet(supBook, firstSheetIndex, lastSheetIndex);
    externSheets.setObject(moderefIndex, sheet);
    // The legacy new index points at the equivalent entry in the builder's externSheetTable, which
    // is built over the shared SupBook.
    sheet.setLegacyNewIndex(formulaBuilder.externSheetTable.makeNewIndex(
        new ExternSheet(formulaBuilder.getSupBook(supBook.getLegacyNewIndex()), firstSheetIndex, lastSheetIndex)));
  }

  /**
   * Old layout: entries belong to one sheet, so the list restarts when a different sheet arrives.
   * Types 4 and 2 mean this workbook, 58 means an add-in, and any other type names a book. An
   * empty book name also means this workbook.
   */
  public void readExternSheet(Worksheet worksheet3, int localSheetNum, ExternalName externalName)
  {
    if(externalNames == null)
      externalNames = new ItemArray(oldExternSheetClass != null ? oldExternSheetClass : (oldExternSheetClass = loadClass("sheet.ExternalName")));
    if(sheet != worksheet3)
      externalNames.clear();
    sheet = worksheet3;
    currentExternalName = externalName;
    // Negative local sheet numbers are stored as -2.
    if(localSheetNum < 0)
      localSheetNum = -2;
    if(externalName.m_eType == 4 || externalName.m_eType == 2)
    {
      currentSupBook = formulaBuilder.addSupBook(workbook, false, null, workbook);
      externalName.m_nSupBook = currentSupBook.getLegacyNewIndex();
      externalName.m_nSupSheet = localSheetNum;
    } else
    if(externalName.m_eType == 58)
    {
      currentSupBook = formulaBuilder.addSupBook(null, true, null, workbook);
      externalName.m_nSupBook = currentSupBook.getLegacyNewIndex();
      externalName.m_nSupSheet = localSheetNum;
    } else
    {
      Book book = workbook;
      if(externalName.m_bookName.length() == 0 || (book = formulaBuilder.findBook(externalName.m_bookName)) != null)
        book.findSheet(externalName.m_sheetName);
      currentSupBook = formulaBuilder.addSupBook(book, false, externalName.m_bookName, workbook);
      externalName.m_nSupBook = currentSupBook.getLegacyNewIndex();
      // For another book, the sheet number becomes the position of its name in that SupBook; for
      // this workbook, the local number is kept.
      localSheetNum = book != workbook ? currentSupBook.addSheetName(externalName.m_sheetName) : localSheetNum;
      externalName.m_nSupSheet = localSheetNum;
    }
    externalNames.add(externalName);
  }

  /**
   * Each shared name is keyed by a collation key in the workbook group and stored through the
   * builder's table. The per-file list keeps file order, so later records can refer to entries by
   * position.
   */
  public void readSharedField(java.lang.String m)
  {
    if(sharedFields == null)
      sharedFields = new ItemArray(sharedNameClass != null ? sharedNameClass : (sharedNameClass = loadClass("formula.SharedName")));
    SharedName sn = new SharedName(new CollationKey(formulaBuilder.m_group, m));
    sharedFields.add(formulaBuilder.sharedFieldTable.makeNew(sn));
    formulaBuilder.invalidateSharedFields();
  }

  public void readSharedGrouping(java.lang.String m)
  {
    if(sharedGroupings == null)
      sharedGroupings = new ItemArray(sharedNameClass != null ? sharedNameClass : (sharedNameClass = loadClass("formula.SharedName")));
    SharedName sn = new SharedName(new CollationKey(formulaBuilder.m_group, m));
    sharedGroupings.add(formulaBuilder.sharedGroupingTable.makeNew(sn));
    formulaBuilder.invalidateSharedGroupings();
  }

  public void readSharedVName(java.lang.String m)
  {
    if(sharedVNames == null)
      sharedVNames = new ItemArray(sharedNameClass != null ? sharedNameClass : (sharedNameClass = loadClass("formula.SharedName")));
    SharedName sn = new SharedName(new CollationKey(formulaBuilder.m_group, m));
    sharedVNames.add(formulaBuilder.sharedVNameTable.makeNew(sn));
    formulaBuilder.invalidateSharedVirtualNames();
  }

  /**
   * Groupings and virtual names must already be read, since these indexes point into their
   * per-file lists; a negative index leaves that part null.
   */
  public void readSharedVRef(int groupingIndex, int nameIndex)
  {
    if(sharedRefs == null)
      sharedRefs = new ItemArray(sharedRefClass != null ? sharedRefClass : (sharedRefClass = loadClass("formula.NamedRef")));
    SharedName grouping = groupingIndex >= 0 ? ((SharedName)sharedGroupings.getObject(groupingIndex)) : null;
    SharedName name = nameIndex >= 0 ? ((SharedName)sharedVNames.getObject(nameIndex)) : null;
    NamedRef namedRef = new NamedRef(grouping, name, formulaBuilder);
    sharedRefs.add(formulaBuilder.sharedVRefTable.makeNew(namedRef));
  }

  /**
   * The sheet names first number themselves by position. The SupBook is then merged into the
   * builder's table. If the table hands back a different, existing book, each sheet name is
   * renumbered to that book's index for the same text.
   */
  public void readSupBook(boolean useThis, boolean eurDllreference, java.lang.String str, java.lang.String externSheetNames[])
  {
    if(supBooks == null)
      supBooks = new ItemArray(supBookClass != null ? supBookClass : (supBookClass = loadClass("formula.SupBook")));
    SupBook supBook = new SupBook(formulaBuilder);
    supBook.addIn = eurDllreference;
    supBook.setName(str);
    if(!eurDllreference)
      supBook.book = useThis ? workbook : formulaBuilder.findBook(str);
    int count = externSheetNames == null ? 0 : externSheetNames.length;
    for(int i = 0; i < count; i++)
    {
      TextValue t = new TextValue(formulaBuilder, externSheetNames[i]);
      supBook.sheetNames.add(t);
      t.setLegacyNewIndex(i);
    }

    int newIndex = formulaBuilder.supBookTable.makeNewIndex(supBook);
    supBook.setLegacyNewIndex(newIndex);
    lastSupBook = formulaBuilder.getSupBook(newIndex);
    lastSupBook.resolveBook(workbook);
    if(lastSupBook != supBook)
    {
      for(int i = 0; i < count; i++)
      {
        TextValue t = supBook.getSheetName(i);
        t.setLegacyNewIndex(lastSupBook.findSheetIndex(t.text));
      }

    }
    // currentSupBook stays the per-file object, so readExternName adds names to it.
    supBooks.add(currentSupBook = supBook);
    formulaBuilder.invalidateSupBooks();
  }

  /**
   * Old-layout reference number of a sheet: one more than the legacy index of its name in its
   * book's SupBook, as assigned by setIndexesForWriting.
   */
  public int getExternSheetIndex(Worksheet worksheet5)
  {
    int n = worksheet5.getSheetNumber();
    SupBook supBook = formulaBuilder.supBookOf(worksheet5.m_book);
    int index = 1 + supBook.getSheetName(n).getLegacyNewIndex();
    return index;
  }

  /**
   * Rebuilds every new index from use. All marks are cleared, the workbook's formulas are visited
   * to mark what they reference, and used entries are then numbered. prepareLinks selects the
   * extended numbering; otherwise the old single running count is built, optionally limited to one
   * sheet.
   */
  public void setIndexesForWriting(Worksheet worksheet8, boolean prepareLinks)
  {
    boolean writeSelf = false;
    FormulaBuilder builder = formulaBuilder;
    // For old-layout globals, any sheet-level defined name makes every sheet of this workbook
    // referenceable, so a self extern sheet is added for each.
    if(!prepareLinks && worksheet8 == null)
    {
      int cn = workbook.getDefinedNameCount();
      while(cn-- > 0) 
        if(workbook.getDefinedName(cn).m_sheet != null)
        {
          writeSelf = true;
          for(int esrIndex = 0; esrIndex < workbook.getSheetCount(); esrIndex++)
            builder.addBookExternSheet(workbook, esrIndex, esrIndex, workbook);

        }
    }
    // BIFF8 writes a sheet's built-in name as 3-D areas of its sheet (BiffBookWriter.writeDefinedNames)
    Formula sheetAreas[] = new Formula[prepareLinks ? workbook.getDefinedNameCount() : 0];
    for(int cn = 0; cn < sheetAreas.length; cn++)
    {
      DefinedName dn = workbook.getDefinedName(cn);
      try
      {
        if(dn.isBuiltIn() && dn.m_sheet != null && dn.m_formula != null)
          sheetAreas[cn] = dn.getSheetAreas(true);
      }
      catch(app.binary.LocalizedException _ex) { } // it fails again where the NAME record is written
    }
    builder.checkEverything();
    builder.selfReferenced = false;
    builder.formulaTable.markAllUnused();
    builder.supBookTable.setNewIndexToUnused();
    builder.externSheetTable.setNewIndexToUnused();
    builder.sharedFieldTable.setNewIndexToUnused();
    builder.sharedGroupingTable.setNewIndexToUnused();
    builder.sharedVNameTable.setNewIndexToUnused();
    builder.sharedVRefTable.setNewIndexToUnused();
    try
    {
      workbook.visitAllFormulas(true, true, worksheet8, prepareLinks, false, false, (short)1);
    }
    catch(java.lang.InterruptedException _ex) { }
    for(int cn = 0; cn < sheetAreas.length; cn++)
      if(sheetAreas[cn] != null)
        sheetAreas[cn].setUsed();
    if(writeSelf)
    {
      for(int esrIndex = 0; esrIndex < workbook.getSheetCount(); esrIndex++)
        builder.findExternSheet(builder.supBookOf(workbook), esrIndex, esrIndex).setUsedIndexFlag();

    }
    int cs;
    // Extended numbering: each used extern sheet marks its SupBook. Extern names of used books are
    // numbered from 0, and the formula, SupBook and extern-sheet tables are renumbered densely.
    if(prepareLinks)
    {
      cs = builder.getExternSheetCount();
      while(cs-- > 0) 
      {
        ExternSheet esrOld = builder.getExternSheet(cs);
        if(esrOld.isUsedIndexFlag())
          esrOld.supBook.setUsedIndexFlag();
      }
      int cb = builder.getSupBookCount();
      while(cb-- > 0) 
      {
        SupBook book = builder.getSupBook(cb);
        if(book.isUsedIndexFlag())
        {
          book.externNames.setNewUsedIndexes(0);
          // the SUPBOOK record lists all the sheet names, in their order
          book.sheetNames.setNewIndexToIdentity();
        }
      }
      formulaIndexCount = builder.formulaTable.renumberIndices();
      builder.supBookTable.setNewUsedIndexes(0);
      builder.externSheetTable.setNewUsedIndexes(0);
    } else
    {
      // Old numbering: a self reference takes number 0, then each used SupBook and each used sheet
      // name takes the next number in book order. Example: self reference, book A used with sheet
      // s0 used, book B unused with s0 used gives A=1, A.s0=2, B.s0=3 and a count of 4.
      externSheetCount = builder.selfReferenced ? 1 : 0;
      for(int cb = 0; cb < formulaBuilder.getSupBookCount(); cb++)
      {
        SupBook book = formulaBuilder.getSupBook(cb);
        if(book.isUsedIndexFlag())
          book.setLegacyNewIndex(externSheetCount++);
        for(cs = 0; cs < book.getSheetNameCount(); cs++)
        {
          TextValue t = book.getSheetName(cs);
          if(t.isUsedIndexFlag())
            t.setLegacyNewIndex(externSheetCount++);
        }

        book.externNames.setNewUsedIndexes(0);
      }

    }
    // Shared-table entries still in use are flagged as an unsupported feature when the format is
    // not native or archive data is ignored.
    unsupportedFeature |= builder.sharedFieldTable.setNewUsedIndexes(0) > 0 && (ignoreArchive || !nativeFormat);
    unsupportedFeature |= builder.sharedGroupingTable.setNewUsedIndexes(0) > 0 && (ignoreArchive || !nativeFormat);
    unsupportedFeature |= builder.sharedVNameTable.setNewUsedIndexes(0) > 0 && (ignoreArchive || !nativeFormat);
    unsupportedFeature |= builder.sharedVRefTable.setNewUsedIndexes(0) > 0 && (ignoreArchive || !nativeFormat);
  }

  public void prepareAllTablesForWrite()
  {
    setIndexesForWriting(null, true);
  }

  public void startSheet(Worksheet worksheet)
  {
  }

  /**
   * Old layout. The indexes are rebuilt first, and entries are then written in exactly the order
   * setIndexesForWriting numbered them: self, then each SupBook followed by its sheet names and
   * extern names. Readers number entries by position, so this order must not change.
   */
  public void writeExternSheets(Worksheet filterSheet, BiffBookWriter writer)
    throws java.lang.Exception
  {
    setIndexesForWriting(filterSheet, false);
    if(externSheetCount > 0)
    {
      CharBuffer b = new CharBuffer();
      FormatGroup fg = workbook.getGroup().getStringParser();
      writer.start(22);
      writer.putShort((short)externSheetCount);
      writer.write();
      if(formulaBuilder.selfReferenced)
      {
        writer.start(23);
        writer.put((byte)1);
        writer.put((byte)4);
        writer.write();
      }
      for(int i = 0; i < formulaBuilder.getSupBookCount(); i++)
      {
        b.clear();
        SupBook book = formulaBuilder.getSupBook(i);
        boolean external = book.book != workbook;
        boolean writeExternal = book.isLegacyNewIndexDefined();
        if(writeExternal)
          writer.start(23);
        if(book.addIn)
        {
          if(writeExternal)
          {
            writer.put((byte)1);
            writer.put((byte)58);
            writer.write();
          }
        } else
        if(external)
        {
          // Encode the path: \001 drive or UNC prefix, \002 root, \003 directory separator, \004 parent directory
          fg.init(book.getName());
          // posSheetName tracks the spot after the last path prefix or separator, where '[' goes
          // around the file name. Example: "C:\dir\Book.xls" becomes \001 C dir \003 [Book.xls].
          int posSheetName = 0;
          char ch = fg.getNextCharWithoutAdvance();
          if((ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z') && fg.getCharFromOffset(1) == ':')
          {
            b.append('\001');
            b.append(java.lang.Character.toUpperCase(ch));
            fg.m_nNext += 2;
            if(fg.getNextCharWithoutAdvance() == '\\')
              fg.advance();
            posSheetName = b.m_nLength;
          } else
          if(isPathSeparator(ch))
          {
            if(isPathSeparator(fg.getCharFromOffset(1)))
            {
              b.append('\001');
              b.append('@');
              fg.m_nNext += 2;
            } else
            {
              b.append('\002');
              fg.advance();
            }
            posSheetName = b.m_nLength;
          }
          char ch1;
          while((ch1 = fg.getNextChar()) != 0) 
            if(isPathSeparator(ch1))
            {
              b.append('\003');
              posSheetName = b.m_nLength;
            } else
            if(ch1 == '.' && fg.getNextCharWithoutAdvance() == '.' && isPathSeparator(fg.getCharFromOffset(1)))
            {
              b.append('\004');
              fg.m_nNext += 2;
              posSheetName = b.m_nLength;
            } else
            if(ch1 == '.' && isPathSeparator(fg.getNextCharWithoutAdvance()))
              fg.advance();
            else
              b.append(ch1);
          b.insert('[', posSheetName);
          b.append(']');
          if(writeExternal)
          {
            writer.put((byte)(1 + writer.prepareString(b, 254)));
            writer.put((byte)1);
            writer.writeString();
            writer.write();
          }
        } else
        if(writeExternal)
        {
          writer.put((byte)1);
          writer.put((byte)4);
          writer.write();
        }
        int startLen = b.m_nLength;
        for(int j = 0; j < book.getSheetNameCount(); j++)
        {
          TextValue text = book.getSheetName(j);
          if(text.isLegacyNewIndexDefined())
          {
            writer.start(23);
            // Each sheet entry reuses b, so for an external book it is the bracketed book path
            // followed by the sheet name; b is cut back to the path afterwards. The filtered sheet
            // of this workbook is written as a fixed short.
            if(external || filterSheet == null || j != filterSheet.getSheetNumber())
            {
              b.append(text.text);
              writer.put((byte)(writer.prepareString(b, 254) + (external ? 1 : 0)));
              writer.put((byte)(external ? 1 : 3));
              writer.writeString();
              b.m_nLength = startLen;
            } else
            {
              writer.putShort((short)513);
            }
            writer.write();
          }
        }

        for(int j = 0; j < book.getExternNameCount(); j++)
        {
          ExternName name = book.getExternName(j);
          if(name.isLegacyNewIndexDefined())
          {
            writer.start(35);
            writer.putShort((short)(name.builtIn ? 1 : 0));
            writer.putShort((short)(name.nameIndex + 1));
            writer.putShort((short)0);
            writer.put((byte)writer.prepareString(name.name, 255));
            writer.writeString();
            // An empty definition is written as a two-byte formula: error token 28 with code 23.
            int sz = writer.prepareFormula(name.definition, 0, 0, 0);
            if(sz > 0)
            {
              writer.putShort((short)sz);
              writer.writeFormula();
            } else
            {
              writer.putShort((short)2);
              writer.put((byte)28);
              writer.put((byte)23);
            }
            writer.write();
          }
        }

      }

      workbook.getGroup().release(fg);
    }
  }

  /**
   * Writes the count, then for each formula with a defined index its postfix length, total length
   * and bytes. The formulas are taken in hash-bucket order, the layout that readFormulas reads
   * back.
   */
  public void writeFormulas(BiffBookWriter writer)
    throws java.lang.Exception
  {
    if(formulaIndexCount > 0)
    {
      writer.start(63475);
      writer.putInt(formulaIndexCount);
      int inUseLists = formulaBuilder.formulaTable.capacity;
      CompiledFormula lists[] = formulaBuilder.formulaTable.buckets;
      for(int i = 0; i < inUseLists; i++)
      {
        for(CompiledFormula f = lists[i]; f != null; f = f.m_next)
        {
          if(f.isLegacyNewIndexDefined())
          {
            writer.putShort((short)writer.prepareFormula(f, 0, 0, 0));
            writer.putShort((short)writer.m_nTotalLen);
            writer.writeFormula();
          }
        }

      }

      writer.write();
    }
  }

  /**
   * Extended layout. Each SupBook with a defined index gets one record with its kind, or with its
   * path and sheet names, followed by its extern names. A single record then lists every defined
   * extern sheet.
   */
  public void writeSupBooks(BiffBookWriter writer)
    throws java.lang.Exception
  {
    FormatGroup fg = workbook.getGroup().getStringParser();
    FormulaBuilder formulabuilder = formulaBuilder;
    for(int i = 0; i < formulabuilder.getSupBookCount(); i++)
    {
      SupBook book = formulabuilder.getSupBook(i);
      if(book.isLegacyNewIndexDefined())
      {
        postfixEnd = 0;
        writer.start(430);
        if(book.book == workbook)
        {
          writer.putShort((short)workbook.getSheetCount());
          writer.put((byte)1);
          writer.put((byte)4);
        } else
        if(book.addIn)
        {
          writer.putShort((short)1);
          writer.put((byte)1);
          writer.put((byte)58);
        } else
        {
          ByteBuilder builder = new ByteBuilder();
          // Encode the path: \001 drive or UNC prefix, \002 root, \003 directory separator, \004 parent directory
          fg.init(book.getName());
          // This encoding starts with \001. A separator at position 0 becomes \002, a doubled
          // separator becomes \001 @, and other separators become \003. "..\" at the start or
          // after a separator or colon becomes \004. A drive letter becomes \001 plus the letter
          // in upper case. Example: "..\Book.xls" encodes as \001 \004 Book.xls.
          builder.init('\001');
          while(!fg.atEnd()) 
          {
            char ch = fg.getNextCharWithoutAdvance();
            if(isPathSeparator(ch))
            {
              if(fg.getCharFromOffset(1) == ch)
              {
                builder.append('\001');
                builder.append('@');
                fg.advance();
              } else
              if(fg.m_nNext == 0)
                builder.append('\002');
              else
                builder.append('\003');
              fg.advance();
            } else
            if(ch == '.' && (fg.m_nNext == 0 || isPathSeparator(fg.getCharFromOffset(-1)) || fg.getCharFromOffset(-1) == ':') && fg.getCharFromOffset(1) == '.' && isPathSeparator(fg.getCharFromOffset(2)))
            {
              builder.append('\004');
              fg.m_nNext += 3;
            } else
            if((ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z') && fg.getCharFromOffset(1) == ':')
            {
              builder.append('\001');
              builder.append(java.lang.Character.toUpperCase(ch));
              fg.m_nNext += fg.getCharFromOffset(2) != '\\' ? 2 : 3;
            } else
            {
              builder.append(ch);
              fg.advance();
            }
          }
          writer.putShort((short)book.sheetNames.getSize());
          writer.writeString(builder);
          for(int j = 0; j < book.sheetNames.getSize(); j++)
            writer.writeString(book.getSheetName(j).text);

        }
        writer.write();
        for(int j = 0; j < book.getExternNameCount(); j++)
        {
          ExternName name = book.getExternName(j);
          if(name.isLegacyNewIndexDefined())
          {
            writer.start(35);
            java.lang.String str = name.name;
            // For add-ins in files where isF1File is true, the function's own name characters
            // replace the stored name.
            if(book.addIn && writer.isF1File() && name.function != null)
              str = new String(name.function.nameChars);
            writer.putShort((short)BiffBookWriter.b2i(name.builtIn));
            writer.putInt(0);
            writer.put((byte)writer.prepareString(str, 255));
            writer.writeString();
            int sz = writer.prepareFormula(name.definition, 0, 0, 0);
            if(sz > 0)
            {
              writer.putShort((short)sz);
              writer.writeFormula();
            } else
            if(book.addIn)
            {
              writer.putShort((short)0);
            } else
            {
              writer.putShort((short)2);
              writer.put((byte)28);
              writer.put((byte)23);
            }
            writer.write();
          }
        }

      }
    }

    // Defined entries are counted first, because the count comes before the entries in the record.
    int externSheetRets = 0;
    int externSheetTotal = formulabuilder.getExternSheetCount();
    int remaining = externSheetTotal;
    while(remaining-- > 0) 
    {
      ExternSheet externSheet = formulabuilder.getExternSheet(remaining);
      if(externSheet.isLegacyNewIndexDefined())
        externSheetRets++;
    }
    if(externSheetRets > 0)
    {
      writer.start(23);
      writer.putShort((short)externSheetRets);
      for(int i = 0; i < externSheetTotal; i++)
      {
        ExternSheet externSheet = formulabuilder.getExternSheet(i);
        if(externSheet.isLegacyNewIndexDefined())
        {
          SupBook book = externSheet.supBook;
          writer.putShort((short)book.getLegacyNewIndex());
          int supSheetIndex = externSheet.firstSheet;
          // Two passes write the first sheet and then the last. For another book, each valid sheet
          // position is translated to its sheet name's new index; this workbook's indexes and
          // negative values are written unchanged.
          for(int j = 0; j < 2; j++)
          {
            if(book.book != workbook && supSheetIndex >= 0)
            {
              TextValue value = book.getSheetName(supSheetIndex);
              supSheetIndex = value.getLegacyNewIndex();
            }
            writer.putShort((short)supSheetIndex);
            supSheetIndex = externSheet.lastSheet;
          }

        }
      }

      writer.write();
    }
    workbook.getGroup().release(fg);
  }

  public void writeSharedFields(BiffBookWriter writer)
    throws java.lang.Exception
  {
    for(int i = 0; i < formulaBuilder.getSharedFieldCount(); i++)
    {
      SharedName sn = formulaBuilder.getSharedField(i);
      if(sn.isLegacyNewIndexDefined())
      {
        // Versions below 2818 put every shared table into record 63454, led by a table selector (1
        // to 4); later versions give each table its own record type.
        if(writer.getF1Version() < 2818)
        {
          writer.start(63454);
          selectSharedTable(writer, 1);
        } else
        {
          writer.start(63459);
        }
        writer.writeString(sn.m_stName.toString());
        writer.write();
      }
    }

  }

  public void writeSharedGroupings(BiffBookWriter writer)
    throws java.lang.Exception
  {
    for(int i = 0; i < formulaBuilder.getSharedGroupingCount(); i++)
    {
      SharedName sn = formulaBuilder.getSharedGrouping(i);
      if(sn.isLegacyNewIndexDefined())
      {
        if(writer.getF1Version() < 2818)
        {
          writer.start(63454);
          selectSharedTable(writer, 2);
        } else
        {
          writer.start(63458);
        }
        writer.writeString(sn.m_stName.toString());
        writer.write();
      }
    }

  }

  public void writeSharedVNames(BiffBookWriter writer)
    throws java.lang.Exception
  {
    for(int i = 0; i < formulaBuilder.getSharedVNameCount(); i++)
    {
      SharedName sn = formulaBuilder.getSharedVName(i);
      if(sn.isLegacyNewIndexDefined())
      {
        if(writer.getF1Version() < 2818)
        {
          writer.start(63454);
          selectSharedTable(writer, 3);
        } else
        {
          writer.start(63457);
        }
        writer.writeString(sn.m_stName.toString());
        writer.write();
      }
    }

  }

  public void writeSharedVRefs(BiffBookWriter writer)
    throws java.lang.Exception
  {
    for(int i = 0; i < formulaBuilder.getSharedVRefCount(); i++)
    {
      NamedRef ref = formulaBuilder.getSharedVRef(i);
      if(ref.isLegacyNewIndexDefined())
      {
        if(writer.getF1Version() < 2818)
        {
          writer.start(63454);
          selectSharedTable(writer, 4);
        } else
        {
          writer.start(63456);
        }
        // A missing grouping or name is written as -1, which readSharedVRef turns back into null.
        writer.putShort((short)(ref.m_grouping != null ? ref.m_grouping.getLegacyNewIndex() : -1));
        writer.putShort((short)(ref.m_name != null ? ref.m_name.getLegacyNewIndex() : -1));
        writer.write();
      }
    }

  }

  /** Records of old versions keep every shared table in one kind of record, which starts with the table. */
  private static void selectSharedTable(BiffBookWriter writer, int table) throws Exception
  {
    writer.putShort((short)table);
  }

  public void writeConsolidationRange(BiffBookWriter writer, SharedFormula cr)
    throws java.lang.Exception
  {
    ConsolidationRange crObj = (ConsolidationRange)cr;
    crObj.write(writer, cr);
  }

  public SharedFormula readConsolidationRange(BiffBookReader reader, boolean matchOnly)
    throws InvalidFileException, IOException
  {
    // For versions below 1792, range columns are single bytes; later versions store shorts, masked
    // to the low byte.
    boolean oldFormat = reader.getF1Version() < 1792;
    ConsolidationRange cr = null;
    switch(reader.getRecordType())
    {
    case 81: // 'Q'
      int row0 = reader.readRow();
      int row1 = reader.readRow();
      int col0 = oldFormat ? reader.get() & 0xff : reader.getShort() & 0xff;
      int col1 = oldFormat ? reader.get() & 0xff : reader.getShort() & 0xff;
      cr = new ConsolidationRange(formulaBuilder, row0, col0, row1, col1, matchOnly);
      break;

    case 82: // 'R'
      java.lang.String expr = reader.readString();
      cr = new ConsolidationRange(formulaBuilder, (short)1, expr, matchOnly);
      break;

    // This record type keeps one character as the expression and skips 3 bytes.
    case 437: 
      expr = java.lang.String.valueOf((char)(reader.get() & 0xff));
      reader.skip(3);
      cr = new ConsolidationRange(formulaBuilder, (short)2, expr, matchOnly);
      break;

    default:
      return null;
    }
    short len = reader.getShort();
    java.lang.String name = "";
    if(len > 0)
      name = reader.readString(len);
    CharBuffer book = null;
    CharBuffer path = new CharBuffer();
    boolean brackets = false;
    int nLength = name.length();
    if(nLength > 0)
    {
      int nStart = 0;
      // The first character selects the encoding of the name. 0 or ':' gives no book or path; \001
      // starts an encoded path; \002 to \004 make the rest a plain path; any other character makes
      // the whole string the path.
      switch(name.charAt(nStart++))
      {
      case 0: // '\0'
      case 58: // ':'
        break;

      case 1: // '\001'
        while(nStart < nLength)
        {
          char c = name.charAt(nStart++);
          switch(c)
          {
          // \001 X expands to "X:\". Example: "\001\001Cdir\003[Book.xls]Sheet1" gives book
          // "C:\dir\Book.xls" and path "Sheet1" with the platform separator.
          case 1: // '\001'
            path.append(name.charAt(nStart++));
            path.append(':');
            path.append('\\');
            continue;

          case 2: // '\002'
          case 3: // '\003'
            break;

          case 4: // '\004'
            path.append("..");
            break;

          case 5: // '\005'
          case 6: // '\006'
          case 7: // '\007'
          case 8: // '\b'
          case 9: // '\t'
            continue;

          // A second '[' or a '[' after a book has been closed makes the file invalid. ']' turns
          // the text so far into the book and starts a new path.
          case 91: // '['
            if(brackets || book != null)
              throw new InvalidFileException();
            brackets = true;
            continue;

          case 93: // ']'
            if(brackets)
            {
              book = path;
              path = new CharBuffer();
              brackets = false;
            }
            continue;

          default:
            path.append(c);
            continue;
          }
          // Root, directory and parent markers end with a separator.
          char last = path.getLastChar();
          if(!isPathSeparator(last) && last != '[')
            path.append(File.separatorChar);
        }

        // Without brackets, the whole decoded text is the book and there is no path; an empty path
        // becomes null.
        if(book == null)
        {
          book = path;
          path = null;
        }
        break;

      case 2: // '\002'
      case 3: // '\003'
      case 4: // '\004'
        path.append(name, nStart, nLength - nStart);
        break;

      default:
        path.append(name, nStart - 1, nLength - (nStart - 1));
        break;
      }
    }
    java.lang.String path_s = null;
    if(path != null)
      if(path.length() == 0)
        path_s = null;
      else
        path_s = path.toString();
    java.lang.String book_s = null;
    if(book != null)
      book_s = book.toString();
    cr.finishRead(formulaBuilder, workbook, reader.getSheet(), book_s, path_s);
    // The range is merged into the builder's consolidation table, and the table's entry is
    // returned.
    cr = (ConsolidationRange)formulaBuilder.consolidationTable.makeNew(cr);
    return cr;
  }

  /**
   * Resolves every consolidation range against the workbook with no sheet; finishSheet does the
   * same for one sheet.
   */
  public void finishGlobals()
    throws InvalidFileException
  {
    int cr = formulaBuilder.consolidationTable.getSize();
    while(cr-- > 0) 
      ((ConsolidationRange)formulaBuilder.consolidationTable.getObject(cr)).resolve(formulaBuilder, workbook, null);
  }

  public void finishSheet(Worksheet worksheet)
    throws InvalidFileException
  {
    int cr = formulaBuilder.consolidationTable.getSize();
    while(cr-- > 0) 
      ((ConsolidationRange)formulaBuilder.consolidationTable.getObject(cr)).resolve(formulaBuilder, workbook, worksheet);
  }

  static CellValue errorValue;
  static java.lang.Class externSheetClass;
  static java.lang.Class oldExternSheetClass;
  static java.lang.Class sharedNameClass;
  static java.lang.Class sharedRefClass;
  static java.lang.Class supBookClass;

  /**
   * Loads the per-file list element classes the first time each is needed and caches them in the
   * static fields above. A missing class surfaces as a NoClassDefFoundError with the cause
   * attached.
   */
  static java.lang.Class loadClass(java.lang.String classname)
  {
    try
    {
      return java.lang.Class.forName(classname);
    }
    catch(java.lang.ClassNotFoundException err)
    {
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(err);
    }
  }
}
