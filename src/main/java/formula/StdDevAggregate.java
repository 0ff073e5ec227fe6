/*
 * Computes variance as (n·Σx² − (Σx)²) / (n(n − adj)), taking the square root unless varianceOnly
 * is set. Values 1, 2, 3 give sample variance 6/6 = 1 and population variance 6/9.
 */
package formula;

final
class StdDevAggregate extends Aggregator
{
double sum, sumSquares;
boolean varianceOnly;
int count;
int sampleAdjust; // 0 is population and 1 is sample

StdDevAggregate(boolean sample, boolean variance)
    {
    sampleAdjust = sample ? 1 : 0;
    varianceOnly = variance;
    }
    
void init()
    {
    count = 0;
    sum = 0;
    sumSquares = 0;
    }

void enumerate(double value)
    {
    sum += value;
    sumSquares += value * value;
    count++;
    }

void finish(ResultValue rv)
    {
    // A sample needs at least two values and a population at least one; otherwise error code 2 is
    // set.
    if (count > sampleAdjust)
	{
	rv.setValue((count * sumSquares - sum * sum) / (count * (count - (double)sampleAdjust)));
	if (!varianceOnly)
	    rv.m_nNumber = Math.sqrt(rv.m_nNumber);
	}
    else rv.setError((short) 2);
    }
}
