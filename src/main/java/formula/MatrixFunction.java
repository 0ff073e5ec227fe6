package formula;

import app.binary.CellMatrix;
import app.binary.CellValue;

import java.util.ArrayList;

/**
 * The functions whose results are arrays, as array formulas take them: TRANSPOSE, MMULT and
 * MINVERSE, with MDETERM; LINEST and LOGEST, the coefficients of the least-squares line or
 * exponential curve through known points (and its statistics), and TREND and GROWTH, the values
 * of that line or curve at new points.
 */
class MatrixFunction extends CoreFunction
{
    static final int[] s_ids = { 49, 50, 51, 52, 83, 163, 164, 165 };

    MatrixFunction( int id ) { super( id ); }

    @Override
    void compute( FormulaEvaluator fi, ResultValue[] stack, int index, int nArgs )
        {
        ResultValue r = stack[index];
        if (m_id == 83)
            {
            // TRANSPOSE: any values, the rows become columns; an empty cell gives 0
            ArrayList<CellValue> values = new ArrayList<>();
            int rows = r.getRowCount(), cols = r.getColCount();
            short error = fi.collect( r, values );
            if (error != 0)
                {
                r.setError( error );
                return;
                }
            CellMatrix m = new CellMatrix();
            m.setSize( cols, rows );
            for (int i = 0; i < values.size(); i++)
                if (values.get( i ) == null)
                    m.getValue( i % cols, i / cols ).setValue( 0 );
                else m.getValue( i % cols, i / cols ).copy( values.get( i ) );
            r.setROArray( m );
            return;
            }
        if (m_id < 83)
            {
            fit( fi, stack, index, nArgs );
            return;
            }
        double[][] a = matrix( fi, stack, index, index ), b = null;
        if (a == null || m_id == 165 && (b = matrix( fi, stack, index, index + 1 )) == null)
            return;
        if (m_id == 165 ? a[0].length != b.length : a.length != a[0].length)
            r.setError( (short) 3 );
        else if (m_id == 165)
            setArray( r, product( a, b ) );
        else
            {
            double[][] inverse = new double[a.length][a.length];
            double det = eliminate( a, inverse );
            if (m_id == 163)
                setNumber( r, det );
            else if (det == 0)
                r.setError( (short) 6 );
            else setArray( r, inverse );
            }
        }

    /** The numbers of stack[i] in rows; null when one is none, with its error or #VALUE! in stack[index]. */
    private static double[][] matrix( FormulaEvaluator fi, ResultValue[] stack, int index, int i )
        {
        ResultValue v = stack[i];
        ArrayList<CellValue> values = new ArrayList<>();
        int cols = v.getColCount();
        short error = fi.collect( v, values );
        double[][] m = new double[v.getRowCount()][cols];
        for (int k = 0; k < values.size() && error == 0; k++)
            {
            CellValue e = values.get( k );
            if (e == null || !e.isNumber())
                error = e != null && e.isError() ? e.getError() : 3;
            else m[k / cols][k % cols] = e.m_nNumber;
            }
        if (error == 0)
            return m;
        stack[index].setError( error );
        return null;
        }

    /** Makes the result an array of the numbers; NaN stands for #N/A, an infinite number gives #NUM!. */
    private static void setArray( ResultValue r, double[][] numbers )
        {
        CellMatrix m = new CellMatrix();
        m.setSize( numbers.length, numbers[0].length );
        for (int i = 0; i < numbers.length; i++)
            for (int j = 0; j < numbers[0].length; j++)
                if (Double.isNaN( numbers[i][j] ) || Double.isInfinite( numbers[i][j] ))
                    m.getValue( i, j ).setError( (short) (Double.isNaN( numbers[i][j] ) ? 7 : 6) );
                else m.getValue( i, j ).setValue( numbers[i][j] );
        r.setROArray( m );
        }

    private static double[][] product( double[][] a, double[][] b )
        {
        double[][] p = new double[a.length][b[0].length];
        for (int i = 0; i < a.length; i++)
            for (int j = 0; j < b[0].length; j++)
                for (int k = 0; k < b.length; k++)
                    p[i][j] += a[i][k] * b[k][j];
        return p;
        }

    /**
     * Gauss-Jordan elimination with the greatest pivot of each column: turns the square matrix a
     * into the identity and inverse (all 0 at first) into its inverse; returns a's determinant,
     * 0 for a singular matrix.
     */
    private static double eliminate( double[][] a, double[][] inverse )
        {
        int n = a.length;
        double det = 1;
        for (int i = 0; i < n; i++)
            inverse[i][i] = 1;
        for (int c = 0; c < n; c++)
            {
            int p = c;
            for (int i = c + 1; i < n; i++)
                if (Math.abs( a[i][c] ) > Math.abs( a[p][c] ))
                    p = i;
            if (a[p][c] == 0)
                return 0;
            if (p != c)
                {
                double[] t = a[p];
                a[p] = a[c];
                a[c] = t;
                t = inverse[p];
                inverse[p] = inverse[c];
                inverse[c] = t;
                det = -det;
                }
            double pivot = a[c][c];
            det *= pivot;
            for (int j = 0; j < n; j++)
                {
                a[c][j] /= pivot;
                inverse[c][j] /= pivot;
                }
            for (int i = 0; i < n; i++)
                {
                double f = a[i][c];
                for (int j = 0; i != c && j < n; j++)
                    {
                    a[i][j] -= f * a[c][j];
                    inverse[i][j] -= f * inverse[c][j];
                    }
                }
            }
        return det;
        }

    /**
     * LINEST, TREND, LOGEST and GROWTH: the least-squares fit of y = m1 x1 + ... + mk xk + b (of
     * ln y for LOGEST and GROWTH; b 0 unless there is a constant) to the known points. The known
     * y are one row or column; the known x as many rows or columns of its length, one for each
     * variable (1, 2, 3 ... when they are not given).
     */
    private void fit( FormulaEvaluator fi, ResultValue[] stack, int index, int nArgs )
        {
        ResultValue r = stack[index];
        boolean exp = m_id == 51 || m_id == 52, trend = m_id == 50 || m_id == 52;
        Boolean constant = logical( fi, stack, index, index + (trend ? 3 : 2), nArgs, true );
        Boolean stats = trend ? Boolean.FALSE : logical( fi, stack, index, index + 3, nArgs, false );
        boolean knownX = nArgs > 1 && !stack[index + 1].isEmpty(), newX = trend && nArgs > 2 && !stack[index + 2].isEmpty();
        double[][] ys, xs = null, at = null;
        if (constant == null || stats == null || (ys = matrix( fi, stack, index, index )) == null
                || knownX && (xs = matrix( fi, stack, index, index + 1 )) == null
                || newX && (at = matrix( fi, stack, index, index + 2 )) == null)
            return;
        int n = ys.length * ys[0].length;
        boolean column = ys[0].length == 1;
        if (!column && ys.length != 1)
            {
            r.setError( (short) 4 );
            return;
            }
        double[] y = new double[n];
        for (int i = 0; i < n; i++)
            {
            y[i] = ys[column ? i : 0][column ? 0 : i];
            if (exp && y[i] <= 0)
                {
                r.setError( (short) 6 );
                return;
                }
            y[i] = exp ? Math.log( y[i] ) : y[i];
            }
        if (xs == null)
            {
            xs = new double[ys.length][ys[0].length];
            for (int i = 0; i < n; i++)
                xs[column ? i : 0][column ? 0 : i] = i + 1;
            }
        double[][] x = points( xs, column, n );
        if (x == null)
            {
            r.setError( (short) 4 );
            return;
            }
        // the normal equations: (X'X) c = X'y, with a column of ones for the constant
        int k = x[0].length, p = k + (constant ? 1 : 0);
        double[][] xx = new double[p][p], inverse = new double[p][p];
        double[] xy = new double[p], c = new double[p];
        for (int i = 0; i < n; i++)
            for (int a = 0; a < p; a++)
                {
                xy[a] += (a < k ? x[i][a] : 1) * y[i];
                for (int b = 0; b < p; b++)
                    xx[a][b] += (a < k ? x[i][a] : 1) * (b < k ? x[i][b] : 1);
                }
        if (eliminate( xx, inverse ) == 0)
            {
            r.setError( (short) 6 );
            return;
            }
        for (int a = 0; a < p; a++)
            for (int b = 0; b < p; b++)
                c[a] += inverse[a][b] * xy[b];
        if (trend)
            {
            // the new points: each number when there is one variable, else the rows or columns as the known x
            double[][] news = at == null ? xs : at, points;
            int rows = news.length, cols = news[0].length;
            if (k == 1)
                {
                points = new double[rows * cols][1];
                for (int i = 0; i < points.length; i++)
                    points[i][0] = news[i / cols][i % cols];
                }
            else points = points( news, column, column ? rows : cols );
            if (points == null || points[0].length != k)
                {
                r.setError( (short) 4 );
                return;
                }
            double[][] out = k == 1 ? new double[rows][cols] : column ? new double[points.length][1] : new double[1][points.length];
            for (int i = 0; i < points.length; i++)
                {
                double v = constant ? c[k] : 0;
                for (int j = 0; j < k; j++)
                    v += c[j] * points[i][j];
                out[k == 1 ? i / cols : column ? i : 0][k == 1 ? i % cols : column ? 0 : i] = exp ? Math.exp( v ) : v;
                }
            setArray( r, out );
            return;
            }
        // the coefficients mk ... m1 and b, and below them the statistics when asked
        double[][] out = new double[stats ? 5 : 1][k + 1];
        for (int j = 0; j <= k; j++)
            {
            double v = j < k ? c[k - 1 - j] : constant ? c[k] : 0;
            out[0][j] = exp ? Math.exp( v ) : v;
            }
        if (stats)
            {
            double mean = 0, resid = 0, reg = 0;
            for (double v : y)
                mean += v / n;
            for (int i = 0; i < n; i++)
                {
                double v = constant ? c[k] : 0;
                for (int j = 0; j < k; j++)
                    v += c[j] * x[i][j];
                resid += (y[i] - v) * (y[i] - v);
                reg += constant ? (v - mean) * (v - mean) : v * v;
                }
            int df = n - p;
            double se = Math.sqrt( resid / df );
            for (int j = 1; j < 5; j++)
                java.util.Arrays.fill( out[j], Double.NaN );
            for (int j = 0; j <= k; j++)
                {
                int a = j < k ? k - 1 - j : k;
                out[1][j] = j < k || constant ? se * Math.sqrt( inverse[a][a] ) : Double.NaN;
                }
            out[2][0] = reg / (reg + resid);
            out[2][1] = se;
            out[3][0] = reg / k / (resid / df);
            out[3][1] = df;
            out[4][0] = reg;
            out[4][1] = resid;
            }
        setArray( r, out );
        }

    /**
     * The points of the x of n known y, one row each: the rows of xs when the y are a column,
     * its columns when they are a row, or a single row or column of n; null when xs has none of
     * these shapes.
     */
    private static double[][] points( double[][] xs, boolean column, int n )
        {
        int rows = xs.length, cols = xs[0].length;
        boolean byRows = column && rows == n || rows * cols == n && cols == 1, byCols = !byRows && (cols == n);
        if (!byRows && !byCols)
            return null;
        double[][] x = new double[n][byRows ? cols : rows];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < x[0].length; j++)
                x[i][j] = byRows ? xs[i][j] : xs[j][i];
        return x;
        }
}
