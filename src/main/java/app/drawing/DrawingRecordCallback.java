/*
 * Decodes the client-specific record bodies that DrawingRecordReader meets and feeds it more
 * input, each call receiving the reader's opaque context object.
 */
package app.drawing;

import app.binary.FileRecoverable;

public interface DrawingRecordCallback extends FileRecoverable {
    /**
     * The reader stores the result as its new bufferEnd and restarts reading at bufferStart.
     */
    public int getMoreBytes(Object context) throws Exception;

    /**
     * The returned shape replaces the current one; null or a ContainerShape.Stub makes the reader
     * drop it.
     */
    public ShapeImpl readClientData(Object context, ShapeImpl shape,
                                    byte[] buffer, int offset, int length)
            throws Exception;

    public void readClientTextbox(Object context, ShapeImpl shape,
                                  byte[] buffer, int offset, int length)
            throws Exception;

    public ClientAnchor readClientAnchor(Object context, byte[] buffer,
                                         int offset, int length)
            throws Exception;

    public void initDrawingClient(DrawingClient3 client, ShapeSheet drawing);
}
