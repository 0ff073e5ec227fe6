/*
 * Positions a data label around a rectangle, such as a bar, in a plot that may be vertical or
 * horizontal and normal or reversed. layoutAtBounds sizes the label and computes its default spot.
 * It then either applies an auto location and calls view2Model, or calls model2View, and finally
 * lays the leader line toward the rectangle. Stored offsets are in thousandths of the plot
 * rectangle's width and height. In horizontal layouts they are swapped between axes and their
 * signs are adjusted.
 */
package chart;

import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Point2;

public class RectangularLabel extends PointDataLabel {

    public RectangularLabel(ChartContext2 chart, DataPointSelection selection) {
        super(chart, selection);
    }

    public void model2ViewXYOffset(AutoBounds bounds) {
        Point2 pos = bounds.getOffset();
        int xOffset = pos.x;
        int yOffset = pos.y;
        if (xOffset != 0 || yOffset != 0) {
            Bounds rect = this.getSeriesInfo().getPlotRect();
            int width = rect.width;
            int height = rect.height;
            int xOffset2 = 0;
            int yOffset2 = 0;
            // Offsets are stored in thousandths of the plot size, rounded half away from zero.
            if (this.isVerticalLayout()) {
                // Example: width 400 and xOffset 25 give (10000+500)/1000=10, and -25 gives
                // (-10000-500)/1000=-10 because Java division truncates toward zero.
                xOffset2 = (xOffset * width + (xOffset >= 0 ? 500 : -500)) / 1000;
                yOffset2 = (yOffset * height + (yOffset >= 0 ? 500 : -500)) / 1000;
                if (this.isReverseLayout()) {
                    yOffset2 = -yOffset2;
                }
            } else {
                // In horizontal layout the stored y moves the label along x, negated unless
                // reversed, and the stored x moves it along y, negated.
                xOffset2 = (yOffset * width + (yOffset >= 0 ? 500 : -500)) / 1000;
                if (!this.isReverseLayout()) {
                    xOffset2 = -xOffset2;
                }
                yOffset2 = -((xOffset * height + (xOffset >= 0 ? 500 : -500)) / 1000);
            }

            this.x += xOffset2;
            this.y += yOffset2;
        }
    }

    /**
     * Auto-located labels store (0,0). Otherwise the pixel shift from the default is turned into
     * thousandths as (d*1000 ± size/2)/size, rounding half away from zero. Example: width 400 and
     * a shift of 10 px give (10000+200)/400=25.
     */
    public void view2ModelXYOffset(AutoBounds bounds) {
        int xOffset = 0;
        int yOffset = 0;
        if (!bounds.isAutoLocation()) {
            int xOffset2 = this.x - this.m_iDefaultX;
            int yOffset2 = this.y - this.m_iDefaultY;
            if (xOffset2 != 0 || yOffset2 != 0) {
                Bounds cRect = this.getSeriesInfo().getPlotRect();
                int width = cRect.width;
                int height = cRect.height;
                if (this.isVerticalLayout()) {
                    xOffset = (xOffset2 * 1000 + (xOffset2 >= 0 ? width : -width) / 2) / width;
                    yOffset = (yOffset2 * 1000 + (yOffset2 >= 0 ? height : -height) / 2) / height;
                    if (this.isReverseLayout()) {
                        yOffset = -yOffset;
                    }
                } else {
                    // Mirrors the axis swap and negations in model2ViewXYOffset so that a stored
                    // pair round-trips.
                    yOffset = (xOffset2 * 1000 + (xOffset2 >= 0 ? width : -width) / 2) / width;
                    if (!this.isReverseLayout()) {
                        yOffset = -yOffset;
                    }

                    xOffset = -((yOffset2 * 1000 + (yOffset2 >= 0 ? height : -height) / 2) / height);
                }
            }
        }

        bounds.setOffset(xOffset, yOffset);
    }

    void layoutAtBounds(DrawContext paint, Bounds cRect, boolean bVertical) {
        if (this.isVisible()) {
            boolean bReverse = this.isReverseLayout();
            int iXgap = this.m_painter.m_iX18;
            int iTGap = this.m_painter.m_iY18;
            this.computeSize(paint);
            // The centred position, used for the centred case and as the cross-axis coordinate in
            // the others.
            int x = cRect.midX() - this.halfWidth();
            int y = cRect.midY() - this.halfHeight();
            int xBest = x;
            int yBest = y;
            // The best spot sits just outside the rectangle: above it, or below it when reversed,
            // for vertical plots; right of it, or left of it when reversed, for horizontal ones.
            // It is separated by the painter gap, with one extra pixel on the bottom or right
            // side.
            if (bVertical) {
                xBest = x;
                if (bReverse) {
                    yBest = cRect.bottom() + iTGap + 1;
                } else {
                    yBest = cRect.y - this.height - iTGap;
                }
            } else {
                if (bReverse) {
                    xBest = cRect.x - this.width - iXgap;
                } else {
                    xBest = cRect.right() + iXgap + 1;
                }

                yBest = y;
            }

            // Default position code 1 starts at the outside spot and anything else starts centred;
            // this becomes the default from which offsets are measured.
            this.x = this.getDefaultPosition() == 1 ? xBest : x;
            this.y = this.getDefaultPosition() == 1 ? yBest : y;
            this.m_iDefaultX = this.x;
            this.m_iDefaultY = this.y;
            // Position code 1 is the outside spot, 2 is just inside the same edge, 3 is centred
            // and 4 is just inside the opposite edge; any other code keeps the default.
            if (this.isAutoLocation()) {
                switch(this.getCurrentPosition()) {
                case 1:
                    this.x = xBest;
                    this.y = yBest;
                    break;
                case 2:
                    if (bVertical) {
                        this.x = x;
                        this.y = bReverse ? cRect.bottom() - this.height - iTGap : cRect.y + iTGap + 1;
                    } else {
                        this.x = bReverse ? cRect.x + iXgap + 1 : cRect.right() - this.width - iXgap;
                        this.y = y;
                    }
                    break;
                case 3:
                    this.x = x;
                    this.y = y;
                    break;
                case 4:
                    if (bVertical) {
                        this.x = x;
                        this.y = bReverse ? cRect.y + iTGap + 1 : cRect.bottom() - this.height - iTGap;
                    } else {
                        this.x = bReverse ? cRect.right() - this.width - iXgap : cRect.x + iXgap + 1;
                        this.y = y;
                    }
                }

                this.view2Model();
            } else {
                this.model2View();
            }

            if (bVertical) {
                // The leader line aims at the middle of the edge facing the outside spot, 3 pixels
                // beyond it.
                this.layoutLine(cRect.midX(), bReverse ? cRect.bottom() + 3 : cRect.y - 3);
            } else {
                this.layoutLine(bReverse ? cRect.x - 3 : cRect.right() + 3, cRect.midY());
            }

        }
    }

    private boolean isReverseLayout() {
        // m_dataPointInfo must be a ReverseLayoutBase, or this cast throws ClassCastException.
        return ((ReverseLayoutBase)this.m_dataPointInfo).m_bReverseLayout;
    }

    private boolean isVerticalLayout() {
        return this.m_painter.getLayout().m_bVertical;
    }
}
