/*
 * A cache field whose values come from a linked formula field rather than from source data.
 * isCalculated returns true, and the field is attached after construction through setField.
 */
package pivot;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyUtil;
import app.binary.CopyableContainer;

/**
 * Cache field of a calculated field. Its values come from the field formula it is linked to.
 */
public class CellContainer extends PivotItem
{
    private FormulaBase.Field field;

    protected CellContainer(CellContainer source, CopyInfo info)
    {
        super(source, info);
    }

    protected CellContainer(DataCache cache)
    {
        super(cache);
    }

    public CopyableContainer sharedNewInstance(CopyInfo info)
    {
        return new CellContainer(this, info);
    }

    public void sharedCopy(CopySource source, CopyInfo info)
    {
        super.sharedCopy(source, info);
        // The field is taken through CopyUtil.getDstCopy with this copy's info rather than being
        // shared with the source as it is.
        field = (FormulaBase.Field)CopyUtil.getDstCopy(((CellContainer)source).field, info);
    }

    protected boolean isCalculated()
    {
        return true;
    }

    protected FormulaBase.Field getField()
    {
        return field;
    }

    protected void setField(FormulaBase.Field field)
    {
        this.field = field;
    }
}
