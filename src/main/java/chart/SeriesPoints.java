package chart;

import app.binary.LocalizedException;
import app.binary.ObjectArray;
import app.binary.SparseArray;
import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Region;
import app.paint.Polygon;

/**
	SeriesPoints maintains a collection of the data points in a series that
	can be used for layout and painting.
	<p>
	A SeriesPoints knows its parent series and maintains an array
	of data point info objects.  This provides a uniform interface to the
	data points within a series.  
	<p>
	It is also responsible for 
	maintaining the <code>DataPointLabel</code>
	information which is displayed next to points.
	*/
public class SeriesPoints implements ChartSelection
	{
	//	Series which these points are for.
	public Series m_series;
	
	public ChartContext2 m_painter;		//	for colors, fonts, drawing, ...
	
		/**
		Each DataPoint in the Series is represented
		by an DataPointSelection object.
		*/
	private ObjectArray append;
	
//	Creation	
	public SeriesPoints( ChartContext2 painter )
		{
		m_painter = painter;
		// The array only holds DataPointSelection objects. init grows it and fills each new slot
		// through createDataPointInfo, so subclasses can override that method to supply their own
		// type.
		append = new ObjectArray( DataPointSelection.class );
		}

	/**
	 * This leaves m_painter null. Anything that goes through the painter (init, getPlot,
	 * getPlotInfo, getChart) needs it set first.
	 */
	SeriesPoints()
		{
		this( null );
		}
	
		/** Set the series which this handles points for. */
	void setSeries( Series ef )
		{
		m_series = ef;
		}
					
//	Layout				

	/**
		Add coordinates for all the PointDataLabels for this chart to 
		the rect in PlotInfo.
		*/
	public void add2PlotPaintRect( Bounds m_rc )
		{
		// Visits every slot from last to first. Each slot is expected to hold a DataPointSelection
		// that has a label.
		for(		int i = getSize();
				--i >= 0; )
			{
			getPointLabelInfo( i ).add2PlotPaintRect( m_rc );
			}
		}
		
	/**
		Verifies that this is proper array of points for the series.    Always returns true, but is
		present so subclasses can override.
		*/
	public boolean checkType( Series ef )
		{
		return true;
		}
		
		public void compareDataLabelGUISelection( SelectionState af, PointDataLabel yi )
		{
		boolean b_useThis = false;
		//	When the Series is selected in fixed mode, use
		//	the tag of the series as the selected item, not one of 
		//	the DataPoints.
		Object ob_selected = af.getSelectedItem();

		// The label selection is kept in fixed mode, or when the series' own data label is
		// selected. Otherwise it is kept only if the selected item is one of the points' data
		// labels. With no points, the click falls through to the plot area.
		if( 	(!af.isFixedMode()) &&
		   	(ob_selected != m_series.getDataLabel()) )
			{
			//	Not the DataLabel for the Series - check
			//	to see if it is for one of the points of this group.
			for(		int i = 0;
					i < getSize() && !b_useThis; 
					i++ )
					{
					b_useThis =
						(ob_selected == getDataPoint( i ).getDataLabel());
					}
			}
		else
			b_useThis = true;
					
		if( b_useThis )
			{
			//	Keep the same selection.
			af.setNewSelectable( yi );
			}
		else
			{
			//	Selected something this group has no part in - treat as
			//	a hit on the underlying plot area.
			getPlotInfo().selectPlotArea( af, this );
			}
		}
		
		public void compareGUISelection( SelectionState af, DataPointSelection fz )
			{
			boolean b_useThis = false;
			// A null fz leaves b_useThis false, so this whole group becomes the selection and no
			// point is kept.
			if( fz != null )
			{
			//	When the Series is selected in fixed mode or the selection is for
			//	this series use the series, not any DataPoint.
			Object ob_selected = af.getSelectedItem();
						
			if( 	(af.isFixedMode()) ||
			   	(ob_selected == m_series) )
				{
				b_useThis = true;
				}
			else
				{
				// Not the Series - check
				//	to see if it is one of the points of this group.
				for(		int i = 0;
						i < getSize() && !b_useThis; 
						i++ )
						{
						b_useThis =
							(ob_selected == getDataPoint( i ));
						}
				}
			}
							
		if( b_useThis )
			{
			//	Keep the same point selected.
			af.setNewSelectable( fz );
			}
		else
			{
			//	Otherwise this group becomes the selection.
			af.setNewSelectable( this );
			}
		}
	
	public DataPointSelection createDataPointInfo()
		{
		return new DataPointSelection( this );
		}
				
	public PointDataLabel createDataPointLabelInfo( DataPointSelection fz )
		{
		return new PointDataLabel( m_painter, fz );
		}
	
	/** Paints information into the plot that is independent of the points
	   in Series but is related to how they appear.  The default 
	   implementation does nothing.
	   */
	public void	draw( DrawContext k_ )
		{
		}
		
	public Chart getChart()
		{
		return m_painter.getChart();
		}
		
	/** Get the data point held at the given index of this array of points.
		*/
	public DataPoint getDataPoint( int i_index )
		{
		return getPointInfo( i_index ).m_dataPoint;
		}
		
	public DataPoint getDataPointFromModel( int i_index )
		{
		return m_series.getDataPoint( i_index );
		}
		
	/** Get a value that can be used to index into PlotInfo.
		*/
	public int getLayoutIndex()
		{
		return getPlotInfo().getLayoutIndex( this );
		}
		
	//	Returns the pie delegate; there is none by default.
	public SeriesInfo getPieDelegate()
		{
		return null;
		}
		
	public ChartImpl2	getPlot()
		{
		return m_painter.getPlot();
		}	
	
	public ChartGroup getPlotGroup()
		{
		return m_series.getPlotGroup();
		}
					
	public PainterData getPlotInfo()
		{
		return m_painter.getPlotInfo();
		}
		
	public PlotValues getPlotValues()
		{
		return m_series.getPlotValues();
		}
		
	public PlotValues getPlotValues( boolean b_longDimension  )
		{
		return m_series.getPlotValues( b_longDimension );
		}	
		
	/** Get the number of point during the layout phase for this renderer.
		*/
	public int getSize()
		{
		// This counts the slots set up by the last init, not the series' own point count.
		return append.getSize();
		}
	
	/** Same as getSize().
		*/
	public int getPointCount() { return getSize(); }
	
	/**
		Returns an array holding infomation about the points that 
		compose the actual (painted) representation of this ChartRenderer.
		*/
	public ObjectArray	getPointInfoArray()
		{
		// Returns the internal array itself. Resizing or filling it changes this object's points.
		return append;
		}
		
	/** Get a DataPointInfo in this array of points.
		*/
	public DataPointSelection getPointInfo( int i_index )
		{
		return (DataPointSelection)append.getObject( i_index );
		}
		
	/** Find the DataPointLabel for i_index point, or null if there is no point info.
		*/
	public PointDataLabel getPointLabelInfo( int i_index )
		{
		DataPointSelection fz = getPointInfo( i_index );
		// Null only when the slot holds no DataPointSelection.
		PointDataLabel yi = fz != null? fz.dataLabel : null;
		return yi;
		}
			
	/** Return the standard start angle for layout of labels.  Might be
		overriden to deal with multiple series in a single group.
		*/
	public int getStartAngleForLayout()
		{
		// For example, a group start angle of 90 gives 0.
		return getPlotGroup().getStartAngle() - 90;
		}
		
	/**
		Initialize for the defaults series.
		Called as part of the layout process.
		*/
	public void init( Series ef )
		{
		init( ef, true );
		}
		
	/**
		Initialize for the series, passing the flag on when collecting
		the plottable points.
		*/
	public void init( Series ef, boolean z_includeXYZ  )
		{
		m_series = ef;
		
		SparseArray sp_model = m_series.getPlottableDataPoints( z_includeXYZ  );
		//	Ensure it is the right length.
		int i_oldSize = getSize();
		int i_newSize = sp_model.getSize();
		// Existing DataPointSelection objects are kept and reused. Only slots from i_oldSize
		// upward get new ones. For example, growing from 3 to 5 creates slots 3 and 4. Shrinking
		// creates nothing.
		if( i_oldSize != i_newSize )
			{
			append.setSize( i_newSize, true );
			for(	int i = i_oldSize;
					i < i_newSize; 
					i++ )	
				append.setObject( i, createDataPointInfo() );	
			}
		
		//	Initialize each of the items.
		boolean b_plottingLineSegmentConnectors = getPlot().doDataLabelLines();
		// Every slot, reused ones included, is pointed at its current data point, so no slot keeps
		// a point from an earlier layout.
		for( int i = 0; i < i_newSize; i++ )
			{
			getPointInfo( i ).setDataPoint( (DataPoint)sp_model.getObject( i ), b_plottingLineSegmentConnectors );
			}
		}
		
	public boolean isFirstLayoutIndex()
		{
		return getLayoutIndex() == 0;	
		}
		
	public boolean isLastLayoutIndex()
		{
		// For example, a PlotInfo size of 4 makes index 3 the last.
		return getLayoutIndex() == getPlotInfo().getSize() - 1;	
		}
		
	/** By default return true.
		*/
	public boolean isPaintable()
		{
		return true;
		}
	
		/**	
		True when the number of points held here differs from the
		number of data points in the series.
		*/
	
	public boolean isMissingDataPoints()
		{
		// After init this is true when the plottable points returned for the series differ in
		// number from its full point count.
		return getSize() != m_series.getDataPointCount();
		}
	
	/**
		Compute location information for the points.  The default
		implementation does nothing.
		*/		
	public void	layout( DrawContext p )
		{
		}
		
	/** Force PointDataLabels to be relayed out.  The default
		implementation does nothing.
		*/
	public void	relayoutLabels()
		{
		}
		
	/** 
		Select a data point label if the point is in its location.
		Does nothing by default.
		*/
	void selectLabels( SelectionState af ) {}

	/**
		Allows data label within points to respond to GUI.
		*/
	void checkLabelHit( SelectionState af )
		{
		for(		int i = 0;
				i < getSize();
				i++ )
				{
				PointDataLabel yi_label = getPointLabelInfo( i );
				
				// Only labels that are both visible and under the hit point are passed on, in
				// index order.
				if(	yi_label.isVisible()
						&&
						yi_label.contains(af.m_x, af.m_y) 
						)
					{
					//	See if it should keep this selection.
					compareDataLabelGUISelection( af, yi_label );
					}
				}	
		}

//	Selection		
	/**
		Does nothing by default.
		*/
	void onSelection( SelectionState af )
		{}

//	Painting
	/**
		Paint the points.  Does nothing by default.
		*/
	void paintPoints( DrawContext p ){}

	/** 
		Paint the points or check their selection.  Does nothing by default.
		*/
	void paintPointsSelection( DrawContext p, SelectionState af )
		{
		}
		
	Bounds getPlotRect()
		{
		return getPlotInfo().getPlotRect( m_series );
		}
		
	int countVisibleLabels()
		{
		int i_count = 0;
		for(		int i = getSize();
				--i >= 0; )
			if( getPointLabelInfo( i ).isVisible() )
				i_count++;
				
		return i_count;
		}
		
	/**
		Make sure an array of Polygons has the correct number of 
		items.
		*/
	void ensureLabelInfoSize( SparseArray sp, int i_size )
		{
		int i_oldSize = sp.getSize(); 
		// Slots that already exist keep their Polygon. Only added slots get a new one, and
		// shrinking drops the tail.
		if( i_oldSize != i_size )
			{
			sp.setSize( i_size, true );
			//	Inialize the new items.
			for(		int i = i_oldSize;
					i < i_size; 
					i++ )	
				{
				sp.setObject( i, new Polygon() );
				}
			}
		}
		
	/**
		Sets the clipping rectangle to paint only on
		the plot area.
		*/
	void applyClip( DrawContext p ) 
		{
		// A null context is skipped here and in restoreClip. Each applyClip must be paired with
		// restoreClip so saved clips stay balanced.
		if( p != null ) 
			{
			p.saveClip();
			p.clip( getPlotRect() );
			}
		}
	
	/** 
		Restores the clipping rectangle.
		*/
	void restoreClip( DrawContext p )
		{
		if( p != null )
			{
			p.restoreClip();
			}
		}
		
	void setFillForPoint( DrawContext p, DataPoint bz_item )
		{
		p.setFill( bz_item.getBackDrop().getFill().getBrush( bz_item.getAutoPaletteIndex() ) );	
		// The inversion acts on the brush just set, so it must come after setFill.
		if( bz_item.doInvertNegative() )
			p.getCurrentBrush().invert();
		}
		
	void setFillForSeries( DrawContext p, Series ef )
		{
		p.setFill( ef.getBackDrop().getFill().getBrush( ef.getAutoPaletteIndex() ) );
		}
		
	void setLineForPoint( DrawContext p, DataPoint bz_item )
		{
		m_painter.selectPen( p, 
			bz_item.getBackDrop().getLineStyle(),
			bz_item.getAutoPaletteIndex(),
			bz_item.getAutoLineWidth() 
			);
		}

	/** Fill the collection's array with the visible labels.
		*/		
	void fillVisibleLabels( DataLabelCollection hf )
		{
		ObjectArray data = hf.getLabels();
		// The array is sized to the visible count before filling, so i_index ends exactly at that
		// size. Label visibility must not change between counting and filling.
		data.setSize( countVisibleLabels(), true );
		//  populate array with visible labels for globalPoints
		int i_index = 0;
		for(		int i = 0;
				i < getSize(); 
				i++ )	
			{
			PointDataLabel yi_label = getPointLabelInfo( i );
			if( yi_label.isVisible() )
				{
				data.setObject( i_index++, yi_label );
				}
			}
		}
		
	public Draggable createSelectionDraggable( Selection lb )
		{
		return null;
		}
		
	/** Create a draggable for the data point, if there is one.
	*/
	public Draggable createSelectionDraggable( Selection lb, DataPointSelection yi )
		{
		return null;
		}
		
	public void delete()
		{
		m_painter.getView().getViewSource().deleteSeries( m_series.getIndex() );
		}
		
	public void getSelectionRgn( Region nz )
		{
		}	
	/**
		Does nothing by default.
		*/
	public void getSelectionRgn4DataPoint( Region nz, int i_index )
		{
		}
	
	/** Get the parameters to use in API callback when this item is selected. */
	public void getAPISelectionParams( int[] i_params )
		{
		// Only element 0 is written, so the caller's array needs at least one element.
		i_params[0] = m_series.getIndex();
		}

		/**
		For selection of group
		<p>
		Inherited doc ok.
		*/
	public DataPointFormat getSelectedFormat() 
		 throws LocalizedException
		 {
		 return m_series.getFormat();
		 }
		
	/**
		For selection of group
		<p>
		Inherited doc ok.
		*/
	public Object getSelectedItem()
		{
		return m_series;
		}
	
	/**
		Return string from current locale.
		<p>
		Inherited doc ok.
		*/
	public String getSelectedTip()
		{
		// The shown number is one-based: series index 0 displays as " 1".
		String s_series = 
			m_painter.formatRscString( 1073741824, " " + (m_series.getIndex() + 1)	);
		return s_series;
		}
	
	public short getSelectedType()
		{
		return 9;
		}

	public boolean isDataPointSelectionDraggable()
		{
		return false;
		}
	
	public boolean isSelectionDraggable()
		{
		return false;
		}
		
	public boolean isSelectionPaintable()
		{
		return true;
		}

	/**
		Change the format of the series.  
		<p>
		Inherited doc ok.
		*/
	public void setSelectedFormat( DataPointFormat of )
		 throws LocalizedException
		{
		m_series.setFormat( of );
		}
				
	}
