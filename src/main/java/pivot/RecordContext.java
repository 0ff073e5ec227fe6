package pivot;

import sheet.FormulaFixup;
import sheet.FormulaParser;
import sheet.NameResolver;
import sheet.RegionList;

import app.binary.CollationKey;

/**
 * The context in which the formulas of calculated fields and items are parsed and shown: the pivot
 * table, what the formula may refer to, and the field and item names it refers to, collected as
 * name records. Pivot formulas have no virtual names and no groupings of their own.
 */
public class RecordContext implements NameResolver
{
    private final PivotTable2 pivotTable;
    private FormulaBase formulaBase;
    private boolean fieldFormula;
    private boolean itemFormula;
    private boolean allowRefs;
    private boolean allowNames;
    private PivotNameRecord.Array names = new PivotNameRecord.Array();

    RecordContext(PivotTable2 pivotTable)
    {
        this.pivotTable = pivotTable;
    }

    protected PivotTable2 getPivotTable() { return pivotTable; }

    /** Starts a new parse: no names collected, and nothing allowed. */
    protected void clear()
    {
        formulaBase = null;
        fieldFormula = false;
        itemFormula = false;
        allowRefs = false;
        allowNames = false;
        names = new PivotNameRecord.Array();
    }

    protected FormulaBase getFormulaBase() { return formulaBase; }
    protected void setFormulaBase(FormulaBase formulaBase) { this.formulaBase = formulaBase; }
    protected boolean isFieldFormula() { return fieldFormula; }
    protected void setFieldFormula(boolean fieldFormula) { this.fieldFormula = fieldFormula; }
    protected boolean isItemFormula() { return itemFormula; }
    protected void setItemFormula(boolean itemFormula) { this.itemFormula = itemFormula; }
    protected boolean isAllowRefs() { return allowRefs; }
    protected void setAllowRefs(boolean allowRefs) { this.allowRefs = allowRefs; }
    protected boolean isAllowNames() { return allowNames; }
    protected void setAllowNames(boolean allowNames) { this.allowNames = allowNames; }

    /** The names the last parsed formula refers to. */
    protected PivotNameRecord.Array getNames() { return names; }

    public CollationKey getVirtualName(FormulaParser parser) { return null; }

    public CollationKey getGroupName(FormulaParser parser) { return null; }

    public NameResolver resolve(RegionList regions) { return this; }

    public FormulaFixup getParsedVirtualName(FormulaParser parser) { return null; }

    public FormulaFixup getParsedGrouping(FormulaParser parser) { return null; }
}
