/*
 * Declares the settings of a pivot field beyond its items: layout, subtotal type with per-function
 * subtotal switches, show-all-items, auto-sort and auto-show with their item count and the fields
 * they use. The nested type-safe enums supply the fixed choices for sort order and subtotal type;
 * PivotCellInfo compares getEffectiveSubtotalType against eCustom when deciding badRef.
 */
package pivot;

import app.binary.LocalizedException;
import app.binary.ReferenceException;
import app.binary.TypeSafeEnum;

public interface PivotField2 extends PivotFieldItems
{

    public abstract PivotLayoutOptions getFieldLayout();

    public abstract void setFieldLayout(PivotLayoutOptions pivotlayoutoptions);

    public abstract ESubtotalType getSubtotalType();

    public abstract void setSubtotalType(ESubtotalType esubtotaltype);

    /**
     * Per-function subtotal switch, keyed by a DataFunctionSet function type; both the query and
     * the setter may throw a reference or localized exception.
     */
    public abstract boolean isSubtotalEnabled(DataFunctionSet.EFunctionType efunctiontype)
        throws ReferenceException, LocalizedException;

    public abstract void setSubtotalEnabled(DataFunctionSet.EFunctionType efunctiontype, boolean flag)
        throws ReferenceException, LocalizedException;

    public abstract boolean isShowingAllItems();

    public abstract void setShowAllItems(boolean flag);

    public abstract int getCustomSubtotalCount();

    public abstract EAutoSortOption getAutoSortOption();

    public abstract void setAutoSortOption(EAutoSortOption eautosortoption);

    public abstract int getAutoSortFieldCount();

    public abstract String getAutoSortField();

    public abstract String[] getAutoSortFields();

    /**
     * Setting the sort field may fail with PivotSubtotalException, as may setting the auto-show
     * field.
     */
    public abstract void setAutoSortField(String s)
        throws PivotSubtotalException, LocalizedException;

    public abstract boolean isAutoShowingTopItems();

    public abstract void setAutoShowingTopItems(boolean flag);

    public abstract int getAutoShowItemCount();

    public abstract void setNumAutoShowItems(int i);

    public abstract int getAutoShowFieldCount();

    public abstract String getAutoShowField();

    public abstract String[] getAutoShowFields();

    public abstract void setAutoShowField(String s)
        throws PivotSubtotalException, LocalizedException;

    public abstract boolean isAutoShowEnabled();

    public abstract void setAutoShowEnabled(boolean flag);

    /**
     * Four sort choices; constants are distinct instances, so they are compared by identity.
     */
    public static final class EAutoSortOption extends TypeSafeEnum
    {

        public static final EAutoSortOption eManual = new EAutoSortOption();
        public static final EAutoSortOption eAscending = new EAutoSortOption();
        public static final EAutoSortOption eDescending = new EAutoSortOption();
        public static final EAutoSortOption eDataSourceOrder = new EAutoSortOption();

    }


    /**
     * Subtotal choices; eCustom, together with getSubtotalCount, decides when PivotCellInfo marks
     * a cell badRef.
     */
    public static final class ESubtotalType extends TypeSafeEnum
    {

        public static final ESubtotalType eAutomatic = new ESubtotalType();
        public static final ESubtotalType eCustom = new ESubtotalType();
        public static final ESubtotalType eNone = new ESubtotalType();

    }

}
