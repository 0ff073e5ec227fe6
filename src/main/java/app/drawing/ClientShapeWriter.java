package app.drawing;

import buffer.GrowableBuffer;

/**
 * Writes the host's records of a shape (its anchor, client data and textbox) into a drawing
 * record.
 */
public interface ClientShapeWriter
{
    void writeClientAnchor(GrowableBuffer buffer, Object owner, ClientAnchor anchor, DrawingClient3 client) throws Exception;

    void writeClientData(GrowableBuffer buffer, Object owner, ShapeImpl shape) throws Exception;

    void writeClientTextbox(GrowableBuffer buffer, Object owner, ShapeImpl shape) throws Exception;
}
