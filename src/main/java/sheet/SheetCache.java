package sheet;

import app.binary.ContextLocal;
import app.binary.LockGroup;

import java.util.Vector;

/**
 * What the books of one lock group share: the calculation engine, the list of books, the book
 * listener that was active last and the clipboard of copied or cut cells.
 */
public class SheetCache
{
    private static final ContextLocal caches = new ContextLocal()
    {
        protected Object initialValue(LockGroup group)
        {
            return new SheetCache(group);
        }
    };

    public final Clipboard clipboard = new Clipboard();
    private final Vector books = new Vector();
    private final FormulaEngine calcEngine;
    private BookListener currentBookListener;

    public static SheetCache getCache(LockGroup group)
    {
        return (SheetCache)caches.get(group);
    }

    private SheetCache(LockGroup group)
    {
        try
        {
            calcEngine = (FormulaEngine)Class.forName("calc.tokens.FormulaTokenFactory").getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
        calcEngine.init(this, group);
    }

    public FormulaEngine getCalcEngine()
    {
        return calcEngine;
    }

    public void addBook(Book book)
    {
        books.addElement(book);
    }

    public void removeBook(Book book)
    {
        books.removeElement(book);
        // Cells copied or cut from a book that leaves the group can no longer be pasted.
        if (clipboard.sheet != null && clipboard.sheet.m_book == book)
            clipboard.cancel();
    }

    public int getBookCount()
    {
        return books.size();
    }

    public Book getBook(int i)
    {
        return (Book)books.elementAt(i);
    }

    public BookListener getCurrentBookListener()
    {
        return currentBookListener;
    }

    public void setCurrentBookListener(BookListener listener)
    {
        currentBookListener = listener;
    }

    /**
     * The range last copied (mode 1) or cut (mode 2) with Edit Copy or Edit Cut; mode 0 when there
     * is none. A cut is pasted once, a copy as often as wanted.
     */
    public static class Clipboard extends CellRange2
    {
        private int mode;
        private Worksheet sheet;
        private BookView2 view;

        public int getMode()
        {
            return mode;
        }

        /**
         * -1 when nothing is on the clipboard, else 0; the painter frames the range while it is
         * not negative.
         */
        public int getState()
        {
            return mode == 0 ? -1 : 0;
        }

        public Worksheet getSheet()
        {
            return sheet;
        }

        /**
         * The view that cut the cells, null for a copy.
         */
        public BookView2 getView()
        {
            return view;
        }

        public void setView(BookView2 view)
        {
            this.view = view;
        }

        public void copy(Worksheet sheet, int row1, int col1, int row2, int col2)
        {
            set(sheet, row1, col1, row2, col2, 1);
        }

        public void cut(Worksheet sheet, int row1, int col1, int row2, int col2)
        {
            set(sheet, row1, col1, row2, col2, 2);
        }

        private void set(Worksheet sheet, int row1, int col1, int row2, int col2, int mode)
        {
            set(row1, col1, row2, col2);
            this.sheet = sheet;
            this.mode = mode;
            view = null;
        }

        public void cancel()
        {
            mode = 0;
            sheet = null;
            view = null;
        }
    }
}
