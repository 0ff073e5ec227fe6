package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.SharedCopyable;
import app.drawing.PropertyBag;
import app.paint.Brush;
import app.paint.SolidBrush;

/**
 * Fill of a chart element: automatic, none, or a solid fill with fore and back palette indexes.
 * A gel frame fill keeps its settings as drawing properties instead.
 */
public class FillFormat extends SharedCopyable
{
	private boolean auto;
	private boolean invertNegative;
	// 0 is no fill, 1 solid
	private short type;
	private int foreColor;
	private int backColor;
	// set for a gel frame fill
	private PropertyBag properties;

	public FillFormat()
	{
	}

	protected FillFormat(FillFormat src, CopyInfo info)
	{
		super(src, info);
	}

	protected CopyableContainer sharedNewInstance(CopyInfo info)
	{
		return new FillFormat(this, info);
	}

	protected void sharedCopy(CopySource src, CopyInfo info)
	{
		FillFormat other = (FillFormat)src;
		init(other);
		properties = (PropertyBag)CopyUtil.clone(other.properties, info);
		super.sharedCopy(src, info);
	}

	/**
	 * Overloads Object.equals; the gel frame properties are compared by identity.
	 */
	public boolean equals(FillFormat other)
	{
		return auto == other.auto && invertNegative == other.invertNegative && type == other.type
			&& foreColor == other.foreColor && backColor == other.backColor && properties == other.properties;
	}

	public void init(FillFormat other)
	{
		auto = other.auto;
		invertNegative = other.invertNegative;
		type = other.type;
		foreColor = other.foreColor;
		backColor = other.backColor;
		properties = other.properties;
	}

	/**
	 * flag chooses the default: no fill, or an automatic fill.
	 */
	void initDefaults(boolean flag)
	{
		if (flag)
			setNone();
		else
			setAuto();
		invertNegative = false;
	}

	public void delete()
	{
		setNone();
	}

	public Brush getBrush(int autoColorIndex)
	{
		SolidBrush brush = new SolidBrush();
		if (auto)
			brush.set(1, autoColorIndex, autoColorIndex, true);
		else
			brush.set(type, foreColor, backColor, false);
		return brush;
	}

	public int getForeColor()
	{
		return foreColor;
	}

	public int getBackColor()
	{
		return backColor;
	}

	public short getType()
	{
		return type;
	}

	public PropertyBag getPropertyContainer()
	{
		return properties;
	}

	public boolean isAuto()
	{
		return auto;
	}

	public boolean isNone()
	{
		return !auto && type == 0;
	}

	public boolean isSolid()
	{
		return !auto && type == 1 && properties == null;
	}

	public boolean isGelFrame()
	{
		return !auto && properties != null;
	}

	public boolean isInvertNegative()
	{
		return invertNegative;
	}

	public void setInvertNegative(boolean invert)
	{
		invertNegative = invert;
	}

	public void setAuto()
	{
		auto = true;
		type = 1;
		properties = null;
	}

	public void setNone()
	{
		auto = false;
		type = 0;
		properties = null;
	}

	public void setSolid(int fore, int back)
	{
		auto = false;
		type = 1;
		foreColor = fore;
		backColor = back;
		properties = null;
	}

	/**
	 * Keeps the colors and starts an empty set of drawing properties.
	 */
	public void setGelFrame()
	{
		auto = false;
		type = 1;
		properties = new PropertyBag();
	}
}
