package app.drawing;

import app.io.RecordWriter;

/**
 * Writes the client-specific records of a shape; any method may fail with any exception.
 */
public interface ClientDataWriter {

    void writeClientAnchor(RecordWriter out, Object context, ClientAnchor anchor, DrawingClient3 client) throws Exception;

    void writeClientData(RecordWriter out, Object context, ShapeImpl shape) throws Exception;

    void writeClientTextbox(RecordWriter out, Object context, ShapeImpl shape) throws Exception;
}
