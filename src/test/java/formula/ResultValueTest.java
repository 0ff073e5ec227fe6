package formula;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.selnotia.WorkBook;

/**
 * The conversions of function arguments (ResultValue.check*), as formulas reach them.
 */
class ResultValueTest {
    @Test
    void argumentsConvertAsFunctionsNeedThem() throws Exception {
        WorkBook wb = new WorkBook();
        wb.setText(0, 0, "1.5");
        String[][] cases = {
            {"CHOOSE(2.9,\"a\",\"b\",\"c\")", "b"},    // checkInt cuts toward 0
            {"A1*2", "3"},                              // text reads as a number
            {"\"x\"&1.5", "x1.5"},                      // a number as text
            {"LEN(12.50)", "4"},
            {"IF(0,1,2)", "2"},                         // a number as a logical
            {"ISERROR(\"a\"*2)", "1"},                  // text that is no number
            {"ISERROR(NOT(\"x\"))", "1"},               // text where only a logical will do
        };
        for (int r = 0; r < cases.length; r++)
            wb.setFormula(r + 1, 0, cases[r][0]);
        wb.recalc();
        for (int r = 0; r < 5; r++)
            assertEquals(cases[r][1], wb.getText(r + 1, 0), cases[r][0]);
        for (int r = 5; r < cases.length; r++)
            assertEquals(1, wb.getNumber(r + 1, 0), cases[r][0]);
    }
}
