/*
 * Stores a chart marker's size, style, background, foreground and an auto flag, and copies itself
 * through the ChartData newInstance/copy pair. Each single-attribute setter clears the auto flag,
 * while setMarkerAuto fills every attribute from CopyUtil's per-series defaults and sets it.
 * isMarkerAuto checks against those same defaults, and applyMarkerAuto and apply move values
 * between this object and a SeriesFormat2's markerFormat in opposite directions.
 */
package chart;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.ErrorDefinitions;

public class MarkerFormat2 extends ChartData
{
	public int m_iSize;
	public short m_sStyle;
	public int m_iBackground;
	public int m_iForeground;
	/**
	 * Only setAuto, set and setMarkerAuto can turn this on. setAuto leaves the stored attribute
	 * values untouched.
	 */
	public boolean m_bAuto;

	public MarkerFormat2()
	{
	}

	/**
	 * Only the superclass part is built here, so the marker fields start at their defaults; copy
	 * is what transfers them.
	 */
	protected MarkerFormat2( MarkerFormat2 other, CopyInfo info )
	{
		super( other, info );
	}

	public CopyableContainer newInstance( CopyInfo info )
	{
		return new MarkerFormat2( this, info );
	}

	public void copy( CopySource source, CopyInfo info )
	{
		MarkerFormat2 _src = (MarkerFormat2)source;
		m_iSize = _src.m_iSize;
		m_sStyle = _src.m_sStyle;
		m_iBackground = _src.m_iBackground;
		m_iForeground = _src.m_iForeground;
		m_bAuto = _src.m_bAuto;
	}

	/**
	 * Two auto markers are equal whatever their attributes. Otherwise all five fields must match,
	 * so an auto and a non-auto marker with the same values are unequal, and a null argument
	 * throws NullPointerException.
	 */
	public boolean equals( MarkerFormat2 mf )
	{
		// if the markers are auto, they're equal
		if( m_bAuto && mf.m_bAuto )
			return true;

		// compare attributes
		return m_iSize == mf.m_iSize &&
			m_sStyle == mf.m_sStyle &&
			m_iBackground == mf.m_iBackground &&
			m_iForeground == mf.m_iForeground && 
			m_bAuto == mf.m_bAuto;
	}

	public boolean isNone()
	{
		// Style 0 means no marker. setNone writes 0 through setStyle, so it also clears the auto
		// flag.
		return m_sStyle == 0;
	}

	/**
	 * Unlike the single setters, this takes the auto flag from the caller, so set(…, true) keeps
	 * the marker auto while storing explicit values.
	 */
	public void set( int Foreground, int Background,
	 	int Size, short Style, boolean Auto )
	{
		m_iForeground = Foreground;
		m_iBackground = Background;
		m_iSize = Size;
		m_sStyle = Style;
		m_bAuto = Auto;
	}

	public void setAuto()
	{
		m_bAuto = true;
	}

	public void setNone()
	{
		setStyle( (short)0 );
	}

	public void setStyle( short Style )
	{
		m_sStyle = Style;
		m_bAuto = false;
	}

	public void setSize( int Size )
	{
		m_iSize = Size;
		m_bAuto = false;
	}

	public void setBackground( int Background )
	{
		m_iBackground = Background;
		m_bAuto = false;
	}

	public void setForeground( int Foreground )
	{
		m_iForeground = Foreground;
		m_bAuto = false;
	}

	/**
	 * Size is the same for every series, while style and both colours depend on the series index.
	 */
	void setMarkerAuto( int SeriesIndex )
	{
		m_iSize = CopyUtil.getMarkerAutoSize();
		m_sStyle = CopyUtil.getMarkerAutoStyle( SeriesIndex );
		m_iForeground = CopyUtil.getMarkerAutoForeground( SeriesIndex );
		m_iBackground = CopyUtil.getMarkerAutoBackground( SeriesIndex );
		m_bAuto = true;
	}

	/**
	 * Delegates to copy with a null CopyInfo, which copy never reads.
	 */
	public void init( MarkerFormat2 source )
	{
		copy( source, null );
	}

	/**
	 * Also true for a non-auto marker whose values equal exactly what setMarkerAuto would write
	 * for this series index.
	 */
	boolean isMarkerAuto( int iSeriesIndex )
	{
		// an auto marker always matches
		if( m_bAuto )
			return true;

		// check attributes
		return m_iSize == CopyUtil.getMarkerAutoSize() &&
			m_sStyle == CopyUtil.getMarkerAutoStyle( iSeriesIndex ) &&
			m_iForeground == CopyUtil.getMarkerAutoForeground( iSeriesIndex ) &&
			m_iBackground == CopyUtil.getMarkerAutoBackground( iSeriesIndex );
	}

	/**
	 * The auto foreground and style are applied after the full copy so they replace the copied
	 * ones; size and background keep the values from this marker.
	 */
	void applyMarkerAuto( SeriesFormat2 seriesFormat, int iSeriesIndex )
		throws ErrorDefinitions
	{
		// copy all attributes
		seriesFormat.markerFormat.copyFrom( this );
		// apply the automatic foreground and style
		seriesFormat.markerFormat.applyAutoStyle(
			CopyUtil.getMarkerAutoForeground( iSeriesIndex ),
			CopyUtil.getMarkerAutoStyle( iSeriesIndex ) );
	}

	/**
	 * Direction is the reverse of applyMarkerAuto: the series's markerFormat is the source and
	 * this object the target.
	 */
	void apply( SeriesFormat2 seriesFormat )
	{
		seriesFormat.markerFormat.copyTo( this );
	}
}
