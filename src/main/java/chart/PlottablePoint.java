package chart;

public interface PlottablePoint extends StyledItem
	{
	public int getAutoLineWidth();
	public int getAutoPaletteIndex();
	
	/** Get the point location on the PlotValues axis.
	*/
	public double getPlotValue();
	
	/** True if this point is behind other points in the layout position.
	*/
	public boolean isBehindPoints();
	}
