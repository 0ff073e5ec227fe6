package pivot;

import sheet.CellRange2;
import sheet.Selection;

/**
 * Selects the cells that the rules of a pivot range name: the cell of a page field for a rule
 * over a field's button, else the body of the table.
 */
public class RuleApplier
{
    private final PivotTable2 table;

    RuleApplier(PivotTable2 table)
    {
        this.table = table;
    }

    public void applyRule(DataItem rule, Selection selection, CellRange2.Array extraRange)
    {
        if (table == null)
            return;
        PageAreaLayout pageArea = table.getPageArea();
        int index = -1;
        try
        {
            index = rule.getType() == 5 ? pageArea.indexOfField((PivotField)rule.getField()) : -1;
        }
        catch (PivotError e)
        {
        }
        if (index >= 0 && index < pageArea.getSelectedAreas().getAreaCount())
        {
            CellRange2 cell = pageArea.getSelectedAreas().getArea(index);
            selection.add(cell.getRow1(), cell.getCol1(), cell.getRow2(), cell.getCol2());
        }
        else
        {
            CellRange2 bounds = table.getBounds();
            selection.add(table.getFirstDataRow(), table.getFirstDataColumn(), bounds.getRow2(), bounds.getCol2());
        }
    }

    public void finish()
    {
    }
}
