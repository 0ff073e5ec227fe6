package formula;

import app.binary.CharBuffer;
import sheet.Book;

/**
 * The bytes of formulas in a file: the tokens write themselves through the put and write methods,
 * and FormulaBookWriter reads them back through the read and peek methods. Excel 97 files
 * (extendedRefs) keep rows in two bytes and columns with the relative flags in two more; older
 * files keep the flags with the row and the column in one byte; the native format keeps rows in
 * four bytes.
 */
public abstract class FormulaWriterBase extends OperandUtil
{
    /** the data that follows the tokens, such as the values of array constants */
    static final class ExtraBytes
    {
        byte[] data = new byte[64];
        int size;
    }

    byte[] buffer;
    int pos;
    /** 0x2000: cell coordinates (else offsets, as shared formulas keep them) */
    int flags;
    int baseRow, baseCol;
    Book workbook;
    short fileType;
    boolean extendedRefs, nativeFormat, ignoreArchive, unsupportedFeature;
    /** the references to other sheets are written in the Excel 97 form */
    boolean newFormat, legacyFormat;
    /** is the range of an array formula written with its tokens */
    boolean writeAreaRefs;
    int maxRow, maxCol, minRowOffset, minColOffset;
    ExtraBytes extraBytes;

    /** what readRef read */
    int refRow1, refCol1, refRow2, refCol2;
    boolean rowRelative1, colRelative1, rowRelative2, colRelative2;

    /** the jumps to patch: position of the offset, target and adjustment */
    private int[] m_jumpPos = new int[8], m_jumpAdjust = new int[8];
    private FormulaToken[] m_jumpTarget = new FormulaToken[8];
    private int m_nJumps;
    /** the tokens whose start is known, and their positions */
    private FormulaToken[] m_starts = new FormulaToken[16];
    private int[] m_startPos = new int[16];
    private int m_nStarts;
    private FormulaToken m_nextToken;

    // ---------------------------------------------------------------- writing

    void ensureCapacity( int n )
        {
        if (pos + n > buffer.length)
            {
            byte[] bytes = new byte[Math.max( buffer.length * 2, pos + n )];
            System.arraycopy( buffer, 0, bytes, 0, pos );
            buffer = bytes;
            }
        }

    public void putByte( int b )
        {
        ensureCapacity( 1 );
        buffer[pos++] = (byte) b;
        }

    public void putWord( int w )
        {
        ensureCapacity( 2 );
        buffer[pos++] = (byte) w;
        buffer[pos++] = (byte) (w >> 8);
        }

    public void putInt( int i )
        {
        putWord( i );
        putWord( i >> 16 );
        }

    public void putDouble( double d )
        {
        long bits = Double.doubleToLongBits( d );
        putInt( (int) bits );
        putInt( (int) (bits >> 32) );
        }

    void putBytes( byte[] bytes, int len )
        {
        ensureCapacity( len );
        System.arraycopy( bytes, 0, buffer, pos, len );
        pos += len;
        }

    public void padBytes( int n )
        {
        for (int i = 0; i < n; i++)
            putByte( 0 );
        }

    /** Writes a token code; codes from 0x800 up take an escape byte. */
    public void putToken( int token )
        {
        markStart();
        if (token >= 0x800)
            {
            putByte( 0x18 );
            putByte( (token - 0x800) >> 5 );
            }
        else putByte( token );
        }

    /** Writes a token code that carries an operand class. */
    public void putOperandToken( int token ) { putToken( token ); }

    public void writeTokenType( short token ) { putToken( token ); }

    /** Writes the text of a string token; wide texts take two bytes a character. */
    public void putString( char[] chars, boolean wideLength )
        {
        int n = Math.min( chars.length, wideLength && extendedRefs ? 0xffff : 255 );
        if (wideLength && extendedRefs)
            putWord( n );
        else putByte( n );
        boolean wide = false;
        for (int i = 0; i < n && !wide; i++)
            wide = extendedRefs && chars[i] > 0xff;
        if (extendedRefs)
            putByte( wide ? 1 : 0 );
        for (int i = 0; i < n; i++)
            if (wide)
                putWord( chars[i] );
            else putByte( chars[i] );
        }

    /** The index of the extern sheet in the file. */
    int getExternSheetIndex( ExternSheet externSheet )
        { return externSheet.getLegacyNewIndex(); }

    /** Writes the offset from the end of the offset to the start of the target, plus adjust. */
    public void putTokenOffset( FormulaToken target, int adjust )
        {
        if (m_nJumps == m_jumpPos.length)
            {
            m_jumpPos = grow( m_jumpPos );
            m_jumpAdjust = grow( m_jumpAdjust );
            FormulaToken[] targets = new FormulaToken[m_nJumps * 2];
            System.arraycopy( m_jumpTarget, 0, targets, 0, m_nJumps );
            m_jumpTarget = targets;
            }
        m_jumpPos[m_nJumps] = pos;
        m_jumpAdjust[m_nJumps] = adjust;
        m_jumpTarget[m_nJumps++] = target;
        putWord( 0 );
        }

    private static int[] grow( int[] a )
        {
        int[] b = new int[a.length * 2];
        System.arraycopy( a, 0, b, 0, a.length );
        return b;
        }

    /** The next token starts with the next token byte; at the end the jumps are patched. */
    void prepareForToken( FormulaToken next )
        {
        m_nextToken = next;
        if (next != null)
            return;
        for (int i = 0; i < m_nJumps; i++)
            {
            int target = pos;
            for (int j = 0; j < m_nStarts; j++)
                if (m_starts[j] == m_jumpTarget[i])
                    target = m_startPos[j];
            int offset = target - (m_jumpPos[i] + 2) + m_jumpAdjust[i];
            buffer[m_jumpPos[i]] = (byte) offset;
            buffer[m_jumpPos[i] + 1] = (byte) (offset >> 8);
            }
        m_nJumps = 0;
        m_nStarts = 0;
        }

    private void markStart()
        {
        if (m_nextToken == null)
            return;
        if (m_nStarts == m_starts.length)
            {
            m_startPos = grow( m_startPos );
            FormulaToken[] starts = new FormulaToken[m_nStarts * 2];
            System.arraycopy( m_starts, 0, starts, 0, m_nStarts );
            m_starts = starts;
            }
        m_starts[m_nStarts] = m_nextToken;
        m_startPos[m_nStarts++] = pos;
        m_nextToken = null;
        }

    /** Replaces the token written at pos + tokenOffset by the error token of its class. */
    private void patchError( int tokenOffset, short errToken )
        {
        int at = pos + tokenOffset;
        buffer[at] = (byte) ((buffer[at] & 0x60) | (errToken & 0x1f));
        }

    private void writeRowCol( int row, int col, boolean rowRelative, boolean colRelative )
        {
        int rel = (rowRelative ? 0x8000 : 0) | (colRelative ? 0x4000 : 0);
        if (nativeFormat)
            {
            putInt( row );
            putWord( (col & 0x3fff) | rel );
            }
        else if (extendedRefs)
            {
            putWord( row );
            putWord( (col & 0xff) | rel );
            }
        else
            {
            putWord( (row & 0x3fff) | rel );
            putByte( col );
            }
        }

    /**
     * Maps a coordinate for writing: a cell coordinate, or the offset from the base when writing
     * offsets. Returns Integer.MIN_VALUE when it does not fit the file.
     */
    private int mapRow( int row, boolean relative )
        {
        if ((flags & 0x2000) != 0)
            {
            int r = relative ? (row + baseRow) & 0x3fffffff : row;
            return r <= maxRow ? r : Integer.MIN_VALUE;
            }
        if (!relative)
            return row <= maxRow ? row : Integer.MIN_VALUE;
        return row >= minRowOffset && row <= maxRow ? row : Integer.MIN_VALUE;
        }

    private int mapCol( int col, boolean relative )
        {
        if ((flags & 0x2000) != 0)
            {
            int c = relative ? (col + baseCol) & 0x7fff : col;
            return c <= maxCol ? c : Integer.MIN_VALUE;
            }
        if (!relative)
            return col <= maxCol ? col : Integer.MIN_VALUE;
        return col >= minColOffset && col <= maxCol ? col : Integer.MIN_VALUE;
        }

    /**
     * Writes the cell of a reference. A cell that the file cannot hold turns the token tokenOffset
     * bytes back into errToken; tokenOffset 0 writes the coordinates as they are.
     */
    public void writeRef( int row, int col, boolean rowRelative, boolean colRelative, int tokenOffset, short errToken )
        {
        int r = tokenOffset == 0 ? row : mapRow( row, rowRelative );
        int c = tokenOffset == 0 ? col : mapCol( col, colRelative );
        if (r == Integer.MIN_VALUE || c == Integer.MIN_VALUE)
            {
            patchError( tokenOffset, errToken );
            r = c = 0;
            }
        writeRowCol( r, c, rowRelative, colRelative );
        }

    /** Writes the corners of an area, as writeRef writes a cell. */
    public void writeArea( int row1, int col1, int row2, int col2, boolean row1Relative, boolean col1Relative,
                           boolean row2Relative, boolean col2Relative, int tokenOffset, short errToken )
        {
        int r1 = row1, c1 = col1, r2 = row2, c2 = col2;
        if (tokenOffset != 0)
            {
            r1 = mapRow( row1, row1Relative ); c1 = mapCol( col1, col1Relative );
            r2 = mapRow( row2, row2Relative ); c2 = mapCol( col2, col2Relative );
            // whole columns and rows are cut to what the file holds
            if (row1 == 0 && row2 == 0x3fffffff && !row1Relative && !row2Relative)
                { r1 = 0; r2 = maxRow; }
            if (col1 == 0 && col2 == 0x7fff && !col1Relative && !col2Relative)
                { c1 = 0; c2 = maxCol; }
            if (r1 == Integer.MIN_VALUE || c1 == Integer.MIN_VALUE || r2 == Integer.MIN_VALUE || c2 == Integer.MIN_VALUE)
                {
                patchError( tokenOffset, errToken );
                r1 = c1 = r2 = c2 = 0;
                }
            }
        int rel1 = (row1Relative ? 0x8000 : 0) | (col1Relative ? 0x4000 : 0);
        int rel2 = (row2Relative ? 0x8000 : 0) | (col2Relative ? 0x4000 : 0);
        if (nativeFormat)
            {
            putInt( r1 ); putInt( r2 );
            putWord( (c1 & 0x3fff) | rel1 ); putWord( (c2 & 0x3fff) | rel2 );
            }
        else if (extendedRefs)
            {
            putWord( r1 ); putWord( r2 );
            putWord( (c1 & 0xff) | rel1 ); putWord( (c2 & 0xff) | rel2 );
            }
        else
            {
            putWord( (r1 & 0x3fff) | rel1 ); putWord( (r2 & 0x3fff) | rel2 );
            putByte( c1 ); putByte( c2 );
            }
        }

    private byte[] m_savedBuffer;
    private int m_savedPos;

    /** The writes that follow go to the extra bytes, up to endExtra. */
    void beginExtra()
        {
        if (extraBytes == null)
            extraBytes = new ExtraBytes();
        m_savedBuffer = buffer;
        m_savedPos = pos;
        buffer = extraBytes.data;
        pos = extraBytes.size;
        }

    void endExtra()
        {
        extraBytes.data = buffer;
        extraBytes.size = pos;
        buffer = m_savedBuffer;
        pos = m_savedPos;
        }

    // ---------------------------------------------------------------- reading

    /** The token code with any operand class set to the reference class (0x20). */
    static short baseToken( short token )
        {
        if (token < 0x20)
            return token;
        if (token < 0x80)
            return (short) ((token & 0x1f) | 0x20);
        return OperandUtil.normalizeOperandType( token );
        }

    /** The size of the data of the tokens that the reader skips, as Excel 97 files give it. */
    static int tokenSize( short type )
        {
        switch (type)
            {
            case 38: case 39: case 40: return 6;
            case 41: case 46: case 47: return 2;
            case 42: return 4;
            case 43: return 8;
            case 60: return 6;
            case 61: return 10;
            default: return 0;
            }
        }

    int readByte() { return buffer[pos++] & 0xff; }

    int readWord()
        {
        int w = (buffer[pos] & 0xff) | ((buffer[pos + 1] & 0xff) << 8);
        pos += 2;
        return w;
        }

    int readInt() { return readWord() | (readWord() << 16); }

    double readDouble()
        {
        long lo = readInt() & 0xffffffffL, hi = readInt() & 0xffffffffL;
        return Double.longBitsToDouble( lo | (hi << 32) );
        }

    int peekByte( int offset ) { return buffer[pos + offset] & 0xff; }

    int peekWord( int offset ) { return (buffer[pos + offset] & 0xff) | ((buffer[pos + offset + 1] & 0xff) << 8); }

    short peekShort( int offset ) { return (short) peekWord( offset ); }

    void skipBytes( int n ) { pos += n; }

    short readToken()
        {
        int token = readByte();
        if (token == 0x18)
            token = 0x800 + (readByte() << 5);
        return (short) token;
        }

    int readFuncIndex() { return extendedRefs ? readWord() : readByte(); }

    int readOperand() { return readWord(); }

    /** Reads a text: a byte of length (a word in arrays), the option byte, the characters. */
    void readText( CharBuffer text, boolean wideLength )
        {
        int n = wideLength && extendedRefs ? readWord() : readByte();
        boolean wide = extendedRefs && (readByte() & 1) != 0;
        for (int i = 0; i < n; i++)
            text.append( (char) (wide ? readWord() : readByte()) );
        }

    /**
     * Reads the cell or the area offset bytes on and returns its size. Relative coordinates
     * become offsets from the base cell; relativeN says that they are offsets already.
     */
    int readRef( int offset, boolean area, boolean relativeN )
        {
        int save = pos;
        pos += offset;
        int r1, r2 = 0, c1, c2 = 0, f1, f2 = 0;
        if (nativeFormat || extendedRefs)
            {
            r1 = nativeFormat ? readInt() : readWord();
            if (area)
                r2 = nativeFormat ? readInt() : readWord();
            f1 = readWord();
            if (area)
                f2 = readWord();
            c1 = f1 & (nativeFormat ? 0x3fff : 0xff);
            c2 = f2 & (nativeFormat ? 0x3fff : 0xff);
            }
        else
            {
            f1 = readWord();
            if (area)
                f2 = readWord();
            r1 = f1 & 0x3fff;
            r2 = f2 & 0x3fff;
            c1 = readByte();
            if (area)
                c2 = readByte();
            }
        int size = pos - save - offset;
        pos = save;
        rowRelative1 = (f1 & 0x8000) != 0; colRelative1 = (f1 & 0x4000) != 0;
        rowRelative2 = (f2 & 0x8000) != 0; colRelative2 = (f2 & 0x4000) != 0;
        refRow1 = readCoord( r1, rowRelative1, relativeN, baseRow, true );
        refCol1 = readCoord( c1, colRelative1, relativeN, baseCol, false );
        refRow2 = area ? readCoord( r2, rowRelative2, relativeN, baseRow, true ) : refRow1;
        refCol2 = area ? readCoord( c2, colRelative2, relativeN, baseCol, false ) : refCol1;
        // an area over every row or every column of the file is whole columns or rows
        if (area && r1 == 0 && r2 == maxRow && !rowRelative1 && !rowRelative2)
            refRow2 = 0x3fffffff;
        if (area && c1 == 0 && c2 == maxCol && !colRelative1 && !colRelative2)
            refCol2 = 0x7fff;
        return size;
        }

    private int readCoord( int value, boolean relative, boolean relativeN, int base, boolean row )
        {
        if (!relative)
            return value;
        if (!relativeN)
            return value - base;
        if (nativeFormat)
            return row ? value : (short) (value << 2) >> 2;
        if (row)
            return extendedRefs ? (short) value : (short) (value << 2) >> 2;
        return (byte) value;
        }
}
