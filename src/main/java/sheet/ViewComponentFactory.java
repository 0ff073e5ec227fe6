package sheet;

import app.drawing.ShapeAdapterFactory;
import app.listener.CellTextArea;
import chart.ChartListener2;
import view.RightClickListener;
import widget.View;

public interface ViewComponentFactory extends ShapeAdapterFactory 
{
  public CellTextArea     createInCellTextArea(BookView2 v,RightClickListener mouseHandler,int cursorPos, boolean multiline);
  public EditBarTextArea      createEditBarTextArea(FormulaBar formulaBar);
  public ListSelectors     createComboBoxPopup(View list);
  public ChartListener2 getChartViewListener();
}
