/*
 * Stores the settings of one trend line and fits its curve to the owning series' plottable values.
 * getPlotValues either averages over m_iPeriod points or calls fit, which builds least-squares
 * normal equations on x and y, taken as logarithms for the matching types, and solves them;
 * valueAt then samples the fitted curve across the x range. Setters check their range, throw
 * ErrorDefinitions on bad input and report through the series' change event. getLimitValue samples
 * the curve at 20 segments to give the series its extent.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.ErrorDefinitions;
import app.binary.FormattedNumberBuffer;
import app.binary.LocalizedException;

/**
 * A trend line of one series. Type -1 is linear, 0 polynomial of m_iOrder, 1 exponential, 2
 * logarithmic, 3 power and 4 a moving average over m_iPeriod points. A NaN intercept and a null
 * name are automatic.
 */
public class SeriesStyle extends LineFormatItem implements TrendLine
{
	public short m_sType = -1;
	public int m_iOrder = 2;
	public int m_iPeriod = 2;
	public double m_dIntercept = Double.NaN;
	public boolean m_bDisplayEquation;
	public boolean m_bDisplayRSquared;
	public double m_dForecastForward;
	public double m_dForecastBackward;
	public LegendItem2 m_legendItem;
	private String name;
	/**
	 * The owner; index, name, palette, line width and data are all read through it.
	 */
	private SeriesImpl series;

	SeriesStyle(SeriesImpl series)
	{
		this.series = series;
		m_legendItem = new LegendItem2(this);
		// The line is initialised from the series' line.
		init(series);
	}

	protected SeriesStyle(SeriesStyle src, CopyInfo info)
	{
		super(src, info);
	}

	public CopyableContainer sharedNewInstance(CopyInfo info)
	{
		return new SeriesStyle(this, info);
	}

	public void sharedCopy(CopySource src, CopyInfo info)
	{
		SeriesStyle other = (SeriesStyle)src;
		m_sType = other.m_sType;
		m_iOrder = other.m_iOrder;
		m_iPeriod = other.m_iPeriod;
		m_dIntercept = other.m_dIntercept;
		m_bDisplayEquation = other.m_bDisplayEquation;
		m_bDisplayRSquared = other.m_bDisplayRSquared;
		m_dForecastForward = other.m_dForecastForward;
		m_dForecastBackward = other.m_dForecastBackward;
		name = other.name;
		m_legendItem = (LegendItem2)CopyUtil.clone(other.m_legendItem, info);
		super.sharedCopy(src, info);
		// The owner is mapped through the copy info, not cloned.
		series = (SeriesImpl)CopyUtil.getDstCopy(other.series, info);
	}

	/**
	 * Takes the line of the series.
	 */
	public void init(SeriesImpl series)
	{
		m_line.init(series.m_backDrop.m_line);
	}

	ChartImpl getChart()
	{
		return series.getChart();
	}

	void onChanged()
	{
		series.fireChanged(false);
	}

	public int getIndex()
	{
		// Found by identity; -1 once the line is no longer in the series.
		for (int i = series.getTrendLineCount(); i-- > 0;)
		{
			if (series.getTrendLineImpl(i) == this)
				return i;
		}
		return -1;
	}

	public int getSeriesIndex()
	{
		return series.getIndex();
	}

	public int getAutoLineWidth()
	{
		return series.getAutoLineWidth();
	}

	public int getAutoPaletteIndex()
	{
		return series.getAutoPaletteIndex();
	}

	Legend getOwnerLegend()
	{
		return series.findLegend();
	}

	FormattedNumberBuffer getLegendBuffer(FormattedNumberBuffer buffer)
	{
		buffer.clear();
		buffer.append(getName());
		return buffer;
	}

	// ---- settings

	public short getType()
	{
		return m_sType;
	}

	public void setType(short type) throws LocalizedException
	{
		if (type < -1 || type > 4)
			throw new ErrorDefinitions();
		m_sType = type;
		onChanged();
	}

	public int getOrder()
	{
		return m_iOrder;
	}

	public void setOrder(int order) throws LocalizedException
	{
		if (order < 2 || order > 6)
			throw new ErrorDefinitions();
		m_iOrder = order;
		onChanged();
	}

	public int getPeriod()
	{
		return m_iPeriod;
	}

	public void setPeriod(int period) throws LocalizedException
	{
		// The upper bound is the point count - 1 but never below 2, e.g. 10 points allow 2 to 9
		// and 2 points allow only 2.
		if (period < 2 || period > Math.max(2, series.getPointCount() - 1))
			throw new ErrorDefinitions();
		m_iPeriod = period;
		onChanged();
	}

	public boolean isAutoIntercept()
	{
		return Double.isNaN(m_dIntercept);
	}

	public double getIntercept()
	{
		// An automatic intercept reads as 0.
		return isAutoIntercept() ? 0.0 : m_dIntercept;
	}

	public void setIntercept(double intercept, boolean auto, boolean fire)
	{
		m_dIntercept = auto ? Double.NaN : intercept;
		if (fire)
			onChanged();
	}

	public boolean isAutoText()
	{
		return name == null;
	}

	/**
	 * The given name, or the type followed by the series name.
	 */
	public String getName()
	{
		if (name != null)
			return name;
		// The type is added to the resource index, so each of the six types selects its own text.
		return getChart().formatResourceIndexed(0x40000006, 0x4000001d + m_sType, series.getName());
	}

	public void setName(String name, boolean auto, boolean fire)
	{
		this.name = auto ? null : name;
		if (fire)
			onChanged();
	}

	public boolean isDisplayEquation()
	{
		return m_bDisplayEquation;
	}

	public void setDisplayEquation(boolean display)
	{
		m_bDisplayEquation = display;
		onChanged();
	}

	public boolean isDisplayRSquared()
	{
		return m_bDisplayRSquared;
	}

	public void setDisplayRSquared(boolean display)
	{
		m_bDisplayRSquared = display;
		onChanged();
	}

	public double getForecastForward()
	{
		return m_dForecastForward;
	}

	public void setForecastForward(double forecast) throws LocalizedException
	{
		if (forecast < 0.0)
			throw new ErrorDefinitions();
		m_dForecastForward = forecast;
		onChanged();
	}

	public double getForecastBackward()
	{
		return m_dForecastBackward;
	}

	public void setForecastBackward(double forecast) throws LocalizedException
	{
		if (forecast < 0.0)
			throw new ErrorDefinitions();
		m_dForecastBackward = forecast;
		onChanged();
	}

	// ---- the fitted curve

	/**
	 * Only the straight line is drawn from its two ends.
	 */
	public boolean usesMultipleXValues()
	{
		return m_sType != -1;
	}

	/**
	 * Points of the curve over the x range widened by the forecasts, lineCount segments long; a
	 * moving average has one point per averaged data point. Null when there is nothing to fit.
	 */
	public PlotValues getPlotValues(int lineCount)
	{
		PlotValues data = series.getPlotValues();
		int n = data.getValueCount();
		// Fewer than two plottable values give no curve.
		if (n < 2)
			return null;
		PlotValues curve = new PlotValues(3);
		if (m_sType == 4)
		{
			// The period is capped at n, e.g. period 3 over y values 1, 2, 3, 4 gives averages 2
			// and 3 at the x of the third and fourth values.
			int period = Math.min(m_iPeriod, n);
			for (int i = period - 1; i < n; i++)
			{
				double sum = 0.0;
				for (int j = i - period + 1; j <= i; j++)
					sum += data.getValue(j).getYValue();
				curve.addValue(data.getValue(i).getXValue(), sum / period);
			}
			return curve;
		}
		double[] coefficients = fit(data);
		if (coefficients == null)
			return null;
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (int i = 0; i < n; i++)
		{
			min = Math.min(min, data.getValue(i).getXValue());
			max = Math.max(max, data.getValue(i).getXValue());
		}
		min -= m_dForecastBackward;
		max += m_dForecastForward;
		// Logarithms need x above 0, so the start moves to the smallest positive double, or to max
		// when max is smaller.
		if ((m_sType == 2 || m_sType == 3) && min <= 0.0)
			min = Math.min(max, Double.MIN_VALUE);
		for (int i = 0; i <= lineCount; i++)
		{
			// lineCount segments give lineCount + 1 points, e.g. x from 0 to 10 with 20 segments
			// steps by 0.5.
			double x = min + (max - min) * i / lineCount;
			curve.addValue(x, valueAt(coefficients, x));
		}
		return curve;
	}

	/**
	 * How far the line reaches past the data, forwards or backwards, in x units.
	 */
	double getMaxValue(boolean forward)
	{
		return forward ? m_dForecastForward : m_dForecastBackward;
	}

	/**
	 * The smallest or largest x (y false) or y of the curve.
	 */
	double getLimitValue(boolean min, boolean y)
	{
		double limit = CopyUtil.initLimit(min);
		PlotValues curve = getPlotValues(20);
		// A null curve runs no iterations, so the initial limit is returned.
		for (int i = curve == null ? 0 : curve.getValueCount(); i-- > 0;)
		{
			PlotValue value = curve.getValue(i);
			double v = y ? value.getYValue() : value.getXValue();
			// valueAt can give NaN or infinity, e.g. on exp overflow; those values do not move the
			// limit.
			if (!Double.isNaN(v) && !Double.isInfinite(v))
				limit = min ? Math.min(limit, v) : Math.max(limit, v);
		}
		return limit;
	}

	private double valueAt(double[] c, double x)
	{
		switch (m_sType)
		{
		case 1:
			return Math.exp(c[0] + c[1] * x);
		case 2:
			return c[0] + c[1] * Math.log(x);
		case 3:
			return Math.exp(c[0] + c[1] * Math.log(x));
		// Horner's rule from the highest coefficient, shared by the linear and polynomial types; c
		// = {1, 2} at x = 3 gives 7.
		default:
			double y = 0.0;
			for (int k = c.length; k-- > 0;)
				y = y * x + c[k];
			return y;
		}
	}

	/**
	 * Least squares coefficients, lowest power first. Exponential and power curves are fitted to
	 * the logarithm of y, logarithmic and power curves to the logarithm of x. A set intercept
	 * fixes the constant term.
	 */
	private double[] fit(PlotValues data)
	{
		int degree = m_sType == 0 ? m_iOrder : 1;
		boolean logX = m_sType == 2 || m_sType == 3;
		boolean logY = m_sType == 1 || m_sType == 3;
		// For the exponential and power types a set intercept is fixed in log space, e.g.
		// intercept 1 fixes the constant at 0.
		double fixed = isAutoIntercept() ? Double.NaN : (logY ? Math.log(m_dIntercept) : m_dIntercept);
		// With a fixed constant, powers start at 1 and one fewer unknown is solved.
		int first = Double.isNaN(fixed) ? 0 : 1;
		int size = degree + 1 - first;
		double[][] a = new double[size][size + 1];
		int used = 0;
		for (int i = data.getValueCount(); i-- > 0;)
		{
			double x = data.getValue(i).getXValue();
			double y = data.getValue(i).getYValue();
			// Points outside the log domain are dropped before they are counted.
			if ((logX && x <= 0.0) || (logY && y <= 0.0))
				continue;
			if (logX)
				x = Math.log(x);
			if (logY)
				y = Math.log(y);
			if (first == 1)
				y -= fixed;
			used++;
			// a[r][c] sums x^(r+first) * x^(c+first), and the last column sums x^(r+first) * y.
			for (int r = 0; r < size; r++)
			{
				double xr = Math.pow(x, r + first);
				for (int c = 0; c < size; c++)
					a[r][c] += xr * Math.pow(x, c + first);
				a[r][size] += xr * y;
			}
		}
		// At least size + first points are needed, e.g. 2 for a straight line with or without a
		// set intercept.
		if (used <= size - 1 + first)
			return null;
		double[] solution = solve(a);
		if (solution == null)
			return null;
		double[] c = new double[degree + 1];
		// c[0] takes the fixed constant, or NaN, which the copy overwrites when first is 0.
		c[0] = fixed;
		System.arraycopy(solution, 0, c, first, size);
		return c;
	}

	private static double[] solve(double[][] a)
	{
		int n = a.length;
		for (int col = 0; col < n; col++)
		{
			int pivot = col;
			for (int r = col + 1; r < n; r++)
			{
				if (Math.abs(a[r][col]) > Math.abs(a[pivot][col]))
					pivot = r;
			}
			// A zero pivot means the system has no single solution, e.g. when all x values are
			// equal for a line.
			if (a[pivot][col] == 0.0)
				return null;
			double[] t = a[col];
			a[col] = a[pivot];
			a[pivot] = t;
			// Rows above and below the pivot are eliminated, leaving a diagonal, so each unknown
			// is its right-hand side over its diagonal.
			for (int r = 0; r < n; r++)
			{
				if (r == col)
					continue;
				double f = a[r][col] / a[col][col];
				for (int c = col; c <= n; c++)
					a[r][c] -= f * a[col][c];
			}
		}
		double[] x = new double[n];
		for (int i = 0; i < n; i++)
			x[i] = a[i][n] / a[i][i];
		return x;
	}
}
