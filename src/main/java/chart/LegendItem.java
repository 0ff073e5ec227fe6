/*
 * Holds a legend entry's visibility and an optional label of its own. When the entry has no label,
 * getLabelImpl returns the legend itself, so text format and style come from the legend.
 * createLabelImpl makes the entry's own label on first need, seeded from the legend, so a later
 * setFormat changes only this entry. delete and setFormat both end with a reset of the legend.
 * Subclasses supply the legend and the index written to the file.
 */
package chart;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.FormattedNumberBuffer;
import app.binary.LocalizedException;
import app.binary.SortedArray;
import app.paint.TextStyle;

/**
 * One entry of the legend. Its text uses the legend's label unless the entry has a label of its
 * own.
 */
public abstract class LegendItem extends ChartData implements SeriesItem
{
	public boolean m_bVisible = true;
	private LabelBase label;

	LegendItem()
	{
	}

	protected LegendItem(LegendItem src, CopyInfo info)
	{
		super(src, info);
	}

	public void copy(CopySource src, CopyInfo info)
	{
		LegendItem other = (LegendItem)src;
		m_bVisible = other.m_bVisible;
		label = (LabelBase)CopyUtil.clone(other.label, info);
		super.copy(src, info);
	}

	public abstract int getIndexForFile();

	public abstract Legend getLegend();

	public void delete()
	{
		// The flag is cleared before the entry leaves the legend's items, so isVisible stays false
		// afterwards.
		m_bVisible = false;
		getLegend().removeItem(this);
		getLegend().reset();
	}

	public int getIndex()
	{
		Legend legend = getLegend();
		// Searches from the last item down, comparing by identity; gives -1 when the entry is not
		// among the legend's items, as after delete.
		for (int i = legend.getItemCount(); i-- > 0;)
		{
			if (legend.getItemImpl(i) == this)
				return i;
		}
		return -1;
	}

	public DataPointFormat getFormat()
	{
		SeriesFormat2 format = new SeriesFormat2(getLegend().owner);
		// Only the text settings go into the format, taken from the entry's own label or else from
		// the legend.
		getLabelImpl().applyText(format);
		return format;
	}

	public void setFormat(DataPointFormat format) throws LocalizedException
	{
		SeriesFormat2 formatImpl = (SeriesFormat2)format;
		formatImpl.values2Indexes();
		// Writes into the entry's own label, created from the legend's settings if needed, so the
		// legend's other entries keep their format.
		createLabelImpl().writeLabel(formatImpl);
		getLegend().reset();
	}

	public Label getLabel()
	{
		return getLabelImpl();
	}

	public TextStyle getTextStyle()
	{
		return getLabelImpl().getTextStyle();
	}

	public boolean isVisible()
	{
		return m_bVisible;
	}

	public boolean hasLabel()
	{
		return label != null;
	}

	public LabelBase getLabelImpl()
	{
		return label != null ? label : getLegend();
	}

	public LabelBase createLabelImpl()
	{
		if (label == null)
		{
			label = new LabelWithParent(getLegend().owner, (short)1);
			label.init(getLegend());
		}
		return label;
	}

	public boolean isDefaultFormat()
	{
		// Default only while the entry is visible and has no own label, so nothing about it
		// differs from the legend.
		return m_bVisible && label == null;
	}

	void addItems(SortedArray fonts)
	{
		if (label != null)
			label.addFontTo(fonts);
	}

	void initialize()
	{
		if (label != null)
			label.initFont();
	}

	void update()
	{
		if (label != null)
			label.markFontUsed();
	}

	void updateForManualSize()
	{
		// Only an own label is switched to manual size; the legend's label is left alone.
		if (label != null)
			label.m_location.setAutoSize(false);
	}

	public void clear()
	{
		label = null;
	}

	void reset()
	{
		// Returns the entry to the state of a new one: visible and using the legend's label.
		m_bVisible = true;
		label = null;
	}
}
