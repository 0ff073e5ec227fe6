package formula;

import app.binary.CalcContext;
import app.binary.CellMatrix;
import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.FormatGroup;
import app.binary.LocalizedException;
import sheet.Book;
import sheet.DefinedName;
import sheet.Formula;
import sheet.NameResolver;
import sheet.ParsedArea;
import sheet.SheetErrors;
import sheet.Worksheet;

import java.util.ArrayList;

import com.selnotia.ss.CalcFieldValue;

/**
 * Parses the text of a formula into tokens, through a TokenBuilder: numbers, texts, logical
 * values, errors and arrays; cells and areas, also of other sheets (Sheet1!A1, 'My sheet'!A1:B2,
 * Sheet1:Sheet3!A1) and of other open books ([Book2]Sheet1!A1); defined names; functions; the
 * operators with their precedence. Relative references keep the offset from the cell of the formula.
 * The list and decimal separators are those of the language of the text.
 */
class FormulaTextParser
{
    private static final String[] s_errors = { "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A" };

    private final FormulaBuilder m_engine;
    private final Book m_book;
    private final Worksheet m_sheet;
    private final int m_row, m_col, m_flags;
    /** the separators of the arguments and of the decimals */
    private final char m_list, m_decimal;
    /** gives the names of a formula that names no cells, such as a pivot table's */
    private NameResolver m_resolver;
    private String m_text;
    private int m_pos;
    private TokenBuilder m_tb;
    /** the text for ParsedArea, which reads the references */
    private FormatGroup m_group;
    private final ParsedArea m_area = new ParsedArea();

    FormulaTextParser( FormulaBuilder engine, Book book, Worksheet sheet, int row, int col, int flags, CalcContext ctx )
        {
        m_list = ctx != null ? ctx.m_ctListSeparator.m_ch : ',';
        m_decimal = ctx != null ? ctx.m_ctDecimalSeparator.m_ch : '.';
        m_engine = engine;
        m_book = book != null ? book : sheet != null ? sheet.m_book : null;
        m_sheet = sheet;
        m_row = row;
        m_col = col;
        m_flags = flags;
        }

    FormulaTextParser( FormulaBuilder engine, Book book, NameResolver resolver, CalcContext ctx )
        {
        this( engine, book, null, 0, 0, 0, ctx );
        m_resolver = resolver;
        }

    /** The text of the error of the code, as formulas write it. */
    static String errorText( short error )
        { return error >= 1 && error <= s_errors.length ? s_errors[error - 1] : s_errors[2]; }

    /** Must the name of the sheet be quoted in a reference? */
    static boolean needsQuotes( String name )
        {
        if (name.isEmpty() || Character.isDigit( name.charAt( 0 ) ) || name.matches( "\\$?[A-Za-z]{1,3}\\$?\\d+" ))
            return true;
        for (int i = 0; i < name.length(); i++)
            {
            char c = name.charAt( i );
            if (!Character.isLetterOrDigit( c ) && c != '_' && c != '.' && c != ':')
                return true;
            }
        return false;
        }

    Formula parse( String text ) throws SheetErrors
        {
        boolean array = (m_flags & 0x4000) != 0;
        text = text.trim();
        if (text.startsWith( "{=" ) && text.endsWith( "}" ))
            {
            array = true;
            text = text.substring( 2, text.length() - 1 );
            }
        else if (text.startsWith( "=" ))
            text = text.substring( 1 );
        m_text = text;
        m_pos = 0;
        m_group = m_engine.m_group.getStringParser( text );
        m_tb = m_engine._getFormulaBuilder();
        try
            {
            m_tb.startTokens( array );
            if (array)
                {
                // the array starts at the cell; setArrayRange gives it the rest of its range
                AreaRef head = (AreaRef) m_tb.first;
                head.m_iRow1 = head.m_iRow2 = m_row;
                head.m_iCol1 = head.m_iCol2 = (short) m_col;
                }
            expression( 0 );
            // a reference (0x100000), as a name or a selection gives it, may list its areas
            while ((m_flags & 0x100000) != 0 && take( m_list ))
                {
                expression( 0 );
                m_tb.appendToken( OperatorToken.find( (short) 16 ), 0 );
                }
            skipSpaces();
            if (m_pos < m_text.length() || m_tb.tokenIndex != 0)
                throw new IllegalArgumentException();
            // a cell takes the value of a reference; a name and the ranges of a chart (0x100000)
            // stay references
            if (m_sheet != null && (m_flags & 0x100000) == 0)
                toValue();
            return m_tb.finishTokens();
            }
        catch (RuntimeException e)
            {
            throw new SheetErrors( SheetErrors.eBadFormula );
            }
        finally
            {
            m_engine.releaseFormulaBuilder( m_tb );
            m_engine.m_group.release( m_group );
            }
        }

    // ---------------------------------------------------------------- scanning

    private void skipSpaces()
        {
        while (m_pos < m_text.length() && Character.isWhitespace( m_text.charAt( m_pos ) ))
            m_pos++;
        }

    private char peek()
        {
        skipSpaces();
        return m_pos < m_text.length() ? m_text.charAt( m_pos ) : 0;
        }

    private boolean take( char c )
        {
        if (peek() != c)
            return false;
        m_pos++;
        return true;
        }

    private void expect( char c )
        {
        if (!take( c ))
            throw new IllegalArgumentException();
        }

    // ---------------------------------------------------------------- expressions

    /** The binary operator at the position, or null; comparisons take two characters first. */
    private OperatorToken binaryOperator()
        {
        char c = peek();
        String two = m_pos + 1 < m_text.length() ? m_text.substring( m_pos, m_pos + 2 ) : "";
        short token;
        if (two.equals( "<>" )) token = 14;
        else if (two.equals( "<=" )) token = 10;
        else if (two.equals( ">=" )) token = 12;
        else switch (c)
            {
            case '<': token = 9; break;
            case '>': token = 13; break;
            case '=': token = 11; break;
            case '&': token = 8; break;
            case '+': token = 3; break;
            case '-': token = 4; break;
            case '*': token = 5; break;
            case '/': token = 6; break;
            case '^': token = 7; break;
            default:
                // a space between two references intersects them
                if (m_pos == 0 || !Character.isWhitespace( m_text.charAt( m_pos - 1 ) )
                    || !(Character.isLetter( c ) || c == '$' || c == '\'' || c == '('))
                    return null;
                m_pos--;
                token = 15;
            }
        return OperatorToken.find( token );
        }

    /** Parses the operands and the operators that bind at least as tight as minPrecedence. */
    private void expression( int minPrecedence )
        {
        unary();
        for (;;)
            {
            OperatorToken op = binaryOperator();
            if (op == null || op.m_nPrecedence < minPrecedence)
                return;
            m_pos += op.m_text.length();
            expression( op.m_nPrecedence + 1 );
            m_tb.appendToken( op, 0 );
            }
        }

    private void unary()
        {
        char c = peek();
        if (c == '-' || c == '+')
            {
            m_pos++;
            unary();
            m_tb.appendToken( OperatorToken.find( (short) (c == '-' ? 19 : 18) ), 0 );
            return;
            }
        primary();
        while (take( '%' ))
            m_tb.appendToken( OperatorToken.find( (short) 20 ), 0 );
        }

    private void primary()
        {
        char c = peek();
        if (c == '(')
            {
            m_pos++;
            expression( 0 );
            int n = 1;
            while (take( m_list ))
                {
                expression( 0 );
                m_tb.appendToken( OperatorToken.find( (short) 16 ), 0 );
                n++;
                }
            expect( ')' );
            m_tb.incParens();
            return;
            }
        if (c == '"')
            {
            constant( string() );
            return;
            }
        if (c == '#')
            {
            constant( error() );
            return;
            }
        if (c == '{')
            {
            m_pos++;
            arrayConstant();
            return;
            }
        if (Character.isDigit( c ) || c == m_decimal)
            {
            int start = m_pos;
            // a row range such as 1:3
            if (referenceAt( start ))
                return;
            constant( number() );
            return;
            }
        if (c == '[')
            {
            // a sheet of another book: [Book2]Sheet1!A1
            int close = m_text.indexOf( ']', m_pos ), end = close < 0 ? -1 : m_text.indexOf( '!', close );
            if (end < 0)
                throw new IllegalArgumentException();
            String sheet = m_text.substring( m_pos, end );
            m_pos = end + 1;
            sheetReference( sheet );
            return;
            }
        if (c == '\'')
            {
            String sheet = quoted();
            expect( '!' );
            sheetReference( sheet );
            return;
            }
        if (Character.isLetter( c ) || c == '_' || c == '\\' || c == '$')
            {
            identifier();
            return;
            }
        throw new IllegalArgumentException();
        }

    private void constant( CellValue value )
        { m_tb.putTokenValue( value, 0 ); }

    private CellValue string()
        {
        StringBuilder b = new StringBuilder();
        m_pos++;
        for (;;)
            {
            if (m_pos >= m_text.length())
                throw new IllegalArgumentException();
            char c = m_text.charAt( m_pos++ );
            if (c == '"')
                {
                if (m_pos < m_text.length() && m_text.charAt( m_pos ) == '"')
                    m_pos++;
                else break;
                }
            b.append( c );
            }
        CellValue v = new CellValue();
        v.setText( b.toString() );
        return v;
        }

    private CellValue error()
        {
        for (int i = 0; i < s_errors.length; i++)
            if (m_text.regionMatches( true, m_pos, s_errors[i], 0, s_errors[i].length() ))
                {
                m_pos += s_errors[i].length();
                CellValue v = new CellValue();
                v.setError( (short) (i + 1) );
                return v;
                }
        throw new IllegalArgumentException();
        }

    private CellValue number()
        {
        int start = m_pos;
        while (m_pos < m_text.length() && (Character.isDigit( m_text.charAt( m_pos ) ) || m_text.charAt( m_pos ) == m_decimal))
            m_pos++;
        if (m_pos < m_text.length() && (m_text.charAt( m_pos ) == 'e' || m_text.charAt( m_pos ) == 'E'))
            {
            int save = m_pos++;
            if (m_pos < m_text.length() && (m_text.charAt( m_pos ) == '+' || m_text.charAt( m_pos ) == '-'))
                m_pos++;
            if (m_pos < m_text.length() && Character.isDigit( m_text.charAt( m_pos ) ))
                while (m_pos < m_text.length() && Character.isDigit( m_text.charAt( m_pos ) ))
                    m_pos++;
            else m_pos = save;
            }
        CellValue v = new CellValue();
        v.setValue( Double.parseDouble( m_text.substring( start, m_pos ).replace( m_decimal, '.' ) ) );
        return v;
        }

    private String quoted()
        {
        StringBuilder b = new StringBuilder();
        m_pos++;
        for (;;)
            {
            if (m_pos >= m_text.length())
                throw new IllegalArgumentException();
            char c = m_text.charAt( m_pos++ );
            if (c == '\'')
                {
                if (m_pos < m_text.length() && m_text.charAt( m_pos ) == '\'')
                    m_pos++;
                else break;
                }
            b.append( c );
            }
        return b.toString();
        }

    /**
     * {1,2;3,4}: the columns separated by commas (by backslashes where the list separator is a
     * semicolon), the rows by semicolons.
     */
    private void arrayConstant()
        {
        ArrayList<ArrayList<CellValue>> rows = new ArrayList<>();
        ArrayList<CellValue> row = new ArrayList<>();
        rows.add( row );
        for (;;)
            {
            char c = peek();
            CellValue v;
            if (c == '"')
                v = string();
            else if (c == '#')
                v = error();
            else if (m_text.regionMatches( true, m_pos, "TRUE", 0, 4 ) || m_text.regionMatches( true, m_pos, "FALSE", 0, 5 ))
                {
                boolean t = Character.toUpperCase( c ) == 'T';
                m_pos += t ? 4 : 5;
                v = new CellValue();
                v.setValue( t );
                }
            else
                {
                boolean minus = take( '-' );
                if (!minus)
                    take( '+' );
                skipSpaces();
                v = number();
                if (minus)
                    v.m_nNumber = -v.m_nNumber;
                }
            row.add( v );
            if (take( m_list == ';' ? '\\' : ',' ))
                continue;
            if (take( ';' ))
                {
                row = new ArrayList<>();
                rows.add( row );
                continue;
                }
            expect( '}' );
            break;
            }
        int cols = rows.get( 0 ).size();
        CellMatrix matrix = new CellMatrix();
        matrix.setSize( rows.size(), cols );
        for (int r = 0; r < rows.size(); r++)
            {
            if (rows.get( r ).size() != cols)
                throw new IllegalArgumentException();
            for (int c = 0; c < cols; c++)
                matrix.getValue( r, c ).copy( rows.get( r ).get( c ) );
            }
        m_tb.appendNameRef( matrix, false, (short) 0x60, 0 );
        }

    // ---------------------------------------------------------------- names, functions and references

    private void identifier()
        {
        // a reference or a column range starts at the position
        if (referenceAt( m_pos ))
            return;
        int start = m_pos;
        while (m_pos < m_text.length())
            {
            char c = m_text.charAt( m_pos );
            if (!Character.isLetterOrDigit( c ) && c != '_' && c != '.' && c != '\\' && c != '?' && c != '$')
                break;
            m_pos++;
            }
        String name = m_text.substring( start, m_pos );
        if (name.isEmpty())
            throw new IllegalArgumentException();
        if (m_pos < m_text.length() && m_text.charAt( m_pos ) == '(')
            {
            m_pos++;
            function( name );
            return;
            }
        if (m_pos < m_text.length() && (m_text.charAt( m_pos ) == '!' || m_text.charAt( m_pos ) == ':'))
            {
            int save = m_pos;
            String sheet = name;
            if (m_text.charAt( m_pos ) == ':')
                {
                int end = m_text.indexOf( '!', m_pos );
                if (end > 0)
                    {
                    sheet = name + m_text.substring( m_pos, end );
                    m_pos = end;
                    }
                }
            if (m_pos < m_text.length() && m_text.charAt( m_pos ) == '!')
                {
                m_pos++;
                sheetReference( sheet );
                return;
                }
            m_pos = save;
            }
        if (name.equalsIgnoreCase( "TRUE" ) || name.equalsIgnoreCase( "FALSE" ))
            {
            CellValue v = new CellValue();
            v.setValue( name.equalsIgnoreCase( "TRUE" ) );
            constant( v );
            return;
            }
        definedName( name, null );
        }

    private void definedName( String name, Worksheet sheet )
        {
        CalcFieldValue bound = m_resolver != null ? m_resolver.getBoundValue( new CharBuffer( name ) ) : null;
        if (bound != null)
            {
            m_tb.appendToken( new BoundValueToken( bound, (short) 0x43, 0 ), 1 );
            return;
            }
        DefinedName dn = null;
        if (m_book != null)
            dn = sheet != null ? m_book.findDefinedName( name, sheet ) : m_book.findDefinedName( name, m_sheet );
        if (dn == null && m_book != null && sheet == null)
            dn = m_book.findDefinedName( name );
        // a cell formula keeps a name that stands nowhere yet: the book gets it without a formula,
        // which gives #NAME? until the name is defined
        if (dn == null && m_book != null && sheet == null && m_sheet != null && (m_flags & 0x203000) == 0x3000)
            try
                {
                dn = m_book.setDefinedName( null, null, 0, 0, name, null, null );
                }
            catch (LocalizedException e)
                {
                throw new IllegalArgumentException( e );
                }
        if (dn == null)
            {
            // a chart's range (0x200000) takes no name that stands nowhere: its text stays text
            if ((m_flags & 0x200000) != 0)
                throw new IllegalArgumentException();
            CellValue v = new CellValue();
            v.setError( (short) 5 );
            constant( v );
            }
        else m_tb.appendToken( new NameToken( dn, (short) 0x23, 0 ), 1 );
        }

    /**
     * Reference to the sheets of the prefix: a cell, an area or a name of the sheet. A prefix that
     * starts with [book] names sheets of that loaded book.
     */
    private void sheetReference( String sheets )
        {
        Book book = m_book;
        if (sheets.startsWith( "[" ))
            {
            int close = sheets.indexOf( ']' );
            book = m_engine.findBook( sheets.substring( 1, close ) );
            sheets = sheets.substring( close + 1 );
            }
        int colon = sheets.indexOf( ':' );
        Worksheet s1 = book != null ? book.findSheet( colon < 0 ? sheets : sheets.substring( 0, colon ) ) : null;
        Worksheet s2 = colon < 0 ? s1 : book != null ? book.findSheet( sheets.substring( colon + 1 ) ) : null;
        int[] ref = new int[8];
        int end = scanReference( m_pos, ref );
        if (end < 0)
            {
            // a name of the sheet
            int start = m_pos;
            while (m_pos < m_text.length() && (Character.isLetterOrDigit( m_text.charAt( m_pos ) ) || m_text.charAt( m_pos ) == '_' || m_text.charAt( m_pos ) == '.'))
                m_pos++;
            if (s1 == null || m_pos == start)
                throw new IllegalArgumentException();
            definedName( m_text.substring( start, m_pos ), s1 );
            return;
            }
        m_pos = end;
        if (s1 == null || s2 == null)
            {
            CellValue v = new CellValue();
            v.setError( (short) 4 );
            constant( v );
            return;
            }
        int first = Math.min( s1.getSheetNumber(), s2.getSheetNumber() ), last = Math.max( s1.getSheetNumber(), s2.getSheetNumber() );
        ExternSheet es = m_engine.addExternSheet( m_engine.supBookOf( book ), first, last );
        if (ref[7] == 0)
            m_tb.appendExternRef( es, ref[0], ref[1], ref[4] != 0, ref[5] != 0, (short) 0x3a, 0 );
        else m_tb.appendExternArea( es, ref[0], ref[1], ref[2], ref[3], ref[4] != 0, ref[5] != 0, ref[6] != 0,
            ref[7] == 2, (short) 0x3b, 0 );
        }

    /** A reference of the sheet of the formula at the position; false when there is none. */
    private boolean referenceAt( int pos )
        {
        int[] ref = new int[8];
        int end = scanReference( pos, ref );
        if (end < 0)
            return false;
        // a name or function that starts like a cell, such as LOG10(
        if (end < m_text.length() && (Character.isLetterOrDigit( m_text.charAt( end ) ) || m_text.charAt( end ) == '(' || m_text.charAt( end ) == '_'))
            return false;
        m_pos = end;
        if (ref[7] == 0)
            m_tb.appendLiteral( ref[0], ref[1], ref[4] != 0, ref[5] != 0, (short) 0x24, 0 );
        else m_tb.appendArea( ref[0], ref[1], ref[2], ref[3], ref[4] != 0, ref[5] != 0, ref[6] != 0, ref[7] == 2,
            (short) 0x25, 0 );
        return true;
        }

    /**
     * Scans a cell (A1, $A$1), an area (A1:B2), columns (A:C) or rows (1:3) with ParsedArea. ref
     * gets row1, col1, row2, col2, then whether row1, col1 and row2 are relative and 0 for a cell,
     * 1 for an area whose second column is absolute, 2 for one whose second column is relative.
     * Relative coordinates are offsets from the cell of the formula. Returns the end, or -1.
     */
    private int scanReference( int pos, int[] ref )
        {
        m_group.m_nNext = pos;
        if (!m_area.cvtArea( m_group, true ))
            return -1;
        ref[0] = m_area.isRow1Relative() ? m_area.getRow1() - m_row : m_area.getRow1();
        ref[1] = m_area.isCol1Relative() ? m_area.getCol1() - m_col : m_area.getCol1();
        ref[2] = m_area.isRow2Relative() ? m_area.getRow2() - m_row : m_area.getRow2();
        ref[3] = m_area.isCol2Relative() ? m_area.getCol2() - m_col : m_area.getCol2();
        ref[4] = m_area.isRow1Relative() ? 1 : 0;
        ref[5] = m_area.isCol1Relative() ? 1 : 0;
        ref[6] = m_area.isRow2Relative() ? 1 : 0;
        ref[7] = !m_area.isArea() ? 0 : m_area.isCol2Relative() ? 2 : 1;
        return m_group.m_nNext;
        }

    /** A call: the arguments, then the call token; if and choose get their jumps. */
    private void function( String name )
        {
        AddinFunction af = m_engine.getFunctionTable().find( name, m_engine.m_group );
        if (af == null)
            throw new IllegalArgumentException();
        int id = af.getFuncNum();
        int n = 0;
        if (id == 255)
            {
            // an add-in is called with its name before the arguments, as the file writes it
            SupBook sb = m_engine.addSupBook( null, true, null, m_book );
            ExternName en = sb.getOrCreateName( m_engine.m_group, m_engine.getFunctionTable().getName( af ), -1 );
            en.function = af;
            m_tb.appendToken( new NameRefToken( m_engine.addExternSheet( sb, -2, -2 ), null, en, (short) 0x39, 0 ), 1 );
            }
        if (!take( ')' ))
            for (;;)
                {
                char c = peek();
                if (c == m_list || c == ')')
                    m_tb.appendRawToken( (short) 22, 0, 1 );
                else
                    {
                    expression( 0 );
                    if (!af.getAggregate( n + 1 ))
                        toValue();
                    }
                n++;
                if (id == 1 && n < 3 || id == 100)
                    {
                    if (id == 1 && n == 1)
                        m_tb.pushEnd();
                    else if (id == 100 && n == 1)
                        m_tb.pushBlock();
                    else m_tb.pushMarker();
                    }
                if (take( m_list ))
                    continue;
                expect( ')' );
                break;
                }
        if (id == 1 && n == 3)
            m_tb.pushMarker();
        if (n < af.m_nMinArgs || n > af.maxArgs)
            throw new IllegalArgumentException();
        boolean ref = id == 29 || id == 78 || id == 148;
        if (af.variadic)
            m_tb.appendFuncCall( id, id == 255 ? n + 1 : n, (short) (ref ? 0x22 : 0x42), 0 );
        else m_tb.appendFunc( id, (short) (ref ? 0x21 : 0x41), 0 );
        }

    /** The operand on top is taken as a value: a reference of the reference class becomes one. */
    private void toValue()
        {
        FormulaToken top = m_tb.tokenList[m_tb.tokenIndex];
        if (top.getOperandType() == 0x20)
            top.setOperandType( (short) (m_tb.relative ? 0x60 : 0x40) );
        }
}
