package sheet;

/**
 * A CellCursor object iterates the cells of all sheets of a book and, unless
 * only cells are requested, the book's defined names and validation rules.
 */
public final class CellCursor {
    private Book            sheetSource;
    private boolean         first;
    private int             sheetLimit;
    private int             sheetIndex;
    private Worksheet       currentSheet;
    private int             definedNameLimit;
    private int             definedNameIndex;
    private DefinedName     currentName;
    private int             validationRuleLimit;
    private int             validationRuleIndex;
    FormulaHolder           validationRule;
    private CellIterator    cellIterator;

    {
        cellIterator = new CellIterator();
        // With limits of -1, calling next() before first() returns false.
        sheetLimit = validationRuleLimit = definedNameLimit = -1;
    }

    public Worksheet getSheet() {
        return currentSheet != null ? currentSheet : (currentName != null ? currentName.m_sheet : null);
    }

    public FormattedCell getCell() {
        return currentSheet != null ? cellIterator.getCell() : null;
    }

    /**
     * iRow of the current cell, or otherwise -1 if there is no current cell.
     * @return iRow of the current cell.
     */
    public int getRow() {
        return currentSheet != null ? cellIterator.getRow() : -1;
    }

    /**
     * iCol of the current cell, or otherwise -1 if there is no current cell.
     * @return iCol of the current cell.
     */
    public int getCol() { return currentSheet != null ? cellIterator.getCol() : -1; }

    /**
     * Formula container of the current cell, or otherwise the current defined
     * name or validation rule.
     * @return formula container of the current position.
     */
    public FormulaHolder getFormulaContainer() {
        return currentSheet != null ? cellIterator.getFormulaContainer() : validationRule;
    }

    /**
     * Positions a CellCursor at the first cell of the first sheet of a book.
     * @param sheetSource book to iterate.
     * @return if a first cell was found.
     */
    public boolean first(Book sheetSource, boolean istable) {
        this.sheetSource = sheetSource;

        // When true, only cells are visited and the flag is also passed to the cell iterator.
        // Defined names and validation rules are then skipped.
        this.first = istable;

        sheetIndex = -1;

        sheetLimit = sheetSource.getSheetCount();

        definedNameIndex = -1;

        definedNameLimit = sheetSource.getDefinedNameCount();

        validationRuleIndex = -1;

        validationRuleLimit = sheetSource.getValidationRuleCount();

        return next();
    }

    /**
     * Positions a CellCursor at the next cell.
     * @return if a next cell was found.
     */
    public boolean next() {

        // Once sheetIndex reaches sheetLimit, the cell phase is over and later calls go straight
        // to names and rules.
        if ( sheetIndex < sheetLimit ) {

            if ( sheetIndex >= 0 && cellIterator.next() ) return true;

            do {
                ++sheetIndex;

                if ( sheetIndex >= sheetLimit ) {
                    break;
                }

                // Sheets without a first cell are skipped.
                if ( cellIterator.first(currentSheet = sheetSource.getSheetImpl(sheetIndex), first) ) {
                    return true;
                }
            }
            while(true);          
        }
        // Cleared so getRow() and getCol() return -1 and getSheet() falls back to the current
        // name's sheet.
        currentSheet = null;
        if (!first) {
            while ( ++definedNameIndex < definedNameLimit) {
                // Also stored in validationRule so getFormulaContainer() returns the name. Null
                // entries are skipped.
                if ( (validationRule = currentName = sheetSource.getDefinedName(definedNameIndex)) != null ) {
                    return true;
                }
            }
            // Cleared so getSheet() returns null while validation rules are visited.
            currentName = null;

            while ( ++validationRuleIndex < validationRuleLimit ) {

                if ( (validationRule = sheetSource.getValidationRule(validationRuleIndex)) != null ) {
                    return true;
                }
            }
        }

        return false;
    }
}
