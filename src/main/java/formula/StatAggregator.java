package formula;

import app.binary.CellValue;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A function of pairs of numbers, the y of the first argument and the x of the second at the same
 * place: it gets their count and sums, and finish sets the result.
 */
abstract class StatAggregator extends AddinFunction
{
    int count;
    /** the sums, with that of the squares of the differences */
    double sumX, sumY, sumXY, sumXX, sumYY, sumDD;

    abstract void finish( ResultValue result );

    @Override
    public void evaluate( FormulaEvaluator fi, ResultValue[] stack, int index, int nArgs )
        {
        ResultValue result = stack[index];
        double[][] pairs = pairs( fi, stack[index], stack[index + 1], result );
        if (pairs == null)
            return;
        count = pairs[0].length;
        sumX = sumY = sumXY = sumXX = sumYY = sumDD = 0;
        for (int i = 0; i < count; i++)
            {
            double y = pairs[0][i], x = pairs[1][i];
            sumX += x;
            sumY += y;
            sumXY += x * y;
            sumXX += x * x;
            sumYY += y * y;
            sumDD += (y - x) * (y - x);
            }
        result.setEmpty();
        finish( result );
        }

    /**
     * The numbers of two arguments at the same places, {ys, xs}, where both are numbers; null when
     * an argument is an error or the two differ in size (#N/A), with the error in result.
     */
    static double[][] pairs( FormulaEvaluator fi, ResultValue y, ResultValue x, ResultValue result )
        {
        ArrayList<CellValue> ys = new ArrayList<>(), xs = new ArrayList<>();
        short error = fi.collect( y, ys );
        if (error == 0)
            error = fi.collect( x, xs );
        if (error == 0 && ys.size() != xs.size())
            error = 7;
        if (error != 0)
            {
            result.setError( error );
            return null;
            }
        double[][] pairs = new double[2][ys.size()];
        int n = 0;
        for (int i = 0; i < ys.size(); i++)
            if (ys.get( i ) != null && xs.get( i ) != null && ys.get( i ).isNumber() && xs.get( i ).isNumber())
                {
                pairs[0][n] = ys.get( i ).m_nNumber;
                pairs[1][n++] = xs.get( i ).m_nNumber;
                }
        return new double[][] { Arrays.copyOf( pairs[0], n ), Arrays.copyOf( pairs[1], n ) };
        }
}
