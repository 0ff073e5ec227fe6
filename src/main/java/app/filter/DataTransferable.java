package app.filter;

import app.binary.LocalizedException;

/**
 * The filter of one column of an autofilter: its criteria, or a top/bottom filter.
 */
public interface DataTransferable
{
    void apply(String criteria) throws LocalizedException;

    void apply(String criteria1, EOperator operator, String criteria2) throws LocalizedException;

    void apply(boolean top, int number, boolean percentage) throws LocalizedException;

    String getCriteria1();

    String getCriteria2();

    EOperator getOperator();

    String getName();

    int getNumUniqueValues();

    int getTop10Criteria();

    String getUniqueValue(int index);

    boolean isOn();

    void showAll() throws LocalizedException;
}
