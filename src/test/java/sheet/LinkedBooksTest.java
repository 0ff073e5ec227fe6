/*
 * Checks formulas that refer to cells of another book open in the same group, and the exchange of
 * books between two models. open() makes a workbook with manual recalculation, puts it in a group
 * and names it; references such as [Book2]Sheet1!A1 are written with those names. Each test uses
 * its own group string.
 */
package sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Books open in one group, through the model that WorkBook starts: formulas that refer to
 * another book, and two models that swap their books.
 */
class LinkedBooksTest
{
    private static SpreadsheetModel open(String group, String name) throws Exception
    {
        SpreadsheetModel model = SpreadsheetModel.Factory.create();
        model.initWorkbook();
        model.setAutoRecalc(false);
        model.setGroup(group);
        model.setWorkbookName(name);
        return model;
    }

    @Test
    void formulaOfAnotherBookFollowsItsCellAndSurvivesTheFile() throws Exception
    {
        SpreadsheetModel book1 = open("linked", "Book1"), book2 = open("linked", "Book2");
        book2.setNumber(0, 0, 21);
        book2.setNumber(1, 1, 4);
        book1.setFormula(0, 0, "[Book2]Sheet1!A1*2");
        book1.setFormula(1, 0, "'[Book2]Sheet1'!A1+SUM([Book2]Sheet1!A1:B2)");
        book1.recalc();
        assertEquals(42, book1.getNumber(0, 0));
        assertEquals("[Book2]Sheet1!A1*2", book1.getFormula(0, 0));
        // The quotes around '[Book2]Sheet1' are dropped when the formula is read back, as neither
        // name has a space; the space test below keeps them.
        assertEquals("[Book2]Sheet1!A1+SUM([Book2]Sheet1!A1:B2)", book1.getFormula(1, 0));
        book2.setNumber(0, 0, 5);
        book1.recalc();
        assertEquals(10, book1.getNumber(0, 0));
        // A2 gives A1 of Book2 plus the sum over its A1:B2, 5 + (5 + 4) = 14.
        assertEquals(14, book1.getNumber(1, 0));
        // a book with a space in its name or its sheet's is quoted
        SpreadsheetModel book3 = open("linked", "My Book");
        book3.setSheetName(0, "Sales 2");
        book3.setNumber(0, 0, 3);
        book1.setFormula(2, 0, "'[My Book]Sales 2'!A1");
        book1.recalc();
        assertEquals("'[My Book]Sales 2'!A1", book1.getFormula(2, 0));
        assertEquals(3, book1.getNumber(2, 0));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book1.write(out, (short) 11);
        // read where the other books are not open: the reference stays, with the value it had
        SpreadsheetModel back = SpreadsheetModel.Factory.create();
        back.initWorkbook();
        back.setAutoRecalc(false);
        back.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("[Book2]Sheet1!A1*2", back.getFormula(0, 0));
        // back joins no group, yet the reference keeps its text and the value 10 it had when
        // written.
        assertEquals(10, back.getNumber(0, 0));
        assertEquals("'[My Book]Sales 2'!A1", back.getFormula(2, 0));
        // read where Book2 is open: the reference finds it again
        SpreadsheetModel again = open("linked", "Again");
        again.read(new ByteArrayInputStream(out.toByteArray()));
        book2.setNumber(0, 0, 7);
        again.recalc();
        // After Book2's A1 becomes 7, recalc() of the book read in the group gives 14, so the
        // reference finds Book2 by name again.
        assertEquals(14, again.getNumber(0, 0));
    }

    @Test
    void anAutomaticBookFollowsTheChangeOfTheBookItRefersTo() throws Exception
    {
        SpreadsheetModel book1 = open("automatic", "Book1"), book2 = open("automatic", "Book2");
        book1.setAutoRecalc(true);
        book2.setAutoRecalc(true);
        book2.setNumber(0, 0, 21);
        book1.setFormula(0, 0, "[Book2]Sheet1!A1*2");
        book1.setFormula(1, 0, "A1+1");
        // With recalculation on in both books, setting the formula gives 42 at once, and a change
        // in Book2 reaches A1 (100) and A2 (101), which depends on it, with no recalc call.
        assertEquals(42, book1.getNumber(0, 0));
        book2.setNumber(0, 0, 50);
        assertEquals(100, book1.getNumber(0, 0));
        assertEquals(101, book1.getNumber(1, 0));
    }

    @Test
    void swappedModelsShowEachOthersBook() throws Exception
    {
        SpreadsheetModel first = open("swap", "First"), second = open("swap", "Second");
        first.setNumber(0, 0, 1);
        second.setNumber(0, 0, 2);
        Workbook firstBook = first.getBook();
        first.swapWorkbooks(second);
        assertEquals(2, first.getNumber(0, 0));
        assertEquals(1, second.getNumber(0, 0));
        // The models keep their identity while their books trade places: second now holds the
        // Workbook object first had.
        assertEquals(firstBook, second.getBook());
    }
}
