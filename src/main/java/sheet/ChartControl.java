package sheet;

import chart.ChartObject;

/** A shape object wrapping a chart control, adds the chart API */
public class ChartControl extends ShapeObject implements ChartObject
{
	private ChartImpl formControl;

	/**
	 * Create a new ChartControl instance for this chart
	 * 
	 * @param chart the chart to wrap
	 */
	public ChartControl(ChartImpl chart)
	{
		super(chart);
		// A typed reference is kept so getFcChart can use the chart directly.
		formControl = chart;
	}

	public ChartFormulaSource getFcChart()
	{
		return (ChartFormulaSource)formControl.getAPI();
	}
}
