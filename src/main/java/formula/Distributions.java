package formula;

import java.util.function.DoubleUnaryOperator;

/**
 * The statistical distributions of the functions: the normal, gamma (chi-squared, Poisson) and
 * beta (F, Student's t) families, the logarithms of the gamma function and of binomial
 * coefficients, and the inverses of the distributions by bisection.
 */
public class Distributions
{
    private static final double TINY = 1e-300, EPS = 3e-16;
    private static final double[] s_lanczos = { 0.99999999999980993, 676.5203681218851, -1259.1392167224028,
        771.32342877765313, -176.61502916214059, 12.507343278686905, -0.13857109526572012, 9.9843695780195716e-6,
        1.5056327351493116e-7 };

    /** The standard normal cumulative distribution (Hart's algorithm, double precision). */
    public static double normsdist( double x )
        {
        double abs = Math.abs( x ), c;
        if (abs > 37)
            c = 0;
        else
            {
            double e = Math.exp( -abs * abs / 2 );
            if (abs < 7.07106781186547)
                {
                double b = 3.52624965998911E-02 * abs + 0.700383064443688;
                b = b * abs + 6.37396220353165;
                b = b * abs + 33.912866078383;
                b = b * abs + 112.079291497871;
                b = b * abs + 221.213596169931;
                b = b * abs + 220.206867912376;
                c = e * b;
                b = 8.83883476483184E-02 * abs + 1.75566716318264;
                b = b * abs + 16.064177579207;
                b = b * abs + 86.7807322029461;
                b = b * abs + 296.564248779674;
                b = b * abs + 637.333633378831;
                b = b * abs + 793.826512519948;
                b = b * abs + 440.413735824752;
                c /= b;
                }
            else
                {
                double b = abs + 0.65;
                b = abs + 4 / b;
                b = abs + 3 / b;
                b = abs + 2 / b;
                b = abs + 1 / b;
                c = e / b / 2.506628274631;
                }
            }
        return x > 0 ? 1 - c : c;
        }

    /** The inverse of the standard normal distribution. */
    public static double normsinv( double p )
        { return inverse( Distributions::normsdist, p, -40, 40 ); }

    /** ln Γ(x) for x > 0 (Lanczos' approximation). */
    public static double gammaln( double x )
        {
        if (x < 0.5)
            return Math.log( Math.PI / Math.sin( Math.PI * x ) ) - gammaln( 1 - x );
        x -= 1;
        double a = s_lanczos[0], t = x + 7.5;
        for (int i = 1; i < s_lanczos.length; i++)
            a += s_lanczos[i] / (x + i);
        return 0.5 * Math.log( 2 * Math.PI ) + (x + 0.5) * Math.log( t ) - t + Math.log( a );
        }

    /** ln of the binomial coefficient n over k. */
    public static double lncombin( double n, double k )
        { return gammaln( n + 1 ) - gammaln( k + 1 ) - gammaln( n - k + 1 ); }

    /** x ln y, 0 when x is 0. */
    public static double xlogy( double x, double y )
        { return x == 0 ? 0 : x * Math.log( y ); }

    /** The regularized incomplete gamma function P(a, x), or Q(a, x) = 1 - P(a, x) when upper. */
    public static double gamma( double a, double x, boolean upper )
        {
        if (x <= 0)
            return upper ? 1 : 0;
        double front = Math.exp( a * Math.log( x ) - x - gammaln( a ) );
        if (x < a + 1)
            {
            // the series of P
            double term = 1 / a, sum = term;
            for (int n = 1; n < 10000 && term > sum * EPS; n++)
                sum += term *= x / (a + n);
            return upper ? 1 - sum * front : sum * front;
            }
        // the continued fraction of Q (Lentz's method)
        double b = x + 1 - a, c = 1 / TINY, d = 1 / b, h = d;
        for (int i = 1; i < 10000; i++)
            {
            double an = -i * (i - a);
            b += 2;
            d = an * d + b;
            d = 1 / (Math.abs( d ) < TINY ? TINY : d);
            c = b + an / c;
            c = Math.abs( c ) < TINY ? TINY : c;
            h *= d * c;
            if (Math.abs( d * c - 1 ) < EPS)
                break;
            }
        return upper ? front * h : 1 - front * h;
        }

    /** The regularized incomplete beta function I_x(a, b). */
    public static double beta( double x, double a, double b )
        {
        if (x <= 0 || x >= 1)
            return x <= 0 ? 0 : 1;
        double front = Math.exp( gammaln( a + b ) - gammaln( a ) - gammaln( b ) + a * Math.log( x ) + b * Math.log1p( -x ) );
        // the continued fraction converges fast below the mean, and above it for 1 - x
        if (x > (a + 1) / (a + b + 2))
            return 1 - front * fraction( 1 - x, b, a ) / b;
        return front * fraction( x, a, b ) / a;
        }

    /** The continued fraction of the incomplete beta function (Lentz's method). */
    private static double fraction( double x, double a, double b )
        {
        double c = 1, d = 1 - (a + b) * x / (a + 1), h;
        h = d = 1 / (Math.abs( d ) < TINY ? TINY : d);
        for (int m = 1; m < 10000; m++)
            {
            for (int odd = 0; odd < 2; odd++)
                {
                double aa = odd == 0 ? m * (b - m) * x / ((a + 2 * m - 1) * (a + 2 * m))
                    : -(a + m) * (a + b + m) * x / ((a + 2 * m) * (a + 2 * m + 1));
                d = 1 + aa * d;
                d = 1 / (Math.abs( d ) < TINY ? TINY : d);
                c = 1 + aa / c;
                c = Math.abs( c ) < TINY ? TINY : c;
                h *= d * c;
                }
            if (Math.abs( d * c - 1 ) < EPS)
                break;
            }
        return h;
        }

    /** The right tail of the chi-squared distribution. */
    public static double chidist( double x, double df )
        { return gamma( df / 2, x / 2, true ); }

    /** The right tail of the F distribution. */
    public static double fdist( double x, double df1, double df2 )
        { return beta( df2 / (df2 + df1 * x), df2 / 2, df1 / 2 ); }

    /** One tail of Student's t distribution, for x from 0. */
    public static double tdist( double x, double df )
        { return beta( df / (df + x * x), df / 2, 0.5 ) / 2; }

    /**
     * The x from lo where the increasing function f reaches p, by bisection; hi doubles while f
     * stays below p there.
     */
    public static double inverse( DoubleUnaryOperator f, double p, double lo, double hi )
        {
        while (f.applyAsDouble( hi ) < p && hi < 1e300)
            hi *= 2;
        for (int i = 0; i < 2000; i++)
            {
            double mid = lo + (hi - lo) / 2;
            if (mid <= lo || mid >= hi)
                break;
            if (f.applyAsDouble( mid ) < p)
                lo = mid;
            else hi = mid;
            }
        return lo + (hi - lo) / 2;
        }
}
