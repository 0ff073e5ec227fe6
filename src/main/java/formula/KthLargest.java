package formula;

import app.binary.CellMatrix;
import app.binary.CellValue;

// ****************************************************************************
/**
 * Collects the largest values to return the k-th largest one, or one value
 * per entry if the rank argument is an array of ranks.
 */
class KthLargest extends Aggregator
    {
    int count;
    int rank;
    int capacity;

    ResultValue result;
    ResultValue rankArg;

    CellValue[] topValues = null;

    @Override
	public void evaluate( FormulaEvaluator fi, ResultValue[] ia, int defaultRetVal )
        {
        // the second argument is the rank, either a number or an array of ranks...

        result = ia[defaultRetVal];
        rankArg = ia[defaultRetVal+1];

        boolean isArea = rankArg.isROArray() || rankArg.isRWArray();
        if (!isArea && !rankArg.checkInt(fi)) { fi.setArgError( 2 , defaultRetVal ); return; }

        rank = 0;
        CellMatrix area = null;

        if (isArea)
            {
            if (rankArg.isROArray())
                {
                // A read-only rank array is first copied into its own writable matrix, because the
                // rank entries are truncated below and later overwritten with results. A fresh
                // matrix is made when there is none or when it is the read-only one itself.
                if ((rankArg.m_roArray==rankArg.m_rwArray) || (rankArg.m_rwArray==null)) rankArg.m_rwArray = new CellMatrix();
                rankArg.m_rwArray.copy( rankArg.m_roArray );
                }

            area = rankArg.m_rwArray;

            for (int i=0; i < area.getRowCount(); i++) for (int j=0; j < area.getColCount(); j++)
                {
                CellValue value = area.getValue( i , j );
                if (!value.checkNumber( fi.m_sheet.getBook().getGroup() ))
                    { result.setError( (short) value.m_nNumber ); return; }
                // Ranks below 1 or beyond the int range give error 6. Accepted ranks are
                // truncated, so 2.7 asks for the 2nd largest.
                if ((value.m_nNumber < 1) || (value.m_nNumber > Integer.MAX_VALUE))
                    { result.setError( (short) 6 ); return; }
                value.m_nNumber = (int) value.m_nNumber;
                // Only the largest requested rank is kept, so a single collection pass serves
                // every entry of the array.
                if (value.m_nNumber > rank) rank = (int) value.m_nNumber;
                }
            }
        else if ((rank = (int) rankArg.m_nNumber) <= 0)
            { result.setError( (short) 6 ); return; }

        // A capacity of 0 means the result has no rw array yet, which is created on first growth.
        capacity = result.isRWArray() ? result.m_rwArray.getAllocedColLength( 0 ) : 0;

        fi.aggregate( this , 1 , defaultRetVal );

        if (result.isError()) return;
        // Fewer numbers than the requested rank give error 6.
        if (count < rank) { result.setError( (short) 6 ); return; }

        // Above rank 10 the values were collected unsorted. They are sorted here so that position
        // rank-1 holds the k-th largest.
        if (rank > 10) AddinFunction.sortValues( result.m_rwArray.getRow(0) , count , true );

        if (isArea)
            {
            for (int i=0; i < area.getRowCount(); i++) for (int j=0; j < area.getColCount(); j++)
                {
                CellValue value = area.getValue( i , j );
                value.setValue( result.m_rwArray.getValue( 0 , (int) value.m_nNumber-1 ).m_nNumber );
                }
            result.makeRWArray();
            result.m_rwArray.copy( area );
            }
        else result.setValue( result.m_rwArray.getValue(0,rank-1).m_nNumber );
        }

    @Override
	void init( ) { count = 0; }

    @Override
	void enumerate( double value )
        {
        // for small ranks, just bubble the rank highest numbers found so far
        // up to the front of the array; this needs n*rank steps, so for larger
        // ranks all values are collected and sorted at the end instead

        if (rank <= 10)
            {
            count++;

            if (count == 1)
                {
                result.makeRWArray( 1 , rank );
                topValues = result.m_rwArray.getRow( 0 );
                topValues[count-1].setValue( value );
                }
            else if ((count <= rank) || (value > topValues[rank-1].m_nNumber))
                {
                // The new value goes into slot min(count, rank)-1, which replaces the smallest
                // kept value once the row is full, and then bubbles up. For example, rank 3 and
                // count 5 writes slot 2 and then compares with slots 1 and 0.
                int track = (count > rank) ? rank : count;
                track -= 2;

                topValues[track+1].setValue( value );

                while ((track >= 0) && (value > topValues[track].m_nNumber))
                    {
                    CellValue swap = topValues[track];
                    topValues[track] = topValues[track+1]; topValues[track+1] = swap;
                    track--;
                    }
                }
            }

        else
            {
            // count the numbers...

            count++;

            if (count > capacity)
                {
                if (capacity == 0) result.makeRWArray();

                // grow the size by about 9/8, but by at most 1024 cells

                int newSize = (int) (9*((count+7)/8));
                if (newSize-count > 1024) newSize = count + 1024;
                result.m_rwArray.setSize( 1 , newSize );
                capacity = result.m_rwArray.getColCount();

                // in low memory situations, count might exceed capacity...

                if (count > capacity) { count--; return; }
                }

            if (count > 0)
                {
                result.m_rwArray.fastSetSize( 1 , count );
                result.m_rwArray.getValue(0,count-1).setValue( value );
                }
            }
        }

    @Override
	void finish( ResultValue value ) { }
    }
