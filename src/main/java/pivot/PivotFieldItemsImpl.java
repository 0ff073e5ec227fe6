package pivot;

import app.binary.CharBuffer;
import app.binary.NumberFormat;

/**
 * The items of a field and their visibility as a dialog shows them, with the field's name and
 * number format. They are read from a field by setField and written back to it by applyTo.
 */
public class PivotFieldItemsImpl implements PivotFieldItems
{
    private PivotFieldItem[] items;
    private boolean[] visible;
    private String name;
    private NumberFormat numberFormat;

    /** Takes the items of the field that stand for its cache items, and their visibility. */
    protected void setField(PivotFieldImpl field)
    {
        int count = 0;
        for (int i = 0; i < field.getItemCount(); i++)
            if (field.getItem(i).isRowOrColumnItem())
                count++;
        items = new PivotFieldItem[count];
        visible = new boolean[count];
        for (int i = 0, k = 0; i < field.getItemCount(); i++)
            if (field.getItem(i).isRowOrColumnItem())
            {
                items[k] = field.getItem(i);
                visible[k] = items[k++].isVisible();
            }
        name = field.getName().toString();
    }

    /** Gives the visibility of the items and the name to the field. */
    protected void applyTo(PivotFieldImpl field)
    {
        for (int i = 0; i < items.length; i++)
            items[i].setHiddenFlag(!visible[i]);
        if (!name.equals(field.getName().toString()))
            field.setName(new CharBuffer(name));
        field.getPivotTable().markDirty();
    }

    public int getItemCount() { return items.length; }

    public String[] getItems()
    {
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++)
            names[i] = items[i].getName().toString();
        return names;
    }

    public boolean isVisible(int index) { return visible[index]; }
    public void setVisibility(int index, boolean visibility) { visible[index] = visibility; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public NumberFormat getNumberFormat() { return numberFormat; }
    public void setNumberFormat(NumberFormat format) { numberFormat = format; }
}
