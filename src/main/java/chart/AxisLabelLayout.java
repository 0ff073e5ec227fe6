package chart;

import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Point2;
import app.paint.TextStyle;

public class AxisLabelLayout extends SeriesRendererBase
	{
	public AxisLabelLayout( ChartComponent host )
		{
		super( host );
		}
		
	int adjustInsetsForVertical( int i_ydestRect )
		{
		//	Y "inset" for vertical labels is half the passed size
		//	plus a margin.
		i_ydestRect = i_ydestRect/2 + getPainter().m_iY72;
		return i_ydestRect;
		}
		
	void scaleForLayout( DrawContext p )
		{
		Axis df = getScale();
		ChartContext2 qb = getPainter();
		
		boolean b_vertical = host.m_bVerticalForTickLabels;
		boolean b_levels = host.usesLabelLevels();
			
		//	Decrease the number of ticks until the labels fit.
		int i_nTicks = 10;
		// Starts at 10 ticks. Each later try uses one less than the divisions the scale actually
		// produced, not one less than was asked for. The loop ends when there are 1 or fewer
		// divisions, or when the free space passes the test.
		while( true )
			{
			df.scaleLinear( i_nTicks );
			df.updateValues();
			
			//	Layout the labels with the current values.
			layoutLabelsDefault( p );				
			
			if(	(i_nTicks = df.getMajorDivisionsForLayout()) <= 1 )
				return;
			
			// Vertical labels - compare against height*50%
			// Horizontal labels - compare against width*50%, at least m_iX360
			int i_levelSizeTest;
			if( b_levels )
				{
				Point2 levelSize = host.getMainAxisLabelLevelInfo().levelSize;
				// For example, a level width of 300 tests against 150, or against m_iX360 if that
				// is larger. Without levels the test is 0, so any non-negative free space ends the
				// loop.
				i_levelSizeTest = b_vertical ?
					levelSize.y*50/100
					:
					Math.max( levelSize.x*50/100, qb.m_iX360 );
				}
			else
				i_levelSizeTest = 0;
				
			if( host.getMainAxisLabelLevelInfo().getFreeSpace() >= i_levelSizeTest )
				break;
			
			i_nTicks--;
			}
		}
			
		/**
			Sets the label flags, without word wrap.
			*/
	void initTextStyleInfo( TextRenderer vf )
		{
		TextStyle bs = vf.getFont();
									
		long l_flags = host.m_bVerticalForTickLabels?
			8192L
			:
			32768L;
			
		bs.setWordWrap( false );
				
		vf.setFlags( l_flags, false );
		}
	
	/**
		Does nothing.
		*/
	void sizeLabelMax( Bounds rc_maxFree, int i_any, int i_labelMax  )
		{
		}
			
	/**
		Return standard Axis description string.
		<p>
		Inherited doc ok.
		*/
	String getSelectedTip()
		{
		String s_property = getPainter().getRscString( 1073741845 );
		return s_property;
		}

	}
