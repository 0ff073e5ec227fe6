/*
 * Sizes and places a block of pivot fields on a chart. The block's slot is its index among the
 * chart view's blocks, and that index also selects the field group it holds. autoSize must run
 * first, because it measures each field and sets the block's size; positionBlock then fixes the
 * bounds and lays the fields out in a row, or for the default block in a stack. A block with no
 * fields shows a tip text instead, and fonts are shrunk through the font-reduction callbacks until
 * that text fits.
 */
package chart;

import app.binary.FormattedNumberBuffer;
import app.binary.LocalizedException;
import app.binary.SparseArray;
import app.drawing.ShapeImpl;
import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Size;
import app.paint.TextStyle;

public class LegendLayout extends TitleBase {

   /**
    * Set by autoSize when the block's field group is empty; it switches the block to placeholder
    * sizing and enables the tip.
    */
   private boolean empty;
   /**
    * Sum of the fields' preferred widths and heights; layoutFields compares it with the block's
    * bounds to find slack or overflow.
    */
   private Size size;
   /**
    * Extent of the tip from font layout, which is compared with the tip area to decide how far the
    * fonts must shrink.
    */
   private Bounds tipBounds;

   LegendLayout(ChartContext2 painter) {
      super(painter);
      tipBounds = new Bounds();
      size = new Size();
   }

   protected AutoBounds getModelLocation() {
      return null;
   }

   protected BackDrop getBackDrop() {
      return getLabel();
   }

   protected Label getLabel() {
      return getPivotData().getLabel();
   }

   /**
    * Each field is measured into the painter's shared Size and anchored at the origin with that
    * size. The default block stacks its fields, so it takes the widest width and the summed
    * height; the other blocks take the summed width and the tallest height. With fields of 30x10
    * and 50x12, size becomes 80x22, the default block 50x22, and any other block 80x12.
    */
   void autoSize(DrawContext graphics) {
      DataFieldProvider pivotTable = getPivotData();
      ChartHost2 viewSource = m_painter.getView().getViewSource();
      Size itemSize = m_painter.getGlobalSize();
      int nTotalWidth = 0;
      int nMaxHeight = 0;
      int nMaxWidth = 0;
      int nTotalHeight = 0;
      int nAxisGroup = getPosition();
      int nItemCount = pivotTable.getFieldCount(nAxisGroup);

      for(int i = 0; i < nItemCount; ++i) {
         ShapeImpl item = pivotTable.getField(nAxisGroup, i);
         viewSource.getPreferredSize(graphics, item, itemSize);
         int width = itemSize.cx;
         int height = itemSize.cy;
         nMaxWidth = Math.max(nMaxWidth, width);
         nMaxHeight = Math.max(nMaxHeight, height);
         nTotalWidth += width;
         nTotalHeight += height;
         ChartAnchor position = (ChartAnchor)item.getClientAnchor();
         position.left = 0;
         position.top = 0;
         position.right = position.left + width;
         position.bottom = position.top + height;
         item.releaseClientAnchor();
      }

      m_painter.releaseGlobalSize();
      size.cx = nTotalWidth;
      size.cy = nTotalHeight;
      this.empty = nItemCount == 0;
      // With no fields the block is 120 wide and 180% of the title label's font height tall,
      // scaled by the painter.
      if(this.empty) {
         this.width = 120;
         this.height = m_painter.scaleHeight(this.getLabelFontHeight() * 180 / 100);
      } else if(this.isDefaultBlock()) {
         this.width = nMaxWidth;
         this.height = nTotalHeight;
      } else {
         this.width = nTotalWidth;
         this.height = nMaxHeight;
      }

      this.clampHeight();
   }

   /**
    * Without a graphics context, only a selection in fixed mode refreshes the layout; with a
    * context, the tip is painted.
    */
   void updateSize(DrawContext graphics, SelectionState selection) {
      if(graphics == null) {
         if(selection.isFixedMode()) {
            this.refreshLayout(selection);
         }
      } else {
         this.paintTip(graphics);
      }

   }

   DataFieldProvider getPivotData() {
      return m_painter.getPivotData();
   }

   SeriesCollection getChartView() {
      return m_painter.getChartView();
   }

   /**
    * Positions 0 and 3 are treated the same way. The default block sits directly on top of the
    * legend with the legend's x and width and stacks its fields; any other block sits m_iY72 above
    * the painter's bottom edge, spans the plot and centres its fields. Position 1 sits m_iY36
    * above the plot, and position 2 is inset by m_iX72 and m_iY72. Fields and tip are laid out
    * only after validateBounds.
    */
   void positionBlock(DrawContext graphics) {
      boolean center = false;
      boolean below = false;
      switch(this.getPosition()) {
      case 0:
      case 3:
         if(this.isDefaultBlock()) {
            Legend2 legendBlock = m_painter.getLegend();
            this.x = legendBlock.x;
            this.y = legendBlock.y - this.height;
            this.width = legendBlock.width;
            below = true;
         } else {
            Bounds labelBlock = this.getAnchorBounds();
            this.x = labelBlock.x;
            this.y = m_painter.height - this.height - m_painter.m_iY72;
            this.width = labelBlock.width;
            center = true;
         }
         break;
      case 1:
         Bounds titleBlock = this.getAnchorBounds();
         this.x = titleBlock.x;
         this.y = titleBlock.y - this.height - m_painter.m_iY36;
         this.width = titleBlock.width;
         break;
      case 2:
         this.x = m_painter.m_iX72;
         this.y = m_painter.m_iY72;
         this.width = m_painter.width - m_painter.m_iX144;
      }

      this.validateBounds();
      this.layoutFields(center, below);
      this.layoutTip(graphics);
   }

   /**
    * The height is capped at the cy that getInnerSizeFromPercent derives from 100 by 40 for the
    * default block, or from 100 by 100 for any other block.
    */
   private void clampHeight() {
      Size limit = m_painter.getGlobalSize();
      limit.set(100, (byte)(this.isDefaultBlock()?40:100));
      m_painter.getInnerSizeFromPercent(limit);
      this.height = Math.min(this.height, limit.cy);
      m_painter.releaseGlobalSize();
   }

   /**
    * Each of the four positions has its own resource string, and any other position falls back to
    * the string of position 0.
    */
   private String getTipText() {
      int resId;
      switch(this.getPosition()) {
      case 0:
      default:
         resId = 1073741865;
         break;
      case 1:
         resId = 1073741866;
         break;
      case 2:
         resId = 1073741867;
         break;
      case 3:
         resId = 1073741868;
      }

      return m_painter.getRscString(resId);
   }

   public String getSelectedTip() {
      return this.getTipText();
   }

   /**
    * As a selection the block reports a fixed type, cannot be dragged or painted, and has no item
    * or format; setting a format does nothing.
    */
   public short getSelectedType() {
      return (short)1000;
   }

   public boolean isSelectionDraggable() {
      return false;
   }

   public boolean isSelectionPaintable() {
      return false;
   }

   public Object getSelectedItem() {
      return null;
   }

   public DataPointFormat getSelectedFormat() {
      return null;
   }

   public void setSelectedFormat(DataPointFormat format) throws LocalizedException {}

   private FormattedNumberBuffer appendTip(FormattedNumberBuffer b) {
      b.append(this.getTipText());
      return b;
   }

   private Bounds getTipArea() {
      return this.isAboveAnchor()?this.getAnchorBounds():this;
   }

   private int getLabelFontHeight() {
      return m_painter.getTitleBlock().getLabel().getFont().getHeight();
   }

   private Bounds getAnchorBounds() {
      return m_painter.getPlotBlock().getBounds();
   }

   /**
    * The block's index in the view's block list serves both as its position code and as the pivot
    * axis group its fields come from.
    */
   private int getPosition() {
      return this.getChartView().getBlocks().find(this);
   }

   // The tip text is only shown while the block holds no fields.
   private boolean isTipVisible() {
      return this.empty && !this.getTipArea().isEmpty();
   }

   private boolean isAboveAnchor() {
      return this.getPosition() == 1;
   }

   private void layoutFields(boolean center, boolean below) {
      if(!this.empty) {
         DataFieldProvider pivotTable = this.getPivotData();
         int nAxisGroup = this.getPosition();
         int nTotalItems = pivotTable.getFieldCount(nAxisGroup);
         int x;
         int nItem;
         int startingY;
         int width;
         int nHeight;
         if(!below) {
            // Here x holds the slack and nItem the running edge where the next field starts; with
            // a width of 200, fields totalling 150 and centring, the row starts 25 in.
            x = this.width - this.size.cx;
            nItem = this.x;
            if(x >= 0) {
               if(center) {
                  nItem += x / 2;
               }
            } else {
               // Overflowing fields are shrunk before placement, so the loop reads the reduced
               // widths.
               this.shrinkFields(below);
            }

            for(startingY = 0; startingY < nTotalItems; ++startingY) {
               ShapeImpl item = pivotTable.getField(nAxisGroup, startingY);
               ChartAnchor position = (ChartAnchor)item.getClientAnchor();
               width = position.getWidth();
               position.left = nItem;
               position.top = this.y;
               position.right = nItem + width;
               position.bottom = this.y + this.height;
               nItem = position.right;
               item.releaseClientAnchor();
            }
         } else {
            // The stack grows upward from the bottom edge, so the first field ends up lowest, and
            // centring raises the start by half the slack.
            x = this.height - this.size.cy;
            nItem = this.y + this.height;
            if(x >= 0) {
               if(center) {
                  nItem -= x / 2;
               }
            } else {
               this.shrinkFields(below);
            }

            for(startingY = 0; startingY < nTotalItems; ++startingY) {
               ShapeImpl item = pivotTable.getField(nAxisGroup, startingY);
               ChartAnchor position = (ChartAnchor)item.getClientAnchor();
               nHeight = position.getHeight();
               position.left = this.x;
               position.top = nItem - nHeight;
               position.right = this.x + this.width;
               position.bottom = nItem;
               nItem = position.top;
               item.releaseClientAnchor();
            }
         }

      }
   }

   /**
    * Passes drop every field that already fits an equal share and subtract its size, until fewer
    * than two remain or a pass drops none; the rest then split what is left. With space 100 and
    * widths 20, 60 and 70, 20 fits the share of 33 and leaves 80, then 60 and 70 both exceed 40,
    * so each gets 40.
    */
   private void shrinkFields(boolean vertical) {
      SparseArray itemGroup = this.getPivotData().getFieldArray(this.getPosition());
      SparseArray pointNumbers;
      int availableSpace;
      if(itemGroup.getSize() > 1) {
         pointNumbers = m_painter.getGlobalArray(itemGroup);
         availableSpace = vertical?this.height:this.width;

         int before;
         int after;
         do {
            before = pointNumbers.getSize();
            availableSpace = this.distributeSpace(pointNumbers, availableSpace, false, vertical);
            after = pointNumbers.getSize();
         } while(after >= 2 && after != before);

         this.distributeSpace(pointNumbers, availableSpace, true, vertical);
         m_painter.releaseGlobalArray();
      } else {
         availableSpace = vertical?this.height:this.width;
         this.distributeSpace(itemGroup, availableSpace, true, vertical);
      }

   }

   // Either gives every item an equal share of the space, or removes the items that
   // already fit into that share and returns the space left for the others.
   private int distributeSpace(SparseArray items, int space, boolean apply, boolean vertical) {
      int count = items.getSize();
      int share = space / count;

      int i;
      // Walking from the end keeps the indices still to be visited valid when an item is removed.
      for(i = count; i-- > 0; ) {
         ShapeImpl item = (ShapeImpl)items.getObject(i);
         ChartAnchor position = (ChartAnchor)item.getClientAnchor();
         if(apply) {
            if(vertical) {
               position.bottom = position.top + share;
            } else {
               position.right = position.left + share;
            }
         } else {
            int itemSize = vertical?position.getHeight():position.getWidth();
            if(itemSize <= share) {
               space -= itemSize;
               items.remove(item);
            }
         }

         item.releaseClientAnchor();
      }

      return space;
   }

   /**
    * The backdrop is skipped above the plot, because there the tip area is the plot block's bounds
    * and not this block's. The text is raised by m_iY18 before it is drawn.
    */
   private void paintTip(DrawContext graphics) {
      if(this.isTipVisible()) {
         Bounds globalPosition = this.getTipArea();
         Bounds position = m_painter.getGlobalRectangle(globalPosition);
         if(m_painter.isVisible(position)) {
            if(!this.isAboveAnchor()) {
               this.drawBackDrop(graphics);
            }

            Label label = this.getLabel();
            TextStyle format = label.getTextStyle();
            m_painter.selectFontForPaint(graphics, label, fontSize);
            position.y -= m_painter.m_iY18;
            graphics.drawText(this.appendTip(m_painter.getGlobalBuffer()), position, format);
         }

         m_painter.releaseGlobalRectangle();
      }
   }

   private boolean isDefaultBlock() {
      return this.getChartView().getDefaultBlock() == this;
   }

   private void layoutTip(DrawContext graphics) {
      if(this.isTipVisible()) {
         this.layoutWithFontManager(graphics);
      }

   }

   /**
    * Smaller fonts are requested only when both areas are non-empty and the tip overflows in width
    * or in height.
    */
   public boolean doReduceFonts(DrawContext graphics) {
      Bounds available = this.getTipArea();
      return !available.isEmpty() && !this.tipBounds.isEmpty() && (this.tipBounds.width > available.width || this.tipBounds.height > available.height);
   }

   public int getFontHeightReduceMin() {
      return 0;
   }

   /**
    * The tighter dimension wins: a 200x40 tip in a 150x30 area gives 75 for the width and 75 for
    * the height, so the result is 75.
    */
   public int getOptimalFontReductionPercent() {
      int result = 100;
      Bounds available = this.getTipArea();
      if(this.tipBounds.width > available.width) {
         result = available.width * 100 / this.tipBounds.width;
      }

      if(this.tipBounds.height > available.height) {
         result = Math.min(result, available.height * 100 / this.tipBounds.height);
      }

      return result;
   }

   public void initFontItem(DrawContext graphics, int item) {
      this.setMaxFontHeight(Math.max(0, graphics.device2TwipsY(this.getTipArea().height)));
   }

   public boolean isOptimalFontReduction() {
      return true;
   }

   /**
    * tipBounds is passed to this draw call and is read back by the reduction methods as the tip's
    * extent.
    */
   public void layoutWithCurrentFonts(DrawContext graphics) {
      Label label = this.getLabel();
      m_painter.selectFontForLayout(graphics, label, fontSize);
      graphics.drawText(this.appendTip(m_painter.getGlobalBuffer()), this.tipBounds, label.getTextStyle(), 32768L);
   }
}
