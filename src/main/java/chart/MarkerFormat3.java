/*
 * Holds a chart marker's type, shape, fill and outline colours and size in twips, and records
 * which of these were set explicitly through define flags kept by StyleBase. Each explicit setter
 * switches the marker to custom and flags its own property. applyAutoStyle stores the automatic
 * colour index and shape, and refreshColors copies them into the live fields. Colours are held
 * either as palette indexes or as RGB values tagged with 0xfe in the top byte, and -1 means no
 * colour. copyTo and copyFrom move this state to and from a MarkerFormat2.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.ErrorDefinitions;
import app.binary.PropertyHolder;
import app.paint.Palette;
import app.paint.StyleBase;

public class MarkerFormat3 extends StyleBase implements MarkerFormat
{
	private MarkerFormat.EStyle style;
	private MarkerFormat.EType type;
	private int backColor;
	private int foreColor;
	private int sizeTwips;
	private int autoColorIndex;
	/**
	 * Shape that refreshColors installs when the marker is automatic, kept apart from style so an
	 * explicit custom shape is not lost until the marker is reset.
	 */
	private MarkerFormat.EStyle autoStyle;

	public MarkerFormat3(ChartContext chartContext)
	{
		super(chartContext);
	}

	public CopyableContainer newInstance(CopyInfo copyInfo)
	{
		throw new UnsupportedOperationException();
	}

	public void copy(CopySource copySource, CopyInfo copyInfo)
	{
		throw new UnsupportedOperationException();
	}

	public void init()
	{
		super.init();

		// These fields are assigned directly, so no define flag is set here; copyTo therefore
		// skips a marker configured only by init unless the base init flags its type.
		this.type = MarkerFormat.eAuto;
		this.style = this.autoStyle = MarkerFormat.eSquare;
		this.sizeTwips = CopyUtil.getMarkerAutoSize();
		this.autoColorIndex = 1;

		this.backColor = 1;
		this.foreColor = 0;
	}

	public int getAutoColorIndex()
	{
		return this.autoColorIndex;
	}

	public int getBackColor()
	{
		// Returns -1 when there is no fill; otherwise the stored index or tagged RGB value is
		// resolved by getRGB from the base class.
		return this.isBackColorNone() ? -1 : this.getRGB(this.backColor);
	}

	public int getBackColorIndex()
	{
		return this.isBackColorNone() ? -1 : this.getPalette().asPaletteIndex(this.backColor);
	}

	public int getForeColor()
	{
		return this.isForeColorNone() ? -1 : this.getRGB(this.foreColor);
	}

	public int getForeColorIndex()
	{
		return this.isForeColorNone() ? -1 : this.getPalette().asPaletteIndex(this.foreColor);
	}

	public double getSizePoints()
	{
		// There are 20 twips per point, so 200 twips gives 10.0.
		return (double)this.sizeTwips / 20;
	}

	public int getSizeTwips()
	{
		return this.sizeTwips;
	}

	public MarkerFormat.EStyle getStyle()
	{
		return this.style;
	}

	public MarkerFormat.EType getType()
	{
		return this.type;
	}

	public boolean isAuto()
	{
		return this.type == MarkerFormat.eAuto;
	}

	public boolean isNone()
	{
		return this.type == MarkerFormat.eNone;
	}

	public boolean isBackColorIndex()
	{
		// No colour counts as the index form, so this returns true for -1.
		if (this.isBackColorNone()) return true;

		this.getPalette();
		return Palette.isPaletteColor(this.backColor);
	}

	public boolean isBackColorNone()
	{
		return this.backColor == -1;
	}

	public boolean isForeColorIndex()
	{
		if (this.isForeColorNone()) return true;

		this.getPalette();
		return Palette.isPaletteColor(this.foreColor);
	}

	public boolean isForeColorNone()
	{
		return this.foreColor == -1;
	}

	public void setAuto()
	{
		this.setType(MarkerFormat.eAuto);
		// setType already flags eType; refreshColors then restores the auto colours, size and
		// shape from the last applyAutoStyle call.
		this.refreshColors();
	}

	public void setBackColor(int red8Green8Blue8)
	{
		// The top byte is forced to 0xfe to mark a direct RGB value rather than a palette index;
		// 0xff would make white 0xffffffff, the -1 that means no colour.
		this.backColor = 0xfe000000 | red8Green8Blue8;

		// setCustom runs as well as the colour flag, so any explicit colour makes the whole marker
		// custom.
		this.setCustom();
		this.setDefineProp(MarkerFormat.eBackColor, true);
	}

	public void setBackColorIndex(int backColor)
	{
		this.backColor = backColor;

		this.setCustom();
		this.setDefineProp(MarkerFormat.eBackColor, true);
	}

	public void setBackColorNone()
	{
		// Clearing goes through the index setter, so a missing fill still counts as a custom,
		// defined background.
		this.setBackColorIndex(-1);
	}

	public void setForeColor(int red8Green8Blue8)
	{
		this.foreColor = 0xfe000000 | red8Green8Blue8;

		this.setCustom();
		this.setDefineProp(MarkerFormat.eForeColor, true);
	}

	public void setForeColorIndex(int foreColor)
	{
		this.foreColor = foreColor;

		this.setCustom();
		this.setDefineProp(MarkerFormat.eForeColor, true);
	}

	public void setForeColorNone()
	{
		this.setForeColorIndex(-1);
	}

	public void setNone()
	{
		// Only the type changes; the colours, size and style field stay as they were, and
		// getStyleValue then reports 0.
		this.setType(MarkerFormat.eNone);
	}

	public void setSizePoints(double sizePoints) throws ErrorDefinitions
	{
		// Rounds half up for positive sizes: 10.33 points gives 207.1 and then 207 twips, while
		// 10.3 gives 206.5 and then 206.
		this.setSizeTwips((int)(.5 + sizePoints * 20));
	}

	public void setSizeTwips(int sizeTwips) throws ErrorDefinitions
	{
		// The check runs before assignment, so a rejected size leaves the size, type and flags
		// unchanged.
		if (!CopyUtil.checkMarkerSize(sizeTwips)) throw new ErrorDefinitions();

		this.sizeTwips = sizeTwips;

		this.setCustom();
		this.setDefineProp(MarkerFormat.eSize, true);
	}

	public void setStyle(MarkerFormat.EStyle style)
	{
		this.style = style;

		this.setCustom();
		this.setDefineProp(MarkerFormat.eStyle, true);
	}

	public void setCustom()
	{
		this.setType(MarkerFormat.eCustom);
	}

	public void setType(MarkerFormat.EType type)
	{
		this.type = type;
		this.setDefineProp(MarkerFormat.eType, true);
	}

	public void validateProperty(PropertyHolder.EProperty eProp) throws ErrorDefinitions
	{
		if (!(eProp instanceof MarkerFormat.EProperty)) throw new ErrorDefinitions();
	}

	public MarkerFormat.EStyle getEStyle(short value) throws ErrorDefinitions
	{
		// Accepts the stored shape codes 1 to 11 only; 0 is handled as none by setStyleValue, and
		// any other code throws.
		switch (value)
		{
			case 1:
				return MarkerFormat.eSquare;
			case 2:
				return MarkerFormat.eDiamond;
			case 3:
				return MarkerFormat.eTriangle;
			case 4:
				return MarkerFormat.eX;
			case 5:
				return MarkerFormat.eStar;
			case 6:
				return MarkerFormat.eDowJonesClose;
			case 7:
				return MarkerFormat.eStdDeviation;
			case 8:
				return MarkerFormat.eCircle;
			case 9:
				return MarkerFormat.ePlus;
			case 10:
				return MarkerFormat.eDownTriangle;
			case 11:
				return MarkerFormat.eDowJonesOpen;
		}
		throw new ErrorDefinitions();
	}

	void applyAutoStyle(int autoColorIndex, short autoStyle) throws ErrorDefinitions
	{
		this.autoColorIndex = autoColorIndex;
		this.autoStyle = this.getEStyle(autoStyle);

		// Custom markers keep their explicit colours; only auto or none markers take the new
		// automatic values.
		if (this.isAuto() || this.isNone()) this.refreshColors();
	}

	void refreshColors()
	{
		// Line-only markers (X, star, plus) have no fill
		if (this.autoStyle == MarkerFormat.eX || this.autoStyle == MarkerFormat.eStar || this.autoStyle == MarkerFormat.ePlus)
			this.backColor = -1;
		else
			this.backColor = this.autoColorIndex;

		// The outline always takes the automatic index, even for line-only shapes whose fill was
		// cleared.
		this.foreColor = this.autoColorIndex;

		this.sizeTwips = CopyUtil.getMarkerAutoSize();

		this.style = this.autoStyle;
	}

	short getStyleValue()
	{
		// None is encoded as 0, the same value setStyleValue turns back into setNone.
		if (this.isNone()) return 0;

		return this.style.getValue();
	}

	void setStyleValue(short value) throws ErrorDefinitions
	{
		if (value == 0)
			this.setNone();
		else
			this.setStyle(this.getEStyle(value));
	}

	void copyTo(MarkerFormat2 markerFormat)
	{
		// An unused marker, or one whose type was never flagged, leaves the target untouched.
		if (!this.isUsed() || !this.isDefineProp(MarkerFormat.eType)) return;

		if (this.isAuto())
			markerFormat.setAuto();
		else
		if (this.isNone())
			markerFormat.setNone();
		else
		{
			// The auto flag is cleared directly, and then only the properties flagged on this
			// marker are written to the target.
			markerFormat.m_bAuto = false;

			if (this.isDefineProp(MarkerFormat.eStyle)) markerFormat.setStyle(this.style.getValue());

			// The second argument is 1 for the fill and 0 for the outline, the same indexes init
			// uses as defaults.
			if (this.isDefineProp(MarkerFormat.eBackColor)) markerFormat.setBackground(this.isBackColorNone() ? -1 : this.getPalette().asPaletteIndex(this.backColor, 1));

			if (this.isDefineProp(MarkerFormat.eForeColor)) markerFormat.setForeground(this.isForeColorNone() ? -1 : this.getPalette().asPaletteIndex(this.foreColor, 0));

			if (this.isDefineProp(MarkerFormat.eSize)) markerFormat.setSize(this.sizeTwips);
		}
	}

	void copyFrom(MarkerFormat2 markerFormat) throws ErrorDefinitions
	{
		// All five flags are set first, on every branch, so even an automatic source yields a
		// fully defined marker.
		this.setDefineProp(MarkerFormat.eType, true);
		this.setDefineProp(MarkerFormat.eStyle, true);
		this.setDefineProp(MarkerFormat.eBackColor, true);
		this.setDefineProp(MarkerFormat.eForeColor, true);
		this.setDefineProp(MarkerFormat.eSize, true);

		if (markerFormat.m_bAuto)
			this.type = MarkerFormat.eAuto;
		else
		if (markerFormat.isNone())
			this.type = MarkerFormat.eNone;
		else
		{
			this.type = MarkerFormat.eCustom;

			this.backColor = markerFormat.m_iBackground;
			this.foreColor = markerFormat.m_iForeground;
			this.sizeTwips = markerFormat.m_iSize;
			// An unknown style code throws here after the type, colours and size have already been
			// taken over.
			this.style = this.getEStyle(markerFormat.m_sStyle);
		}
	}
}
