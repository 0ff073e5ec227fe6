/*
 * Contract for a chart's three-dimensional view settings: integer values for depth, distance,
 * elevation, height, rotation and the gap between rows, formats for floor and walls, and flags for
 * auto scaling, clustering and perspective. Every numeric and format setter declares
 * LocalizedException, so callers must be ready for a value to be refused; the three boolean
 * setters declare none.
 */
package chart;

import app.binary.LocalizedException;

public interface Chart3DOptions {
    int getDepthRatio();

    int getDistance();

    int getElevation();

    DataPointFormat getFloorFormat();

    int getHeightRatio();

    int getRotation();

    DataPointFormat getWallsFormat();

    int getZGapRatio();

    boolean isAutoScaling();

    boolean isClustered();

    boolean isPerspective();

    void setAutoScaling(final boolean p0);

    void setClustered(final boolean p0);

    void setDepthRatio(final int p0) throws LocalizedException;

    void setDistance(final int p0) throws LocalizedException;

    void setElevation(final int p0) throws LocalizedException;

    void setFloorFormat(final DataPointFormat p0) throws LocalizedException;

    void setHeightRatio(final int p0) throws LocalizedException;

    void setRotation(final int p0) throws LocalizedException;

    void setPerspective(final boolean p0);

    void setWallsFormat(final DataPointFormat p0) throws LocalizedException;

    void setZGapRatio(final int p0) throws LocalizedException;

    void toDefaults();

    boolean usesAutoScaling();

    boolean usesPerspective();
}
