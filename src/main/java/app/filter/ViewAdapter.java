package app.filter;

import app.binary.CellValue;

/**
 * The rows of an autofilter's list that the filters of its other columns let through, read one
 * by one with advance and getRow. Nothing is hidden; until a filter is applied after reset, the
 * view is unfiltered.
 */
public class ViewAdapter extends FilterOperation
{
    private boolean[] passed;
    private boolean filtered;
    private int row;

    public ViewAdapter()
    {
        super(false);
    }

    public void reset()
    {
        passed = null;
        filtered = false;
        row = -1;
    }

    /**
     * The two criteria of one list column, both needed when and is set, either one otherwise.
     */
    public Criteria getFilterInfo(CellValue criteria1, CellValue criteria2, int column, boolean and)
    {
        boolean second = criteria2 != null && !criteria2.isEmpty();
        if (and || !second) {
            return new Criteria(new int[][] { second ? new int[] { column, column } : new int[] { column } },
                    new CellValue[][] { second ? new CellValue[] { criteria1, criteria2 } : new CellValue[] { criteria1 } }, false, false);
        }
        return new Criteria(new int[][] { { column }, { column } }, new CellValue[][] { { criteria1 }, { criteria2 } }, false, false);
    }

    /**
     * Keeps only the rows that also meet these criteria.
     */
    public void extract(Criteria info)
    {
        if (database == null) {
            return;
        }
        int rows = database.getNrRows() - 1;
        if (passed == null || passed.length != rows) {
            passed = new boolean[rows];
            java.util.Arrays.fill(passed, true);
        }
        for (int i = 0; i < rows; i++) {
            passed[i] &= matches(info, database.getRow1() + 1 + i);
        }
        filtered = true;
        row = -1;
    }

    public boolean isUnfiltered()
    {
        return !filtered;
    }

    /**
     * Moves to the next row that passed; false after the last.
     */
    public boolean advance()
    {
        while (passed != null && ++row < passed.length) {
            if (passed[row]) {
                return true;
            }
        }
        return false;
    }

    public int getRow()
    {
        return database.getRow1() + 1 + row;
    }
}
