package app.drawing;

/**
 * Writes the host's records of a shape (its anchor, client data and textbox) into a drawing
 * record; the writers of the file name the ClientDataWriter so.
 */
public interface ClientShapeWriter extends ClientDataWriter
{
}
