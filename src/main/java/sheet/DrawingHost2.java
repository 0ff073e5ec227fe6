package sheet;

import app.binary.EncryptionException;
import app.binary.ErrorDefinitions;
import app.binary.LocalizedException;
import app.drawing.DrawingModel;
import app.drawing.ShapeObject;

/**
 * Drawing operations a sheet host offers on top of DrawingModel. Adding charts, drawing or adding
 * form controls can throw EncryptionException. Reading the drawing mode's form control type can
 * throw LocalizedException.
 */
public interface DrawingHost2
    extends DrawingModel
{
    /**
     * Adds a new chart to the DrawingLayer.
     *
     * @param pPosition position of the chart
     */
    public ChartFormulaSource addChart(Positionable pPosition)
        throws EncryptionException;

    /**
     * Creates Positionable object for adding a new shape.
     */
    public Positionable createShapeAnchor(double left, double top, double width, double height) throws ErrorDefinitions;

    /**
     * Returns the form control type of the drawing mode.
     */
    public ShortWrapper getDrawingModeFormControl()
        throws LocalizedException;

    /**
     * Draws a new form control.
     *
     * @param pFormControlType the form control type
     */
    public void drawFormControl(ShortWrapper pFormControlType)
        throws EncryptionException;

    /**
     * Adds a new form control.
     *
     * @param pFormControlType the form control type
     * @param pPosition        position of the form control
     */
    public ShapeObject addFormControl(ShortWrapper pFormControlType,
                                           Positionable pPosition)
        throws EncryptionException;
}
