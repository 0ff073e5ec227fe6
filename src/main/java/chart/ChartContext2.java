/*
 * Serves as the chart's drawing client and its layout hub. It is a Bounds holding the chart and
 * view, converts twips to device units through a percent scale, and lazily builds the title box,
 * legend, series collection and a plot layout that matches the chart type. It lends shared scratch
 * objects: one point, rectangle and size each, and two ObjectBounds and two SparseArrays selected
 * by in-use counters, which callers release afterwards. Most layout and paint methods do nothing.
 * Font selection, label box reset and the invalidation flags act.
 */
package chart;

import app.binary.FormattedNumberBuffer;
import app.binary.SparseArray;
import app.drawing.ClientAnchor;
import app.drawing.DrawingClient;
import app.drawing.Legend;
import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.ObjectBounds;
import app.paint.LongRect;
import app.paint.Point2;
import app.paint.Polygon;
import app.paint.Size;

/**
 * Stand-in for the hub of the chart renderer, which is not in this project. It keeps the view
 * rectangle, the scale and the twips steps in device units, makes the title, legend and plot
 * layout objects of the chart and lends out shared points, rectangles, sizes and arrays. It
 * lays nothing out and paints nothing itself.
 */
public class ChartContext2 extends Bounds implements DrawingClient
{
	/**
	 * The X and Y steps of each pair share one value, set by setScale. At scale 100, 18 twips give
	 * 1, 36 give 2, 72 give 4, 144 give 9 and 360 give 24.
	 */
	public int m_iX18, m_iY18, m_iX36, m_iY36, m_iX72, m_iY72, m_iX144, m_iY144, m_iX360;
	public boolean m_bAutoLayout = true;
	/**
	 * invalidateLayout sets legendDirty and legendLayoutPending, and nothing in this class clears
	 * them.
	 */
	boolean legendDirty;
	boolean legendLayoutPending;
	boolean legendCenterPending;
	private Chart chart;
	private ChartView view;
	private int scale = 100;
	private TitleBox titleBox;
	private Legend2 legend;
	private PainterData plot;
	private SeriesCollection blocks;
	private final Point2 point = new Point2();
	private final Bounds rectangle = new Bounds();
	private final ObjectBounds rect1 = new ObjectBounds();
	private final ObjectBounds rect2 = new ObjectBounds();
	private final Size size = new Size();
	private final SparseArray array1 = new SparseArray(Object.class);
	private final SparseArray array2 = new SparseArray(Object.class);
	/**
	 * Decides which of the two rects or arrays the next lend returns. A third lend before any
	 * release gets the second object again.
	 */
	private int rectsInUse;
	private int arraysInUse;
	private MarkerPainter markerPainter;
	private FormattedNumberBuffer buffer;

	ChartContext2(Chart chart, ChartView view)
	{
		this.chart = chart;
		this.view = view;
		// The field initializer alone leaves every twip step at zero. Calling setScale fills them.
		setScale(100);
	}

	// ---- the chart and its view

	ChartImpl getChart()
	{
		// The cast expects the chart to be a ChartImpl.
		return (ChartImpl)chart;
	}

	ChartImpl getDocument()
	{
		return getChart();
	}

	ChartImpl getGraph()
	{
		return getChart();
	}

	ChartImpl getPaintContext()
	{
		return getChart();
	}

	ChartImpl2 getPlot()
	{
		return getChart().m_plot;
	}

	ChartImpl2 getPlotArea()
	{
		return getPlot();
	}

	ChartTitle getChartTitle()
	{
		return chart.getTitle();
	}

	Label getTitleLabel()
	{
		return chart.getTitle();
	}

	LegendEntryGroup getLegendEntryGroup()
	{
		return chart.getLegend();
	}

	LegendEntryGroup getLegendGroup()
	{
		return chart.getLegend();
	}

	DataFieldProvider getPivotData()
	{
		return chart.getPivotGraph();
	}

	ChartView getView()
	{
		return view;
	}

	ChartView getOwner()
	{
		return view;
	}

	void setView(ChartView view)
	{
		this.view = view;
	}

	// ---- layout objects

	TitleBox getTitleBox()
	{
		if (titleBox == null)
			titleBox = new TitleBox(this);
		return titleBox;
	}

	TitleBox getTitleBlock()
	{
		return getTitleBox();
	}

	Legend2 getLegend()
	{
		if (legend == null)
			legend = new Legend2(this);
		return legend;
	}

	/**
	 * The plot layout for the chart type: axes, radar or pie and doughnut.
	 */
	PainterData getLayout()
	{
		short type = chart.getChartType();
		// The current layout is kept while it accepts the type. Otherwise a new AxesLayout is
		// tried first. If it refuses the type, polar charts (radar and radar area) get a RadarPlot
		// and all other charts get a MixedChartGroup.
		if (plot == null || !plot.checkType(type))
		{
			plot = new AxesLayout(this);
			if (!plot.checkType(type))
				plot = chart.usesAxesPolar() ? (PainterData)new RadarPlot(this) : new MixedChartGroup(this);
		}
		return plot;
	}

	PainterData getPainterData()
	{
		return getLayout();
	}

	PainterData getPlotInfo()
	{
		return getLayout();
	}

	PainterData getData()
	{
		return getLayout();
	}

	PainterData getPlotBlock()
	{
		return getLayout();
	}

	Bounds getPlotBounds()
	{
		return getLayout();
	}

	SeriesCollection getChartView()
	{
		if (blocks == null)
			blocks = new SeriesCollection(this);
		return blocks;
	}

	Bounds getBounds()
	{
		return this;
	}

	boolean isLegendLayoutShown()
	{
		// Requires a pivot graph with its field buttons shown.
		return chart.isPivotGraph() && chart.isPivotFieldsDisplayed();
	}

	boolean isAdjustTextIntersect()
	{
		return m_bAutoLayout;
	}

	boolean isTitleSelectable(TitleBox title)
	{
		return chart.isAllowSelections();
	}

	boolean needsRepaint(Legend2 legend)
	{
		return true;
	}

	boolean isVisible(Bounds bounds)
	{
		// A zero or negative size counts as not visible.
		return bounds.width > 0 && bounds.height > 0;
	}

	void positionLegend(Legend2 legend, boolean autoSize, boolean below)
	{
	}

	void checkAxisTitleIntersection(DrawContext context, SparseArray first, SparseArray second)
	{
	}

	// ---- scale and units

	int getScale()
	{
		return scale;
	}

	/**
	 * A device unit is a pixel at 96 to the inch, 15 twips at a scale of 100.
	 */
	void setScale(int scale)
	{
		this.scale = scale;
		m_iX18 = m_iY18 = twipsToDeviceX(18);
		m_iX36 = m_iY36 = twipsToDeviceX(36);
		m_iX72 = m_iY72 = twipsToDeviceX(72);
		m_iX144 = m_iY144 = twipsToDeviceX(144);
		m_iX360 = twipsToDeviceX(360);
	}

	int twipsToDeviceX(int twips)
	{
		// Truncating division. At scale 200, 72 twips give 14400 / 1500 = 9.
		return twips * scale / 1500;
	}

	int twipsToDeviceY(int twips)
	{
		// Both directions use the same factor.
		return twipsToDeviceX(twips);
	}

	int scaleHeight(int height)
	{
		// Applies the percent scale, so 12 at scale 150 gives 18.
		return height * scale / 100;
	}

	int getOnePixelX()
	{
		return 1;
	}

	int getOnePixelY()
	{
		return 1;
	}

	void getInnerSize(Point2 inner)
	{
		// Removes the 72-twip margin on each side and clamps at 0. A width of 400 at scale 100
		// gives 400 - 8 = 392.
		inner.x = Math.max(0, width - 2 * m_iX72);
		inner.y = Math.max(0, height - 2 * m_iY72);
	}

	/**
	 * The size, given in percent of the inner size, in device units.
	 */
	void getInnerSizeFromPercent(Size percent)
	{
		Point2 inner = new Point2();
		getInnerSize(inner);
		// Overwrites the percent in place. With an inner width of 392 and cx 50, cx becomes 196.
		percent.cx = inner.x * percent.cx / 100;
		percent.cy = inner.y * percent.cy / 100;
	}

	static void squareRect(Bounds bounds)
	{
		// Centers the square on the longer side. A 300 by 200 box at x 0 becomes 200 by 200 at x
		// 50.
		int side = Math.min(bounds.width, bounds.height);
		bounds.setBounds(bounds.x + (bounds.width - side) / 2, bounds.y + (bounds.height - side) / 2, side, side);
	}

	static void adjustBounds(Bounds bounds)
	{
		if (bounds.width < 0)
			bounds.width = 0;
		if (bounds.height < 0)
			bounds.height = 0;
	}

	static void resizeArray(SparseArray array, int size)
	{
		array.setSize(size, true);
	}

	// ---- shared objects, lent out and given back in order

	Point2 getGlobalPoint()
	{
		// Only one point exists and its release does nothing, so every caller shares and
		// overwrites it.
		return point;
	}

	void releaseGlobalPoint()
	{
	}

	Bounds getGlobalRectangle()
	{
		// Reset to zero on each lend, so an earlier holder sees its values change.
		rectangle.setBounds(0, 0, 0, 0);
		return rectangle;
	}

	Bounds getGlobalRectangle(Bounds bounds)
	{
		rectangle.setBounds(bounds);
		return rectangle;
	}

	Bounds getGlobalRectangle(ChartContext2 context)
	{
		return getGlobalRectangle((Bounds)context);
	}

	void releaseGlobalRectangle()
	{
	}

	ObjectBounds getGlobalRect()
	{
		// The post-increment tests the old count. The first lend gets rect1 and later lends get
		// rect2. Each lent rect is cleared first.
		ObjectBounds rect = rectsInUse++ == 0 ? rect1 : rect2;
		rect.clear();
		return rect;
	}

	void releaseGlobalRect()
	{
		releaseGlobalRects(1);
	}

	void releaseGlobalRects(int count)
	{
		// Clamped at 0, so extra releases cannot drive the count negative.
		rectsInUse = Math.max(0, rectsInUse - count);
	}

	Size getGlobalSize()
	{
		size.set(0, 0);
		return size;
	}

	void releaseGlobalSize()
	{
	}

	SparseArray getGlobalArray()
	{
		SparseArray array = arraysInUse++ == 0 ? array1 : array2;
		array.setSize(0, false);
		return array;
	}

	SparseArray getGlobalArray(SparseArray source)
	{
		// The lent array is emptied before the copy, so passing that same array as the source
		// gives an empty result.
		SparseArray array = getGlobalArray();
		for (int i = 0, n = source.getSize(); i < n; i++)
			array.add(source.getObject(i));
		return array;
	}

	void releaseGlobalArray()
	{
		releaseGlobalArrays(1);
	}

	void releaseGlobalArrays(int count)
	{
		arraysInUse = Math.max(0, arraysInUse - count);
	}

	MarkerPainter getGlobalMarkerPainter()
	{
		// Built once and kept. Unlike the buffer, it is not cleared on each get.
		if (markerPainter == null)
			markerPainter = new MarkerPainter();
		return markerPainter;
	}

	FormattedNumberBuffer getGlobalBuffer()
	{
		if (buffer == null)
			buffer = new FormattedNumberBuffer();
		// Cleared on every get, so the buffer must be finished with before it is asked for again.
		buffer.clear();
		return buffer;
	}

	// ---- texts

	String getRscString(int id)
	{
		// The resource set is chosen by the chart's lock group.
		return ChartResources.getResources(getChart().getGroup()).getString(id);
	}

	String formatRscString(int id, String text)
	{
		return getChart().formatResourceString(id, text, null);
	}

	String formatRscString(int id, String text, String text2)
	{
		return getChart().formatResourceString(id, text, text2);
	}

	// ---- painting; the stand-in paints nothing

	void selectFontForLayout(DrawContext context, Label label)
	{
		context.setFont(label.getFont());
	}

	void selectFontForLayout(DrawContext context, Label label, int fontSize)
	{
		// The font size is ignored, and the label's own font is selected.
		selectFontForLayout(context, label);
	}

	void selectFontForPaint(DrawContext context, Label label, int fontSize)
	{
		selectFontForLayout(context, label);
	}

	/**
	 * Sizes the label box for its text; the stand-in leaves it empty.
	 */
	void layoutAxisLabel(DrawContext context, Label label, AxisLabelInfo box, String text, int minPercent, int maxPercent, int width, boolean wrap, boolean actualSize)
	{
		// The box is zeroed whatever the text or size limits.
		box.setBounds(0, 0, 0, 0);
	}

	void selectLinePen(DrawContext context, LineFormat3 line, int autoColor, int autoWidth)
	{
		selectPen(context, line, autoColor, autoWidth);
	}

	void selectPen(DrawContext context, LineFormat3 line, int autoColor, int autoWidth)
	{
	}

	void setPen(DrawContext context, LineFormat3 line, int autoColor, int autoWidth)
	{
		selectPen(context, line, autoColor, autoWidth);
	}

	static void paintRect(DrawContext context, Bounds bounds, boolean fill)
	{
	}

	static void paintBounds(DrawContext context, Bounds bounds, boolean fill)
	{
	}

	static void drawPolygon(DrawContext context, Polygon polygon)
	{
	}

	void preparePaint(DrawContext context, SelectionState selection)
	{
	}

	void draw(DrawContext context)
	{
	}

	void findSelection(DrawContext context, SelectionState selection)
	{
	}

	void invalidateLayout()
	{
		// resetLayout, resetAfterPrint and handleChange all route here.
		legendDirty = true;
		legendLayoutPending = true;
	}

	void resetLayout()
	{
		invalidateLayout();
	}

	void resetAfterPrint()
	{
		invalidateLayout();
	}

	void handleChange(ChartEvent event)
	{
		invalidateLayout();
	}

	SelectionState3 saveState()
	{
		SelectionState3 state = new SelectionState3();
		// Copies the view's selection info, so a view must be set.
		state.loadFrom(view.getSelectionInfo());
		return state;
	}

	void restoreState(SelectionState3 state)
	{
	}

	// ---- DrawingClient

	public boolean isInDrawingClient(int x, int y)
	{
		return contains(x, y);
	}

	public ClientAnchor getClientAnchor(ClientAnchor anchor, long left, long top, long right, long bottom)
	{
		// The anchor argument is ignored, and the chart builds a new anchor from the four
		// coordinates.
		return chart.getClientAnchor(left, top, right, bottom);
	}

	public ClientAnchor getClientAnchorForEditPaste(ClientAnchor anchor)
	{
		return anchor;
	}

	public void getCurrentRect(LongRect rect)
	{
		rect.set(x, y, right(), bottom());
	}

	public void getClientRect(ObjectBounds rect)
	{
		// The client rect always starts at 0, 0 with this object's own size.
		rect.set(0, 0, width, height);
	}

	public void getDrawingClipRect(ObjectBounds rect)
	{
		getClientRect(rect);
	}

	public void getDocBounds(LongRect rect)
	{
		rect.set(0, 0, width, height);
	}

	public void getDocBounds(ObjectBounds rect)
	{
		getClientRect(rect);
	}

	public boolean isInView(ClientAnchor anchor, int margin, double scrollRatio)
	{
		return true;
	}

	public void getRect(ClientAnchor anchor, LongRect rect)
	{
		ChartAnchor chartAnchor = (ChartAnchor)anchor;
		// The anchor must be a ChartAnchor. Its 0 to 4000 coordinates are scaled to this width and
		// height with truncation, so a width of 800 and left 1000 give 200.
		rect.set(chartAnchor.left * width / 4000, chartAnchor.top * height / 4000, chartAnchor.right * width / 4000, chartAnchor.bottom * height / 4000);
	}

	public void snapToGrid(Point2 point)
	{
	}

	public void snapToGrid(ObjectBounds rect)
	{
	}

	public void paintTextbox(DrawContext context, Legend text, ObjectBounds rect)
	{
	}
}
