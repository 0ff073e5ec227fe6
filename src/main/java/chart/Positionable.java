/*
 * Shape tag with edge getters, a bounds setter that can fail, and a size-with-chart flag.
 */
package chart;

import app.binary.ErrorDefinitions;
import app.drawing.ShapeTag;

public interface Positionable extends ShapeTag {
   int getLeft();

   int getRight();

   int getTop();

   int getBottom();

   boolean isSizeWithChart();

   void setPosition(int x1, int y1, int x2, int y2) throws ErrorDefinitions;

   void setSizeWithChart(boolean sizeWithChart);
}
