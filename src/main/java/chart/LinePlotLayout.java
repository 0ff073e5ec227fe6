/*
 * Lays out series of type 11 on a radar axis group. For each plot value, the X value picks one
 * radial axis and the Y value becomes a point on it. The marker is placed at that point, and the
 * label is positioned from the axis segment's start, the point and the axis angle.
 */
package chart;

import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Point2;

class LinePlotLayout extends PlotBase
{
	LinePlotLayout( ChartContext2 cursor )
	{
		super( cursor );
	}

	@Override
	public boolean checkType( Series seriesObj ) 
	{
		return seriesObj.getType() == 11;
	}
	
	@Override
	public void layout( DrawContext drawingContext ) 
	{
		// A single borrowed point is reused for every value and must be released after the loop.
		Point2 p = m_painter.getGlobalPoint();
		RadarAxisGroup radarGroup = getPointLayout();
		PlotValues pv = getPlotValues();
		int count = getSize();
		for( int i = 0; i < count; i++ )
		{
			PlotValue value = pv.getValue( i );
			PointLayout2 pointLayout = radarGroup.getAxis( (int)value.getXValue() );
			pointLayout.getValuePoint( p, value.getYValue(), false );
			int x = p.x;
			int y = p.y;
			layoutMarker( drawingContext, i, x, y );
			getPointLabelInfo( i ).layoutPositioned( drawingContext, pointLayout.m_segment.x1, pointLayout.m_segment.y1, x, y, pointLayout.angle );
		}
		m_painter.releaseGlobalPoint();
	}
	
	RadarAxisGroup getPointLayout()
	{
		return getLinePlotInfo().getAxisFor( m_series );
	}
	
	/**
	 * return the plot info this layout uses
	 */
	RadarPlot getLinePlotInfo()
	{
		return (RadarPlot)getPlotInfo();
	}

    @Override
	Bounds getLastPoint( boolean last )
    {
    	// With last set, returns null if the series' final data point is not plottable; otherwise
    	// returns the bounds of the last laid-out point.
    	if(last)
    	{
			int count = m_series.getDataPointCount();
			boolean plottable = m_series.getDataPoint( count - 1 ).isPlottable();
			if( !plottable ) return null;
		}
		return getPointBounds( getSize() - 1 );
	}
}
