package chart;

import app.drawing.FillFormat2;

/**
 * The fill part of a chart format (SeriesFormat2). It loads a chart fill into the drawing fill
 * format and stores it back. An automatic fill reports the palette colors the chart gives it.
 */
class TokenWriter extends FillFormat2
{
	private int autoForeIndex = -1;
	private int autoBackIndex = -1;

	TokenWriter(ChartContext context)
	{
		super(context);
		// a chart fill is opaque
		opacity = 1.0;
	}

	/**
	 * Loads the given fill into this format.
	 */
	void set(FillFormat fill)
	{
		if (fill.isGelFrame())
			putProperties(fill.getPropertyContainer());
		else if (fill.isAuto())
			setAuto(true);
		else if (fill.isNone())
			setVisible(false);
		else
		{
			setSolid();
			setForeColorIndex(fill.getForeColor());
			setBackColorIndex(fill.getBackColor());
		}
	}

	/**
	 * Stores this format into the given fill. Nothing changes unless the format is used.
	 */
	void get(FillFormat fill)
	{
		if (!isUsed())
			return;
		if (isAuto())
			fill.setAuto();
		else if (!isVisible())
			fill.setNone();
		else if (getType() == eFillSolid)
			fill.setSolid(getForeColorIndex(), getBackColorIndex());
		else
		{
			fill.setGelFrame();
			getProperties(fill.getPropertyContainer(), true);
		}
	}

	/**
	 * The palette colors an automatic fill is drawn with.
	 */
	void setColorIndices(int foreIndex, int backIndex)
	{
		autoForeIndex = foreIndex;
		autoBackIndex = backIndex;
	}

	public int getForeColorIndex()
	{
		return isAuto() && autoForeIndex >= 0 ? autoForeIndex : super.getForeColorIndex();
	}

	public int getBackColorIndex()
	{
		return isAuto() && autoBackIndex >= 0 ? autoBackIndex : super.getBackColorIndex();
	}
}
