package chart;

import view.MouseHandler;

/**
 * Stand-in for the mouse tracker of the chart view, which is not in this project: it hits no
 * chart element, so nothing is selected or dragged with the mouse.
 */
class Selection extends MouseHandler
{
	private ChartView view;

	Selection(ChartView view, ChartController controller)
	{
		super(controller, (short)0, false);
		this.view = view;
	}

	ChartContext2 getPainter()
	{
		return view.getScaleState();
	}

	ChartView getChartView()
	{
		return view;
	}

	boolean isMoving()
	{
		return false;
	}
}
