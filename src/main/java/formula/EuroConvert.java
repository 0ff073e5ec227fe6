/*
 * Converts a number from one currency code to another by way of the euro. The source amount is
 * divided by its rate to get euros, which are rounded with the requested digit count. That result
 * is then multiplied by the target rate and, unless the display flag asks for full precision,
 * rounded to the target's decimals. The three tables are parallel arrays indexed by a code's
 * position in currencyCodes. Unknown codes and codes with a zero rate yield an error.
 */
package formula;

import app.binary.CharBuffer;
import util.MathUtil;

// ****************************************************************************
/**
 * Converts values between the euro and the currencies of the table below.
 */
public class EuroConvert extends AddinFunction
    {
    byte variant;

    /**
     * Null-terminated list; the null entry stops both lookup loops, and a code that is not found
     * leaves its index on that entry.
     */
    static private final CharBuffer[] currencyCodes =
        {
        new CharBuffer("EUR"),
        new CharBuffer("BEF"),
        new CharBuffer("LUF"),
        new CharBuffer("DEM"),
        new CharBuffer("ESP"),
        new CharBuffer("FRF"),
        new CharBuffer("IEP"),
        new CharBuffer("ITL"),
        new CharBuffer("NLG"),
        new CharBuffer("ATS"),
        new CharBuffer("PTE"),
        new CharBuffer("FIM"),
        new CharBuffer("DKK"),
        new CharBuffer("GRD"),
        new CharBuffer("SEK"),
        new CharBuffer("GBP"),
        null
        };

    /**
     * Units of each currency per euro, parallel to currencyCodes; a zero rate marks a code that
     * cannot be converted.
     */
    static private final double[] currencyRates =
        {
        1.0,
        40.3399,
        40.3399,
        1.95583,
        166.386,
        6.55957,
        0.787564,
        1936.27,
        2.20371,
        13.7603,
        200.482,
        5.94573,
        0.0,
        0.0,
        0.0,
        0.0
        };

    /**
     * Decimal places the converted result is rounded to when the display argument is false,
     * parallel to currencyCodes.
     */
    static private final int[] currencyDecimals =
        {
        2, 0, 0, 2, 0, 2, 2, 0, 2, 2, 1, 2, 0, 0, 0 , 0
        };

    /** Creates and configures the Euroconvert function instance */
    EuroConvert( )
        {
        this( (byte) 0 , "Euroconvert" , 1073742166 , 3 , 5 );
        setAllRefArgs();
        funcFlags = 12320;
        }

    /** Creates a function with the given variant, name, code and argument counts */
    public EuroConvert( byte variant , String functionName ,
            int functionCode , int minArgs , int maxArgs )
        {
        super( functionName , functionCode , true , 255 , minArgs , maxArgs , (short) -1 );
        this.variant = variant;
        }

    @Override
    public void evaluate( FormulaEvaluator fi , int variant )
        {
        // get the parameters...

        ResultValue curVal = fi.getCurVal();
        ResultValue next1 = curVal.getNext(); ResultValue next2 = next1.getNext();
        // The variant is the argument count: 3 leaves out both optional values, 4 adds the display
        // flag, 5 also adds the digit count.
        ResultValue next3 = (variant<4) ? null : next2.getNext();
        ResultValue next4 = (variant!=5) ? null : next3.getNext();

        // validate...

        if (!curVal.checkNumber( fi ) || !next1.checkText( fi ) ||
            !next2.checkText( fi ) || ((variant >= 4) && !next3.checkLogical( fi )) ||
            ((variant == 5) && !next4.checkInt( fi )) ) { curVal.setError( (short) 3 ); return; }

        // extract the values...

        double number = curVal.getNumber();
        CharBuffer from = next1.m_text, to = next2.m_text;

        boolean display = (next3!=null) ? next3.getLogical() : false;
        int digits = (next4!=null) ? (int) Math.rint( next4.getNumber() ) : 15;
        // Clamped to 3..15, so 2 becomes 3 and 20 becomes 15; at 15 no intermediate rounding is
        // done.
        if (digits < 3) digits = 3; else if (digits > 15) digits = 15;

        // look up the required currency...

        int indexFrom = 0; for (; currencyCodes[indexFrom] != null; indexFrom++)
            if (currencyCodes[indexFrom].equalsIgnoreCase( from )) break;
        int indexTo = 0; for (; currencyCodes[indexTo] != null; indexTo++)
            if (currencyCodes[indexTo].equalsIgnoreCase( to )) break;

        // Testing the code for null first keeps an unmatched index (16) from reading past the end
        // of the shorter rate table.
        if ((currencyCodes[indexFrom] == null) || (currencyCodes[indexTo] == null) ||
            (currencyRates[indexFrom] == 0) || (currencyRates[indexTo] == 0))
            { curVal.setError( (short) 3 ); return; }

        // from source currency to euro, then to the target currency...

        if      (indexFrom == indexTo) ; // nothing
        else
            {
            double ecu = number;
            // Index 0 is the euro itself with rate 1.0, so the division is skipped.
            if (indexFrom != 0) ecu /= currencyRates[indexFrom];
            if (digits < 15) ecu = MathUtil.round( ecu , digits );
            // With the default arguments, 100 DEM to FRF gives 100 / 1.95583 = 51.129 euros, times
            // 6.55957 = 335.386, rounded to 2 decimals = 335.39.
            number = ecu * currencyRates[indexTo];
            if (!display) number = MathUtil.round( number , currencyDecimals[indexTo] );
            }

        curVal.setValue( number );
        }
    }
