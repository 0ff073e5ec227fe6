/*
 * Forwards all that a legend entry needs to its data point: automatic line width, marker and
 * palette index, fill, line, marker, legend and text. It reports the point's index as the index
 * for the file. The key is drawn as a line when the point's series uses a line display.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.FormattedNumberBuffer;

/**
 * The legend entry of one data point, drawn with the point's line, fill and marker.
 */
public class LegendItemImpl extends LegendItem
{
	private SeriesPoint point;

	LegendItemImpl(SeriesPoint point)
	{
		this.point = point;
	}

	protected LegendItemImpl(LegendItemImpl src, CopyInfo info)
	{
		super(src, info);
	}

	public CopyableContainer newInstance(CopyInfo info)
	{
		return new LegendItemImpl(this, info);
	}

	public void copy(CopySource src, CopyInfo info)
	{
		super.copy(src, info);
		// The copy's point is the counterpart of the source's point in the same copy, set after
		// the base copy has taken visibility and label.
		point = (SeriesPoint)CopyUtil.getDstCopy(((LegendItemImpl)src).point, info);
	}

	public int getAutoLineWidth()
	{
		return point.getAutoLineWidth();
	}

	public int getAutoMarkerIndex()
	{
		return point.getAutoMarkerIndex();
	}

	public int getAutoPaletteIndex()
	{
		return point.getAutoPaletteIndex();
	}

	public int getIndexForFile()
	{
		return point.getIndex();
	}

	public FillFormat getFill()
	{
		return point.getBackDropImpl().m_fill;
	}

	public Legend getLegend()
	{
		return point.getLegend();
	}

	public MarkerFormat2 getMarker()
	{
		return point.getMarker();
	}

	public LineFormat3 getLineStyle()
	{
		return point.getBackDropImpl().m_line;
	}

	public short getType()
	{
		// Type code 1 marks an entry for one data point.
		return 1;
	}

	public boolean isKeyLine()
	{
		return point.series.usesLineDisplay();
	}

	public boolean isKeyWide()
	{
		// A key is wide only when it is a line and its line format is not null.
		return isKeyLine() && !getLineStyle().isNull();
	}

	public boolean usesMarkers()
	{
		return true;
	}

	public FormattedNumberBuffer valueToBuffer(FormattedNumberBuffer buffer)
	{
		return point.getLegendBuffer(buffer);
	}
}
