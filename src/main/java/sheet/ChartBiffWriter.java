/*
 * Serializes a chart model into a stream of numbered binary records through BiffBookWriter, and
 * also answers the drawing writer's callbacks for anchors, client data and text boxes.
 * writeChartBody drives the output in a fixed order: print settings, drawing, series blocks from
 * writePlotGroups, error bars, trend lines, axis groups with their chart groups, the title, data
 * labels, dimensions and cached cell values. A record is opened with startRecord or
 * startRecordIndexed, filled with put calls on the book writer, then closed, and nested content
 * sits between paired empty records 4147 and 4148. Two inherited flags set in the constructor
 * steer the layout: ready when the target version is at least 8, and dirty when the target is not
 * an isF1File target, in which case values are remapped or dropped with setLostData. The ordinal
 * counter is shared by series, error bars and trend lines, so writePlotGroups has to run before
 * writeErrorBars and writeTrendLines.
 */
package sheet;

import app.binary.Guid;
import app.binary.CellMatrix;
import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.DateParts;
import app.binary.SparseArray;
import app.drawing.ClientAnchor;
import app.drawing.ClientShapeWriter;
import app.drawing.DrawingClient3;
import app.drawing.EscherShapeWriter;
import app.drawing.PropertyBag;
import app.drawing.ShapeImpl;
import app.drawing.ShapeUtils;
import app.paint.Bounds;
import app.paint.Font;
import app.paint.Palette;
import app.paint.Point2;
import app.paint.SizeBasis;
import app.paint.TextStyle;
import buffer.GrowableBuffer;
import chart.AutoBounds;
import chart.Axis3;
import chart.AxisTitle;
import chart.CategoryAxis;
import chart.CategoryAxisOptions;
import chart.Chart3DSettings;
import chart.ChartAnchor;
import chart.ChartGroup2;
import chart.ChartSplit;
import chart.DataLabel;
import chart.DataLabelImpl;
import chart.DateAxis;
import chart.ErrorBar;
import chart.FillFormat;
import chart.LabelBase;
import chart.Legend;
import chart.LegendItem;
import chart.LineFormat3;
import chart.MarkerFormat2;
import chart.PlotGroupContainer;
import chart.PrintInfo;
import chart.SeriesFormat;
import chart.SeriesImpl;
import chart.SeriesPoint;
import chart.StockBar;
import chart.StockOptions;
import chart.TitleLabel;
import chart.SeriesStyle;
import chart.ValueAxis;
import chart.ValueAxisInfo;

import java.nio.ByteBuffer;

/**
 * Inherits model, sheetData, source, palette, modelOnly and the ready and dirty flags from
 * ChartContext. As a ClientShapeWriter it can be handed to EscherShapeWriter, which calls back
 * here for anchors and client records.
 */
class ChartBiffWriter extends ChartContext implements ClientShapeWriter
{
	/**
	 * Book-level writer that owns the record buffer; every startRecord, put and endRecord call
	 * here goes through it.
	 */
	BiffBookWriter writer;

	/**
	 * Created on first use by getGelFrameWriter and reused for every later gel frame in the chart.
	 */
	EscherShapeWriter gelFrameWriter;
	/**
	 * Running series number written into the series index records; writePlotGroups, writeErrorBars
	 * and writeTrendLines each advance it, so its value depends on their call order.
	 */
	int ordinal;

	ChartBiffWriter(ChartImpl model, BiffBookWriter file, boolean includeData)
	{
		super(model, includeData);

		writer = file;

		// ready selects the longer record layouts: many writers append extra color indexes or
		// fields only when it is true.
		ready =
			writer.getBiffVersion() >= 8;

		ordinal = 0;

		// dirty means the target is not an isF1File target; the map methods below then translate
		// values that target lacks, and several writers call setLostData instead of writing
		// unsupported settings.
		dirty = !writer.isF1File();

		// Called before any record is written so the sheet data is in its file-ready state when
		// writeChartBody reads it.
		sheetData.prepareForFile();
	}

	//
	// writing methods
	//

	// 16.16 fixed point
	int toFixedPoint(double num) 
	{	
		// Integer part goes in the high 16 bits and the fraction, scaled by 65536, in the low 16
		// bits. For 2.5 the result is (2 << 16) | 32768 = 0x00028000; for 720.0 it is 720 << 16.
		return
			(((int)num) << 16) | (int)((num - (int)num) * 65536.0);
	}

	//
	// callbacks from the drawing writer
	//

	public void writeClientAnchor(
		GrowableBuffer	buffer,
		Object	shape,
		ClientAnchor	format,
		DrawingClient3	client)
		throws Exception
	{
		// The drawing writer passes a generic ClientAnchor, but this writer only receives chart
		// anchors, so the cast is expected to hold.
		ChartAnchor anchor = (ChartAnchor)format;
		
		// Only bit 0x0002 is ever set here, and only when the anchor must not resize with its
		// cells.
		int flags1 = 0x0000;

		if (anchor.m_bDontSize)
			flags1 |= 0x0002;

		// The anchor body is 18 bytes: a 2-byte flag word then left, top, right and bottom as
		// 4-byte ints.
		buffer.putShort((short)flags1);
		buffer.putInt(anchor.left);
		buffer.putInt(anchor.top);
		buffer.putInt(anchor.right);
		buffer.putInt(anchor.bottom);
	}

	public void writeClientData(
		GrowableBuffer	buffer,
		Object	bundle,
		ShapeImpl		shape)
		throws Exception
	{
		// Client data and text boxes are delegated to the book writer so charts share its encoding
		// for shapes.
		writer.writeClientData(buffer, bundle, shape);
	}

	public void writeClientTextbox(
		GrowableBuffer	buffer,
		Object	bundle,
		ShapeImpl		shape)
		throws Exception
	{
		writer.writeClientTextbox(buffer, bundle, shape);
	}

	/**
	 * Lazily builds the gel frame writer with this object as its client, so its anchor and
	 * client-data callbacks land in the methods above.
	 */
	EscherShapeWriter getGelFrameWriter()
	{
		if (gelFrameWriter == null)
			gelFrameWriter = new EscherShapeWriter(this);

		return gelFrameWriter;
	}

	final void startRecord(int id)
		throws Exception
	{
		writer.start(id);
	}

	final void startRecordIndexed(int id, int ix)
		throws Exception
	{
		writer.start(id, ix);
	}

	/**
	 * Defers to the book writer's color index adjustment; defaultIndex is the value it works with
	 * when the palette index needs replacing, such as 77 for text and line colors, 65 for fill
	 * foreground and 64 for fill background.
	 */
	int toColorIndex(int index, int defaultIndex)
	{
		return writer.adjustColorIndex(index, defaultIndex);
	}

	/**
	 * Only in dirty mode are placements folded: 5 and 6 become 3, 8 and 9 become 4, and every
	 * other value passes through unchanged.
	 */
	short mapLegendPlacement(short value)
	{
		if (dirty)
		{
			switch (value)
			{
				case 5:
				case 6:
					value = 3;
					break;

				case 8:
				case 9:
					value = 4;
					break;
			}
		}

		return value;
	}

	/**
	 * Pen styles and weights are converted through LineFormat3 only in dirty mode; otherwise the
	 * stored values are written as they are.
	 */
	int mapLineStyle(int style)
	{
		if (dirty)
			style = LineFormat3.penToExcelStyle(style);

		return style;
	}

	int mapLineWeight(int weight)
	{
		if (dirty)
			weight = LineFormat3.penToExcelWeight(weight);

		return weight;
	}

	/**
	 * In dirty mode marker style 10 becomes 3 and 11 becomes 7; other styles are kept.
	 */
	short mapMarkerStyle(short style)
	{
		if (dirty)
		{
			switch (style)
			{
			case 10:
				style = 3;
				break;
			case 11:
				style = 7;
				break;
			}
		}

		return style;
	}

	/**
	 * Returns the orientation type, except that type 4 (free rotation) is collapsed to one of the
	 * fixed codes.
	 */
	int getOrientationCode(TextStyle style)
	{
		int textOrientation = style.getOrientationType();

		// rotated text is mapped to the nearest fixed orientation
		if (textOrientation == 4)
		{
			int rotation = style.getOrientationValue();

			// Angles strictly between 45 and 90 give code 2, strictly between -90 and -45 give
			// code 3, and anything else, including exactly 45, 90, -45 or -90, gives 0. For
			// example 60 gives 2, -60 gives 3 and 30 gives 0.
			if (rotation < 90 && rotation > 45)
				textOrientation = 2;
			else if (rotation > -90 && rotation < -45)
				textOrientation = 3;
			else
				textOrientation = 0;
		}

		return textOrientation;
	}

	/**
	 * Converts the signed orientation angle to the stored form: 91 becomes 255, negative angles
	 * become 90 plus their magnitude, so -30 gives 120, and positive angles such as 45 are kept.
	 */
	int getRotation(TextStyle model)
	{
		int rotation = model.getOrientationValue();

		if (rotation == 91)
			rotation = 255;
		else if (rotation < 0)
			rotation = 90 + Math.abs(rotation);

		return rotation;
	}

	/**
	 * Dirty-mode folding of time units: 0 to 4 become 0, 5 and 6 become 1, 7 becomes 2, and any
	 * other unit is returned unchanged, as is every unit when dirty is false.
	 */
	short mapTimeUnit(short sourceUnit)
	{
		if (dirty)
		{
			switch (sourceUnit)
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					return 0;

				case 5:
				case 6:
					return 1;

				case 7:
					return 2;
			}
		}

		return sourceUnit;
	}

	/**
	 * In dirty mode a serial date is turned into a count of the given unit since 1900: unit 1
	 * gives months as (year - 1900) * 12 + (month - 1), unit 2 gives years as year - 1900, and
	 * other units keep the serial value.
	 */
	double toDateValue(double value, short unit)
	{
		if (dirty)
		{
			switch (unit)
			{
			case 1:
				{
					// numberToDate fills the year and month fields from the serial number; the 0
					// argument is passed through as given.
					DateParts date = new DateParts();

					date.numberToDate(value, 0);

					value =
						((date.m_nYear - 1900) * 12) +
						(date.m_nMonth - 1);
				}
				break;
				
			case 2:
				{
					DateParts date = new DateParts();

					date.numberToDate(value, 0);

					value = (date.m_nYear - 1900);
				}
				break;
			}
		}

		return value;
	}

	//
	// chart building methods
	//

	void writeChartBody()
		throws Exception
	{
		// compactChart is forced off for the body so writeChartType writes the full form, and the
		// saved value is put back as the method's last step.
		boolean saveFlag = writer.compactChart;

		writer.compactChart = false;

		// In modelOnly mode the leading chart type record is skipped and the body ends with sheet
		// view records instead of record 10.
		if (!modelOnly)
			writeChartType();

		PrintInfo printInfo = sheetData.m_printInfo;

		// Records 131 and 132 carry the horizontal and vertical centering flags as 0 or 1 shorts;
		// 38 to 41 carry the four page margins as doubles.
		startRecord(131);
		writer.putShort((short)BiffBookWriter.b2i(printInfo.m_bHCenter));
		endRecord();

		startRecord(132);
		writer.putShort((short)BiffBookWriter.b2i(printInfo.m_bVCenter));
		endRecord();

		writeDoubleRecord(
			38,
			printInfo.m_dLeftMargin);

		writeDoubleRecord(
			39,
			printInfo.m_dRightMargin);

		writeDoubleRecord(
			40,
			printInfo.m_dTopMargin);

		writeDoubleRecord(
			41,
			printInfo.m_dBottomMargin);

		writePageSetup(printInfo);

		startRecord(51);
		writer.putShort(printInfo.m_sPrintSize);
		endRecord();

		// Before version 8 the extern sheet table must be written into the chart stream so later
		// formulas can refer to it.
		if (!ready)
			writer.getCalcWriter().writeExternSheets(source.m_sheet, writer);

		writeFontSizes();

		writeDrawing();

		// Record 4098 holds the chart position and size in 16.16 fixed point, with the origin
		// fixed at 0,0 and the size taken from twips divided by 20; a width of 14400 twips gives
		// 720.0, written as 720 << 16.
		startRecord(4098);

		Bounds bounds = sheetData.m_twipsCoordinates;
		
		int fixedPoint0 = toFixedPoint(0);
		int fixedPoint1 = toFixedPoint(0);
		int fixedPoint2 = toFixedPoint((bounds.width / 20.0));
		int fixedPoint3 = toFixedPoint((bounds.height / 20.0));

		writer.putInt(fixedPoint0);
		writer.putInt(fixedPoint1);
		writer.putInt(fixedPoint2);
		writer.putInt(fixedPoint3);

		endRecord();

		writeEmptyRecord(4147);

		startRecord(4196);
		// The plot growth factors go out as two 16.16 fixed point ints.
		writer.putInt(toFixedPoint(model.m_dPlotGrowthX));
		writer.putInt(toFixedPoint(model.m_dPlotGrowthY));
		endRecord();

		// The sheet-level frame is written only when its format differs from the default.
		if (!sheetData.m_label.isDefaultBackDropFormat(true))
			writeFormatBlock(sheetData.m_label, false, true);

		// Series blocks come first, then error bars and trend lines, which reuse the ordinal
		// counter left by the series.
		writePlotGroups();
		writeErrorBars();
		writeTrendLines();

		startRecord(4164);

		// Flag 0x0001 is set when there is more than one axis group or a non-zero chart type;
		// 0x0018 marks a manual layout.
		int axesCount = model.getAxesCount();
		int flags = 0x0000;

		if (axesCount > 1 || sheetData.getChartType() != 0)
			flags |= 0x0001;

		if (source.plotVisibleOnly)
			flags |= 0x0002;

		if (!source.sizeWithWindow)
			flags |= 0x0004;

		if (!sheetData.isAutoLayout())
			flags |= 0x0018;

		writer.putShort((short)flags);
		writer.putShort(model.m_sEmptyValuesType);
		endRecord();

		if (ready)
		{
			Formula defaultFormula = null;
			boolean seriesInRows = false;

			// Only non-dirty targets get the range formula and orientation linked into the sheet
			// label; otherwise the label is written with no default formula.
			if (!dirty && source.isRangeData())
			{
				defaultFormula = source.getRangeData().formulaData.formula;
				seriesInRows = source.getRangeData().seriesInRows;
			}

			writeLabelLink(2, sheetData.m_label, defaultFormula, seriesInRows);
			writeLabelLink(3, model.m_label, null, false);
		}

		startRecord(4166);

		// Dirty targets hold at most two axis groups, so a third or later group is not written;
		// e.g. 3 groups become 2.
		if (dirty)
			axesCount = Math.min(2, axesCount);

		// An empty secondary group is also dropped, so 2 groups with nothing plotted on group 1
		// are written as 1.
		if (axesCount == 2 && model.getAxesImpl(1).isPlotGroupsEmpty())
			axesCount--;

		writer.putShort((short)axesCount);
		
		endRecord();

		AutoBounds plotFrameLocation = model.m_label.m_location;
		Bounds handlePositions = model.getAxisLocation(0);

		// Each axis group gets a 4161 record with its index and the bounds from axis location 0,
		// then its axes and chart groups between 4147 and 4148.
		for (int j = 0; j < axesCount; j++)
		{
			boolean isPrimaryAxis = (j == 0);

			startRecord(4161);
			writer.putShort((short)j);
			writer.putInt(handlePositions.x);
			writer.putInt(handlePositions.y);
			writer.putInt(handlePositions.width);
			writer.putInt(handlePositions.height);
			endRecord();

			writeEmptyRecord(4147);

			PlotGroupContainer plotGroups = model.getAxesImpl(j);

			// Outside dirty mode, only the primary group writes a location and an x axis;
			// secondary groups write y and z axes only.
			if (dirty || isPrimaryAxis)
			{
				// Secondary groups in dirty mode take their location from getPaletteBuffer instead
				// of the plot frame.
				writeLocation(isPrimaryAxis ? plotFrameLocation : getPaletteBuffer(), 2, 2);
				writeAxis(plotGroups.getXAxisImpl(), isPrimaryAxis);
			}

			writeAxis(plotGroups.getYAxisImpl(), isPrimaryAxis);

			if (model.do3Dimensional())
				writeAxis(plotGroups.getZAxisImpl(), isPrimaryAxis);

			// The plot area frame is written once, inside the primary group, and only when it is
			// not default.
			if (isPrimaryAxis && !model.m_label.isDefaultBackDropFormat(true))
			{
				writeEmptyRecord(4149);
				writeFormatBlock(model.m_label, true, true);
			}

			int plotGroupCount = plotGroups.getPlotGroupCount();

			for (int k = 0; k < plotGroupCount; k++)
				writeChartGroup(plotGroups.getPlotGroupImpl(k));

			writeEmptyRecord(4148);
		}

		TitleLabel title = sheetData.m_title;

		// A hidden title is still written in dirty mode, with no text or formula and the
		// introduceSelf flag set.
		if (title.isVisible())
		{
			Formula formula = null;

			// With range-based data the title carries its formula link so it stays tied to the
			// source cells.
			if (source.isRangeData())
				formula = source.getRangeData().titleData.formula;

			writeTextData(
				title,
				null,
				formula,
				title.getText(),
				sheetData.isAutoLayout(),
				false, false,
				1,
				0,
				0);
		}
		else if (dirty)
		{
			writeTextData(
				title,
				null,
				null, 
				null,
				true,
				false, true,
				1,
				0,
				0);
		}

		writeDataLabels();

		writeEmptyRecord(4148);

		writeDimensions();

		// isReady is called here rather than reading the field; when it returns true, the cached
		// values for link types 2, 1 and 3 follow, each introduced by a 4197 record with that
		// type.
		if (isReady())
		{
			int dataPointCount = sheetData.getMaxDataPointCount();
			int seriesCount = source.data.getSeriesCount();

			writeErrorBarType(2);
			writeSeriesLabels((short)2, seriesCount, dataPointCount);

			writeErrorBarType(1);
			writeSeriesLabels((short)1, seriesCount, dataPointCount);

			writeErrorBarType(3);
			writeSeriesLabels((short)3, seriesCount, dataPointCount);
		}

		// modelOnly appends the sheet view and its zoom. Otherwise record 10 closes the
		// body.
		if (modelOnly)
		{
			// modelOnly output appends the sheet view and its zoom, using the view info for the
			// writer's book view or a default.
			writer.writeSheetView(source.m_sheet);

			writer.writeSheetZoom(source.m_sheet.findViewInfoOrDefault(writer.bookView));
		}
		else
			writeEmptyRecord(10);

		// Restores the compactChart value saved on entry.
		writer.compactChart = saveFlag;
	}

	void endRecord()
		throws Exception
	{
		// write(true) finishes the record that startRecord opened on the book writer.
		writer.write(true);
	}

	void writeSeriesFormula(
		int index, int tokenCount, boolean fAbs, 
		int stringNumber, Formula formula)
		throws Exception
	{
		writeFormulaRecord(index, tokenCount, fAbs, stringNumber, formula, null);
	}

	void writeFormulaRecord(
		int index, int tokenCount, boolean fAbs, 
		int stringNumber, Formula formula, sheet.CellValue values)
		throws Exception
	{
		writeFormulaBody(index, tokenCount, fAbs, stringNumber, formula, false, values, 0);
	}

	/**
	 * index selects which link the formula is for (0 name or text, 1 to 3 value columns) and ix is
	 * the record index passed to startRecordIndexed.
	 */
	void writeFormulaBody(
		int index, int tokenCount, boolean fAbs, 
		int stringNumber, Formula formula, boolean hasAttachedArray,
		sheet.CellValue values, int ix)
		throws Exception
	{
		startRecordIndexed(4177, ix);

		// A null values argument counts as no array, so only the token count path is used.
		boolean valuesAreArray = values != null ? values.isEitherArray() : false;

		writer.put((byte)index);
		// When the values are an array the second byte is forced to 1 regardless of tokenCount.
		writer.put((byte)(valuesAreArray ? 1 : tokenCount));

		int flags = 0;

		if (fAbs)
			flags |= 0x0001;
		
		if (hasAttachedArray)
			flags |= 0x0002;
		
		writer.putShort((short)flags);
		writer.putShort((short)stringNumber);

		// Targets at F1 version 1793 or later store only an index to the formula; ready targets
		// with array values write a zero length and no tokens; all others write the prepared
		// formula length followed by its tokens.
		if (writer.getF1Version() >= 1793)
			writer.writeFormulaIndex(formula);
		else if (isReady() && valuesAreArray)
		{
			writer.putShort((short)0);
		}
		else
		{
			// prepareFormula returns the byte length of the formula tokens, which must precede
			// them in the record.
			int currentOffset = writer.prepareFormula(formula, 0, 0, 0);
			writer.putShort((short)currentOffset);

			writer.writeFormula();
		}

		endRecord();
	}

	void writeFill(FillFormat model)
		throws Exception
	{
		startRecord(4106);

		// For gel frames on isF1BeforeVersion11 targets, colors and pattern are read from the
		// shape properties into this record; other targets keep the fill colors here and write the
		// gel frame separately in writeGelFrames, so no fill takes both paths.
		boolean isF1 = writer.isF1BeforeVersion11();
		String patternImageResID = null;

		int foreground = model.getForeColor();
		int background = model.getBackColor();
		short pattern = model.getType();
		int flags = 0;

		if (model.isAuto())
			flags |= 0x0001;

		if (model.isInvertNegative())
			flags |= 0x0002;

		if (model.isGelFrame() && isF1)
		{
			PropertyBag properties = model.getPropertyContainer();

			int backdropType = properties.getInt((short)384);

			// Property colors are mapped to palette indexes, with 0xFFFFFF as the fallback color
			// argument.
			background = ShapeUtils.getPaletteIndex(
				palette, properties.getInt((short)385), 0xFFFFFF);


			foreground = ShapeUtils.getPaletteIndex(
				palette, properties.getInt((short)387), 0xFFFFFF);

			switch (backdropType)
			{
			case 1:
			{
				// Backdrop type 1 is a pattern: the pattern identifier is read as a Guid starting
				// at byte 8 of property 390, looked up in the drawing group's pattern cache, and
				// translated through EscherPropertyUtil.m_patterns.
				byte[] pbxPatternBuffer = properties.getByteBufferDirect((short)390).array();

				Guid patternSettings =
					new Guid(pbxPatternBuffer, 8);
				
				pattern = EscherPropertyUtil.m_patterns[
					sheetData.getModelSource().getDrawingGroupImpl().m_cache.getPatternIndex(patternSettings)];

			}	break;
			}
		}

		// writeColor emits 4 bytes per color, so the foreground and background take the first 8
		// bytes of the body.
		writeColor(foreground);
		writeColor(background);

		writer.putShort(pattern);
		writer.putShort((short)flags);

		// Version 8 targets also get palette indexes, defaulting to 65 for the foreground and 64
		// for the background.
		if (ready)
		{
			writer.putShort((short)toColorIndex(foreground, 65));
			writer.putShort((short)toColorIndex(background, 64));
		}
		
		if (patternImageResID != null)
			writer.writeString(patternImageResID);

		endRecord();
	}

	/**
	 * Writes cached cell values for one link type when at least one series holds an array for it;
	 * rows are data point numbers and columns are series numbers.
	 */
	void writeSeriesLabels(short linkType, int seriesCount, int dataPointCount)
		throws Exception
	{
		ChartRangeData image = source.getRangeData();

		if (image == null)
			return;

		boolean hasArrays = false;

		for (int j = 0; j < seriesCount; j++)
		{
			// The first pass only looks for any array, so no cells are written when every series
			// links to a formula instead.
			if (image.getSeriesData(j).getPoint(linkType).data.isEitherArray())
			{
				hasArrays = true;

				break;
			}
		}

		if (!hasArrays)
			return;

		for (int k = 0; k < dataPointCount; k++)
		{
			for (int l = 0; l < seriesCount; l++)
			{
				ChartRangeData.CalcData point = image.getSeriesData(l).getPoint(linkType);

				if (point.data.isEitherArray())
				{
					CellMatrix array = point.data.getROArray();

					// Only the first row of each array is read, and points past its length are
					// skipped, so a series with 5 values in a chart of 8 points writes cells for
					// points 0 to 4 only.
					if (k < array.m_rows[0].length)
					{
						CellValue value = array.m_rows[0][k];

						// Values that are neither numbers nor text, such as empty cells, produce
						// no record.
						if (value.isNumber())
							writeNumberCell(value.getNumber(), k, l);
						else if (value.isText())
						{
							CharBuffer characters = new CharBuffer();
							
							// Text values are resolved against the workbook group before being
							// written as string cells.
							value.getText(characters, writer.workbook.getGroup());

							writeStringCell(characters.toString(), k, l);
						}
					}
				}
			}
		}
	}

	/**
	 * Label position 0 means no data label, so no record is written.
	 */
	void writeAxisPosition(short labelPosition)
		throws Exception
	{
		if (labelPosition == 0)
			return;

		startRecord(4108);
		
		short flags = 0x0000;

		// The checks run in order and only the first match is used: 10 gives 0x04, then bit 0x08
		// gives 0x02, 0x04 gives 0x01, 0x02 gives 0x10, and 0x10 gives 0x20 only when ready. For
		// example 0x0C gives 0x02 because bit 0x08 is tested first.
		if (labelPosition == 10)
			flags |= 0x0004;
		else if ((labelPosition & 0x0008) != 0)
			flags |= 0x0002;
		else if ((labelPosition & 0x0004) != 0)
			flags |= 0x0001;
		else if ((labelPosition & 0x0002) != 0)
			flags |= 0x0010;
		else if ((labelPosition & 0x0010) != 0 && ready)
			flags |= 0x0020;
		
		writer.putShort(flags);
		endRecord();
	}

	/**
	 * Nothing is written for charts whose sheet data reports no axes.
	 */
	void writeAxis(Axis3 axis, boolean primary)
		throws Exception
	{
		if (!sheetData.usesAxes())
			return;

		startRecord(4125);
			
			short type = axis.getType();
			
			boolean ySide = (type == 1);
			boolean xSide = (type == 0);

			// A secondary x axis is written with its crossing inverted, without its axis line
			// styling and without a title.
			boolean writeLabel = xSide && !primary;

			writer.putShort(type);

			// The type is followed by 16 zero bytes; value axes then add ratio and adjacency
			// shorts only outside dirty mode.
			writer.putZeros(0x00000010);

			if (ySide)
			{
				ValueAxisInfo axisInfo = (ValueAxisInfo)axis;

				int ratio = axisInfo.m_iLengthRatio;
				boolean horzAsCategory = axisInfo.m_bShowAdjacent;

				if (!dirty)
				{
					writer.putShort((short)ratio);

					writer.putShort((short)(horzAsCategory ? 1 : 0));
				}
				else
				{
					// Dirty targets cannot hold these two fields, so data loss is recorded only
					// when they differ from a ratio of 1 with adjacency on.
					if (ratio != 1 || !horzAsCategory)
						writer.setLostData();
				}
			}

			endRecord();

			writeEmptyRecord(4147);

			// Scale type 0 is category, 1 value, 2 date and 3 series; each writes the matching
			// scale record, and category axes in dirty mode also get a default date scale record.
			switch (axis.m_scale.getType())
			{
			case 0:
			{
				CategoryAxisOptions categoryOptions =
					axis.getCategoryScaleImpl();
		
				writeCategoryScale(
					categoryOptions,
					writeLabel);

				if (dirty)
					writeDateScale(null);

				writeCategoryOptions(categoryOptions);
			}	break;

			case 1:
			{
				writeValueScale(axis.getValueScaleImpl(), writeLabel);
			}	break;

			case 2:
			{
				DateAxis timeOptions =
					axis.getTimeScaleImpl();

				writeCategoryScale(
					timeOptions,
					writeLabel);

				writeDateScale(timeOptions);

				writeCategoryOptions(timeOptions);
			}	break;

			case 3:
			{
				CategoryAxis seriesOptions = 
					axis.getSeriesScaleImpl();

				writeCategoryScale(
					seriesOptions,
					writeLabel);
			}	break;
			}

			// An explicit number format is written only when the labels are not linked to the
			// source format.
			if (!axis.m_labels.m_bValueFormatLinked)
			{
				startRecord(4174);
				writer.putShort((short)axis.m_labels.m_valueFormat.getLegacyNewIndex());
				endRecord();
			}

			writeAxisTicks(axis);
			writeLabelFormat(axis.m_labels);

			// The axis line gets full style information only for a visible axis that is not the
			// inverted secondary x axis.
			boolean writeLineFormat = axis.isVisible() && !writeLabel;

			// The line record is skipped only when it would carry full styling and the axis line
			// is default.
			if (!writeLineFormat || !axis.isDefaultLineFormat())
				writeLineRecord(4129, 0, axis.m_line, writeLineFormat, writeLineFormat);

			if (!axis.m_majorGrid.isDefaultFormat())
				writeLine(4129, 1, axis.m_majorGrid.m_line);

			if (!axis.m_minorGrid.isDefaultFormat())
				writeLine(4129, 2, axis.m_minorGrid.m_line);

			// In 3D charts the x axis carries the walls and the y axis carries the floor, each as
			// line, fill and gel frame.
			if (model.do3Dimensional())
			{
				if (xSide)
				{
					writeLine(4129, 3, model.m_walls.m_line);
					writeFill(model.m_walls.m_fill);
					writeGelFrames(model.m_walls.m_fill);
				}
				else if (ySide)
				{
					writeLine(4129, 3, model.m_floor.m_line);
					writeFill(model.m_floor.m_fill);
					writeGelFrames(model.m_floor.m_fill);
				}
			}
	
			writeEmptyRecord(4148);

			if (!writeLabel)
			{
				AxisTitle title = axis.m_title;

				if (title.isVisible())
				{
					Formula formula = null;

					if (source.isRangeData())
						formula = source.getRangeData().getAxisData(type, axis.getIndex()).formula;

					writeTextData(
						title,
						null,
						formula,
						title.getText(),
						true,
						false,
						false,
						(type != 0) ? 2 : 3,
						0,
						0);
				}
			}
	}

	void writeValueScale(ValueAxis axis, boolean invertCross)
		throws Exception
	{
		startRecord(4127);

		short flags = 0x0000;
		
		if (axis.m_bAutoMin)
			flags |= 0x0001;
		
		if (axis.m_bAutoMax)
			flags |= 0x0002;
		
		if (axis.m_bAutoMajor)
			flags |= 0x0004;
		
		if (axis.m_bAutoMinor)
			flags |= 0x0008;
		
		if (axis.m_bAutoIntersection)
			flags |= 0x0010;
		
		if (axis.m_bLogarithmic)
			flags |= 0x0020;
		
		if (axis.m_bReverseOrder)
			flags |= 0x0040;

		// invertCross flips the crossing flag, so with invertCross true and m_bCrossMax false bit
		// 0x0080 is set.
		if (invertCross ? !axis.m_bCrossMax : axis.m_bCrossMax)
			flags |= 0x0080;

		// Automatic values are written as 0 so the stored number is not used; the flags above say
		// which ones are automatic.
		writer.putDouble(axis.m_bAutoMin ? 0 : axis.m_dMinimum);
		writer.putDouble(axis.m_bAutoMax ? 0 : axis.m_dMaximum);
		writer.putDouble(axis.m_bAutoMajor ? 0 : axis.m_dMajorUnit);
		writer.putDouble(axis.m_bAutoMinor ? 0 : axis.m_dMinorUnit);
		writer.putDouble(axis.m_bAutoIntersection ? 0 : axis.m_dIntersection);

		writer.putShort(flags);
		
		endRecord();
	}

	void writeCategoryScale(CategoryAxis options, boolean invertCross)
		throws Exception
	{
		startRecord(4128);

		// The crossing point is a double truncated to a short, so 2.7 is written as 2.
		writer.putShort((short)options.m_dIntersection);
		writer.putShort((short)options.m_iLabelFrequency);
		writer.putShort((short)options.m_iTickFrequency);

		short flags = 0x0000;

		if (options.doCrossBetween())
			flags |= 0x0001;
			
		if (invertCross ? !options.m_bCrossMax : options.m_bCrossMax)
			flags |= 0x0002;

		if (options.m_bReverseOrder)
			flags |= 0x0004;
		
		writer.putShort(flags);

		endRecord();
	}

	void writeCategoryOptions(CategoryAxisOptions options)
		throws Exception
	{
		// Only manual label frequency produces this record; the body holds fixed values.
		if (options.m_bAutoLabelFrequency)
			return;

		startRecord(2134);

		writer.putShort((short)0);
		writer.putShort((short)100);
		writer.putShort((short)2);
		
		short flags = 0x0000;
		
		if (options.m_bAutoLabelFrequency)
			flags |= 0x0001;
		
		writer.putShort(flags);

		endRecord();
	}

	void writeDateScale(DateAxis dateScale)
		throws Exception
	{
		// Pre-version-8 targets have no date scale record, so the setting is reported as lost and
		// nothing is written.
		if (!ready)
		{
			writer.setLostData();

			return;
		}

		startRecord(4194);

		if (dateScale != null)
		{
			// Units are mapped before the limits are converted, so toDateValue sees the mapped
			// base unit.
			short base = mapTimeUnit(dateScale.m_sBaseUnit);
			short major = mapTimeUnit(dateScale.m_sMajorUnit);
			short minor = mapTimeUnit(dateScale.m_sMinorUnit);

			double minimum = toDateValue(dateScale.m_dMinimum, base);
			double maximum = toDateValue(dateScale.m_dMaximum, base);

			// Dirty targets store minimum and maximum as shorts after conversion to months or
			// years; other targets keep doubles.
			if (dirty)
			{
				writer.putShort((short)minimum);
				writer.putShort((short)maximum);
			}
			else
			{
				writer.putDouble(minimum);
				writer.putDouble(maximum);
			}

			writer.putShort((short)dateScale.m_iMajorUnitInterval);
			writer.putShort(major);
		
			writer.putShort((short)dateScale.m_iMinorUnitInterval);
			writer.putShort(minor);

			writer.putShort(base);

			if (dirty)
				writer.putShort((short)toDateValue(dateScale.m_dIntersection, base));
			else
				writer.putDouble(dateScale.m_dIntersection);

			short flags = 0x0000;

			if (dateScale.m_bAutoMin)
				flags |= 0x0001;

			if (dateScale.m_bAutoMax)
				flags |= 0x0002;

			if (dateScale.m_bAutoMajor)
				flags |= 0x0004;

			if (dateScale.m_bAutoMinor)
				flags |= 0x0008;

			// Bit 0x0010 is always set for a written date scale.
			flags |= 0x0010;

			if (dateScale.m_bAutoBase)
				flags |= 0x0020;

			if (dateScale.m_bAutoIntersection)
				flags |= 0x0040;

			writer.putShort(flags);

			// The 4-byte base unit interval is written only for non-dirty targets.
			if (!dirty)
				writer.putInt(dateScale.m_iBaseUnitInterval);
		}
		else
		{
			// A null scale writes a fixed default body; it is used for category axes in dirty
			// mode.
			writer.putShort((short)0);
			writer.putShort((short)0);
			writer.putShort((short)1);
			writer.putShort((short)0);
			writer.putShort((short)1);
			writer.putShort((short)0);
			writer.putShort((short)0);
			writer.putShort((short)0);
			writer.putShort((short)0x006F);
		}

		endRecord();
	}

	void writeAxisTicks(Axis3 axis)
		throws Exception
	{
		startRecord(4126);

		final byte WEIRD_KIND = 0x01;

		writer.put((byte)axis.m_majorTick.getStyle());
		writer.put((byte)axis.m_minorTick.getStyle());
		writer.put((byte)axis.m_majorTick.getLabelPosition());

		// The fourth byte is always 1.
		writer.put((byte)WEIRD_KIND);

		int colorIndex = axis.m_labels.getFontColorIndex();

		writeColor(colorIndex);

		writer.putZeros(16);

		// Bit 0x0002 is always set; 0x0001 marks an automatic color (index 0) and 0x0020 automatic
		// orientation.
		short flags = 0x0002;
		Palette palette = this.palette;

		if (colorIndex == 0)
			flags |= 0x0001;

		if (axis.m_labels.m_textStyle.isOrientationAuto())
			flags |= 0x0020;
		
		//
		// get orientation
		//

		short orientationCode = (short)(getOrientationCode(axis.m_labels.m_textStyle));

		// The orientation code goes into bits 2 to 4, so code 2 adds 0x0008 and code 3 adds
		// 0x000C.
		orientationCode <<= 2;
		orientationCode &= 0x001c;

		flags |= orientationCode;

		//
		// reading order
		//

		short orderCode = (short)(axis.m_labels.m_textStyle.getReadingOrder());
	
		// The reading order goes into the top two bits, so order 1 adds 0x4000.
		orderCode <<= 14;
		orderCode &= 0xc000;

		flags |= orderCode;

		writer.putShort(flags);

		// Version 8 targets add the color index, defaulting to 77, and the rotation from
		// getRotation.
		if (ready)
		{
			writer.putShort((short)toColorIndex(colorIndex, 77));

			writer.putShort((short)getRotation(axis.m_labels.m_textStyle));
		}

		// isF1BeforeVersion11 targets get two extra ints, 60 and 30.
		if (writer.isF1BeforeVersion11())
		{
			writer.putInt(60);
			writer.putInt(30);
		}

		endRecord();
	}

	void writeChartType()
		throws Exception
	{
		// The compact form is used only for F1 targets with compactChart set. BIFF 8 writes 16
		// bytes, or 8 when compact, and older versions write the first 8 or 4 bytes of
		// SEED.
		boolean c = !dirty && writer.compactChart;

		startRecord(2057);

		if (ready)
		{
			writer.putInt(0x00200600);
			if (!c) writer.putInt(0x07CC0DBB);
			if (!c) writer.putInt(0x00000000);
			writer.putInt(0x00000006);
		}
		else
			writer.put(
				SEED, 
				0, c ? 4 : 8);

		endRecord();
	}

	void writeChartGroup(ChartGroup2 group)
		throws Exception
	{
		// Sixteen zero bytes precede the flags and the group's index among the plot groups.
		startRecord(4116);

		writer.putZeros(16);

		// getGroupIndex gives the position of this group within the chart's plot groups, after
		// dirty-mode filtering.
		int index = getGroupIndex(group);
		
		int flags = 0x0000;

		if (group.m_bVaryColors)
			flags |= 0x0001;

		writer.putShort((short)flags);
		writer.putShort((short)index);
		
		endRecord();

		writeEmptyRecord(4147);

		writeChartGroupType(group);

		// the first group also carries the chart-wide 3D view and legend
		if (index == 0)
		{
			write3DView();
			writeLegend();

			// Pre-version-8 targets write the sheet label link here, inside the first group,
			// because writeChartBody writes it only when ready.
			if (!ready)
			{
				writeLabelLink(
					2,
					sheetData.m_label, null,
					false);
			}
		}

		StockOptions stockOptions = group.m_stock;

		// Up and down bars are written as a pair, only when open-close bars are visible.
		if (stockOptions.m_bOpenCloseBarsVisible)
		{
			writeStockBars(group, true);
			writeStockBars(group, false);
		}
		
		// Drop lines, high-low lines and series lines use record 4124 with line types 0, 1 and 2,
		// each only when visible.
		if (stockOptions.m_dropLines.isVisible())
			writeLine(4124, 0, stockOptions.m_dropLines.m_line);
		
		if (stockOptions.m_highLowLines.isVisible())
			writeLine(4124, 1, stockOptions.m_highLowLines.m_line);
		
		if (group.m_seriesLines.isVisible())
			writeLine(4124, 2, group.m_seriesLines.m_line);

		writeEmptyRecord(4148);
	}

	void writeChartGroupType(ChartGroup2 group)
		throws Exception
	{
		short type = group.getType();

		// Types 0 and 4 share one record with 4 marking horizontal; 6 and 7 share one with 6
		// forcing a zero doughnut size; 2 and 3 share one; 8 and 9 share one with 9 adding 0x0001.
		// Types with no case write nothing.
		switch (type)
		{
		case 0: // fall thru
		case 4:
			{
				startRecord(4119);

				writer.putShort((short)group.m_iBarGapRatio);
				writer.putShort((short)group.m_iXGapRatio);

				short flags = 0x0000;

				if (type == 4)
					flags |= 0x0001;
				
				// Percent implies stacked, so m_bPercent alone sets both 0x0002 and 0x0004.
				if (group.m_bStacked || group.m_bPercent)
					flags |= 0x0002;
				
				if (group.m_bPercent)
					flags |= 0x0004;

				writer.putShort(flags);

				endRecord();
			}
			break;

		case 1:
			{
				startRecord(4120);

				short flags = 0x0000;

				if (group.m_bStacked || group.m_bPercent)
					flags |= 0x0001;
				
				if (group.m_bPercent)
					flags |= 0x0002;

				writer.putShort(flags);

				endRecord();
			}
			break;

		case 6: // fall thru
		case 7:
			{
				startRecord(4121);

				writer.putShort((short)group.m_iStartAngle);
				writer.putShort((short)((type == 6) ? 0 : group.m_iDoughnutPercent));

				if (ready)
				{
					short flags = 0;

					if (model.m_dataLabelLines.isVisible())
						flags |= 0x0002;

					// Pie weighting is written only for non-dirty targets; the leader-line bit
					// needs only ready.
					if (!dirty && group.m_bPieWeighting)
						flags |= 0x0004;

					writer.putShort(flags);
				}

				endRecord();
			}
			break;

		case 2: // fall thru
		case 3:
			{
				startRecord(4122);

				short flags = 0x0000;

				if (group.m_bStacked || group.m_bPercent)
					flags |= 0x0001;
				
				if (group.m_bPercent)
					flags |= 0x0002;

				writer.putShort(flags);
				
				// The type code is appended outside dirty mode; a dirty target cannot hold it, and
				// type 3 is reported as lost data.
				if (!dirty)
				{
					writer.putShort((short)type);
				}
				else if (type == 3)
				{
					writer.setLostData();
				}
				
				endRecord();
			}
			break;

		case 11:
			{
				startRecord(4158);

				short flags = 0x0000;

				if (group.m_bRadarAxisLabels)
					flags |= 0x0001;

				writer.putShort(flags);

				endRecord();
			}	break;

		case 12:
			{
				startRecord(4160);

				short flags = 0x0000;

				if (group.m_bRadarAxisLabels)
					flags |= 0x0001;

				writer.putShort(flags);

				endRecord();
			}	break;

		case 13:
			{
				startRecord(4159);

				short flags = 0x0000;

				if (group.m_bSurfaceFill)
					flags |= 0x0001;

				writer.putShort(flags);

				endRecord();
			}	break;

		case 8: // fall thru
		case 9:
			{
				startRecord(4123);

				// Bubble groups on pre-version-8 targets write an empty record.
				if (ready)
				{
					short flags = 0x0000;

					writer.putShort((short)group.m_iBubbleSize);
					writer.putShort((short)2);

					if (type == 9)
						flags |= 0x0001;
					
					writer.putShort(flags);
				}

				endRecord();
			}
			break;

		case 10:
			{
				startRecord(4193);

				ChartSplit split = group.m_boppop;
		
				// Bar of pie is stored as 2 and pie of pie as 1.
				writer.put((byte)(split.m_bBarOfPie ? 2 : 1));
				writer.put((byte)(split.m_bAutoSplit ? 1 : 0));

				writer.putShort((short)split.m_sSplitType);
				writer.putShort((short)split.m_iSplitPosition);

				writer.putShort((short)split.m_iSplitPercent);
				writer.putShort((short)split.m_iSizePercent);
				writer.putShort((short)split.m_iGapRatio);
				
				writer.putDouble(split.m_dSplitValue);
				writer.putShort((short)0); 

				endRecord();

				// make the SplitCustom records

				if (split.m_sSplitType == 3)
				{
					startRecord(4199);

					SeriesImpl series = group.getSeriesImpl(0);

					short dataPointCount =
							(short)series.getDataPointCount();

					writer.putShort((short)dataPointCount);

					// one bit per data point, last point in the lowest bit of the last byte
					int buckets = ((dataPointCount - 1) / 8) + 1;
					byte[] flags = new byte[buckets];
					int dataPointIndex = dataPointCount - 1;

					for (int bucket = buckets - 1; bucket >= 0; bucket--)
					{
						for (int dataPointBit = 0; dataPointBit < 8; dataPointBit++)
						{ 
							if (split.isSplitCustom(dataPointIndex))
							{
								flags[bucket] |=
									(int)Math.pow(2.0, dataPointBit);
							}

							// Stops filling once point 0 has been placed, leaving the high bits of
							// the first byte clear.
							if (--dataPointIndex < 0)
								break;
						}
					}

					// Bytes are written in array order, first byte first.
					for (int bucket = 0; bucket < buckets; bucket++)
						writer.put(flags[bucket]);

					endRecord();
				}
			}
			break;
		}
	}

	/**
	 * 65535 as dataPointIndex stands for the whole series; other values pick a single point.
	 */
	void writeSeriesIndex(int dataPointIndex, int ordinal, int dataSeriesIndex)
		throws Exception
	{
		startRecord(4102);

		writer.putShort((short)dataPointIndex);
		writer.putShort((short)ordinal);
		writer.putShort((short)dataSeriesIndex);

		writer.putShort((short)0);
		
		endRecord();
	}

	void writeDataLabels()
		throws Exception
	{
		//
		// series labels
		//

		int seriesCount = model.getSeriesCount();

		for (int k = 0; k < seriesCount; k++)
		{
			SeriesImpl series = model.getSeriesImpl(k);

			DataLabelImpl seriesLabel = series.m_dataLabel;
			
			int dataPointCount = series.getDataPointCount();

			for (int j = 0; j < dataPointCount; j++)
			{
				SeriesPoint point = series.getDataPointImpl(j);
				DataLabelImpl label = point.m_dataLabel;

				// Per-point labels are written only when they have their own label or style, with
				// link 4 plus the series and point numbers.
				if (label.hasLabel() || label.hasStyle())
				{
					LabelBase labelImpl = label.getLabelImpl();
					DataLabel style = label.getStyleImpl();

					writeTextData(
						labelImpl,
						style,
						null,
						style.getText(),
						labelImpl.m_location.isAutoLocation(),
						style.isAutoText(),
						false,
						4,
						k,
						j);
				}
			}

			DataLabel style = seriesLabel.getStyleImpl();

			// A series-wide label is written when its type is non-zero, with point index 65535 and
			// no fixed text.
			if (style.m_sType != 0)
			{
				LabelBase seriesLabelImpl = seriesLabel.getLabelImpl();

				style = seriesLabel.getStyleImpl();

				// The series label location is reset before writing so it is stored as automatic.
				seriesLabelImpl.m_location.init(true);

				writeTextData(
					seriesLabelImpl,
					style,
					null,
					null, 
					true,
					true,
					false,
					4,
					k,
					65535);
			}
		}
	}

	/**
	 * A 4132 record with the link type opens the attached label data.
	 */
	void writeLabelLink(int linkType, LabelBase label, Formula defaultFormula, boolean seriesInRows)
		throws Exception
	{
		startRecord(4132);
		writer.putShort((short)linkType);
		endRecord();

		writeLabelData(label, defaultFormula, seriesInRows);
	}

	void writeDimensions()
		throws Exception
	{
		int seriesCount = source.data.getSeriesCount();
		int dataPointCount = sheetData.getMaxDataPointCount();

		// Version 8 targets use record 512 with 4-byte row bounds; older ones use record 0 with
		// shorts. Both hold the point count as the row limit and the series count as the column
		// limit.
		if (ready)
		{
			startRecord(512);

			writer.putInt(0);
			writer.putInt(dataPointCount);
			writer.putShort((short)0);
		}
		else
		{
			startRecord(0);

			writer.putShort((short)0);
			writer.putShort((short)dataPointCount);
			writer.putShort((short)0);
		}

		writer.putShort((short)seriesCount);
		writer.putShort((short)0);
		endRecord();
	}

	/**
	 * fUp picks the up bars or down bars; both use the group's gap ratio.
	 */
	void writeStockBars(ChartGroup2 group, boolean fUp)
		throws Exception
	{
		startRecord(4157);

		StockOptions stockOptions = group.m_stock;
		StockBar bar = fUp ? stockOptions.m_upBars : stockOptions.m_downBars;

		writer.putShort((short)group.m_iXGapRatio);
		endRecord();

		writeEmptyRecord(4147);

		writeLineFormat(bar.m_line);
		writeFill(bar.m_fill);

		writeGelFrames(bar.m_fill);

		writeEmptyRecord(4148);
	}

	void writeEmptyRecord(int recordType)
		throws Exception
	{
		writeRecordWithIndex(recordType, 0);
	}

	/**
	 * Index 0 writes an empty body; a positive index, as used by individual data labels, adds 4
	 * zero bytes.
	 */
	void writeRecordWithIndex(int recordType, int index)
		throws Exception
	{
		startRecordIndexed(recordType, index);
		
		if (index > 0)
			writer.putInt(0);
		
		endRecord();
	}

	/**
	 * Each plottable error bar is written as its own series block with placeholder links in dirty
	 * mode and a 4170 record pointing back to its parent series.
	 */
	void writeErrorBars()
		throws Exception
	{
		int seriesCount = model.getSeriesCount();

		for (int j = 0; j < seriesCount; j++)
		{
			SeriesImpl series = model.getSeriesImpl(j);

			SparseArray errorBars =
				series.getPlottableErrorBars();

			int ix2 = errorBars.getSize();

			for (int k = 0; k < ix2; k++)
			{
				ErrorBar bar = 
					(ErrorBar)errorBars.getObject(k);
	
				writePlotGroupHeader(1, 1, 1, 1, 1, 0);

				writeEmptyRecord(4147);

				if (dirty)
				{
					writeSeriesFormula(0, 1, false, 0, null);
					writeSeriesFormula(1, 1, false, 0, null);
					writeSeriesFormula(2, 1, false, 0, null);

					if (ready)
						writeSeriesFormula(3, 1, false, 0, null);
				}

				// Each error bar takes the next ordinal, continuing from the count left by
				// writePlotGroups.
				writeSeriesIndex(65535, ordinal++, 0);

				writeEmptyRecord(4147);
				
				if (!bar.isDefaultFormat())
					writeLineFormat(bar.m_line);

				writeEmptyRecord(4148);

				startRecord(4170);
				// The parent series is stored one-based, so series 0 is written as 1.
				writer.putShort((short)(j + 1));
				endRecord();

				startRecord(4187);

				// Type, source and tee flag are single bytes; the fourth byte is always 1 and the
				// final short is 1.
				writer.put((byte)bar.m_sType);
				writer.put((byte)bar.m_sSource);
				writer.put((byte)(bar.m_bTeeTop ? 1 : 0));
				writer.put((byte)1);
				writer.putDouble(bar.m_dValue);
				writer.putShort((short)1);

				endRecord();

				writeEmptyRecord(4148);
			}
		}
	}

	void writeDrawing()
		throws Exception
	{
		if (sheetData.m_drawing != null)
		{
			writer.writeDrawing(sheetData.m_drawing, null, sheetData);
		}
	}

	void writeFontSizes()
		throws Exception
	{
		SparseArray tileSet = sheetData.getFonts();
		int ix2 = tileSet.getSize();
		
		for (int k = 0; k < ix2; k++)
		{
			Font tile = (Font)tileSet.getObject(k);

			// Only fonts with a size basis get a 4192 record.
			if (!tile.isFontBasis())
				continue;

			SizeBasis basis = tile.getFontBasis();

			startRecord(4192);

			writer.putShort(basis.m_sWidth);
			writer.putShort(basis.m_sHeight);
			writer.putShort(basis.m_sFontHeight);
			writer.putShort(basis.m_sScale);

			writer.putShort((short)tile.getLegacyNewIndex());
			
			endRecord();
		}
	}

	void writeLabelFont(LabelBase label, int ix)
		throws Exception
	{
		// A font record is written when the label has its own font or a non-default color.
		if (label.isFont() || !label.isDefaultFontColorIndex())
		{
			startRecordIndexed(4134, ix);

			Font compressedFont = label.getFont();

			writer.putShort((short)compressedFont.getLegacyNewIndex());
			
			endRecord();
		}
	}

	void writeLabelFormat(LabelBase label)
		throws Exception
	{	
		writeLabelFont(label, 0);
	}

	void writeSeriesFormat(SeriesFormat format, boolean hasBackgroundBrush, boolean writeName, int ix)
		throws Exception
	{
		startRecordIndexed(4146, ix);

		// The first short is 4 when the line has a shadow and 0 otherwise.
		short textProperties =
			(!format.m_line.isShadow()) ? (short)0 : 4;

		writer.putShort(textProperties);

		short formatLimit = 0x0000;

		// 0x0001 marks a background brush and 0x0002 that a name is written.
		if (hasBackgroundBrush)
			formatLimit |= 0x0001;

		if (writeName)
			formatLimit |= 0x0002;

		writer.putShort(formatLimit);

		endRecord();

		writeEmptyRecord(4147);

		writeLineFormat(format.m_line);
		writeFill(format.m_fill);

		writeGelFrames(format.m_fill);

		writeEmptyRecord(4148);
	}

	void writeFormatBlock(SeriesFormat model, boolean hasBackgroundBrush, boolean writeTextBlock)
		throws Exception
	{
		writeSeriesFormat(
			model,
			hasBackgroundBrush,
			writeTextBlock,
			0);
	}

	void writeGelFrames(FillFormat model)
		throws Exception
	{
		boolean isF1 = writer.isF1BeforeVersion11();

		// Nothing is written for non-gel fills or for isF1BeforeVersion11 targets, whose gel
		// settings go into writeFill instead.
		if (!model.isGelFrame() || isF1)
			return;

		ByteBuffer dfc =
			getGelFrameWriter().writeGelFrame(
				model.getPropertyContainer(), sheetData);

		// split the data over as many records as needed
		while (dfc.hasRemaining())
		{
			startRecord(4198);

			// Each record takes as many bytes as fit in the space left in the writer's buffer;
			// with room for 8000 bytes, 20000 bytes of frame data become records of 8000, 8000 and
			// 4000.
			writer.writeByteBuffer(
				dfc, Math.min(dfc.remaining(), writer.capacity() - writer.position()));

			endRecord();
		}
	}

	void writeStringCell(String string, int row, int column)
		throws Exception
	{
		// Cell records store row, column and a zero format, then the value; writeNumberCell uses
		// the same layout with a double.
		startRecord(516);
		
		writer.putShort((short)row);
		writer.putShort((short)column);
		writer.putShort((short)0);

		writer.writeString(string);

		endRecord();
	}

	void writeLegend()
		throws Exception
	{
		Legend legend = sheetData.m_legend;

		if (!legend.isVisible())
			return;

		startRecord(4117);

		boolean autoLayout = sheetData.isAutoLayout();

		// Without automatic layout the placement is always 7; otherwise the model placement is
		// mapped for dirty targets.
		short legendPlacement =
			(!autoLayout) ? 7 : mapLegendPlacement(legend.getPlacement());
	
		AutoBounds location = legend.m_location;

		writer.putInt(location.x);
		writer.putInt(location.y);
		writer.putInt(location.width);
		writer.putInt(location.height);

		writer.put((byte)legendPlacement);
		writer.put((byte)1);

		// 0x0002 is always set; auto layout adds 0x0001, 0x0004 and 0x0008, and a vertical legend
		// adds 0x0010.
		int flags = 0x0002;

		if (autoLayout)
			flags |= 0x0001;

		if (autoLayout)
			flags |= 0x0004;

		if (autoLayout)
			flags |= 0x0008;

		if (legend.isVertical())
			flags |= 0x0010;

		writer.putShort((short)flags);

		endRecord();

		writeEmptyRecord(4147);

		boolean auto = location.isAutoSize();
		Bounds dimensions = getPaletteBuffer();

		// A manual size is converted from twips to points, so 2880 by 1440 twips becomes 144 by
		// 72; an automatic size keeps whatever size the buffer already holds.
		if (!auto)
		{
			Bounds size = legend.m_twipsCoordinates;

			dimensions.setSize(size.width / 20, size.height / 20);
		}

		dimensions.setLocation(location.x, location.y);

		writeLocation(dimensions, 5, auto ? 2 : 1);

		writeLabelData(legend, null, false);

		boolean values = legend.isDefaultBackDropFormat(false);

		// The legend frame is written when it is not default or when the size is manual.
		if (!values || !auto)
			writeFormatBlock(legend, auto, true);

		writeEmptyRecord(4148);
	}

	void writeLegendItem(LegendItem item)
		throws Exception
	{
		// Default legend items write nothing at all.
		if (item.isDefaultFormat())
			return;

		startRecord(4163);
		writer.putShort((short)item.getIndexForFile());

		boolean hasLabel = item.hasLabel();
		short flags = 0;
		
		if (!item.isVisible())
			flags |= 0x0001;

		if (hasLabel)
			flags |= 0x0002;

		writer.putShort(flags);
		// The record is closed with write() instead of endRecord, and the label data follows only
		// when the item has its own label.
		writer.write();

		if (hasLabel)
		{
			writeEmptyRecord(4147);
			writeLabelData(item.getLabelImpl(), null, false);
			writeEmptyRecord(4148);
		}
	}

	void writeLine(int recordType, int lineType, LineFormat3 line)
		throws Exception
	{
		// Standalone lines always carry full style information and no shadow.
		writeLineRecord(recordType, lineType, line, true, false);
	}

	void writeLineRecord(int recordType, int lineType, LineFormat3 line, boolean writeStyleInfo, boolean shadow)
		throws Exception
	{
		startRecord(recordType);
		writer.putShort((short)lineType);
		endRecord();

		writeLineProps(line, writeStyleInfo, shadow);
	}

	void writeLineFormat(LineFormat3 lineFormat)
		throws Exception
	{
		writeLineProps(lineFormat, true, false);
	}

	void writeLineProps(LineFormat3 line, boolean writeStyleInfo, boolean shadow)
		throws Exception
	{
		startRecord(4103);

		int color = line.getColor();
		writeColor(color);

		// Without style information the style is written as 5 and flag 0x0008 is set, and the auto
		// and shadow flags are not written.
		if (!writeStyleInfo)
			writer.putShort((short)5);
		else
			writer.putShort((short)mapLineStyle(line.getStyle()));

		writer.putShort((short)mapLineWeight(line.getWeight()));

		short flags = 0x0000;

		if (writeStyleInfo)
		{
			if (line.isAuto())
				flags |= 0x0001;

			if (shadow)
				flags |= 0x0004;
		}
		else
			flags |= 0x0008;

		writer.putShort((short)flags);

		if (ready)
			writer.putShort((short)toColorIndex(color, 77));

		endRecord();
	}

	void writeDoubleRecord(int recordType, double value)
		throws Exception
	{
		startRecord(recordType);
		writer.putDouble(value);
		endRecord();
	}

	void writeMarker(MarkerFormat2 marker)
		throws Exception
	{
		startRecord(4105);

		short flags = 0x0000;

		int foreColorIndex = marker.m_iForeground;
		
		// -1 marks an automatic color
		if (foreColorIndex == -1)
		{
			foreColorIndex = 0;
			flags |= 0x0020;
		}

		int backColorIndex = marker.m_iBackground;

		if (backColorIndex == -1)
		{
			backColorIndex = 1;
			flags |= 0x0010;
		}

		if (marker.m_bAuto)
			flags |= 0x0001;

		writeColor(foreColorIndex);
		writeColor(backColorIndex);

		writer.putShort(mapMarkerStyle(marker.m_sStyle));
		writer.putShort(flags);

		// Version 8 targets also store both color indexes and the marker size.
		if (ready)
		{
			writer.putShort((short)foreColorIndex);
			writer.putShort((short)backColorIndex);
			writer.putInt(marker.m_iSize);
		}

		endRecord();
	}

	void writeNumberCell(double value, int row, int column)
		throws Exception
	{
		startRecord(515);
		
		writer.putShort((short)row);
		writer.putShort((short)column);
		writer.putShort((short)0);

		writer.putDouble(value);

		endRecord();
	}

	void writeAxisAngle(int angle)
		throws Exception
	{
		startRecord(4107);
		writer.putShort((short)angle);
		endRecord();
	}

	void writeBounds(Bounds record, int targetType, int coordType, int ix)
		throws Exception
	{
		startRecordIndexed(4175, ix);
		writer.putShort((short)targetType);
		writer.putShort((short)coordType);

		writer.putInt(record.x);
		writer.putInt(record.y);
		writer.putInt(record.width);
		writer.putInt(record.height);

		endRecord();
	}

	void writeLocation(Bounds location, int targetType, int coordType)
		throws Exception
	{
		writeBounds(location, targetType, coordType, 0);
	}

	void writeColor(int index)
		throws Exception
	{
		// The palette gives a packed RGB value that is split into 3 color bytes plus a zero byte,
		// 4 bytes in all.
		int argb = palette.getRGB(index);

		writer.put((byte)((argb >> 16) & 0xff)); // red
		writer.put((byte)((argb >> 8) & 0xff)); // green
		writer.put((byte)((argb) & 0xff)); // blue

		writer.put((byte)0x00);
	}

	void writePlotGroupHeader(int xCode, int yCode, int xPoints, int yPoints, int zCode, int zPoints)
		throws Exception
	{
		startRecord(4099);

		writer.putShort((short)xCode);
		writer.putShort((short)yCode);

		writer.putShort((short)xPoints);
		writer.putShort((short)yPoints);

		// Version 8 targets append the third-axis code and point count.
		if (ready)
		{
			writer.putShort((short)zCode);
			writer.putShort((short)zPoints);
		}

		endRecord();
	}

	void writePlotGroups()
		throws Exception
	{
		// Loops over the larger of the model's series count and the range data's series count, so
		// range series without a model series still get a block.
		int ix2 = model.getSeriesCount();
		
		if (source.isRangeData())
			ix2 = Math.max(ix2, source.getRangeData().getSeriesCount());

		for (int seriesIndex = 0; seriesIndex < ix2; seriesIndex++)
		{
			SeriesImpl series = model.getSeriesImpl(seriesIndex);
			// A missing model series uses the loop position as its index; otherwise the series
			// supplies its own index.
			int ix = (series == null) ? seriesIndex : series.getIndex();

			short xCode = 1;
			short yCode = 1;
			short zCode = 1;

			int xPoints = 0;
			int yPoints = 0;
			int zPoints = 0;

			String seriesName = null;
			boolean writeData = true;

			Formula nameFormula = null;
			Formula xValuesFormula = null;
			Formula yValuesFormula = null;
			Formula zValuesFormula = null;

			sheet.CellValue xValues = null;
			sheet.CellValue yValues = null;
			sheet.CellValue zValues = null;

			//
			// get point info
			//

			if (source.isRangeData())
			{
				ChartRangeData.SeriesData data = source.getRangeData().getSeriesData(ix);

				if (data != null)
				{
					ChartRangeData.CalcData nameColumn = data.getPoint(0);
					ChartRangeData.CalcData xColumn = data.getPoint(2);
					ChartRangeData.CalcData yColumn = data.getPoint(1);
					ChartRangeData.CalcData zColumn = data.getPoint(3);

					xCode = xColumn.state;
					yCode = yColumn.state;
					// Pre-version-8 targets write a zero z code and a z count of 3.
					zCode = ready ? zColumn.state : 0;

					xPoints = xColumn.getValueCount();
					yPoints = yColumn.getValueCount();

					zPoints = ready ? zColumn.getValueCount() : 3;

					seriesName = data.isDefaultName(ix) ? null : data.getNameText();
					
					nameFormula = nameColumn.formula;

					xValuesFormula = yColumn.formula;
					yValuesFormula = xColumn.formula;
					zValuesFormula = zColumn.formula;

					xValues = yColumn.data; // x names are held in the yValues column
					yValues = xColumn.data;
					zValues = zColumn.data;
				}
				else
					writeData = dirty;
			}
			else
			{
				xCode = 1;
				yCode = 1;
				zCode = ready ? (short)1 : (short)0;

				// Without range data every column gets the series point count and a state of 1.
				xPoints = source.data.getDataPointCount(ix);
				yPoints = source.data.getDataPointCount(ix);

				zPoints = ready ? source.data.getDataPointCount(ix) : 3;
			}

			// An x count of 0 takes the y count.
			if (xPoints == 0)
				xPoints = yPoints;

			writePlotGroupHeader(xCode, yCode, xPoints, yPoints, zCode, zPoints);

			writeEmptyRecord(4147);

			if (writeData)
			{
				// Token count 1 is used when there is no formula and 2 when there is one, except
				// the y link, which uses 0 without a formula.
				writeSeriesFormula(
					0, (nameFormula == null) ? 1 : 2,
					false, 0, nameFormula);

				if (seriesName != null)
					writeSeriesNameRef(seriesName);

				writeFormulaRecord(
					1, (xValuesFormula == null) ? 1 : 2,
					false, 0, xValuesFormula, xValues);

				writeFormulaRecord(
					2, (yValuesFormula == null) ? 0 : 2, 
					false, 0, yValuesFormula, yValues);

				if (ready)
				{
					writeFormulaRecord(
						3, (zValuesFormula == null) ? 1 : 2, 
						false, 0, zValuesFormula, zValues);
				}
			}

			// The series record uses point index 65535 and the current ordinal; point records
			// below reuse the same ordinal, which is only advanced after them.
			writeSeriesIndex(65535, ordinal, ix);
			
			writeEmptyRecord(4147);

			// The series format block is written only for series that are not default, in the
			// order shape, line, fill, explosion, settings, gel frame, marker, label position.
			if (series != null && !series.isDefaultFormat())
			{
				SeriesFormat format = series.m_backDrop;

				writeShapeSettings(series.m_iNumSides, series.m_iTopRatio);
				writeLineFormat(format.m_line);
				writeFill(format.m_fill);
				writeAxisAngle(model.m_iExplosion);
				writeSeriesSettings(series);
				writeGelFrames(format.m_fill);
				writeMarker(series.m_marker);
				writeAxisPosition(series.m_dataLabel.getStyleImpl().m_sType);
			}

			writeEmptyRecord(4148);

			if (series != null)
			{
				int dataPointCount = series.getDataPointCount();

				for (int j = 0; j < dataPointCount; j++)
				{
					SeriesPoint point = series.getDataPointImpl(j);

					// A point gets its own block when it differs in backdrop, marker, explosion or
					// label type.
					if (point.hasUniqueBackDrop() ||
						point.hasUniqueMarker() ||
						point.hasUniqueExplosion() ||
						point.hasUniqueDataLabelType())
					{
						writeSeriesIndex(j, ordinal, ix);
						writeEmptyRecord(4147);

						SeriesFormat backdrop =
							point.getBackDropImpl();

						writeLineFormat(backdrop.m_line);
						writeFill(backdrop.m_fill);

						int explosion = point.getExplosion();

						// An explosion of -1 means the point follows the chart-wide explosion.
						if (explosion == -1)
							explosion = model.getExplosion();

						writeAxisAngle(explosion);

						writeGelFrames(backdrop.m_fill);

						writeMarker(point.getMarker());
						writeAxisPosition(point.m_dataLabel.getStyleImpl().m_sType);

						writeEmptyRecord(4148);
					}
				}
			}
			
			ordinal++;
			
			writeSeriesColor(series);
	
			if (series != null)
			{
				Legend legend = sheetData.m_legend;
	
				// Legend type 0 writes one item per series and type 1 one item per point.
				switch (legend.getType())
				{
				case 0:
					writeLegendItem(series.m_legendItem);
					break;

				case 1:
				{
					int dataPointCount = series.getDataPointCount();
	
					for (int j = 0; j < dataPointCount; j++)
					{
						SeriesPoint point =
							series.getDataPointImpl(j);
	
						writeLegendItem(point.m_legendItem);
					}

				}	break;
				}
			}

			writeEmptyRecord(4148);
		}
	}

	/**
	 * The flag word is written only for non-dirty targets.
	 */
	void writeSeriesSettings(SeriesImpl series)
		throws Exception
	{
		startRecord(4189);

		writer.putShort((short)0);

		boolean showAxis = series.m_bBarAsLine;

		if (!dirty)
		{
			short flags = 0x0000;

			if (showAxis)
				flags |= 0x0001;

			writer.putShort(flags);
		}

		endRecord();
	}

	void writeErrorBarType(int type)
		throws Exception
	{
		startRecord(4197);
		writer.putShort((short)type);
		endRecord();
	}

	void writeSeriesName(String name, int ix)
		throws Exception
	{
		// A null name writes nothing.
		if (name == null)
			return;

		startRecordIndexed(4109, ix);

		writer.putShort((short)0);

		// prepareString limits the name to 255 and returns the length written as the single byte
		// before the string.
		writer.put((byte)writer.prepareString(name, 255));
		writer.writeString();
		endRecord();
	}

	void writeSeriesNameRef(String name)
		throws Exception
	{
		writeSeriesName(name, 0);
	}

	void writeSeriesColor(SeriesImpl series)
		throws Exception
	{
		startRecord(4165);

		int group = 0;

		if (series != null)
		{
			// In dirty mode series on axis groups beyond 1 are moved to the primary group of axis
			// group 0, or of group 1 when group 0 has none; a null series uses group 0.
			if (dirty && series.getAxesIndex() > 1)
			{
				ChartGroup2 image =
					model.getAxesImpl(0).getPrimaryPlotGroup();

				if (image == null)
				{
					image = model.getAxesImpl(
						1).getPrimaryPlotGroup();
				}

				if (image != null)
					group = getGroupIndex(image);
			}
			else
				group = getGroupIndex(series.getPlotGroupImpl());
		}

		writer.putShort((short)group);

		endRecord();
	}

	void writePageSetup(PrintInfo record)
		throws Exception
	{
		// Flag 0x0002 is set for portrait, since it is tested as not landscape, and 0x0080 when
		// page numbering is not automatic.
		int flags = 0x0000;

		if (record.m_bLeftToRight)
			flags |= 0x0001;

		if (!record.m_bLandscape)
			flags |= 0x0002;

		if (record.m_bNew)
			flags |= 0x0004;

		if (record.m_bNoColor)
			flags |= 0x0008;

		if (!record.m_bAutoPageNumbering)
			flags |= 0x0080;

		startRecord(161);
		
		writer.putShort(record.m_sPaperSize);
		writer.putShort(record.m_sScale);
		writer.putShort((short)record.m_iPageStart); // iPageStart
		writer.putShort((short)record.m_iFitWidth); // iFitWidth
		writer.putShort((short)record.m_iFitHeight); // iFitHeight
		writer.putShort((short)flags);
		writer.putShort(record.m_sRes);
		writer.putShort(record.m_sVRes);
		writer.putDouble(record.m_dHeaderMargin);
		writer.putDouble(record.m_dFooterMargin);
		writer.putShort((short)record.m_iNumCopies);
		
		endRecord();
	}

	void writeLabelData(LabelBase label, Formula defaultText, boolean seriesInRows)
		throws Exception
	{
		startRecord(4133);

		// Label data uses fixed alignment bytes 2 and 2, a zero rectangle, and flags 0x0010 and
		// 0x0020 always set.
		writer.put((byte)2);
		writer.put((byte)2);
		writer.putShort((short)1);

		int foreColor = label.getFontColorIndex();

		writeColor(foreColor);

		writer.putInt(0);
		writer.putInt(0);
		writer.putInt(0);
		writer.putInt(0);

		short flags = 0x0000;
		Palette palette = this.palette;

		if (foreColor == 0)
			flags |= 0x0001;

		flags |= 0x0010;

		flags |= 0x0020;

		writer.putShort(flags);

		if (ready)
		{
			writer.putShort((short)toColorIndex(foreColor, 77));
			
			writer.putShort((short)0);
			writer.putShort((short)0);
		}

		endRecord();

		writeEmptyRecord(4147);

		// Dirty targets also get a location record taken from getPaletteBuffer.
		if (dirty)
			writeLocation(getPaletteBuffer(), 2, 2);

		writeLabelFormat(label);

		// seriesInRows is passed as the attached-array flag, so it sets bit 0x0002 of the formula
		// record.
		writeFormulaBody(
			0,
			1,
			false,
			0,
			defaultText,
			seriesInRows, null,
			0);

		writeEmptyRecord(4148);
	}

	void writeTextData(
		LabelBase label,
		DataLabel dataLabel,
		Formula textLink,
		String fixedText,
		boolean defaultLocation,
		boolean noSeriesText,
		boolean introduceSelf,
		int linkIndex,
		int seriesIndex,
		int dataPointIndex)
		throws Exception
	{
		// Labels of type 1 are individual and are written with record index 10 instead of 0.
		boolean individual =
			(dataLabel != null) && (dataLabel.m_sType == 1) ? true : false;

		int ix = individual ? 10 : 0;
		startRecordIndexed(4133, ix);

		writer.put((byte)TextStyle.unfixHorzAlignment(label.m_textStyle.getHorizontalAlignment())); // hAlign
		writer.put((byte)TextStyle.unfixVertAlignment(label.m_textStyle.getVerticalAlignment())); // vAlign

		writer.putShort((short)1);

		int colorIndex = label.getFontColorIndex();

		writeColor(colorIndex);

		AutoBounds location = label.m_location;

		writer.putInt(location.x);
		writer.putInt(location.y);
		writer.putInt(location.width);
		writer.putInt(location.height);

		int flags = 0x0080;
		Palette palette = this.palette;

		if (colorIndex == 0)
			flags |= 0x0001;

		if (noSeriesText)
			flags |= 0x0010;

		if (introduceSelf)
			flags |= 0x0040;

		if (dataLabel != null)
		{
			short labelType = dataLabel.m_sType;

			// As in writeAxisPosition, the first matching test wins: 10 gives 0x0800, bit 0x08
			// gives 0x1000, 0x04 gives 0x0004, 0x02 gives 0x4000 only when ready, and 0x10 gives
			// 0x2000 only when ready.
			if (labelType == 10)
				flags |= 0x0800;
			else if ((labelType & 0x0008) != 0)
				flags |= 0x1000;
			else if ((labelType & 0x0004) != 0)
				flags |= 0x0004;
			else if ((labelType & 0x0002) != 0)
			{
				if (ready)
					flags |= 0x4000;
			}
			else if ((labelType & 0x0010) != 0 && ready)
				flags |= 0x2000;
		}

		// The orientation code goes into bits 8 to 10, so code 3 adds 0x0300.
		flags |= (getOrientationCode(label.m_textStyle) << 8) & 0x0700;

		writer.putShort((short)flags);

		if (ready)
		{
			writer.putShort((short)toColorIndex(colorIndex, 77));

			short dataLabelPosition = 0;
		
			// A manual location stores position 10; a default one stores the data label's
			// position, or 0 for non-data labels, and only the low 4 bits are kept.
			if (defaultLocation)
			{
				if (dataLabel != null)
					dataLabelPosition = dataLabel.m_sPosition;
			}
			else
				dataLabelPosition = 10;

			writer.putShort((short)(dataLabelPosition & 0x000f));

			writer.putShort((short)getRotation(label.m_textStyle));
		}

		endRecord();

		writeRecordWithIndex(4147, ix);

		Bounds canvas = getPaletteBuffer();

		// The location is converted to pixels in the canvas bounds, whose position is then
		// replaced by the stored offset or by 0,0.
		sheetData.modelCoordinatesToPixels(location, canvas);

		if (location.isUseOffset())
		{
			Point2 offset = location.getOffset();

			canvas.setLocation(offset.x, offset.y);
		}
		else
			canvas.setLocation(0, 0);

		writeBounds(canvas, 2, 2, ix);
		writeLabelFont(label, ix);
		
		// Dirty targets never get a text formula link, so the label keeps its fixed text.
		if (dirty)
			textLink = null;

		writeFormulaBody(
			0,
			(textLink == null) ? 1 : 2,
			!label.m_bValueFormatLinked,
			label.m_valueFormat.getLegacyNewIndex(),
			textLink, 
			false, 
			null,
			ix);

		if (!noSeriesText)
			writeSeriesName(fixedText, ix);

		if (!label.isDefaultBackDropFormat(true))
			writeSeriesFormat(label, true, true, ix);

		startRecordIndexed(4135, ix);
		
		writer.putShort((short)linkIndex);
		writer.putShort((short)seriesIndex);
		writer.putShort((short)dataPointIndex);

		endRecord();

		if (dataLabel != null && ready)
		{
			short dataLabelType = dataLabel.m_sType;

			// The 2155 record is skipped for the single-flag types 2, 4, 8 and 16, and for type 10
			// unless it has a separator.
			if (dataLabelType != 0x02 && 
				dataLabelType != 0x04 &&
				dataLabelType != 0x08 &&
				dataLabelType != 0x10)
			{
				if (dataLabelType != 0x0A ||
					dataLabel.m_separator != null)
				{
					startRecord(2155);

					writer.putShort((short)0);
					writer.putInt(0);
					writer.putInt(0);

					writer.putShort(dataLabelType);

					// The separator is written only when present and the type is not 1; otherwise
					// a zero short is written.
					if (dataLabel.m_separator != null && dataLabelType != 0x01)
						writer.writeString(dataLabel.m_separator);
					else
						writer.putShort((short)0);

					endRecord();
				}
			}
		}
		
		writeRecordWithIndex(4148, ix);
	}

	void write3DView()
		throws Exception
	{
		if (!model.do3Dimensional())
			return;

		startRecord(4154);

		Chart3DSettings view = model.m_threed;

		writer.putShort((short)view.m_iRotation);
		writer.putShort((short)view.m_iElevation);
		writer.putShort((short)view.m_iDistance);
		writer.putShort((short)view.m_iHeightRatio);
		writer.putShort((short)view.m_iDepthRatio);
		writer.putShort((short)view.m_iZGapRatio);

		// Bit 0x0010 is always set.
		short flags = 0x0010;

		if (view.doUsePerspective())
			flags |= 0x0001;

		if (view.doClustered())
			flags |= 0x0002;

		if (view.m_bAutoScaling)
			flags |= 0x0004;

		if (view.m_b2DWallsGridLines)
			flags |= 0x0020;

		writer.putShort(flags);

		endRecord();
	}

	void writeShapeSettings(int sideCount, int topRatio)
		throws Exception
	{
		if (!model.do3Dimensional())
			return;

		startRecord(4191);

		// Dirty targets keep only whether the shape differs from the defaults: sides other than 4,
		// top ratio other than 100.
		if (dirty)
		{
			writer.put((byte)((sideCount != 4) ? 1 : 0));
			writer.put((byte)((topRatio != 100) ? 1 : 0));
		}
		else
		{
			writer.putShort((short)sideCount);
			writer.putShort((short)topRatio);
		}

		endRecord();
	}

	void writeTrendLines()
		throws Exception
	{
		int seriesCount = model.getSeriesCount();
		// Each trend line is written as its own series block with a 4170 record pointing back to
		// its parent series.
		int zPoints = seriesCount;

		for (int si = 0; si < seriesCount; si++)
		{
			SeriesImpl series = model.getSeriesImpl(si);
			int trendLineCount = series.getTrendLineCount();

			for (int j = 0; j < trendLineCount; j++)
			{
				SeriesStyle trendLine = series.getTrendLineImpl(j);

				writePlotGroupHeader(1, 1, 1, 1, 1, 0);

				writeEmptyRecord(4147);

				// A name is written when the trend line text is not automatic, both in dirty mode
				// and otherwise.
				boolean haveSeriesName = !trendLine.isAutoText();

				if (dirty)
				{
					writeSeriesFormula(0, 1, false, 0, null);

					if (haveSeriesName)
						writeSeriesNameRef(trendLine.getName());

					writeSeriesFormula(1, 1, false, 0, null);
					writeSeriesFormula(2, 1, false, 0, null);

					if (ready)
						writeSeriesFormula(3, 1, false, 0, null);
				}
				else
				{
					if (haveSeriesName)
						writeSeriesNameRef(trendLine.getName());
				}

				writeSeriesIndex(65535, ordinal++, 0);

				writeEmptyRecord(4147);
				
				if (!trendLine.isDefaultFormat())
					writeLineFormat(trendLine.m_line);

				writeEmptyRecord(4148);

				startRecord(4170);
				writer.putShort((short)(si + 1));
				endRecord();

				startRecord(4171);

				short LINEAR_TRENDLINE = 0;
				short MACHINE_SMART_ORDER = 2;
				short type = trendLine.m_sType;
				short paramerter = MACHINE_SMART_ORDER;

				// Type -1 is written as linear with parameter 1, type 0 uses the order and type 4
				// the period; any other type keeps parameter 2.
				switch (type)
				{
					case -1:
					{
						type = LINEAR_TRENDLINE;
						paramerter = (short)1;
					}
					break;

					case 0:
					{
						paramerter = (short)trendLine.m_iOrder;
					}
					break;

					case 4:
					{
						paramerter = (short)trendLine.m_iPeriod;
					}
					break;
				}

				writer.put((byte)type);
				writer.put((byte)paramerter);

				// Dirty targets store an automatic intercept as two fixed ints in place of the
				// double.
				if (dirty && trendLine.isAutoIntercept())
				{
					// marker value for an automatic intercept
					writer.putInt(0xffffffff);
					writer.putInt(0xffff0100);
				}
				else 
					writer.putDouble(trendLine.m_dIntercept);

				writer.put((byte)((trendLine.m_bDisplayEquation) ? 1 : 0)); // show equation
				writer.put((byte)((trendLine.m_bDisplayRSquared) ? 1 : 0)); // show r-squared
			
				writer.putDouble(trendLine.m_dForecastForward);
				writer.putDouble(trendLine.m_dForecastBackward);

				endRecord();

				Legend legend = sheetData.m_legend;

				// Trend line legend items are written only for per-series legends.
				if (legend.getType() == 0)
					writeLegendItem(trendLine.m_legendItem);

				writeEmptyRecord(4148);
			}
		}
	}

	/**
	 * Returns the position of the group in the chart's plot group list, or whatever find reports
	 * when it is absent.
	 */
	private int getGroupIndex(ChartGroup2 item)
	{
		SparseArray container =
			model.getPlotGroups(true);

		if (dirty)
		{
			int ix2 = container.getSize();

			// In dirty mode groups on axis groups beyond 1 are deleted from the container before
			// searching; walking from the end keeps deletions from shifting entries not yet
			// visited.
			while (ix2-- > 0)
			{
				ChartGroup2 group = 
					(ChartGroup2)container.getObject(ix2);

				if (group.getAxesIndex() > 1)
					container.delete(ix2, 1);				
			}
		}

		return container.find(item);
	}
}
