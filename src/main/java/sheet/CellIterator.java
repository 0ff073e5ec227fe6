/*
 * Walks every formula holder of a worksheet in three phases: formulas of cells row by row up to
 * the sheet's last row, then, unless cellsOnly is set, the first and second formulas of each
 * conditional format in each block, then the formula holders of each shape anchor. first resets
 * every cursor and calls next, and each next resumes from the indices saved by the previous call.
 * A finished phase leaves its index at its end, so later calls skip it and keep returning false.
 * getCell is non-null only during the cell phase.
 */
package sheet;

import app.drawing.ShapeImpl;

/**
 * Iterates formulas
 */
public final class CellIterator {
    private Worksheet sheet;
    private boolean cellsOnly;

    private int lastRow = -1; // inclusive
    private int lastCol = -1; // inclusive
    private int row;
    private int col;
    private CellColumn currentRow;

    private int blockCount = -1;
    private int blockIndex;

    private int blockSize = -1;
    private int itemIndex;
    private int partIndex;
    private ConditionalFormatInfo block;
    private ConditionalFormat part; // part of current item

    private int shapeCount = -1;
    private int formulaCount = -1;

    private int shapeIndex;
    private int formulaIndex;

    private ShapeAnchor anchor;
    private FormulaHolder formulaHolder;
    private FormattedCell cell;

    public FormulaHolder getFormulaContainer() {
        return formulaHolder;
    }

    public FormattedCell getCell() {
        return cell;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    /**
     * @param sheet     sheet
     * @param cellsOnly true to visit only the formulas of cells
     */
    public boolean first(Worksheet sheet, boolean cellsOnly) {
        this.sheet = sheet;
        this.cellsOnly = cellsOnly;

        col = -1;
        lastCol = -1;
        row = -1;
        // With row, col and lastCol all -1, the first next() bumps col to 0, finds it past lastCol
        // and loads row 0.
        lastRow = sheet.getRow2();

        blockIndex = -1;
        blockCount = sheet.getConditionalFormatInfoCount();

        itemIndex = -1;
        blockSize = -1;
        // partIndex 2 means no part is loaded, so the first ++partIndex passes 2 and moves on to
        // the next item; blockSize -1 likewise makes the first call load block 0.
        partIndex = 2;

        shapeIndex = -1;
        shapeCount = sheet.hasDrawing() ? sheet.getDrawingImpl().getShapeCount() : 0;

        formulaIndex = -1;
        // formulaCount -1 sends the first shape pass straight to loading shape 0; a sheet without
        // a drawing has shapeCount 0 and skips shapes entirely.
        formulaCount = -1;

        return next();
    }

    public boolean next() {
        // entries
        if (row <= lastRow) {
            while (true) {
                col++;
                if (col <= lastCol) {
                    FormattedCell cell = currentRow.getCell(col);
                    if (cell != null && cell.isFormula()) {
                        this.cell = cell;
                        formulaHolder = (FormulaHolder)cell;
                        return true;
                    }
                }
                else if (++row <= lastRow) {
                        currentRow = sheet.getRow(row);
                        // A missing row keeps col past lastCol, so the next turn of the loop moves
                        // on to the following row.
                        if (currentRow != null) {
                            lastCol = currentRow.getColCount() - 1;
                            col = -1;
                        }
                    }
                else
                    break;
            }
        }

        // Conditional format and shape formulas have no cell, so getCell returns null for them.
        cell = null;

        if (!cellsOnly) {
            // CFs
            if (blockIndex < blockCount) {
                while (true) {
                    if (itemIndex < blockSize) {
                        while (true) {
                            // Once a part is loaded partIndex is 0, so the increments give 1
                            // (formula1) then 2 (formula2), and 3 moves to the next item; a null
                            // formula is skipped.
                            if (++partIndex <= 2) {
                                ConditionalFormat.CalcFormulaContainerImpl formula =
                                        partIndex != 1 ? part.m_formula2 : part.m_formula1;
                                if (formula != null) {
                                    this.formulaHolder = formula;
                                    return true;
                                }
                                continue;
                            }

                            if (++itemIndex >= blockSize)
                                break;

                            part = block.getConditionalFormat(itemIndex);
                            if (part != null)
                                partIndex = 0;
                        }
                    }

                    if (++blockIndex >= blockCount)
                        break;

                    block = sheet.getConditionalFormatInfo(blockIndex);
                    // A null block leaves itemIndex at or past the old blockSize, so the loop
                    // passes straight to the next block.
                    if (block != null) {
                        blockSize = block.getConditionalFormatCount();
                        itemIndex = -1;
                        partIndex = 2;
                    }
                }
            }

            // shapes
            if (shapeIndex < shapeCount) {
                while (true) {
                    formulaIndex++;
                    if (formulaIndex < formulaCount) {
                        FormulaHolder f = anchor.getFormulaContainer(formulaIndex);
                        if (f != null) {
                            formulaHolder = f;
                            return true;
                        }
                    }
                    else if (++shapeIndex < shapeCount) {
                            ShapeImpl s = sheet.getDrawingImpl().getShapeImpl(shapeIndex);
                            if (s != null) {
                                anchor = (ShapeAnchor)s.m_cd;
                                // A null shape or anchor leaves formulaIndex past formulaCount, so
                                // the next turn advances to the following shape.
                                if (anchor != null) {
                                    formulaCount = anchor.getFormulaCount();
                                    formulaIndex = -1;
                                }
                            }
                        }
                    else
                        break;
                }
            }
        }

        return false;
    }
}
