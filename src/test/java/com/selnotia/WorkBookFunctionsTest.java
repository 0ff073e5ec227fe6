package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The functions of the formula language by family, through setFormula and recalc: values worked
 * out by hand or known from the definitions, and an error case of each family.
 */
class WorkBookFunctionsTest {

    private static final String ERRORS = "#NULL! #DIV/0! #VALUE! #REF! #NAME? #NUM! #N/A";

    /**
     * Each case is a formula, set in Z1, and what it gives: a number (to its last digit written),
     * a "text" in quotes or an error.
     */
    private static void check(WorkBook wb, String... cases) throws Exception {
        for (int i = 0; i < cases.length; i += 2) {
            String formula = cases[i], expected = cases[i + 1];
            wb.setFormula(0, 25, formula);
            wb.setFormula(1, 25, "ERROR.TYPE(Z1)");
            wb.recalc();
            if (expected.startsWith("#")) {
                assertEquals(Arrays.asList(ERRORS.split(" ")).indexOf(expected) + 1, wb.getNumber(1, 25), formula);
            } else if (expected.startsWith("\"")) {
                assertEquals(expected.substring(1, expected.length() - 1), wb.getText(0, 25), formula);
            } else {
                int dot = expected.indexOf('.');
                double tolerance = dot < 0 ? 1e-9 : Math.pow(10, dot + 1 - expected.length());
                assertEquals(Double.parseDouble(expected), wb.getNumber(0, 25), tolerance, formula);
            }
        }
    }

    /** Fills the rows from the cell at row, col; a value in quotes is text. */
    private static void fill(WorkBook wb, int row, int col, String... rows) throws Exception {
        for (int r = 0; r < rows.length; r++) {
            String[] values = rows[r].split(" ");
            for (int c = 0; c < values.length; c++) {
                if (values[c].startsWith("\"")) {
                    wb.setText(row + r, col + c, values[c].substring(1));
                } else if (!values[c].equals("_")) {
                    wb.setNumber(row + r, col + c, Double.parseDouble(values[c]));
                }
            }
        }
    }

    @Test
    void text() throws Exception {
        check(new WorkBook(),
            "DOLLAR(1234.567)", "\"$1,234.57\"", "DOLLAR(-1234.567,-2)", "\"($1,200)\"",
            "FIXED(1234.567,1)", "\"1,234.6\"", "FIXED(-1234.567,-1,TRUE)", "\"-1230\"", "FIXED(44.332)", "\"44.33\"",
            "TEXT(11.25,\"0.00\")", "\"11.25\"", "TEXT(0.285,\"0.0%\")", "\"28.5%\"", "TEXT(\"1234.5\",\"#,##0\")", "\"1,235\"",
            "TEXT(DATE(2024,3,15),\"yyyy-mm-dd\")", "\"2024-03-15\"", "TEXT(\"abc\",\"0.00\")", "\"abc\"",
            "PROPER(\"this is a TITLE, 2-way\")", "\"This Is A Title, 2-Way\"",
            "REPLACE(\"abcdefghijk\",6,5,\"*\")", "\"abcde*k\"", "REPLACE(\"2009\",3,2,\"10\")", "\"2010\"",
            "SUBSTITUTE(\"hello world\",\"world\",\"there\")", "\"hello there\"",
            "SUBSTITUTE(\"Quarter 1, 2011\",\"1\",\"2\",3)", "\"Quarter 1, 2012\"",
            "T(\"Rainfall\")&T(19)", "\"Rainfall\"", "N(7)+N(\"Even\")+N(TRUE)", "8",
            "CLEAN(CHAR(9)&\"Monthly report\"&CHAR(10))", "\"Monthly report\"",
            // a start before the first character, an instance before the first
            "REPLACE(\"abc\",0,1,\"x\")", "#VALUE!", "SUBSTITUTE(\"a\",\"a\",\"b\",0)", "#VALUE!");
    }

    @Test
    void dateAndTime() throws Exception {
        check(new WorkBook(),
            "TIME(16,48,10)", "0.70011574074", "TIME(27,0,0)", "0.125",
            "WEEKDAY(DATE(2024,3,15))", "6", "WEEKDAY(DATE(2024,3,15),2)", "5", "WEEKDAY(DATE(2024,3,17),3)", "6",
            "HOUR(0.75)", "18", "HOUR(\"3:30 PM\")", "15", "MINUTE(\"12:45:30\")", "45", "SECOND(TIME(10,20,35))", "35",
            "DATEVALUE(\"2011-08-22\")", "40777", "TIMEVALUE(\"2:24 AM\")", "0.1",
            "TIMEVALUE(\"22-Aug-2011 6:35 AM\")", "0.27430555556",
            "DAYS360(DATE(2011,1,1),DATE(2011,12,31))", "360", "DAYS360(DATE(2011,1,30),DATE(2011,12,31))", "330",
            "DAYS360(DATE(2011,1,1),DATE(2011,12,31),TRUE)", "359", "DAYS360(DATE(2011,2,28),DATE(2011,3,31))", "30",
            "DAYS360(DATE(2011,2,28),DATE(2011,3,31),TRUE)", "32",
            "HOUR(-1)", "#NUM!", "DATEVALUE(\"hello\")", "#VALUE!", "DATEVALUE(45000)", "#VALUE!");
    }

    @Test
    void lookupAndReference() throws Exception {
        WorkBook wb = new WorkBook();
        fill(wb, 0, 0, "4.14 \"red", "4.19 \"orange", "5.17 \"yellow", "5.77 \"green", "6.39 \"blue");
        check(wb,
            "LOOKUP(4.19,A1:A5,B1:B5)", "\"orange\"", "LOOKUP(5,A1:A5,B1:B5)", "\"orange\"",
            "LOOKUP(7.66,A1:A5,B1:B5)", "\"blue\"", "LOOKUP(5.2,A1:B5)", "\"yellow\"",
            "LOOKUP(\"C\",{\"a\",\"b\",\"c\",\"d\";1,2,3,4})", "3", "LOOKUP(\"bump\",{\"a\",1;\"b\",2;\"c\",3})", "2",
            "SUM(OFFSET(A1,1,0,3,1))", "15.13", "OFFSET(A1,2,1)", "\"yellow\"", "ROWS(OFFSET(A1,0,0,4,2))", "4",
            "INDIRECT(\"A2\")", "4.19", "INDIRECT(\"B\"&3)", "\"yellow\"", "SUM(INDIRECT(\"A1:A2\"))", "8.33",
            "INDIRECT(\"R2C1\",FALSE)", "4.19", "INDIRECT(\"R[1]C[-25]\",FALSE)", "4.19",
            "ADDRESS(2,3)", "\"$C$2\"", "ADDRESS(2,3,2)", "\"C$2\"", "ADDRESS(2,3,2,FALSE)", "\"R2C[3]\"",
            "ADDRESS(2,3,1,FALSE,\"EXCEL SHEET\")", "\"'EXCEL SHEET'!R2C3\"", "ADDRESS(1,28,4,TRUE,\"Sheet1\")", "\"Sheet1!AB1\"",
            "TYPE(1)+TYPE(\"a\")+TYPE(TRUE)+TYPE(1/0)+TYPE({1,2})", "87", "ISREF(A1)", "1", "ISREF(\"A1\")", "0",
            // nothing not greater, above the sheet, a text that names no reference
            "LOOKUP(0,A1:A5,B1:B5)", "#N/A", "OFFSET(A1,-1,0)", "#REF!", "INDIRECT(\"no such\")", "#REF!");
    }

    /** The database of the definitions: trees, with criteria above it. */
    @Test
    void database() throws Exception {
        WorkBook wb = new WorkBook();
        fill(wb, 0, 0,
            "\"Tree \"Height \"Age \"Yield \"Profit \"Height \"Age", "\"=Apple \">10 _ _ _ \"<16 100", "\"=Pear", "_",
            "\"Tree \"Height \"Age \"Yield \"Profit", "\"Apple 18 20 14 105", "\"Pear 12 12 10 96",
            "\"Cherry 13 14 9 105", "\"Apple 14 15 10 75", "\"Pear 9 8 8 76.8", "\"Apple 8 9 6 45");
        check(wb,
            "DCOUNT(A5:E11,\"Age\",A1:F2)", "1", "DCOUNTA(A5:E11,\"Profit\",A1:F2)", "1",
            "DCOUNTA(A5:E11,,A1:A3)", "5", "DMAX(A5:E11,\"Profit\",A1:A3)", "105", "DMIN(A5:E11,\"Profit\",A1:B2)", "75",
            "DSUM(A5:E11,\"Profit\",A1:A2)", "225", "DSUM(A5:E11,5,A1:F2)", "75", "DPRODUCT(A5:E11,\"Yield\",A1:F2)", "10",
            "DAVERAGE(A5:E11,\"Yield\",A1:B2)", "12", "DAVERAGE(A5:E11,3,A5:E11)", "13",
            "DSTDEV(A5:E11,\"Yield\",A1:A3)", "2.96647939", "DSTDEVP(A5:E11,\"Yield\",A1:A3)", "2.65329983",
            "DVAR(A5:E11,\"Yield\",A1:A3)", "8.8", "DVARP(A5:E11,\"Yield\",A1:A3)", "7.04",
            "DGET(A5:E11,\"Yield\",A1:F2)", "10",
            // more than one record, none, and a field that the database does not have
            "DGET(A5:E11,\"Yield\",A1:A3)", "#NUM!", "DGET(A5:E11,\"Yield\",G1:G2)", "#VALUE!",
            "DSUM(A5:E11,\"Color\",A1:A2)", "#VALUE!");
        // a formula under a label that the database does not have lets the records through
        fill(wb, 0, 7, "\"Big");
        wb.setFormula(1, 7, "E6>100");
        check(wb, "DSUM(A5:E11,\"Profit\",H1:H2)", "210");
    }

    @Test
    void financial() throws Exception {
        WorkBook wb = new WorkBook();
        fill(wb, 0, 0, "-70000", "12000", "15000", "18000", "21000", "26000");
        check(wb,
            "PMT(0.08/12,10,10000)", "-1037.03", "PMT(0.08/12,10,10000,0,1)", "-1030.16",
            "PV(0.08/12,12*20,500)", "-59777.15", "FV(0.06/12,10,-200,-500,1)", "2581.40",
            "NPER(0.12/12,-100,-1000,10000,1)", "59.6738657", "NPER(0.12/12,-100,-1000,10000)", "60.0821229",
            "PMT(RATE(48,-200,8000),48,8000)", "-200.000000", "RATE(48,-200,8000)", "0.00770147",
            "IPMT(0.1/12,1,36,8000)", "-66.67", "IPMT(0.1,3,3,8000)", "-292.45",
            "PPMT(0.1/12,1,24,2000)", "-75.62", "PPMT(0.08,10,10,200000)", "-27598.05",
            "ISPMT(0.1/12,1,36,8000000)", "-64814.81", "SLN(30000,7500,10)", "2250",
            "SYD(30000,7500,10,1)", "4090.91", "SYD(30000,7500,10,10)", "409.09",
            "DDB(2400,300,10,1)", "480", "DDB(2400,300,120,1)", "40", "DDB(2400,300,10,1,1.5)", "360", "DDB(2400,300,10,10)", "22.12",
            "DB(1000000,100000,6,1,7)", "186083.33", "DB(1000000,100000,6,2,7)", "259639.42", "DB(1000000,100000,6,7,7)", "15845.10",
            "VDB(2400,300,3650,0,1)", "1.32", "VDB(2400,300,120,6,18)", "396.31", "VDB(2400,300,120,6,18,1.5)", "311.81",
            "VDB(2400,300,10,0,0.875,1.5)", "315",
            "IRR(A1:A6)", "0.086630", "IRR(A1:A5)", "-0.021245", "IRR(A1:A3,-0.1)", "-0.443507",
            "MIRR({-120000,39000,30000,21000,37000,46000},0.1,0.12)", "0.126094",
            // a period after the life, payments that never turn
            "SYD(30000,7500,10,11)", "#NUM!", "IRR(A2:A6)", "#NUM!");
    }

    @Test
    void statisticsAndDistributions() throws Exception {
        WorkBook wb = new WorkBook();
        fill(wb, 0, 0, "7 10 0", "3.5 7 0.2", "3.5 9 0.5", "1 2 0.4", "2 \"n/a 0.8",
            "1345 1301 1368 1322 1310 1370 1318 1350 1303 1299");
        wb.setFormula(0, 2, "FALSE");
        check(wb,
            "MEDIAN(1,2,3,4,5)", "3", "MEDIAN(1,2,3,4,5,6)", "3.5", "MODE(5.6,4,4,3,2,4)", "4",
            "SMALL({3,4,5,2,3,4,6,4,7},4)", "4", "QUARTILE({1,2,4,7,8,9,10,12},1)", "3.5",
            "PERCENTILE({1,3,2,4},0.3)", "1.9", "PERCENTRANK({13,12,11,8,4,3,2,1,1,1},2)", "0.333",
            "PERCENTRANK({13,12,11,8,4,3,2,1,1,1},5)", "0.583", "RANK(3.5,A1:A5,1)", "3", "RANK(7,A1:A5)", "1",
            "TRIMMEAN({4,5,6,7,2,3,4,5,1,2,3},0.2)", "3.777777778", "AVEDEV(4,5,6,7,5,4,3)", "1.020408163",
            "DEVSQ(4,5,8,7,11,4,3)", "48", "HARMEAN(4,5,8,7,11,4,3)", "5.028375962",
            "SKEW(3,4,5,2,3,4,5,6,4,7)", "0.359543071",
            "AVERAGEA(B1:B5)", "5.6", "MINA(C1:C5)", "0", "STDEVA(A6:J6)", "27.46391572", "VARA(A6:J6)", "754.2666667",
            "VARPA(A6:J6)", "678.84", "CORREL({3,2,4,5,6},{9,7,12,15,17})", "0.997054486",
            "PEARSON({9,7,5,3,1},{10,6,1,5,3})", "0.699379", "COVAR({3,2,4,5,6},{9,7,12,15,17})", "5.2",
            "RSQ({2,3,9,1,8,7,5},{6,5,11,7,5,4,4})", "0.05795", "SLOPE({2,3,9,1,8,7,5},{6,5,11,7,5,4,4})", "0.305556",
            "INTERCEPT({2,3,9,1,8},{6,5,11,7,5})", "0.0483871", "FORECAST(30,{6,7,9,15,21},{20,28,31,38,40})", "10.607253",
            "SUMXMY2({2,3,9,1,8,7,5},{6,5,11,7,5,4,4})", "79", "SUMX2MY2({2,3,9,1,8,7,5},{6,5,11,7,5,4,4})", "-55",
            "SUMX2PY2({2,3,9,1,8,7,5},{6,5,11,7,5,4,4})", "521",
            "CHITEST({58,35;11,25;10,23},{45.35,47.65;17.56,18.44;16.09,16.91})", "0.0003082",
            "FTEST({6,7,9,15,21},{20,28,31,38,40})", "0.64831785",
            "TTEST({3,4,5,8,9,1,2,4,5},{6,19,3,2,14,4,5,17,1},2,1)", "0.196016",
            "TTEST({3,4,5,8,9,1,2,4,5},{6,19,3,2,14,4,5,17,1},2,2)", "0.1919959", "PROB({0,1,2,3},{0.2,0.3,0.1,0.4},2)", "0.1",
            "PROB({0,1,2,3},{0.2,0.3,0.1,0.4},1,3)", "0.8", "ZTEST({3,6,7,8,6,5,4,2,1,9},4)", "0.090574",
            "BETADIST(2,8,10,1,3)", "0.6854706", "BETAINV(0.685470581,8,10,1,3)", "2.000000",
            "BINOMDIST(6,10,0.5,FALSE)", "0.205078125", "BINOMDIST(6,10,0.5,TRUE)", "0.828125",
            "CHIDIST(18.307,10)", "0.0500006", "CHIINV(0.050001,10)", "18.306973", "COMBIN(8,2)", "28",
            "PERMUT(100,3)", "970200", "CONFIDENCE(0.05,2.5,50)", "0.692951912", "CRITBINOM(6,0.5,0.75)", "4",
            "EXPONDIST(0.2,10,TRUE)", "0.86466472", "EXPONDIST(0.2,10,FALSE)", "1.35335283",
            "FDIST(15.2069,6,4)", "0.0100000", "FINV(0.01,6,4)", "15.206865", "FISHER(0.75)", "0.9729551",
            "FISHERINV(0.972955)", "0.750000", "GAMMADIST(10.00001131,9,2,FALSE)", "0.032639",
            "GAMMADIST(10.00001131,9,2,TRUE)", "0.068094", "GAMMAINV(0.068094,9,2)", "10.00001", "GAMMALN(4)", "1.7917595",
            "HYPGEOMDIST(1,4,8,20)", "0.363261094", "LOGNORMDIST(4,3.5,1.2)", "0.0390836", "LOGINV(0.039084,3.5,1.2)", "4.000025",
            "NEGBINOMDIST(10,5,0.25)", "0.0550487", "NORMDIST(42,40,1.5,TRUE)", "0.9087888", "NORMDIST(42,40,1.5,FALSE)", "0.10934",
            "NORMINV(0.908789,40,1.5)", "42.000002", "NORMSINV(0.908789)", "1.3333347", "STANDARDIZE(42,40,1.5)", "1.333333",
            "POISSON(2,5,FALSE)", "0.084224", "POISSON(2,5,TRUE)", "0.124652", "TDIST(1.96,60,2)", "0.054645",
            "TDIST(1.96,60,1)", "0.027322", "TINV(0.054645,60)", "1.96000", "WEIBULL(105,20,100,TRUE)", "0.929581",
            "WEIBULL(105,20,100,FALSE)", "0.035589",
            // out of the domain, no number twice, a number not in the list
            "NORMSINV(2)", "#NUM!", "MODE(1,2,3)", "#N/A", "RANK(5,A1:A5)", "#N/A", "SKEW(1,2)", "#DIV/0!");
    }

    @Test
    void matrices() throws Exception {
        WorkBook wb = new WorkBook();
        fill(wb, 0, 0, "1 2 3", "2 3 6", "3 5 12", "4 6 24");
        check(wb,
            "INDEX(MMULT({1,3;7,2},{2,0;0,2}),2,1)", "14", "SUM(MMULT({1,3;7,2},{2,0;0,2}))", "26",
            "MDETERM({1,3,8,5;1,3,6,1;1,1,1,0;7,3,10,2})", "88.0000000", "MDETERM({3,6;1,1})", "-3.0000000",
            "INDEX(MINVERSE({4,-1;2,0}),2,2)", "2.0000000", "INDEX(MINVERSE({1,2,1;3,4,-1;0,2,0}),1,3)", "-0.7500000",
            "INDEX(TRANSPOSE(A1:C1),3,1)", "3", "ROWS(TRANSPOSE({1,2,3}))", "3",
            "INDEX(LINEST(B1:B4,A1:A4),1)", "1.4000000", "INDEX(LINEST(B1:B4,A1:A4),2)", "0.5000000",
            "INDEX(LINEST(B1:B4,A1:A4,TRUE,TRUE),2,1)", "0.141421", "INDEX(LINEST(B1:B4,A1:A4,TRUE,TRUE),2,2)", "0.387298",
            "INDEX(LINEST(B1:B4,A1:A4,TRUE,TRUE),3,1)", "0.9800000", "INDEX(LINEST(B1:B4,A1:A4,TRUE,TRUE),3,2)", "0.316228",
            "INDEX(LINEST(B1:B4,A1:A4,TRUE,TRUE),4,1)", "98.00000", "INDEX(LINEST(B1:B4,A1:A4,TRUE,TRUE),4,2)", "2",
            "INDEX(LINEST(B1:B4,A1:A4,TRUE,TRUE),5,2)", "0.2000000", "INDEX(LINEST(B1:B4,,FALSE),1)", "1.5666667",
            "TREND(B1:B4,A1:A4,5)", "7.5000000", "INDEX(TREND(B1:B4,A1:A4,{5,6}),2)", "8.9000000",
            "INDEX(LOGEST(C1:C4,A1:A4),1)", "2.0000000", "INDEX(LOGEST(C1:C4),2)", "1.5000000", "GROWTH(C1:C4,A1:A4,5)", "48.00000",
            // sizes that do not fit, a singular matrix, a text among the numbers
            "MMULT({1,2},{1,2})", "#VALUE!", "MINVERSE({1,2;2,4})", "#NUM!", "MDETERM({1,\"a\";2,3})", "#VALUE!");
    }

    /** Fruit names and a literal star, with the criteria Name: ap* in D1:D2 and Name: a~* in E1:E2. */
    private static WorkBook names() throws Exception {
        WorkBook wb = new WorkBook();
        fill(wb, 0, 0, "\"Name \"Qty _ \"Name \"Name", "\"apple 3 _ \"ap* \"a~*", "\"apricot 5", "\"banana 7",
            "\"Apple-pie 11", "\"a* 13");
        return wb;
    }

    /** A text criterion is a pattern matched with the whole cell, without regard to case; ~* is a star. */
    @Test
    void criteriaPatterns() throws Exception {
        check(names(),
            "COUNTIF(A2:A6,\"ap*\")", "3", "SUMIF(A2:A6,\"ap*\",B2:B6)", "19", "COUNTIF(A2:A6,\"?pple\")", "1",
            "COUNTIF(A2:A6,\"a~*\")", "1");
    }

    @Test
    void databasePatterns() throws Exception {
        check(names(),
            "DSUM(A1:B6,\"Qty\",D1:D2)", "19", "DCOUNTA(A1:B6,\"Name\",D1:D2)", "3", "DCOUNTA(A1:B6,\"Name\",E1:E2)", "1");
    }

    /** An exact match takes the text as a pattern. */
    @Test
    void lookupPatterns() throws Exception {
        check(names(),
            "MATCH(\"ban*\",A1:A6,0)", "4", "VLOOKUP(\"apr*\",A1:B6,2,FALSE)", "5", "HLOOKUP(\"q*\",A1:B6,2,FALSE)", "3",
            "MATCH(\"a~*\",A1:A6,0)", "6");
    }

    /** SEARCH takes the text as a pattern; FIND as it is. */
    @Test
    void searchPatterns() throws Exception {
        check(new WorkBook(),
            "SEARCH(\"p*e\",\"apple pie\")", "2", "SEARCH(\"?l\",\"apple\")", "3", "SEARCH(\"~*\",\"ap*x\")", "3",
            "FIND(\"p*\",\"ap*x\")", "2");
    }

    /** Numbers in A1:A10, values of each kind in B1:B10 with B4 empty, errors in D1:D2, a table in G1:I6. */
    private static WorkBook sample() throws Exception {
        WorkBook wb = new WorkBook();
        fill(wb, 0, 0, "10 \"apple", "-3.5 \"Banana", "0 \"5", "2.5", "7", "100 4", "-0.5 \"cherry", "0.001 \"a", "45", "3 -2");
        wb.setFormula(4, 1, "TRUE");
        wb.setFormula(8, 1, "FALSE");
        wb.setFormula(0, 3, "1/0");
        wb.setFormula(1, 3, "NA()");
        fill(wb, 0, 6, "1 \"one 10", "3 \"three 30", "5 \"five 50", "7 \"seven 70", "9 \"nine 90", "11 \"eleven 110");
        return wb;
    }

    /** An empty cell equals empty text as it equals 0. */
    @Test
    void emptyCellEqualsEmptyText() throws Exception {
        check(sample(), "IF(B4=\"\",\"empty\",\"full\")", "\"empty\"", "B4<>\"\"", "0", "B4=0", "1");
    }

    @Test
    void anErrorAmongTheNumbersIsTheResult() throws Exception {
        check(sample(), "AVERAGE(A1,D1)", "#DIV/0!", "STDEV(A1:A4,D1)", "#DIV/0!", "VAR(A1:A4,D2)", "#N/A",
            "MIN(A1,D1)", "#DIV/0!");
    }

    /** A function of one value given an array, or an area in an array formula, gives the array of its values. */
    @Test
    void functionsOfOneValueOverArrays() throws Exception {
        check(sample(), "SUMPRODUCT(LEN(B1:B2))", "11", "SUMPRODUCT(ABS(A1:A10))", "171.501", "{=SUM(LEN(B1:B2))}", "11",
            "SUM(COUNTIF(A1:A10,{\">5\",\"<0\"}))", "6", "SUMPRODUCT((G1:G6>4)*I1:I6)", "320");
    }

    /** ROW and COLUMN of several rows or columns give their numbers where an array is taken, else the first. */
    @Test
    void rowAndColumnOfARange() throws Exception {
        check(sample(), "{=SUM(ROW(A1:A5))}", "15", "{=SUM(COLUMN(A1:E1))}", "15", "SUMPRODUCT(ROW(G1:G6)*G1:G6)", "161",
            "{=SUM(SMALL(G1:G6,ROW(A1:A2)))}", "4", "ROW(A3:A5)", "3", "COLUMN(C1:E1)", "3", "ROW()", "1");
    }

    /** Unary minus and percent work on each element, as the binary operators do. */
    @Test
    void unaryMinusAndPercentOverArrays() throws Exception {
        check(sample(), "{=SUM(-G1:G6)}", "-36", "{=SUM(--(G1:G6>4))}", "4", "SUMPRODUCT(--(G1:G6>4),I1:I6)", "320",
            "SUM(-{1,2})", "-3", "{=SUM(G1:G6%)}", "0.36", "SUM({1,2}%)", "0.03", "-A1", "-10", "A1%", "0.1");
    }

    /** Lookups take array constants as they take ranges; MATCH looks in one row or column. */
    @Test
    void lookupsInArrayConstants() throws Exception {
        check(sample(), "MATCH(20,{10,20,30},0)", "2", "VLOOKUP(2,{1,\"a\";2,\"b\";3,\"c\"},2)", "\"b\"",
            "MATCH(1,G1:H2,0)", "#N/A");
    }

    /** Row or column 0 is the whole column or row; the fourth argument picks the area. */
    @Test
    void indexOfWholeRowsColumnsAndAreas() throws Exception {
        check(sample(), "SUM(INDEX(G1:I6,0,3))", "360", "SUM(INDEX(G1:I6,2,0))", "33", "INDEX((G1:G6,I1:I6),2,1,2)", "30");
    }

    /** An empty cell matches "" and is not counted for "<>", but is for "<>apple". */
    @Test
    void criteriaOnEmptyCells() throws Exception {
        check(sample(), "COUNTIF(B1:B10,\"\")", "1", "COUNTIF(B1:B10,\"<>\")", "9", "SUMIF(B1:B10,\"<>\",A1:A10)", "161.001",
            "COUNTIF(B1:B10,\"<>apple\")", "9");
    }

    /** Serial 60 is the 29th of February 1900; a year past 9999 and a serial past its end are #NUM!. */
    @Test
    void dateAtItsEnds() throws Exception {
        check(new WorkBook(), "DATE(1900,2,29)", "60", "DATE(1900,1,60)", "60", "DATE(10000,1,1)", "#NUM!",
            "YEAR(2958466)", "#NUM!", "DATE(2024,3,15)", "45366");
    }

    @Test
    void divisionByZeroInFloorAndNpv() throws Exception {
        check(new WorkBook(), "FLOOR(5,0)", "#DIV/0!", "CEILING(5,0)", "0", "NPV(-1,10)", "#DIV/0!");
    }

    /** A count past the text or the cell's text limit, an argument of the wrong kind, a range below the cells, no spread. */
    @Test
    void argumentsAtTheEdges() throws Exception {
        WorkBook wb = new WorkBook();
        fill(wb, 0, 0, "1 2 4 6", "2 2 5 8", "3 2");
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> check(wb,
            "MID(\"abcdef\",3,1E10)", "\"cdef\"", "REPLACE(\"abcdef\",3,1E10,\"x\")", "\"abx\"",
            "REPT(\"ab\",\"x\")", "#VALUE!", "REPT(\"ab\",1E9)", "#VALUE!", "VLOOKUP(1,A1:B3,\"x\")", "#VALUE!",
            "COUNTIF(A21:A25,\"\")", "5", "GEOMEAN(H1:H3)", "#NUM!", "STEYX(A1:A3,B1:B3)", "#DIV/0!",
            "ZTEST(B1:B3,1)", "#DIV/0!", "LINEST(C1:D2)", "#REF!", "FACT(1E10)", "#NUM!"));
    }
}
