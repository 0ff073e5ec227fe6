package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.ErrorDefinitions;
import app.binary.FormattedNumberBuffer;
import app.binary.LocalizedException;
import app.binary.SharedCopyable;
import app.binary.SortedArray;

/**
 * The data label of a series or of one of its data points. A point label without a style or
 * label of its own uses the series' ones. A label made for a chart alone is a scratch holder
 * while a file is read.
 */
public class DataLabelImpl extends SharedCopyable implements DataLabel3
{
	private ChartImpl chart;
	private SeriesImpl series;
	private SeriesPoint point;
	// what the label shows; null to use the series' style
	private DataLabel style;
	// font, text style and location; null to use the series' label
	private DataLabel2 label;

	public DataLabelImpl(ChartImpl chart)
	{
		this.chart = chart;
	}

	DataLabelImpl(SeriesImpl series)
	{
		this(series.getChart());
		this.series = series;
	}

	DataLabelImpl(SeriesPoint point)
	{
		this(point.series);
		this.point = point;
	}

	protected DataLabelImpl(DataLabelImpl src, CopyInfo info)
	{
		super(src, info);
	}

	protected CopyableContainer sharedNewInstance(CopyInfo info)
	{
		return new DataLabelImpl(this, info);
	}

	protected void sharedCopy(CopySource src, CopyInfo info)
	{
		DataLabelImpl other = (DataLabelImpl)src;
		style = (DataLabel)CopyUtil.clone(other.style, info);
		label = (DataLabel2)CopyUtil.clone(other.label, info);
		super.sharedCopy(src, info);
		chart = (ChartImpl)CopyUtil.getDstCopy(other.chart, info);
		series = (SeriesImpl)CopyUtil.getDstCopy(other.series, info);
		point = (SeriesPoint)CopyUtil.getDstCopy(other.point, info);
	}

	/**
	 * Empties a scratch holder.
	 */
	public void init()
	{
		style = null;
		label = null;
	}

	public void init(DataLabelImpl other)
	{
		if (other.style != null)
			createStyleImpl().init(other.style);
		if (other.label != null)
			createLabelImpl().init(other.label);
	}

	public boolean hasStyle()
	{
		return style != null;
	}

	public boolean hasLabel()
	{
		return label != null;
	}

	public DataLabel getStyleImpl()
	{
		if (style == null && point != null)
			return series.m_dataLabel.getStyleImpl();
		return createStyleImpl();
	}

	public DataLabel createStyleImpl()
	{
		if (style == null)
		{
			style = new DataLabel(this);
			if (point != null)
				style.init(series.m_dataLabel.getStyleImpl());
		}
		return style;
	}

	public LabelBase getLabelImpl()
	{
		if (label == null && point != null)
			return series.m_dataLabel.getLabelImpl();
		return createLabelImpl();
	}

	public LabelBase createLabelImpl()
	{
		if (label == null)
		{
			label = new DataLabel2(chart);
			if (point != null)
				label.init(series.m_dataLabel.getLabelImpl());
			else
				label.init(true, true);
		}
		return label;
	}

	public boolean isVisible()
	{
		return getStyleImpl().m_sType != 0;
	}

	boolean isHidden()
	{
		return !isVisible();
	}

	public void delete()
	{
		createStyleImpl().m_sType = 0;
		styleChanged();
	}

	public short getSeriesType()
	{
		return series != null ? series.getType() : chart.getChartType();
	}

	public DataLabelOwner getStyle()
	{
		return getStyleImpl();
	}

	public DataLabelOwner createStyle()
	{
		return createStyleImpl();
	}

	public Label getLabel()
	{
		return getLabelImpl();
	}

	public Label createLabel()
	{
		return createLabelImpl();
	}

	/**
	 * The custom text, or the parts that the label type selects: series name, category or x
	 * value, value, percentage and bubble size, joined by the separator.
	 */
	public FormattedNumberBuffer valueToBuffer(FormattedNumberBuffer buffer)
	{
		DataLabel labelStyle = getStyleImpl();
		buffer.clear();
		if (!labelStyle.isAutoText())
		{
			buffer.append(labelStyle.m_strText);
			return buffer;
		}
		if (point == null)
			return buffer;
		String separator = labelStyle.m_separator != null ? labelStyle.m_separator : ", ";
		boolean first = true;
		for (short part = 1; part <= 0x10; part <<= 1)
		{
			if ((labelStyle.m_sType & part) == 0)
				continue;
			if (!first)
				buffer.append(separator);
			first = false;
			if (part == 1)
				buffer.append(series.getName());
			else if (part == 8)
				buffer.append(chart.formatValueInto(chart.getValueHolder(point.getValueShare(false)), point.getFormatFor(part), chart.getChartWizardBuffer()));
			else if (part == 2)
				buffer.append(point.xValueToBuffer(chart.getChartWizardBuffer()));
			else
				buffer.append(chart.formatValueInto(point.getPaletteValue(part), point.getFormatFor(part), chart.getChartWizardBuffer()));
		}
		return buffer;
	}

	public DataPointFormat getFormat()
	{
		SeriesFormat2 format = new SeriesFormat2(chart);
		getLabelImpl().applyAll(format);
		writeFormat(format);
		return format;
	}

	public void setFormat(DataPointFormat format) throws LocalizedException
	{
		SeriesFormat2 formatImpl = (SeriesFormat2)format;
		formatImpl.values2Indexes();
		createLabelImpl().writeTo(formatImpl);
		readFormat(formatImpl);
		styleChanged();
	}

	void writeFormat(SeriesFormat2 format)
	{
		try
		{
			format.dataLabel.readFrom(getStyleImpl());
		}
		catch (ErrorDefinitions e)
		{
			// a stored position outside the known codes is left undefined
		}
	}

	void readFormat(SeriesFormat2 format)
	{
		if (format.dataLabel.isDefined())
			format.dataLabel.writeTo(createStyleImpl());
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

	void update(short seriesType, short offset, boolean singleCall)
	{
		if (style != null)
			style.updateType(seriesType, offset, singleCall);
	}

	public void clear()
	{
		label = null;
	}

	void clearAll()
	{
		style = null;
		label = null;
	}

	/**
	 * Drops this label's own style, so it follows the series again.
	 */
	void clearStyle()
	{
		if (point != null)
			style = null;
	}

	void styleChanged()
	{
		if (point != null)
			point.clearAll();
		else if (series != null)
			series.fireChanged(true);
	}

	ChartGroup2 getAxes()
	{
		return series.getPlotGroupImpl();
	}

	SeriesImpl getSeries()
	{
		return series;
	}

	ChartImpl getChart()
	{
		return chart;
	}
}
