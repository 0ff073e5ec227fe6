package formula;

import app.binary.Calculator;
import app.binary.CellValue;
import app.binary.CharBuffer;
import app.filter.FilterContext;
import sheet.Worksheet;

import java.util.ArrayList;

/**
 * The database functions: the values of one field (a column, by its label or its number from 1)
 * of the records (the rows below the labels) that meet the criteria. DCOUNT counts the numbers,
 * DCOUNTA the values (the records, without a field), DGET gives the one value, and the others
 * hand the numbers to the aggregator of their function. The first row of the criteria range
 * holds labels of the database, the rows below conditions: a record meets the criteria when it
 * meets every condition of one row, each as CriteriaMatcher matches it. A condition under a label
 * that the database does not have is a formula of the first record, which is TRUE for a record
 * that it lets through.
 */
class DatabaseFunction extends CoreFunction
{
    static final int[] s_ids = { 40, 41, 42, 43, 44, 45, 47, 189, 195, 196, 199, 235 };

    DatabaseFunction( int id ) { super( id ); }

    /** The string comparators that the text conditions of a call share. */
    private static final class Comparators implements FilterContext
    {
        private Calculator[] m_comparators = new Calculator[0];
        private int m_used;

        public Calculator getComparator( int index ) { return m_comparators[index]; }

        public Calculator[] getComparators() { return m_comparators; }

        public int getNumComparators() { return m_comparators.length; }

        public int getNumComparatorsUsed() { return m_used; }

        public void setComparators( Calculator[] comparators ) { m_comparators = comparators; }

        public void setNumComparatorsUsed( int count ) { m_used = count; }
    }

    /** The aggregator of the numbers of the records that meet the criteria. */
    private Aggregator aggregator()
        {
        switch (m_id)
            {
            case 42: return new Average();
            case 45: case 47: return new StdDevAggregate( true, m_id == 47 );
            case 195: case 196: return new StdDevAggregate( false, m_id == 196 );
            default: return new Stat( m_id == 41 ? 4 : m_id == 43 ? 6 : m_id == 44 ? 7 : 183 );
            }
        }

    @Override
    void compute( FormulaEvaluator fi, ResultValue[] stack, int index, int nArgs ) throws InterruptedException
        {
        ResultValue r = stack[index], field = stack[index + 1], criteria = stack[index + 2];
        if (!r.checkRange())
            return;
        if (!criteria.checkRange())
            {
            r.copy( criteria );
            return;
            }
        Worksheet sheet = r.m_sheet, where = criteria.m_sheet;
        int r1 = r.getRow1(), c1 = r.getCol1(), r2 = Math.min( r.getRow2(), sheet.getRow2() ), c2 = r.getCol2();
        // the field: a label of the database or its number; DCOUNT and DCOUNTA count the records without one
        int col = -1;
        if (!field.isEmpty() || m_id != 40 && m_id != 199)
            {
            if (!field.checkValue( fi ))
                {
                r.copy( field );
                return;
                }
            col = field.isNumber() ? c1 + (int) field.m_nNumber - 1 : column( fi, sheet, r1, c1, c2, field );
            if (col < c1 || col > c2)
                {
                r.setError( (short) 3 );
                return;
                }
            }
        // the conditions of each row of the criteria
        Comparators comparators = new Comparators();
        int cr1 = criteria.getRow1(), cc1 = criteria.getCol1(), cc2 = criteria.getCol2();
        ArrayList<CriteriaMatcher[]> rows = new ArrayList<>();
        for (int row = cr1 + 1; row <= Math.min( criteria.getRow2(), where.getRow2() ); row++)
            {
            CriteriaMatcher[] conditions = new CriteriaMatcher[cc2 - cc1 + 1];
            for (int c = cc1; c <= cc2; c++)
                {
                CellValue condition = fi.getCellValue( where, row, c );
                if (condition == null || condition.isEmpty())
                    continue;
                CriteriaMatcher matcher = conditions[c - cc1] = new CriteriaMatcher( comparators, fi.m_calcEngine.m_group );
                int at = column( fi, sheet, r1, c1, c2, fi.getCellValue( where, cr1, c ) );
                if (at >= 0)
                    matcher.setValue( sheet, condition, (short) at, false );
                else if (condition instanceof FormulaCell)
                    matcher.setCellRef( ((FormulaCell) condition).getFormula(), (short) c );
                else matcher.setBlank();
                }
            rows.add( conditions );
            }
        Aggregator agg = aggregator();
        agg.init();
        int count = 0;
        CellValue value = null;
        for (int rec = r1 + 1; rec <= r2; rec++)
            {
            for (int c = c1; c <= c2; c++)
                fi.getCellValue( sheet, rec, c );
            boolean meets = rows.isEmpty();
            for (int i = 0; i < rows.size() && !meets; i++)
                {
                meets = true;
                CriteriaMatcher[] conditions = rows.get( i );
                // a formula is evaluated as if it stood as far below its place as the record stands below the first
                for (int j = 0; j < conditions.length && meets; j++)
                    if (conditions[j] != null)
                        meets = conditions[j].getOperator() == 6 ? conditions[j].matches( cr1 + i + rec - r1, cc1 + j, where )
                            : conditions[j].matches( rec, 0, sheet );
                }
            CellValue v = col < 0 ? null : fi.getCellValue( sheet, rec, col );
            if (!meets)
                continue;
            if (m_id == 235 || col < 0 || (m_id == 199 ? v != null && !v.isEmpty() : v != null && v.isNumber()))
                {
                count++;
                value = v;
                if (v != null && v.isNumber())
                    agg.enumerate( v.m_nNumber );
                }
            }
        r.setEmpty();
        if (m_id == 40 || m_id == 199)
            r.setValue( count );
        else if (m_id == 235)
            {
            if (count != 1)
                r.setError( (short) (count == 0 ? 3 : 6) );
            else if (value != null)
                r.copy( value );
            }
        else agg.finish( r );
        }

    /** The column of the database whose label reads as the value, without regard to case; -1 when none does. */
    private static int column( FormulaEvaluator fi, Worksheet sheet, int row, int c1, int c2, CellValue label )
            throws InterruptedException
        {
        if (label == null || label.isEmpty())
            return -1;
        CharBuffer text = new CharBuffer(), head = new CharBuffer();
        label.getText( text, fi.m_calcEngine.m_group );
        for (int c = c1; c <= c2; c++)
            {
            CellValue cell = fi.getCellValue( sheet, row, c );
            if (cell == null)
                continue;
            cell.getText( head, fi.m_calcEngine.m_group );
            if (head.toString().equalsIgnoreCase( text.toString() ))
                return c;
            }
        return -1;
        }
}
