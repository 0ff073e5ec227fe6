package chart;

import app.paint.DrawContext;
import app.paint.Region;
import app.paint.Segment;

/**
 * Selects one trend line drawn as a polyline of segments under a SeriesPoints parent. Callers must
 * call setPoint and configure before painting or asking for regions or tips, since selectPen,
 * getSelectionRgn and getSelectedTip read point and stepSize.
 */
class PointSelection extends SegmentSelection {

  TrendLine point;
  private SeriesPoints parent;
  private short stepSize;

  PointSelection(SeriesPoints parent) {
    super(parent.m_painter);
    this.parent = parent;
    this.setPolylineEnabled(true);
  }

  public void selectPen(DrawContext context) {
    this.m_painter.setPen(context, this.point.getLineStyle(), this.point.getAutoPaletteIndex(), this.point.getAutoLineWidth());
  }

  StyledItem getAddPoint() {
    return this.point;
  }

  void configure(int segmentCount, int step) {
    super.setSegmentCount(segmentCount);
    this.stepSize = (short) step;
  }

  void setPoint(TrendLine point) {
    this.point = point;
  }

  /**
   * The first parameter is the series index and the second the point index.
   */
  public void getAPISelectionParams(int[] params) {
    params[0] = this.point.getSeriesIndex();
    params[1] = this.point.getIndex();
  }

  /**
   * A handle is added at the start of every stepSize-th segment, then one at the end of the last
   * segment. For example, 10 segments with step 3 give handles at segments 0, 3, 6 and 9 plus the
   * end of segment 9. The step must be positive.
   */
  public void getSelectionRgn(Region region) {
    int count = this.getSegmentCount();
    if (count > 0) {
      for (int index = 0; index < count; index += this.stepSize) {
        Segment segment = this.getSegment(index);
        SelectionState.addPointRegion(region, segment.x1, segment.y1);
      }

      Segment last = this.getSegment(count - 1);
      SelectionState.addPointRegion(region, last.x2, last.y2);
    }

  }

  public String getSelectedTip() {
    // The point index is shown one-based.
    return this.m_painter.formatRscString(1073741831, this.parent.getSelectedTip(), String.valueOf(this.point.getIndex() + 1));
  }

  public short getSelectedType() {
    return 19;
  }
}
