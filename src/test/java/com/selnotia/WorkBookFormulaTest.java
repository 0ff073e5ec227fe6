package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The formula jobs of the workbook: setFormula, getFormula and recalc, as a caller runs them.
 */
class WorkBookFormulaTest {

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
        assertEquals(formula, wb.getFormula(0, 2));
    }

    @Test
    void arithmeticAndReferences() throws Exception {
        WorkBook wb = book();
        String[][] cases = {
            {"1+2*3", "7"}, {"(1+2)*3", "9"}, {"2^3^2", "64"}, {"-2^2", "4"}, {"10-4-3", "3"},
            {"8/2/2", "2"}, {"50%*4", "2"}, {"1+2=3", "1"}, {"A1+A2*A3", "14"}, {"$A$1*A2", "6"},
            {"SUM(A1:A3)", "9"}, {"SUM(A:A)", "9"}, {"AVERAGE(A1:A3)+MAX(A1:A3)", "7"},
        };
        for (String[] c : cases) {
            calc(wb, c[0]);
            assertEquals(Double.parseDouble(c[1]), wb.getNumber(0, 2), c[0]);
        }
    }

    @Test
    void referenceToAnotherSheet() throws Exception {
        WorkBook wb = book();
        wb.insertSheets(1, 1);
        wb.setSheetName(1, "Second Sheet");
        wb.setNumber(1, 0, 0, 10);
        wb.setSheet(0);
        calc(wb, "'Second Sheet'!A1*A1");
        assertEquals(20, wb.getNumber(0, 2));
        wb.setFormula(1, 1, 0, "Sheet1!A2+1");
        wb.recalc();
        assertEquals("Sheet1!A2+1", wb.getFormula(1, 1, 0));
        assertEquals(4, wb.getNumber(1, 1, 0));
    }

    @Test
    void textResults() throws Exception {
        WorkBook wb = book();
        calc(wb, "B1&\"-\"&UPPER(LEFT(B1,2))");
        assertEquals("abc-AB", wb.getText(0, 2));
        calc(wb, "IF(A1>1,\"big\",\"small\")");
        assertEquals("big", wb.getText(0, 2));
    }

    /** ERROR.TYPE numbers the errors: 2 #DIV/0!, 3 #VALUE!, 5 #NAME?, 7 #N/A. */
    @Test
    void errorResults() throws Exception {
        WorkBook wb = book();
        String[][] cases = {{"1/0", "2"}, {"A1+B1", "3"}, {"NA()", "7"}, {"undefinedName+1", "5"}};
        for (String[] c : cases) {
            wb.setFormula(0, 2, c[0]);
            wb.setFormula(0, 3, "ERROR.TYPE(C1)");
            wb.recalc();
            assertEquals(Double.parseDouble(c[1]), wb.getNumber(0, 3), c[0]);
        }
    }

    @Test
    void automaticRecalcIsOffUntilRecalc() throws Exception {
        WorkBook wb = book();
        wb.setFormula(0, 2, "A1*10");
        wb.recalc();
        assertEquals(20, wb.getNumber(0, 2));
        wb.setNumber(0, 0, 5);
        assertEquals(20, wb.getNumber(0, 2));
        wb.recalc();
        assertEquals(50, wb.getNumber(0, 2));
    }
}
