package sheet;

import app.binary.StartupTask;

/**
 * Startup check that the sheet list is non-empty, belongs to this book and is strictly ordered.
 */
class Book$4 extends StartupTask
{
    final boolean assertionsDisabled = false;

    Book$4(Book book, Worksheet[] sheets) 
    {
        this.this$0 = book;
        this.val$sheets = sheets;
    }

    protected void run() 
    {
        // These checks throw AssertionError directly, whether or not JVM assertions are enabled.
        if(this.val$sheets.length <= 0) 
        {
            throw new AssertionError();
        } else {
            int i = -1;

        	for(int j = 0; j < this.val$sheets.length; ++j) 
            {
                if(this.val$sheets[j].m_book != this.this$0) 
                    throw new AssertionError();

                // Sheet numbers must rise strictly, so equal numbers fail too. For example, 0, 2,
                // 5 passes while 0, 2, 2 fails.
                if(this.val$sheets[j].getSheetNumber() <= i) 
                    throw new AssertionError();

                i = this.val$sheets[j].getSheetNumber();
            }

        }
    }

    private final Book this$0;
    private final Worksheet[] val$sheets;
}
