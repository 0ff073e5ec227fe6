/*
 * Holds one chart's plot area: the plot backdrop label, walls, floor, 3D settings, data-label
 * lines, the list of series and the list of axes sets that own plot groups. Most queries and
 * setters fan out over these lists. Plot groups are gathered across every axes set by
 * getPlotGroups, and the chart-wide flags are read from the first group or combined over all of
 * them. Changes are reported through markChanged, which forwards a flag word to
 * options.firePlotChanged. Series carry their own index, separate from their position in the list,
 * and several methods look series up by that index or renumber them with reorderSeriesIndexes.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.LocalizedException;
import app.binary.SharedCopyable;
import app.binary.SortedArray;
import app.binary.SparseArray;
import app.paint.Bounds;
import util.MathUtil;

public class ChartImpl2 extends SharedCopyable implements PlotAPI {
   /**
    * Serves as the plot backdrop: getBackDrop returns it, and getLocation and setLocation work on
    * its m_location.
    */
   public LabelBase m_label;
   public GroupItem m_dataLabelLines;
   public Chart3DSettings m_threed;
   public WallFloor m_walls;
   public WallFloor m_floor;
   ChartImpl options;
   /**
    * The requested 3D flag; do3Dimensional also asks options whether the chart type uses 3D, and a
    * surface chart counts as 3D whatever this holds.
    */
   private boolean threeDimensional;
   public short m_sSeriesImageTileType;
   public short m_sEmptyValuesType;
   public int m_iExplosion;
   public double m_dPlotGrowthX;
   public double m_dPlotGrowthY;
   private SparseArray axes;
   private SparseArray seriesList;
   /**
    * Lazily filled class caches shared by all instances; each is set on first use through
    * loadClass.
    */
   static Class seriesImplClass;
   static Class axesImplClass;
   static Class plotGroupImplClass;

   /**
    * Builds every sub-object from the given options; the series and axes arrays start with the
    * size SparseArray gives a new array.
    */
   ChartImpl2(ChartImpl options) {
      this.options = options;
      this.m_label = new DataLabel2(this.options);
      this.m_dataLabelLines = new GroupItem(this);
      this.m_threed = new Chart3DSettings(this);
      this.m_walls = new WallFloor(this.options);
      this.m_floor = new WallFloor(this.options);
      this.seriesList = new SparseArray(seriesImplClass == null ? (seriesImplClass = loadClass("chart.SeriesImpl")) : seriesImplClass);
      this.axes = new SparseArray(axesImplClass == null ? (axesImplClass = loadClass("chart.PlotGroupContainer")) : axesImplClass);
   }

   /**
    * Instances cannot be made through the shared-copy factory; they are built with a ChartImpl and
    * then filled by sharedCopy.
    */
   protected CopyableContainer sharedNewInstance(CopyInfo info) {
      throw new UnsupportedOperationException();
   }

   /**
    * The series array is preallocated from the source before the axes are copied, and filled only
    * after them; keep this order when adding copied members. The superclass copy runs last.
    */
   protected void sharedCopy(CopySource source, CopyInfo info) {
      ChartImpl2 other = (ChartImpl2)source;
      this.seriesList.preallocateForCopy(other.seriesList, info);
      this.axes.copy(other.axes, info);
      this.seriesList.copy(other.seriesList, info);
      this.m_dataLabelLines.copy(other.m_dataLabelLines, info);
      this.m_label.copy(other.m_label, info);
      this.m_walls.copy(other.m_walls, info);
      this.m_floor.copy(other.m_floor, info);
      this.m_threed.copy(other.m_threed);
      this.threeDimensional = other.threeDimensional;
      this.m_sSeriesImageTileType = other.m_sSeriesImageTileType;
      this.m_sEmptyValuesType = other.m_sEmptyValuesType;
      this.m_iExplosion = other.m_iExplosion;
      this.m_dPlotGrowthX = other.m_dPlotGrowthX;
      this.m_dPlotGrowthY = other.m_dPlotGrowthY;
      super.sharedCopy(source, info);
   }

   /**
    * The new series gets initDefaults before it is returned; it is not added to any list here.
    */
   public SeriesImpl createSeriesImpl(int index) {
      SeriesImpl seriesImpl = new SeriesImpl(this.options, index);
      seriesImpl.initDefaults();
      return seriesImpl;
   }

   /**
    * Stores the request first and clears it only when the probe fails, so a false request always
    * returns true and a true request returns whether the class resolved.
    */
   public boolean check3Dimensional(boolean threeDim) {
      this.threeDimensional = threeDim;
      if (this.threeDimensional) {
         // 3D stays off when the optional class cannot be loaded
         try {
            Class.forName("D.D");
         } catch (ClassNotFoundException e) {
            this.threeDimensional = false;
            return false;
         }
      }

      return true;
   }

   /**
    * Each new container has disposeAll called on it before it is handed out.
    */
   public PlotGroupContainer createAxesImpl(int index) {
      PlotGroupContainer plotGroupContainer = new PlotGroupContainer(this, index);
      plotGroupContainer.disposeAll();
      return plotGroupContainer;
   }

   /**
    * Deletes the label's content and reports a change without the update flag.
    */
   public void delete() {
      this.m_label.delete();
      this.markDirty(false);
   }

   /**
    * Example: a surface chart returns true even when threeDimensional is false; otherwise both the
    * flag and options.uses3Dimensional must hold.
    */
   public boolean do3Dimensional() {
      return this.options.isSurface() || this.threeDimensional && this.options.uses3Dimensional();
   }

   public boolean doDataLabelLines() {
      return this.m_dataLabelLines.isVisible() && this.options.usesDataLabelLines();
   }

   public int getAxesCount() {
      return this.axes.getSize();
   }

   public PlotGroupContainer getAxesImpl(int index) {
      return (PlotGroupContainer)this.axes.getObject(index);
   }

   /**
    * Dimension 0 picks the X axis and 1 the Y axis; any other value, negative ones included, falls
    * to the Z axis.
    */
   public Axis3 getAxisImpl(short dimension, int axesIndex) {
      switch(dimension) {
      case 0:
         return this.getXAxisImpl(axesIndex);
      case 1:
         return this.getYAxisImpl(axesIndex);
      default:
         return this.getZAxisImpl(axesIndex);
      }
   }

   public Bounds getAxisLocation(int axesIndex) {
      return this.getAxesImpl(axesIndex).getLocation();
   }

   public BackDrop getBackDrop() {
      return this.m_label;
   }

   /**
    * Reads only the first plot group, while setBarGapRatio writes to every group; with no groups
    * the result is 0.
    */
   public int getBarGapRatio() {
      SparseArray plotGroupImpls = this.getPlotGroups(false);
      return plotGroupImpls.getSize() > 0 ? ((ChartGroup2)plotGroupImpls.getObject(0)).m_iBarGapRatio : 0;
   }

   /**
    * Falls back to 100 when there are no plot groups.
    */
   public int getBubbleSize() {
      SparseArray plotGroupImpls = this.getPlotGroups(false);
      return plotGroupImpls.getSize() > 0 ? ((ChartGroup2)plotGroupImpls.getObject(0)).m_iBubbleSize : 100;
   }

   public int getDoughnutPercent() {
      return this.getPrimaryPlotGroupImpl().getDoughnutPercent();
   }

   public short getEmptyValuesType() {
      return this.m_sEmptyValuesType;
   }

   /**
    * Counts down from the last series and sums each one's plottable error bars; no series gives 0.
    */
   public int getErrorBarCountTotal() {
      int total = 0;

      for(int i = this.getSeriesCount(); i-- > 0; total += this.getSeriesImpl(i).getPlottableErrorBars().getSize()) {
         ;
      }

      return total;
   }

   public int getExplosion() {
      return this.m_iExplosion;
   }

   /**
    * The stored explosion is left as it is; only this value for layout is passed through
    * MathUtil.bound with 0 and 1000 as the limits.
    */
   public int getExplosionForLayout() {
      return MathUtil.bound(0, this.m_iExplosion, 1000);
   }

   /**
    * Takes the first group in the unsorted gathering order, which follows axes order and then each
    * container's group order.
    */
   public ChartGroup getFirstPlotGroup() {
      SparseArray plotGroupImpls = this.getPlotGroups(false);
      return plotGroupImpls.getSize() <= 0 ? null : (ChartGroup2)plotGroupImpls.getObject(0);
   }

   public ChartGroup getFirstStockPlotGroup() {
      SparseArray plotGroupImpls = this.getPlotGroups(false);

      for(int n = 0; n < plotGroupImpls.getSize(); ++n) {
         ChartGroup2 plotGroupImpl = (ChartGroup2)plotGroupImpls.getObject(n);
         if (plotGroupImpl.usesStockOptions()) {
            return plotGroupImpl;
         }
      }

      return null;
   }

   /**
    * Returns a new format. Each series contributes first, and the label's own line, fill and text
    * then apply on top.
    */
   public DataPointFormat getFormat() {
      SeriesFormat2 provider = new SeriesFormat2(this.options);
      this.writeFormat(provider);
      this.m_label.applyAll(provider);
      return provider;
   }

   public BackDrop getFloor() {
      return this.m_floor;
   }

   public StyledItem getDataLabelLines() {
      return this.m_dataLabelLines;
   }

   public AutoBounds getLocation() {
      return this.m_label.m_location;
   }

   /**
    * Collects the plot groups of every axes set in axes order into the array obtained from options
    * rather than a new one. Sizing it for the series count comes first. When sort is true the
    * array's own sort orders it; callers that only read flags pass false.
    */
   public SparseArray getPlotGroups(boolean sort) {
      SparseArray plotGroupImpls = this.options.getPlotGroupImplPool();
      plotGroupImpls.preAllocate(this.getSeriesCount());
      int axesCount = this.getAxesCount();

      for(int a = 0; a < axesCount; ++a) {
         PlotGroupContainer axesImpl = this.getAxesImpl(a);
         int plotGroupCount = axesImpl.getPlotGroupCount();

         for(int p = 0; p < plotGroupCount; ++p) {
            plotGroupImpls.add(axesImpl.getPlotGroupImpl(p));
         }
      }

      if (sort) {
         plotGroupImpls.sort();
      }

      return plotGroupImpls;
   }

   public double getPlotGrowthX() {
      return this.m_dPlotGrowthX;
   }

   public double getPlotGrowthY() {
      return this.m_dPlotGrowthY;
   }

   /**
    * Counts every series and subtracts hidden ones. Example: 5 series with 2 hidden gives 3, and a
    * bop/pop chart caps that at 1; no visible series gives 0.
    */
   public int getPlottableSeriesCount() {
      int seriesCount = this.getSeriesCount();

      int visible;
      for(visible = seriesCount; seriesCount-- > 0;) {
         if (!this.getSeriesImpl(seriesCount).m_bVisible) {
            --visible;
         }
      }

      return this.options.isBopPop() ? MathUtil.min(visible, 1) : visible;
   }

   /**
    * Builds the list of visible series to draw into the series pool from options, emptied first.
    * Bop/pop charts get only getFirstVisibleSeries, which may be a hidden series when none is
    * visible. Otherwise sorted plot groups are walked in turn.
    */
   public SparseArray getPlottableSeries(boolean reorder) {
      SparseArray seriesImpls = this.options.getSeriesImplPool();
      seriesImpls.setSize(0, false);
      if (this.options.isBopPop()) {
         seriesImpls.add(this.getFirstVisibleSeries());
      } else {
         SparseArray plotGroupImpls = this.getPlotGroups(true);
         int p = 0;

         for(int pe = plotGroupImpls.getSize(); p < pe; ++p) {
            ChartGroup2 plotGroupImpl = (ChartGroup2)plotGroupImpls.getObject(p);
            int se = plotGroupImpl.getSeriesCount();
            boolean dir = false;
            // Direction only flips for groups with more than one series. Example: a vertical chart
            // with a stacked group of three visible series and reorder true adds them as 2, 1, 0;
            // a horizontal chart with stacking off and a non-reversed X scale does the same, and
            // otherwise they go in as 0, 1, 2.
            if (reorder && se > 1) {
               boolean stacked = plotGroupImpl.doStack();
               if (this.isVertical()) {
                  dir = stacked;
               } else {
                  dir = !this.getXAxisImpl(0).m_scale.isReverseOrder() && !stacked;
               }
            }

            int s;
            SeriesImpl seriesImpl;
            if (dir) {
               for(s = se; s-- > 0;) {
                  seriesImpl = plotGroupImpl.getSeriesImpl(s);
                  if (seriesImpl.m_bVisible) {
                     seriesImpls.add(seriesImpl);
                  }
               }
            } else {
               for(s = 0; s < se; ++s) {
                  seriesImpl = plotGroupImpl.getSeriesImpl(s);
                  if (seriesImpl.m_bVisible) {
                     seriesImpls.add(seriesImpl);
                  }
               }
            }
         }
      }

      return seriesImpls;
   }

   /**
    * The primary axes set is always slot 0, so at least one axes set must exist.
    */
   public PlotGroupContainer getPrimaryAxes() {
      return this.getAxesImpl(0);
   }

   public ChartGroup getPrimaryPlotGroup() {
      return this.getPrimaryPlotGroupImpl();
   }

   public ChartGroup2 getPrimaryPlotGroupImpl() {
      return this.getPrimaryAxes().getPrimaryPlotGroup();
   }

   public SparseArray getSeriesArray() {
      return this.seriesList;
   }

   public int getSeriesCount() {
      return this.seriesList.getSize();
   }

   public Series getSeries(int index) {
      return this.getSeriesImpl(index);
   }

   public Series getSeriesFromID(int id) {
      return this.getSeriesById(id);
   }

   public SeriesImpl getSeriesImpl(int index) {
      return (SeriesImpl)this.seriesList.getObject(index);
   }

   public short getSeriesImageTileType() {
      return this.m_sSeriesImageTileType;
   }

   /**
    * Names are fetched by series index, not list position, so the array is ordered by index;
    * getSeriesById can grow the list if an index in range has no matching series.
    */
   public String[] getSeriesNames() {
      int c = this.getSeriesCount();
      String[] names = new String[c];

      for(int n = 0; n < c; ++n) {
         names[n] = this.getSeriesById(n).getName();
      }

      return names;
   }

   public int getStartAngle() {
      return this.getPrimaryPlotGroupImpl().getStartAngle();
   }

   /**
    * Unlike getPlotGroups, the result is a new array, so callers may keep it; it holds only groups
    * that use stock options, in unsorted order.
    */
   public SparseArray getStockPlotGroups() {
      SparseArray stockPlotGroups = new SparseArray(plotGroupImplClass == null ? (plotGroupImplClass = loadClass("chart.ChartGroup2")) : plotGroupImplClass);
      SparseArray plotGroupImpls = this.getPlotGroups(false);

      for(int n = 0; n < plotGroupImpls.getSize(); ++n) {
         ChartGroup2 plotGroupImpl = (ChartGroup2)plotGroupImpls.getObject(n);
         if (plotGroupImpl.usesStockOptions()) {
            stockPlotGroups.add(plotGroupImpl);
         }
      }

      return stockPlotGroups;
   }

   public Chart3DProperties getThreed() {
      return this.m_threed;
   }

   /**
    * Sums trend line counts from the last series down; 0 when there are no series.
    */
   public int getTrendLineCountTotal() {
      int total = 0;

      for(int s = this.getSeriesCount(); s-- > 0; total += this.getSeriesImpl(s).getTrendLineCount()) {
         ;
      }

      return total;
   }

   public BackDrop getWalls() {
      return this.m_walls;
   }

   public int getXGapRatio() {
      SparseArray plotGroupImpls = this.getPlotGroups(false);
      return plotGroupImpls.getSize() > 0 ? ((ChartGroup2)plotGroupImpls.getObject(0)).m_iXGapRatio : 100;
   }

   public Axis2 getXAxis(int axesIndex) {
      return this.getXAxisImpl(axesIndex);
   }

   public CategoryAxis2 getXAxisImpl(int axesIndex) {
      return this.getAxesImpl(axesIndex).getXAxisImpl();
   }

   public Axis2 getYAxis(int axesIndex) {
      return this.getYAxisImpl(axesIndex);
   }

   public ValueAxisInfo getYAxisImpl(int axesIndex) {
      return this.getAxesImpl(axesIndex).getYAxisImpl();
   }

   /**
    * One Y axis per axes set, so this equals the axes count.
    */
   public int getYAxisCount() {
      return this.getAxesCount();
   }

   public Axis2 getZAxis(int axesIndex) {
      return this.getAxesImpl(axesIndex).getZAxisImpl();
   }

   public EmptySeries getZAxisImpl(int axesIndex) {
      return this.getAxesImpl(axesIndex).getZAxisImpl();
   }

   public boolean is3Dimensional() {
      return this.threeDimensional;
   }

   /**
    * A positive chart-wide explosion answers at once; otherwise every data point of every series
    * is scanned until one has a positive explosion. Zero or negative values count as not exploded.
    */
   public boolean isAnyExploded() {
      if (this.m_iExplosion > 0) {
         return true;
      } else {
         int s = 0;

         for(int n = this.getSeriesCount(); s < n; ++s) {
            SeriesImpl SeriesImpl = this.getSeriesImpl(s);
            int p = 0;

            for(int c = SeriesImpl.getDataPointCount(); p < c; ++p) {
               if (SeriesImpl.getDataPointImpl(p).getExplosion() > 0) {
                  return true;
               }
            }
         }

         return false;
      }
   }

   /**
    * True only if every plot group has the percent flag; with no groups the loop never runs and
    * the answer is true. isStacked, isVaryColors and isAreaOrLineOnly follow the same all-groups
    * rule.
    */
   public boolean isPercent() {
      SparseArray plotGroupImpls = this.getPlotGroups(false);

      for(int n = 0; n < plotGroupImpls.getSize(); ++n) {
         ChartGroup2 plotGroupImpl = (ChartGroup2)plotGroupImpls.getObject(n);
         if (!plotGroupImpl.m_bPercent) {
            return false;
         }
      }

      return true;
   }

   public boolean isPieWeighting() {
      return this.getPrimaryPlotGroupImpl().isPieWeighting();
   }

   public boolean isStacked() {
      SparseArray plotGroupImpls = this.getPlotGroups(false);

      for(int n = 0; n < plotGroupImpls.getSize(); ++n) {
         ChartGroup2 plotGroupImpl = (ChartGroup2)plotGroupImpls.getObject(n);
         if (!plotGroupImpl.m_bStacked) {
            return false;
         }
      }

      return true;
   }

   public boolean isVaryColors() {
      SparseArray plotGroupImpls = this.getPlotGroups(false);

      for(int n = 0; n < plotGroupImpls.getSize(); ++n) {
         ChartGroup2 plotGroupImpl = (ChartGroup2)plotGroupImpls.getObject(n);
         if (!plotGroupImpl.m_bVaryColors) {
            return false;
         }
      }

      return true;
   }

   /**
    * False only when the chart type equals 4; getPlottableSeries uses this to choose the stacking
    * order.
    */
   public boolean isVertical() {
      return this.options.getChartType() != 4;
   }

   /**
    * The series is detached and empty plot groups are pruned before it leaves the list; shrink and
    * renumbering then close the gap, so the remaining indexes run 0..n-1 again. An id at or past
    * the count first grows the list through getSeriesById.
    */
   public void removeSeriesFromID(int id) {
      SeriesImpl SeriesImpl = this.getSeriesById(id);
      SeriesImpl.detach();
      this.refreshAxes();
      this.seriesList.remove(SeriesImpl);
      this.seriesList.shrink();
      this.reorderSeriesIndexes();
   }

   /**
    * Works on a copy so seriesList keeps its own order; after sorting the copy with the comparator
    * set by setSortSeriesByIndex, series receive consecutive indexes 0..n-1 in that order.
    */
   public void reorderSeriesIndexes() {
      SparseArray seriesImpls = new SparseArray(seriesImplClass == null ? (seriesImplClass = loadClass("chart.SeriesImpl")) : seriesImplClass);
      int seriesCount = this.getSeriesCount();
      seriesImpls.setSize(seriesCount, true);

      for(int s = 0; s < seriesCount; ++s) {
         seriesImpls.setObject(s, this.getSeriesImpl(s));
      }

      SplitterHandleHit comparator = new SplitterHandleHit();
      comparator.setSortSeriesByIndex();
      seriesImpls.sort(comparator);

      for(int s = 0; s < seriesCount; ++s) {
         ((SeriesImpl)seriesImpls.getObject(s)).setIndex(s);
      }

   }

   /**
    * Does nothing when the flag is unchanged. isDefaultStyle is taken before the flag changes
    * because do3Dimensional inside it reads the flag; a default-styled plot then gets the default
    * style of the new dimension. If the 3D class is missing, check3Dimensional puts the flag back
    * and nothing else happens.
    */
   public void set3Dimensional(boolean threeDim, boolean useDirtyMsg) {
      if (this.threeDimensional != threeDim) {
         boolean isDefault = this.isDefaultStyle();
         if (this.check3Dimensional(threeDim)) {
            if (isDefault) {
               this.applyDefaultStyle();
            }

            this.updateAfterDimensionChange();
            this.refreshLegend();
            if (useDirtyMsg) {
               this.markDirtyFull(true);
            }
         }

      }
   }

   /**
    * Resizing keeps existing slots; only slots from the old count up to the new one are filled, so
    * shrinking creates nothing. Example: 1 to 3 creates axes 1 and 2.
    */
   public void setAxesCount(int axesCount) {
      int current = this.getAxesCount();
      if (current != axesCount) {
         this.axes.setSize(axesCount, true);

         for(int i = current; i < axesCount; ++i) {
            this.axes.setObject(i, this.createAxesImpl(i));
         }

      }
   }

   /**
    * When shrinking, series whose axes index falls past the new count are moved to axes 0 before
    * the slots go away. With isLayoutTransparent set the call is ignored for charts without
    * multiple axes, and afterwards legend, scales and a full repaint are requested.
    */
   public void setAxesCountExtended(int axesCount, boolean isLayoutTransparent) {
      int current = this.getAxesCount();
      if (current != axesCount) {
         if (isLayoutTransparent && !this.options.usesMultipleAxes()) {
            return;
         }

         if (axesCount < current) {
            int si = 0;

            for(int c = this.getSeriesCount(); si < c; ++si) {
               SeriesImpl series = this.getSeriesImpl(si);
               if (series.usesAxes() && series.getAxesIndex() >= axesCount) {
                  series.setAxesIndex(0, isLayoutTransparent);
               }
            }
         }

         this.setAxesCount(axesCount);
         Axis3 defaultAxis = this.getPrimaryAxes().getYAxisImpl();

         // New axes copy the grid and tick lines of the primary Y axis, except slot 1. Example:
         // going from 1 to 3 copies lines into axes 2 only.
         for(int i = current; i < axesCount; ++i) {
            if (i != 1) {
               Axis3 axis = this.getAxesImpl(i).getYAxisImpl();
               axis.m_majorGrid.copyLineFrom(defaultAxis.m_majorGrid);
               axis.m_majorTick.copyLineFrom(defaultAxis.m_majorTick);
               axis.m_minorGrid.copyLineFrom(defaultAxis.m_minorGrid);
               axis.m_minorTick.copyLineFrom(defaultAxis.m_minorTick);
            }
         }

         if (isLayoutTransparent) {
            this.refreshLegend();
            this.refreshAxisScales();
            this.markDirtyFull(true);
         }
      }

   }

   /**
    * Writes the ratio into every plot group, so getBarGapRatio reads the same value back from the
    * first one.
    */
   public void setBarGapRatio(int percent) {
      SparseArray plotGroupImpls = this.getPlotGroups(false);

      for(int n = 0; n < plotGroupImpls.getSize(); ++n) {
         ChartGroup2 plotGroupImpl = (ChartGroup2)plotGroupImpls.getObject(n);
         plotGroupImpl.setBarGapRatio(percent);
      }

   }

   public void setBubbleSize(int percent) {
      SparseArray plotGroupImpls = this.getPlotGroups(false);

      for(int n = 0; n < plotGroupImpls.getSize(); ++n) {
         ChartGroup2 plotGroupImpl = (ChartGroup2)plotGroupImpls.getObject(n);
         plotGroupImpl.setBubbleSize(percent);
      }

   }

   public void setDoughnutPercent(int percent) {
      this.getPrimaryPlotGroupImpl().setDoughnutPercent(percent);
   }

   /**
    * Only a real change flags the data source for validation and fires a change with the update
    * flag.
    */
   public void setEmptyValuesType(short emptyValuesType) {
      if (this.m_sEmptyValuesType != emptyValuesType) {
         this.m_sEmptyValuesType = emptyValuesType;
         this.options.m_bDataSourceNeedsValidated = true;
         this.markDirty(true);
      }

   }

   public void setExplosion(int explosion) {
      if (this.m_iExplosion != explosion) {
         this.m_iExplosion = explosion;
         this.markDirty(false);
      }

   }

   /**
    * values2Indexes runs first, then the label writes its part, then each series reads the format
    * from last to first; a full change is fired without the update flag.
    */
   public void setFormat(DataPointFormat format) throws LocalizedException {
      SeriesFormat2 formatImpl = (SeriesFormat2)format;
      formatImpl.values2Indexes();
      this.m_label.writeTo(formatImpl);
      this.readFormat(formatImpl);
      this.markDirtyFull(false);
   }

   /**
    * The bounds are copied into the label location, automatic bounds are reset, and a full change
    * is fired.
    */
   public void setLocation(AutoBounds bounds) {
      this.m_label.m_location.init(bounds);
      this.m_label.m_location.resetAutoBounds();
      this.markDirtyFull(false);
   }

   public void setPercent(boolean percentVisualization) {
      SparseArray plotGroupImpls = this.getPlotGroups(false);

      for(int n = 0; n < plotGroupImpls.getSize(); ++n) {
         ChartGroup2 plotGroupImpl = (ChartGroup2)plotGroupImpls.getObject(n);
         plotGroupImpl.setPercent(percentVisualization);
      }

   }

   public void setPieWeighting(boolean pieWeighting) {
      this.getPrimaryPlotGroupImpl().setPieWeighting(pieWeighting);
   }

   /**
    * needsFixup is raised only on a change, but fixupIfDirty is called every time.
    */
   public void setPlotGrowth(double xGrowth, double yGrowth) {
      if (this.m_dPlotGrowthX != xGrowth || this.m_dPlotGrowthY != yGrowth) {
         this.m_dPlotGrowthX = xGrowth;
         this.m_dPlotGrowthY = yGrowth;
         this.options.needsFixup = true;
      }

      this.options.fixupIfDirty();
   }

   /**
    * Shrinking detaches the surplus series and prunes empty plot groups before the list is cut,
    * then renumbers the rest. Growing creates series with their position as index and adds each to
    * the primary axes set for the current chart type.
    */
   public void setSeriesCount(int seriesCount) {
      int current = this.getSeriesCount();
      if (seriesCount != current) {
         if (seriesCount < current) {
            int si = seriesCount;

            for(int e = current; si < e; ++si) {
               this.getSeriesImpl(si).detach();
            }

            this.refreshAxes();
         }

         this.seriesList.setSize(seriesCount, true);
         if (seriesCount < current) {
            this.reorderSeriesIndexes();
         }

         for(int si = current; si < seriesCount; ++si) {
            SeriesImpl series = this.createSeriesImpl(si);
            this.seriesList.setObject(si, series);
            this.getPrimaryAxes().addSeriesToPlotGroup(series, this.options.getChartType());
         }

      }
   }

   /**
    * Fires a full change only when the tile type really changes.
    */
   public void setSeriesImageTileType(short type) {
      if (this.m_sSeriesImageTileType != type) {
         this.m_sSeriesImageTileType = type;
         this.markDirtyFull(false);
      }
   }

   public void setStacked(boolean stacked) {
      SparseArray plotGroupImpls = this.getPlotGroups(false);

      for(int n = 0; n < plotGroupImpls.getSize(); ++n) {
         ChartGroup2 plotGroupImpl = (ChartGroup2)plotGroupImpls.getObject(n);
         plotGroupImpl.setStacked(stacked);
      }

   }

   public void setStartAngle(int degrees) {
      this.getPrimaryPlotGroupImpl().setStartAngle(degrees);
   }

   public void setVaryColors(boolean varyColors) {
      SparseArray plotGroups = this.getPlotGroups(false);

      for(int n = 0; n < plotGroups.getSize(); ++n) {
         ChartGroup2 group = (ChartGroup2)plotGroups.getObject(n);
         group.setVaryColors(varyColors);
      }

   }

   public void setXGapRatio(int percent) {
      SparseArray plotGroupImpls = this.getPlotGroups(false);

      for(int n = 0; n < plotGroupImpls.getSize(); ++n) {
         ChartGroup2 plotGroupImpl = (ChartGroup2)plotGroupImpls.getObject(n);
         plotGroupImpl.setXGapRatio(percent);
      }

   }

   /**
    * Clears the chart-wide explosion and every point's own explosion, so isAnyExploded then
    * returns false.
    */
   public void unexplode() {
      this.m_iExplosion = 0;
      int s = 0;

      for(int sn = this.getSeriesCount(); s < sn; ++s) {
         SeriesImpl SeriesImpl = this.getSeriesImpl(s);
         int p = 0;

         for(int pn = SeriesImpl.getDataPointCount(); p < pn; ++p) {
            SeriesImpl.getDataPointImpl(p).clearExplosion();
         }
      }

      this.markDirty(false);
   }

   // applies the style to every second series only
   void updateSeriesStyle(boolean noBorders) {
      // Style 2 when borders are off, else 1; odd here means list position 1, 3, 5, not series
      // index.
      short defaultStyle = (short)(noBorders ? 2 : 1);
      int s = 0;

      for(int n = this.getSeriesCount(); s < n; ++s) {
         if ((s & 1) != 0) {
            this.getSeriesImpl(s).applyStyle(defaultStyle, true);
         }
      }

   }

   /**
    * Collects fonts from the label, then each axes set, then each series, into the same sorted
    * array.
    */
   void addFontsTo(SortedArray properties) {
      this.m_label.addFontTo(properties);
      int a = 0;

      for(int n = this.getAxesCount(); a < n; ++a) {
         this.getAxesImpl(a).layoutGrid(properties);
      }

      int s = 0;

      for(int scn = this.getSeriesCount(); s < scn; ++s) {
         this.getSeriesImpl(s).applyFormat(properties);
      }

   }

   /**
    * Adjusts the label font, lays out every axes set and resets every series, in that order.
    */
   void refreshAll() {
      this.m_label.adjustFontSize();
      int a = 0;

      for(int n = this.getAxesCount(); a < n; ++a) {
         this.getAxesImpl(a).layoutAll();
      }

      int s = 0;

      for(int sn = this.getSeriesCount(); s < sn; ++s) {
         this.getSeriesImpl(s).resetSeries();
      }

   }

   /**
    * Uses isLayoutTransparent false, so series are moved to axes 0 without the early return,
    * legend refresh or repaint of the transparent path.
    */
   void ensureSingleAxes() {
      if (!this.options.usesMultipleAxes()) {
         this.setAxesCountExtended(1, false);
      }

   }

   /**
    * Initialises the label font before axes and series recompute their layout.
    */
   void updateLayout() {
      this.m_label.initFont();
      int a = 0;

      for(int n = this.getAxesCount(); a < n; ++a) {
         this.getAxesImpl(a).refreshAxes();
      }

      int s = 0;

      for(int sn = this.getSeriesCount(); s < sn; ++s) {
         this.getSeriesImpl(s).refreshLayout();
      }

   }

   ChartDataSource getDataSource() {
      return this.options.getDataSource();
   }

   SeriesImpl getFirstSeries() {
      return this.getSeriesImpl(0);
   }

   SeriesImpl getFirstSeriesByIndex() {
      return this.getSeriesById(0);
   }

   /**
    * Returns the first series in list order whose visible flag is set, or the first series when
    * none is visible.
    */
   SeriesImpl getFirstVisibleSeries() {
      int s = 0;

      for(int scn = this.getSeriesCount(); s < scn; ++s) {
         SeriesImpl ser = this.getSeriesImpl(s);
         if (ser.m_bVisible) {
            return ser;
         }
      }

      return this.getFirstSeries();
   }

   /**
    * Compares with equals in list order and returns the first match, or null when no name matches.
    */
   Series findSeriesByName(String name) {
      int s = 0;

      for(int sn = this.getSeriesCount(); s < sn; ++s) {
         SeriesImpl ser = this.getSeriesImpl(s);
         if (ser.getName().equals(name)) {
            return ser;
         }
      }

      return null;
   }

   // grows the series list when the id lies beyond it
   SeriesImpl getSeriesById(int id) {
      // Example: with 3 series, id 5 calls setSeriesCount(6). The search then matches getIndex,
      // not position, and returns null when no series carries that index.
      if (id >= this.getSeriesCount()) {
         this.setSeriesCount(id + 1);
      }

      int s = 0;

      for(int sn = this.getSeriesCount(); s < sn; ++s) {
         SeriesImpl series = this.getSeriesImpl(s);
         if (series.getIndex() == id) {
            return series;
         }
      }

      return null;
   }

   /**
    * Starts from 0, so the result is never negative and is 0 when no series has a trend line.
    */
   double getMaxTrendLineValue(boolean xy) {
      double max = 0.0D;

      for(int s = this.getSeriesCount(); s-- > 0;) {
         SeriesImpl series = this.getSeriesImpl(s);
         int t = 0;

         for(int n = series.getTrendLineCount(); t < n; ++t) {
            max = Math.max(max, series.getTrendLineImpl(t).getMaxValue(xy));
         }
      }

      return max;
   }

   /**
    * Clears the series first; setAxesCount(1) keeps an existing slot 0, so disposeAll is needed to
    * empty the primary axes set as well. Plot growth returns to 1.0 on both axes.
    */
   void resetDefaults() {
      this.m_sSeriesImageTileType = 0;
      this.m_sEmptyValuesType = 0;
      this.m_iExplosion = 0;
      this.threeDimensional = false;
      this.m_dPlotGrowthY = 1.0D;
      this.m_dPlotGrowthX = 1.0D;
      this.seriesList.clear();
      this.setAxesCount(1);
      this.getPrimaryAxes().disposeAll();
      this.m_label.init(true, false);
      this.m_label.m_location.setBounds(100, 100, 3800, 3800);
      this.m_dataLabelLines.resetDefaults();
      this.m_dataLabelLines.m_line.setStyle(1);
      this.m_threed.setDefaults();
      this.m_walls.init(false);
      this.m_floor.init(false);
   }

   void resetSeriesLayout() {
      int s = 0;

      for(int n = this.getSeriesCount(); s < n; ++s) {
         this.getSeriesImpl(s).resetLayout();
      }

   }

   /**
    * Fires flag word 3; with updateMsg it becomes 3 | 2048 = 2051.
    */
   void markDirty(boolean updateMsg) {
      this.markChanged(3, updateMsg);
   }

   /**
    * Fires 1536; with updateMsg it becomes 1536 | 2048 = 3584.
    */
   void markDirtyFull(boolean updateMsg) {
      this.markChanged(1536, updateMsg);
   }

   void markChanged(int type, boolean updateMsg) {
      if (updateMsg) {
         type |= 2048;
      }

      this.options.firePlotChanged(type);
   }

   /**
    * True only if the plot location is on automatic bounds and, for charts with Cartesian axes,
    * every axes set uses automatic layout; the loop stops at the first that does not.
    */
   boolean checkLayoutChanged() {
      boolean autoBounds = this.m_label.m_location.isAutoBounds();
      if (autoBounds && this.options.usesAxesCartesian()) {
         int a = 0;

         for(int sn = this.getAxesCount(); a < sn; ++a) {
            if (!(autoBounds = this.getAxesImpl(a).isAutoLayout())) {
               break;
            }
         }
      }

      return autoBounds;
   }

   boolean isAreaOrLineOnly() {
      SparseArray plotGroupImpls = this.getPlotGroups(false);

      for(int n = 0; n < plotGroupImpls.getSize(); ++n) {
         ChartGroup2 plotGroupImpl = (ChartGroup2)plotGroupImpls.getObject(n);
         if (!plotGroupImpl.isAreaOrLine()) {
            return false;
         }
      }

      return true;
   }

   /**
    * Uses the same three-way branching as applyDefaultStyle: 3D, Cartesian axes, and the rest, so
    * a change to one branch needs the matching change in the other.
    */
   boolean isDefaultStyle() {
      LineFormat3 line = this.m_label.m_line;
      FillFormat fill = this.m_label.m_fill;
      boolean def = fill.isNone() && line.isNone();
      if (this.do3Dimensional()) {
         return def && this.m_floor.m_fill.isAuto() && this.m_floor.m_line.isAuto() && this.isDefaultFill(this.m_walls.m_fill) && this.isDefaultLine(this.m_walls.m_line);
      } else if (this.options.usesAxesCartesian()) {
         return this.isDefaultFill(fill) && this.isDefaultLine(line);
      } else {
         return def;
      }
   }

   /**
    * Matches only a non-automatic solid fill with foreground colour 22, the value setDefaultFill
    * writes.
    */
   boolean isDefaultFill(FillFormat fill) {
      return !fill.isAuto() && fill.isSolid() && fill.getForeColor() == 22;
   }

   /**
    * Matches a non-automatic solid line with colour 23 and weight 15, the values setDefaultLine
    * writes.
    */
   boolean isDefaultLine(LineFormat3 line) {
      return !line.isAuto() && line.isSolid() && line.getColor() == 23 && line.getWeight() == 15 && !line.isAuto();
   }

   /**
    * In 3D the plot backdrop is cleared and the walls and floor get the default look; Cartesian
    * charts give the backdrop a solid fill and line; other charts clear both.
    */
   void applyDefaultStyle() {
      if (this.do3Dimensional()) {
         this.m_label.m_fill.setNone();
         this.m_label.m_line.setNone();
         this.setDefaultFill(this.m_walls.m_fill);
         this.setDefaultLine(this.m_walls.m_line);
         this.m_floor.applyDefaultStyle();
      } else if (this.options.usesAxesCartesian()) {
         this.setDefaultFill(this.m_label.m_fill);
         this.setDefaultLine(this.m_label.m_line);
      } else {
         this.m_label.m_fill.setNone();
         this.m_label.m_line.setNone();
      }

   }

   void setDefaultFill(FillFormat fill) {
      fill.setSolid(22, 8);
   }

   void setDefaultLine(LineFormat3 line) {
      line.set(1, 23, 15, false);
   }

   /**
    * Removes plot groups left without series in every axes set; called after series are detached.
    */
   void refreshAxes() {
      int a = 0;

      for(int n = this.getAxesCount(); a < n; ++a) {
         this.getAxesImpl(a).removeEmptyPlotGroups();
      }

   }

   /**
    * Fires flag word 1, with 2048 added when updateMsg is set.
    */
   void markStyleChanged(boolean updateMsg) {
      int type = 1;
      if (updateMsg) {
         type |= 2048;
      }

      this.options.firePlotChanged(type);
   }

   /**
    * Sets the automatic-location flag on the plot and on every axes set alike.
    */
   void setLocationFlag(boolean flag) {
      this.m_label.m_location.setAutoBounds(flag);
      int a = 0;

      for(int n = this.getAxesCount(); a < n; ++a) {
         this.getAxesImpl(a).setLocationAuto(flag);
      }

   }

   /**
    * Marks the label font used, resets axes layout, then refreshes each series' labels.
    */
   void refreshLabels() {
      this.m_label.markFontUsed();
      int a = 0;

      for(int sn = this.getAxesCount(); a < sn; ++a) {
         this.getAxesImpl(a).resetLayout();
      }

      int s = 0;

      for(int scn = this.getSeriesCount(); s < scn; ++s) {
         this.getSeriesImpl(s).refreshLabels();
      }

   }

   /**
    * Applies the same format to every series in list order; the read, update, write and reset
    * variants below walk from the last series to the first.
    */
   void applyFormat(SeriesFormat2 format) {
      int s = 0;

      for(int sn = this.getSeriesCount(); s < sn; ++s) {
         this.getSeriesImpl(s).applyFormat(format);
      }

   }

   void readFormat(SeriesFormat2 format) {
      int s = this.getSeriesCount();

      while(s-- > 0) {
         this.getSeriesImpl(s).readFormat(format);
      }

   }

   void updateFormat(SeriesFormat2 format) {
      int s = this.getSeriesCount();

      while(s-- > 0) {
         this.getSeriesImpl(s).updateFormat(format);
      }

   }

   void writeFormat(SeriesFormat2 format) {
      int s = this.getSeriesCount();

      while(s-- > 0) {
         this.getSeriesImpl(s).writeFormat(format);
      }

   }

   void resetFormat(SeriesFormat2 format) {
      int s = this.getSeriesCount();

      while(s-- > 0) {
         this.getSeriesImpl(s).resetFormat(format);
      }

   }

   /**
    * Sizes the series list to the data source's count, invalidates each series, and then lays out
    * the axes titles.
    */
   void syncSeriesCount() {
      ChartDataSource dataSource = this.getDataSource();
      int seriesCount = dataSource.getSeriesCount();
      this.setSeriesCount(seriesCount);

      int a;
      for(a = seriesCount; a-- > 0; this.getSeriesImpl(a).invalidate()) {
         ;
      }

      int b = 0;

      for(a = this.getAxesCount(); b < a; ++b) {
         this.getAxesImpl(b).layoutTitles();
      }

   }

   void resetLegendItems() {
      for(int s = this.getSeriesCount(); s-- > 0;) {
         this.getSeriesImpl(s).resetLegendItems();
      }
   }

   /**
    * Back to the default style of the chart type, with automatic series formats.
    */
   void resetFormats() {
      this.applyDefaultStyle();
      this.resetFormat(new SeriesFormat2(this.options));
   }

   /**
    * In combination mode the second half of the series are drawn as lines.
    */
   void setCombinationMode(boolean lines) {
      int count = this.getSeriesCount();
      // Integer division picks the start: with 5 series, series 2, 3 and 4 change type, 1 for
      // lines and 0 otherwise.
      for(int s = count / 2; s < count; ++s) {
         this.getSeriesImpl(s).setSeriesType((short)(lines ? 1 : 0), false);
      }
   }

   void refreshLegend() {
      this.options.m_legend.invalidate();
      this.options.m_legend.reset();
   }

   /**
    * Refreshes the legend only when exactly one series exists.
    */
   void removeSingleSeriesLegend() {
      if (this.getSeriesCount() == 1) {
         this.refreshLegend();
      }

   }

   /**
    * Skipped entirely for charts that do not use axes.
    */
   void refreshAxisScales() {
      if (this.options.usesAxes()) {
         int a = 0;

         for(int n = this.getAxesCount(); a < n; ++a) {
            this.getAxesImpl(a).updateAxesData();
         }
      }

   }

   /**
    * Collapses to a single axes set when needed, shows or hides the primary plot groups by the 3D
    * flag, and flags the data source for validation.
    */
   void updateAfterDimensionChange() {
      this.ensureSingleAxes();
      this.getPrimaryAxes().setPlotGroupsVisibility(this.threeDimensional);
      this.options.m_bDataSourceNeedsValidated = true;
   }

   /**
    * Axes sets change first, series data is refreshed, each series then takes the new type, and 3D
    * bounds adjust last. A new group first collapses extra axes sets.
    */
   void setSeriesType(short seriesType, short chartSubType, boolean newGroup, boolean layoutAlreadySet) {
      if (newGroup) {
         this.ensureSingleAxes();
      }

      int a = 0;

      int s;
      for(s = this.getAxesCount(); a < s; ++a) {
         this.getAxesImpl(a).setSeriesType(seriesType, chartSubType, newGroup, layoutAlreadySet);
      }

      this.refreshSeriesData();
      s = 0;

      for(int sn = this.getSeriesCount(); s < sn; ++s) {
         this.getSeriesImpl(s).setSeriesType(seriesType, chartSubType, newGroup);
      }

      this.m_threed.adjustBounds(seriesType, chartSubType, newGroup);
   }

   /**
    * Refreshes each series' data from the last series to the first.
    */
   void refreshSeriesData() {
      int s = this.getSeriesCount();

      while(s-- > 0) {
         this.getSeriesImpl(s).refreshData();
      }

   }

   /**
    * A missing class becomes a NoClassDefFoundError with the original exception as its cause.
    */
   static Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
      }
   }
}
