package app.drawing;

import java.io.InputStream;

import app.binary.EncryptionException;
import app.binary.LocalizedException;

/**
 * The model of the drawing canvas: adding, grouping and selecting shapes
 * and the drawing mode.
 */
public interface DrawingModel extends ShapeTypes,
        ShapeType2,
        ShapeContainer2
{

//------------ Shape handling methods

    /**
     * Interactively draws the given shape.
     *
     * @param st the <code>ShapeType</code> to draw.
     * @see #cancelDrawingMode
     * @see #getDrawingModeShape
     * @see #getDrawingModeType
     * @see #isDrawingMode
     * @see #setSelectionMode
     */
    void drawShape ( ShapeType st )
            throws EncryptionException , LocalizedException;

    /**
     * Adds a new shape to the document.
     *
     * @param type the type id of the shape
     * @param name the name of the shape
     * @return the newly created ShapeObject
     */
    ShapeObject addShape ( ShapeType type , ShapeTag name )
            throws EncryptionException , LocalizedException;

    /**
     * Adds a new picture to the document.
     *
     * @param bytedata the picture as a <code>byte</code> array
     * @param name     the name of the picture
     * @return the newly created <code>ShapeObject</code>
     */
    ShapeObject addPicture ( byte[] bytedata , ShapeTag name )
            throws EncryptionException , LocalizedException;

    /**
     * Adds a new picture to the document.
     *
     * @param stream the input stream to add to the model.
     * @param name   the name of the picture.
     * @return the newly created <code>ShapeObject</code>
     */
    ShapeObject addPicture ( InputStream stream , ShapeTag name )
            throws EncryptionException , LocalizedException;

    /**
     * Returns the implementation behind this drawing model.
     */
    DrawingApiHost getDrawingModelImpl ( );

    /**
     * Sets the selection of shapes to be the given shape.
     *
     * @param shapeobj the shape to select
     * @see #getSelectedShapes
     */
    void setSelection ( ShapeObject shapeobj )
            throws EncryptionException , LocalizedException;

    /**
     * Sets the selection of the shapes to be the given ShapeContainer.
     *
     * @param shapecont the ShapeContainer
     */
    void setSelection ( ShapeContainer shapecont )
            throws EncryptionException , LocalizedException;

    /**
     * Groups a collection of shapes into a group shape.
     *
     * @param shapecont the container of shapes to be grouped
     * @return the newly created group object
     * @see #getSelectedShapes
     */
    ShapeObject groupShapes ( ShapeContainer shapecont )
            throws EncryptionException , LocalizedException;

    /**
     * Regroups an already grouped group object.
     *
     * @param shapecont the container of shapes to be grouped
     * @return the newly created group object
     */
    ShapeObject regroupShapes ( ShapeContainer shapecont )
            throws EncryptionException , LocalizedException;

    /**
     * Ungroups the group shapes in the given ShapeContainer.
     *
     * @param shapecont the container of the shapes to ungroup
     */
    void ungroupShapes ( ShapeContainer shapecont )
            throws EncryptionException , LocalizedException;

    /**
     * Sets the selection mode.
     *
     * @param selmodeon if true the model is in selection mode.
     * @see #isSelectionMode
     */
    void setSelectionMode ( boolean selmodeon );

    /**
     * Copies the selected shapes to the internal clipboard.
     *
     * @see #canEditCopy
     */
    void editCopy ( )
            throws LocalizedException;

    /**
     * Cuts the selected shapes to the internal clipboard.
     *
     * @see #canEditCut
     */
    void editCut ( )
            throws EncryptionException , LocalizedException;

    /**
     * Pastes the shapes in the internal clipboard to this model.
     *
     * @see #canEditPaste
     */
    void editPaste ( )
            throws EncryptionException , LocalizedException;

//------------ QUERY DATA METHODS

    /**
     * Queries whether the model is in selection mode.
     *
     * @see #setSelectionMode
     */
    boolean isSelectionMode ( );

    /**
     * Queries whether the user is in drawing mode.
     *
     * @return true if user is in drawing mode, otherwise false.
     * @see #drawShape
     * @see #getDrawingModeShape
     * @see #getDrawingModeType
     * @see #cancelDrawingMode
     * @see #setSelectionMode
     */
    boolean isDrawingMode ( );

    /**
     * Returns the type of the drawing mode in the model.
     *
     * @return DrawingModeType.
     * @see #drawShape
     * @see #getDrawingModeShape
     * @see #isDrawingMode
     * @see #cancelDrawingMode
     * @see #setSelectionMode
     */
    DrawingModeType getDrawingModeType ( )
            throws LocalizedException;

    /**
     * Returns the ShapeType of the shapes
     * currently in drawing mode.
     *
     * @see #drawShape
     * @see #getDrawingModeType
     * @see #isDrawingMode
     * @see #cancelDrawingMode
     * @see #setSelectionMode
     */
    ShapeType getDrawingModeShape ( )
            throws LocalizedException;

    /**
     * Gets the container of the shapes that are currently selected.
     *
     * @return the ShapeContainer
     * @see #setSelection
     */
    ShapeContainer getSelectedShapes ( );

    /**
     * Returns whether it is now possible to copy the shapes
     * in the selection of this drawing model.
     *
     * @see #editCopy
     */
    boolean canEditCopy ( );

    /**
     * Returns whether it is now possible to cut the shapes
     * in the selection of this drawing model.
     *
     * @see #editCut
     */
    boolean canEditCut ( );

    /**
     * Returns whether it is now possible to paste the shapes
     * from the internal clipboard.
     *
     * @see #editPaste
     */
    boolean canEditPaste ( );

//------------ MISC METHODS

    /**
     * Cancels the drawing mode.
     *
     * @see #drawShape
     * @see #getDrawingModeShape
     * @see #getDrawingModeType
     * @see #isDrawingMode
     * @see #setSelectionMode
     */
    void cancelDrawingMode ( );

    /**
     * Clears the selection.
     */
    void clearSelection ( );

    /**
     * Queries whether new shapes may be added.
     */
    boolean isAllowNewShapes ( );

}
