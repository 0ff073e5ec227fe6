/*
 * Named string item, keyed by a CharBuffer, that also holds an ordered list of PivotItem3 entries,
 * added one at a time and read by index.
 */
package pivot;

import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;

public class PivotItemList2 extends StringItem
{

    protected PivotItemList2(CharBuffer key)
    {
        super(key);
    }

    /**
     * The new instance reuses the key buffer returned by getBuffer; its items are filled in
     * afterwards by sharedCopy.
     */
    public CopyableContainer sharedNewInstance(CopyInfo copyInfo)
    {
        return new PivotItemList2(getBuffer());
    }

    /**
     * Copies the base string state first, then the items through a shallow copy of the source
     * list.
     */
    public void sharedCopy(CopySource source, CopyInfo copyInfo)
    {
        PivotItemList2 that = (PivotItemList2)source;
        super.sharedCopy(source, copyInfo);
        items.shallowCopy(that.items, copyInfo);
    }

    protected int getItemCount()
    {
        return items.getSize();
    }

    protected PivotItem3 getItem(int i)
    {
        return items.getItem(i);
    }

    protected void addItem(PivotItem3 item)
    {
        items.add(item);
    }

    private final PivotItem3.Array items = new PivotItem3.Array();
}
