package formula;

/**
 * The financial functions: the annuity functions (PV, FV, NPER, PMT, RATE, IPMT, PPMT, ISPMT),
 * the rates of return of a series of payments (IRR, MIRR) and depreciation (SLN, SYD, DDB, DB,
 * VDB). Payments at the end of a period have type 0, at its start type 1; money paid out is
 * negative.
 */
class FinancialFunction extends CoreFunction
{
    static final int[] s_ids = { 56, 57, 58, 59, 60, 61, 62, 142, 143, 144, 167, 168, 222, 247, 350 };

    FinancialFunction( int id ) { super( id ); }

    @Override
    void compute( FormulaEvaluator fi, ResultValue[] stack, int index, int nArgs )
        {
        ResultValue r = stack[index];
        if (m_id == 61 || m_id == 62)
            {
            returnRate( fi, stack, index, nArgs );
            return;
            }
        double[] d = numbers( fi, stack, index, nArgs );
        if (d == null)
            return;
        // the optional arguments: future or present value, type, and the guess of RATE or the
        // factor of DDB and VDB
        double a = d[0], b = d[1], c = nArgs > 2 ? d[2] : 0, e = nArgs > 3 ? d[3] : 0, type = nArgs > 4 ? d[4] : 0;
        double v;
        switch (m_id)
            {
            case 56: v = (fv( a, b, c, 0, type ) - e) / Math.pow( 1 + a, b ); break;
            case 57: v = fv( a, b, c, e, type ); break;
            case 58:
                v = a == 0 ? -(c + e) / b
                    : Math.log( (b * (1 + a * type) - e * a) / (b * (1 + a * type) + c * a) ) / Math.log( 1 + a );
                break;
            case 59: v = pmt( a, b, c, e, type ); break;
            case 60: v = rate( a, b, c, e, type, nArgs > 5 ? d[5] : 0.1 ); break;
            case 167: case 168:
                {
                // the interest of the period is the rate on what is owed at its start
                double per = b, n = c, pv = e, fv = nArgs > 4 ? d[4] : 0, t = nArgs > 5 ? d[5] : 0;
                double pmt = pmt( a, n, pv, fv, t );
                double owed = per == 1 ? t != 0 ? 0 : -pv : t != 0 ? fv( a, per - 2, pmt, pv, 1 ) - pmt : fv( a, per - 1, pmt, pv, 0 );
                double interest = a * owed;
                v = per < 1 || per > n ? Double.NaN : m_id == 167 ? interest : pmt - interest;
                break;
                }
            case 350: v = c == 0 ? Double.POSITIVE_INFINITY : e * a * (b / c - 1); break;
            case 142: v = c == 0 ? Double.POSITIVE_INFINITY : (a - b) / c; break;
            case 143: v = e <= 0 || e > c || c <= 0 ? Double.NaN : (a - b) * (c - e + 1) * 2 / (c * (c + 1)); break;
            case 144:
                {
                // what the rate takes of the value left after the periods before, down to the salvage
                double factor = nArgs > 4 ? type : 2, left = a * Math.pow( 1 - factor / c, e - 1 );
                v = a < 0 || b < 0 || c <= 0 || e <= 0 || e > c || factor <= 0 ? Double.NaN
                    : Math.max( 0, Math.min( left * factor / c, left - b ) );
                break;
                }
            case 247: v = db( a, b, c, e, nArgs > 4 ? type : 12 ); break;
            default:
                {
                double factor = nArgs > 5 ? d[5] : 2;
                boolean noSwitch = nArgs > 6 && d[6] != 0;
                v = a < 0 || b < 0 || c <= 0 || e < 0 || type < e || type > c || factor <= 0 ? Double.NaN
                    : vdb( a, b, c, type, factor, noSwitch ) - vdb( a, b, c, e, factor, noSwitch );
                break;
                }
            }
        if (Double.isInfinite( v ))
            r.setError( (short) 2 );
        else setNumber( r, v );
        }

    /** The future value of the present value and the payments. */
    private static double fv( double rate, double n, double pmt, double pv, double type )
        {
        if (rate == 0)
            return -pv - pmt * n;
        double f = Math.pow( 1 + rate, n );
        return -(pv * f + pmt * (1 + rate * type) * (f - 1) / rate);
        }

    /** The payment that turns the present value into the future value in n periods. */
    private static double pmt( double rate, double n, double pv, double fv, double type )
        {
        if (rate == 0)
            return -(pv + fv) / n;
        double f = Math.pow( 1 + rate, n );
        return -(fv + pv * f) * rate / ((1 + rate * type) * (f - 1));
        }

    /** RATE: the rate at which the annuity balances, by Newton's method from the guess. */
    private static double rate( double n, double pmt, double pv, double fv, double type, double guess )
        {
        double x = guess;
        for (int i = 0; i < 100; i++)
            {
            double h = 1e-7 * Math.max( 1, Math.abs( x ) );
            double y = fv( x, n, pmt, pv, type ) - fv, dy = (fv( x + h, n, pmt, pv, type ) - fv - y) / h;
            double next = x - y / dy;
            if (Math.abs( next - x ) < 1e-12)
                return next;
            x = next;
            }
        return Double.NaN;
        }

    /** DB: fixed-declining balance, with a first year of the months given. */
    private static double db( double cost, double salvage, double life, double period, double months )
        {
        if (cost < 0 || salvage < 0 || life <= 0 || period < 1 || months < 1 || months > 12 || period > life + (months < 12 ? 1 : 0))
            return Double.NaN;
        double rate = cost == 0 ? 0 : Math.round( (1 - Math.pow( salvage / cost, 1 / life )) * 1000 ) / 1000.0;
        double total = cost * rate * months / 12, dep = total;
        for (int p = 2; p <= (int) period; p++)
            {
            dep = (cost - total) * rate;
            if (p > life)
                dep = dep * (12 - months) / 12;
            total += dep;
            }
        return dep;
        }

    /**
     * The depreciation of the first periods by double-declining balance, turning to straight-line
     * when that gives more, unless asked not to; a part of a period takes its part.
     */
    private static double vdb( double cost, double salvage, double life, double periods, double factor, boolean noSwitch )
        {
        double value = cost, total = 0;
        boolean line = false;
        for (int p = 0; p < Math.ceil( periods ); p++)
            {
            double ddb = Math.min( value * factor / life, Math.max( 0, value - salvage ) );
            double sl = (value - salvage) / (life - p);
            double dep = !noSwitch && (line || sl > ddb) ? sl : ddb;
            line |= !noSwitch && sl > ddb;
            dep *= Math.min( 1, periods - p );
            total += dep;
            value -= dep;
            }
        return total;
        }

    /** IRR and MIRR of the payments in a reference or an array. */
    private void returnRate( FormulaEvaluator fi, ResultValue[] stack, int index, int nArgs )
        {
        double[] rates = numbers( fi, stack, index, index + 1, nArgs - 1 );
        double[] v = rates == null ? null : NumberCollector.numbers( fi, stack, index, index, 1 );
        if (v == null)
            return;
        boolean in = false, out = false;
        for (double x : v)
            {
            in |= x > 0;
            out |= x < 0;
            }
        if (m_id == 61)
            {
            // the payments out at the finance rate now, the payments in at the reinvestment rate at the end
            double paid = 0, got = 0;
            for (int i = 0; i < v.length; i++)
                if (v[i] < 0)
                    paid += v[i] / Math.pow( 1 + rates[0], i );
                else got += v[i] * Math.pow( 1 + rates[1], v.length - 1 - i );
            if (!in || !out)
                stack[index].setError( (short) 2 );
            else setNumber( stack[index], Math.pow( -got / paid, 1.0 / (v.length - 1) ) - 1 );
            return;
            }
        // IRR: the rate at which the payments are worth nothing now, by Newton's method
        double x = nArgs > 1 && !stack[index + 1].isEmpty() ? rates[0] : 0.1;
        for (int i = 0; i < 100 && in && out; i++)
            {
            double npv = 0, slope = 0;
            for (int k = 0; k < v.length; k++)
                {
                npv += v[k] / Math.pow( 1 + x, k );
                slope -= k * v[k] / Math.pow( 1 + x, k + 1 );
                }
            double next = x - npv / slope;
            if (Math.abs( next - x ) < 1e-12)
                {
                setNumber( stack[index], next );
                return;
                }
            x = next;
            }
        stack[index].setError( (short) 6 );
        }
}
