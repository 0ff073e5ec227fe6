/*
 * Callback contract for starting, ending and checking text editing on a shape object. Starting and
 * ending can fail with encryption or localized errors.
 */
package app.drawing;

import app.binary.EncryptionException;
import app.binary.LocalizedException;

public interface EditTextHandler
  extends DrawingModel
{
  public abstract void endEditText(ShapeObject shapeobject)
    throws EncryptionException, LocalizedException;

  public abstract boolean isEditText(ShapeObject shapeobject);

  public abstract void startEditText(ShapeObject shapeobject)
    throws EncryptionException, LocalizedException;
}
