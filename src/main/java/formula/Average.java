package formula;

// *************************************************************************
/**
 * A calculator class to calculate an average.
 *
 */

class Average extends Aggregator
    {
    int count;
    double sum;

    /** Initialize a new averaging calculation. */
    @Override
	void init( ) { count = 0; sum = 0.0; }

    /** Collect a new value in the average. */
    @Override
	void enumerate( double value )
        { sum += value; count++; }

    /** Return the final average ... */
    @Override
	void finish( ResultValue xb )
        {
        // No values give error 2 instead of a division by zero.
        if (count != 0)
            xb.setValue( sum / count );
        else
            xb.setError( (short) 2 );
        }
    }
