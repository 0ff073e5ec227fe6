/*
 * Declares layout settings for a pivot table: a tabular or outline display form, plus on/off
 * choices for blank lines, page breaks and top subtotals.
 */
package pivot;

import app.binary.EnumBase;

public interface PivotLayoutOptions
{
    public static final class EDisplayForm extends EnumBase
    {
        public static final EDisplayForm eTabular = new EDisplayForm();
        public static final EDisplayForm eOutline = new EDisplayForm();
    }

    EDisplayForm getDisplayForm();

    void setDisplayForm(EDisplayForm displayform);

    void setWantBlankLines(boolean flag);

    void setWantPageBreaks(boolean flag);

    void setWantTopSubtotals(boolean flag);

    boolean wantBlankLines();

    boolean wantPageBreaks();

    boolean wantTopSubtotals();
}
