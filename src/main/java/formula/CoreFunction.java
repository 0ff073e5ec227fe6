/*
 * Evaluates the built-in functions picked by the number m_id, working on the evaluator's stack:
 * the arguments lie from stack[index] onward and the result replaces stack[index]. evaluate wraps
 * compute, which first handles the functions with rules of their own in a switch, many of them
 * through private helpers for lookups, references and conditional sums, then falls through to a
 * second switch for functions of plain numbers. The helpers numbers, text and logical share one
 * convention: on a bad argument they copy it into stack[index] and return null, so a case just
 * returns. Aggregating functions hand their arguments to a Stat or a Counter.
 */
package formula;

import app.binary.CalcContext;
import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.FormatFlag;
import app.binary.FormattedNumberBuffer;
import app.binary.LockGroup;
import app.binary.WeightTable;
import sheet.CellColumn;
import sheet.FormattedCell;
import sheet.SheetErrors;
import sheet.SheetRefs;
import sheet.Worksheet;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The common functions of the sheet: mathematics, logic, text, dates and times, counting, looking
 * up and references. Each object is the function of one number; the arguments are values unless
 * the function table says that they are references. The other families (FinancialFunction,
 * StatFunction, DatabaseFunction, MatrixFunction) extend it with their own compute.
 */
class CoreFunction extends AddinFunction
{
    /**
     * The function numbers this class computes, in the form that register takes; compute's cases
     * switch on these same numbers.
     */
    static final int[] s_ids = {
        0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
        29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 48, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 76, 77,
        78, 82, 86, 97, 98, 99, 100, 101, 102, 105, 109, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121,
        124, 126, 127, 128, 129, 130, 131, 140, 141, 148, 162, 169, 183, 184, 190, 197, 198, 212, 213, 219, 220,
        221, 229, 230, 231, 232, 233, 234, 261, 279, 285, 288, 294, 298, 321, 336, 345, 346 };

    /**
     * Set once for each object; compute and several helpers branch on it.
     */
    final int m_id;

    CoreFunction( int id ) { m_id = id; }

    /** Makes a function of the family for each number. */
    static void register( int[] ids, IntFunction<CoreFunction> family )
        {
        // One object is made for each number, so an object answers for one function.
        for (int id : ids)
            FunctionTable.register( family.apply( id ), id );
        }

    @Override
    public void evaluate( FormulaEvaluator fi, ResultValue[] stack, int index, int nArgs )
        {
        try
            {
            // compute leaves its result, or an error, in stack[index], which on entry holds the
            // first argument.
            compute( fi, stack, index, nArgs );
            }
        catch (InterruptedException e)
            {
            // The interrupt flag is set again so that code further up still sees it; the cell gets
            // error 3, the #VALUE! code.
            Thread.currentThread().interrupt();
            stack[index].setError( (short) 3 );
            }
        }

    /** The numbers of the first n arguments, or null when one is none; the result shows why. */
    static double[] numbers( FormulaEvaluator fi, ResultValue[] stack, int index, int n )
        { return numbers( fi, stack, index, index, n ); }

    /** The numbers of the n arguments from stack[from], or null with the error in stack[index]. */
    static double[] numbers( FormulaEvaluator fi, ResultValue[] stack, int index, int from, int n )
        {
        // With arguments 5, "x" and 7 the loop stops at "x": it is copied into stack[index], and
        // null tells the caller to return at once.
        double[] d = new double[n];
        for (int i = 0; i < n; i++)
            {
            ResultValue v = stack[from + i];
            if (!v.checkNumber( fi ))
                {
                stack[index].copy( v );
                return null;
                }
            d[i] = v.m_nNumber;
            }
        return d;
        }

    /** The argument stack[i] as text, or null with its error in stack[index]. */
    static String text( FormulaEvaluator fi, ResultValue[] stack, int index, int i )
        {
        if (stack[i].checkText( fi ))
            return stack[i].m_text.toString();
        // The failed argument is copied into stack[index], so its error becomes the result.
        stack[index].copy( stack[i] );
        return null;
        }

    /** The argument stack[i] as a logical, its default when it is missing; null with its error in stack[index]. */
    static Boolean logical( FormulaEvaluator fi, ResultValue[] stack, int index, int i, int nArgs, boolean missing )
        {
        // The offset from index tells whether the argument was given: with nArgs 1 and i = index +
        // 1 the default comes back without reading the slot.
        if (i - index >= nArgs || stack[i].isEmpty())
            return missing;
        if (stack[i].checkLogical( fi, false ))
            return stack[i].getLogical();
        stack[index].copy( stack[i] );
        return null;
        }

    /** Sets the number, or #NUM! for one out of range (NaN or infinite). */
    static void setNumber( ResultValue result, double d )
        {
        if (Double.isNaN( d ) || Double.isInfinite( d ))
            result.setError( (short) 6 );
        else result.setValue( d );
        }

    /** Rounds to the digits: to the nearest (mode 0), up (1) or down (-1), away from or toward 0. */
    static double round( double d, int digits, int mode )
        {
        // round(2.675, 2, 0) scales by f = 100 to 267.49999..., adds 0.5 and the tolerance and
        // floors to 268, giving 2.68.
        double f = Math.pow( 10, Math.abs( digits ) );
        // Negative digits divide instead of multiply: round(1234, -1, 0) works on 123.4 and gives
        // 1230.
        double x = digits >= 0 ? d * f : d / f;
        // a little tolerance keeps 2.675 from becoming 2.67
        x = mode == 0 ? Math.signum( x ) * Math.floor( Math.abs( x ) + 0.5 + 1e-9 )
            : mode > 0 ? Math.signum( x ) * Math.ceil( Math.abs( x ) - 1e-9 ) : Math.signum( x ) * Math.floor( Math.abs( x ) + 1e-9 );
        // Up and down act on the absolute value, so round(-2.1, 0, 1) is -3 and round(-2.9, 0, -1)
        // is -2.
        return digits >= 0 ? x / f : x * f;
        }

    void compute( FormulaEvaluator fi, ResultValue[] stack, int index, int nArgs ) throws InterruptedException
        {
        // r is the first argument's slot, so cases such as the text functions convert it in place
        // and then overwrite it with the result.
        ResultValue r = stack[index];
        double[] d;
        switch (m_id)
            {
            // Numbers 0, 169, 36 and 37 go through a Counter in runAggregate; 4, 6, 7, 183 and 321
            // below go through a Stat in aggregate.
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
                // A true condition returns the second argument; a false one the third if there is
                // one, else the logical false.
                if (r.getLogical())
                    r.copy( stack[index + 1] );
                else if (nArgs > 2)
                    r.copy( stack[index + 2] );
                else r.setValue( false );
                return;
            case 100:
                // The first argument picks another by position: 2 with four arguments copies
                // stack[index + 2]; a number below 1 or at least nArgs is error 3.
                if (!r.checkInt( fi ))
                    return;
                if (r.m_nNumber < 1 || r.m_nNumber >= nArgs)
                    r.setError( (short) 3 );
                else r.copy( stack[index + (int) r.m_nNumber] );
                return;
            // Cases 2, 3 and 126 test the kind of error: 2 is true only for error 7, 126 for any
            // other error, 3 for any error at all.
            case 2: r.setValue( r.isError() && r.getError() == 7 ); return;
            case 3: r.setValue( r.isError() ); return;
            case 126: r.setValue( r.isError() && r.getError() != 7 ); return;
            // An error gives its own code as a number; any other value gives error 7.
            case 261:
                if (r.isError())
                    r.setValue( r.getError() );
                else r.setError( (short) 7 );
                return;
            case 127: r.setValue( r.isText() ); return;
            case 128: r.setValue( r.isNumber() ); return;
            case 129: r.setValue( r.isEmpty() ); return;
            // True for anything but text, an empty value included.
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
                // ROW, COLUMN, ROWS and COLUMNS share one helper, which uses nArgs to tell the
                // form without arguments.
                position( fi, r, nArgs );
                return;
            case 11:
                // The rate is the first argument; SeriesSumAggregate works on the nArgs - 1 values
                // from stack[index + 1].
                if ((d = numbers( fi, stack, index, 1 )) != null)
                    {
                    // a rate of -1 divides by 0; an error among the values is left on the first
                    double npv = new SeriesSumAggregate().evaluateTerm( fi, stack, index + 1, nArgs - 1, d[0] );
                    if (d[0] == -1)
                        r.setError( (short) 2 );
                    else if (stack[index + 1].isError())
                        r.copy( stack[index + 1] );
                    else setNumber( r, npv );
                    }
                return;
            case 74: case 221:
                {
                LocalDateTime now = LocalDateTime.now();
                // Today's serial; number 74 adds the seconds of the day as a fraction, so six in
                // the evening adds 0.75.
                double serial = serial( now.toLocalDate() );
                if (m_id == 74)
                    serial += now.toLocalTime().toSecondOfDay() / 86400.0;
                r.setValue( serial );
                return;
                }
            case 65:
                if ((d = numbers( fi, stack, index, 3 )) != null)
                    {
                    // A year below 1900 counts from 1900, so 99 is 1999. Months and days beyond
                    // their range roll over: 2024, 14, 1 gives the first of February 2025, and
                    // month 0 gives December of the year before.
                    int y = (int) d[0];
                    if (y < 1900)
                        y += 1900;
                    // the days count on from the first of the month as serials, which hold the 29th of February 1900
                    double s = serial( LocalDate.of( y, 1, 1 ).plusMonths( (long) d[1] - 1 ) ) + (long) d[2] - 1;
                    // The check looks at the year as given, so a year below 0 or from 10000 on is
                    // error 6 even when adding 1900 would bring it into range.
                    if (s < 0 || s > 2958465 || d[0] < 0 || d[0] >= 10000)
                        r.setError( (short) 6 );
                    else r.setValue( s );
                    }
                return;
            case 67: case 68: case 69:
                if ((d = numbers( fi, stack, index, 1 )) != null)
                    {
                    // serials run from 0 to the 31st of December 9999
                    if (d[0] < 0 || d[0] >= 2958466)
                        {
                        r.setError( (short) 6 );
                        return;
                        }
                    // The fraction of the day is dropped: 45000.75 is the day 45000.
                    int serial = (int) d[0];
                    // the file format counts the 29th of February 1900
                    if (serial == 60)
                        r.setValue( m_id == 67 ? 29 : m_id == 68 ? 2 : 1900 );
                    else if (serial == 0)
                        r.setValue( m_id == 67 ? 0 : m_id == 68 ? 1 : 1900 );
                    else
                        {
                        // date maps serial 59 to the 28th of February 1900 and 61 to the 1st of
                        // March; 60 and 0 are answered above with fixed values.
                        LocalDate date = date( serial );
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
            case 112: case 113: case 114: case 118: case 162:
                // Each of these five text functions turns the value into text first; transform
                // picks the operation by number.
                if (r.checkText( fi ))
                    r.setText( transform( r.m_text.toString() ) );
                return;
            case 13: case 14:
                {
                // DOLLAR and FIXED: the number rounded to the decimals, with or without commas
                Boolean noCommas = logical( fi, stack, index, index + 2, nArgs, false );
                // Either failure has already left its value in the result, so the case just
                // returns.
                if (noCommas == null || (d = numbers( fi, stack, index, Math.min( nArgs, 2 ) )) == null)
                    return;
                // Decimals default to 2 when missing or empty. A negative count gives no decimal
                // part and rounds left of the point: -2 turns 1234 into 1200 before formatting.
                int digits = d.length > 1 && !stack[index + 1].isEmpty() ? (int) d[1] : 2;
                // Counts above 127 are error 3.
                if (digits > 127)
                    {
                    r.setError( (short) 3 );
                    return;
                    }
                // FIXED(1234.567, 1) builds the pattern #,##0.0 for 1234.6; with the no-commas
                // argument true the pattern is 0.0.
                String number = (noCommas ? "0" : "#,##0") + (digits > 0 ? "." + "0".repeat( digits ) : "");
                r.setValue( round( d[0], digits, 0 ) );
                // Number 13 adds a dollar sign and wraps negatives in parentheses through a second
                // section of the pattern. Both pass local false, unlike TEXT.
                format( fi, r, m_id == 13 ? "$" + number + ";($" + number + ")" : number, false );
                return;
                }
            case 48:
                {
                // TEXT: a number, or a text that reads as one, shown in the format
                String pattern = text( fi, stack, index, index + 1 );
                // The pattern is read first, so its error wins over the value's.
                if (pattern == null || !r.checkValue( fi ))
                    return;
                // The copy lets checkNumber try the text as a number without changing r.
                ResultValue number = new ResultValue();
                number.copy( r );
                // An empty value shows as 0 and a text that reads as a number as that number;
                // other text reaches format unchanged.
                if (r.isEmpty())
                    r.setValue( 0 );
                else if (r.isText() && number.checkNumber( fi ))
                    r.setValue( number.m_nNumber );
                format( fi, r, pattern, true );
                return;
                }
            case 119:
                {
                // REPLACE: the characters from start on, as many as the count, by the new text
                String s = text( fi, stack, index, index ), with;
                if (s == null || (d = numbers( fi, stack, index, index + 1, 2 )) == null
                        || (with = text( fi, stack, index, index + 3 )) == null)
                    return;
                // start is 0-based: for "abcdef", 3, 2 and "X" the characters "cd" are replaced,
                // giving "abXef". A start past the end appends the new text.
                int start = (int) d[0] - 1, n = (int) d[1];
                if (start < 0 || n < 0)
                    r.setError( (short) 3 );
                else r.setText( s.substring( 0, Math.min( start, s.length() ) ) + with
                    + s.substring( start + Math.min( n, s.length() - start ) ) );
                return;
                }
            case 120:
                {
                // SUBSTITUTE: every occurrence of the old text, or the one of the instance
                String s = text( fi, stack, index, index ), old, with;
                if (s == null || (old = text( fi, stack, index, index + 1 )) == null
                        || (with = text( fi, stack, index, index + 2 )) == null)
                    return;
                int instance = 0;
                if (nArgs > 3)
                    {
                    if ((d = numbers( fi, stack, index, index + 3, 1 )) == null)
                        return;
                    if ((instance = (int) d[0]) < 1)
                        {
                        r.setError( (short) 3 );
                        return;
                        }
                    }
                // An empty old text leaves s as it is. With "a-b-c", "-", "+" and instance 2, the
                // search finds "-" at 1, then at 3, giving "a-b+c"; an instance past the last
                // occurrence leaves s unchanged. Instance 0, the default, replaces every
                // occurrence.
                int at = old.isEmpty() ? -1 : s.indexOf( old );
                for (int i = 1; i < instance && at >= 0; i++)
                    at = s.indexOf( old, at + old.length() );
                r.setText( old.isEmpty() ? s : instance == 0 ? s.replace( old, with )
                    : at < 0 ? s : s.substring( 0, at ) + with + s.substring( at + old.length() ) );
                return;
                }
            case 130:
                // Text stays as it is; any other value becomes empty text.
                if (r.checkValue( fi ) && !r.isText())
                    r.setText( "" );
                return;
            case 131:
                // Numbers and logicals give their number, text gives 0.
                if (r.checkValue( fi ))
                    r.setValue( r.isNumber() || r.isLogical() ? r.m_nNumber : 0 );
                return;
            case 86:
                if (!r.isEitherArray())
                    r.checkValue( fi );
                // The kind as a code: 64 for an array, 16 for an error, 4 for a logical, 2 for
                // text and 1 for the rest; an array is not reduced to a value first.
                r.setValue( r.isEitherArray() ? 64 : r.isError() ? 16 : r.isLogical() ? 4 : r.isText() ? 2 : 1 );
                return;
            case 105:
                r.setValue( r.isRef() );
                return;
            case 66:
                if ((d = numbers( fi, stack, index, 3 )) != null)
                    {
                    // Each part is truncated before the sum and only the fraction of a day is
                    // kept, so 25, 0, 0 gives 1/24; a negative total is error 6.
                    double t = ((int) d[0] * 3600.0 + (int) d[1] * 60 + (int) d[2]) / 86400;
                    setNumber( r, t < 0 ? Double.NaN : t - Math.floor( t ) );
                    }
                return;
            case 140: case 141:
                {
                // DATEVALUE and TIMEVALUE: a text that reads as a date or a time
                short[] kind = { -1 };
                if (!r.checkValue( fi ))
                    return;
                // Only a text that stringToNumber reads with a kind from 14 to 22 is accepted; 140
                // keeps the day part of the number, 141 the fraction of the day.
                if (!r.isText() || !r.stringToNumber( fi.m_calcEngine.m_group, r.m_text.toString(), kind )
                        || kind[0] < 14 || kind[0] > 22)
                    r.setError( (short) 3 );
                else r.setValue( m_id == 140 ? Math.floor( r.m_nNumber ) : r.m_nNumber - Math.floor( r.m_nNumber ) );
                return;
                }
            case 28:
                lookupVector( fi, stack, index, nArgs );
                return;
            case 78:
                offset( fi, stack, index, nArgs );
                return;
            case 148:
                indirect( fi, stack, index, nArgs );
                return;
            case 219:
                address( fi, stack, index, nArgs );
                return;
            case 115: case 116:
                {
                // The count defaults to 1 and is clipped to the length, so 10 characters of "abc"
                // give "abc"; 115 takes them from the start, 116 from the end.
                int n = 1;
                if (nArgs > 1)
                    {
                    // This call reports into stack[index + 1], the count's own slot, so its value
                    // is copied into the result by hand.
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
                // From a 1-based start, n characters: "hello", 2, 3 gives "ell", and a start past
                // the end gives empty text.
                if (r.checkText( fi ) && (d = numbers( fi, stack, index + 1, 2 )) != null)
                    {
                    String s = r.m_text.toString();
                    int start = (int) d[0] - 1, n = (int) d[1];
                    if (start < 0 || n < 0)
                        r.setError( (short) 3 );
                    else r.setText( start >= s.length() ? "" : s.substring( start, start + Math.min( n, s.length() - start ) ) );
                    }
                else if (!r.isError())
                    fi.failArgsAt( 3, index );
                return;
            case 117:
                // String.equals makes the comparison exact, case included.
                if (fi.checkTextArgs( 2, index ))
                    r.setValue( r.m_text.toString().equals( stack[index + 1].m_text.toString() ) );
                return;
            case 336:
                {
                StringBuilder b = new StringBuilder();
                // Each argument must become text; the first that cannot becomes the result and
                // ends the loop.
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
                // A text that does not read as a number is error 3; other values keep what
                // checkNumber made of them.
                if (r.isText())
                    {
                    if (!r.checkNumber( fi ))
                        r.setError( (short) 3 );
                    }
                else r.checkNumber( fi );
                return;
            case 30:
                // Repeats the text: "ab" with 3 gives "ababab"; a negative count, or one whose
                // product with the length passes 32767, is error 3.
                if (r.checkText( fi ) && (d = numbers( fi, stack, index, index + 1, 1 )) != null)
                    {
                    // a result past the 32767 characters of cell text is #VALUE!
                    if (d[0] < 0 || d[0] * r.m_text.length() > 32767)
                        r.setError( (short) 3 );
                    else r.setText( r.m_text.toString().repeat( (int) d[0] ) );
                    }
                return;
            case 111:
                // Codes 1 to 255 become the char with that code; others are error 3.
                if ((d = numbers( fi, stack, index, 1 )) != null)
                    {
                    if (d[0] < 1 || d[0] > 255)
                        r.setError( (short) 3 );
                    else r.setText( String.valueOf( (char) (int) d[0] ) );
                    }
                return;
            case 121:
                // The code of the first char; empty text is error 3.
                if (r.checkText( fi ))
                    {
                    if (r.m_text.length() == 0)
                        r.setError( (short) 3 );
                    else r.setValue( r.m_text.charAt( 0 ) );
                    }
                return;
            case 82: case 124:
                {
                // The start defaults to 1 and counts from 1.
                int start = 1;
                if (nArgs > 2)
                    {
                    // As with the count above, the start's value is copied into the result by
                    // hand.
                    if ((d = numbers( fi, stack, index + 2, 1 )) == null)
                        {
                        r.copy( stack[index + 2] );
                        return;
                        }
                    start = (int) d[0];
                    }
                if (!fi.checkTextArgs( 2, index ))
                    return;
                // SEARCH takes the text as a pattern, without regard to case; FIND as it is
                CharBuffer within = stack[index + 1].m_text;
                // A start below 1 or more than one past the end finds nothing. FIND of "b" in
                // "abcb" from 3 searches from index 2, finds 3 and returns 4.
                int at = start < 1 || start > within.getLength() + 1 ? -1 : m_id == 82
                    ? within.findWildcard( WeightTable.getWeightTable( fi.m_calcEngine.m_group ), start - 1, r.m_text, 0, true, true, null )
                    : within.toString().indexOf( r.m_text.toString(), start - 1 );
                // Not found is error 3.
                if (at < 0)
                    r.setError( (short) 3 );
                else r.setValue( at + 1 );
                return;
                }
            default:
                break;
            }
        // the functions of numbers
        int n = variadic ? nArgs : m_nMinArgs;
        // Functions not handled above land here; variadic ones read nArgs numbers, the others
        // m_nMinArgs, and a failure has already left its value in r.
        if ((d = numbers( fi, stack, index, n )) == null)
            return;
        double x = d[0];
        switch (m_id)
            {
            case 15: setNumber( r, Math.sin( x ) ); break;
            case 16: setNumber( r, Math.cos( x ) ); break;
            case 17: setNumber( r, Math.tan( x ) ); break;
            case 18: setNumber( r, Math.atan( x ) ); break;
            // setNumber turns the NaN chosen for a bad domain into error 6, as for the root of a
            // negative number or the log of 0.
            case 20: setNumber( r, x < 0 ? Double.NaN : Math.sqrt( x ) ); break;
            case 21: setNumber( r, Math.exp( x ) ); break;
            case 22: setNumber( r, x <= 0 ? Double.NaN : Math.log( x ) ); break;
            case 23: setNumber( r, x <= 0 ? Double.NaN : Math.log10( x ) ); break;
            case 24: r.setValue( Math.abs( x ) ); break;
            case 25: r.setValue( Math.floor( x ) ); break;
            case 26: r.setValue( Math.signum( x ) ); break;
            // 27, 212 and 213 round to the nearest, away from zero and toward zero, with the
            // second argument as digits; 197 rounds toward zero, to 0 digits unless a second
            // number is read.
            case 27: setNumber( r, round( x, (int) d[1], 0 ) ); break;
            case 212: setNumber( r, round( x, (int) d[1], 1 ) ); break;
            case 213: setNumber( r, round( x, (int) d[1], -1 ) ); break;
            case 197: setNumber( r, round( x, n > 1 ? (int) d[1] : 0, -1 ) ); break;
            case 39:
                // The remainder takes the sign of the divisor: -7 and 3 give -7 - 3 * -3 = 2; a
                // divisor of 0 is error 2.
                if (d[1] == 0)
                    r.setError( (short) 2 );
                else setNumber( r, x - d[1] * Math.floor( x / d[1] ) );
                break;
            case 97:
                // atan2 takes y first, so the first argument is the x coordinate; both 0 is error
                // 2.
                if (x == 0 && d[1] == 0)
                    r.setError( (short) 2 );
                else setNumber( r, Math.atan2( d[1], x ) );
                break;
            case 98: setNumber( r, Math.abs( x ) > 1 ? Double.NaN : Math.asin( x ) ); break;
            case 99: setNumber( r, Math.abs( x ) > 1 ? Double.NaN : Math.acos( x ) ); break;
            case 109:
                {
                // The base defaults to 10; a base of 0 or below, or of 1, is error 6, as is a
                // number of 0 or below.
                double base = n > 1 ? d[1] : 10;
                setNumber( r, x <= 0 || base <= 0 || base == 1 ? Double.NaN : Math.log( x ) / Math.log( base ) );
                break;
                }
            case 184:
                {
                // Negative numbers are error 6.
                if (x < 0)
                    {
                    r.setError( (short) 6 );
                    break;
                    }
                double f = 1;
                // The fraction is dropped, so 5.9 gives 120; the loop stops once the product
                // overflows to infinity, and setNumber makes that error 6.
                for (int i = 2; i <= (int) x && !Double.isInfinite( f ); i++)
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
                // Rounds away from zero: 279 goes on to the next even whole number, 298 to the
                // next odd one, so 2.5 gives 4 and 3, and -1 gives -2 and -1.
                double a = Math.ceil( Math.abs( x ) );
                if (m_id == 279 ? a % 2 != 0 : a % 2 == 0)
                    a++;
                r.setValue( Math.copySign( a, x ) );
                break;
                }
            case 285: case 288:
                // 285 floors and 288 ceils to a multiple of the second argument, with 1e-12 of
                // tolerance: 7 and 2 give 6 and 8. A zero multiple is error 2 for 285 and 0 for
                // 288; opposite signs are error 6.
                if (d[1] == 0 && m_id == 285)
                    r.setError( (short) 2 );
                else if (d[1] == 0)
                    r.setValue( 0 );
                else if (x * d[1] < 0)
                    r.setError( (short) 6 );
                else setNumber( r, (m_id == 285 ? Math.floor( x / d[1] + 1e-12 ) : Math.ceil( x / d[1] - 1e-12 )) * d[1] );
                break;
            case 294: setNumber( r, Distributions.normsdist( x ) ); break;
            case 70:
                {
                // WEEKDAY: serial 1 is a Sunday; type 1 counts from Sunday = 1, 2 from Monday = 1, 3 from Monday = 0
                int type = n > 1 ? (int) d[1] : 1, day = (int) ((Math.floor( x ) + 6) % 7);
                // Serial 1 gives day 0, a Sunday: type 1 returns 1, type 2 returns (0 + 6) % 7 + 1
                // = 7 and type 3 returns 6. A negative serial or another type is error 6.
                setNumber( r, x < 0 || type < 1 || type > 3 ? Double.NaN : type == 1 ? day + 1 : (day + 6) % 7 + 3 - type );
                break;
                }
            case 71: case 72: case 73:
                {
                // The fraction of the day in seconds, rounded: 0.75 gives 64800, so hour 18,
                // minute 0 and second 0. The modulo turns a fraction that rounds up to a full day
                // into 0.
                long s = Math.round( (x - Math.floor( x )) * 86400 ) % 86400;
                setNumber( r, x < 0 ? Double.NaN : m_id == 71 ? s / 3600 : m_id == 72 ? s / 60 % 60 : s % 60 );
                break;
                }
            case 220:
                {
                // DAYS360: months of 30 days, by the US method or, when asked, the European one
                if (x < 0 || d[1] < 0)
                    {
                    r.setError( (short) 6 );
                    break;
                    }
                // Only the whole days of both serials count.
                LocalDate a = date( (int) x ), b = date( (int) d[1] );
                int da = a.getDayOfMonth(), db = b.getDayOfMonth();
                // A third argument other than 0 asks for the European method, where a 31st becomes
                // the 30th at both ends.
                if (n > 2 && d[2] != 0)
                    {
                    da = Math.min( da, 30 );
                    db = Math.min( db, 30 );
                    }
                else
                    {
                    // From the 31st of January to the 31st of March, da becomes 30, then db
                    // becomes 30, and the result is 0 * 360 + 2 * 30 + 30 - 30 = 60.
                    if (da == 31 || a.getMonthValue() == 2 && da == a.lengthOfMonth())
                        da = 30;
                    if (db == 31 && da == 30)
                        db = 30;
                    }
                r.setValue( (b.getYear() - a.getYear()) * 360 + (b.getMonthValue() - a.getMonthValue()) * 30 + db - da );
                break;
                }
            // A number that reaches neither switch gives error 3.
            default: r.setError( (short) 3 ); break;
            }
        }

    /** The date of the serial number, as the file format counts days from 1900. */
    static LocalDate date( int serial )
        { return LocalDate.of( 1899, 12, serial < 60 ? 31 : 30 ).plusDays( serial ); }

    /** LOWER, UPPER, PROPER, TRIM and CLEAN. */
    private String transform( String s )
        {
        switch (m_id)
            {
            case 112: return s.toLowerCase();
            case 113: return s.toUpperCase();
            // Leading and trailing whitespace goes, and runs of spaces inside shrink to one.
            case 118: return s.trim().replaceAll( " +", " " );
            // Removes the chars 0 to 31.
            case 162: return s.replaceAll( "[\\x00-\\x1f]", "" );
            default:
                // a letter after a letter is small, any other capital
                StringBuilder b = new StringBuilder( s.length() );
                // "hello world2x" becomes "Hello World2X": the x follows the digit 2, which is not
                // a letter.
                for (int i = 0; i < s.length(); i++)
                    {
                    char c = s.charAt( i );
                    boolean after = i > 0 && Character.isLetter( s.charAt( i - 1 ) );
                    b.append( after ? Character.toLowerCase( c ) : Character.toUpperCase( c ) );
                    }
                return b.toString();
            }
        }

    /** Sets the value as text in the format of the pattern, in the locale's separators when local; a bad pattern gives #VALUE!. */
    private static void format( FormulaEvaluator fi, ResultValue r, String pattern, boolean local )
        {
        LockGroup group = fi.m_calcEngine.m_group;
        FormatFlag format = new FormatFlag( 0, false );
        // Local uses the group's own locale info; otherwise the group is asked for the info of the
        // flag 0x20000000.
        CalcContext ctx = local ? group.getBasicLocaleInfo() : group.getBasicLocaleInfo( 0x20000000 );
        // A pattern that fails to parse leaves r with error 3 and nothing formatted.
        if (!format.parse( group, new CharBuffer( pattern ), null, ctx ))
            {
            r.setError( (short) 3 );
            return;
            }
        FormattedNumberBuffer out = new FormattedNumberBuffer();
        // The value in r is formatted into out and then replaced by the text.
        format.format( group, r, out );
        r.setText( out.toString() );
        }

    /** The serial number of the date, as the file format counts days from 1900. */
    private static double serial( LocalDate date )
        {
        // Days from the 30th of December 1899, less one before the 1st of March 1900: the 28th of
        // February gives 60 - 1 = 59 and the 1st of March 61, which leaves serial 60 for the 29th.
        long days = ChronoUnit.DAYS.between( LocalDate.of( 1899, 12, 30 ), date );
        return days < 61 ? days - 1 : days;
        }

    /** ROW, COLUMN, ROWS and COLUMNS. */
    private void position( FormulaEvaluator fi, ResultValue r, int nArgs )
        {
        if (nArgs == 0)
            {
            // Without arguments the calc cell's own row or column is used, else the relative
            // offsets; the + 1 turns them into 1-based numbers.
            int row = fi.m_calcCell != null ? fi.m_calcCell.m_iRow : fi.m_iRelativeRowOffset;
            int col = fi.m_calcCell != null ? fi.m_calcCell.m_iCol : fi.m_iRelativeColOffset;
            r.setValue( (m_id == 8 ? row : col) + 1 );
            return;
            }
        if (r.isEitherArray())
            {
            // An array answers only the counts; ROW and COLUMN of an array are error 3.
            if (m_id == 76 || m_id == 77)
                r.setValue( m_id == 76 ? r.getEitherArray().getRowCount() : r.getEitherArray().getColCount() );
            else r.setError( (short) 3 );
            return;
            }
        if (!r.checkRange())
            return;
        boolean rows = m_id == 8;
        // first and n are for rows under ROW and for columns otherwise; only 8 and 9 read them.
        int first = rows ? r.getRow1() : r.getCol1(), n = (rows ? r.getRow2() : r.getCol2()) - first + 1;
        switch (m_id)
            {
            case 8: case 9:
                // One row or column, or a call where no array is taken, gives the first number.
                if (n == 1 || !fi.isArrayTaken())
                    {
                    r.setValue( first + 1 );
                    break;
                    }
                // where an array is taken, a range of several rows or columns gives their numbers
                app.binary.CellMatrix m = new app.binary.CellMatrix();
                // ROW of the 0-based rows 4 to 6 gives a column of 5, 6 and 7; COLUMN gives a row.
                m.setSize( rows ? n : 1, rows ? 1 : n );
                for (int i = 0; i < n; i++)
                    m.getValue( rows ? i : 0, rows ? 0 : i ).setValue( first + i + 1 );
                r.setROArray( m );
                break;
            case 76: r.setValue( r.getRow2() - r.getRow1() + 1 ); break;
            default: r.setValue( r.getCol2() - r.getCol1() + 1 ); break;
            }
        }

    /** The value of the cell, or null for an empty cell. */
    private static CellValue cell( FormulaEvaluator fi, Worksheet sheet, int row, int col ) throws InterruptedException
        {
        FormattedCell c = fi.getCellValue( sheet, row, col );
        // Empty cells count as missing, which callers see as null.
        return c == null || c.isEmpty() ? null : c;
        }

    /**
     * -1, 0 or 1 as the cell is less, equal or greater than the value; 2 when they differ in kind.
     * A text value taken as a pattern is equal (0) to a text that it matches whole, else greater (1).
     */
    private static int compare( FormulaEvaluator fi, CellValue cell, ResultValue v, boolean pattern )
        {
        // Errors and missing cells give 2, so they match nothing.
        if (cell == null || cell.isError())
            return 2;
        if (v.isNumber() && cell.isNumber())
            return Double.compare( cell.m_nNumber, v.m_nNumber );
        if (v.isText() && cell.isText() && pattern)
            return cell.m_text.matchesWildcard( WeightTable.getWeightTable( fi.m_calcEngine.m_group ), v.m_text ) ? 0 : 1;
        // Text compares through the group's text rules, reduced to its sign.
        if (v.isText() && cell.isText())
            return Integer.signum( cell.m_text.compare( fi.m_calcEngine.m_group, v.m_text, true ) );
        // Logicals compare by their numbers.
        if (v.isLogical() && cell.isLogical())
            return Double.compare( cell.m_nNumber, v.m_nNumber );
        return 2;
        }

    /** MATCH, HLOOKUP and VLOOKUP: an exact match, or the last value not greater in a sorted range. */
    private void lookup( FormulaEvaluator fi, ResultValue[] stack, int index, int nArgs ) throws InterruptedException
        {
        ResultValue r = stack[index], range = stack[index + 1];
        // An error as the lookup value stays as the result.
        if (r.isError())
            return;
        // A range that is neither an array nor a reference becomes the result as it is.
        if (!range.isEitherArray() && !range.checkRange())
            {
            r.copy( range );
            return;
            }
        int pick = 1;
        boolean sorted = true;
        // MATCH has its type third, the two lookups their sorted flag fourth.
        int optional = m_id == 64 ? 2 : 3;
        if (m_id != 64)
            {
            // The lookups read the 1-based row or column to return from.
            double[] d = numbers( fi, stack, index, index + 2, 1 );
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
                // MATCH type: above 0 for ascending, below 0 for descending, 0 for an exact match,
                // which also turns on pattern matching.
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
                // For the lookups, false asks for an exact match with pattern matching.
                sorted = o.getLogical();
                }
            }
        Worksheet sheet = range.isRef() ? range.m_sheet : null;
        int rows = range.getRowCount(), cols = range.getColCount();
        // Number 102 searches down the first column, 101 across the first row; MATCH goes down a
        // single column and across otherwise.
        boolean down = m_id == 102 || m_id == 64 && cols == 1;
        int n = down ? rows : cols;
        // Rows past the sheet's last row are not searched.
        if (down && sheet != null && range.getRow2() > sheet.getRow2())
            n = sheet.getRow2() - range.getRow1() + 1;
        // MATCH looks in one row or one column
        if (m_id == 64 ? rows > 1 && cols > 1 : pick < 1 || pick > (down ? cols : rows))
            {
            // A MATCH range of several rows and columns is error 7; a pick below 1 is error 3, one
            // past the width of the range error 4.
            r.setError( (short) (m_id == 64 ? 7 : pick < 1 ? 3 : 4) );
            return;
            }
        int found = -1;
        // In a sorted ascending search a smaller value moves found and a larger one ends the
        // search: 25 in 10, 20, 30 stops at 30 with found 1, and MATCH returns 2. Equal values
        // keep moving found, so 20 in 10, 20, 20, 30 takes the second 20; values of another kind
        // are passed over.
        for (int i = 0; i < n; i++)
            {
            CellValue c = at( fi, range, down ? i : 0, down ? 0 : i );
            int cmp = compare( fi, c, r, !sorted );
            if (cmp == 0)
                {
                found = i;
                // An unsorted search takes the first match.
                if (!sorted)
                    break;
                }
            else if (sorted && cmp != 2 && cmp * type < 0)
                found = i;
            else if (sorted && cmp != 2 && cmp * type > 0)
                break;
            }
        // Nothing found is error 7.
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
        // The pick gives the column (down) or the row (across) of the found entry.
        CellValue c = at( fi, range, down ? found : pick - 1, down ? pick - 1 : found );
        if (c == null)
            r.setEmpty();
        else r.copy( c );
        }

    /**
     * INDEX of a reference or an array: the cell at the row and column, the whole column for row 0
     * and the whole row for column 0, in the area of a list of areas that the fourth argument picks.
     */
    private void index( FormulaEvaluator fi, ResultValue[] stack, int index, int nArgs ) throws InterruptedException
        {
        ResultValue r = stack[index];
        // Row, column and area number follow the reference, as many as given.
        double[] d = numbers( fi, stack, index, index + 1, nArgs - 1 );
        if (d == null)
            return;
        int row = (int) d[0], col = d.length > 1 ? (int) d[1] : 0, area = d.length > 2 ? (int) d[2] : 1;
        // For a list of areas, the area number picks one and the rest works on it alone; any other
        // reference accepts only area 1, else error 4.
        if (r.isRegion() && area >= 1 && area <= r.m_region.getAreaCount())
            {
            sheet.CellRange2 a = r.m_region.getArea( area - 1 );
            r.setArea( r.m_region.m_sheet, a.getRow1(), a.getCol1(), a.getRow2(), a.getCol2() );
            }
        else if (area != 1)
            {
            r.setError( (short) 4 );
            return;
            }
        if (!r.isEitherArray() && !r.checkRange())
            return;
        int rows = r.getRowCount(), cols = r.getColCount();
        // With a single row and one number, that number is the column: INDEX of A1:E1 and 3 is C1.
        if (rows == 1 && d.length == 1)
            {
            col = row;
            row = 1;
            }
        // A single column needs no column number.
        if (col == 0 && cols == 1)
            col = 1;
        if (row < 0 || col < 0 || row > rows || col > cols)
            {
            r.setError( (short) 4 );
            return;
            }
        // Row 0 or column 0 keeps the whole height or width: INDEX of A1:C3, 0, 2 gives the area
        // B1:B3.
        int height = row == 0 ? rows : 1, width = col == 0 ? cols : 1;
        row = Math.max( row, 1 ) - 1;
        col = Math.max( col, 1 ) - 1;
        if (r.isEitherArray())
            {
            app.binary.CellMatrix m = r.getEitherArray(), part = new app.binary.CellMatrix();
            part.setSize( height, width );
            for (int i = 0; i < height; i++)
                for (int j = 0; j < width; j++)
                    part.getValue( i, j ).copy( m.getValue( row + i, col + j ) );
            // One value is returned as itself rather than as a 1 by 1 array.
            if (height * width == 1)
                r.copy( part.getValue( 0, 0 ) );
            else r.setROArray( part );
            return;
            }
        if (height * width > 1)
            {
            row += r.getRow1();
            col += r.getCol1();
            r.setArea( r.m_sheet, row, col, row + height - 1, col + width - 1 );
            return;
            }
        // A single cell becomes a reference to it, which derefValue then turns into its value.
        r.setCell( r.m_sheet, r.getRow1() + row, r.getCol1() + col );
        fi.derefValue( r, -1, 0, 0, 0 );
        }

    /** The value at row r, column c of a reference or an array, the value itself else; null for an empty cell. */
    private static CellValue at( FormulaEvaluator fi, ResultValue v, int r, int c ) throws InterruptedException
        {
        if (v.isEitherArray())
            return v.getEitherArray().getValue( r, c );
        // A single value that is neither an array nor a reference answers for every position.
        return v.isRef() ? cell( fi, v.m_sheet, v.getRow1() + r, v.getCol1() + c ) : v;
        }

    /**
     * LOOKUP: the last value not greater than the value in a sorted vector, or in the first row of
     * an area wider than high (else its first column); the result is at the same place of the
     * result vector, or of the last row or column.
     */
    private void lookupVector( FormulaEvaluator fi, ResultValue[] stack, int index, int nArgs ) throws InterruptedException
        {
        // The result vector is the last argument, which is the search vector itself when there are
        // two.
        ResultValue r = stack[index], where = stack[index + 1], result = stack[index + nArgs - 1];
        if (!r.checkValue( fi ))
            return;
        // An error, a reference that is not one range, a 3-D area or a list of areas ends the
        // call; a value that is not an error is replaced by error 3.
        for (ResultValue v : new ResultValue[] { where, result })
            if (v.isError() || v.isRef() && (!v.checkRange() || v.isArea3d() || v.isRegion()))
                {
                r.copy( v );
                if (!r.isError())
                    r.setError( (short) 3 );
                return;
                }
        int rows = where.getRowCount(), cols = where.getColCount();
        // The search runs across when the vector is wider than high.
        boolean across = cols > rows;
        // Down a reference, rows past the sheet's last row are not searched.
        int n = across ? cols : where.isRef() ? Math.min( rows, where.m_sheet.getRow2() - where.getRow1() + 1 ) : rows;
        int found = -1;
        for (int i = 0; i < n; i++)
            {
            int cmp = compare( fi, at( fi, where, across ? 0 : i, across ? i : 0 ), r, false );
            // Entries of another kind are passed over; the search ends at the first greater entry,
            // keeping the last that was not greater.
            if (cmp == 2)
                continue;
            if (cmp > 0)
                break;
            found = i;
            }
        // With a result vector its own shape decides the direction; without one, the last row
        // (across) or last column (down) of the search area gives the result.
        if (nArgs > 2)
            across = result.getColCount() > result.getRowCount();
        // LOOKUP(25, A1:A3, B1:B3) with 10, 20 and 30 in A finds index 1 and reads B2.
        int row = across ? nArgs > 2 ? 0 : rows - 1 : found, col = across ? found : nArgs > 2 ? 0 : cols - 1;
        // No match, or an array too small for the position, is error 7.
        if (found < 0 || result.isEitherArray() && (row >= result.getRowCount() || col >= result.getColCount()))
            {
            r.setError( (short) 7 );
            return;
            }
        CellValue c = at( fi, result, row, col );
        if (c == null)
            r.setEmpty();
        else r.copy( c );
        }

    /** OFFSET: the reference moved by rows and columns, of the height and width given or of its own. */
    private static void offset( FormulaEvaluator fi, ResultValue[] stack, int index, int nArgs )
        {
        ResultValue r = stack[index];
        // Height and width count only when their arguments are present and not empty.
        boolean height = nArgs > 3 && !stack[index + 3].isEmpty(), width = nArgs > 4 && !stack[index + 4].isEmpty();
        double[] d;
        if (!r.checkRange() || (d = numbers( fi, stack, index, index + 1, nArgs - 1 )) == null)
            return;
        // B2 moved by 1 row and 2 columns becomes D3, 0-based row 2, column 3.
        int row = r.getRow1() + (int) d[0], col = r.getCol1() + (int) d[1];
        int rows = height ? (int) d[2] : r.getRowCount(), cols = width ? (int) d[3] : r.getColCount();
        // A size below 1 or a corner outside the limits tested here is error 4.
        if (rows < 1 || cols < 1 || row < 0 || col < 0 || row + rows - 1 > 0x3fffffff || col + cols - 1 > 32767)
            r.setError( (short) 4 );
        else if (rows == 1 && cols == 1)
            r.setCell( r.m_sheet, row, col );
        else r.setArea( r.m_sheet, row, col, row + rows - 1, col + cols - 1 );
        }

    /**
     * Matches R and C, each with an optional absolute or bracketed relative number, in either
     * case.
     */
    private static final Pattern s_r1c1 = Pattern.compile( "R(\\[-?\\d+]|\\d+)?C(\\[-?\\d+]|\\d+)?", Pattern.CASE_INSENSITIVE );

    /** INDIRECT: the reference that the text gives, in the A1 or the R1C1 style. */
    private static void indirect( FormulaEvaluator fi, ResultValue[] stack, int index, int nArgs ) throws InterruptedException
        {
        ResultValue r = stack[index];
        String s = text( fi, stack, index, index );
        Boolean a1 = logical( fi, stack, index, index + 1, nArgs, true );
        if (s == null || a1 == null)
            return;
        // The formula cell's relative offsets are both the base of relative R1C1 parts and the
        // cell where the text is parsed and evaluated.
        int row = fi.m_iRelativeRowOffset, col = fi.m_iRelativeColOffset;
        if (!a1)
            {
            // R2C3 is $C$2; R[1]C[-1] the cell a row down and a column left, R and C alone the cell's own
            Matcher m = s_r1c1.matcher( s );
            StringBuilder b = new StringBuilder();
            while (m.find())
                {
                // Each match is rewritten in the A1 style before parsing; a negative place or a
                // column past 32767 is error 4.
                int rr = place( m.group( 1 ), row ), cc = place( m.group( 2 ), col );
                if (rr < 0 || cc < 0 || cc > 32767)
                    {
                    r.setError( (short) 4 );
                    return;
                    }
                CharBuffer ref = new CharBuffer();
                SheetRefs.formatRCNr( rr, cc, true, true, ref );
                // quoteReplacement keeps the dollar signs of the A1 text from being read as group
                // references.
                m.appendReplacement( b, Matcher.quoteReplacement( ref.toString() ) );
                }
            s = m.appendTail( b ).toString();
            }
        try
            {
            // The text is parsed as a formula at the cell and evaluated; a result that is not a
            // reference, or a SheetErrors from parsing, is error 4.
            CompiledFormula f = (CompiledFormula) fi.m_calcEngine.parse( s, fi.m_book, fi.m_sheet, row, col, 0x100000, null, null );
            ResultValue v = fi.evaluate( f, fi.m_sheet, row, col, fi.m_calcCell, true );
            if (v.isRef())
                r.copy( v );
            else r.setError( (short) 4 );
            // v goes back to the evaluator once its value is copied.
            fi.release( v );
            }
        catch (SheetErrors e)
            {
            r.setError( (short) 4 );
            }
        }

    /** A row or column of the R1C1 style: from 1, [relative] to the cell, or the cell's own. */
    private static int place( String part, int at )
        {
        if (part == null)
            return at;
        // place("[1]", 5) is 6, place("2", 5) is the 0-based 1.
        return part.startsWith( "[" ) ? at + Integer.parseInt( part.substring( 1, part.length() - 1 ) ) : Integer.parseInt( part ) - 1;
        }

    /**
     * ADDRESS: the text of the reference to the row and column, absolute as the type says, in the
     * A1 or the R1C1 style, on the sheet.
     */
    private static void address( FormulaEvaluator fi, ResultValue[] stack, int index, int nArgs )
        {
        ResultValue r = stack[index];
        // A missing or empty type means 1.
        boolean typed = nArgs > 2 && !stack[index + 2].isEmpty();
        Boolean a1 = logical( fi, stack, index, index + 3, nArgs, true );
        // Without a sheet argument the sheet is empty text and no prefix is written.
        String sheet = nArgs > 4 ? text( fi, stack, index, index + 4 ) : "";
        double[] d;
        // Row, column and type are read from the first three arguments.
        if (a1 == null || sheet == null || (d = numbers( fi, stack, index, typed ? 3 : 2 )) == null)
            return;
        int row = (int) d[0], col = (int) d[1], type = typed ? (int) d[2] : 1;
        // Rows up to 0x40000000, columns up to 32768 and types 1 to 4 are accepted; others are
        // error 3.
        if (row < 1 || col < 1 || row > 0x40000000 || col > 32768 || type < 1 || type > 4)
            {
            r.setError( (short) 3 );
            return;
            }
        CharBuffer b = new CharBuffer();
        if (!sheet.isEmpty())
            b.append( (sheet.matches( "[A-Za-z_][\\w.]*" ) ? sheet : "'" + sheet.replace( "'", "''" ) + "'") + "!" );
        // In R1C1, types 1 and 2 make the row absolute and odd types the column, so row 2, column
        // 3, type 4 gives R[2]C[3]; the A1 call gets the same two flags.
        if (a1)
            SheetRefs.formatRCNr( row - 1, col - 1, type <= 2, type % 2 == 1, b );
        else b.append( "R" + (type <= 2 ? "" + row : "[" + row + "]") + "C" + (type % 2 == 1 ? "" + col : "[" + col + "]") );
        r.setText( b.toString() );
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
        // A criterion text may start with a comparison; op records which, from 1 for <> to 6 for
        // =, with 0 for none.
        int op = 0;
        ResultValue value = new ResultValue();
        value.copy( criterion );
        if (criterion.isText())
            {
            String s = criterion.m_text.toString();
            // Two-char operators come first so that <= is not read as < followed by =.
            String[] ops = { "<>", "<=", ">=", "<", ">", "=" };
            for (int i = 0; i < ops.length; i++)
                if (s.startsWith( ops[i] ))
                    {
                    op = i + 1;
                    s = s.substring( ops[i].length() );
                    break;
                    }
            value.setText( s );
            // The rest of the text is used as a number when it reads as one, so ">5" compares
            // against 5.
            ResultValue number = new ResultValue();
            number.setText( s );
            if (number.checkNumber( fi ))
                value.copy( number );
            }
        Worksheet sheet = r.m_sheet;
        int r1 = r.getRow1(), c1 = r.getCol1(), r2 = Math.min( r.getRow2(), sheet.getRow2() ), c2 = r.getCol2();
        Worksheet sumSheet = sheet;
        int sr = r1, sc = c1;
        // A sum range gives only its top-left corner; the cells summed sit at the same offsets as
        // the matching criterion cells.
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
        // an empty cell matches "" and "=", and "<>" with any value but empty text
        boolean emptyText = value.isText() && value.m_text.length() == 0;
        // empty says whether a missing cell matches.
        boolean empty = op == 0 || op == 6 ? emptyText : op == 1 && !emptyText;
        // When empty cells match, rows past the sheet's last row are counted without reading: rows
        // 0 to 99 of two columns, on a sheet whose last row is 9, start count at (99 - 9) * 2 =
        // 180.
        double total = 0, count = empty ? (double) (r.getRow2() - Math.max( r2, r1 - 1 )) * (c2 - c1 + 1) : 0;
        for (int row = r1; row <= r2; row++)
            {
            CellColumn cells = sheet.getRow( row );
            // When empty cells match, every column is visited; otherwise a row stops at its last
            // cell and a missing row is skipped.
            int last = empty ? c2 : cells == null ? -1 : Math.min( c2, cells.getCell2() );
            for (int col = c1; col <= last; col++)
                {
                CellValue c = cell( fi, sheet, row, col );
                // Equality tests (no operator, = and <>) match text as a pattern; the others
                // compare.
                int cmp = compare( fi, c, value, op == 0 || op == 6 || op == 1 );
                // For <> a cell of another kind or an error also matches.
                boolean match = c == null ? empty : cmp != 2 && (op == 0 || op == 6 ? cmp == 0 : op == 1 ? cmp != 0
                    : op == 2 ? cmp <= 0 : op == 3 ? cmp >= 0 : op == 4 ? cmp < 0 : cmp > 0) || cmp == 2 && op == 1;
                if (!match)
                    continue;
                count++;
                // The sum cell counts only when it holds a number.
                CellValue s = cell( fi, sumSheet, sr + row - r1, sc + col - c1 );
                if (s != null && s.isNumber())
                    total += s.m_nNumber;
                }
            }
        // 346 returns the count, 345 the sum.
        r.setValue( m_id == 346 ? count : total );
        }

    /** SUM, MIN, MAX, PRODUCT and SUMSQ. */
    static final class Stat extends Aggregator
    {
        private final int m_op;
        private double m_value;
        private int m_count;

        Stat( int op ) { m_op = op; }

        @Override
        void init()
            {
            m_count = 0;
            // PRODUCT starts at 1, MIN and MAX at the opposite extremes, the sums at 0.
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
            // With no values, MIN, MAX and PRODUCT give 0 rather than their starting value; an
            // error already in the result stays.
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
                // A direct argument of text or logical counts when it reads as a number.
                if (val.isNumber() || (val.isText() || val.isLogical()) && val.checkNumber( cc ))
                    m_count++;
                }
            else if (val.isError())
                {
                // AND and OR keep the first error they meet, which finish reports.
                if (m_error == 0)
                    m_error = val.getError();
                }
            else if (!val.isEmpty())
                {
                // A value that is not logical is remembered as error 3 and not counted.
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
            // Cell values count by kind alone: COUNT takes numbers only, and AND and OR pass over
            // text cells.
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
                // A non-zero number counts as true.
                if (cell.m_nNumber != 0)
                    m_true++;
                }
            }

        @Override
        void finish( ResultValue result )
            {
            // AND needs each counted value true, OR just one; with nothing counted both give error
            // 3.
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
