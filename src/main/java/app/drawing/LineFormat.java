/*
 * Line properties of a shape, loaded from a PropertyBag by set and exposed as a color, a width and
 * start and end arrowheads. The color is combined on each read from the stored base color and
 * opacity. The base color is resolved through the ClipboardSource of the drawing view's group,
 * which is looked up once and then cached. copy duplicates every field and shares the view and
 * client references.
 */
package app.drawing;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.paint.ColorValue;

public class LineFormat extends ColorValue
        implements ControlSource {
    //----------------- Data

    private int lineColorBase;
    /**
     * Raw width as read from the bag; getWidthTwips divides it by 635.
     */
    private int lineWidth;
    private int lineColorIndex;
    private int lineStyleCode;

    int lineJoin;
    int lineMiterLimit;
    int lineCompound;

    private double lineOpacity;

    /**
     * When false, isNull reports this format as empty.
     */
    private boolean lineSet;
    private int startArrowhead;
    private int startArrowWidth;

    private int startArrowLength;
    private int endArrowhead;
    private int endArrowWidth;
    private int endArrowLength;

    DrawingPane2 drawingView;
    ClipboardSource cachedClient;

//----------------- Implementations of ControlSource

    public int getColor ( )
    { return computeArgb(); }

    public boolean isNull ( )
    { return !lineSet; }




    //----------------- Implementations of CopyableContainer

    public void copy ( CopySource rn , CopyInfo _i )
    { copy((LineFormat)rn); }

    public CopyableContainer newInstance ( CopyInfo _i )
    { return new LineFormat(); }

    public void copy ( LineFormat fc )
    {
        drawingView = fc.drawingView;
        cachedClient = fc.cachedClient;

        lineColorBase = fc.lineColorBase;
        lineOpacity = fc.lineOpacity;
        lineWidth = fc.lineWidth;
        lineColorIndex = fc.lineColorIndex;
        lineStyleCode = fc.lineStyleCode;
        lineJoin = fc.lineJoin;
        lineMiterLimit = fc.lineMiterLimit;
        lineCompound = fc.lineCompound;

        lineSet = fc.lineSet;

        startArrowhead = fc.startArrowhead;
        startArrowWidth = fc.startArrowWidth;
        startArrowLength = fc.startArrowLength;

        endArrowhead = fc.endArrowhead;
        endArrowWidth = fc.endArrowWidth;
        endArrowLength = fc.endArrowLength;
    }

    /**
     * Integer division truncates: a raw width of 12700 gives 20, and any width below 635 gives 0.
     */
    public int getWidthTwips ( )
    { return lineWidth / 635; }

    public int getEndArrowhead ( )
    { return endArrowhead; }

    public int getEndArrowWidth ( )
    { return endArrowWidth; }

    public int getEndArrowLength ( )
    { return endArrowLength; }

    public int getStartArrowhead ( )
    { return startArrowhead; }

    public int getStartArrowWidth ( )
    { return startArrowWidth; }

    public int getStartArrowLength ( )
    { return startArrowLength; }

    public boolean isArrowheads ( )
    { return startArrowhead != 0 || endArrowhead != 0; }

    /**
     * Opacity scaled to 0 to 255 fills the top byte above the RGB bits from ShapeUtils.getRGB; for
     * example, opacity 0.5 gives 127, so the alpha byte is 0x7F.
     */
    private final int computeArgb ( )
    { return
            (int) (lineOpacity * 255.0) << 24 |
                    ShapeUtils.getRGB(getClient(), lineColorBase, 16777215); }

    public void set ( DrawingPane2 dm , PropertyBag rc )
    {
        drawingView = dm;
        // Clearing the cache makes getClient look up the client of the new view on its next use.
        cachedClient = null;
        copy(rc);
    }

    /**
     * Reads each property by its numeric key, replacing every line field except the view and the
     * cached client.
     */
    private void copy ( PropertyBag rc )
    {
        lineColorBase = rc.getInt((short) 448);
        lineWidth = rc.getInt((short) 459);
        lineColorIndex = rc.getInt((short) 452);
        lineStyleCode = rc.getInt((short) 461);
        lineJoin = rc.getInt((short) 462);
        lineMiterLimit = rc.getInt((short) 471);
        lineCompound = rc.getInt((short) 470);
        lineOpacity = rc.getDouble((short) 449);
        lineSet = rc.getBool((short) 508);
        startArrowhead = rc.getInt((short) 464);
        startArrowWidth = rc.getInt((short) 466);
        startArrowLength = rc.getInt((short) 467);
        endArrowhead = rc.getInt((short) 465);
        endArrowWidth = rc.getInt((short) 468);
        endArrowLength = rc.getInt((short) 469);
    }

    private final ClipboardSource getClient ( )
    {
        // The client is cached after the first lookup; drawingView must be set before the first
        // color read.
        if( cachedClient != null)
            return cachedClient;
        cachedClient = drawingView.dg.m_client;
        return cachedClient;
    }

}
