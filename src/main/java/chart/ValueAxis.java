/*
 * Computes and serves the scale of a numeric chart axis, in linear or base-10 logarithmic form.
 * Auto flags choose which of minimum, maximum, major unit and minor unit are derived from the data
 * range reported by axisData and which are kept as set. The stored m_d fields are in scale space
 * (log10 of the value when logarithmic), so setters pass input through normalizeValue and getters
 * return it through fromScale. validate runs scaleLinear or normalizeRange once, then updateValues
 * walks the ticks; dirty calls clear the validated flag so the next validate rebuilds the scale.
 */
package chart;

import app.binary.CellValue;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.DoubleList;
import app.binary.FormatFlag;
import app.binary.FormattedNumberBuffer;
import app.binary.LocalizedException;
import app.binary.SparseArray;
import util.MathUtil;

public class ValueAxis extends AbstractScale {

   /**
    * Lazily loaded by the scaleValues initialiser through loadClass and kept for later instances.
    */
   static Class sparseClass;

   /**
    * Data range from axisData, read only while an auto bound exists; it is the input to the
    * scaling methods.
    */
   private double
      valueMin,
      valueMax;

   /**
    * A single reused cursor: firstTick resets it and nextTick advances it, so only one tick walk
    * can run at a time.
    */
   private TickState
      tickState = new TickState();

   private DoubleList
      minorValues = new DoubleList();

   /**
    * validated gates validate; rangeComputed stops updateValueRange from reading axisData again
    * until updateData, invalidateScale or copy clears it.
    */
   private boolean
      validated,
      rangeComputed;

   /**
    * Per-level value arrays filled by updateData; when non-empty, getValueAt reads labels from
    * here and not from the superclass.
    */
   private SparseArray
      scaleValues = new SparseArray((sparseClass != null) ? sparseClass : (sparseClass = loadClass("app.binary.SparseArray")));

   /**
    * Bounds and units in scale space: on a log axis m_dMaximum of 3 means 1000.
    */
   public double
      m_dMinimum,
      m_dMaximum,
      m_dMajorUnit,
      m_dMinorUnit;

   public boolean
      m_bAutoMin,
      m_bAutoMax,
      m_bAutoMajor,
      m_bAutoMinor,
      m_bLogarithmic;

   /**
    * A raw step's mantissa picks the multiplier of the first threshold it stays below: mantissa
    * 3.0 passes 1.414214 but not 3.162278, so the step becomes 2 times its power of ten.
    */
   private static final double[]
      NICE_MULTIPLIERS = new double[]{1.0,2.0,5.0,10.0},
      NICE_THRESHOLDS = new double[]{1.414214,3.162278,7.071068};

   ValueAxis(Axis3 axis3) {
      super(axis3);
   }

   protected ValueAxis(ValueAxis valueaxis, CopyInfo copyinfo) {
      super(valueaxis, copyinfo);
   }

   public CopyableContainer newInstance(CopyInfo copyinfo) {
      return new ValueAxis(this, copyinfo);
   }

   public void copy(CopySource copysource, CopyInfo copyinfo) {
      ValueAxis valueaxis = (ValueAxis)copysource;
      m_dMajorUnit = valueaxis.m_dMajorUnit;
      m_dMinorUnit = valueaxis.m_dMinorUnit;
      m_dMinimum = valueaxis.m_dMinimum;
      m_dMaximum = valueaxis.m_dMaximum;
      valueMin = valueaxis.valueMin;
      valueMax = valueaxis.valueMax;
      m_bAutoMin = valueaxis.m_bAutoMin;
      m_bAutoMax = valueaxis.m_bAutoMax;
      m_bAutoMajor = valueaxis.m_bAutoMajor;
      m_bAutoMinor = valueaxis.m_bAutoMinor;
      m_bLogarithmic = valueaxis.m_bLogarithmic;
      // Both flags are cleared so the copy recomputes its range and scale on first use; super.copy
      // runs after the fields are set.
      validated = false;
      rangeComputed = false;
      super.copy(copysource, copyinfo);
   }

   public boolean doCrossBetween() {
      return false;
   }

   public boolean doOptimizeLabelFrequency() {
      return false;
   }

   public boolean doPercent() {
      return this.getDataModel().doPercent();
   }

   public double getIntersection() {
      return this.getIntersectionForLayout();
   }

   /**
    * A 3-D axis crossing at the maximum still uses the minimum; the auto case bounds 0 by the axis
    * minimum and maximum, and the result is converted back from scale space.
    */
   public double getIntersectionForLayout() {
      double v;
      if (m_bCrossMin) {
         v = m_dMinimum;
      } else if (m_bCrossMax) {
         v = (this.do3Dimensional()) ? m_dMinimum : m_dMaximum;
      } else if (m_bAutoIntersection) {
         v = MathUtil.bound(m_dMinimum, 0.0, m_dMaximum);
      } else {
         v = m_dIntersection;
      }
      return this.fromScale(v);
   }

   public int getLabelCountForLayout() {
      return this.getValueCount();
   }

   public int getLabelIndexFromLayoutIndex(int i) {
      return i;
   }

   public int getMajorDivisions() throws LocalizedException {
      return this.getMajorDivisionsForLayout();
   }

   public int getMajorDivisionsForLayout() {
      return tickState.majorCount - 1;
   }

   public double getMajorUnit() throws LocalizedException {
      return this.fromScale(m_dMajorUnit);
   }

   public double getMaximum() throws LocalizedException {
      return this.fromScale(m_dMaximum);
   }

   public double getMinimum() throws LocalizedException {
      return this.fromScale(m_dMinimum);
   }

   public int getMinorDivisions() throws LocalizedException {
      return tickState.minorCount - 1;
   }

   public double getMinorUnit() throws LocalizedException {
      return this.fromScale(m_dMinorUnit);
   }

   public DoubleList getMinorValues() {
      return minorValues;
   }

   public int getMinorValueCount() {
      return minorValues.getSize();
   }

   /**
    * Converts d to scale space and returns its fraction of the range: with minimum 0 and maximum
    * 50, d 20 gives 0.4. An empty or inverted range gives 0.0.
    */
   public double getPercentOfValue(double d, boolean clamp) {
      double range = m_dMaximum - m_dMinimum;
      d = this.toScale(d);
      if (clamp) {
         d = MathUtil.bound(m_dMinimum, d, m_dMaximum);
      }
      return (range > 0.0) ? (d - m_dMinimum) / range : 0.0;
   }

   public int getTickCountForLayout(boolean majorTicks) {
      return (majorTicks) ? this.getValueCount() : this.getMinorValueCount();
   }

   public int getTickIndexFromLayoutIndex(int i, boolean majorTicks) {
      return i;
   }

   public short getType() {
      return 1;
   }

   public boolean isAutomatic() throws LocalizedException {
      return m_bAutoMin && m_bAutoMax && m_bAutoMajor && m_bAutoMinor;
   }

   public boolean isAutoMajorUnit() throws LocalizedException {
      return m_bAutoMajor;
   }

   public boolean isAutoMaximum() throws LocalizedException {
      return m_bAutoMax;
   }

   public boolean isAutoMinimum() throws LocalizedException {
      return m_bAutoMin;
   }

   public boolean isAutoMinorUnit() throws LocalizedException {
      return m_bAutoMinor;
   }

   public boolean isLogarithmic() throws LocalizedException {
      return m_bLogarithmic;
   }

   public boolean isScaledForLayout() {
      return m_bAutoMajor && !m_bLogarithmic;
   }

   public void setAutomatic(boolean flag) throws LocalizedException {
      // Switching on acts only when some flag is off, switching off only when some flag is on;
      // only switching on rebuilds the scale from data.
      if (flag ? !this.isAutomatic() : this.hasAutoBounds()) {
         m_bAutoMinor = flag;
         m_bAutoMajor = flag;
         m_bAutoMax = flag;
         m_bAutoMin = flag;
         if (flag) {
            this.refreshScale();
         }
      }
   }

   public void setAutoMajorUnit(boolean flag) throws LocalizedException {
      if (m_bAutoMajor != flag) {
         m_bAutoMajor = flag;
         if (flag) {
            this.refreshScale();
         }
      }
   }

   public void setAutoMaximum(boolean flag) throws LocalizedException {
      if (m_bAutoMax != flag) {
         m_bAutoMax = flag;
         if (flag) {
            this.refreshScale();
         }
      }
   }

   public void setAutoMinimum(boolean flag) throws LocalizedException {
      if (m_bAutoMin != flag) {
         m_bAutoMin = flag;
         if (flag) {
            this.refreshScale();
         }
      }
   }

   public void setAutoMinorUnit(boolean flag) throws LocalizedException {
      if (m_bAutoMinor != flag) {
         m_bAutoMinor = flag;
         if (flag) {
            this.refreshScale();
         }
      }
   }

   /**
    * flag means automatic; a fixed value is normalised and stored only when flag is false, and the
    * layout is dirtied once if anything changed.
    */
   public void setIntersection(double d, boolean flag) throws LocalizedException {
      boolean changed = false;
      if (!flag) {
         d = this.normalizeValue(d, false, true);
         if (m_dIntersection != d) {
            m_dIntersection = d;
            changed = true;
         }
      }
      if (m_bAutoIntersection != flag) {
         m_bAutoIntersection = flag;
         changed = true;
      }
      if (changed) {
         this.setLayoutDirty(false);
      }
   }

   /**
    * Toggling log mode recomputes the data range, because axisData reports its minimum and maximum
    * differently per mode.
    */
   public void setLogarithmic(boolean flag) throws LocalizedException {
      if (m_bLogarithmic != flag) {
         m_bLogarithmic = flag;
         this.invalidateScale();
      }
   }

   /**
    * Ignored when the axis is fully automatic; otherwise the unit is range divided by i converted
    * out of scale space, and setMajorUnit in turn drops it while the major unit is automatic.
    */
   public void setMajorDivisions(int i) throws LocalizedException {
      if (!CopyUtil.checkValueScaleDivisions(i)) {
         this.throwF1BadArgument();
      }
      if (!this.isAutomatic()) {
         this.setMajorUnit(this.fromScale((m_dMaximum - m_dMinimum) / i));
      }
   }

   public void setMajorUnit(double d) throws LocalizedException {
      if (!m_bAutoMajor) {
         d = this.normalizeValue(d, true, true);
         if (m_dMajorUnit != d) {
            m_dMajorUnit = d;
            this.setLayoutDirty(false);
         }
      }
   }

   public boolean setMaximum(double d) throws LocalizedException {
      // Maximum normalises with roundDown false so on a log axis it rounds up to a whole decade;
      // setMinimum rounds down.
      d = this.normalizeValue(d, false, false);
      if (m_dMaximum != d) {
         m_dMaximum = d;
         return true;
      } else {
         return false;
      }
   }

   public boolean setMinimum(double d) throws LocalizedException {
      d = this.normalizeValue(d, false, true);
      if (m_dMinimum != d) {
         m_dMinimum = d;
         return true;
      } else {
         return false;
      }
   }

    /**
     * Two fixed bounds must satisfy min < max; only bounds that are not automatic are written, and
     * a single layout refresh follows any change.
     */
    public void setMinAndMax(double min, double max) throws LocalizedException {
        if (!m_bAutoMin && !m_bAutoMax && min >= max) {
            this.throwF1BadArgument();
        }
        boolean changed = false;
        if (!m_bAutoMin && this.setMinimum(min)) {
            changed = true;
        }
        if (!m_bAutoMax && this.setMaximum(max)) {
            changed = true;
        }
        if (changed) {
            this.setLayoutDirty(false);
        }
    }

   public void setMinorDivisions(int i) throws LocalizedException {
      if (!CopyUtil.checkValueScaleDivisions(i)) {
         this.throwF1BadArgument();
      }
      if (!this.isAutomatic()) {
         this.setMinorUnit(this.fromScale((m_dMaximum - m_dMinimum) / i));
      }
   }

   public void setMinorUnit(double d) throws LocalizedException {
      if (!m_bAutoMinor) {
         d = this.normalizeValue(d, true, true);
         if (m_dMinorUnit != d) {
            m_dMinorUnit = d;
            this.setLayoutDirty(false);
         }
      }
   }

   /**
    * Major tick values go into the single main level; minor values are collected only when the
    * minor grid or minor ticks are visible, and cleared otherwise.
    */
   public void updateValues() {
      this.resizeLevels(1);
      SparseArray sparsearray = this.getMainLevel();
      this.resizeLevel(sparsearray, 0);
      for (TickState tick = this.firstTick(true); tick != null; tick = this.nextTick()) {
         this.addValue(sparsearray, tick.value);
      }
      if (!axisData.m_minorGrid.isVisible() && !axisData.m_minorTick.isVisible()) {
         minorValues.clear();
      } else {
         minorValues.setSize(0, false);
         TickState minorTick;
         for (minorTick = this.firstTick(false); minorTick != null; minorTick = this.nextTick()) {
            minorValues.add(minorTick.value);
         }
      }
   }

   /**
    * Builds the scale at most once per invalidation; log axes round to decades, linear axes aim
    * for 10 major divisions.
    */
   public void validate() {
      if (!validated) {
         if (m_bLogarithmic) {
            this.normalizeRange();
         } else {
            this.scaleLinear(10);
         }
         this.updateValues();
         validated = true;
      }
   }

   public FormattedNumberBuffer valueToBufferForLayout(int i, int j, FormattedNumberBuffer formattednumberbuffer) {
      return this.valueToBufferWithFormat(i, j, formattednumberbuffer);
   }

   /**
    * On a log axis a unit must be at least 10 (one decade) and a value must be positive; the log
    * value is floored or ceiled so bounds land on whole decades, e.g. 2000 as a maximum becomes 4.
    * Linear units must be positive; linear values pass through unchanged.
    */
   double normalizeValue(double d, boolean isUnit, boolean roundDown) throws LocalizedException {
      double result;
      if (m_bLogarithmic) {
         if (isUnit) {
            if (d < 10.0) {
               this.throwF1BadArgument();
            }
         } else if (d <= 0.0) {
            this.throwF1BadArgument();
         }
         d = this.toScale(d);
         result = (roundDown) ? MathUtil.floor(d) : MathUtil.ceil(d);
      } else {
         if (isUnit && d <= 0.0) {
            this.throwF1BadArgument();
         }
         result = this.toScale(d);
      }
      return result;
   }

   /**
    * Percent axes use the chart's number format; otherwise the first point of the first series
    * supplies it, its first format unless axis type is 0. No series or no points gives null.
    */
   FormatFlag getFormatForValue(int i) {
      Object format = null;
      ChartImpl2 chart2 = this.getLayout();
      if (this.doPercent()) {
         return this.getChart().getNumberFormat();
      }
      if (chart2.getSeriesCount() > 0) {
         SeriesImpl series = chart2.getFirstSeriesByIndex();
         if (series.getDataPointCount() > 0) {
            SeriesPoint point = series.getFirstDataPoint();
            return (this.getAxisType() != 0) ? point.getFirstFormat() : point.getSecondFormat();
         }
      }
      return null;
   }

   void initDefaults() {
      super.initDefaults();
      valueMin = 0.0;
      valueMax = 1.0;
      m_dMinimum = 0.0;
      m_dMaximum = 1.0;
      m_dMinorUnit = 0.2;
      m_dMajorUnit = 1.0;
      rangeComputed = false;
      validated = false;
      m_bLogarithmic = false;
      m_bAutoMinor = true;
      m_bAutoMajor = true;
      m_bAutoMax = true;
      m_bAutoMin = true;
   }

   /**
    * Clearing validated here is what makes the next validate rebuild the scale.
    */
   void setLayoutDirty(boolean flag) {
      validated = false;
      axisData.invalidateAxis(true);
      super.setLayoutDirty(flag);
   }

   void setDataDirty(boolean flag) {
      axisData.invalidateAxis(true);
      super.setDataDirty(flag);
   }

   private void invalidateScale() {
      validated = false;
      axisData.invalidateAxis(false);
      rangeComputed = false;
      this.updateValueRange();
      super.setLayoutDirty(false);
   }

   private void refreshScale() {
      this.updateValueRange();
      this.setLayoutDirty(false);
   }

   boolean hasAutoBounds() {
      return m_bAutoMin || m_bAutoMax || m_bAutoMajor || m_bAutoMinor;
   }

   /**
    * With no stored scale values the superclass value is used, divided by 100 on percent axes so
    * 50 becomes 0.5; otherwise i selects the level array and j the entry.
    */
   CellValue getValueAt(int i, int j) {
      if (scaleValues.isEmpty()) {
         CellValue c = super.getValueAt(i, j);
         if (this.doPercent()) {
            return this.getChart().getValueHolder(c.getNumber() / 100.0D);
         } else {
            return c;
         }
      } else {
         return (CellValue)((SparseArray)scaleValues.getObject(i)).getObject(j);
      }
   }

   /**
    * Forces a fresh data range, then lets the owner refill scaleValues for this axis type and
    * index.
    */
   void updateData() {
      rangeComputed = false;
      this.updateValueRange();
      this.getOwner()
              .getAxisScaleValues(this.getAxisType(),this.getAxisIndex(),scaleValues);
   }

   private void updateValueRange() {
      // Runs only when a bound is automatic and the range is stale, and validates at once so the
      // scale matches the new data.
      if (!rangeComputed && (m_bAutoMin || m_bAutoMax)) {
         valueMin = axisData.getValueMin(m_bLogarithmic);
         valueMax = axisData.getValueMax(m_bLogarithmic);
         rangeComputed = true;
         validated = false;
         this.validate();
      }
   }

   /**
    * The first tick is returned even if hidden; only nextTick skips hidden ticks, recursing until
    * a visible one or the end.
    */
   private TickState firstTick(boolean major) {
      tickState.start(major);
      return (tickState.getCount() <= 0) ? null : this.computeTick();
   }

   private TickState nextTick() {
      if (++tickState.index < tickState.getCount()) {
         tickState = this.computeTick();
         return (tickState.isHidden()) ? this.nextTick() : tickState;
      } else {
         return null;
      }
   }

   private TickState computeTick() {
      // Linear ticks and log major ticks sit at minimum plus index times the unit, converted out
      // of scale space.
      if (!m_bLogarithmic || tickState.major) {
         double step = (tickState.major) ? m_dMajorUnit : m_dMinorUnit;
         tickState.setValue(this.fromScale(m_dMinimum + step * tickState.index));
      } else {
         // logarithmic minor ticks: ten ticks per decade, scaled from the decade's start value
         int decade = (int)((tickState.index / 10) * m_dMinorUnit);
         int step = tickState.index % 10;
          if (step == 0)
            tickState.decadeStart = this.fromScale(m_dMinimum + decade);
          double factor = Math.pow(step + 1, m_dMinorUnit);
          tickState.setValue(factor * tickState.decadeStart);
      }
      return tickState;
   }

   /**
    * Only axes with an auto flag are recomputed; tick counts are always refreshed from the stored
    * bounds and units.
    */
   public void scaleLinear(int i) {
      if (this.hasAutoBounds()) {
         double minimum = m_dMinimum;
         double maximum = m_dMaximum;
         double majorUnit = m_dMajorUnit;
         double minorUnit = m_dMinorUnit;
         double dataMin = valueMin;
         double dataMax = valueMax;
         boolean autoRange = this.isAutoRange();
         boolean notPercent = !this.doPercent();
         boolean pad = notPercent && this.isLinearScale();
         boolean minAdjusted = false;
          boolean maxAdjusted = false;
         // When all data sits on one side of zero and the nearer end is within 20% of the farther
         // one, the axis does not reach zero: for data 100 to 110, max becomes 110.5 and min about
         // 93.33.
         if ((pad || notPercent) && autoRange && dataMin != dataMax) {
            if (dataMin > 0.0 && dataMax > 0.0) {
                if (dataMin * 1.200000000000000 >= dataMax) {
                    final double span = dataMax - dataMin;
                    if (pad) {
                        dataMax += span * 0.049999999999997;
                        maxAdjusted = true;
                    }
                    if (notPercent) {
                        dataMin -= span * 0.666666666666667;
                        minAdjusted = true;
                    }
                }
            } else if (dataMin < 0.0 && dataMax < 0.0 && MathUtil.fabs(dataMax) * 1.200000000000000 >= MathUtil.fabs(dataMin)) {
                final double span = dataMax - dataMin;
                if (pad) {
                    dataMin -= span * 0.049999999999997;
                    minAdjusted = true;
                }
                if (notPercent) {
                    dataMax += span * 0.666666666666667;
                    maxAdjusted = true;
                }
            }
         }
         // Otherwise the range is pulled to include zero, and padded by 5% on the open side when
         // pad is set: data 0 to 47 becomes 0 to 49.35.
         if (!minAdjusted) {
            if (dataMin > 0.0) {
               dataMin = 0.0;
            } else if (pad) {
               dataMin *= 1.049999999999997;
            }
         }
         if (!maxAdjusted) {
            if (dataMax < 0.0) {
               dataMax = 0.0;
            } else if (pad) {
               dataMax *= 1.049999999999997;
            }
         }
         // A zero-width range is widened by one so the step division below has a nonzero span.
         if (dataMin == dataMax) {
            dataMax += 1.0;
         }
         // try fewer divisions until the rounded range fits into the requested count
         int divisions;
         // Each pass divides the span into fewer parts, so a coarser step; for span 49.35 and 10
         // divisions the raw step 4.935 has mantissa 4.935, giving major unit 5, minimum 0,
         // maximum 50 and exactly 10 steps, which ends the loop.
         for (divisions = i; divisions > 0; divisions--) {
            if (m_bAutoMajor) {
                final double step = MathUtil.fabs(((m_bAutoMax) ? dataMax : m_dMaximum) - ((m_bAutoMin) ? dataMin : m_dMinimum)) / divisions;
                int exponent = (int)MathUtil.log10(step);
                if (step < 1.0) {
                    exponent--;
                }
                final double magnitude = MathUtil.pow10(exponent);
                final double mantissa = step / magnitude;
                int index;
                for (index = 0; index < 3 && mantissa >= ValueAxis.NICE_THRESHOLDS[index]; index++) {}
                majorUnit = ValueAxis.NICE_MULTIPLIERS[index] * magnitude;
                // A fixed minor unit is a lower limit for the major unit.
                if (!m_bAutoMinor) {
                    majorUnit = Math.max(majorUnit, minorUnit);
                }
            }
            if (m_bAutoMin) {
               minimum = this.roundToUnit(dataMin, majorUnit, pad);
               // With the maximum fixed, the minimum is moved to a whole number of units below it:
               // maximum 47, unit 5 and rounded minimum 0 give minimum -3.
               if (!m_bAutoMax) {
                  minimum = maximum - this.ceilingStep(maximum, minimum, majorUnit);
               }
            }
            if (m_bAutoMax) {
               maximum = this.roundToUnit(dataMax, majorUnit, pad);
               if (!m_bAutoMin) {
                  maximum = minimum + this.ceilingStep(maximum, minimum, majorUnit);
               }
            }
             // Guards against an empty or inverted range by keeping at least one unit between the
             // bounds.
             if (minimum >= maximum) {
               minimum = maximum - majorUnit;
            }
            if (!m_bAutoMajor || (maximum - minimum) / majorUnit <= i) {
               break;
            }
         }
         // If the loop ran down to one division or to zero, a single step spans the whole range.
         if (divisions <= 1) {
            majorUnit = maximum - minimum;
         }
         double minorStep;
         // An automatic minor unit is one fifth of the major; a fixed one is capped at the major
         // unit.
         if (m_bAutoMinor) {
            minorStep = majorUnit / 5.0D;
         } else {
            minorStep = Math.min(majorUnit, minorUnit);
         }
          final double limitedMajor = this.limitUnit(majorUnit, minimum, maximum);
          final double limitedMinor = this.limitUnit(minorStep, minimum, maximum);
          m_dMinimum = minimum;
          m_dMaximum = maximum;
         m_dMajorUnit = limitedMajor;
         m_dMinorUnit = limitedMinor;
      }
      // The 0.00002 margin absorbs rounding so 49.99999 / 5 still counts as 10 steps; range 0 to
      // 50 with units 5 and 1 gives 11 major and 51 minor ticks.
      tickState.majorCount = (int)((m_dMaximum - m_dMinimum) / m_dMajorUnit + 0.000020000000000) + 1;
      tickState.minorCount = (int)((m_dMaximum - m_dMinimum) / m_dMinorUnit + 0.000020000000000) + 1;
   }

   private double ceilingStep(double to, double from, double unit) {
      return unit * (int)MathUtil.ceil(MathUtil.fabs(to - from) / unit);
   }

   /**
    * Returns the next multiple of unit beyond |d|, keeping d's sign; without pad an exact multiple
    * stays, so 50 with unit 5 gives 50, with pad 55. Zero stays zero.
    */
   private double roundToUnit(double d, double unit, boolean pad) {
      double result = 0.0;
      if (d != 0.0) {
         double steps = MathUtil.fabs(d) / unit;
         int count = (int)(steps + 1.0);
         if (!pad && steps + 1.0 - count < 0.000020000000000) {
            count--;
         }
         result = unit * count;
         if (d < 0.0) {
            result = -result;
         }
      }
      return result;
   }

   // limits the unit so that the range holds at most 500 steps
   private double limitUnit(double unit, double min, double max) {
      double range = max - min;
      if (range / unit > 500.0) {
         // Range 1000 with unit 1 becomes unit 2.
         unit = range / 500.0;
      }
      return unit;
   }

    private boolean isAutoRange() {
        return m_bAutoMin && m_bAutoMax;
    }

   /**
    * Log scaling on whole decades: data 3 to 2000 is 0.477 to 3.301 in log space, the minimum is
    * pulled to 0, the maximum ceiled to 4, major unit 1, giving 5 major ticks and 40 minor ticks
    * (ten per decade).
    */
   private void normalizeRange() {
      if (this.hasAutoBounds()) {
         double minimum = m_dMinimum;
         double maximum = m_dMaximum;
         double majorUnit = m_dMajorUnit;
         double minorUnit = m_dMinorUnit;
         double minVal = this.toScale(valueMin);
         double maxVal = this.toScale(valueMax);
         if (minVal > maxVal) {
            final double temp = maxVal;
            maxVal = minVal;
            minVal = temp;
         }
         if (minVal > 0.0) {
            minVal = 0.0;
         }
         if (maxVal < 0.0) {
            maxVal = 0.0;
         }
         if (minVal == maxVal) {
            maxVal += 1.0;
         }
         if (m_bAutoMajor) {
            majorUnit = 1.0;
         }
         if (m_bAutoMin) {
            minimum = MathUtil.floor(minVal);
            if (!m_bAutoMax) {
               // A fixed maximum keeps the minimum a whole number of major units below it.
               minimum = maximum - majorUnit * MathUtil.ceil((maximum - minimum) / majorUnit);
            }
         }
         if (m_bAutoMax) {
            maximum = MathUtil.ceil(maxVal);
            if (!m_bAutoMin) {
               maximum = minimum + majorUnit * MathUtil.ceil((maximum - minimum) / majorUnit);
            }
         }
         if (this.isAutoRange()) {
            maximum = minimum + majorUnit * MathUtil.ceil((maximum - minimum) / majorUnit);
         }
         if (m_bAutoMinor) {
            minorUnit = majorUnit;
         }
          m_dMinimum = minimum;
          m_dMaximum = maximum;
         m_dMajorUnit = majorUnit;
         m_dMinorUnit = minorUnit;
      }
      tickState.majorCount = (int)((m_dMaximum - m_dMinimum) / m_dMajorUnit + 0.000020000000000) + 1;
      tickState.minorCount = (int)((m_dMaximum - m_dMinimum) / m_dMinorUnit) * 10;
   }

   private double toScale(double d) {
      if (m_bLogarithmic) {
         d = (d <= 0.0) ? 0.0 : MathUtil.log10(d);
      }
      return d;
   }

   /**
    * The exponent is cast to int before pow10, so a stored 2.7 on a log axis returns 10 to the
    * power 2.
    */
   private double fromScale(double d) {
      return (m_bLogarithmic) ? MathUtil.pow10((int)d) : d;
   }

   private boolean isLinearScale() {
      return !this.do3Dimensional() && !this.getChart().usesAxesPolar();
   }

   /**
    * Resolves a class by name, turning a missing class into NoClassDefFoundError with the lookup
    * failure as cause.
    */
   static Class loadClass(String s) {
      try {
         return Class.forName(s);
      } catch (ClassNotFoundException classnotfoundexception) {
         throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(classnotfoundexception);
      }
   }
}
