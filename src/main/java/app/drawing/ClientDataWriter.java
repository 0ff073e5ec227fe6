/*
 * Declares the callbacks that serialize a shape's client anchor, client data and client textbox
 * into a growable buffer, each with a caller-supplied context.
 */
package app.drawing;

import buffer.GrowableBuffer;

public interface ClientDataWriter {

    void writeClientAnchor(GrowableBuffer out, Object context, ClientAnchor anchor, DrawingClient3 client) throws Exception;

    void writeClientData(GrowableBuffer out, Object context, ShapeImpl shape) throws Exception;

    void writeClientTextbox(GrowableBuffer out, Object context, ShapeImpl shape) throws Exception;
}
