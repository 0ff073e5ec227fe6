package formula;

import app.binary.CellValue;

import java.util.ArrayList;

/**
 * A function of pairs of numbers, the y of the first argument and the x of the second at the same
 * place: it gets their count and sums, and finish sets the result.
 */
abstract class StatAggregator extends AddinFunction
{
    int count;
    double sumX, sumY, sumXY, sumXX, sumYY;

    abstract void finish( ResultValue result );

    @Override
    public void evaluate( FormulaEvaluator fi, ResultValue[] stack, int index, int nArgs )
        {
        ResultValue result = stack[index];
        ArrayList<CellValue> ys = new ArrayList<>(), xs = new ArrayList<>();
        short error = fi.collect( stack[index], ys );
        if (error == 0)
            error = fi.collect( stack[index + 1], xs );
        if (error == 0 && ys.size() != xs.size())
            error = 7;
        if (error != 0)
            {
            result.setError( error );
            return;
            }
        count = 0;
        sumX = sumY = sumXY = sumXX = sumYY = 0;
        for (int i = 0; i < ys.size(); i++)
            {
            CellValue y = ys.get( i ), x = xs.get( i );
            if (y == null || x == null || !y.isNumber() || !x.isNumber())
                continue;
            count++;
            sumX += x.m_nNumber;
            sumY += y.m_nNumber;
            sumXY += x.m_nNumber * y.m_nNumber;
            sumXX += x.m_nNumber * x.m_nNumber;
            sumYY += y.m_nNumber * y.m_nNumber;
            }
        result.setEmpty();
        finish( result );
        }
}
