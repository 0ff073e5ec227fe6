package app.filter;

import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.ChartData;
import app.binary.LocalizedException;
import sheet.CellRange2;
import sheet.FormattedCell;
import sheet.RegionList;
import sheet.Worksheet;

/**
 * A database filter: the rows of a list range (the database, whose first row holds the column
 * names) that meet a set of criteria. Each criteria row of a criteria range is one alternative;
 * within it every non-empty cell must match the list column of the same name. The matching rows
 * are copied to the extract range, or the others hidden in place (AnchorSet).
 *
 * A criterion is a number or text. Text may start with =, <>, <, <=, > or >=; the rest is
 * compared as a number when it reads as one, else as text, case-insensitively, where * and ?
 * are wildcards. Text without an operator matches the values that begin with it.
 */
public class FilterOperation extends ChartData
{
    /**
     * The criteria given to extract: alternatives of (column, criterion) pairs.
     */
    public static class Criteria
    {
        final int[][] columns;
        final CellValue[][] values;
        final boolean unique;
        final boolean withHeader;

        Criteria(int[][] columns, CellValue[][] values, boolean unique, boolean withHeader)
        {
            this.columns = columns;
            this.values = values;
            this.unique = unique;
            this.withHeader = withHeader;
        }
    }

    private final boolean copyRows;
    protected Worksheet databaseSheet;
    protected CellRange2 database;
    private Worksheet criteriaSheet;
    private CellRange2 criteria;
    private Worksheet extractSheet;
    private CellRange2 extractRange;
    protected boolean extracted;

    public FilterOperation(boolean copyRows)
    {
        this.copyRows = copyRows;
    }

    public void setDatabase(Worksheet sheet, String range) throws LocalizedException
    {
        databaseSheet = sheet;
        database = resolve(sheet, range);
    }

    public void setCriteria(Worksheet sheet, String range) throws LocalizedException
    {
        criteriaSheet = sheet;
        criteria = resolve(sheet, range);
    }

    public void setExtract(Worksheet sheet, String range) throws LocalizedException
    {
        extractSheet = sheet;
        extractRange = resolve(sheet, range);
    }

    // The first area of a range text on the sheet, or null for no text
    private static CellRange2 resolve(Worksheet sheet, String range) throws LocalizedException
    {
        if (range == null) {
            return null;
        }
        RegionList region = sheet.m_book.getRegion(range, sheet.getSheetNumber(), 0, 0, sheet.m_book.getGroup().getBasicLocaleInfo());
        return region.getAreaCount() > 0 ? new CellRange2(region.getArea(0)) : null;
    }

    /**
     * The criteria of the criteria range; unique drops repeated rows, withHeader copies the
     * column names with the rows.
     */
    public Criteria getFilterInfo(boolean unique, boolean withHeader)
    {
        int rows = criteria == null ? 0 : criteria.getNrRows() - 1;
        int[][] columns = new int[rows][];
        CellValue[][] values = new CellValue[rows][];
        for (int r = 0; r < rows; r++) {
            int cols = criteria.getNrCols();
            int n = 0;
            columns[r] = new int[cols];
            values[r] = new CellValue[cols];
            for (int c = 0; c < cols; c++) {
                FormattedCell value = criteriaSheet.getCell(criteria.getRow1() + r + 1, criteria.getCol1() + c);
                int column = databaseColumn(criteriaSheet.getCell(criteria.getRow1(), criteria.getCol1() + c));
                if (value != null && !value.isEmpty() && column >= 0) {
                    columns[r][n] = column;
                    values[r][n++] = value;
                }
            }
            columns[r] = java.util.Arrays.copyOf(columns[r], n);
            values[r] = java.util.Arrays.copyOf(values[r], n);
        }
        return new Criteria(columns, values, unique, withHeader);
    }

    // The list column whose name equals the criteria name, or -1
    private int databaseColumn(FormattedCell name)
    {
        if (name == null || database == null) {
            return -1;
        }
        CharBuffer text = new CharBuffer();
        name.getText(text, databaseSheet.m_book.getGroup());
        for (int c = database.getCol1(); c <= database.getCol2(); c++) {
            FormattedCell head = databaseSheet.getCell(database.getRow1(), c);
            if (head != null) {
                CharBuffer headText = new CharBuffer();
                head.getText(headText, databaseSheet.m_book.getGroup());
                if (headText.toString().equalsIgnoreCase(text.toString())) {
                    return c;
                }
            }
        }
        return -1;
    }

    /**
     * Copies the list rows that meet the criteria to the extract range, first the column names
     * when asked; or, working in place, hides the rows that do not meet them. extracted tells
     * whether a row was copied or hidden.
     */
    public void extract(Criteria info) throws LocalizedException
    {
        extracted = false;
        if (database == null || copyRows && extractRange == null) {
            return;
        }
        int width = database.getNrCols();
        int to = copyRows ? extractRange.getRow1() : 0;
        int toCol = copyRows ? extractRange.getCol1() : 0;
        if (copyRows && info.withHeader) {
            extractSheet.copyRange(to, toCol, to, toCol + width - 1, databaseSheet, database.getRow1(), database.getCol1(), database.getRow1(), database.getCol2(), (short) 7);
            to++;
        }
        for (int row = database.getRow1() + 1; row <= database.getRow2(); row++) {
            boolean keep = matches(info, row) && !(info.unique && repeats(row));
            if (!copyRows) {
                databaseSheet.setRowHiddenDirect(row, row, !keep);
                extracted |= !keep;
            }
            else if (keep) {
                extractSheet.copyRange(to, toCol, to, toCol + width - 1, databaseSheet, row, database.getCol1(), row, database.getCol2(), (short) 7);
                to++;
                extracted = true;
            }
        }
    }

    public boolean dataWasExtracted()
    {
        return extracted;
    }

    /**
     * True when the list row meets one alternative of the criteria, or when there are none.
     */
    protected boolean matches(Criteria info, int row)
    {
        if (info.columns.length == 0) {
            return true;
        }
        for (int alt = 0; alt < info.columns.length; alt++) {
            boolean all = true;
            for (int i = 0; all && i < info.columns[alt].length; i++) {
                all = matches(databaseSheet.getCell(row, info.columns[alt][i]), info.values[alt][i]);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    // True when an earlier list row holds the same values
    protected boolean repeats(int row)
    {
        for (int before = database.getRow1() + 1; before < row; before++) {
            boolean same = true;
            for (int c = database.getCol1(); same && c <= database.getCol2(); c++) {
                FormattedCell a = databaseSheet.getCell(row, c);
                FormattedCell b = databaseSheet.getCell(before, c);
                same = a == null || a.isEmpty() ? b == null || b.isEmpty() : b != null && a.equals(b);
            }
            if (same) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches one cell against a criterion; an empty cell meets only "=" and "<>" with text.
     */
    protected boolean matches(CellValue cell, CellValue criterion)
    {
        if (criterion == null || criterion.isEmpty()) {
            return true;
        }
        if (criterion.isNumber()) {
            return cell != null && cell.isNumber() && cell.m_nNumber == criterion.m_nNumber;
        }
        String text = criterion.m_text == null ? "" : criterion.m_text.toString();
        int op = 0;                      // 0 begins with, 1 =, 2 <>, 3 <, 4 <=, 5 >, 6 >=
        String[] prefixes = { "<>", "<=", ">=", "=", "<", ">" };
        int[] ops = { 2, 4, 6, 1, 3, 5 };
        for (int i = 0; i < prefixes.length; i++) {
            if (text.startsWith(prefixes[i])) {
                op = ops[i];
                text = text.substring(prefixes[i].length());
                break;
            }
        }
        boolean empty = cell == null || cell.isEmpty();
        if (text.length() == 0) {
            return op == 2 ? !empty : op <= 1 ? empty : false;
        }
        int cmp;
        Double number = toNumber(text);
        if (number != null && !empty && cell.isNumber()) {
            cmp = Double.compare(cell.m_nNumber, number.doubleValue());
        }
        else if (number == null && !empty && !cell.isNumber()) {
            CharBuffer value = new CharBuffer();
            cell.getText(value, databaseSheet.m_book.getGroup());
            String s = value.toString().toLowerCase();
            String pattern = text.toLowerCase();
            if (op <= 2) {
                boolean hit = wildcard(s, op == 0 ? pattern + "*" : pattern);
                return op == 2 ? !hit : hit;
            }
            cmp = s.compareTo(pattern);
        }
        else {
            return op == 2;
        }
        switch (op) {
            case 0:
            case 1: return cmp == 0;
            case 2: return cmp != 0;
            case 3: return cmp < 0;
            case 4: return cmp <= 0;
            case 5: return cmp > 0;
            default: return cmp >= 0;
        }
    }

    private static Double toNumber(String text)
    {
        try {
            return Double.valueOf(text.trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    // * any run, ? any character, ~ takes the next character as it is
    private static boolean wildcard(String s, String pattern)
    {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '~' && i + 1 < pattern.length()) {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(pattern.charAt(++i))));
            }
            else if (c == '*') {
                regex.append(".*");
            }
            else if (c == '?') {
                regex.append('.');
            }
            else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return s.matches(regex.toString());
    }
}
