package formula;

import java.util.Arrays;

import static formula.Distributions.*;

/**
 * The statistical functions: the distributions and their inverses; the order statistics and the
 * measures of the numbers of the arguments, which NumberCollector gathers (MEDIAN, MODE, SMALL,
 * QUARTILE, PERCENTILE, PERCENTRANK, RANK, TRIMMEAN, AVEDEV, DEVSQ, HARMEAN, SKEW); and the
 * tests of two sets of numbers (CHITEST, FTEST, TTEST, PROB). A value out of a function's domain
 * gives #NUM!.
 */
class StatFunction extends CoreFunction
{
    static final int[] s_ids = { 216, 227, 269, 270, 271, 272, 273, 274, 275, 276, 277, 278, 280, 281, 282, 283,
        284, 286, 287, 289, 290, 291, 292, 293, 295, 296, 297, 299, 300, 301, 302, 306, 310, 316, 317, 318, 320,
        323, 326, 327, 328, 329, 330, 331, 332 };

    StatFunction( int id ) { super( id ); }

    @Override
    void compute( FormulaEvaluator fi, ResultValue[] stack, int index, int nArgs )
        {
        ResultValue r = stack[index];
        double[] x;
        switch (m_id)
            {
            case 227: case 269: case 318: case 320: case 323: case 330:
                if ((x = NumberCollector.numbers( fi, stack, index, index, nArgs )) != null)
                    measure( r, x );
                return;
            case 216:
                {
                // RANK: 1 and the count of the numbers greater (or, in ascending order, less)
                double[] d = numbers( fi, stack, index, 1 );
                double[] order = nArgs > 2 ? numbers( fi, stack, index, index + 2, 1 ) : new double[1];
                if (d == null || order == null || (x = NumberCollector.numbers( fi, stack, index, index + 1, 1 )) == null)
                    return;
                int before = 0, same = 0;
                for (double a : x)
                    {
                    before += (order[0] != 0 ? a < d[0] : a > d[0]) ? 1 : 0;
                    same += a == d[0] ? 1 : 0;
                    }
                if (same == 0)
                    r.setError( (short) 7 );
                else r.setValue( before + 1 );
                return;
                }
            case 326: case 327: case 328: case 329: case 331:
                {
                double[] d = numbers( fi, stack, index, index + 1, nArgs - 1 );
                if (d == null || (x = NumberCollector.numbers( fi, stack, index, index, 1 )) == null)
                    return;
                Arrays.sort( x );
                if (m_id == 329 && x.length > 0 && (d[0] < x[0] || d[0] > x[x.length - 1]))
                    r.setError( (short) 7 );
                else setNumber( r, order( x, d[0], nArgs > 2 ? d[1] : 3 ) );
                return;
                }
            case 306: case 310: case 316: case 317:
                test( fi, stack, index, nArgs );
                return;
            default:
                break;
            }
        double[] d = numbers( fi, stack, index, nArgs );
        if (d != null)
            setNumber( r, distribution( d, nArgs ) );
        }

    /** MEDIAN, AVEDEV, DEVSQ, HARMEAN, SKEW and MODE of the numbers. */
    private void measure( ResultValue r, double[] x )
        {
        int n = x.length;
        double mean = 0, dev = 0, squares = 0, inverses = 0, cubes = 0;
        for (double a : x)
            mean += a / n;
        for (double a : x)
            {
            dev += Math.abs( a - mean );
            squares += (a - mean) * (a - mean);
            inverses += a > 0 ? 1 / a : Double.NaN;
            }
        double sd = Math.sqrt( squares / (n - 1) );
        for (double a : x)
            cubes += Math.pow( (a - mean) / sd, 3 );
        switch (m_id)
            {
            case 227:
                Arrays.sort( x );
                setNumber( r, n == 0 ? Double.NaN : (x[(n - 1) / 2] + x[n / 2]) / 2 );
                break;
            case 269: setNumber( r, n == 0 ? Double.NaN : dev / n ); break;
            case 318: setNumber( r, n == 0 ? Double.NaN : squares ); break;
            case 320: setNumber( r, n == 0 ? Double.NaN : n / inverses ); break;
            case 323:
                if (n < 3 || sd == 0)
                    r.setError( (short) 2 );
                else r.setValue( cubes * n / ((n - 1.0) * (n - 2)) );
                break;
            default:
                {
                // MODE: the number that stands most often, the first of those that stand as often
                int most = 1;
                for (int i = 0; i < n; i++)
                    {
                    int count = 0;
                    for (double a : x)
                        count += a == x[i] ? 1 : 0;
                    if (count > most)
                        {
                        most = count;
                        r.setValue( x[i] );
                        }
                    }
                if (most == 1)
                    r.setError( (short) 7 );
                break;
                }
            }
        }

    /** SMALL, QUARTILE, PERCENTILE, PERCENTRANK and TRIMMEAN of the sorted numbers, with the argument k. */
    private double order( double[] x, double k, double digits )
        {
        int n = x.length;
        switch (m_id)
            {
            case 326: return k < 1 || k > n ? Double.NaN : x[(int) k - 1];
            case 327: return k < 0 || k >= 5 ? Double.NaN : percentile( x, (int) k / 4.0 );
            case 328: return percentile( x, k );
            case 329:
                {
                // the share of the numbers below, between two numbers in proportion, cut to the digits
                int below = 0;
                while (below < n && x[below] < k)
                    below++;
                if (n == 0 || digits < 1)
                    return Double.NaN;
                double rank = n == 1 ? 1 : x[below] == k ? below / (n - 1.0)
                    : (below - 1 + (k - x[below - 1]) / (x[below] - x[below - 1])) / (n - 1);
                return round( rank, (int) digits, -1 );
                }
            default:
                {
                // TRIMMEAN: the mean without as many numbers at either end as the share of half
                if (k < 0 || k >= 1 || n == 0)
                    return Double.NaN;
                int cut = (int) (n * k / 2);
                double sum = 0;
                for (int i = cut; i < n - cut; i++)
                    sum += x[i];
                return sum / (n - 2 * cut);
                }
            }
        }

    /** The k-th part of the way through the sorted numbers, between two numbers in proportion. */
    private static double percentile( double[] x, double k )
        {
        if (x.length == 0 || k < 0 || k > 1)
            return Double.NaN;
        double h = (x.length - 1) * k;
        int low = (int) h;
        return low + 1 < x.length ? x[low] + (h - low) * (x[low + 1] - x[low]) : x[low];
        }

    /** The mean and the sample variance of the numbers. */
    private static double[] moments( double[] x )
        {
        double mean = 0, squares = 0;
        for (double a : x)
            mean += a / x.length;
        for (double a : x)
            squares += (a - mean) * (a - mean);
        return new double[] { mean, squares / (x.length - 1) };
        }

    /**
     * CHITEST and PROB of the numbers of two arguments at the same places; FTEST of the variances
     * and TTEST of the means of two sets of numbers.
     */
    private void test( FormulaEvaluator fi, ResultValue[] stack, int index, int nArgs )
        {
        ResultValue r = stack[index];
        int rows = r.getRowCount(), cols = r.getColCount();
        double[] d = numbers( fi, stack, index, index + 2, nArgs - 2 );
        double[][] pairs = null;
        if (d == null)
            return;
        if (m_id == 306 || m_id == 317 || m_id == 316 && (int) d[1] == 1)
            {
            if ((pairs = StatAggregator.pairs( fi, stack[index], stack[index + 1], r )) == null)
                return;
            }
        else
            {
            double[] b = NumberCollector.numbers( fi, stack, index, index + 1, 1 );
            double[] a = b == null ? null : NumberCollector.numbers( fi, stack, index, index, 1 );
            if (a == null)
                return;
            pairs = new double[][] { a, b };
            }
        double[] a = pairs[0], b = pairs[1];
        if (m_id == 306)
            {
            // the chi-squared of the actual against the expected, with (rows - 1)(columns - 1) degrees of freedom
            double chi = 0;
            for (int i = 0; i < a.length; i++)
                chi += (a[i] - b[i]) * (a[i] - b[i]) / b[i];
            int df = rows > 1 && cols > 1 ? (rows - 1) * (cols - 1) : rows * cols - 1;
            if (df < 1)
                r.setError( (short) 7 );
            else if (Double.isInfinite( chi ) || Double.isNaN( chi ))
                r.setError( (short) 2 );
            else setNumber( r, chidist( chi, df ) );
            return;
            }
        if (m_id == 317)
            {
            // PROB: the probabilities of the values from the lower to the upper limit, which must add up to 1
            double upper = nArgs > 3 ? d[1] : d[0], total = 0, in = 0;
            for (int i = 0; i < a.length; i++)
                {
                total += b[i] > 0 && b[i] <= 1 ? b[i] : Double.NaN;
                in += a[i] >= d[0] && a[i] <= upper ? b[i] : 0;
                }
            setNumber( r, Math.abs( total - 1 ) > 1e-9 ? Double.NaN : in );
            return;
            }
        if (m_id == 316 && (int) d[1] == 1)
            {
            // the paired test: the differences against 0
            double[] diff = new double[a.length];
            for (int i = 0; i < a.length; i++)
                diff[i] = a[i] - b[i];
            a = diff;
            b = null;
            }
        if (a.length < 2 || b != null && b.length < 2)
            {
            r.setError( (short) 2 );
            return;
            }
        double[] ma = moments( a ), mb = b != null ? moments( b ) : null;
        if (m_id == 310)
            {
            // FTEST: both tails of the F distribution of the ratio of the variances
            double f = fdist( ma[1] / mb[1], a.length - 1, b.length - 1 );
            if (ma[1] == 0 || mb[1] == 0)
                r.setError( (short) 2 );
            else setNumber( r, 2 * Math.min( f, 1 - f ) );
            return;
            }
        int tails = (int) d[0], type = (int) d[1];
        double t, df;
        if (b == null)
            {
            t = ma[0] / Math.sqrt( ma[1] / a.length );
            df = a.length - 1;
            }
        else if (type == 2)
            {
            // equal variances: the pooled variance
            df = a.length + b.length - 2;
            double pooled = ((a.length - 1) * ma[1] + (b.length - 1) * mb[1]) / df;
            t = (ma[0] - mb[0]) / Math.sqrt( pooled * (1.0 / a.length + 1.0 / b.length) );
            }
        else
            {
            // unequal variances: Welch's degrees of freedom
            double va = ma[1] / a.length, vb = mb[1] / b.length;
            t = (ma[0] - mb[0]) / Math.sqrt( va + vb );
            df = (va + vb) * (va + vb) / (va * va / (a.length - 1) + vb * vb / (b.length - 1));
            }
        setNumber( r, tails < 1 || tails > 2 || type < 1 || type > 3 ? Double.NaN : tails * tdist( Math.abs( t ), df ) );
        }

    /** The functions of the distributions, of the numbers of the arguments; NaN out of the domain. */
    private double distribution( double[] d, int nArgs )
        {
        double x = d[0], a = nArgs > 1 ? d[1] : 0, b = nArgs > 2 ? d[2] : 0, c = nArgs > 3 ? d[3] : 0;
        double lo = nArgs > 3 ? c : 0, hi = nArgs > 4 ? d[4] : 1;
        // the whole numbers of the functions that count
        long n = (long) x, k = (long) a, m = (long) b, all = (long) c;
        switch (m_id)
            {
            case 270:
                return x < lo || x > hi || lo >= hi || a <= 0 || b <= 0 ? Double.NaN : beta( (x - lo) / (hi - lo), a, b );
            case 272:
                return x <= 0 || x > 1 || a <= 0 || b <= 0 || lo >= hi ? Double.NaN
                    : lo + (hi - lo) * inverse( z -> beta( z, a, b ), x, 0, 1 );
            case 271: return x <= 0 ? Double.NaN : gammaln( x );
            case 273:
                {
                // BINOMDIST: the successes, the trials and the probability of a success
                if (n < 0 || n > k || b < 0 || b > 1)
                    return Double.NaN;
                double sum = 0;
                for (long i = c != 0 ? 0 : n; i <= n; i++)
                    sum += Math.exp( lncombin( k, i ) + xlogy( i, b ) + xlogy( k - i, 1 - b ) );
                return sum;
                }
            case 274: return x < 0 || k < 1 ? Double.NaN : chidist( x, k );
            case 275: return x <= 0 || x > 1 || k < 1 ? Double.NaN : inverse( z -> -chidist( z, k ), -x, 0, 1 );
            case 276: case 299:
                {
                // COMBIN and PERMUT, multiplied out so that they stay whole
                if (n < 0 || k < 0 || n < k)
                    return Double.NaN;
                double v = 1;
                for (long i = 1; i <= k; i++)
                    v = m_id == 299 ? v * (n - k + i) : v * (n - k + i) / i;
                return Math.rint( v );
                }
            case 277: return x <= 0 || x >= 1 || a <= 0 || m < 1 ? Double.NaN : normsinv( 1 - x / 2 ) * a / Math.sqrt( m );
            case 278:
                {
                // CRITBINOM: the least successes whose cumulative probability reaches the criterion
                if (n < 0 || a < 0 || a > 1 || b < 0 || b > 1)
                    return Double.NaN;
                double sum = 0;
                for (long i = 0; i <= n; i++)
                    if ((sum += Math.exp( lncombin( n, i ) + xlogy( i, a ) + xlogy( n - i, 1 - a ) )) >= b * (1 - 1e-15))
                        return i;
                return n;
                }
            case 280: return x < 0 || a <= 0 ? Double.NaN : b != 0 ? -Math.expm1( -a * x ) : a * Math.exp( -a * x );
            case 281: return x < 0 || k < 1 || m < 1 ? Double.NaN : fdist( x, k, m );
            case 282: return x <= 0 || x > 1 || k < 1 || m < 1 ? Double.NaN : inverse( z -> -fdist( z, k, m ), -x, 0, 1 );
            case 283: return Math.abs( x ) >= 1 ? Double.NaN : 0.5 * Math.log( (1 + x) / (1 - x) );
            case 284: return Math.tanh( x );
            case 286:
                return x < 0 || a <= 0 || b <= 0 ? Double.NaN : c != 0 ? gamma( a, x / b, false )
                    : Math.exp( xlogy( a - 1, x ) - x / b - a * Math.log( b ) - gammaln( a ) );
            case 287: return x < 0 || x >= 1 || a <= 0 || b <= 0 ? Double.NaN : b * inverse( z -> gamma( a, z, false ), x, 0, 1 );
            case 289:
                // HYPGEOMDIST: the successes in the sample, the sample, the successes in the population, the population
                return n < 0 || n > Math.min( k, m ) || n < k - all + m || k < 1 || k > all || m < 1 || m > all ? Double.NaN
                    : Math.exp( lncombin( m, n ) + lncombin( all - m, k - n ) - lncombin( all, k ) );
            case 290: return x <= 0 || b <= 0 ? Double.NaN : normsdist( (Math.log( x ) - a) / b );
            case 291: return x <= 0 || x >= 1 || b <= 0 ? Double.NaN : Math.exp( a + b * normsinv( x ) );
            case 292:
                // NEGBINOMDIST: the failures before the successes, of the probability of a success
                return n < 0 || k < 1 || b < 0 || b > 1 ? Double.NaN
                    : Math.exp( lncombin( n + k - 1, k - 1 ) + xlogy( k, b ) + xlogy( n, 1 - b ) );
            case 293:
                {
                double z = (x - a) / b;
                return b <= 0 ? Double.NaN : c != 0 ? normsdist( z ) : Math.exp( -z * z / 2 ) / (b * Math.sqrt( 2 * Math.PI ));
                }
            case 295: return x <= 0 || x >= 1 || b <= 0 ? Double.NaN : a + b * normsinv( x );
            case 296: return x <= 0 || x >= 1 ? Double.NaN : normsinv( x );
            case 297: return b <= 0 ? Double.NaN : (x - a) / b;
            case 300:
                return n < 0 || a < 0 ? Double.NaN : b != 0 ? gamma( n + 1, a, true )
                    : Math.exp( xlogy( n, a ) - a - gammaln( n + 1 ) );
            case 301: return x < 0 || k < 1 || m < 1 || m > 2 ? Double.NaN : m * tdist( x, k );
            case 302:
                return x < 0 || a <= 0 || b <= 0 ? Double.NaN : c != 0 ? -Math.expm1( -Math.pow( x / b, a ) )
                    : a / Math.pow( b, a ) * Math.pow( x, a - 1 ) * Math.exp( -Math.pow( x / b, a ) );
            default: return x <= 0 || x > 1 || k < 1 ? Double.NaN : inverse( z -> -2 * tdist( z, k ), -x, 0, 1 );
            }
        }
}
