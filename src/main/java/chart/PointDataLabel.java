/*
 * Places, draws and selects the data label attached to one chart point. Each layout entry point
 * first sizes the label and computes a default position into m_iDefaultX/Y and x/y. It then either
 * writes the position back to the model when the label is auto-located (view2Model) or applies the
 * stored model offset (model2View). Finally it routes the optional leader polyline from the anchor
 * to the label edge. Offsets between the default and actual position are stored in thousandths of
 * the series plot rectangle, so a moved label keeps its relative place when the plot resizes.
 */
package chart;

import app.binary.FormattedNumberBuffer;
import app.binary.LocalizedException;
import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Point2;
import app.paint.Polyline;

public class PointDataLabel extends TitleBase
{
	public DataLabel3 m_dataLabel;
	public int m_iDefaultX;
	public int m_iDefaultY;
	public DataPointSelection m_dataPointInfo;
	public Polyline m_polyline;
	public PointDataLabel m_prev;
	public PointDataLabel m_next;

	public PointDataLabel(ChartContext2 painter, DataPointSelection pointInfo)
	{
		super(painter);
		m_dataPointInfo = pointInfo;
	}

	public void computeSize(DrawContext drawContext)
	{
		computeSize(drawContext, true);
	}

	public void computeSize(DrawContext drawContext, boolean flag)
	{
		if (flag)
			refreshText();
		computeLabelSize(drawContext, 18, 50, m_textInfo, true, true);
	}

	public Polyline createPolyline()
	{
		return new Polyline();
	}

	public void draw(DrawContext drawContext)
	{
		if (isVisible())
			drawLabel(drawContext, m_textInfo);
	}

	public double getAngle()
	{
		return 0;
	}

	public short getCurrentPosition()
	{
		// Position 0 means unset and falls back to the style's default.
		short position = m_dataLabel.getStyle().getPosition();
		if (position == 0)
			position = getDefaultPosition();
		return position;
	}

	public short getDefaultPosition()
	{
		return m_dataLabel.getStyle().getDefaultPosition();
	}

	public int getPointX()
	{
		return 0;
	}

	public int getPointY()
	{
		return 0;
	}

	public SeriesPoints getSeriesInfo()
	{
		return m_dataPointInfo.m_seriesInfo;
	}

	public boolean isAutoLocation()
	{
		return getModelLocation().isAutoLocation();
	}

	public boolean isPolyline()
	{
		return m_polyline != null;
	}

	public boolean isVisible()
	{
		// Labels of interpolated plot values are never shown, whatever the label's own visibility.
		return m_dataLabel.isVisible() && !m_dataPointInfo.m_dataPoint.isInterpolatedPlotValue();
	}

	public void layout4PieBestFit(Bounds rectangle, boolean flag)
	{
	}

	public void layoutCentered(DrawContext drawContext, int centerX, int centerY)
	{
		if (isVisible())
		{
			computeSize(drawContext);
			m_iDefaultX = x = centerX - halfWidth();
			m_iDefaultY = y = centerY - halfHeight();
			if (isAutoLocation())
				view2Model();
			else
				model2View();
			layoutLine(centerX, centerY);
		}
	}

	public void layoutLine(int x1, int y1)
	{
		if (isPolyline())
		{
			// The line's default end is the label centre, moved to the edge facing the anchor.
			// Example: an anchor left of the label ends the line at (x, midY), and an anchor
			// inside the label collapses the line to a point at the anchor.
			int x2 = midX();
			int y2 = midY();
			if (x1 < x)
				x2 = x;
			else if (x1 > right())
				x2 = right();
			else if (y1 < y)
				y2 = y;
			else if (y1 > bottom())
			{
				y2 = bottom();
			}
			else
			{
				x2 = x1;
				y2 = y1;
			}
			m_polyline.setFirstSegment(x1, y1, x2, y2);
		}
	}

	public void layoutLine4BestFit(boolean flag)
	{
	}

	public void layoutLine4Stacked(boolean bOneValOnly, int x1, int y1, Polyline bestFitPolyline)
	{
	}

	public void model2ViewXYOffset(AutoBounds autoBounds)
	{
		Point2 offset = autoBounds.getOffset();
		int offsetX = offset.x;
		int ofsetY = offset.y;
		if (offsetX != 0 || ofsetY != 0)
		{
			Bounds bounds = getSeriesInfo().getPlotRect();
			int w = bounds.width;
			int h = bounds.height;
			// Offsets are thousandths of plot size, rounded half away from zero. Example: offset
			// 250 on a 400-wide plot gives (100000 + 500) / 1000 = 100.
			x += (offsetX * w + (offsetX >= 0 ? 1000 : -1000) / 2) / 1000;
			y += (ofsetY * h + (ofsetY >= 0 ? 1000 : -1000) / 2) / 1000;
		}
	}

	public void reset(Bounds bounds)
	{
	}

	public void view2ModelXYOffset(AutoBounds autoBounds)
	{
		int offsetX = 0;
		int offsetY = 0;
		// Auto-located labels always record a zero offset.
		if (!autoBounds.isAutoLocation())
		{
			int dlx = x - m_iDefaultX;
			int dly = y - m_iDefaultY;
			if (dlx != 0 || dly != 0)
			{
				Bounds bounds = getSeriesInfo().getPlotRect();
				int w = bounds.width;
				int h = bounds.height;
				// Inverse of model2ViewXYOffset with the same rounding. Example: a move of 100 on
				// a 400-wide plot gives (100000 + 200) / 400 = 250.
				offsetX = (dlx * 1000 + (dlx >= 0 ? w : -w) / 2) / w;
				offsetY = (dly * 1000 + (dly >= 0 ? h : -h) / 2) / h;
			}
		}
		autoBounds.setOffset(offsetX, offsetY);
	}

	void setDataLabel(DataLabel3 dataLabel, boolean flag)
	{
		m_dataLabel = dataLabel;
		if (flag)
		{
			// A true flag keeps an existing polyline or creates one; false drops it, so isPolyline
			// becomes false.
			if (m_polyline == null)
				m_polyline = createPolyline();
		}
		else
		{
			m_polyline = null;
		}
	}

	PointDataLabel()
	{
		super(null);
		// Without a painter, the label starts off-screen at (-1000, -1000) with zero size.
		setBounds(-1000, -1000, 0, 0);
	}

	void setDataPoint(DataPointSelection pointInfo, DataLabel3 dataLabel)
	{
		m_dataPointInfo = pointInfo;
		m_dataLabel = dataLabel;
	}

	void addPolylineBounds(Bounds rectangle)
	{
		if (isPolyline())
		{
			// Borrows the painter's shared global rectangle, which must be released after use as
			// done below, and grows it by m_iX72/m_iY72 before merging.
			Bounds polylineBounds = m_painter.getGlobalRectangle(m_polyline.getBounds());
			polylineBounds.grow(m_painter.m_iX72, m_painter.m_iY72);
			rectangle.add(polylineBounds);
			m_painter.releaseGlobalRectangle();
		}
	}

	void layoutPolylineEnds()
	{
		if (isPolyline())
			layoutLine(m_polyline.xpoints[0], m_polyline.ypoints[0]);
	}

	protected BackDrop getBackDrop()
	{
		return getLabel();
	}

	protected Label getLabel()
	{
		return m_dataLabel.getLabel();
	}

	FormattedNumberBuffer getValueBuffer()
	{
		return m_dataLabel.valueToBuffer(m_painter.getGlobalBuffer());
	}

	Polyline getPolyline()
	{
		return isVisible() ? m_polyline : null;
	}

	protected AutoBounds getModelLocation()
	{
		return getLabel().getLocation();
	}

	void layoutBeside(DrawContext drawContext, int x1, int y1, int paddingX)
	{
		if (isVisible())
		{
			computeSize(drawContext);
			// The default position is right of the point, one m_iX72 gap plus paddingX away, and
			// vertically centred. Positions 3, 5, 6 and 7 override it for auto labels; any other
			// position keeps the default.
			m_iDefaultX = x = x1 + m_painter.m_iX72 + paddingX;
			m_iDefaultY = y = y1 - halfHeight();
			if (isAutoLocation())
			{
				switch (getCurrentPosition())
				{
				default:
					break;
				case 3: // '\003'
					x = x1 - halfWidth();
					y = y1 - halfHeight();
					break;
				case 5: // '\005'
					x = x1 - halfWidth();
					y = (y1 - height) - m_painter.m_iY72 - paddingX;
					break;
				case 6: // '\006'
					x = x1 - halfWidth();
					y = y1 + m_painter.m_iY72 + paddingX;
					break;
				case 7: // '\007'
					x = (x1 - width) - m_painter.m_iX72 - paddingX;
					y = y1 - halfHeight();
					break;
				}
				view2Model();
			}
			else
			{
				model2View();
			}
			// With no padding, the line starts 3 units above the point.
			layoutLine(x1, paddingX <= 0 ? y1 - 3 : y1);
		}
	}

	void layoutPositioned(DrawContext drawContext, int innerXStart, int innerYStart, int innerXEnd, int innerYEnd, double bestFitAngle)
	{
		if (isVisible())
		{
			computeSize(drawContext);
			GeometryHelper.positionOutside(this, innerXStart, innerYStart, innerXEnd, innerYEnd, bestFitAngle);
			// positionOutside sets x and y, which become the default that later offsets are
			// measured from.
			m_iDefaultX = x;
			m_iDefaultY = y;
			if (isAutoLocation())
				view2Model();
			else
				model2View();
			layoutLine(innerXEnd, innerYEnd);
		}
	}

	void setAutoLocation2(boolean autoLocation)
	{
		// createLabel runs before getModelLocation, which reads the location through getLabel().
		m_dataLabel.createLabel();
		getModelLocation().setAutoLocation(autoLocation);
	}

	void setAutoSize2(boolean autoSize)
	{
		m_dataLabel.createLabel();
		getModelLocation().setAutoSize(autoSize);
	}

	public void delete()
	{
		m_dataLabel.delete();
	}

	public void getAPISelectionParams(int emu_params[])
	{
		m_dataPointInfo.getAPISelectionParams(emu_params);
	}

	public DataPointFormat getSelectedFormat()
	{
		return m_dataLabel.getFormat();
	}

	public Object getSelectedItem()
	{
		return m_dataLabel;
	}

	public String getSelectedTip()
	{
		return m_painter.formatRscString(1073741829, m_dataPointInfo.buildSelectedTip(false));
	}

	public short getSelectedType()
	{
		return 12;
	}

	public boolean isSelectionDraggable()
	{
		return true;
	}

	public void setSelectedFormat(DataPointFormat format) throws LocalizedException
	{
		m_dataLabel.setFormat(format);
	}
}
