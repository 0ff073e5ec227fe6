/*
 * Defines a layout that can shrink its fonts to fit. It exposes item count, per-item heights, a
 * minimum height, per-item setup, a reduction attempt, a failure hook and layout with the current
 * fonts.
 */
package chart;

import app.paint.DrawContext;

public interface FontReducer {
   boolean isOptimalFontReduction();

   int getOptimalFontReductionPercent();

   int getFontItemCount();

   int getFontHeightReduceMin();

   int getFontItemHeight(int index);

   void setFontItemHeight(int index, int height);

   void initFontItem(DrawContext context, int index);

   boolean doReduceFonts(DrawContext context);

   void reduceFontFailed(DrawContext context);

   void layoutWithCurrentFonts(DrawContext context);
}
