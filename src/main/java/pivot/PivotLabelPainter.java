/*
 * Paints a pivot label's text inside the screen bounds of a cell range, using one painter portion
 * of the host's pivot view. paint saves the antialiasing setting and sets the alignment, then
 * calls layoutLabel. layoutLabel measures the range, swaps its axes when the range is tall, and
 * has fitFont shrink a sans-serif font until the measured text fits. The bounds are then
 * recomputed without the swap, and the text is drawn only if those bounds meet the area being
 * painted. The label bounds, text bounds, text style and font are fields reused from one call to
 * the next.
 */
package pivot;

import sheet.BookView2;
import sheet.CellRange2;
import sheet.SheetGridPainter;

import app.binary.CharBuffer;
import app.paint.DrawContext;
import app.paint.Font;
import app.paint.ObjectBounds;
import app.paint.TextStyle;

public class PivotLabelPainter  {
   private final PivotSelectionView host;
   private final int portion;
   private final ObjectBounds labelBounds = new ObjectBounds();
   private final ObjectBounds textBounds = new ObjectBounds();
   private final TextStyle textStyle = new TextStyle();
   private Font font;
   private int fontHeight;

   PivotLabelPainter(PivotSelectionView host, int portionId) {
      this.host = host;
      this.portion = portionId;
   }

   private BookView2 getHost() {
      return this.host.getPivotView();
   }

   private SheetGridPainter getPainter() {
      return this.getHost().getPainter(this.portion);
   }

   private void rangeToBounds(CellRange2 cellRange, ObjectBounds out) {
      // The bottom-right corner is taken as the start of the row and column after the range, with
      // zero offsets, so the bounds cover the whole last cell.
      this.getPainter().rangeToPos(cellRange.getRow1(), (short)0, cellRange.getCol1(), (short)0, cellRange.getRow2() + 1, (short)0, cellRange.getCol2() + 1, (short)0, out);
   }

   // Shrinks the font until the text fits inside the label bounds.
   private void fitFont(DrawContext context, CharBuffer text) {
      boolean first = true;
      int height = this.labelBounds.getHeight();
      // Starts from a font as tall as the label and makes a new one only when the cached font's
      // height differs.
      this.fontHeight = context.device2TwipsY(height);
      if(this.font == null || this.font.getHeight() != this.fontHeight) {
         this.font = Font.getLocalSansSerif(context.getAdapter(), this.fontHeight, true, false);
      }

      // The first pass draws with the starting font, and each later pass lowers the height by 5
      // device units and rebuilds the font. The loop reads textBounds after each drawText and
      // stops once the text fits the label in both height and width; for example, a label 40 high
      // is tried at 40, then 35, then 30.
      do {
         if(first) {
            first = false;
         } else {
            height -= 5;
            this.fontHeight = context.device2TwipsY(height);
            this.font = Font.getLocalSansSerif(context.getAdapter(), this.fontHeight, true, false);
         }

         this.textStyle.setFont(this.font);
         context.drawText(text, this.textBounds, this.textStyle, 32768L);
      } while(this.textBounds.getHeight() > this.labelBounds.getHeight() || this.textBounds.getWidth() > this.labelBounds.getWidth());

   }

   // Swaps the horizontal and vertical edges, for text drawn vertically.
   private static void swapAxes(ObjectBounds bounds) {
      bounds.set(bounds.top, bounds.left, bounds.bottom, bounds.right);
   }

   // Returns true when the range is tall enough that the label is drawn rotated.
   private boolean layoutLabel(DrawContext context, CellRange2 cellRange, CharBuffer text) {
      this.labelBounds.set(0, 0, 0, 0);
      this.rangeToBounds(cellRange, this.labelBounds);
      // Integer arithmetic decides rotation: with width 40, a height of 51 exceeds 50 and is
      // rotated, while a height of 50 is not.
      boolean rotated = this.labelBounds.getHeight() > 5 * this.labelBounds.getWidth() / 4;
      if(rotated) {
         swapAxes(this.labelBounds);
      }

      this.fitFont(context, text);
      // Recomputes the unswapped box for drawing, while the font chosen against the swapped box
      // stays in use.
      this.rangeToBounds(cellRange, this.labelBounds);
      return rotated;
   }

   protected void paint(DrawContext context, int left, int top, int width, int height, CellRange2 cellRange, CharBuffer text) {
      // Paints nothing unless the sheet's isAllowed check passes for this flag.
      if(this.getHost().getSheet().isAllowed(8192)) {
         short save_antiAliasing = context.getAntialiasing();
         context.setAntialiasing((short)1);
         this.textStyle.setOrientationType(0);
         this.textStyle.setHorizontalAlignment(2);
         this.textStyle.setVerticalAlignment(1);
         boolean rotated = this.layoutLabel(context, cellRange, text);
         // Skips drawing when the label lies wholly outside the rectangle from (left, top) to
         // (left + width, top + height).
         if(this.labelBounds.intersects(left, top, left + width, top + height)) {
            if(rotated) {
               this.textStyle.setOrientationType(3);
            }

            context.setTextColor(66);
            this.font.m_nPalIndex = 66;
            context.drawText(text, this.labelBounds, this.textStyle, 34L);
         }

         // Restores the caller's antialiasing even when the label was not drawn.
         context.setAntialiasing(save_antiAliasing);
      }
   }
}
