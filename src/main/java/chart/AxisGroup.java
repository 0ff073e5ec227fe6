/*
 * Holds the axis layouts of one plot axis group and drives them as one unit through setup, sizing
 * and painting. initAxes must run first. The constructor creates only the value-scale secondary
 * layout and its label renderer, and initAxes builds the primary layout from the plot area's first
 * x axis; every method that dereferences primaryAxis needs that. computeRange and applyRange share
 * the bounds rectangle with the private segment helpers, so the axis segments follow the latest
 * bounds. The optional tertiary layout and its label renderer exist only between
 * setTertiaryEnabled(true) and setTertiaryEnabled(false), and the methods that use them first
 * check hasTertiaryAxis.
 */
package chart;

import app.binary.SparseArray;
import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.ObjectBounds;
import app.paint.Point2;
import app.paint.Segment;

class AxisGroup
extends NonCopyable {
    /**
     * Layout for the x axis; null until initAxes, and rebuilt there when it no longer accepts the
     * x axis scale type.
     */
    AxisLayout primaryAxis;
    AxisLayout secondaryAxis;
    /**
     * Second value axis; null while disabled, which is exactly what hasTertiaryAxis tests.
     */
    AxisLayout tertiaryAxis;
    /**
     * Plot rectangle inside which the axis segments are placed; rewritten by updateSegments and
     * applyRange.
     */
    Bounds bounds;
    ChartContext2 owner;
    /**
     * Label renderer bound to secondaryAxis; tertiaryLabels is bound to tertiaryAxis and is
     * created and cleared together with it.
     */
    private StockLinesRenderer bottomLabels;
    private StockLinesRenderer tertiaryLabels;

    AxisGroup(ChartContext2 owner) {
        this.owner = owner;
        this.secondaryAxis = this.add2PlotPaintRect(true);
        this.bottomLabels = this.bottom(this.secondaryAxis);
        this.bounds = new Bounds();
    }

    void addToRect(Bounds rect) {
        this.primaryAxis.add2PlotPaintRect(rect);
        this.secondaryAxis.add2PlotPaintRect(rect);
        if (this.hasTertiaryAxis()) {
            this.tertiaryAxis.add2PlotPaintRect(rect);
        }
    }

    /**
     * With primary true only the x axis title is considered; otherwise the secondary and, when
     * present, the tertiary titles are. A title is added only if it is visible.
     */
    void collectTitles(SparseArray titles, boolean primary) {
        if (primary) {
            if (this.primaryAxis.m_titleInfo.isVisible()) {
                titles.add(this.primaryAxis.m_titleInfo);
            }
        } else {
            if (this.secondaryAxis.m_titleInfo.isVisible()) {
                titles.add(this.secondaryAxis.m_titleInfo);
            }
            if (this.hasTertiaryAxis() && this.tertiaryAxis.m_titleInfo.isVisible()) {
                titles.add(this.tertiaryAxis.m_titleInfo);
            }
        }
    }

    /**
     * Paints in a fixed order: secondary, then primary, then tertiary. drawLabels, drawAxisLines
     * and drawGrid keep the same order.
     */
    void drawAxes(DrawContext context, SelectionState selection) {
        this.secondaryAxis.drawAxis(context, selection);
        this.primaryAxis.drawAxis(context, selection);
        if (this.hasTertiaryAxis()) {
            this.tertiaryAxis.drawAxis(context, selection);
        }
    }

    void drawLabels(DrawContext context, SelectionState selection) {
        this.secondaryAxis.drawLabels(context, selection);
        this.primaryAxis.drawLabels(context, selection);
        if (this.hasTertiaryAxis()) {
            this.tertiaryAxis.drawLabels(context, selection);
        }
    }

    void drawAxisLines(DrawContext context, SelectionState selection, boolean flag) {
        this.secondaryAxis.drawAxisLines(context, selection, flag);
        this.primaryAxis.drawAxisLines(context, selection, flag);
        if (this.hasTertiaryAxis()) {
            this.tertiaryAxis.drawAxisLines(context, selection, flag);
        }
    }

    /**
     * A null context is still passed to each axis, but the layout's begin and end grid hooks run
     * only for a real context, and then always as a pair around the axis calls.
     */
    void drawGrid(DrawContext context, SelectionState selection) {
        if (context != null) {
            this.getAxesLayout().beginGridPaint(context, this.bounds);
        }
        this.secondaryAxis.drawGrid(context, selection);
        this.primaryAxis.drawGrid(context, selection);
        if (this.hasTertiaryAxis()) {
            this.tertiaryAxis.drawGrid(context, selection);
        }
        if (context != null) {
            this.getAxesLayout().endGridPaint(context, this.bounds);
        }
    }

    /**
     * The primary axis has no label renderer of this kind, so only the secondary and tertiary ones
     * paint here.
     */
    void drawBottomLabels(DrawContext context, SelectionState selection) {
        this.bottomLabels.paint(context, selection);
        if (this.hasTertiaryAxis()) {
            this.tertiaryLabels.paint(context, selection);
        }
    }

    /**
     * Any axis other than the primary one, the tertiary included, maps to the primary; the primary
     * maps to the secondary.
     */
    AxisLayout getOtherAxis(AxisLayout axis) {
        return axis != this.primaryAxis ? this.primaryAxis : this.secondaryAxis;
    }

    AxesLayout getAxesLayout() {
        return (AxesLayout) this.owner.getLayout();
    }

    int getAxisIndex() {
        return this.getAxesLayout().indexOfAxis(this);
    }

    ChartImpl2 getPlotArea() {
        return this.owner.getPlotArea();
    }

    void getInsets(DrawContext context, ObjectBounds rectangle) {
        this.primaryAxis.m_titleInfo.getInsets(context, rectangle);
        this.secondaryAxis.m_titleInfo.getInsets(context, rectangle);
        if (this.hasTertiaryAxis()) {
            this.tertiaryAxis.m_titleInfo.getInsets(context, rectangle);
        }
    }

    /**
     * preInit runs on every present axis before any init, and each label renderer updates its
     * visibility only after its axis is initialized. The tertiary layout takes the plot area's y
     * axis at index 1, while secondaryAxis takes the yAxis argument.
     */
    void initAxes(Axis2 yAxis) {
        ChartImpl2 plotArea = this.getPlotArea();
        Axis2 xAxis = plotArea.getXAxis(0);
        // A value scale gets a ValueAxisLayout, anything else an AxisPointMapper.
        if (this.primaryAxis == null || !this.primaryAxis.checkType(xAxis.getScaleType())) {
            this.primaryAxis = this.add2PlotPaintRect(xAxis.isValueScale());
        }
        this.primaryAxis.preInit(xAxis);
        this.secondaryAxis.preInit(yAxis);
        if (this.hasTertiaryAxis()) {
            this.tertiaryAxis.preInit(plotArea.getYAxis(1));
        }
        this.primaryAxis.init();
        this.secondaryAxis.init();
        this.bottomLabels.updateVisibility();
        if (this.hasTertiaryAxis()) {
            this.tertiaryAxis.init();
            this.tertiaryLabels.updateVisibility();
        }
    }

    /**
     * The tertiary axis is not considered.
     */
    boolean hasPositiveLength() {
        return this.primaryAxis.getLength2D() > 0 && this.secondaryAxis.getLength2D() > 0;
    }

    /**
     * Position type 1 reports the other axis's reverse order as is, type 2 reports its opposite,
     * and any other type falls back to isDefaultReversed. For the tertiary axis the other axis is
     * the primary one. Example: type 2 on the primary axis with a non-reversed secondary scale
     * gives true.
     */
    boolean isLabelReversed(AxisLayout axis) {
        switch (axis.getLabelPositionType()) {
            case 1: {
                if (axis == this.primaryAxis) {
                    return this.secondaryAxis.m_scale.isReverseOrder();
                }
                return this.primaryAxis.m_scale.isReverseOrder();
            }
            case 2: {
                if (axis == this.primaryAxis) {
                    return !this.secondaryAxis.m_scale.isReverseOrder();
                }
                return !this.primaryAxis.m_scale.isReverseOrder();
            }
        }
        return this.isDefaultReversed(axis);
    }

    /**
     * The primary and secondary axes each follow checkType on the other. Any other axis follows
     * the primary scale: the negation of its reverse order when the document allows the two y axes
     * to overlap, otherwise the negation of checkType.
     */
    boolean isDefaultReversed(AxisLayout axis) {
        boolean reversed;
        if (axis == this.primaryAxis) {
            reversed = this.checkType(this.secondaryAxis);
        } else if (axis == this.secondaryAxis) {
            reversed = this.checkType(this.primaryAxis);
        } else if (this.owner.getDocument().getExtendedFeatures().isAllowDualYAxesOverlap()) {
            reversed = !this.primaryAxis.m_scale.isReverseOrder();
        } else {
            reversed = !this.checkType(this.primaryAxis);
        }
        return reversed;
    }

    boolean isPrimaryAxis(AxisLayout axis) {
        return axis == this.primaryAxis;
    }

    boolean isTertiaryAxis(AxisLayout axis) {
        return axis == this.tertiaryAxis;
    }

    void layoutAxes(DrawContext context) {
        this.primaryAxis.layout(context);
        this.secondaryAxis.layout(context);
        this.bottomLabels.layoutStockBars(context);
        if (this.hasTertiaryAxis()) {
            this.tertiaryAxis.layout(context);
            this.tertiaryLabels.layoutStockBars(context);
        }
    }

    /**
     * Sizes the plot in passes and narrows range to the span it allows. The value axes set up
     * their scales and add their insets first, and the segments are rebuilt from those insets
     * before the primary scale is set up, so the primary scale sees the room the value axes take.
     * Both global rectangles taken here are handed back by releaseGlobalRects(2).
     */
    void computeRange(DrawContext context, Point2 range) {
        boolean vertical = this.getAxesLayout().m_bVertical;
        ObjectBounds insets = this.owner.getGlobalRect();
        ObjectBounds primaryInsets = this.owner.getGlobalRect();
        this.updateSegments(context, insets);
        this.secondaryAxis.initScale(context);
        this.secondaryAxis.getInsets(context, insets);
        if (this.hasTertiaryAxis()) {
            this.tertiaryAxis.initScale(context);
            this.tertiaryAxis.getInsets(context, insets);
        }
        this.updateSegments(context, insets);
        this.primaryAxis.initScale(context);
        if (vertical) {
            this.primaryAxis.getInsets(context, primaryInsets);
            // On a vertical layout, if the primary axis needs more room at a side than the value
            // axes already reserve, its segment is pulled in by the difference and its scale
            // rebuilt. Example: a primary left inset of 12 against 8 gives leftOverlap 4, so x1
            // moves 4 units right.
            int leftOverlap = Math.max(0, primaryInsets.left - insets.left);
            int rightOverlap = Math.max(0, primaryInsets.right - insets.right);
            if (leftOverlap > 0 || rightOverlap > 0) {
                this.primaryAxis.m_segment.x1 += leftOverlap;
                this.primaryAxis.m_segment.x2 -= rightOverlap;
                this.primaryAxis.initScale(context);
            }
        }
        // The primary insets then join the shared insets and the segments are rebuilt once more,
        // so bounds reflects every axis.
        this.primaryAxis.getInsets(context, insets);
        this.updateSegments(context, insets);
        this.owner.releaseGlobalRects(2);
        // Intersects range with bounds across the layout: left to right when vertical, top to
        // bottom otherwise. Raising the start and lowering the end lets several groups be folded
        // into their common span.
        if (vertical) {
            range.x = Math.max(range.x, this.bounds.x);
            range.y = Math.min(range.y, this.bounds.right());
        } else {
            range.x = Math.max(range.x, this.bounds.y);
            range.y = Math.min(range.y, this.bounds.bottom());
        }
    }

    /**
     * Sets the bounds span from range.x to range.y (width when vertical, height otherwise) and
     * rebuilds the segments without changing the other extent. Only then is each axis moved onto
     * the other's intersection point, since setSegment would overwrite these crossing coordinates.
     * Example: range (40, 300) on a vertical layout gives bounds.x 40 and width 260.
     */
    void applyRange(DrawContext context, Point2 range) {
        Segment primarySegment = this.primaryAxis.m_segment;
        Segment secondarySegment = this.secondaryAxis.m_segment;
        if (this.getAxesLayout().m_bVertical) {
            this.bounds.x = range.x;
            this.bounds.width = range.y - range.x;
            this.updateSegments(context, (ObjectBounds)null);
            primarySegment.y1 = primarySegment.y2 = this.secondaryAxis.getPointOfIntersection();
            secondarySegment.x1 = secondarySegment.x2 = this.primaryAxis.getPointOfIntersection();
        } else {
            this.bounds.y = range.x;
            this.bounds.height = range.y - range.x;
            this.updateSegments(context, (ObjectBounds)null);
            primarySegment.x1 = primarySegment.x2 = this.secondaryAxis.getPointOfIntersection();
            secondarySegment.y1 = secondarySegment.y2 = this.primaryAxis.getPointOfIntersection();
        }
    }

    /**
     * A vertical axis runs from the top of bounds down to its bottom less the line offset. It sits
     * at the right edge less the line offset when ticks are switched, otherwise at the left edge.
     * A horizontal axis runs from the left edge to the right edge less the line offset, at the top
     * when switched, otherwise at the bottom less the offset.
     */
    private void setSegment(DrawContext context, AxisLayout axis) {
        LineFormat3 lineStyle = this.getAxesLayout().getBackDrop().getLineStyle();
        int y1 = 0;
        int x1 = 0;
        int y2 = 0;
        int x2 = 0;
        if (axis.m_bVertical) {
            x1 = x2 = axis.m_bTickSwitched ? this.bounds.right() - context.getLineOffsetX(lineStyle) : this.bounds.x;
            y1 = this.bounds.y;
            y2 = this.bounds.bottom() - context.getLineOffsetY(lineStyle);
        } else {
            y1 = y2 = axis.m_bTickSwitched ? this.bounds.y : this.bounds.bottom() - context.getLineOffsetY(lineStyle);
            x1 = this.bounds.x;
            x2 = this.bounds.right() - context.getLineOffsetX(lineStyle);
        }
        axis.m_segment.set(x1, y1, x2, y2);
    }

    /**
     * With a rectangle, bounds is first reset from this group and shrunk by it; with null the
     * current bounds is kept and only the segments are recomputed.
     */
    private void updateSegments(DrawContext context, ObjectBounds rectangle) {
        if (rectangle != null) {
            this.bounds.setBounds(this);
            this.bounds.inset(rectangle);
        }
        this.setSegment(context, this.primaryAxis);
        this.setSegment(context, this.secondaryAxis);
        if (this.hasTertiaryAxis()) {
            this.setSegment(context, this.tertiaryAxis);
        }
    }

    /**
     * Enabling keeps an existing tertiary layout and its renderer and only creates missing ones,
     * always as a value-scale layout; disabling drops both.
     */
    void setTertiaryEnabled(boolean enabled) {
        if (enabled) {
            if (!this.hasTertiaryAxis()) {
                this.tertiaryAxis = this.add2PlotPaintRect(true);
                this.tertiaryLabels = this.bottom(this.tertiaryAxis);
            }
        } else {
            this.tertiaryAxis = null;
            this.tertiaryLabels = null;
        }
    }

    boolean hasTertiaryAxis() {
        return this.tertiaryAxis != null;
    }

    private AxisLayout add2PlotPaintRect(boolean valueScale) {
        if (valueScale) {
            return new ValueAxisLayout(this);
        }
        return new AxisPointMapper(this);
    }

    private StockLinesRenderer bottom(AxisLayout axis) {
        return new StockLinesRenderer(axis);
    }

    /**
     * True exactly when one of reverse order and crossing at the maximum is set. Both set cancel
     * out, as does neither.
     */
    private boolean checkType(AxisLayout axis) {
        boolean reverseOrder = axis.m_scale.isReverseOrder();
        boolean crossMax = axis.m_scale.isCrossMax();
        return (reverseOrder || crossMax) && reverseOrder != crossMax;
    }
}
