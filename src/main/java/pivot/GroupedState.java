package pivot;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;

/**
 * Date range grouping of a field's own items, with no other field as its source.
 */
public class GroupedState extends IndexedRangeState
{
    GroupedState(PivotItem field, int numDerived, int numBase)
    {
        super(field, null, numDerived, numBase);
    }

    public CopyableContainer sharedNewInstance(CopyInfo info)
    {
        return new GroupedState((PivotItem)getSharedCopy().getDstCopy(info), getNumDerivedItems(), getSharedCopy().getGroup3().getRowIndex());
    }
}
