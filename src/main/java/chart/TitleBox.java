/*
 * Lays out, places and selects the chart title. layoutIfVisible sizes the text, using the font
 * manager when doFontManagerFromLayout allows it. placeTitle then centers the title horizontally
 * and records that spot as its default. The offset methods convert between the view position and
 * the AutoBounds offset, measured against the painter's inner size. doReduceFonts reports whether
 * the title overflows its maximum size, and layoutWithCurrentFonts and reduceFontFailed lay it
 * out, differing only in whether the box may grow.
 */
package chart;

import app.paint.DrawContext;
import app.paint.Size;
import app.paint.Point2;
import app.binary.LocalizedException;

public class TitleBox extends TitleBase
{
  /*--------------------- Constructors */
  TitleBox(ChartContext2 p_painter) { super(p_painter); }
  public void calculateMaxSize(DrawContext p_dc, Size p_szReturn) { p_szReturn.cx = 78; p_szReturn.cy = 48; m_painter.getInnerSizeFromPercent(p_szReturn); }
  protected AutoBounds getModelLocation() { return getTitle().getLocation(); }
  public boolean doFontManagerFromLayout() { return true; }
  public ChartTitle getTitle()  { return m_painter.getChartTitle(); }
  public boolean isVisible()  { return getTitle().isVisible(); }
  public void model2ViewXYOffset(AutoBounds p_m) { model2ViewXYOffsetChartUnits(p_m); }
  /** applies the model offset, given in 1/4000 of the inner size, to the view position */
  public void model2ViewXYOffsetChartUnits(AutoBounds p_m) {
    Point2 ptOffset = p_m.getOffset(), ptView = null;
    int iOffsetX = ptOffset.x, iOffsetY = ptOffset.y;
    // A zero offset leaves the laid-out position untouched and skips reading the inner size.
    if (iOffsetX != 0 || iOffsetY != 0)  {
      ptView = m_painter.getGlobalPoint();
      m_painter.getInnerSize(ptView);
      // The sizes are copied to locals before releaseGlobalPoint, so the shared point is not read
      // after it is handed back.
      int iSizeX = ptView.x, iSizeY = ptView.y;
      m_painter.releaseGlobalPoint();
      // Rounds half away from zero. With an inner width of 3000, an offset of 1 moves x by (3000 +
      // 2000) / 4000 = 1, and an offset of -1 moves it by (-3000 - 2000) / 4000 = -1.
      x += (iSizeX * iOffsetX + (iOffsetX >= 0 ? 4000 : -4000) / 2) / 4000;
      y += (iSizeY * iOffsetY + (iOffsetY >= 0 ? 4000 : -4000) / 2) / 4000;
      }
    }
  public void view2ModelXYOffset(AutoBounds p_m) { view2ModelXYOffsetChartUnits(p_m); }
  protected BackDrop getBackDrop() { return getTitle(); }
  protected Label getLabel() { return getTitle(); }
  public void view2ModelXYOffsetChartUnits(AutoBounds p_m) {
    int iOffsetX = 0, iOffsetY = 0;
    // The move is measured from the default position recorded by placeTitle, not from the origin.
    int iDeltaX = x - m_iDefaultX, iDeltaY = y - m_iDefaultY;
    // An automatic location, or no move at all, stores a zero offset.
    if (!p_m.isAutoLocation() && (iDeltaX != 0 || iDeltaY != 0)) {
      Point2 ptView = m_painter.getGlobalPoint();
      m_painter.getInnerSize(ptView);
      int iSizeX = ptView.x, iSizeY = ptView.y;
      m_painter.releaseGlobalPoint();
      // Inverse of the model-to-view step, with the same rounding: moving 100 across an inner
      // width of 800 gives (400000 + 400) / 800 = 500.
      iOffsetX = (iDeltaX * 4000 + (iDeltaX >= 0 ? iSizeX : -iSizeX) / 2) / iSizeX;
      iOffsetY = (iDeltaY * 4000 + (iDeltaY >= 0 ? iSizeY : -iSizeY) / 2) / iSizeY;
      }
    p_m.setOffset(iOffsetX, iOffsetY);
    }
  /*--------------------- Selectable methods */
  void drawOrCheckSelection(DrawContext p_dc, SelectionState p_ss)
  {
    // A null DrawContext means hit testing. API mode checks the title whatever its visibility;
    // otherwise only a visible, selectable title is checked or drawn.
    if (null == p_dc)
    {
      if (p_ss.isAPIMode())
        p_ss.checkAPISelection(this);
      else if (isVisible() && m_painter.isTitleSelectable(this))
        checkSelection(p_ss);
    }
    else if (isVisible() && m_painter.isTitleSelectable(this))
      drawTitle(p_dc, autoSize);
  }
  /**
   * A hidden title is neither sized nor placed; placing follows sizing because centering uses the
   * new width.
   */
  void layoutIfVisible(DrawContext p_dc) { if (isVisible()) { if (doFontManagerFromLayout()) { layoutWithFontManager(p_dc); } placeTitle(p_dc); } }
  /*--------------------- Non-public methods */
  void placeTitle(DrawContext p_dc) { x = m_iDefaultX = (m_painter.width - width) / 2; y = m_iDefaultY = m_painter.m_iY72 + m_painter.height * 2 / 100; }
  /**
   * Font reduction applies only under automatic layout and when the title asks for it.
   */
  private boolean shouldReduceFont() { return m_painter.m_bAutoLayout && getTitle().doReduceFont(); }
  /**
   * An m_maxSize of (-1, -1) means the maximum is computed by calculateMaxSize; any other value,
   * even with a single -1, is copied as is.
   */
  private void getMaxSizeFor(DrawContext p_dc, Size p_sz) { if (m_maxSize.cx == -1 && m_maxSize.cy == -1) { calculateMaxSize(p_dc, p_sz); } else { p_sz.copy(m_maxSize); } }
  /**
   * Borrows the painter's shared Size for the maximum box and releases it after layoutInBox.
   */
  private void layoutTitle(DrawContext p_dc, boolean p_bAllowGrowing) { Size szMax = m_painter.getGlobalSize(); getMaxSizeFor(p_dc, szMax); super.layoutInBox(p_dc, szMax.cx, szMax.cy, autoSize, false, p_bAllowGrowing); m_painter.releaseGlobalSize(); }
  /*--------------------- Selection */
  public void delete() { m_painter.getView().getViewSource().deleteTitle(); }
  public DataPointFormat getSelectedFormat() { return getTitle().getFormat(); }
  public Object getSelectedItem() { return getTitle(); }
  public String getSelectedTip() { return m_painter.getRscString(1073741835); }
  public short getSelectedType() { return 2; }
  /**
   * Not draggable in a pivot graph.
   */
  public boolean isSelectionDraggable() { return !m_painter.getGraph().isPivotGraph(); }
  public void setSelectedFormat(DataPointFormat p_format) throws LocalizedException { getTitle().setFormat(p_format); }
  /*--------------------- Members */
  public int m_iDefaultX;
  public int m_iDefaultY;
  public Size m_maxSize = new Size(-1,-1);
  /**
   * Fonts are prepared before the comparison and restored after it. The result is true when the
   * current width or height exceeds the maximum, and always false when font reduction is off.
   */
  public boolean doReduceFonts(DrawContext p_dc) { boolean bReduced = false; if (shouldReduceFont()) { prepareFonts(p_dc); Size szMax = m_painter.getGlobalSize(); getMaxSizeFor(p_dc, szMax); bReduced = width > szMax.cx || height > szMax.cy; m_painter.releaseGlobalSize(); restoreFonts(p_dc); } return bReduced; }
  /**
   * Growing is allowed only when fonts are not being reduced, while reduceFontFailed always allows
   * it.
   */
  public void layoutWithCurrentFonts(DrawContext p_dc) { layoutTitle(p_dc, !shouldReduceFont()); }
  public void reduceFontFailed(DrawContext p_dc) { layoutTitle(p_dc, true); }
  }
