package chart;

import java.util.EventListener;

/**
 * Callbacks for chart changes, one per changed part, each given a ChartEvent, plus an
 * argument-less modified notice.
 */
public interface ChartListener extends EventListener {
  void axisChanged(ChartEvent event);
  
  void chartChanged(ChartEvent event);
  
  void dataChanged(ChartEvent event);
  
  void dataPointChanged(ChartEvent event);
  
  void legendChanged(ChartEvent event);
  
  void modified();
  
  void plotChanged(ChartEvent event);
  
  void seriesChanged(ChartEvent event);
  
  void titleChanged(ChartEvent event);
}
