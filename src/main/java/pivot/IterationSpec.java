package pivot;

import sheet.CellRange3;
import sheet.RangeCopy;
import sheet.ValidatedHook;
import sheet.Worksheet;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyUtil;
import app.binary.CopyableContainer;
import sheet.AutoFilterRange;

import java.util.ArrayList;

/**
 * The pivot hook of a sheet range: the pivot table the range lies in, and the rules that name the
 * parts of the table it covers.
 */
public class IterationSpec extends ValidatedHook
{
    private PivotTable2 pivotRange;
    private final ArrayList rules = new ArrayList();
    private transient API api;

    public IterationSpec(RangeCopy range)
    {
        super(range);
    }

    public CopyableContainer sharedNewInstance(CopyInfo info)
    {
        return new IterationSpec((RangeCopy)getSSRange().getDstCopy(info));
    }

    protected void sharedCopy(CopySource source, CopyInfo info)
    {
        IterationSpec src = (IterationSpec)source;
        super.sharedCopy(source, info);
        pivotRange = (PivotTable2)CopyUtil.getDstCopy(src.pivotRange, info);
        rules.clear();
        for (int i = 0; i < src.rules.size(); i++)
            rules.add(((DataItem)src.rules.get(i)).clone(info));
    }

    /** The table the range lies in, or null. */
    public PivotTable2 getPivotRange()
    {
        validate();
        return pivotRange;
    }

    protected boolean isSingleCell()
    {
        RangeCopy range = getSSRange();
        return range.getAreaCount() == 1 && range.getAreaConst(0).isSingleCell();
    }

    protected PivotCursor getCursor()
    {
        return PivotIterator.obtain(getSSRange().getSheet(0).getBook().getGroup(), this);
    }

    protected void addRule(DataItem rule) { rules.add(rule); }
    protected int getRuleCount() { return rules.size(); }
    protected DataItem getRule(int index) { return (DataItem)rules.get(index); }
    protected RuleApplier getRuleApplier() { return new RuleApplier(pivotRange); }

    /** Finds the table of the range's first area and the rules of the parts the range covers. */
    protected void onValidate()
    {
        rules.clear();
        RangeCopy range = getSSRange();
        pivotRange = null;
        if (range.getAreaCount() == 0 || range.getSheetCount() == 0)
            return;
        Worksheet sheet = range.getSheet(0);
        CellRange3 area = range.getAreaConst(0);
        pivotRange = sheet != null ? sheet.getPivotRange(area) : null;
        if (pivotRange != null)
            for (int i = 0; i < pivotRange.getAreaCount(); i++)
                pivotRange.getArea(i).applyLayout(this, area);
    }

    // RangeFormulaHost

    /**
     * 0: the hook has no range API of its own to route the range's calls to; an entry into a
     * table goes to the sheet, whose anchors of the table take it.
     */
    public short checkSSRange()
    {
        return 0;
    }

    public void updateSSRange()
    {
    }

    public AutoFilterRange getSSRangeAPI()
    {
        return null;
    }

    public void checkLegal()
    {
    }

    // API

    public API getAPI()
    {
        if (api == null)
            api = new API();
        return api;
    }

    public static IterationSpec fromAPI(PivotOperations operations)
    {
        return operations != null ? ((API)operations).getOwner() : null;
    }

    /** The public face of the range's pivot hook. */
    public class API implements PivotOperations
    {
        protected IterationSpec getOwner() { return IterationSpec.this; }
    }
}
