package formula;

import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.LockGroup;
import sheet.CellColumn;
import sheet.FormattedCell;
import sheet.Worksheet;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * The common functions of the sheet: mathematics, logic, text, dates, counting and looking up.
 * Each object is the function of one number; the arguments are values unless the function table
 * says that they are references.
 */
class CoreFunction extends AddinFunction
{
    private static final int[] s_ids = {
        0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 29, 30, 31,
        32, 33, 34, 35, 36, 37, 38, 39, 63, 64, 65, 67, 68, 69, 74, 76, 77, 82, 97, 98, 99, 100, 101, 102, 109,
        111, 112, 113, 115, 116, 117, 118, 121, 124, 126, 127, 128, 129, 169, 183, 184, 190, 197, 198, 212,
        213, 221, 229, 230, 231, 232, 233, 234, 261, 279, 285, 288, 294, 298, 321, 336, 345, 346 };

    private final int m_id;

    private CoreFunction( int id ) { m_id = id; }

    static void register()
        {
        for (int id : s_ids)
            FunctionTable.register( new CoreFunction( id ), id );
        }

    @Override
    public void evaluate( FormulaEvaluator fi, ResultValue[] stack, int index, int nArgs )
        {
        try
            {
            compute( fi, stack, index, nArgs );
            }
        catch (InterruptedException e)
            {
            Thread.currentThread().interrupt();
            stack[index].setError( (short) 3 );
            }
        }

    /** The numbers of the first n arguments, or null when one is none; the result shows why. */
    private static double[] numbers( FormulaEvaluator fi, ResultValue[] stack, int index, int n )
        {
        double[] d = new double[n];
        for (int i = 0; i < n; i++)
            {
            ResultValue v = stack[index + i];
            if (!v.checkNumber( fi ))
                {
                if (i > 0)
                    stack[index].copy( v );
                return null;
                }
            d[i] = v.m_nNumber;
            }
        return d;
        }

    private static void setNumber( ResultValue result, double d )
        {
        if (Double.isNaN( d ) || Double.isInfinite( d ))
            result.setError( (short) 6 );
        else result.setValue( d );
        }

    private static double round( double d, int digits, int mode )
        {
        double f = Math.pow( 10, Math.abs( digits ) );
        double x = digits >= 0 ? d * f : d / f;
        // a little tolerance keeps 2.675 from becoming 2.67
        x = mode == 0 ? Math.signum( x ) * Math.floor( Math.abs( x ) + 0.5 + 1e-9 )
            : mode > 0 ? Math.signum( x ) * Math.ceil( Math.abs( x ) - 1e-9 ) : Math.signum( x ) * Math.floor( Math.abs( x ) + 1e-9 );
        return digits >= 0 ? x / f : x * f;
        }

    private void compute( FormulaEvaluator fi, ResultValue[] stack, int index, int nArgs ) throws InterruptedException
        {
        ResultValue r = stack[index];
        double[] d;
        switch (m_id)
            {
            case 0: case 169: case 36: case 37:
                fi.runAggregate( new Counter( m_id ), nArgs, index, true );
                return;
            case 4: case 6: case 7: case 183: case 321:
                fi.aggregate( new Stat( m_id ), nArgs, index );
                return;
            case 1:
                // reached only when the call was not short-circuited
                if (!r.checkLogical( fi, false ))
                    return;
                if (r.getLogical())
                    r.copy( stack[index + 1] );
                else if (nArgs > 2)
                    r.copy( stack[index + 2] );
                else r.setValue( false );
                return;
            case 100:
                if (!r.checkInt( fi ))
                    return;
                if (r.m_nNumber < 1 || r.m_nNumber >= nArgs)
                    r.setError( (short) 3 );
                else r.copy( stack[index + (int) r.m_nNumber] );
                return;
            case 2: r.setValue( r.isError() && r.getError() == 7 ); return;
            case 3: r.setValue( r.isError() ); return;
            case 126: r.setValue( r.isError() && r.getError() != 7 ); return;
            case 261:
                if (r.isError())
                    r.setValue( r.getError() );
                else r.setError( (short) 7 );
                return;
            case 127: r.setValue( r.isText() ); return;
            case 128: r.setValue( r.isNumber() ); return;
            case 129: r.setValue( r.isEmpty() ); return;
            case 190: r.setValue( !r.isText() ); return;
            case 198: r.setValue( r.isLogical() ); return;
            case 10: r.setError( (short) 7 ); return;
            case 34: r.setValue( true ); return;
            case 35: r.setValue( false ); return;
            case 19: r.setValue( Math.PI ); return;
            case 63: r.setValue( Math.random() ); return;
            case 38:
                if (r.checkLogical( fi, false ))
                    r.setValue( !r.getLogical() );
                return;
            case 8: case 9: case 76: case 77:
                position( fi, r, nArgs );
                return;
            case 11:
                if ((d = numbers( fi, stack, index, 1 )) != null)
                    r.setValue( new SeriesSumAggregate().evaluateTerm( fi, stack, index + 1, nArgs - 1, d[0] ) );
                return;
            case 74: case 221:
                {
                LocalDateTime now = LocalDateTime.now();
                double serial = serial( now.toLocalDate() );
                if (m_id == 74)
                    serial += now.toLocalTime().toSecondOfDay() / 86400.0;
                r.setValue( serial );
                return;
                }
            case 65:
                if ((d = numbers( fi, stack, index, 3 )) != null)
                    {
                    int y = (int) d[0];
                    if (y < 1900)
                        y += 1900;
                    LocalDate date = LocalDate.of( y, 1, 1 ).plusMonths( (long) d[1] - 1 ).plusDays( (long) d[2] - 1 );
                    double s = serial( date );
                    if (s < 0)
                        r.setError( (short) 6 );
                    else r.setValue( s );
                    }
                return;
            case 67: case 68: case 69:
                if ((d = numbers( fi, stack, index, 1 )) != null)
                    {
                    if (d[0] < 0)
                        {
                        r.setError( (short) 6 );
                        return;
                        }
                    int serial = (int) d[0];
                    // the file format counts the 29th of February 1900
                    if (serial == 60)
                        r.setValue( m_id == 67 ? 29 : m_id == 68 ? 2 : 1900 );
                    else if (serial == 0)
                        r.setValue( m_id == 67 ? 0 : m_id == 68 ? 1 : 1900 );
                    else
                        {
                        LocalDate date = LocalDate.of( 1899, 12, serial < 60 ? 31 : 30 ).plusDays( serial );
                        r.setValue( m_id == 67 ? date.getDayOfMonth() : m_id == 68 ? date.getMonthValue() : date.getYear() );
                        }
                    }
                return;
            case 64: case 101: case 102:
                lookup( fi, stack, index, nArgs );
                return;
            case 29:
                index( fi, stack, index, nArgs );
                return;
            case 345: case 346:
                conditional( fi, stack, index, nArgs );
                return;
            case 32:
                if (r.checkText( fi ))
                    r.setValue( r.m_text.length() );
                return;
            case 112: case 113: case 118:
                if (r.checkText( fi ))
                    {
                    String s = r.m_text.toString();
                    r.setText( m_id == 112 ? s.toLowerCase() : m_id == 113 ? s.toUpperCase() : s.trim().replaceAll( " +", " " ) );
                    }
                return;
            case 115: case 116:
                {
                int n = 1;
                if (nArgs > 1)
                    {
                    if ((d = numbers( fi, stack, index + 1, 1 )) == null)
                        {
                        r.copy( stack[index + 1] );
                        return;
                        }
                    n = (int) d[0];
                    }
                if (n < 0)
                    r.setError( (short) 3 );
                else if (r.checkText( fi ))
                    {
                    String s = r.m_text.toString();
                    n = Math.min( n, s.length() );
                    r.setText( m_id == 115 ? s.substring( 0, n ) : s.substring( s.length() - n ) );
                    }
                return;
                }
            case 31:
                if (r.checkText( fi ) && (d = numbers( fi, stack, index + 1, 2 )) != null)
                    {
                    String s = r.m_text.toString();
                    int start = (int) d[0] - 1, n = (int) d[1];
                    if (start < 0 || n < 0)
                        r.setError( (short) 3 );
                    else r.setText( start >= s.length() ? "" : s.substring( start, Math.min( s.length(), start + n ) ) );
                    }
                else if (!r.isError())
                    fi.failArgsAt( 3, index );
                return;
            case 117:
                if (fi.checkTextArgs( 2, index ))
                    r.setValue( r.m_text.toString().equals( stack[index + 1].m_text.toString() ) );
                return;
            case 336:
                {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < nArgs; i++)
                    {
                    ResultValue v = stack[index + i];
                    if (!v.checkText( fi ))
                        {
                        r.copy( v );
                        return;
                        }
                    b.append( v.m_text.toString() );
                    }
                r.setText( b.toString() );
                return;
                }
            case 33:
                if (r.isText())
                    {
                    if (!r.checkNumber( fi ))
                        r.setError( (short) 3 );
                    }
                else r.checkNumber( fi );
                return;
            case 30:
                if (r.checkText( fi ) && (d = numbers( fi, stack, index + 1, 1 )) != null)
                    {
                    if (d[0] < 0)
                        r.setError( (short) 3 );
                    else r.setText( r.m_text.toString().repeat( (int) d[0] ) );
                    }
                return;
            case 111:
                if ((d = numbers( fi, stack, index, 1 )) != null)
                    {
                    if (d[0] < 1 || d[0] > 255)
                        r.setError( (short) 3 );
                    else r.setText( String.valueOf( (char) (int) d[0] ) );
                    }
                return;
            case 121:
                if (r.checkText( fi ))
                    {
                    if (r.m_text.length() == 0)
                        r.setError( (short) 3 );
                    else r.setValue( r.m_text.charAt( 0 ) );
                    }
                return;
            case 82: case 124:
                {
                int start = 1;
                if (nArgs > 2)
                    {
                    if ((d = numbers( fi, stack, index + 2, 1 )) == null)
                        {
                        r.copy( stack[index + 2] );
                        return;
                        }
                    start = (int) d[0];
                    }
                if (!fi.checkTextArgs( 2, index ))
                    return;
                String what = r.m_text.toString(), within = stack[index + 1].m_text.toString();
                if (m_id == 82)
                    {
                    what = what.toLowerCase();
                    within = within.toLowerCase();
                    }
                int at = start < 1 || start > within.length() + 1 ? -1 : within.indexOf( what, start - 1 );
                if (at < 0)
                    r.setError( (short) 3 );
                else r.setValue( at + 1 );
                return;
                }
            default:
                break;
            }
        // the functions of numbers
        int n = m_id == 197 || m_id == 109 ? nArgs : m_nMinArgs;
        if ((d = numbers( fi, stack, index, n )) == null)
            return;
        double x = d[0];
        switch (m_id)
            {
            case 15: setNumber( r, Math.sin( x ) ); break;
            case 16: setNumber( r, Math.cos( x ) ); break;
            case 17: setNumber( r, Math.tan( x ) ); break;
            case 18: setNumber( r, Math.atan( x ) ); break;
            case 20: setNumber( r, x < 0 ? Double.NaN : Math.sqrt( x ) ); break;
            case 21: setNumber( r, Math.exp( x ) ); break;
            case 22: setNumber( r, x <= 0 ? Double.NaN : Math.log( x ) ); break;
            case 23: setNumber( r, x <= 0 ? Double.NaN : Math.log10( x ) ); break;
            case 24: r.setValue( Math.abs( x ) ); break;
            case 25: r.setValue( Math.floor( x ) ); break;
            case 26: r.setValue( Math.signum( x ) ); break;
            case 27: setNumber( r, round( x, (int) d[1], 0 ) ); break;
            case 212: setNumber( r, round( x, (int) d[1], 1 ) ); break;
            case 213: setNumber( r, round( x, (int) d[1], -1 ) ); break;
            case 197: setNumber( r, round( x, n > 1 ? (int) d[1] : 0, -1 ) ); break;
            case 39:
                if (d[1] == 0)
                    r.setError( (short) 2 );
                else setNumber( r, x - d[1] * Math.floor( x / d[1] ) );
                break;
            case 97:
                if (x == 0 && d[1] == 0)
                    r.setError( (short) 2 );
                else setNumber( r, Math.atan2( d[1], x ) );
                break;
            case 98: setNumber( r, Math.abs( x ) > 1 ? Double.NaN : Math.asin( x ) ); break;
            case 99: setNumber( r, Math.abs( x ) > 1 ? Double.NaN : Math.acos( x ) ); break;
            case 109:
                {
                double base = n > 1 ? d[1] : 10;
                setNumber( r, x <= 0 || base <= 0 || base == 1 ? Double.NaN : Math.log( x ) / Math.log( base ) );
                break;
                }
            case 184:
                {
                if (x < 0)
                    {
                    r.setError( (short) 6 );
                    break;
                    }
                double f = 1;
                for (int i = 2; i <= (int) x; i++)
                    f *= i;
                setNumber( r, f );
                break;
                }
            case 229: setNumber( r, Math.sinh( x ) ); break;
            case 230: setNumber( r, Math.cosh( x ) ); break;
            case 231: setNumber( r, Math.tanh( x ) ); break;
            case 232: setNumber( r, Math.log( x + Math.sqrt( x * x + 1 ) ) ); break;
            case 233: setNumber( r, x < 1 ? Double.NaN : Math.log( x + Math.sqrt( x * x - 1 ) ) ); break;
            case 234: setNumber( r, Math.abs( x ) >= 1 ? Double.NaN : 0.5 * Math.log( (1 + x) / (1 - x) ) ); break;
            case 279: case 298:
                {
                double a = Math.ceil( Math.abs( x ) );
                if (m_id == 279 ? a % 2 != 0 : a % 2 == 0)
                    a++;
                r.setValue( Math.copySign( a, x ) );
                break;
                }
            case 285: case 288:
                if (d[1] == 0)
                    r.setValue( 0 );
                else if (x * d[1] < 0)
                    r.setError( (short) 6 );
                else setNumber( r, (m_id == 285 ? Math.floor( x / d[1] + 1e-12 ) : Math.ceil( x / d[1] - 1e-12 )) * d[1] );
                break;
            case 294: setNumber( r, Distributions.normsdist( x ) ); break;
            default: r.setError( (short) 3 ); break;
            }
        }

    /** The serial number of the date, as the file format counts days from 1900. */
    private static double serial( LocalDate date )
        {
        long days = ChronoUnit.DAYS.between( LocalDate.of( 1899, 12, 30 ), date );
        return days < 61 ? days - 1 : days;
        }

    /** ROW, COLUMN, ROWS and COLUMNS. */
    private void position( FormulaEvaluator fi, ResultValue r, int nArgs )
        {
        if (nArgs == 0)
            {
            int row = fi.m_calcCell != null ? fi.m_calcCell.m_iRow : fi.m_iRelativeRowOffset;
            int col = fi.m_calcCell != null ? fi.m_calcCell.m_iCol : fi.m_iRelativeColOffset;
            r.setValue( (m_id == 8 ? row : col) + 1 );
            return;
            }
        if (r.isEitherArray())
            {
            if (m_id == 76 || m_id == 77)
                r.setValue( m_id == 76 ? r.getEitherArray().getRowCount() : r.getEitherArray().getColCount() );
            else r.setError( (short) 3 );
            return;
            }
        if (!r.checkRange())
            return;
        switch (m_id)
            {
            case 8: r.setValue( r.getRow1() + 1 ); break;
            case 9: r.setValue( r.getCol1() + 1 ); break;
            case 76: r.setValue( r.getRow2() - r.getRow1() + 1 ); break;
            default: r.setValue( r.getCol2() - r.getCol1() + 1 ); break;
            }
        }

    /** The value of the cell, or null for an empty cell. */
    private static CellValue cell( FormulaEvaluator fi, Worksheet sheet, int row, int col ) throws InterruptedException
        {
        FormattedCell c = fi.getCellValue( sheet, row, col );
        return c == null || c.isEmpty() ? null : c;
        }

    /** -1, 0 or 1 as the cell is less, equal or greater than the value; 2 when they differ in kind. */
    private static int compare( FormulaEvaluator fi, CellValue cell, ResultValue v )
        {
        if (cell == null || cell.isError())
            return 2;
        if (v.isNumber() && cell.isNumber())
            return Double.compare( cell.m_nNumber, v.m_nNumber );
        if (v.isText() && cell.isText())
            return Integer.signum( cell.m_text.compare( fi.m_calcEngine.m_group, v.m_text, true ) );
        if (v.isLogical() && cell.isLogical())
            return Double.compare( cell.m_nNumber, v.m_nNumber );
        return 2;
        }

    /** MATCH, HLOOKUP and VLOOKUP: an exact match, or the last value not greater in a sorted range. */
    private void lookup( FormulaEvaluator fi, ResultValue[] stack, int index, int nArgs ) throws InterruptedException
        {
        ResultValue r = stack[index], range = stack[index + 1];
        if (r.isError())
            return;
        if (!range.checkRange())
            {
            r.copy( range );
            return;
            }
        int pick = 1;
        boolean sorted = true;
        int optional = m_id == 64 ? 2 : 3;
        if (m_id != 64)
            {
            double[] d = numbers( fi, stack, index + 2, 1 );
            if (d == null)
                return;
            pick = (int) d[0];
            }
        int type = 1;
        if (nArgs > optional)
            {
            ResultValue o = stack[index + optional];
            if (m_id == 64)
                {
                if (!o.checkNumber( fi ))
                    {
                    r.copy( o );
                    return;
                    }
                type = (int) Math.signum( o.m_nNumber );
                sorted = type != 0;
                }
            else
                {
                if (!o.checkLogical( fi, false ))
                    {
                    r.copy( o );
                    return;
                    }
                sorted = o.getLogical();
                }
            }
        Worksheet sheet = range.m_sheet;
        int r1 = range.getRow1(), c1 = range.getCol1(), r2 = range.getRow2(), c2 = range.getCol2();
        boolean down = m_id == 102 || m_id == 64 && c1 == c2;
        int n = down ? r2 - r1 + 1 : c2 - c1 + 1;
        if (down && sheet != null && r2 > sheet.getRow2())
            n = sheet.getRow2() - r1 + 1;
        if (m_id != 64 && (pick < 1 || pick > (down ? c2 - c1 + 1 : r2 - r1 + 1)))
            {
            r.setError( (short) (pick < 1 ? 3 : 4) );
            return;
            }
        int found = -1;
        for (int i = 0; i < n; i++)
            {
            CellValue c = cell( fi, sheet, down ? r1 + i : r1, down ? c1 : c1 + i );
            int cmp = compare( fi, c, r );
            if (cmp == 0)
                {
                found = i;
                if (!sorted)
                    break;
                }
            else if (sorted && cmp != 2 && cmp * type < 0)
                found = i;
            else if (sorted && cmp != 2 && cmp * type > 0)
                break;
            }
        if (found < 0)
            {
            r.setError( (short) 7 );
            return;
            }
        if (m_id == 64)
            {
            r.setValue( found + 1 );
            return;
            }
        CellValue c = cell( fi, sheet, down ? r1 + found : r1 + pick - 1, down ? c1 + pick - 1 : c1 + found );
        if (c == null)
            r.setEmpty();
        else r.copy( c );
        }

    /** INDEX of a reference: the cell at the row and column. */
    private void index( FormulaEvaluator fi, ResultValue[] stack, int index, int nArgs ) throws InterruptedException
        {
        ResultValue r = stack[index];
        double[] d = numbers( fi, stack, index + 1, Math.min( nArgs - 1, 2 ) );
        if (d == null)
            return;
        int row = (int) d[0], col = d.length > 1 ? (int) d[1] : 0;
        if (r.isEitherArray())
            {
            app.binary.CellMatrix m = r.getEitherArray();
            if (m.getRowCount() == 1 && d.length == 1)
                {
                col = row;
                row = 1;
                }
            if (row < 1 || col < 1 && m.getColCount() > 1 || row > m.getRowCount() || col > m.getColCount())
                r.setError( (short) 4 );
            else r.copy( m.getValue( row - 1, Math.max( col, 1 ) - 1 ) );
            return;
            }
        if (!r.checkRange())
            return;
        int rows = r.getRow2() - r.getRow1() + 1, cols = r.getCol2() - r.getCol1() + 1;
        if (rows == 1 && d.length == 1)
            {
            col = row;
            row = 1;
            }
        if (col == 0 && cols == 1)
            col = 1;
        if (row < 1 || col < 1 || row > rows || col > cols)
            {
            r.setError( (short) 4 );
            return;
            }
        r.setCell( r.m_sheet, r.getRow1() + row - 1, r.getCol1() + col - 1 );
        fi.derefValue( r, -1, 0, 0, 0 );
        }

    /** SUMIF and COUNTIF: the criterion is a value, or a text that starts with a comparison. */
    private void conditional( FormulaEvaluator fi, ResultValue[] stack, int index, int nArgs ) throws InterruptedException
        {
        ResultValue r = stack[index], criterion = stack[index + 1];
        if (!r.checkRange())
            return;
        if (criterion.isError())
            {
            r.copy( criterion );
            return;
            }
        int op = 0;
        ResultValue value = new ResultValue();
        value.copy( criterion );
        if (criterion.isText())
            {
            String s = criterion.m_text.toString();
            String[] ops = { "<>", "<=", ">=", "<", ">", "=" };
            for (int i = 0; i < ops.length; i++)
                if (s.startsWith( ops[i] ))
                    {
                    op = i + 1;
                    s = s.substring( ops[i].length() );
                    break;
                    }
            value.setText( s );
            ResultValue number = new ResultValue();
            number.setText( s );
            if (number.checkNumber( fi ))
                value.copy( number );
            }
        Worksheet sheet = r.m_sheet;
        int r1 = r.getRow1(), c1 = r.getCol1(), r2 = Math.min( r.getRow2(), sheet.getRow2() ), c2 = r.getCol2();
        Worksheet sumSheet = sheet;
        int sr = r1, sc = c1;
        if (nArgs > 2)
            {
            ResultValue sum = stack[index + 2];
            if (!sum.checkRange())
                {
                r.copy( sum );
                return;
                }
            sumSheet = sum.m_sheet;
            sr = sum.getRow1();
            sc = sum.getCol1();
            }
        double total = 0;
        int count = 0;
        for (int row = r1; row <= r2; row++)
            {
            CellColumn cells = sheet.getRow( row );
            if (cells == null)
                continue;
            for (int col = c1; col <= Math.min( c2, cells.getCell2() ); col++)
                {
                int cmp = compare( fi, cell( fi, sheet, row, col ), value );
                boolean match = cmp != 2 && (op == 0 || op == 6 ? cmp == 0 : op == 1 ? cmp != 0 : op == 2 ? cmp <= 0
                    : op == 3 ? cmp >= 0 : op == 4 ? cmp < 0 : cmp > 0) || cmp == 2 && op == 1;
                if (!match)
                    continue;
                count++;
                CellValue s = cell( fi, sumSheet, sr + row - r1, sc + col - c1 );
                if (s != null && s.isNumber())
                    total += s.m_nNumber;
                }
            }
        r.setValue( m_id == 346 ? count : total );
        }

    /** SUM, MIN, MAX, PRODUCT and SUMSQ. */
    private static final class Stat extends Aggregator
    {
        private final int m_op;
        private double m_value;
        private int m_count;

        Stat( int op ) { m_op = op; }

        @Override
        void init()
            {
            m_count = 0;
            m_value = m_op == 183 ? 1 : m_op == 6 ? Double.MAX_VALUE : m_op == 7 ? -Double.MAX_VALUE : 0;
            }

        @Override
        void enumerate( double value )
            {
            m_count++;
            switch (m_op)
                {
                case 6: m_value = Math.min( m_value, value ); break;
                case 7: m_value = Math.max( m_value, value ); break;
                case 183: m_value *= value; break;
                case 321: m_value += value * value; break;
                default: m_value += value; break;
                }
            }

        @Override
        void finish( ResultValue result )
            {
            if (!result.isError())
                setNumber( result, m_count == 0 && m_op != 4 && m_op != 321 ? 0 : m_value );
            }
    }

    /** COUNT, COUNTA, AND and OR, which also look at the kind of the values. */
    private static final class Counter extends Accumulator
    {
        private final int m_op;
        private int m_count, m_true;
        private short m_error;

        Counter( int op ) { m_op = op; }

        @Override
        void init() { m_count = m_true = m_error = 0; }

        @Override
        void enumerate( FormulaEvaluator cc, ResultValue val )
            {
            if (m_op == 169)
                {
                if (!val.isEmpty())
                    m_count++;
                }
            else if (m_op == 0)
                {
                if (val.isNumber() || (val.isText() || val.isLogical()) && val.checkNumber( cc ))
                    m_count++;
                }
            else if (val.isError())
                {
                if (m_error == 0)
                    m_error = val.getError();
                }
            else if (!val.isEmpty())
                {
                if (!val.checkLogical( cc, false ))
                    {
                    if (m_error == 0)
                        m_error = 3;
                    return;
                    }
                m_count++;
                if (val.getLogical())
                    m_true++;
                }
            }

        @Override
        void enumerate( LockGroup group, CellValue cell )
            {
            if (m_op == 169)
                {
                if (!cell.isEmpty())
                    m_count++;
                }
            else if (m_op == 0)
                {
                if (cell.isNumber())
                    m_count++;
                }
            else if (cell.isError())
                {
                if (m_error == 0)
                    m_error = cell.getError();
                }
            else if (cell.isNumber() || cell.isLogical())
                {
                m_count++;
                if (cell.m_nNumber != 0)
                    m_true++;
                }
            }

        @Override
        void finish( ResultValue result )
            {
            if (m_op == 0 || m_op == 169)
                result.setValue( m_count );
            else if (m_error != 0)
                result.setError( m_error );
            else if (m_count == 0)
                result.setError( (short) 3 );
            else result.setValue( m_op == 36 ? m_true == m_count : m_true > 0 );
            }
    }
}
