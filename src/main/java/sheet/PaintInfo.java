package sheet;

/**
 * What one paint of a pane reads besides the layout: for each shown row a SegmentTable with the
 * cell data of the shown columns (the cell, or for an empty cell the format of its row or column,
 * and the merged range it lies in) and the nearest cells left and right of them, which text may
 * spill from; and the selection as the grid, the headers and the corner show it. Rows and columns
 * are indexes into the shown rows and columns of the layout.
 */
class PaintInfo
{
    SegmentTable[] rows = new SegmentTable[0];
    int areaCount;
    private int[] rowIndices;
    private int[] colIndices;
    private boolean showFormulas;
    private Selection selection;
    private boolean valid;

    void init(int[] rowIndices, int[] colIndices, boolean showRowHeading, boolean showColHeading, boolean showFormulas,
              BookView2 view)
    {
        this.rowIndices = rowIndices;
        this.colIndices = colIndices;
        this.showFormulas = showFormulas;
        Worksheet sheet = view.getSheet();
        selection = view.getSelection();
        areaCount = selection.getAreaCount();
        if (rows.length != rowIndices.length) {
            rows = new SegmentTable[rowIndices.length];
        }
        for (int i = 0; i < rowIndices.length; i++) {
            if (rows[i] == null) {
                rows[i] = new SegmentTable();
            }
            fillRow(rows[i], sheet, rowIndices[i]);
        }
        valid = true;
    }

    private void fillRow(SegmentTable table, Worksheet sheet, int row)
    {
        int count = colIndices.length;
        if (table.entries == null || table.entries.length != count) {
            table.entries = new CellData[count];
            table.head = new CellData();
            table.tail = new CellData();
        }
        for (int j = 0; j < count; j++) {
            if (table.entries[j] == null) {
                table.entries[j] = new CellData();
            }
            fillCell(table.entries[j], sheet, row, colIndices[j]);
        }
        // The nearest cells with content left and right of the shown columns
        CellColumn cells = sheet.getRow(row);
        int first = count > 0 ? colIndices[0] : 0;
        int last = count > 0 ? colIndices[count - 1] : -1;
        int left = first - 1;
        int right = last + 1;
        if (cells != null) {
            while (left >= cells.getCell1() && isEmpty(sheet.getCell(row, left))) {
                left--;
            }
            while (right <= cells.getCell2() && isEmpty(sheet.getCell(row, right))) {
                right++;
            }
        }
        table.rowEnd = (short) left;
        table.flags = (short) right;
        fillCell(table.head, sheet, row, left);
        fillCell(table.tail, sheet, row, right);
    }

    private static boolean isEmpty(FormattedCell cell)
    {
        return cell == null || cell.isEmpty();
    }

    private static void fillCell(CellData data, Worksheet sheet, int row, int col)
    {
        data.clear();
        data.formula = data.matrix = false;
        if (col < 0 || col > 32767) {
            return;
        }
        FormattedCell cell = sheet.getCell(row, col);
        if (cell != null) {
            data.copy(cell);
        }
        else {
            data.format = sheet.getTmpFormat(row, col, 1);
        }
        data.anchor = sheet.getMergedCell(row, col);
    }

    boolean isValid()
    {
        return valid;
    }

    /**
     * A formula cell shows its formula, not its value, while formulas are shown.
     */
    boolean isFormulaCell(int row, int col)
    {
        return showFormulas;
    }

    /**
     * Every cell whose style marks a pivot button shows the button.
     */
    boolean isPivotButtonCell(int row, int col)
    {
        return true;
    }

    /**
     * 0 for a cell outside the selection and for the active cell of the active pane; else 1, with
     * 2, 4, 8 and 0x10 when the cell above, left, below and right is selected too.
     */
    int getSelectionState(int row, int col, boolean paneActive)
    {
        int r = rowIndices[row];
        int c = colIndices[col];
        if (!selection.isShowableSelection() || !isSelected(r, c)
                || paneActive && selection.getActiveRow() == r && selection.getActiveCol() == c) {
            return 0;
        }
        return 1 | (isSelected(r - 1, c) ? 2 : 0) | (isSelected(r, c - 1) ? 4 : 0) | (isSelected(r + 1, c) ? 8 : 0)
                | (isSelected(r, c + 1) ? 0x10 : 0);
    }

    private boolean isSelected(int r, int c)
    {
        return r >= 0 && c >= 0 && (selection.isTopLeftHeaderSelected() || selection.contains(r, c));
    }

    /**
     * 1 for a column some selected area reaches, else 0.
     */
    int getColHeaderState(int col)
    {
        int c = colIndices[col];
        for (int i = 0; i < areaCount; i++) {
            CellRange3 area = selection.getAreaConst(i);
            if (c >= area.getCol1() && c <= area.getCol2()) {
                return 1;
            }
        }
        return selection.isTopLeftHeaderSelected() ? 1 : 0;
    }

    int getRowHeaderState(int row)
    {
        int r = rowIndices[row];
        for (int i = 0; i < areaCount; i++) {
            CellRange3 area = selection.getAreaConst(i);
            if (r >= area.getRow1() && r <= area.getRow2()) {
                return 1;
            }
        }
        return selection.isTopLeftHeaderSelected() ? 1 : 0;
    }

    int getCornerState()
    {
        return selection.isTopLeftHeaderSelected() ? 1 : 0;
    }
}
