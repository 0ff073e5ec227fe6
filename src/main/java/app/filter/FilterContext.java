package app.filter;

import app.binary.Calculator;

/**
 * The string comparators that the criteria of one filter share (see formula.CriteriaMatcher):
 * each text criterion takes the next slot, and the array grows when all slots are used.
 */
public interface FilterContext
{
    Calculator getComparator(int index);

    Calculator[] getComparators();

    int getNumComparators();

    int getNumComparatorsUsed();

    void setComparators(Calculator[] comparators);

    void setNumComparatorsUsed(int count);
}
