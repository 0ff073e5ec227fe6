/*
 * Exercises the formula engine under a SpreadsheetModel: sharing of equal formulas, recalculation
 * order and circular marking, iteration, locale forms, array evaluation, BIFF8 token writing and
 * reading, and how references follow inserted, deleted and moved cells and sheets. start() builds
 * a fresh workbook before each test with automatic recalculation off, and fills A1:A3 with 2, 3
 * and 4, which many of the worked values below depend on. The book, its first sheet and its
 * FormulaBuilder engine are reached by casting through WorkbookFacade. readBack() and column() let
 * a test compare the same formulas and values before and after a file round trip.
 */
package formula;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Locale;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.binary.CollationKey;

import sheet.Book;
import sheet.CellRange;
import sheet.ChartControl;
import sheet.ChartFormulaSource;
import sheet.ConditionalFormat;
import sheet.CopyOptions;
import sheet.Formula;
import sheet.ShapeObject;
import sheet.SpreadsheetModel;
import sheet.WorkbookFacade;
import sheet.Worksheet;

/**
 * The rules of the formula engine under the workbook: shared formulas, the order of a
 * recalculation, short-circuits, array formulas and the BIFF8 tokens of the file.
 */
class FormulaEngineTest {
    private SpreadsheetModel model;
    private Book book;
    private Worksheet sheet;
    private FormulaBuilder engine;

    @BeforeEach
    void start() throws Exception {
        model = SpreadsheetModel.Factory.create();
        model.initWorkbook();
        // With automatic recalculation off, setting a value leaves formulas stale until recalc(),
        // so each test sees the effect of one explicit recalculation.
        model.setAutoRecalc(false);
        book = (Book) ((WorkbookFacade) model).getBook();
        sheet = book.getSheetImpl(0);
        engine = (FormulaBuilder) book.getCalcEngine();
        model.setNumber(0, 0, 2);
        model.setNumber(1, 0, 3);
        model.setNumber(2, 0, 4);
    }

    /**
     * Returns the cell's Formula object itself, so tests can compare identity with assertSame.
     */
    private Formula formula(int row, int col) {
        return sheet.getCell(row, col).getFormula();
    }

    @Test
    void equalFormulasAreShared() throws Exception {
        model.setFormula(0, 1, "A1+1");
        model.setFormula(1, 1, "A2+1");
        model.setFormula(2, 1, "$A$1+1");
        // B1's A1+1 and B2's A2+1 both read the cell to their left, so they share one Formula.
        // $A$1+1 is a different form and gets its own.
        assertSame(formula(0, 1), formula(1, 1));
        assertNotSame(formula(0, 1), formula(2, 1));
        model.recalc();
        assertEquals(4, model.getNumber(1, 1));
    }

    @Test
    void recalcFollowsChainsAndMarksCircularCells() throws Exception {
        // each cell reads the one below it, so the first one calculated needs the others first
        model.setFormula(0, 3, "D2+1");
        model.setFormula(1, 3, "D3+1");
        model.setFormula(2, 3, "A1*10");
        model.setFormula(4, 3, "D6+1");
        model.setFormula(5, 3, "D5+1");
        model.recalc();
        // D3 = A1*10 = 20, then D2 = 21 and D1 = 22. After A1 becomes 5, the chain gives 50, 51
        // and 52.
        assertEquals(22, model.getNumber(0, 3));
        model.setNumber(0, 0, 5);
        model.recalc();
        assertEquals(52, model.getNumber(0, 3));
        assertEquals(51, model.getNumber(1, 3));
        assertFalse(sheet.getCell(0, 3).isCircular());
        // D5 is calculated first and is found busy when D6 reads it
        assertTrue(sheet.getCell(4, 3).isCircular());
    }

    @Test
    void iterationRepeatsThePassesOverCircularCells() throws Exception {
        model.setFormula(0, 3, "E1+1");
        model.setFormula(0, 4, "D1/2");
        model.recalc();
        assertEquals(1.5, model.getNumber(0, 3));
        model.setIterationEnabled(true);
        // at most two passes, each one step closer to 2 and 1
        model.setIterationMax(2);
        model.setIterationMaxChange(0.001);
        model.recalc();
        // Each pass brings D1 halfway to 2: from the 1.5 kept by the last recalc to 1.75, then to
        // 1.875. The fixed point is D1 = 2, E1 = 1.
        assertEquals(1.875, model.getNumber(0, 3));
        model.setIterationMax(100);
        model.recalc();
        // The gap to 2 halves with each pass, so the 0.001 change limit stops within the 0.002
        // tolerance.
        assertEquals(2, model.getNumber(0, 3), 0.002);
        assertEquals(1, model.getNumber(0, 4), 0.002);
        model.setIterationMax(1000);
        model.setIterationMaxChange(1e-9);
        model.recalc();
        assertEquals(2, model.getNumber(0, 3), 1e-6);
        assertEquals(1, model.getNumber(0, 4), 1e-6);
    }

    @Test
    void localFormsTakeTheSeparatorsOfTheLocale() throws Exception {
        Locale before = Locale.getDefault();
        // The German forms use a comma as the decimal point and a semicolon between arguments. The
        // finally block restores the default so that later tests run under their own locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            // start() runs again so that the model is built under the German default.
            start();
            model.setFormulaLocal(0, 3, "SUM(1,5;2)");
            model.setFormulaLocal(1, 3, model.getFormulaLocal(0, 3));
            model.setFormulaLocal(2, 3, "ROUND(2,345;1)");
            model.setDefinedNameLocal("Rate", "0,25");
            model.setFormula(3, 3, "Rate*2");
            model.recalc();
            assertEquals("SUM(1.5,2)", model.getFormula(1, 3));
            // 1,5;2 reads as 1.5 and 2, so the sum is 3.5. D2 took the German text from
            // getFormulaLocal, while getFormula gives the neutral separators.
            assertEquals(3.5, model.getNumber(1, 3));
            assertEquals(2.3, model.getNumber(2, 3));
            // ROUND(2.345, 1) = 2.3, and the name's 0,25 gives 0.25 * 2 = 0.5.
            assertEquals(0.5, model.getNumber(3, 3));
            model.setPrintAreaLocal("A1:B2;D1:E3");
            assertEquals("A1:B2;D1:E3", model.getPrintAreaLocal());
            // The local form separates areas with semicolons, and the neutral form separates them
            // with commas.
            assertEquals("A1:B2,D1:E3", model.getPrintArea());
            model.setPrintTitlesLocal("$1:$2;$A:$A");
            assertEquals("$1:$2;$A:$A", model.getPrintTitlesLocal());
            CellRange r = model.formulaToRangeRefLocal("OFFSET(A1;2;3;2;2)");
            // From A1, the offset of 2 rows and 3 columns starts at (2, 3), and the 2 by 2 size
            // ends at (3, 4), which is D3:E4.
            assertArrayEquals(new int[] {2, 3, 3, 4}, new int[] {r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2()});
            model.setSelectionLocal("A1:B2;D4");
            assertEquals("A1:B2;D4", model.getSelectionLocal());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    void aDeletedNameGivesNameErrorAndKeepsItsText() throws Exception {
        model.setDefinedName("Rate", "0.25");
        model.setDefinedName("Two", "2");
        model.setFormula(0, 3, "Rate*100");
        model.setFormula(0, 4, "ERROR.TYPE(D1)");
        model.deleteDefinedName("Rate");
        model.recalc();
        // ERROR.TYPE gives 5 for #NAME?, the error that the deleted Rate now raises.
        assertEquals(5, model.getNumber(0, 4));
        assertEquals("Rate*100", model.getFormula(0, 3));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.write(out, (short) 11);
        // The bytes written are read into a fresh model from start(), so the kept text has to
        // survive the file.
        start();
        model.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("Rate*100", model.getFormula(0, 3));
    }

    @Test
    void aReferenceToADeletedSheetShowsRef() throws Exception {
        model.insertSheets(1, 1);
        model.setSheetName(1, "Calc");
        model.setFormula(0, 4, 1, "Calc!C3*2");
        model.deleteSheets(1, 1);
        // Deleting the sheet replaces only the sheet part of the reference with #REF! and keeps
        // C3.
        assertEquals("#REF!C3*2", model.getFormula(0, 4, 1));
    }

    @Test
    void ifAndChooseEvaluateOnlyTheChosenArgument() throws Exception {
        // a cell that reads itself is marked circular, when that argument is evaluated
        String[] formulas = {"IF(A1>1,7,E1)", "IF(A1>5,E2,8)", "CHOOSE(2,E3,9,E3)", "IF(A1>1,E4,0)"};
        for (int i = 0; i < formulas.length; i++)
            model.setFormula(i, 4, formulas[i]);
        model.recalc();
        // E1's condition A1 > 1 holds, so only 7 is evaluated and the self-reference in its false
        // value is never read. E2 and E3 likewise skip their own cells.
        assertEquals(7, model.getNumber(0, 4));
        assertEquals(8, model.getNumber(1, 4));
        assertEquals(9, model.getNumber(2, 4));
        for (int i = 0; i < 3; i++)
            assertFalse(sheet.getCell(i, 4).isCircular(), formulas[i]);
        // E4 takes its true value, which reads E4 itself.
        assertTrue(sheet.getCell(3, 4).isCircular());
    }

    @Test
    void arrayFormulas() throws Exception {
        // F1:F3 hold one array formula, and each cell takes the element of its own row: 2*2, 3*2
        // and 4*2.
        sheet.setArrayFormula(0, 5, 2, 5, "A1:A3*2");
        model.recalc();
        for (int r = 0; r < 3; r++) {
            assertEquals(2 * (r + 2), model.getNumber(r, 5));
            assertTrue(sheet.isArrayFormula(r, 5));
            assertEquals("A1:A3*2", model.getFormula(r, 5));
        }
        // getArrayRow2 is the last row of the array's area, which is row 2 for F1:F3.
        assertEquals(2, formula(2, 5).getArrayRow2());
        // an operator works on each element of an array, and of an area in an array formula
        model.setFormula(4, 5, "{=SUM(A1:A3*A1:A3)}");
        model.setFormula(5, 5, "SUM({1,2,3}*2)");
        model.setFormula(6, 5, "SUM({1,2}*{3;4})");
        model.recalc();
        assertTrue(sheet.isArrayFormula(4, 5));
        // The braces mark an array entry and are not part of the stored text.
        assertEquals("SUM(A1:A3*A1:A3)", model.getFormula(4, 5));
        // 4 + 9 + 16 = 29, and {1,2,3}*2 sums to 12.
        assertEquals(29, model.getNumber(4, 5));
        assertEquals(12, model.getNumber(5, 5));
        // A row of two times a column of two spreads to a 2 by 2 array: 3 + 6 + 4 + 8 = 21.
        assertEquals(21, model.getNumber(6, 5));
    }

    /** In an array formula if and choose take each element of the condition or index. */
    @Test
    void ifAndChooseOverArrays() throws Exception {
        // the last one reads its own cell in the false value, which no element needs
        String[] formulas = {"SUM(IF(A1:A3>2,A1:A3,0))", "SUM(IF(A1:A3>2,1))", "MAX(IF(B1:B3=\"y\",A1:A3))",
            "SUM(CHOOSE({1,2},A1,A2))", "SUM(IF(A1:A3>5,A1:A3,0))", "ERROR.TYPE(SUM(IF(A1:A3/0>1,1,0)))",
            "IF(A2>2,7,8)", "SUM(IF(A1:A3>1,1,D8+0))"};
        // With A1:A3 = 2, 3, 4 and B2 = "y", the values run as follows. 3 + 4 = 7. Two values over
        // 2 give 2. Only B2 matches, giving 3. CHOOSE takes A1 and A2, giving 5. Nothing exceeds
        // 5, giving 0. Dividing by zero gives error type 2. A2 = 3 > 2 gives 7. All three exceed
        // 1, giving 3.
        double[] values = {7, 2, 3, 5, 0, 2, 7, 3};
        model.setText(1, 1, "y");
        for (int i = 0; i < formulas.length; i++)
            model.setFormula(i, 3, "{=" + formulas[i] + "}");
        // E1:E3 gets small for A1 = 2 and big for A2 = 3 and A3 = 4.
        sheet.setArrayFormula(0, 4, 2, 4, "IF(A1:A3>2,\"big\",\"small\")");
        // a copy keeps the if of two arguments, whose condition is the value when no element is true
        model.copyRange(1, 3, 1, 3, model, 9, 3, 9, 3);
        model.recalc();
        for (int i = 0; i < formulas.length; i++)
            assertEquals(values[i], model.getNumber(i, 3), formulas[i]);
        assertFalse(sheet.getCell(7, 3).isCircular());
        assertEquals("small big", model.getText(0, 4) + " " + model.getText(1, 4));
        assertEquals(model.getType(1, 3), model.getType(9, 3));
        // With A2 set to 0, only A3 = 4 stays above 2 for D1.
        model.setNumber(1, 0, 0);
        model.recalc();
        assertEquals(4, model.getNumber(0, 3));
        SpreadsheetModel back = readBack();
        back.setNumber(0, 0, 5);
        back.recalc();
        // In the book read back, A1 = 5 joins A3 = 4 for 9, and E1 turns to big.
        assertEquals(9, back.getNumber(0, 3));
        assertEquals("big", back.getText(0, 4));
    }

    /** An array formula whose value is a range gives each of its cells the element at its place. */
    @Test
    void anArrayFormulaOfARangeTakesItsElements() throws Exception {
        // One sheet is inserted at index 1, and the last formula uses its name, Sheet2. Its A1:A3
        // hold 100, 200 and 300.
        model.insertSheets(1, 1);
        for (int r = 0; r < 3; r++)
            model.setNumber(1, r, 0, 100 * (r + 1));
        model.setSheet(0);
        // on rows 2 to 5: four cells, one more than the range
        String[] formulas = {"A1:A3", "OFFSET(A1,0,0,3,1)", "INDEX(A1:B3,0,1)", "Sheet2!A1:A3"};
        // Each array covers rows 1 to 4 of its own column, one row more than the three values it
        // yields.
        for (int i = 0; i < formulas.length; i++)
            sheet.setArrayFormula(1, 5 + i, 4, 5 + i, formulas[i]);
        model.setFormula(1, 9, "A1:A3");
        model.setFormula(2, 9, "ERROR.TYPE(F5)");
        model.recalc();
        StringBuilder s = new StringBuilder();
        for (int c = 5; c < 9; c++)
            for (int r = 1; r < 4; r++)
                s.append(model.getNumber(r, c)).append(' ');
        // Only rows 1 to 3 are read, one column after another from F to I.
        assertEquals("2.0 3.0 4.0 2.0 3.0 4.0 2.0 3.0 4.0 100.0 200.0 300.0", s.toString().trim());
        // the cell past the range is #N/A; an area in a plain formula is the cell of its row
        assertEquals(7, model.getNumber(2, 9));
        // J2's plain A1:A3 takes the cell in its own row, A2 = 3.
        assertEquals(3, model.getNumber(1, 9));
    }

    @Test
    void sumproductTakesItsArgumentsAsArrays() throws Exception {
        String[] region = {"East", "West", "East", "North"};
        for (int r = 0; r < 4; r++) {
            model.setText(r, 0, region[r]);
            model.setNumber(r, 1, 10 * (r + 1));
            model.setNumber(r, 2, r + 1);
        }
        String[] formulas = {"SUMPRODUCT((A1:A4=\"East\")*B1:B4)", "SUMPRODUCT(B1:B4*2)", "SUMPRODUCT(B1:B4,C1:C4)",
            "SUM((A1:A4=\"East\")*B1:B4)"};
        for (int i = 0; i < formulas.length; i++)
            model.setFormula(2, 4 + i, formulas[i]);
        model.setFormula(5, 4, "{=" + formulas[0] + "}");
        model.recalc();
        // a plain SUM takes the cells of its row from the areas under its operators
        double[] values = {40, 200, 300, 30};
        // With B = 10, 20, 30, 40, C = 1 to 4 and East in A1 and A3, the values run as follows. 10
        // + 30 = 40. 100 * 2 = 200. 10 + 40 + 90 + 160 = 300. The plain SUM in row 3 sees only A3
        // and B3, which are East and 30.
        for (int i = 0; i < formulas.length; i++)
            assertEquals(values[i], model.getNumber(2, 4 + i), formulas[i]);
        assertEquals(40, model.getNumber(5, 4));
        // the areas are of the array class (tAreaA), as another writer gives them, and read back the same
        boolean[] back = new boolean[2];
        assertArrayEquals(bytes(0x65, 0, 0, 3, 0, 1, 0xc0, 1, 0xc0, 0x1e, 2, 0, 0x05, 0x42, 1, 228, 0),
                tokens(formulas[1], back));
        // The tokens read back give the same shared Formula that was written.
        assertTrue(back[0]);
    }

    /** Writes the tokens of a cell formula at C3 as the FORMULA record holds them. */
    private byte[] tokens(String text, boolean[] readBack) throws Exception {
        // Parses the text as if the formula were in C3, at row 2, column 2. The writer and the
        // reader both come from this engine and book, so readBack[0] shows whether reading reuses
        // the written Formula.
        Formula f = engine.parse(text, book, sheet, 2, 2, 0x3000, null, book.getGroup().getBasicLocaleInfo(536870912));
        FormulaBookWriter writer = (FormulaBookWriter) engine.getWriter(book, (short) 2, false);
        writer.prepareFormula(f, 2, 2, 0x2000, 0);
        // Only the first getPostfixSize bytes of the postfix buffer are the tokens.
        byte[] bytes = Arrays.copyOf(writer.getPostfix(), writer.getPostfixSize());
        FormulaBookWriter reader = (FormulaBookWriter) engine.getReader(book, (short) 2, false);
        Formula back = reader.readFormula(bytes, 0, bytes.length, writer.getTotalSize(), sheet, 2, 2, 0x2000);
        // the formula read back is the one that was written, shared
        readBack[0] = back == f;
        readBack[1] = ((CompiledFormula) back).isAlwaysCalc();
        return bytes;
    }

    /**
     * Lets values over 127, such as 0xc0, be listed without a cast on each one. The narrowing
     * keeps the low eight bits, so 228 becomes -28.
     */
    private static byte[] bytes(int... b) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++)
            out[i] = (byte) b[i];
        return out;
    }

    @Test
    void biff8TokensReadBackAsTheSameFormula() throws Exception {
        boolean[] back = new boolean[2];
        // tRefV A1 relative, 1, tGT, tAttrIf to the false value, 2, tAttrGoto, 3, tAttrGoto, tFuncVar IF
        assertArrayEquals(bytes(0x44, 0, 0, 0, 0xc0, 0x1e, 1, 0, 0x0d, 0x19, 2, 7, 0, 0x1e, 2, 0, 0x19, 8, 10, 0,
                0x1e, 3, 0, 0x19, 8, 3, 0, 0x42, 3, 1, 0), tokens("IF(A1>1,2,3)", back));
        assertTrue(back[0]);
        // tAttrChoose with the offsets of the three values and of the call, each value with its goto
        assertArrayEquals(bytes(0x1e, 2, 0, 0x19, 4, 3, 0, 8, 0, 15, 0, 22, 0, 29, 0, 0x1e, 10, 0, 0x19, 8, 17, 0,
                0x1e, 20, 0, 0x19, 8, 10, 0, 0x1e, 30, 0, 0x19, 8, 3, 0, 0x42, 4, 100, 0),
                tokens("CHOOSE(2,10,20,30)", back));
        assertTrue(back[0]);
        // a volatile function leads with tAttrVolatile and is always calculated again
        assertArrayEquals(bytes(0x19, 1, 0, 0, 0x41, 63, 0), tokens("RAND()", back));
        // RAND() makes its formula always calculated again, and $A$1+B2 does not.
        assertTrue(back[0] && back[1]);
        assertArrayEquals(bytes(0x44, 0, 0, 0, 0, 0x44, 1, 0, 1, 0xc0, 0x03), tokens("$A$1+B2", back));
        assertTrue(back[0] && !back[1]);
    }

    @Test
    void referencesFollowTheCellsThatMove() throws Exception {
        model.setFormula(0, 3, "SUM(A1:A3)");
        model.setFormula(0, 4, "$A$3+A2");
        model.setFormula(0, 5, "SUM(A2:A3)");
        model.setDefinedName("Nums", "Sheet1!$A$1:$A$3");
        int last = 0x3fffffff, lastCol = 0x7fff;
        // two rows come in before row 2: rows 2 and on move down two
        engine.fixup(book, 0, 1, 0, last, lastCol, 0, book, 0, 3, 0, last, lastCol, 0, 2);
        // A3, the end of A1:A3, moves to A5 while A1 stays put. Both the absolute $A$3 and the
        // relative A2 move by two.
        assertEquals("SUM(A1:A5)", model.getFormula(0, 3));
        assertEquals("$A$5+A4", model.getFormula(0, 4));
        assertEquals("Sheet1!$A$1:$A$5", model.getDefinedName("Nums"));
        // row 4 goes: the rows after it move up one, and a reference to it is lost
        engine.fixup(book, 0, 4, 0, last, lastCol, 0, book, 0, 3, 0, last, lastCol, 0, -1);
        assertEquals("SUM(A1:A4)", model.getFormula(0, 3));
        assertEquals("$A$4+#REF!", model.getFormula(0, 4));
        // an area with an end in the lost row shrinks to the rest
        assertEquals("SUM(A4)", model.getFormula(0, 5));
    }

    /** The book written and read back in the engine, recalculated. */
    private SpreadsheetModel readBack() throws Exception {
        // Writes with the same (short) 11 argument as the other round trip, reads into a fresh
        // model, and recalculates so that the values come from the formulas as read.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.write(out, (short) 11);
        SpreadsheetModel back = SpreadsheetModel.Factory.create();
        back.initWorkbook();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        back.recalc();
        return back;
    }

    /** The formulas of the column col from row on, with their values. */
    private static String column(SpreadsheetModel m, int row, int col, int count) throws Exception {
        // Recalculates first because automatic recalculation is off. The values print as doubles,
        // such as 10.0.
        m.recalc();
        StringBuilder s = new StringBuilder();
        for (int r = row; r < row + count; r++)
            s.append(m.getFormula(r, col)).append('=').append(m.getNumber(r, col)).append(' ');
        return s.toString().trim();
    }

    @Test
    void wholeColumnsAndRowsStayWhole() throws Exception {
        for (int r = 0; r < 4; r++) {
            model.setNumber(r, 1, r + 1);
            model.setNumber(r, 2, 10 * (r + 1));
        }
        String[] formulas = {"SUM(B:B)", "SUM($C:$C)", "SUM(4:4)", "SUM(1:3)"};
        for (int i = 0; i < formulas.length; i++)
            model.setFormula(6 + i, 5, formulas[i]);
        model.setPrintTitles("$2:$3,$B:$B");
        // a row inserted at row 1: whole rows move as rows, whole columns stay
        model.insertRange(0, 0, 0, 0, (short) 3);
        // SUM(1:3) also counts A1:A3 from start(): 2+3+4 + 1+2+3 + 10+20+30 = 75. Row 4 holds 4
        // and 40, giving 44. The formulas themselves have moved down to rows 8 to 11.
        assertEquals("SUM(B:B)=10.0 SUM($C:$C)=100.0 SUM(5:5)=44.0 SUM(2:4)=75.0", column(model, 7, 5, 4));
        // The print titles move with the rows, from $2:$3 to $3:$4, while the column title stays.
        assertEquals("$3:$4,$B:$B", model.getPrintTitles());
        // a column inserted at A
        model.insertRange(0, 0, 0, 0, (short) 4);
        // Column letters move right by one and row numbers stay. The formulas are now in column G.
        assertEquals("SUM(C:C)=10.0 SUM($D:$D)=100.0 SUM(5:5)=44.0 SUM(2:4)=75.0", column(model, 7, 6, 4));
        assertEquals("$3:$4,$C:$C", model.getPrintTitles());
        // row 1 deleted
        model.deleteRange(0, 0, 0, 0, (short) 3);
        String after = "SUM(C:C)=10.0 SUM($D:$D)=100.0 SUM(4:4)=44.0 SUM(1:3)=75.0";
        assertEquals(after, column(model, 6, 6, 4));
        SpreadsheetModel back = readBack();
        assertEquals(after, column(back, 6, 6, 4));
        assertEquals("$2:$3,$C:$C", back.getPrintTitles());
    }

    @Test
    void aReferenceToARangeOfSheetsStaysAsItsCellMoves() throws Exception {
        model.insertSheets(1, 2);
        model.setSheetName(1, "Two");
        model.setSheetName(2, "Three");
        for (int r = 0; r < 6; r++) {
            model.setNumber(1, r, 0, 101 + r);
            model.setNumber(2, r, 0, 201 + r);
        }
        model.setSheet(0);
        // A1 of Two and A1 of Three give 101 + 201 = 302.
        model.setFormula(4, 1, "SUM(Two:Three!A1)");
        model.insertRange(0, 0, 0, 0, (short) 3);
        // The insertion on the first sheet moves the formula cell down to B6, but its reference
        // into the other sheets stays A1.
        assertEquals("SUM(Two:Three!A1)=302.0", column(model, 5, 1, 1));
        // Moves B6 by 2 rows and 1 column, to C8.
        model.moveRange(5, 1, 5, 1, 2, 1);
        assertEquals("SUM(Two:Three!A1)=302.0", column(model, 7, 2, 1));
        assertEquals("SUM(Two:Three!A1)=302.0", column(readBack(), 7, 2, 1));
    }

    @Test
    void aRangeOfSheetsKeepsTheSheetsBetweenItsEnds() throws Exception {
        model.insertSheets(1, 4);
        String[] names = {"One", "Two", "Three", "Four", "Main"};
        // A1 of the five sheets holds 101, 201, 301, 401 and 501.
        for (int i = 0; i < names.length; i++) {
            model.setSheetName(i, names[i]);
            model.setNumber(i, 0, 0, 101 + 100 * i);
        }
        model.setSheet(4);
        model.setFormula(0, 1, "SUM(One:Three!A1)");
        model.setFormula(1, 1, "SUM(Two:Three!A1)");
        model.setFormula(2, 1, "SUM(One:Four!A1)");
        model.setDefinedName("RngAll", "One:Three!$A$1");
        // a deleted end gives way to the sheets left between the ends
        model.deleteSheets(2, 1);
        // With Three deleted, One:Two is 101 + 201 = 302, Two:Three shrinks to Two, and One:Four
        // still spans One, Two and Four for 703.
        assertEquals("SUM(One:Two!A1)=302.0 SUM(Two!A1)=201.0 SUM(One:Four!A1)=703.0", column(model, 0, 1, 3));
        assertEquals("One:Two!$A$1", model.getDefinedName("RngAll"));
        // One moved after Four: the ranges span the sheets now between their ends
        model.setSheet(0);
        // With One current, moveSheet(2) gives the order Two, Four, One, Main, so Main is now at
        // index 3.
        model.moveSheet(2);
        model.setSheet(3);
        String moved = "SUM(Two:One!A1)=703.0 SUM(Two!A1)=201.0 SUM(Four:One!A1)=502.0";
        // Two:One now spans Two, Four and One: 201 + 401 + 101 = 703. Four:One gives 401 + 101 =
        // 502.
        assertEquals(moved, column(model, 0, 1, 3));
        SpreadsheetModel back = readBack();
        back.setSheet(3);
        assertEquals(moved, column(back, 0, 1, 3));
    }

    @Test
    void aNameChangesOnlyWhenItsCellsMove() throws Exception {
        model.insertSheets(1, 2);
        model.setSheetName(0, "Main");
        model.setSheetName(1, "Other");
        for (int r = 0; r < 8; r++) {
            model.setNumber(0, r, 0, r + 1);
            model.setNumber(1, r, 0, r + 11);
        }
        model.setSheet(0);
        model.setActiveCell(1, 1);
        // relative: the cell above the one that uses it
        model.setDefinedName("Above", "Main!B1");
        // A5 uses Above, so it reads A4 = 4 and gives 40.
        model.setFormula(4, 0, "Above*10");
        model.setDefinedName("NoSheet", "$A$5");
        model.setSheet(2);
        model.setPrintArea("$A$1:$F$31");
        model.setPrintTitles("$1:$2");
        model.setSheet(1);
        // The row inserted on the second sheet leaves the first sheet's names and formulas alone.
        model.insertRange(0, 0, 0, 0, (short) 3);
        model.setSheet(0);
        // Two rows at the top of Main move A5's formula to A7. The cell above it is now A6, which
        // holds the old A4, so the value stays 40 and the name text stays Main!B1. NoSheet's $A$5
        // is also left as it was.
        model.insertRange(0, 0, 1, 0, (short) 3);
        assertEquals("Above*10=40.0", column(model, 6, 0, 1));
        assertEquals("Main!B1", model.getDefinedName("Above"));
        assertEquals("$A$5", model.getDefinedName("NoSheet"));
        SpreadsheetModel back = readBack();
        assertEquals("Above*10=40.0", column(back, 6, 0, 1));
        back.setSheet(2);
        // The third sheet's print area and titles, set while it was current, come back on that
        // sheet.
        assertEquals("$A$1:$F$31", back.getPrintArea());
        assertEquals("$1:$2", back.getPrintTitles());
    }

    private static String chartRanges(ChartFormulaSource chart) throws Exception {
        return chart.getLinkRange() + " " + chart.getSeriesYValueFormula(0) + " " + chart.getCategoryFormula();
    }

    @Test
    void aChartsReferencesFollowTheirCells() throws Exception {
        model.insertSheets(0, 2);
        model.setSheetName(0, "Data");
        model.setSheetName(1, "Rep");
        model.setText(0, 1, "Alpha");
        model.setText(0, 2, "Beta");
        for (int r = 1; r <= 4; r++) {
            model.setText(r, 0, "M" + r);
            model.setNumber(r, 1, r * 10);
            model.setNumber(r, 2, r * 20);
        }
        model.setSheet(1);
        // The chart object is added on Rep. Its formula source holds the linked range, the series
        // values and the categories.
        ChartFormulaSource chart = ((ChartControl) model.addObject((short) 4, 1, 5, 6, 10)).getFcChart();
        chart.setLinkRange("Data!$A$1:$C$5", false);
        chart.setTitle("Data!$B$1");
        model.setSheet(0);
        model.insertRange(0, 0, 0, 0, (short) 3);
        // A row at the top of Data moves every reference down one row: A1:C5 becomes A2:C6, and
        // the series and categories below the header row become B3:B6 and A3:A6.
        assertEquals("Data!$A$2:$C$6 Data!$B$3:$B$6 Data!$A$3:$A$6", chartRanges(chart));
        assertEquals("Data!$B$2", chart.getTitle());
        // Deleting row 4 shrinks each range by one row at its end.
        model.deleteRange(3, 0, 3, 0, (short) 3);
        assertEquals("Data!$A$2:$C$5 Data!$B$3:$B$5 Data!$A$3:$A$5", chartRanges(chart));
        model.moveRange(1, 0, 4, 2, 9, 3);
        // Moving A2:C5 by 9 rows and 3 columns puts its top-left corner at D11.
        String moved = "Data!$D$11:$F$14 Data!$E$12:$E$14 Data!$D$12:$D$14";
        assertEquals(moved, chartRanges(chart));
        SpreadsheetModel back = readBack();
        back.setSheet(1);
        ShapeObject shape = back.getFirstObject();
        // Walks the object list until it reaches a chart.
        while (!(shape instanceof ChartControl))
            shape = shape.getNextObject();
        assertEquals(moved, chartRanges(((ChartControl) shape).getFcChart()));
    }

    /** The formula of the rule on A1:A5, and which of A1:A5 it makes italic. */
    private static String italicRule(SpreadsheetModel m) throws Exception {
        m.recalc();
        m.setSelection(0, 0, 4, 0);
        Book book = (Book) ((WorkbookFacade) m).getBook();
        // Unparses the first rule's formula as seen from A1, the top-left cell of the selection.
        StringBuilder s = new StringBuilder(book.getCalcEngine().unparse(m.getConditionalFormats()[0].m_formula1.m_formula,
                book, book.getSheetImpl(0), 0, 0, book.getGroup().getBasicLocaleInfo(536870912)).toString()).append(' ');
        for (int r = 0; r < 5; r++)
            s.append(m.getAppliedCellFormat(0, r, 0).isFontItalic() ? 'I' : '.');
        return s.toString();
    }

    @Test
    void aConditionalRulesReferencesFollowTheirCells() throws Exception {
        double[] values = {1, 5, 9, 2, 7};
        for (int r = 0; r < values.length; r++)
            model.setNumber(r, 4, values[r]);
        model.setNumber(9, 7, 4);
        ConditionalFormat rule = new ConditionalFormat(sheet);
        rule.setType((short) 2);
        rule.m_formula1.setFormula("E1>$H$10", 0, 0);
        rule.setIsFontDefined(true);
        rule.setIsFontStyleDefined(true);
        rule.setIsFontItalic(true);
        model.setSelection(0, 0, 4, 0);
        model.setConditionalFormats(new ConditionalFormat[] {rule});
        model.insertRange(7, 0, 7, 0, (short) 3);
        // E1:E5 = 1, 5, 9, 2, 7 tested against H10 = 4 gives .II.I. A row inserted at row 8 moves
        // H10 to H11 but leaves E1 in place.
        assertEquals("E1>$H$11 .II.I", italicRule(model));
        model.insertRange(0, 2, 0, 2, (short) 4);
        // A column inserted at C moves E to F and H to I. The rule's cells in column A stay, so
        // the result is unchanged.
        assertEquals("F1>$I$11 .II.I", italicRule(model));
        assertEquals("F1>$I$11 .II.I", italicRule(readBack()));
    }

    @Test
    void aRollbackGivesReferencesTheirSheetsBack() throws Exception {
        model.insertSheets(1, 1);
        model.setSheetName(0, "Data");
        model.setSheetName(1, "Other");
        model.setNumber(1, 0, 0, 10);
        model.setNumber(1, 1, 1, 7);
        model.setSheet(0);
        model.setFormula(0, 0, "Other!A1*2");
        model.setFormula(1, 0, "Other!B2+A1");
        // Other!A1 is 10, giving 20, and Other!B2 is 7, giving 7 + 20 = 27.
        String before = "Other!A1*2=20.0 Other!B2+A1=27.0";
        assertEquals(before, column(model, 0, 0, 2));
        // Each sheet edit changes the sheet indexes, and transactRollback must bring back both the
        // formula text and the values.
        for (int edit = 0; edit < 3; edit++) {
            model.transactStart();
            if (edit == 0)
                model.moveSheet(1);
            else if (edit == 1)
                model.insertSheets(0, 1);
            else
                model.deleteSheets(1, 1);
            model.transactRollback();
            // Sheet 0 is selected again so that column() reads Data.
            model.setSheet(0);
            assertEquals(before, column(model, 0, 0, 2), "edit " + edit);
        }
        assertEquals(before, column(readBack(), 0, 0, 2));
    }

    @Test
    void aReferenceCopiedToAnotherEngineKeepsItsGrouping() throws Exception {
        SpreadsheetModel other = SpreadsheetModel.Factory.create();
        other.initWorkbook();
        Book otherBook = (Book) ((WorkbookFacade) other).getBook();
        // Both names are built with this engine's group, and the copy is made with a CopyOptions
        // that holds both books.
        NamedRef ref = new NamedRef(new SharedName(new CollationKey(engine.m_group, "Region")),
                new SharedName(new CollationKey(engine.m_group, "Sales")), engine);
        NamedRef copy = ref.cloneSharedVRef(new CopyOptions(otherBook, book));
        // The copy belongs to the other book's engine but keeps both of its names.
        assertSame(otherBook.getCalcEngine(), copy.m_calcEngine);
        assertEquals("Region", String.valueOf(copy.getGroupName(null)));
        assertEquals("Sales", String.valueOf(copy.getVirtualName(null)));
    }
}
