/*
 * A selectable set of polylines kept in the segments array. One method both paints them and
 * hit-tests them, another fills them from the painter data's label polylines, and another builds
 * the selection region.
 */
package chart;

import app.paint.DrawContext;
import app.paint.Polyline;
import app.paint.Region;

public class PolylineSeries extends SegmentSelection
{
	static Class polylineClass;
	
	public PolylineSeries( ChartContext2 cursor, int initialSegmentCount, short nLineWidth, boolean fillSelectable, boolean lineSelectable )
	{
		// The segments array is typed with app.paint.Polyline, whose Class object is cached after
		// the first lookup.
		super( cursor, polylineClass == null ? ( polylineClass = classForName( "app.paint.Polyline" ) ) : polylineClass, initialSegmentCount, nLineWidth, fillSelectable, lineSelectable );
	}

	public Polyline getPolyline( int index )
	{
		return (Polyline)segments.getObject( index );
	}

    @Override
	void paintOrHitTest( DrawContext drawingContext, SelectionState selectionState )
	{
		// A null context means hit-testing. In API mode the selectable is registered without
		// checking position; otherwise the first polyline that contains the point wins and the
		// search stops.
		if( drawingContext == null )
		{
			if( selectionState.isAPIMode() )
			{
				addApiSelectable( selectionState );
				return;
			}
			if( !isItemVisible() ) return;
			int segmentCount = getSegmentCount();
			for( int i = 0; i < segmentCount; i++ )
			{
				if( getPolyline( i ).contains( selectionState.m_x, selectionState.m_y ) )
				{
					selectionState.setNewSelectable( getSelectable() );
					return;
				}
			}
		}
		else if( isItemVisible() )
		{
			// The pen is selected once, and then every polyline is drawn with it.
			selectPen( drawingContext );
			int segmentCount = getSegmentCount();
			for( int i = 0; i < segmentCount; i++ )
			{
				Polyline polyline = getPolyline( i );
				drawingContext.polyLine( polyline.xpoints, polyline.ypoints, polyline.npoints );
			}
		}
	}

	/**
	 * Sets the polyline count.  Newly added entries get an empty polyline.
	 * @param nCount
	 */
	void setSegmentCount( int nCount )
	{
		// Does nothing when the count is unchanged; new slots get empty polylines and shrinking
		// only resizes the array.
		int count = getSegmentCount();
		if(count!=nCount)
		{
			segments.setSize( nCount, true );
			for( int i = count; i < nCount; i++ )
			{
				segments.setObject( i, new Polyline() );
			}
		}
	}

	void collectLabelInfo( PainterData painterData )
	{
		int count = 0;
		count = painterData.getLabelLineCount();
		// The array is sized to the label line count first and then filled in series-then-point
		// order, skipping points with no polyline.
		segments.setSize( count, true );
		if( count > 0 )
		{
			int polyPoint = 0;
			int count2 = painterData.getSize();
			for( int s = 0; s < count2; s++ )
			{
				SeriesPoints seriesPoints = painterData.getSeriesPoints( s );
				int count3 = seriesPoints.getPointCount();
				for( int p = 0; p < count3; p++ )
				{
					Polyline polygon = seriesPoints.getPointLabelInfo( p ).getPolyline();
					if( polygon == null ) continue;
					segments.setObject( polyPoint++, polygon );
				}
			}
		}
	}

    @Override
	public void getSelectionRgn( Region region )
	{
		int count = getSegmentCount();
		// Walks from the last polyline back to the first, adding each one with the fill and line
		// selectability flags.
		while( count > 0 )
		{
			count--;
			SelectionState.addPolylineRegion( region, getPolyline( count ), fillSelectable, lineSelectable );
		}
	}
	
	static Class classForName( String name )
	{
		try
		{
			return Class.forName( name );
		}
		catch( ClassNotFoundException e )
		{
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}
}
