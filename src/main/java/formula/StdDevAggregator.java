package formula;

import app.binary.CellValue;
import app.binary.LockGroup;

/**
 * Computes the standard deviation from a running sum and sum of squares in a single pass; by its
 * function number also the variance, of the population or of a sample, or the mean (AVERAGEA).
 */
class StdDevAggregator extends Accumulator {

    /** Evaluate Std.Dev. */
    @Override // Accumulator
    public void evaluate(FormulaEvaluator cx, ResultValue rvs[], int xit, int n) {
        cx.evaluateAggregate(this, n, xit, true);
    }

    /** Called once before evaluation begins. */
    void init() {
        _sum = 0;
        _sumx2 = 0;
        _n = 0;
        _errorCode = 0;
    }

    /** Enumerates one ResultValue from the Aggregator function. */
    void enumerate(FormulaEvaluator cx, ResultValue ref) {
        // Text and logical arguments are converted to numbers. A failed conversion records the
        // error and skips the value. Only the first error is kept.
        if (!ref.isNumber()) {
            if (ref.isText() || ref.isLogical()) {
                if (!ref.checkNumber(cx)) {
                    if (_errorCode == 0)
                        _errorCode = (short)ref.m_nNumber;
                    return;
                }
            }
            else if (ref.isError()) {
                if (_errorCode == 0)
                    _errorCode = (short)ref.m_nNumber;
                return;
            }
            else if (ref.isEmpty())
                ref.m_nNumber = 0;
            else
                return;
        }
        _sum += ref.m_nNumber;
        _sumx2 += ref.m_nNumber * ref.m_nNumber;
        _n++;
    }

    /** Enumerates one cell value from a range, checking type before numeric conversion. */
    void enumerate(LockGroup lk, CellValue pc) {
        if (pc.isNumber()) {
            _sum += pc.m_nNumber;
            _sumx2 += pc.m_nNumber * pc.m_nNumber;
            _n++;
        }
        else if (pc.isText()) {
            // Text cells in a range raise the count but add nothing to the sums, so they act as
            // zeros.
            _n++;
        }
        else if (pc.isLogical()) {
            if (pc.isTrue(lk, true)) {
                _sum += 1;
                _sumx2 += 1;
            }
            _n++; // false is counted in std dev
        }
        else if (pc.isError()) {
            if (_errorCode == 0)
                _errorCode = (short)pc.m_nNumber;
        }
    }

    /** Called once after evaluation to finish. */
    void finish(ResultValue ref) {
        // An error already placed in ref is left untouched.
        if (ref.isError())
            return;
        if (_errorCode != 0)
            ref.setError(_errorCode);
        else if (_n <= 0)
            ref.setError((short)2);
        else if (m_eFuncNum == 361)
            ref.setValue(_sum / _n);
        else {
            // Population variance is (n*sumx2 - sum*sum) / n^2. For values 2 and 4: (2*20 - 36) /
            // 4 = 1, so the result is 1. STDEVA and VARA take the sample's n - 1, and need two values.
            int sample = m_eFuncNum == 366 || m_eFuncNum == 367 ? 1 : 0;
            double d = (_n * _sumx2 - _sum * _sum) / ((double)_n * (double)(_n - sample));
            if (_n <= sample)
                ref.setError((short)2);
            else
                ref.setValue(m_eFuncNum == 365 || m_eFuncNum == 367 ? d : Math.sqrt(d));
        }
    }

    /** The running sum. */
    double _sum;

    /** The first error encountered. */
    short _errorCode;

    /** The running count. */
    int _n;

    /** The running sum of squares. */
    double _sumx2;
}
