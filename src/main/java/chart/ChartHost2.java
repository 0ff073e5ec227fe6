/*
 * Declares what a chart host supplies: drawing views, shape views and drawing models, preferred
 * sizing and a selection permission. It also handles deletion of the chart, one series, the title,
 * or an axis title picked by axis type and index.
 */
package chart;

import app.drawing.DrawingApiHost;
import app.drawing.DrawingClient2;
import app.drawing.DrawingGroup;
import app.drawing.DrawingPane2;
import app.drawing.ShapeImpl;
import app.drawing.ShapeView;
import app.paint.DrawContext;
import app.paint.Size;
import view.AbstractComponent;

public interface ChartHost2 {
   boolean isDrawingClient();

   DrawingPane2 getDrawingView(DrawingGroup group, DrawingClient2 client);

   ShapeView createShapeView(ShapeImpl shape, AbstractComponent component);

   void getPreferredSize(DrawContext context, ShapeImpl shape, Size options);

   boolean isAllowSelection();

   void deleteChart();

   DrawingApiHost createDrawingModelImpl(DrawingClient2 client);

   void deleteSeries(int series);

   void deleteTitle();

   void deleteAxisTitle(short axisType, int axisIndex);
}
