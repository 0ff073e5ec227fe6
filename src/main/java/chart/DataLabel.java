/*
 * Holds one data label's position, type bits, separator and custom text, tied to a DataLabelImpl
 * owner that supplies the series type, chart, hidden state and formatted text. Setting custom text
 * switches a type of 0 to 4, and setText clears cached styles through the owner. updateType drops
 * type bits the chart cannot show and sets bit 4 in their place.
 */
package chart;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;

public class DataLabel extends ChartData implements DataLabelOwner
{
	public short m_sPosition;
	public short m_sType;
	public String m_separator;
	public String m_strText;
	
	DataLabelImpl owner;

	DataLabel(DataLabelImpl dlabelimpl)
	{
		owner = dlabelimpl;
	}

	protected DataLabel(DataLabel datalabel, CopyInfo ci)
	{
		super(datalabel, ci);
	}

	public CopyableContainer newInstance(CopyInfo ci)
	{
		return new DataLabel(this, ci);
	}

	public void copy(CopySource obj, CopyInfo ci)
	{
		DataLabel datalabel = (DataLabel) obj;
		m_sType = datalabel.m_sType;
		m_sPosition = datalabel.m_sPosition;
		m_separator = datalabel.m_separator;
		m_strText = datalabel.m_strText;
		super.copy(datalabel, ci);
		owner = (DataLabelImpl) CopyUtil.getDstCopy(datalabel.owner, ci);
	}

	public boolean equals(DataLabel datalabel)
	{
		return m_sPosition == datalabel.m_sPosition && m_sType == datalabel.m_sType
				&& equalsSeparator(datalabel.m_separator) && equalsText(datalabel.m_strText);
	}

	/**
	 * Two nulls match and a single null never does; equalsText follows the same rule.
	 */
	public boolean equalsSeparator(String s)
	{
		if (m_separator != null && s != null)
			return m_separator.equals(s);
		else
			return m_separator == s;
	}

	public boolean equalsText(String s)
	{
		if (m_strText != null && s != null)
			return m_strText.equals(s);
		else
			return m_strText == s;
	}

	public short getDefaultPosition()
	{
		// Series types 0 and 4 depend on stacking: they give 1 when the owner's axes do not stack
		// and 3 when they do. Unlisted types fall through to 8.
		switch (owner.getSeriesType())
		{
		case 0:
		case 4:
			return !owner.getAxes().doStack() ? (short) 1 : (short) 3;

		case 2:
		case 3:
		case 7:
		case 11:
		case 12:
			return 3;

		case 6:
		case 10:
			return 9;

		case 13:
			return -1;

		default:
			return 8;
		}
	}

	public void init()
	{
		m_sPosition = 0;
		m_sType = 0;
		m_separator = null;
		m_strText = null;
	}

	public void init(DataLabel datalabel)
	{
		m_sType = datalabel.m_sType;
		m_sPosition = datalabel.m_sPosition;
		m_separator = datalabel.m_separator;
		m_strText = datalabel.m_strText;
	}

	public short getPosition()
	{
		return m_sPosition;
	}

	public String getText()
	{
		// Returns null for a hidden owner; otherwise the owner formats the value into the chart's
		// label buffer.
		return owner.isHidden() ? null : owner.valueToBuffer(getChartInfo().getLabelBuffer()).toString();
	}

	public void setText(String text, boolean auto)
	{
		setTextDirect(text, auto);
		// When this label now matches the series' label style, owner.clearStyle also runs;
		// owner.styleChanged runs either way through clearStyle.
		if (equals(owner.getSeries().m_dataLabel.getStyleImpl()))
			owner.clearStyle();
		clearStyle();
	}

	public void setTextDirect(String text, boolean auto)
	{
		// An auto request discards the text, so isAutoText becomes true; custom text on a type-0
		// label promotes it to type 4.
		m_strText = auto ? null : text;
		if (m_strText != null && m_sType == 0)
			m_sType = 4;
	}

	public boolean isAutoText()
	{
		return m_strText == null;
	}

	public void setType(short type)
	{
		m_sType = type;
	}

	ChartImpl getChartInfo()
	{
		return owner.getChart();
	}
	void clearStyle()
	{
		owner.styleChanged();
	}

	void updateType(short seriesType, short seriesOffset, boolean singleCall)
	{
		// 0xffef clears the 0x10 bit and 0xfff7 clears the 8 bit. A type of 0x18, on a chart
		// without size values that uses axes, goes from 0x18 to 0x0C and then to 0x04.
		if ((m_sType & 0x10) != 0 && !getChartInfo().usesSizeValues())
		{
			m_sType &= 0xffef;
			m_sType |= 4;
		}
		if (isSeriesBased())
		{
			m_sType &= 0xfff7;
			m_sType |= 4;
		}
	}

	boolean isSeriesBased()
	{
		return (m_sType & 8) != 0 && getChartInfo().usesAxes();
	}
}
