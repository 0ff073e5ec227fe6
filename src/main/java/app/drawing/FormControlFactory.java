package app.drawing;

/**
 * Makes the form control shape that the host puts on a drawing.
 */
public interface FormControlFactory
{
    ContainerShape createFormControl(ClientAnchor anchor);
}
