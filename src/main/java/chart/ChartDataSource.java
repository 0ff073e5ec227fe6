package chart;

import app.binary.CellValue;
import app.binary.CopyableContainer;

/**
 The ChartDataSource interface defines the data source of a chart view
 object.  Users who want to implement their own 
 spreadsheet to drive the chart, can implement this interface to provide the data 
 passed into the chart. If the chart data never changes dynamically (that is, the 
 user cannot make changes to the data through the charting interface), this 
 interface may not need to be fully implemented; perhaps just sufficiently to 
 resize and move the chart. If the user can change the values in some way, such 
 as by resizing or moving a data point in the chart, then the entire interface 
 must be implemented.
 */

public interface ChartDataSource extends CopyableContainer {
   /**
    * Gets the value of the series title cell
    * @return CellValue object for the chart title
    */
   public CellValue getTitleValue();
   
   /**
    * Sets the value of the series title cell
    * @param value - the CellValue object for the title
    */
   public void setTitleValue(CellValue value);   
      
   /**
    * Gets the number of data point cells per series
    * @param seriesIdx The index of the series
    * @return The count of data points in the series
    */
   public int getDataPointCount(int seriesIdx);
   
   /**
    * Sets the number of data point cells per series
    * @param seriesIdx The index of the series
    * @param count The count of data points to add
    */
   public void setDataPointCount(int seriesIdx, int count);
   
   /**
    * Gets the value of a particular data point 
    * @param iRow The index of the element in series we want to examine
    * @param iCol - The column of data (0 is first data column)
    * @param nField - 0 for the x value, 1 for the y value, and 2 for the size value.
    * 
    * @return CellValue object - contains the value returned.
    */
   
   public CellValue getDataPointValue(int iRow, int iCol, int nField);
   
   /**
    * Can set up the value of a particular data point
    * @param nElement The index of the element in series we want to change
    * @param seriesIdx The column of data
    * @param nField - 0 for the x value, 1 for the y value, and 2 for the size value.
    * @param pVal - the CellValue object representing the data point.
    */
   
   public void setDataPointValue(int nElement, int seriesIdx, 
		int nField, CellValue pVal);
   
   /**
    * Gets the number of series
    * @return The count of series - usually the number of columns
    */
   public int getSeriesCount();
   
   /**
    * Sets the number of series
    * @param iCount The count of series to set
    */
   public void setSeriesCount(int iCount);
   
   /**
    * Gets the name of the series
    * @param iSeriesIdx The index of the series
    * @return A CellValue object containing the series name
    */
   public CellValue getSeriesNameValue(int iSeriesIdx);   

   /**
    * Sets the name of the series
    * @param iSeriesIdx The index of the series
    * @param name The CellValue object which is the series name
    */
   public void setSeriesNameValue(int iSeriesIdx,CellValue name);
   
   /**
    * Gets the name of an axis title
    * @param axisType The chart axis to examine
    * @param axisIndex The axis index (when more than one for the same type)
    * @return A CellValue object which is the axis title
    */
   public CellValue getAxisTitleValue(short axisType, int axisIndex);
   
   /**
    * Delete an axis title
    * @param axisType The chart axis whose title is deleted
    * @param axisIndex The axis index (when more than one for the same type)
    */
   public void deleteAxisTitle(short axisType, int axisIndex);
   
   /**
    * Deletes the chart title
    */
   public void deleteTitle();
   
   /**
    * Sets the name of an axis title
    * @param axisType - The chart axis to change
    * @param axisIndex - The axis index (when more than one for the same type)
    * @param value - A CellValue object which is the axis title
    */
   
   public void setAxisTitleValue(short axisType, int axisIndex, CellValue value);
   
   /**
    * Gets the alternate axis labels or axis scale values
    * @param axisType - the chart axis to examine
    * @param axisIndex - the axis index (when more than one for the same type)
    * @param findObject - Prefilled with series index numbers that should be searched for
    * 
    * @return A SparseArray containing index numbers and their associated labels
    */
   
  public app.binary.SparseArray getAxisScaleValues(short axisType, int axisIndex, app.binary.SparseArray findObject);

   /**
   * Sets the axis scale value 
   * @param axisType - the chart axis to change
   * @param axisIndex - the axis index (when more than one for the same type)
   * @param scaleVal - the scale value type 0 - labels, 1- categories (date), 2 - minimum
   *  user, 3 - maximum user
   * @param idx - index of scale value
   * @param value - a CellValue object which is the label or axis scale value
   */
   public void setAxisScaleValue(short axisType, int axisIndex, int scaleVal, int idx, CellValue value);
   
   /**Deletes a series - use by the Series Wizard
    * @param sIndex The index of the series to delete
    */
   
   public void deleteSeries(int sIndex);
   
   /**Can deny any changes to the data
    * @return true - when we want to allow any changes to take place - as a 
    * result of series wizard, changing data points, series, axis labels, titles
    */
   
   public boolean isDataSettable();
   
   /**
    *Can prevent a series from being Viewable... The user just checks the DataSeries.
        selected visible property, and if it is FALSE, the data series is NOT shown.
        If it is TRUE, then the series may or may not be shown... Additional gates are
        provided! 
        
        * @param sIndex The index of the series
    * @return TRUE - to allow this series to be seen, False - to deny
    */
   
   public boolean isDataSeriesVisible(int sIndex);

   /** validateData - tie up any loose ends here, after any changes to data have
     * been applied to the data source
     *
     */

   public void validateData();
}
