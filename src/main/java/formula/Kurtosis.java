package formula;

// ****************************************************************************
/**
 * Calculates the sample excess kurtosis in two passes: the first pass
 * collects mean and standard deviation, the second one sums the fourth powers
 * of the standardized values.
 */

class Kurtosis extends Aggregator
    {
    int count;

    double sum;
    double sumSquares;
    double mean;
    double stdDev;
    double sumOfFourthPowers;
    boolean hasMean;

    @Override
	public void evaluate( FormulaEvaluator fi , ResultValue[] ia , int defaultRetVal , int options )
        {
        hasMean = false;

        fi.aggregate( this , options , defaultRetVal );
        // The second pass runs only if the first left no error. Because hasMean is then set, init
        // keeps the counts.
        if (!ia[defaultRetVal].isError()) fi.aggregate( this , options , defaultRetVal );
        }

    @Override
	void init( )
        {
        // the first pass needs to initialize the variables; on the second, do not re-initialize

        if (!hasMean)
            {
            count = 0;
            sum = 0;
            sumSquares = 0;
            sumOfFourthPowers = 0;
            }
        }

    @Override
	void enumerate( double value )
        {
        // With stdDev 0 the second pass only re-adds the sums, and finish then gives error 2.
        if (!hasMean || (stdDev == 0))
            {
            sum += value;
            sumSquares += value*value;

            count++;
            }

        else
            {
            double inCube = (value - mean)/stdDev;
            sumOfFourthPowers += inCube * inCube * inCube * inCube;
            }
        }

    @Override
	void finish( ResultValue xb )
        {
        // after the first pass, prepare the second one

        if (!hasMean && (count > 3))
            {
            mean = sum / count;
            // Sample standard deviation from the sums; for 1, 2, 3, 4 it is sqrt((4*30 - 100)/12),
            // about 1.291.
            stdDev = Math.sqrt((count*sumSquares - sum*sum) / ((double)count*(count-1)));
            hasMean = true;
            }

        else if ((count > 3) && (stdDev != 0))
            {
            double n1 = (count-1.0d), n2 = (count-2.0d), n3 = (count-3.0d);
            // Sample excess kurtosis. For 1, 2, 3, 4 the fourth powers sum to about 3.69, giving
            // 4*5*3.69/6 - 3*9/2 = -1.2.
            double m = (count*(count+1.0d)*sumOfFourthPowers)/(n1*n2*n3) -
                (3.0d*n1*n1)/(n2*n3);

            xb.setValue( m );
            }

        else xb.setError( (short) 2 );
        }
    }
