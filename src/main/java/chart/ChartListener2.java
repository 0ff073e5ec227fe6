/*
 * Listener callbacks for changes to a chart's selection or view.
 */
package chart;

import java.util.EventListener;

public interface ChartListener2 extends EventListener {
   void selectionChanged(ChartEvent2 event);

   void viewChanged(ChartEvent2 event);
}
