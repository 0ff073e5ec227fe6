/*
 * Computes the regression standard error from the StatAggregator sums. It needs more than two
 * points and a nonzero x spread, or it sets error code 2.
 */
package formula;

class StdErrAggregate extends StatAggregator
{
void finish(ResultValue rv)
    {
    if (!rv.isError())
        if (count <= 2)
	    rv.setError((short) 2);
	else
	    {
	    double tmp = count*sumXY - sumX*sumY;
	    double numt = tmp * tmp;
	    double denom = (count*sumXX - sumX*sumX);
	    if (denom == 0)
		rv.setError((short) 2);
	    else
		{
	    tmp = (count*sumYY - sumY*sumY - (double)numt/denom) * (1.0/(double)(count*(count-2)));
	    rv.setValue(Math.sqrt(tmp));
		}
	    }
    }
}
