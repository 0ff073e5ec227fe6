package app.filter;

import app.binary.LocalizedException;
import app.binary.ReferenceException;
import sheet.CellRange;

/**
 * The autofilter of a sheet: one filter per column of its range.
 */
public interface AutoFilter
{
    int getNumFilters();

    DataTransferable getFilter(int index) throws ReferenceException;

    CellRange getRange();

    void stop() throws LocalizedException;
}
