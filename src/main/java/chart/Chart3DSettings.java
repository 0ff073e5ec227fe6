/*
 * Holds a chart's 3D view parameters as public fields: rotation, elevation, distance, the height,
 * depth and gap ratios, and four flags. It hands out a single lazily built API object that reads
 * and writes them under the chart's lock. Each API setter for a ranged value validates with
 * CopyUtil and throws ErrorDefinitions on rejection. Any setter that actually changes a value
 * calls notifyChanged(true), which marks the chart model dirty. The do* methods combine a stored
 * flag with what the chart type supports, so the effective setting can differ from the stored one.
 */
package chart;

import app.binary.ErrorDefinitions;
import app.binary.LocalizedException;

public class Chart3DSettings implements Chart3DProperties
{
	public int m_iRotation;
	public int m_iElevation;
	public int m_iDistance;
	public int m_iHeightRatio;
	public int m_iDepthRatio;
	public int m_iZGapRatio;
	public boolean m_bUsePerspective;
	public boolean m_bClustered;
	public boolean m_bAutoScaling;
	public boolean m_b2DWallsGridLines;

	/**
	 * Owning chart; its options supply the chart-type capabilities and the lock used by API.
	 */
	private ChartImpl2 chartModel;
	private API options;

	Chart3DSettings(ChartImpl2 model)
	{
		chartModel = model;
	}

	/**
	 * Copies only the ten view fields; the owning chart and the API object stay with this
	 * instance.
	 */
	public void copy(Chart3DSettings other)
	{
		m_iRotation = other.m_iRotation;
		m_iElevation = other.m_iElevation;
		m_iDistance = other.m_iDistance;
		m_iHeightRatio = other.m_iHeightRatio;
		m_iDepthRatio = other.m_iDepthRatio;
		m_iZGapRatio = other.m_iZGapRatio;
		m_bUsePerspective = other.m_bUsePerspective;
		m_bClustered = other.m_bClustered;
		m_bAutoScaling = other.m_bAutoScaling;
		m_b2DWallsGridLines = other.m_b2DWallsGridLines;
	}

	public Chart3DOptions getAPI()
	{
		if (options == null)
			options = new API();
		return options;
	}

	/**
	 * Auto scaling takes effect only when requested, perspective is off and the chart type
	 * supports it. Turning perspective on disables it without clearing m_bAutoScaling.
	 */
	public boolean doAutoScaling()
	{
		return m_bAutoScaling && !m_bUsePerspective && getChartInfo().uses3DAutoScaling();
	}

	public boolean doClustered()
	{
		return m_bClustered && getChartInfo().uses3DClustering();
	}

	public boolean doUsePerspective()
	{
		return m_bUsePerspective&& getChartInfo().uses3DPerspective();
	}

	/**
	 * World fill applies only when the chart's features allow it and effective perspective is off.
	 */
	public boolean doWorldFillPlot()
	{
		return getChartInfo().m_xFeatures.is3DWorldFillsPlot() && !doUsePerspective();
	}

	public int getDepthRatio()
	{
		return m_iDepthRatio;
	}

	public int getDistance()
	{
		return m_iDistance;
	}

	public int getElevation()
	{
		return m_iElevation;
	}

	public int getHeightRatio()
	{
		return m_iHeightRatio;
	}

	public int getRotation()
	{
		return m_iRotation;
	}

	public int getZGapRatio()
	{
		return m_iZGapRatio;
	}

	ChartImpl getChartInfo()
	{
		return chartModel.options;
	}

	short getChartType3()
	{
		return getChartInfo().getChartType();
	}

	/**
	 * Used by API.toDefaults, which also resets the start angle and marks the chart dirty; calling
	 * this alone marks nothing dirty.
	 */
	void setDefaults()
	{
		m_iRotation = 20;
		m_iElevation = 15;
		m_iDistance = 30;
		m_iHeightRatio = 100;
		m_iDepthRatio = 100;
		m_iZGapRatio = 100;
		m_bUsePerspective = false;
		m_bClustered = false;
		m_bAutoScaling = true;
		m_b2DWallsGridLines = false;
	}

	void notifyChanged(boolean flag)
	{
		chartModel.markDirty(flag);
	}

	/**
	 * Clamps elevation and rotation to what viewType allows. Rotation is checked against the
	 * stored m_bUsePerspective field, so that field must be set before this call.
	 */
	void adjustBounds(short chartType, short viewType, boolean bUsePerspective)
	{
		m_iElevation = CopyUtil.checkElevationBounds(m_iElevation, viewType);
		m_iRotation = CopyUtil.checkRotationBounds(m_iRotation, viewType, m_bUsePerspective);
	}

	/**
	 * Public facade over the enclosing settings; each accessor brackets its work between getLock
	 * and releaseLock on the chart info.
	 */
	public class API implements Chart3DOptions
	{
		private final Chart3DSettings settings;

		public int getDepthRatio()
		{
			getLock();
			int result = settings.getDepthRatio();
			releaseLock();
			return result;
		}

		public int getDistance()
		{
			getLock();
			int result = settings.getDistance();
			releaseLock();
			return result;
		}

		public int getElevation()
		{
			getLock();
			int result = settings.getElevation();
			releaseLock();
			return result;
		}

		public DataPointFormat getFloorFormat()
		{
			getLock();
			// Floor and wall formats live on the chart model rather than in these settings, so
			// these calls reach through chartModel.
			DataPointFormat result = settings.chartModel.getFloor().getFormat();
			releaseLock();
			return result;
		}

		public int getHeightRatio()
		{
			getLock();
			int result = settings.getHeightRatio();
			releaseLock();
			return result;
		}

		public int getRotation()
		{
			getLock();
			int result = settings.getRotation();
			releaseLock();
			return result;
		}

		public DataPointFormat getWallsFormat()
		{
			getLock();
			DataPointFormat result = settings.chartModel.getWalls().getFormat();
			releaseLock();
			return result;
		}

		public int getZGapRatio()
		{
			getLock();
			int result = settings.getZGapRatio();
			releaseLock();
			return result;
		}

		public boolean isAutoScaling()
		{
			getLock();
			boolean result = settings.m_bAutoScaling;
			releaseLock();
			return result;
		}

		public boolean isClustered()
		{
			getLock();
			boolean result = settings.m_bClustered;
			releaseLock();
			return result;
		}

		public boolean isPerspective()
		{
			getLock();
			boolean result = settings.m_bUsePerspective;
			releaseLock();
			return result;
		}

		public void setAutoScaling(boolean value)
		{
			getLock();
			// Comparing first means that setting the same value again leaves the chart's dirty
			// state untouched.
			if (settings.m_bAutoScaling != value)
			{
				settings.m_bAutoScaling = value;
				settings.notifyChanged(true);
			}
			releaseLock();
		}

		public void setClustered(boolean value)
		{
			getLock();
			if (settings.m_bClustered != value)
			{
				settings.m_bClustered = value;
				settings.notifyChanged(true);
			}
			releaseLock();
		}

		public void setDepthRatio(int value) throws LocalizedException
		{
			// Validation runs before the lock is taken, so a rejected value throws without
			// acquiring the lock.
			if (!CopyUtil.checkDepthRatio(value))
				throw new ErrorDefinitions();
			getLock();
			if (settings.m_iDepthRatio != value)
			{
				settings.m_iDepthRatio = value;
				settings.notifyChanged(true);
			}
			releaseLock();
		}

		public void setDistance(int value) throws LocalizedException
		{
			if (!CopyUtil.checkDistance(value))
				throw new ErrorDefinitions();
			getLock();
			if (settings.m_iDistance != value)
			{
				settings.m_iDistance = value;
				settings.notifyChanged(true);
			}
			releaseLock();
		}

		public void setElevation(int value) throws LocalizedException
		{
			// Elevation limits depend on the current chart type, so a value accepted for one type
			// can be rejected for another.
			if (!CopyUtil.checkElevation(value, settings.getChartType3()))
				throw new ErrorDefinitions();
			getLock();
			if (settings.m_iElevation != value)
			{
				settings.m_iElevation = value;
				settings.notifyChanged(true);
			}
			releaseLock();
		}

		public void setFloorFormat(DataPointFormat value) throws LocalizedException
		{
			getLock();
			settings.chartModel.getFloor().setFormat(value);
			releaseLock();
		}

		public void setHeightRatio(int value) throws LocalizedException
		{
			if (!CopyUtil.checkHeightRatio(value))
				throw new ErrorDefinitions();
			getLock();
			if (settings.m_iHeightRatio != value)
			{
				settings.m_iHeightRatio = value;
				settings.notifyChanged(true);
			}
			releaseLock();
		}

		public void setPerspective(boolean value)
		{
			getLock();
			if (settings.m_bUsePerspective != value)
			{
				settings.m_bUsePerspective = value;
				settings.notifyChanged(true);
			}
			releaseLock();
		}

		public void setRotation(int value) throws LocalizedException
		{
			// Rotation limits depend on the chart type and the current perspective flag. When
			// changing both, call setPerspective first so rotation is checked against the new
			// mode.
			if (!CopyUtil.checkRotation(value, settings.getChartType3(), settings.m_bUsePerspective))
				throw new ErrorDefinitions();
			getLock();
			if (settings.m_iRotation != value)
			{
				settings.m_iRotation = value;
				settings.notifyChanged(true);
			}
			releaseLock();
		}

		public void setWallsFormat(DataPointFormat value) throws LocalizedException
		{
			getLock();
			settings.chartModel.getWalls().setFormat(value);
			releaseLock();
		}

		public void setZGapRatio(int value) throws LocalizedException
		{
			if (!CopyUtil.checkZGapRatio(value))
				throw new ErrorDefinitions();
			getLock();
			if (settings.m_iZGapRatio != value)
			{
				settings.m_iZGapRatio = value;
				settings.notifyChanged(true);
			}
			releaseLock();
		}

		public void toDefaults()
		{
			getLock();
			// Resets the start angle on the chart model as well as all ten fields, with a single
			// dirty notification for the whole reset.
			settings.chartModel.setStartAngle(0);
			settings.setDefaults();
			settings.notifyChanged(true);
			releaseLock();
		}

		public boolean usesAutoScaling()
		{
			getLock();
			boolean result = settings.getChartInfo().uses3DAutoScaling();
			releaseLock();
			return result;
		}

		public boolean usesPerspective()
		{
			getLock();
			boolean result = settings.getChartInfo().uses3DPerspective();
			releaseLock();
			return result;
		}

		public void getLock()
		{
			settings.getChartInfo().getLock();
		}

		public void releaseLock()
		{
			settings.getChartInfo().releaseLock();
		}

		public API()
		{
			settings = Chart3DSettings.this;
		}
	}
}
