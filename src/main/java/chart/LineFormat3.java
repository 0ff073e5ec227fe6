/*
 * Extends the paint LineFormat with a shadow flag, keeping it in step on copy, init and
 * comparison. It also adds static tables that convert line style and weight codes between two
 * numbering schemes. Pen style 255 marks no line: setNone writes it, and delete and resetStyle go
 * through setNone.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.paint.LineFormat;

public class LineFormat3 extends LineFormat
{
	private boolean shadow;

	public LineFormat3()
	{
	}

	protected LineFormat3(LineFormat3 src, CopyInfo copyInfo)
	{
		super(src, copyInfo);
	}

	public CopyableContainer newInstance(CopyInfo copyInfo)
	{
		return new LineFormat3(this, copyInfo);
	}

	public void copy(CopySource src, CopyInfo copyInfo)
	{
		// Shadow is copied before the base-class copy; the cast requires src to be a LineFormat3.
		shadow = ((LineFormat3)src).shadow;
		super.copy(src, copyInfo);
	}

	/**
	 * This overloads rather than overrides equals, so it is chosen only when the argument's static
	 * type is LineFormat3.
	 */
	public boolean equals(LineFormat3 fmt)
	{
		return super.equals(fmt) && shadow == fmt.shadow;
	}

	public void delete()
	{
		setNone();
	}

	public boolean isNone()
	{
		return super.isNull();
	}

	public boolean isShadow()
	{
		return shadow;
	}

	public void setShadow(boolean val)
	{
		shadow = val;
	}

	public void setAuto()
	{
		setAuto(true);
	}

	public void setNone()
	{
		setStyle(255);
	}

	public static final short excelToPenStyle(int excelStyle)
	{
		switch(excelStyle)
		{
		case 1: // '\001'
			return 6;

		case 2: // '\002'
			return 3;

		case 3: // '\003'
			return 7;

		case 4: // '\004'
			return 8;

		case 5: // '\005'
			return 255;

		// Codes 6 to 8 share pen style 3, which maps back to 2, so those codes do not round-trip.
		case 6: // '\006'
		case 7: // '\007'
		case 8: // '\b'
			return 3;

		default:
			return 1;
		}
	}

	public static final short penToExcelStyle(int penStyle)
	{
		switch(penStyle)
		{
		case 3: // '\003'
			return 2;

		case 6: // '\006'
			return 1;

		case 7: // '\007'
			return 3;

		case 8: // '\b'
			return 4;

		case 255:
			return 5;
		}
		// Unknown pen styles, including 1 from the default case above, map to 0.
		return 0;
	}

	public static final short excelToPenWeight(int excelWeight)
	{
		switch(excelWeight)
		{
		case 0: // '\0'
			return 15;

		case 1: // '\001'
			return 30;

		case 2: // '\002'
			return 45;
		}
		return 0;
	}

	public static final short penToExcelWeight(int penWeight)
	{
		switch(penWeight)
		{
		case 15: // '\017'
			return 0;

		case 30: // '\036'
			return 1;

		case 45: // '-'
			return 2;
		}
		// Weights 15, 30 and 45 round-trip with 0, 1 and 2; any other pen weight gives -1.
		return -1;
	}

	public static short sxToPenStyle(int sxLineStyle)
	{
		return LineFormat2.getEStyle((short)sxLineStyle).getValue();
	}

	public static short sxToPenWeight(int sxLineWeight)
	{
		return LineFormat2.getEWeight(sxLineWeight).getValue();
	}

	void resetStyle(boolean noLine)
	{
		// setAuto runs first so that setNone can then override the style when noLine is set.
		setAuto();
		if (noLine)
			setNone();
		shadow = false;
	}

	public void init(LineFormat3 fmt)
	{
		super.copy(fmt);
		shadow = fmt.shadow;
	}

}
