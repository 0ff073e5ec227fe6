/*
 * Factory for view pieces: in-cell and edit-bar text areas, a combo-box popup list and a chart
 * view listener, extending the shape adapter factory.
 */
package sheet;

import app.drawing.ShapeAdapterFactory;
import app.listener.SyncableTextArea;
import chart.ChartListener2;
import view.RightClickListener;

public interface ViewComponentFactory extends ShapeAdapterFactory 
{
  public SyncableTextArea     createInCellTextArea(BookView2 v,RightClickListener mouseHandler,int cursorPos, boolean multiline);
  public EditBarTextArea      createEditBarTextArea(FormulaBar formulaBar);
  public ListSelectors     createComboBoxPopup(ComboBoxControl.View list);
  public ChartListener2 getChartViewListener();
}
