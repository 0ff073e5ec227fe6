package pivot;

import sheet.FormulaFixup;
import sheet.FormulaParser;
import sheet.NameResolver;
import sheet.RegionList;

import app.binary.CharBuffer;
import app.binary.CollationKey;

import com.selnotia.ss.CalcFieldValue;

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

    /**
     * A field formula names the table's fields; an item formula names items: the first field of
     * the table with an item of the name gives it.
     */
    public CalcFieldValue getBoundValue(CharBuffer name)
    {
        pivotTable.getCache().resetIndexes();
        PivotField named = pivotTable.fieldByName(name);
        if (fieldFormula && named != null)
        {
            PivotNameRecord record = new PivotNameRecord();
            record.setFieldIndex(((PivotFieldImpl)named).getCacheField().getLegacyNewIndex());
            record.applyTo(pivotTable.getCache());
            names.add(record);
            return record;
        }
        if (!itemFormula)
            return null;
        for (int f = 0; f < pivotTable.getFieldCount(); f++)
        {
            PivotFieldItem found = pivotTable.getField(f).getItem(pivotTable.getField(f).indexOfName(name));
            PivotItem field = pivotTable.getField(f).getCacheField();
            for (int i = 0; found != null && i < field.getBaseItemCount(); i++)
                if (field.getBaseItemAt(i) == found.getSourceRef())
                {
                    PivotNameRecord record = new PivotNameRecord();
                    record.setPaired(true);
                    record.setFieldIndex(field.getLegacyNewIndex());
                    record.setItemIndex(i);
                    record.applyTo(pivotTable.getCache());
                    names.add(record);
                    return record;
                }
        }
        return null;
    }
}
