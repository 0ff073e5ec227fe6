package chart;

import app.binary.LocalizedException;

/**
 * A trendline of a chart series.
 * <p>
 * The pair of indexes, SeriesIndex and Index, identify the trendline object.
 * </p>
 */
public interface TrendLine extends StyledItem
{
	/**
	 * gets intercept automatic
	 */
	public abstract boolean isAutoIntercept();

	/**
	 * gets text automatic
	 */
	public abstract boolean isAutoText();

	/**
	 * gets display equation
	 */
	public abstract boolean isDisplayEquation();

	/**
	 * gets display R squared
	 */
	public abstract boolean isDisplayRSquared();

	/**
	 * Forecast values are read without error, but both forecast setters can reject a value with
	 * LocalizedException.
	 */
	public abstract double getForecastBackward();

	public abstract double getForecastForward();

	/**
	 * Goes with isAutoIntercept: setIntercept sets the value, the auto flag and the fire flag
	 * together and declares no exception.
	 */
	public abstract double getIntercept();

	/**
	 * Follows the same pattern as the intercept: setName takes the text, the auto flag and the
	 * fire flag in one call.
	 */
	public abstract String getName();

	/**
	 * The setters for order, period and type can each reject a value with LocalizedException.
	 */
	public abstract int getOrder();

	public abstract int getPeriod();

	public abstract short getType();

	/**
	 * sets display equation
	 * @param display
	 */
	public abstract void setDisplayEquation( boolean display );

	/**
	 * sets display R squared
	 * @param display
	 */
	public abstract void setDisplayRSquared( boolean display );

	/**
	 * 
	 * @param forecast
	 * @throws LocalizedException
	 */
	public abstract void setForecastBackward( double forecast )
			throws LocalizedException;

	/**
	 * 
	 * @param forecast
	 * @throws LocalizedException
	 */
	public abstract void setForecastForward( double forecast )
			throws LocalizedException;

	/**
	 * 
	 * @param intercept
	 * @param auto
	 * @param fire
	 */
	public abstract void setIntercept( double intercept, boolean auto,
			boolean fire );

	/**
	 * 
	 * @param name
	 * @param auto
	 * @param fire
	 */
	public abstract void setName( String name, boolean auto, boolean fire );

	/**
	 * 
	 * @param order
	 * @throws LocalizedException
	 */
	public abstract void setOrder( int order ) throws LocalizedException;

	/**
	 * 
	 * @param period
	 * @throws LocalizedException
	 */
	public abstract void setPeriod( int period ) throws LocalizedException;

	/**
	 * 
	 * @param type
	 * @throws LocalizedException
	 */
	public abstract void setType( short type ) throws LocalizedException;

	public abstract int getAutoLineWidth();

	/**
	 * Together with getSeriesIndex, this identifies the trendline.
	 */
	public abstract int getIndex();

	public abstract int getSeriesIndex();
	
	/**
	 * 
	 * @param nLineCount
	 */
	public abstract PlotValues getPlotValues( int nLineCount );
	
	/**
	 * returns the auto palette index.
	 */
	public abstract int getAutoPaletteIndex();

	public abstract boolean usesMultipleXValues();
}
