/*
 * Provides an abstract drawing surface that converts twips to device pixels and composes
 * higher-level drawing from primitives that subclasses implement. The conversion uses a device
 * resolution and a zoom percentage. It keeps the current pen, fill brush, font, text color and pen
 * position, and builds fill-then-outline shapes, bevelled rectangles, XOR inversions and clipped,
 * underlined or struck-out text from those primitives. Call init after construction and before
 * drawing, because pen, brush, font and group are only created there. setScale and setPixelRes
 * each recompute the logical resolution behind every conversion, while setPen and setFill rewrite
 * a single owned pen and brush instance. Layout-driven text goes through one lazily created
 * TextLayout that is handed this context to draw with.
 */
package app.paint;

import app.binary.CharBuffer;
import app.binary.CharMetrics;
import app.binary.FormattedNumberBuffer;
import app.binary.LockGroup;
import util.MathUtil;
import view.AbstractComponent;

public abstract class DrawContext
{
 // A rotation of 91 is passed through unchanged; any other value is clamped to [-90, 90]
 public static long getRotationValue(int rotation)
    {
     if (rotation == 91)
      {
       rotation = 91;
      }  
     else
      {
       if (rotation < -90)
        rotation = -90;
       else if (rotation > 90)
        rotation = 90;
      }
     
     // Adding 91 shifts the clamped range -90..90 to 1..181 and the passthrough value 91 to 182,
     // so the encoded field is never zero and fits in eight bits; -90 gives 1 and 45 gives 136.
     rotation += 91;
     
     // The field starts at bit 32, so 45 becomes 136 << 32 and occupies bits 32 to 39, below the
     // indent field that getIndentValue places at bit 40.
     return ((long)rotation) << 32;
    }

 public static long getIndentValue(int indent)
    {
     // Starting at bit 40 keeps the indent clear of the eight-bit rotation field, so both values
     // can be ORed into one long; an indent of 3 gives 3 << 40.
     return ((long)indent) << 40;
    }

 protected boolean bottom;
 /**
  * Zoom percentage; updateLogicalResolution multiplies the actual resolutions by scalePercent/100
  * to produce logResX and logResY.
  */
 private int scalePercent;
 /**
  * Actual resolutions as last given to setPixelRes; -1 until a real value arrives.
  */
 private double actualResX;
 private double actualResY;
 /**
  * Logical resolutions used by every twips conversion as pixels per 1440 twips; only
  * updateLogicalResolution writes them.
  */
 private double logResX;
 private double logResY;
 private int viewportOrgX;
 private int viewportOrgY;
 protected AbstractComponent adapter;
 /**
  * Bit 1 is read by isPrinting and bit 2 by canRotateText; init clears all bits and may then set
  * bit 4.
  */
 protected int flags;
 private int originX;
 private int originY;
 private int clipOrgX;
 private int clipOrgY;
 /**
  * Scratch slot used by fillWithColor to hold the fill while it is temporarily replaced.
  */
 private SolidBrush savedBrush;
 private int clipFlags;
 /**
  * After init, pen always refers to linePen and brush to fillBrush, because every setPen and
  * setFill variant ends by reassigning them.
  */
 protected ColorValue pen;
 protected Brush brush;
 protected Font font;
 protected int textColor;
 /**
  * fontScale, fontResolution and lastScale record the arguments of the last setFnt call; -1 means
  * no font is selected and forces the next setFont to call setFnt.
  */
 private int fontScale;
 private int fontResolution;
 private int lastScale;
 private int[] digitSubstitution;
 private ImageMapElement imageMap;
 private boolean flagged;
 /**
  * Current pen position used by lineTo; drawLine moves it and clipEx shifts it.
  */
 private int penX;
 private int penY;
 private LineFormat linePen;
 private SolidBrush fillBrush;
 private LockGroup group;
 private int[] scratchInts;
 /**
  * Reused by invert(Region) for each clip rectangle, so no object is allocated per rectangle.
  */
 private ObjectBounds intersectBounds;
 /**
  * Reused by the drawText overloads that take Bounds, to pass an ObjectBounds on and read the
  * resulting size back.
  */
 private ObjectBounds textBounds;
 /**
  * Created on first use by copy() and then shared by all layout-based text calls.
  */
 private TextLayout textLayout;
 /**
  * Counter only; beginBatch and endBatch must be paired, as there is no check against it going
  * negative.
  */
 protected int batchDepth;
 
 public void translate(int x, int y)
    {
     // The base isDefaultInfo returns false, so the translation is applied unless a subclass
     // overrides it.
     if (!isDefaultInfo())
      {
       final Transform xform = getTransform();
       assert xform != null;
       xform.translate(x, y);
       // The changed transform is passed back through setTransform so that the subclass applies
       // it.
       setTransform(xform);
      }  
    }

 void beginBatch()
 {
   this.batchDepth++;
 }

 void endBatch()
 {
   this.batchDepth--;
 }

 /**
  * The constructor leaves pen, brush, font, adapter and group unset; helpers such as rectangle
  * dereference brush and pen, so init must run first.
  */
 public DrawContext()
    {
     flags = 0;
     batchDepth = 0;
     scalePercent = 100;
     // -1 marks both resolutions as unknown until setPixelRes supplies real values.
     actualResX = logResX = actualResY = logResY = -1d;
     savedBrush = new SolidBrush();
     clipFlags = 0;
     digitSubstitution = null;
     scratchInts = null;
     intersectBounds = new ObjectBounds();
     textBounds = new ObjectBounds();
     fontResolution = fontScale = -1;
     lastScale = -1;
     imageMap = null;
     flagged = false;
    }

 /**
  * Can be called again to reset the context; it replaces the pen, brush and font objects and
  * clears origins, pen position and font sentinels.
  */
 public void init(Object owner, Object peer, AbstractComponent adapter, boolean bottom, LockGroup group)
 {
   this.bottom = bottom;
   this.adapter = adapter;
   this.flags = 0;
   // pen and linePen refer to one object, as do brush and fillBrush below, so later setPen and
   // setFill calls mutate that shared instance.
   this.pen = this.linePen = new LineFormat();
   this.brush = this.fillBrush = new SolidBrush();
   this.font = new Font(group);
   // setScale and setPixelRes each recompute the logical resolution; with -1 resolution at 100%
   // logRes is -1, so conversions return negative values until a subclass supplies the device
   // resolution.
   setScale(100);
   setPixelRes(-1.0D, -1.0D);
   this.penY = 0;
   this.penX = 0;
   this.viewportOrgY = 0;
   this.viewportOrgX = 0;
   this.clipOrgY = 0;
   this.originX = 0;
   this.originY = 0;
   this.clipOrgX = 0;
   this.fontResolution = -1;
   this.fontScale = -1;
   this.imageMap = null;
   this.group = group;
   this.textLayout = null;
   assert this.group != null;

   // Flag 4 is set for UI language 50 (low 11 bits of the locale) when digit substitution is active
   switch (group.getUILocale() & 0x7ff) {
     case 50:
       if (group.getDigitSubstitution() != 0) {
         this.flags |= 4;
       }
       break;
     default:
       break;
   }
 }

 public void dispose()
 {
   // After dispose, any method that tests pen, brush or font throws NullPointerException until
   // init is called again.
   this.linePen = null;
   this.pen = null;
   this.brush = null;
   this.font = null;
 }

 public abstract void setXORMode();
 public abstract void setPaintMode();

 public abstract void fillRect(int x, int y, int width, int height);
 public abstract void fillRect(int x, int y, int width, int height, int cornerDiameterX, int cornerDiameterY);
 public abstract void frameRect(int x, int y, int width, int height);

 public abstract void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle);
 public abstract void frameArc(int x, int y, int width, int height, int startAngle, int arcAngle);

 public abstract void fillOval(int x, int y, int width, int height);
 public abstract void frameOval(int x, int y, int width, int height);

 public abstract void setClipRect(int x, int y, int width, int height);
 public abstract Bounds getClipBounds();
 public abstract void saveClipArea();
 public abstract void restoreClipArea();

 public final void fillPolygon(int[] polygon, int[] lineWidths, int nPoints)
 {
   // Delegates with an offset of 0, so points are read from the start of the arrays.
   fillPolygon(polygon, lineWidths, 0, nPoints);
 }

 public abstract void fillPolygon(int[] polygon, int[] lineWidths, int offset, int nPoints);

 public abstract void fillPolygon(Polygon poly);
 public abstract void framePolygon(Polygon poly);

 public abstract void line(int x1, int y1, int x2, int y2);
 public abstract void polyLine(int[] points, int[] xCoords, int n);

 public abstract int getAverageCharWidth();
 public abstract int getTextWidth(String s);
 public abstract int getTextWidth(char[] chars, int offset, int nrChars);

 public abstract int getTextWidthWithRotation(char[] chars, int offset, int nrChars, int rotationDegrees);

 public abstract int getTextWidth(char ch);
 public abstract int getTextHeight();
 public abstract int getTextAscent();
 public abstract int getLeading();

 public abstract void drawText(char[] chars, int offset, int nrChars, int x, int y);
 public abstract void drawText(char[] chars, int offset, int nrChars, int x, int y, double rotation);

 public abstract int getTextDescent();

 public abstract void copyArea(int x, int y, int width, int height, int deltaX, int deltaY);

 public abstract Object getGraphics();
 public abstract void setFnt(Font font, int percent, int res);
 public abstract DrawContext createBufferedImageDC();
 public abstract Transform getTransform();
 public abstract Transform setTransform(Transform xform);
 public abstract float getOpacity();
 public abstract float setOpacity(float fOpacity);
 public abstract short getAntialiasing();
 public abstract short setAntialiasing(short aa);
 public abstract void drawImage(Marker ds, ObjectBounds r);
 public abstract void drawIcon(Sized ds, int x, int y);

 public AbstractComponent getAdapter()
 {
   return this.adapter;
 }

 public void setScale(int nPercent)
 {
   this.scalePercent = nPercent;
   updateLogicalResolution();
 }

 public int getScale()
 {
   return this.scalePercent;
 }

 public void setPixelRes(double ptPerPixelX, double ptPerPixelY)
 {
   this.actualResX = ptPerPixelX;
   this.actualResY = ptPerPixelY;
   updateLogicalResolution();
 }

 private void updateLogicalResolution()
 {
   // For example, an actual resolution of 96 at scale 150 gives a logical resolution of 144.
   this.logResX = scaleByPercent(this.actualResX, this.scalePercent);
   this.logResY = scaleByPercent(this.actualResY, this.scalePercent);
 }

 public int twips2DeviceX(int x)
 {
   // The int overloads compute in double and round once at the end, so fractional pixels do not
   // accumulate across steps.
   return round(twips2DeviceX((double) x));
 }

 public int twips2DeviceY(int y)
 {
   return round(twips2DeviceY((double) y));
 }

 private static double scaleByPercent(double value, int percent)
 {
   // At exactly 100 the multiplication is skipped, leaving the value bit-for-bit unchanged.
   if (percent != 100) {
     value *= percent / 100.0D;
   }
   return value;
 }

 private static int roundPercent(double value, int percent) {
   value = scaleByPercent(value, percent);
   return round(value);
 }

 private static double twipsToDevice(double value, double fPixelsPerTwips) {
   // Divides by 1440 twips per unit of resolution: 720 twips at logical resolution 96 gives 48.0
   // pixels.
   return value / 1440.0D * fPixelsPerTwips;
 }

 public double twips2DeviceX(double x) {
   return twipsToDevice(x, this.logResX);
 }

 public double twips2DeviceY(double y) {
   return twipsToDevice(y, this.logResY);
 }
 
 public static int round(double x) {
   return MathUtil.roundInt(x);
 }

 public int device2TwipsX(int x)
 {
   return round(device2TwipsX((double) x));
 }

 public int device2TwipsY(int y)
 {
   return round(device2TwipsY((double) y));
 }

 private static double deviceToTwips(double value, double fPixelsPerTwips)
 {
   // Inverse of twipsToDevice: 48 pixels at 96 gives 720 twips; a resolution of 0 makes the
   // division yield infinity.
   return value / fPixelsPerTwips * 1440.0D;
 }

 public double device2TwipsX(double x)
 {
   return deviceToTwips(x, this.logResX);
 }

 public double device2TwipsY(double y)
 {
   return deviceToTwips(y, this.logResY);
 }

 public int getActualPixelsX()
 {
   // Actual values ignore the zoom percentage; the getLogPixels methods include it.
   return round(this.actualResX);
 }

 public int getLogPixelsX()
 {
   return round(this.logResX);
 }

 public double getLogicalResolutionX()
 {
   return this.logResX;
 }

 public int getActualPixelsY()
 {
   return round(this.actualResY);
 }

 public int getLogPixelsY()
 {
   return round(this.logResY);
 }

 public double getLogicalResolutionY()
 {
   return this.logResY;
 }

 public Palette getPalette()
 {
   assert ((this.adapter != null) && (this.adapter.getView() != null) && (this.adapter.getView().getPalette() != null));
   return this.adapter.getView().getPalette();
 }

 public int getPixelsPerPointX() {
   // Divides by 72 points per 1440 twips; a logical resolution of 144 gives 2 pixels per point
   // and, below, 1 pixel per half point.
   return round(this.logResX / 72.0D);
 }

 public int getPixelsPerPointY() {
   return round(this.logResY / 72.0D);
 }

 public int getPixelsPerHalfPointX() {
   return round(this.logResX / 144.0D);
 }

 public int getPixelsPerHalfPointY() {
   return round(this.logResY / 144.0D);
 }

 public void setNullFill()
 {
   // Pattern 0 with both colors 0, routed through the three-argument setFill.
   setFill(0, 0, 0);
 }

 public void setSolidFill()
 {
   // Keeps the current fill and pattern colors and only switches the pattern to 1.
   setFill(1, this.fillBrush.getFillColor(), this.fillBrush.getPatternColor());
 }

 public void setFill(int color)
 {
   setFill(1, color, 0);
 }

 public void setFill(SolidBrush brush) {
   // The argument's state is taken into the owned fillBrush, and brush is pointed back at
   // fillBrush rather than at the argument.
   this.fillBrush.copy(brush);
   this.brush = this.fillBrush;
 }

 public void setFill(int pattern, int fillColor, int patternColor)
 {
   // Pattern 89 is rejected by the assertion; the brush object is reused, not replaced.
   assert (pattern != 89);
   this.fillBrush.set(pattern, fillColor, patternColor, false);
   this.brush = this.fillBrush;
 }

 public void setFill(Brush fill)
 {
   // The argument must be a SolidBrush at runtime, or the cast throws ClassCastException.
   setFill((SolidBrush)fill);
 }

 public void setPen(ColorValue pen)
 {
   // The argument must be a LineFormat at runtime, or the cast throws ClassCastException.
   setPen((LineFormat)pen);
 }

 public void setPen(LineFormat pen) {
   setPen(pen.getStyle(), pen.getWeight(), pen.getColor());
 }

 public void setNullPen() {
   // Style 255 with width 0 and color 0; the shape helpers skip outlines while pen.isNull() holds.
   setPen(255, 0, 0);
 }

 public void setPen(int color)
 {
   setPen(1, 0, color);
 }

 public void setPen(int width, int color)
 {
   setPen(1, width, color);
 }

 public void setPen(int style, int width, int color) {
   // LineFormat.set takes color before width, the reverse of this method's parameters.
   this.linePen.set(style, color, width, false);
   this.pen = this.linePen;
 }

 public void paint3dRect(int x, int y, int width, int height, boolean bFrame)
 {
   // Top and left edges use one fill, the interior pattern 2, and bottom and right the other, with
   // bFrame swapping the two; for (0,0,10,5) it fills (0,0,10,1), (0,1,1,4), (1,1,8,3), (1,4,9,1)
   // and (9,1,1,3). The last fill stays selected afterwards.
   setFill(bFrame ? 67 : 71);

   fillRect(x, y, width, 1);
   fillRect(x, y + 1, 1, height - 1);
   setFill(2);
   fillRect(x + 1, y + 1, width - 2, height - 2);

   setFill(bFrame ? 71 : 67);

   fillRect(x + 1, y + height - 1, width - 1, 1);
   fillRect(x + width - 1, y + 1, 1, height - 2);
 }

 public void paintChildButton(int x, int y, int width, int height, boolean bFrame)
 {
   // Draws a two-pixel bevel; for width 20 and height 10 the outer top is (x,y,19,1), the inner
   // top (x+1,y+1,17,1) and the interior (x+2,y+2,16,6).
   setFill(bFrame ? 72 : 2);
   fillRect(x, y, width - 1, 1);
   fillRect(x, y + 1, 1, height - 2);

   setFill(bFrame ? 2 : 67);
   fillRect(x + 1, y + 1, width - 3, 1);
   fillRect(x + 1, y + 2, 1, height - 4);

   setFill(2);
   fillRect(x + 2, y + 2, width - 4, height - 4);

   setFill(bFrame ? 72 : 4);
   // The outer bottom and right edges span the full width and height and are painted after the
   // interior, so they cover the corner pixels left by the top and left strokes.
   fillRect(x, y + height - 1, width, 1);
   fillRect(x + width - 1, y, 1, height);

   setFill(bFrame ? 2 : 72);
   fillRect(x + 1, y + height - 2, width - 2, 1);
   fillRect(x + width - 2, y + 1, 1, height - 2);
 }

 public void paintThick3dRect(int x, int y, int width, int height, boolean bSunken, int fillPattern)
 {
   // Same two-ring bevel as paintChildButton but with a caller-chosen interior pattern; for width
   // 10 and height 8 the interior is (x+2,y+2,6,4).
   setFill(bSunken ? 67 : 71);

   fillRect(x, y, width, 1);
   fillRect(x, y + 1, 1, height - 1);

   setFill(bSunken ? 73 : 72);
   fillRect(x + 1, y + 1, width - 2, 1);
   fillRect(x + 1, y + 2, 1, height - 3);

   setFill(fillPattern);
   fillRect(x + 2, y + 2, width - 4, height - 4);

   setFill(bSunken ? 71 : 67);

   fillRect(x + 1, y + height - 1, width - 1, 1);
   fillRect(x + width - 1, y + 1, 1, height - 2);

   setFill(bSunken ? 72 : 73);
   fillRect(x + 2, y + height - 2, width - 3, 1);
   fillRect(x + width - 2, y + 2, 1, height - 4);
 }

 protected void clipEx()
 {
   // After init all origins are zero, so setViewportOrg(10,5) translates by (10,5) and subtracts
   // that from clipOrgX, originY and the pen. Repeating the same call gives deltaX = -10 - 0 + 10
   // = 0 and deltaY = -5 - 0 + 5 = 0, so no further translation happens.
   int nDeltaX = this.clipOrgX - this.originX + this.viewportOrgX;
   int nDeltaY = this.originY - this.clipOrgY + this.viewportOrgY;
   translate(nDeltaX, nDeltaY);
   this.clipOrgX -= nDeltaX;
   this.originY -= nDeltaY;
   this.penX -= nDeltaX;
   this.penY -= nDeltaY;
 }

 public void setViewportOrg(int x, int y)
 {
   this.viewportOrgX = x;
   this.viewportOrgY = y;
   // Storing the new viewport origin first matters, because clipEx reads it to compute the
   // translation.
   clipEx();
 }

 public void arc(int x, int y, int width, int height, int xRadial2, int yRadial2)
 {
   // Filling before outlining lets the frame draw over the fill's edge; a hollow brush or null pen
   // skips the matching step.
   if (!this.brush.isHollow()) {
     fillArc(x, y, width, height, xRadial2, yRadial2);
   }
   if (!this.pen.isNull()) {
     frameArc(x, y, width, height, xRadial2, yRadial2);
   }
 }

 public void rectangle(Bounds r)
 {
   rectangle(r.x, r.y, r.width, r.height);
 }

 /**
  * The third and fourth arguments go to fillRect and frameRect unchanged, in their width and
  * height positions.
  */
 public void rectangle(int x1, int y1, int x2, int y2)
 {
   if (!this.brush.isHollow()) {
     fillRect(x1, y1, x2, y2);
   }
   if (!this.pen.isNull()) {
     frameRect(x1, y1, x2, y2);
   }
 }

 public void rectangle(int x1, int y1, int x2, int y2, int cornerDiameterX, int cornerDiameterY)
 {
   if (!this.brush.isHollow()) {
     fillRect(x1, y1, x2, y2, cornerDiameterX, cornerDiameterY);
   }
   if (!this.pen.isNull())
     frameRect(x1, y1, x2, y2);
 }

 public void frameRect(Bounds r) {
   frameRect(r.x, r.y, r.width, r.height);
 }

 public void invert(int x, int y, int width, int height) {
   // Draws the rectangle under XOR, then always switches to paint mode, whatever mode was active
   // before.
   setXORMode();
   rectangle(x, y, width, height);
   setPaintMode();
 }

 public void invert(Polygon polygon) {
   setXORMode();
   polygon(polygon);
   setPaintMode();
 }

 public void oval(int x, int y, int width, int height) {
   if (!this.brush.isHollow()) {
     fillOval(x, y, width, height);
   }
   if (!this.pen.isNull())
     frameOval(x, y, width, height);
 }

 public void patCopy(int x1, int y1, int x2, int y2)
 {
   // Fills only and never outlines, whatever the pen.
   if (!this.brush.isHollow())
     fillRect(x1, y1, x2, y2);
 }

 public void fillWithColor(int x1, int y1, int x2, int y2, int fillColor)
 {
   // The current fill is saved into the single savedBrush slot and restored afterwards, so a
   // nested call would overwrite the saved state.
   this.savedBrush.copy(this.fillBrush);
   setFill(fillColor);
   fillRect(x1, y1, x2, y2);
   setFill(this.savedBrush);
 }

 public void blackness(int x1, int y1, int x2, int y2) {
   // Passes fill value 4 through fillWithColor, so the caller's fill is restored afterwards.
   fillWithColor(x1, y1, x2, y2, 4);
 }

 public void clip(int x1, int y1, int x2, int y2) {
   // Converts corners to a size: clip(10,20,30,50) calls setClipRect(10,20,20,30).
   setClipRect(x1, y1, x2 - x1, y2 - y1);
 }

 public void clip(ObjectBounds r) {
   clip(r.left, r.top, r.right, r.bottom);
 }

 public void clip(Bounds r) {
   setClipRect(r.x, r.y, r.width, r.height);
 }

 public int clipEx(int x1, int y1, int x2, int y2) {
   setClipRect(x1, y1, x2 - x1, y2 - y1);

   Bounds clipBounds = getClipBounds();
   // Returns 3 when the resulting clip has positive width and height and 2 when it is empty.
   if ((clipBounds.width > 0) && (clipBounds.height > 0)) {
     return 3;
   }
   return 2;
 }

 public int clipEx(ObjectBounds r)
 {
   return clipEx(r.left, r.top, r.right, r.bottom);
 }

 public abstract void clip(int[] xPoints, int[] yPoints, int nPoints);

 public void saveClip() {
   saveClipArea();
 }

 public void saveClip(ObjectBounds r) {
   // Converts the corners to a width and height before saving.
   saveClip(r.left, r.top, r.right - r.left, r.bottom - r.top);
 }

 public void saveClip(int x, int y, int width, int height) {
   // The current clip is saved before it is replaced, so restoreClip returns to the state from
   // before this call.
   saveClipArea();
   setClipRect(x, y, width, height);
 }

 public void restoreClip() {
   restoreClipArea();
 }

 public void polygon(int[] polygon, int[] lineWidths, int nPoints) {
   if (!this.brush.isHollow()) {
     fillPolygon(polygon, lineWidths, nPoints);
   }
   if (!this.pen.isNull())
     polyLine(polygon, lineWidths, nPoints);
 }

 public void polygon(Polygon poly) {
   if (!this.brush.isHollow()) {
     fillPolygon(poly);
   }
   if (!this.pen.isNull())
     framePolygon(poly);
 }

 public void moveTo(int x, int y) {
   this.penX = x;
   this.penY = y;
 }

 public void lineTo(int x, int y) {
   // Starts at the stored pen position; drawLine then moves that position to (x, y).
   drawLine(this.penX, this.penY, x, y);
 }

 public void drawLine(int x1, int y1, int x2, int y2)
 {
   if (!this.pen.isNull()) {
     line(x1, y1, x2, y2);
   }
   // The position advances even with a null pen, so a later lineTo still continues from this end
   // point.
   this.penX = x2;
   this.penY = y2;
 }

 public void drawSegment(Segment s) {
   drawLine(s.x1, s.y1, s.x2, s.y2);
 }

 public void invert(Region clip)
 {
   // Uses a span of -100000 to 100000 on each axis, so the clip rectangles are intersected with a
   // very large area.
   invert(clip, -100000, -100000, 200000, 200000);
 }

 public void invert(Region clip, int x, int y, int width, int height)
 {
   int nrClipRects = clip.getNrRects();
   // With no rectangles the mode is left untouched and nothing is drawn.
   if (nrClipRects != 0)
   {
     setXORMode();

     for (int i = 0; i < nrClipRects; i++) {
       // Reset for each rectangle because intersect narrows intersectBounds in place.
       this.intersectBounds.set(x, y, x + width, y + height);
       ObjectBounds r = clip.getRect(i);
       if (this.intersectBounds.intersect(r)) {
         fillRect(this.intersectBounds.left, this.intersectBounds.top, this.intersectBounds.getWidth(), this.intersectBounds.getHeight());
       }
     }
     setPaintMode();
   }
 }

 public int getTextExtentX(String text) {
   return getTextWidth(text);
 }

 public int getTextExtentX(CharBuffer buf) {
   return getTextWidth(buf.m_chars, 0, buf.m_nLength);
 }

 public int getTextExtentX(CharBuffer buf, int offset, int nrChars) {
   return getTextWidth(buf.m_chars, offset, nrChars);
 }

 public int getTextExtentX(char ch) {
   return getTextWidth(ch);
 }

 public boolean isAntialiasingOn()
 {
   // Only an antialiasing value of exactly 1 counts as on.
   return getAntialiasing() == 1;
 }

 public boolean isDefaultInfo()
 {
   return false;
 }

 public boolean isPrinting()
 {
   return (this.flags & 0x1) != 0;
 }

 public void setFont(Font font) {
   // Selects the font at 100% and at the logical vertical resolution.
   setFont(font, 100, getLogPixelsY());
 }

 public void setTextColor(int textColor) {
   this.textColor = textColor;
   // Writing the color into the font as well keeps the palette index that sameFont checks in step
   // with textColor.
   this.font.m_nPalIndex = this.textColor;
 }

 public void getTextExtent(CharBuffer buf, Size se) {
   se.cx = getTextExtentX(buf);
   se.cy = getTextHeight();
 }

 public void getTextExtent(CharBuffer buf, int offset, int nLength, Size se) {
   se.cx = getTextExtentX(buf, offset, nLength);
   se.cy = getTextHeight();
 }

 private boolean contains(CharBuffer chars, int offset, int length, int x, int y, ObjectBounds clipBounds)
 {
   // When clipBounds is non-null and the text box from (x, y) to (x + width, y + text height) is
   // not inside it, the clip is pushed and true is returned; the caller must then call restoreClip
   // once.
   if (clipBounds != null) {
     int nWidth = getTextExtentX(chars, offset, length);
     int nHeight = getTextHeight();

     if (!clipBounds.contains(x, y, x + nWidth, y + nHeight)) {
       saveClip(clipBounds);
       return true;
     }
   }
   return false;
 }

 public void textOut(int x, int y, boolean bOpaque, ObjectBounds clipBounds, CharBuffer chars, int offset, int length, FontRunList component, long textFlags)
 {
    // Only the flag bits that the negative mask leaves clear may be set.
    assert ((textFlags & -805306369L) == 0L);

    if (length > 0)
    {
      // contains runs, and the clip is pushed, only when bOpaque is true, because the && stops
      // evaluation otherwise.
      boolean bClip = ((bOpaque) && (contains(chars, offset, length, x, y, clipBounds)));

      if ((component != null) || (textFlags != 0L))
      {
      	 // Font runs or text flags send the text through the shared TextLayout, which is given
      	 // this context to draw with.
      	 copy().textOut(this, x, y, chars, offset, length, component, textFlags);
      }
      else
      {
      	 // Plain text is drawn with its baseline at y plus the ascent, so y is the top of the
      	 // text.
      	 drawChars(chars, offset, length, x, y + getTextAscent());
      }

      if (bClip) restoreClip();
    }
 }

 public final void textOut(int x, int y, boolean bOpaque, ObjectBounds clipBounds, CharBuffer chars, int offset, int length, FontRunList component)
 {
         textOut(x, y, bOpaque, clipBounds, chars, offset, length, component, 0L);
 }

 public final void textOut(int x, int y, boolean bOpaque, ObjectBounds clipBounds, CharBuffer chars, FontRunList component) {
   textOut(x, y, bOpaque, clipBounds, chars, 0, chars.m_nLength, component);
 }

 public final void textOut(int x, int y, boolean bOpaque, ObjectBounds clipBounds, CharBuffer chars) {
   textOut(x, y, bOpaque, clipBounds, chars, null);
 }

 public final void textOut(CharBuffer txt, ObjectBounds r, ObjectBounds clipBounds, FontRunList component)
 {
   textOut(r.left, r.top, true, clipBounds, txt, component);
 }

 public void textOut(FormattedNumberBuffer fb, ObjectBounds r, ObjectBounds clipBounds)
 {
   // clipBounds is dereferenced without a null check, so it must be non-null here.
   boolean bClip = false;

   if (!clipBounds.contains(r)) {
     bClip = true;
     saveClip(clipBounds);
   }
   int offset = 0;
   int x = r.left;
   // x and y give the baseline position, one ascent below the top of r.
   int y = r.top + getTextAscent();

   // Draws the text in segments that end at each recorded position. With m_nLength 7 and one entry
   // at position 3, characters 0 to 2 are drawn at r.left and characters 3 to 6 further right.
   // Each step advances x by that entry's char width plus its width-before value, not by measuring
   // the drawn segment.
   for (int n = 0; n < fb.m_nSpaceChars; n++) {
     CharMetrics cm = fb.m_spaceChars[n];

     int pos = cm.m_nPos;

     drawChars(fb, offset, pos - offset, x, y);

     offset = pos;

     x += cm.m_nCharWidth + cm.m_nWidthOfStringBefore;
   }

   drawChars(fb, offset, fb.m_nLength - offset, x, y);

   if (bClip) restoreClip();
 }

 public void drawText(CharBuffer text, Bounds r, long nFlags)
 {
         // Only the width and height are written back to r; its x and y stay as passed.
         this.textBounds.set(r);
         drawText(text, this.textBounds, nFlags);
         r.width = this.textBounds.getWidth();
         r.height = this.textBounds.getHeight();
 }

 public void drawText(CharBuffer text, Bounds r, TextStyle textStyle)
 {
         this.textBounds.set(r);
         drawText(text, this.textBounds, textStyle);
         r.width = this.textBounds.getWidth();
         r.height = this.textBounds.getHeight();
 }

 public void drawText(CharBuffer text, Bounds r, TextStyle textStyle, long nFlags)
 {
         this.textBounds.set(r);
         drawText(text, this.textBounds, textStyle, nFlags);
         r.width = this.textBounds.getWidth();
         r.height = this.textBounds.getHeight();
 }

 protected TextLayout copy()
 {
         // The single instance is created on first call and returned on every later call.
         if (this.textLayout == null)
         {
                 this.textLayout = new TextLayout(null, this.group);
         }
         return this.textLayout;
 }

 public void drawText(CharBuffer text, ObjectBounds rCell, TextStyle textStyle) {
   copy().drawText(this, text, rCell, textStyle, 0L);
 }

 public void drawText(CharBuffer text, ObjectBounds rCell, TextStyle textStyle, long nFlags) {
   copy().drawText(this, text, rCell, textStyle, nFlags);
 }

 public void drawText(RichText buf, ObjectBounds rCell, long nFlags) {
   copy().drawText(this, buf, rCell, nFlags);
 }

 public void drawText(CharBuffer text, ObjectBounds rCell, long nFlags) {
   drawText(text, rCell, nFlags, null);
 }

 public void drawText(CharBuffer text, ObjectBounds rCell, long nFlags, FontRunList component) {
   copy().drawText(this, text, rCell, nFlags, component);
 }

 public void drawChars(CharBuffer chars, int offset, int length, int x, int y)
 {
   // With ascent 12 and descent 4, the underline is drawn at baseline y+2 and the strikeout at
   // y-4; a zero length draws nothing.
   if (length != 0) {
     drawText(chars.m_chars, offset, length, x, y);
     if ((this.font.m_bStrikeout) || (this.font.m_bUnderline)) {
       // This replaces the current pen with a one-wide pen in the text color and does not restore
       // the previous pen.
       setPen(1, 1, this.textColor);
       int x2 = x + getTextExtentX(chars, offset, length);
       if (this.font.m_bUnderline)
         drawLine(x, y + getTextDescent() / 2, x2, y + getTextDescent() / 2);
       if (this.font.m_bStrikeout)
         drawLine(x, y - getTextAscent() / 3, x2, y - getTextAscent() / 3);
     }
   }
 }

 public void drawChars(CharBuffer chars, int offset, int length, int x, int y, double rotation)
 {
   // A rotation of 0, or flag bit 2 being clear, falls back to the unrotated drawChars.
   if ((rotation == 0.0D) || (!canRotateText()))
   {
     drawChars(chars, offset, length, x, y);
     return;
   }

   if (length != 0) {
     drawText(chars.m_chars, offset, length, x, y, rotation);
     if ((this.font.m_bStrikeout) || (this.font.m_bUnderline)) {
       // The decoration pen here is 20 wide, against 1 in the unrotated path.
       setPen(1, 20, this.textColor);
       // Math.sin and Math.cos treat rotation as radians.
       double sn = Math.sin(rotation);
       double cs = Math.cos(rotation);

       int textWidth = getTextExtentX(chars, offset, length);

       int x2;
       int y2;
       if (this.font.m_bUnderline) {
         // Adding 0.5 before the int cast rounds half up only for non-negative results; negative
         // values are truncated toward zero.
         x2 = (int)(x + textWidth * cs + 0.5D);
         y2 = (int)(y + textWidth * sn + 0.5D);

         drawLine(x, y, x2, y2);
       }
       if (this.font.m_bStrikeout) {
         // The strikeout start is moved off the baseline, perpendicular to the text direction, by
         // the descent minus half the text height, where the half height uses integer division.
         x2 = (int)(x - sn * getTextDescent() + sn * (getTextHeight() / 2) + 0.5D);
         y2 = (int)(y + cs * getTextDescent() - cs * (getTextHeight() / 2) + 0.5D);

         int x3 = (int)(x2 + textWidth * cs + 0.5D);
         int y3 = (int)(y2 + textWidth * sn + 0.5D);

         drawLine(x2, y2, x3, y3);
       }
     }
   }
 }

 public boolean canRotateText()
 {
   return (this.flags & 0x2) != 0;
 }

 public ColorValue getCurrentPen() {
   return this.pen;
 }

 public Brush getCurrentBrush() {
   return this.brush;
 }

 public Font getCurrentFont() {
   return this.font;
 }

 protected boolean sameFont(Font font) {
   // The comparison uses the font held before the copy below; a palette index of -1, as left by
   // setFont(null), always yields false, and a null current name matches any name.
   boolean bResult = (this.font.m_nPalIndex != -1) && (this.font.m_nHeight == font.m_nHeight) && (this.font.m_bBold == font.m_bBold) && (this.font.m_bItalic == font.m_bItalic) && ((this.font.m_name == null) || (this.font.m_name.equals(font.m_name)));

   // The argument is copied into the current font on every call, whatever the comparison gives.
   this.font.copy(font);
   return bResult;
 }

 public void setFont(Font font, int percent, int res)
 {
   // A null font only resets the sentinels, so the next non-null font always reaches setFnt.
   if (font == null) {
     this.fontScale = -1;
     this.fontResolution = -1;
     this.lastScale = -1;
     this.font.m_nPalIndex = -1;
   } else {
     this.textColor = font.m_nPalIndex;

     // sameFont is the first operand, so it always runs and copies the font; setFnt is called only
     // when the font, percent, resolution or context scale changed.
     if ((!sameFont(font)) || (percent != this.fontScale) || (res != this.fontResolution) || (getScale() != this.lastScale)) {
       this.fontScale = percent;
       this.fontResolution = res;
       this.lastScale = getScale();

       setFnt(font, percent, res);
     }
   }
 }

 public int getFontRes() {
   // Falls back to the logical vertical resolution while no font is selected.
   return this.fontResolution != -1 ? this.fontResolution : getLogPixelsY();
 }

 public int getFontScale() {
   return this.fontScale != -1 ? this.fontScale : 100;
 }

 public void setImageMap(ImageMapElement ds) {
   this.imageMap = ds;
 }

 public ImageMapElement getImageMap() {
   return this.imageMap;
 }

 public void fillPieSlice(double x, double y, double width, double height, double xRadial2, double yRadial2)
 {
   // The base version only asserts false, so with assertions enabled any call reaching it fails.
   assert (false);
 }

 public void framePieSlice(double x, double y, double width, double height, double xRadial2, double yRadial2)
 {
   assert (false);
 }

 public void pieSlice(double x, double y, double width, double height, double xRadial2, double yRadial2)
 {
   if (!this.brush.isHollow()) {
     fillPieSlice(x, y, width, height, xRadial2, yRadial2);
   }
   if (!this.pen.isNull()) {
     framePieSlice(x, y, width, height, xRadial2, yRadial2);
   }
 }

 public LockGroup getGroup()
 {
   return this.group;
 }

 public int getLineOffsetX(LineFormat lf)
 {
   // The weight is converted to device pixels; at resolution 96, 30 twips gives 2 pixels and
   // offset 0, while 15 twips gives 1 pixel and offset 1, and 0 or negative thickness also gives
   // 1.
   int logicalPenThicknessX = twips2DeviceX(lf.getWeight());
   return (logicalPenThicknessX > 0) && (logicalPenThicknessX % 2 == 0) ? 0 : 1;
 }

 public int getLineOffsetY(LineFormat lf) {
   int logicalPenThicknessY = twips2DeviceY(lf.getWeight());
   return (logicalPenThicknessY > 0) && (logicalPenThicknessY % 2 == 0) ? 0 : 1;
 }

 private static int multiplyPercent(int n, int percent) {
   // Multiplying in long avoids int overflow, since 30,000,000 * 150 exceeds the int range, before
   // dividing and truncating back to int.
   return (int)((long) n * percent / 100L);
 }

 protected static int percentOfValue(int value, int percent, boolean rounded) {
   // 19 at 30% gives the unchanged value at 100%, otherwise 5.7, which is rounded through
   // roundPercent or truncated to 5 through multiplyPercent.
   if (percent == 100) {
     return value;
   }

   return rounded ? roundPercent(value, percent) : multiplyPercent(value, percent);
 }

 public int getPercentOfTextHeight(int percent, boolean rounded)
 {
   return percentOfValue(getTextHeight(), percent, rounded);
 }

 public int getPercentOfTextAscent(int percent, boolean rounded) {
   return percentOfValue(getTextAscent(), percent, rounded);
 }

 public int getCenterX(int left, int width, boolean rounded) {
   // Halving by integer division truncates, while the rounded path rounds the halved double; for
   // even widths both agree.
   return left + (rounded ? round(width / 2.0D) : width / 2);
 }

 public int getCenterY(int top, int height, boolean rounded) {
   return top + (rounded ? round(height / 2.0D) : height / 2);
 }

 public int getLeftFromCenter(int cx, int width, boolean rounded)
 {
   return cx - (rounded ? round(width / 2.0D) : width / 2);
 }

 public int getTopFromCenter(int cy, int height, boolean rounded) {
   return cy - (rounded ? round(height / 2.0D) : height / 2);
 }

 public int twips2DrawX(int value) {
   // In the base class drawing coordinates equal device coordinates, so these conversions are
   // plain device conversions or identities.
   return twips2DeviceX(value);
 }

 public int device2DrawX(int x)
 {
   return x;
 }

 public int draw2DeviceX(int x)
 {
   return x;
 }

 public int draw2DeviceY(int y)
 {
   return y;
 }

 protected int fontPixelHeight(Font oldFont, int percent, int res)
 {
   // The font height in twips times res gives the pixel height times 1440: 240 twips at 96 gives
   // 16 pixels.
   double scaledHeight = (double) oldFont.m_nHeight * res;

   if (percent == 100) {
     return round(scaledHeight / 1440.0D);
   }

   int n = roundPercent(getLogPixelsY(), percent);

   // If res already equals the logical resolution scaled by percent, the height is not scaled a
   // second time. At context scale 100 and logical 96 with percent 150, n is 144: res 144 gives
   // round(240*144/1440) = 24, and res 96 gives the scaled 16*1.5 = 24.
   if (n != res) {
     return roundPercent(scaledHeight / 1440.0D, percent);
   }
   return round(scaledHeight / 1440.0D);
 }
}
