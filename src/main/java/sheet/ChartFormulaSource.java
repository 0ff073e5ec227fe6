/*
 * Gives the chart dialog read and write access to a chart placed on a worksheet: its title, type,
 * category and link ranges, per-series formulas and axis titles. Most text properties come as a
 * pair of accessors, one plain and one with a Local suffix, each with its own setter. Series are
 * addressed by an integer index and axis titles by a dimension and a title number. The source also
 * exposes its worksheet and chart model, and copy takes its settings from another source.
 */
package sheet;

import chart.Chart2;

import app.binary.ErrorDefinitions;
import app.binary.LocalizedException;
import app.drawing.ShapeObject;

/**
 * This interface allows the chart dialog to get and change information about
 * the chart.
 **/
public interface ChartFormulaSource
	extends ShapeObject
	{
		
		/**
		 * The sheet of this chart.
		 **/
		public Worksheet2 getSheet();
		
		/**
		 * The chart model that defines this source.
		 **/
		public Chart2 getChartModel();
		
		/**
		 * Title setters report bad input through InvalidArgException rather than the sheet error
		 * types the formula setters declare.
		 */
		public String getTitle();
		public void setTitle(String newValue) throws InvalidArgException;
		public String getTitleLocal();
		public void setTitleLocal(String newValue)
			throws InvalidArgException;
		/**
		 * The category formula may fail to be produced, so even the getter declares ErrorTypes and
		 * LocalizedException.
		 */
		public String getCategoryFormula()
			throws ErrorTypes, LocalizedException;
			
		public void setCategoryFormula(String expr)
			throws ErrorTypes, SheetErrors, LocalizedException;

		public String getCategoryFormulaLocal()
			throws ErrorTypes, LocalizedException;

		public void setCategoryFormulaLocal(String rangeStr)
			throws ErrorTypes, SheetErrors, LocalizedException;


		/**
		 * Is the data going across by rows (vs columns)?
		 **/
		public boolean isSeriesInRows();

		/**
		 * The chart type is a short code; setting it can fail with ErrorDefinitions.
		 */
		public short getChartType();

		public void setChartType(short newX) throws ErrorDefinitions, LocalizedException;
		public String getLinkRange();
		public String getLinkRangeLocal();
		/**
		 * Setting the link range also fixes whether series run across rows or down columns.
		 */
		public void setLinkRange(String rangeStr, boolean seriesInRows)
			throws ErrorTypes, SheetErrors, LocalizedException;
		public void setLinkRangeLocal(String rangeStr, boolean seriesInRows)
			throws ErrorTypes, SheetErrors, LocalizedException;

		/**
		 * Series name accessors take the same seriesIndex as the value formula accessors below.
		 */
		public String getSeriesName(int seriesIndex)
			throws ErrorTypes, SheetErrors, LocalizedException;
		public String getSeriesNameLocal(int seriesIndex)
			throws ErrorTypes, SheetErrors, LocalizedException;
		public void setSeriesName(int seriesIndex, String formula)
			throws ErrorTypes, SheetErrors, LocalizedException;
		public void setSeriesNameLocal(int seriesIndex, String formula)
			throws ErrorTypes, SheetErrors, LocalizedException;

		/**
		 * X, Y and size values of a series each have their own formula, read and written per
		 * series index.
		 */
		public String getSeriesXValueFormula(int seriesIndex)		
			throws ErrorTypes, SheetErrors, LocalizedException;
		public String getSeriesXValueFormulaLocal(int seriesIndex)
			throws ErrorTypes, SheetErrors, LocalizedException;
		public void setSeriesXValueFormula(int seriesIndex, String formula)
			throws ErrorTypes, SheetErrors, LocalizedException;
		public void setSeriesXValueFormulaLocal(int seriesIndex, String formula)
			throws ErrorTypes, SheetErrors, LocalizedException;

		public String getSeriesYValueFormula(int seriesIndex)	
			throws ErrorTypes, SheetErrors, LocalizedException;
		public String getSeriesYValueFormulaLocal(int seriesIndex)
			throws ErrorTypes, SheetErrors, LocalizedException;

		public void setSeriesYValueFormula(int seriesIndex, String formula)
			throws ErrorTypes, SheetErrors, LocalizedException;
		public void setSeriesYValueFormulaLocal(int seriesIndex, String formula)
			throws ErrorTypes, SheetErrors, LocalizedException;

		public String getSeriesSizeValueFormula(int seriesIndex) 
			throws ErrorTypes, SheetErrors, LocalizedException;
		public String getSeriesSizeValueFormulaLocal(int seriesIndex)
			throws ErrorTypes, SheetErrors, LocalizedException;

		public void setSeriesSizeValueFormula(int seriesIndex, String formula)
			throws ErrorTypes, SheetErrors, LocalizedException;
		public void setSeriesSizeValueFormulaLocal(int seriesIndex, String formula) 
			throws ErrorTypes, SheetErrors, LocalizedException;

		/**
		 * addSeries takes no index, while removeSeries drops the series at index n.
		 */
		public void addSeries()
			throws ErrorTypes, LocalizedException;
		public void removeSeries(int n)
			throws ErrorTypes, SheetErrors, LocalizedException;

		/**
		 * An axis title is picked by the dimension dim and the title number nTitle.
		 */
		public String getAxisTitle(short dim, int nTitle) 
			throws SheetErrors, LocalizedException;
		public String getAxisTitleLocal(short dim, int nTitle) 
			throws SheetErrors, LocalizedException;

		/**
		 * Only the plain setter declares SheetErrors and LocalizedException; the Local setter
		 * declares InvalidArgException.
		 */
		public void setAxisTitle(short dim, int nTitle, String title)
			throws SheetErrors, LocalizedException;
		public void setAxisTitleLocal(short dim, int nTitle, String title)
			throws InvalidArgException;


		/**
		 * Copies the chart settings from the given source into this one.
		 */
		public void copy(ChartFormulaSource f) throws LocalizedException;
	}
