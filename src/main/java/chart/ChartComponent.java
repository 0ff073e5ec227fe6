/*
 * Lays out one chart axis. preInit stores an Axis2 and its scale, and init must follow it: init
 * reads that axis through the overridable isXxxForInit hooks and fills the orientation, visibility
 * and switch flags. The segment, title info and delegate come from the createXxx hooks. Subclasses
 * supply the abstract coordinate methods. The layout and draw steps here do nothing, and
 * prepareScale validates the scale only when one is set. getTickCoordinatesCartesian and
 * getLength2D depend on the flags and segment that init leaves behind.
 */
package chart;

import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.ObjectBounds;
import app.paint.Point2;
import app.paint.Segment;

/**
 * Stand-in for the base of the axis layouts of the chart renderer, which is not in this project.
 * It takes the settings of its axis in preInit and init and keeps the axis line; it measures
 * nothing and paints nothing.
 */
abstract class ChartComponent
{
	ChartContext2 m_painter;
	Axis2 m_axis;
	Axis m_scale;
	Segment m_segment;
	AxisTitleInfo m_titleInfo;
	SeriesRendererBase m_delegate;
	boolean m_bVertical;
	boolean m_bVerticalForTickLabels;
	boolean m_bTickSwitched;
	boolean m_bLabelsSwitched;
	boolean m_bCrossBetween;
	boolean m_bReversed;
	boolean m_bVisible;
	/**
	 * Stays false for a hidden axis, because init computes it only after m_bVisible.
	 */
	boolean m_bLabelsVisible;
	/**
	 * Created on the first call to getMainAxisLabelLevelInfo and reused after that.
	 */
	private AxisLabelLevelInfo labelLevels;

	ChartComponent(ChartContext2 painter)
	{
		m_painter = painter;
	}

	public abstract boolean checkType(short type);

	public abstract void getAxisLineCoordinates(Point2 start, Point2 end, double value, boolean max);

	public abstract void getGridCoordinates(Point2 start, Point2 end, int tick, boolean major, boolean opposite);

	public abstract void getLabelCoordinates(Point2 anchor, int label, int type);

	public abstract void getTickCoordinates(Point2 start, Point2 end, int tick, int length, short position, boolean opposite);

	public abstract void getTitleCoordinates(DrawContext context, Point2 anchor);

	public SeriesRendererBase createDelegate()
	{
		return null;
	}

	public Segment createSegment()
	{
		return new Segment();
	}

	public AxisTitleInfo createTitleInfo()
	{
		return null;
	}

	public boolean isCalculateAutoOrientation()
	{
		return true;
	}

	public boolean isCrossBetweenForInit()
	{
		return false;
	}

	public boolean isLabelsSwitchedForInit()
	{
		return false;
	}

	public boolean isLabelsVisibleForInit()
	{
		return m_axis.getLabels().isVisible();
	}

	public boolean isReverseOrderForInit()
	{
		return false;
	}

	public boolean isTickSwitchedForInit()
	{
		return false;
	}

	public boolean isTitleViewable()
	{
		return true;
	}

	public boolean isVerticalForInit()
	{
		return false;
	}

	public boolean isVerticalForTickLabelsForInit()
	{
		return false;
	}

	public boolean isVisibleForInit()
	{
		return m_axis.isVisible();
	}

	/**
	 * Must run before init, because isVisibleForInit, isLabelsVisibleForInit and getLabels all
	 * dereference m_axis.
	 */
	void preInit(Axis2 axis)
	{
		m_axis = axis;
		m_scale = axis.getScale();
	}

	/**
	 * Takes the settings of the axis given to preInit.
	 */
	void init()
	{
		// Each object is built only while still null, so a repeated init keeps them and only
		// recomputes the flags. The default createTitleInfo and createDelegate return null, so
		// those are tried again on every init.
		if (m_segment == null)
			m_segment = createSegment();
		if (m_titleInfo == null)
			m_titleInfo = createTitleInfo();
		if (m_delegate == null)
			m_delegate = createDelegate();
		m_bVertical = isVerticalForInit();
		m_bVerticalForTickLabels = isVerticalForTickLabelsForInit();
		m_bTickSwitched = isTickSwitchedForInit();
		m_bLabelsSwitched = isLabelsSwitchedForInit();
		m_bCrossBetween = isCrossBetweenForInit();
		m_bReversed = isReverseOrderForInit();
		m_bVisible = isVisibleForInit();
		// Short-circuits: isLabelsVisibleForInit is not called when the axis itself is hidden.
		m_bLabelsVisible = m_bVisible && isLabelsVisibleForInit();
	}

	void prepareScale()
	{
		// A null scale is skipped.
		if (m_scale != null)
			m_scale.validate();
	}

	void initScale(DrawContext context)
	{
		prepareScale();
	}

	void layout(DrawContext context)
	{
	}

	void layoutLabels(DrawContext context, boolean logSize)
	{
	}

	void prepareLabels()
	{
	}

	void completeLayout()
	{
	}

	void getInsets(DrawContext context, ObjectBounds insets)
	{
	}

	void add2PlotPaintRect(Bounds bounds)
	{
	}

	void drawAxis(DrawContext context, SelectionState selection)
	{
	}

	void drawAxisLines(DrawContext context, SelectionState selection, boolean first)
	{
	}

	void drawGrid(DrawContext context, SelectionState selection)
	{
	}

	void drawLabels(DrawContext context, SelectionState selection)
	{
	}

	Label getLabels()
	{
		return m_axis.getLabels();
	}

	AxisLabelLevelInfo getMainAxisLabelLevelInfo()
	{
		if (labelLevels == null)
			labelLevels = new AxisLabelLevelInfo();
		return labelLevels;
	}

	boolean usesLabelLevels()
	{
		return false;
	}

	/**
	 * The label position of the major ticks: 0 none, 1 low, 2 high, 3 next to the axis.
	 */
	int getLabelPositionType()
	{
		return m_axis.getMajorTick().getLabelPosition();
	}

	int getLength2D()
	{
		// Needs the segment from init. Taking the absolute value makes direction irrelevant: a
		// vertical segment from y1 = 110 to y2 = 10 gives 100.
		return m_bVertical ? Math.abs(m_segment.y2 - m_segment.y1) : Math.abs(m_segment.x2 - m_segment.x1);
	}

	/**
	 * The end of a tick of the given length that starts at start, across the axis; position 1
	 * is inside, 2 outside and 3 across.
	 */
	void getTickCoordinatesCartesian(Point2 start, Point2 end, int tick, int length, short position)
	{
		// For a horizontal axis with position 2, length 5 and no switch, out is 5 and end.y is
		// start.y + 5. Position 1 flips the sign, and a switched tick flips it again. A vertical
		// axis moves end.x by -out instead.
		int out = position == 1 ? -length : length;
		if (m_bTickSwitched)
			out = -out;
		end.x = m_bVertical ? start.x - out : start.x;
		end.y = m_bVertical ? start.y : start.y + out;
		// The caller's start point is changed in place. With start.y = 100 and out = 5, start.y
		// becomes 95 and end.y is 105, so the tick spans both sides of the axis.
		if (position == 3)
		{
			if (m_bVertical)
				start.x += out;
			else
				start.y -= out;
		}
	}

	public void getAPISelectionParams(int[] params)
	{
		// params must hold at least two slots.
		params[0] = m_axis.getType();
		params[1] = m_axis.getIndex();
	}
}
