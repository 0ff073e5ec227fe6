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
		// A computed deviation needs at least two values; with isSample the given stdDev is used,
		// and one value suffices.
		if (!vr.isError() && count > 0 && (isSample || count > 1)) {
			double mean = sum / count;
			if (!isSample)
				stdDev = Math.sqrt((count * sumSquares - sum * sum) / ((double) count * (count - 1)));
			vr.setValue(1 - Distributions.normsdist((mean - hypothesizedMean) / (stdDev / Math.sqrt(count))));
		} else if (!vr.isError())
			vr.setError((short) 2);
	}
}
