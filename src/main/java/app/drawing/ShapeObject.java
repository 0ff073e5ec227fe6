/*
 * Declares the operations a caller can run on one drawing shape: locking and releasing, z-order
 * moves, deleting, flipping, rotating, and reading or setting its type, format, name, text and
 * anchor. Many calls declare checked exceptions from app.binary, so callers must handle
 * LocalizedException or EncryptionException even for simple reads such as getID, getName or
 * getText. Most can* and is* queries return plain booleans and declare no exceptions; isAllowText
 * is the exception and also declares DrawingError and LocalizedException.
 */
package app.drawing;

import app.binary.EncryptionException;
import app.binary.LocalizedException;

public interface ShapeObject extends DrawingTag
{

    /**
     * Pairs with releaseLock; ShapeSheet.API uses the same pairing on the sheet, taking the lock
     * before its work and usually releasing it in a finally block.
     */
    public abstract void getLock();

    public abstract void releaseLock();

    public abstract void bringForward()
        throws EncryptionException, LocalizedException;

    public abstract void bringToFront()
        throws EncryptionException, LocalizedException;

    public abstract boolean canChangeType();

    public abstract boolean canFlip();

    public abstract boolean canRegroup();

    public abstract boolean canUngroup();

    public abstract void delete()
        throws EncryptionException, LocalizedException;

    public abstract void flipHorizontal()
        throws EncryptionException, DrawingError, LocalizedException;

    public abstract void flipVertical()
        throws EncryptionException, DrawingError, LocalizedException;

    public abstract ShapeType getAutoShapeType()
        throws LocalizedException;

    public abstract ShapeFormat getFormat();

    public abstract int getID()
        throws DrawingError, LocalizedException;

    public abstract String getName()
        throws DrawingError, LocalizedException;

    public abstract ShapeTag getShapeAnchor();

    public abstract String getText()
        throws DrawingError, LocalizedException;

    public abstract DrawingModeType getType()
        throws LocalizedException;

    public abstract int getZOrderPosition()
        throws LocalizedException;

    public abstract boolean hasText()
        throws DrawingError, LocalizedException;

    public abstract boolean isAllowChanges();

    public abstract boolean isAllowSelection();

    public abstract boolean isAllowText()
        throws DrawingError, LocalizedException;

    public abstract boolean isHorizontalFlip();

    public abstract boolean isVerticalFlip();

    public abstract void sendBackward()
        throws EncryptionException, LocalizedException;

    public abstract void sendToBack()
        throws EncryptionException, LocalizedException;

    public abstract void setAutoShapeType(ShapeType shapetype);

    public abstract void setFormat(ShapeFormat shapeformat);

    public abstract void setName(String s)
        throws DrawingError, LocalizedException;

    /**
     * The angle is a double, and like the flips this call can raise EncryptionException,
     * DrawingError or LocalizedException.
     */
    public abstract void setRotation(double d)
        throws EncryptionException, DrawingError, LocalizedException;

    public abstract void setShapeAnchor(ShapeTag shapeanchor)
        throws EncryptionException, DrawingErrors, LocalizedException;

    public abstract void setText(String s)
        throws DrawingError, LocalizedException;

    /**
     * Unlike bringForward, sendToBack and the other z-order moves, this returns a short value
     * instead of void.
     */
    public abstract short setZOrder(ShapeValue shapevalue)
        throws EncryptionException, LocalizedException;
}
