/*
 * Computes the geometric mean of the numbers streamed to enumerate. init resets the running
 * product, each positive number multiplies it, and finish takes the count-th root. Any
 * non-positive input latches error 6 and stops accumulation.
 */
package formula;

class GeoMeanFunction extends Aggregator {

	double product;
	int count;
	short error;

	public GeoMeanFunction() { }
	
	public void evaluate(FormulaEvaluator calcContext, ResultValue[] params, int startParam, int paramsLength) {
	    calcContext.enumerateNumbers(this, paramsLength, startParam);
	}
	
	void init() {
		product = 1;
		count = 0;
		error = 0;
	}
	
	void enumerate(double number) {
		if (error == 0) {
			if (number <= 0)
				error = 6;
			else
				product *= number;
			count++;
		}
	}
	
	void finish(ResultValue result) {
		if (count > 0 && error == 0)
			result.setValue(Math.pow(product, 1.0 / count));
		else if (error == 0)
			result.setError((short) 6);
		else
			result.setError(error);
	}
	
}
