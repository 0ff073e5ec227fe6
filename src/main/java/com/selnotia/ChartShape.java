package com.selnotia;

import sheet.ChartFormulaSource;

/**
 * A Chart object
 */
public class ChartShape {

	/**Chart shape type: a chart in which the individual values are represented 
	 * by columns whose lengths are proportional to those values.*/
	
	public static final short eColumn=(0);
	/**Chart shape type: a line chart*/
	public static final short eLine=(1);
	/**Chart shape type: an area chart*/
	public static final short eArea=(2);
	/**Chart shape type: a step chart*/
	public static final short eStep=(3);
	/**Chart shape type: a chart in which the individual values are represented 
	 * in the chart as horizontal bars (with length proportional to those values) */
	public static final short eBar=(4);
	/**Chart shape type: a combination(column/bar/step/line/area/pie/doughnut) chart*/
	public static final short eCombination=(5);
	/**Chart shape type: a circular representation based on 1 series of values*/
	public static final short ePie=(6);
	/**Chart shape type: like a pie chart, but allows more than one series of values to be plotted.*/
	public static final short eDoughnut=(7);
	/**Chart shape type: an XY scatter chart in which pairs of numbers are shown as (x,y) points with two axis*/
	public static final short eScatter=(8);
	/**Chart shape type: an XYZ scatter chart where the Z values are used to represent the size of the data points*/
	public static final short eBubble=(9);


	/**X axis style*/
	public static final short eXAxis=(0);
	/**Y axis style*/
	public static final short eYAxis=(1);
	/**Z axis style*/
	public static final short eZAxis=(2);
	
	
	
	private ChartFormulaSource target;
	ChartShape(ChartFormulaSource target){
		this.target=target;
	}
	
	/**
	 * Gets chart type.
	 * @return chart type.
	 */
	public short getChartType(){
		return target.getChartType();
	}
	
	/**
	 * Sets chart type.
	 * @param chartType chart type(eColumn,eLine,eArea,ePie,eDoughnut,eScatter,eBubble,eBar,
	 * eStep,eCombination)
	 * @throws Exception
	 */
	public void setChartType(short chartType) throws Exception{
		target.setChartType(chartType);
	}
	
	/**
	 * Gets the range that links to worksheet data
	 * @return The range that links to worksheet data
	 */
	public String getLinkRange(){
		return target.getLinkRange();
	}
	
	/**
	 * Links the chart to the specified range
	 * @param linkRange The range that links to the chart
	 * @param seriesinRows to specify whether series in rows or columns
	 * @throws Exception
	 */
	public void setLinkRange(String linkRange,boolean seriesinRows) throws Exception{
		target.setLinkRange(linkRange, seriesinRows);
	}
	
	/**
	 * Gets series name
	 * @param index zero-based series index
	 * @return series name
	 * @throws Exception
	 */
	public String getSeriesName(int index) throws Exception{
		return target.getSeriesName(index);
	}
	/**
	 * Sets series name 
	 * @param index zero-based series index
	 * @param serieseName series name
	 * @throws Exception
	 */
	public void setSeriesName(int index,String serieseName) throws Exception{
		target.setSeriesName(index, serieseName);
	}
	
	/**
	 * Gets axis title 
	 * @param axisType axis type 
	 * @param subType axis sub type
	 * @return axis title
	 * @throws Exception
	 */
	public String getAxisTitle(short axisType,int subType) throws Exception{
		return target.getAxisTitle(axisType, subType);
	}
	/**
	 * Sets axis title 
	 * @param axisType axis type 
	 * @param subType axis sub type
	 * @param title chart axis title
	 * @throws Exception
	 */
	public void setAxisTitle(short axisType,int subType,String title) throws Exception{
		target.setAxisTitle(axisType, subType, title);
	}
	
	/**
	 * Gets categories formula(Excel Formula Only)
	 * @return categories formula
	 * @throws Exception
	 */
	public String getCategoryFormula() throws Exception{
		return target.getCategoryFormula();
	}
	/**
	 * Sets categories formula(Excel Formula Only) 
	 * @param catFormula(Excel Formula Only) categories formula
	 * @throws Exception
	 */
	public void setCategoryFormula(String catFormula) throws Exception{
		target.setCategoryFormula(catFormula);	
	}
		
	/**
	 * Gets chart title
	 * @return chart title
	 */
	public String getTitle(){
		return target.getTitle();
	}
	public void setTitle(String title) throws Exception{
		target.setTitle(title);
	}
	
	/**
	 * Gets series XValue (Excel Formula Only) 
	 * @param index series index
	 * @return x values
	 * @throws Exception
	 */
	public String getSeriesXValueFormula(int index) throws Exception{
		return target.getSeriesXValueFormula(index);
	}
	
	/**
	 * Sets series XValue formula(Excel Formula Only)
	 * @param index series index
	 * @param xFormula series x values
	 * @throws Exception
	 */
	public void setSeriesXValueFormula(int index, String xFormula) throws Exception{
		target.setSeriesXValueFormula(index, xFormula);
	}
	
	/**
	 * Gets series YValue formula(Excel Formula Only)
	 * @param index series index
	 * @return series y values
	 * @throws Exception
	 */
	public String getSeriesYValueFormula(int index) throws Exception{
		return target.getSeriesYValueFormula(index);
	}
	
	/**
	 * Sets series YValue formula(Excel Formula Only)
	 * @param index series index
	 * @param yValueFormula series y values
	 * @throws Exception
	 */
	public void setSeriesYValueFormula(int index, String yValueFormula) throws Exception{
		target.setSeriesYValueFormula(index, yValueFormula);	
	}

	/**
	 * Gets series size Value
	 * @param index series index
	 * @return series size values
	 * @throws Exception
	 */
	public String getSeriesSizeValueFormula(int index) throws Exception{
		return target.getSeriesSizeValueFormula(index);
	}
	/**
	 * Sets series size values(Excel Formula Only)
	 * @param index series index
	 * @param sizeFormula size Value
	 * @throws Exception
	 */
	public void setSeriesSizeValueFormula(int index,String sizeFormula) throws Exception{
		target.setSeriesSizeValueFormula(index, sizeFormula);
	}

	/**
	 * adds a series into the chart.
	 * @throws Exception for any error
	 */
	public void addSeries() throws Exception{
		target.addSeries();
	}

	/**
	 * removes the series at the specified index from the chart.
	 * @param seriesIndex zero based index to remove
	 * @throws Exception for any error
	 */
	public void removeSeries(int seriesIndex) throws Exception{
		target.removeSeries(seriesIndex);
	}	
	/**
	 * Checks if in rows
	 * @return true if in rows; otherwise returns false
	 */
	public boolean isSeriesInRows(){
		return target.isSeriesInRows();
	}
	
	/**
	 * Makes the chart 3 dimensional
	 * @param is3D if make the chart 3 dimensional
	 * @throws Exception
	 */
	public void set3Dimensional(boolean is3D) throws Exception{
		target.getChartModel().set3Dimensional(is3D);
	}
	/**
	 * Checks if the chart is 3 dimensional
	 * @throws Exception
	 */
	public boolean is3Dimensional() throws Exception{
		return target.getChartModel().is3Dimensional();
	}
	
	/**
	 * Gets chart title format
	 * @return title format
	 */
	public ChartFormat getTitleFormat(){
		return new ChartFormat(target.getChartModel().getChartTitleFormat());
	}
	/**
	 * Sets chart title format
	 * @param chartTitleFormat chart title format
	 * @throws Exception
	 */
	public void setTitleFormat(ChartFormat chartTitleFormat) throws Exception{
		target.getChartModel().setChartTitleFormat(chartTitleFormat.getTarget()); 
	}

	/**
	 * Gets plot format
	 * @return plot format
	 */
	public ChartFormat getPlotFormat(){
		return new ChartFormat(target.getChartModel().getPlotFormat());
	}
	
	/**
	 * Sets plot format
	 * @param plotFormat plot format
	 * @throws Exception
	 */
	public void setPlotFormat(ChartFormat plotFormat) throws Exception{
		target.getChartModel().setPlotFormat(plotFormat.getTarget());
	}

	/**
	 * Gets legend format
	 * @return legend format
	 */
	public ChartFormat getLegendFormat(){
		return new ChartFormat(target.getChartModel().getLegendFormat());
	}
	/**
	 * Sets legend format
	 * @param legendFormat legend format
	 * @throws Exception
	 */
	public void setLegendFormat(ChartFormat legendFormat) throws Exception{
		target.getChartModel().setLegendFormat(legendFormat.getTarget());
	}
	
	/**
	 * Gets series formats
	 * @param seriesIndex series index
	 * @return series format
	 * @throws Exception
	 */
	public ChartFormat getSeriesFormat(int seriesIndex) throws Exception{
		return new ChartFormat(target.getChartModel().getSeriesFormat(seriesIndex));
	}
	/**
	 * Sets series format
	 * @param seriesIndex series index
	 * @param seriesFormat series format
	 * @throws Exception
	 */
	public void setSeriesFormat(int seriesIndex,ChartFormat seriesFormat) throws Exception{
		target.getChartModel().setSeriesFormat(seriesIndex, seriesFormat.getTarget());
	}	
}
