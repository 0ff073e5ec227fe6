/*
 * Holds a shape's size, scale, rotation and aspect-lock values, and moves them between this object
 * and ShapeImpl instances. put reads a shape's anchor size, original size and flags into the
 * fields. add narrows which properties stay defined when further shapes are merged in. get pushes
 * the defined values back, resizing the client anchor in EMUs with a factor of 12700. The setters
 * validate through ShapeUtils range checks and record which properties are defined, which decides
 * how get combines absolute sizes with percentages.
 */
package app.drawing;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.ErrorDefinitions;
import app.binary.PropertyHolder;
import app.binary.PointPainter;
import app.binary.PropertyState;
import app.paint.LongRect;
import app.paint.LongSize;

/**
 * Provides basic resizing and positioning methods.
 */
public class ScalableShape extends PropertyState implements ShapeSizeProperties, PointPainter {
    protected boolean lockAspectRatio;
    protected boolean scaleRelativeToOriginalSize;
    protected int rotation;
    protected int scaleHeightPercent;
    protected int scaleWidthPercent;
    /**
     * Sizes are the anchor's EMU values divided by 12700, as set by put.
     */
    protected double height;
    protected double originalHeight;
    protected double originalWidth;
    protected double width;

    public ScalableShape(DrawingGroupHolder holder) {
        super(holder);
        init();
    }

    /**
     * This method is unsupported. Never call it!
     */
    @Override
    public CopyableContainer newInstance(CopyInfo cpi) {
        throw new UnsupportedOperationException();
    }

    /**
     * This method is unsupported. Never call it!
     */
    @Override
    public void copy(CopySource src, CopyInfo cpi) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void init() {
        super.init();
        // Percentages start at 100, so a scale that is never set leaves the size unchanged.
        scaleHeightPercent = 100;
        scaleWidthPercent = 100;
    }
    
    // Implement ShapeSizeProperties

    @Override public double getHeight() { return height; }

    @Override public double getOriginalHeight() { return originalHeight; }

    @Override public double getOriginalWidth() { return originalWidth; }

    @Override public int getRotation() { return rotation; }

    /**
     * The percentage is derived, and truncated, only when scaling is relative to the original
     * size; height 75 with original 50 gives 150. Otherwise the result is 100 whatever
     * scaleHeightPercent holds.
     */
    @Override public int getScaleHeight() { return scaleRelativeToOriginalSize ? (int) ((height * 100) / originalHeight) : 100; }

    @Override public int getScaleWidth() { return scaleRelativeToOriginalSize ? (int) ((width * 100) / originalWidth) : 100; }

    @Override public double getWidth() { return width; }

    @Override public boolean isLockAspectRatio() { return lockAspectRatio; }

    @Override public boolean isScaleRelativeToOriginalSize() { return scaleRelativeToOriginalSize; }

    @Override public void setHeight(double height) throws ErrorDefinitions {
        if (!ShapeUtils.checkShapeHeight(height))
            throw new ErrorDefinitions();

        // With the aspect locked, width changes by the same factor; height 50 to 100 turns width
        // 40 into 80. Width is then marked undefined, so get derives it from the anchor ratio.
        if (lockAspectRatio) {
            width = (height * width) / this.height;
            setDefineProp(eWidth, false);
        }

        this.height = height;
        // Clearing the scale flag makes get use this absolute height instead of a percentage.
        setDefineProp(eHeight, true);
        setDefineProp(eScaleHeight, false);
    }

    @Override public void setLockAspectRatio(boolean lar) {
        lockAspectRatio = lar;
        setDefineProp(eLockAspectRatio, true);
    }

    @Override public void setRotation(int rotation) throws ErrorDefinitions {
        if (!ShapeUtils.checkRotation(rotation))
            throw new ErrorDefinitions();

        this.rotation = rotation;
        setDefineProp(eRotation, true);
    }

    @Override public void setScaleHeight(int scaleHeight) throws ErrorDefinitions {
        if (!ShapeUtils.checkShapeScaleHeight(scaleHeight))
            throw new ErrorDefinitions();

        // Scales from the original height when relative scaling is on, otherwise from the current
        // height; height 40 at 150 gives 60.
        double newHeight = (scaleRelativeToOriginalSize ? originalHeight : height) * scaleHeight / 100.0;
        if (lockAspectRatio) {
            // Uses the old height as the divisor, so it must run before height is replaced.
            width = (newHeight * width) / height;
            setDefineProp(eWidth, false);
        }

        // eHeight is left as it was; get applies the percentage only while eHeight is undefined.
        height = newHeight;
        scaleHeightPercent = scaleHeight;
        setDefineProp(eScaleHeight, true);
    }

    @Override public void setScaleRelativeToOriginalSize(boolean scaleWidth) {
        scaleRelativeToOriginalSize = scaleWidth;
        setDefineProp(eScaleRelativeToOriginalSize, true);
    }

    @Override public void setScaleWidth(int scaleWidth) throws ErrorDefinitions {
        if (!ShapeUtils.checkShapeScaleWidth(scaleWidth))
            throw new ErrorDefinitions();

        // Mirrors setScaleHeight; width 40 at 50 gives 20, and a locked height follows by the same
        // factor.
        double newWidth = (scaleRelativeToOriginalSize ? originalWidth : width) * scaleWidth / 100.0;
        if (lockAspectRatio) {
            height = (newWidth * height) / width;
            setDefineProp(eHeight, false);
        }

        width = newWidth;
        scaleWidthPercent = scaleWidth;
        setDefineProp(eScaleWidth, true);
    }

    @Override public void setWidth(double width) throws ErrorDefinitions {
        if (!ShapeUtils.checkShapeWidth(width))
            throw new ErrorDefinitions();

        if (lockAspectRatio) {
            // Divides by the old width, so it must run before the assignment below.
            height = (width * height) / this.width;
            setDefineProp(eHeight, false);
        }

        this.width = width;
        setDefineProp(eWidth, true);
        setDefineProp(eScaleWidth, false);
    }

    // Override PropertyState method
    
    @Override public void validateProperty(PropertyHolder.EProperty ep) throws ErrorDefinitions {
        // Only properties from the shape-size set are accepted; any other enum value throws.
        if (!(ep instanceof ShapeSizeProperties.EProperty))
            throw new ErrorDefinitions();
    }

    //------------------------------------------------------------------------
    // methods to get, put, and add
    //------------------------------------------------------------------------

    public void get(ShapeImpl shape) {
        // Only top-level shapes that are visible by default have their anchor resized; others
        // receive only the flags and rotation.
        if (shape.isTopLevel() && shape.isVisibleByDefault()) {
            // Map height*width to the anchors

            LongRect rcSrc = new LongRect();
            shape.m_dg.getClient().getRectEMUs(shape.getClientAnchorReadOnly(), rcSrc);

            // Starting from the current anchor size keeps undefined dimensions as they are.
            long cxNew = rcSrc.getWidth();
            long cyNew = rcSrc.getHeight();

            if (isDefineProp(eHeight)) {
                // Rounds to the nearest EMU; with an anchor of 200000 by 100000 and height 10, cy
                // becomes 127000, and with the aspect locked and width undefined cx becomes 2 ×
                // 127000 = 254000.
                cyNew = (long) (12700 * height + 0.5);
                if (lockAspectRatio && !isDefineProp(eWidth)) {
                    double dRatio = (double) rcSrc.getWidth() / rcSrc.getHeight();
                    cxNew = (long) (dRatio * (height * 12700.0) + 0.5);
                }
            }
            if (isDefineProp(eWidth)) {
                // map new width to the anchor, considering
                // the aspect ratio
                cxNew = (long) (12700 * width + 0.5);
                if (lockAspectRatio && !isDefineProp(eHeight)) {
                    double dRatio = (double) rcSrc.getHeight() / rcSrc.getWidth();
                    cyNew = (long) (dRatio * (width * 12700.0) + 0.5);
                }
            }

            // A percentage applies only when no absolute value is defined for that dimension,
            // using integer arithmetic on EMUs; 100000 at 150 gives 150000.
            if (isDefineProp(eScaleHeight) && !isDefineProp(eHeight)) {
                // resize height to given scale

                cyNew = cyNew * scaleHeightPercent / 100;
            }
            if (isDefineProp(eScaleWidth) && !isDefineProp(eWidth)) {
                // resize width to given scale

                cxNew = cxNew * scaleWidthPercent / 100;
            }
            // Update the anchor if the size changed

            if (cxNew != rcSrc.getWidth() || cyNew != rcSrc.getHeight()) {
                // The anchor is written only when a dimension actually changed.
                ClientAnchor anchor = shape.getClientAnchor();
                shape.m_dg.getClient().setSizeEMUs(anchor, cxNew, cyNew);
            }
            // Called whether or not the anchor was changed.
            shape.releaseClientAnchor();

            // Property ids 120, 827 and 4 are written only when defined; rotation is stored as a
            // double.
            if (isDefineProp(eLockAspectRatio))
                shape.putBool((short) 120, lockAspectRatio);

            if (isDefineProp(eScaleRelativeToOriginalSize))
                shape.putBool((short) 827, scaleRelativeToOriginalSize);

            if (isDefineProp(eRotation))
                shape.putDouble((short) 4, rotation);

            // Layout is invalidated in both branches, after the properties are set.
            shape.invalidateObjLayout();

        } else {
            if (isDefineProp(eLockAspectRatio))
                shape.putBool((short) 120, lockAspectRatio);

            if (isDefineProp(eScaleRelativeToOriginalSize))
                shape.putBool((short) 827, scaleRelativeToOriginalSize);

            if (isDefineProp(eRotation))
                shape.putDouble((short) 4, rotation);

            shape.invalidateObjLayout();
        }
    }

    public void put(ShapeImpl shape) {
        if (shape.isTopLevel() && shape.isVisibleByDefault()) {
            // Every property starts defined, and add later clears any that differ between shapes.
            setDefineProp(eHeight, true);
            setDefineProp(eWidth, true);
            setDefineProp(eOriginalHeight, true);
            setDefineProp(eOriginalWidth, true);
            setDefineProp(eScaleHeight, true);
            setDefineProp(eScaleWidth, true);
            setDefineProp(eLockAspectRatio, true);
            setDefineProp(eScaleRelativeToOriginalSize, true);
            setDefineProp(eRotation, true);
            
            LongSize size = new LongSize();
            shape.m_dg.getClient().getSizeEMUs(shape.getClientAnchorReadOnly(), size);
            // EMUs are divided by 12700, so 254000 gives 20.0.
            width = size.cx / 12700.0;
            height = size.cy / 12700.0;

            shape.getOriginalSizeEMUs(size);
            originalWidth = size.cx / 12700.0;
            originalHeight = size.cy / 12700.0;

            lockAspectRatio = shape.getBool((short) 120);
            scaleRelativeToOriginalSize = shape.getBool((short) 827);
            // Rotation is read as a double and truncated to an int.
            rotation = (int) shape.getDouble((short) 4);
        }
    }

    public void add(ShapeImpl shape) {
        if (shape.isTopLevel() && shape.isVisibleByDefault()) {
            LongSize size = new LongSize();
            shape.m_dg.getClient().getSizeEMUs(shape.getClientAnchorReadOnly(), size);
            // A property that is still defined stays defined only if this shape has exactly the
            // same value; sizes are doubles compared with ==.
            if (isDefineProp(eHeight))
                setDefineProp(eHeight, (height == size.cy / 12700.0));
            if (isDefineProp(eWidth))
                setDefineProp(eWidth, (width == size.cx / 12700.0));

            // Original sizes are checked before the scale flags, because those flags depend on
            // them.
            shape.getOriginalSizeEMUs(size);
            if (isDefineProp(eOriginalHeight))
                setDefineProp(eOriginalHeight, (originalHeight == size.cy / 12700.0));
            if (isDefineProp(eOriginalWidth))
                setDefineProp(eOriginalWidth, (originalWidth == size.cx / 12700.0));

            // When property 827 is true on the shape, a scale stays defined only while the
            // matching original size still agrees; otherwise it keeps its flag.
            if (isDefineProp(eScaleHeight))
                setDefineProp(eScaleHeight, shape.getBool((short) 827) ? isDefineProp(eOriginalHeight) : true);
            if (isDefineProp(eScaleWidth))
                setDefineProp(eScaleWidth, shape.getBool((short) 827) ? isDefineProp(eOriginalWidth) : true);
            
            if (isDefineProp(eLockAspectRatio))
                setDefineProp(eLockAspectRatio, (lockAspectRatio == shape.getBool((short) 120)));
            if (isDefineProp(eScaleRelativeToOriginalSize))
                setDefineProp(eScaleRelativeToOriginalSize, (scaleRelativeToOriginalSize == shape.getBool((short) 827)));
            if (isDefineProp(eRotation))
                setDefineProp(eRotation, (rotation == shape.getInt((short) 4)));
        }
    }
}
