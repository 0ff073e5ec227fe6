/*
 * Computes ZTEST from the running count, sum and sum of squares gathered by enumerate. When sigma
 * is not given, the sample standard deviation is worked out from those sums in finish.
 */
package formula;

/**
 * Accumulator for the ZTEST function.
 */
class ZTestAccumulator extends Aggregator {
	int count;
	double sum;
	double sumSquares;
	Distributions normalDist;
	double hypothesizedMean;
	double stdDev;
	boolean isSample;

	/** ZTEST(array, x, sigma): the mean hypothesized, and the deviation when it is given. */
	public void evaluate(FormulaEvaluator fi, ResultValue[] args, int index, int nArgs) {
		double[] d = CoreFunction.numbers(fi, args, index, index + 1, nArgs - 1);
		if (d == null)
			return;
		hypothesizedMean = d[0];
		// Set when a third argument (sigma) is supplied; a sigma of zero or less gives error 6 and
		// no aggregation.
		isSample = nArgs > 2;
		stdDev = isSample ? d[1] : 0;
		if (isSample && stdDev <= 0)
			args[index].setError((short) 6);
		else
			fi.aggregate(this, 1, index);
	}

	void init() {
		count = 0;
		sum = 0;
		sumSquares = 0;
	}

	void enumerate(double val) {
		sum += val;
		sumSquares += val * val;
		++count;
	}

	void finish(ResultValue vr) {
		if (!vr.isError() && count > 0 && (isSample || count > 1)) {
			double mean = sum / count;
			if (!isSample)
				stdDev = Math.sqrt((count * sumSquares - sum * sum) / ((double) count * (count - 1)));
			if (stdDev > 0)
				vr.setValue(1 - Distributions.normsdist((mean - hypothesizedMean) / (stdDev / Math.sqrt(count))));
			else
				vr.setError((short) 2);
		} else if (!vr.isError())
			vr.setError((short) 2);
	}
}
