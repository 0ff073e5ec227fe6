/*
 * One error bar of a series, identified by type: 1 and 2 are the x direction, 3 and 4 the y
 * direction, and 2 and 4 are the minus side. Each bar mirrors its source, value and tee-top
 * setting onto its partner on the opposite side. getPlotValues lazily builds one cached point per
 * series value, holding the bar's position and the end value in the extra slot. Every change goes
 * through markChanged, which marks the cache dirty, invalidates the series' plot values and fires
 * a change on the series.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.LocalizedException;

public class ErrorBar extends LineFormatItem implements DataPoint2 {
   public short m_sType;

   public short m_sSource;

   public double m_dValue;

   public boolean m_bTeeTop;

   public boolean m_bVisible;

   private SeriesImpl series;

   private PlotValues cachedValues;

   /**
    * When set, the next getPlotValues call rebuilds the cache from the series values.
    */
   private boolean dirty;

   ErrorBar(SeriesImpl series, short type) {
      this.series = series;
      this.m_sType = type;
   }

   protected ErrorBar(ErrorBar src, CopyInfo info) {
      super(src, info);
   }

   public CopyableContainer sharedNewInstance(CopyInfo info) {
      return new ErrorBar(this, info);
   }

   public void sharedCopy(CopySource src, CopyInfo info) {
      ErrorBar source = (ErrorBar)src;
      this.m_sType = source.m_sType;
      this.m_sSource = source.m_sSource;
      this.m_dValue = source.m_dValue;
      this.m_bTeeTop = source.m_bTeeTop;
      this.m_bVisible = source.m_bVisible;
      super.sharedCopy(source, info);
      // The series reference is mapped to its copy in the destination. The bar is then marked
      // dirty because the cache is not carried over.
      this.series = (SeriesImpl)CopyUtil.getDstCopy(source.series, info);
      this.setDirty();
   }

   public void delete() {
      this.hide();
      this.markChanged(true, true);
   }

   public int getIndex() {
      return this.series.getErrorBarsArray().find(this);
   }

   public PlotValues getPlotValues() {
      if(this.dirty) {
         if(this.cachedValues == null) {
            this.cachedValues = new PlotValues(3);
         }

         PlotValues plotValues = this.series.getPlotValues();
         int valueCount = plotValues.getValueCount();
         this.cachedValues.setValueCount(valueCount, true, true);
         boolean bMinus = this.isMinus();
         boolean bXDirection = this.isXDirection();
         double iv;
         switch(this.m_sSource) {
         case 1:
         case 2:
         case 3:
            // Only sources 1, 2 and 3 fill the cache. For any other source the cache is resized
            // but its values are left unset.
            if(this.m_sSource == 3) {
               // standard deviation of the series values, scaled by m_dValue, around their mean
               iv = 0.0D;
               double value = 0.0D;

               for(int i = 0; i < valueCount; ++i) {
                  PlotValue value1 = plotValues.getValue(i);
                  double tempValue = bXDirection?value1.getXValue():value1.getYValue();
                  iv += tempValue;
                  value += tempValue * tempValue;
               }

               // This is the sample variance, (nΣx² − (Σx)²) / (n(n−1)). For values 2, 4 and 6:
               // (3·56 − 144) / 6 = 4, so the deviation is 2, times the value. With one value the
               // divisor is zero, which gives NaN in double arithmetic.
               value = (value * (double)valueCount - iv * iv) / (double)(valueCount * (valueCount - 1));
               value = Math.sqrt(value) * this.m_dValue;
               iv /= (double)valueCount;

               for(int j = 0; j < valueCount; ++j) {
                  PlotValue value2 = plotValues.getValue(j);
                  // The bar starts at the mean along its own direction and keeps the point's other
                  // coordinate. The end value is the mean plus or minus the scaled deviation.
                  double xval = bXDirection?iv:value2.getXValue();
                  double yval = bXDirection?value2.getYValue():iv;
                  double temp = bMinus?iv - value:iv + value;
                  PlotValue plotValue = this.cachedValues.getValue(j);
                  plotValue.setXValue(xval);
                  plotValue.setYValue(yval);
                  plotValue.setExtraValue(temp);
               }
            } else {
               for(int i = 0; i < valueCount; ++i) {
                  PlotValue value3 = plotValues.getValue(i);
                  double xval2 = value3.getXValue();
                  double yval2 = value3.getYValue();
                  double tempValue2 = bXDirection?xval2:yval2;
                  // Source 2 adds a fixed amount and source 1 adds a percentage of the point's
                  // value. For example, value 50 with m_dValue 10 ends at 60 or 40 under source 2,
                  // and at 55 or 45 under source 1.
                  iv = this.m_sSource == 2?this.m_dValue:tempValue2 * this.m_dValue / 100.0D;
                  tempValue2 = bMinus?tempValue2 - iv:tempValue2 + iv;
                  PlotValue plotValue2 = this.cachedValues.getValue(i);
                  plotValue2.setXValue(xval2);
                  plotValue2.setYValue(yval2);
                  plotValue2.setExtraValue(tempValue2);
               }
            }
            break;
         default:
            break;
         }

         // The dirty flag is cleared even when the source filled nothing.
         this.dirty = false;
      }

      return this.cachedValues;
   }

   public Series getSeries() {
      return this.series;
   }

   public int getSeriesIndex() {
      return this.series.getIndex();
   }

   public short getSource() {
      return this.m_sSource;
   }

   public int getTeeTopSize() {
      return 100;
   }

   public short getType() {
      return this.m_sType;
   }

   public double getValue() {
      return this.m_dValue;
   }

   public boolean isDefaultFormat() {
      return this.m_line.isAuto();
   }

   public boolean isMinus() {
      return this.m_sType == 2 || this.m_sType == 4;
   }

   public boolean isTeeTop() {
      return this.m_bTeeTop;
   }

   public boolean isVisible() {
      return this.m_bVisible;
   }

   public boolean isXDirection() {
      return this.m_sType == 1 || this.m_sType == 2;
   }

   public boolean isYDirection() {
      return this.m_sType == 3 || this.m_sType == 4;
   }

   public void setSource(short source) throws LocalizedException {
      if(!CopyUtil.checkErrorBarSource(source)) {
         throwF1BadArgument();
      }

      // Setting an unchanged source does nothing. Otherwise the partner is updated and marked
      // dirty directly, and markChanged marks this bar dirty.
      if(this.m_sSource != source) {
         this.m_sSource = source;
         ErrorBar other = this.getOtherErrorBar();
         other.m_sSource = source;
         other.setDirty();
         this.markChanged(true, true);
      }

   }

   public void setTeeTop(boolean bTeeTop) {
      if(this.m_bTeeTop != bTeeTop) {
         this.m_bTeeTop = bTeeTop;
         ErrorBar other = this.getOtherErrorBar();
         other.m_bTeeTop = bTeeTop;
         // Tee tops change only how the bar is drawn, so the values are not marked dirty.
         this.markChanged(true, false);
      }
   }

   public void setValue(double dVal) throws LocalizedException {
      // Negative amounts are rejected. Zero is allowed and is the value resetLine sets.
      if(dVal < 0.0D) {
         throwF1BadArgument();
      }

      if(this.m_dValue != dVal) {
         this.m_dValue = dVal;
         ErrorBar other = this.getOtherErrorBar();
         other.m_dValue = dVal;
         other.setDirty();
         this.markChanged(true, true);
      }

   }

   public void setVisible(boolean visible) {
      // The change is ignored unless the plot group uses error bars in this bar's direction and
      // the flag actually changes.
      if(this.series.getPlotGroupImpl().usesErrorBars(this.isXDirection()) && this.m_bVisible != visible) {
         this.m_bVisible = visible;
         if(this.m_bVisible) {
            super.setVisible(visible);
         } else {
            this.hide();
         }

         this.markChanged(true, true);
      }

   }

   ChartImpl getChart() {
      return this.series.getOwnerChart();
   }

   // the error bar of the same direction on the opposite side (plus <-> minus)
   ErrorBar getOtherErrorBar() {
      byte otherType;
      switch(this.m_sType) {
      case 1:
         otherType = 2;
         break;
      case 2:
         otherType = 1;
         break;
      case 3:
         otherType = 4;
         break;
      case 4:
      default:
         otherType = 3;
      }

      return this.series.getErrorBarsImplFromType(otherType);
   }

   void resetLine() {
      this.m_line.resetStyle(false);
      // Reset defaults: a fixed-amount source with value 0, tee tops on, hidden, and dirty so the
      // cache is rebuilt.
      this.m_sSource = 2;
      this.m_dValue = 0.0D;
      this.m_bTeeTop = true;
      this.hide();
      this.setDirty();
   }

   public void init(SeriesImpl series) {
      this.m_line.init(series.m_backDrop.m_line);
   }

   void onChanged() {
      this.markChanged(false, false);
   }

   void markChanged(boolean bSerie, boolean bVisibility) {
      if(bVisibility) {
         this.setDirty();
         this.series.invalidatePlotValues();
      }

      this.series.fireChanged(bSerie);
   }

   void setDirty() {
      this.dirty = true;
   }

   void readFrom(SeriesFormat2 seriesFormat) {
      super.readFrom(seriesFormat);
      ErrorBar other = this.getOtherErrorBar();
      // The partner's line is set from this one after reading, so both sides of the bar share one
      // line format.
      other.m_line.init(this.m_line);
   }

   void hide() {
      this.m_bVisible = false;
      // Dropping the cache frees the values of a hidden bar. Callers that hide a bar also mark it
      // dirty, so it is rebuilt when shown again.
      this.cachedValues = null;
   }

   void invalidate() {
      this.setDirty();
   }
}
