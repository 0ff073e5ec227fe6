/*
 * Base of chart text boxes such as titles and labels. It keeps the box bounds it inherits from
 * Bounds, the painter that gives the chart's pixel size, and the font height. It converts the box
 * to and from the label's model location, which is kept in 1/4000 units of the chart. Subclasses
 * supply the backdrop and the label; the selection methods pass format, delete and item queries on
 * to them. Layout goes through layoutWithFontManager, which chooses between reducing fonts and
 * plain layout.
 */
package chart;

import app.binary.LocalizedException;
import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Region;

/**
 * Stand-in for the base of the text boxes of the chart renderer (title, legend, labels), which is
 * not in this project. It places the box from the model location, in 1/4000 of the chart, and
 * back, and keeps the box size when laid out; it measures no text and paints nothing.
 */
abstract class TitleBase extends Bounds implements ChartSelection
{
	/**
	 * Supplies the chart width and height used by the model conversions, and the shadow offsets.
	 */
	ChartContext2 m_painter;
	boolean autoSize = true;
	int fontSize;
	TextRenderer m_textInfo = new TextRenderer();

	TitleBase(ChartContext2 painter)
	{
		m_painter = painter;
	}

	protected abstract BackDrop getBackDrop();

	protected abstract Label getLabel();

	protected AutoBounds getModelLocation()
	{
		return getLabel().getLocation();
	}

	public boolean isVisible()
	{
		return true;
	}

	// ---- layout

	public boolean doReduceFonts(DrawContext context)
	{
		return false;
	}

	public void layoutWithCurrentFonts(DrawContext context)
	{
	}

	public void reduceFontFailed(DrawContext context)
	{
		layoutWithCurrentFonts(context);
	}

	/**
	 * Here doReduceFonts returns false, so layout uses the current fonts. If a subclass returns
	 * true, reduceFontFailed runs instead, and by default it also lays out with the current fonts.
	 */
	void layoutWithFontManager(DrawContext context)
	{
		if (doReduceFonts(context))
			reduceFontFailed(context);
		else
			layoutWithCurrentFonts(context);
	}

	void prepareLayout(DrawContext context)
	{
	}

	void prepareFonts(DrawContext context)
	{
	}

	void restoreFonts(DrawContext context)
	{
	}

	void refreshText()
	{
	}

	void refreshLayout(SelectionState selection)
	{
	}

	void setAutoSized(boolean autoSize)
	{
		this.autoSize = autoSize;
	}

	int getFontHeight()
	{
		return fontSize;
	}

	void setFontHeight(int height)
	{
		fontSize = height;
	}

	void initFont()
	{
		fontSize = 0;
	}

	void setMaxFontHeight(int height)
	{
	}

	/**
	 * Keeps the box within the given maximum size.
	 */
	void layoutInBox(DrawContext context, int maxWidth, int maxHeight, boolean autoSize, boolean wrap, boolean allowGrowing)
	{
		// Only shrinks the box; a box already within the limits keeps its size.
		width = Math.min(width, maxWidth);
		height = Math.min(height, maxHeight);
	}

	void computeLabelSize(DrawContext context, int minPercent, int maxPercent, TextRenderer text, boolean wrap, boolean actualSize)
	{
	}

	void add2PlotPaintRect(Bounds bounds)
	{
		// An invisible box does not widen the plot paint rectangle.
		if (isVisible())
			bounds.add(this);
	}

	void validateBounds()
	{
		ChartContext2.adjustBounds(this);
	}

	/**
	 * Places the box from its model location.
	 */
	void model2View()
	{
		AutoBounds model = getModelLocation();
		if (model != null)
			model2ViewSize(model, m_painter.width, m_painter.height);
	}

	void model2ViewSize(AutoBounds model, int viewWidth, int viewHeight)
	{
		// Multiplies before dividing so that integer division truncates only once. For example, a
		// model x of 1000 in an 800-pixel-wide chart gives 1000 * 800 / 4000 = 200.
		setBounds(model.x * viewWidth / 4000, model.y * viewHeight / 4000, model.width * viewWidth / 4000, model.height * viewHeight / 4000);
	}

	/**
	 * Stores the box as its model location.
	 */
	void view2Model()
	{
		view2Model(true);
	}

	void view2Model(boolean withSize)
	{
		AutoBounds model = getModelLocation();
		// A chart without a pixel size would cause a division by zero, so the model location is
		// left unchanged.
		if (model == null || m_painter.width <= 0 || m_painter.height <= 0)
			return;
		// Truncates, so a round trip can drift. An x of 3 in a 7-pixel chart gives 3 * 4000 / 7 =
		// 1714, which maps back to 1714 * 7 / 4000 = 2.
		model.setLocation(x * 4000 / m_painter.width, y * 4000 / m_painter.height);
		if (withSize)
			model.setSize(width * 4000 / m_painter.width, height * 4000 / m_painter.height);
	}

	// ---- geometry

	public int halfHeight()
	{
		return height / 2;
	}

	void moveY(int dy)
	{
		y += dy;
	}

	boolean intersects(Bounds other)
	{
		// Uses strict comparisons, so boxes that only share an edge do not intersect.
		return x < other.right() && other.x < right() && y < other.bottom() && other.y < bottom();
	}

	int getShadowWidth()
	{
		// A shadow adds the painter's offset only when the backdrop's line style has a shadow.
		return getBackDrop().getLineStyle().isShadow() ? m_painter.m_iX36 : 0;
	}

	int getShadowHeight()
	{
		return getBackDrop().getLineStyle().isShadow() ? m_painter.m_iY36 : 0;
	}

	// ---- painting and hit tests; the stand-in paints nothing

	void drawBackDrop(DrawContext context)
	{
	}

	void drawTitle(DrawContext context, boolean autoSize)
	{
	}

	void drawLabel(DrawContext context, TextRenderer text)
	{
	}

	void checkSelection(SelectionState selection)
	{
	}

	void registerSelection(SelectionState selection)
	{
	}

	// ---- selection

	public void delete()
	{
		getBackDrop().delete();
	}

	public Object getSelectedItem()
	{
		return getLabel();
	}

	public short getSelectedType()
	{
		return 0;
	}

	public String getSelectedTip()
	{
		return null;
	}

	public void getAPISelectionParams(int[] params)
	{
	}

	public void getSelectionRgn(Region region)
	{
		SelectionState.addRectRegion(region, this);
	}

	public DataPointFormat getSelectedFormat() throws LocalizedException
	{
		return getBackDrop().getFormat();
	}

	public void setSelectedFormat(DataPointFormat format) throws LocalizedException
	{
		getBackDrop().setFormat(format);
	}

	public Draggable createSelectionDraggable(Selection selection)
	{
		return null;
	}

	public boolean isSelectionPaintable()
	{
		return isVisible();
	}

	public boolean isSelectionDraggable()
	{
		return false;
	}
}
