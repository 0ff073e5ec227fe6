/*
 * A ChartHost that owns its chart's data, a default palette, a default font and a "General" number
 * format, and that creates a DrawingGroup on first request. Host notifications do nothing, and the
 * host queries return fixed answers: not a chart sheet, not a drawing client, not a pivot graph,
 * resizable. The default objects are built while the lock group's lock is held. Both shared-copy
 * entry points throw UnsupportedOperationException, so this host cannot take part in a copy.
 */
package chart;

import app.binary.CalcContext;
import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.FormatFlag;
import app.binary.LockGroup;
import app.binary.SharedCopyable;
import app.binary.SparseArray;
import app.drawing.DrawingGroup;
import app.drawing.InsertDeleteEdit;
import app.drawing.ShapeImpl;
import app.drawing.Terminable;
import app.paint.Font;
import app.paint.Palette;

class ChartEnvironment2 extends SharedCopyable implements ChartHost
{
	private ChartImpl chart;
	private ChartData chartData;
	private Font defaultFont;
	private Palette palette;
	private FormatFlag defaultValueFormat;
	private DrawingGroup drawingGroup;
	private LockGroup lockGroup;
	
	static Class charBufferClass;
	
	ChartEnvironment2( ChartImpl chart, LockGroup lockGroup )
	{
		this.chart = chart;
		this.lockGroup = lockGroup;
		// The lock is held while all the default objects are created and is released once they
		// exist.
		lockGroup.getLock();
		
		chartData = new ChartData( this );
		palette = new Palette();
		palette.setDefaultRGBs();
		defaultFont = Font.getLocalSansSerif( lockGroup, 200, false, false );
		defaultValueFormat = ChartImpl.createNumberFormat( "General", lockGroup );
		
		lockGroup.releaseLock();
	}
	
	/**
	 * Copying is not supported for this host; both copy methods throw.
	 */
	public CopyableContainer sharedNewInstance( CopyInfo info )
	{
		throw new UnsupportedOperationException();
	}
	public void sharedCopy( CopySource src, CopyInfo info )
	{
		throw new UnsupportedOperationException();
	}
	
	//interface ChartHost
	public ChartImpl getChart()
	{
		return chart;
	}

	/**
	 * These notification hooks and setters deliberately ignore their input.
	 */
	public void modified()
	{
	}
	
	public boolean isPlotVisibleValuesOnly()
	{
		return false;
	}
	
	public void setPlotVisibleValuesOnly( boolean plotVisibleOnly )
	{
	}
	
	public Palette getPalette()
	{
		return palette;
	}
	
	public FormatFlag getDefaultValueFormat()
	{
		return defaultValueFormat;
	}
	
	/**
	 * Returns the shared default instance whenever the argument is that same object or equal to
	 * it, so equal formats collapse to one instance; any other format is returned unchanged.
	 */
	public FormatFlag makeValueFormat( FormatFlag valueFormat )
	{
		if( defaultValueFormat != valueFormat && !defaultValueFormat.equals( valueFormat ) )
			return valueFormat;
		
		return defaultValueFormat;
	}

	public Font getDefaultFont()
	{
		return defaultFont;
	}
	
	/**
	 * The same rule as makeValueFormat, applied to fonts.
	 */
	public Font makeFont( Font font )
	{
		if( defaultFont != font && !defaultFont.equals( font ) )
			return font;
		
		return defaultFont;
	}

	/**
	 * Loops getValueFormatCount times, which is once here, over the default format. The format is
	 * kept only when it is not hidden and either nType is 0 or nType equals its type. For example,
	 * nType 0 gives a one-element array, while a nonzero nType that does not match gives an empty
	 * array.
	 */
	public String[] getValueFormats( int nType, CalcContext ctx )
	{
		SparseArray formatList = new SparseArray( charBufferClass == null ? ( charBufferClass = classForName( "app.binary.CharBuffer" ) ) : charBufferClass );
        FormatFlag format;
        CharBuffer wsbFormat;
        
		int nCount = getValueFormatCount();
		for( int i=0; i < nCount; i++)
		{
			format = defaultValueFormat;
            if ( !format.isHidden()
                    && (nType == 0 || nType == format.getType()) )
            {
                wsbFormat = new CharBuffer();
                // The format is unparsed to text using this host's lock group and the caller's
                // calculation context.
                format.unparse( getGroup(), ctx, wsbFormat );
                
                formatList.add( wsbFormat );
			}
		}
		
		String[] formatStr = new String[formatList.getSize()];
		int nfBufCount=0;
		
        CharBuffer eobTemp;
        
		for(nfBufCount=0;nfBufCount<formatStr.length;nfBufCount++)
		{
			eobTemp = (CharBuffer)formatList.getObject( nfBufCount );
			formatStr[nfBufCount]=eobTemp.toString();
		}
		
		return formatStr;
	}

    public int getValueFormatCount()
    {
        int numFormatItems;
        
        numFormatItems = 1;
        return numFormatItems;
    }
	
	public DrawingGroup getDrawingGroupImpl()
	{
		// Created on first use with the chart as its owner, then reused on every later call.
		if( drawingGroup == null )
		{
			drawingGroup = new DrawingGroup( chart );
		}
		return drawingGroup;
	}
	
	public LockGroup getGroup()
	{
		return lockGroup;
	}

	public LegendFieldHost getPivotGraphSource()
	{
		return null;
	}
	
	public boolean isChartSheet()
	{
		return false;
	}
	
	public boolean isDrawingClient()
	{
		return false;
	}

	public boolean isPivotGraph()
	{
		return false;
	}

	public boolean isResizable()
	{
		return true;
	}
	
	public boolean isSizeWithWindow()
	{
		return false;
	}
	
	public void setSizeWithWindow( boolean sizeWithWindow )
	{
	}
	
	public void onAddShape(ShapeImpl shape)
	{
	}
	public void initNewShape(ShapeImpl shape)
	{
	}
	public void onDeleteShape(ShapeImpl shape)
	{
	}
	public void onGroupShape( ShapeImpl shapeImpl )
	{
	}
	public void onPlacingShape(ShapeImpl shape)
	{
	}
	public void onPlacedShape(ShapeImpl shape)
	{
	}
	public void onUngroupShape( ShapeImpl shapeImpl )
	{
	}

	public Object getChartModelLink()
	{
		return null;
	}
    
	public ChartDataSource getDataSource()
	{
		return chartData;
	}
	public void setDataSource( ChartDataSource dataSource )
	{
		// Acts only on a different reference. The source must be a ChartData, or the cast throws,
		// and the chart's data is invalidated after the swap.
		if( chartData != dataSource )
		{
			chartData = (ChartData)dataSource;
			chart.invalidateData();
		}
	}
	public Chart2 getChartModel()
	{
		return null;
	}

	public Terminable getUndoClient( InsertDeleteEdit undoClient )
	{
		return null;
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
