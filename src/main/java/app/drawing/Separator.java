/*
 * Acts as a drawing context that paints nothing: each fill, frame, line and text primitive only
 * records colors when counting is on. Once setCountColors receives a palette, each color used by
 * fills, lines and text is gathered as an opaque RGB value in a set. Counting continues until a
 * gradient or texture fill switches it off. Text metrics are fixed estimates based on the font
 * height stored by setFnt. Clip, transform, opacity and antialiasing calls keep or return fixed
 * values.
 */
package app.drawing;

import app.binary.CharBuffer;
import app.binary.LockGroup;
import app.paint.Bounds;
import app.paint.Font;
import app.paint.FontRunList;
import app.paint.DrawContext;
import app.paint.ObjectBounds;
import app.paint.Palette;
import app.paint.Polygon;
import app.paint.RichText;
import app.paint.TextStyle;
import app.paint.Transform;
import app.paint.Sized;
import app.paint.Marker;
import app.util.IntSet;

public class Separator extends ShapeRenderer2
{
	private IntSet  colorSet = null;
	private Palette palette = null;
	private boolean drawTextEnabled = true;
	/**
	 * Starts at the origin with maximal size, so before setClipRect the clip covers the whole
	 * positive coordinate range.
	 */
	private Bounds  clipBounds = new Bounds(0,0,Integer.MAX_VALUE,Integer.MAX_VALUE);
	private int		textHeight;

	public Separator(LockGroup lockGroup)
	{
		init(null, null, null,false,lockGroup);
                // Pixel resolution is fixed at 96 by 96 after init.
                setPixelRes(96.0 , 96.0);
	}

	public void setCountColors(Palette palette)
	{
		// A null palette drops the set and stops counting; a palette keeps the existing set object
		// but clears it, so each call starts a fresh count. colorSet is non-null only while
		// palette is non-null, which addColor relies on.
		if (palette == null)
			colorSet = null;
		else
		if (colorSet == null)
			colorSet = new IntSet(null, true, false, false);
		else
			colorSet.clear();
		this.palette = palette;
	}
	
	public Palette getPalette()
	{
		return palette != null ? palette : super.getPalette();
	}
	
	public boolean isDefaultInfo()
	{
		return true;
	}
	
	private void addColor(int colorIndex)
	{
		if (colorSet != null)
			colorSet.add(0xFF000000 | palette.getRGB(colorIndex));
	}
	
	private void addFillColors()
	{
		if (colorSet != null)
		{
			// Gradient or texture fills stop counting entirely, so every later add call does
			// nothing until setCountColors is given a palette again.
			if (fillStyle.isGradient() || fillStyle.isTexture())
				setCountColors(null);
			else
			if (!fillStyle.isHollow())
			{
				addColor(fillStyle.getFillColor());
				if (fillStyle.isPattern())
					addColor(fillStyle.getPatternColor());
			}
		}
	}

	private void addLineColors()
	{
		// Null line styles contribute no color.
		if (colorSet != null && !lineStyle.isNull())
			addColor(lineStyle.getColor());
	}

	private void addTextColors()
	{
		if (colorSet != null)
			addColor(font.getColor());
	}
	
	/**
	 * <method> setXORMode
	 **/
	public void setXORMode() {}
	
	/**
	 * <method> setPaintMode
	 **/
	public void setPaintMode() {}
	
	/**
	 * <method> fillRect
	 **/
	public void fillRect(int A, int B, int C, int D)
	{
		addFillColors();
	}

	/**
	 * <method> fillRect
	 **/
	public void fillRect(int A, int B, int C, int D, int E, int F)
	{
		addFillColors();
	}

	/**
	 * <method> frameRect
	 **/
	public void frameRect(int A, int B, int C, int D)
	{
		addLineColors();
	}
	
	/**
	 * <method> fillArc
	 **/
	public void fillArc(int A, int B, int C, int D, int E, int F)
	{
		addFillColors();
	}
	
	/**
	 * <method> frameArc
	 **/
	public void frameArc(int A, int B, int C, int D, int E, int F)
	{
		addLineColors();
	}
	
	/**
	 * <method> fillOval
	 **/
	public void fillOval(int A, int B, int C, int D)
	{
		addFillColors();
	}
	
	/**
	 * <method> frameOval
	 **/
	public void frameOval(int A, int B, int C, int D)
	{
		addLineColors();
	}
	
	/**
	 * <method> setClipRect
	 **/
	public void setClipRect(int A, int B, int C, int D)
	{
		// Writes into the same object that getClipBounds hands out, so callers holding that Bounds
		// see the change.
		clipBounds.x = A;
		clipBounds.y = B;
		clipBounds.width = C;
		clipBounds.height = D;
	}

	/**
	 * <method> getClipBounds
	 **/
	public Bounds getClipBounds()
	{
		return clipBounds;
	}	
	
	/**
	 * <method> saveClipArea
	 **/
	public void saveClipArea() {}
		
	/**
	 * <method> restoreClipArea
	 **/
	public void restoreClipArea() {}
	
	/**
	 * <method> fillPolygon
	 **/
	public void fillPolygon(int[] A, int[] B, int C, int D)
	{
		addFillColors();
	}
	
	/**
	 * <method> polyLine
	 **/
	public void polyLine(int[] A, int[] B, int C)
	{
		addLineColors();
	}
	
	/**
	 * <method> fillPolygon
	 **/
	public void fillPolygon(Polygon polygon)
	{
		addFillColors();
	}
	
	/**
	 * <method> framePolygon
	 **/
	public void framePolygon(Polygon polygon)
	{
		addLineColors();
	}
	
	/**
	 * <method> line
	 **/
	public void line(int A, int B, int C, int D)
	{
		addLineColors();
	}
	
	
	public int getAverageCharWidth()
	{
		// Truncates without rounding: with textHeight 13 this gives 6, while getTextWidth rounds
		// half up.
		return (int)(0.5*textHeight);
	}
	
	/**
	 * <method> getTextWidth
	 **/
	public int getTextWidth(String s)
	{
		// Half the text height per character, rounded: four characters at height 13 give
		// 4*13*0.5+0.5 = 26.5, cast to 26.
		return (int)(s.length() * textHeight * 0.5 + 0.5);
	}

	/**
	 * <method> getTextWidth
	 **/
	public int getTextWidth(char[] A, int B, int C)
	{
		return (int)(C * textHeight * 0.5 + 0.5);								 
	}

	/**
	 * <method> getTextWidth
	 **/
	public int getTextWidth(char A)
	{
		return (int)(0.5*textHeight);
	}
	
    public int getTextHeight()
	{
		return textHeight;
	}
	
	public int getTextAscent()
	{
		// Ascent is what remains after the descent: at height 12 the descent is 9, so the ascent
		// is 3.
		return textHeight - getTextDescent();
	}
	
    public int getLeading()
	{
		return 0;
	}
	
	/**
	 * <method> drawText
	 **/
	public void drawText(char[] A, int B, int C, int D, int E)
	{
		addTextColors();
	}
	
	/**
	 * <method> drawText
	 **/
	public void drawText(char[] A, int B, int C, int D, int E, double F)
	{
		addTextColors();
	}
	
	/**
	 * Draws through the base class when enabled; otherwise stores a 1x1 layout
	 * in pLayout and only records the text color.
	 **/
	public void drawText(CharBuffer pText, ObjectBounds pLayout, TextStyle textStyle)
	{
		if (drawTextEnabled)
			super.drawText(pText, pLayout, textStyle);
		else
		{
			pLayout.set(0,0,1,1);
			addTextColors();
		}
	};

	/**
	 * Draws through the base class when enabled; otherwise stores a 1x1 layout
	 * in pLayout and only records the text color.
	 **/
	public void drawText(CharBuffer pText, ObjectBounds pLayout, TextStyle textStyle, long flags)
	{
		if (drawTextEnabled)
			super.drawText(pText, pLayout, textStyle, flags);
		else
		{
			pLayout.set(0,0,1,1);
			addTextColors();
		}
	};

	/**
	 * Draws through the base class when enabled; otherwise stores a 1x1 layout
	 * in pLayout and only records the text color.
	 **/
	public void drawText(RichText pText, ObjectBounds pLayout, long options)
	{
		if (drawTextEnabled)
			super.drawText(pText, pLayout, options);
		else
		{
			pLayout.set(0,0,1,1);
			addTextColors();
		}
	}

	/**
	 * Draws through the base class when enabled; otherwise stores a 1x1 layout
	 * in pLayout and only records the text color.
	 **/
	public void drawText(CharBuffer pText,ObjectBounds pLayout,long textAlignment, FontRunList pRuns)
	{
		if (drawTextEnabled)
			super.drawText(pText, pLayout, textAlignment, pRuns);
		else
		{
			pLayout.set(0,0,1,1);
			addTextColors();
		}
	}
	
	public int getTextDescent()
	{
		// Three quarters of the height, rounded: 12 gives 9.5, cast to 9.
		return (int) (textHeight * 0.75 + 0.5);
	}

	public void copyArea(int i, int i1, int i2, int i3, int i4, int i5) {
	}

	/**
	 * <method> getGraphics
	 **/
	public Object getGraphics()
	{
		return null;
	}
	
	/**
	 * <method> setFnt
	 **/
	public void setFnt(Font font, int np, int s)
	{
		// Every text metric derives from this height; it stays 0 until the first call, so text
		// measured earlier has zero size.
		textHeight = getFontHeight(font, np, s);
	}
	
	/**
	 * <method> getTextWidthWithRotation
	 **/
	public int getTextWidthWithRotation(char[] A, int B, int C, int D)
	{
		// Rotation D is ignored; the width is the unrotated estimate.
		return getTextWidth(A, B, C);
	}

	public DrawContext createBufferedImageDC()
	{
		return null;
	}

	public Transform getTransform()
	{
		return null;
	}

	public Transform setTransform(Transform channelSize)
	{
		return null;
	}

	public float getOpacity()
	{
		return 1;
	}

	public float setOpacity(float dAlpha)
	{
		// Ignores the argument and reports full opacity.
		return 1;
	}

	public short getAntialiasing()
	{
		return 2;
	}

	public short setAntialiasing(short value)
	{
		// Ignores the argument and reports 2, the same value getAntialiasing returns.
		return 2;
	}

	public void fillPieSlice(double x, double y, double width, double height, double startAngle, double arcAngle)
	{
		addFillColors();
	}

	public void framePieSlice(double x, double y, double width, double height, double startAngle, double arcAngle)
	{
		addLineColors();
	}

	public void drawImage(ImageAdapter fillFormat, ObjectBounds initialDraw)
	{
	}

	public void drawShape(ShapeOptionsTemplate template, ObjectBounds bounds)
	{
	}

	public void fillShape(ShapeOptionsTemplate template, ObjectBounds bounds)
	{
	}

	@Override
	public void drawImage(Marker pg, ObjectBounds r) {
		
	}

	@Override
	public void drawIcon(Sized sized, int width, int height) {

	}

	@Override
	public void clip(int[] xcor, int[] ycor, int size) {
		
	}

}
