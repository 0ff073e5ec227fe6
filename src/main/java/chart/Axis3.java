/*
 * An abstract chart axis that owns its scale, labels, title, major and minor ticks, major and
 * minor gridlines and a growable list of axis lines. Every change is reported to the chart as a
 * bit mask through notifyChanged. The owning plot group is the route to the chart model, so it
 * must be set before anything that calls getModel, getChart or doStockOptions. Scale type codes 0
 * to 3 choose the scale class in updateScaleType and are tested by the isXxxScale methods. Copies
 * are built in two steps: the copy constructor first, then sharedCopy, which fills in every part.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.LocalizedException;
import app.binary.ObjectArray;
import app.binary.SortedArray;

public abstract class Axis3 extends LineFormatItem implements Axis2
{
	/**
	 * Public parts of the axis; sharedCopy replaces each one with a clone, and the typed getters
	 * below return them under their interface types.
	 */
	public AxisTitle m_title;
	public LabelBase m_labels;
	public AbstractScale m_scale;
	public AxisTick m_majorTick;
	public AxisTick m_minorTick;
	public ScaleHolder m_majorGrid;
	public ScaleHolder m_minorGrid;
	
	public abstract void createDefaultScale();

	/**
	 * Axis lines, one ChartSeries each; setAxisLineCount grows the list on demand and resetLine
	 * empties it.
	 */
	private ObjectArray axisLines;
	
	/**
	 * Plot group this axis belongs to; getModel, getChart and the data source are all reached
	 * through it.
	 */
	PlotGroupContainer owner;
	boolean visible;
	
	/**
	 * Cached Class object for chart.ChartSeries, looked up through classForName the first time an
	 * axis is constructed.
	 */
	static Class axisLineImplClass;

	Axis3( PlotGroupContainer plotGroup )
	{
		// owner is assigned first because getChart, called two lines later, reads it through
		// getModel.
		owner = plotGroup;
		createDefaultScale();

		m_labels = new ChildLabel( getChart() );
		m_title = new AxisTitle( this );
		m_majorTick = new AxisTick( this );
		m_minorTick = new AxisTick( this );
		m_majorGrid = new ScaleHolder( this );
		m_minorGrid = new ScaleHolder( this );
		axisLines = new ObjectArray( axisLineImplClass == null ? ( axisLineImplClass = classForName( "chart.ChartSeries" ) ) : axisLineImplClass );
	}
	
	/**
	 * Builds only the inherited state; the axis parts stay unset until sharedCopy runs with the
	 * same CopyInfo.
	 */
	protected Axis3( Axis3 axis, CopyInfo info )
	{
		super( axis, info );
	}
	
	public void sharedCopy( CopySource src, CopyInfo info )
	{
        Axis3 axis;
        
        axis = (Axis3)src;
    	axisLines = (ObjectArray)CopyUtil.clone( axis.axisLines, info );
        m_majorTick = (AxisTick)CopyUtil.clone( axis.m_majorTick, info );
        m_minorTick = (AxisTick)CopyUtil.clone( axis.m_minorTick, info );
        m_majorGrid = (ScaleHolder)CopyUtil.clone( axis.m_majorGrid, info );
        m_minorGrid = (ScaleHolder)CopyUtil.clone( axis.m_minorGrid, info );
        m_title = (AxisTitle)CopyUtil.clone( axis.m_title, info );
        m_labels = (ChildLabel)CopyUtil.clone( axis.m_labels, info );
        m_scale = (AbstractScale)CopyUtil.clone( axis.m_scale, info );
        visible = axis.visible;
        // The base state is copied only after all the parts have been cloned.
        super.sharedCopy( src, info );
        // The owner is not cloned; it is mapped through info with getDstCopy, so the copy refers
        // to the owner's counterpart in the same copy operation.
        owner = (PlotGroupContainer)CopyUtil.getDstCopy( axis.owner, info );
	}
	
    /**
     * Return true if it has to be displayed as 3D
     * @return boolean
     */
    public boolean do3Dimensional()
    {
        return getModel().do3Dimensional();
    }
    
    public boolean doStockOptions()
    {
		return owner.hasStockOptions();
	}

	/**
	 * 
	 * @param index
	 */
    public PlottablePoint getAxisLine( int index ) {
        int index2 = index;
        return getAxisLineImpl( index2 );
    }

	/**
	 * Returns the axis line at the index, creating lines up to it as needed.
	 * @param index
	 */
    public ChartSeries getAxisLineImpl( int index ) {
    	if(index>=getAxisLineCount())
    	{
    		setAxisLineCount( index+1 );
    	}
        return (ChartSeries)axisLines.getObject( index );
    }

	public int getAxisLineCount() {
		return axisLines.getSize();
	}
	/**
	 * Does nothing when the count is unchanged. Growing resizes the array and fills each new slot
	 * with a freshly reset line. Shrinking only resizes the array.
	 */
	public void setAxisLineCount( int count )
	{
		int oldCount = getAxisLineCount();
		if(oldCount!=count)
		{
			axisLines.setSize( count, true );
			for( int i = oldCount; i < count; i++ )
			{
				axisLines.setObject( i, createAxisLine() );
			}
		}
	}
	
	private ChartSeries createAxisLine()
	{
		// Each new line takes this axis as its parent and is given default line settings by
		// resetLine.
		ChartSeries newLine = new ChartSeries( this );
		newLine.resetLine();
		return newLine;
	}
	

	public Label getLabels() {
		return m_labels;
	}

    public int getLengthRatioForLayout() {
        return 1;
    }

	public StyledItem getMajorGrid() {
		return m_majorGrid;
	}

	public StyledItem getMinorGrid() {
		return m_minorGrid;
	}

	public TickFormat getMajorTick() {
		return m_majorTick;
	}

	public TickFormat getMinorTick() {
		return m_minorTick;
	}

	public Axis getScale() {
		return m_scale;
	}

    /**
     * m_scale must be non-null here; the constructor, resetLine and updateScaleType all set it.
     */
    public short getScaleType() {
        return m_scale.getType();
    }

	/**
	 * Each of these typed accessors casts m_scale and throws ClassCastException if the scale is of
	 * another kind, so check the matching isXxxScale method first.
	 */
	public CategoryAxisOptions getCategoryScaleImpl() {
		return (CategoryAxisOptions)m_scale;
	}

	public CategoryAxis getSeriesScaleImpl() {
		return (CategoryAxis)m_scale;
	}

	public DateAxis getTimeScaleImpl() {
		return (DateAxis)m_scale;
	}

	public ValueAxis getValueScaleImpl() {
		return (ValueAxis)m_scale;
	}

	public ChartTitle getTitle() {
		return m_title;
	}

	/**
	 * Returns true when the axis is visible and its line format is automatic.
	 */
	public boolean isDefaultLineFormat()
	{
		// True only when the axis is visible and its line format is automatic.
		return isVisible() && m_line.isAuto();
	}
	
	public boolean isShowAdjacentForLayout() {
		return true;
	}

	/**
	 * <code>true</code> if the scale type is category.
	 */
	public boolean isCategoryScale() {
		return ( getScaleType() == 0 );
	}
	/**
	 * <code>true</code> if the scale type is series.
	 */
	public boolean isSeriesScale() {
		return ( getScaleType() == 3 );
	}

	/**
	 * <code>true</code> if the scale type is time.
	 */
	public boolean isTimeScale() {
		return ( getScaleType() == 2 );
	}

	/**
	 * <code>true</code> if the scale type is value.
	 */
	public boolean isValueScale() {
		return ( getScaleType() == 1 );
	}

	public boolean isVisible() {
		return visible;
	}
	/**
	 * 
	 * @param value
	 */
	public void setVisible( boolean value ) {
		// Acts only on a real change. A line that has no style yet becomes automatic only when the
		// axis turns visible, and the axis is then invalidated with the resize bit set.
		if( visible != value ) {
			visible = value;
			if( visible && m_line.isNull() ) {
				// create a line in auto mode only if visible.
				m_line.setAuto();
			}
			invalidateAxis( true );
		}
	}
	
	public abstract int getIndex();
	
	public abstract boolean getDefaultScaleReverseOrder();
	
	public abstract short getType();

	/**
	 * Nothing happens when the type already matches. Otherwise a new scale of the requested kind
	 * replaces the old one, dropping its settings. An unknown code keeps the current scale, which
	 * still gets initDefaults.
	 */
	public void updateScaleType( short scaleType ) 
	{
		if( getScaleType() != scaleType ) 
		{
			switch( scaleType ) 
			{
				case 0:
					m_scale = new CategoryAxisOptions(this);
					break;
				case 1:
					m_scale = new ValueAxis(this);
					break;
				case 2:
					m_scale = new DateAxis(this);
					break;
				case 3:
					m_scale = new CategoryAxis(this);
					break;
				default:
					break;
			}
			m_scale.initDefaults();
		}
	}
	
	/**
	 * 
	 * @throws LocalizedException
	 */
	public int getLengthRatio() throws LocalizedException {
	    // These accessors and setters only forward to the inherited throwF1InvalidObjectType
	    // helpers, which are the source of the LocalizedException in their signatures.
	    return throwF1InvalidObjectTypeInt();
	}

	/**
	 * 
	 * @throws LocalizedException
	 */
	public boolean isShowAdjacent() throws LocalizedException {
		return throwF1InvalidObjectTypeBool();
	}

	/**
	 * 
	 * @param value
	 * @throws LocalizedException
	 */
	public void setLengthRatio( int value ) throws LocalizedException {
		throwF1InvalidObjectType();
	}

	/**
	 * 
	 * @param nValue
	 * @throws LocalizedException
	 */
	public void setScaleType( short nValue ) throws LocalizedException {
		throwF1InvalidObjectType();
	}

	/**
	 * 
	 * @param value
	 * @throws LocalizedException
	 */
	public void setShowAdjacent( boolean value ) throws LocalizedException {
		throwF1InvalidObjectType();
	}
	
	public abstract boolean isVertical();
	

	void addAxisLines( Legend legend )
	{
		// The loop stays below the current count, so getAxisLineImpl never grows the list here.
		// Renderers are added in index order.
		int count = getAxisLineCount();
		for(int i=0;i<count;i++)
		{
			ChartSeries line = getAxisLineImpl( i );
			legend.addItem( line.renderer );
		}				
	}

	/**
	 * Applies the selected text attributes.
	 * @param text
	 */
	void applyTextFormat( SortedArray text )
	{
		// Label fonts go into the sorted array before the title fonts.
		m_labels.addFontTo( text );
		m_title.addFontTo( text );
	}
	
	void resetText()
    {
        m_labels.adjustFontSize();
        m_title.adjustFontSize();
    }
	
	public abstract double getValueMax( boolean p0 );
	
	public abstract double getValueMin( boolean p0 );
	
	final ChartImpl getChart()
	{
		// Reached through the chain owner, then getChartImpl, then options.
		return getModel().options;
	}
	
	final ChartDataSource getAxisDataSource()
	{
		return getChart().getDataSource();
	}
	final ChartImpl2 getModel()
	{
		return owner.getChartImpl();
	}
    
	/**
	 * Resets all objects to their default values.
	 */
    void resetLine() {
        // Restores every part to its defaults and empties the axis lines. The default scale is
        // created again and initialized last, after all the other parts.
        visible = true;
        m_line.resetStyle( false );
        m_labels.init( true, true );
        m_labels.m_textStyle.setOrientationAuto( true );
        m_majorGrid.resetLine();
        m_minorGrid.resetLine();
        m_majorTick.resetTick();
        m_minorTick.resetTick();
        axisLines.setSize( 0, true );
        m_title.init( true, true );
        // Default setting depends on the plot type of this axis.
        createDefaultScale();
        m_scale.initDefaults();
    }
	
	/**
	 * The plot went to or from 3-D, so the axis is laid out again.
	 */
	void setVisibility( boolean threeD )
	{
		// The threeD argument is not read; a full invalidation with the resize bit set always
		// happens.
		invalidateAxis( true );
	}

	void onChanged()
    {
        invalidateAxis( false );
    }
	
	void invalidateAxis( boolean resize )
	{
		// Mask 3, with 0x800 added when resize is true, giving 0x803.
		notifyChanged( 3, resize );
	}

	void invalidateFormat(boolean layout)
	{
		// Mask 1536 (0x600); with layout true it becomes 0xE00.
		notifyChanged( 1536, layout );
	}

	/**
	 * The resize flag ORs 0x800 into whatever mask the caller passes, then the chart fires a
	 * single axis-changed event.
	 */
	void notifyChanged( int nMask, boolean resize )
	{
		if(resize)
		{
			nMask = nMask|0x800;
		}
		getChart().fireAxisChanged( nMask );
	}

	void flushText()
    {
        m_labels.initFont();
        m_title.initFont();
    }
	void rebuildText()
	{
		m_labels.markFontUsed();
		m_title.markFontUsed();
	}
	void writeTo( SeriesFormat2 fmt )
	{
		// Label attributes are written first, fill attributes are marked unused, and the number
		// format is sampled from the scale's last value and its format for value 0. The base class
		// writes its part last.
		m_labels.applyAll( fmt );
		fmt.fillFormat.setAllUsed( false );
		fmt.setValueFormatSampleValue( m_scale.getLastValue() );
		fmt.applyNumberFormat( m_scale.getFormatForValue( 0 ) );
		super.writeTo( fmt );
	}
	void readFrom( SeriesFormat2 fmt )
	{
		m_labels.writeTo( fmt );
		super.readFrom( fmt );
	}
	
	/**
	 * Only acts for OOXML. Value scales use one reset test and all other scale types use the
	 * category test, but both reset the major tick's label position the same way.
	 */
	void updateMajorTicks( boolean isOOXML )
    {
        if(isOOXML)
        {
            if( isValueScale() )
            {
                if(m_majorTick.needsLabelPositionReset())
                {
                    m_majorTick.resetLabelPosition();
                }
            }
            else
            {
                if(m_majorTick.needsCategoryLabelPositionReset())
                {
                    m_majorTick.resetLabelPosition();
                }
            }
        }
    }
	
	void updateTicksForType( short axisType, short categoryAxisType, boolean isOOXML )
	{
		// Only category axis codes 11 and 12 act here: the major tick label position and the
		// styles of both ticks are reset wherever each reports that it needs it.
		switch( categoryAxisType )
		{
			case 11:
			case 12:
			{
				if( m_majorTick.needsLabelPositionReset() )
				{
					m_majorTick.resetLabelPosition();
				}
				
				if( m_majorTick.needsStyleReset() )
				{
					m_majorTick.resetStyle();
				}
				if( m_minorTick.needsStyleReset() )
				{
					m_minorTick.resetStyle();
				}
				break;
			}
		}
	}
	
	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError that keeps it as the
	 * cause, so the cached-class expressions can run inside constructors that declare no
	 * exceptions.
	 */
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
