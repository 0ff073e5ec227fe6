package chart;

import app.binary.CellValue;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.ErrorDefinitions;
import app.binary.FormatFlag;
import app.binary.LocalizedException;
import app.binary.LockGroup;
import app.binary.NumberFormatImpl;
import app.binary.PropertyHolder;
import app.binary.PropertyState;
import app.drawing.DrawingGroup;
import app.drawing.FillFormatSpec;
import app.paint.CellAlignment;
import app.paint.CellFormat;
import app.paint.CharacterFormat;
import app.paint.FillFormat;
import app.paint.Palette;

/**
 * Series-level chart format built on CellFormat. It owns seven sub-format objects and sends almost
 * every getter and setter to one of them. The defined and used flags combine the data label,
 * marker and line sub-formats with the inherited state.
 */
public class SeriesFormat2 extends CellFormat
	implements DataPointFormat, ChartContext
{
	SeriesFormatTextProps alignFormat;

	TokenWriter fillFormat;

	AutoScaleProps fontFormat;

	DataLabelProps dataLabel;

	LinkedNumberFormat numberFormat;

	MarkerFormat3 markerFormat;

	LineFormat2	lineFormat;

	/**
	 * The owning chart supplies the model source, which provides the drawing group, the palette
	 * and value-format conversion, and it also supplies the lock group.
	 */
	ChartImpl chart;

	CellValue valueFormatSample;

	SeriesFormat2(ChartImpl chart1)
	{
		// The chart is assigned before the sub-formats are created, so they can already reach it
		// through this object. Each one receives this as its owner.
		chart = chart1;
		// Sub-formats must exist before init(), because init() calls init() on every field and
		// would fail on a null one.
		createFormats();
		init();
	}

	/**
	 * Copying through the shared-container hooks is not supported here, so both hooks throw
	 * UnsupportedOperationException.
	 */
	protected CopyableContainer sharedNewInstance(CopyInfo i)
	{
		throw new UnsupportedOperationException();
	}

	protected void sharedCopy(CopySource source, CopyInfo info)
	{
		throw new UnsupportedOperationException();
	}
	
	public AxisOrientation align()
	{
		return alignFormat;
	}

	public DataLabelInfo dataLabel()
	{
		return dataLabel;
	}

	public FillFormatSpec fill()
	{
		return fillFormat;
	}

	public AutoScalable font()
	{
		return fontFormat;
	}

	public CellAlignment getAlignFormat()
	{
		return alignFormat;
	}

	public ChartImpl getChart()
	{
		return chart;
	}

	public short getDataLabelPosition()
	{
		return dataLabel.getPosition().getValue();
	}

	public String getDataLabelSeparator()
	{
		return dataLabel.getSeparator();
	}

	// Maps the data label type bits to the public label type code.
	public short getDataLabelType()
	{
		// Only exact values match. For example, a stored type of 10 returns 4, while any other
		// combination such as 6 falls to the default and reads as 0.
		switch(dataLabel.getType())
		{
			case 4:
				return 1;
			case 8:
				return 2;
			case 2:
				return 3;
			case 10:
				return 4;
			case 16:
				return 5;
			default:
				return 0;
		}
	}

	public int getDataLabelTypes()
	{
		return dataLabel.getType();
	}

	public DrawingGroup getDrawingGroup()
	{
		// The drawing group and the palette are looked up through the chart's model source on
		// every call, not cached in this object.
		return chart.getModelSource().getDrawingGroupImpl();
	}

	protected FillFormat getFillFormat()
	{
		return fillFormat;
	}

	protected CharacterFormat getFontFormat()
	{
		return fontFormat;
	}

	public LockGroup getGroup()
	{
		return chart.getGroup();
	}

	public int getLineColor()
	{
		return lineFormat.getColor();
	}

	public int getLineColorIndex()
	{
		return lineFormat.getColorIndex();
	}

	public short getLineStyle()
	{
		return lineFormat.getStyleCode();
	}

	public int getLineWeight()
	{
		return lineFormat.getWeightValue();
	}

	public int getMarkerBackground()
	{
		return markerFormat.getBackColor();
	}

	public int getMarkerForeground()
	{
		return markerFormat.getForeColor();
	}

	public int getMarkerSize()
	{
		return markerFormat.getSizeTwips();
	}

	public short getMarkerStyle()
	{
		return markerFormat.getStyleValue();
	}

	public NumberFormatImpl getNumberFormat()
	{
		return numberFormat;
	}

	public short getPattern()
	{
		// Textured fills report either 89 or the preset texture value, and gradients report the
		// compatibility gradient code. Every other fill type uses the inherited pattern.
		FillFormat.EType type = fillFormat.getType();
		if (type == FillFormatSpec.eFillTextured)
		{
			// 89 stands for a user-supplied texture
			if (fillFormat.isTextureTypeUser())
			{
				return 89;
			}
			else
			{
				return fillFormat.getPresetTexture().getValue();
			}
		}
		else if (type == FillFormatSpec.eFillGradient)
		{
			return fillFormat.getCompatGradient();
		}
		else
		{
			return super.getPattern();
		}
	}

	public Palette getPalette()
	{
		return chart.getModelSource().getPalette();
	}

	public String getPatternURL()
	{
		return fillFormat.getTextureName();
	}

	public void init()
	{
		// Each of the seven sub-formats is reset in turn; the order has no dependencies among them
		// in this class.
		alignFormat.init();
		fillFormat.init();
		fontFormat.init();
		dataLabel.init();
		numberFormat.init();
		markerFormat.init();
		lineFormat.init();
	}

	public boolean isAnythingDefined()
	{
		// Only the data label, marker and line sub-formats are checked explicitly; everything else
		// comes from the superclass check.
		return dataLabel.isDefined() ||
			markerFormat.isDefined() ||
			lineFormat.isDefined() ||
			super.isAnythingDefined();
	}

	public boolean isAnythingUsed()
	{
		return dataLabel.isUsed() ||
			markerFormat.isUsed() ||
			lineFormat.isUsed() ||
			super.isAnythingUsed();
	}
	
	public boolean isFillShadow()
	{
		// The fill shadow flag is stored on the line format, not on the fill format.
		return lineFormat.isShadow();
	}

	public boolean isLineAuto()
	{
		return lineFormat.isAuto();
	}

	public boolean isMarkerAuto()
	{
		return markerFormat.isAuto();
	}

	public boolean isPatternAuto()
	{
		return fillFormat.isAuto();
	}

	public boolean isValueFormatLinkedToDataSource()
	{
		return numberFormat.isLinkedToDataSource();
	}

	public LineFormat line()
	{
		return lineFormat;
	}

	public MarkerFormat marker()
	{
		return markerFormat;
	}

	public DataSourceLinked number()
	{
		return numberFormat;
	}

	public void setAllDefined(boolean yes)
	{
		// Applies the flag to the same three sub-formats that isAnythingDefined checks, then to
		// the superclass, so the two methods stay consistent.
		dataLabel.setAllDefined(yes);
		markerFormat.setAllDefined(yes);
		lineFormat.setAllDefined(yes);
		super.setAllDefined(yes);
	}

	public void setAllUsed(boolean yes)
	{
		dataLabel.setAllUsed(yes);
		markerFormat.setAllUsed(yes);
		lineFormat.setAllUsed(yes);
		super.setAllUsed(yes);
	}

	public void setDataLabelPosition(short pos) throws LocalizedException
	{
		dataLabel.setPosition(pos);
	}

	public void setDataLabelSeparator(String separator)
	{
		dataLabel.setSeparator(separator);
	}

	// Maps the public label type code to the data label type bits.
	public void setDataLabelType(short type) throws LocalizedException
	{
		// This is the inverse of getDataLabelType for codes 0 to 5. For example, code 4 stores 10,
		// and reading it back gives 4 again.
		int tp = 0;
		switch(type)
		{
			case 0:
				tp = 0;
				break;
			case 1:
				tp = 4;
				break;
			case 2:
				tp = 8;
				break;
			case 3:
				tp = 2;
				break;
			case 4:
				tp = 10;
				break;
			case 5:
				tp = 16;
				break;
			default:
				throwF1BadArgument();
				break;
		}
		// The NoCheck setter is used because tp can only hold one of the six values produced by
		// the switch.
		dataLabel.setTypeNoCheck(tp);
	}

	public void setDataLabelTypes(int types)
		throws LocalizedException
	{
		dataLabel.setType(types);
	}
	
	public void setFillShadow(boolean yes)
	{
		lineFormat.setShadow(yes);
	}

	public void setLineAuto(boolean yes)
	{
		// Turning auto off switches the line to custom only if it is not set to none, so a hidden
		// line stays hidden.
		if (yes)
		{
			lineFormat.setAuto();
		}
		else
		{
			if (!lineFormat.isNone())
			{
				lineFormat.setCustom();
			}
		}
	}

	public void setLineColor(int color)
	{
		// The type read before the change is written back afterwards, so whatever type setColor
		// leaves behind is replaced by the previous one. The index, weight and marker setters
		// below do the same.
		LineFormat.EType type = lineFormat.getType();
		lineFormat.setColor(color);
		lineFormat.setType(type);
	}

	public void setLineColorIndex(int index)
	{
		LineFormat.EType type = lineFormat.getType();
		lineFormat.setColorIndex(index);
		lineFormat.setType(type);
	}

	public void setLineStyle(short style) throws LocalizedException
	{
		// The style is validated by the paint-level LineFormat before it is stored.
		app.paint.LineFormat.checkStyle(style);
		lineFormat.setStyleCode(style);
	}

	public void setLineWeight(int number) throws LocalizedException
	{
		// The weight index is validated before any state changes, so a rejected value leaves the
		// line untouched.
		if (!CopyUtil.checkLineWeight(number))
		{
			throwF1BadArgument();
		}
		LineFormat.EType type = lineFormat.getType();
		lineFormat.setWeightFromIndex(number);
		lineFormat.setType(type);
	}

	public void setMarkerAuto(boolean yes)
	{
		if (yes)
		{
			markerFormat.setAuto();
		}
		else
		{
			if (!markerFormat.isNone())
			{
				markerFormat.setCustom();
			}
		}
	}

	public void setMarkerBackground(int color)
	{
		// Unlike the index-based marker setters, the direct color setters do not save and restore
		// the marker type.
		markerFormat.setBackColor(color);
	}

	public void setMarkerBackgroundIndex(int index)
	{
		MarkerFormat.EType type = markerFormat.getType();
		markerFormat.setBackColorIndex(index);
		markerFormat.setType(type);
	}

	public void setMarkerForeground(int color)
	{
		markerFormat.setForeColor(color);
	}

	public void setMarkerForegroundIndex(int index)
	{
		MarkerFormat.EType type = markerFormat.getType();		
		markerFormat.setForeColorIndex(index);
		markerFormat.setType(type);
	}

	public void setMarkerSize(int size) throws LocalizedException
	{
		MarkerFormat.EType type = markerFormat.getType();
		// The size is given in twips, matching getMarkerSize.
		markerFormat.setSizeTwips(size);
		markerFormat.setType(type);
	}

	public void setMarkerStyle(short style) throws LocalizedException
	{
		markerFormat.setStyleValue(style);
	}

	public void setPatternAuto(boolean yes)
	{
		fillFormat.setAuto(yes);
	}

	public void setPatternURL(String url)
	{
		fillFormat.setUserTexture(url);
	}

	public void setValueFormatLinkedToDataSource(boolean link)
	{
		numberFormat.setLinkedToDataSource(link);
	}

	public void values2Indexes()
	{
		// After the inherited conversion, a used number format that has a value format object gets
		// that object replaced by the one the model source makes from it. A null object is left as
		// it is.
		super.values2Indexes();
		if (numberFormat.isUsed())
		{
			if (numberFormat.getValueFormatObject() != null)
			{
				numberFormat.setValueFormatObject(chart.getModelSource().makeValueFormat(numberFormat.getValueFormatObject()));
			}
		}
	}

	// the value that the number format is shown with
	void setValueFormatSampleValue(CellValue value)
	{
		// Stored only; nothing in this class reads it back.
		valueFormatSample = value;
	}

	void applyNumberFormat(FormatFlag flag)
	{
		// The number format is responsible for the linked-to-data-source check named by the call.
		numberFormat.applyValueFormatIfLinked(flag);
	}

	private void createFormats()
	{
		alignFormat = new SeriesFormatTextProps(this);
		fillFormat = new TokenWriter(this);
		fontFormat = new AutoScaleProps(this);
		// The data label receives this object twice, filling both of its constructor's owner
		// roles.
		dataLabel = new DataLabelProps(this, this);
		numberFormat = new LinkedNumberFormat(this);
		markerFormat = new MarkerFormat3(this);
		lineFormat = new LineFormat2(this);
	}

	// Maps a chart property code to its property descriptor.
	protected PropertyHolder.EProperty propertyOf(short prop) throws ErrorDefinitions
	{
		// Codes 18 and 34 to 38 and 500 to 510 are handled here, and formatOf maps the same
		// seventeen codes to their holders. For example, 35 yields LineFormat.eColor here and
		// lineFormat in formatOf. Any other code goes to the superclass.
		switch (prop)
		{
			case 18:
				return FillFormatSpec.eFillType;

			case 34:
				return LineFormat.eStyle;

			case 35:
				return LineFormat.eColor;

			case 36:
				return LineFormat.eWeight;

			case 37:
				return LineFormat.eType;

			case 38:
				return FillFormatSpec.eAuto;

			case 500:
				return DataLabelInfo.eType;

			case 501:
				return DataLabelInfo.ePosition;

			case 502:
				return MarkerFormat.eStyle;

			case 503:
				return MarkerFormat.eForeColor;

			case 504:
				return MarkerFormat.eBackColor;

			case 505:
				return MarkerFormat.eSize;

			case 506:
				return MarkerFormat.eType;

			case 507:
				return DataSourceLinked.eLinked;

			case 508:
				return LineFormat.eShadow;

			case 509:
				return AutoScalable.eAutoScale;

			case 510:
				return DataLabelInfo.eSeparator;

			default:
				return super.propertyOf(prop);
		}
	}

	// Maps a chart property code to the format object that holds it.
	protected PropertyState formatOf(short prop)
	{
		// Codes are grouped by holder: 18 and 38 go to the fill, 34 to 37 and 508 to the line,
		// 500, 501 and 510 to the data label, 502 to 506 to the marker, 507 to the number format,
		// and 509 to the font.
		switch (prop)
		{
			case 18:
			case 38:
				return fillFormat;

			case 34:
			case 35:
			case 36:
			case 37:
			case 508:
				return lineFormat;

			case 500:
			case 501:
			case 510:
				return dataLabel;

			case 502:
			case 503:
			case 504:
			case 505:
			case 506:
				return markerFormat;

			case 507:
				return numberFormat;

			case 509:
				return fontFormat;

			default:
				return super.formatOf(prop);
		}
	}
}
