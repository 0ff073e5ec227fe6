package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import view.Chart;

/**
 * Page setup of a chart. Print size 2 fits the chart to the page keeping its aspect ratio, 3
 * fills the page, and any other value prints the chart at its own size, centred as the flags
 * say.
 */
public class PrintInfo extends Chart
{
	public short m_sPrintSize;
	public boolean m_bHCenter;
	public boolean m_bVCenter;

	public CopyableContainer newInstance(CopyInfo info)
	{
		return new PrintInfo();
	}

	public void copy(CopySource src, CopyInfo info)
	{
		PrintInfo other = (PrintInfo)src;
		m_sPrintSize = other.m_sPrintSize;
		m_bHCenter = other.m_bHCenter;
		m_bVCenter = other.m_bVCenter;
		super.copy(src, info);
	}

	public short getPrintSize()
	{
		return m_sPrintSize;
	}

	public void setPrintSize(short printSize)
	{
		m_sPrintSize = printSize;
	}

	public boolean isHCenter()
	{
		return m_bHCenter;
	}

	public void setHCenter(boolean hCenter)
	{
		m_bHCenter = hCenter;
	}

	public boolean isVCenter()
	{
		return m_bVCenter;
	}

	public void setVCenter(boolean vCenter)
	{
		m_bVCenter = vCenter;
	}
}
