/*
 * Chart event whose source is the chart model, not the view.
 */
package chart;

import java.util.EventObject;

public class ChartEvent2 extends EventObject {
   ChartEvent2(ChartView source) {
      super(source.getChart().getModelSource().getChartModel());
   }
}
