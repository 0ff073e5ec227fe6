package pivot;

import app.binary.CellValue;
import app.binary.LocalizedException;
import app.binary.ReferenceException;

/**
 * The grouping of a field's numbers into ranges, or of its dates into periods: the start, the end
 * and the step, each the lowest or highest item by default, and for dates the units grouped by.
 * It is made from a field by createFieldGroupDef2 and given to the cache field by applyTo.
 */
public class FieldGroupDefImpl extends FieldGroupDef
{
    private static final String[] dateTypeTitles = {
        "Seconds", "Minutes", "Hours", "Days", "Months", "Quarters", "Years" };

    private final PivotFieldImpl field;
    private final RangeSpinner.EType type;
    private double initialValue = Double.MAX_VALUE;
    private double finalValue = -Double.MAX_VALUE;
    private double increment;
    private boolean defaultInitial = true;
    private boolean defaultFinal = true;
    private int dateTypes = 1 << RangeSpinner.EDateType.eMonths.getValue();

    /** A date field goes by months, a number field by tens, from its lowest item to its highest. */
    FieldGroupDefImpl(PivotFieldImpl field)
    {
        this.field = field;
        PivotItem cacheField = field.getCacheField();
        type = cacheField.getBaseRecord() && !cacheField.getFinishRead() ? RangeSpinner.EType.eDate : RangeSpinner.EType.eNumeric;
        increment = type == RangeSpinner.EType.eDate ? 1 : 10;
        for (int i = 0; i < cacheField.getItemCount(); i++)
        {
            initialValue = Math.min(initialValue, cacheField.getItem(i).getDefaultValue());
            finalValue = Math.max(finalValue, cacheField.getItem(i).getDefaultValue());
        }
    }

    /** Groups the cache field: numbers into ranges, dates into a period of each unit chosen. */
    protected void applyTo(PivotItem cacheField) throws PivotErrors, LocalizedException
    {
        if (type == RangeSpinner.EType.eNumeric)
            cacheField.setDefaultRange(defaultInitial, defaultFinal, initialValue, finalValue, increment);
        else
            cacheField.setRuleWithType(dateTypes, defaultInitial, defaultFinal, initialValue, finalValue, increment);
    }

    public RangeSpinner.EType getType() { return type; }

    /** A step applies to numbers, and to dates grouped by days alone. */
    public boolean allowIncrementAdjustment()
    {
        return type == RangeSpinner.EType.eNumeric || dateTypes == 1 << RangeSpinner.EDateType.eDays.getValue();
    }

    public String[] getDateTypeTitles() { return (String[])dateTypeTitles.clone(); }
    public int getDateTypeTitleCount() { return dateTypeTitles.length; }

    public boolean isDateTypeEnabled(int index) throws ReferenceException
    {
        if (index < 0 || index >= dateTypeTitles.length)
            throw new ReferenceException();
        return (dateTypes & 1 << index) != 0;
    }

    public boolean isDateTypeEnabled(RangeSpinner.EDateType dateType) throws ReferenceException { return isDateTypeEnabled(dateType.getValue()); }

    public void setDateTypeEnabled(int index, boolean enabled) throws ReferenceException
    {
        if (index < 0 || index >= dateTypeTitles.length)
            throw new ReferenceException();
        dateTypes = enabled ? dateTypes | 1 << index : dateTypes & ~(1 << index);
    }

    public void setDateTypeEnabled(RangeSpinner.EDateType dateType, boolean enabled) throws ReferenceException { setDateTypeEnabled(dateType.getValue(), enabled); }

    /** A value set is used instead of the default. */
    public double getInitialValue() { return initialValue; }
    public void setInitialValue(double value) { initialValue = value; defaultInitial = false; }
    public double getFinalValue() { return finalValue; }
    public void setFinalValue(double value) { finalValue = value; defaultFinal = false; }
    public double getIncrement() { return increment; }
    public void setIncrement(double value) { increment = value; }

    public String getInitialValueAsString() { return format(initialValue); }
    public String getFinalValueAsString() { return format(finalValue); }
    public String getIncrementAsString() { return field.formatItemName(increment, false).toString(); }
    public void setInitialValue(String value) throws LocalizedException { setInitialValue(parse(value)); }
    public void setFinalValue(String value) throws LocalizedException { setFinalValue(parse(value)); }
    public void setIncrement(String value) throws LocalizedException { setIncrement(parse(value)); }

    public boolean wantsDefaultInitialValue() { return defaultInitial; }
    public void setWantsDefaultInitialValue(boolean wantsDefault) { defaultInitial = wantsDefault; }
    public boolean wantsDefaultFinalValue() { return defaultFinal; }
    public void setWantsDefaultFinalValue(boolean wantsDefault) { defaultFinal = wantsDefault; }

    /** A date as the field shows its dates, a number in the field's format. */
    private String format(double value)
    {
        return field.formatItemName(value, type == RangeSpinner.EType.eDate).toString();
    }

    /** The number or date that the text enters; other text is refused. */
    private double parse(String text) throws LocalizedException
    {
        CellValue value = field.getPivotTable().getSheet().parseEntry(text, 0, 0, 0, null, null).getValue();
        if (!value.isNumber())
            throw new PivotSubtotalException(PivotSubtotalException.eGeneric);
        return value.m_nNumber;
    }
}
