/*
 * Exercises book-level rules through the model that the factory returns, reached as WorkbookFacade
 * and, where needed, through its Book and Worksheet. The tests cover merges, conditional formats,
 * protection, undo snapshots, sheet-list checks, mixed hidden flags and transaction rollback. Each
 * test starts its own book with auto-recalculation off. Formula results therefore change only on
 * an explicit recalc, which the undo-snapshot test depends on.
 */
package sheet;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Rules of the book, through the model that WorkBook starts: merges set through a cell format,
 * conditional formats over a cell's own format, the protection password, undo snapshots and the
 * check of a sheet list.
 */
class BookTest
{
    private static WorkbookFacade start() throws Exception
    {
        // The factory's model is cast to WorkbookFacade to reach getBook and the book-level
        // setters. Auto-recalc is switched off so each test decides when formulas are evaluated.
        WorkbookFacade model = (WorkbookFacade)SpreadsheetModel.Factory.create();
        model.initWorkbook();
        model.setAutoRecalc(false);
        return model;
    }

    @Test
    void mergeSetThroughCellFormatReachesTheSheet() throws Exception
    {
        WorkbookFacade model = start();
        Worksheet sheet = (Worksheet)model.getBook().getSheet(0);
        // The format is read over B2:D3 (rows 1 to 2, columns 1 to 3), so the merge it carries
        // spans that whole block. C3, at (2, 2), lies inside it.
        CellFormat format = model.getCellFormat(1, 1, 2, 3);
        format.setMergeCells(true);
        model.setCellFormat(format, 1, 1, 2, 3);
        CellRange2 merged = sheet.getMergedCell(2, 2);
        assertNotNull(merged);
        assertEquals(1, merged.getRow1());
        assertEquals(3, merged.getCol2());
        assertTrue(model.getCellFormat(1, 1, 2, 3).isMergeCells());
        // setting the format again, as a caller does after changing a font, adds no second merge
        format = model.getCellFormat(1, 1, 2, 3);
        format.setFontBold(true);
        model.setCellFormat(format, 1, 1, 2, 3);
        // A second setCellFormat with the merge flag still set must leave exactly one entry in the
        // merged-cell index.
        int count = 0;
        for (app.paint.SpatialIndex.Iterator it = sheet.getMergedCellsIterator(); it.next();)
            count++;
        assertEquals(1, count);
        assertFalse(sheet.hasMergedCells(4, 4, 4, 4));
    }

    @Test
    void conditionalFormatLaysOverTheCellsOwnFormat() throws Exception
    {
        WorkbookFacade model = start();
        Worksheet sheet = (Worksheet)model.getBook().getSheet(0);
        CellFormat own = model.getCellFormat(0, 1, 0, 1);
        own.setFontColor(0xFF0000);
        own.number().setCustomFormat("0.0");
        model.setCellFormat(own, 0, 1, 0, 1);
        // The rule is a formula rule on B1 reading A1. B1's own red font and "0.0" number format
        // must survive whether or not the rule applies, with bold added only while the formula is
        // true.
        ConditionalFormat rule = new ConditionalFormat(sheet);
        rule.setType((short)2);
        rule.m_formula1.m_formula = sheet.m_book.getCalcEngine().parse("$A$1>5", sheet.m_book, null, 0, 1, 0x3000, null,
                sheet.m_book.getGroup().getBasicLocaleInfo(536870912));
        rule.setIsFontDefined(true);
        rule.setIsFontStyleDefined(true);
        rule.setIsFontBold(true);
        model.setSelection(0, 1, 0, 1);
        model.setConditionalFormats(new ConditionalFormat[] { rule });

        // A1 = 1 leaves the rule false, so the applied format is the stored one. A1 = 9 makes it
        // true and adds bold.
        model.setNumber(0, 0, 1);
        CellFormat applied = model.getAppliedCellFormat(0, 0, 1);
        assertFalse(applied.isFontBold());
        assertEquals(0xFF0000, applied.getFontColor());
        model.setNumber(0, 0, 9);
        applied = model.getAppliedCellFormat(0, 0, 1);
        assertTrue(applied.isFontBold());
        assertEquals(0xFF0000, applied.getFontColor());
        assertEquals("0.0", applied.number().getCustomFormat());
        // the stored format stays as it was
        assertFalse(model.getCellFormat(0, 1, 0, 1).isFontBold());
    }

    @Test
    void protectionKeepsThePasswordHash() throws Exception
    {
        WorkbookFacade model = start();
        Book book = (Book)model.getBook();
        // Protecting with "password" stores only a 16-bit hash of it. Sheet changes are then
        // refused, and so is unprotecting with any other password, until the same password is
        // given.
        model.setBookProtection(true, "password", Integer.MIN_VALUE);
        assertEquals((short)0x83AF, book.protectionHash);
        assertTrue(book.isPasswordProtected());
        assertThrows(ProtectionErrors.class, () -> model.setNumSheets(2));
        assertThrows(ProtectionErrors.class, () -> model.setBookProtection(false, "other", 0));
        assertTrue(model.isBookProtected());
        model.setBookProtection(false, "password", 0);
        assertFalse(model.isBookProtected());
        assertEquals(0, book.protectionHash);
        model.setNumSheets(2);
        assertEquals(2, model.getNumSheets());
    }

    @Test
    void undoSnapshotNeverRecalculates() throws Exception
    {
        WorkbookFacade model = start();
        Book book = (Book)model.getBook();
        model.setNumber(0, 0, 2);
        model.setFormula(0, 1, "A1*3");
        model.recalc();
        model.setNumber(0, 0, 5);
        // The snapshot is taken after A1 changed from 2 to 5 but before any recalc. Even a forced
        // recalc on the copy must keep B1 at 6, while the live book recalculates to 5 × 3 = 15.
        // die releases the snapshot.
        BookEdit edit = BookEdit.getGlobalEdit(book);
        edit.copy.recalc();
        edit.copy.forceRecalc();
        assertEquals(6, edit.copy.getSheetImpl(0).getNumber(0, 1, false));
        model.recalc();
        assertEquals(15, model.getNumber(0, 1));
        edit.die();
    }

    @Test
    void sheetListOfAnotherBookFailsTheCheck() throws Exception
    {
        WorkbookFacade model = start();
        model.setNumSheets(3);
        // The range comes from a second, separate book. Moving or deleting sheets with it must be
        // refused and leave this book's three sheets alone.
        CellArea foreign = start().getRange(0, 0, 0, 0);
        assertThrows(AssertionError.class, () -> model.moveSheet(1, foreign));
        assertThrows(AssertionError.class, () -> model.deleteSheet(foreign));
        assertEquals(3, model.getNumSheets());
    }

    @Test
    void aFormatReadOverCellsThatDifferInHiddenLeavesHiddenAlone() throws Exception
    {
        WorkbookFacade model = start();
        CellFormat format = model.getCellFormat(0, 2, 0, 2);
        format.protection().setHidden(true);
        model.setCellFormat(format, 0, 2, 0, 2);
        // A1 and C1 differ in the hidden flag, so the format read over both carries no single
        // hidden value. Writing it back with bold added must keep each cell's own flag.
        model.setSelection("A1,C1");
        format = model.getCellFormat();
        format.setFontBold(true);
        model.setCellFormat(format);
        assertTrue(model.getCellFormat(0, 2, 0, 2).protection().isHidden());
        assertFalse(model.getCellFormat(0, 0, 0, 0).protection().isHidden());
    }

    @Test
    void aRolledBackTransactionLeavesTheBookToOtherThreads() throws Exception
    {
        WorkbookFacade model = start();
        model.transactStart();
        model.setNumber(0, 0, 2);
        model.transactRollback();
        // If the rollback left the book held, getNumSheets on another thread would block. The join
        // is bounded at 5 seconds, and the daemon flag keeps a stuck thread from holding the JVM
        // open.
        Thread other = new Thread(model::getNumSheets);
        other.setDaemon(true);
        other.start();
        other.join(5000);
        assertFalse(other.isAlive());
    }
}
