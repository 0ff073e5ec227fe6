/*
 * Builds the function catalogue of the formula language from text entries and looks functions up
 * by name. registerFunctions parses each entry into an AddinFunction stored in
 * AddinFunction.m_funcs under its file-format number. It then lets register put implementing
 * subclasses in chosen slots, copying the parsed info onto each. getFuncLists later builds one
 * shared table from m_funcs, keyed by upper-cased name, so it has to run after registration to see
 * every function. find looks a name up in that table and falls back to add-ins.
 */
package formula;

import app.binary.LockGroup;

import java.util.HashMap;
import java.util.Locale;

/**
 * The functions of the formula language, by the numbers that the file format gives them, with the
 * names that formulas show and the number of their arguments.
 */
public class FunctionTable
{
    /**
     * number, name, arguments (n or min-max) and flags: v a call with the number of arguments, r
     * every argument a reference, f every argument after the first a reference, a every argument
     * an array, digits the arguments that are references, x always calculated, h hyperlink, s
     * subtotal.
     */
    private static final String[] s_table = {
        "0 COUNT 0-30 vr", "1 IF 2-3 v", "2 ISNA 1", "3 ISERROR 1", "4 SUM 0-30 vr", "5 AVERAGE 1-30 vr",
        "6 MIN 1-30 vr", "7 MAX 1-30 vr", "8 ROW 0-1 v1", "9 COLUMN 0-1 v1", "10 NA 0", "11 NPV 2-30 vr",
        "12 STDEV 1-30 vr", "13 DOLLAR 1-2 v", "14 FIXED 1-3 v", "15 SIN 1", "16 COS 1", "17 TAN 1",
        "18 ATAN 1", "19 PI 0", "20 SQRT 1", "21 EXP 1", "22 LN 1", "23 LOG10 1", "24 ABS 1", "25 INT 1",
        "26 SIGN 1", "27 ROUND 2", "28 LOOKUP 2-3 vr", "29 INDEX 2-4 v1", "30 REPT 2", "31 MID 3", "32 LEN 1",
        "33 VALUE 1", "34 TRUE 0", "35 FALSE 0", "36 AND 1-30 vr", "37 OR 1-30 vr", "38 NOT 1", "39 MOD 2",
        "40 DCOUNT 3 13", "41 DSUM 3 13", "42 DAVERAGE 3 13", "43 DMIN 3 13", "44 DMAX 3 13",
        "45 DSTDEV 3 13", "46 VAR 1-30 vr", "47 DVAR 3 13", "48 TEXT 2", "49 LINEST 1-4 vr",
        "50 TREND 1-4 vr", "51 LOGEST 1-4 vr", "52 GROWTH 1-4 vr", "56 PV 3-5 v", "57 FV 3-5 v",
        "58 NPER 3-5 v", "59 PMT 3-5 v", "60 RATE 3-6 v", "61 MIRR 3 1", "62 IRR 1-2 v1", "63 RAND 0 x",
        "64 MATCH 2-3 v2", "65 DATE 3", "66 TIME 3", "67 DAY 1", "68 MONTH 1", "69 YEAR 1",
        "70 WEEKDAY 1-2 v", "71 HOUR 1", "72 MINUTE 1", "73 SECOND 1", "74 NOW 0 x", "75 AREAS 1 1",
        "76 ROWS 1 1", "77 COLUMNS 1 1", "78 OFFSET 3-5 v1x", "82 SEARCH 2-3 v", "83 TRANSPOSE 1 1",
        "86 TYPE 1", "97 ATAN2 2", "98 ASIN 1", "99 ACOS 1", "100 CHOOSE 2-30 vf", "101 HLOOKUP 3-4 v2",
        "102 VLOOKUP 3-4 v2", "105 ISREF 1 1", "109 LOG 1-2 v", "111 CHAR 1", "112 LOWER 1", "113 UPPER 1",
        "114 PROPER 1", "115 LEFT 1-2 v", "116 RIGHT 1-2 v", "117 EXACT 2", "118 TRIM 1", "119 REPLACE 4",
        "120 SUBSTITUTE 3-4 v", "121 CODE 1", "124 FIND 2-3 v", "125 CELL 1-2 v2x", "126 ISERR 1",
        "127 ISTEXT 1", "128 ISNUMBER 1", "129 ISBLANK 1", "130 T 1", "131 N 1", "140 DATEVALUE 1",
        "141 TIMEVALUE 1", "142 SLN 3", "143 SYD 4", "144 DDB 4-5 v", "148 INDIRECT 1-2 vx", "162 CLEAN 1",
        "163 MDETERM 1 1", "164 MINVERSE 1 1", "165 MMULT 2 12", "167 IPMT 4-6 v", "168 PPMT 4-6 v",
        "169 COUNTA 0-30 vr", "183 PRODUCT 0-30 vr", "184 FACT 1", "189 DPRODUCT 3 13", "190 ISNONTEXT 1",
        "193 STDEVP 1-30 vr", "194 VARP 1-30 vr", "195 DSTDEVP 3 13", "196 DVARP 3 13", "197 TRUNC 1-2 v",
        "198 ISLOGICAL 1", "199 DCOUNTA 3 13", "205 FINDB 2-3 v", "206 SEARCHB 2-3 v", "207 REPLACEB 4",
        "208 LEFTB 1-2 v", "209 RIGHTB 1-2 v", "210 MIDB 3", "211 LENB 1", "212 ROUNDUP 2", "213 ROUNDDOWN 2",
        "214 ASC 1", "215 DBCS 1", "216 RANK 2-3 v2", "219 ADDRESS 2-5 v", "220 DAYS360 2-3 v", "221 TODAY 0 x",
        "222 VDB 5-7 v", "227 MEDIAN 1-30 vr", "228 SUMPRODUCT 1-30 va", "229 SINH 1", "230 COSH 1",
        "231 TANH 1", "232 ASINH 1", "233 ACOSH 1", "234 ATANH 1", "235 DGET 3 13", "244 INFO 1",
        "247 DB 4-5 v", "252 FREQUENCY 2 12", "261 ERROR.TYPE 1", "267 REGISTER.ID 2-3 v",
        "269 AVEDEV 1-30 vr", "270 BETADIST 3-5 v", "271 GAMMALN 1", "272 BETAINV 3-5 v", "273 BINOMDIST 4",
        "274 CHIDIST 2", "275 CHIINV 2", "276 COMBIN 2", "277 CONFIDENCE 3", "278 CRITBINOM 3", "279 EVEN 1",
        "280 EXPONDIST 3", "281 FDIST 3", "282 FINV 3", "283 FISHER 1", "284 FISHERINV 1", "285 FLOOR 2",
        "286 GAMMADIST 4", "287 GAMMAINV 3", "288 CEILING 2", "289 HYPGEOMDIST 4", "290 LOGNORMDIST 3",
        "291 LOGINV 3", "292 NEGBINOMDIST 3", "293 NORMDIST 4", "294 NORMSDIST 1", "295 NORMINV 3",
        "296 NORMSINV 1", "297 STANDARDIZE 3", "298 ODD 1", "299 PERMUT 2", "300 POISSON 3", "301 TDIST 3",
        "302 WEIBULL 4", "303 SUMXMY2 2 12", "304 SUMX2MY2 2 12", "305 SUMX2PY2 2 12", "306 CHITEST 2 12",
        "307 CORREL 2 12", "308 COVAR 2 12", "309 FORECAST 3 23", "310 FTEST 2 12", "311 INTERCEPT 2 12",
        "312 PEARSON 2 12", "313 RSQ 2 12", "314 STEYX 2 12", "315 SLOPE 2 12", "316 TTEST 4 12",
        "317 PROB 3-4 v12", "318 DEVSQ 1-30 vr", "319 GEOMEAN 1-30 vr", "320 HARMEAN 1-30 vr",
        "321 SUMSQ 0-30 vr", "322 KURT 1-30 vr", "323 SKEW 1-30 vr", "324 ZTEST 2-3 v1", "325 LARGE 2 1",
        "326 SMALL 2 1", "327 QUARTILE 2 1", "328 PERCENTILE 2 1", "329 PERCENTRANK 2-3 v1",
        "330 MODE 1-30 vr", "331 TRIMMEAN 2 1", "332 TINV 2", "336 CONCATENATE 0-30 v", "337 POWER 2",
        "342 RADIANS 1", "343 DEGREES 1", "344 SUBTOTAL 2-30 vrs", "345 SUMIF 2-3 v13", "346 COUNTIF 2 1",
        "347 COUNTBLANK 1 1", "350 ISPMT 4", "351 DATEDIF 3", "354 ROMAN 1-2 v", "358 GETPIVOTDATA 2-30 v12",
        "359 HYPERLINK 1-2 vh", "361 AVERAGEA 1-30 vr", "362 MAXA 1-30 vr", "363 MINA 1-30 vr",
        "364 STDEVPA 1-30 vr", "365 VARPA 1-30 vr", "366 STDEVA 1-30 vr", "367 VARA 1-30 vr",
        // the call of an add-in, whose name is the first argument
        "255 #FUNC! 1-31 vr",
    };

    /**
     * The one table that getFuncLists builds on its first call and returns to every caller
     * afterwards; null until then.
     */
    private static FunctionTable s_table0;
    /**
     * Maps each upper-cased function name to the function last put under it; filled once, in
     * getFuncLists.
     */
    private final HashMap<String, AddinFunction> m_byName = new HashMap<>();

    /** Fills AddinFunction.m_funcs, once. */
    static void registerFunctions()
        {
        // Each entry is a number, name, argument count and optional flags, separated by single
        // spaces, so no field may contain a space.
        for (String entry : s_table)
            {
            String[] f = entry.split( " " );
            AddinFunction func = new AddinFunction();
            func.m_eFuncNum = Integer.parseInt( f[0] );
            func.nameChars = f[1].toCharArray();
            // An argument field with a dash is a range: "2-3" gives dash 1, min 2 and max 3;
            // without a dash, as "1" for ISNA, min and max are both 1.
            int dash = f[2].indexOf( '-' );
            func.m_nMinArgs = Integer.parseInt( dash < 0 ? f[2] : f[2].substring( 0, dash ) );
            func.maxArgs = dash < 0 ? func.m_nMinArgs : Integer.parseInt( f[2].substring( dash + 1 ) );
            // A three-field entry such as "2 ISNA 1" has no flags, so the loop below does not run
            // and its flag fields keep the values a new AddinFunction has.
            String flags = f.length > 3 ? f[3] : "";
            for (int i = 0; i < flags.length(); i++)
                {
                char c = flags.charAt( i );
                // Letters set whole values: 'r' assigns -1 and 'f' assigns -2 to the aggregate
                // mask, 'a' assigns -1 and marks array arguments, and 'x', 'h' and 's' add formula
                // flags. Any other character is a digit and ORs in bit digit-1, so "40 DCOUNT 3
                // 13" gets bits 0 and 2 (1 | 4) and "64 MATCH 2-3 v2" gets bit 1. An assignment
                // after a digit would drop that digit's bit. After the loop, a subtotal's mask is
                // forced to -2, so "vrs" ends at -2, not -1.
                if (c == 'v') func.variadic = true;
                else if (c == 'r') func.m_iAggregateArgs = -1;
                else if (c == 'f') func.m_iAggregateArgs = -2;
                else if (c == 'a') { func.m_iAggregateArgs = -1; func.arrayArgs = true; }
                else if (c == 'x') func.formulaFlags |= CompiledFormula.ALWAYS_CALC;
                else if (c == 'h') func.formulaFlags |= CompiledFormula.HYPERLINK;
                else if (c == 's') func.formulaFlags |= CompiledFormula.SUBTOTAL;
                else func.m_iAggregateArgs |= 1 << (c - '1');
                }
            // the arguments of a subtotal after the first are references
            if ((func.formulaFlags & CompiledFormula.SUBTOTAL) != 0)
                func.m_iAggregateArgs = -2;
            // Stored under its file-format number; an entry whose number is already used replaces
            // the earlier one.
            AddinFunction.m_funcs[func.m_eFuncNum] = func;
            }
        CoreFunction.register( CoreFunction.s_ids, CoreFunction::new );
        CoreFunction.register( FinancialFunction.s_ids, FinancialFunction::new );
        CoreFunction.register( StatFunction.s_ids, StatFunction::new );
        CoreFunction.register( DatabaseFunction.s_ids, DatabaseFunction::new );
        CoreFunction.register( MatrixFunction.s_ids, MatrixFunction::new );
        // register hands copyInfo the entry the loop parsed for that number, so these calls have
        // to follow the loop; a number with no table entry gives copyInfo null.
        for (int id : PairStatistic.s_ids)
            register( new PairStatistic(), id );
        register( new Average(), 5 );
        register( new StdDevAggregate( true, false ), 12 );
        register( new StdDevAggregate( true, true ), 46 );
        register( new StdDevAggregate( false, false ), 193 );
        register( new StdDevAggregate( false, true ), 194 );
        register( new FrequencyAggregate(), 252 );
        register( new GeoMeanFunction(), 319 );
        register( new Kurtosis(), 322 );
        register( new KthLargest(), 325 );
        register( new StdErrAggregate(), 314 );
        register( new ZTestAccumulator(), 324 );
        // Two separate instances, so each takes the info of its own number, 362 or 363, through
        // copyInfo.
        register( new MaxFunction(), 362 );
        register( new MaxFunction(), 363 );
        for (int id : new int[] { 361, 364, 365, 366, 367 })
            register( new StdDevAggregator(), id );
        // These objects are not kept here; anything they add happens in their constructors.
        new SpreadsheetFunction();
        new EuroConvert();
        }

    /** Makes the function the implementation of the number. */
    static void register( AddinFunction func, int funcNum )
        {
        // Copies the current entry's info onto func before func takes that slot; calling it twice
        // for one number copies from the first replacement, not from the parsed entry.
        func.copyInfo( AddinFunction.m_funcs[funcNum] );
        AddinFunction.m_funcs[funcNum] = func;
        }

    /** The table of the names in the language; the names of the file format serve every language. */
    public static synchronized FunctionTable getFuncLists( LockGroup group, int lcid )
        {
        // Built on the first call only: group and lcid are not read, every language gets the same
        // table, and functions put into m_funcs after this call cannot be found by name.
        if (s_table0 == null)
            {
            s_table0 = new FunctionTable();
            // Null slots and nameless functions are skipped; upper-casing with Locale.ROOT keeps
            // the keys the same whatever the default locale, so "sum" and "SUM" meet under one
            // key.
            for (AddinFunction f : AddinFunction.m_funcs)
                if (f != null && f.nameChars != null)
                    s_table0.m_byName.put( new String( f.nameChars ).toUpperCase( Locale.ROOT ), f );
            }
        return s_table0;
        }

    /** The name of the function. */
    public String getName( AddinFunction func )
        { return func.nameChars != null ? new String( func.nameChars ) : "#FUNC!"; }

    /** The function of the name, without regard to case, or null; add-ins are found by name too. */
    public AddinFunction find( String name, LockGroup group )
        {
        // The name is upper-cased the same way as the keys, so "vlookup" finds VLOOKUP; a name not
        // in the table goes to AddinFunction.findAddin with this table and the lock group.
        AddinFunction f = m_byName.get( name.toUpperCase( Locale.ROOT ) );
        return f != null ? f : AddinFunction.findAddin( this, name, group );
        }
}
