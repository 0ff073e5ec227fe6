/*
 * Runs as a startup check that newIndexes, with the top bit masked off, is a permutation of the
 * book's sheet indexes that moves at least one sheet.
 */
package formula;

import app.binary.StartupTask;
import sheet.Book;

class SheetIndexCheck extends StartupTask
{
private final FormulaBuilder builder;
private final Book book;
private final int[] newIndexes;

SheetIndexCheck(FormulaBuilder builder,
                int[] newIndexes,
                Book book)
    {
    this.builder = builder;
    this.newIndexes = newIndexes;
    this.book = book;
    }

protected void run()
    {
    if (newIndexes.length != book.getSheetCount()) throw new AssertionError();
    boolean[] usedIx = new boolean[newIndexes.length];
    boolean hasIndexChange = false;
    for (int i = 0; i < newIndexes.length; i++)
	{
	// Masking with 0x7fffffff clears the top bit, so entries carrying it are checked by their
	// index alone.
	int newIx = newIndexes[i] & 0x7fffffff;
	if (newIx != i) hasIndexChange = true;
	if (usedIx[newIx]) throw new AssertionError();
	usedIx[newIx] = true;
	}
    if (!hasIndexChange) throw new AssertionError();
    }
}
