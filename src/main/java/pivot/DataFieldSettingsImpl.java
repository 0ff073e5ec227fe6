package pivot;

import app.binary.CellNumberFormat;
import app.binary.CharBuffer;
import app.binary.FormatFlag;
import app.binary.LockGroup;
import app.binary.NumberFormat;
import app.binary.NumberFormatImpl;

import sheet.Book;

/**
 * The settings of a data field as a dialog shows them: its function, calculation, base field and
 * base item, name and number format. They are read from a summary by setSummary and written back
 * to it by applyFrom.
 */
public class DataFieldSettingsImpl implements DataFieldSettings
{
    private static final ECalculationType[] calculations = {
        ECalculationType.eNormal, ECalculationType.eDifferenceFrom, ECalculationType.ePercentOf,
        ECalculationType.ePercentDifferenceFrom, ECalculationType.eRunningTotalIn, ECalculationType.ePercentOfRow,
        ECalculationType.ePercentOfColumn, ECalculationType.ePercentOfTotal, ECalculationType.eIndex
    };

    private final LockGroup group;
    private PivotTable2 table;
    private DataFunctionSet.EFunctionType function = DataFunctionSet.EFunctionType.eSum;
    private ECalculationType calculation = ECalculationType.eNormal;
    private PivotFieldImpl baseField;
    private PivotFieldItem baseItem;
    private String name;
    private NumberFormat numberFormat;

    DataFieldSettingsImpl(LockGroup group)
    {
        this.group = group;
    }

    /** Takes the settings of the summary. */
    protected void setSummary(Summary summary)
    {
        table = summary.getPivotTable();
        function = s_functions[summary.getFunction()];
        calculation = calculations[summary.getFormatIndex()];
        baseField = summary.getBaseField();
        baseItem = summary.getBaseItem();
        name = summary.getName().toString();
        // the format the data cells show, unchanged until the caller sets another
        CellNumberFormat format = new CellNumberFormat(() -> group);
        format.setValueFormatObject(summary.getValueFormat());
        format.setAllChanged(false);
        numberFormat = format;
    }

    /** Gives the settings to the summary. */
    protected void applyFrom(Summary summary) throws PivotSubtotalException
    {
        summary.setFunction(function.getValue());
        summary.setFormatIndex(calculation.getValue());
        summary.setBaseField(allowBaseFields() ? baseField : null);
        summary.setBaseItem(allowBaseItems() ? baseItem : null);
        if (name != null)
            summary.setName(new CharBuffer(name));
        if (numberFormat instanceof NumberFormatImpl && ((NumberFormatImpl)numberFormat).isChanged())
        {
            Book book = summary.getPivotTable().getBook();
            FormatFlag format = book.newValueFormat(((NumberFormatImpl)numberFormat).getValueFormatObject());
            summary.setValueFormat(format);
            // the file keeps it by its index in the book's table
            for (int i = 0; i < book.getValueFormatCount(); i++)
                if (book.getValueFormat(i) == format)
                    summary.setValueFormatIndex(i);
        }
    }

    public DataFunctionSet.EFunctionType getFunction() { return function; }
    public void setFunction(DataFunctionSet.EFunctionType function) { this.function = function; }
    public ECalculationType getCalculation() { return calculation; }
    public void setCalculation(ECalculationType calculation) { this.calculation = calculation; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public NumberFormat getNumberFormat() { return numberFormat; }
    public void setNumberFormat(NumberFormat format) { numberFormat = format; }

    /** The calculations from difference to running total refer to a base field. */
    public boolean allowBaseFields()
    {
        short c = calculation.getValue();
        return c >= 1 && c <= 4;
    }

    /** The calculations from difference to percent difference refer to a base item as well. */
    public boolean allowBaseItems()
    {
        short c = calculation.getValue();
        return c >= 1 && c <= 3;
    }

    public int getBaseFieldCount() { return table.getFieldCount(); }
    public String getBaseField(int index) { return table.getField(index).getName().toString(); }
    public String getCurrentBaseField() { return baseField != null ? baseField.getName().toString() : null; }

    public void setCurrentBaseField(String fieldName)
    {
        PivotField field = table.fieldByName(new CharBuffer(fieldName));
        baseField = field instanceof PivotFieldImpl ? (PivotFieldImpl)field : null;
        baseItem = null;
    }

    public int getBaseItemCount() { return baseField != null ? baseField.getItemCount() : 0; }
    public String getBaseItem(int index) { return baseField.getItem(index).getName().toString(); }
    public String getCurrentBaseItem() { return baseItem != null ? baseItem.getName().toString() : null; }

    public void setCurrentBaseItem(String itemName) throws PivotSubtotalException
    {
        int index = baseField != null ? baseField.indexOfName(new CharBuffer(itemName)) : -1;
        if (index < 0)
            throw new PivotSubtotalException(PivotSubtotalException.eGeneric);
        baseItem = baseField.getItem(index);
    }
}
