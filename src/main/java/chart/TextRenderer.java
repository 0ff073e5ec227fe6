/*
 * Draws text with a stored font and flags into a Bounds that the draw call may enlarge. The bounds
 * can then be clamped back to their original size, and empty text zeroes the bounds.
 */
package chart;

import app.binary.CharBuffer;
import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.TextStyle;

public class TextRenderer {
   private TextStyle font;
   private long drawFlags;
   private boolean limitToBounds;

   void drawText(DrawContext context, Bounds bounds, CharBuffer text) {
      // Null or empty text draws nothing and sets both width and height to 0.
      if (text != null && text.getLength() > 0) {
         // The size before drawing is kept because the draw call may enlarge bounds.
         int width = bounds.width;
         int height = bounds.height;
         context.drawText(text, bounds, this.font, this.drawFlags);
         // With limitToBounds, a grown bounds is clamped to the original size. Right-angle fonts
         // are then drawn again into the clamped bounds with flag 67108864L.
         if (this.limitToBounds && (bounds.width > width || bounds.height > height)) {
            bounds.width = Math.min(bounds.width, width);
            bounds.height = Math.min(bounds.height, height);
            if (this.font.isOrientationRightAngle()) {
               context.drawText(text, bounds, this.font, 67108864L);
            }
         }
      } else {
         bounds.height = 0;
         bounds.width = 0;
      }

   }

   void setFont(TextStyle style) {
      this.font = style;
   }

   TextStyle copyFont(TextStyle style) {
      // The font is created on first use, then style is copied into the held TextStyle rather than
      // replacing it.
      if (this.font == null) {
         this.font = new TextStyle();
      }

      this.font.copy(style, null);
      return this.font;
   }

   void setFlags(long flags, boolean limitToBounds) {
      this.drawFlags = flags;
      this.limitToBounds = limitToBounds;
   }

   TextStyle getFont() {
      return this.font;
   }
}
