/*
 * Read-only view of a 3D chart's viewing angles, distance, size ratios and rendering flags, plus
 * the options object behind them.
 */
package chart;

public interface Chart3DProperties {
    int getElevation();

    int getRotation();

    int getDistance();

    int getZGapRatio();

    int getHeightRatio();

    int getDepthRatio();

    boolean doUsePerspective();

    boolean doClustered();

    boolean doAutoScaling();

    boolean doWorldFillPlot();

    Chart3DOptions getAPI();
}
