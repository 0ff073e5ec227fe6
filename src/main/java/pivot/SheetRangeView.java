/*
 * Wraps a sheet Selection as an iteration spec and rebuilds that selection from the spec's rules.
 * updateSSRange clears the areas and extra range, applies each rule in order, then runs the hooks
 * and finishes the applier.
 */
package pivot;

import sheet.Selection;

import app.binary.CopyableContainer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyTarget;

public class SheetRangeView extends IterationSpec
{
    private final Selection sheet;

    public SheetRangeView(Selection sheetRangeViewParam)
    {
        super(sheetRangeViewParam);
        sheet = sheetRangeViewParam;
    }

    /**
     * When the copy target is a Selection the copy is a new view over it; otherwise the superclass
     * builds the instance.
     */
    public CopyableContainer sharedNewInstance(CopyInfo copyInfo)
    {
        CopyTarget dstCopy = sheet.getDstCopy(copyInfo);
        if(dstCopy instanceof Selection)
            return new SheetRangeView((Selection) dstCopy);
        else
            return super.sharedNewInstance(copyInfo);
    }

    public void sharedCopy(CopySource copySource, CopyInfo copyInfo)
    {
        super.sharedCopy(copySource, copyInfo);
    }

    public final void updateSSRange()
    {
        RuleApplier applier = getRuleApplier();
        Selection selection = sheet;
        // Cleared first so the rules build the selection from empty instead of adding to the last
        // result.
        selection.clearAreas();
        selection.getExtraRange().clear();
        for(int i = 0; i < getRuleCount(); i++)
            applier.applyRule(getRule(i), selection, selection.getExtraRange());

        selection.checkHooks();
        applier.finish();
    }
}
