/*
 * Declares the settings of a pivot data field: the calculation it shows, the summary function it
 * uses, and the base field and base item it compares against. Base fields and base items are read
 * by index, with a count method for each, and those indexed reads declare ReferenceException.
 * ECalculationType is a ShortEnum with nine constants carrying short ids 0 through 8, and
 * s_calculations gathers all of them.
 */
package pivot;

import app.binary.LocalizedException;
import app.binary.ReferenceException;
import app.binary.ShortEnum;

public interface DataFieldSettings extends DataFunctionSet {
    /**
     * Holds all nine calculation constants in the order of their ids, so position i in the array
     * is the constant whose id is i; for example, position 4 is eRunningTotalIn, which has id 4.
     */
    ECalculationType[] s_calculations = new ECalculationType[]{ECalculationType.eNormal, ECalculationType.eDifferenceFrom, ECalculationType.ePercentOf, ECalculationType.ePercentDifferenceFrom, ECalculationType.eRunningTotalIn, ECalculationType.ePercentOfRow, ECalculationType.ePercentOfColumn, ECalculationType.ePercentOfTotal, ECalculationType.eIndex};

    String getBaseField(int index) throws ReferenceException, LocalizedException;

    int getBaseFieldCount();

    String getBaseItem(int index) throws ReferenceException, LocalizedException;

    int getBaseItemCount();

    String getCurrentBaseField();

    String getCurrentBaseItem();

    ECalculationType getCalculation();

    void setCalculation(ECalculationType calculation) throws ReferenceException, LocalizedException;

    DataFunctionSet.EFunctionType getFunction();

    void setFunction(DataFunctionSet.EFunctionType function) throws ReferenceException, LocalizedException;

    void setCurrentBaseField(String field);

    void setCurrentBaseItem(String item) throws PivotSubtotalException, LocalizedException;

    boolean allowBaseFields();

    boolean allowBaseItems();

    /**
     * The class is final and its constructor is protected, so only code in this class or this
     * package can make instances beyond the nine constants.
     */
    public static final class ECalculationType extends ShortEnum {
        public static final ECalculationType eNormal = new ECalculationType((short)0);
        public static final ECalculationType eDifferenceFrom = new ECalculationType((short)1);
        public static final ECalculationType ePercentOf = new ECalculationType((short)2);
        public static final ECalculationType ePercentDifferenceFrom = new ECalculationType((short)3);
        public static final ECalculationType eRunningTotalIn = new ECalculationType((short)4);
        public static final ECalculationType ePercentOfRow = new ECalculationType((short)5);
        public static final ECalculationType ePercentOfColumn = new ECalculationType((short)6);
        public static final ECalculationType ePercentOfTotal = new ECalculationType((short)7);
        public static final ECalculationType eIndex = new ECalculationType((short)8);

        /**
         * The id is handed to ShortEnum unchanged; the constants below take ids 0 to 8 with no
         * gaps or repeats.
         */
        protected ECalculationType(short id) {
            super(id);
        }
    }
}
