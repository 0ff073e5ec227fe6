/*
 * Tracks a chart view's current selection and the pending candidate found during a search. A
 * search records a position and mode through setPosition, and candidates arrive through
 * setNewSelectable or checkAPISelection. Then resetSelection or commitPending promotes the pending
 * candidate to the current selection. The current selection's handles live in selectionBounds and
 * are drawn by inverting pixels, so a repaint must invert exactly the changed area. Static helpers
 * build handle regions of 5x5 squares for points, segments, polygons, pie slices and rectangles.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.ErrorDefinitions;
import app.binary.LocalizedException;
import app.binary.SharedCopyable;
import app.binary.SparseArray;
import app.drawing.DrawingSelectionListener;
import app.drawing.ShapeSelection;
import app.drawing.ShapeSheet;
import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Polygon;
import app.paint.Polyline;
import app.paint.Region;
import app.paint.Segment;

public class SelectionState extends SharedCopyable implements DrawingSelectionListener {

  public int m_x;
  public int m_y;
  private ChartView owner;
  private ChartSelection selection;
  private ChartSelection pendingSelection;
  private Object selectedItemSnapshot;
  private Region selectionBounds;
  private Region savedBounds;
  private short mode;
  private boolean needsRefresh;
  private ShapeSelection selectionHelper;
  private int[] selectionParams = new int[2];
  private int drawingIndex;
  private int selectedIndex;
  private short selectedType;

  SelectionState(ChartView owner) {
    this.owner = owner;
    this.selectionBounds = new Region();
    this.savedBounds = new Region();
    this.needsRefresh = true;
  }

  public CopyableContainer sharedNewInstance(CopyInfo info) {
    throw new UnsupportedOperationException("Need to implement this?");
  }

  public void sharedCopy(CopySource source, CopyInfo info) {
    throw new UnsupportedOperationException("Need to implement this?");
  }

  /**
   * A candidate is accepted only if its type equals the stored type and its two API parameters
   * equal the stored drawingIndex and selectedIndex; it then becomes the pending selection.
   */
  public boolean checkAPISelection(ChartSelection candidate) {
    if (candidate.getSelectedType() == this.selectedType) {
      this.fillSelectionParams(candidate);
      if (this.selectionParams[0] == this.drawingIndex && this.selectionParams[1] == this.selectedIndex) {
        this.setNewSelectable(candidate);
        return true;
      }
    }

    return false;
  }

  public void clearDrawingSelections() {
  }

  /**
   * Pending is cleared first, so resetSelection commits no selection unless none was current
   * already.
   */
  public void clearSelections(boolean updateRegions) {
    this.setNewSelectable(null);
    this.resetSelection(updateRegions);
  }

  /**
   * After the selected item is deleted, the chart as a whole is selected. If that fails, the error
   * is swallowed and the current selection stays as it was.
   */
  public void delete() {
    if (this.hasSelection()) {
      this.selection.delete();
      this.setChartSelection();
    }

  }

  public short getCurSelectedType() {
    return this.hasSelection() ? this.selection.getSelectedType() : 0;
  }

  /**
   * Sizer handles exist only for type 1 when chartLevel is set, and otherwise for types 3 and 4.
   * The index of the first handle rectangle containing the point is mapped to a cursor, and 0
   * means no sizer was hit.
   */
  public short hitSizers(int x, int y, boolean chartLevel) {
    short type = this.getCurSelectedType();
    boolean hasSizers;
    if (chartLevel) {
      hasSizers = type == 1;
    } else {
      hasSizers = type == 3 || type == 4;
    }

    if (hasSizers) {
      int rectCount = this.selectionBounds.getNrRects();

      for (short index = 0; index < rectCount; ++index) {
        if (this.selectionBounds.getRect(index).contains(x, y)) {
          return CopyUtil.getCursor(index);
        }
      }
    }

    return 0;
  }

  public boolean isChartSelection() {
    return this.getCurSelectedType() == 1;
  }

  public void setChartSelection() {
    try {
      this.setCurSelectedType((short) 1, -1, -1, false);
    } catch (Throwable ignored) {
      ;
    }

  }

  /**
   * Mode 0 is set by setCurSelectedType; mode 1 is the fixed mode.
   */
  public boolean isAPIMode() {
    return this.mode == 0;
  }

  public boolean isSelection() {
    return this.getCurSelectedType() > 0;
  }

  public void setNewSelectable(ChartSelection pending) {
    this.pendingSelection = pending;
  }

  /**
   * When the pending candidate is the current selection and still points at the same item, only
   * pending is dropped, with no repaint or notification. Otherwise the candidate is committed
   * first, because updateSelectionRegions reads the new selection. Then the handles are inverted
   * now or left to the owner's fixup 2, and listeners are notified.
   */
  void resetSelection(boolean updateRegions) {
    if (this.selection == this.pendingSelection && this.selectedItemSnapshot == this.getPendingItem()) {
      this.pendingSelection = null;
    } else {
      this.needsRefresh = true;
      this.commitPending();
      if (updateRegions) {
        this.updateSelectionRegions();
      } else {
        this.owner.requestFixup(2);
      }

      this.owner.notifySelectionChanged();
    }

  }

  /**
   * When a refresh is due and the selection is paintable, the region is rebuilt and inverted
   * within the scale bounds. Otherwise the stored region is emptied, so the next XOR in
   * updateSelectionRegions treats no old handles as drawn.
   */
  void paintSelection(DrawContext context) {
    if (this.hasSelection()) {
      if (this.needsRefresh && this.selection.isSelectionPaintable()) {
        this.updateSelectionBounds();
        Bounds bounds = this.getScaleState().getBounds();
        context.invert(this.selectionBounds, bounds.x, bounds.y, bounds.width, bounds.height);
      } else {
        this.selectionBounds.clear();
      }

    }
  }

  /**
   * Format errors are swallowed and reported as null.
   */
  DataPointFormat getSelectedFormat() {
    try {
      return this.hasSelection() ? this.selection.getSelectedFormat() : null;
    } catch (LocalizedException e) {
      return null;
    }
  }

  Object getSelectedItem() {
    return this.hasSelection() ? this.selection.getSelectedItem() : null;
  }

  int[] fetchSelectionParams() {
    return this.fillSelectionParams(this.selection);
  }

  /**
   * Created on first request and reused afterwards.
   */
  ShapeSelection getSelectionHelper() {
    if (this.selectionHelper == null) {
      this.selectionHelper = new ShapeSelection(this);
    }

    return this.selectionHelper;
  }

  Object getPendingItem() {
    return this.hasPending() ? this.pendingSelection.getSelectedItem() : null;
  }

  /**
   * Dropping pending here makes each search start with no candidate.
   */
  void setPosition(int x, int y, short mode) {
    this.m_x = x;
    this.m_y = y;
    this.mode = mode;
    this.pendingSelection = null;
  }

  boolean isSpecialSelection() {
    short type = this.getCurSelectedType();
    return type == 4 || type == 22;
  }

  boolean isFixedMode() {
    return this.mode == 1;
  }

  /**
   * The item is captured at commit so resetSelection can tell when the same selection object now
   * points at a different item.
   */
  void commitPending() {
    this.selection = this.pendingSelection;
    this.selectedItemSnapshot = this.getPendingItem();
    this.pendingSelection = null;
  }

  // Inverts only the area that changed between the old and the new selection region.
  void updateSelectionRegions() {
    // If the old handles are A and B and the new ones are B and C, the XOR leaves A and C.
    // Inverting it erases A and draws C while B stays as it is. savedBounds is only scratch space
    // and is emptied after use.
    this.savedBounds.copy(this.selectionBounds);
    this.updateSelectionBounds();
    this.savedBounds.xor(this.selectionBounds);
    this.invertSelection(this.savedBounds);
    this.savedBounds.clear();
  }

  void setSelectedFormat(DataPointFormat format) throws LocalizedException {
    if (this.hasSelection()) {
      this.selection.setSelectedFormat(format);
    }

  }

  /**
   * Type 0 clears the selection. Any other type stores the requested type and indices, resets the
   * position to API mode 0, and asks the scale state to find the selection. With commitOnly,
   * whatever was found, even nothing, is committed without repaint or notification. Otherwise an
   * empty search throws ErrorDefinitions, and a hit goes through resetSelection, which defers the
   * region update to the owner.
   */
  public void setCurSelectedType(short type, int drawingIndex, int selectedIndex, boolean commitOnly) throws LocalizedException {
    switch (type) {
      case 0:
        this.clearSelections(false);
        break;
      default:
        this.selectedType = type;
        this.drawingIndex = drawingIndex;
        this.selectedIndex = selectedIndex;
        this.setPosition(0, 0, (short) 0);
        this.getScaleState().findSelection(null, this);
        if (commitOnly) {
          this.commitPending();
        } else {
          if (!this.hasPending()) {
            throw new ErrorDefinitions();
          }

          this.resetSelection(false);
        }
    }

  }

  int getDrawingIndex() {
    return this.drawingIndex;
  }

  int getSelectedIndex() {
    return this.selectedIndex;
  }

  short getSelectedType() {
    return this.selectedType;
  }

  /**
   * The middle vertex is used; 9 points give index 4.
   */
  public static void getSelRgn4MidPieSlice(Region region, Polygon polygon) {
    int middle = polygon.npoints / 2;
    addPointRegion(region, polygon.xpoints[middle], polygon.ypoints[middle]);
  }

  /**
   * Handles go at the first two vertices and their midpoint, at the last vertex, at the midpoint
   * between first and last, and at the middle vertex. The polygon needs at least two points.
   */
  public static void getSelRgn4PieSlice(Region region, Polygon polygon) {
    int startX = polygon.xpoints[0];
    int startY = polygon.ypoints[0];
    addSegmentHandles(region, startX, startY, polygon.xpoints[1], polygon.ypoints[1], true, true);
    int endX = polygon.xpoints[polygon.npoints - 1];
    int endY = polygon.ypoints[polygon.npoints - 1];
    addPointRegion(region, endX, endY);
    addPointRegion(region, startX + (endX - startX) / 2, startY + (endY - startY) / 2);
    getSelRgn4MidPieSlice(region, polygon);
  }

  /**
   * A handle is added at every vertex, from last to first.
   */
  public static void getSelRgn4Polygon(Region region, Polygon polygon) {
    int count = polygon.npoints;

    while (count-- > 0) {
      addPointRegion(region, polygon.xpoints[count], polygon.ypoints[count]);
    }

  }

  // Adds a 5x5 handle around the given point.
  static void addPointRegion(Region region, int x, int y) {
    // A point at (10, 10) adds the rectangle from (8, 8) to (13, 13).
    int left = x - 2;
    int top = y - 2;
    region.add(left, top, left + 5, top + 5);
  }

  static void addSegmentRegion(Region region, Segment segment, boolean withMidPoint, boolean withEndPoints) {
    addSegmentHandles(region, segment.x1, segment.y1, segment.x2, segment.y2, withMidPoint, withEndPoints);
  }

  /**
   * The midpoint uses integer division, which truncates toward zero, so from 0 to 5 it lands at 2.
   */
  static void addSegmentHandles(Region region, int x1, int y1, int x2, int y2, boolean withMidPoint, boolean withEndPoints) {
    if (withEndPoints) {
      addPointRegion(region, x1, y1);
      addPointRegion(region, x2, y2);
    }

    if (withMidPoint) {
      addPointRegion(region, x1 + (x2 - x1) / 2, y1 + (y2 - y1) / 2);
    }

  }

  /**
   * Only the first segment and, with more than two points, the last segment get handles. The
   * polyline needs at least two points.
   */
  static void addPolylineRegion(Region region, Polyline polyline, boolean withMidPoint, boolean withEndPoints) {
    addSegmentHandles(region, polyline.xpoints[0], polyline.ypoints[0], polyline.xpoints[1], polyline.ypoints[1], withMidPoint, withEndPoints);
    if (polyline.npoints > 2) {
      addSegmentHandles(region, polyline.xpoints[polyline.npoints - 2], polyline.ypoints[polyline.npoints - 2], polyline.xpoints[polyline.npoints - 1], polyline.ypoints[polyline.npoints - 1], withMidPoint,
          withEndPoints);
    }

  }

  /**
   * The vertex a quarter of the way round is used; 20 points give index 5.
   */
  static void addQuarterRegion(Region region, Polygon polygon) {
    int index = polygon.npoints * 25 / 100;
    addPointRegion(region, polygon.xpoints[index], polygon.ypoints[index]);
  }

  /**
   * Eight handles result: four corners, top and bottom middles, and left and right middles.
   */
  static void addRectRegion(Region region, Bounds bounds) {
    addCornerPoints(region, bounds);
    addVerticalMidPoints(region, bounds);
    addSideMidPoints(region, bounds);
  }

  static void addCornerPoints(Region region, Bounds bounds) {
    int left = bounds.x;
    int top = bounds.y;
    // One is subtracted so the handles centre on the last pixel inside the bounds.
    int right = bounds.right() - 1;
    int bottom = bounds.bottom() - 1;
    addPointRegion(region, left, top);
    addPointRegion(region, right, top);
    addPointRegion(region, left, bottom);
    addPointRegion(region, right, bottom);
  }

  static void addVerticalMidPoints(Region region, Bounds bounds) {
    int midX = bounds.midX();
    addPointRegion(region, midX, bounds.y);
    addPointRegion(region, midX, bounds.bottom() - 1);
  }

  /**
   * The bounds are shrunk by 3 on each side for the handles, then grown back, so the caller's
   * object ends at its original size.
   */
  static void addGrownRect(Region region, Bounds bounds) {
    int inset = 3;
    bounds.grow(-inset, -inset);
    addRectRegion(region, bounds);
    bounds.grow(inset, inset);
  }

  static void addSideMidPoints(Region region, Bounds bounds) {
    int midY = bounds.midY();
    addPointRegion(region, bounds.x, midY);
    addPointRegion(region, bounds.right() - 1, midY);
  }

  static void addMidPoint(Region region, Bounds bounds) {
    addPointRegion(region, bounds.midX(), bounds.midY());
  }

  /**
   * The midpoint of each entry is marked, last to first; every entry must be a Bounds.
   */
  static void addAllRects(Region region, SparseArray rects) {
    int count = rects.getSize();

    while (count-- > 0) {
      addMidPoint(region, (Bounds) rects.getObject(count));
    }

  }

  /**
   * The region stays empty when no refresh is due or nothing is selected.
   */
  private void updateSelectionBounds() {
    this.selectionBounds.clear();
    if (this.needsRefresh && this.hasSelection()) {
      this.selection.getSelectionRgn(this.selectionBounds);
    }

  }

  /**
   * Both parameters are reset to -1 first, so a null source gives -1, -1. The returned array is
   * the shared field, and the next call overwrites it.
   */
  private int[] fillSelectionParams(ChartSelection source) {
    int[] params = this.selectionParams;
    this.selectionParams[1] = -1;
    params[0] = -1;
    if (source != null) {
      source.getAPISelectionParams(this.selectionParams);
    }

    return this.selectionParams;
  }

  private ChartContext2 getScaleState() {
    return this.owner.getScaleState();
  }

  private void invertSelection(Region region) {
    // Nothing is inverted for an empty region or when no drawing context is available; the context
    // is released after use.
    if (region.getNrRects() != 0 && this.owner.ensureDrawingContext()) {
      this.owner.drawContext.invert(region);
      this.owner.releaseDrawingContext();
    }

  }

  private boolean hasSelection() {
    return this.selection != null;
  }

  private boolean hasPending() {
    return this.pendingSelection != null;
  }

  public void drawingSelectionChanged() {
  }

  public ShapeSheet getDrawing() {
    return this.owner.getActiveDrawing();
  }
}
