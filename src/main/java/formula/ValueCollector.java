package formula;

import app.binary.CellMatrix;

// ****************************************************************************
/**
 * Collects all enumerated values into a one-row array that is stored in the
 * result value.
 */

class ValueCollector extends Aggregator
    {
    int count;
    int capacity;
    ResultValue result;
    CellMatrix values;

    public void evaluate( FormulaEvaluator fi , ResultValue array , int index , int options )
        {
        result = array;

        // Empty, text and logical results go through a number check before the array range check.
        if (result.isEmpty() || result.isText() || result.isLogical())
            result.checkNumber( fi );

        result.checkArrayRange();

        // we just need a rw area, of course ...

        values = result.m_rwArray;
        // Without an rw array one is created here, and finish turns the result into an rw array
        // unless an error occurred.
        if (values == null) values = result.makeRWArrayWithoutSetting();

        // then run through the area, starting with the allocated
        // capacity of the target area

        capacity = values.getAllocedColLength( 0 );
        fi.aggregate( this , options , index );
        }

    /**
     * result is assigned here and again inside the delegated overload.
     */
    public void evaluate( FormulaEvaluator fi , ResultValue[] ia , int defaultRetVal , int options )
        { evaluate( fi , (result=ia[defaultRetVal]) , defaultRetVal , options ); }

    @Override
	void init( ) { count = 0; }

    @Override
	void enumerate( double value )
        {
        // increase the number found so far and set the value; the area
        // grows by about 9/8 of the count, limited to 1024 elements per step:

        if (++count > capacity)
            {
            int newSize = (int) (9*((count+7)/8));
            if (newSize-count > 1024) newSize = count + 1024;
            values.setSize( 1 , count+newSize );
            capacity = values.getColCount();

            // in low memory situations, count might exceed capacity...
            // (The area is handled as a one-row area ...)

            if (count > capacity) { count--; return; }
            }

        // Sets the used length to count; the extra allocated columns stay available for later
        // values.
        values.fastSetSize( 1 , count );
        values.getValue(0,count-1).setValue( value );
        }

    @Override
	void finish( ResultValue xb )
        {
        // turn the result into a rw array unless an error occurred

        if (!result.isError()) result.makeRWArray();
        }
    }
