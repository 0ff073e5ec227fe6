/*
 * Stores eleven boolean chart rendering switches and one integer increment, and offers getters
 * only. Values are set in bulk: init writes the defaults, and copy takes every field from another
 * instance.
 */
package chart;

public class ChartOptions {
   private boolean allowTextIntersect;
   private boolean allowTrueInterpolation;
   private boolean allowNegativeStacked2DAreaValues;
   private boolean allowAutoRotateAxisLabels3D;
   private boolean allowDualYAxesOverlap;
   private boolean allowMultiColVerticalLegend;
   private boolean allowLegendTypeDataPointSingleSeries;
   private boolean allowExtraSpacing;
   private boolean showMissingTextIndicator;
   private boolean showNoDataLabel;
   private boolean worldFillsPlot3D;
   private int autoAxisOrientationIncrement;

   public boolean isAllowTextIntersect() {
      return this.allowTextIntersect;
   }

   public boolean isAllowLegendTypeDataPointSingleSeries() {
      return this.allowLegendTypeDataPointSingleSeries;
   }

   public boolean isAllowMultiColVerticalLegend() {
      return this.allowMultiColVerticalLegend;
   }

   public boolean isAllowExtraSpacing() {
      return this.allowExtraSpacing;
   }

   public boolean isAllowAutoRotateAxisLabels3D() {
      return this.allowAutoRotateAxisLabels3D;
   }

   public int getAutoAxisOrientationIncrement() {
      return this.autoAxisOrientationIncrement;
   }

   public boolean isShowMissingTextIndicator() {
      return this.showMissingTextIndicator;
   }

   public boolean isAllowDualYAxesOverlap() {
      return this.allowDualYAxesOverlap;
   }

   public boolean isAllowNegativeStacked2DAreaValues() {
      return this.allowNegativeStacked2DAreaValues;
   }

   public boolean is3DWorldFillsPlot() {
      return this.worldFillsPlot3D;
   }

   public boolean isShowNoDataLabel() {
      return this.showNoDataLabel;
   }

   public boolean isAllowTrueInterpolation() {
      return this.allowTrueInterpolation;
   }

   /**
    * Until init runs, a new instance holds Java field defaults: every switch is false and the
    * increment is 0. So text intersection, negative stacked areas, dual-axis overlap and
    * single-series data-point legends stay off until init turns them on.
    */
   public void init() {
      this.allowTextIntersect = true;
      this.allowTrueInterpolation = false;
      this.allowNegativeStacked2DAreaValues = true;
      this.allowAutoRotateAxisLabels3D = false;
      this.allowDualYAxesOverlap = true;
      this.allowMultiColVerticalLegend = false;
      this.allowLegendTypeDataPointSingleSeries = true;
      this.allowExtraSpacing = false;
      this.showMissingTextIndicator = false;
      this.showNoDataLabel = false;
      this.worldFillsPlot3D = false;
      // The increment is a plain integer that nothing in this class bounds or validates; init
      // writes 45.
      this.autoAxisOrientationIncrement = 45;
   }

   /**
    * Copies all twelve settings field by field, so other must be non-null, and passing this
    * instance changes nothing. A field added to the class must also be added here and in init, or
    * copies and resets will drop it.
    */
   public void copy(ChartOptions other) {
      this.allowTextIntersect = other.allowTextIntersect;
      this.allowTrueInterpolation = other.allowTrueInterpolation;
      this.allowNegativeStacked2DAreaValues = other.allowNegativeStacked2DAreaValues;
      this.allowAutoRotateAxisLabels3D = other.allowAutoRotateAxisLabels3D;
      this.allowDualYAxesOverlap = other.allowDualYAxesOverlap;
      this.allowMultiColVerticalLegend = other.allowMultiColVerticalLegend;
      this.allowLegendTypeDataPointSingleSeries = other.allowLegendTypeDataPointSingleSeries;
      this.allowExtraSpacing = other.allowExtraSpacing;
      this.showMissingTextIndicator = other.showMissingTextIndicator;
      this.showNoDataLabel = other.showNoDataLabel;
      this.worldFillsPlot3D = other.worldFillsPlot3D;
      this.autoAxisOrientationIncrement = other.autoAxisOrientationIncrement;
   }
}
