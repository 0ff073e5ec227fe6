/*
 * Maps axis values to pixel positions for layouts of types 0 and 2, delegating division lengths
 * and points to the AxisDelegateImpl it creates. In cross-between mode values fall midway between
 * adjacent divisions; ticks always sit on division points.
 */
package chart;

class AxisPointMapper extends AxisLayout
{
	AxisPointMapper( AxisGroup axisGroup )
	{
		super( axisGroup );
	}

    @Override
	public boolean checkType( short type )
	{
		return type == 0 || type == 2;
    }
    
    @Override
	public SeriesRendererBase createDelegate()
	{
		return new AxisDelegateImpl( this );
	}

    @Override
	public boolean isCalculateAutoOrientation()
	{
		return !m_bVerticalForTickLabels;
	}

	int getLengthOfDivision( double value )
	{
		return getAxisDelegate().getDivisionLength( value, 1 );
	}

    @Override
	int getNumTrendLinePoints()
	{
		return getLengthOfDivision( 0 );
	}

	int getPointOfDivision( double value )
	{
		return getAxisDelegate().getDivisionPoint( value );
	}

	int getPointOfIntersection()
	{
		return getPointOfDivision( m_scale.getIntersectionForLayout() );
	}
	
    @Override
	int getPointOfValue( double value, boolean forLabel )
	{
		if( m_bCrossBetween )
		{
			return getMidPoint( value, 1 );
		}
		return getPointOfDivision( value );
	}

    @Override
	int getPointOfValueForLabel( int value, int numIntervals )
	{
		if( numIntervals == 1 )
		{
			return getPointOfValue( value, true );
		}
		return getMidPoint( value, numIntervals );
	}

    @Override
	int getPointOfValueForTick( int value, boolean minor )
	{
		return getPointOfDivision( value );
	}
	
    @Override
	int getPointOfValueForAxisLine( double value )
	{
		if( m_bCrossBetween )
		{
			int min = (int)value;
			// Only values exactly halfway are centred. For example, 2.5 gives the midpoint between
			// divisions 2 and 3, while 2.3 goes straight to its division point.
			if( (double)min+ 0.5 == value  )
			{
				return getMidPoint( min, 1 );
			}
		}
		return getPointOfDivision( value );
	}
	
	/**
	 * The cast relies on m_delegate having been made by createDelegate above.
	 */
	private AxisDelegateImpl getAxisDelegate()
	{
		return (AxisDelegateImpl)m_delegate;
	}
	
	private int getMidPoint( double value, int numIntervals )
	{
		// One pixel is added in the direction the tick labels run before halving. For example,
		// points 100 and 140 with one pixel of 1 give (100+140+1)/2 = 120 after integer division.
		int half = m_bVerticalForTickLabels ? m_painter.getOnePixelY() : m_painter.getOnePixelX();
		return ( getPointOfDivision( value ) + getPointOfDivision( value + numIntervals ) + half ) / 2;
	}
}
