/*
 * Links a drawing group, a client that borrows a handle, and a fixed shape index, and lazily holds
 * the indexed shape property that the handle resolves to. Copying runs in two steps: the copy
 * constructor sets the index and maps the drawing group to its destination copy, then sharedCopy
 * maps the client and property through the same CopyInfo. makeDstCopy2 instead has the copied
 * drawing group create a new handle ref for the copied client.
 */
package app.drawing;

import app.binary.CopyUtil;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyTarget;
import app.binary.Copyable;
import app.binary.CopyableContainer;
import app.binary.FileRecoverable;
import app.binary.SharedCopyable;

final class DrawingHandleRef extends SharedCopyable {
    final private int shapeIndex;

    final private DrawingGroup drawingGroup;

    /**
     * Not final because sharedCopy and setClient replace it after construction.
     */
    private Client borrowingClient;

    /**
     * Null until createHandle, resolveHandle or sharedCopy assigns it.
     */
    private IndexedShapeProperty shapeProperty;

    DrawingHandleRef(DrawingGroup drawingGroup,
                     Client borrowingClient, int shapeIndex) {
        this.drawingGroup = drawingGroup;
        this.borrowingClient = borrowingClient;
        this.shapeIndex = shapeIndex;
    }

    /**
     * Sets only the two final fields; the client and property are filled in afterwards by
     * sharedCopy with the same CopyInfo.
     */
    protected DrawingHandleRef(DrawingHandleRef source, CopyInfo cci) {
        super(source, cci);
        shapeIndex = source.shapeIndex;
        drawingGroup = (DrawingGroup) source.drawingGroup.getDstCopy(cci);
    }

    protected CopyableContainer sharedNewInstance(CopyInfo cci) {
        return new DrawingHandleRef(this, cci);
    }

    protected void sharedCopy(CopySource source, CopyInfo cci) {
        DrawingHandleRef handleRef = (DrawingHandleRef) source;
        super.sharedCopy(source, cci);
        borrowingClient =
                (Client) CopyUtil.getDstCopy(handleRef.borrowingClient, cci);
        shapeProperty = (IndexedShapeProperty)
                CopyUtil.getDstCopy(handleRef.shapeProperty, cci);
    }

    public CopyTarget getBorrowingClient() {
        return borrowingClient;
    }

    /**
     * Dereferences borrowingClient, so a client must be set before this kind of copy.
     */
    protected Copyable makeDstCopy2(CopyInfo cci) {
        Client handleFactoryClient = (Client) borrowingClient.getDstCopy(cci);
        DrawingGroup copiedDrawingGroup =
                (DrawingGroup) drawingGroup.getDstCopy(cci);
        return copiedDrawingGroup.createHandleRef(handleFactoryClient);
    }

    /**
     * Replaces only the client; the index and any allocated property stay.
     */
    void setClient(Client client, FileRecoverable file) {
        borrowingClient = client;
    }

    /**
     * When a property exists, a new one is allocated from that property's source; otherwise one is
     * allocated from the group's source for this ref. Each call stores the result, replacing the
     * earlier property.
     */
    IndexedShapeProperty resolveHandle() {
        return shapeProperty = shapeProperty != null ?
                shapeProperty.getSource().allocate() :
                drawingGroup.getHandleSource(this).allocate();
    }

    void createHandle(int handle, FileRecoverable file) throws Exception {
        // Requires RunawaySpids mode to be off, which readDrawingBody checks before calling this.
        assert !ShapeIdLookup.RunawaySpids.isEnabled(file);
        shapeProperty = drawingGroup.createProperty(this, handle, file);
    }

    int getShapeIndex() {
        return shapeIndex;
    }

    IndexedShapeProperty getHandle() {
        return shapeProperty;
    }

    interface Client extends Copyable {
        DrawingHandleRef getHandleFactory();
    }
}
