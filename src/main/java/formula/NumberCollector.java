/*
 * Collects numeric argument values into a single-row CellMatrix owned by the first argument's
 * result, and keeps the first error code it meets. evaluate sets up the matrix, and then
 * runAggregate calls init, one of the two enumerate overloads per value, and finish. numbers()
 * wraps this to return a plain double[] or to forward the error.
 */
package formula;

import app.binary.CellMatrix;
import app.binary.CellValue;
import app.binary.LockGroup;

class NumberCollector extends Accumulator
{
int count, capacity;
ResultValue result;
CellMatrix matrix;
short errorCode;

public void evaluate(FormulaEvaluator ctx, ResultValue[] args, int firstArg, int lastArg)
    {
    result = args[firstArg];
    result.checkArrayRange();
    matrix = result.m_rwArray;
    if (matrix == null)
	matrix = result.makeRWArrayWithoutSetting();
    capacity = matrix.getAllocedColLength(0);
    ctx.runAggregate(this, lastArg, firstArg, true);
    }

void init()
    {
    count = 0;
    errorCode = 0;
    }

/**
 * For evaluated values, a non-number that is not an error records code 3 if no error has been seen
 * yet; the cell-value overload below ignores such cells.
 */
void enumerate(FormulaEvaluator ctx, ResultValue rv)
    {
    if (rv.isNumber())
	add(rv.m_nNumber);
    else if (rv.isError())
	{
        if (errorCode == 0)
            errorCode = (short) rv.m_nNumber;
	}
    else if (errorCode == 0)
        errorCode = (short) 3;
    }

void enumerate(LockGroup lg, CellValue cv)
    {
    if (cv.isNumber())
	add(cv.m_nNumber);
    else if (cv.isError() && errorCode == 0)
        errorCode = (short) cv.m_nNumber;
    }

void add(double value)
    {
    if (++count > capacity)
	{
	// Growth reserves about one ninth spare, capped at 1024. For example, count 17 gives 9*3 = 27,
	// and count 10000 gives 11250, which is capped to 11024.
	int newCapacity = 9*((count+7)/8);
	if (newCapacity - count > 1024)
	    newCapacity = count + 1024;
	matrix.setSize(1, newCapacity);
	}
    matrix.fastSetSize(1, count);
    matrix.getValue(0, count-1).setValue(value);
    }

/**
 * The numbers of nArgs arguments from firstArg, in their order; null when an argument holds an
 * error, which goes to args[result].
 */
static double[] numbers(FormulaEvaluator ctx, ResultValue[] args, int result, int firstArg, int nArgs)
    {
    NumberCollector collector = new NumberCollector();
    collector.evaluate(ctx, args, firstArg, nArgs);
    if (args[firstArg].isError())
	{
	args[result].copy(args[firstArg]);
	return null;
	}
    double[] numbers = new double[collector.count];
    for (int i = 0; i < numbers.length; i++)
	numbers[i] = collector.matrix.getValue(0, i).m_nNumber;
    return numbers;
    }

void finish(ResultValue rv)
    {
    // On success, the array is finalised on the collector's result rather than on rv.
    if (errorCode != 0)
        rv.setError(errorCode);
    else result.makeRWArray();
    }
}
