package formula;

/**
 * The functions of pairs of numbers beside STEYX, of the y of the first argument and the x of
 * the second: SLOPE and INTERCEPT of the least-squares line, FORECAST of its y at an x given
 * first; CORREL and PEARSON, RSQ and COVAR; and the sums SUMXMY2, SUMX2MY2 and SUMX2PY2.
 */
class PairStatistic extends StatAggregator
{
    static final int[] s_ids = { 303, 304, 305, 307, 308, 309, 311, 312, 313, 315 };

    /** the x of FORECAST */
    private double m_x;

    @Override
    public void evaluate( FormulaEvaluator fi, ResultValue[] stack, int index, int nArgs )
        {
        if (m_eFuncNum != 309)
            super.evaluate( fi, stack, index, nArgs );
        else if (stack[index].checkNumber( fi ))
            {
            m_x = stack[index].m_nNumber;
            super.evaluate( fi, stack, index + 1, 2 );
            stack[index].copy( stack[index + 1] );
            }
        }

    @Override
    void finish( ResultValue result )
        {
        if (result.isError())
            return;
        double sxx = sumXX - sumX * sumX / count, syy = sumYY - sumY * sumY / count, sxy = sumXY - sumX * sumY / count;
        double v;
        switch (m_eFuncNum)
            {
            case 303: v = sumDD; break;
            case 304: v = sumYY - sumXX; break;
            case 305: v = sumYY + sumXX; break;
            case 307: case 312: v = sxy / Math.sqrt( sxx * syy ); break;
            case 308: v = sxy / count; break;
            case 313: v = sxy * sxy / (sxx * syy); break;
            case 315: v = sxy / sxx; break;
            default: v = (sumY - sxy / sxx * (sumX - (m_eFuncNum == 309 ? m_x * count : 0))) / count; break;
            }
        if (Double.isNaN( v ) || Double.isInfinite( v ))
            result.setError( (short) 2 );
        else result.setValue( v );
        }
}
