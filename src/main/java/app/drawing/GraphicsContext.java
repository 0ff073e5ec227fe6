/*
 * Adapts a Java2D Graphics2D for printing. Drawing coordinates are device pixels at the given
 * resolution, and the graphics is scaled so they land on the page's point units. Each fill, frame,
 * line and polyline call first loads the graphics colour, and the stroke where one is drawn, from
 * the inherited brush or pen. It draws nothing when the brush is hollow or the pen is null. setFnt
 * must run before any text measuring or drawing, since it alone sets the font and its metrics.
 * saveClipArea and restoreClipArea share one stack and must be called in pairs.
 */
package app.drawing;

import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Font;
import app.paint.LineFormat;
import app.paint.Marker;
import app.paint.ObjectBounds;
import app.paint.Polygon;
import app.paint.Sized;
import app.paint.SolidBrush;
import app.paint.Transform;
import view.AbstractComponent;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * A draw context over a printed page's Graphics2D, in device pixels of the given resolution. The
 * page's own units are points, so the graphics is scaled to the resolution. Colours are palette
 * indexes or true colours.
 */
public class GraphicsContext extends ShapeRenderer2
{
    private final Graphics2D m_g;
    private final ArrayList<Shape> m_clips = new ArrayList<Shape>();
    private java.awt.Font m_font;
    private FontMetrics m_metrics;
    private float m_opacity = 1;

    public GraphicsContext(Graphics2D g, AbstractComponent adapter, int resolution)
    {
        m_g = g;
        // At resolution 300, a 300-pixel span scales to 72 points, one inch on the page.
        g.scale(72.0 / resolution, 72.0 / resolution);
        // Fractional metrics keep text widths from being rounded to whole units under the scale.
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        init(null, null, adapter, false, adapter.getGroup());
        // The pixel resolution set here matches the scale applied to the graphics above.
        setPixelRes(resolution, resolution);
        // printing, and text may be rotated
        flags |= 3;
    }

    private Color color(int c)
    {
        // A palette index resolves to RGB; Color(int) makes it fully opaque.
        return new Color(getPalette().getRGB(c));
    }

    private boolean fill()
    {
        if (brush.isHollow())
            return false;
        // A SolidBrush holds a palette index. Any other brush must be a FillFormat, whose colour
        // is taken as ARGB with its alpha kept; a brush of another type throws ClassCastException.
        m_g.setColor(brush instanceof SolidBrush ? color(((SolidBrush)brush).getFillColor()) : new Color(((FillFormat)brush).getFillColor(), true));
        return true;
    }

    private boolean stroke()
    {
        if (pen.isNull())
            return false;
        // A LineFormat's twip weight converts to device pixels, while other pens get width 1. The
        // max below keeps a weight that rounds to 0 visible as one pixel.
        int width = pen instanceof LineFormat ? twips2DeviceX(((LineFormat)pen).getWeight()) : 1;
        m_g.setStroke(new BasicStroke(Math.max(1, width)));
        m_g.setColor(color(pen.getColor()));
        return true;
    }

    public void translate(int x, int y)
    {
        m_g.translate(x, y);
    }

    public void setXORMode()
    {
        // XOR against white means drawing the same shape twice restores what was under it.
        m_g.setXORMode(Color.white);
    }

    public void setPaintMode()
    {
        m_g.setPaintMode();
    }

    public void fillRect(int x, int y, int width, int height)
    {
        if (fill())
            m_g.fillRect(x, y, width, height);
    }

    public void fillRect(int x, int y, int width, int height, int cornerDiameterX, int cornerDiameterY)
    {
        if (fill())
            m_g.fillRoundRect(x, y, width, height, cornerDiameterX, cornerDiameterY);
    }

    public void frameRect(int x, int y, int width, int height)
    {
        if (stroke())
            m_g.drawRect(x, y, width, height);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        if (fill())
            m_g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public void frameArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        if (stroke())
            m_g.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    public void fillOval(int x, int y, int width, int height)
    {
        if (fill())
            m_g.fillOval(x, y, width, height);
    }

    public void frameOval(int x, int y, int width, int height)
    {
        if (stroke())
            m_g.drawOval(x, y, width, height);
    }

    public void setClipRect(int x, int y, int width, int height)
    {
        m_g.setClip(x, y, width, height);
    }

    public Bounds getClipBounds()
    {
        Rectangle r = m_g.getClipBounds();
        // With no clip set, the result is a 200000-pixel square from -100000 to 100000 on each
        // axis, standing in for "unbounded".
        return r == null ? new Bounds(-100000, -100000, 200000, 200000) : new Bounds(r.x, r.y, r.width, r.height);
    }

    public void saveClipArea()
    {
        // The saved clip may be null, in which case restoring it clears the clip.
        m_clips.add(m_g.getClip());
    }

    public void restoreClipArea()
    {
        // Pops the latest save; calling this with nothing saved throws IndexOutOfBoundsException.
        m_g.setClip(m_clips.remove(m_clips.size() - 1));
    }

    public void clip(int[] xPoints, int[] yPoints, int nPoints)
    {
        // Replaces the current clip rather than intersecting with it.
        m_g.setClip(new java.awt.Polygon(xPoints, yPoints, nPoints));
    }

    private static java.awt.Polygon polygon(int[] xPoints, int[] yPoints, int offset, int nPoints)
    {
        java.awt.Polygon p = new java.awt.Polygon();
        // Takes the points at indexes offset through offset + nPoints - 1.
        for (int i = offset; i < offset + nPoints; i++)
            p.addPoint(xPoints[i], yPoints[i]);
        return p;
    }

    public void fillPolygon(int[] xPoints, int[] yPoints, int offset, int nPoints)
    {
        if (fill())
            m_g.fillPolygon(polygon(xPoints, yPoints, offset, nPoints));
    }

    public void fillPolygon(Polygon poly)
    {
        if (fill())
            m_g.fillPolygon(poly.xpoints, poly.ypoints, poly.npoints);
    }

    public void framePolygon(Polygon poly)
    {
        if (stroke())
            m_g.drawPolygon(poly.xpoints, poly.ypoints, poly.npoints);
    }

    public void line(int x1, int y1, int x2, int y2)
    {
        if (stroke())
            m_g.drawLine(x1, y1, x2, y2);
    }

    public void polyLine(int[] xPoints, int[] yPoints, int n)
    {
        if (stroke())
            m_g.drawPolyline(xPoints, yPoints, n);
    }

    public void setFnt(Font font, int percent, int res)
    {
        int style = (font.m_bBold ? java.awt.Font.BOLD : 0) | (font.m_bItalic ? java.awt.Font.ITALIC : 0);
        // The font is built at size 1, then derived to the pixel height as a float, so the size is
        // not truncated to an int.
        m_font = new java.awt.Font(font.m_name, style, 1).deriveFont((float)fontPixelHeight(font, percent, res));
        m_metrics = m_g.getFontMetrics(m_font);
    }

    public int getAverageCharWidth()
    {
        // The width of 'x' serves as the average character width.
        return m_metrics.charWidth('x');
    }

    public int getTextWidth(String s)
    {
        return m_metrics.stringWidth(s);
    }

    public int getTextWidth(char[] chars, int offset, int nrChars)
    {
        return m_metrics.charsWidth(chars, offset, nrChars);
    }

    public int getTextWidthWithRotation(char[] chars, int offset, int nrChars, int rotationDegrees)
    {
        double r = Math.toRadians(rotationDegrees);
        // Returns the width of the rotated text's bounding box, |w·cos| + |h·sin|. At 90°, text
        // 100 wide and 20 high gives 20.
        return round(Math.abs(getTextWidth(chars, offset, nrChars) * Math.cos(r)) + Math.abs(getTextHeight() * Math.sin(r)));
    }

    public int getTextWidth(char ch)
    {
        return m_metrics.charWidth(ch);
    }

    public int getTextHeight()
    {
        return m_metrics.getHeight();
    }

    public int getTextAscent()
    {
        return m_metrics.getAscent();
    }

    public int getTextDescent()
    {
        return m_metrics.getDescent();
    }

    public int getLeading()
    {
        return m_metrics.getLeading();
    }

    public void drawText(char[] chars, int offset, int nrChars, int x, int y)
    {
        // Font and colour are set on every call because fills and strokes change the shared
        // graphics colour in between.
        m_g.setFont(m_font);
        m_g.setColor(color(textColor));
        m_g.drawChars(chars, offset, nrChars, x, y);
    }

    public void drawText(char[] chars, int offset, int nrChars, int x, int y, double rotation)
    {
        // Rotates about the text origin, then restores the saved transform so later drawing is not
        // rotated.
        AffineTransform t = m_g.getTransform();
        m_g.rotate(rotation, x, y);
        drawText(chars, offset, nrChars, x, y);
        m_g.setTransform(t);
    }

    public void copyArea(int x, int y, int width, int height, int deltaX, int deltaY)
    {
        m_g.copyArea(x, y, width, height, deltaX, deltaY);
    }

    public Object getGraphics()
    {
        return m_g;
    }

    public DrawContext createBufferedImageDC()
    {
        // Returns null, so there is no offscreen image context to draw into.
        return null;
    }

    // translate moves the graphics itself, so no transform object is kept
    public Transform getTransform()
    {
        return null;
    }

    public Transform setTransform(Transform xform)
    {
        return null;
    }

    public float getOpacity()
    {
        return m_opacity;
    }

    public float setOpacity(float fOpacity)
    {
        float old = m_opacity;
        // The new opacity must lie between 0 and 1, or AlphaComposite throws
        // IllegalArgumentException; the previous value is returned so callers can restore it.
        m_g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, m_opacity = fOpacity));
        return old;
    }

    public short getAntialiasing()
    {
        // Reads 1 only when the hint is explicitly on; an unset or default hint reads 0.
        return (short)(m_g.getRenderingHint(RenderingHints.KEY_ANTIALIASING) == RenderingHints.VALUE_ANTIALIAS_ON ? 1 : 0);
    }

    public short setAntialiasing(short aa)
    {
        short old = getAntialiasing();
        // Any value other than 1 turns antialiasing off.
        m_g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa == 1 ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        return old;
    }

    // Pictures, icons and shape outlines belong to the drawing renderer, which is not part of this
    // library (see the README): a page draws none of them.
    public void drawImage(Marker ds, ObjectBounds r)
    {
    }

    public void drawIcon(Sized ds, int x, int y)
    {
    }

    public void drawImage(ImageAdapter image, ObjectBounds bounds)
    {
    }

    public void drawShape(ShapeOptionsTemplate shape, ObjectBounds bounds)
    {
    }

    public void fillShape(ShapeOptionsTemplate shape, ObjectBounds bounds)
    {
    }
}
