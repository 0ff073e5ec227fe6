/*
 * Sizes and draws chart data markers. The static size methods fill a Bounds centered on a point,
 * using a style and size; draw renders a style into a Bounds with a pen color and a fill color.
 * Each has an overload taking a MarkerFormat2: when its auto flag is set, style, colors and size
 * come from CopyUtil, by index where one is needed. A color of -1 means no pen or no fill. One
 * Polygon field is reused for every diamond and triangle shape.
 */
package chart;

import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Polygon;

public class MarkerPainter {
    /**
     * npoints is set on every use, so points left over from a larger shape are ignored.
     */
    private Polygon hexagonPoly;

    public MarkerPainter() {
        this.hexagonPoly = new Polygon();
    }

    public void draw(final DrawContext sys, final MarkerFormat2 fill, final Bounds markerRect, final int index) {
        // When auto is set, the stored style and colors are ignored and CopyUtil supplies them for
        // this index.
        draw(sys, markerRect, fill.m_bAuto ? CopyUtil.getMarkerAutoStyle(index) : fill.m_sStyle, fill.m_bAuto ? CopyUtil.getMarkerAutoForeground(index) : fill.m_iForeground, fill.m_bAuto ? CopyUtil.getMarkerAutoBackground(index) : fill.m_iBackground);
    }

    public void draw(final DrawContext graphics, final Bounds markerRect, final short style, final int iForground, final int iBackground) {
        // Style 0 and any unlisted style draw nothing.
        if (style != 0) {
            switch (style) {
                default: {
                    break;
                }
                case 1: {
                    this.applyFillAndPen(graphics, iForground, iBackground);
                    graphics.rectangle(markerRect);
                    break;
                }
                case 8: {
                    this.applyFillAndPen(graphics, iForground, iBackground);
                    graphics.oval(markerRect.x, markerRect.y, markerRect.width, markerRect.height);
                    break;
                }
                case 2: {
                    this.applyFillAndPen(graphics, iForground, iBackground);
                    // Diamond: the points run top-center, left-middle, bottom-center,
                    // right-middle.
                    this.hexagonPoly.npoints = 4;
                    this.hexagonPoly.xpoints[0] = this.hexagonPoly.xpoints[2] = markerRect.midX();
                    this.hexagonPoly.xpoints[1] = markerRect.x;
                    this.hexagonPoly.xpoints[3] = markerRect.right();
                    this.hexagonPoly.ypoints[0] = markerRect.y;
                    this.hexagonPoly.ypoints[1] = this.hexagonPoly.ypoints[3] = markerRect.midY();
                    this.hexagonPoly.ypoints[2] = markerRect.bottom();
                    graphics.polygon(this.hexagonPoly);
                    break;
                }
                case 3:
                case 10: {
                    this.applyFillAndPen(graphics, iForground, iBackground);
                    this.hexagonPoly.npoints = 3;
                    this.hexagonPoly.xpoints[0] = markerRect.midX();
                    this.hexagonPoly.xpoints[1] = markerRect.x;
                    this.hexagonPoly.xpoints[2] = markerRect.right();
                    // Style 3 puts the apex at the top and the base at the bottom; style 10 flips
                    // it, with the apex at bottom() and the base at the top.
                    this.hexagonPoly.ypoints[0] = ((style == 3) ? markerRect.y : markerRect.bottom());
                    this.hexagonPoly.ypoints[1] = this.hexagonPoly.ypoints[2] = (style == 3) ? (markerRect.y + markerRect.height) : markerRect.y;
                    graphics.polygon(this.hexagonPoly);
                    break;
                }
                case 4:
                case 5:
                case 9: {
                    this.applyFillAndPen(graphics, iForground, iBackground);
                    // The fill is painted first with no border, then the pen is restored for the
                    // lines. Style 4 draws both diagonals, style 9 a vertical and a horizontal
                    // line, and style 5 both diagonals plus the vertical line. Lines start one
                    // drawing unit in from the top-left and end two units in from the
                    // bottom-right, converted to device units.
                    graphics.setNullPen();
                    graphics.rectangle(markerRect);
                    this.applyFillAndPen(graphics, iForground, iBackground);
                    final int thmPen = graphics.draw2DeviceX(1);
                    final int gap = graphics.draw2DeviceY(2);
                    if (style != 9) {
                        graphics.drawLine(markerRect.x + thmPen, markerRect.y + thmPen, markerRect.right() - gap, markerRect.bottom() - gap);
                        graphics.drawLine(markerRect.x + thmPen, markerRect.bottom() - gap, markerRect.right() - gap, markerRect.y + thmPen);
                    }
                    if (style != 4) {
                        graphics.drawLine(markerRect.midX(), markerRect.y + thmPen, markerRect.midX(), markerRect.bottom() - gap);
                        if (style != 5) {
                            graphics.drawLine(markerRect.x + thmPen, markerRect.midY(), markerRect.right() - gap, markerRect.midY());
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 6:
                case 7:
                case 11: {
                    // These styles use fill only, with no pen. Style 6 fills from midX to the
                    // right edge, style 11 fills a block of the same width from the left edge, and
                    // style 7 fills the whole rectangle; size gives all three a thin height.
                    this.applyFillAndPen(graphics, -1, iBackground);
                    if (style == 6) {
                        graphics.rectangle(markerRect.midX(), markerRect.y, markerRect.right() - markerRect.midX(), markerRect.height);
                        break;
                    }
                    if (style == 11) {
                        graphics.rectangle(markerRect.x, markerRect.y, markerRect.right() - markerRect.midX(), markerRect.height);
                        break;
                    }
                    graphics.rectangle(markerRect);
                    break;
                }
            }
        }
    }

    public static void size(final DrawContext graphics, final MarkerFormat2 marker, final Bounds markerRect, final int index, final int markerLeft, final int markerTop, final int tr) {
        size(graphics, markerRect, marker.m_bAuto ? CopyUtil.getMarkerAutoStyle(index) : marker.m_sStyle, marker.m_bAuto ? CopyUtil.getMarkerAutoSize() : marker.m_iSize, markerLeft, markerTop, tr);
    }

    public static void size(final DrawContext graphics, final Bounds markerRect, final short nType, final int nSize, final int left, final int top, final int tr) {
        if (nType == 0) {
            sizeEmpty(markerRect, left, top);
        } else {
            // The width in drawing units comes from the twips size and is capped by tr, converted
            // from device units, unless tr is -1.
            int nWinWidth = graphics.twips2DrawX(nSize);
            if (tr != -1) {
                nWinWidth = Math.min(graphics.device2DrawX(tr), nWinWidth);
            }
            switch (nType) {
                case 2:
                case 3:
                case 10: {
                    // Triangle and diamond widths are forced even and all other widths odd: a
                    // width of 7 becomes 6 for a triangle and stays 7 for a square, and a width of
                    // 8 stays 8 or becomes 9.
                    nWinWidth &= 0xFFFFFFFE;
                    break;
                }
                default: {
                    nWinWidth |= 0x1;
                    break;
                }
            }
            final int nDeviceWidth = graphics.draw2DeviceX(nWinWidth);
            int nDeviceHeight;
            switch (nType) {
                case 6:
                case 7:
                case 11: {
                    // Height is a tenth of the width, made odd, but at least 3 units, converted
                    // with the X scale. Width 41: 41*10/100=4, 4|1=5. Width 11: 1|1=1, raised to
                    // 3.
                    nDeviceHeight = graphics.draw2DeviceX(Math.max(nWinWidth * 10 / 100 | 0x1, 3));
                    break;
                }
                default: {
                    // Every other style gets a square marker.
                    nDeviceHeight = nDeviceWidth;
                    break;
                }
            }
            // Placed so that the marker's center falls on (left, top).
            markerRect.setBounds(graphics.getLeftFromCenter(left, nDeviceWidth, false), graphics.getTopFromCenter(top, nDeviceHeight, false), nDeviceWidth, nDeviceHeight);
        }
    }

    /**
     * Zero-size bounds at the point, used for style 0, which draw also skips.
     */
    public static void sizeEmpty(final Bounds markerRect, final int left, final int top) {
        markerRect.setBounds(left, top, 0, 0);
    }

    /**
     * -1 clears the fill or the pen; any other value is passed on as the fill color or the pen
     * color.
     */
    private void applyFillAndPen(final DrawContext graphics, final int iForground, final int iBackground) {
        if (iBackground == -1) {
            graphics.setNullFill();
        } else {
            graphics.setFill(iBackground);
        }
        if (iForground == -1) {
            graphics.setNullPen();
        } else {
            graphics.setPen(15, iForground);
        }
    }
}
