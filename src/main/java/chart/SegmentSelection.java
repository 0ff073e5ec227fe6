/*
 * A selectable chart item built from line segments that can paint them, hit-test a point against
 * them and describe the selection. Layout code calls setSegmentCount and then setSegmentPoints for
 * each index, and paintOrHitTest later draws or tests those segments. An optional delegate takes
 * over the reported selectable, tip and type, while a separate API delegate supplies API selection
 * parameters. The item supplies line style, visibility, format and deletion.
 */
package chart;

import app.binary.ObjectArray;
import app.paint.DrawContext;
import app.paint.Polyline;
import app.paint.Region;
import app.paint.Segment;
import app.binary.LocalizedException;

public class SegmentSelection implements ChartSelection {
   /**
    * Painter used only to look up the tip string by tipId.
    */
   public ChartContext2 m_painter;
   private StyledItem item;
   private ChartSelection apiDelegate;
   private ChartSelection delegate;
   private short selectedType;
   /**
    * Passed along with lineSelectable to SelectionState.addSegmentRegion when the selection region
    * is built.
    */
   protected boolean fillSelectable;
   protected boolean lineSelectable;
   private int tipId;
   protected ObjectArray segments;
   // Set when the segments are also collected into one connected polyline for drawing.
   private Polyline polyline;

   public SegmentSelection(ChartContext2 painter, Class segmentClass) {
      this.m_painter = painter;
      this.segments = new ObjectArray(segmentClass);
   }

   public SegmentSelection(ChartContext2 painter) {
      this(painter, Segment.class);
   }

   /**
    * The segment class sets the element type of the segment array, but setSegmentCount still fills
    * new slots with plain Segment objects.
    */
   public SegmentSelection(ChartContext2 painter, Class segmentClass, int tipId, short selectedType, boolean fillSelectable, boolean lineSelectable) {
      this(painter, segmentClass);
      this.tipId = tipId;
      this.selectedType = selectedType;
      this.fillSelectable = fillSelectable;
      this.lineSelectable = lineSelectable;
   }

   public SegmentSelection(ChartContext2 painter, int tipId, short selectedType, boolean fillSelectable, boolean lineSelectable) {
      this(painter, Segment.class, tipId, selectedType, fillSelectable, lineSelectable);
   }

   public Draggable createSelectionDraggable(Selection mouser) {
      return null;
   }

   public Segment getSegment(int index) {
      return (Segment)this.segments.getObject(index);
   }

   public void selectPen(DrawContext context) {
      context.setPen(this.getItem().getLineStyle());
   }

   public int getSegmentCount() {
      return this.segments.getSize();
   }

   public void clear() {
      this.segments.clear();
   }

   void addApiSelectable(SelectionState state) {
      state.checkAPISelection(this.getSelectable());
   }

   // A null context means hit testing against the state's point instead of painting.
   void paintOrHitTest(DrawContext context, SelectionState state) {
      if (context == null) {
         if (!state.isAPIMode()) {
            if (this.isItemVisible()) {
               int count = this.getSegmentCount();
               int index = 0;

               while (true) {
                  if (index >= count) {
                     break;
                  }

                  // The first segment containing the point selects the delegate, or this object,
                  // and ends the loop; a hidden item is never hit.
                  if (this.getSegment(index).contains(state.m_x, state.m_y)) {
                     state.setNewSelectable(this.getSelectable());
                     break;
                  }

                  ++index;
               }
            }
         } else {
            this.addApiSelectable(state);
         }
      } else if (this.isItemVisible()) {
         this.selectPen(context);
         // With a polyline the connected points go out in one call; without one each segment is
         // drawn on its own.
         if (this.hasPolyline()) {
            context.polyLine(this.polyline.xpoints, this.polyline.ypoints, this.polyline.npoints);
         } else {
            int count = this.getSegmentCount();

            for(int i = 0; i < count; ++i) {
               context.drawSegment(this.getSegment(i));
            }
         }
      }

   }

   StyledItem getItem() {
      return this.item;
   }

   /**
    * Polyline points build up correctly only when segments are set in index order after
    * setSegmentCount. Index 0 adds its start and every index adds its end, so three segments give
    * four points. Setting an index a second time appends a duplicate point.
    */
   void setSegmentPoints(int index, int x1, int y1, int x2, int y2) {
      this.getSegment(index).set(x1, y1, x2, y2);
      if (this.hasPolyline()) {
         if (index == 0) {
            this.polyline.addPoint(x1, y1);
         }

         this.polyline.addPoint(x2, y2);
      }

   }

   /**
    * The API delegate is always replaced, while the selection delegate is replaced only when
    * apiOnly is false; passing null with apiOnly false clears both.
    */
   void setDelegate(ChartSelection delegate, boolean apiOnly) {
      this.apiDelegate = delegate;
      if (!apiOnly) {
         this.delegate = delegate;
      }

   }

   void setItem(StyledItem item) {
      this.item = item;
   }

   void setSegmentCount(int count) {
      int oldCount = this.getSegmentCount();
      if (oldCount != count) {
         // Only slots from the old count upward get new Segment objects; shrinking allocates
         // nothing.
         this.segments.setSize(count, true);

         for(int i = oldCount; i < count; ++i) {
            this.segments.setObject(i, new Segment());
         }
      }

      // The polyline is emptied on every call, even when the count is unchanged, so the next round
      // of setSegmentPoints rebuilds it from scratch.
      if (this.hasPolyline()) {
         this.polyline.npoints = 0;
      }

   }

   boolean isItemVisible() {
      return this.getItem().isVisible();
   }

   /**
    * Disabling drops the polyline; enabling keeps any existing one along with its points.
    */
   protected void setPolylineEnabled(boolean enabled) {
      if (enabled) {
         if (this.polyline == null) {
            this.polyline = new Polyline();
         }
      } else {
         this.polyline = null;
      }

   }

   private final boolean hasPolyline() {
      return this.polyline != null;
   }

   protected ChartSelection getSelectable() {
      return this.delegate != null ? this.delegate : this;
   }

   public void delete() {
      this.getItem().delete();
   }

   /**
    * Leaves params untouched when no API delegate is set.
    */
   public void getAPISelectionParams(int[] params) {
      if (this.apiDelegate != null) {
         this.apiDelegate.getAPISelectionParams(params);
      }

   }

   public void getSelectionRgn(Region region) {
      int index = this.getSegmentCount();

      while (index > 0) {
         --index;
         SelectionState.addSegmentRegion(region, this.getSegment(index), this.fillSelectable, this.lineSelectable);
      }

   }

   public DataPointFormat getSelectedFormat() {
      return this.getItem().getFormat();
   }

   public Object getSelectedItem() {
      return this.getItem();
   }

   public String getSelectedTip() {
      return this.delegate != null ? this.delegate.getSelectedTip() : this.m_painter.getRscString(this.tipId);
   }

   public short getSelectedType() {
      return this.delegate != null ? this.delegate.getSelectedType() : this.selectedType;
   }

   public boolean isSelectionPaintable() {
      return this.isItemVisible();
   }

   public boolean isSelectionDraggable() {
      return false;
   }

   public void setSelectedFormat(DataPointFormat format) throws LocalizedException {
      this.getItem().setFormat(format);
   }
}
