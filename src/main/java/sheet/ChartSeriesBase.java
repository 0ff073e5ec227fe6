/*
 * Abstract base for chart series that also serve as the chart's data source, reaching the book,
 * calculation engine, sheet and lock group through the owning chart held in m_fcChart. The
 * data-source setters shown here do nothing and isDataSettable returns false, so subclasses that
 * accept data must override them. Copying goes through sharedCopy, which re-targets the owning
 * chart for the destination and marks the series dirty. The book lock taken by lock must be
 * released with unlock.
 */
package sheet;

import app.binary.CellValue;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.LocalizedException;
import app.binary.LockGroup;
import app.binary.SharedCopyable;
import app.binary.SparseArray;

import chart.ChartDataSource;
import chart.ChartImpl2;

/**
 * Root class for series of a chart.
 */
public abstract class ChartSeriesBase extends SharedCopyable implements ChartDataSource, ObjectMarker
	{
	/**
	 * Owning chart; getBook, getSheet2, getGroup and getChartData all dereference it, so it must
	 * be set before they run. The copy constructor leaves it to sharedCopy.
	 */
	public ChartImpl m_fcChart;
	/**
	 * Set true by the first constructor, by sharedCopy and by invalidate.
	 */
	boolean dirty;

	ChartSeriesBase(ChartImpl chart)
		{m_fcChart = chart; dirty = true;}

	protected ChartSeriesBase(ChartSeriesBase original, CopyInfo copyInfo)
		{super(original, copyInfo);}

	public void sharedCopy(CopySource original, CopyInfo copyInfo)
		{
		ChartSeriesBase orig = (ChartSeriesBase)original;
		super.sharedCopy(orig, copyInfo);
		// Points the copy at the destination's copy of the chart, so it does not keep referring to
		// the source chart.
		m_fcChart = (ChartImpl)SheetRefs.getDstCopy(orig.m_fcChart, copyInfo);
		dirty = true;
		}

	public abstract void setDefaults() throws LocalizedException;

	public abstract short getType();

	public abstract String getTitle();
	public abstract String getTitleLocal();
	public abstract void setTitle(String title) throws SheetErrors;
	public abstract void setTitleLocal(String title) throws SheetErrors;

	public abstract String getAxisTitle(short axis, int number) throws SheetErrors;
	public abstract String getAxisTitleLocal(short axis, int number) throws SheetErrors;
	public abstract void setAxisTitle(short axis, int number, String title) throws SheetErrors;
	public abstract void setAxisTitleLocal(short axis, int number, String title) throws SheetErrors;

	abstract void getAxisScaleCategoryValues(SparseArray categories);
	public SparseArray getAxisScaleValues(short category, int number, SparseArray values)
		{
		// Category 0 is the category axis, 1 is cleared, 2 gets one nested array; any other
		// category returns values unchanged.
		switch(category)
			{
			case 0:
				// A value-scale chart has no category labels, so the list is emptied instead of
				// being filled by the subclass.
				if (isValueScale())
					values.clear();
				else
					getAxisScaleCategoryValues(values);
				break;
			case 1:
				values.clear();
				break;
			case 2:
				int n = getSeriesCount();
				// With 3 series, values ends up holding one inner CellValue array resized to 3.
				setArrayOfArrays(values, CellValue.class, 1);
				((SparseArray)values.getObject(0)).setSize(n, true);
				break;
			}
		return values;
		}

	/**
	 * @see ChartDataSource#setSeriesCount
	 */	
	public void setSeriesCount(int number) {}

	/**
	 * @see ChartDataSource#setDataPointCount
	 */
	public void setDataPointCount(int series, int count) {}

	/**
	 * @see ChartDataSource#isDataSeriesVisible
	 */
	public boolean isDataSeriesVisible(int series) {return true;}

	/**
	 * @see ChartDataSource#isDataSettable
	 */
	public boolean isDataSettable() {return false;}
	
	/**
	 * @see ChartDataSource#setAxisScaleValue
	 */
	public void setAxisScaleValue(short type, int index, int series, int dp, CellValue value) {}
	
	/**
	 * @see ChartDataSource#setTitleValue
	 */
	public void setTitleValue(CellValue value) {}
	
	/**
	 * @see ChartDataSource#setSeriesNameValue
	 */
	public void setSeriesNameValue(int series, CellValue value) {}
		
	/**
	 * @see ChartDataSource#setDataPointValue
	 */
	public void setDataPointValue(int series, int dp, int type, CellValue value) {}

	/**
	 * @see ChartDataSource#setAxisTitleValue
	 */
	public void setAxisTitleValue(short axis, int index, CellValue value) {}

	/**
	 * Common contents
	 */
	final Book getBook() {return getSheet2().m_book;}
	/**
	 * Reaches the engine through the book's cache, so getSheet2 must resolve to a sheet first.
	 */
	FormulaEngine getCalcEngine() {return getBook().m_cache.getCalcEngine();}
	final chart.ChartImpl getChartData() {return m_fcChart.chart;}
	ChartDataSource asSeries() {return this;}
	void applyFormat(Selection sel) {;}
	void update() {;}
	CellValue defaultValueAt(int type) {return getChartData().getDefaultValue(type);}
	Formula getFormulaAt(int key) {return null;}
	FormulaHolder getDataRefAt(int key) {return null;}
	int getDepth() {return 0;}

	LockGroup getGroup() {return m_fcChart.getGroup();}

	/**
	 * Takes the lock of the book.
	 */
	void lock() {getBook().getLock();}

	/**
	 * Marks the series dirty and invalidates the chart data.
	 */
	void invalidate() {dirty = true; getChartData().invalidateData();}

	/**
	 * Returns the plot area associated with this chart. 
	 */
	ChartImpl2 getPlotArea() {return getChartData().m_plot;}

	void clearState() {;}

	/**
	 * Releases the lock of the book.
	 */
	void unlock() {getBook().releaseLock();}

	/**
	 * getBook reads m_book from this sheet.
	 */
	final Worksheet getSheet2() {return m_fcChart.m_sheet;}
	/**
	 * Both flags are read from the owning chart at call time.
	 */
	boolean isValueScale() {return m_fcChart.isXValueScale();}
	boolean hasSizeValues() {return m_fcChart.usesSizeValues();}
	}
