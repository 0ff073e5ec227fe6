/*
 * Positions a data label and builds the leader polyline that joins it to its data point. Every
 * method writes into the wrapped label's x, y or polyline, so each works from the label's current
 * size and position. Offsets are kept in model form as an angle in degrees and a radial distance
 * in thousandths of a radius, both measured from the label's default position around a centre.
 * view2ModelXYOffset derives them from where the label now sits, and model2ViewXYOffset reapplies
 * stored ones. The stacked leader layout walks the label's m_prev and m_next links to spread lines
 * of neighbours whose points share a height.
 */
package chart;

import app.paint.Point2;
import app.paint.Polyline;

public class LabelLayout {
    PointDataLabel label;
    public double m_dAngle;

    public LabelLayout(PointDataLabel label) {
        this.label = label;
    }

    /**
     * Case 2 centres the label 75% of the way from (x0,y0) to (x1,y1), and case 3 centres it at
     * the midpoint; any other code leaves it where it is. Example: x0=0, x1=200 and halfWidth 10
     * give x=150-10=140 for case 2.
     */
    public void layoutAuto(short iAutoLocation, int x0, int y0, int x1, int y1) {
        switch(iAutoLocation) {
        case 2:
            this.label.x = x0 + (x1 - x0) * 75 / 100 - this.label.halfWidth();
            this.label.y = y0 + (y1 - y0) * 75 / 100 - this.label.halfHeight();
            break;
        case 3:
            this.label.x = x0 + (x1 - x0) * 50 / 100 - this.label.halfWidth();
            this.label.y = y0 + (y1 - y0) * 50 / 100 - this.label.halfHeight();
        }

    }

    /**
     * Only replaces the first leg of an existing polyline, running from the point to the label's
     * left edge when bLabelLeft is true, otherwise to its right edge, at the label's vertical
     * middle.
     */
    public void layoutLine4BestFit(int xPt, int yPt, boolean bLabelLeft) {
        if (this.label.isPolyline()) {
            int xLab = bLabelLeft ? this.label.x : this.label.right();
            int yLab = this.label.midY();
            this.label.m_polyline.setFirstSegment(xPt, yPt, xLab, yLab);
        }
    }

    /**
     * Rebuilds the whole polyline in this order: the data point, a hook, then, unless the label
     * sits close, an elbow column just outside the series rectangle and a point GAP short of the
     * label, and finally the label edge.
     */
    public void layoutLine4Stacked(int xPt, int yPt, boolean bLabelLeft, int yTop, int yBottom, SeriesInfo series, Polyline polyCairo) {
        if (this.label.isPolyline()) {
            int GAP = this.label.m_painter.m_iX72;
            int nGap = 2;
            int xCen = series.m_centerX;
            int yCen = series.m_centerY;
            boolean bPtAbove = yPt <= yCen;
            int xLab = bLabelLeft ? this.label.x : this.label.right();
            int yLab = this.label.midY();
            // Clearing npoints makes the polyline be rebuilt from scratch rather than appended to.
            this.label.m_polyline.npoints = 0;
            this.label.m_polyline.addPoint(xPt, yPt);
            int gap = 0;

            boolean layoutPlacesLabelsClose;
            int xHook;
            int yHook;
            PointDataLabel nextLabel;
            // Widen the gap for neighbouring labels whose points lie at nearly the same height.
            for(nextLabel = bLabelLeft ? (bPtAbove ? this.label.m_next : this.label.m_prev) : (bPtAbove ? this.label.m_prev : this.label.m_next); Math.abs(nextLabel.getPointY() - yPt) <= nGap; nextLabel = bLabelLeft ? (bPtAbove ? nextLabel.m_next : nextLabel.m_prev) : (bPtAbove ? nextLabel.m_prev : nextLabel.m_next)) {
                gap += nGap;
                // Clamps gap so that the hook at yPt - GAP - gap stays at or below yTop; for
                // example, yPt=50, GAP=10 and yTop=35 give gap=5.
                if (bPtAbove && yPt - GAP - gap < yTop) {
                    gap = Math.abs(yPt - GAP - yTop);
                    break;
                }

                if (!bPtAbove && yPt + GAP + gap > yBottom) {
                    gap = Math.abs(yBottom - yPt - GAP);
                    break;
                }
            }

            nextLabel = bLabelLeft ? (bPtAbove ? this.label.m_next : this.label.m_prev) : (bPtAbove ? this.label.m_prev : this.label.m_next);
            // Without polyCairo, close mode needs the label's middle to be no lower than the point
            // when the point is above the centre, or no higher when it is below. With polyCairo,
            // close mode is off and its second vertex becomes the hook.
            layoutPlacesLabelsClose = polyCairo == null ? (bPtAbove ? yPt >= yLab : yPt <= yLab) : false;
            gap += GAP;
            if (polyCairo == null) {
                // A point straight above or below the centre puts the hook on the vertical through
                // the point. Close mode also needs the label to be at least GAP from the point in
                // both x and y.
                if (xPt == xCen) {
                    layoutPlacesLabelsClose = layoutPlacesLabelsClose && (yLab - yPt) * (yLab - yPt) >= GAP * GAP && (xPt - xLab) * (xPt - xLab) >= GAP * GAP;
                    xHook = xPt;
                    yHook = layoutPlacesLabelsClose ? yLab : (yPt <= yCen ? yPt - gap : yPt + gap);
                } else if (yPt == yCen) {
                    layoutPlacesLabelsClose = layoutPlacesLabelsClose && (xLab - xPt) * (xLab - xPt) >= GAP * GAP && (yPt - yLab) * (yPt - yLab) >= GAP * GAP;
                    xHook = layoutPlacesLabelsClose ? xLab : (xPt <= xCen ? xPt - gap : xPt + gap);
                    yHook = yPt;
                } else {
                    // General case: the hook is where the radial line from the centre through the
                    // point reaches the label's height. Example: centre (100,100) and point
                    // (140,60) give slope -1, so yLab=40 gives xHook=140+(40-60)/-1=160.
                    double slope = (double)(yPt - yCen) / (double)(xPt - xCen);
                    yHook = yLab;
                    xHook = (int)((double)xPt + (double)(yLab - yPt) / slope + 0.5D);
                    layoutPlacesLabelsClose = layoutPlacesLabelsClose && (yHook - yPt) * (yHook - yPt) + (xHook - xPt) * (xHook - xPt) >= GAP * GAP && (yHook - yLab) * (yHook - yLab) + (xHook - xLab) * (xHook - xLab) >= GAP * GAP;
                    if (layoutPlacesLabelsClose) {
                        // If the hook lands at or beyond the label's near edge, it moves to the
                        // column one m_iX72 past the series rectangle, its y is recomputed on the
                        // radial line, and close mode is dropped.
                        if (bLabelLeft && xHook >= xLab || !bLabelLeft && xHook <= xLab) {
                            xHook = bLabelLeft ? series.m_rect.right() + this.label.m_painter.m_iX72 : series.m_rect.x - this.label.m_painter.m_iX72;
                            yHook = (int)((double)yPt + slope * (double)(xHook - xPt) + 0.5D);
                            layoutPlacesLabelsClose = false;
                        }
                    } else {
                        // Otherwise the hook lies gap pixels along the radial line, because
                        // 1/sqrt(slope²+1) is the x step per unit length. With slope -1 and gap 10
                        // the x step is about 7.07, which rounds to 7; the sign follows
                        // bLabelLeft.
                        xHook = bLabelLeft ? (int)((double)xPt + (double)gap / Math.sqrt(slope * slope + 1.0D) + 0.5D) : (int)((double)xPt + (double)(-gap) / Math.sqrt(slope * slope + 1.0D) + 0.5D);
                        yHook = bLabelLeft ? (int)((double)yPt + slope * (double)gap / Math.sqrt(slope * slope + 1.0D) + 0.5D) : (int)((double)yPt + slope * (double)(-gap) / Math.sqrt(slope * slope + 1.0D) + 0.5D);
                    }
                }
            } else {
                xHook = polyCairo.xpoints[1];
                yHook = polyCairo.ypoints[1];
            }

            this.label.m_polyline.addPoint(xHook, yHook);
            // When the label is not close, adds an elbow at the series-rectangle column and then a
            // point GAP short of the label edge at the label's height.
            if (!layoutPlacesLabelsClose) {
                int xHook1 = xHook;
                int xHook2 = bLabelLeft ? series.m_rect.right() + this.label.m_painter.m_iX72 : series.m_rect.x - this.label.m_painter.m_iX72;
                // Keeps the elbow at the hook's x when the column would lie on the wrong side of
                // the hook, so the line never doubles back.
                if (bLabelLeft && xHook2 < xHook1 || !bLabelLeft && xHook2 > xHook1) {
                    xHook2 = xHook1;
                }

                this.label.m_polyline.addPoint(xHook2, yHook);
                xHook = bLabelLeft ? this.label.x - GAP : this.label.right() + GAP;
                this.label.m_polyline.addPoint(xHook, yLab);
            }

            this.label.m_polyline.addPoint(xLab, yLab);
        }
    }

    /**
     * Acts only when the point has moved. Auto-located labels, and manual ones for which
     * onOutsideOfTangentLine returns false, get their first leg collapsed onto the new point;
     * otherwise the polyline is left unchanged.
     */
    public void layoutLine(int xNow, int yNow, int xViewportLeft, int yViewportTop, int xViewportRight, int yViewportBottom) {
        if (this.label.isPolyline()) {
            int xPt = this.label.m_polyline.xpoints[0];
            int yPt = this.label.m_polyline.ypoints[0];
            if (xNow != xPt || yNow != yPt) {
                boolean lineRemains = true;
                boolean lblTangled = this.label.isAutoLocation() ? false : GeometryHelper.onOutsideOfTangentLine(xNow, yNow, xPt, yPt, xViewportLeft, yViewportTop, xViewportRight, yViewportBottom);
                if (!lblTangled) {
                    this.label.m_polyline.setFirstSegment(xNow, yNow, xNow, yNow);
                }
            }

        }
    }

    /**
     * The stored x is the angle offset and the stored y is the radial offset; a pair of zeros
     * leaves the label where it is.
     */
    public void model2ViewXYOffset(AutoBounds bounds, int iCenterX, int iCenterY, int iRadius) {
        Point2 pos = bounds.getOffset();
        int xOffsetAngle = pos.x;
        int yOffsetABS = pos.y;
        this.applyOffset(xOffsetAngle, yOffsetABS, iCenterX, iCenterY, iRadius);
    }

    /**
     * Auto-located labels store (0,0). Otherwise the label centre's angle and distance are
     * compared with the default's and rounded half away from zero, with the distance scaled to
     * thousandths of iRadius: with iRadius 200, a label 30 px further out stores 150. The offset
     * is then reapplied, so the label snaps to the rounded values.
     */
    public void view2ModelXYOffset(AutoBounds bounds, int iCenterX, int iCenterY, int iRadius) {
        int xOffsetAngle = 0;
        int yOffsetAbs = 0;
        if (!bounds.isAutoLocation()) {
            int cx = this.label.midX();
            int cy = this.label.midY();
            double angle = angleBetween(cx, cy, iCenterX, iCenterY) - (double)this.angleFromDefault(iCenterX, iCenterY);
            xOffsetAngle = angle >= 0.0D ? (int)(angle + 0.5D) : (int)(angle - 0.5D);
            double dist = 1000.0D * (GeometryHelper.getRadius(iCenterX, iCenterY, cx, cy) - (double)this.distanceFromDefault(iCenterX, iCenterY)) / (double)iRadius;
            yOffsetAbs = dist >= 0.0D ? (int)(dist + 0.5D) : (int)(dist - 0.5D);
            this.applyOffset(xOffsetAngle, yOffsetAbs, iCenterX, iCenterY, iRadius);
        }

        bounds.setOffset(xOffsetAngle, yOffsetAbs);
    }

    // Angle in degrees of the vector from (x2, y2) to (x1, y1).
    private static double angleBetween(int x1, int y1, int x2, int y2) {
        return 180.0D * Math.atan2((double)(y1 - y2), (double)(x1 - x2)) / 3.141592653589793D;
    }

    /**
     * Truncates toward zero to whole degrees, so both offset directions compare against the same
     * integer base angle.
     */
    private int angleFromDefault(int iCenterX, int iCenterY) {
        return (int)angleBetween(this.label.m_iDefaultX, this.label.m_iDefaultY, iCenterX, iCenterY);
    }

    private int distanceFromDefault(int iCenterX, int iCenterY) {
        return (int)GeometryHelper.getRadius(iCenterX, iCenterY, this.label.m_iDefaultX, this.label.m_iDefaultY);
    }

    // Positions the label from an angle offset in degrees and a radial offset in thousandths of the radius.
    private void applyOffset(int iOffsetAngle, int iOffsetABS, int iCenterX, int iCenterY, int iRadius) {
        if (iOffsetAngle != 0 || iOffsetABS != 0) {
            int angle = this.angleFromDefault(iCenterX, iCenterY) + iOffsetAngle;
            // The radial offset is converted back to pixels with integer division; for example,
            // iRadius 200 and offset 150 add 30 px to the default distance.
            int r = this.distanceFromDefault(iCenterX, iCenterY) + iRadius * iOffsetABS / 1000;
            // Turns (r, angle) into x and y displacements from the centre with GeometryHelper,
            // rounds them, and then centres the label on that spot.
            double dCellX = GeometryHelper.getAdjacent(r, angle);
            int cellx = iCenterX + (int)(dCellX + 0.5D);
            double dCellY = GeometryHelper.getOpposite(r, angle);
            int celly = iCenterY + (int)(dCellY + 0.5D);
            this.label.x = cellx - this.label.halfWidth();
            this.label.y = celly - this.label.halfHeight();
        }
    }
}
