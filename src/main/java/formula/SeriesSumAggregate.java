/*
 * Sums each value divided by ratio^(k+1), where ratio is 1 + the rate. With rate 0.1 and values
 * 110 and 121, this gives 100 + 100 = 200.
 */
package formula;

final
class SeriesSumAggregate extends Aggregator
{
double ratio;
double term;
double result;
boolean emitResult = true;

double evaluateTerm(FormulaEvaluator ctx, ResultValue[] args, int firstArg, int lastArg, double ratio)
    {
    // emitResult is cleared so that finish leaves rv alone while the sum is returned directly.
    emitResult = false;
    this.ratio = ratio + 1f;
    ctx.runAggregate(this, lastArg, firstArg);
    double rv = result;
    emitResult = true;
    return rv;
    }

void init()
    {
    term = ratio;
    result = 0f;
    }

void enumerate(double value)
    {
    result += value / term;
    term *= ratio;
    }

void finish(ResultValue rv)
    {
    if (emitResult)
	rv.setValue(result);
    }
}
