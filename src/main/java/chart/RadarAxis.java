/*
 * The axis of a radar chart, which draws no line, grid, ticks or title of its own: its coordinate
 * methods do nothing and its factory methods return null. It handles only the axis labels, placed
 * along the spokes of the owning RadarAxisGroup. It is visible only while the group has radar
 * enabled, and its labels only if the primary plot group asks for radar axis labels. initScale
 * prepares the scale and measures the labels, layoutLabels places each label past its spoke, and
 * getSelectionRgn gathers the label rectangles.
 */
package chart;

import app.paint.DrawContext;
import app.paint.Point2;
import app.paint.Region;
import app.paint.Segment;

class RadarAxis extends ChartComponent
{
    private RadarAxisGroup owner;

	RadarAxis( RadarAxisGroup o ) {
		super( o.chart );
		owner = o;
	}

	@Override
	public boolean checkType( short  type ) {
		// Only type code 0 is accepted.
		return type == 0;
	}

	@Override
	public SeriesRendererBase createDelegate() {
		return null;
	}

	@Override
	public Segment createSegment() {
		return null;
	}

	@Override
	public AxisTitleInfo createTitleInfo() {
		return null;
	}

	@Override
	public void getAxisLineCoordinates( Point2 begin, Point2 end, double angle, boolean addDisplacementShift ) {
	}		

	@Override
	public void getGridCoordinates( Point2 begin, Point2 end, int stepIdx
									, boolean wall, boolean minor ) {
	}

	@Override
	public void getLabelCoordinates( Point2 anchor, int stepIdx, int labelIdx ) {
	}
	
	@Override
	public void getTickCoordinates( Point2 begin, Point2 end
									, int stepIdx, int labelIdx, short  tickType
									, boolean addDisplacementShift) {
	}

	@Override
	public void getTitleCoordinates( DrawContext dc, Point2 anchor ) {
	}
	
	@Override
	public void initScale( DrawContext dc ) {
		prepareScale();
		// Fonts are chosen and labels measured only when both the axis and its labels are visible.
		if( m_bVisible && m_bLabelsVisible ) {
			m_painter.selectFontForLayout( dc, getLabels() );
			drawAxisLabels( dc );
		}
    }

	@Override
	public boolean isCrossBetweenForInit() {
		return false;
	}

	@Override
	public boolean isLabelsSwitchedForInit() {
		return false;
	}

	@Override
	public boolean isLabelsVisibleForInit() {
		boolean res = false;
		if( owner.isRadarEnabled() ) {
			ChartGroup plotGroup = owner.getChartModel().getPrimaryPlotGroup();
			// Without a primary plot group the labels stay hidden.
			if( plotGroup != null )
				res = plotGroup.isRadarAxisLabels();
		}
		return res;
	}

	@Override
	public boolean isReverseOrderForInit() {
		return false;
	}

	@Override
	public boolean isTickSwitchedForInit() {
		return false;
	}

	@Override
	public boolean isTitleViewable() {
		return false;
	}

	@Override
	public boolean isVerticalForInit() {
		return true;
	}
	
	@Override
	public boolean isVerticalForTickLabelsForInit() {
		return true;
	}

	@Override
	public boolean isVisibleForInit() {
		return owner.isRadarEnabled();
	}

	@Override
	public void layoutLabels( DrawContext dc, boolean bUseLogSizeOfSigmoidType ) {
		if( m_bVisible && m_bLabelsVisible ) {
			// get valid label info for this axis, obtain positioning data
			AxisLabelLevelInfo lli = getMainAxisLabelLevelInfo();
			int count = lli.getAxisLabelInfoCount();
			for( int i=0; i<count; ++i ) {
				// Label i is placed along spoke i of the owner, so the owner needs at least as
				// many spokes as there are labels.
				PointLayout2 line = owner.getAxis( i );
				Segment s = line.m_segment;
				int x0 = s.x1, y0 = s.y1, x1 = s.x2, y1 = s.y2, len = line.getLength2D(); 
				double angle = line.angle;
				// Offsets of m_iX72 and m_iY72 along the spoke angle push the label past the spoke
				// end; adding 0.5 before truncating rounds positive values, so 3.6 becomes 4.
				int xd = (int) (GeometryHelper.getAdjacent( m_painter.m_iX72, angle ) + 0.5)
					, yd = (int) (GeometryHelper.getOpposite( m_painter.m_iY72, angle ) + 0.5);
				
				// position axis label
				GeometryHelper.positionOutside( lli.getAxisLabelInfo( i )
												  , x0, y0, x1 + xd, y1 + yd, len, angle );
			}
		}
	}
	
	private void drawAxisLabels( DrawContext dc ) {
		Label lbl = getLabels();
		AxisLabelLevelInfo lli = getMainAxisLabelLevelInfo(); 
		int count = lli.getAxisLabelInfoCount();
		for( int i=0; i<count; ++i ) {
			AxisLabelInfo li = lli.getAxisLabelInfo( i );
			m_painter.layoutAxisLabel( dc, lbl, li, li.label, 30, 48
										, -1, true, true );
		}
	}
	
    public String getSelectedTip() { return( m_painter.getRscString( 1073741847 ) ); }
    public void getSelectionRgn( Region rgn ) {
    	AxisLabelLevelInfo lli = getMainAxisLabelLevelInfo(); 
    	int count = lli.getAxisLabelInfoCount();
    	// Walks the labels from last to first and adds each one's rectangle to the region.
    	while( count-- > 0 )
    		SelectionState.addRectRegion( rgn, lli.getAxisLabelInfo( count ) );
    }
}
