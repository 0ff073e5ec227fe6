/*
 * Runs as a startup check that a source-to-destination sheet map fits the source book. It fails
 * when the builder is frozen, when the map length differs from the source sheet count, when no
 * entry is mapped, or when any mapped sheet belongs to a book other than dstBook.
 */
package formula;

import app.binary.StartupTask;
import sheet.Book;
import sheet.Worksheet;

class SheetMapCheck extends StartupTask
{
private final FormulaBuilder builder;
private final Worksheet[] sheetMap;
private final Book srcBook, dstBook;

SheetMapCheck(FormulaBuilder builder,
              Worksheet[] sheetMap,
              Book srcBook,
              Book dstBook)
   {
   this.builder = builder;
   this.sheetMap = sheetMap;
   this.srcBook = srcBook;
   this.dstBook = dstBook;
   }

protected void run()
    {
    if (builder.frozen) throw new AssertionError();
    if (sheetMap.length != srcBook.getSheetCount()) throw new AssertionError();
    boolean sheetInRange = false;
    for (int i=0; i<sheetMap.length; i++)
	if (sheetMap[i] != null)
	    {
	    sheetInRange = true;
	    if (sheetMap[i] != null && sheetMap[i].m_book != dstBook) throw new AssertionError();
	    }
    if (!sheetInRange) throw new AssertionError();
    }
}
