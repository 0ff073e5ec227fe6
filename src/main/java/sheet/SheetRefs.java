/*
 * Static helpers that write A1-style references into a CharBuffer and validate sheet indices. The
 * formatters build column letters, 1-based row numbers, "$" markers, whole-row or whole-column
 * areas and sheet-qualified areas. The check methods throw SheetErrors with eBadRC outside rows 0
 * to 1073741823, columns 0 to 32767 and the other allowed ranges. There are also helpers that map
 * persisted form control codes, order sheets of one book and prepare copy info for drawings.
 */
package sheet;

import app.binary.CharBuffer;
import app.binary.CopyUtil;
import app.binary.ErrorDefinitions;
import app.binary.WeightTable;

/**
 * Helper class for referencing the rows and columns
 */
public class SheetRefs extends CopyUtil implements ObjectMarker, Marker {
    private static CopyUtil.Comparator sheetIndexComparator = new SheetIndexComparator();

    /**
     * Copy info is built from both sheets' drawings and recorded on the old sheet, with the new
     * sheet as destination, before it is returned.
     */
    public static app.binary.CopyInfo getCopyInfoForDrawing(Worksheet oldSheet, Worksheet newSheet) {
        app.binary.CopyInfo copyInfo = app.drawing.ShapeUtils.getCopyInfo(oldSheet.getDrawingImpl(), newSheet.getDrawingImpl());
        oldSheet.setDstCopy(newSheet, copyInfo);
        return copyInfo;
    }

    /**
     * Example: row 4, column 2, both absolute, gives "$C$5".
     */
    public static void formatRCNr(int row, int col, boolean isAbsRow, boolean isAbsCol, CharBuffer buffer) {
        if (isAbsCol) buffer.append('$');
        formatColNr(col, buffer);
        if (isAbsRow) buffer.append('$');
        formatRowNr(row, buffer);
    }

    /**
     * The column part is written unless isRowFull is set, and the row part unless isColFull is
     * set.
     */
    private static void formatRef(int row, int col, boolean isAbsRow, boolean isAbsCol, boolean isColFull, boolean isRowFull, CharBuffer buffer) {
        if (!isRowFull) {
            if (isAbsCol) buffer.append('$');
            formatColNr(col, buffer);
        }
        if (!isColFull) {
            if (isAbsRow) buffer.append('$');
            formatRowNr(row, buffer);
        }
    }

    public static void formatArea(int row1, int col1, int row2, int col2, boolean isAbsRow1, boolean isAbsCol1, 
            boolean isAbsRow2, boolean isAbsCol2, boolean alwaysTwoRefs, CharBuffer buffer) {

        // An area over all rows is written with column letters only, as in "A:C". One over all
        // columns, every cell too, is written with row numbers only, as in "1:5" or "1:1073741824".
        boolean isColFull = col1 == 0 && col2 == 32767, isRowFull = row1 == 0 && row2 == 1073741823 && !isColFull;

        formatRef(row1, col1, isAbsRow1, isAbsCol1, isRowFull, isColFull, buffer);

        // A single cell is written once unless alwaysTwoRefs is set: (0,0)-(0,0) gives "A1", or
        // "A1:A1" with the flag.
        if (row2 != row1 || col2 != col1 || alwaysTwoRefs ) {
            buffer.append(':');
            formatRef(row2, col2, isAbsRow2, isAbsCol2, isRowFull, isColFull, buffer);
        }
    }

    /**
     * The sheet name is wrapped in single quotes when the weight table says it needs them, and "!"
     * separates it from the area.
     */
    public static void formatArea(Worksheet2 worksheet2, int row1, int col1, int row2, int col2, boolean isAbsRow1, boolean isAbsCol1, 
            boolean isAbsRow2, boolean isAbsCol2, boolean alwaysTwoRefs, CharBuffer buffer) {

        String sheetName = worksheet2.getName();

        WeightTable weightTable = WeightTable.getWeightTable(worksheet2.getBook().getGroup());

        boolean needsquot = weightTable.needsQuotes(sheetName);

        if (needsquot) buffer.append('\'');
        buffer.concat3dPart(weightTable, worksheet2.getName(), needsquot);
        if (needsquot) buffer.append('\'');
        buffer.append('!');

        formatArea(row1, col1, row2, col2, isAbsRow1, isAbsCol1, isAbsRow2, isAbsCol2, alwaysTwoRefs, buffer);
    }

    /**
     * Rows are stored 0-based and written 1-based.
     */
    public static void formatRowNr(int row, CharBuffer buffer) { buffer.append(row + 1); }

    /**
     * Letters are built from the last to the first, each inserted at the start position so that
     * earlier buffer content stays. Column 27 appends 'B', then 27/26 - 1 = 0 inserts 'A', giving
     * "AB"; column 25 gives "Z" alone, and 26 gives "AA".
     */
    public static void formatColNr(int col, CharBuffer buffer) {
        int base = buffer.m_nLength;

        buffer.append((char) ('A' + col % 26));

        while((col = col / 26 - 1) >= 0) {
            buffer.insert((char)('A' + col % 26), base);
        }
    }

    public static void checkCol(int col) throws SheetErrors { if ( col < 0 || col > 32767 ) throw new SheetErrors(SheetErrors.eBadRC);  }

    public static void checkCols(int col1, int col2) throws SheetErrors { if ( col1 < 0 || col2 > 32767 || col1 > col2 ) throw new SheetErrors(SheetErrors.eBadRC);  }

    public static void checkOffOnAuto(short offOnAuto) throws SheetErrors { if ( offOnAuto < 0 || offOnAuto > 2 ) throw new SheetErrors(SheetErrors.eBadRC); }

    /**
     * Levels may be at most 7; down to -7 is allowed only when isColOrRow is set, otherwise the
     * floor is 0.
     */
    public static void checkOutlineLevel(int level, boolean isColOrRow) throws SheetErrors {
        if ( level > 7 || level < (isColOrRow ? -7 : 0) ) 
            throw new SheetErrors(SheetErrors.eBadRC);
    }

    public static void checkRowAndCol(int row, int col) throws SheetErrors {
        if ( row < 0 || row > 1073741823 || col < 0 || col > 32767 ) throw new SheetErrors(SheetErrors.eBadRC);
    }

    public static void checkRow(int row) throws SheetErrors { if ( row < 0 || row > 1073741823 ) throw new SheetErrors(SheetErrors.eBadRC);  }

    /**
     * Reversed ranges fail as well as out-of-range ends.
     */
    public static void checkRowsAndCols(int row1, int col1, int row2, int col2) throws SheetErrors { 
        if ( row1 < 0 || row2 > 1073741823 || col1 < 0 || col2 > 32767 || row1 > row2 || col1 > col2 ) 
            throw new SheetErrors(SheetErrors.eBadRC);
    }

    public static void checkRows(int row1, int row2) throws SheetErrors {
        if ( row1 < 0 || row2 > 1073741823 || row1 > row2 ) throw new SheetErrors(SheetErrors.eBadRC);
    }

    public static void checkShiftType(short shiftType) throws SheetErrors { 
        if ( shiftType < 1 || shiftType > 4 ) throw new SheetErrors(SheetErrors.eBadRC);
    }

    /**
     * returns the form control type for a persisted control constant
     * 
     * @param cff a short value
     * @return the chart or combo box control type, or null for -1
     * @throws ErrorDefinitions for any other value
     */
    public static ShortWrapper getEFormControl(short cff) throws ErrorDefinitions {

        switch(cff) {
            case 5: return ControlTypes.eControlChart;
            case 20: return ControlTypes.eControlComboBox;
            case -1: return null;
          }

          throw new ErrorDefinitions();
    }

    public static CopyUtil.Comparator getSheetIndexComparator() {
        return sheetIndexComparator;
    }


    /**
     * A missing class prints its stack trace and yields null, so callers must handle null.
     */
    static Class classForName(String iClassName) {

        try {
            return Class.forName(iClassName);
        } catch(ClassNotFoundException exc) {
            exc.printStackTrace();
        }

        return null;
    }

    private static class SheetIndexComparator implements CopyUtil.Comparator {

        /**
         * Orders sheets by index difference (index 2 against 5 gives -3); sheets from different
         * books raise AssertionError.
         */
        public int compare(Object one, Object two) {

            if (((Worksheet) one).m_book == ((Worksheet) two).m_book) {
                return ((Worksheet) one).sheetIndex - ((Worksheet) two).sheetIndex;
            }

            throw new AssertionError();
        }
    }
}
