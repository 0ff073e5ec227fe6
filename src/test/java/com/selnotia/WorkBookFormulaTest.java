/*
 * Tests the workbook's formula engine as a caller drives it: each test builds a small sheet with
 * book(), sets formulas, calls recalc and reads back both the formula text and its number or text
 * result. calc and family are the shared drivers; family adds A4 and two more texts in B before
 * checking pairs of formula and expected value. Values change only on recalc, so the value checks
 * call it after setFormula. Other tests check that formula text survives parsing and unparsing,
 * that sheet names resolve, and that formulas and values survive a write and read through a byte
 * stream.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The formula jobs of the workbook: setFormula, getFormula and recalc, as a caller runs them.
 */
class WorkBookFormulaTest {

    /**
     * Arguments are row then column, both from zero, so this fills A1:A3 with 2, 3, 4 and B1 with
     * "abc"; C1 stays free for the formula under test.
     */
    private static WorkBook book() throws Exception {
        WorkBook wb = new WorkBook();
        wb.setNumber(0, 0, 2);
        wb.setNumber(1, 0, 3);
        wb.setNumber(2, 0, 4);
        wb.setText(0, 1, "abc");
        return wb;
    }

    /** Sets the formula in C1 and recalculates. */
    private static void calc(WorkBook wb, String formula) throws Exception {
        wb.setFormula(0, 2, formula);
        wb.recalc();
        // The text must read back exactly as set, so a parse that altered the formula fails here
        // before its value is looked at.
        assertEquals(formula, wb.getFormula(0, 2));
    }

    @Test
    void arithmeticAndReferences() throws Exception {
        WorkBook wb = book();
        // Worked cases: "2^3^2" is 64, so ^ groups from the left as (2^3)^2; "-2^2" is 4 because
        // negation binds before ^; "50%*4" is 0.5*4; "1+2=3" gives 1 for true; "A1+A2*A3" is 2+3*4
        // = 14.
        String[][] cases = {
            {"1+2*3", "7"}, {"(1+2)*3", "9"}, {"2^3^2", "64"}, {"-2^2", "4"}, {"10-4-3", "3"},
            {"8/2/2", "2"}, {"50%*4", "2"}, {"1+2=3", "1"}, {"A1+A2*A3", "14"}, {"$A$1*A2", "6"},
            {"SUM(A1:A3)", "9"}, {"SUM(A:A)", "9"}, {"AVERAGE(A1:A3)+MAX(A1:A3)", "7"},
        };
        for (String[] c : cases) {
            calc(wb, c[0]);
            // The formula is the assertion message, so a failure names the case that broke.
            assertEquals(Double.parseDouble(c[1]), wb.getNumber(0, 2), c[0]);
        }
    }

    @Test
    void referenceToAnotherSheet() throws Exception {
        WorkBook wb = book();
        // The four-argument setters take the sheet first; setSheet(0) makes the three-argument
        // calls inside calc work on the first sheet again.
        wb.insertSheets(1, 1);
        wb.setSheetName(1, "Second Sheet");
        wb.setNumber(1, 0, 0, 10);
        wb.setSheet(0);
        // The quotes are needed for the space in the name: 10 on the second sheet times A1's 2
        // gives 20.
        calc(wb, "'Second Sheet'!A1*A1");
        assertEquals(20, wb.getNumber(0, 2));
        // The first sheet answers to Sheet1, so B1 of the second sheet is A2 + 1 = 3 + 1 = 4.
        wb.setFormula(1, 1, 0, "Sheet1!A2+1");
        wb.recalc();
        assertEquals("Sheet1!A2+1", wb.getFormula(1, 1, 0));
        assertEquals(4, wb.getNumber(1, 1, 0));
    }

    @Test
    void textResults() throws Exception {
        WorkBook wb = book();
        // "abc" joined with "-" and the upper case of its first two letters gives "abc-AB".
        calc(wb, "B1&\"-\"&UPPER(LEFT(B1,2))");
        assertEquals("abc-AB", wb.getText(0, 2));
        calc(wb, "IF(A1>1,\"big\",\"small\")");
        assertEquals("big", wb.getText(0, 2));
    }

    /** ERROR.TYPE numbers the errors: 2 #DIV/0!, 3 #VALUE!, 5 #NAME?, 7 #N/A. */
    @Test
    void errorResults() throws Exception {
        WorkBook wb = book();
        // D1 reports C1's error; "A1+B1" gives #VALUE! because B1 holds text.
        String[][] cases = {{"1/0", "2"}, {"A1+B1", "3"}, {"NA()", "7"}, {"undefinedName+1", "5"}};
        for (String[] c : cases) {
            wb.setFormula(0, 2, c[0]);
            wb.setFormula(0, 3, "ERROR.TYPE(C1)");
            wb.recalc();
            assertEquals(Double.parseDouble(c[1]), wb.getNumber(0, 3), c[0]);
        }
        // the unknown name stays in the formula, and gives its value once it is defined
        assertEquals("undefinedName+1", wb.getFormula(0, 2));
        // Defining the name after the fact and recalculating gives 41 + 1 = 42 without setting the
        // formula again.
        wb.setDefinedName("undefinedName", "41");
        wb.recalc();
        assertEquals(42, wb.getNumber(0, 2));
    }

    @Test
    void automaticRecalcIsOffUntilRecalc() throws Exception {
        WorkBook wb = book();
        wb.setFormula(0, 2, "A1*10");
        wb.recalc();
        assertEquals(20, wb.getNumber(0, 2));
        // With no recalc, C1 keeps its last value 20 although A1 is now 5.
        wb.setNumber(0, 0, 5);
        assertEquals(20, wb.getNumber(0, 2));
        wb.recalc();
        assertEquals(50, wb.getNumber(0, 2));
    }

    @Test
    void unparseGivesTheTextThatWasParsed() throws Exception {
        WorkBook wb = book();
        wb.insertSheets(1, 2);
        wb.setSheetName(1, "It's");
        wb.setSheetName(2, "Third");
        wb.setSheet(0);
        // Each must come back character for character: a doubled quote in a sheet name, empty
        // arguments, nested parentheses, unary plus, a parenthesised union and the space used for
        // intersection.
        String[] formulas = {
            "'It''s'!A1", "Third!$A$1:B2", "SUM('It''s:Third'!A1)", "SUM(Sheet1:Third!A1)", "-A1^2", "-(1+2)^2",
            "2^-1", "A1%", "5%%", "{1,\"x\";TRUE,#N/A}", "{-1,2.5}", "SUM(1,,2)", "IF(,1,2)", "((A1+A2))*3",
            "$A:$B", "1:3", "#DIV/0!", "\"a\"\"b\"", "--A1", "+A1", "A1<>B1", "SUM((A1,B1))", "A1:B2 B2:C3",
        };
        for (String f : formulas) {
            wb.setFormula(4, 4, f);
            assertEquals(f, wb.getFormula(4, 4));
        }
        // a sheet is found whatever the case of its name
        wb.setFormula(4, 4, "third!A1+EUROCONVERT(1,\"DEM\",\"EUR\")");
        assertEquals("Third!A1+Euroconvert(1,\"DEM\",\"EUR\")", wb.getFormula(4, 4));
    }

    /** The families of functions, each formula with its value, on A1:A3 = 2, 3, 4 and B1 = "abc". */
    private static void family(String... cases) throws Exception {
        // Adds A4 = 9 and B2:B3 = "pear", "fig" to book(); results go to F6.
        WorkBook wb = book();
        wb.setNumber(3, 0, 9);
        wb.setText(1, 1, "pear");
        wb.setText(2, 1, "fig");
        for (int i = 0; i < cases.length; i += 2) {
            wb.setFormula(5, 5, cases[i]);
            wb.recalc();
            String expected = cases[i + 1];
            // An expected value starting with an apostrophe is text, so a lone apostrophe expects
            // empty text; any other is a number checked within 1e-9.
            if (expected.startsWith("'"))
                assertEquals(expected.substring(1), wb.getText(5, 5), cases[i]);
            else assertEquals(Double.parseDouble(expected), wb.getNumber(5, 5), 1e-9, cases[i]);
        }
    }

    @Test
    void mathFunctions() throws Exception {
        family("ROUND(-2.5,0)", "-3", "ROUND(2.675,2)", "2.68", "INT(-2.5)", "-3", "TRUNC(-2.7)", "-2",
            "MOD(-7,3)", "2", "ABS(-3)+SQRT(16)", "7", "POWER(2,10)", "1024", "PRODUCT(A1:A3)", "24",
            "SUMSQ(A1:A3)", "29", "ROUNDUP(2.11,1)", "2.2", "ROUNDDOWN(2.19,1)", "2.1", "CEILING(2.1,0.5)", "2.5",
            "FLOOR(2.9,0.5)", "2.5", "SIGN(-4)", "-1", "LN(EXP(2))", "2", "LOG10(1000)+LOG(8,2)", "6",
            "FACT(5)", "120", "EVEN(3)+ODD(2)", "7", "DEGREES(PI())", "180", "COS(0)+SIN(0)", "1",
            "RAND()<1", "1");
    }

    @Test
    void statisticalFunctions() throws Exception {
        // Worked: AVERAGE(A1:A4) = (2+3+4+9)/4 = 4.5; COUNTA(A1:B4) counts four numbers and three
        // texts, 7; COUNTBLANK(A1:B5) finds A5, B4 and B5, 3.
        family("AVERAGE(A1:A4)", "4.5", "STDEV(A1:A4)", "3.1091263510296", "VARP(A1:A4)", "7.25",
            "MIN(A1:A4)+MAX(A1:A4)", "11", "COUNT(A1:B4)", "4", "COUNTA(A1:B4)", "7", "COUNTBLANK(A1:B5)", "3",
            "LARGE(A1:A4,2)", "4", "COUNTIF(A1:A4,\">3\")", "2", "SUMIF(B1:B3,\"pear\",A1:A3)", "3",
            "SUMIF(A1:A4,\"<>3\")", "15", "GEOMEAN(2,8)", "4", "SUMPRODUCT(A1:A3,A1:A3)", "29", "NPV(0.1,110,121)", "200");
    }

    @Test
    void textFunctions() throws Exception {
        family("LEFT(B1,2)&RIGHT(B1)&MID(B2,2,2)", "'abcea", "LEN(B2)", "4", "UPPER(B1)&LOWER(\"X\")", "'ABCx",
            "TRIM(\"  a   b \")", "'a b", "FIND(\"c\",B1)", "3", "SEARCH(\"C\",B1)", "3", "REPT(\"ab\",2)", "'abab",
            "CONCATENATE(B3,\"/\",A1)", "'fig/2", "CODE(\"A\")", "65", "CHAR(66)", "'B", "VALUE(\"12.5\")", "12.5",
            "EXACT(\"a\",\"A\")+0", "0");
    }

    @Test
    void logicalAndInformationFunctions() throws Exception {
        family("AND(A1>1,A2>1)+0", "1", "OR(A1>5,A2>5)+0", "0", "NOT(A1>5)+0", "1", "IF(AND(TRUE,FALSE),1,2)", "2",
            "ISNUMBER(A1)+ISTEXT(B1)+ISBLANK(C1)+ISLOGICAL(TRUE)", "4", "ISERR(NA())+0", "0", "ISNA(NA())+0", "1",
            "ISERROR(1/0)+0", "1", "ERROR.TYPE(#REF!)", "4");
    }

    @Test
    void lookupAndReferenceFunctions() throws Exception {
        family("VLOOKUP(3,A1:B3,2)", "'pear", "VLOOKUP(3.5,A1:B3,2,FALSE)", "'", "HLOOKUP(2,A1:B3,3)", "4",
            "MATCH(4,A1:A4,0)", "3", "MATCH(8,A1:A4)", "3", "MATCH(\"fig\",B1:B3,0)", "3", "INDEX(A1:B3,3,2)", "'fig",
            "CHOOSE(3,\"a\",\"b\",\"c\")", "'c", "ROW(B3)+COLUMN(C1)", "6", "ROWS(A1:B4)*COLUMNS(A1:B4)", "8",
            "AREAS((A1,B1:B2,C3))", "3", "SUM((A1,A2:A3))", "9", "SUM(A1:B3 A2:C2)", "3");
    }

    @Test
    void dateFunctions() throws Exception {
        family("DATE(2024,2,29)", "45351", "YEAR(DATE(2024,2,29))", "2024", "MONTH(45000)+DAY(45000)", "18",
            "DATE(2024,13,1)", "45658", "TODAY()>45000", "1", "NOW()>=TODAY()", "1");
    }

    /** The tokens of the formulas go to the file and come back: jumps, 3-D references, names, add-ins. */
    @Test
    void formulasSurviveTheFile() throws Exception {
        WorkBook wb = book();
        wb.insertSheets(1, 1);
        wb.setSheetName(1, "Data");
        wb.setNumber(1, 0, 0, 7);
        wb.setSheet(0);
        wb.setDefinedName("Total", "Sheet1!$A$1:$A$2");
        // Written down column D, rows 1 to 8, covering nested IF and CHOOSE, a reference to
        // another sheet, a range across sheets, a defined name, an add-in, an array constant and
        // an intersection.
        String[] formulas = {"IF(A1>5,1,IF(A2>2,CHOOSE(2,7,A3),9))", "Data!A1*2", "SUM(Sheet1:Data!A1)", "SUM(Total)",
            "Euroconvert(A1,\"EUR\",\"FRF\")", "{1,2;3,4}", "A1:A3 A2", "RAND()<1"};
        for (int i = 0; i < formulas.length; i++)
            wb.setFormula(i, 3, formulas[i]);
        wb.recalc();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        WorkBook back = new WorkBook();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        back.recalc();
        for (int i = 0; i < formulas.length; i++) {
            assertEquals(formulas[i], back.getFormula(i, 3));
            // The reread book must give the same values after its own recalc as the book that was
            // written.
            assertEquals(wb.getNumber(i, 3), back.getNumber(i, 3), formulas[i]);
        }
        // A1>5 is false and A2>2 true, so the first formula takes CHOOSE(2,7,A3), which is A3 = 4.
        assertEquals(4, back.getNumber(0, 3));
        assertEquals(13.12, back.getNumber(4, 3), 1e-9);
    }
}
