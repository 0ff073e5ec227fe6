/*
 * Printing contract for chart data: page count, printing with optional dialog and background mode,
 * and cleanup after an error.
 */
package view;

import app.binary.ChartData;
import app.binary.FilePrintException;
import app.binary.LocalizedException;

public abstract class PrintableDocument extends ChartData
{
    protected abstract void cleanup(final Throwable error) throws FilePrintException;
    
    protected abstract int getNumPages();
    
    public abstract void filePrint(final boolean showDialog, final boolean background) throws FilePrintException, LocalizedException;
}
