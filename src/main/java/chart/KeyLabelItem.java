package chart;

import app.binary.FormattedNumberBuffer;
import app.binary.LocalizedException;
import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Region;
import app.paint.TextStyle;

/**
	A single legend key: a marker and its text.
	*/
class KeyLabelItem extends TitleBase implements ChartSelection
	{
			
	//	Owner
	private SeriesItem format;
	
//	bounds
	private Bounds	m_rcLegendMarker = new Bounds();
	private Bounds	m_rcLegendText = new Bounds();
	
	/**
	 * When true, contains(true) yields "..." instead of the entry's value. setFormatSource resets
	 * it to false.
	 */
	private boolean			checkAPISelection;

//	Creation		
	KeyLabelItem( ChartContext2 qb )
		{
		super( qb );
		}

	//	Move for offset to plot area
	public void translate( int i_x, int i_y )
		{
		// The marker and text rectangles move together with the item so they stay inside it.
		super.translate( i_x, i_y );
		
		m_rcLegendMarker.translate( i_x, i_y );
		m_rcLegendText.translate( i_x, i_y );
		}
				
//	Misc
	protected Label getLabel()
		{
		return format.getLabel();
		}	
	
	protected BackDrop getBackDrop()
		{
		return format.getLabel();
		}
		
	protected AutoBounds getModelLocation()
		{
		return null;
		}
	
	 /**
			Select the target if the point of the passed state
			is inside this item.
			*/
	 boolean selectIfContains( SelectionState af )
			{
			boolean b_selected;
			// The assignment in the condition is what gets returned: true only when the point hit
			// this key.
			if( b_selected =
				contains( af.m_x, af.m_y ) )
				{
				this.selectTarget( af );
				}
			return b_selected;
			}
			
	void selectTarget( SelectionState af )
		{
		
		TitleBase bb_selectTarget = this;
		// For a special selection, the legend replaces this key only in fixed mode while the owner
		// is inactive. For any other selection, the legend is always the target.
		if( af.isSpecialSelection() )
			{
			if( af.isFixedMode()
					&&
					(!m_painter.getOwner().isActive()) 
					)
				{
				bb_selectTarget = checkAPISelection();
				}
			}
		else
			bb_selectTarget = checkAPISelection();
				
		af.setNewSelectable( (ChartSelection)bb_selectTarget );
		}
		
	
	void paintSelection( DrawContext p, SelectionState af )
		{
		// A null context means a hit-test pass. Nothing is painted.
		if( p == null )
			{
			//	Check for selection.
			if( af.isAPIMode() )
				af.checkAPISelection( this );
			else
				selectIfContains( af );
			}
		else
			{
			Bounds m_rc =
				m_rcLegendMarker;
			if(	!format.isKeyLine() )
				{
				p.setPen(
					format.getLineStyle()
					);
				p.setFill(
					format.getFill().getBrush(
						format.getAutoPaletteIndex() ) );
						
				ChartContext2.paintRect( p, m_rc, true );
				}
			else
				{
				//	Draw a line key.
				int i_left = m_rc.x;
				int i_middle = p.getCenterX( 
					m_rc.x,
					m_rc.width,
					false
					);
				int i_centerY = p.getCenterY(
					m_rc.y,
					m_rc.height,
					false
					);
				int i_right = m_rc.right();
					
				//	Limit the weight to 45
				LineFormat3 ls = format.getLineStyle();
				// The weight is capped at 45 only while the pen is chosen, then put back, so the
				// shared line style keeps its value. For example, 60 paints at 45 and stays 60.
				int i_weight = 
					ls.getWeight();
				boolean z_reset =
					i_weight > 45;
				if( z_reset )
					ls.setWeight( 45 );
					
				m_painter.selectPen( p, 
					ls,
					format.getAutoPaletteIndex(),
					format.getAutoLineWidth() );
					
				if( z_reset )
					ls.setWeight( i_weight );	

				p.drawLine( 
					i_left, 
					i_centerY, 
					i_right, 
					i_centerY ); 	
					
				if( format.usesMarkers() )
					{
					// The marker is drawn as a square using the smaller side of the marker
					// rectangle.
					int i_markerSize = Math.min( m_rc.width, m_rc.height );
					int i_palette = format.getAutoMarkerIndex();	
					MarkerFormat2 mf = format.getMarker();						
					MarkerPainter gb = m_painter.getGlobalMarkerPainter();
					Bounds rc = m_painter.getGlobalRectangle();
					gb.size( p, mf, rc, i_palette, i_middle, i_centerY, i_markerSize );
					gb.draw( p, mf, rc, i_palette );
					// The global rectangle taken from the painter is released once the marker is
					// drawn.
					m_painter.releaseGlobalRectangle();
					}
				}
				
			//	Now draw the text.
			Label label =
				getLabel();
						
			m_painter.selectFontForPaint( p, label, fontSize );
			
			p.drawText(
				contains( true ),
				m_rcLegendText,
				format.getTextStyle()
				);
			}
		}	
	
		
//	Layout
	LegendEntryGroup getFormatInfo() { return checkAPISelection().getLegendInfo(); }
	
	Legend2 checkAPISelection()
		{
		return m_painter.getLegend();
		}
	
	void setFormatSource( SeriesItem gc_source )	
		{ 
		format = gc_source;
		this.checkAPISelection = false;
		}
		
	void setKeyBounds( int i_x, int i_y, int i_width, int i_height )
		{
		super.setBounds( i_x, i_y, i_width, i_height );
		
		// Positions from layoutLabel are relative to 0,0, and this adds the key origin. Calling it
		// again without a new layout shifts the rectangles a second time.
		m_rcLegendText.translate( i_x, i_y );
		m_rcLegendMarker.translate( i_x, i_y );
		}
	
	void setApiSelectionMode( boolean z_checkAPISelection )
		{ this.checkAPISelection = z_checkAPISelection; }
		
	/**
		Size is only the requested size.
		<p>
		Sets the marker rectangle based on the text ascent and the
		text rectangle from the available size.
		*/
	void layoutLabel( DrawContext p, 
		int i_width, int i_height,
		int i_fontSize, boolean z_actualSize
		)
		{
		Label label =
			getLabel();

		//	Select the passed font size for the marker
		int i_oldSize = fontSize;
		fontSize = i_fontSize;

		m_painter.selectFontForLayout( p, label, fontSize );
		int i_keyHeight = p.getTextHeight();
		
		//	Marker height is based on the text ascent.
		int i_height2 = p.getPercentOfTextAscent( 65, false );
		
		int i_keyWidth = z_actualSize ?
			m_painter.m_iX360
			:
			i_height2;
		
		// The end of the marker area. For example, with 150% of the ascent at 30, a key width of
		// 50 and a marker height of 13, the result is 30 + 37 = 67.
		int i_middle = p.getPercentOfTextAscent( 150, false ) + (i_keyWidth - i_height2);
		
		//	Centered both vertically and horizontally.
		m_rcLegendMarker.x = 
			p.getCenterX( 
				0,
				i_middle - i_keyWidth,
				false
				);
				
		m_rcLegendMarker.y = 
			p.getCenterY( 
				0,
				i_keyHeight - i_height2, 
				false )
			+ m_painter.m_iX36
			+ p.draw2DeviceY(1);
		m_rcLegendMarker.width = i_keyWidth;
		m_rcLegendMarker.height = i_height2;
		
		//	Restore the original font size.
		fontSize = i_oldSize;
		m_painter.selectFontForLayout( p, label, fontSize );				
		int i_fontHeight = p.getTextAscent();
			
		int i_textGap = m_painter.m_iX36;
		
		int i_xTextLimit = i_width - (i_middle + i_textGap);
		
		int i_yText = i_height;
		
		//	Scale the legend text
		FormattedNumberBuffer fd = contains( true );
		TextStyle bs_text = format.getTextStyle();
		
		m_rcLegendText.width = i_xTextLimit;
		m_rcLegendText.height = i_yText;
	
		// The rectangle starts at the limits. This call can change its size, which is why it is
		// checked against the limits afterward.
		p.drawText( fd, m_rcLegendText, 
			bs_text,
			32768L );
			
		//	Clip the text size if it still exceeds the limits.
		if( (m_rcLegendText.width > i_xTextLimit)
				|| (m_rcLegendText.height) > i_yText )
			{
			m_rcLegendText.width = Math.min( m_rcLegendText.width, i_xTextLimit ); 
			m_rcLegendText.height = Math.min( m_rcLegendText.height, i_yText );
			// Drawn again with the size clipped to the limits.
			p.drawText( fd, m_rcLegendText, 
				bs_text,
				67108864L );
			}
			
		m_rcLegendText.x = 
			i_middle + m_painter.m_iX36;
		m_rcLegendText.y = 
			m_rcLegendMarker.bottom()
			- i_fontHeight
			+ p.draw2DeviceY(1);
		
	//	Set the width for the whole thing...
		x = 0;
		y = 0;
		// The width covers the marker area, the text and one m_iX36 margin. The height covers the
		// text plus m_iX72.
		width =	
			i_middle + m_rcLegendText.width + m_painter.m_iX36;
			
		height = 
			m_rcLegendText.height + m_painter.m_iX72;
			
		//	Mirror the marker and text for key placement 3
		if( getFormatInfo().getKeyPlacement() == 3 )
			{
			// Mirrored as x' = width - right. For example, width 100 and a marker at x 10 with
			// width 20 gives x 70.
			m_rcLegendMarker.x = width - m_rcLegendMarker.right();
			m_rcLegendText.x = width - m_rcLegendText.right();
			}
		}

		
	private FormattedNumberBuffer contains( boolean modelMode )
		{
	  	FormattedNumberBuffer fd = m_painter.getGlobalBuffer();
		// "..." is used only when both modelMode and the API selection flag are set.
		if( modelMode && checkAPISelection )	
			fd.init( "..." );
		else			
			format.valueToBuffer( fd );
		return fd;
		}
	
//	Selection
	public Draggable createSelectionDraggable( Selection lb )
		{
		return null;
		}
		
	/**
		Delete the underlying entry.
		<p>
		Inherited doc ok.
		*/
	public void delete()
		{
		format.delete();
		}
		
	public void getAPISelectionParams( int[] i_params )
		{
		i_params[0] = format.getIndex();
		}

	public DataPointFormat getSelectedFormat() 
		{
		return format.getFormat();
		}
	
	public Object getSelectedItem()
		{
		return format; 
		}
		
	/**
		Return string from current locale.
		<p>
		Inherited doc ok.
		*/
	public String getSelectedTip()
		{
		String s_format = m_painter.getRscString( 1073741837 );
		return s_format;
		}

	public short getSelectedType() { return 22; }
	
	public void getSelectionRgn( Region nz )
		{
		// Unioned in as a rectangle.
		SelectionState.addRectRegion( nz, this );
		}

	/**
		Not Draggable.
		<p>
		Inherited doc ok.
		*/
	public boolean isSelectionDraggable()
		{
		return false;
		}
		
	public boolean isSelectionPaintable()
		{
		// Paintable only while the legend's area intersects this key.
		return checkAPISelection().intersects( this );
		}

	/**
		Change the formatting for the underlying Legend entries.
		<p>
		Inherited doc ok.
		*/
	public void setSelectedFormat( DataPointFormat of )
		 throws LocalizedException
		{
		 format.setFormat( of );
		}
	}
